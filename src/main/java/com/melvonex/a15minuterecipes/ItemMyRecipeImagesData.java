/*
 * Holds four String values for one recipe image entry, tying an imageurl and its imagestatus to a
 * recipeid, with accessors to read or replace each.
 */
package com.melvonex.a15minuterecipes;

public final class ItemMyRecipeImagesData {
    private String id;
    private String recipeid;
    private String imageurl;
    /**
     * imagestatus is free text, so checks against it depend on the exact string supplied; nothing
     * here limits it to a fixed set of values.
     */
    private String imagestatus;


    public ItemMyRecipeImagesData(String id, String recipeid, String imageurl, String imagestatus) {
        this.id = id;
        this.recipeid = recipeid;
        this.imageurl = imageurl;
        this.imagestatus = imagestatus;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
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

    public final String getImagestatus() {
        return imagestatus;
    }

    public final void setImagestatus(String imagestatus) {
        this.imagestatus = imagestatus;
    }


}
