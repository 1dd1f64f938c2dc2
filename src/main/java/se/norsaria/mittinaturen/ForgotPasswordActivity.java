/*
 * Asks for an email address, checks it locally and, if it passes, sends a password reset request
 * in the background. A toast reports success or failure, and the activity closes either way.
 */
package se.norsaria.mittinaturen;

import android.widget.EditText;
import android.widget.LinearLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

import se.norsaria.mittinaturen.api.NatureInterfaces;

@EActivity(R.layout.layout_forgotpw)
public class ForgotPasswordActivity extends BaseFragmentActivity
{
	@RestService NatureInterfaces restInterface;
	private static final String TAG="ForgotPasswordActivity";
	@ViewById(R.id.et_mail) EditText emailEt;
	@ViewById(R.id.rootlinear)
	LinearLayout root;

	@AfterViews
	protected void afterViews()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.forgot_password_title);
		setAppFont(root, getNaturApplication().getMyriadFont());
	}
	@Click(R.id.btn_reset)
	protected void sendClick()
	{
		String emailStr=emailEt.getText().toString().trim();
		if(emailStr.isEmpty()||!emailStr.matches("(?i)^[A-Z0-9._%+-]+@(?:[A-Z0-9-]+\\.)+[A-Z]{2,}$"))
		{
			showToast(R.string.invalid_email);
		}
		else
		{
			sendEmail(emailStr);
		}
	}
	@Background
	protected void sendEmail(String email)
	{
		showProgress(true);
		try
		{
			restInterface.forgotPassword(email);
			showToast(R.string.new_password_sent);
		}
		catch(Exception e)
		{
			showToast(R.string.password_reset_error);
		}
		showProgress(false);
		// Reached after success and after failure, so retrying means opening the screen again.
		finish();
	}
}
