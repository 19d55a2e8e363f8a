/*
 * An Android screen that lists audio tracks, drives playback through a bound AudioService, and
 * works with a playlist manager service, an audio cache service and a ringtone service. The
 * playlist is built at once from string-array resources when it cannot be expanded. When it can be
 * expanded, it is loaded or expanded by the PlaylistManager service, which answers with local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds the player and registers three
 * local receivers, and onStop reverses this and saves an expandable playlist. On connection,
 * playerConnection merges the activity's playlist with the service's. Track info is fetched by a
 * task started from onPrepareDialog of a progress dialog, then shown by showTrackInfo in a second
 * dialog whose fields survive restarts. Shuffle and repeat modes persist in a named preferences
 * file and are copied into the playlist, the service and the indicator buttons.
 */
package com.ixlerel.dev5820.app636799;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's row-click and row-context-menu callbacks and the view click listener,
 * so refreshList passes this instance as the listener for rows, and onCreate passes it for every
 * transport and indicator button.
 */
public class Audioplayer_1584802028_959a1375ca extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone request. It differs from 1 to 3, the codes used for the storage permission
     * request.
     */
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * Dialog id for the track info dialog; onCreateDialog builds it and onPrepareDialog fills it
     * from the info fields each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog; its onPrepareDialog step is where the track
     * info lookup actually starts.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means not yet resolved; onCreate resolves it once and the share paths pass it to
     * AppNameResolver for the fallback text.
     */
    int appNameId = -1;
    /**
     * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog
     * or the settings screen is open; -1 here and in pendingIndex means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Row index that goes with pendingType; onRequestPermissionsResult reads it, because the
     * permission callback itself carries no row.
     */
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSession cacheSession;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Replaced by applyColors, which onCreate calls with -1 and onToolbarSwatchReady calls with
     * the toolbar text color; used to tint active controls.
     */
    private int foregroundColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyColors derives it from the toolbar
     * theme, or sets it equal to foregroundColor when no theme resolves.
     */
    private int indicatorColor = -536870913;
    private int controlsBackgroundColor;
    private static boolean sEnabled = true;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack uses
     * it to choose between binding and simply refreshing the views.
     */
    private boolean connected = false;
    private boolean cacheBound;
    /**
     * True from a bindService request until onStop; with connected it keeps onStart from binding a
     * second time while a connection is still on its way.
     */
    private boolean binding = false;
    /**
     * The four feature flags below gate both the context menu entries that are offered and the
     * handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Refresh action item captured in onCreateOptionsMenu; null when the menu has not been created
     * or the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts it once the item is there, and the flag is saved across restarts.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh action; set in onCreate when the playlist can be
     * expanded and restored from saved state.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be shown or restored; the dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean infoDialogPending;
    /**
     * View inflated with the track info dialog; reused by onPrepareDialog for filling and by
     * onSaveInstanceState for reading the scroll offset.
     */
    private View trackInfoView;
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so posted runnables run on the thread that built the
     * activity, which is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Scroll offset of the track info dialog; saved from the live view and reapplied after layout
     * in onPrepareDialog.
     */
    int scrollY;
    /**
     * The info fields below are filled by showTrackInfo or the tag callbacks, drawn by
     * onPrepareDialog, and carried through onSaveInstanceState.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Item whose info lookup is requested or running; set before the progress dialog is shown and
     * saved as a parcelable, so a restore can restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared when a result arrives.
     */
    TrackInfoLoader trackLoader;
    /**
     * Compared with a live stream's uri by isNewHtml; on a match onPrepareDialog skips the network
     * task and shows an empty result. Volatile because other threads may read or write it.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources describe a playlist that has to be expanded by the manager
     * service rather than built in place.
     */
    private boolean playlistExpandable;
    private int rotation = -1;
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no auto-play, and
     * refreshList or onServiceConnected consume it.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so
     * updatePlaybackViews can test for the no-track text and the title survives restarts.
     */
    private String statusText;

    /**
     * readRepeatPref returns null only when getPrefs does; otherwise it yields the stored mode or
     * OFF. So the fallbacks to the playlist, then the service, then OFF apply only when no
     * preferences object exists.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as the repeat mode: the stored preference wins, then the playlist's mode, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The playlist travels through a static setter on the manager rather than in the intent, so it
     * must be set before startService. The SAVE action writes the fixed file name, and its
     * PLAYLIST_SAVED broadcast needs no response.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1584802028_959a1375ca_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME",
                "Audioplayer_1584802028_959a1375ca_playlist.json");
        Audioplayer_1584802028_959a1375ca_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * ageMax is in milliseconds.
     */
    private void loadPlaylistFromFile(long ageMax) {
        Intent intent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1584802028_959a1375ca_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME",
                "Audioplayer_1584802028_959a1375ca_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMax);
        startService(intent);
    }

    /**
     * Builds a placeholder playlist with the current modes and this class name as id, and
     * registers it with the manager before starting EXPAND with the four track resource arrays.
     * SAVE_AFTER_EXPANDING asks the manager to write the result to the same file. The refresh
     * animation started here stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
     * ERROR_EXPANDING.
     */
    private void startExpandingPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1584802028_959a1375ca_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1584802028_959a1375ca/playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.id = this.getClass().getName();
        Audioplayer_1584802028_959a1375ca_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1584802028_959a1375ca_track_files);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1584802028_959a1375ca_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1584802028_959a1375ca_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1584802028_959a1375ca_track_types);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME",
                "Audioplayer_1584802028_959a1375ca_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Reads the row index that saveListPosition wrote to this activity's private preferences,
     * defaulting to row 0, and scrolls there without animation.
     */
    private void restoreListScroll() {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            int index = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, as with an empty list or a row only partly
     * visible, becomes 0. Player state and current track are stored too when a playlist exists.
     * Nothing is written while layoutManager is null, and commit writes before returning.
     */
    private void saveListPosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Always yields "audio_event", because the literal is lower-cased and the suffix appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage makes every ringtone request fail
     * with a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Assumes a phone unless TelephonyManager is present and reports PHONE_TYPE_NONE. With no
     * phone, the ringtone menu entry is hidden and setRingtoneForTrack refuses TYPE_RINGTONE.
     */
    private boolean isCellular() {
        boolean isCell = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isCell = false;
        }
        return isCell;
    }

    /**
     * Maps the three RingtoneManager type constants to display strings for toasts; any other value
     * throws IllegalArgumentException, and callers in this file pass only those three.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void clearPendingRequest() {
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for TYPE_RINGTONE a phone-capable device. Each failure shows its own long toast. On success
     * the item, the playlist folder and the type go to SetRingtoneService, which reports back by
     * broadcast.
     */
    private void setRingtoneForTrack(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid index yields null here, so it ends in the could-not-get-item toast
                // rather than an exception.
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Joins the non-empty artist, album and year in that order inside parentheses after the title.
     * For example title "Song", artist "X", album "B" and no year give "Song (X, B)". Remote items
     * get their uri appended after a space. Without a title, the uri alone is used. The result is
     * then wrapped in the listening_to format, even when empty.
     */
    private String describeItem(AudioItem audioItem) {
        String out = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                out = audioItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    out += (" (");
                    if (hasArtist) {
                        out += (artist);
                        if (hasAlbum) {
                            out += (", " + album);
                            if (hasYear) {
                                out += (", " + year);
                            }
                        } else if (hasYear) {
                            out += (", " + year);
                        }
                    } else if (hasAlbum) {
                        out += (album);
                        if (hasYear) {
                            out += (", " + year);
                        }
                    } else if (hasYear) {
                        out += (year);
                    }
                    out += (")");
                }
                if (audioItem.isRemote()) {
                    if (out.length() > 0) {
                        out += " ";
                    }
                    out += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                out = audioItem.uri;
            }
        }
        out = getString(R.string.listening_to, out);
        return out;
    }

    /**
     * Reuses one Toast, so a new message replaces the shown text instead of queueing another
     * toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * A named file shared by any code that opens the same name, separate from getPreferences,
     * which holds only this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app636799.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when the key is absent. An unknown stored name would make valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Pushes the mode to the service, the playlist, the indicator and the preferences file. The
     * indicator button passes a confirmation text to toast; the options menu passes null to stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stored under "PLAYLIST_MODE" and defaulting to SEQUENTIAL; an unknown stored name would make
     * valueOf throw.
     */
    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Switching to SHUFFLE shuffles the activity's playlist, then the service's playlist only when
     * it is not equal to the activity's, so one shared list is not shuffled twice. Switching to
     * SEQUENTIAL only changes the mode fields; no reordering call is made here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.equals(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses foregroundColor; SEQUENTIAL or any other value
     * resets the drawable and uses indicatorColor, so an inactive mode looks muted.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = foregroundColor;
                    break;
                case SEQUENTIAL:
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon. The two
     * active modes take foregroundColor, and OFF takes indicatorColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = foregroundColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = foregroundColor;
                    break;
                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Many UI paths test this before acting, so broadcasts, seek bar changes and play/pause states
     * from the service are ignored when the service is on another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** For the tag callbacks, as the result method does first: the lookup is over. */
    void stopTrackInfoLookup() {
        trackLoader = null;
        pendingItem = null;
    }

    /** Newly shown track info opens scrolled to the top. */
    void resetTrackInfoScroll() {
        scrollY = 0;
    }

    /** Nothing is left to prepare: onPrepareDialog(2) fills the dialog from the fields. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Lookup state is cleared at once on the calling thread, and the UI work is posted to the
     * main-thread handler. There the progress dialog is removed, the info fields are filled and
     * the track info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult result) {
        trackLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() { @Override public void run() {
                removeDialog(DIALOG_PROGRESS);

                String sep = System.getProperty("line.separator");
                // A null result, or one that is the same object as TrackResult.empty(), counts as
                // no stream metadata and leaves only the item title.
                if (result != null && result != TrackResult.empty()) {
                    String desc = result.getSongTitle();
                    boolean hasDesc = desc.length() > 0;
                    // For example item title "Radio" and song title "Tune" give "Radio", a blank
                    // line, then "Tune", using the platform line separator.
                    infoTitle = hasDesc ? (audioItem.title + sep + sep + result.getSongTitle()) : audioItem.title;
                    String shoutcast = "";
                    // A nonzero online value picks the online text. Listeners, peak, maximum and
                    // bitrate each follow on their own line.
                    shoutcast += (getString(result.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline)) + sep;
                    shoutcast += (getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners))) + sep;
                    shoutcast += (getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))) + sep;
                    shoutcast += (getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))) + sep;
                    shoutcast += (getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
                    infoComment = shoutcast;
                } else {
                    infoTitle = audioItem.title;
                    infoComment = "";
                }
                // Artist, album and genre are cleared, so onPrepareDialog hides those sections;
                // the uri fills the location section.
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                infoLocation = audioItem.uri;
                scrollY = 0;
                // Must be set before showDialog, because onPrepareDialog fills the view only while
                // this flag is true.
                infoDialogPending = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(audioItem.uri);
            } });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; the cancel
     * listener covers back presses and outside taps, where no button fires.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending request before asking. The positive button opens the system
     * write-settings page for this package, and its result comes back through onActivityResult
     * with REQ_WRITE_SETTINGS. Negative, cancel or any other button clear the pending request.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev5820.app636799"));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * A null uri is never new; any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Below Android M, writing system settings is granted at install time, so true is returned
     * without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Needs a bound cache service, a non-empty name and an existing file at the path the service
     * maps that name to. The exists check touches storage, and CacheSyncTask calls it off the main
     * thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * With the menu item present, the progress layout replaces its action view and nothing is
     * deferred. Without it, refreshAnimating is set so onCreateOptionsMenu starts the animation
     * later.
     */
    private void startRefreshAnimation() {
        boolean st;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            st = false;
        } else {
            st = true;
        }
        refreshAnimating = st;
    }

    /**
     * Clears the deferred flag too, so an animation requested before the menu existed is dropped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist after that, then restores
     * the saved scroll row. Auto-play needs both a playlist and a service. It plays only when the
     * service is stopped, or is paused on another playlist. autoPlayTrack is cleared even when
     * nothing plays; for example, track 3 with the service paused on this playlist is dropped.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1584802028_959a1375ca);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist == null || audioService == null) return;
        // A specific track takes priority over autoPlayFirst; the final else returns early, so
        // autoPlayFirst is cleared only after one of the two auto-play branches ran.
        if (autoPlayTrack >= 0) {
            boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                playTrack(0);
            }
        } else return;
        autoPlayFirst = false;
    }

    /**
     * Looks up the seek bar again each time, because onStop drops the cached one. The enabled
     * branch runs only while the service is on this playlist. When a track is loaded, it sets the
     * maximum to the duration and shows the position, with -1 shown as 0:00. While playing, it
     * starts the one-second progress polling.
     */
    private void updatePlaybackViews() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    final int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service title is copied only when no title is shown yet or the no-track
                    // text is showing, so a broadcast title or error text is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int pos = audioService.getCurrentPosition();
                    String current;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        current = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTime(current);
                    final int dur = audioService.getDuration();
                    setTotalTime(dur != -1 ? TimeFormat.format(dur) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service is on this playlist;
                // programmatic setProgress calls from polling arrive with fromUser false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled at 0, both times show 0:00, the title shows the
                // no-track text and the blink stops. Rows are redrawn so none stays marked as
                // playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playing flag is also ANDed with isPlayingCurrentPlaylist, so playback of another
     * playlist shows the play button. The play and pause buttons are kept as exact opposites.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up lazily and cached; this one is not reset in onStop, unlike titleView
     * and seekBar.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The playlist index is set before the adapter lookup, so an index without an adapter item
     * still moves the cursor, then returns. The service gets the playlist with its resume position
     * cleared, then a play intent carrying the index. Without a connection, the same intent is
     * used to bind, and onServiceConnected refreshes the views.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            if (!connected) {
                binding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackViews();
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and the
     * no-track test in updatePlaybackViews still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * -1 means take the foreground color from the toolbar theme's primary color; any other value
     * is used as given. The indicator color comes from the theme's secondary color, with
     * foregroundColor as the fallback argument. Then every control and time label is tinted.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        } else {
            foregroundColor = color;
        }
        indicatorColor = foregroundColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeId), foregroundColor);
        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(foregroundColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(foregroundColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(foregroundColor);
        }
    }

    // request: 1 = ringtone, 2 = notification sound, 3 = alarm sound (also used as permission request code)
    private void setAudioWithPermission(int request, int index) {
        // Stored before any check, because the rationale dialog's positive button and
        // onRequestPermissionsResult read these fields later.
        pendingType = request;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial; the explanation dialog runs first, and only its
            // positive button asks the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType doubles as the request code, so
                                // onRequestPermissionsResult can map codes 1 to 3 back to the
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audioplayer_1584802028_959a1375ca.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Permission has already been granted
            switch (request) {
                // Already granted: runs at once and clears the pending request; a request value
                // outside 1 to 3 does nothing except clear it.
                case 1:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Polls the service position and reschedules itself every second only while the service
     * reports playing, so pausing or stopping ends the loop. A position of -1 shows 0:00.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                final SeekBar sb = seekBar;
                if (sb != null) {
                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        sb.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        sb.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1584802028_959a1375ca");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }
        final AudioItem audioItem = playlist.getItem(pos);
        String title = audioItem != null ? audioItem.title : null;
        if (audioItem != null) {
            menu.setHeaderTitle(title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isCellular()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1584802028_959a1375ca_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string-array resource that the base class uses for
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper with the "material" style key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, pos);
                    } else {
                        requestWriteSettings(1, pos);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, pos);
                    } else {
                        requestWriteSettings(2, pos);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, pos);
                    } else {
                        requestWriteSettings(3, pos);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    final Intent shareIntent;
                    if (playlist != null) {
                        // Rows without an item show a toast instead of sharing; the fallback text
                        // names the app when the description is empty.
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String desc = describeItem(audioItem);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            shareIntent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        shareIntent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Only records the item and shows the progress dialog; onPrepareDialog reads
            // pendingItem and starts the actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            // Download-then-play for remote, non-live items. The play intent carries the row,
            // player type 0, playlist id, manager prefix and title. It embeds a PendingIntent that
            // reloads the playlist file. Each PendingIntent gets a fresh request code from
            // IdGenerator, because PendingIntents that differ only in extras would otherwise match
            // and reuse one another.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        final int id = IdGenerator.next();
                        String track = audioItem.title;
                        final Intent playIntent = new Intent("com.ixlerel.dev5820.app636799.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1584802028_959a1375ca_PlaylistManager.getActionPrefix());
                        if (track != null && !track.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TITLE", track);
                        }
                        final Intent loadIntent = Audioplayer_1584802028_959a1375ca_PlaylistManager.newLoadIntent(this,
                                "Audioplayer_1584802028_959a1375ca_playlist.json");
                        final int loadId = IdGenerator.next();
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadId, loadIntent, 0);
                        playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY starts the cache service, which
                            // receives the play PendingIntent in its extras.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audioplayer_1584802028_959a1375ca");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Download only, without auto-play, again limited to remote non-live items.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Both groups play the row the same way a row tap does.
            case 14:
            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1584802028_959a1375ca");
                return true;
            // Pause and stop act only when the service is on this playlist and the row is its
            // current track; otherwise the selection is consumed silently.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean canPause = playlist.isSamePlaylist(audioService.getPlaylist());
                    canPause = canPause && playlist.isCurrentIndex(pos);
                    if (canPause) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist());
                    canStop = canStop && playlist.isCurrentIndex(pos);
                    if (canStop) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needNotify = false;
                    boolean canReset = playlist.isSamePlaylist(audioService.getPlaylist());
                    canReset = canReset && playlist.isCurrentIndex(pos);
                    // When the service is on this playlist and the row is its current track,
                    // playback is rewound to 0 and its saved resume position reset. Otherwise only
                    // the saved resume position is reset, when a cache service exists.
                    if (canReset) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(pos), 0);
                        }
                        needNotify = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(pos), 0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // no cache service is bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list row and player state each time the screen leaves the foreground, and clears
     * the retain flag that onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Only an expandable playlist is refreshed on return. A manager status of EXPANDED re-expands
     * from resources, SAVED reloads the file if it is under a day old, and any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reload();
            final PlaylistStatus status = Audioplayer_1584802028_959a1375ca_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpandingPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Bound in onStart and in playTrack; callbacks arrive on the main thread.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; get() can yield null, which the null
            // checks that follow allow for.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            connected = true;
            updatePlaybackViews();
            // Restarts the time blink for a paused track of this playlist, since onStop stopped it
            // before the unbind.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // With a service connection, sync the playlist with the one held by the service.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist receives ours. An equal one replaces ours, so
                // activity, adapter and service share one object, and shuffle or index changes
                // stay in step.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play after binding runs whatever the service state is, unlike refreshList,
                // which plays only when stopped or paused elsewhere; both flags are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        // Clears only connected; binding stays set, so onStart does not bind again and onStop
        // still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            connected = false;
        }
    };

    /**
     * Selects the shared cache file and merges this screen's own cache file into it once the cache
     * service connects; disconnect also drops the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCacheFile("Audioplayer_1584802028_959a1375ca_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Play sends the current playlist index, or 0 with no playlist. Prev and next use the service
     * only while it is on this playlist; otherwise they just move the playlist cursor and redraw
     * rows, without playing. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // No playlist means index 0 is sent, and the service plays from whatever playlist
                // it already holds.
                intent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1584802028_959a1375ca");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode mode = getShuffleModeOrDefault();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = getRepeatModeOrDefault();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Share is forced to an always-visible icon or removed, depending on showShareAction. Refresh
     * is kept only when needRefresh is set; its item is captured, and a deferred animation starts
     * there. The base class's three-argument variant builds the rest.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        // Checks the submenu entry that matches the stored shuffle mode; any mode other than
        // SEQUENTIAL checks the on entry.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode mode = getRepeatModeOrDefault();
                // Starts at the off entry, so a mode outside the switch still checks something.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll row before re-expanding, so the list can return there. The shuffle
     * entries leave handled false, so the base class also sees them. The repeat entries count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                startExpandingPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1584802028_959a1375ca");
                handled = true;
                break;
            case R.id.share:
                String share = "";
                // With a loaded track, the service's now-playing text is used unless it equals the
                // no-track text, and a remote item's uri is appended. Otherwise the playlist's
                // current item is described. Any empty result falls back to naming the app.
                if (audioService != null && audioService.isTrackLoaded()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = describeItem(playlist.getCurrentItem());
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * After the write-settings screen, a still-missing grant drops the pending request. Otherwise
     * a complete pending pair continues into the storage-permission step. The result is always
     * passed to the base class afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_WRITE_SETTINGS:
                if (!canWriteSettings()) {
                    clearPendingRequest();
                } else if (pendingType != -1 && pendingIndex != -1) {
                    setAudioWithPermission(pendingType, pendingIndex);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from setAudioWithPermission and reuse the stored pendingIndex. Empty grant
     * arrays mean the request was cancelled, and nothing is set. The pending request is cleared
     * afterwards for every code, including those handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        clearPendingRequest();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads a content ad into the same layout that onCreate filled, after the base class
        // handles the delayed load.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The text color goes to applyColors,
     * where -1 again means derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs in the background to reconcile cache records with files on disk and with the player's
     * state. The activity field must be set before execute. The task reads the activity's fields
     * from its worker thread. It returns true when any record changed, so onPostExecute redraws
     * the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1584802028_959a1375ca activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // Nothing is reconciled without both a playlist and a bound cache service; the result
            // then stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isCacheEnabled = CachePolicy.isCacheEnabled();
                boolean isAutoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() as the current item makes isCurrent false for every row
                    // when the service is on another playlist.
                    AudioItem current = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // isCancelled is checked on each row, so onStop's cancel stops the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameTrack(current);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged as downloaded loses the flag when caching is
                                // off or its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto-download on, and
                                // only for remote non-live tracks.
                                if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's record takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded flags are reconciled;
                    // unchanged records are skipped with continue, so result turns true only for
                    // an actual change.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the list untouched.
            if (isCancelled()) {
                return;
            }
            if (result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Managed dialogs are built once per id and reused. That is why the progress dialog's cancel
     * handler removes it, so the next showDialog builds it afresh and onPrepareDialog starts a new
     * lookup. Cancelling with no loader set does nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackLoader != null) {
                            trackLoader.cancel(true);
                            trackLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field, so onPrepareDialog and onSaveInstanceState reach the same view
                // hierarchy the dialog shows.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear infoDialogPending, so the dialog is not
                                // restored after a restart.
                                infoDialogPending = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                infoDialogPending = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The progress case starts a lookup for pendingItem. A live stream with a new uri runs a
     * stream info task; one equal to lastBadHtml shows an empty result at once. Other items read
     * tags from an asset file descriptor or from the remote uri. The info case shows each section
     * only when its field is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PROGRESS:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = (audioItem);
                            PlaybackListener.PlaylistListener callback = new Audioplayer_1584802028_959a1375ca_StreamInfoListener(this, audioItem);
                            PlaybackListener streamTask = new PlaybackListener(callback);
                            trackLoader = streamTask;
                            streamTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        pendingItem = (audioItem);
                        TrackInfoCallback callback = new Audioplayer_1584802028_959a1375ca_TrackTagsCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackLoader = assetTask;
                            try {
                                String assetFileName = audioItem.uri;
                                // Assets are opened under the playlist folder when one is set; for
                                // example folder "music" and uri "a.mp3" open "music/a.mp3".
                                boolean needsFolder = playlist != null && playlist.folder != null && !"".equals(playlist.folder);
                                String subdir = needsFolder ? playlist.folder + "/" + assetFileName : assetFileName;
                                assetTask.execute(getAssets().openFd(subdir));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1584802028_959a1375ca_TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackLoader = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With nothing pending, as after a restore without a saved item, the progress
                    // dialog removes itself on the next loop pass and says the info could not be had.
                    if (handler != null) {
                        handler.post(new Audioplayer_1584802028_959a1375ca_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless a result is pending and the view exists; a missing
                // title shows the no-title text.
                if (infoDialogPending && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    // The genre field fills the views with year ids, and it is saved under the
                    // "TrackInfoYear" key.
                    if (infoGenre != null && infoGenre.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(infoGenre);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoComment != null && infoComment.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(infoComment);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (infoLocation != null && infoLocation.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(infoLocation);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the content
                            // height allows scrolling to the saved offset.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() { @Override public void run() {
                                    sv.scrollTo(0, scrollY);
                                } });
                            }
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                }
                break;
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the track the service is on.
    private void inheritPlaylistState(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is handed over without copying state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service already holds the activity's current playlist object, no index
                // recovery is done. A different playlist identity returns early, so the new list
                // is not handed to the service.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an item, then
                    // by uri. For example, a track at index 4 that moved to index 2 after
                    // reloading yields 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Inflates the controls stub and wires every button to this listener. It restores the track
     * info state, reads the auto-play extra, and then obtains the playlist in one of three ways.
     * If the manager is busy loading or expanding, its broadcast will deliver the playlist. If the
     * playlist is expandable, it is loaded from the file. Otherwise it is built from resources at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1584802028_959a1375ca_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id given in its layout, so later
            // findViewById calls find it by that id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNameResolver.getAppNameId(this);
        }

        boolean showingDialog;
        if (savedInstanceState != null) {
            // A restored pendingItem also counts as a showing dialog, so the playlist load below
            // passes 0 instead of the one-day limit.
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoDialogPending = showingDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingDialog = true;
            }
            // These keys must match the ones written in onSaveInstanceState; a missing key yields
            // null, or 0 for the scroll offset.
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoGenre = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoLocation = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if (Audioplayer_1584802028_959a1375ca_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start the expandable flag is computed here, because the running manager
            // work will deliver the playlist by broadcast; the animation shows only while
            // expanding, not while loading.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1584802028_959a1375ca_track_types,
                        R.array.Audioplayer_1584802028_959a1375ca_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audioplayer_1584802028_959a1375ca_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1584802028_959a1375ca_track_types,
                    R.array.Audioplayer_1584802028_959a1375ca_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // When a track-info dialog is to be restored, 0 is passed instead of the one-day
                // limit.
                loadPlaylistFromFile(!infoDialogPending && !showingDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist comes straight from the four resource arrays, with the
                // stored modes and this class name as id, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1584802028_959a1375ca/playlist_9";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audioplayer_1584802028_959a1375ca_track_files,
                        R.array.Audioplayer_1584802028_959a1375ca_track_titles,
                        R.array.Audioplayer_1584802028_959a1375ca_track_descriptions,
                        R.array.Audioplayer_1584802028_959a1375ca_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Requests a content ad for the layout as soon as the screen is created.
        AdLoader.loadContentAd(this, contentAdLayout);

        final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // The current display rotation is stored once at creation.
            rotation = defaultDisplay.getRotation();
        }

        applyColors(-1);
    }

    /**
     * Binds only when neither connected nor waiting on a bind, using the START action with player
     * type 0. Each receiver is registered once, guarded by its null field, with the local
     * broadcast manager, so only in-process broadcasts reach it. The views are then synced with
     * whatever the service state is.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!connected && !binding) {
            binding = true;
            Intent intent = new Intent("com.ixlerel.dev5820.app636799.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app636799.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audioplayer_1584802028_959a1375ca.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackViews();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * pendingItem is written only when non-null. The scroll offset is read from the live view only
     * while the dialog is pending; otherwise the stored scrollY is kept as is. The keys must match
     * those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", infoDialogPending);
        if (infoDialogPending && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                scrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoGenre);
        savedInstanceState.putString("TrackInfoShoutcast", infoComment);
        savedInstanceState.putString("TrackInfoDescription", infoLocation);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the sync task. It unbinds when connected or when a bind is still pending, and unregisters
     * and nulls each receiver so onStart can register them again. Cached views are dropped because
     * they may be replaced before the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1584802028_959a1375ca_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (connected || binding) {
            unbindService(playerConnection);
            connected = false;
            binding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blink is stopped here and re-armed in onServiceConnected after the rebind.
        stopBlink();
        // Stops the blinker even when stopBlink skipped it because the time view was not cached.
        if (blinker != null) {
            blinker.stop();
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running lookup so no result arrives for a destroyed screen, and drops the
     * service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackLoader != null) {
            trackLoader.cancel(true);
            trackLoader = null;
        }
        pendingItem = null;

        // Detach service reference
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each tick shows or hides the current-time label and flips the phase; it is started while
     * paused and stopped on play, stop or onStop.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Acts only once the time view is cached, and leaves it visible so a stopped blink never
     * leaves it hidden.
     */
    private void stopBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored while the service is on another playlist. A state name is
     * converted with valueOf, and the rows are redrawn after any state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev5820.app636799.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Playing:
                        updatePlaybackViews();
                        // Preparing also shows the pause button and resets the seek bar to 0,
                        // before the duration is known.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped track blanks the title unless the no-track text is already
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app636799.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int pos = intent.getIntExtra("com.ixlerel.dev5820.app636799.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.ixlerel.dev5820.app636799.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A real title arriving while the service
                // is stopped and a title is still shown is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev5820.app636799.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.ERROR_MESSAGE");
                // An error message replaces the title; a null message leaves the title as it was.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev5820.app636799.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The manager's outcomes arrive here. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored modes, and NOT_LOADED falls back to expanding from resources. An ERROR
     * broadcast ends the refresh animation only for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playCurrent;
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    // Computed against the playlist held before the swap below. True when the
                    // service has no playlist or holds the same one, so the new list replaces it
                    // in the service.
                    playCurrent = (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist)) ||
                            (audioService.getPlaylist() == null);
                } else {
                    playCurrent = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist savedPlaylist = Audioplayer_1584802028_959a1375ca_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inheritPlaylistState(playlist);
                    refreshList();
                    updateIndicators();
                    // A loaded playlist is written back at once, so the file holds the stored
                    // modes and the inherited index.
                    savePlaylistToFile();
                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackViews();
                    // Restarts the blink when the reloaded playlist is the one paused in the
                    // service.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startExpandingPlaylist();
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    playCurrent = (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist)) ||
                            (audioService.getPlaylist() == null);
                } else {
                    playCurrent = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist savedPlaylist = Audioplayer_1584802028_959a1375ca_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inheritPlaylistState(playlist);
                    refreshList();
                    updateIndicators();
                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Stops the animation even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name becomes a PlaylistStatus with valueOf; a missing extra skips
                    // handling entirely.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
