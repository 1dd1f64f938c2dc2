/*
 * Stand-in for SocialAuth for Android's SocialAuthListener, for tests and local runs: how
 * SocialAuthAdapter.updateStatus reports its result.
 */
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {

    void onExecute(String providerName, T t);

    void onError(SocialAuthError e);
}
