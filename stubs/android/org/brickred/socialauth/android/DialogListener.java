/*
 * Stand-in for SocialAuth for Android's DialogListener, for tests and local runs: how
 * SocialAuthAdapter.authorize reports its result.
 */
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {

    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
