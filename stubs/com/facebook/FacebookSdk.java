// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here: it keeps the
// context and logs that it was initialised.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk
{
    private static Context applicationContext;

    public static void sdkInitialize(Context context)
    {
        // Only keeps the context and logs, unlike the real SDK, which sets itself up here.
        applicationContext = context;
        Log.i("FacebookSdk", "Initialized with " + applicationContext.getPackageName());
    }
}
