package se.norsaria.mittinaturen.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A comment on an object; created_by is null for an anonymous comment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment {

    private String comment;
    private User createdBy;
    /**
     * Arrives as a string through setCreated. Null until a parseable value is set.
     */
    private Date created;

    public String getComment() {
        return comment;
    }

    @JsonProperty("comment")
    public void setComment(String comment) {
        this.comment = comment;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    @JsonProperty("created_by")
    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreated() {
        return created;
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss"; unparseable input leaves the previous value.
     */
    @JsonProperty("created")
    public void setCreated(String created) {
        this.created = ApiDates.parse(created, this.created);
    }

}
