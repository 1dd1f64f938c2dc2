/*
 * Stand-in for SocialAuth's Profile, for tests and local runs: the signed-in account's id, full
 * name and email, as the stand-in SocialAuthAdapter reads them from system properties.
 */
package org.brickred.socialauth;

public class Profile {

    private final String validatedId;
    private final String fullName;
    private final String email;

    /** Made by the stand-in SocialAuthAdapter; the app does not call it. */
    public Profile(String validatedId, String fullName, String email) {
        this.validatedId = validatedId;
        this.fullName = fullName;
        this.email = email;
    }

    public String getValidatedId() {
        return validatedId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }
}
