/*
 * Stand-in for SimpleFacebook's Profile entity, for tests and local runs: the signed-in account's
 * id, name and email, as the stand-in SimpleFacebook reads them from system properties.
 */
package com.sromku.simple.fb.entities;

public class Profile {

    private final String id;
    private final String name;
    private final String email;

    /** Made by the stand-in SimpleFacebook; the app does not call it. */
    public Profile(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
