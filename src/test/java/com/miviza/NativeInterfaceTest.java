/*
 * Checks com.miviza.NativeInterface's update check against a local HTTP server. The server answers
 * /check.php with a list of files, one per line. The test then reads DownloadManager's queue to
 * see which downloads were dropped and which were added. Entries placed by the test point under
 * /earlier, and entries added by the check point under /archive.
 */
package com.miviza;

import static org.junit.Assert.assertEquals;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.april.Background;
import com.branoza.five.seconds.Main;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest
{
    private Main main;
    private HttpServer server;
    private String baseUrl;
    /**
     * Volatile because the server's handler thread reads answer and writes query, while the test
     * thread does the reverse.
     */
    private volatile String answer;
    private volatile String query;

    @Before
    public void start() throws Exception
    {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // Port 0 lets the system pick a free port. The real port is read back into baseUrl once
        // the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check.php", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private DownloadManager downloads()
    {
        return (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The path is relative to the server, so "/main/levels/old.pak" becomes a download saved to
     * /earlier/main/levels/old.pak.
     */
    private void enqueue(String path)
    {
        downloads().enqueue(new DownloadManager.Request(Uri.parse(baseUrl + path))
                .setDestinationUri(Uri.fromFile(new File("/earlier" + path))));
    }

    // "URI destination", for every download that DownloadManager holds.
    private List<String> enqueued()
    {
        List<String> result = new ArrayList<>();
        try (Cursor cursor = downloads().query(new DownloadManager.Query()))
        {
            while (cursor.moveToNext())
                result.add(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)).substring(baseUrl.length())
                        + " " + cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
        }
        return result;
    }

    private List<String> checkForUpdates(String answer) throws Exception
    {
        this.answer = answer;
        // The check is awaited because it runs on threads it starts. The group and revision are
        // expected in the query string.
        Background.await(() -> NativeInterface.checkForUpdates(baseUrl, "main", 7, "/archive"));
        assertEquals("group=main&revision=7", query);
        return enqueued();
    }

    @Test
    public void onlinePathIsTheExternalCacheFolder()
    {
        assertEquals(main.getExternalCacheDir().getAbsolutePath(), NativeInterface.getOnlinePath());
    }

    @Test
    public void updatesEnqueueListedFilesAndDropObsoleteOnes() throws Exception
    {
        enqueue("/main/levels/old.pak");
        enqueue("/main/levels/kept.pak");
        enqueue("/other/levels/old.pak");

        // The answer lists kept.pak and new.pak for group main. main's old.pak is dropped, while
        // the earlier kept.pak stays. The other group's entry is left alone. Each listed file is
        // added with the group folder removed under /archive, so main/sounds/new.pak goes to
        // /archive/sounds/new.pak.
        assertEquals(Arrays.asList(
                "/main/levels/kept.pak file:///earlier/main/levels/kept.pak",
                "/other/levels/old.pak file:///earlier/other/levels/old.pak",
                "/main/levels/kept.pak file:///archive/levels/kept.pak",
                "/main/sounds/new.pak file:///archive/sounds/new.pak"),
                checkForUpdates("main/levels/kept.pak\nmain/sounds/new.pak\n"));
    }

    @Test
    public void emptyAnswerChangesNoDownloads() throws Exception
    {
        enqueue("/main/levels/old.pak");

        // With an empty answer, nothing is dropped or added, even though old.pak is not listed.
        assertEquals(Arrays.asList("/main/levels/old.pak file:///earlier/main/levels/old.pak"), checkForUpdates(""));
    }
}
