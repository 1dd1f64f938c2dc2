/*
 * Lists the users who liked one object. After the views are bound it loads the object in the
 * background, copies its likes into a new list, and updateGUI passes that list to the adapter and
 * puts the count in the title. Tapping a row whose like has a user opens SearchResultActivity for
 * that user. Errors are only logged, so the list stays empty and no toast is shown.
 */
package se.norsaria.mittinaturen;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.ResponseEntity;

import se.norsaria.mittinaturen.adapters.LikeAdapter;
import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.objects.Like;
import se.norsaria.mittinaturen.objects.SVTObject;

@EActivity(R.layout.layout_list)
public class LikeActivity extends BaseFragmentActivity
{
	@RestService NatureInterfaces interfaces;
	@ViewById(R.id.home_listview) ListView lv;
	@Extra("objectId") protected int objectId=0;
	/**
	 * Replaced by fetchObject; the click handler reads this field, which matches the adapter once
	 * updateGUI has run.
	 */
	protected ArrayList<Like> users=new ArrayList<Like>();
	protected LikeAdapter ada;

	@AfterViews
	protected void afterViews()
	{
		// Unlike CommentActivity, the title and up button are set only when the id is valid.
		if(objectId==0) finish();
		else
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.likes);
			ada=new LikeAdapter(this, users);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id)
				{
					if(users.get(position).getUser()!=null)
					{
						startActivity(SearchResultActivity_.intent(LikeActivity.this).user(users.get(position).getUser()).get());
					}
				}
			});
			lv.setAdapter(ada);
			fetchObject();
		}
	}
	@Background
	protected void fetchObject()
	{
		showProgress(true);
		try
		{
			ResponseEntity<SVTObject> response=interfaces.getObject(objectId);
			users=new ArrayList<Like>(response.getBody().getLikes());
			updateGUI();
		}
		catch(Exception e){e.printStackTrace();}
		showProgress(false);
	}
	@UiThread
	protected void updateGUI()
	{
		ada.setItems(users);
		// Puts the count in the title; three likes, for example, format the d_likes_caps string
		// with 3.
		getSupportActionBar().setTitle(getString(R.string.d_likes_caps, users.size()));
	}
}
