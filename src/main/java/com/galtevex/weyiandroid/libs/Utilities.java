/*
 * Groups account helpers for Provider objects: field checks, login, verification codes, bitmap and
 * Base64 conversion, saving the provider through WeyiPreference, and null-safe string and stream
 * helpers. Token expiry, email existence and verification code match are all drawn from a Random
 * seeded with the current time. Instances built with a Context also hold the analytics tracker and
 * install a crash handler; the no-argument constructor leaves both null, and the storage methods
 * then log an error instead. The static helpers need no instance.
 */
package com.galtevex.weyiandroid.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevex.weyiandroid.handlers.WeyiExceptionHandler;
import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.galtevex.weyiandroid.utils.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

public class Utilities {
	/**
	 * Null when built with the no-argument constructor; the storage methods and logExceptions
	 * check it before use.
	 */
	private Context context;
	private Tracker mTracker;

	public Utilities(){}

	/**
	 * The application must be an AnalyticsApplication, or the cast throws ClassCastException.
	 */
	public Utilities(Context context){
		// Obtain the analytics tracker.
		mTracker = ((AnalyticsApplication) context.getApplicationContext()).getDefaultTracker();

		// Each construction installs a new default uncaught-exception handler and gives it the one
		// installed before.
		Thread.setDefaultUncaughtExceptionHandler(new WeyiExceptionHandler( mTracker,
				Thread.getDefaultUncaughtExceptionHandler(), context.getApplicationContext()));

		this.context = context;
	}

	/**
	 * True for two or more language entries; m_lan must not be null or size() throws.
	 */
	public boolean checkLanguageAmount(Provider pro) {
		int minAmount = 2;
		if (pro.m_lan.size() >= minAmount) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True as soon as one service setting has providerOrNot set; an empty list gives false.
	 */
	public boolean checkServicesStatus(Provider pro) {
		for (TranslateService one: pro.m_services_setting) {
			if (one.providerOrNot) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Null gives an empty string. PNG is lossless, so the quality 100 has no effect;
	 * Base64.DEFAULT output contains line breaks, which the decode in StringToBitMap accepts.
	 */
	public String BitMapToString(Bitmap icon){  
		if (icon == null) {
			return "";
		}
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();        
	    icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    
	    byte[] byteArray = baos.toByteArray();
	    String temp = Base64.encodeToString(byteArray, Base64.DEFAULT);
	    return temp;  
	}
	
	/**
	 * Returns null when the input is not valid Base64 or is null (the exception is logged), or
	 * when the decoded bytes are not an image BitmapFactory can read.
	 */
	public Bitmap StringToBitMap(String result) {
		Bitmap icon = null;
		
		try 
		{
			byte[] b = Base64.decode(result, Base64.DEFAULT);
			
			icon = BitmapFactory.decodeByteArray(b, 0, b.length);
		} 
		catch (Exception ex)
		{
			logExceptions(ex, null, false, false);
			icon = null;
		}  
		   
		return icon;
	}

	public int checkAccountValidation(String email, String pwd) {
		if (email.length() == 0 || pwd.length() == 0) {
			return 1;
		} else if(Email_existing(email)){
			return 2;
		} else if (PasswordPass(pwd)) {
			return 3;
		} else if (!validateEmail(email)) {
			return 4;
		} else {
			return 0;
		}
	}
	
	/**
	 * First calls getTokenFromServer, then looks up the expected password for pro.m_email in a
	 * fixed local map; an email missing from the map fails.
	 */
	public boolean checkLogin(Provider pro) {
		//get AccessToken from server
		boolean accessOK = getTokenFromServer();
		
		if(!accessOK){
			return false;
		}		

		// local test for login
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("tester1@mail.example","PASSWORD_PLACEHOLDER");
		data.put("tester2@mail.example","PASSWORD_PLACEHOLDER");
		data.put("tester3@mail.example","PASSWORD_PLACEHOLDER");
		data.put("tester4@mail.example","PASSWORD_PLACEHOLDER");
		String expectedPwd = data.get(pro.m_email);
		Log.i("Test", expectedPwd != null ? "Test account found" : "Test account not found");
		if (expectedPwd != null && expectedPwd.equals(pro.m_pwd)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Only logs which token case applies; ok is never changed, so the result is true on every
	 * path. The generated UUIDs are logged but not kept.
	 */
	private boolean getTokenFromServer() {
		boolean ok = true;
		
		if(notExistingToken()){

			String newToken = "";      
			newToken = UUID.randomUUID().toString();

			WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
            loggingHandler.sendLogToHandler("Token Not Existing , Get a new token: " +newToken, 'i', "Weyi-Utilities......", false);

		}else{
			String newToken = "";      

			// newToken is still empty here, and checkTokenExpired ignores its argument.
			if(checkTokenExpired(newToken)){

				newToken = UUID.randomUUID().toString();

				WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
                loggingHandler.sendLogToHandler("Token Expired, Get a new token: "+newToken, 'i', "Weyi-Utilities......", false);
			}else{
				WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
                loggingHandler.sendLogToHandler("Token valid...", 'i', "Weyi-Utilities......", false);

			}

		}
		return ok;
	}
	
	/**
	 * The same random draw as checkTokenExpired, called with an empty string.
	 */
	private boolean notExistingToken() {
		String tokenInfo = "";
		
		return checkTokenExpired(tokenInfo);

	}

	/**
	 * Ignores tokenInfo; nextInt(10) gives 0 to 9 and 5 to 9 count as expired, so 5 of 10
	 * outcomes. Two calls within the same millisecond share a seed and return the same answer.
	 */
	private boolean checkTokenExpired(String tokenInfo) {
		// token expiry is simulated with a random result
		Random ran = new Random();
		ran.setSeed(System.currentTimeMillis());
		return (ran.nextInt(10) > 4);
	}
	
	public void sendVerCodeToPhone(String tel){
		// only logs; no code is actually sent
		WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
        loggingHandler.sendLogToHandler("Sending verify code to "+tel, 'i', "Weyi-Utilities......", false);
	}
	
	/**
	 * Logs, then returns a random answer; neither argument affects the result.
	 */
	public boolean matchVerCode(String vercode, String tel){
		WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
        loggingHandler.sendLogToHandler("Matching verify code of "+tel, 'i', "Weyi-Utilities......", false);
		//the verify code check is simulated with a random result
		Random ran = new Random();
		ran.setSeed(System.currentTimeMillis());
		return (ran.nextInt(10) > 4);
	}
	
	public boolean validateEmail(String emailText){
		String pattern = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}";
		return emailText.matches(pattern);
	}
	
	/**
	 * Returns false only for passwords of 6 or more characters with both an uppercase and a
	 * lowercase letter, and true otherwise, which checkAccountValidation reads as code 3. Digits
	 * and symbols count toward length only. Examples: "Abc123" gives false, "abcdef" true, "Abcde"
	 * true (too short).
	 */
	public boolean PasswordPass(String pwd) {
		int uppercaseNum = 0;
		int lowercaseNum = 0;
		if (pwd.length() >= 6) {
			for (int i = 0; i < pwd.length(); ++i) {
				char c = pwd.charAt(i);
				boolean upper = Character.isUpperCase(c);
				boolean lower = Character.isLowerCase(c);
				if (upper) {
					++uppercaseNum;
				} else if (lower) {
					++lowercaseNum;
				}
			}

			if (uppercaseNum > 0 && lowercaseNum > 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns a random boolean seeded by the current time; the email is not looked at.
	 */
	public boolean Email_existing(String email) {
		Random ran = new Random(System.currentTimeMillis());
		return ran.nextBoolean();
	}
	
	/**
	 * Without a context it logs an error and returns false; an exception from saving is logged and
	 * also gives false.
	 */
	public boolean storeToKeyChain(Provider pro){
		if(context != null){
			WeyiPreference prefer = new WeyiPreference(context);
			try {
				prefer.save(pro);
			} catch (Exception ex) {
				logExceptions(ex, null, false, false);
				return false;
			}			
			return true;
		}else{
			WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
            loggingHandler.sendLogToHandler("Please set context to utilities class", 'e', "Weyi-Utilities......", true);
			return false;
		}
		
	}
	
	/**
	 * Returns null when there is no context or when reading throws; otherwise whatever
	 * getPreferences returns.
	 */
	public Provider readFromKeyChain(){
		Provider tempPro = null;
		if(context != null){
			WeyiPreference prefer = new WeyiPreference(context);
			try {
				tempPro = prefer.getPreferences();
			} catch (Exception ex) {
				logExceptions(ex, null, false, false);
				tempPro = null;
			}
		}else{
			WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
            loggingHandler.sendLogToHandler("Please set context to utilities class", 'e', "Weyi-Utilities......", true);
		}
		return tempPro;
	}

	/** Closes a stream that may never have been opened; a failing close is only printed. */
	public static void closeQuietly(Closeable stream)
	{
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * trim drops leading and trailing characters up to and including space, so "  " counts as no
	 * data; isBlank is its exact negation.
	 */
	public static boolean isDataGiven(String stringToTest)
	{
		if( (stringToTest != null) && ( stringToTest.trim().length() > 0 ) )
			return true;
		else
			return false;
	}

	public static boolean isBlank(String stringToTest)
	{
		if( (stringToTest == null) || ( stringToTest.trim().length() == 0 ) )
			return true;
		else
			return false;
	}

	/**
	 * Returns an empty string unless the trimmed input ends in " ," (space then comma); then
	 * everything before the last comma is kept, space included. Examples: "a, b ," gives "a, b ";
	 * "a, b," gives "".
	 */
	public static String removeLastComma(String StringToTest)
	{
		String strOut = "";

		if ( isDataGiven(StringToTest) )
		{
			if (StringToTest.trim().endsWith(" ,"))
			{
				int lastCommaIndex = StringToTest.lastIndexOf(",");
				strOut = StringToTest.substring(0, lastCommaIndex);
			}
		}

		return strOut;
	}

	/**
	 * Null, empty or single-space content logs the exception message; otherwise customerMade picks
	 * content alone or message plus "(CONT): " and content. Every caller in this class passes null
	 * content.
	 */
	private void logExceptions(Exception ex, String content, boolean customerMade, boolean fataled)
	{
		if ((content == null) || ( content.equalsIgnoreCase("") || (content.equalsIgnoreCase(" ")) ) )
		{
			WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
            loggingHandler.sendLogToHandler( SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage() , 'e', "Weyi-Utilities......", true );
		}
		else
		{
			if (customerMade == false)
			{
				WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
                loggingHandler.sendLogToHandler( SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + content , 'e', "Weyi-Utilities......", true );
			}
			else
			{
				WeyiLoggingHandler loggingHandler = WeyiLoggingHandler.getInstance();
                loggingHandler.sendLogToHandler( SystemUtils.getDescription(Thread.currentThread().getName(), ex) + ": " + ex.getMessage() + "\n(CONT): " + content , 'e', "Weyi-Utilities......", true );
			}
		}

		// context and mTracker are set together in the Context constructor, so this check keeps a
		// no-argument instance from using a null tracker.
		if (context != null)
		{
			mTracker.send(new HitBuilders.ExceptionBuilder()
					.setDescription(SystemUtils.getDescription(Thread.currentThread().getName(), ex))
					.setFatal(fataled)
					.build());
		}
	}
}
