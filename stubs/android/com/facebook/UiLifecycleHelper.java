/*
 * Stand-in for the Facebook SDK 3 UiLifecycleHelper, for tests and local runs: follows the host's
 * lifecycle calls and keeps the last tracked dialog call until destroyed. The stand-in's dialogs
 * complete at once (see FacebookDialog), so there is nothing to resume or deliver.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    private FacebookDialog.PendingCall pendingCall;

    /**
     * Both arguments are ignored here; the SDK's helper passes session changes to callback.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onDestroy() {
        pendingCall = null;
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        this.pendingCall = pendingCall;
    }
}
