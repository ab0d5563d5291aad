/*
 * Holds a translation provider's profile on top of User: rates, certificates, interview and
 * working time slots, and the language-pair services offered. Each add method creates its list if
 * it is null, then appends one new Certificate or TimeInterval, so callers need not set up the
 * lists first. getmyPossibleService fills m_services_setting with every ordered pair of languages
 * in m_lan, all switched on. updateMyServiceStatus then changes the flag on one matching pair, so
 * the pairs must be generated before they can be updated.
 */
package com.galtevex.weyiandroid.libs;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Provider extends User{
    public double m_rate;
    public double m_rating;
    public int providerSpecialTypeId;
    public String needHelpLanguage;
    public boolean supportVideo = false;
    public boolean supportAudio = false;
    public String additionNote;
    public ArrayList<Certificate> m_certificates;
    public ArrayList<TimeInterval> m_interview_periods;
    public ArrayList<TimeInterval> m_working_setting;
    public ArrayList<TranslateService> m_services_setting;
    /**
     * m_history and m_lan come from User and are replaced here after super(), so a new provider
     * starts with no history and no languages.
     */
    public Provider(){
        super();
        m_history = new ArrayList<Service>();
        m_lan = new HashMap<String, User.LanguageLevel>();
        m_certificates = new ArrayList<Certificate>();
        m_interview_periods = new ArrayList<TimeInterval>();
        m_working_setting = new ArrayList<TimeInterval>();
        m_services_setting = new ArrayList<TranslateService>();
    }
    public void setM_rate(double r){
        m_rate = r;
    }

    public void setM_rating(double r){
        m_rating = r;
    }

    public void addOneLanguageCertificate(String language, String description, Bitmap img){
        Certificate item = new Certificate();
        item.language1 = language;
        item.type = 0;  // 0 means one language certificate
        item.description = description;
        item.img = img;

        if(m_certificates==null) m_certificates = new ArrayList<Certificate>();
        m_certificates.add(item);
    }

    /**
     * Builds a type 1 certificate that records both a source (language1) and a target (language2)
     * language, unlike the single-language type 0 form.
     */
    public void addTranslationCertificate(String from, String to, String description, Bitmap img){
        Certificate item = new Certificate();
        item.type = 1;
        item.language1 = from;
        item.language2 = to;
        item.description = description;
        item.img = img;
        if(m_certificates==null) m_certificates = new ArrayList<Certificate>();
        m_certificates.add(item);
    }

    /**
     * Interview periods are kept in their own list, apart from working periods, though both store
     * plain start/end pairs with no check that start comes before end.
     */
    public void addAInterviewPeriods(Date st, Date en){
        TimeInterval item = new TimeInterval();
        item.start = st;
        item.end = en;

        if(m_interview_periods==null) m_interview_periods = new ArrayList<TimeInterval>();
        m_interview_periods.add(item);
    }

    public void addAWorkingPeriod(Date st, Date en){
        TimeInterval item = new TimeInterval();
        item.start = st;
        item.end = en;

        if(m_working_setting==null) m_working_setting = new ArrayList<TimeInterval>();
        m_working_setting.add(item);
    }

    /**
     * Adds one TranslateService for each ordered pair of distinct languages: keys A, B, C give
     * A→B, A→C, B→A, B→C, C→A, C→B, six entries, in HashMap key order. New entries are appended to
     * any already in the list, and a single language only logs a hint and adds nothing.
     */
    public void getmyPossibleService(){
        if(m_lan == null || m_lan.size()<=1){
            Log.i("Setting", "Please add at least two languages you can provide...");
        }
        if(m_services_setting == null){
            m_services_setting = new ArrayList<TranslateService>();
        }
        Object[] lan_array = m_lan.keySet().toArray();

        for(int i=0; i<lan_array.length; i++){
            for(int j=0; j<lan_array.length; j++){
                if(i != j){
                    TranslateService phrase = new TranslateService();
                    phrase.language1 = (String)lan_array[i];
                    phrase.language2 = (String)lan_array[j];
                    phrase.providerOrNot = true;    // set the defaulted value to be true;

                    m_services_setting.add(phrase);
                }
            }
        }
    }

    /**
     * Matches on both language1 and language2, so direction matters and A→B and B→A are separate
     * entries. Only the first match is changed, and an unknown pair leaves the list as it was.
     */
    public void updateMyServiceStatus(TranslateService item){
        String from = item.language1;
        String to = item.language2;
        if(m_services_setting!=null){
            for(TranslateService ser:m_services_setting){
                if(from.equals(ser.language1) && to.equals(ser.language2)){
                    ser.providerOrNot = item.providerOrNot;
                    return;
                }
            }
        }
    }

    public void setAdditionalNote(String str){
        this.additionNote = str;
    }
}
