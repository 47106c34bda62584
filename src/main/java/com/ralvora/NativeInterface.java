/*
 * Bridges native Android features to callers outside the activity: text-to-speech, a device
 * identifier, share sheets, a Play Store update check, the in-app review flow and keeping the
 * screen on, reaching the running activity through com.april.NativeInterface.activity.
 * Text-to-speech is created on the activity's onCreate and torn down on onDestroy, and its speak,
 * stop and availability calls only log and return false until its asynchronous init succeeds. The
 * review methods share loading flags so that a show requested during loading happens once loading
 * completes.
 */
package com.ralvora;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.WindowManager;

import com.april.IActivityEvents;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

public class NativeInterface
{
    // if true, a FakeReviewManager is used instead of the real one
    public static boolean useFakeReview = false;

    /**
     * Stays empty until checkForUpdates finds a store version higher than versionName; it is
     * written from a background thread.
     */
    public static String updateVersion = "";

    private static ReviewManager reviewManager;
    private static ReviewInfo reviewInfo;
    /**
     * Set when a show is requested before reviewInfo exists; the load listener then shows the
     * review and clears it.
     */
    private static boolean reviewShowImmediately = false;
    /**
     * True from the start of requestReviewFlow until its listener runs, so no second load starts
     * meanwhile.
     */
    private static boolean reviewLoading = false;

    public static final String LOG_TAG = "ralvora";

    /**
     * Used as the utterance id and advanced only after a successful enqueue, so accepted
     * utterances get ids 0, 1, 2 and so on.
     */
    private static int textToSpeechId = 0;
    private static TextToSpeech textToSpeech;

    /**
     * Set by the TextToSpeech init callback rather than the constructor, so it is false for a
     * moment after onCreate and stays false if init fails.
     */
    private static boolean textToSpeechInitialized = false;

    public static void initTextToSpeech()
    {
        initTextToSpeech(com.april.NativeInterface.aprilActivity);
    }

    public static void initTextToSpeech(IActivityEvents events)
    {
        events.registerOnCreate((savedInstanceState) -> {
            Log.i(LOG_TAG, "Initializing Text-to-Speech.");
            textToSpeech = new TextToSpeech(com.april.NativeInterface.activity.getApplicationContext(), (status) -> {
                // Any status other than ERROR counts as success; only then is the flag set and the
                // rate slowed to 0.8 of normal speed.
                if (status != TextToSpeech.ERROR)
                {
                    Log.i(LOG_TAG, "Initialized Text-to-Speech properly.");
                    textToSpeechInitialized = true;

                    textToSpeech.setSpeechRate(0.8f);
                }
                else
                    Log.w(LOG_TAG, "Failed to initialize Text-to-Speech!");
            });
            return null;
        });

        events.registerOnDestroy(() -> {
            // Clearing the reference and flag after shutdown makes later speech calls return false
            // instead of using the released engine.
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
            textToSpeechInitialized = false;

            return null;
        });
    }

    /**
     * Returns the first non-empty value among the Android ID, Build.DEVICE, Build.MODEL and
     * Build.PRODUCT, tried in that order, with any exception from a lookup swallowed so the next
     * source is tried; if all are empty, a fixed string is returned.
     */
    public static String getUniqueHardwareId()
    {
        String deviceId = "";

        // Tries to get the Android ID.
        try
        {
            deviceId = Settings.Secure.getString(
                    com.april.NativeInterface.activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
        }
        catch (Throwable ignore) {}

        // Checks again (the lookup can give null), and then tries to get the hardware name
        if (deviceId == null || deviceId.equals(""))
        {
            try
            {
                deviceId = Build.DEVICE;
            }
            catch (Throwable ignore) {}
        }

        // Checks again, and then tries to get the model
        if (deviceId.equals(""))
        {
            try
            {
                deviceId = Build.MODEL;
            }
            catch (Throwable ignore) {}
        }

        // Checks again, and then tries to get the actual product
        if (deviceId.equals(""))
        {
            try
            {
                deviceId = Build.PRODUCT;
            }
            catch (Throwable ignore) {}
        }

        // Checks again, and resorts to "android_unique_hardware_id"
        return deviceId.equals("") ? "android_unique_hardware_id" : deviceId;
    }


    /**
     * The title extra is added only when title is neither null nor empty.
     */
    public static void shareText(String textToShare, String title)
    {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        if (title != null && !title.equals(""))
            shareIntent.putExtra(Intent.EXTRA_TITLE, title);
        shareIntent.setType("text/*");

        com.april.NativeInterface.activity.startActivity(Intent.createChooser(shareIntent, "Share to:"));
    }

    /**
     * The path is parsed into a Uri as given; the grant flag lets the receiving app read it.
     */
    public static void shareImage(String imagePath)
    {
        Uri imageUri = Uri.parse(imagePath);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/*");

        com.april.NativeInterface.activity.startActivity(Intent.createChooser(shareIntent, "Share to:"));
    }

    /**
     * Runs only when versionName is non-empty and made of digits and dots. On a new thread it
     * downloads the app's store page, takes the version after the softwareVersion marker and sets
     * updateVersion if that version is higher. Errors are logged and leave updateVersion
     * unchanged, and the caller is not notified, so it must read updateVersion later.
     */
    public static void checkForUpdates() {
        if (!com.april.NativeInterface.versionName.equals("") && com.april.NativeInterface.versionName.matches(versionRegex)) {
            new Thread( () -> {
                try {
                    URL playStoreUrl = new URI(rootWeb+com.april.NativeInterface.activity.getPackageName()).toURL();
                    HttpURLConnection urlConnection = (HttpURLConnection) playStoreUrl.openConnection();
                    // parsing the url contents with bufferreader
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                        String line;
                        String playStoreVersion = null;
                        while ((line = in.readLine()) != null) {
                            // search for the software version tag
                            if (line.contains(htmlTagsVersion)) {
                                // get the current version
                                playStoreVersion = line.substring(line.lastIndexOf(htmlTagsVersion)+htmlTagsVersion.length());
                                // Cuts the version off at the closing text; a later matching line
                                // overwrites an earlier one.
                                playStoreVersion = playStoreVersion.split(htmlTagsWrapped)[0];
                            }
                        }
                        // if the current app's version is different from that on playstore
                        if (playStoreVersion != null && playStoreVersion.matches(versionRegex) && !com.april.NativeInterface.versionName.equals(playStoreVersion)) {
                            // Trimmed after the regex check, since the regex allows surrounding
                            // spaces that Integer.parseInt rejects.
                            playStoreVersion = playStoreVersion.trim();
                            try {
                                // Compares the dot-separated parts as numbers from the left, so
                                // "1.2.3" < "1.10.0"; a missing part counts as 0. A higher store
                                // version is recorded as updateVersion.
                                String[] localParts = com.april.NativeInterface.versionName.split("\\.");
                                String[] webParts = playStoreVersion.split("\\.");
                                // Example: local "1.9" against store "1.10" compares 1 = 1, then 9
                                // < 10, so updateVersion becomes "1.10"; local "2.0" against store
                                // "1.9" stops at 2 > 1 with no change.
                                for (int i = 0; i < Math.max(localParts.length, webParts.length); i++) {
                                    // An empty part, as in "1..2", makes Integer.parseInt throw,
                                    // and the catch below leaves updateVersion unchanged.
                                    int localPart = i < localParts.length ? Integer.parseInt(localParts[i]) : 0;
                                    int webPart = i < webParts.length ? Integer.parseInt(webParts[i]) : 0;
                                    if (localPart != webPart) {
                                        if (localPart < webPart)
                                            updateVersion = playStoreVersion;
                                        break;
                                    }
                                }
                            }
                            catch (NumberFormatException ignore) {}
                        }
                    }
                    finally {
                        urlConnection.disconnect();
                    }
                }
                catch (URISyntaxException e) {
                    Log.e(LOG_TAG, e.toString());
                }
                catch (MalformedURLException e) {
                    Log.e(LOG_TAG, e.toString());
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }).start();
        }
    }
    /**
     * Starts an asynchronous review-info request unless one is loading or already loaded, creating
     * a new ReviewManager each time it starts. Returns false only when the manager is null; true
     * does not mean the request will succeed.
     */
    public static boolean loadNativeInAppReview() {
        if (!reviewLoading && reviewInfo == null) {
            // Create ReviewManager
            if (!useFakeReview) {
                reviewManager = ReviewManagerFactory.create(com.april.NativeInterface.activity);
            }
            else {
                Log.w(LOG_TAG, "Using fake review manager!");
                reviewManager = new FakeReviewManager(com.april.NativeInterface.activity);
            }

            // Check if creation was successful
            if (reviewManager == null)
                return false;

            // Request review flow

            reviewLoading = true;
            // reviewLoading is set before the request so openNativeInAppReview sees a load in
            // progress.
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    if (useFakeReview) {
                        Log.w(LOG_TAG, "Fake review request successful.");
                    }
                    reviewInfo = task.getResult();
                    // The flag is cleared before showing so a queued request is carried out once.
                    if (reviewShowImmediately) {
                        reviewShowImmediately = false;
                        _showNativeInAppReview();
                    }
                } else {
                    if (useFakeReview) {
                        Log.e(LOG_TAG, "Fake review request NOT successful!");
                    }
                }
                // Cleared on failure too, leaving reviewInfo null so a later call can retry.
                reviewLoading = false;
                // If an error occurred, do nothing
            });
        }
        return true;
    }

    /**
     * With waitForReady, returns false unless info is loaded and no load is running. Otherwise it
     * shows a loaded review at once, or marks it to be shown and joins or starts a load; false
     * comes back only when loading could not start.
     */
    public static boolean openNativeInAppReview(boolean waitForReady)
    {
        if (waitForReady && (reviewInfo == null || reviewLoading))
            return false;

        // If review not loaded, doesn't exist, failed loading, attempt to load now
        if (reviewInfo == null) {
            reviewShowImmediately = true;

            // If it is already loading, it will be shown once loaded; otherwise start loading
            if (reviewLoading) {
                return true;
            }
            else if (loadNativeInAppReview()) {
                return true;
            }
            else {
                // Undone so a later, unrelated load does not show the review unasked.
                reviewShowImmediately = false;
                return false;
            }
        }

        // If already loaded, show immediately
        return _showNativeInAppReview();
    }

    /**
     * Uses the cached reviewInfo, which stays set afterward, so later calls reuse it without a new
     * load. Always returns true; the flow's result is not checked.
     */
    protected static boolean _showNativeInAppReview()
    {
        // We have a review to show, let's go
        reviewManager.launchReviewFlow(com.april.NativeInterface.activity, reviewInfo);

        if (useFakeReview) {
            Log.w(LOG_TAG, "Showing fake review.");
        }

        return true;
    }

    /*
        Returns true if locale (like en-US, de-DE, or ja-JP) is available on current device.
    */
    protected static boolean isTextToSpeechLanguageAvailable(String localeStringData)
    {
        if (!textToSpeechInitialized)
        {
            Log.e(LOG_TAG, "Text-to-Speech not initialized!");
            return false;
        }

        // Example: "en-US" splits to ["en", "US"] and "ja" to ["ja"]; parts after the second are
        // ignored, and an empty string gives one empty part.
        String[] localeData = localeStringData.split("-");

        if (localeData.length == 0 || localeData.equals(""))
        {
            Log.e(LOG_TAG, "Invalid locale: " + localeStringData);
            return false;
        }

        int languageAvailability;

        if (localeData.length <= 1) // Just language
            languageAvailability = textToSpeech.isLanguageAvailable(new Locale(localeData[0]));
        else // Language and country
            languageAvailability = textToSpeech.isLanguageAvailable(new Locale(localeData[0], localeData[1]));


        // Only these two result codes count as available; every other code gives false.
        return (languageAvailability == TextToSpeech.LANG_AVAILABLE)
            || (languageAvailability == TextToSpeech.LANG_COUNTRY_AVAILABLE);
    }

    /*
        Returns true if it successfully enqueued,
        which does not necessarily mean it was actually
        spoken correctly.

        NOTE: This will stop its speaking.
    */
    protected static boolean textToSpeechSpeak(String text, String localeStringData, float volume)
    {
        if (!textToSpeechInitialized)
        {
            Log.e(LOG_TAG, "Text-to-Speech not initialized!");
            return false;
        }

        // Any current utterance is stopped first, and QUEUE_FLUSH below also drops anything still
        // queued.
        if (textToSpeech.isSpeaking())
            textToSpeech.stop();

        int result;

        String[] localeData = localeStringData.split("-");

        if (localeData.length == 0 || localeData.equals(""))
        {
            Log.e(LOG_TAG, "Invalid locale data: " + localeStringData);
            return false;
        }

        if (localeData.length <= 1) // Just language
            result = textToSpeech.setLanguage(new Locale(localeData[0]));
        else // Language and country
            result = textToSpeech.setLanguage(new Locale(localeData[0], localeData[1]));

        // An unsupported language returns false before anything is spoken, though the earlier stop
        // has already happened.
        if (result != TextToSpeech.LANG_AVAILABLE && result != TextToSpeech.LANG_COUNTRY_AVAILABLE)
        {
            Log.e(LOG_TAG, "Could not set locale: " + localeStringData);
            return false;
        }

        Bundle textToSpeechBundle = new Bundle();
        textToSpeechBundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);

        int enqueueResult = textToSpeech.speak(
                text,
                TextToSpeech.QUEUE_FLUSH,
                textToSpeechBundle,
                textToSpeechId + ""
        );

        if (enqueueResult != TextToSpeech.SUCCESS)
        {
            return false;
        }

        textToSpeechId++;

        return true;
    }

    protected static boolean stopTextToSpeech()
    {
        if (!textToSpeechInitialized)
        {
            Log.e(LOG_TAG, "Text-to-Speech not initialized!");
            return false;
        }

        // False here means nothing was being spoken, not an error.
        if (!textToSpeech.isSpeaking())
            return false;

        textToSpeech.stop();

        return true;
    }

    public static void enableWakeLock()
    {
        // Window flags are changed through runOnUiThread, so this can be called from any thread;
        // the screen stays on while the window keeps the flag.
        com.april.NativeInterface.activity.runOnUiThread(() -> {
            com.april.NativeInterface.activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        });

    }

    public static void disableWakeLock()
    {
        com.april.NativeInterface.activity.runOnUiThread(() -> {
            com.april.NativeInterface.activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        });
    }
    public static final String rootWeb = "https://play.google.com/store/apps/details?id=";
    /**
     * Matches optional spaces around any run of digits and dots, including an empty run, which is
     * why checkForUpdates tests for an empty versionName separately.
     */
    public static final String versionRegex = "\\s*[\\.0-9]*\\s*";
    /**
     * Marker and closing text on the store page that bracket the version number.
     */
    public static final String htmlTagsVersion = "itemprop=\"softwareVersion\"> ";
    public static final String htmlTagsWrapped = "  </div> </div>";

}
