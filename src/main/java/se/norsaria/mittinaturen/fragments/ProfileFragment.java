/*
 * Shows the signed-in user's profile header and a three-tab area (uploads, events, places), where
 * each tab is a child fragment swapped into one holder. Once views are bound, the name and avatar
 * come from stored preferences, REST auth is attached, a background call checks for new events to
 * show or hide a marker, and the events tab opens by default. Opening settings sets a flag so that
 * the next resume re-reads the name and avatar, picking up what the settings screen saved.
 */
package se.norsaria.mittinaturen.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.ResponseEntity;

import se.norsaria.mittinaturen.NaturApplication;
import se.norsaria.mittinaturen.ProfileSettingsActivity_;
import se.norsaria.mittinaturen.R;
import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.objects.Event;

@EFragment(R.layout.layout_profile)
public class ProfileFragment extends BaseFragment
{
    @ViewById(R.id.profile_image)
    ImageView avatar;

    @ViewById(R.id.profile_name)
    TextView nameText;

    @ViewById(R.id.profile_uploads)
    TextView uploadsText;

    @ViewById(R.id.profile_events)
    TextView eventsText;

    @ViewById(R.id.profile_places)
    TextView placesText;

    @ViewById(R.id.profile_rootlinear)
    LinearLayout root;

    @ViewById(R.id.profile_eventmarker)
    ImageView eventMarker;

    @RestService
    NatureInterfaces interfaces;

    /**
     * Set when the settings activity is started and cleared by the next onResume, so the reload
     * runs once per visit to settings.
     */
    private boolean updateOnResume = false;

    /**
     * Tab fragments are built on first click and kept, so returning to a tab reuses the same
     * instance.
     */
    private ObjectListFragment objFragment;

    private EventFragment eventFragment;

    private MainMapFragment placesFragment;

    /**
     * The pattern has no time zone or fractional seconds. SimpleDateFormat is not thread-safe, so
     * this shared static instance must not be used from several threads at once.
     */
    public static SimpleDateFormat svtSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    @AfterViews
    protected void afterViews()
    {
        getBaseFragmentActivity().setAppFont(root, getBaseFragmentActivity().getNaturApplication().getMyriadFont());
        nameText.setTypeface(getBaseFragmentActivity().getNaturApplication().getPatuaFont());
        nameText.setText(getBaseFragmentActivity().getPrefs().displayname().get());

        // A null or empty stored avatar leaves the layout's default image in place.
        if (getPrefs().avatar().get() != null && !getPrefs().avatar().get().isEmpty())
            NaturApplication.picasso.load(getPrefs().avatar().get()).into(avatar);

        // Auth must be attached to the REST client before fetchNewEvents sends its request.
        getBaseFragmentActivity().initAuth(interfaces);

        fetchNewEvents();
        eventsClick();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (updateOnResume)
        {
            updateOnResume = false;
            nameText.setText(getBaseFragmentActivity().getPrefs().displayname().get());

            if (getPrefs().avatar().get() != null && !getPrefs().avatar().get().isEmpty())
                NaturApplication.picasso.load(getPrefs().avatar().get()).into(avatar);
        }
    }

    @Background
    protected void fetchNewEvents()
    {
        try
        {
            // Asks for events since the stored lastCheckedEvents value, and only the size of the
            // returned array matters: three events show the marker, an empty array hides it. Any
            // failure, including a null body, is only logged and leaves the marker unchanged.
            ResponseEntity<Event[]> response = interfaces.getMyEvents(getPrefs().lastCheckedEvents().get(), 1);
            updateEvents(response.getBody().length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @UiThread
    protected void updateEvents(int count)
    {
        // Runs on the UI thread because the background fetch calls it.
        if (count == 0)
            eventMarker.setVisibility(View.GONE);
        else
            eventMarker.setVisibility(View.VISIBLE);
    }

    protected void switchFragment(Fragment fragment)
    {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Uses the child fragment manager because the holder is inside this fragment's layout.
        // replace removes whichever tab was shown before.
        fragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment).commit();
    }

    @Click(R.id.profile_uploads)
    protected void uploadsClick()
    {
        if (objFragment == null) objFragment = ObjectListFragment_.builder().userArg(getBaseFragmentActivity().getPrefs().username().get()).build();
        switchFragment(objFragment);
        // Each click handler sets all three tab backgrounds, so exactly one label ends up active.
        uploadsText.setBackgroundResource(R.drawable.tab_active);
        eventsText.setBackgroundResource(R.drawable.tab_inactive);
        placesText.setBackgroundResource(R.drawable.tab_inactive);
    }

    @Click(R.id.profile_events)
    protected void eventsClick()
    {
        if (eventFragment == null) eventFragment = EventFragment_.builder().build();
        switchFragment(eventFragment);
        uploadsText.setBackgroundResource(R.drawable.tab_inactive);
        eventsText.setBackgroundResource(R.drawable.tab_active);
        placesText.setBackgroundResource(R.drawable.tab_inactive);
    }

    @Click(R.id.profile_places)
    protected void placesClick()
    {
        if (placesFragment == null) placesFragment = MainMapFragment_.builder().username(getPrefs().username().get()).showSearch(true).build();
        switchFragment(placesFragment);
        uploadsText.setBackgroundResource(R.drawable.tab_inactive);
        eventsText.setBackgroundResource(R.drawable.tab_inactive);
        placesText.setBackgroundResource(R.drawable.tab_active);
    }

    @Click(R.id.profile_settings)
    protected void settingsClick()
    {
        startActivity(new Intent(getActivity(), ProfileSettingsActivity_.class));
        // onResume runs when the user comes back from the settings activity and sees this flag.
        updateOnResume = true;
    }

}
