/*
 * Runs the splash screen under Robolectric and checks what it leaves behind: the keyword table in
 * the local database, the stored display name, and, after a bad stored password, an emptied
 * username. Both tests set up a user through TestSupport and wait for the splash screen to start
 * its next screen.
 */
package se.norsaria.mittinaturen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norsaria.mittinaturen.helpers.OrmLiteHelper;
import se.norsaria.mittinaturen.objects.Tag;

/**
 * The launcher fetches the keywords, logs in again with the stored login and opens the
 * main screen. Its output line tells the screen that the launch reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends TestSupport {

    @Test
    public void launcherStoresTagsLogsInAndReachesMainScreen() throws Exception {
        String user = TestSupport.unique("launch");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        String tag = TestSupport.unique("tagg");
        TestSupport.upload(user, "secret1", "Häger", "En häger #" + tag, "59.3,18.0");
        TestSupport.storeLogin(user, "secret1");

        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        Intent next = TestSupport.waitForStartedActivity(splash);
        // The line names the screen reached, and it is printed before the assertion below can
        // fail.
        System.out.println("Reached screen: " + next.getComponent().getShortClassName());

        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        // The tag is stored under its text with the leading "#" as key, with a tagging count of 1
        // from the single upload.
        Tag stored = splash.getHelper().<Tag, String>getDaoFor(Tag.class).queryForId("#" + tag);
        assertNotNull(stored);
        assertEquals(1, stored.getTaggings());
        assertEquals("Namn " + user, splash.getPrefs().displayname().get());
    }

    @Test
    public void wrongStoredPasswordIsCleared() throws Exception {
        String user = TestSupport.unique("launch");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        TestSupport.storeLogin(user, "wrong-password");

        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        TestSupport.waitForStartedActivity(splash);

        // A wrong password shows login_fail and clears the stored username, and a next screen is
        // still started.
        TestSupport.waitForToast(R.string.login_fail);
        assertTrue(splash.getPrefs().username().get().isEmpty());
    }
}
