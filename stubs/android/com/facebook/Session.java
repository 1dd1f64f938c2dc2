/*
 * Stand-in for the Facebook SDK 3 Session, for tests and local runs: only the StatusCallback type
 * that UiLifecycleHelper takes. The stand-in never opens a session, so the callback is not called.
 */
package com.facebook;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }
}
