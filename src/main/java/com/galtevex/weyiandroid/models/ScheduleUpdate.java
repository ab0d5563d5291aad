/*
 * Mutable value object describing one schedule change: a date range, a time range, an availability
 * code, day and hour code ids, and a not-available-for-the-rest flag. There are two constructors.
 * The eight-argument one sets every field. The six-argument one leaves daysCodeId and hoursCodeId
 * at their field initial values.
 */
package com.galtevex.weyiandroid.models;

/**
 * ScheduleUpdate
 *
 * Model object holding the fields of a schedule update.
 *
 */
public class ScheduleUpdate {

    private String fromDate_Local, toDate_Local;
    /**
     * Field initializers run before either constructor body, so these stay at 1 and 4 unless the
     * eight-argument constructor or a setter replaces them; for example, new ScheduleUpdate(a, b,
     * 3, f, t, false) ends with daysCodeId 1 and hoursCodeId 4.
     */
    private int daysCodeId = 1;
    private int hoursCodeId = 4;
    private int availableCodeId;
    private String fromTime_Local, toTime_Local;
    /**
     * Boxed, so it may hold null if a caller passes null; unboxing it in that case throws
     * NullPointerException.
     */
    private Boolean notAvailableForTheRest;

    /**
     * availableCodeId, daysCodeId and hoursCodeId are three adjacent ints, so passing them in the
     * wrong order compiles and silently stores swapped codes.
     */
    public ScheduleUpdate(String fromDate_Local, String toDate_Local, int availableCodeId, int daysCodeId, int hoursCodeId,
                          String fromTime_Local, String toTime_Local, Boolean notAvailableForTheRest){
        this.fromDate_Local = fromDate_Local;
        this.toDate_Local = toDate_Local;
        this.availableCodeId = availableCodeId;
        this.daysCodeId = daysCodeId;
        this.hoursCodeId = hoursCodeId;
        this.fromTime_Local = fromTime_Local;
        this.toTime_Local = toTime_Local;
        this.notAvailableForTheRest = notAvailableForTheRest;
    }

    /**
     * Same fields as the constructor above, minus the day and hour code ids, which keep their
     * initial values.
     */
    public ScheduleUpdate(String fromDate_Local, String toDate_Local, int availableCodeId,
                          String fromTime_Local, String toTime_Local, Boolean notAvailableForTheRest){
        this.fromDate_Local = fromDate_Local;
        this.toDate_Local = toDate_Local;
        this.availableCodeId = availableCodeId;
        this.fromTime_Local = fromTime_Local;
        this.toTime_Local = toTime_Local;
        this.notAvailableForTheRest = notAvailableForTheRest;
    }

    public String getFromDate_Local() {
        return fromDate_Local;
    }

    public void setFromDate_Local(String fromDate_Local) {
        this.fromDate_Local = fromDate_Local;
    }

    public String getToDate_Local() {
        return toDate_Local;
    }

    public void setToDate_Local(String toDate_Local) {
        this.toDate_Local = toDate_Local;
    }

    public int getAvailableCodeId() {
        return availableCodeId;
    }

    public void setAvailableCodeId(int availableCodeId) {
        this.availableCodeId = availableCodeId;
    }

    public int getDaysCodeId() {
        return daysCodeId;
    }

    public void setDaysCodeId(int daysCodeId) {
        this.daysCodeId = daysCodeId;
    }

    public int getHoursCodeId() {
        return hoursCodeId;
    }

    public void setHoursCodeId(int hoursCodeId) {
        this.hoursCodeId = hoursCodeId;
    }

    public String getFromTime_Local() {
        return fromTime_Local;
    }

    public void setFromTime_Local(String fromTime_Local) {
        this.fromTime_Local = fromTime_Local;
    }

    public String getToTime_Local() {
        return toTime_Local;
    }

    public void setToTime_Local(String toTime_Local) {
        this.toTime_Local = toTime_Local;
    }

    public Boolean getNotAvailableForTheRest() {
        return notAvailableForTheRest;
    }

    public void setNotAvailableForTheRest(Boolean notAvailableForTheRest) {
        this.notAvailableForTheRest = notAvailableForTheRest;
    }
}
