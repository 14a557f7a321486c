package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash reporter, which no package registry serves: it has the one
 * member the app calls and reports nothing.
 */
public class Crashlytics {

    public static void start(Context context) {
    }
}
