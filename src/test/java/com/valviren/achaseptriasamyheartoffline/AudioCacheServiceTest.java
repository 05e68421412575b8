/*
 * Tests the audio cache service, its loader and its cache map under Robolectric, against a local
 * HTTP server that serves a fake MP3 and an HTML page. Each test starts services through a
 * ServiceHost and then checks the local broadcasts gathered by one receiver, the files on disk and
 * the service's cache entries. setUp registers the receiver for the cache broadcasts; tearDown
 * destroys the services, unregisters the receiver and stops the server, so one test never sees
 * another's broadcasts. The asserts that follow each host.start or host.run call rely on the work
 * started having already finished.
 */
package com.valviren.achaseptriasamyheartoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Cache action, broadcast and extra names are all built from this prefix, so it has to match
     * the names the service itself uses.
     */
    static final String PREFIX = "com.examplestudio.achaseptriasamyheartoffline.";
    /**
     * Body of the fake track; downloaded files are compared with it byte for byte.
     */
    private static final byte[] AUDIO = "ID3 fake audio bytes".getBytes();

    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private ServiceHost host;
    private HttpServer server;
    private String audioUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", AUDIO));
        // Answers 200 with an HTML content type, used to check that a non-audio answer ends in an
        // error.
        server.createContext("/page.html", exchange -> reply(exchange, "text/html", "<html/>".getBytes()));
        server.start();
        audioUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        IntentFilter filter = new IntentFilter();
        for (String what : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + what);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        host.destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body)
            throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Builds an explicit AudioCacheService intent. An extra is added only for a String or Boolean
     * value, so a null value, as in START, gives an intent with no extra at all.
     */
    private Intent command(String action, String extra, Object value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (value instanceof String) {
            intent.putExtra(PREFIX + "extra." + extra, (String) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(PREFIX + "extra." + extra, (Boolean) value);
        }
        return intent;
    }

    /**
     * Strips the cache broadcast prefix so actions can be compared as short names such as
     * "DOWNLOADED"; the filter admits only cache actions, so every received action has that
     * prefix.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
        }
        return actions;
    }

    /**
     * Returns the latest broadcast whose action ends in "." plus what, or null if none came; each
     * later match replaces the earlier one.
     */
    private Intent last(String what) {
        Intent found = null;
        for (Intent intent : received) {
            found = intent.getAction().endsWith("." + what) ? intent : found;
        }
        return found;
    }

    private AudioCacheService service() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadFetchesIntoCacheAndPlays_againIsAlreadyInCache() throws Exception {
        // Immutable PendingIntent for a "PLAY" broadcast, handed to the service as the autoplay
        // intent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = command("DOWNLOAD", "FROM_URI", audioUrl)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play);
        host.start(download);

        // The order must be DOWNLOADING before DOWNLOADED; if the check fails, the message prints
        // the full action list.
        assertTrue(actions().toString(), actions().indexOf("DOWNLOADING") < actions().indexOf("DOWNLOADED"));
        String toPath = last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(toPath).toPath()));
        assertTrue(service().isCached(audioUrl));
        // Autoplay is seen through Robolectric's record of ordinary broadcasts: the first one sent
        // must be the PLAY intent.
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second download of the same URL must not fetch again; it must answer ALREADY_IN_CACHE
        // with the same path.
        host.start(command("DOWNLOAD", "FROM_URI", audioUrl));
        assertEquals(toPath, last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        // By now the service must have left the foreground.
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndMissingFileGiveError() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both an HTML answer and the server's 404 for an unknown path must end with an ERROR
        // broadcast, item status ERROR and no file at the cache path.
        for (String uri : new String[] {base + "/page.html", base + "/missing.mp3"}) {
            // Cleared so each URI is checked only against its own broadcasts.
            received.clear();
            host.start(command("DOWNLOAD", "FROM_URI", uri));
            assertTrue(actions().contains("ERROR"));
            assertEquals(CacheItem.CacheStatus.ERROR, service().getItem(uri).status);
            assertFalse(new File(service().getCachePath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesCachedFileOffline_downloadOfflineLeavesForeground() {
        host.start(command("DOWNLOAD", "FROM_URI", audioUrl));
        String path = service().getCachePath(audioUrl);

        // Offline: NetworkChecker.isAvailable() answers false.
        try (MockedStatic<NetworkChecker> offline = mockStatic(NetworkChecker.class)) {
            // Deleting must work without a network: the file is removed, the URL is no longer
            // cached, and the item goes back to READY.
            host.start(command("DELETE", "FROM_URI", audioUrl));
            assertEquals(path, last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
            assertFalse(new File(path).exists());
            assertFalse(service().isCached(audioUrl));
            assertEquals(CacheItem.CacheStatus.READY, service().getItem(audioUrl).status);

            // A download tried while offline must leave the URL uncached and the service out of
            // the foreground.
            host.start(command("DOWNLOAD", "FROM_URI", audioUrl));
            assertFalse(service().isCached(audioUrl));
            assertTrue(shadowOf(service()).isForegroundStopped());
        }
    }

    @Test
    public void boundClientDownloadsAndSetsStatus() {
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service().onBind(new Intent())).getService();
        assertTrue(bound.download(audioUrl));
        // The asserts after this call rely on host.run() having carried out the work that
        // download() started.
        host.run();
        assertTrue(bound.isCached(audioUrl));
        assertTrue(new File(bound.getCachePath(audioUrl)).exists());

        bound.setItemStatus(audioUrl, CacheItem.CacheStatus.CANCELLED);
        host.run();
        assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
    }

    @Test
    public void saveCacheThenLoadItInNewInstance() {
        host.start(command("DOWNLOAD", "FROM_URI", audioUrl));
        String path = service().getCachePath(audioUrl);
        host.start(command("SAVE_CACHE", "FILENAME", "saved_cache"));
        assertEquals("saved_cache", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // The services are destroyed before the reload, so the entry and its path can only come
        // from the saved file.
        host.destroyAll();
        AudioCacheService.registerCache("saved_cache", null);
        host.start(command("LOAD_CACHE", "FILENAME", "saved_cache"));
        assertEquals("saved_cache", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service().isCached(audioUrl));
        assertEquals(path, service().getCachePath(audioUrl));
    }

    @Test
    public void loadingMissingCacheGivesError() {
        host.start(command("LOAD_CACHE", "FILENAME", "no_such_cache"));
        // The last broadcast, not merely some broadcast, has to be ERROR.
        assertEquals(actions().toString(), "ERROR", actions().get(actions().size() - 1));
    }

    @Test
    public void mergeAndDeleteFoldsOldCacheIn() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("http://old/a.mp3", "/old/a.mp3");
        old.setDownloaded("http://old/a.mp3", true);
        old.save(app, "old_cache");

        // START first creates the service whose cache the old entries must end up in.
        host.start(command("START", null, null));
        host.start(new Intent(app, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "old_cache").putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        assertEquals("old_cache", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service().isCached("http://old/a.mp3"));
        assertFalse(app.getFileStreamPath("old_cache").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old_cache", false));
    }

    @Test
    public void downloadForOldCacheIsWrittenByUpdater() throws Exception {
        host.start(command("LOAD_CACHE", "FILENAME", "cache_a"));
        // The LOAD_CACHE for cache_b is queued behind the download, yet the download must still be
        // recorded in cache_a, the cache that was loaded when the download was requested.
        app.startService(command("DOWNLOAD", "FROM_URI", audioUrl));
        app.startService(command("LOAD_CACHE", "FILENAME", "cache_b"));
        host.run();

        assertTrue(AudioCacheMap.load(app, "cache_a").isDownloaded(audioUrl));
        assertEquals(audioUrl, last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void lastDownloadAutoSavesCurrentCache() throws Exception {
        host.start(command("LOAD_CACHE", "FILENAME", "auto_cache"));
        host.start(command("DOWNLOAD", "FROM_URI", audioUrl));

        // Nothing here saves the cache explicitly, so finding the URL in the file shows that the
        // service saved after its last download.
        assertTrue(AudioCacheMap.load(app, "auto_cache").isDownloaded(audioUrl));
    }

    @Test
    public void mapDropsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Trace with 2 entries allowed: getItem("a") makes the order b, a. Adding c drops b, and
        // adding d drops a, whose downloaded file is deleted. Only a reaches the listener, so b,
        // which was never downloaded, reports nothing.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        File file = File.createTempFile("cached", ".mp3");
        map.setPath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setPath("b", "");
        map.getItem("a");
        map.setPath("c", "");
        map.setPath("d", "");
        host.run();

        assertFalse(map.contains("b"));
        assertFalse(file.exists());
        assertEquals("[a true]", deleted.toString());
    }

    @Test
    public void mergeKeepsDownloadedCopy() {
        AudioCacheMap active = new AudioCacheMap(10, null);
        active.setPath("x", "/active/x");
        active.setDownloaded("y", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("x", "/other/x");
        other.setDownloaded("x", true);
        other.setPath("y", "/other/y");
        other.setPath("z", "/other/z");

        // Trace: x is downloaded only in other, so other's path wins. y is downloaded only in
        // active, so active keeps it along with its empty path. z exists only in other and is
        // added.
        active.merge(other);
        assertEquals("/other/x", active.getPath("x"));
        assertTrue(active.isDownloaded("y"));
        assertEquals("", active.getPath("y"));
        assertEquals("/other/z", active.getPath("z"));
    }
}
