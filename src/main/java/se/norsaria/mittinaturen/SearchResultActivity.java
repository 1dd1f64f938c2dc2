/*
 * Shows a list of objects in a fragment built from the intent extras: a search query, a username
 * or a User, and a sort value. The action bar title follows the first of these that is set, in the
 * order query, username, user and then the app name.
 */
package se.norsaria.mittinaturen;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

import se.norsaria.mittinaturen.fragments.ObjectListFragment_;
import se.norsaria.mittinaturen.objects.User;

@EActivity(R.layout.layout_fragmentholder)
public class SearchResultActivity extends BaseFragmentActivity {

	@Extra
	User user;
	
	@Extra
	String query = "";
	
	@Extra
	int sort = 1;
	
	@Extra
	String username = "";
	
	@AfterViews
	protected void afterViews(){		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// A non-empty query wins over username and user for the title, and all three are passed on
		// to the fragment.
		if(!query.isEmpty()){
			// Queries that begin with "id:" show the app name rather than the raw text.
			if(query.startsWith("id:")){
				getSupportActionBar().setTitle(R.string.app_name);
			}else {
				getSupportActionBar().setTitle(query);							
			}
		} 
		else if(!username.isEmpty()){
			getSupportActionBar().setTitle(username);
		}
		else if (user != null){
			// The username is copied from the User so the fragment below filters on it; with only
			// a user given, searchArg is "" and userArg is that user's username.
			username = user.getUsername();
			getSupportActionBar().setTitle(user.getDisplayname());			
		} else {
			getSupportActionBar().setTitle(getString(R.string.app_name));
		}
		
		Fragment fragment = ObjectListFragment_.builder().searchArg(query).userArg(username).sortArg(sort).build();
		
		switchFragment(fragment);
	}
	
	/**
	 * replace swaps out any fragment already in the holder, so only one list is shown at a time.
	 */
	protected void switchFragment(Fragment fragment){
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment).commit();
	}
}
