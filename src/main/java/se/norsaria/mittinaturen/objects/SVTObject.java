/*
 * Mirrors one media object from the API's JSON. Each setter is bound to a snake_case key, and
 * unknown keys are ignored. The created string becomes a Date through ApiDates. The place stays as
 * a "lat,lng" string, and media addresses sit in the templates map. numberOfLikes is stored as
 * sent, apart from the likes list.
 */
package se.norsaria.mittinaturen.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An uploaded image or movie with its media addresses, place, likes and comments.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SVTObject {

    private int objectId;
    private String title;
    private String description;
    private String type;
    /**
     * Starts empty, so an object whose JSON has no templates, comments or likes key still returns
     * a non-null map or list.
     */
    private Map<String, String> templates = new HashMap<String, String>();
    /**
     * Kept as sent; callers split it into latitude and longitude themselves.
     */
    private String latlng;
    private String latlngFriendlyName;
    private User createdBy;
    private Date created;
    /**
     * Set from the JSON, not worked out from the likes list.
     */
    private boolean liked;
    private int numberOfLikes;
    /**
     * Only an explicit JSON null would replace these lists with null.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    private List<Like> likes = new ArrayList<Like>();

    public int getObjectId() {
        return objectId;
    }

    @JsonProperty("object_id")
    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public String getTitle() {
        return title;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * "image" or "movie".
     */
    public String getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    /**
     * The addresses of the thumbnail, preview and fullsize media.
     */
    public Map<String, String> getTemplates() {
        return templates;
    }

    @JsonProperty("templates")
    public void setTemplates(Map<String, String> templates) {
        this.templates = templates;
    }

    /**
     * The place as "lat,lng"; "0,0" when none was given.
     */
    public String getLatlng() {
        return latlng;
    }

    @JsonProperty("latlng")
    public void setLatlng(String latlng) {
        this.latlng = latlng;
    }

    public String getLatlngFriendlyName() {
        return latlngFriendlyName;
    }

    @JsonProperty("latlng_friendly_name")
    public void setLatlngFriendlyName(String latlngFriendlyName) {
        this.latlngFriendlyName = latlngFriendlyName;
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

    @JsonProperty("created")
    public void setCreated(String created) {
        // An unparseable date leaves the previous value, null on a fresh object.
        this.created = ApiDates.parse(created, this.created);
    }

    /**
     * Whether the caller likes it.
     */
    public boolean isLiked() {
        return liked;
    }

    @JsonProperty("liked")
    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getNumberOfLikes() {
        return numberOfLikes;
    }

    @JsonProperty("number_of_likes")
    public void setNumberOfLikes(int numberOfLikes) {
        // May differ from likes.size(), since both are taken from the JSON separately.
        this.numberOfLikes = numberOfLikes;
    }

    public List<Comment> getComments() {
        return comments;
    }

    @JsonProperty("comments")
    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public List<Like> getLikes() {
        return likes;
    }

    @JsonProperty("likes")
    public void setLikes(List<Like> likes) {
        this.likes = likes;
    }

}
