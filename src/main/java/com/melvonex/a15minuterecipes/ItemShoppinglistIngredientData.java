/*
 * Pairs an int sid with an ingredient String. sid is a primitive, so it always holds a number and
 * can never be null, while ingredient may be null.
 */
package com.melvonex.a15minuterecipes;

public final class ItemShoppinglistIngredientData {
    private int sid;
    private String ingredient;


    public ItemShoppinglistIngredientData(int sid, String ingredient) {
        this.sid = sid;
        this.ingredient = ingredient;
    }

    public final int getSid() {
        return sid;
    }

    public final void setSid(int sid) {
        this.sid = sid;
    }

    public final String getIngredient() {
        return ingredient;
    }

    public final void setIngredient(String ingredient) {
        this.ingredient = ingredient;
    }



}
