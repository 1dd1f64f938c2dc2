package se.norsaria.mittinaturen.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Something that happened to one of the user's objects. Action codes: 1 waiting, 2 approved,
 * 3 rejected, 4 liked, 5 commented; user is the one who acted, null when anonymous.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {

    private SVTObject object;
    /**
     * Codes as in the class comment. 0 when the field is missing.
     */
    private int action;
    private User user;
    private Date created;

    public SVTObject getObject() {
        return object;
    }

    @JsonProperty("object")
    public void setObject(SVTObject object) {
        this.object = object;
    }

    public int getAction() {
        return action;
    }

    @JsonProperty("action")
    public void setAction(int action) {
        this.action = action;
    }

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
        // Null or unparseable input keeps the earlier value, which is null on a new Event.
        this.created = ApiDates.parse(created, this.created);
    }

}
