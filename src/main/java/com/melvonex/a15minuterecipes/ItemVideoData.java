/*
 * Holds six String values for one video entry, storyurl, storyimgurl, storytitle, storydesc,
 * auther and autherimg, with a getter and setter for each and no validation.
 */
package com.melvonex.a15minuterecipes;

/**
 * Its fields and constructor order match ItemHomeVideoFeed exactly, yet neither type extends or
 * converts to the other, so code written for one cannot take the other without copying values
 * across.
 */
public final class ItemVideoData {
    private String storyurl;
    private String storyimgurl;
    private String storytitle;
    private String storydesc;
    private String auther;
    private String autherimg;


    /**
     * Parameters map to fields by position, so with six Strings in a row a swapped pair, such as
     * storytitle and storydesc, compiles silently.
     */
    public ItemVideoData(String storyurl,String storyimgurl,
                         String storytitle, String storydesc, String auther, String autherimg) {
        this.storyurl = storyurl;
        this.storyimgurl = storyimgurl;
        this.storytitle = storytitle;
        this.storydesc = storydesc;
        this.auther = auther;
        this.autherimg = autherimg;
    }


    public final String getStoryurl() {
        return storyurl;
    }

    public final void setStoryurl(String storyurl) {
        this.storyurl = storyurl;
    }

    public final String getStoryimgurl() {
        return storyimgurl;
    }

    public final void setStoryimgurl(String storyimgurl) {
        this.storyimgurl = storyimgurl;
    }

    public final String getStorytitle() {
        return storytitle;
    }

    public final void setStorytitle(String storytitle) {
        this.storytitle = storytitle;
    }

    public final String getStorydesc() {
        return storydesc;
    }

    public final void setStorydesc(String storydesc) {
        this.storydesc = storydesc;
    }

    public final String getAuther() {
        return auther;
    }

    public final void setAuther(String auther) {
        this.auther = auther;
    }

    public final String getAutherimg() {
        return autherimg;
    }

    public final void setAutherimg(String autherimg) {
        this.autherimg = autherimg;
    }


}
