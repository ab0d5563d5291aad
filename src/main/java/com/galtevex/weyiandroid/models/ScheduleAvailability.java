/*
 * Mutable value object for one schedule availability code: a numeric id, short and long labels, a
 * sort key, a language id and an availability flag. The constructor sets all six fields, and each
 * field has a plain getter and setter with no validation.
 */
package com.galtevex.weyiandroid.models;

/**
 * ScheduleAvailability
 *
 * Information specific to the schedule availability labels.
 *
 */
public class ScheduleAvailability {

    private int codeId;
    private String codeShort;
    private String codeLong;
    /**
     * Text rather than a number, so sorting by it is lexical: "10" comes before "9".
     */
    private String sortOrder;
    private int systemLanguageId;
    private boolean available;

    /**
     * Positional arguments; codeShort, codeLong and sortOrder are three adjacent Strings, so a
     * swap among them still compiles.
     */
    public ScheduleAvailability(int codeId, String codeShort, String codeLong, String sortOrder, int systemLanguageId, boolean available){
        this.codeId = codeId;
        this.codeShort = codeShort;
        this.codeLong = codeLong;
        this.sortOrder = sortOrder;
        this.systemLanguageId = systemLanguageId;
        this.available = available;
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
