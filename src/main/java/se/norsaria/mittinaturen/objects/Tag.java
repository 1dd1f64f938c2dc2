/*
 * Maps a tag between JSON and a cached OrmLite table row holding its keyword and tagging count;
 * unknown JSON fields are ignored.
 */
package se.norsaria.mittinaturen.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

/**
 * Database object that is used to cache tags.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag {

    /**
     * As the primary key, storing the same keyword again targets one row.
     */
    @DatabaseField(id = true)
    private String keyword;

    @DatabaseField
    private int taggings;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getTaggings() {
        return taggings;
    }

    public void setTaggings(int taggings) {
        this.taggings = taggings;
    }

}
