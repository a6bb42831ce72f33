package com.solrelix.allsocialnetworks;

/**
 * App-wide state shared between screens.
 */
public class Common {
    // True only while the user leaves a screen on purpose (back arrow or back key); a pause with
    // it false finishes the whole task.
    public static boolean isAppOnFront = false;
}
