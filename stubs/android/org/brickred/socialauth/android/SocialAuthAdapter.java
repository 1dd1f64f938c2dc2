/*
 * Stand-in for SocialAuth for Android's SocialAuthAdapter, for tests and local runs: no UI, no
 * network. authorize signs in as the account the run names in the system properties
 * stubs.<provider>.id, .name and .email (Twitter: stubs.twitter.id, stubs.twitter.name,
 * stubs.twitter.email) and reports DialogListener.onComplete, or onError when no id is named.
 * updateStatus, after a successful authorize, writes the shared text to the log (tag
 * "ShareStandIn", "twitter share: <text>") and reports onExecute("twitter", 200); before one it
 * reports onError. Results are posted to the main thread, as a sign-in dialog returning would
 * deliver them.
 */
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.brickred.socialauth.Profile;

import java.util.Locale;

public class SocialAuthAdapter {

    static final String LOG_TAG = "ShareStandIn";

    public enum Provider {
        TWITTER;

        private String callbackUri;

        public void setCallBackUri(String uri) {
            this.callbackUri = uri;
        }

        /** "twitter" for TWITTER: the provider's name in results and in system property names. */
        String providerName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final DialogListener dialogListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Provider authorizedProvider;
    private Profile profile;

    public SocialAuthAdapter(DialogListener listener) {
        this.dialogListener = listener;
    }

    /** Signs in with provider as the account named in system properties (see above). */
    public void authorize(Context context, final Provider provider) {
        final String prefix = "stubs." + provider.providerName() + ".";
        String id = System.getProperty(prefix + "id");
        final Profile named = id == null || id.trim().isEmpty() ? null
                : new Profile(id, System.getProperty(prefix + "name"), System.getProperty(prefix + "email"));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (named == null) {
                    authorizedProvider = null;
                    profile = null;
                    if (dialogListener != null) {
                        dialogListener.onError(new SocialAuthError(
                                "no " + provider.providerName() + " account named (system property " + prefix + "id)",
                                null));
                    }
                    return;
                }
                authorizedProvider = provider;
                profile = named;
                if (dialogListener != null) {
                    Bundle values = new Bundle();
                    values.putString("provider", provider.providerName());
                    dialogListener.onComplete(values);
                }
            }
        });
    }

    /** The signed-in account, or null before a successful authorize. */
    public Profile getUserProfile() {
        return profile;
    }

    /** Shares message with the signed-in provider (see above); shareAll is not used. */
    public void updateStatus(final String message, final SocialAuthListener<Integer> listener, boolean shareAll) {
        final Provider provider = authorizedProvider;
        if (provider != null) {
            Log.i(LOG_TAG, provider.providerName() + " share: " + message);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (provider == null) {
                    listener.onError(new SocialAuthError("not authorized: call authorize first", null));
                } else {
                    listener.onExecute(provider.providerName(), 200);
                }
            }
        });
    }
}
