package com.ixlerel.dev5820.app636799;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as the screens start it, for each sound type and source. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String X = "com.ixlerel.dev5820.app636799.SetRingtoneService.";
    private static final byte[] REMOTE = "remote sound".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter(X + "RINGTONE_SET");
        filter.addAction(X + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(X.length()));
            }
        }, filter);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/bell.mp3", exchange -> {
            exchange.sendResponseHeaders(200, REMOTE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REMOTE);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(X + "AUDIO_ITEM", item);
        intent.putExtra(X + "AUDIO_FOLDER", folder);
        intent.putExtra(X + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // the default of the setting, checked against MediaStore: its folder, flags and content
    private void assertDefault(String setting, String folder, String flag, byte[] content) throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse(Settings.System.getString(resolver, setting));
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(folder));
            for (String f : flags) {
                assertEquals(f, f.equals(flag) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(f)));
            }
        }
        assertArrayEquals(content, read(resolver.openInputStream(uri)));
    }

    @Test
    public void setsAnAssetAsRingtoneNotificationOrAlarm() throws Exception {
        byte[] asset = read(app.getAssets().open("playback/silence.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int t = 0; t < types.length; t++) {
            set(new AudioItem("silence.wav", "Silence", "", AudioItem.Type.ASSET), "playback", types[t]);
            assertEquals(List.of("RINGTONE_SET"), broadcasts);
            assertDefault(settings[t], dirs[t], flags[t], asset);
            broadcasts.clear();
        }
    }

    @Test
    public void setsARemoteFile() throws Exception {
        set(new AudioItem(url("/sounds/bell.mp3"), "Bell", "", AudioItem.Type.REMOTE), null,
                RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        assertDefault(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, REMOTE);
    }

    @Test
    public void aTrackThatCannotBeFetchedIsReported() {
        set(new AudioItem(url("/sounds/gone.mp3"), "Gone", "", AudioItem.Type.REMOTE), null,
                RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR"), broadcasts);
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }
}
