/*
 * Mutable pair of an image URL and a username, each replaceable through its setter and stored
 * without validation, so null is kept as given.
 */
package com.melvonex.a15minuterecipes;

public final class ItemPhotoData {
    private String imgurl, username;

    public ItemPhotoData(String imgurl, String username) {
        this.imgurl = imgurl;
        this.username = username;
    }

    public final String getImgurl() {
        return imgurl;
    }

    public final String getUsername() {
        return username;
    }

    public final void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

}
