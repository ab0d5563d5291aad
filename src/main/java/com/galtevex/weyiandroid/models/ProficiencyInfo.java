/*
 * Mutable value object for one proficiency code: a numeric id, short and long labels, a sort key,
 * a language id and an availability flag, each with a plain getter and setter.
 */
package com.galtevex.weyiandroid.models;

public class ProficiencyInfo {

    private int codeId;
    private String codeShort;
    private String codeLong;
    /**
     * A String, so a natural-order sort is textual: "10" sorts before "9".
     */
    private String sortOrder;
    private int sysLangId;
    private boolean available;

    /**
     * Takes every field positionally; the two ints are separated by Strings, but codeShort and
     * codeLong can still be swapped without a compile error.
     */
    public ProficiencyInfo(int codeId, String codeShort, String codeLong, String sortOrder, int sysLangId, boolean available){
        this.codeId = codeId;
        this.codeShort = codeShort;
        this.codeLong = codeLong;
        this.sortOrder = sortOrder;
        this.sysLangId = sysLangId;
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

    public int getSysLangId() {
        return sysLangId;
    }

    public void setSysLangId(int sysLangId) {
        this.sysLangId = sysLangId;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
