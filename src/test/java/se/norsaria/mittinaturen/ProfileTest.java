/*
 * Robolectric tests for the profile screen, its events, uploads and places tabs, and the profile
 * settings screen, each run against a user created fresh through TestSupport. main stores the
 * login, runs the splash screen and builds MainActivity_ from the intent the splash starts.
 * profile opens the profile from the drawer, and tab, list, pins and events read the tab that is
 * shown in the profile's own child fragment holder. api signs requests with digest authentication
 * as a given user, while a bare NatureInterfaces_ sends them without those credentials, and such
 * actions appear as "Anonym" in the events.
 */
package se.norsaria.mittinaturen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import se.norsaria.mittinaturen.adapters.EventAdapter;
import se.norsaria.mittinaturen.api.DigestAuthRestTemplate;
import se.norsaria.mittinaturen.api.NatureInterfaces_;
import se.norsaria.mittinaturen.fragments.ProfileFragment;
import se.norsaria.mittinaturen.objects.Event;
import se.norsaria.mittinaturen.objects.SVTObject;
import se.norsaria.mittinaturen.objects.User;
import se.norsaria.mittinaturen.objects.requestobjects.ObjectCommentRequest;

/** The profile, its events and its settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends TestSupport {

    @Test
    public void profileShowsNameNewEventsMarkerAndTabs() throws Exception {
        // An upload gives the new user one event, which should light the new-events marker and
        // fill the events tab.
        String user = newUser();
        TestSupport.upload(user, "secret1", "Älg", "En älg", "59.3,18.0");
        MainActivity_ main = main(user);
        ProfileFragment profile = profile(main);
        View view = profile.getView();
        assertEquals("Namn " + user, ((TextView) view.findViewById(R.id.profile_name)).getText().toString());
        View marker = view.findViewById(R.id.profile_eventmarker);
        TestSupport.waitFor("the new events marker", () -> marker.getVisibility() == View.VISIBLE);
        TestSupport.waitFor("the events tab", () -> events(profile).size() == 1);
        ImageView avatar = (ImageView) view.findViewById(R.id.profile_image);
        // The class name tells a drawable set by Picasso apart from whatever the view held before
        // the avatar loaded.
        TestSupport.waitFor("the avatar", () -> avatar.getDrawable() != null && avatar.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        view.findViewById(R.id.profile_uploads).performClick();
        TestSupport.waitFor("the uploads tab", () -> list(profile).getCount() > 0);
        assertEquals("Älg", ((SVTObject) list(profile).getItemAtPosition(0)).getTitle());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.3);
        here.setLongitude(18.0);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The places tab needs a location fix, so one is pushed at the upload's position before
        // the tab is opened.
        shadowOf(locations).simulateLocation(here);
        view.findViewById(R.id.profile_places).performClick();
        // Exactly one view is described "marker: 0" and none is described "marker: 1", so the one
        // upload gives one pin.
        TestSupport.waitFor("the places tab", () -> pins(profile, "marker: 0") == 1);
        assertEquals(0, pins(profile, "marker: 1"));

        // Opening the profile again lists the same event but hides the marker, because it has been
        // seen once.
        ProfileFragment again = profile(main);
        TestSupport.waitFor("the events tab", () -> events(again).size() == 1);
        assertEquals(View.GONE, again.getView().findViewById(R.id.profile_eventmarker).getVisibility());
    }

    @Test
    public void eventsTellWhatOthersDidAndRetryWhenOffline() throws Exception {
        // The other user and an unauthenticated client each like and comment on the upload, which
        // gives four events besides the approval.
        String user = newUser(), other = newUser();
        int id = TestSupport.upload(user, "secret1", "Älg", "En älg", "59.3,18.0");
        api(other, "secret1").likeObject(id);
        new NatureInterfaces_().likeObject(id);
        api(other, "secret1").commentObject(new ObjectCommentRequest("Fin"), id);
        new NatureInterfaces_().commentObject(new ObjectCommentRequest("Bra"), id);
        MainActivity_ main = main(user);
        ProfileFragment profile;
        // A host under .invalid can't resolve, so the profile's first requests fail while the
        // property is set.
        System.setProperty("http.proxyHost", "offline.invalid");
        try {
            profile = profile(main);
            TestSupport.waitFor("the retry button", () -> tab(profile).getView().findViewById(R.id.no_connection_button).getVisibility() == View.VISIBLE);
        } finally {
            // Cleared before the retry, so the click in the next step reaches the server.
            System.clearProperty("http.proxyHost");
        }
        View retry = tab(profile).getView().findViewById(R.id.no_connection_button);
        retry.performClick();
        // Waits for all five rows and for the retry button to hide together.
        TestSupport.waitFor("the events", () -> events(profile).size() == 5 && retry.getVisibility() == View.GONE);
        // The expected order is the reverse of the order of the calls above, with the approval of
        // the upload last.
        assertEquals(Arrays.asList("Anonym kommenterade", other + " kommenterade", "Anonym gillar detta",
                other + " gillar detta", "Din uppladdning av bilden har godkänts"), events(profile));

        // Built by hand to check the adapter's wording for a film: with action 2 and type "movie"
        // the title reads "...av filmen...".
        Event movie = new Event();
        movie.setAction(2);
        movie.setObject(new SVTObject());
        movie.getObject().setType("movie");
        movie.setCreated("2024-05-01 12:00:00");
        View row = new EventAdapter(main, new ArrayList<>(Arrays.asList(movie))).getView(0, null, list(profile));
        assertEquals("Din uppladdning av filmen har godkänts",
                ((TextView) row.findViewById(R.id.event_title)).getText().toString());
    }

    @Test
    public void settingsUpdateTheProfile() throws Exception {
        String user = newUser();
        MainActivity_ main = main(user);
        ProfileFragment profile = profile(main);
        profile.getView().findViewById(R.id.profile_settings).performClick();
        Intent open;
        // The shadow still holds intents started earlier, so they are taken until the settings
        // intent comes up; if none matches, open becomes null and the loop throws.
        do open = shadowOf(main).getNextStartedActivity();
        while (!open.getComponent().getClassName().equals(ProfileSettingsActivity_.class.getName()));
        ProfileSettingsActivity_ settings = Robolectric.buildActivity(ProfileSettingsActivity_.class, open).setup().get();
        // Changes the name, e-mail and phone, and changes the password from secret1 to secret2.
        fill(settings, "Ny Namn", "ny@example.com", "070-123 45 67", "secret1", "secret2", "secret2");
        settings.findViewById(R.id.profile_settings_pick).performClick();
        IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        // The first extra intent of the chooser is the camera intent, whose EXTRA_OUTPUT names the
        // file the activity will read.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo must be in place before the result is delivered, because the activity reads
        // the file when it gets the result.
        Files.copy(TestSupport.jpeg().toPath(), new File(photo.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        settings.findViewById(R.id.profile_settings_save).performClick();
        TestSupport.waitForToast(R.string.profile_updated);
        // A login that succeeds with secret2 shows that the password was changed.
        User stored = api(user, "secret2").doLogin().getBody();
        assertEquals("Ny Namn", stored.getDisplayname());
        assertEquals("ny@example.com", stored.getEmail());
        // The phone is stored without the dash and the spaces: "070-123 45 67" becomes
        // "0701234567".
        assertEquals("0701234567", stored.getPhone());
        assertTrue(stored.getProfile().matches(".*/media/.*\\.jpg"));
        // The avatar url stored in the preferences is the one the server returns.
        assertEquals(stored.getProfile(), settings.getPrefs().avatar().get());
        // A second save in the same screen signs with the new password.
        fill(settings, "Andra Namn", "ny@example.com", "", "", "", "");
        settings.findViewById(R.id.profile_settings_save).performClick();
        // No toast is awaited here, so the change is polled on the server; the save only succeeds
        // if it is signed with secret2.
        TestSupport.waitFor("the second save", () -> "Andra Namn".equals(api(user, "secret2").doLogin().getBody().getDisplayname()));
        // Back on the main screen, the profile is shown anew with the new avatar.
        ReflectionHelpers.callInstanceMethod(main, "onResume");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(profile, main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder));
        // After the resume, the profile fragment has been replaced and the static avatarUpdated
        // flag is false again.
        assertFalse(MainActivity.avatarUpdated);
    }

    @Test
    public void settingsRulesAndRefusedPassword() throws Exception {
        // Built with no intent, so the settings screen works from the stored login alone.
        String user = newUser();
        TestSupport.storeLogin(user, "secret1");
        api(user, "secret1").doLogin();
        ProfileSettingsActivity_ settings = Robolectric.buildActivity(ProfileSettingsActivity_.class).setup().get();
        // Each save fills all six fields and expects one toast: mismatching new passwords, a wrong
        // current password, a new password "abc", an e-mail without a dot after the @, "12-34" as
        // a phone, and letters in a phone number.
        save(settings, R.string.new_password_mismatch, "", "", "", "secret1", "secret2", "secret3");
        save(settings, R.string.current_password_wrong, "", "", "", "secret9", "secret2", "secret2");
        save(settings, R.string.short_password, "", "", "", "secret1", "abc", "abc");
        save(settings, R.string.invalid_email, "", "ny@example", "", "", "", "");
        save(settings, R.string.short_phone, "", "", "12-34", "", "", "");
        save(settings, R.string.invalid_phone, "", "", "070-ABC", "", "", "");
        // The password is changed elsewhere (a reset by e-mail), so the stored one is refused.
        new NatureInterfaces_().forgotPassword(user + "@example.com");
        save(settings, R.string.access_denied, "Ny Namn", "", "", "", "", "");
    }

    /**
     * values are taken in the order of fields, so they need at least six entries or the loop
     * throws ArrayIndexOutOfBoundsException.
     */
    private static void fill(Activity settings, String... values) {
        int[] fields = {R.id.profile_settings_displayname, R.id.profile_settings_email, R.id.profile_settings_phone,
                R.id.profile_settings_currentpw, R.id.profile_settings_newpw, R.id.profile_settings_newpw2};
        for (int i = 0; i < fields.length; i++) ((EditText) settings.findViewById(fields[i])).setText(values[i]);
    }

    private static void save(Activity settings, int toast, String... values) throws Exception {
        fill(settings, values);
        settings.findViewById(R.id.profile_settings_save).performClick();
        // The rule checks may run in the background, so the toast is polled.
        TestSupport.waitForToast(toast);
    }

    private static String newUser() throws Exception {
        String user = TestSupport.unique("prof");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        return user;
    }

    /**
     * Message converters are copied from the default template so that responses such as the User
     * from doLogin still parse.
     */
    private static NatureInterfaces_ api(String user, String password) {
        NatureInterfaces_ api = new NatureInterfaces_();
        DigestAuthRestTemplate auth = new DigestAuthRestTemplate(user, password);
        auth.setMessageConverters(api.getRestTemplate().getMessageConverters());
        api.setRestTemplate(auth);
        return api;
    }

    private static MainActivity_ main(String user) throws Exception {
        // Stored before the splash runs, so the splash logs in as this user and starts the main
        // screen.
        TestSupport.storeLogin(user, "secret1");
        Intent next = TestSupport.waitForStartedActivity(Robolectric.buildActivity(SplashActivity_.class).setup().get());
        // Building MainActivity_ from the splash's intent gives it whatever extras the splash
        // passes on.
        return Robolectric.buildActivity(MainActivity_.class, next).setup().get();
    }

    private static ProfileFragment profile(MainActivity_ main) {
        ((ListView) main.findViewById(R.id.main_drawer)).performItemClick(null, 5, 0);
        // Runs the posted fragment change before the holder is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    private static Fragment tab(ProfileFragment profile) {
        // The tabs sit in the profile's child fragment manager, under the same container id as the
        // activity's holder.
        return profile.getChildFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    private static ListView list(ProfileFragment profile) {
        return (ListView) tab(profile).getView().findViewById(R.id.home_listview);
    }

    private static int pins(ProfileFragment profile, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Markers are matched by content description inside the tab's map view.
        tab(profile).getView().findViewWithTag("map").findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.size();
    }

    /** The texts of the events tab's rows. */
    private static List<String> events(ProfileFragment profile) {
        // Each row is built from the adapter with no view to reuse, so rows are read even when
        // they are scrolled out of sight.
        ListView list = list(profile);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.event_title)).getText().toString());
        return texts;
    }
}
