/*
 * Exercises the home feed and the search result list, whose rows are built by ObjectAdapter, under
 * Robolectric against the app's API, after creating users and objects through TestSupport. Each
 * test opens a screen and keeps its activity and ListView in the two fields, then reads rows back
 * through the row, item and text helpers. Those helpers build fresh views on each call, so they
 * show the adapter's current data. Paging and offline cases are driven by pointing the app's proxy
 * at a closed port and by calling the list's scroll listener directly. Server state is checked by
 * fetching the object's JSON with get.
 */
package se.norsaria.mittinaturen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import se.norsaria.mittinaturen.objects.SVTObject;
import se.norsaria.mittinaturen.objects.User;

/** The home feed (ObjectListFragment) and its rows' actions (ObjectAdapter). */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends TestSupport {

    /**
     * Set by each test, directly or through open, and read by the helpers below: the screen under
     * test and its object list.
     */
    private Activity activity;
    private ListView list;

    @Test
    public void homeFeedShowsObjectAndLikesThenUnlikes() throws Exception {
        String user = TestSupport.unique("feed");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        // The position "59.3,18.0" is expected on the row as "59.30 N, 18.00 E", with two
        // decimals.
        int id = TestSupport.upload(user, "secret1", "Älg", "En älg #" + TestSupport.unique("t"), "59.3,18.0");
        TestSupport.storeLogin(user, "secret1");
        Intent main = TestSupport.waitForStartedActivity(Robolectric.buildActivity(SplashActivity_.class).setup().get());

        activity = Robolectric.buildActivity(MainActivity_.class, main).setup().get();
        // The main screen starts the help screen with help_home on its first opening; the last
        // check of this test relies on this happening only once.
        Intent help = TestSupport.waitForStartedActivity(activity);
        assertEquals(HelpActivity_.class.getName(), help.getComponent().getClassName());
        assertEquals(R.string.help_home, help.getIntExtra("textResource", 0));
        list = (ListView) activity.findViewById(R.id.home_listview);
        // The feed may hold other objects as well, so the row is found by object id rather than
        // assumed to be first.
        int pos = waitForRow(id);
        View row = row(pos);
        assertEquals("Älg", text(row, R.id.object_item_title));
        assertEquals("Namn " + user, text(row, R.id.object_item_username));
        assertEquals("59.30 N, 18.00 E", text(row, R.id.object_item_position));
        assertEquals("0 gillar", text(row, R.id.object_item_likes));

        // A like must change the count text, the item's liked flag and the server's
        // number_of_likes; clicking again takes the like back on all three.
        row.findViewById(R.id.object_item_like).performClick();
        waitForText(pos, "1 gillar");
        assertTrue(item(pos).isLiked());
        String held = get(id);
        assertTrue(held, held.contains("\"number_of_likes\":1,") && held.contains("\"likes\":[{\"user\":{\"username\":\"" + user));
        row(pos).findViewById(R.id.object_item_like).performClick();
        waitForText(pos, "0 gillar");
        assertFalse(item(pos).isLiked());
        assertTrue(get(id).contains("\"number_of_likes\":0,"));
        ListView drawer = (ListView) activity.findViewById(R.id.main_drawer);
        // Reopening the home row from the drawer must not start the help screen a second time.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        assertNull("help opens once", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rowActionsOpenTheirScreensAndShare() throws Exception {
        String user = TestSupport.unique("rows");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        String tag = TestSupport.unique("rad");
        // Two tags in one description give two clickable spans; the second span is clicked so the
        // test shows each span passes its own text and not the first one's.
        int image = TestSupport.upload(user, "secret1", "Bild", "Två #" + tag + " och #b" + tag, "59.3,18.0");
        int movie = uploadMovie(user, "secret1", "Film #" + tag);
        // An anonymous comment on the image object, sent before the screen opens so that it shows
        // in that row's comment holder.
        HttpPost comment = new HttpPost(TestSupport.API + "objects.json/" + image + "/comment");
        comment.setEntity(new StringEntity("comment=Vacker"));
        new DefaultHttpClient().execute(comment).getEntity().consumeContent();
        open(tag);
        TestSupport.waitFor("two rows", () -> list.getAdapter().getCount() == 2);
        // The test expects the movie, uploaded last, at row 0 and the image at row 1; m binds row
        // 0 into a view built for the image, so anything kept from the image row would show in it.
        View i = row(1), m = list.getAdapter().getView(0, row(1), list); // m: a recycled image row
        assertEquals(movie, item(0).getObjectId());

        // tags: each span passes its own text
        Spanned description = (Spanned) ((TextView) i.findViewById(R.id.object_item_description)).getText();
        ClickableSpan[] spans = description.getSpans(0, description.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        assertEquals("#b" + tag, description.subSequence(description.getSpanStart(spans[1]), description.getSpanEnd(spans[1])).toString());
        // Calling the span's onClick directly, as a tap would, starts a search for that tag.
        spans[1].onClick(i);
        assertEquals("#b" + tag, next(SearchResultActivity_.class).getStringExtra("query"));

        i.findViewById(R.id.object_item_username).performClick();
        assertEquals(user, ((User) next(SearchResultActivity_.class).getSerializableExtra("user")).getUsername());
        // The position opens the map search at the object's coordinates, passed as a LatLng under
        // startPosition.
        i.findViewById(R.id.object_item_position).performClick();
        LatLng place = next(MapSearchActivity_.class).getParcelableExtra("startPosition");
        assertEquals(59.3, place.latitude, 1e-9);
        assertEquals(18.0, place.longitude, 1e-9);
        i.findViewById(R.id.object_item_likes).performClick();
        assertEquals(image, next(LikeActivity_.class).getIntExtra("objectId", 0));
        i.findViewById(R.id.object_item_comment).performClick();
        assertEquals(image, next(CommentActivity_.class).getIntExtra("objectId", 0));
        i.findViewById(R.id.object_item_imageview).performClick();
        // The image opens full screen with the object's "preview" template as its uri.
        assertEquals(item(1).getTemplates().get("preview"), next(FullscreenImageActivity_.class).getStringExtra("uri"));

        // Each comment is a child TextView of the holder with author and text, here "Anonym
        // Vacker"; the movie row has no comments and hides its holder.
        assertEquals("Anonym Vacker", text(i, R.id.object_item_commentholder, 0));
        assertEquals(View.VISIBLE, i.findViewById(R.id.tv_all_comments).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.object_item_commentholder).getVisibility());

        // the movie row: the media controller, no place for "0,0"
        assertEquals(View.GONE, m.findViewById(R.id.object_item_imageview).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.object_item_mediaplayer).getVisibility());
        assertEquals("", text(m, R.id.object_item_position));
        assertFalse(m.findViewById(R.id.object_item_position).hasOnClickListeners());
        // Play starts the video with the object's "fullsize" template, and full screen passes that
        // same address to the video screen.
        m.findViewById(R.id.mediacontroller_play).performClick();
        ShadowVideoView player = shadowOf((VideoView) m.findViewById(R.id.mediacontroller_video));
        assertEquals(item(0).getTemplates().get("fullsize"), player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        m.findViewById(R.id.mediacontroller_fullscreen).performClick();
        assertEquals(item(0).getTemplates().get("fullsize"), next(FullscreenVideoActivity_.class).getStringExtra("uri"));

        // The shared link is built from the object id, and each share choice writes one log line
        // with its network and that link.
        String link = "http://www.naturesite.example/nature/bilder/id=" + image;
        share(i, 0);
        assertEquals("facebook share: " + link, ShadowLog.getLogsForTag("ShareStandIn").get(0).msg);
        // The twitter choice (1) logs from the background, hence the wait before the second log
        // entry is read.
        share(i, 1);
        TestSupport.waitFor("twitter share", () -> ShadowLog.getLogsForTag("ShareStandIn").size() == 2);
        assertEquals("twitter share: " + link, ShadowLog.getLogsForTag("ShareStandIn").get(1).msg);

        // without an account, a second like from the device takes its like back
        row(1).findViewById(R.id.object_item_like).performClick();
        waitForText(1, "1 gillar");
        assertTrue(item(1).isLiked());
        // A second like from the same device takes the like back, and the server's count returns
        // to 0.
        row(1).findViewById(R.id.object_item_like).performClick();
        waitForText(1, "0 gillar");
        assertTrue(get(image).contains("\"number_of_likes\":0,"));

        // a row with no author, bound to a view that showed one, keeps no trace of it
        item(1).setCreatedBy(null);
        View none = list.getAdapter().getView(1, i, list);
        assertEquals("", text(none, R.id.object_item_username));
        assertNull(none.findViewById(R.id.object_item_avatar).getTag());
    }

    @Test
    public void pagesUntilAShortPage() throws Exception {
        String user = TestSupport.unique("page");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        String tag = TestSupport.unique("sida");
        // Twelve objects share the tag; with pages of five this gives pages of 5, 5 and 2, and the
        // short last page ends the paging.
        for (int n = 0; n < 12; n++) TestSupport.upload(user, "secret1", "Nr " + n, "#" + tag, "0,0");
        open(tag);
        TestSupport.waitFor("a first page", () -> list.getAdapter().getCount() == 5);
        Object fragment = ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        // Read by reflection; it is still true after a full first page.
        assertTrue((Boolean) ReflectionHelpers.getField(fragment, "hasMoreToLoad"));
        // a page that failed to load is asked for again
        offline(true);
        // Scrolling to the end with the proxy on a closed port makes the next page fail, which
        // shows the retry button.
        scrollToEnd();
        TestSupport.waitFor("the retry button", () -> activity.findViewById(R.id.no_connection_button).getVisibility() == View.VISIBLE);
        offline(false);
        // Back online, the page is fetched in the background; waiting only for background work
        // keeps the posted result from running yet.
        waitForBackground();
        scrollToEnd();
        // the page is added on the UI thread, where the list reads the items
        waitForBackground();
        // Five items after the background work has finished show that the fetched page is not in
        // the list yet; the wait below then sees the count reach 10.
        assertEquals(5, ((java.util.List<?>) ReflectionHelpers.getField(fragment, "items")).size());
        TestSupport.waitFor("a second page", () -> list.getAdapter().getCount() == 10);
        // a failed page asked for again by two quick taps on retry is added once
        offline(true);
        scrollToEnd();
        View retry = activity.findViewById(R.id.no_connection_button);
        TestSupport.waitFor("the retry button", () -> retry.getVisibility() == View.VISIBLE);
        offline(false);
        waitForBackground();
        // Two quick taps on retry; the final count must be exactly 12, so the third page may be
        // added only once.
        retry.performClick();
        retry.performClick();
        TestSupport.waitFor("a third page", () -> list.getAdapter().getCount() >= 12);
        waitForBackground();
        // Runs whatever is left on the main looper before counting, so a second add, if one was
        // posted, would show.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, list.getAdapter().getCount());
        // The test expects newest first: "Nr 0", uploaded first, is the last of the 12 items.
        assertEquals("Nr 0", item(11).getTitle());
        assertFalse((Boolean) ReflectionHelpers.getField(fragment, "hasMoreToLoad"));
        // After the short page, scrolling to the end asks for nothing more, and currentOffset
        // stays at 10, the offset of the last page fetched (0, 5, 10).
        scrollToEnd();
        assertEquals(10, (int) (Integer) ReflectionHelpers.getField(fragment, "currentOffset"));
    }

    @Test
    public void offlineShowsRetryThatLoadsAgain() throws Exception {
        String tag = TestSupport.unique("borta");
        String user = TestSupport.unique("off");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        TestSupport.upload(user, "secret1", "Nr", "#" + tag, "0,0");
        View retry;
        // The proxy is put back in finally, so a failed wait cannot leave the later steps or tests
        // offline; the retry button is already showing by then.
        try {
            offline(true);
            open(tag);
            retry = activity.findViewById(R.id.no_connection_button);
            TestSupport.waitFor("the retry button", () -> retry.getVisibility() == View.VISIBLE);
        } finally {
            offline(false);
        }
        // The app marks itself offline after the failed load and online again after the retry
        // succeeds.
        assertFalse(((NaturApplication) activity.getApplication()).getIsOnline());
        retry.performClick();
        TestSupport.waitFor("the list", () -> list.getAdapter().getCount() == 1);
        // A successful retry hides the button again.
        assertEquals(View.GONE, retry.getVisibility());
        assertTrue(((NaturApplication) activity.getApplication()).getIsOnline());
    }

    /** Sends the app's HTTP calls to a closed port, or lets them through again. */
    private static void offline(boolean off) throws Exception {
        // ServerSocket(0) takes a free port and is closed at once, leaving a port where
        // connections are refused; 0 is the value used to go back online.
        int port = 0;
        if (off) {
            try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
                port = closed.getLocalPort();
            }
        }
        TestSupport.proxy(port);
    }

    /** Waits for the app's background work without running what it posts to the main thread. */
    private static void waitForBackground() throws Exception {
        while (!TestSupport.backgroundDone()) Thread.sleep(20);
    }

    private void open(String tag) {
        Intent intent = new Intent().putExtra("query", "#" + tag);
        activity = Robolectric.buildActivity(SearchResultActivity_.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.home_listview);
    }

    private void scrollToEnd() {
        // The list's scroll listener is taken from its mOnScrollListener field and called as if
        // the last row were visible and scrolling had stopped; with 5 rows this passes first
        // visible 4, 1 visible and 5 in all.
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
        int count = list.getAdapter().getCount();
        l.onScroll(list, count - 1, 1, count);
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private void share(View row, int which) {
        row.findViewById(R.id.object_item_share).performClick();
        // Picks the which-th choice of the share dialog: 0 gives the facebook log line and 1 the
        // twitter one, as checked above.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
    }

    /**
     * Takes the next started activity, fails if it is not the expected screen, and returns its
     * intent so its extras can be checked.
     */
    private Intent next(Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private int waitForRow(int id) throws Exception {
        // A one-element array lets the lambda write the position; if the object shows more than
        // once, the last match wins.
        int[] pos = {-1};
        TestSupport.waitFor("the object in the feed", () -> {
            for (int p = 0; p < list.getAdapter().getCount(); p++) if (item(p).getObjectId() == id) pos[0] = p;
            return pos[0] >= 0;
        });
        return pos[0];
    }

    private void waitForText(int pos, String likes) throws Exception {
        TestSupport.waitFor(likes, () -> likes.equals(text(row(pos), R.id.object_item_likes)));
    }

    /**
     * Adapter items are SVTObject, and changes made to them are seen by later getView calls.
     */
    private SVTObject item(int pos) {
        return (SVTObject) list.getAdapter().getItem(pos);
    }

    private View row(int pos) {
        return list.getAdapter().getView(pos, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Text of the line-th child of a holder view, such as one comment in the comment holder.
     */
    private static String text(View row, int holder, int line) {
        return ((TextView) ((android.view.ViewGroup) row.findViewById(holder)).getChildAt(line)).getText().toString();
    }

    /**
     * Fetches the object's JSON without a login, as the server holds it now.
     */
    private static String get(int id) throws Exception {
        return EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(TestSupport.API + "objects.json/" + id)).getEntity());
    }

    private static int uploadMovie(String user, String password, String description) throws Exception {
        // A temporary clip.mp4 holding eight fixed bytes, posted below as video/mp4 with no
        // position part.
        File clip = new File(Files.createTempDirectory("movie").toFile(), "clip.mp4");
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("title", new StringBody("Film"));
        entity.addPart("description", new StringBody(description, java.nio.charset.Charset.forName("UTF-8")));
        entity.addPart("file", new FileBody(clip, "video/mp4"));
        HttpPost post = new HttpPost("https://api.nature.example/v2/objects.json");
        post.setEntity(entity);
        DefaultHttpClient client = new DefaultHttpClient();
        // The account is set as credentials for any scope, and the server must answer 201, the
        // status code checked below.
        client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
        HttpResponse response = client.execute(post);
        String body = EntityUtils.toString(response.getEntity());
        assertEquals(body, 201, response.getStatusLine().getStatusCode());
        // The new id is cut out of the reply as the digits after "object_id":.
        return Integer.parseInt(body.replaceFirst("(?s).*\"object_id\":(\\d+).*", "$1"));
    }
}
