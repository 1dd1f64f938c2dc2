package se.norsaria.mittinaturen.objects.requestobjects;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of a new comment on an object.
 */
public class ObjectCommentRequest {

    /**
     * Jackson reads and writes this private field under the key "comment".
     */
    @JsonProperty("comment")
    private String comment;

    public ObjectCommentRequest(String comment) {
        this.comment = comment;
    }

}
