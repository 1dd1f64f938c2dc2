/*
 * Robolectric tests for three map screens: the map opened from the main drawer, the standalone map
 * search screen and the location picker, each run against objects uploaded through TestSupport.
 * The helpers reach the GoogleMap through the SupportMapFragment with id map, and reach its
 * drawing surface as the view tagged "map" inside that fragment. On that surface, children tagged
 * with a Marker are pins, and the view tagged "infowindow" is the open info window. pin clicks
 * each pin in turn and reads the window, waitForPin polls it until a title shows, and assertCamera
 * checks position and zoom. LAT is minus 30 minus (seconds % 1000) / 60, so it lies between -30
 * and about -46.65.
 */
package se.norsaria.mittinaturen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map and the location picker. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends TestSupport {

    /** A latitude of its own for each run, so that other runs' objects stay off its map. */
    private static final double LAT = -30 - System.currentTimeMillis() / 1000 % 1000 / 60.0;

    /**
     * Opens the map from the drawer and checks the camera, the pin and its info window, the three
     * map-type buttons, the place search and the my-location control.
     */
    @Test
    public void mapRowShowsPinsOpensObjectAndFindsPlaces() throws Exception {
        String user = TestSupport.unique("karta");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        String title = TestSupport.unique("Älg"), far = TestSupport.unique("Lo");
        // The returned id is later expected in the query of the activity opened from the info
        // window.
        int id = TestSupport.upload(user, "secret1", title, "Skog", LAT + ",121.5");
        TestSupport.upload(user, "secret1", far, "Berg", "67.8558,20.2253");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(121.5);
        // "location" is the value of Context.LOCATION_SERVICE.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The map is expected to centre on this last known fix when it opens, so it must be set
        // before the activity is built.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Written before MainActivity_ is built, so setup already sees it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("homeHelpShown", true).apply();
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.main_drawer);
        // Item 1 of the drawer opens the map; the row view is built from the adapter because
        // performItemClick needs one.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 0);
        // Runs the posted work, such as the fragment change, so the map fragment exists before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        GoogleMap map = map(main);
        assertCamera(map, LAT, 121.5, 9);
        // The thumbnail loads asynchronously after the window appears, so it is polled separately.
        View window = waitForPin(main, title);
        ImageView thumbnail = (ImageView) window.findViewById(R.id.preview_image);
        TestSupport.waitFor("the thumbnail", () -> thumbnail.getDrawable() != null);
        ((View) window.getParent()).performClick();
        // Clicking the window's parent opens the search results with the query "id:" followed by
        // the uploaded object's id.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultActivity_.class.getName(), open.getComponent().getClassName());
        assertEquals("id:" + id, open.getStringExtra("query"));

        int[] buttons = {R.id.map_standard, R.id.map_satellite, R.id.map_hybrid};
        int[] types = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID};
        // The order 1, 2, 0 makes each click pick a type other than the one the previous click
        // set, ending on the standard type.
        for (int i : new int[] {1, 2, 0}) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(types[i], map.getMapType());
            // Only the pressed button may carry the selected background; the check uses the
            // drawable's resource id.
            for (int b = 0; b < 3; b++) {
                assertEquals(b == i ? R.drawable.selected_map_button : R.drawable.unselected_map_button,
                        shadowOf(main.findViewById(buttons[b]).getBackground()).getCreatedFromResId());
            }
        }

        // The search bar shows here, but it is GONE on MapSearchActivity_ in the next test.
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_searchholder).getVisibility());
        ((TextView) main.findViewById(R.id.map_searchtext)).setText("Kiruna");
        main.findViewById(R.id.map_searchbutton).performClick();
        waitForPin(main, far);
        // After a search for Kiruna, the camera sits on the second upload's coordinates at zoom 9.
        assertCamera(map, 67.8558, 20.2253, 9);
        ((TextView) main.findViewById(R.id.map_searchtext)).setText("Atlantis");
        main.findViewById(R.id.map_searchbutton).performClick();
        // A name that finds no place leaves the camera and pins alone and shows the no_location
        // toast.
        TestSupport.waitForToast(R.string.no_location);

        ArrayList<View> control = new ArrayList<View>();
        // The my-location control is found by its content description, and clicking it brings the
        // camera back to the last known fix.
        surface(main).findViewsWithText(control, "my location", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        control.get(0).performClick();
        assertCamera(map, LAT, 121.5, 9);
    }

    /**
     * Counts background tasks to check when the screen fetches pins: on start, on a zoom change
     * and on a move larger than half the visible span.
     */
    @Test
    public void pinsAreRefetchedOnlyOnZoomChangeOrMoveOverHalfTheSpan() throws Exception {
        String user = TestSupport.unique("karta");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        String first = TestSupport.unique("Ren"), later = TestSupport.unique("Varg");
        TestSupport.upload(user, "secret1", first, "Fjäll", LAT + ",131.5");
        AtomicInteger fetches = new AtomicInteger(), done = new AtomicInteger();
        // Each submitted task is counted at submission, before it runs on its own thread, so a
        // count read right after a camera move shows whether that move started a fetch; done
        // counts tasks that have finished.
        BackgroundExecutor.setExecutor(task -> {
            fetches.incrementAndGet();
            new Thread(() -> {
                task.run();
                done.incrementAndGet();
            }).start();
        });
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapSearchActivity_.class)
                    .putExtra("startPosition", new LatLng(LAT, 131.5));
            MapSearchActivity_ activity = Robolectric.buildActivity(MapSearchActivity_.class, intent).setup().get();
            // The search bar is hidden when the screen is started with a startPosition.
            assertEquals(View.GONE, activity.findViewById(R.id.map_searchholder).getVisibility());
            GoogleMap map = map(activity);
            assertCamera(map, LAT, 131.5, 9);
            waitForPin(activity, first);
            assertEquals(1, fetches.get());
            // Uploaded after the first fetch, so this pin can only appear through a later fetch.
            TestSupport.upload(user, "secret1", later, "Fjäll", (LAT + 0.5) + ",131.5");

            // 0.05 degrees of latitude is about 5.6 km, which is below half the span, so no fetch
            // starts and the new pin stays off the map.
            move(map, LAT + 0.05, 9); // about 6 km of a span of over 100 km
            assertEquals(1, fetches.get());
            assertNull(pin(activity, later));
            // One degree is about 111 km, more than half the span, so a second fetch starts and
            // brings in the pin at LAT + 0.5.
            move(map, LAT + 1, 9); // about 110 km
            assertEquals(2, fetches.get());
            waitForPin(activity, later);
            // Same target, zoom 9 to 10: a zoom change alone starts the third fetch.
            move(map, LAT + 1, 10);
            assertEquals(3, fetches.get());
            // Waits for the earlier fetches to finish, so the next fetch's result is the last one
            // to arrive.
            TestSupport.waitFor("the fetches", () -> done.get() == fetches.get());
            move(map, 80, 4); // nothing there: the pins stay
            TestSupport.waitFor("the fetches", () -> done.get() == fetches.get());
            // Runs what the finished fetch posted to the main thread before the pin is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(pin(activity, later));
        } finally {
            // Restores the default executor even if an assertion fails, so later tests don't run
            // through the counting one.
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        }
    }

    /**
     * Checks the picker without a place, with a given place, after a place search, and its result
     * after a tap.
     */
    @Test
    public void pickerShowsGivenPlaceFindsAPlaceAndReturnsTheTappedPosition() throws Exception {
        // Without a geo extra or a known location, the picker shows the failed_to_locate toast.
        Robolectric.buildActivity(LocationPickerActivity_.class).setup();
        TestSupport.waitForToast(R.string.failed_to_locate);

        Intent intent = new Intent().putExtra("geo", new LatLng(67.86, 20.23));
        LocationPickerActivity_ picker = Robolectric.buildActivity(LocationPickerActivity_.class, intent).setup().get();
        ViewGroup surface = surface(picker);
        TestSupport.waitFor("the given place", () -> window(surface).startsWith("Kiruna"));
        // The info window reads the place's name on one line and the click_here_map text on the
        // next.
        assertEquals("Kiruna\n" + picker.getString(R.string.click_here_map), window(surface));
        GoogleMap map = map(picker);
        assertCamera(map, 67.86, 20.23, 12);

        ((TextView) picker.findViewById(R.id.map_searchtext)).setText("Jokkmokk");
        picker.findViewById(R.id.map_searchbutton).performClick();
        // Polls until the camera leaves the given place (67.86) for the place found by the search.
        TestSupport.waitFor("the place", () -> map.getCameraPosition().target.latitude < 67);
        assertCamera(map, 66.6066, 19.8226, 12);
        // A click with no coordinates counts as a tap at the centre, so the marker lands on the
        // camera target 66.6066, 19.8226.
        surface.performClick(); // a tap at the centre
        TestSupport.waitFor("the marker", () -> window(surface).startsWith("Jokkmokk"));
        // One marker, one info window and the my-location control: the tap replaced the earlier
        // marker rather than adding a second one.
        assertEquals(3, surface.getChildCount()); // one marker, its info window, my location
        // Clicking the window returns RESULT_OK with the marker's position as "geo" and finishes
        // the picker.
        surface.findViewWithTag("infowindow").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        LatLng geo = shadowOf(picker).getResultIntent().getParcelableExtra("geo");
        assertEquals(66.6066, geo.latitude, 1e-6);
        assertEquals(19.8226, geo.longitude, 1e-6);
        assertTrue(picker.isFinishing());
    }

    /** The text of the info window shown, or "". */
    private static String window(ViewGroup surface) {
        // Returning "" when no window is shown lets the callers poll with startsWith without a
        // null check.
        View window = surface.findViewWithTag("infowindow");
        return window == null ? "" : ((TextView) ((ViewGroup) window).getChildAt(0)).getText().toString();
    }

    private static GoogleMap map(FragmentActivity activity) {
        // getMap returns the map object directly, without waiting for a callback.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static ViewGroup surface(FragmentActivity activity) {
        // The map draws into the view tagged "map" inside the fragment's view; this is where
        // markers, the info window and the controls live.
        return (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView().findViewWithTag("map");
    }

    private static void assertCamera(GoogleMap map, double lat, double lng, float zoom) {
        CameraPosition camera = map.getCameraPosition();
        assertEquals(lat, camera.target.latitude, 1e-6);
        assertEquals(lng, camera.target.longitude, 1e-6);
        // Zoom is compared exactly, with a delta of 0, while the position allows a difference of
        // 1e-6.
        assertEquals(zoom, camera.zoom, 0);
    }

    private static void move(GoogleMap map, double lat, float zoom) {
        // Keeps the current longitude, so only latitude and zoom change between steps.
        LatLng target = new LatLng(lat, map.getCameraPosition().target.longitude);
        map.animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(target).zoom(zoom).build()));
    }

    /** Clicks the pins until one opens an info window with the title; returns the window's content. */
    private static View pin(FragmentActivity activity, String title) {
        ViewGroup surface = surface(activity);
        for (int i = 0; i < surface.getChildCount(); i++) {
            // Views without a Marker tag, such as the info window or the controls, are skipped.
            if (!(surface.getChildAt(i).getTag() instanceof Marker)) continue;
            // Each click replaces the info window, so the lookup that follows reads the window of
            // this pin.
            surface.getChildAt(i).performClick();
            ViewGroup window = (ViewGroup) surface.findViewWithTag("infowindow");
            TextView text = (TextView) window.findViewById(R.id.preview_title);
            if (title.equals(text.getText().toString())) return window.getChildAt(0);
        }
        // null when no pin has the title, including when the map has no pins yet.
        return null;
    }

    private static View waitForPin(FragmentActivity activity, String title) throws Exception {
        // A one-element array, because the lambda may only capture effectively final locals; each
        // poll overwrites it.
        View[] found = new View[1];
        TestSupport.waitFor("the pin " + title, () -> (found[0] = pin(activity, title)) != null);
        return found[0];
    }
}
