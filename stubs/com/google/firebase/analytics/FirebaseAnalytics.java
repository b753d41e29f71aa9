// Stand-in for Firebase Analytics, a Google service that needs Play services: only what
// SugarAnalytics calls. Nothing is sent anywhere; each call is logged with what it got.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }

    /** Logs each parameter with its type, e.g. {level=5:Long, name=hero:String}. */
    public void logEvent(String name, Bundle params) {
        Map<String, String> typed = new TreeMap<>();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            typed.put(key, value + ":" + value.getClass().getSimpleName());
        }
        Log.i(TAG, "logEvent " + name + " " + typed);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consent) {
        Log.i(TAG, "setConsent " + consent);
    }
}
