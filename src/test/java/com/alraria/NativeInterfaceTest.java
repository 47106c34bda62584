/*
 * Checks com.alraria.NativeInterface's analytics reports and remote config, working through Main's
 * startup. Analytics events are read back from the Android log lines that the analytics library
 * writes. Remote config values come from a properties file named by a system property.
 */
package com.alraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branoza.five.seconds.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest
{
    @Before
    public void start()
    {
        // fetchingCompleted is static and outlives a test, so it is reset here to tell this run's
        // fetch apart from an earlier one.
        NativeInterface.fetchingCompleted = false;
    }

    @After
    public void stop()
    {
        // Cleared so that a later test which sets no server gets a failing fetch.
        System.clearProperty("remoteconfig.server");
    }

    private static List<ShadowLog.LogItem> analyticsEvents()
    {
        // ShadowLog collects the lines written under this tag, one line per event.
        return ShadowLog.getLogsForTag("FirebaseAnalytics");
    }

    @Test
    public void reportsReachAnalyticsWithKeysPairedToValues()
    {
        Robolectric.buildActivity(Main.class).setup();

        NativeInterface.report("level_start");
        // The arrays pair up by index: "mode" goes with "easy" and "score" goes with 120. The
        // event is expected to log as "level_end mode=easy world=forest score=120 stars=3" in some
        // order.
        NativeInterface.report("level_end",
                new String[] {"mode", "world"}, new String[] {"easy", "forest"},
                new String[] {"score", "stars"}, new int[] {120, 3});

        List<ShadowLog.LogItem> events = analyticsEvents();
        assertEquals(2, events.size());
        assertEquals("level_start", events.get(0).msg);
        String withValues = events.get(1).msg;
        assertTrue(withValues, withValues.startsWith("level_end "));
        // Bundle key order is not fixed, so each pair is only checked to appear after a space.
        for (String pair : new String[] {"mode=easy", "world=forest", "score=120", "stars=3"})
            assertTrue(withValues, withValues.contains(" " + pair));
    }

    @Test
    public void screenViewCarriesTheScreenName()
    {
        Robolectric.buildActivity(Main.class).setup();

        NativeInterface.setScreenView("menu");

        assertEquals("screen_view screen_name=menu", analyticsEvents().get(0).msg);
    }

    @Test
    public void remoteConfigGivesFetchedValuesAndEmptyForUnknownKeys() throws Exception
    {
        File server = File.createTempFile("remote-config", ".properties");
        // Properties format. It becomes the values that the remote config fetch activates.
        Files.writeString(server.toPath(), "ads_enabled=true\nwelcome=Hello\n");
        System.setProperty("remoteconfig.server", server.getPath());

        Robolectric.buildActivity(Main.class).setup();

        // The fetch is expected to have finished by the time setup returns, with no further
        // waiting.
        assertTrue(NativeInterface.fetchingCompleted);
        assertEquals("true", NativeInterface.getString("ads_enabled"));
        assertEquals("Hello", NativeInterface.getString("welcome"));
        // A key that the server did not send reads as an empty string.
        assertEquals("", NativeInterface.getString("missing"));
    }

    @Test
    public void failedFetchStillCompletes()
    {
        // This path cannot be read, so the fetch fails. Completion must still be flagged.
        System.setProperty("remoteconfig.server", "/nonexistent/remote-config.properties");

        Robolectric.buildActivity(Main.class).setup();

        assertTrue(NativeInterface.fetchingCompleted);
    }
}
