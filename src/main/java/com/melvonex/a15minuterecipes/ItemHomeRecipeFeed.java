/*
 * Mutable holder for one feed entry of five strings: an identifier, a name, a username, a user
 * photo value and an image URL. Each value is stored exactly as passed, including null, and can be
 * replaced later through its setter.
 */
package com.melvonex.a15minuterecipes;

public final class ItemHomeRecipeFeed {
    private String name, username, userphoto, imageurl, id;

    /**
     * The identifier comes first and the two image strings are not adjacent; since all five
     * parameters are String, the compiler cannot catch arguments given in the wrong order.
     */
    public ItemHomeRecipeFeed(String id, String name, String username, String userphoto, String imageurl) {
        this.id = id;
        this.name = name;
        this.username = username;
        this.userphoto = userphoto;
        this.imageurl = imageurl;
    }

    public final String getId() {
        return id;
    }

    public final String getImageurl() {
        return imageurl;
    }

    public final String getName() {
        return name;
    }

    public final String getUsername() {
        return username;
    }

    public final String getUserphoto() {
        return userphoto;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final void setUserphoto(String userphoto) {
        this.userphoto = userphoto;
    }

}
