/*
 * Mutable value object pairing a language with a proficiency level, along with their ids and a
 * user name. The constructor sets all six fields, and each field has a getter and setter with no
 * validation.
 */
package com.galtevex.weyiandroid.models;

public class LanguageInfo {

    private int providerLanguageId;
    private int languageId;
    private String languageName;
    private int proficiencyId;
    private String proficiency;
    private String userName;

    /**
     * Arguments are positional, and proficiencyId sits between two Strings, so the id and name
     * pairs must be passed in the order shown.
     */
    public LanguageInfo(int providerLanguageId, int languageId, String languageName,
                        int proficiencyId, String proficiency, String userName){
        this.providerLanguageId = providerLanguageId;
        this.languageId = languageId;
        this.languageName = languageName;
        this.proficiencyId = proficiencyId;
        this.proficiency = proficiency;
        this.userName = userName;
    }

    public int getProviderLanguageId() {
        return providerLanguageId;
    }

    public void setProviderLanguageId(int providerLanguageId) {
        this.providerLanguageId = providerLanguageId;
    }

    public int getLanguageId() {
        return languageId;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    /**
     * Accessor names differ from the fields: this pair reads and writes proficiencyId, and
     * getLanguageProficiency and setLanguageProficiency read and write proficiency.
     */
    public int getLanguageProficiencyId() {
        return proficiencyId;
    }

    public void setLanguageProficiencyId(int proficiencyId) {
        this.proficiencyId = proficiencyId;
    }

    public String getLanguageProficiency() {
        return proficiency;
    }

    public void setLanguageProficiency(String proficiency) {
        this.proficiency = proficiency;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
