/*
 * Mutable holder for one entry's image URL, identifier and title strings, with no validation, so
 * null or empty values are stored as given.
 */
package com.melvonex.a15minuterecipes;

public final class ItemHomeData {
    private String title, imgurl, titleid;

    /**
     * The argument order is image URL, identifier, title; all are String, so a swapped call still
     * compiles.
     */
    public ItemHomeData(String imgurl, String titleid, String title) {
        this.imgurl = imgurl;
        this.titleid = titleid;
        this.title = title;
    }

    public final String getImgurl() {
        return imgurl;
    }

    public final String getTitle() {
        return title;
    }

    public final String getTitleid() {
        return titleid;
    }

    public final void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setTitleid(String titleid) {
        this.titleid = titleid;
    }

}
