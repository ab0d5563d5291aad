/*
 * Plain data record for one translation request or session: the requesting user, the provider, the
 * language pair, price, call time and ratings, filled in through the constructors and setters.
 */
package com.galtevex.weyiandroid.libs;

import android.graphics.Bitmap;

public class Service {
    public int m_user_id;
    public int m_service_method;
    public String createTime;
    public String m_Service_url;
    public ServiceType m_type;
    public String m_type_str;
    public int m_provider_id;
    public int m_service_id;
    public double m_voice_rating;
    public double m_provider_rating;
    public boolean tooLate;

    public String button_display;
    public Bitmap person_image;
    public String m_user_name;
    public String m_ServiceTag;
    public String m_from_l;
    public String m_to_l;
    public String m_price;
    public double m_calling_time;
    public String m_situation;
    public String m_additionalInfo;
    public boolean supportVideo;

    /**
     * Both constructors take three Strings and an int and differ only in argument order, so
     * passing values in the wrong order silently picks the other overload. This one stores the
     * situation and explicitly zeroes the calling time.
     */
    public Service(String from, String to, int user_id, String situation){
        m_service_method = 0;
        supportVideo = false;
        m_user_id = user_id;
        m_from_l = from;
        m_to_l = to;
        m_situation = situation;
        m_calling_time = (double)0;
    }
    /**
     * Stores the additional info instead of the situation, which stays null, while m_calling_time
     * keeps Java's default of 0.0.
     */
    public Service(String additionalInfo, String from, String to, int user_id){
        m_service_method = 0;
        supportVideo = false;
        m_user_id = user_id;
        m_from_l = from;
        m_to_l = to;
        m_additionalInfo = additionalInfo;
    }
    public void setM_user_id(int id){
        m_user_id = id;
    }

    public void setM_service_method(int m){
        m_service_method = m;
    }

    public void setM_ServiceTag(String ServiceTag){ m_ServiceTag = ServiceTag; }

    public void setM_service_id(int id){
        m_service_id = id;
    }

    public void setM_provider_id(int id){
        m_provider_id = id;
    }

    public void setM_from_l(String from){
        m_from_l = from;
    }

    public void setM_to_l(String to){
        m_to_l = to;
    }

    public void setM_price(String price){
        m_price = price;
    }

    public void setM_calling_time(double time){
        m_calling_time = time;
    }

    public void setM_situation(String situation){
        this.m_situation = situation;
    }

    /**
     * Sets the voice rating and the provider rating together, overwriting any earlier values.
     */
    public void updateRating(double voice, double provide){
        m_voice_rating = voice;
        m_provider_rating = provide;
    }


}
