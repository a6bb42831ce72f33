/*
 * Keeps one process-wide wrapper over the "SP_PanicSwitch" preferences and reads the panic
 * switch's palm setting from it.
 */
package com.solrelix.allsocialnetworks.PanicSwitch;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide wrapper over the "SP_PanicSwitch" preferences. The palm setting is written by the
 * panic switch's own settings screen and defaults to false.
 */
public class SP_PanicSwitch {
    final private String SP_Name = "SP_PanicSwitch";
    private SharedPreferences sharedPreferences;
    private static SP_PanicSwitch instance;

    // Shared Preferences constructor
    private SP_PanicSwitch(Context context){
        sharedPreferences = context.getSharedPreferences(SP_Name, Context.MODE_PRIVATE);
    }

    // Instance of Shared Preferences that can be used from any class
    public static SP_PanicSwitch getInstance(Context context){
        // The first caller's context decides which preferences the wrapper reads; later contexts
        // are ignored.
        if(instance == null){
            instance = new SP_PanicSwitch(context);
        }
        return instance;
    }

    /**
     * Returns false both when the preferences are missing and when the key was never written.
     */
    public boolean getPalmStatus(){
        if (sharedPreferences != null)
            return sharedPreferences.getBoolean("PalmStatus",false);
        else
            return false;
    }
}
