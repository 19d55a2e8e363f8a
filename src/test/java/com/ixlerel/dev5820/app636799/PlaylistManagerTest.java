/*
 * Runs every test once per screen in SCREENS, each against that screen's own PlaylistManager
 * IntentService found by reflection. Requests are intents carrying screen-prefixed actions and
 * package-wide extra keys, run through a Robolectric service controller. The main looper is then
 * idled so the local broadcasts reach the receiver registered in setUp, which records them in
 * order. Results are checked through the broadcast names, their STATUS or PLAYLIST_ID extras, the
 * JSON file on disk, and the manager's static status and current-list helpers.
 */
package com.ixlerel.dev5820.app636799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The LOAD, EXPAND, SAVE and CANCEL jobs of each screen's playlist manager, sent as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The parameterised runner builds one test instance per entry, so each test below runs 15
     * times.
     */
    static final String[] SCREENS = {
            "Audioplayer_1584796723_d2451f92b3", "Audioplayer_1584797066_0f552ca99c",
            "Audioplayer_1584797399_f5239dc7f2", "Audioplayer_1584797785_e63d2e53d6",
            "Audioplayer_1584798369_fdf72e570a", "Audioplayer_1584798749_728f9139d4",
            "Audioplayer_1584800901_10d2468426", "Audioplayer_1584801200_30a19db86b",
            "Audioplayer_1584801608_680b538868", "Audioplayer_1584802028_959a1375ca",
            "Audioplayer_1584804080_0fb1abcb96", "Audioplayer_1584804410_bcb33fe11d",
            "Audioplayer_1584818379_1e63e615df", "Audioplayer_1584818699_9a6d76d3da",
            "Audioplayer_1584819101_2f9dc15ee5"};
    static final String PKG = "com.ixlerel.dev5820.app636799";
    /**
     * Extra keys share one package-wide prefix, unlike actions and broadcasts, which include the
     * screen; for example, the file name goes under EXTRA + "FILENAME".
     */
    static final String EXTRA = PKG + ".PlaylistManager.extra.";

    /**
     * name = "{0}" labels each run with its screen name, so a failure shows which manager broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> list = new ArrayList<Object[]>();
        for (String screen : SCREENS) {
            list.add(new Object[]{screen});
        }
        return list;
    }

    private final String screen;
    private final String prefix;
    private final String file;
    private final Class<? extends IntentService> manager;
    /**
     * Filled by the receiver from setUp in arrival order; tests compare the action suffixes and
     * index into it, e.g. get(2) is the reply to the third request.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context context;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String screen) throws Exception {
        this.screen = screen;
        // For a screen S, actions become PKG.S.PlaylistManager.action.LOAD and broadcasts become
        // PKG.S.PlaylistManager.broadcast.PLAYLIST_LOADED.
        prefix = PKG + "." + screen + ".PlaylistManager.";
        file = screen + "_playlist.json";
        // Class.forName throws ClassNotFoundException if no manager of this name exists, failing
        // that screen's run before any test starts.
        manager = (Class<? extends IntentService>) Class.forName(PKG + "." + screen + "_PlaylistManager");
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Only these five reply actions are recorded; anything else the manager broadcasts is not
        // seen by the tests.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper rather than inside sendBroadcast,
        // which is why run() idles the looper after each job.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadFreshFileMakesItCurrent() throws Exception {
        Playlist saved = screenList();
        new Playlist.PlaylistLoader(saved).save(context, file);

        // A 24-hour maximum age; the file was written moments earlier, so the load counts as
        // FRESH.
        run(load(24 * 3600 * 1000L));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcastNames());
        assertEquals(saved.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(saved, current());
    }

    @Test
    public void loadStaleMissingOrUnreadableFileIsNotLoaded() throws Exception {
        new Playlist.PlaylistLoader(screenList()).save(context, file);
        File f = context.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
        // Backdating the stored timestamp by 25 hours puts it one hour past the 24-hour maximum
        // age used below, so LOAD reports STALE instead of FRESH.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        FileOutputStream out = new FileOutputStream(f);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();

        run(load(24 * 3600 * 1000L));
        assertEquals(PlaylistStatus.STALE, status());

        // With the file gone, the next LOAD reports NOT_FOUND.
        assertTrue(f.delete());
        run(load(24 * 3600 * 1000L));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // a file that holds no playlist fails the load without an exception
        out = new FileOutputStream(f);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        run(load(24 * 3600 * 1000L));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // Index 2 is the third load's reply; all three failures arrive as PLAYLIST_NOT_LOADED and
        // differ only in their STATUS extra.
        assertEquals("ERROR_LOADING", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"),
                broadcastNames());
    }

    @Test
    public void expandReplacesFolderByItsFilesAndSaves() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        assertTrue(music.mkdirs() || music.isDirectory());
        // b.wav is created before a.wav, so finding a at index 3 and b at index 4 shows that the
        // expanded tracks do not follow creation order.
        new File(music, "b.wav").createNewFile();
        new File(music, "a.wav").createNewFile();
        Intent expand = seedAndExpand();
        // With this flag, one EXPAND job also writes the file, giving PLAYLIST_EXPANDED followed
        // by PLAYLIST_SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(expand);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcastNames());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        assertEquals(PKG + "." + screen, expanded.id);
        // Five tracks, with the two wav files at indexes 3 and 4; each title is the file name
        // without its extension.
        assertEquals(5, expanded.size());
        assertEquals("a", expanded.getItem(3).title);
        assertEquals(new File(music, "b.wav").getPath(), expanded.getUri(4));
        // A fresh loader reading the file back shows the saved copy equals the manager's current
        // list.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, file);
        assertEquals(expanded, loader.getPlaylist(context));
    }

    @Test
    public void saveWritesCurrentListAsJson() throws Exception {
        // SAVE writes whatever list the manager holds, so the list is installed through its static
        // setter rather than through a LOAD.
        setCurrent(screenList());
        Intent save = new Intent(prefix + "action.SAVE", null, context, manager);
        save.putExtra(EXTRA + "FILENAME", file);
        run(save);

        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcastNames());
        assertEquals(PlaylistStatus.SAVED, status());
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                context.getFileStreamPath(file).toPath()), "UTF-8"));
        assertEquals(PKG + "." + screen, json.getString("id"));
        assertEquals(3, json.getJSONArray("items").length());
    }

    @Test
    public void cancelEndsLoadOrQueuedExpandAsCancelledOnce() throws Exception {
        new Playlist.PlaylistLoader(screenList()).save(context, file);
        // Creating the service without handling its LOAD lets a CANCEL reach it first, as if the
        // CANCEL arrived while the LOAD was queued.
        IntentServiceController<? extends IntentService> service =
                Robolectric.buildIntentService(manager, load(0)).create();
        // CANCEL goes straight to onStartCommand on the test thread, before handleIntent runs the
        // queued LOAD. The expected result is a single ERROR broadcast with status
        // CANCELLED_LOADING.
        service.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, context, manager), 0, 1);
        service.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("ERROR"), broadcastNames());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        // Cleared so the expand half can read its broadcasts from index 0.
        broadcasts.clear();
        service = Robolectric.buildIntentService(manager, seedAndExpand()).create();
        service.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, context, manager), 0, 1);
        service.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR"), broadcastNames());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    // registers the seed a screen registers before expanding (identity and modes, no tracks) and
    // returns the EXPAND request a screen then sends
    private Intent seedAndExpand() throws Exception {
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
        seed.name = screen + "/playlist";
        seed.id = PKG + "." + screen;
        seed.source = Playlist.PlaylistSource.AUTOMATIC;
        // The expanded list is checked to keep this seed's id, so the seed must be in place before
        // the EXPAND job runs.
        setCurrent(seed.build());
        Intent expand = new Intent(prefix + "action.EXPAND", null, context, manager);
        for (String kind : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // For example, TRACK_TYPES becomes screen + "_track_types" after lower-casing and
            // dropping "track_", while FILES becomes screen + "_track_files".
            String array = screen + "_track_" + kind.toLowerCase().replace("track_", "");
            expand.putExtra(EXTRA + kind + "_RES_ID",
                    context.getResources().getIdentifier(array, "array", PKG));
        }
        expand.putExtra(EXTRA + "FILENAME", file);
        return expand;
    }

    // the screen's list built from its resource arrays, as a screen does for a plain list
    private Playlist screenList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = screen + "/playlist";
        builder.id = PKG + "." + screen;
        int[] ids = new int[4];
        String[] kinds = {"files", "titles", "descriptions", "types"};
        // The kinds follow withResources' parameter order: files, titles, descriptions, types.
        for (int i = 0; i < 4; i++) {
            ids[i] = context.getResources().getIdentifier(screen + "_track_" + kinds[i], "array", PKG);
        }
        return builder.withResources(context, ids[0], ids[1], ids[2], ids[3]).build();
    }

    /**
     * maxAge is in milliseconds; the cancel test passes 0 because its load is cancelled before it
     * runs.
     */
    private Intent load(long maxAge) {
        Intent i = new Intent(prefix + "action.LOAD", null, context, manager);
        i.putExtra(EXTRA + "FILENAME", file);
        i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return i;
    }

    private void run(Intent intent) {
        // Each call builds a new service instance, so only the manager's static state and the
        // files on disk carry over between jobs.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        // Idling delivers the broadcasts posted during the job to the recording receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcastNames() {
        List<String> names = new ArrayList<String>();
        for (Intent i : broadcasts) {
            // Strips prefix + "broadcast.", so PKG.S.PlaylistManager.broadcast.PLAYLIST_SAVED is
            // recorded as PLAYLIST_SAVED.
            names.add(i.getAction().substring((prefix + "broadcast.").length()));
        }
        return names;
    }

    // the manager's static helpers, found by signature as each manager names them its own way
    private Method helper(Class<?> returns, Class<?>... params) {
        // Returns the first static method whose return and parameter types match exactly.
        // getDeclaredMethods has no set order, so each signature must be unique among the
        // manager's static methods.
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && Arrays.equals(m.getParameterTypes(), params)) {
                m.setAccessible(true);
                return m;
            }
        }
        // Fails the test with the manager's class name when no method matches.
        throw new AssertionError("no helper in " + manager);
    }

    private PlaylistStatus status() throws Exception {
        // The status getter is the static method taking a ContextWrapper; the Application passed
        // in is one.
        return (PlaylistStatus) helper(PlaylistStatus.class, ContextWrapper.class).invoke(null, context);
    }

    private Playlist current() throws Exception {
        // The current-list getter is static with no parameters, so it is invoked with a null
        // receiver and no arguments.
        return (Playlist) helper(Playlist.class).invoke(null);
    }

    private void setCurrent(Playlist p) throws Exception {
        // The setter is the static void method taking a single Playlist.
        helper(void.class, Playlist.class).invoke(null, p);
    }
}
