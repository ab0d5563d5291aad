/*
 * Holds the UI text strings as one JSON object that maps keys to strings, read through
 * stringForKey from a lazily created process-wide instance. loadFromFileName fills it: a worker
 * thread reads the named private file and replaces the data, while the caller blocks until that
 * thread notifies. The caller then merges the matching "Company"-prefixed file on top with
 * loadAppendData. If the named file cannot be read, the thread instead reads a bundled asset
 * chosen from the package name and writes per-language files such as en.json to private storage,
 * which leaves the current data empty.
 */
package com.galtevex.weyiandroid.handlers;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.galtevex.weyiandroid.libs.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allow the easy management for the UI elements for any given mobile client device.
 * This will grab and provide the necessarry information for a given UI element and
 * if the element is not found in the .json fro the UIElement...It can grab the default
 * .json resource inside of the APK and attempt to parse that for the given resources.
 */
public class WeyiUIElementHandler {
    private String language;
    private JSONObject jsonData;
    private Context currentContext;
    private String currentfileName;

    /**
     * Created on the first getInstance call and then returned by every later call.
     */
    private static WeyiUIElementHandler mInstance= null;

    /**
     * Set to true by the loader thread when the package name contains "debug". It chooses the test
     * assets and turns on logging in writeNewJSONfile.
     */
    private boolean isDebug;


    private WeyiUIElementHandler(){
        language = "en";
        jsonData = new JSONObject();
        isDebug = false;
    }

    /**
     * The first call also sets the language to the device's default language code, for example
     * "en".
     */
    public static WeyiUIElementHandler getInstance(){
        if (mInstance == null){
            mInstance = new WeyiUIElementHandler();
            mInstance.setLanguage(Locale.getDefault().getLanguage());
        }
        return mInstance;
    }

    public void setLanguage(String lang){
        this.language = lang;
    }


    public void loadFromData(JSONObject jData){
        jsonData = jData;
    }

    /**
     * If the string is malformed, the exception is printed and the current data stays as it was.
     */
    public void loadFromData(String jsonString){
        try {
            loadFromData(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges entries into the current data. A key that already exists is overwritten by the
     * appended value. Nothing is merged while jsonData is null.
     */
    public void loadAppendData(String jsonString){
        try {
            JSONObject appenderJSON = new JSONObject(jsonString);

            if (jsonData != null){
                Iterator<String> it = appenderJSON.keys();
                while(it.hasNext()){
                    String obj = it.next();
                    jsonData.put(obj, appenderJSON.getString(obj));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadFromFileName(Context context, String filename){
        FileLoaderThread b = new FileLoaderThread();
        b.context = context;
        b.fileName = filename;
        synchronized (b) {
            // Started while holding the lock so its notify cannot happen before wait.
            b.start();
            try {
                Log.i("WEYIUIElement", "waiting for b complete");
                // Waiting releases the lock on b, so run's synchronized block can only start now.
                // Control returns after run calls notify, either once the file is loaded or once
                // the asset files have been written.
                b.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The company file is merged after the main data, so its keys override entries with
            // the same name.
            loadfromCompanyData(context, filename);
        }
    }

    public void resetAllInfo(){
        language = "en";
        jsonData = new JSONObject();
    }

    /**
     * Prefixes the name, so "en.json" becomes "Companyen.json". If that file is missing or
     * unreadable, the error is logged and the loaded data is left unchanged.
     */
    public void loadfromCompanyData(Context context, String filename){
        filename = "Company"+filename;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(filename);
            // Reads the stream in 1024-byte chunks until read returns -1, then decodes all the
            // bytes at once as UTF-8.
            ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;

            while ((n = fis.read(buffer)) != -1) {
                fileContent.write(buffer, 0, n);
            }

            loadAppendData(new String(fileContent.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Weyi-UIElementHandlr", "The WeyiUIElementHandler.loadFromFileName has thrown an exception: " + e);
            Log.e("Weyi-UIElementHandlr", "The WeyiUIElementHandler.loadFromFileName will now attempt to load from default .json in assets.");
        } finally {
            Utilities.closeQuietly(fis);
        }
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name. If the UTF-8 conversion throws, the
     * byte array stays empty and an empty file is written.
     */
    private void writeNewJSONfile(JSONObject json, String filename, Context context){
        if (isDebug) {
            WeyiLoggingHandler.getInstance().sendLogToHandler("Attempting to write to " + filename + "...", 'i', "Weyi-WeyiUIElementTa", false);
        }

        byte[] jsonData = new byte[0];
        try {
            jsonData = json.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        OutputStream outputStream = null;
        try {
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(jsonData);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utilities.closeQuietly(outputStream);
        }
    }

    /**
     * Returns "* * *" when there is no data, the key is absent, or the value cannot be read as a
     * string, so a missing text shows up visibly in the UI.
     */
    public String stringForKey(String key){
        if (jsonData != null && jsonData.has(key)) {
            try {
                return jsonData.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "* * *";
    }

    public boolean isJSONEmpty(){
        boolean flag = (jsonData.length() <= 0 || jsonData == null) ? true:false;
        Log.i("Weyi-UIElementHandlr", "The WeyiUIElementHandler.isJSONEmpty has been called...The jsonData.length is: "+jsonData.length());
        return flag;
    }

    /**
     * Non-static inner class, so it assigns the outer instance's jsonData, currentContext,
     * currentfileName and isDebug directly.
     */
    class FileLoaderThread extends Thread{
        private Context context;
        private String fileName;
        int total;

        public void run()
        {
            synchronized(this)
            {
                // Cleared before the read, so a failed read leaves an empty object rather than the
                // previous strings.
                jsonData = new JSONObject();
                currentContext = context;
                currentfileName = fileName;

                FileInputStream fis = null;
                try{
                    fis = context.openFileInput(fileName);
                    ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int n;

                    while ((n = fis.read(buffer)) != -1) {
                        fileContent.write(buffer, 0, n);
                    }

                    loadFromData(new String(fileContent.toByteArray(), "UTF-8"));
                    notify();
                }catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Weyi-UIElementHandlr", "The WeyiUIElementHandler.loadFromFileName has thrown an exception: " + e);
                    Log.e("Weyi-UIElementHandlr", "The WeyiUIElementHandler.loadFromFileName will now attempt to load from default .json in assets.");
                    Boolean huntFileFromAsset = false;
                    String aFileName="";
                    String pkgName = context.getPackageName();

                    // Example: a package name containing both "debug" and "provider" selects
                    // uielement_apitest_provider_9264.json, and one with neither selects
                    // uielement_api_client_9316.json.
                    if(pkgName.contains("debug")){
                        // This is for debugging.
                        isDebug = true;
                    }

                    if(isDebug){

                        if(pkgName.contains("provider")){
                            aFileName = "uielement_apitest_provider_9264.json";
                        } else{
                            aFileName = "uielement_apitest_client_9316.json";
                        }
                    } else{

                        if(pkgName.contains("provider")){
                            aFileName = "uielement_api_provider_9264.json";
                        } else{
                            aFileName = "uielement_api_client_9316.json";
                        }
                    }

                    try{
                        AssetManager am = context.getAssets();

                        InputStream ims = am.open(aFileName);
                        // The buffer is sized from available(), and the asset is read with one
                        // read call before being decoded as UTF-8.
                        byte[] buffer = new byte[ims.available()];
                        ims.read(buffer);
                        ims.close();
                        String downloadedJSON = new String(buffer, "UTF-8");
                        JSONObject json = new JSONObject(downloadedJSON);

                        JSONObject finalJsonObj = new JSONObject();

                        // The asset must hold an "ItemList" array whose entries have
                        // SystemLanguageCode, ElementKey and ElementValue. If any of these is
                        // missing, a JSONException is thrown and control goes to the notify below.
                        JSONArray ja = json.getJSONArray("ItemList");

                        ArrayList<String> langArray = new ArrayList<String>();

                        // Collects each distinct language code in the order it first appears.
                        for(int i = 0; i < ja.length(); i++){
                            JSONObject jObjTrans = ja.getJSONObject(i);
                            String langCode = jObjTrans.getString("SystemLanguageCode");
                            if(!langArray.contains(langCode)){
                                langArray.add(langCode);
                            }
                        }

                        // Example: entries (en, title, Hi) and (fr, title, Salut) give the list
                        // [en, fr]. en.json is written with title=Hi, then fr.json is written from
                        // the same finalJsonObj with title=Salut.
                        for(String lang : langArray){
                            for(int i = 0; i < ja.length(); i++){
                                JSONObject jObjTrans = ja.getJSONObject(i);
                                if(jObjTrans.getString("SystemLanguageCode").equalsIgnoreCase(lang)){
                                    finalJsonObj.put(jObjTrans.getString("ElementKey"), jObjTrans.getString("ElementValue"));
                                }
                            }

                            String fName = lang+".json";
                            writeNewJSONfile(finalJsonObj, fName, context);
                        }

                        // Wakes loadFromFileName. The freshly written language files are not
                        // loaded into jsonData here.
                        notify();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        notify();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        notify();
                    }

                } finally {
                    Utilities.closeQuietly(fis);
                }
            }
        }
    }
}
