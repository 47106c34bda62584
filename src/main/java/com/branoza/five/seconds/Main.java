/*
 * Starts the app: the static block loads the native library, the constructor initialises each
 * native bridge before any activity callback, and onCreate then hands the April APK path to
 * forceArchivePath.
 */
package com.branoza.five.seconds;

import android.os.Bundle;

import com.april.Activity;
import com.alraria.NativeInterface;

public class Main extends Activity {

    static {
        System.loadLibrary("kob5seconds");
    }

    protected String RSA_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public Main() {
        NativeInterface.init();

        com.miviza.NativeInterface.init();
        com.cstore.NativeInterface.init(RSA_KEY);
        com.cfacebook.NativeInterface.init();
        com.ralvora.NativeInterface.initTextToSpeech();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate so the base activity's own setup is done first.
        forceArchivePath(com.april.NativeInterface.apkPath);
    }
}
