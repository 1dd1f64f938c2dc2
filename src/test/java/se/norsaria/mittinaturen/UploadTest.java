/*
 * Tests uploading a photo or video under Robolectric: fill in title and description, set or turn
 * off the place, and send it to the test API server. A new user is logged in through the splash
 * screen first, and the upload screen is opened from a file or content URI or from a gallery
 * result. Progress and results are read from the upload notification's text, and what the server
 * stored is checked by querying objects.json for a unique hashtag. Nested Videos acts as a content
 * provider for one video file. The big-file test swaps the photo for a named pipe, which holds the
 * upload mid-request so it can be cancelled from its notification.
 */
package se.norsaria.mittinaturen;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Uploading a photo or video with title, description, hashtags and place. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends TestSupport {

    @Test
    public void galleryPhotoIsUploadedWithHashtagsAndExifPlace() throws Exception {
        // The main screen is built from the intent the splash screen started after the stored
        // login.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, login()).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.main_drawer);
        // Drawer position 4 starts an activity for a result, which stands in for the gallery pick.
        drawer.performItemClick(null, 4, 0);
        IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        File photo = TestSupport.jpeg();
        ExifInterface exif = new ExifInterface(photo.getPath());
        // 59 degrees 30 minutes north is 59 + 30/60 = 59.5, and 18 degrees east is 18.0, hence the
        // latlng checked below.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "59/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "18/1,0/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        // Hands the photo's file URI back as the gallery result; the main screen then starts the
        // upload screen with it.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        UploadActivity_ up = Robolectric.buildActivity(UploadActivity_.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        String a = TestSupport.unique("a"), b = TestSupport.unique("b");
        upload(up, "Älg", "En älg #" + a + " i #" + b);
        // The notification text reads "upload complete" only once the server has accepted the
        // upload.
        TestSupport.waitFor("the upload", () -> notice().equals(up.getString(R.string.upload_complete)));
        assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
        String json = list(a);
        assertTrue(json, json.contains("\"title\":\"Älg\""));
        // The server lists the keywords without "#", in the order they appear in the description.
        assertTrue(json, json.contains("\"keywords\":[\"" + a + "\",\"" + b + "\"]"));
        assertTrue(json, json.contains("\"latlng\":\"59.5,18.0\""));
    }

    @Test
    public void placeIsPickedOrSentAsZeroWhenOff() throws Exception {
        login();
        // The photo has no EXIF place, so the screen asks for one.
        UploadActivity_ up = open(TestSupport.jpeg());
        // A title of one space counts as not filled in.
        upload(up, " ", "Text");
        TestSupport.waitForToast(R.string.fields_not_filled);
        String tag = TestSupport.unique("p");
        upload(up, "Plats", "#" + tag);
        // With title and text set but no place, the upload is refused until a place is given.
        TestSupport.waitForToast(R.string.specify_location);
        up.addPlace.performClick();
        IntentForResult pick = shadowOf(up).getNextStartedActivityForResult();
        assertEquals(LocationPickerActivity_.class.getName(), pick.intent.getComponent().getClassName());
        // The picker must be started with exactly this request code for the result below to be
        // handled.
        assertEquals(1447, pick.requestCode);
        shadowOf(up).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("geo", new LatLng(57.7, 11.95)));
        // A separate effectively final copy for the lambda, because up is assigned again further
        // down.
        UploadActivity_ picked = up;
        // The place button shows the name found for the picked point.
        TestSupport.waitFor("the place's name", () -> picked.addPlace.getText().toString().equals("Göteborg"));
        up.upload.performClick();
        TestSupport.waitFor("the upload", () -> list(tag).contains("\"latlng\":\"57.7,11.95\""));

        // A video from the media store, sent without a place.
        Videos.file = File.createTempFile("film", ".mp4");
        Files.write(Videos.file.toPath(), "not really a film".getBytes());
        Robolectric.setupContentProvider(Videos.class, "videos");
        up = Robolectric.buildActivity(UploadActivity_.class,
                new Intent().putExtra("uri", Uri.parse("content://videos/1"))).setup().get();
        // A video gets a visible playback controller.
        assertEquals(View.VISIBLE, up.controller.getVisibility());
        up.locOff.performClick();
        String off = TestSupport.unique("o");
        upload(up, "Film", "#" + off);
        TestSupport.waitFor("the upload", () -> list(off).contains("\"type\":\"movie\""));
        // With the place turned off, "0,0" is sent as the place.
        assertTrue(list(off).contains("\"latlng\":\"0,0\""));
    }

    @Test
    public void bigFileIsWarnedAndItsUploadCancelledFromTheNotification() throws Exception {
        login();
        File photo = TestSupport.jpeg();
        try (RandomAccessFile file = new RandomAccessFile(photo, "rw")) {
            // 11 << 20 is 11 MiB, 11534336 bytes, which is large enough to bring up the big-upload
            // warning.
            file.setLength(11 << 20);
        }
        UploadActivity_ up = open(photo);
        up.locOff.performClick();
        upload(up, "Stor", "Stor fil");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(up.getString(R.string.big_upload), shadowOf(dialog).getMessage());
        // Declining leaves the screen open and sends nothing.
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(up.isFinishing());

        up.upload.performClick();
        // The file becomes a pipe that nothing writes yet, so the upload waits in mid-request.
        assertTrue(photo.delete());
        // mkfifo must exist on the machine running the test; the new pipe takes the photo's path.
        assertEquals(0, new ProcessBuilder("mkfifo", photo.getPath()).start().waitFor());
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        // Progress stays at 0% because reading the pipe blocks until something writes to it.
        TestSupport.waitFor("progress", () -> notice().equals("0% " + up.getString(R.string.cancel_click)));
        assertTrue(up.isFinishing());
        // The progress notification's content intent cancels the upload.
        notifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Ends the pipe, so the aborted request's thread goes on (and fails).
        Thread writer = new Thread(() -> {
            try {
                // Opening the pipe for writing and closing it gives the blocked reader
                // end-of-file.
                new FileOutputStream(photo).close();
            } catch (Exception e) {
            }
        });
        // A daemon thread, so that a writer stuck opening the pipe cannot keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
        // The notice changes to "cancelled" once the stopped request's thread has gone on.
        TestSupport.waitFor("cancelled", () -> notice().equals(up.getString(R.string.upload_cancelled)));
    }

    /** Stands in for the media store: one video and its file. */
    public static class Videos extends ContentProvider {
        /**
         * Set by the test before the provider is queried; it is static because Robolectric creates
         * the provider instance.
         */
        static File file;

        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return "video/mp4";
        }

        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The row holds only the path, so it fits a query that asks for a single column.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {file.getPath()});
            return cursor;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /** Logs in as a new user through the launcher; returns the main screen's intent. */
    @Test
    public void webImageIsFetchedAndShown() throws Exception {
        // The image URI is the app's anonymous-avatar address, so the preview has to be fetched
        // over the network.
        login();
        Uri web = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.anonymous_avatar));
        UploadActivity_ up = Robolectric.buildActivity(UploadActivity_.class, new Intent().putExtra("uri", web)).setup().get();
        // Waits for the fetched image to be set as the preview, after which the screen must still
        // be open.
        TestSupport.waitFor("the preview", () -> up.image.getDrawable() != null);
        assertFalse(up.isFinishing());
    }

    /**
     * Registers a new user on the server, stores the login, then lets the splash screen start the
     * next activity, whose intent is returned.
     */
    private static Intent login() throws Exception {
        String user = TestSupport.unique("up");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        TestSupport.storeLogin(user, "secret1");
        return TestSupport.waitForStartedActivity(Robolectric.buildActivity(SplashActivity_.class).setup().get());
    }

    private static UploadActivity_ open(File file) {
        // The upload screen reads the media to send from the "uri" extra.
        Intent intent = new Intent().putExtra("uri", Uri.fromFile(file));
        return Robolectric.buildActivity(UploadActivity_.class, intent).setup().get();
    }

    private static void upload(UploadActivity_ up, String title, String description) {
        up.etTitle.setText(title);
        up.etDescription.setText(description);
        // Only clicks; callers wait for the toast, dialog or notification that follows.
        up.upload.performClick();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String notice() {
        // An empty string while no notification exists, so the waits that compare against it just
        // keep polling.
        return notifications().isEmpty() ? "" : shadowOf(notifications().get(0)).getContentText().toString();
    }

    private static String list(String q) throws Exception {
        // The query is not URL-encoded, which works because unique names hold only letters, digits
        // and a hyphen.
        try (Scanner in = new Scanner(new URL(TestSupport.API + "objects.json?q=" + q).openStream(), "UTF-8")) {
            // The "\A" delimiter makes the whole response one token, so next() returns the full
            // body.
            return in.useDelimiter("\\A").next();
        }
    }
}
