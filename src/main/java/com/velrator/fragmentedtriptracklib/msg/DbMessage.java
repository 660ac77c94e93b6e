/*
 * Holds one message record whose five fields Gson serializes through @Expose. The text is either
 * shown literally or, when isPredefined is true, treated as the name of a string resource that
 * getMessage resolves at read time in the caller's Context. Usage is a counter that incrementUsage
 * raises by one.
 */
package com.velrator.fragmentedtriptracklib.msg;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class DbMessage {

    @Expose
    private int id;
    @Expose
    private boolean isPredefined;
    @Expose
    private String text;
    @Expose
    private int order;
    @Expose
    private int usage;

    /**
     * Leaves id at 0; it is only assigned later through setId.
     */
    public DbMessage(boolean isPredefined, String text, int order, int usage) {
        this.isPredefined = isPredefined;
        this.text = text;
        this.order = order;
        this.usage = usage;
    }

    /**
     * No-argument constructor leaves every field at its default: id 0, false, null text, 0 order
     * and 0 usage.
     */
    public DbMessage() {

    }

    /**
     * For predefined messages, text is looked up by name among the app's string resources, so text
     * "greeting" returns the value of R.string.greeting. An unknown name yields identifier 0, and
     * getString then throws Resources.NotFoundException.
     */
    public String getMessage(Context c) {
        return isPredefined
                ? c.getString(c.getResources().getIdentifier(this.text, "string", c.getPackageName()))
                : text;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isPredefined() {
        return isPredefined;
    }

    public void setPredefined(boolean predefined) {
        isPredefined = predefined;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public void incrementUsage() {
        usage++;
    }
}
