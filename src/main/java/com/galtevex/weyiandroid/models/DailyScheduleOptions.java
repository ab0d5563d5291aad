/*
 * Mutable value object for one labelled schedule option: a category, a numeric code id with short
 * and long labels, a sort key, a language id and an availability flag. The constructor sets every
 * field. Each field has a plain getter and setter, with no validation, defaults or derived values.
 */
package com.galtevex.weyiandroid.models;

/**
 * DailyScheduleOptions
 *
 * Option items used to label the available calendar items displayed on the user's schedule.
 *
 */
public class DailyScheduleOptions {

    /**
     * Free text, with no check against a fixed set of categories.
     */
    private String category;
    private int codeId;
    private String codeShort;
    private String codeLong;
    /**
     * Held as a String, so a natural-order sort compares text: "10" sorts before "9".
     */
    private String sortOrder;
    private int systemLanguageId;
    /**
     * Exposed through isAvailable and setAvailable; the constructor has no default, so callers
     * must always pass it.
     */
    private boolean available;

    /**
     * Constructor
     */
    public DailyScheduleOptions(String category, int codeId, String codeShort, String codeLong,
                                String sortOrder, int systemLanguageId, boolean available){
        this.category = category;
        this.codeId = codeId;
        this.codeShort =  codeShort;
        this.codeLong = codeLong;
        this.sortOrder = sortOrder;
        this.systemLanguageId = systemLanguageId;
        this.available = available;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getCodeId() {
        return codeId;
    }

    public void setCodeId(int codeId) {
        this.codeId = codeId;
    }

    public String getCodeShort() {
        return codeShort;
    }

    public void setCodeShort(String codeShort) {
        this.codeShort = codeShort;
    }

    public String getCodeLong() {
        return codeLong;
    }

    public void setCodeLong(String codeLong) {
        this.codeLong = codeLong;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getSystemLanguageId() {
        return systemLanguageId;
    }

    public void setSystemLanguageId(int systemLanguageId) {
        this.systemLanguageId = systemLanguageId;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
