/*
 * Carries the six String values behind one grid entry. The constructor sets them and the setters
 * can change them afterwards, with no validation or conversion.
 */
package com.melvonex.a15minuterecipes;

public final class ItemGridData {
    private String id;
    private String imgurl;
    private String recipename;
    /**
     * duration, calories and favcount are stored as text, so a caller that sorts or adds them must
     * parse them first. Non-numeric or null values would fail at that point, not here.
     */
    private String duration;
    private String calories;
    private String favcount;


    /**
     * All six parameters are Strings, so the compiler cannot catch arguments given in the wrong
     * order.
     */
    public ItemGridData(String id, String imgurl, String recipename, String duration, String calories, String favcount) {
        this.id = id;
        this.imgurl = imgurl;
        this.recipename = recipename;
        this.duration = duration;
        this.calories = calories;
        this.favcount = favcount;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getImgurl() {
        return imgurl;
    }

    public final void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public final String getRecipename() {
        return recipename;
    }

    public final void setRecipename(String recipename) {
        this.recipename = recipename;
    }

    public final String getDuration() {
        return duration;
    }

    public final void setDuration(String duration) {
        this.duration = duration;
    }

    public final String getCalories() {
        return calories;
    }

    public final void setCalories(String calories) {
        this.calories = calories;
    }

    public final String getFavcount() {
        return favcount;
    }

    public final void setFavcount(String favcount) {
        this.favcount = favcount;
    }

}
