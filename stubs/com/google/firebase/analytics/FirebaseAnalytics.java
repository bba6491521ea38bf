/*
 * Stand-in for Firebase Analytics: a plain stand-in that writes each event to the log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    public static class Param {
        public static final String METHOD = "method";
    }

    public static class Event {
        public static final String LOGIN = "login";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // New each call; Firebase returns one shared instance.
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("Analytics", name + " " + params);
    }
}
