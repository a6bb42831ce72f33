/*
 * Sends the user to the device home screen by starting the home intent, for the app's screens to
 * use as a quick way out.
 */
package com.solrelix.allsocialnetworks.PanicSwitch;

import android.content.Context;
import android.content.Intent;

/**
 * The panic action shared by the app's screens.
 */
public class PanicSwitchCommon {

    // Brings up the home screen at once; the pause that follows finishes the task.
    public static void SwitchApp(Context context){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // A new task is required when the context passed in is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
