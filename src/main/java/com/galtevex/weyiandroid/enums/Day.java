/*
 * Names the seven weekdays, numbered 1 for Sunday through 7 for Saturday, plus three relative days
 * that all carry 0. Each weekday constant defines isWeekday and isWeekend in its own body, while
 * the relative days have empty bodies.
 */
package com.galtevex.weyiandroid.enums;

public enum Day {
    SUNDAY(1) {
        public boolean isWeekday() { return false; }

        public boolean isWeekend() { return true; }
    },
    MONDAY(2){
        public boolean isWeekday() { return true; }

        public boolean isWeekend() { return false; }
    },
    TUESDAY(3){
        public boolean isWeekday() { return true; }

        public boolean isWeekend() { return false; }
    },
    WEDNESDAY(4){
        public boolean isWeekday() { return true; }

        public boolean isWeekend() { return false; }
    },
    THURSDAY(5){
        public boolean isWeekday() { return true; }

        public boolean isWeekend() { return false; }
    },
    FRIDAY(6){
        public boolean isWeekday() { return true; }

        public boolean isWeekend() { return false; }
    },
    SATURDAY(7){
        public boolean isWeekday() { return false; }

        public boolean isWeekend() { return true; }
    },
    /**
     * All three relative days share value 0, so getValue alone cannot tell them apart.
     */
    TODAY(0) {},
    TOMORROW(0){},
    YESTERDAY(0){};

    private int value;

    Day(int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    /**
     * Gives the capitalised day name, e.g. MONDAY returns "Monday". Every constant has a case, so
     * the default branch is not reached.
     */
    public String toString(){
        switch(this){
            case SUNDAY: return "Sunday";
            case MONDAY: return "Monday";
            case TUESDAY: return "Tuesday";
            case WEDNESDAY: return "Wednesday";
            case THURSDAY: return "Thursday";
            case FRIDAY: return "Friday";
            case SATURDAY: return "Saturday";
            case TODAY: return "Today";
            case TOMORROW: return "Tomorrow";
            case YESTERDAY: return "Yesterday";
            default:
                return null;
        }
    }
}
