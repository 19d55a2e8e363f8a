/*
 * Tests AudioCacheService's cache jobs under Robolectric, which records started services without
 * running them. Each test sends an action intent through onStartCommand, then runs the queued
 * helper service (FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater) by hand.
 * A local HttpServer on a free port serves the track. A LocalBroadcastManager receiver collects
 * broadcasts into received, where last and count search them. The main looper is idled after each
 * step so queued work and broadcasts land before the assertions.
 */
package com.ixlerel.dev5820.app636799;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The cache jobs, each started by AudioCacheService's intent, with a track served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name the tests build.
     */
    private static final String P = "com.ixlerel.dev5820.app636799.";
    private static final String E = P + "extra.";
    /**
     * Only these actions are recorded, so last returns null for any broadcast missing from this
     * list.
     */
    private static final String[] BROADCASTS = {
            "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
            "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
            "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
            "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            "AudioCacheUpdater.broadcast.SAVED"};

    /**
     * Filled with (byte) i, so values wrap every 256 bytes (audio[256] is 0); readAllBytes can
     * then check the copy byte for byte.
     */
    private final byte[] audio = new byte[3000];
    /**
     * Kept in delivery order; last scans it from the end to find the newest match.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    /**
     * Accept header of the latest request to a path registered through serve.
     */
    private String accept;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted, so the code under test finds it usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Port 0 takes any free port, which url reads back; backlog 0 leaves the queue length to
        // the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg", audio);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(P + action);
        }
        // IntentFilter matching still accepts intents that carry no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created but never started; each test delivers its intents through start.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Reverses setUp; stop(0) closes the server without waiting for open exchanges.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * Every request on path gets status 200 and the whole body.
     */
    private void serve(String path, final String type, final byte[] body) {
        server.createContext(path, exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length above 0 gives a fixed-length response rather than a chunked one.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent action(String action) {
        return new Intent(P + "AudioCache.action." + action);
    }

    private void start(Intent intent) {
        // Each call passes flags 0 and startId 1.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        // Runs everything already queued on the main looper, including local broadcast delivery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service the app started of the given class, skipping others. */
    private Intent next(Class<?> cls) {
        Intent intent;
        // getNextStartedService removes each intent it returns, so services of other classes
        // skipped here are gone for later calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    private void runDownloader(Intent intent) {
        // A fresh downloader each time; calling onHandleIntent directly runs the transfer on the
        // test thread, so it has finished on return.
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(intent);
        idle();
    }

    /** Starts DOWNLOAD of uri and runs the downloader the service starts. */
    private String download(String uri) {
        start(action("DOWNLOAD").putExtra(E + "FROM_URI", uri));
        runDownloader(next(FileDownloader.class));
        // Throws NullPointerException if no DOWNLOADED was received, which fails the test.
        return last("AudioCache.broadcast.DOWNLOADED").getStringExtra(E + "TO_PATH");
    }

    private Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(P + action)) {
                return received.get(i);
            }
        }
        return null;
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : received) {
            n += intent.getAction().equals(P + action) ? 1 : 0;
        }
        return n;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 polls 10 ms apart, about five seconds, idling the looper in between; the
        // final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndAutoplays() throws Exception {
        String uri = url("/song.mp3");
        // Sent when autoplay fires; checked through the app's recorded broadcasts, not the local
        // ones.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(action("DOWNLOAD").putExtra(E + "FROM_URI", uri)
                .putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT", play));
        runDownloader(next(FileDownloader.class));

        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(E + "TO_PATH");
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADING").getStringExtra(E + "TO_PATH"));
        // The last progress report gives the full 3000 bytes.
        assertEquals(3000, last("FileDownloader.broadcast.PROGRESS").getLongExtra(E + "PROGRESS_BYTES", 0));
        assertEquals("audio/*", accept);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, service.getPath(uri));
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // getBroadcastIntents holds only context broadcasts, so the last one is the autoplay
        // intent.
        assertEquals("test.PLAY", sent.get(sent.size() - 1).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file already there is the answer: no new download, nothing left in
        // the foreground.
        start(action("DOWNLOAD").putExtra(E + "FROM_URI", uri));
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
        // A cached track queues no new downloader.
        assertNull(next(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedTrack() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);

        start(action("DELETE").putExtra(E + "FROM_URI", uri));
        // DELETED can arrive after start returns, so the test polls for it.
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(E + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void savedCacheFileLoadsBackTheSameEntries() throws Exception {
        // Entries are set straight on the service's current cache, with no download.
        service.setState("http://a/1.mp3", CacheItem.CacheState.QUEUED);
        service.setPosition("http://a/2.mp3", 4000, CacheItem.CacheState.PAUSED);
        service.setDownloaded("http://a/2.mp3", true);

        start(action("SAVE_CACHE").putExtra(E + "FILENAME", "saved.dat"));
        Intent saverIntent = next(AudioCacheSaver.class);
        AudioCacheSaver saver = Robolectric.buildIntentService(AudioCacheSaver.class).create().get();
        // Started through onStartCommand rather than onHandleIntent, so the test waits until both
        // SAVED and stopForeground have happened.
        saver.onStartCommand(saverIntent, 0, 1);
        await(() -> last("AudioCache.broadcast.SAVED") != null && shadowOf(saver).isForegroundStopped());
        // The static registry entry saved under that file name.
        AudioCacheMap saved = AudioCacheService.getCache("saved.dat");

        start(action("LOAD_CACHE").putExtra(E + "FILENAME", "saved.dat"));
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        idle();
        assertNotNull(last("AudioCacheLoader.broadcast.LOADED"));
        AudioCacheMap loaded = AudioCacheService.getCache("saved.dat");
        // Loading puts a new map object in the registry, so the checks below read the file's
        // contents.
        assertNotSame(saved, loaded);
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getState("http://a/1.mp3"));
        CacheItem item = loaded.getItem("http://a/2.mp3");
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(4000, item.position);
        assertTrue(item.downloaded);
        // The registry is static and outlives each test, so its entry is cleared here.
        AudioCacheService.putCache("saved.dat", null);
    }

    @Test
    public void downloadForACacheFileNoLongerCurrentIsMarkedThroughTheUpdater() throws Exception {
        String uri = url("/song.mp3");
        // The cache changes between queuing and running the download, so the finished download
        // belongs to a cache that is no longer current.
        service.selectCache("first.dat");
        start(action("DOWNLOAD").putExtra(E + "FROM_URI", uri));
        Intent download = next(FileDownloader.class);
        service.selectCache("second.dat");
        runDownloader(download);

        Intent updaterIntent = next(AudioCacheUpdater.class);
        assertEquals("first.dat", updaterIntent.getStringExtra(E + "AUDIO_CACHE_FILENAME"));
        Robolectric.buildIntentService(AudioCacheUpdater.class).create().get().onHandleIntent(updaterIntent);
        idle();
        assertNotNull(last("AudioCacheUpdater.broadcast.SAVED"));
        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(E + "TO_PATH");
        assertTrue(new File(path).exists());

        AudioCacheMap first = new AudioCacheMap();
        // A fresh map read from disk checks what the updater wrote, not the service's memory.
        first.load(app, "first.dat", new CancelFlag());
        assertTrue(first.isDownloaded(uri));
        assertEquals(path, first.getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(uri));
        // The download was not added to the current second cache.
        assertFalse(service.contains(uri));
        AudioCacheService.putCache("first.dat", null);
        AudioCacheService.putCache("second.dat", null);
    }

    @Test
    public void htmlAnswerOrFailedRequestGivesErrorAndNoFile() throws Exception {
        // Served with status 200, so only the content type marks this as no audio.
        serve("/page", "text/html; charset=utf-8", "<html>Not here</html>".getBytes("UTF-8"));
        // Each case pairs a URL with text its error message must contain; /gone.mp3 has no
        // handler, so the server answers 404.
        String[][] cases = {{url("/page"), "text/html"}, {url("/gone.mp3"), "404"}};
        for (String[] c : cases) {
            start(action("DOWNLOAD").putExtra(E + "FROM_URI", c[0]));
            runDownloader(next(FileDownloader.class));
            Intent error = last("AudioCache.broadcast.ERROR");
            assertEquals(c[0], error.getStringExtra(E + "FILE"));
            assertTrue(error.getStringExtra(E + "ERROR_MESSAGE").contains(c[1]));
            String path = last("AudioCache.broadcast.DOWNLOADING").getStringExtra(E + "TO_PATH");
            // Neither the final file nor its .part file is left behind.
            assertFalse(new File(path).exists());
            assertFalse(new File(path + ".part").exists());
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(c[0]).state);
            assertFalse(service.isDownloaded(c[0]));
        }
        // No case in the loop produced DOWNLOADED.
        assertNull(last("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void missingCacheFileIsReportedAndAMissingMergeSourceIsNotAskedForAgain() {
        start(action("LOAD_CACHE").putExtra(E + "FILENAME", "nothing.dat"));
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        idle();
        assertNotNull(last("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        // A missing cache file also broadcasts ERROR, with an empty FILE extra.
        assertEquals("", last("AudioCache.broadcast.ERROR").getStringExtra(E + "FILE"));
        assertNull(AudioCacheService.getCache("nothing.dat"));

        service.mergeCacheFile("legacy.dat");
        Intent merge = next(AudioCacheLoader.class);
        // A merge request asks the loader to delete the source file after merging.
        assertTrue(merge.getBooleanExtra(E + "MERGE_AND_DELETE", false));
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(merge);
        idle();
        service.mergeCacheFile("legacy.dat");
        // Once the merge source has been found missing, asking again queues no loader.
        assertNull(next(AudioCacheLoader.class));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        // firstBytes signals that the first half is sent; rest holds the second half for up to
        // five seconds, so the cancel lands mid-transfer.
        final CountDownLatch firstBytes = new CountDownLatch(1);
        final CountDownLatch rest = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 6000 bytes but sends 3000 until rest is released.
            exchange.sendResponseHeaders(200, 2 * audio.length);
            OutputStream out = exchange.getResponseBody();
            out.write(audio);
            out.flush();
            firstBytes.countDown();
            try {
                rest.await(5, TimeUnit.SECONDS);
                out.write(audio);
            } catch (Exception e) {
                // the client is gone
            }
            exchange.close();
        });
        String uri = url("/slow.mp3");
        start(action("DOWNLOAD").putExtra(E + "FROM_URI", uri));
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        // Started through onStartCommand so the transfer runs off the test thread, leaving the
        // test thread free to cancel.
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 1);
        assertTrue(firstBytes.await(5, TimeUnit.SECONDS));
        await(() -> last("AudioCache.broadcast.DOWNLOADING") != null);
        String path = last("AudioCache.broadcast.DOWNLOADING").getStringExtra(E + "TO_PATH");

        service.cancelDownload(uri);
        // cancelDownload queues a second downloader intent, delivered with startId 2.
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
        // The downloader stops itself, as Android then destroys it.
        downloader.destroy();
        // Lets the handler finish, writing to a connection the client may already have closed.
        rest.countDown();
        // One CANCELLED from the cancel request, one from the stopped transfer.
        await(() -> count("FileDownloader.broadcast.CANCELLED") == 2);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertNull(last("AudioCache.broadcast.DOWNLOADED"));
    }
}
