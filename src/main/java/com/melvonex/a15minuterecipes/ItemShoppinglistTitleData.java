/*
 * Pairs a String id with a recipename String, both set in the constructor and replaceable through
 * setters. Neither is checked, so null or empty values pass through unchanged.
 */
package com.melvonex.a15minuterecipes;

public final class ItemShoppinglistTitleData {
    private String id;
    private String recipename;


    public ItemShoppinglistTitleData(String id, String recipename) {
        this.id = id;
        this.recipename = recipename;
    }
    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getRecipename() {
        return recipename;
    }

    public final void setRecipename(String recipename) {
        this.recipename = recipename;
    }


}
