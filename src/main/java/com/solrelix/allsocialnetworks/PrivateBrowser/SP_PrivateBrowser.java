/*
 * Stores four browser switches (clear cache, clear history and clear cookies on exit, and save
 * form data) in a private SharedPreferences file, reached through one lazily created shared
 * instance. Each setter commits at once, and each getter returns false when the key has never been
 * written.
 */
package com.solrelix.allsocialnetworks.PrivateBrowser;

import android.content.Context;
import android.content.SharedPreferences;

public class SP_PrivateBrowser {
    final private String SP_Name = "SP_Browser";
    private SharedPreferences sharedPreferences;
    /**
     * Created by the first getInstance call. Later calls return the same object whatever context
     * they pass.
     */
    private static SP_PrivateBrowser instance;

    // Shared Preferences constructor
    private SP_PrivateBrowser(Context context){
        // The context is used only to open the preferences file and is not kept.
        sharedPreferences = context.getSharedPreferences(SP_Name, Context.MODE_PRIVATE);
    }

    // Instance of Shared Preferences that can be used from any class
    public static SP_PrivateBrowser getInstance(Context context){
        if(instance == null){
            instance = new SP_PrivateBrowser(context);
        }
        return instance;
    }

    public void setClearCacheStatus(boolean cacheStatus){
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("ClearCache", cacheStatus);
        // commit writes synchronously on the calling thread. Its success result is not checked.
        editor.commit();
    }

    public boolean getClearCacheStatus(){
        // False is the default for a missing key. On a fresh install nothing is cleared on exit
        // and form data is not saved until the user ticks the options.
        if (sharedPreferences != null)
            return sharedPreferences.getBoolean("ClearCache",false);
        else
            return false;
    }

    public void setClearHistoryStatus(boolean historyStatus){
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("ClearHistory", historyStatus);
        editor.commit();
    }

    public boolean getClearHistoryStatus(){
        if (sharedPreferences != null)
            return sharedPreferences.getBoolean("ClearHistory",false);
        else
            return false;
    }

    public void setClearCookiesStatus(boolean cookiesStatus){
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("ClearCookies", cookiesStatus);
        editor.commit();
    }

    public boolean getClearCookiesStatus(){
        if (sharedPreferences != null)
            return sharedPreferences.getBoolean("ClearCookies",false);
        else
            return false;
    }

    public void setSaveFormDataStatus(boolean formDataStatus){
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("FormData", formDataStatus);
        editor.commit();
    }

    public boolean getSaveFormDataStatus(){
        if (sharedPreferences != null)
            return sharedPreferences.getBoolean("FormData",false);
        else
            return false;
    }
}
