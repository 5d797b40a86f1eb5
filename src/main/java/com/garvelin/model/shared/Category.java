/*
 * Gson model of one category: its id, title, the image URLs for its selected and unselected look,
 * and its selected flag. CategoryList wraps the category list that the JSON holds under "items".
 */
package com.garvelin.model.shared;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A blogger category of the celeb list. Its selected state starts from the server and is then
 * toggled by the user.
 */
public class Category {

    @Expose
    private String id;
    @Expose
    private String title;
    @Expose
    @SerializedName("image_selected_url")
    private String imageSelectedUrl;
    @Expose
    @SerializedName("image_unselected_url")
    private String imageUnselectedUrl;
    /**
     * Starts as the server sent it; setSelected changes only this in-memory copy.
     */
    @Expose
    private boolean selected;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageSelectedUrl() {
        return imageSelectedUrl;
    }

    public String getImageUnselectedUrl() {
        return imageUnselectedUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Non-static, so each CategoryList instance is tied to an enclosing Category instance.
     */
    public class CategoryList {
        @SerializedName("items")
        @Expose
        private ArrayList<Category> categories = new ArrayList<Category>();

        public ArrayList<Category> getCategories() {
            return categories;
        }
    }
}
