/*
 * Holds four String values for one photo feed entry: a recipeid, an imageurl, a username and a
 * userphoto, each readable and replaceable through accessors.
 */
package com.melvonex.a15minuterecipes;

public final class ItemHomePhotoFeed {
    private String recipeid;
    private String imageurl;
    private String username;
    private String userphoto;


    /**
     * Arguments are stored as given, null included, in declaration order; since all four are
     * Strings, passing imageurl and userphoto in swapped positions compiles without error.
     */
    public ItemHomePhotoFeed(String recipeid,String imageurl,
                   String username, String userphoto) {
        this.recipeid = recipeid;
        this.imageurl = imageurl;
        this.username = username;
        this.userphoto = userphoto;
    }


    public final String getRecipeid() {
        return recipeid;
    }

    public final void setRecipeid(String recipeid) {
        this.recipeid = recipeid;
    }

    public final String getImageurl() {
        return imageurl;
    }

    public final void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public final String getUsername() {
        return username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final String getUserphoto() {
        return userphoto;
    }

    public final void setUserphoto(String userphoto) {
        this.userphoto = userphoto;
    }



}
