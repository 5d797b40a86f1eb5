/*
 * Holds per-university display settings read from JSON by Gson: colors, icon sizes, a splash value
 * and about, contact, event and management text. There are no setters, so Gson fills every field
 * during deserialization, and each getter returns the stored string unchanged, or null if its key
 * was absent.
 */
package com.garvelin.model.cug;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class University {

    @Expose
    @SerializedName("error_color")
    private String Error_color;

    @Expose
    private String about;

    @Expose
    private String contact;

    @Expose
    private String event;

    @Expose
    private String management;

    @Expose
    @SerializedName("univ_shortname")
    private String shot_name_uni;

    @Expose
    @SerializedName("enterprise_name")
    private String university_name;

    @Expose
    private String TabColor;

    @Expose
    private String ActionBarColor;

    @Expose
    private String actionbar_logo_size;

    @Expose
    private String mike_down_size;

    @Expose
    private String mike_up_size;

    @Expose
    private String pencil_size;

    @Expose
    private String splash;


    /**
     * Returns the value read into actionbar_logo_size as an unparsed string.
     */
    public String getActionBarLogo_size() {
        return actionbar_logo_size;
    }

    public String getMike_down_size() {
        return mike_down_size;
    }

    public String getMike_up_size() {
        return mike_up_size;
    }

    public String getPencil_size() {
        return pencil_size;
    }

    public String getAbout() {
        return about;
    }

    public String getContact() {
        return contact;
    }

    public String getEvent() {
        return event;
    }

    public String getManagement() {
        return management;
    }

    public String getShot_name_uni() {
        return shot_name_uni;
    }

    public String getError_color() {
        return Error_color;
    }

    public String getUniversity_name() {
        return university_name;
    }

    public String getTabColor() {return TabColor;}

    public  String getActionBarColor(){return  ActionBarColor; }

    public String getSplash(){return splash;}
}
