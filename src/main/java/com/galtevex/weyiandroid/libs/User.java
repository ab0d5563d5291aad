/*
 * Abstract base for a person's profile, kept in public fields that callers may set directly or
 * through the matching setters. The language map and service history start null and are created on
 * the first addLanguage or addServiceToHistory call, so code reading those fields directly must
 * allow for null.
 */
package com.galtevex.weyiandroid.libs;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class User {

	public int m_id;  
	public String m_name;
	public String m_tel; 
	public String m_email;
	public String m_address;
	public String m_gender;
	public String m_country;
	public Bitmap m_photo;
	public String m_photoExt;	//Ext: 	File Extension,  bmp, jpg, png, etc.

	public float m_remain;
    /**
     * Keyed by language name; addLanguage with an existing key replaces its level.
     */
    public HashMap<String, User.LanguageLevel> m_lan;
	public String m_pwd;
    /**
     * Null until the first addServiceToHistory; entries keep insertion order and duplicates are
     * kept.
     */
    public ArrayList<Service> m_history; 
	
	public enum UserStateType 
    { 
    	UserStateOff,
    	UserStateForeGround,
    	UserStateBackGround,
    };   
    /**
     * Package-private with no getter; set through setM_status.
     */
    UserStateType m_status;      //OFF, Foreground, Background
    
    public enum LanguageLevel
    {
    	Native,
    	NearNative,
    	Proficient,
    	VeryGoodCommand,
    	GoodCommand,
    	Basic,
    }
    
    public void setM_id(int m_id) {
		this.m_id = m_id;
	}
    
    public void setM_email(String m_email) {
		this.m_email = m_email;
	}
    
    public void setM_address(String m_address) {
		this.m_address = m_address;
	}
    
    public void setM_status(UserStateType m_status) {
		this.m_status = m_status;
	}

    public void setM_name(String m_name) {
		this.m_name = m_name;
	}

    public void setM_remain(float m_remain) {
		this.m_remain = m_remain;
	}
    
    public void setM_tel(String m_tel) {
		this.m_tel = m_tel;
	}
    
    public void setM_pwd(String m_pwd) {
		this.m_pwd = m_pwd;
	}
    
    public void setM_gender(String m_gender) {
		this.m_gender = m_gender;
	}
    
    public void setM_country(String m_country) {
		this.m_country = m_country;
	}
    
    public void setM_photo(Bitmap m_photo) {
		this.m_photo = m_photo;
	}
    
    public void setM_photoExt(String m_photoExt) {
		this.m_photoExt = m_photoExt;
	}
    
    public void addLanguage(String lan, LanguageLevel level) {
    	if(this.m_lan == null){
    		this.m_lan = new HashMap<>();
    	}
		this.m_lan.put(lan, level);
	}
    
    public void addServiceToHistory(Service ser) {
    	if(this.m_history == null){
    		this.m_history = new ArrayList<>();
    	}
		this.m_history.add(ser);
	}

}
