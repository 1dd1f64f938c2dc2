/*
 * Holds one like as read from JSON: who gave it and when. Unknown keys are ignored.
 */
package se.norsaria.mittinaturen.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A like on an object; user is null for an anonymous like.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Like {

    private User user;
    private Date created;

    public User getUser() {
        return user;
    }

    @JsonProperty("user")
    public void setUser(User user) {
        this.user = user;
    }

    public Date getCreated() {
        return created;
    }

    @JsonProperty("created")
    public void setCreated(String created) {
        // An unparseable or missing date keeps the earlier value, null on a fresh object.
        this.created = ApiDates.parse(created, this.created);
    }

}
