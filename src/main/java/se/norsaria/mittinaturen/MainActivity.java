/*
 * Runs the main screen, where the position of a navigation drawer row decides what opens.
 * afterViews fills the drawer from the logged-in or logged-out string array and shows row 0.
 * Tapping a row closes the drawer and calls selectItem, which swaps a fragment into the holder,
 * starts a camera or picker activity, or logs out. Rows 2 to 5 send a logged-out user to
 * StartActivity_ instead. Media results come back in onActivityResult and go to UploadActivity_ as
 * a uri extra. logOut runs in the background and returns to the UI thread to rebuild the drawer.
 */
package se.norsaria.mittinaturen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;

import se.norsaria.mittinaturen.adapters.DrawerAdapter;
import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.fragments.AboutFragment_;
import se.norsaria.mittinaturen.fragments.ContactFragment_;
import se.norsaria.mittinaturen.fragments.MainMapFragment_;
import se.norsaria.mittinaturen.fragments.ObjectListFragment_;
import se.norsaria.mittinaturen.fragments.ProfileFragment_;
import se.norsaria.mittinaturen.fragments.SearchFragment_;

/**
 * The main screen: a navigation drawer whose rows open the parts of the app, in the order home,
 * map, picture, video, gallery, profile, search, about, contact and, when logged in, log out.
 */
@EActivity(R.layout.layout_main)
public class MainActivity extends BaseFragmentActivity
{
	/**
	 * Set by ProfileSettingsFragment after a new avatar was sent; the shown profile then loads it
	 * when this screen resumes.
	 */
	public static boolean avatarUpdated=false;
	/**
	 * Request codes are consecutive, 2 to 4, because onActivityResult accepts a result by the
	 * range check from PICTURE to GALLERY; a code outside that range would never reach the upload
	 * screen.
	 */
	private static final int PICTURE_REQUEST_CODE=2, VIDEO_REQUEST_CODE=3, GALLERY_REQUEST_CODE=4;
	/**
	 * Drawer row indexes; they must match the order of the items in the drawer string arrays.
	 */
	private static final int PROFILE_POSITION=5, LOGOUT_POSITION=9;

	@RestService NatureInterfaces interfaces;
	@ViewById(R.id.drawer_layout) DrawerLayout drawer;
	@ViewById(R.id.main_drawer) ListView drawerList;
	private DrawerAdapter ada;
	/**
	 * Drawer row of the fragment now shown, set only by showFragment; -1 until the first one. Rows
	 * that start another activity leave it unchanged.
	 */
	private int currentPosition=-1;
	/**
	 * File uri handed to the camera by takePicture; onActivityResult reads it back because the
	 * camera puts the picture in this file, not in the returned intent.
	 */
	private Uri pictureUri;

	@AfterViews
	protected void afterViews()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		killRegisteredActivities();
		initAuth(interfaces);
		// Starts empty; updateDrawer fills in the real rows before row 0 is selected, since
		// showFragment reads the title from this adapter.
		ada=new DrawerAdapter(this, new String[0]);
		drawerList.setAdapter(ada);
		updateDrawer();
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				drawer.closeDrawer(drawerList);
				selectItem(position);
			}
		});
		selectItem(0);
	}
	protected void updateDrawer()
	{
		// Called again after logout, so the rows and the adapter's login flag follow the current
		// state.
		ada.setItems(getResources().getStringArray(isLoggedIn() ? R.array.drawer_items_logged_in : R.array.drawer_items));
		ada.setIsLoggedIn(isLoggedIn());
	}
	protected void selectItem(int position)
	{
		// Rows 2 to 5 (picture, video, gallery, profile) need an account. Row 3 while logged out
		// opens StartActivity_ with the upload alert; row 5 opens it without one.
		boolean needsAccount=position>=2 && position<=PROFILE_POSITION;
		if(needsAccount && !isLoggedIn())
		{
			Intent intent=new Intent(this, StartActivity_.class);
			if(position!=PROFILE_POSITION) intent.putExtra("alertExtra", R.string.upload_needs_account);
			startActivity(intent);
			return;
		}
		switch(position)
		{
			case 0:
				showFragment(position, ObjectListFragment_.builder().build());
				// Help for a screen opens at most once, guarded by its own preference.
				showHelpOnce(prefs.homeHelpShown(), R.string.help_home);
				break;
			case 1:
				showFragment(position, MainMapFragment_.builder().showSearch(true).build());
				break;
			case 2:
				takePicture();
				break;
			case 3:
				startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), VIDEO_REQUEST_CODE);
				break;
			case 4:
				Intent gallery=new Intent(Intent.ACTION_GET_CONTENT);
				gallery.setType("*/*");
				gallery.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
				startActivityForResult(gallery, GALLERY_REQUEST_CODE);
				break;
			case PROFILE_POSITION:
				showFragment(position, ProfileFragment_.builder().build());
				showHelpOnce(prefs.profileHelpShown(), R.string.help_profile);
				break;
			case 6:
				showFragment(position, SearchFragment_.builder().build());
				showHelpOnce(prefs.searchHelpShown(), R.string.help_search);
				break;
			case 7:
				showFragment(position, AboutFragment_.builder().build());
				break;
			case 8:
				showFragment(position, ContactFragment_.builder().build());
				break;
			case LOGOUT_POSITION:
				logOut();
				break;
		}
	}
	private void showFragment(int position, Fragment fragment)
	{
		currentPosition=position;
		// The title is the drawer text at the same position, so position must be valid for the
		// items set by updateDrawer.
		getSupportActionBar().setTitle(ada.getItem(position));
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, fragment).commit();
	}
	private void showHelpOnce(BooleanPrefField shown, int textResource)
	{
		if(!shown.get())
		{
			startActivity(HelpActivity_.intent(this).textResource(textResource).get());
			// The flag is stored right after the help starts, so later visits skip the help even
			// if the user leaves it at once.
			shown.put(true);
		}
	}
	private void takePicture()
	{
		try
		{
			// The picture goes to a new temp file in the external cache; if creating it throws,
			// the stack trace is printed and no camera starts.
			File image=File.createTempFile("picture_", ".jpg", getExternalCacheDir());
			pictureUri=Uri.fromFile(image);
			Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
			startActivityForResult(intent, PICTURE_REQUEST_CODE);
		}
		catch(IOException e){e.printStackTrace();}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are dropped.
		if(resultCode!=Activity.RESULT_OK) return;
		// The camera writes the picture to the file it was given; the others return the uri.
		Uri uri=requestCode==PICTURE_REQUEST_CODE ? pictureUri : (data==null ? null : data.getData());
		// A gallery result has requestCode 4 and its uri in data, so it passes. A picture result
		// uses pictureUri even when data is null.
		if(uri!=null && requestCode>=PICTURE_REQUEST_CODE && requestCode<=GALLERY_REQUEST_CODE)
		{
			Intent intent=new Intent(this, UploadActivity_.class);
			intent.putExtra("uri", uri);
			startActivity(intent);
		}
	}
	/**
	 * Runs off the UI thread because interfaces.logOut() is a network call.
	 */
	@Background
	protected void logOut()
	{
		try
		{
			interfaces.logOut();
		}
		catch(Exception e){e.printStackTrace();}
		// Local login data is cleared whether or not the server call succeeded.
		clearUserPrefs();
		// Drawer and fragment changes must happen on the UI thread, hence the call through
		// showLoggedOut.
		showLoggedOut();
	}
	@UiThread
	protected void showLoggedOut()
	{
		updateDrawer();
		// Row 0 is outside the account rows, so it opens without a login prompt.
		selectItem(0);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		if(avatarUpdated)
		{
			// The flag is cleared first, so the profile reloads once per avatar change. When
			// another row is showing, no reload happens here.
			avatarUpdated=false;
			if(currentPosition==PROFILE_POSITION) showFragment(PROFILE_POSITION, ProfileFragment_.builder().build());
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home opens and closes the drawer instead of closing the screen.
		if(item.getItemId()==android.R.id.home)
		{
			if(drawer.isDrawerOpen(drawerList)) drawer.closeDrawer(drawerList);
			else drawer.openDrawer(drawerList);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
