/*
 * Stand-in for SocialAuth for Android's SocialAuthError, for tests and local runs: the error that
 * the stand-in SocialAuthAdapter reports to its listeners.
 */
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {

    private static final long serialVersionUID = 1L;

    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
