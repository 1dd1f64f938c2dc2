/*
 * Signs a user in with a username and password. loginClick stores the trimmed credentials in
 * prefs, calls initAuth on the REST interface, then runs doLogin on a background thread. On
 * success the returned user's phone, email, avatar and display name are saved, the login is marked
 * as non-social, and MainActivity_ is opened. On failure the user prefs are cleared and a toast is
 * chosen from the exception message. The doingLogin flag, set in loginClick and cleared after
 * doLogin, stops a second login from starting while one runs.
 */
package se.norsaria.mittinaturen;

import android.content.Context;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.ResponseEntity;

import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.objects.User;

@EActivity(R.layout.layout_login)
public class LoginActivity extends BaseFragmentActivity {
	private static final String TAG = "LoginActivity";
	
	@ViewById(R.id.login_rootlinear)
	LinearLayout root;
	
	@ViewById(R.id.login_username)
	EditText username;
	@ViewById(R.id.login_password)
	EditText password;
	@ViewById(R.id.login_forgot_password)
	TextView forgotPassword;

	@RestService
	NatureInterfaces restInterface;

	private boolean doingLogin = false;
	
	@AfterViews
	protected void afterViews() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.login);
		
		setAppFont(root, getNaturApplication().getMyriadFont());

		password.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Any Enter key event is treated as Done; doingLogin in loginClick keeps repeated
				// Enter events from starting a second login.
				if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					actionId = EditorInfo.IME_ACTION_DONE;
		        }
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	Log.e("debug", "Action done!");
		        	//hide keyboard
		    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        	loginClick();
		            handled = true;
		        } else {
		        	Log.e("debug", "unknown action: "+actionId);
		        }
		        return handled;
		    }
		});
		
		forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
		forgotPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity_.class);
				startActivity(intent);
			}
		});
		
		registerFinishReceiver();
	}

	@Click(R.id.login_loginbutton)
	protected void loginClick() {
		if(!doingLogin) {
			doingLogin = true;
			
			String usr = username.getText().toString().trim();
			String pw = password.getText().toString().trim();
			
			// Empty fields reset doingLogin at once, since no background call will clear it.
			if(!usr.isEmpty() && !pw.isEmpty()) {
				// Credentials are written before initAuth and doLogin run, and clearUserPrefs
				// removes them again if the call fails.
				prefs.edit().username().put(usr).apply();
				prefs.edit().password().put(pw).apply();
				
				initAuth(restInterface);
				doLogin();
			} else {
				Toast.makeText(LoginActivity.this, R.string.user_or_pass_missing, Toast.LENGTH_LONG).show();
				doingLogin = false;
			}
		}
	}

	@Background
	protected void doLogin() {
		showProgress(true);
		Log.d(TAG, "doing login call");
		try {
			// Any exception here, including one from a missing response body, goes to the catch
			// block.
			ResponseEntity<User> response = restInterface.doLogin();
			prefs.edit().phone().put(response.getBody().getPhone()).apply();
			prefs.edit().email().put(response.getBody().getEmail()).apply();
			prefs.edit().avatar().put(response.getBody().getProfile()).apply();
			prefs.edit().displayname().put(response.getBody().getDisplayname()).apply();
			getPrefs().edit().isSocialLogin().put(false).apply();
			
			Intent intent = new Intent(LoginActivity.this, MainActivity_.class);
			startActivity(intent);
		} catch (Exception e) {
			clearUserPrefs();
			// The branch is chosen by message text. "401" shows the login-failed toast, and
			// UnknownHostException shows a network error and marks the app offline. Anything else
			// shows the raw message. String.valueOf turns a null message into "null", so contains
			// never throws.
			if(String.valueOf(e.getMessage()).contains("401")) {
				showToast(R.string.login_fail);
			} else if(String.valueOf(e.getMessage()).contains("UnknownHostException")) {
				showToast(R.string.network_error);
				getNaturApplication().setOnline(false);
			} else {
				showToast(e.getMessage());
				e.printStackTrace();
			}
		}
		// Reached after both success and failure, so the progress indicator and the in-flight flag
		// are always reset.
		showProgress(false);
		doingLogin = false;
	}
}
