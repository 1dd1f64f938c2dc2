/*
 * Holds what the tests share: waiting for the app's work and filling the test API server over
 * HTTP. waitFor is the polling core that waitForStartedActivity, waitForToast and the test classes
 * use; each round it runs the main looper for 50 ms of virtual time and then checks a condition.
 * The @After method, which every subclass inherits, waits for the app's background executor to
 * empty and then stops image loading, so one test's work does not spill into the next. createUser
 * and upload post multipart forms; upload first gets a digest challenge from the session endpoint
 * and signs its request with it. unique supplies names that keep tests apart on the shared server.
 */
package se.norsaria.mittinaturen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;
import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the tests: waiting for the app's background work, which runs on real threads, while
 * running what it posts to the paused main looper; and filling the replacement API server.
 */
public class TestSupport {

    /**
     * Base address of the test API; upload alone sends to the https form of the same host, with
     * the path that its digest header signs.
     */
    public static final String API = "http://api.nature.example/v2/";
    /**
     * Shared by all tests in this JVM, so two calls to unique never return the same counter part.
     */
    private static final AtomicInteger counter = new AtomicInteger();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Lets the app's background work and image loads end within the test that started them, so
     * that nothing they post reaches the next test's main looper.
     */
    @After
    public void drain() throws Exception {
        // Uses the same 20-second limit as every other wait, and fails the test if background work
        // is still running after that.
        waitFor("the app's background work", new Callable<Boolean>() {
            public Boolean call() {
                return backgroundDone();
            }
        });
        // Stops the shared Picasso instance so that no image load can post into the next test.
        NaturApplication.picasso.shutdown();
        // Runs what the finished work posted, so it is handled inside this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True once the app's background work has ended; runs nothing that it posted. */
    public static boolean backgroundDone() {
        // Assumes that the AndroidAnnotations default executor is a ThreadPoolExecutor; it is done
        // when no task is running and none is queued.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Sends the app's HTTP calls through a proxy at this port on this machine, or, for 0, direct. */
    public static void proxy(int port) {
        // Any port of zero or below clears both properties.
        if (port > 0) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
        } else {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A real-time deadline of 20000 ms; each round also sleeps 50 ms, so there are at most
        // about 400 rounds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The clock moves too, so that delayed deliveries (Picasso's, Volley's) arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is checked after the looper has run, so anything just posted back from
            // a background thread is already applied.
            if (condition.call()) return;
            // The real sleep gives background threads time to finish their network calls between
            // rounds.
            Thread.sleep(50);
        }
        // Thrown as an AssertionError so a timeout shows up as a test failure that names what was
        // awaited.
        throw new AssertionError("timed out waiting for " + what);
    }

    public static Intent waitForStartedActivity(final Activity activity) throws Exception {
        // A one-element array lets the anonymous Callable hand the intent out, because locals it
        // uses must be effectively final.
        final Intent[] started = new Intent[1];
        waitFor("a started activity", new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity takes the intent off the queue, so it is kept here; a
                // later call would not see it again.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    public static void waitForToast(final String text) throws Exception {
        waitFor("the toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast is compared, so a toast that another toast replaces before
                // a poll is never matched.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    public static void waitForToast(int resource) throws Exception {
        waitForToast(RuntimeEnvironment.getApplication().getString(resource));
    }

    /** A name that no other test uses on the running server. */
    public static String unique(String prefix) {
        // For example, prefix "sok" at a time whose millisecond count ends in 123456, with the
        // counter at 7, gives "sok123456-7".
        return prefix + System.currentTimeMillis() % 1000000 + "-" + counter.incrementAndGet();
    }

    /** Stores a login as the app does after signing in. */
    public static void storeLogin(String username, String password) {
        // Writes the same preference keys, username and password, that the login screen's
        // preferences read.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", username).putString("password", password).apply();
    }

    public static void createUser(String username, String password, String email) throws Exception {
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("username", new StringBody(username, UTF8));
        entity.addPart("password", new StringBody(password, UTF8));
        // Display name is always "Namn " plus the username; the tests check for exactly that text.
        entity.addPart("displayname", new StringBody("Namn " + username, UTF8));
        entity.addPart("email", new StringBody(email, UTF8));
        // 201 is the only status accepted; an existing username or a server error fails the test
        // here.
        assertEquals(201, post(API + "users.json", entity, null).getStatusLine().getStatusCode());
    }

    /** Uploads an image as the user, with the description's hashtags as keywords; returns its id. */
    public static int upload(String username, String password, String title, String description,
            String latlng) throws Exception {
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("title", new StringBody(title, UTF8));
        entity.addPart("description", new StringBody(description, UTF8));
        // "#\S*" takes each "#" up to the next whitespace with the "#" kept, so "Natt #abc" sends
        // the keyword "#abc".
        Matcher tags = Pattern.compile("#\\S*").matcher(description);
        while (tags.find()) entity.addPart("keywords[]", new StringBody(tags.group(), UTF8));
        entity.addPart("latlng", new StringBody(latlng, UTF8));
        entity.addPart("file", new FileBody(jpeg()));
        // The digest header is worked out for the path "/v2/objects.json", which must match this
        // URI's path.
        HttpResponse response = post("https://api.nature.example/v2/objects.json", entity,
                digest(username, password, "/v2/objects.json"));
        // The body is read before the status check so that it can serve as the failure message.
        String body = EntityUtils.toString(response.getEntity());
        assertEquals(body, 201, response.getStatusLine().getStatusCode());
        // The id is taken from the JSON text with a regex.
        Matcher id = Pattern.compile("\"object_id\":(\\d+)").matcher(body);
        id.find();
        return Integer.parseInt(id.group(1));
    }

    /** A small real JPEG file. */
    public static File jpeg() throws Exception {
        // 64 by 48 RGB, a size that encodes to a JPEG of only a few kilobytes.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().setColor(Color.GREEN);
        image.getGraphics().fillRect(0, 0, 64, 48);
        // Each call makes a new temporary file, so tests that change or delete the file do not
        // affect one another.
        File file = File.createTempFile("photo", ".jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    private static Header digest(String username, String password, String path) throws Exception {
        // An empty POST to the session endpoint gets the WWW-Authenticate challenge that the
        // digest scheme needs.
        HttpResponse challenge = post(API + "session.json", null, null);
        // Reads the challenge response's body to its end.
        EntityUtils.toString(challenge.getEntity());
        DigestScheme scheme = new DigestScheme();
        scheme.processChallenge(challenge.getFirstHeader("WWW-Authenticate"));
        // The method and path here are part of the digest, so they must be the ones the signed
        // request uses.
        return scheme.authenticate(new UsernamePasswordCredentials(username, password),
                new BasicHttpRequest("POST", path));
    }

    private static HttpResponse post(String uri, MultipartEntity entity, Header auth) throws Exception {
        HttpPost post = new HttpPost(uri);
        if (entity != null) post.setEntity(entity);
        if (auth != null) post.setHeader(auth);
        // A new client for each call, so no connection or cookie state carries over between
        // requests.
        return new DefaultHttpClient().execute(post);
    }
}
