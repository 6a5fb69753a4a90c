/*
 * Holds three String values, ing, langing and imgurl, set by the constructor and exposed through
 * getters and setters with no checks.
 */
package com.melvonex.a15minuterecipes;

public final class ItemKitchenStoreData {
    private String ing;
    private String langing;
    private String imgurl;


    /**
     * All three parameters are Strings, so passing ing and langing in swapped positions compiles
     * but mixes up the two fields.
     */
    public ItemKitchenStoreData(String ing, String langing, String imgurl) {
        this.ing = ing;
        this.langing = langing;
        this.imgurl = imgurl;
    }

    public final String getIng() {
        return ing;
    }

    public final void setIng(String ing) {
        this.ing = ing;
    }

    public final String getLanging() {
        return langing;
    }

    public final void setLanging(String langing) {
        this.langing = langing;
    }

    public final String getImgurl() {
        return imgurl;
    }

    public final void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

}
