/*
 * Stand-in for SimpleFacebook, for tests and local runs: no UI, no network. Sign-in succeeds with
 * the account the run names in the system properties stubs.facebook.id, stubs.facebook.name and
 * stubs.facebook.email, and fails (onFail) when stubs.facebook.id is not set. Results are posted to
 * the main thread, as a sign-in dialog returning would deliver them.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sromku.simple.fb.entities.Profile;

public class SimpleFacebook {

    static final String PROPERTY_ID = "stubs.facebook.id";
    static final String PROPERTY_NAME = "stubs.facebook.name";
    static final String PROPERTY_EMAIL = "stubs.facebook.email";

    public interface OnLoginListener {
        void onLogin();

        void onNotAcceptingPermissions();

        void onThinking();

        void onException(Throwable throwable);

        void onFail(String reason);
    }

    public interface OnProfileRequestListener {
        void onComplete(Profile profile);

        void onThinking();

        void onException(Throwable throwable);

        void onFail(String reason);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SimpleFacebook() {
    }

    /** A SimpleFacebook for the given activity (the stand-in keeps no state between instances). */
    public static SimpleFacebook getInstance(Activity activity) {
        return new SimpleFacebook();
    }

    /** Signs in as the named account (onLogin), or onFail when no account is named. */
    public void login(final OnLoginListener listener) {
        final String id = namedId();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (id == null) {
                    listener.onFail("no Facebook account named (system property " + PROPERTY_ID + ")");
                } else {
                    listener.onLogin();
                }
            }
        });
    }

    /** Delivers the named account's profile (onComplete), or onFail when no account is named. */
    public void getProfile(final OnProfileRequestListener listener) {
        final String id = namedId();
        final Profile profile = id == null ? null
                : new Profile(id, System.getProperty(PROPERTY_NAME), System.getProperty(PROPERTY_EMAIL));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (profile == null) {
                    listener.onFail("no Facebook account named (system property " + PROPERTY_ID + ")");
                } else {
                    listener.onComplete(profile);
                }
            }
        });
    }

    /** Nothing to do: the stand-in starts no sign-in activity. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    private static String namedId() {
        String id = System.getProperty(PROPERTY_ID);
        return id == null || id.trim().isEmpty() ? null : id;
    }
}
