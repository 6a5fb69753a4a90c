/*
 * Wraps one search String, set through the constructor and readable or replaceable afterwards;
 * null is stored unchanged.
 */
package com.melvonex.a15minuterecipes;

public final class ItemSearchSuggestionData {
    private String search;


    public final String getSearch() {
        return search;
    }

    public final void setSearch(String search) {
        this.search = search;
    }

    public ItemSearchSuggestionData(String search) {
        this.search = search;
    }

}
