/*
 * Starts the app: hides the action bar, refreshes the local tag table from the server and, if a
 * username and password are stored, logs in with them before opening MainActivity. fetchTags and
 * doLogin share the serial executor "splash", so the login call only starts once the tag fetch has
 * finished. startMain waits two seconds on a background thread and then opens the main screen,
 * whether or not login succeeded.
 */
package se.norsaria.mittinaturen;

import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.ResponseEntity;

import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.objects.Tag;
import se.norsaria.mittinaturen.objects.User;

/**
 * "Splash" activity for the application. 
 * Here tags are fetched, and automatic cached login attempts are made.
 */
@EActivity(R.layout.layout_splash)
public class SplashActivity extends BaseFragmentActivity {
	private static final String TAG = "SplashActivity";

	@RestService
	NatureInterfaces restInterface;
	
	@AfterViews
	protected void afterViews(){
		getSupportActionBar().hide();
		String password = prefs.password().get();
		String username = prefs.username().get();
		
		initAuth(restInterface);
		
		fetchTags();
		
		// Both stored values must be non-empty; otherwise any leftover user data is cleared and
		// the main screen opens without a login.
		if(!password.isEmpty() && !username.isEmpty()){
			doLogin(username, password);
		} else{
			clearUserPrefs();
			startMain();
		}
	}
	
	/**
	 * The 2000 ms delay keeps the splash visible before the main screen replaces it.
	 */
	@Background(delay=2000)
	protected void startMain(){
		startActivity(new Intent(this, MainActivity_.class));
		finish();
	}

	/**
	 * Fetches updated list of tags and stores them in the local database
	 */
	@Background(serial="splash")
	protected void fetchTags(){
		try {
			final ResponseEntity<Tag[]> response = restInterface.getAllKeywords();
			final Tag[] tags = response.getBody();
			final RuntimeExceptionDao<Tag, Object> tagDao = getHelper().getDaoFor(Tag.class);
			// All the tags are written as one batch inside callBatchTasks.
			tagDao.callBatchTasks(new Callable<Void>(){
				
				@Override
				public Void call() throws Exception {
					for(Tag tag : tags){
						//have every tag start with #
						if(!tag.getKeyword().startsWith("#")){
							tag.setKeyword("#" + tag.getKeyword());
						}
						tagDao.createOrUpdate(tag);
					}
					return null;
				}
			});
		} catch(Exception e) {
			// A failed fetch is only logged, and startup goes on with whatever tags are already
			// stored.
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores phone number, email, avatar URI and displayname in local preferences
	 * @param username
	 * @param password
	 */
	@Background(serial="splash")
	protected void doLogin(String username, String password){
		Log.d(TAG, "doing login call");
		try{
			ResponseEntity<User> response = restInterface.doLogin();
			Log.d(TAG, "Status: " + response.getStatusCode().toString());
			showProgress(false);
			// Refreshes the stored profile fields from the server's answer; the username and
			// password prefs are left as they were.
			prefs.edit().phone().put(response.getBody().getPhone()).apply();
			prefs.edit().email().put(response.getBody().getEmail()).apply();
			prefs.edit().avatar().put(response.getBody().getProfile()).apply();
			prefs.edit().displayname().put(response.getBody().getDisplayname()).apply();
			
		} catch(Exception e){
			// Errors are told apart by their message text: "401" means rejected credentials, and
			// "UnknownHostException" marks the app as offline.
			if(String.valueOf(e.getMessage()).contains("401")){
				showToast(R.string.login_fail);
			}
			else if(String.valueOf(e.getMessage()).contains("UnknownHostException")){
				showToast(R.string.network_error);
				getNaturApplication().setOnline(false);
			}
			else{
				showToast(e.getMessage());
				e.printStackTrace();
			}
			// Any failure clears the stored user, so the app continues without an account.
			clearUserPrefs();
		}
		// Reached on both success and failure, so the main screen always opens.
		startMain();
		Log.d(TAG, "end login call");
	}
}
