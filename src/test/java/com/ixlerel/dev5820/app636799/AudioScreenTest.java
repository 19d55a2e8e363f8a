/*
 * Opens each of the fifteen audio screen activities from the launcher list, one run per class, and
 * uses it the way a person would. setUp serves sample media on a local HTTP server at port 8080
 * and registers fake durations with Robolectric's MediaPlayer. It also creates a file under the
 * external Music folder and binds an AudioService that a screen's bindService reaches. open, run
 * and the click and menu helpers then drive the app. run delivers the services it starts: playlist
 * managers are handled inline, AudioService intents go to the bound instance, and anything else is
 * kept in started. Most tests then assert on the screen's views, toasts, dialogs or the service's
 * state.
 */
package com.ixlerel.dev5820.app636799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each audio screen opened from the launcher and used as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * The parameter source: each class here gives one run of every test, named by its simple name.
     */
    static final Class<?>[] SCREENS = {Audioplayer_1584796723_d2451f92b3.class,
            Audioplayer_1584797066_0f552ca99c.class, Audioplayer_1584798369_fdf72e570a.class,
            Audioplayer_1584798749_728f9139d4.class, Audioplayer_1584800901_10d2468426.class,
            Audioplayer_1584801200_30a19db86b.class, Audioplayer_1584804410_bcb33fe11d.class,
            Audioplayer_1584818379_1e63e615df.class, Audioplayer_1584797399_f5239dc7f2.class,
            Audioplayer_1584797785_e63d2e53d6.class, Audioplayer_1584801608_680b538868.class,
            Audioplayer_1584802028_959a1375ca.class, Audioplayer_1584804080_0fb1abcb96.class,
            Audioplayer_1584818699_9a6d76d3da.class, Audioplayer_1584819101_2f9dc15ee5.class};
    /** Screens whose track-info helpers show a track's location where the others show its description. */
    static final List<Class<?>> SHOWING_LOCATION = Arrays.<Class<?>>asList(Audioplayer_1584801608_680b538868.class,
            Audioplayer_1584802028_959a1375ca.class, Audioplayer_1584804080_0fb1abcb96.class,
            Audioplayer_1584818699_9a6d76d3da.class, Audioplayer_1584819101_2f9dc15ee5.class);
    /** Screens whose own inline track-info code shows no tags of a file. */
    static final List<Class<?>> WITHOUT_TAGS = Arrays.<Class<?>>asList(Audioplayer_1584796723_d2451f92b3.class,
            Audioplayer_1584797066_0f552ca99c.class, Audioplayer_1584798369_fdf72e570a.class,
            Audioplayer_1584798749_728f9139d4.class, Audioplayer_1584800901_10d2468426.class,
            Audioplayer_1584804410_bcb33fe11d.class);
    /**
     * Package prefix shared by the app's intent actions and class names.
     */
    static final String X = "com.ixlerel.dev5820.app636799.";
    /**
     * Must match the server address built in setUp; the sample playlists point at it.
     */
    static final String HOST = "http://127.0.0.1:8080/";

    /**
     * Each row holds the class and its simple name; the name labels the run and also finds
     * per-screen resources such as "<name>_activity_title".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        List<Object[]> list = new ArrayList<Object[]>();
        for (Class<?> c : SCREENS) {
            list.add(new Object[]{c, c.getSimpleName()});
        }
        return list;
    }

    private final Class<? extends Activity> screenClass;
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<Intent>();
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private HttpServer server;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private File music;

    /**
     * Unchecked cast: every entry of SCREENS is an Activity subclass.
     */
    @SuppressWarnings("unchecked")
    public AudioScreenTest(Class<?> screenClass, String name) {
        this.screenClass = (Class<? extends Activity>) screenClass;
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        // The sample playlists name port 8080; another run on this machine may hold it a while.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            } catch (BindException e) {
                if (i == 1200) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/", exchange -> {
            // Only "/7.html" answers 200. All other paths get 404 with the same body, so the live
            // stream's status lookup can tell the page apart. The body's values reappear in the
            // live stream's expected info text in
            // showsTrackInfoOfAnAssetARemoteFileAndALiveStream.
            byte[] body = "3,1,10,100,2,128,Artist - Song".getBytes("UTF-8");
            boolean page = exchange.getRequestURI().getPath().equals("/7.html");
            exchange.sendResponseHeaders(page ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Maps an asset's file descriptor to the key "asset@<offset>", so a descriptor the app
        // opens itself for tone.wav matches the one registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("tone.wav")) {
            // Gives tone.wav a 61000 ms duration, shown as "1:01" in tappingATrackPlaysIt.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength()), new MediaInfo(61000, 0));
        }
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        new File(music, "song.wav").createNewFile();
        // The remote file, the live stream and the local song each get a 2000 ms duration so the
        // fake MediaPlayer can prepare them.
        for (String uri : new String[]{HOST + "remote.wav", HOST + "stream", new File(music, "song.wav").getPath()}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(2000, 0));
        }
        startAudioService();
    }

    /** The AudioService a screen's bindService reaches. */
    private void startAudioService() {
        // The START action with the app's prefix and an explicit AudioService component, the same
        // intent shape the screen binds with.
        Intent bind = new Intent(X + "audio.action.START", null, app, AudioService.class);
        serviceController = Robolectric.buildService(AudioService.class, bind).create();
        service = serviceController.get();
        // Makes any bindService for the AudioService component get this instance's binder, so test
        // and screen share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(bind));
    }

    @After
    public void tearDown() {
        // controller is null when a test never opened a screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        serviceController.destroy();
        server.stop(0);
        // Clears the descriptor transform and registered data sources so the next run starts
        // clean.
        DataSource.reset();
    }

    /** Opens the screen from the launcher's list, as a user does; the screen open before is left. */
    private void open(boolean load) throws Exception {
        if (controller != null) {
            // Closes the previous screen first, then lets its pending work and started services
            // finish before the new one opens.
            controller.pause().stop().destroy();
            run();
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        // The launcher's entries array holds full class names, so the screen's row is found by its
        // name.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_entries))
                .indexOf(screenClass.getName());
        // Clicks the row's real view so the launcher starts the screen through its own intent,
        // which is then taken from the shadow.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        controller = Robolectric.buildActivity(screenClass, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        // load false leaves the playlist manager unrun, so the screen has no list yet.
        if (load) {
            run();
        }
    }

    /** Lets the app run: the main looper, and the services it started, as Android would deliver them. */
    private void run() throws Exception {
        // Each round idles the main looper and hands over one started service; it ends when none
        // is left, or after 100 rounds so services that keep starting others cannot hang the test.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String target = next.getComponent().getClassName();
            if (target.endsWith("_PlaylistManager")) {
                // Playlist manager intent services are created and handled here, on the test
                // thread, as Android would run them off the main thread.
                Robolectric.buildIntentService(Class.forName(target).asSubclass(IntentService.class), next)
                        .create().handleIntent();
            } else if (target.equals(AudioService.class.getName())) {
                // Goes to the bound instance, not a new one, so its state stays visible to the
                // test.
                service.onStartCommand(next, 0, 1);
            } else {
                // Kept for the test to handle itself, as the ringtone test does with the last
                // entry.
                started.add(next);
            }
        }
    }

    /**
     * Children of the recycler; an index beyond the laid-out rows gives null.
     */
    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private List<String> rows() {
        // Reads titles from the adapter, not the views, so rows not laid out still count.
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private void click(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        run();
    }

    private void menu(int itemId) throws Exception {
        shadowOf(screen).clickMenuItem(itemId);
        run();
    }

    /** Long-presses a row and picks the item of its context menu. */
    private void contextMenu(int row, int title) throws Exception {
        // Robolectric shows an activity's context menu as an AlertDialog whose adapter holds the
        // MenuItems.
        row(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matched by the item's visible title, since the menu's ids are not known here.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(app.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                run();
                return;
            }
        }
        // Reached only when no item bears the wanted title.
        throw new AssertionError("no menu item " + app.getString(title));
    }

    private String shared() {
        // Takes the activity the screen started last and requires it to be a share intent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Asks a freshly opened screen for a row's track info (Robolectric prepares a dialog only when
     * it is first made), waits for the lookup and returns the info dialog's visible texts.
     */
    private List<String> trackInfo(int row) throws Exception {
        open(true);
        contextMenu(row, R.string.audio_context_menu_track_info);
        return shownInfo();
    }

    private List<String> shownInfo() throws Exception {
        // Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper each
        // round so the lookup's result can be posted.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.support.v7.app.AlertDialog dialog = null;
            if (ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog) {
                dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            }
            // A support AlertDialog counts as the info dialog only once it shows and has a
            // title_text view; other dialogs, such as a progress dialog, are skipped.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                List<String> texts = new ArrayList<String>();
                // Only visible fields are kept, in this order, so each screen's expected list
                // omits what it hides.
                for (String part : new String[]{"title", "artist", "album", "year", "shoutcast", "description"}) {
                    TextView view = (TextView) dialog.findViewById(id("id", part + "_text"));
                    if (view.getVisibility() == View.VISIBLE) {
                        texts.add(view.getText().toString());
                    }
                }
                // Closes the dialog so a later lookup starts from no dialog showing.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return texts;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    /**
     * Looks a resource up by name, for ids and strings named after a screen.
     */
    private int id(String type, String resName) {
        return app.getResources().getIdentifier(resName, type, app.getPackageName());
    }

    @Test
    public void opensWithItsTitleAndExpandedTrackList() throws Exception {
        open(true);
        // Each screen's title string is named after its class, such as "<name>_activity_title".
        assertEquals(app.getString(id("string", name + "_activity_title")), screen.getTitle().toString());
        // The four sample tracks plus song.wav from the Music folder, titled from its file name
        // without the extension.
        assertEquals(Arrays.asList("Tone", "Remote file", "Live stream", "song"), rows());
        // The loaded list is saved in the app's files as "<name>_playlist.json".
        assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        open(true);
        row(0).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Tone", service.getCurrentItem().title);
        assertEquals("Tone", text(R.id.track_title));
        // The seek bar's maximum is tone.wav's registered 61000 ms.
        assertEquals(61000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:01", text(R.id.time_total));
        // 2.5 s of playback is expected to show as "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void controlsPausePlayStepSeekAndStop() throws Exception {
        open(true);
        row(0).performClick();
        run();
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Remote file", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone", text(R.id.track_title));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms is expected to
        // read "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        run();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatAreToldAndKeptForTheNextStart() throws Exception {
        open(true);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);
        // A new service instance stands in for a later start; the modes read back below must come
        // from what was saved.
        startAudioService();
        open(true);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void sharesThePlayingTrackOrARow() throws Exception {
        open(true);
        row(0).performClick();
        run();
        menu(R.id.share);
        assertEquals("Listening to Tone", shared());
        contextMenu(1, R.string.audio_context_menu_share);
        // The row share names the track and its URI, unlike the playing-track share above.
        assertEquals("Listening to Remote file " + HOST + "remote.wav", shared());
    }

    @Test
    public void setsATrackAsRingtoneNotificationOrAlarmAfterAskingForPermission() throws Exception {
        // Mounted storage lets the screen copy the track out for the system setting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        int uid = app.getApplicationInfo().uid;
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        open(true);
        for (int t = 0; t < 3; t++) {
            // Each round first denies the write-settings op, so the screen must ask before it sets
            // the sound.
            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
            contextMenu(0, items[t]);
            // asks to be let change the system settings, and opens them
            android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.write_settings_permission_request),
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult settingsScreen = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsScreen.intent.getAction());
            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            // The op is allowed before the result comes back, as if the user had granted it on the
            // settings screen.
            shadowOf(screen).receiveResult(settingsScreen.intent, Activity.RESULT_OK, null);
            // then, the first time, for storage
            if (t == 0) {
                ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
                shadowOf(app).grantPermissions(request.requestedPermissions);
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
            run();
            // The last intent run left unhandled; it is built as the SetRingtoneService that then
            // writes the setting.
            Intent set = started.remove(started.size() - 1);
            Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
            assertTrue(Settings.System.getString(app.getContentResolver(), settings[t]).startsWith("content://"));
        }
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        // Screens in SHOWING_LOCATION show the track's file or URL where the others show its
        // description.
        boolean location = SHOWING_LOCATION.contains(screenClass);
        try (AssetFileDescriptor afd = app.getAssets().openFd("tone.wav")) {
            // Gives the asset's data source an artist tag, which only screens outside WITHOUT_TAGS
            // show.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        }
        List<String> asset = new ArrayList<String>(Arrays.asList("Tone", location ? "tone.wav" : "A short tone"));
        if (!WITHOUT_TAGS.contains(screenClass)) {
            // The artist goes second, after the title, matching the field order shownInfo reads.
            asset.add(1, "Asset Artist");
        }
        // Each trackInfo call reopens the screen, as its own comment explains.
        assertEquals(asset, trackInfo(0));
        assertEquals(Arrays.asList("Remote file", location ? HOST + "remote.wav" : "A file on a server"), trackInfo(1));
        String n = System.getProperty("line.separator");
        // The live stream's title gets the server's current song, and its second field the status
        // page's values, joined by the platform's line separator.
        assertEquals(Arrays.asList("Live stream" + n + n + "Artist - Song", "Stream is online" + n
                + "Listeners: 3 (2 unique)" + n + "Peak listeners: 10" + n + "Max listeners: 100" + n
                + "Bitrate: 128 kbps", location ? HOST + "stream" : "A live stream"), trackInfo(2));
    }

    @Test
    public void recreatedWhileLookingUpAnAssetsInfoShowsItBeforeTheListArrives() throws Exception {
        // the state a screen keeps while its progress dialog (3) looks up an asset's info
        Bundle state = new Bundle();
        // The same track type and fields as the list's first row.
        state.putParcelable("GettingTrackInfo", new AudioItem("tone.wav", "Tone", "A short tone", AudioItem.Type.ASSET));
        Bundle dialogs = new Bundle();
        // Uses the keys Activity saves its managed dialogs under, so restoring shows dialog 3
        // again.
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        ActivityController<? extends Activity> recreated = Robolectric.buildActivity(screenClass,
                new Intent().setClassName(app, screenClass.getName())).setup(state);
        controller = recreated;
        screen = controller.get();
        // The info is shown from the saved track alone; no run() is made, so the playlist manager
        // has not delivered the list.
        assertEquals("Tone", shownInfo().get(0));
    }

    @Test
    public void refreshExpandsAndSavesTheListAndGoToCurrentTrackAnswers() throws Exception {
        open(true);
        // A file added after opening only appears once refresh reloads the folder.
        new File(music, "more.wav").createNewFile();
        menu(R.id.refresh);
        // The new track is expected in name order, between "Live stream" and "song".
        assertEquals(Arrays.asList("Tone", "Remote file", "Live stream", "more", "song"), rows());
        String saved = new String(Files.readAllBytes(app.getFileStreamPath(name + "_playlist.json").toPath()), "UTF-8");
        assertTrue(saved.contains("more.wav"));
        menu(R.id.goto_current_track);
        // Nothing has been played, so there is no current track to go to.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshUnderShuffleLeavesThePlayOrderShuffled() throws Exception {
        open(true);
        // Shuffle is turned on before refresh, so the refreshed list must keep a shuffled order.
        menu(R.id.shuffle_mode_on);
        // 34 tracks: a shuffle that gives back list order does not happen in practice
        for (int i = 0; i < 30; i++) {
            new File(music, "extra" + i + ".wav").createNewFile();
        }
        menu(R.id.refresh);
        Playlist list = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        int[] listOrder = new int[list.size()];
        for (int k = 0; k < listOrder.length; k++) {
            listOrder[k] = k;
        }
        // 4 tracks plus the 30 files made above.
        assertEquals(34, list.order.length);
        assertFalse(Arrays.equals(listOrder, list.order));
    }

    @Test
    public void steppingBeforeTheListHasArrivedSaysThereIsNoPlaylist() throws Exception {
        // Skips run(), so the playlist manager never delivers the list.
        open(false);
        click(R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

}
