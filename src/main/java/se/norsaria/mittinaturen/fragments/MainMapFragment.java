/*
 * Map screen that shows pins for objects around the visible area and lets the user move by GPS, by
 * an address search or from a start position passed as an argument. afterViews wires listeners
 * onto the GoogleMap. Each camera change that alters the zoom or moves the centre far enough
 * cancels the running pin fetch and starts a new one, and its results replace all markers on the
 * UI thread. Each marker's title is its list index, which the info window adapter uses to find the
 * object and open its search results.
 */
package se.norsaria.mittinaturen.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.BackgroundExecutor;
import org.springframework.http.ResponseEntity;

import se.norsaria.mittinaturen.R;
import se.norsaria.mittinaturen.SearchResultActivity_;
import se.norsaria.mittinaturen.adapters.CustomInfoWindow;
import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.helpers.GPSTracker;
import se.norsaria.mittinaturen.objects.SVTObject;

@EFragment
public class MainMapFragment extends BaseFragment{
	
	/**
	 * Zoom used by both centerOnLocation and centerOnMe.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 9;
	
	@FragmentById(R.id.map)
	protected SupportMapFragment mapFragment;
	private GoogleMap map;
	
	@RestService
	NatureInterfaces interfaces;
	
	@ViewById(R.id.map_searchtext)
	protected MultiAutoCompleteTextView searchText;
	@ViewById(R.id.map_searchholder)
	protected RelativeLayout searchHolder;
	
	@ViewById(R.id.map_standard)
	protected Button standard;
	@ViewById(R.id.map_satellite)
	protected Button satellite;
	@ViewById(R.id.map_hybrid)
	protected Button hybrid;
	
	/**
	 * Null means the map centres on the user's own location instead.
	 */
	@FragmentArg("startLatLng")
	LatLng start = null;
	/**
	 * username and limit are passed unchanged to every pin query.
	 */
	@FragmentArg("username")
	String username = "";
	@FragmentArg("limit")
	int limit = 50;
	@FragmentArg("showSearch")
	boolean showSearch = false;
	
	private CustomInfoWindow infoAdapter;
	/** The last fetched pins, handed to infoAdapter on the UI thread in updateMarkers. */
	private List<SVTObject> fetchedPins;
	
	private GPSTracker mGPS;
	/**
	 * Camera state of the last fetch; starting at 0,0 and zoom 0 means the first camera change at
	 * any other zoom starts a fetch.
	 */
	private LatLng previousTarget = new LatLng(0, 0);
	private float previousZoom = 0.0f;
	
	@AfterViews
	protected void afterViews(){
		try {
			// Failure is only logged and setup continues; getMap below then decides whether the
			// map can be used.
			MapsInitializer.initialize(getBaseFragmentActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
		infoAdapter = new CustomInfoWindow(getBaseFragmentActivity());
		
		// Without a map (no play services) the map is left unset; every later map call assumes
		// map is not null.
		map = mapFragment.getMap();
		if(map == null){
			return;
		}
		
		
		// Set map settings
		map.setInfoWindowAdapter(infoAdapter);
		map.setMyLocationEnabled(true);
		map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
			
			@Override
			public boolean onMyLocationButtonClick() {
				// Returning false when no location is available lets the map do its default
				// my-location handling; true means centerOnMe has handled it.
				if(mGPS.canGetLocation()){
					centerOnMe();
					return true;
				}
				return false;
			}
		});
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// The visible region's diagonal, northeast to southwest, in kilometres, serves as
				// both the search distance and the refetch threshold.
				LatLng pos1 =  map.getProjection().getVisibleRegion().latLngBounds.northeast;
				LatLng pos2 =  map.getProjection().getVisibleRegion().latLngBounds.southwest;
				LatLng target = cameraPosition.target; 

				float[] results = new float[1];
				Location.distanceBetween(pos1.latitude, pos1.longitude, pos2.latitude, pos2.longitude, results);
				float resKm = results[0]/1000;

				float[] pullResults = new float[1];
				// Distance in kilometres between the new centre and the centre of the last fetch.
				Location.distanceBetween(target.latitude, target.longitude, previousTarget.latitude, previousTarget.longitude, pullResults);
				float pullResKm = pullResults[0]/1000;

				
				// Refetch on any zoom change or a pan over half the diagonal; with a 40 km
				// diagonal, a 25 km pan at the same zoom fetches, a 15 km pan keeps the old pins.
				if(previousZoom != cameraPosition.zoom || pullResKm > (resKm/2)){
					previousZoom = cameraPosition.zoom;
					previousTarget = cameraPosition.target;

					Log.d("debug", "Map span: "+resKm+"km");
					Log.d("debug", "Map target: "+target.latitude+","+target.longitude);

					// Cancels queued or running tasks with the pinfetch id, interrupting them
					// where possible, before starting the fetch for the new view.
					BackgroundExecutor.cancelAll("pinfetch", true);
					fetchPins(target.latitude+","+target.longitude, resKm);
				}
			}
		});
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				marker.showInfoWindow();
				// Returning true consumes the click, so only the info window opens and the map's
				// default marker handling is skipped.
				return true;
			}
		});
		
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				// The title is the index string set in updateMarkers, which ties the tapped marker
				// back to its object.
				SVTObject object = infoAdapter.getItem(marker.getTitle());
				if(object != null){
					Intent intent = new Intent(getBaseFragmentActivity(), SearchResultActivity_.class);
					intent.putExtra("query", "id:"+object.getObjectId());
					startActivity(intent);
				}
			}
		});
		
		// Created before the centring below because centerOnMe and the my-location button read the
		// location from it.
		mGPS = new GPSTracker(getActivity());
		
		if(start == null){
			centerOnMe();
		}
		else{
			centerOnLocation(start);
		}
		
		// Each of the three buttons gives itself the selected background, gives the other two the
		// unselected one, then switches the map type.
		standard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				standard.setBackgroundResource(R.drawable.selected_map_button);
				satellite.setBackgroundResource(R.drawable.unselected_map_button);
				hybrid.setBackgroundResource(R.drawable.unselected_map_button);
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		});
		satellite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				satellite.setBackgroundResource(R.drawable.selected_map_button);
				standard.setBackgroundResource(R.drawable.unselected_map_button);
				hybrid.setBackgroundResource(R.drawable.unselected_map_button);
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
		});
		hybrid.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hybrid.setBackgroundResource(R.drawable.selected_map_button);
				satellite.setBackgroundResource(R.drawable.unselected_map_button);
				standard.setBackgroundResource(R.drawable.unselected_map_button);
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
		});
		
		if(showSearch){
			searchHolder.setVisibility(View.VISIBLE);
			
			searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
					// A hardware Enter key-down is handled like the keyboard's search action, so
					// both run searchClick.
					if (event != null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
						actionId = EditorInfo.IME_ACTION_SEARCH;
					}
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						searchClick();
						return true;
					}
					return false;
				}
			});
		}
		else{
			searchHolder.setVisibility(View.GONE);
		}
		
	}
	
	@Click(R.id.map_searchbutton)
	protected void searchClick(){
		//Hide keyboard
    	InputMethodManager imm = (InputMethodManager)getBaseFragmentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		
		String query = searchText.getText().toString().trim();
		// Blank or whitespace-only input starts no lookup.
		if(!query.isEmpty())
			findLocation(query);
	}
	
	@Background
	protected void findLocation(String query){
		showProgress(true);
		Geocoder geocoder = new Geocoder(getBaseFragmentActivity());
		List<Address> addresses = null;
		try {
			// Asks for at most one match; an IOException leaves addresses null, which is reported
			// as no location.
			addresses = geocoder.getFromLocationName(query, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(addresses == null || addresses.size() == 0){
			showToast(R.string.no_location);
			showProgress(false);
		}
		else{
			// centerOnLocation runs on the UI thread, so this call from the background task is
			// posted there.
			centerOnLocation(new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude()));
			showProgress(false);
		}
		
	}
	
	@UiThread
	protected void centerOnLocation(LatLng loc){
		CameraPosition.Builder pos = new CameraPosition.Builder();
		pos.zoom(DEFAULT_ZOOM_LEVEL);
		pos.target(new LatLng(loc.latitude, loc.longitude));
		map.animateCamera(CameraUpdateFactory.newCameraPosition(pos.build()));
	}
	
	@Background(id="pinfetch")
	protected void fetchPins(String location, float distance){
		showProgress(true);
		try{
			// Rounds the span up to whole kilometres, so 12.3 becomes 13 and the query distance is
			// never shorter than the diagonal.
			int integerDistance = (int) FloatMath.ceil(distance);
			ResponseEntity<SVTObject[]> response = interfaces.getListObjects("", location, integerDistance, 0, limit, username, 1);
			// An empty response or an exception leaves the current markers in place; only a
			// non-empty result replaces them.
			if(response.getBody().length > 0){
				// Written on the background thread and read in updateMarkers, which runs on the UI
				// thread.
				fetchedPins = Arrays.asList(response.getBody());
				updateMarkers();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		showProgress(false);
	}
	
	@UiThread
	protected void updateMarkers(){
		// Removes every marker before the new set is drawn, so pins from the previous area do not
		// remain.
		map.clear();
		infoAdapter.setItems(fetchedPins);
	
		for(int i = 0; i < infoAdapter.getSize(); i++){
			SVTObject item = infoAdapter.getItem(i);
			// Skips items without coordinates and those at "0,0".
			if(item != null && item.getLatlng() != null && !item.getLatlng().equals("0,0")){
				String[] locarr = item.getLatlng().split(",");
				if(locarr.length == 2){
					LatLng position = new LatLng(Double.parseDouble(locarr[0]), Double.parseDouble(locarr[1]));
					map.addMarker(new MarkerOptions()
					.position(position)
					.title(String.valueOf(i)));
				}
			}
		}
	}
	
	/**
	 * Static, so one inflated layout, with its nested map fragment, is kept and reused by later
	 * instances of this fragment.
	 */
	private static View view;

    /**
     * Overrides BaseFragment's version without calling it, so the progress reset done there does
     * not happen for this screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Detaches the kept view from its old parent, since a view can have only one parent and
        // this one may be returned again below.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
        	// If inflation throws, the view from the earlier inflation is returned instead.
        	view = inflater.inflate(R.layout.layout_mainmap,
                    container, false);
        } catch (InflateException e) {
            /* keep the previously inflated view */
        }
        return view;
    }
    
    /**
	 * Find current location and move to the point
	 */
	protected void centerOnMe() {

		// A null location means no fix is available, and the user gets a toast instead of a camera
		// move.
		Location loc = mGPS.getLocation();
        if(loc != null){
            CameraPosition.Builder pos = new CameraPosition.Builder();
            pos.zoom(DEFAULT_ZOOM_LEVEL);
            pos.target(new LatLng(loc.getLatitude(), loc.getLongitude()));
            map.animateCamera(CameraUpdateFactory.newCameraPosition(pos.build()));
        }
        else{
            showToast(R.string.failed_to_locate);
        }

	}
	
	@Override
	public void onDestroy() {
		// mGPS is null if afterViews returned early because no map was available, so there is
		// nothing to stop.
		if(mGPS != null){
			mGPS.stopUsingGPS();
		}
		super.onDestroy();
	}

}
