/*
 * Mutable value object for one schedule entry on a single day. It holds the date and its
 * descriptions, a from/to time pair, an hour range, an availability code with its status text, and
 * a second from/to time pair. Every value is stored exactly as passed, with no parsing or checking
 * of formats.
 */
package com.galtevex.weyiandroid.models;

public class DaySchedule {

    /**
     * Every date and time here is a String, so its format is whatever the caller supplied; nothing
     * in this class compares or converts them.
     */
    private String theDate_Local;
    private String dateDescription;
    private String weekDayDescription;
    private String timeFrom_Local;
    private String timeTo_Local;
    private String hourRange;
    /**
     * Stored next to availableStatus, but the two are set independently, and nothing keeps the
     * code and its text consistent.
     */
    private int availableCodeId;
    private String availableStatus;
    /**
     * A second pair of time strings, separate from timeFrom_Local and timeTo_Local; a setter on
     * one pair leaves the other unchanged.
     */
    private String timeFrom_LocalStr;
    private String timeTo_LocalStr;

    /**
     * Ten positional arguments, nine of them Strings, so passing two strings in swapped order
     * compiles without error and stores them in the wrong fields.
     */
    public DaySchedule(String theDate_Local, String dateDescription, String weekDayDescription,
                       String timeFrom_Local, String timeTo_Local, String hourRange,
                       int availableCodeId, String availableStatus, String timeFrom_LocalStr, String timeTo_LocalStr){
        this.theDate_Local = theDate_Local;
        this.dateDescription = dateDescription;
        this.weekDayDescription = weekDayDescription;
        this.timeFrom_Local = timeFrom_Local;
        this.timeTo_Local = timeTo_Local;
        this.hourRange = hourRange;
        this.availableCodeId = availableCodeId;
        this.availableStatus = availableStatus;
        this.timeFrom_LocalStr = timeFrom_LocalStr;
        this.timeTo_LocalStr = timeTo_LocalStr;
    }

    public String getTheDate_Local() {
        return theDate_Local;
    }

    public void setTheDate_Local(String theDate_Local) {
        this.theDate_Local = theDate_Local;
    }

    public String getDateDescription() {
        return dateDescription;
    }

    public void setDateDescription(String dateDescription) {
        this.dateDescription = dateDescription;
    }

    public String getWeekDayDescription() {
        return weekDayDescription;
    }

    public void setWeekDayDescription(String weekDayDescription) {
        this.weekDayDescription = weekDayDescription;
    }

    public String getTimeFrom_Local() {
        return timeFrom_Local;
    }

    public void setTimeFrom_Local(String timeFrom_Local) {
        this.timeFrom_Local = timeFrom_Local;
    }

    public String getTimeTo_Local() {
        return timeTo_Local;
    }

    public void setTimeTo_Local(String timeTo_Local) {
        this.timeTo_Local = timeTo_Local;
    }

    public String getHourRange() {
        return hourRange;
    }

    public void setHourRange(String hourRange) {
        this.hourRange = hourRange;
    }

    public int getAvailableCodeId() {
        return availableCodeId;
    }

    public void setAvailableCodeId(int availableCodeId) {
        this.availableCodeId = availableCodeId;
    }

    public String getAvailableStatus() {
        return availableStatus;
    }

    public void setAvailableStatus(String availableStatus) {
        this.availableStatus = availableStatus;
    }

    public String getTimeFrom_LocalStr() {
        return timeFrom_LocalStr;
    }

    public void setTimeFrom_LocalStr(String timeFrom_LocalStr) {
        this.timeFrom_LocalStr = timeFrom_LocalStr;
    }

    public String getTimeTo_LocalStr() {
        return timeTo_LocalStr;
    }

    public void setTimeTo_LocalStr(String timeTo_LocalStr) {
        this.timeTo_LocalStr = timeTo_LocalStr;
    }
}
