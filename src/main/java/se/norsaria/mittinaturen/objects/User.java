/*
 * Holds one user's account and profile data as read from JSON, with unknown keys ignored. Each
 * setter maps one key of the same name. The class is Serializable, so a User can be put in a
 * Bundle or intent.
 */
package se.norsaria.mittinaturen.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A user of the service; Serializable, since it travels in intent extras.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {

    /**
     * A fixed id, so a serialized User stays readable as long as the field layout is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String username;
    private String displayname;
    private String email;
    private String phone;
    /**
     * Avatar address; its cached image is evicted when a new avatar is sent.
     */
    private String profile;

    public String getUsername() {
        return username;
    }

    @JsonProperty("username")
    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayname() {
        return displayname;
    }

    @JsonProperty("displayname")
    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getEmail() {
        return email;
    }

    @JsonProperty("email")
    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    @JsonProperty("phone")
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * The address of the user's avatar image.
     */
    public String getProfile() {
        return profile;
    }

    @JsonProperty("profile")
    public void setProfile(String profile) {
        // Stored as given; no check that it is a valid address.
        this.profile = profile;
    }

}
