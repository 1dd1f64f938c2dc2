/*
 * Stand-in for the Facebook SDK 3 SessionState, for tests and local runs: only the type, as a
 * parameter of Session.StatusCallback.call. The stand-in never reports a session state.
 */
package com.facebook;

/**
 * No constants in this stub, unlike the SDK's SessionState.
 */
public enum SessionState {
}
