/*
 * Holds one recipe as an int id plus eight String values, from name and imageurl to ingrediants,
 * directions, servings, calory and nutfacts, all set together by the nine-argument constructor.
 * Every field also has a setter, so an instance can change after creation, and no value is checked
 * or parsed on the way in or out.
 */
package com.melvonex.a15minuterecipes;

public final class RecipeData {
    /**
     * id is an int here, while duration, servings and calory stay as text. Numeric use of those
     * three needs parsing, and a value such as "2-3" would fail at that step rather than here.
     */
    private int id;
    private String name;
    private String imageurl;
    private String duration;

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getImageurl() {
        return imageurl;
    }

    public final void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public final String getDuration() {
        return duration;
    }

    public final void setDuration(String duration) {
        this.duration = duration;
    }

    public final String getIngrediants() {
        return ingrediants;
    }

    public final void setIngrediants(String ingrediants) {
        this.ingrediants = ingrediants;
    }

    public final String getDirections() {
        return directions;
    }

    public final void setDirections(String directions) {
        this.directions = directions;
    }

    public final String getServings() {
        return servings;
    }

    public final void setServings(String servings) {
        this.servings = servings;
    }

    public final String getCalory() {
        return calory;
    }

    public final void setCalory(String calory) {
        this.calory = calory;
    }

    public final String getNutfacts() {
        return nutfacts;
    }

    public final void setNutfacts(String nutfacts) {
        this.nutfacts = nutfacts;
    }

    /**
     * These fields are declared after the accessors that use them, which Java allows because
     * method bodies can refer to instance fields declared anywhere in the class.
     */
    private String ingrediants;
    private String directions;
    private String servings;
    private String calory;
    private String nutfacts;

    public RecipeData(int id, String name, String imageurl, String duration, String ingrediants,
               String directions, String servings, String calory, String nutfacts) {
        this.id = id;
        this.name = name;
        this.imageurl = imageurl;
        this.duration = duration;
        this.ingrediants = ingrediants;
        this.directions = directions;
        this.servings = servings;
        this.calory = calory;
        this.nutfacts = nutfacts;
    }

}
