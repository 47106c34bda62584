/*
 * Checks that building and starting Main publishes the activity, records the APK path and version,
 * points the archive at the APK, and starts every plug-in: remote config, speech, store and
 * Facebook.
 */
package com.branoza.five.seconds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
    @Test
    public void startRunsEveryPlugInAndHandsOnTheApk()
    {
        // The flag is static, so it is cleared first to prove that this startup sets it.
        com.alraria.NativeInterface.fetchingCompleted = false;

        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertSame(main, com.april.NativeInterface.activity);
        assertSame(main, com.april.NativeInterface.aprilActivity);
        // Read from the package info in onCreate, so it matches the version in the app's manifest.
        assertEquals("1.2.1", com.april.NativeInterface.versionName);
        assertEquals(main.getApplicationInfo().sourceDir, com.april.NativeInterface.apkPath);
        assertFalse(com.april.NativeInterface.apkPath.isEmpty());
        assertEquals(com.april.NativeInterface.apkPath, com.april.NativeInterface.archivePath);
        assertTrue(com.alraria.NativeInterface.fetchingCompleted);
        // A TextToSpeech instance created during setup shows that the speech plug-in started.
        assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void storeKeepsItsKeyAndFacebookStartsOnCreate()
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertEquals(main.RSA_KEY, com.cstore.NativeInterface.publicKey);
        // Exactly one log line is expected, which means the create callback ran once.
        assertEquals(1, ShadowLog.getLogsForTag("FacebookSdk").size());
    }
}
