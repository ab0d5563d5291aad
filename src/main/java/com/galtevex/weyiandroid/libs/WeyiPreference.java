/*
 * Persists a Provider's profile under fixed keys in the "Weyi_Provider" preferences file and
 * rebuilds a Provider from those keys. The constructor opens the file and creates one editor that
 * every save call reuses. The photo goes through Utilities, stored as a String and turned back
 * into a bitmap on reading.
 */
package com.galtevex.weyiandroid.libs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the provider's profile in shared preferences
 */
public class WeyiPreference {

    private Context context;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;

    public WeyiPreference(Context context) {
        this.context = context;
        // MODE_PRIVATE makes the file accessible only to this app.
        preferences = context.getSharedPreferences("Weyi_Provider", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Keys written here must match the keys read in getPreferences. The password is not kept on
     * the device: a copy stored before is removed, so it reads back as "".
     */
    public void save(Provider provider) throws Exception {
        System.out.println(context + "*****************");
        editor.putString("email", provider.m_email);
        editor.remove("password");
        editor.putInt("id", provider.m_id);
        // Stored with putFloat and read back with getFloat; storing another type under the same
        // key would make getFloat throw ClassCastException.
        editor.putFloat("balance", provider.m_remain);
        editor.putString("name", provider.m_name);
        editor.putString("address", provider.m_address);
        editor.putString("country", provider.m_country);
        editor.putString("gender", provider.m_gender);
        editor.putString("tel", provider.m_tel);
        Utilities util = new Utilities(context);
        editor.putString("photo", util.BitMapToString(provider.m_photo));
        editor.putString("photoExt", provider.m_photoExt);
        // commit writes to storage synchronously before returning, so a following getPreferences
        // sees the new values.
        editor.commit();
    }

    /**
     * Keys never saved fall back to 0 for id and balance and to "" for the strings. The status is
     * not stored; it is always set to UserStateForeGround.
     */
    public Provider getPreferences() throws Exception {
        Provider retVal = new Provider();
        retVal.setM_id(preferences.getInt("id", 0));
        retVal.setM_email(preferences.getString("email", ""));
        retVal.setM_name(preferences.getString("name", ""));
        retVal.setM_pwd(preferences.getString("password", ""));
        retVal.setM_address(preferences.getString("address", ""));
        retVal.setM_gender(preferences.getString("gender",""));
        Utilities util = new Utilities(context);
        retVal.setM_photo(util.StringToBitMap(preferences.getString("photo","")));
        retVal.setM_photoExt(preferences.getString("photoExt",""));
        retVal.setM_country(preferences.getString("country", ""));
        retVal.setM_remain(preferences.getFloat("balance", 0.00f));
        retVal.setM_status(User.UserStateType.UserStateForeGround);
        retVal.setM_tel(preferences.getString("tel",""));
        return retVal;
    }
}
