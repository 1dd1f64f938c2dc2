/*
 * Stand-in for the Facebook SDK 3 FacebookDialog, for tests and local runs: a share dialog built
 * with ShareDialogBuilder. present() shows no UI and uses no network: it writes the shared link to
 * the log (tag "ShareStandIn", "facebook share: <link>") and returns a PendingCall that is already
 * done.
 */
package com.facebook.widget;

import android.app.Activity;
import android.util.Log;

public class FacebookDialog {

    static final String LOG_TAG = "ShareStandIn";

    private final String link;

    private FacebookDialog(String link) {
        this.link = link;
    }

    public PendingCall present() {
        Log.i(LOG_TAG, "facebook share: " + link);
        return new PendingCall();
    }

    /** A presented dialog, for UiLifecycleHelper.trackPendingDialogCall. */
    public static class PendingCall {

        PendingCall() {
        }
    }

    public static class ShareDialogBuilder {

        private String link;

        /**
         * A null activity is accepted here; the SDK builder rejects it.
         */
        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(link);
        }
    }
}
