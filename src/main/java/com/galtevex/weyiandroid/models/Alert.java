/*
 * Plain data holder for one alert: coordinates, text fields, an id, a date and a geolocation flag
 * kept as a String, all public and freely mutable.
 */
package com.galtevex.weyiandroid.models;

import java.util.Calendar;

//****************************************************
// CLASS Alert
//****************************************************
public class Alert {

	public float latitude, longitude;
	public String title, comments, address;
	public int idAlert;
	public Calendar date;
	public String isGeoLoc;

	//****************************************************
	// CONSTRUCTOR - Create an empty Alert object
	//****************************************************
	public Alert(){
		// Zeroes the coordinates and nulls the three strings; idAlert stays 0, and date and
		// isGeoLoc stay null by Java's field defaults.
		latitude = longitude = 0;
		title = comments = address = null;
	}
	//****************************************************
	// CONSTRUCTOR - Create an Alert object
	//****************************************************
	public Alert(float _lat, float _lon,
			String _t, String _c,
			String _a, int _idAlert, Calendar _d, String _isGeoLoc){
		//Initialize the alerts properties
		latitude = _lat;
		longitude = _lon;
		title = _t;
		comments = _c;
		address = _a;
		idAlert=_idAlert;
		date=_d;
		isGeoLoc =_isGeoLoc;
	}

}
