/*
 * Offers sign-in through Facebook (SimpleFacebook) or Twitter (SocialAuth), plus buttons to the
 * normal login and registration screens. For either provider the profile id becomes the username.
 * The password is the MD5 hex of that id wrapped in SALT on both sides, so the same id always
 * gives the same password. Both are stored in prefs before initAuth and loginOrRegister run.
 * loginOrRegister tries a server login; success saves the profile and opens the main screen. A 401
 * sends the provider data to RegisterActivity_ as prefilled extras, and other errors show a toast.
 */
package se.norsaria.mittinaturen;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebook.OnLoginListener;
import com.sromku.simple.fb.SimpleFacebook.OnProfileRequestListener;
import com.sromku.simple.fb.entities.Profile;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.brickred.socialauth.android.SocialAuthError;
import org.springframework.http.ResponseEntity;

import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.objects.User;

@EActivity(R.layout.layout_loginchooser)
public class LoginChooserActivity extends BaseFragmentActivity {
	private static final String TAG = "LoginChooserActivity";
	private static final String SALT = "SALT_PLACEHOLDER";
	
	@ViewById(R.id.loginchooser_rootlinear)
	LinearLayout root;

	@RestService
	NatureInterfaces restInterface;

	private SimpleFacebook mSimpleFacebook;
	
	/**
	 * Created in afterViews with ResponseListener; twitterClick relies on it being set.
	 */
	private SocialAuthAdapter socialAdapter;
	
	/**
	 * Receives the Twitter authorization result; only onComplete acts, and the other callbacks
	 * just log.
	 */
	private final class ResponseListener implements DialogListener {
		@Override
		public void onComplete(Bundle bundle) {
			// Once authorization completes, the adapter holds the signed-in user's profile.
			org.brickred.socialauth.Profile profileMap = socialAdapter.getUserProfile();
			
			String displayName = profileMap.getFullName();
			String password = md5(SALT + profileMap.getValidatedId() + SALT);
			
			Log.d("LoginChooserActivity:twitter", "Complete!");
			Log.d("LoginChooserActivity:twitter", "Name: "+displayName);
			Log.d("LoginChooserActivity:twitter", "Email: "+profileMap.getEmail());
			Log.d("LoginChooserActivity:twitter", "Twitter id: "+profileMap.getValidatedId());

			prefs.edit().username().put(profileMap.getValidatedId()).apply();
			prefs.edit().displayname().put(displayName).apply();
			prefs.edit().password().put(password).apply();
			
			initAuth(restInterface);
			loginOrRegister(displayName, profileMap.getValidatedId(), password, profileMap.getEmail());
		}
		
		@Override
		public void onError(SocialAuthError error) {
			Log.d("LoginChooserActivity:twitter", "error!");
		}
		
		@Override
		public void onCancel() {
			Log.d("LoginChooserActivity:twitter", "cancel!");
		}
		
		@Override
		public void onBack() {
			Log.d("LoginChooserActivity:twitter", "back!");
		}
	}
	
	@AfterViews
	void afterViews() {
		socialAdapter = new SocialAuthAdapter(new ResponseListener());
		
		getSupportActionBar().setTitle(R.string.register_short);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setAppFont(root, getNaturApplication().getMyriadFont());
		registerFinishReceiver();
	}

	@Click(R.id.loginchooser_facebookbutton)
	protected void facebookClick() {
		// Kept in a field because onActivityResult must forward results to this instance for the
		// login flow to finish.
		mSimpleFacebook = SimpleFacebook.getInstance(this);
		mSimpleFacebook.login(new OnLoginListener() {
			@Override
			public void onLogin() {
				// The profile is requested only after login succeeds, because its id is needed for
				// the derived credentials.
				mSimpleFacebook.getProfile(new OnProfileRequestListener() {
					@Override
					public void onComplete(Profile profile) {
						String displayName = profile.getName();
						String password = md5(SALT + profile.getId() + SALT);
						
						Log.d("LoginChooserActivity:facebook", "Complete!");
						Log.d("LoginChooserActivity:facebook", "Name: "+profile.getName());
						Log.d("LoginChooserActivity:facebook", "Email: "+profile.getEmail());
						Log.d("LoginChooserActivity:facebook", "FBid: "+profile.getId());
						
						prefs.edit().username().put(profile.getId()).apply();
						prefs.edit().displayname().put(displayName).apply();
						prefs.edit().password().put(password).apply();
						
						initAuth(restInterface);
						loginOrRegister(displayName, profile.getId(), password, profile.getEmail());
					}
					
					@Override
					public void onThinking() {
						Log.d("LoginChooserActivity:facebook", "thinking...");
					}
					
					@Override
					public void onException(Throwable throwable) {
						Log.d("LoginChooserActivity:facebook", "Exception: "+throwable.getMessage());
						throwable.printStackTrace();
						// When the message says the app "has not authorized", the whole Facebook
						// login is started again from facebookClick.
						if(String.valueOf(throwable.getMessage()).contains("has not authorized")) {
							facebookClick();
						}
					}
					
					@Override
					public void onFail(String reason) {
						Log.d("LoginChooserActivity:facebook", "fail: "+reason);
					}
				});
				Log.d("LoginChooserActivity:facebook", "I'm done!");
			}
			
			@Override
			public void onNotAcceptingPermissions() {
				Log.d("LoginChooserActivity:facebook", "Denied permissions");
			}
			
			@Override
			public void onThinking() {
				Log.d("LoginChooserActivity:facebook", "thinking...");
			}
			
			@Override
			public void onException(Throwable exception) {
				Log.d("LoginChooserActivity:facebook", "exception D:");
				exception.printStackTrace();
			}
			
			@Override
			public void onFail(String reason) {
				Log.d("LoginChooserActivity:facebook", "on fail");
			}
		});
	}
			
	@Click(R.id.loginchooser_twitterbutton)
	protected void twitterClick() {
		// The callback address must be set on the provider before authorize starts the browser
		// flow.
		Provider.TWITTER.setCallBackUri("http://callback.example/app/");
		socialAdapter.authorize(this, Provider.TWITTER);
	}
			
	@Click(R.id.loginchooser_authbutton)
	protected void existingClick() {
		Intent intent = new Intent(this, LoginActivity_.class);
		startActivity(intent);
	}

	@Click(R.id.loginchooser_registerbutton)
	protected void registerClick() {
		Intent intent = new Intent(this, RegisterActivity_.class);
		startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The null check is needed because the field is only set once the Facebook button has been
		// pressed.
		if(mSimpleFacebook != null) {mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);}
	}
	
	/**
	 * Hashes s with MD5 and renders each byte as two lowercase hex digits. Byte 0x0A gives "a",
	 * which is padded to "0a", and byte -1 masked with 0xFF gives 255, which becomes "ff". The 16
	 * bytes give 32 characters, and if MD5 is unavailable the initial empty string is returned.
	 */
	public final static String md5(final String s) {
		String result = "";
		try {
		    MessageDigest digest = MessageDigest.getInstance("MD5");
		    // getBytes uses the platform default charset, so the hash depends on it for non-ASCII
		    // input.
		    digest.update(s.getBytes());
		    byte messageDigest[] = digest.digest();

		    // Create Hex String
		    StringBuffer hexString = new StringBuffer();
		    for (int i = 0; i < messageDigest.length; i++) {
		        String h = Integer.toHexString(0xFF & messageDigest[i]);
		        while (h.length() < 2)
		            h = "0" + h;
		        hexString.append(h);
		    }
		    result = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Runs on a background thread. The login call uses whatever initAuth configured; the four
	 * arguments are only used to prefill registration after a 401.
	 */
	@Background
	protected void loginOrRegister(String name, String username, String password, String email) {
		showProgress(true);
		Log.d(TAG, "doing login call");
		try {
			ResponseEntity<User> response = restInterface.doLogin();
			prefs.edit().phone().put(response.getBody().getPhone()).apply();
			prefs.edit().email().put(response.getBody().getEmail()).apply();
			prefs.edit().displayname().put(response.getBody().getDisplayname()).apply();
			prefs.edit().avatar().put(response.getBody().getProfile()).apply();
			
			Intent intent = new Intent(LoginChooserActivity.this, MainActivity_.class);
			// Marking the login as social lets the rest of the app tell these accounts apart from
			// password logins.
			prefs.edit().isSocialLogin().put(true).apply();
			startActivity(intent);
		} catch (Exception e) {
			clearUserPrefs();
			// clearUserPrefs has already run, so on a 401 the derived credentials survive only in
			// the registration intent's extras.
			if(String.valueOf(e.getMessage()).contains("401")) {
				Intent intent = new Intent(LoginChooserActivity.this, RegisterActivity_.class);
				intent.putExtra("predefUsername", username);
				intent.putExtra("predefDisplayname", name);
				intent.putExtra("predefEmail", email);
				intent.putExtra("predefPassword", password);
				startActivity(intent);
			} else if(String.valueOf(e.getMessage()).contains("UnknownHostException")) {
				showToast(R.string.network_error);
				getNaturApplication().setOnline(false);
			} else {
				showToast(e.getMessage());
				e.printStackTrace();
			}
		}
		// Hides progress on every path; unlike LoginActivity there is no in-flight flag to reset.
		showProgress(false);
	}
}
