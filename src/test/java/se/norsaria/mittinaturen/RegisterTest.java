/*
 * Robolectric tests for registration from the start screen, its validation messages, avatars from
 * the camera or from a picked web image, and social sign-in. Activities are started and clicked
 * through StartAndLoginTest's start, click and type helpers. fill types the form, and
 * signUpAndReachMain presses register, checks that the main screen is started and checks the saved
 * username and avatar. The social test sets system properties whose names start with stubs. to
 * choose the account id and name, then restores all properties at the end.
 */
package se.norsaria.mittinaturen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.norsaria.mittinaturen.StartAndLoginTest.click;
import static se.norsaria.mittinaturen.StartAndLoginTest.start;
import static se.norsaria.mittinaturen.StartAndLoginTest.type;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;

/** Registering and social sign-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends TestSupport {

    static void fill(Activity a, String user, String pw, String pw2, String mail, String phone) {
        type(a, R.id.register_name, user);
        // The display name is always "Namn " followed by the username.
        type(a, R.id.register_displayname, "Namn " + user);
        type(a, R.id.register_password, pw);
        type(a, R.id.register_verify_password, pw2);
        type(a, R.id.register_email, mail);
        type(a, R.id.register_phone, phone);
    }

    static void registerAndExpect(Activity a, int toast) throws Exception {
        a.findViewById(R.id.register_button).performClick();
        TestSupport.waitForToast(toast);
    }

    static String signUpAndReachMain(RegisterActivity_ register, String user) throws Exception {
        register.findViewById(R.id.register_button).performClick();
        // The activity started after a successful sign-up must be the main screen.
        Intent next = TestSupport.waitForStartedActivity(register);
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(user, register.getPrefs().username().get());
        String avatar = register.getPrefs().avatar().get();
        // The avatar is the failure message, so a failing run shows the saved value; an empty
        // value or the anonymous avatar fails.
        assertFalse(avatar, avatar.isEmpty() || avatar.equals(register.getString(R.string.anonymous_avatar)));
        return avatar;
    }

    static void waitForAvatarChange(final ImageView avatar, final Drawable before) throws Exception {
        TestSupport.waitFor("the new avatar", new Callable<Boolean>() {
            public Boolean call() {
                // Compares by identity, so any newly set drawable counts as a change.
                return avatar.getDrawable() != before;
            }
        });
    }

    /** Taps "pick avatar" and returns the chooser it opens. */
    static Intent pickAvatar(RegisterActivity_ register) {
        // The click starts activities into two queues; one plain started intent is taken first,
        // and the for-result entry that follows is the chooser.
        register.findViewById(R.id.register_prompt_image).performClick();
        shadowOf(register).getNextStartedActivity();
        return shadowOf(register).getNextStartedActivityForResult().intent;
    }

    @Test
    public void registerFromStartScreenWithCameraAvatar() throws Exception {
        StartActivity_ startScreen = start(StartActivity_.class, null);
        LoginChooserActivity_ chooser = start(LoginChooserActivity_.class,
                click(startScreen, R.id.start_register_button));
        RegisterActivity_ register = start(RegisterActivity_.class,
                click(chooser, R.id.loginchooser_registerbutton));

        // The chooser's first extra intent is the camera intent; the photo is written to its
        // EXTRA_OUTPUT path before the result comes back.
        Intent chooserIntent = pickAvatar(register);
        Parcelable[] initial = chooserIntent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Uri photo = ((Intent) initial[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(TestSupport.jpeg().toPath(), Paths.get(photo.getPath()), StandardCopyOption.REPLACE_EXISTING);
        ImageView avatar = (ImageView) register.findViewById(R.id.register_avatar);
        Drawable before = avatar.getDrawable();
        // A null result intent leaves the activity with the camera file as the image.
        shadowOf(register).receiveResult(chooserIntent, Activity.RESULT_OK, null);
        waitForAvatarChange(avatar, before);

        String user = TestSupport.unique("reg");
        fill(register, user, "secret1", "secret1", user + "@example.com", "070-123456");
        ((CheckBox) register.findViewById(R.id.register_terms_checkbox)).setChecked(true);
        String stored = signUpAndReachMain(register, user);
        // The avatar url saved after sign-up serves the same bytes as the photo that was taken.
        try (InputStream in = new URL(stored).openStream()) {
            assertArrayEquals(Files.readAllBytes(Paths.get(photo.getPath())), in.readAllBytes());
        }
        assertEquals("070-123456", register.getPrefs().phone().get());
        // Signing up finishes the start screen and the chooser as well as the register screen.
        assertTrue(startScreen.isFinishing() && chooser.isFinishing() && register.isFinishing());
    }

    @Test
    public void registerTellsEachRuleAndATakenName() throws Exception {
        String taken = TestSupport.unique("taken");
        TestSupport.createUser(taken, "secret1", taken + "@example.com");
        RegisterActivity_ register = start(RegisterActivity_.class, null);

        TextView terms = (TextView) register.findViewById(R.id.register_terms_textview);
        Spanned text = (Spanned) terms.getText();
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        // The terms link starts at the word "villkoren".
        assertEquals(text.toString().indexOf("villkoren"), text.getSpanStart(link));
        link.onClick(terms);
        Intent termsIntent = shadowOf(register).getNextStartedActivity();
        assertEquals(TermsActivity_.class.getName(), termsIntent.getComponent().getClassName());
        assertEquals(register.getString(R.string.terms),
                start(TermsActivity_.class, termsIntent).getSupportActionBar().getTitle());

        // Each step fixes the rule that the previous one broke, so each toast also shows that its
        // check runs after all the earlier checks pass: "abc" is too short, a space is invalid,
        // "12345" is too short, and so on.
        registerAndExpect(register, R.string.fields_not_filled);
        fill(register, "abc", "secret1", "secret1", "", "");
        registerAndExpect(register, R.string.short_username);
        fill(register, "ab cd", "secret1", "secret1", "", "");
        registerAndExpect(register, R.string.invalid_username);
        fill(register, taken, "12345", "12345", "", "");
        registerAndExpect(register, R.string.short_password);
        fill(register, taken, "secret1", "secret2", "", "");
        registerAndExpect(register, R.string.password_mismatch);
        fill(register, taken, "secret1", "secret1", "a@b", "");
        registerAndExpect(register, R.string.invalid_email);
        fill(register, taken, "secret1", "secret1", "a@b.se", "0701x3456");
        registerAndExpect(register, R.string.invalid_phone);
        fill(register, taken, "secret1", "secret1", "a@b.se", "070");
        registerAndExpect(register, R.string.short_phone);
        fill(register, taken, "secret1", "secret1", "a@b.se", "");
        // An empty e-mail and phone pass, which leaves only the unchecked terms box.
        registerAndExpect(register, R.string.must_accept_terms);
        ((CheckBox) register.findViewById(R.id.register_terms_checkbox)).setChecked(true);
        // With everything valid, the last refusal comes from the server, because the name is
        // taken.
        registerAndExpect(register, R.string.username_taken);
    }

    /** Needs Robolectric's native graphics and java.io opened to it (see the pom's argLine). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryImageOnTheWebIsFetchedAndSignedUpWith() throws Exception {
        RegisterActivity_ register = start(RegisterActivity_.class, null);
        Uri picked = Uri.parse("content://picasa.example/photo/7");
        // The cursor answers every query for the picked uri with a web address built from
        // TestSupport.API, so the avatar must be downloaded from the web.
        shadowOf(register.getApplicationContext().getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return TestSupport.API.replace("v2/", "media/anonymous.png"); }
            // close does nothing, so the activity can close the cursor freely.
            public void close() { }
        });
        ImageView avatar = (ImageView) register.findViewById(R.id.register_avatar);
        Drawable before = avatar.getDrawable();
        shadowOf(register).receiveResult(pickAvatar(register), Activity.RESULT_OK, new Intent().setData(picked));
        waitForAvatarChange(avatar, before);
        String user = TestSupport.unique("reg");
        fill(register, user, "secret1", "secret1", "", "");
        ((CheckBox) register.findViewById(R.id.register_terms_checkbox)).setChecked(true);
        // signUpAndReachMain also checks that the downloaded image gave a saved avatar other than
        // the anonymous one.
        signUpAndReachMain(register, user);
    }

    @Test
    public void socialSignInRegistersAnUnknownAccountThenLogsIn() throws Exception {
        // A copy is taken so that the finally block can restore every property, including the name
        // cleared further down.
        Properties saved = (Properties) System.getProperties().clone();
        String id = TestSupport.unique("fb");
        try {
            System.setProperty("stubs.facebook.id", id);
            System.setProperty("stubs.twitter.id", id);
            LoginChooserActivity_ chooser = start(LoginChooserActivity_.class, null);
            Intent next = click(chooser, R.id.loginchooser_facebookbutton);
            assertEquals(RegisterActivity_.class.getName(), next.getComponent().getClassName());
            // An account the server doesn't know goes to the register screen with its id and
            // e-mail filled in.
            assertEquals(id, next.getStringExtra("predefUsername"));
            assertEquals("frida@example.com", next.getStringExtra("predefEmail"));

            RegisterActivity_ register = start(RegisterActivity_.class, next);
            // Started with those extras, the register screen signs up without a click and goes on
            // to the main screen.
            Intent main = TestSupport.waitForStartedActivity(register);
            assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
            assertEquals(id, register.getPrefs().username().get());
            assertEquals("Frida", register.getPrefs().displayname().get());
            assertTrue(register.getPrefs().isSocialLogin().get());

            // Known now: signing in (here through Twitter, same id) logs in without registering
            chooser = start(LoginChooserActivity_.class, null);
            // The same id through Twitter is now known, so the click goes straight to the main
            // screen.
            main = click(chooser, R.id.loginchooser_twitterbutton);
            assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
            assertEquals("frida@example.com", chooser.getPrefs().email().get());
            assertTrue(chooser.getPrefs().isSocialLogin().get());

            // Registering the same account again is refused
            register = start(RegisterActivity_.class, next);
            TestSupport.waitForToast(R.string.social_login_impossible);
            assertTrue(register.isFinishing());

            // An account without a name signs up under its id
            String nameless = TestSupport.unique("tw");
            System.setProperty("stubs.twitter.id", nameless);
            // Without a name for the account, the display name falls back to its id.
            System.clearProperty("stubs.twitter.name");
            register = start(RegisterActivity_.class, click(start(LoginChooserActivity_.class, null), R.id.loginchooser_twitterbutton));
            assertEquals(MainActivity_.class.getName(), TestSupport.waitForStartedActivity(register).getComponent().getClassName());
            assertEquals(nameless, register.getPrefs().displayname().get());
        } finally {
            System.setProperties(saved);
        }
    }
}
