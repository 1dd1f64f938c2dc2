/*
 * Contact form that posts a name, email and message to the server. A click builds a ContactRequest
 * on the UI thread, and only a valid one is passed to the background sendMessage. That method
 * reports its result through centred toasts on the UI thread and, after a successful send, clears
 * the fields. The progress indicator stays visible for the length of the network call.
 */
package se.norsaria.mittinaturen.fragments;

import android.content.Context;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

import se.norsaria.mittinaturen.R;
import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.objects.requestobjects.ContactRequest;

@EFragment(R.layout.layout_contact)
public class ContactFragment extends BaseFragment{

	@RestService
	NatureInterfaces interfaces;
	
	@ViewById(R.id.contact_title)
	TextView errorTitle;
	@ViewById(R.id.contact_email)
	EditText email;
	@ViewById(R.id.contact_name)
	EditText name;
	@ViewById(R.id.contact_textcontent)
	EditText message;
	@ViewById(R.id.error_rootlinear)
	LinearLayout root;
	
	@AfterViews
	protected void afterViews(){
		// Turns on the action bar's up arrow for this screen.
		getBaseFragmentActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getBaseFragmentActivity().setAppFont(root, getBaseFragmentActivity().getNaturApplication().getMyriadFont());
		errorTitle.setTypeface(getBaseFragmentActivity().getNaturApplication().getPatuaFont());
	}
	
	@Click(R.id.contact_send)
	protected void sendClick(){
		ContactRequest request = new ContactRequest(name.getText().toString(), email.getText().toString(), message.getText().toString());
		// isValid decides in ContactRequest; an invalid request never reaches the network and only
		// gets a toast.
		if(request.isValid()){
			sendMessage(request);
		}
		else{
			showTopToast(R.string.fields_not_filled);
		}
	}
	
	@Background
	protected void sendMessage(ContactRequest request){
		showProgress(true);
		// Any exception from the call lands in the catch, so the thanks toast and the clearing of
		// the fields happen only after the send succeeds.
		try{
			interfaces.sendContact(request);
			showTopToast(R.string.email_thanks);
			clearFields();
		}
		catch (Exception e) {
			showTopToast(R.string.failed_to_send_message);
			e.printStackTrace();
		}
		// Reached on both the success and the failure path, so the indicator is hidden again
		// either way.
		showProgress(false);
	}
	
	/**
	 * Centered long toast, so it is not hidden by the keyboard; skipped once the activity is gone.
	 */
	@UiThread
	protected void showTopToast(int textRsc){
		if(shouldAbort()) return;
		Toast toast = Toast.makeText(getBaseFragmentActivity(), textRsc, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
	}
	
	@UiThread
	protected void clearFields(){
		name.setText("");
		email.setText("");
		message.setText("");
		// The text is cleared even when detached; the keyboard is hidden only while an activity
		// can supply the input service.
		if(getActivity() != null){
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Called for both the email and message fields, since either may hold focus when the
			// form is sent.
			imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
		}
	}

}
