/*
 * Lists the user's events fetched from the server. Once views are bound, an adapter is attached
 * over the events list, the offline state is shown if the application is already marked offline,
 * and the activity sets up authentication on the REST client. A fetch runs only if the list is
 * empty. The background fetch refills the list, stores the check time in preferences and updates
 * the list on the UI thread, while any failure shows the offline button, which fetches again when
 * tapped.
 */
package se.norsaria.mittinaturen.fragments;

import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.mittinaturen.NaturApplication_;
import se.norsaria.mittinaturen.R;
import se.norsaria.mittinaturen.adapters.EventAdapter;
import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.objects.Event;

@EFragment(R.layout.layout_list)
public class EventFragment extends BaseFragment{

	private static final String TAG = "EventFragment";

	@ViewById(R.id.home_listview)
	ListView listview;
	@ViewById(R.id.no_connection_button)
	ImageButton noConnection;
	@ViewById(R.id.no_results_text)
	TextView noResultsTextView;
	
	@RestService
	NatureInterfaces interfaces;
	
	private EventAdapter ada;
	
	/**
	 * Shared by the adapter and fetchData; if this fragment instance outlives its view, afterViews
	 * finds it non-empty and skips the fetch.
	 */
	private ArrayList<Event> events = new ArrayList<Event>();
	
	@AfterViews
	protected void afterViews(){
		ada = new EventAdapter(getBaseFragmentActivity(), events);
		listview.setAdapter(ada);
		noResultsTextView.setTypeface(getBaseFragmentActivity().getNaturApplication().getPatuaFont());
		
		if(!((NaturApplication_)getActivity().getApplication()).getIsOnline()){
			toggleList(false);
		}
		
		// Runs before fetchData so the activity has prepared the interfaces client before
		// getMyEvents is called on it.
		getBaseFragmentActivity().initAuth(interfaces);
		
		if(events.size() == 0){
			fetchData();
		}
	}
	
	@Click(R.id.no_connection_button)
	void testFetching(){
		fetchData();
	}
	
	@Background
	protected void fetchData(){
		showProgress(true);
		try {
			ResponseEntity<Event[]> response = interfaces.getMyEvents("1970", 25);
			Log.d(TAG, "Status code: " + response.getStatusCode());
			Log.d(TAG, "Event size: " + response.getBody().length);
			// Refilled in place because this same list object was handed to the adapter and is
			// passed again by updateList.
			events.clear();
			events.addAll(Arrays.asList(response.getBody()));
			
			// Stops if the user left during the request, skipping preferences, the list update and
			// the showProgress(false) call below, which would do nothing without an activity.
			if(getBaseFragmentActivity() == null)
				return;
			
			// Records the current time as the last check, formatted with ProfileFragment's shared
			// svtSDF format.
			getPrefs().edit().lastCheckedEvents().put(ProfileFragment.svtSDF.format(Calendar.getInstance().getTime())).apply();
			updateList();
			toggleList(true);
		} catch (ResourceAccessException e) {
			toggleList(false);
		}
		catch (Exception e) {
			toggleList(false);
			Log.e(TAG, "Exception: ", e);
		}	
		showProgress(false);
	}
	
	@UiThread
	protected void updateList(){
		ada.setItems(events);
		// Reached only after a successful fetch, so the empty text means the server returned no
		// events rather than a failure.
		noResultsTextView.setVisibility(events.size() == 0 ? View.VISIBLE : View.GONE);
	}
	
	@UiThread
	protected void toggleList(boolean online){
		if(getBaseFragmentActivity() != null){
			// Stores the state in the application's online flag, which afterViews reads on the
			// next creation of this fragment.
			getBaseFragmentActivity().getNaturApplication().setOnline(online);
			noConnection.setVisibility(online ? View.GONE : View.VISIBLE);
		}
	}
}
