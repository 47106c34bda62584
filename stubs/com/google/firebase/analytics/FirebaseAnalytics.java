// Stand-in for Firebase Analytics, Google's service, which does not run here. It delivers each
// event by writing its name and parameters to the Android log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics
{
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Only logs the event, unlike Firebase Analytics, which queues events for upload.
     */
    public void logEvent(String name, Bundle params)
    {
        StringBuilder event = new StringBuilder(name);
        if (params != null)
            for (String key : params.keySet())
                event.append(' ').append(key).append('=').append(params.get(key));
        Log.i("FirebaseAnalytics", event.toString());
    }
}
