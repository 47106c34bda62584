/*
 * Sends analytics events and reads remote config values through Firebase for callers outside the
 * Android activity. init registers a handler on the shared activity's onCreate that creates both
 * Firebase clients and starts one fetch-and-activate, so every other method needs that handler to
 * have run first. fetchingCompleted is the only signal that the fetch has finished.
 */
package com.alraria;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class NativeInterface
{
    protected static FirebaseAnalytics analytics;
    protected static FirebaseRemoteConfig remoteConfig;

    /**
     * Set true when the fetch-and-activate task completes, whether it succeeded or failed.
     */
    public static boolean fetchingCompleted = false;

    protected static final String LOG_TAG = "creport";

    //Main Interface calls

    public static void init()
    {
        com.april.NativeInterface.aprilActivity.registerOnCreate((savedInstanceState) -> {
            analytics = FirebaseAnalytics.getInstance(com.april.NativeInterface.activity);
            remoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setFetchTimeoutInSeconds(5L)
                    .build();

            remoteConfig.setConfigSettingsAsync(configSettings);
            remoteConfig.fetchAndActivate().addOnCompleteListener(com.april.NativeInterface.activity, task -> fetchingCompleted = true);
            return null;
        });
    }

    public static void report(String customEvent)
    {
        analytics.logEvent(customEvent, null);
    }

    /**
     * Keys pair with values by index, so each values array must be at least as long as its keys
     * array or the loop throws; extra values are ignored.
     */
    public static void report(String customEvent, String[] stringKeys, String[] stringValues, String[] intKeys, int[] intValues)
    {
        Bundle bundle = new Bundle();

        for (int i = 0; i < stringKeys.length; i++)
            bundle.putString(stringKeys[i], stringValues[i]);

        for (int i = 0; i < intKeys.length; i++)
            bundle.putInt(intKeys[i], intValues[i]);

        analytics.logEvent(customEvent, bundle);
    }

    public static void setScreenView(String name)
    {
        Bundle params = new Bundle();
        params.putString("screen_name", name);
        analytics.logEvent("screen_view", params);
    }

    public static String getString(String key)
    {
        return remoteConfig.getString(key);
    }
}
