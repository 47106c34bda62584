/*
 * Checks com.ralvora.NativeInterface's speech, hardware ID, sharing, store version check, review
 * and wake lock features, each after Main has started. The store page is served from a system
 * property through a custom https handler. Background work is awaited with Background.await, and
 * Robolectric shadows supply the speech engine, the started intents and the window flags.
 */
package com.ralvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import com.april.Background;
import com.branoza.five.seconds.Main;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest
{
    // Serves the store page from the system property "store.page" instead of the network. The
    // factory is JVM-wide and can be set only once.
    @BeforeClass
    public static void serveStorePage()
    {
        try
        {
            // Only https goes through this handler. Returning null leaves every other protocol to
            // the JDK's own handlers.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url)
                {
                    return new HttpURLConnection(url) {
                        @Override
                        public InputStream getInputStream()
                        {
                            // The page is read on each request, so each check sees the property
                            // value set just before it.
                            return new ByteArrayInputStream(System.getProperty("store.page").getBytes(StandardCharsets.UTF_8));
                        }

                        @Override
                        public void connect() {}

                        @Override
                        public void disconnect() {}

                        @Override
                        public boolean usingProxy()
                        {
                            return false;
                        }
                    };
                }
            });
        }
        catch (Error alreadySet) {}
    }

    private static Main start()
    {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    @Test
    public void textToSpeechAnswersOnlyWhileItsEngineIsReady()
    {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();

        // The engine has not yet reported that it is ready, so every call is expected to fail.
        assertFalse(NativeInterface.isTextToSpeechLanguageAvailable("en-US"));
        assertFalse(NativeInterface.textToSpeechSpeak("Hello", "en-US", 0.5f));
        assertFalse(NativeInterface.stopTextToSpeech());

        // Only English for the US is made available, so fr-FR is expected to fail below.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US", "POSIX"));
        // Calls the init listener by hand with SUCCESS, as if the engine had finished starting.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertTrue(NativeInterface.isTextToSpeechLanguageAvailable("en-US"));
        assertFalse(NativeInterface.isTextToSpeechLanguageAvailable("fr-FR"));
        assertTrue(NativeInterface.textToSpeechSpeak("Hello", "en-US", 0.5f));
        assertEquals("Hello", shadowOf(engine).getLastSpokenText());
        assertFalse(NativeInterface.textToSpeechSpeak("Bonjour", "fr-FR", 0.5f));
        // Nothing is being spoken any more.
        assertFalse(NativeInterface.stopTextToSpeech());

        // Destroying the activity is expected to shut the engine down, after which it answers
        // nothing again.
        controller.destroy();
        assertTrue(shadowOf(engine).isShutdown());
        assertFalse(NativeInterface.isTextToSpeechLanguageAvailable("en-US"));
    }

    @Test
    public void hardwareIdIsTheAndroidIdElseTheDeviceName()
    {
        Main main = start();

        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", NativeInterface.getUniqueHardwareId());

        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        // An empty ANDROID_ID falls back to Build.DEVICE.
        assertEquals(Build.DEVICE, NativeInterface.getUniqueHardwareId());
    }

    private static Intent sharedIntent(Main main)
    {
        // Each share starts a chooser that wraps the ACTION_SEND intent. getNextStartedActivity
        // takes that intent from the queue, so two shares need two calls.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared;
    }

    @Test
    public void shareTextAddsTheTitleOnlyWhenGiven()
    {
        Main main = start();

        NativeInterface.shareText("I got 5 points", "Score");
        Intent shared = sharedIntent(main);
        assertEquals("text/*", shared.getType());
        assertEquals("I got 5 points", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Score", shared.getStringExtra(Intent.EXTRA_TITLE));

        NativeInterface.shareText("I got 5 points", "");
        // An empty title adds no EXTRA_TITLE at all.
        assertNull(sharedIntent(main).getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void shareImageSendsTheStreamWithReadGrant()
    {
        Main main = start();

        NativeInterface.shareImage("content://com.branoza.five.seconds/shot.png");
        Intent shared = sharedIntent(main);
        assertEquals("image/*", shared.getType());
        assertEquals(Uri.parse("content://com.branoza.five.seconds/shot.png"), shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The receiving app needs the read grant to open the content URI.
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private static String storeVersionAfterCheck(String pageVersion) throws InterruptedException
    {
        // updateVersion is static and is only set for a higher version, so it is cleared before
        // each check. The version sits between spaces on the page, so it must be trimmed.
        NativeInterface.updateVersion = "";
        System.setProperty("store.page", "<div class=\"info\">\n<div itemprop=\"softwareVersion\"> " + pageVersion + "  </div> </div>\n");
        Background.await(NativeInterface::checkForUpdates);
        return NativeInterface.updateVersion;
    }

    @Test
    public void storeVersionCheckKeepsOnlyAHigherVersion() throws Exception
    {
        start();

        assertEquals("1.3.0", storeVersionAfterCheck("1.3.0"));
        assertEquals("", storeVersionAfterCheck("1.2.1"));
        // The app's version is 1.2.1. An equal or lower store version leaves updateVersion empty.
        assertEquals("", storeVersionAfterCheck("1.2.0"));
        // Parts compare as numbers, whatever their count of digits.
        assertEquals("2.0", storeVersionAfterCheck("2.0"));
        // 1.1.10 loses at its second part, where 1 is less than 2, before the 10 is reached.
        assertEquals("", storeVersionAfterCheck("1.1.10"));
    }

    @Test
    public void fakeReviewLoadsOnDemandThenShows()
    {
        start();
        NativeInterface.useFakeReview = true;

        // Asking with true is expected to fail while no review is loaded. Asking with false loads
        // one and shows it.
        assertFalse(NativeInterface.openNativeInAppReview(true));
        assertTrue(NativeInterface.openNativeInAppReview(false));
        // Idling the main looper runs the work posted to it, so the log line exists to be counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag(NativeInterface.LOG_TAG).stream().filter(log -> log.msg.equals("Showing fake review.")).count());

        assertTrue(NativeInterface.openNativeInAppReview(true));
    }

    @Test
    public void wakeLockSetsAndClearsKeepScreenOn()
    {
        Main main = start();

        NativeInterface.enableWakeLock();
        // enableWakeLock works through the window flag FLAG_KEEP_SCREEN_ON, not through a
        // PowerManager lock.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        NativeInterface.disableWakeLock();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
