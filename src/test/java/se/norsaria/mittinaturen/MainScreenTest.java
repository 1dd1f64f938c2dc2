/*
 * Drives the main screen's drawer under Robolectric. Each row number is checked by the fragment it
 * puts in fragment_holder, by the next started activity, or by a result fed back through the
 * shadow activity. The help screen opens the first time some parts are shown, and helpShown reads
 * which text it carries. The contact form is checked through its toasts and through the outbox
 * file where the message is expected.
 */
package se.norsaria.mittinaturen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import se.norsaria.mittinaturen.fragments.AboutFragment_;
import se.norsaria.mittinaturen.fragments.ContactFragment_;
import se.norsaria.mittinaturen.fragments.MainMapFragment_;
import se.norsaria.mittinaturen.fragments.ObjectListFragment_;
import se.norsaria.mittinaturen.fragments.ProfileFragment_;
import se.norsaria.mittinaturen.fragments.SearchFragment_;

/**
 * The main screen's drawer, and the about and contact screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestSupport {

    private MainActivity_ main;

    /**
     * Clicks a drawer row using a freshly built row view, then passes waitFor a condition that is
     * already true, so only what waitFor does before its first check takes effect.
     */
    private void open(int row) throws Exception {
        ListView drawer = (ListView) main.findViewById(R.id.main_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, 0);
        TestSupport.waitFor("the row", new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /**
     * Consumes the next started activity, checks that it is the help screen and returns its
     * textResource, or 0 if none was set.
     */
    private int helpShown() {
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity_.class.getName(), help.getComponent().getClassName());
        return help.getIntExtra("textResource", 0);
    }

    @Test
    public void drawerRowsOpenTheirPartsAndLogOut() throws Exception {
        String user = TestSupport.unique("main");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        TestSupport.storeLogin(user, "secret1");
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.main_drawer);
        // Logged in, the drawer has ten rows; after logging out with row 9 it has nine.
        assertEquals(10, drawer.getAdapter().getCount());
        // Row 8 bound into the home row's view must come out without an icon, so a reused view
        // does not keep the home icon.
        View recycled = drawer.getAdapter().getView(0, null, drawer); // the home row, scrolled away
        assertNull(((ImageView) drawer.getAdapter().getView(8, recycled, drawer).findViewById(R.id.draweritem_icon)).getDrawable());

        TestSupport.waitFor("home", new Callable<Boolean>() {
            public Boolean call() {
                return shown() instanceof ObjectListFragment_;
            }
        });
        assertEquals(R.string.help_home, helpShown());
        open(5);
        assertTrue(shown() instanceof ProfileFragment_);
        assertEquals(R.string.help_profile, helpShown());
        open(6);
        assertTrue(shown() instanceof SearchFragment_);
        assertEquals(R.string.help_search, helpShown());
        open(1);
        assertTrue(shown() instanceof MainMapFragment_);
        open(7);
        assertTrue(shown() instanceof AboutFragment_);
        open(0);
        assertNull("help shows only the first time", shadowOf(main).getNextStartedActivity());

        open(2);
        // Row 2 starts the camera for a result with an output Uri; an OK result with no data makes
        // the screen open the upload screen with that same Uri.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri picture = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent upload = shadowOf(main).getNextStartedActivity();
        assertEquals(UploadActivity_.class.getName(), upload.getComponent().getClassName());
        assertEquals(picture, upload.getParcelableExtra("uri"));

        // Row 4 opens a picker for a result, and the Uri in the result's data is passed on to the
        // upload screen.
        open(4);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/video/media/7");
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadowOf(main).getNextStartedActivity().getParcelableExtra("uri"));

        open(9);
        TestSupport.waitFor("the logged-out drawer", new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) main.findViewById(R.id.main_drawer)).getAdapter().getCount() == 9;
            }
        });
        assertFalse(main.isLoggedIn());
    }

    @Test
    public void withoutAccountUploadsAndProfileOpenStart() throws Exception {
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Takes away the help screen started on the first opening, so the loop reads only the
        // rows' own screens.
        shadowOf(main).getNextStartedActivity();
        // Rows 2 to 5 need an account and open the start screen; rows 2 to 4 pass
        // upload_needs_account as alertExtra, while row 5 passes none, read as -1.
        for (int row = 2; row <= 5; row++) {
            open(row);
            Intent start = shadowOf(main).getNextStartedActivity();
            assertEquals(StartActivity_.class.getName(), start.getComponent().getClassName());
            assertEquals(row == 5 ? -1 : R.string.upload_needs_account, start.getIntExtra("alertExtra", -1));
        }
    }

    @Test
    public void contactSendsFilledMessageOnly() throws Exception {
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        open(8);
        assertTrue(shown() instanceof ContactFragment_);
        // An empty form is refused with fields_not_filled before anything is sent.
        main.findViewById(R.id.contact_send).performClick();
        TestSupport.waitForToast(R.string.fields_not_filled);

        String name = TestSupport.unique("Kim");
        ((EditText) main.findViewById(R.id.contact_name)).setText(name);
        ((EditText) main.findViewById(R.id.contact_email)).setText("kim@example.com");
        ((EditText) main.findViewById(R.id.contact_textcontent)).setText("Hej!");
        main.findViewById(R.id.contact_send).performClick();
        TestSupport.waitForToast(R.string.email_thanks);
        // The message is expected in this outbox file, with the name and address on its From line.
        String outbox = new String(Files.readAllBytes(new File("stubs/server/data/outbox.txt").toPath()), "UTF-8");
        assertTrue(outbox.contains("From: " + name + " <kim@example.com>"));
        TestSupport.waitFor("the cleared form", () -> ((EditText) main.findViewById(R.id.contact_name)).length() == 0);

        // Leaving before the reply comes skips the toast
        ((EditText) main.findViewById(R.id.contact_name)).setText(name);
        ((EditText) main.findViewById(R.id.contact_email)).setText("kim@example.com");
        ((EditText) main.findViewById(R.id.contact_textcontent)).setText("Igen");
        // The proxy points at a socket that accepts the app's connection but never answers, so the
        // send hangs; leaving to row 7 and then closing the socket makes it end after the contact
        // part is gone.
        try (ServerSocket proxy = new ServerSocket(0)) {
            TestSupport.proxy(proxy.getLocalPort());
            main.findViewById(R.id.contact_send).performClick();
            Socket held = proxy.accept();
            TestSupport.proxy(0);
            open(7);
            held.close();
        }
        // After drain, the latest toast must still be email_thanks from the first send, so no
        // toast came from the second one.
        drain();
        assertEquals(main.getString(R.string.email_thanks), ShadowToast.getTextOfLatestToast());
    }
}
