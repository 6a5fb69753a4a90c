/*
 * Mutable holder for one grid entry's identifier, image URL and recipe name, stored as given
 * without checks.
 */
package com.melvonex.a15minuterecipes;

public final class ItemMyRecipesGridData {
    private String recipename, imgurl, id;

    /**
     * The order is id, image URL, name, unlike the field declaration order; every parameter is a
     * String, so misordered arguments still compile.
     */
    public ItemMyRecipesGridData(String id, String imgurl, String recipename) {
        this.id = id;
        this.imgurl = imgurl;
        this.recipename = recipename;
    }

    public final String getId() {
        return id;
    }

    public final String getImgurl() {
        return imgurl;
    }

    public final String getRecipename() {
        return recipename;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public final void setRecipename(String recipename) {
        this.recipename = recipename;
    }

}
