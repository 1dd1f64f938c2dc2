/*
 * Tests the start screen, the login screen and the forgotten-password screen with Robolectric
 * against the test API server. Small static helpers build an activity, click a view and wait for
 * the intent it starts, fill a text field, and log in; they are package-private and static so that
 * other tests can use them. The tests check navigation from the start screen, an alert passed in
 * by intent extra, the login preferences written after a good login, the toasts for missing, wrong
 * or unknown input, and a reset password read from the stub server's outbox file. Each step that
 * goes to the server is awaited through TestSupport, so results posted back to the main looper get
 * run.
 */
package se.norsaria.mittinaturen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start screen, logging in and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends TestSupport {

    /**
     * setup() runs the whole create, start and resume sequence, so the views can be used as soon
     * as this returns; a null intent is allowed.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Waits for the started intent because some clicks only start an activity once background work
     * has posted back; it fails after TestSupport's 20-second limit.
     */
    static Intent click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        return TestSupport.waitForStartedActivity(a);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Goes through the start screen's login button, so the login screen gets the same intent as in
     * the app.
     */
    static LoginActivity_ loginScreen() throws Exception {
        StartActivity_ startScreen = start(StartActivity_.class, null);
        return start(LoginActivity_.class, click(startScreen, R.id.start_login_button));
    }

    /**
     * Does not wait; callers wait for the toast or the started activity that the login produces.
     */
    static void logIn(LoginActivity_ login, String user, String password) {
        type(login, R.id.login_username, user);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_loginbutton).performClick();
    }

    @Test
    public void startScreenShowsItsAlertAndOpensEachWay() throws Exception {
        // A stored login is put in first, so the last asserts can show that the start screen has
        // removed it.
        TestSupport.storeLogin("someone", "secret1");
        // The extra holds a string resource id, which the start screen shows as an alert message
        // under the upload title.
        Intent intent = new Intent().putExtra("alertExtra", R.string.upload_needs_account);
        StartActivity_ startScreen = start(StartActivity_.class, intent);
        // Runs the posted work so that the alert exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(startScreen.getString(R.string.upload), shadowOf(alert).getTitle());
        assertEquals(startScreen.getString(R.string.upload_needs_account), shadowOf(alert).getMessage());

        assertEquals(LoginChooserActivity_.class.getName(),
                click(startScreen, R.id.start_register_button).getComponent().getClassName());
        assertEquals(LoginActivity_.class.getName(),
                click(startScreen, R.id.start_login_button).getComponent().getClassName());
        assertEquals(MainActivity_.class.getName(),
                click(startScreen, R.id.start_no_register_button).getComponent().getClassName());
        // Username and password must be empty after these clicks, although a login was stored
        // before the screen opened.
        assertTrue(startScreen.getPrefs().username().get().isEmpty());
        assertTrue(startScreen.getPrefs().password().get().isEmpty());
    }

    @Test
    public void logInFromStartScreen() throws Exception {
        String user = TestSupport.unique("login");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        StartActivity_ startScreen = start(StartActivity_.class, null);
        LoginActivity_ login = start(LoginActivity_.class, click(startScreen, R.id.start_login_button));
        logIn(login, user, "secret1");
        // The login's network call runs in the background, so the next activity is awaited and not
        // read right away.
        Intent next = TestSupport.waitForStartedActivity(login);
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(user, login.getPrefs().username().get());
        // "Namn " plus the username is the display name that TestSupport.createUser registers, so
        // this shows it was fetched from the server.
        assertEquals("Namn " + user, login.getPrefs().displayname().get());
        assertEquals(user + "@example.com", login.getPrefs().email().get());
        start(MainActivity_.class, next);
        shadowOf(Looper.getMainLooper()).idle();
        // Both screens must finish once the main screen starts.
        assertTrue(login.isFinishing() && startScreen.isFinishing());
    }

    @Test
    public void loginTellsMissingFieldsAndWrongPassword() throws Exception {
        String user = TestSupport.unique("login");
        TestSupport.createUser(user, "secret1", user + "@example.com");
        LoginActivity_ login = loginScreen();
        // A password of one space counts as missing.
        logIn(login, user, " ");
        TestSupport.waitForToast(R.string.user_or_pass_missing);
        logIn(login, user, "wrong-password");
        TestSupport.waitForToast(R.string.login_fail);
        assertTrue(login.getPrefs().username().get().isEmpty());
        // After the failed login no username is stored and no activity was started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordMailsANewPasswordThatLogsIn() throws Exception {
        String user = TestSupport.unique("forgot");
        String email = user + "@example.com";
        TestSupport.createUser(user, "secret1", email);
        LoginActivity_ login = loginScreen();
        ForgotPasswordActivity_ forgot = start(ForgotPasswordActivity_.class,
                click(login, R.id.login_forgot_password));
        type(forgot, R.id.et_mail, email);
        forgot.findViewById(R.id.btn_reset).performClick();
        TestSupport.waitForToast(R.string.new_password_sent);
        // The screen closes itself once the new password has been sent.
        assertTrue(forgot.isFinishing());

        // The stub server writes each mail it sends to this file, found relative to the working
        // directory.
        String outbox = new String(Files.readAllBytes(Paths.get("stubs/server/data/outbox.txt")), "UTF-8");
        // Matches a "To:" line, any one line, then the username line, and captures the password
        // after it.
        Matcher mail = Pattern.compile("To: " + email + "\n.*\nusername: " + user + "\npassword: (\\S+)")
                .matcher(outbox);
        // On failure the whole outbox is printed as the assertion message.
        assertTrue(outbox, mail.find());
        // The login screen is still open underneath, so it is used again with the mailed password.
        logIn(login, user, mail.group(1));
        Intent next = TestSupport.waitForStartedActivity(login);
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void forgotPasswordTellsBadAndUnknownAddress() throws Exception {
        ForgotPasswordActivity_ forgot = start(ForgotPasswordActivity_.class, null);
        type(forgot, R.id.et_mail, "not an address");
        forgot.findViewById(R.id.btn_reset).performClick();
        // An address that is not valid is refused before any request goes out, and the screen
        // stays open.
        TestSupport.waitForToast(R.string.invalid_email);
        assertFalse(forgot.isFinishing());
        type(forgot, R.id.et_mail, TestSupport.unique("nobody") + "@example.com");
        forgot.findViewById(R.id.btn_reset).performClick();
        // An address with no account gives the reset error instead.
        TestSupport.waitForToast(R.string.password_reset_error);
    }
}
