/*
 * Holds one functionality record bound by Jackson from JSON: creator and updater ids, an int
 * deleted value, a name, and created and updated timestamps. Unknown JSON properties are ignored,
 * and each setter is tied to a snake_case key. The timestamp setters take strings and parse them,
 * so JSON supplies text while the getters return Date.
 */
package se.norsaria.mittinaturen.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Functionality {

    private long id;
    private long createdBy;
    private long updatedBy;
    private int deleted;
    private String name;
    private Date created;
    private Date updated;

    public long getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(long id) {
        this.id = id;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    @JsonProperty("created_by")
    public void setCreatedBy(long createdBy) {
        this.createdBy = createdBy;
    }

    public long getUpdatedBy() {
        return updatedBy;
    }

    @JsonProperty("updated_by")
    public void setUpdatedBy(long updatedBy) {
        this.updatedBy = updatedBy;
    }

    public int getDeleted() {
        return deleted;
    }

    @JsonProperty("deleted")
    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    public Date getCreated() {
        return created;
    }

    /**
     * A null string leaves created as it was. Text not matching yyyy-MM-dd HH:mm:ss is logged and
     * also leaves it unchanged, so a new object keeps a null created.
     */
    @JsonProperty("created")
    public void setCreated(String created) {
        if (created != null) {
            // Built per call because a SimpleDateFormat holds parse state and cannot be shared
            // across threads without locking; it parses in the device's default time zone.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                this.created = df.parse(created);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public Date getUpdated() {
        return updated;
    }

    @JsonProperty("updated")
    public void setUpdated(String updated) {
        // Follows the same rules as setCreated: null or unparseable text keeps the previous value.
        if (updated != null) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                this.updated = df.parse(updated);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

}
