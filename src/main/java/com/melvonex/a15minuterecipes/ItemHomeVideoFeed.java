/*
 * Holds six String values for one video feed entry, from storyurl and storyimgurl to auther and
 * autherimg. The constructor sets them and the setters can change them without validation.
 */
package com.melvonex.a15minuterecipes;

/**
 * ItemVideoData declares the same six fields in the same constructor order, but the two are
 * separate types, so moving an entry from one to the other means copying each value through its
 * getters.
 */
public final class ItemHomeVideoFeed {
    private String storyurl;
    private String storyimgurl;
    private String storytitle;
    private String storydesc;
    private String auther;
    private String autherimg;


    /**
     * Values are stored exactly as passed, null included, in declaration order.
     */
    public ItemHomeVideoFeed(String storyurl,String storyimgurl,
                             String storytitle, String storydesc,String auther, String autherimg) {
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
