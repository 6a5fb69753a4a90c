/*
 * Holds four String values for one personal entry, with accessors to read and replace each; no
 * checks or conversions are applied.
 */
package com.melvonex.a15minuterecipes;

public final class ItemHomePersonal {
    private String pimgurl;
    private String pduration;
    private String pid;
    private String ptitle;


    /**
     * Parameter order is pimgurl, pid, ptitle, pduration, which differs from the field order
     * above, so pduration must be passed last even though it is declared second.
     */
    public ItemHomePersonal(String pimgurl, String pid, String ptitle, String pduration) {
        this.pimgurl = pimgurl;
        this.pid = pid;
        this.ptitle = ptitle;
        this.pduration = pduration;

    }

    public final String getPduration() {
        return pduration;
    }

    public final void setPduration(String pduration) {
        this.pduration = pduration;
    }

    public final String getPid() {
        return pid;
    }

    public final void setPid(String pid) {
        this.pid = pid;
    }

    public final String getPimgurl() {
        return pimgurl;
    }

    public final void setPimgurl(String pimgurl) {
        this.pimgurl = pimgurl;
    }

    public final String getPtitle() {
        return ptitle;
    }

    public final void setPtitle(String ptitle) {
        this.ptitle = ptitle;
    }
}
