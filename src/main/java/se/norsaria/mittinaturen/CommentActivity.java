/*
 * Shows and posts the comments of one object whose id comes in the objectId extra. After the views
 * are bound it sets up auth, the font, the adapter and the click handlers, then loads the object
 * in the background. Posting sends a request and appends the comment the server returns. Both
 * paths replace the comments list and finish in updateGUI on the UI thread. Tapping a comment that
 * has an author, or an author through the adapter listener, opens SearchResultActivity for that
 * user.
 */
package se.norsaria.mittinaturen;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.ResponseEntity;

import se.norsaria.mittinaturen.adapters.CommentAdapter;
import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.helpers.AdapterInterfaces;
import se.norsaria.mittinaturen.objects.Comment;
import se.norsaria.mittinaturen.objects.SVTObject;
import se.norsaria.mittinaturen.objects.User;
import se.norsaria.mittinaturen.objects.requestobjects.ObjectCommentRequest;

@EActivity(R.layout.layout_comment)
public class CommentActivity extends BaseFragmentActivity
{
	@RestService NatureInterfaces interfaces;
	@ViewById(R.id.comment_listview) ListView lv;
	@ViewById(R.id.comment_edittext) EditText etMessage;
	/**
	 * Zero means no id was passed, and afterViews then closes the activity.
	 */
	@Extra("objectId") int objectId=0;
	@ViewById(R.id.comment_etholder)
	FrameLayout etholder;
	/**
	 * The background methods replace this list instead of changing it, and updateGUI gives the new
	 * list to the adapter.
	 */
	private ArrayList<Comment> comments=new ArrayList<Comment>();
	private CommentAdapter ada;
	@AfterViews
	protected void afterViews()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.comments);
		// finish() does not return early, so the else branch is what skips the setup.
		if(objectId==0) finish();
		else
		{
			// Must come before fetchObject so the request carries the stored credentials.
			initAuth(interfaces);
			setAppFont(etholder, getNaturApplication().getMyriadFont());
			ada=new CommentAdapter(this, comments);
			ada.setOnUserClickListener(new AdapterInterfaces.OnUserClickListener()
			{
				@Override
				public void onUserClick(User u)
				{
					startActivity(SearchResultActivity_.intent(CommentActivity.this).user(u).get());
				}
			});
			lv.setAdapter(ada);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id)
				{
					// The position indexes this field, which after updateGUI is the list the
					// adapter holds; comments with no author are ignored.
					if(comments.get(position).getCreatedBy()!=null)
					{
						startActivity(SearchResultActivity_.intent(CommentActivity.this).user(comments.get(position).getCreatedBy()).get());
					}
				}
			});
			fetchObject(objectId);
		}
	}
	@Background
	protected void fetchObject(int id)
	{
		showProgress(true);
		try
		{
			ResponseEntity<SVTObject> o=interfaces.getObject(id);
			// A missing body or comment list throws here, and the catch reports it as a network
			// error.
			comments=new ArrayList<Comment>(o.getBody().getComments());
			updateGUI();
		}
		catch(Exception e){e.printStackTrace(); showToast(R.string.network_error);}
		// Runs after both success and failure, so the spinner is always cleared.
		showProgress(false);
		
	}
	@Background
	protected void postComment(String msg)
	{
		showProgress(true);
		try
		{
			ObjectCommentRequest ocr=new ObjectCommentRequest(msg);
			ResponseEntity<Comment> c=interfaces.commentObject(ocr, objectId);
			// Runs on a background thread, so the comment is added to a new list, which updateGUI
			// hands to the adapter on the UI thread.
			comments=new ArrayList<Comment>(comments);
			comments.add(c.getBody());
			updateGUI();
		}
		catch(Exception e){e.printStackTrace(); showToast(R.string.network_error);}
		showProgress(false);
	}
	@Click(R.id.comment_btnSend)
	protected void onSendClick()
	{
		// Trimmed so that input made only of spaces sends nothing. On failure the text stays in
		// the field, because only updateGUI clears it.
		String val=etMessage.getText().toString().trim();
		if(!val.isEmpty())
		{
			postComment(val);
		}
	}
	@UiThread
	protected void updateGUI()
	{
		ada.setItems(comments);
		// Scrolls to the newest comment at the end of the list.
		lv.setSelection(ada.getCount()-1);
		// Clears the field and hides the keyboard; this also happens after the first load.
		if(etMessage.getVisibility()==View.VISIBLE)
		{
			etMessage.setText("");
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
		}
	}
}
