/*
 * Stand-in for Firebase Analytics, which no registry reached here serves. It holds only the
 * members that MarketAnalytics calls and writes each user property and each event, with its
 * parameters, to the Android log under the tag FirebaseAnalytics instead of sending it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "user property " + name + "=" + value);
    }

    /**
     * Unlike the real logEvent, which rejects invalid or reserved event names, this stub checks
     * nothing and logs every call.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("event " + name);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, text.toString());
    }
}
