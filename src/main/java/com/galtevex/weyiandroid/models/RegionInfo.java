/*
 * Mutable value object for one region: an id, code, name, abbreviation, language id, availability,
 * sort key and a default flag. The constructor sets every field except the default flag, which
 * starts false and changes only through setDefault.
 */
package com.galtevex.weyiandroid.models;

public class RegionInfo {

    private int regionId;
    private String regionCode;
    private String regionName;
    private String abbreviation;
    private int sysLangId;
    /**
     * Boxed Boolean; the constructor receives a primitive, so the value is non-null after
     * construction, but setAvailable(null) is accepted, and unboxing the result of getAvailable
     * would then throw NullPointerException.
     */
    private Boolean available;
    /**
     * A String, so a natural-order sort compares text, placing "10" before "9".
     */
    private String sort;
    private boolean isDefault;

    public RegionInfo(int regionId, String regionCode, String regionName, String abbreviation, int sysLangId, boolean available, String sort){
        this.regionId = regionId;
        this.regionCode = regionCode;
        this.regionName = regionName;
        this.abbreviation = abbreviation;
        this.sysLangId = sysLangId;
        this.available = available;
        this.sort = sort;
        // Not a constructor argument; every new instance starts as non-default until
        // setDefault(true) is called, and defaultStatus reads the flag.
        this.isDefault = false;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public int getSysLangId() {
        return sysLangId;
    }

    public void setSysLangId(int sysLangId) {
        this.sysLangId = sysLangId;
    }

    public Boolean getAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean defaultStatus() {
        return isDefault;
    }
}
