package se.norsaria.mittinaturen.objects.requestobjects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of a message to the app's contact address.
 */
public class ContactRequest {

    /**
     * The annotations are on the private fields, so Jackson writes them without getters.
     */
    @JsonProperty("name")
    private String name;
    @JsonProperty("email")
    private String email;
    @JsonProperty("message")
    private String message;

    public ContactRequest(String name, String email, String message) {
        this.name = name;
        this.email = email;
        this.message = message;
    }

    /**
     * True when the name, e-mail and message are all filled in.
     */
    @JsonIgnore
    public boolean isValid() {
        return !isBlank(name) && !isBlank(email) && !isBlank(message);
    }

    private static boolean isBlank(String s) {
        // Whitespace-only text counts as blank.
        return s == null || s.trim().isEmpty();
    }

}
