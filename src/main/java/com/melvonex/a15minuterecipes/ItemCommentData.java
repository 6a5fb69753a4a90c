/*
 * Holds one comment record as seven String values, set through the constructor and read or
 * replaced later through getters and setters. Nothing is checked, trimmed or parsed, so null or
 * empty input is stored and returned exactly as given.
 */
package com.melvonex.a15minuterecipes;

public final class ItemCommentData {
    private String id;
    private String recipeid;
    private String msg;
    private String photourl;
    private String name;
    private String email;
    /**
     * approvestatus is kept as text rather than a flag, so any check on it is a string comparison
     * that depends on the exact spelling supplied.
     */
    private String approvestatus;


    /**
     * Arguments are assigned by position in declaration order, so swapping two of the String
     * parameters at a call compiles but stores values in the wrong fields.
     */
    public ItemCommentData(String id, String recipeid, String msg, String photourl, String name, String email, String approvestatus) {
        this.id = id;
        this.recipeid = recipeid;
        this.msg = msg;
        this.photourl = photourl;
        this.name = name;
        this.email = email;
        this.approvestatus = approvestatus;
    }

    public final String getApprovestatus() {
        return approvestatus;
    }

    public final void setApprovestatus(String approvestatus) {
        this.approvestatus = approvestatus;
    }

    public final String getPhotourl() {
        return photourl;
    }

    public final void setPhotourl(String photourl) {
        this.photourl = photourl;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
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

    public final String getMsg() {
        return msg;
    }

    public final void setMsg(String msg) {
        this.msg = msg;
    }


}
