/*
 * Holds one scheduled request read from a JSON object and turns its raw fields into display text.
 * The constructor copies each key that is present and non-null into a field. The getters then
 * format the duration as hours and minutes, convert the UTC start string to the device time zone,
 * and expose the language names from the two LanguageMap pairs. Fields left unread keep Java
 * defaults: 0 for ints and null for references.
 */
package com.github.sundeepk.compactcalendarview;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleEvent {

    private int requestID;
    private int statusID;
    private String statusDesc;
    private int blockID;
    /**
     * Duration in minutes, as read from ScheduleDuration.
     */
    private int timeDuration;
    /**
     * UTC start as sent in the JSON; getLocalTimeStr expects the form yyyy-MM-dd'T'HH:mm:ss.
     */
    private String startUTCTime;

    private LanguageMap sourceLanguage;
    private LanguageMap targetLanguage;

    private String product;


    /**
     * Pairs a language id with its display name; only the name is read by the getters.
     */
    class LanguageMap
    {
        private int lanID;
        private String lanName;

        private LanguageMap(int id, String name)
        {
            this.lanID = id;
            this.lanName = name;
        }
    }

    /**
     * A null object leaves every field at its default.
     */
    public ScheduleEvent(JSONObject originalObject) {
        if(originalObject !=null) {
            try {
                // Keys are read in this order, and one JSONException stops the rest. For example,
                // if FromLanguageId is present but FromLanguage is missing, getString throws, and
                // the target language and product stay null.
                if (false == originalObject.isNull("ScheduledRequestId"))
                    this.requestID = originalObject.getInt("ScheduledRequestId");
                if (false == originalObject.isNull("ScheduledBlockId"))
                    this.blockID = originalObject.getInt("ScheduledBlockId");
                if (false == originalObject.isNull("ScheduleDuration"))
                    this.timeDuration = originalObject.getInt("ScheduleDuration");
                if (false == originalObject.isNull("startUtcDate"))
                    this.startUTCTime = originalObject.getString("startUtcDate");
                if (false == originalObject.isNull("ScheduleStatusId"))
                    this.statusID = originalObject.getInt("ScheduleStatusId");
                if (false == originalObject.isNull("ScheduleStatusDescription"))
                    this.statusDesc = originalObject.getString("ScheduleStatusDescription");
                // Each language needs both its id key and its name key, but the presence check
                // looks only at the id.
                if (false == originalObject.isNull("FromLanguageId"))
                    this.sourceLanguage = new LanguageMap(originalObject.getInt("FromLanguageId"),
                            originalObject.getString("FromLanguage"));
                if (false == originalObject.isNull("ToLanguageId"))
                    this.targetLanguage = new LanguageMap(originalObject.getInt("ToLanguageId"),
                            originalObject.getString("ToLanguage"));
                if (false == originalObject.isNull("ProductName"))
                    this.product = originalObject.getString("ProductName");
            } catch (JSONException e) {
                // The exception is logged and swallowed, so the object is still built with
                // whatever fields were read before the failure.
                Log.i("ScheduleEventHaulted", e.toString());
            }
        }
    }

    public int getRequestID() {
        return requestID;
    }

    public int getStatusID() {
        return statusID;
    }

    public String getStatusDesc() { return statusDesc; }

    /**
     * Values under 60 are returned as a bare number. Larger values split into hours and remaining
     * minutes, so 135 gives "2 H 15 Min" and 60 gives "1 H 0 Min".
     */
    public String getTimeDuration() {
        if(timeDuration<60)
            return Integer.toString(timeDuration);
        else
        {
            int hour = timeDuration/60;
            int minute = timeDuration%60;
            return Integer.toString(hour)+" H "+Integer.toString(minute)+" Min";
        }
    }

    public String getStartUTCTime() {
        return startUTCTime;
    }

    public String getLocalTimeStr()
    {
        if(startUTCTime!=null)
        {
            // Parsing in UTC and formatting in the default zone shifts the clock time; for
            // example, 09:00 UTC prints as 11:00 on a device whose default zone is two hours ahead
            // of UTC.
            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed=null;
            try
            {
                parsed = sourceFormat.parse(startUTCTime);
            }
            catch(ParseException pe)
            {
                Log.e("Schedule Event Error:", pe.toString());
            }
            SimpleDateFormat destFromat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            destFromat.setTimeZone(TimeZone.getDefault());
            return destFromat.format(parsed);

        }
        else
        {
            // A missing start time gives an empty string instead of a formatted one.
            return "";
        }
    }

    /**
     * Builds four newline-separated lines for start, duration, languages and product; the product
     * prints as "null" when ProductName was absent.
     */
    public String printScheduleInfo()
    {
        String startT = "Start Time: "+ this.getLocalTimeStr();
        String duration = "Duration Time: "+ this.getTimeDuration();
        String service = "Service: "+ this.getSourceLanguageName()+ " to " + this.getTargetLanguageName();
        String p = "Product: "+ product;
        return startT+"\n"+ duration +"\n"+ service +"\n"+ p;
    }

    /**
     * Returns the name from the LanguageMap built in the constructor.
     */
    public String getSourceLanguageName() {
        return sourceLanguage.lanName;
    }

    public String getTargetLanguageName() {
        return targetLanguage.lanName;
    }

    /**
     * Logs the raw UTC string and the minute count, not the formatted values.
     */
    public void printEventContent()
    {
        Log.i("Schedule Object", "Start Time:"+ startUTCTime + "\nDuration:"+ timeDuration +"\nStatus:"+ statusDesc);
    }
}
