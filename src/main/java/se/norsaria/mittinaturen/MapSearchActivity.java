/*
 * Opens the map fragment centred on the startPosition extra, with the action bar's up arrow shown.
 */
package se.norsaria.mittinaturen;

import com.google.android.gms.maps.model.LatLng;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

import se.norsaria.mittinaturen.fragments.MainMapFragment_;

/**
 * Shows the map started at the place in the startPosition extra.
 */
@EActivity(R.layout.layout_fragmentholder)
public class MapSearchActivity extends BaseFragmentActivity
{
	@Extra("startPosition") LatLng startPosition;

	@AfterViews
	protected void afterViews()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// startPosition is handed to the fragment's start argument; replace keeps one map in the
		// holder.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, MainMapFragment_.builder().start(startPosition).build()).commit();
	}
}
