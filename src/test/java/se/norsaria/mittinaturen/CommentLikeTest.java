/*
 * Drives the comment, like, full-screen image, full-screen video and help screens under
 * Robolectric against the app's API. Each test first sets up its own user and object on the server
 * through TestSupport and the private call helper, then builds the screen with the object id or
 * address as an intent extra. It then waits for the background loads to fill the lists. Comments
 * and likes sent without a user are expected to show as "Anonym", and those sent as the user as
 * "Namn " plus the username. Results are checked on screen and also by reading the object's JSON
 * back from the server.
 */
package se.norsaria.mittinaturen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import se.norsaria.mittinaturen.objects.User;

/** Comments, likes, the full-screen image and video and the help overlay. */
@RunWith(RobolectricTestRunner.class)
public class CommentLikeTest extends TestSupport {

    /**
     * Base for per-object calls: the object id is appended, then "/comment" or "/like" for those
     * actions, or nothing to read the object.
     */
    private static final String API = "http://api.nature.example/v2/objects.json/";

    @Test
    public void listsCommentsAndPostsANewOne() throws Exception {
        String user = TestSupport.unique("kom");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        int id = TestSupport.upload(user, "secret1", "Ek", "En ek", "0,0");
        // An anonymous comment sent as a form body; the + decodes to a space, which is why the row
        // below reads "Fin ek".
        call(new HttpPost(API + id + "/comment"), null, "comment=Fin+ek");
        // The test expects the comment sent from the screen below to appear under this user's
        // name, which depends on this stored login and the launch through the splash screen.
        TestSupport.storeLogin(user, "secret1");
        TestSupport.waitForStartedActivity(Robolectric.buildActivity(SplashActivity_.class).setup().get());

        CommentActivity_ screen = Robolectric.buildActivity(CommentActivity_.class,
                new Intent().putExtra("objectId", id)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.comment_listview);
        // Only the anonymous comment exists yet, so exactly one row is expected once the
        // background load has filled the list.
        TestSupport.waitFor("the comment", () -> list.getAdapter().getCount() == 1);
        assertEquals("Anonym", text(list, 0, R.id.comment_item_user));
        assertEquals("Fin ek", text(list, 0, R.id.comment_item_text));

        EditText message = (EditText) screen.findViewById(R.id.comment_edittext);
        // The surrounding spaces must be trimmed before sending: the row and the stored JSON both
        // hold "Mycket fin", and the field is emptied after the send.
        message.setText("  Mycket fin  ");
        screen.findViewById(R.id.comment_btnSend).performClick();
        // The new comment is expected as the second row (index 1), after the anonymous one.
        TestSupport.waitFor("the new comment", () -> list.getAdapter().getCount() == 2);
        assertEquals("Namn " + user, text(list, 1, R.id.comment_item_user));
        assertEquals("Mycket fin", text(list, 1, R.id.comment_item_text));
        assertEquals("", message.getText().toString());
        // Tapping the user's row starts a screen with the author as a serialized User under the
        // "user" extra.
        list.performItemClick(null, 1, 0);
        assertEquals(user, ((User) shadowOf(screen).getNextStartedActivity().getSerializableExtra("user")).getUsername());
        // the anonymous comment, bound to a row that showed the author's picture, shows the empty one
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 is built fresh, and the test waits until the author's picture has loaded into it
        // as a bitmap, so the view really holds a picture before it is reused.
        ImageView avatar = (ImageView) row.findViewById(R.id.comment_item_avatar);
        TestSupport.waitFor("the author's picture", () -> avatar.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // Passing row as convertView reuses that view for row 0, as a scrolling list would.
        list.getAdapter().getView(0, row, list);
        assertEquals(R.drawable.empty_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        // The checks match exact JSON fragments, so a change in key order or spacing on the server
        // side would fail them.
        String held = call(new HttpGet(API + id), null, null);
        assertTrue(held, held.contains("{\"comment\":\"Mycket fin\",\"created\":"));
        assertTrue(held, held.contains("\"created_by\":{\"username\":\"" + user + "\""));
    }

    @Test
    public void listsLikersWithTheCountInTheTitle() throws Exception {
        String user = TestSupport.unique("gil");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        int id = TestSupport.upload(user, "secret1", "Lo", "Ett lo", "0,0");
        // One like is sent as the user, with digest auth, and one anonymously, giving two likes.
        call(new HttpPost(API + id + "/like"), user, null);
        call(new HttpPost(API + id + "/like"), null, null);

        LikeActivity_ screen = Robolectric.buildActivity(LikeActivity_.class,
                new Intent().putExtra("objectId", id)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.home_listview);
        TestSupport.waitFor("the likes", () -> list.getAdapter().getCount() == 2);
        // The action bar title carries the like count, here 2, in upper case.
        assertEquals("2 GILLAR", screen.getSupportActionBar().getTitle().toString());
        // The test expects the user's like at row 0 and the anonymous like at row 1.
        assertEquals("Namn " + user + " gillar detta", text(list, 0, R.id.user_name));
        assertEquals("Anonym gillar detta", text(list, 1, R.id.user_name));
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SearchResultActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(user, ((User) next.getSerializableExtra("user")).getUsername());
        // An anonymous liker has no user to open, so tapping its row starts nothing.
        list.performItemClick(null, 1, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void fullScreenImageVideoAndHelp() throws Exception {
        String user = TestSupport.unique("fs");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        int id = TestSupport.upload(user, "secret1", "Sjö", "En sjö", "0,0");
        String object = call(new HttpGet(API + id), null, null);
        // Cuts the first "preview" value out of the object's JSON: (?s) lets .* span line breaks,
        // and $1 keeps only the quoted value.
        String preview = object.replaceFirst("(?s).*\"preview\":\"([^\"]+)\".*", "$1");

        // The image screen takes the image address in "uri" and its action bar title in "title".
        FullscreenImageActivity_ image = Robolectric.buildActivity(FullscreenImageActivity_.class,
                new Intent().putExtra("uri", preview).putExtra("title", "Sjö")).setup().get();
        assertEquals("Sjö", image.getSupportActionBar().getTitle().toString());
        ImageView view = (ImageView) image.findViewById(R.id.fs_image);
        TestSupport.waitFor("the image", () -> view.getDrawable() != null);

        String movie = "http://api.nature.example/media/clip.mp4";
        FullscreenVideoActivity_ video = Robolectric.buildActivity(FullscreenVideoActivity_.class,
                new Intent().putExtra("uri", movie)).setup().get();
        // ShadowVideoView records the URI that was set and the last playback call, so START shows
        // that the screen began playing on creation.
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.fs_video));
        assertEquals(movie, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // The help screen shows the string resource passed as textResource and finishes when its
        // root view is tapped.
        HelpActivity_ help = Robolectric.buildActivity(HelpActivity_.class,
                new Intent().putExtra("textResource", R.string.help_search)).setup().get();
        assertEquals(help.getString(R.string.help_search), ((TextView) help.findViewById(R.id.help_text)).getText().toString());
        assertFalse(help.isFinishing());
        help.findViewById(R.id.root).performClick();
        assertTrue(help.isFinishing());
    }

    /**
     * Builds a fresh row for pos, with no view to reuse, and returns the text of the TextView with
     * the given id.
     */
    private static String text(ListView list, int pos, int id) {
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    /** Sends request, as user (password secret1) or anonymously, with a form body; returns the reply. */
    private static String call(HttpRequestBase request, String user, String form) throws Exception {
        // With a user, an empty POST to session.json is sent only to obtain a digest challenge;
        // its body is consumed so the client can go on to the real request.
        DefaultHttpClient client = new DefaultHttpClient();
        if (user != null) {
            HttpResponse challenge = client.execute(new HttpPost(TestSupport.API + "session.json"));
            challenge.getEntity().consumeContent();
            // The Authorization header is computed from that challenge for this request's method
            // and URI, with the password secret1 that these tests give their accounts.
            DigestScheme digest = new DigestScheme();
            digest.processChallenge(challenge.getFirstHeader("WWW-Authenticate"));
            request.setHeader(digest.authenticate(new UsernamePasswordCredentials(user, "secret1"), request));
        }
        // A form body is set only with the cast to HttpPost, so a form must come with a POST
        // request.
        if (form != null) {
            StringEntity entity = new StringEntity(form);
            entity.setContentType("application/x-www-form-urlencoded");
            ((HttpPost) request).setEntity(entity);
        }
        // Returns the reply body decoded as UTF-8, whatever its status code.
        return EntityUtils.toString(client.execute(request).getEntity(), "UTF-8");
    }
}
