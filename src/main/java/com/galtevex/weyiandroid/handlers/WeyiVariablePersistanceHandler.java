package com.galtevex.weyiandroid.handlers;

import android.net.Uri;

/**
 * This WeyiVariablePersistanceHandler class is used to set create a persistant object in a
 * variable to hold it in memory. The idea for the WeyiVariablePersistanceHandler is to
 * be able to use similair internal and dynamic settings throughout the entire lifetime
 * of the application.
 */
public class WeyiVariablePersistanceHandler {
    /**
     * One instance per process. The Uri is held only in memory and is gone when the process ends.
     */
    private static WeyiVariablePersistanceHandler mInstance = null;

    /**
     * Public, so it can be read or set directly as well as through the accessors.
     */
    public Uri mBackupProfileImageUri;

    public static WeyiVariablePersistanceHandler getInstance(){
        if (mInstance == null){
            mInstance = new WeyiVariablePersistanceHandler();
        }

        return mInstance;
    }

    private WeyiVariablePersistanceHandler(){}

    public void setBackupProfileImageUri(Uri backupUri){
        this.mBackupProfileImageUri = backupUri;
    }

    public Uri getBackupProfileImageUri(){
        return this.mBackupProfileImageUri;
    }


}
