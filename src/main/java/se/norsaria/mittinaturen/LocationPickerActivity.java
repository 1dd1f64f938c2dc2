/*
 * Lets the user pick a map position and returns it to the caller. Tapping the map starts a
 * background reverse lookup through MapHelper, then places one marker titled with the result.
 * Tapping that marker's info window puts its position in the "geo" extra and finishes with
 * RESULT_OK. A typed search is geocoded in the background and the camera moves to the first match,
 * and three buttons switch the map type. At start a "geo" extra from the launching intent is
 * marked and centered; without one the camera centers on the GPSTracker location.
 */
package se.norsaria.mittinaturen;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import se.norsaria.mittinaturen.helpers.GPSTracker;
import se.norsaria.mittinaturen.helpers.MapHelper;

@EActivity(R.layout.layout_mainmap)
public class LocationPickerActivity extends BaseFragmentActivity {
	
	public static final int LAT_LNG_REQUESTCODE = 1447;
	/**
	 * Shared by centerOnMe and centerOnLocation, so every camera move lands at the same zoom.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 12;

	@ViewById(R.id.map_standard)
	protected Button standard;
	@ViewById(R.id.map_satellite)
	protected Button satellite;
	@ViewById(R.id.map_hybrid)
	protected Button hybrid;
	
	@ViewById(R.id.map_searchtext)
	protected MultiAutoCompleteTextView searchText;
	@ViewById(R.id.map_searchholder)
	protected RelativeLayout searchHolder;
	
	private GPSTracker mGPS;
	
	@FragmentById(R.id.map)
	protected SupportMapFragment mapFragment;
	private GoogleMap map;
	/**
	 * One options object is reused for every pick; showMarkerAt overwrites its title and position
	 * before each marker is added.
	 */
	private MarkerOptions selectedMarker;
	@SuppressWarnings("unused")
	private LatLng currentLocation = null;
	/**
	 * The single pick marker on the map; the click handler removes it before a new lookup so only
	 * one marker shows at a time.
	 */
	private Marker tempMarker;
	/**
	 * Set on the UI thread before showMarkerAt starts and cleared at the end of that background
	 * lookup; map clicks in between are ignored.
	 */
	private boolean doingLookup = false;
	private boolean isDying = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.add_place);
		
		try {
			// Maps must be initialized before BitmapDescriptorFactory is used below; on failure
			// only the stack trace is printed.
			MapsInitializer.initialize(this);
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
		
		// The position and title here are placeholders that showMarkerAt replaces before the
		// marker is ever added; the snippet stays for every pick.
		selectedMarker = new MarkerOptions().position(new LatLng(0, 0)).title("set title here").snippet(getString(R.string.click_here_map));
		selectedMarker.icon(BitmapDescriptorFactory.defaultMarker(90));
		// Leaving without tapping an info window returns RESULT_CANCELED; only the info-window
		// handler replaces this.
		this.setResult(RESULT_CANCELED);

		mGPS = new GPSTracker(this);
	}
	
	/**
	 * Runs on a background thread because the reverse lookup can block; the map work is posted to
	 * the UI thread through showMarker.
	 */
	@Background
	protected void showMarkerAt(LatLng pos) {
		showProgress(true);
		selectedMarker.title(MapHelper.ConvertPointToLocation((float)pos.latitude, (float)pos.longitude, this));
		selectedMarker.position(pos);
		showMarker(selectedMarker);
		showProgress(false);
		doingLookup = false;
	}
	
	/**
	 * Map objects must be touched on the UI thread; the returned marker is kept so the next click
	 * can remove it.
	 */
	@UiThread
	protected void showMarker(MarkerOptions marker) {
		tempMarker = map.addMarker(marker);
		tempMarker.showInfoWindow();
	}

	@AfterViews
	protected void afterViews() {
		if(!isDying) {
		searchHolder.setVisibility(View.VISIBLE);

		searchText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// An Enter key-down is mapped to the search action, so both hardware Enter and the
				// keyboard's search key reach searchClick; returning true consumes the event.
				if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
					actionId = EditorInfo.IME_ACTION_SEARCH;
		        }
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	searchClick();
		            return true;
		        }
		        return false;
		    }
		});

		map = mapFragment.getMap();
		map.setMyLocationEnabled(true);
		map.setOnMapClickListener(new OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				if(!doingLookup) {
					doingLookup = true;
					if(tempMarker != null)
						tempMarker.remove();
					showMarkerAt(point);
				}
			}
		});
		map.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// The launching intent is reused as the result, so its extras go back to the
				// caller, with "geo" overwritten by the chosen marker's position.
				Intent output = getIntent();
				output.putExtra("geo", marker.getPosition());
				setResult(RESULT_OK, output);
				finish();
			}
		});
		// Returning true replaces the default my-location camera move with centerOnMe, which also
		// applies the default zoom.
		map.setOnMyLocationButtonClickListener(new OnMyLocationButtonClickListener() {
			@Override
			public boolean onMyLocationButtonClick() {
				centerOnMe();
				return true;
			}
		});
		
		Bundle input = getIntent().getExtras();
		// doingLookup is raised before the preset point's lookup, so map taps wait until that
		// marker has been placed.
		if(input != null && input.getParcelable("geo") != null) {
			currentLocation = input.getParcelable("geo");
			doingLookup = true;
			showMarkerAt(currentLocation);
			centerOnLocation(currentLocation);
		} else {
			centerOnMe();
		}
		}
	}
	
	/**
	 * Also called from the search field's editor action; blank or whitespace-only queries are
	 * dropped after the keyboard is hidden.
	 */
	@Click(R.id.map_searchbutton)
	protected void searchClick() {
		//hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		String query = searchText.getText().toString().trim();
		if(!query.isEmpty()) {
			findLocation(query);
		}
	}
	
	/**
	 * Geocoding runs off the UI thread and asks for at most one match. An IOException leaves
	 * addresses null, so it shows the same "no location" toast as an empty result.
	 */
	@Background
	protected void findLocation(String query) {
		showProgress(true);
		Geocoder gc = new Geocoder(getBaseContext());
		List<Address> addresses = null;
		try {
			addresses = gc.getFromLocationName(query, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (addresses != null && addresses.size() != 0) {
			showProgress(false);
			centerOnLocation(new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude()));
		} else {
			showToast(R.string.no_location);
			showProgress(false);
		}
	}
	
	/**
	 * Each of the three map-type handlers highlights its own button, unhighlights the other two,
	 * then sets the matching map type.
	 */
	@Click(R.id.map_standard)
	protected void standardClick() {
		standard.setBackgroundResource(R.drawable.selected_map_button);
		satellite.setBackgroundResource(R.drawable.unselected_map_button);
		hybrid.setBackgroundResource(R.drawable.unselected_map_button);
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	}
	
	@Click(R.id.map_satellite)
	protected void satelliteClick() {
		satellite.setBackgroundResource(R.drawable.selected_map_button);
		standard.setBackgroundResource(R.drawable.unselected_map_button);
		hybrid.setBackgroundResource(R.drawable.unselected_map_button);
		map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
	}
	
	@Click(R.id.map_hybrid)
	protected void hybridClick() {
		hybrid.setBackgroundResource(R.drawable.selected_map_button);
		satellite.setBackgroundResource(R.drawable.unselected_map_button);
		standard.setBackgroundResource(R.drawable.unselected_map_button);
		map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	}
	
	/**
	 * Called on the UI thread from afterViews and the my-location button; a null fix from
	 * GPSTracker only shows a toast.
	 */
	protected void centerOnMe() {
		Location loc = mGPS.getLocation();
		if(loc == null) {
			showToast(R.string.failed_to_locate);
		} else {
			CameraPosition.Builder pos = new CameraPosition.Builder();
			pos.zoom(DEFAULT_ZOOM_LEVEL);
			pos.target(new LatLng(loc.getLatitude(), loc.getLongitude()));
			map.animateCamera(CameraUpdateFactory.newCameraPosition(pos.build()));
		}
	}
	
	/**
	 * Posted to the UI thread because findLocation calls it from a background thread.
	 */
	@UiThread
	protected void centerOnLocation(LatLng loc) {
		CameraPosition.Builder pos = new CameraPosition.Builder();
		pos.zoom(DEFAULT_ZOOM_LEVEL);
		pos.target(new LatLng(loc.latitude, loc.longitude));
		map.animateCamera(CameraUpdateFactory.newCameraPosition(pos.build()));
	}
	
	@Override
	public void onDestroy() {
		// Stops GPSTracker updates before the activity is torn down.
		if (mGPS != null)
			mGPS.stopUsingGPS();
		super.onDestroy();
	}
}
