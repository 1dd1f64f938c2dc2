/*
 * Welcome screen offering account creation, login or use without an account, each click starting
 * its own activity. An optional alert extra holds a string resource that is shown in a dialog once
 * the views are ready.
 */
package se.norsaria.mittinaturen;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Adds the ability to create an account, or login with an existing one
 */
@EActivity(R.layout.layout_start)
public class StartActivity extends BaseFragmentActivity {

	@ViewById(R.id.start_rootlinear)
	LinearLayout root;
	
	@ViewById(R.id.start_welcome)
	TextView welcome;
	
	/**
	 * Resource id of the alert message, passed as "alertExtra"; -1 means no alert is shown.
	 */
	@Extra("alertExtra")
	int extraRsc = -1;
	
	@AfterViews
	void afterViews(){
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setAppFont(root, getNaturApplication().getMyriadFont());
		welcome.setTypeface(getNaturApplication().getPatuaFont());
		registerFinishReceiver();
		if(extraRsc != -1){
			showAlert(R.string.upload, extraRsc);
		}
	}
	
	@Click(R.id.start_register_button)
	protected void registerClick(){
		// Registration goes through LoginChooserActivity rather than straight to RegisterActivity.
		Intent intent = new Intent(this, LoginChooserActivity_.class);
		startActivity(intent);
	}
	
	@UiThread
	protected void showAlert(int title, int content){
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle(title);
		dlgBuilder.setMessage(content);
		dlgBuilder.setNeutralButton(R.string.ok, null);
		// Skips the dialog if the activity is already finishing, since it could not be shown then.
		if(!isFinishing()){
			dlgBuilder.show();
		}
	}
	
	@Click(R.id.start_no_register_button)
	protected void noRegisterClick(){
		// Clears any stored user first, so the main screen runs without an account.
		clearUserPrefs();
		Intent intent = new Intent(this, MainActivity_.class);
		startActivity(intent);
	}
	
	@Click(R.id.start_login_button)
	protected void login(){
		Intent intent = new Intent(this, LoginActivity_.class);
		startActivity(intent);
	}
}
