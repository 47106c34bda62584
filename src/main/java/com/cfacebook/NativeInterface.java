/*
 * Defers the SDK's setup to the activity's onCreate, so init must run after the activity's
 * constructor has set aprilActivity.
 */
package com.cfacebook;

import com.facebook.FacebookSdk;

public class NativeInterface
{
    public static void init()
    {
        com.april.NativeInterface.aprilActivity.registerOnCreate((savedInstanceState) -> {
            FacebookSdk.sdkInitialize(com.april.NativeInterface.activity.getApplicationContext());
            return null;
        });
    }
}
