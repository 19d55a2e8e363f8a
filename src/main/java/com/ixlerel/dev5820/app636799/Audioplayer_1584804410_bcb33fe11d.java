/*
 * Shows an audio playlist in a RecyclerView with transport controls, and drives playback through a
 * bound AudioService, a cache service and a playlist manager service that it reaches by intents.
 * The playlist is either built at once from resource arrays or, when expandable, loaded from or
 * expanded into a JSON file by the manager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop undoes both. Service state reaches the screen through AudioServiceReceiver and the
 * connection callback, which refresh the seek bar, time labels, title and play/pause buttons.
 * Long-press menus can set a track as a system sound after a two-step permission path, and can
 * fetch track info shown through two managed dialogs: 3 for progress, 2 for results.
 */
package com.ixlerel.dev5820.app636799;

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
 * Acts as its own click listener for the transport buttons and as the list adapter's item-click
 * and context-menu callback, so row taps and long presses from AudioListAdapter arrive back here.
 */
public class Audioplayer_1584804410_bcb33fe11d extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    private static boolean defaultFlag = true;

    /**
     * Shared across instances; isParentReachable asks it whether the "material" navigation target
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();
    /**
     * Holds the vibrant swatch color once onToolbarSwatchReady receives one other than -1.
     */
    private int toolbarColor;
    private String statusText;

    // audio playback
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart registers it only when null, and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // audio cache
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    // ringtone setter
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Follows the same register-in-onStart, unregister-and-null-in-onStop rule; it receives every
     * playlist manager result.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * Cancelled with interruption and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    // state to be saved/restored
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; finding it in the saved bundle marks the next onCreate
     * as a recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup; it is cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared once showTrackInfo runs.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Uri compared by isNewHtml: a live stream lookup starts only when the uri differs from this
     * value. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist; it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays once the service connects or the list is refreshed; onCreate
     * starts it false.
     */
    private boolean playFirstOnConnect;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    // player ui
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate resolves it once through AppNameResolver.
     */
    int appNameId = -1;
    private Playlist playlist;
    /**
     * Holds the sound type code (1 ringtone, 2 notification, 3 alarm), which is also used as the
     * permission request code; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist row index of the track being set as a sound, despite its name; -1 means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // refresh action
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * One Toast is reused so each new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Fallback tint values kept until applyColorTheme resolves real theme colors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is set on connection; serviceBinding is set while a bind is in flight, so
     * onStart does not bind twice and onStop still unbinds a pending bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flags that decide which context and action menu entries appear and which selections take
     * effect.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * True while the track info dialog 2 is meant to be open; it is saved so a recreated activity
     * reopens the info with the saved fields.
     */
    boolean showingTrackInfo;
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() { return "Audio"; }

    protected String getActivityTitleForAnalytics() { return getString(R.string.Audioplayer_1584804410_bcb33fe11d_activity_title); }

    /**
     * A vibrant color of -1 leaves the transport bar background as it is; primaryColor is passed
     * on unchanged, and -1 there makes applyColorTheme resolve the color from the theme.
     */
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout transportControl = (LinearLayout) findViewById(R.id.music_controls);
            // The controls view may be absent from the layout, so the background is set only when
            // it is found.
            if (transportControl != null)
                transportControl.setBackgroundColor(toolbarColor);
        }

        applyColorTheme(primaryColor);
    }

    /**
     * Class names of the parent activity hierarchy.
     */
    public String[] getParentClassNamesArray() {
        // Reads the parent activity class names from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each menu entry uses the row index as its item id and the action as its group id, so
     * onContextItemSelected recovers both from one MenuItem. Group 6 opens track info, 1 to 3 set
     * ringtone, notification and alarm sounds, and 4 shares. An invalid index leaves the menu
     * empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            // A row with no item still gets the sound and share entries, under a generic header
            // instead of a title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices with a phone radio, as judged by
            // hasPhoneService.
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index set in onCreateItemContextMenu; NO_POSITION (-1) means
        // the entry did not come from a row, so the superclass handles it.
        int index = item.getItemId();

        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        // Group ids choose the action; this method's own menu adds groups 1 to 4 and 6, and the
        // other groups handled below use the same index-as-id scheme.
        switch (item.getGroupId()) {
            case 1:
                // Setting a system sound needs write-settings access first: with it, the
                // storage-permission step runs now; without it, the system settings screen opens
                // and onActivityResult continues the flow with the stored pending values.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Shares a text line for the chosen track through an ACTION_SEND chooser, falling
                // back to a line naming the app when the built text is empty.
                if (shareMenuEnabled) {

                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Nothing is started when the playlist or the item was missing; a toast has
                    // already explained why.
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Stores the chosen item and shows progress dialog 3; onPrepareDialog(3) then starts
            // the lookup for that item.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a remote, non-live track into the cache and has it played as soon as the
            // download is ready, by giving the cache service a PendingIntent that carries the play
            // request to AudioService.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote()) {
                        // play item from cache as soon as it becomes available
                        if (!audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so an
                            // earlier PendingIntent with equal intent data is not reused with its
                            // old extras when flags are 0.
                            int requestCode = IdGenerator.next();
                            // Local copy that shadows the field, so the extras below read one
                            // consistent playlist reference.
                            Playlist playlist = this.playlist;
                            String trackName = audioItem.title;
                            Intent i = new Intent("com.ixlerel.dev5820.app636799.audio.action.PLAY", null, this, AudioService.class);
                            i.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", index);
                            i.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                i.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_ID", playlist.id);

                            i.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1584804410_bcb33fe11d_PlaylistManager.getKeyPrefix());

                            if (trackName != null && !trackName.isEmpty()) {
                                i.putExtra("com.ixlerel.dev5820.app636799.extra.TITLE", trackName);
                            }

                            // add extra info to allow restoring the playlist if necessary
                            Intent loadIntent = Audioplayer_1584804410_bcb33fe11d_PlaylistManager.createLoadIntent(this, "Audioplayer_1584804410_bcb33fe11d_playlist.json");
                            PendingIntent pi = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            i.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_LOAD_INTENT", pi);

                            // using an intent as a callback complicates things a bit..
                            pi = PendingIntent.getService(this, requestCode, i, 0);
                            // Without a PendingIntent the autoplay callback cannot be built, so
                            // the download is not started and a toast is shown instead.
                            if (pi != null) {
                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD intent with the same autoplay PendingIntent starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pi);
                                } else {
                                    Intent intent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audioplayer_1584804410_bcb33fe11d");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a cache download of a remote, non-live track without playing it afterwards.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; with it unbound this selection does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the chosen row at once, the same way a row tap does.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1584804410_bcb33fe11d");
                break;

            // Pauses only when the service is playing this screen's playlist and the chosen row is
            // its current track; the resume position is reset and continued playback turned off
            // first.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Stops under the same rule as pause: same playlist and the chosen row is the current
            // track.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Rewinds a track to its start: for the current track of the playing playlist the
            // service seeks to 0 and the cached position is cleared; for any other row only the
            // cached position is cleared, and only when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        needUpdate = true;
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        needUpdate = true;
                    }

                    // Refresh the track list
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy of the chosen track, directly through the bound service or
            // through a DELETE intent when it is unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // True is returned for every handled group, even when a disabled flag made the branch do
        // nothing.
        return true;
    }

    /**
     * Needs storage permission before a track can be set as a sound. It records the pending type
     * and index, then either asks for permission (showing a rationale first if Android advises
     * one), or sets the sound at once when already granted. The permission request code equals
     * ringToneType, so onRequestPermissionsResult can tell which sound type was asked for, and it
     * reads the row index from pendingRingtoneType.
     */
    private void setSoundWithPermission(int ringToneType, final int index) {
        pendingPermissionRequest = ringToneType;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user. This would happen if the user
                // denied the permission previously
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission. The result will be received in onRequestPermissionsResult().
                                ActivityCompat.requestPermissions(Audioplayer_1584804410_bcb33fe11d.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            // Declining or any other button drops the pending request so a later
                            // result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringToneType);
            }
        } else {
            // Permission is granted
            switch (ringToneType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Shows the pause button only when playback is running and the service is playing this
     * screen's playlist; in every other case the play button shows. Both buttons are looked up
     * lazily because onCreate may have run before the controls were inflated.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // only update buttons if currently playing playlist is actually what is shown in ui
        boolean show = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null string that differs from lastBadHtml; a null argument gives
     * false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the pending type and index, then asks the user before opening the system
     * write-settings screen for this package. Request code 50 brings control back to
     * onActivityResult, which re-checks the permission and continues with the stored values.
     */
    private void requestWriteSettingsPermission(final int ringToneType, final int index) {
        pendingPermissionRequest = ringToneType;
        pendingRingtoneType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.ixlerel.dev5820.app636799"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Before Android M, write-settings access is granted at install time, so only M and later need
     * the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
     * devices without a cellular radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Toasts
     */

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Audioplayer_1584804410_bcb33fe11d.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Resolves the primary and secondary colors and tints the transport controls with them. A
     * primaryColor of -1 means the color is read from the toolbar_theme attribute; if that
     * attribute does not resolve (id 0), the previous primaryColor field is kept. The secondary
     * color starts equal to the primary and is replaced by the theme's secondary color when the
     * theme resolves. Play, pause, prev, next, title and time labels get the primary color;
     * shuffle and repeat get the secondary one until their update methods recolor them.
     */
    private void applyColorTheme(int primaryColor) {

        // color theme
        final int defaultColor;
        if (primaryColor == -1) {
            int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, colorId));
                this.primaryColor = defaultColor;
            }
        } else
            this.primaryColor = primaryColor;

        // The secondary color falls back to the primary one so the indicators are tinted even
        // without a theme style.
        this.secondaryColor = this.primaryColor;
        int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorId != 0)
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, colorId), this.primaryColor);

        // play button icon
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        // pause button icon
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        // track title
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        // current time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        // prev icon
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        // next icon
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        // shuffle icon
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        // repeat icon
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        // total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
    }

    /**
     * Deliberately empty override, so leaving the screen triggers no hint handling here.
     */
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service gives for it.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background task that reconciles each playlist item's cache record with the files on disk
     * and, when the audio service is known, with the live playback state. The activity field must
     * be set before execute, because doInBackground reads the activity's fields directly. It
     * returns a Boolean telling whether any record changed, and onPostExecute redraws the list
     * only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1584804410_bcb33fe11d activity;

        protected Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Two policy switches: one enables checking files on disk, the other re-queues
                // waiting downloads.
                boolean syncCacheOnDelete = CachePolicy.isCacheEnabled();
                boolean syncCacheOnQueue = CachePolicy.isAutoDownloadEnabled();
                // With the audio service available, playback state is synced as well as file
                // state.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in as the
                    // playing item, so isSameTrack matches no row of this list.
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked for each item, so onStop's cancel(true) ends the loop early.
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSameAsPlayingItem = audioItem.isSameTrack(playingItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded is cleared when its file is gone.
                                // With the disk check disabled, fileExists is always false, so
                                // every downloaded record is cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = syncCacheOnDelete && activity.hasCachedFile(cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // A record in the DOWNLOADED state without the downloaded flag
                                    // is repaired either way: flagged downloaded if the file
                                    // exists, reset to NONE if it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = syncCacheOnDelete && activity.hasCachedFile(cacheItem.fileName);

                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);

                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items resume downloading only when auto-download is on
                                // and the item is remote and not a live stream.
                                if (syncCacheOnQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isSameAsPlayingItem) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The track the service is on gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves its record as it is.
                            if (isCurrentPlaylist && isSameAsPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);

                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // remove deleted items and reset all else
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = syncCacheOnDelete && activity.hasCachedFile(cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = syncCacheOnDelete && activity.hasCachedFile(cacheItem.fileName);

                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // A Boolean, so onPostExecute can unbox it; it is false when nothing changed or the
            // playlist or cache service was missing.
            return result;
        }

        protected void onCancelled() {

        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the list
         * view still exists.
         */
        protected void onPostExecute(Object object) {
            if (!isCancelled() && ((Boolean)object).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping an instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * SetRingtoneReceiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev5820.app636799.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and that a ringtone is not being set on a device without phone
     * service. Each failed check shows its own toast; when all pass, SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters look up their view lazily and keep it; onStop does not clear these two
     * references.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the row as current in this playlist, takes the item from the adapter, and only
     * proceeds when both that item and the service are present. It hands the playlist to the
     * service, resets the resume position, and sends the play action with the row index through
     * startService. When the service is not yet bound, the same intent is used to bind; otherwise
     * the UI updates at once. recyclerView must already be set, as onCreate does.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", index);

            startService(intent);

            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    private static String getEventName() {
        // Lower-cases "Audio" and appends a suffix, giving "audio_event".
        String event = "Audio";
        return event.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toast messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int soundType = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(soundType);
    }

    /**
     * statusText keeps the last title shown; the receivers compare it with the no_track string,
     * and onSaveInstanceState saves it.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist, accepting a file up
     * to staleAfterMS old. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; the receiver expands the playlist on NOT_LOADED.
     */
    private void loadPlaylistFile(long staleAfterMS) {
        Intent intent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.action.LOAD", null, this, Audioplayer_1584804410_bcb33fe11d_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", "Audioplayer_1584804410_bcb33fe11d_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS", staleAfterMS);
        startService(intent);
    }

    /**
     * Publishes an empty placeholder playlist with the effective shuffle and repeat modes as the
     * manager's current one, then asks the manager to expand it from the track resource arrays and
     * save the result to the JSON file. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1584804410_bcb33fe11d_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1584804410_bcb33fe11d/playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        // The class name is the playlist id, the same id onCreate gives a playlist built directly
        // from resources.
        builder.id = getClass().getName();
        Playlist playlistTemp = builder.build();

        Audioplayer_1584804410_bcb33fe11d_PlaylistManager.setCurrentPlaylist(playlistTemp);

        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1584804410_bcb33fe11d_track_files);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1584804410_bcb33fe11d_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1584804410_bcb33fe11d_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1584804410_bcb33fe11d_track_types);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", "Audioplayer_1584804410_bcb33fe11d_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the adapter to the current playlist, creating it on first use, and restores the saved
     * scroll row. When both playlist and service exist, it may start playback: an AutoPlayTrack
     * index from the launching intent comes first, otherwise playFirstOnConnect plays row 0.
     * Either way playback starts only when the service is stopped, or paused on a different
     * playlist, so a track already playing from this list is not restarted.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1584804410_bcb33fe11d));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The autoplay index is used once, whether or not it actually started playback.
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            } else
                return;
            playFirstOnConnect = false;
        }
    }

    /**
     * Shuffle and repeat modes are stored here, in a file shared under one fixed name, unlike the
     * activity-private preferences that hold the scroll row.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixlerel.dev5820.app636799.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; the playlist's mode, then the service's, then OFF are used only
     * when no preferences object is returned. getSavedRepeatMode falls back to OFF when the key is
     * absent, so a missing key gives OFF rather than the playlist's mode.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same precedence as the repeat mode: saved preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            // Stored under "PLAYLIST_MODE", the key setShuffleMode writes.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored under "listIndex" in the activity-private preferences, or to row 0
     * when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's player state name
     * and current index. commit writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION)
                topIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);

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
     * AudioServiceReceiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ixlerel.dev5820.app636799.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.PlayerState constant name for valueOf
                // to succeed.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing shows the new title, switches to the pause button, stops the
                        // blink and rewinds the progress display to 0:00.
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showTrackTitle();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showTrackTitle();
                        break;
                    // Pausing starts blinking the current-time label as the paused cue;
                    // showTrackTitle stops it on the next state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTrackTitle();
                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }

                // Rows show the playing state, so the list is redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev5820.app636799.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The progress bar and the time label move together from the service's
                    // position broadcast.
                    int pos = intent.getIntExtra("com.ixlerel.dev5820.app636799.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.ixlerel.dev5820.app636799.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; a non-empty text is blanked while the service is
                // stopped and a track title is showing, so a stopped player keeps an empty title
                // line.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.ixlerel.dev5820.app636799.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev5820.app636799.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    /**
     * On connection, it keeps the service reference, marks the binding done, refreshes the UI and
     * restarts the paused blink. It then reconciles playlists: if the service already holds a
     * non-empty copy of the same playlist, this screen adopts the service's instance so both share
     * current index and state; if the service holds nothing, it is given this screen's playlist.
     * Finally any pending autoplay request runs once, and the shuffle and repeat icons are set
     * from the effective modes.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is replaced, while a different non-empty one is left
                // alone so playback from another screen continues.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }

            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file first and then merges this screen's cache file into it;
     * merging relies on the selected cache, so the order matters.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1584804410_bcb33fe11d_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // keep the service playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();

                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    int oldIndex = servicePlaylist.getCurrentIndex();
                    int newIndex = -1;
                    if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            newIndex = loadedPlaylist.indexOf(playingItem); // try finding same uri
                            if (newIndex == -1)
                                newIndex = loadedPlaylist.indexOfUri(playingItem.uri); // try finding by path
                        }
                    } else {
                        newIndex = oldIndex;
                    }

                    if (loadedPlaylist.isValidIndex(newIndex))
                        loadedPlaylist.setCurrentIndex(newIndex);
                }
                // The loaded playlist takes over the service's player state so the rows show the
                // right play/pause marks.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then simply receives the loaded
            // one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * PlaylistManagerReceiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // previous playlist: the service follows the new list only if it had none or was
                // playing the old version of this one.
                boolean shouldSyncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the swap so the effective modes carry over to the loaded playlist.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1584804410_bcb33fe11d_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getEffectiveShuffleMode());

                    updateRepeatIcon(getEffectiveRepeatMode());

                    // The loaded playlist is handed back to the manager and saved again.
                    savePlaylist();

                    if (shouldSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();
                    // playlist loaded on activity start so need to set blink states right here
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist, except the expand request already asked the
                // manager to save, so no save is sent here.
                boolean shouldSyncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1584804410_bcb33fe11d_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getEffectiveShuffleMode());

                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (shouldSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stopped even when no playlist could be read, so the refresh spinner never stays
                // on.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // gets a reaction.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Has no action for any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the "listening to" line for an item: the title, then artist, album and year in
     * parentheses, with only the present parts joined by ", ", then the uri for remote items. For
     * example title "Song", artist "A", year "1999", no album, gives "Song (A, 1999)". With no
     * title the uri alone is used, and a null item gives the format with an empty value.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasTrackYear = trackYear != null && trackYear.length() > 0;

                StringBuilder builder = new StringBuilder();
                builder.append(trackName);
                if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
                    builder.append(" (");
                    if (hasTrackArtist) {
                        builder.append(trackArtist);
                        if (hasTrackAlbum) {
                            builder.append(", ").append(trackAlbum);
                        }
                        if (hasTrackYear) {
                            builder.append(", ").append(trackYear);
                        }
                    } else if (hasTrackAlbum) {
                        builder.append(trackAlbum);
                        if (hasTrackYear) {
                            builder.append(", ").append(trackYear);
                        }
                    } else if (hasTrackYear) {
                        builder.append(trackYear);
                    }
                    builder.append(")");
                }

                // The builder already holds the title here, so a space always separates it from
                // the appended uri.
                if (item.isRemote()) {
                    if (builder.length() > 0)
                        builder.append(" ");
                    builder.append(item.uri);
                }

                nowPlayingText = builder.toString();
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stops the blink and makes the time label visible, but only once currentTimeView has been
     * looked up; before that it does nothing.
     */
    private void showTrackTitle() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggled on every blink step; the label becomes visible when the flag is true and invisible
     * when it is false.
     */
    private boolean titleBlinkOn = false;

    /**
     * Each run of the runnable flips the current-time label between visible and invisible; start
     * and stop are driven by the paused state.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /*
     * Seek bar
     */

    private final Handler handler = new Handler();
    /**
     * Updates the bar and label from the service position and re-posts itself on the seek bar
     * every 1000 ms while the service is playing; it stops rescheduling once playback stops. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Re-finds the seek bar on each call, because onStop nulls it. When the service plays this
     * playlist, it enables the bar, sets its range to the track duration, fills any missing title,
     * shows position and duration (0:00 for -1), starts the progress updater while playing and
     * installs the drag listener. Otherwise it resets the whole control area to its no-track state
     * and redraws the list.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is shown only when no real title is displayed yet, so an
                    // error or status line set earlier is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormat.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service still plays this
                        // playlist; programmatic progress updates never feed back into the player.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                // audioService is non-null in this branch, checked at the top.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showTrackTitle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative row position means the adapter could not resolve the tap, so it is ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1584804410_bcb33fe11d");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1584804410_bcb33fe11d_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout instead of giving the view the stub's
            // id.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the -1 check stops repeated lookups.
        if (appNameId == -1)
            appNameId = AppNameResolver.getAppNameId(this);

        boolean useCachedHtml = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                useCachedHtml = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Row to play once the service is connected; -1 means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // Skips starting a second load while the manager is still loading or expanding this
        // playlist.
        if (!Audioplayer_1584804410_bcb33fe11d_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean isSmartPlaylist = Playlist.isExpandable(this, R.array.Audioplayer_1584804410_bcb33fe11d_track_types, R.array.Audioplayer_1584804410_bcb33fe11d_track_files);
            playlistExpandable = isSmartPlaylist;
            if (playlistExpandable) {
                needRefreshAction = true;

                // if we're not recreating from a saved state then refresh
                // playlist to reflect any changes in source folder
                boolean justOrientation = showingTrackInfo || useCachedHtml;
                loadPlaylistFile(justOrientation ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1584804410_bcb33fe11d/playlist_11";
                Playlist.PlaylistBuilder loadedBuilder = builder.withResources(this, R.array.Audioplayer_1584804410_bcb33fe11d_track_files,
                        R.array.Audioplayer_1584804410_bcb33fe11d_track_titles,
                        R.array.Audioplayer_1584804410_bcb33fe11d_track_descriptions,
                        R.array.Audioplayer_1584804410_bcb33fe11d_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getEffectiveShuffleMode();
                loadedBuilder.repeatMode = getEffectiveRepeatMode();
                loadedBuilder.id = getClass().getName();
                // A non-expandable playlist is built synchronously, so the list can show at once
                // without waiting for a manager broadcast.
                playlist = loadedBuilder.build();
                refreshTrackList();
            }
        } else {
            // Only a fresh start recomputes the flags here; a recreated activity keeps the values
            // restored from its bundle.
            if (savedInstanceState == null) {
                boolean isSmartPlaylist = Playlist.isExpandable(this, R.array.Audioplayer_1584804410_bcb33fe11d_track_types, R.array.Audioplayer_1584804410_bcb33fe11d_track_files);
                playlistExpandable = isSmartPlaylist;
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1584804410_bcb33fe11d_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Records the current display rotation in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyColorTheme read the primary color from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores the mode under
     * "REPEAT_MODE" and shows the message if one is given; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, shuffling each when
     * switching to SHUFFLE. The service's playlist is shuffled separately only when it is a
     * different object from this screen's, so a shared instance is not shuffled twice. The mode is
     * stored under "PLAYLIST_MODE", the key getSavedShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Local variable shadowing the field; this.playlist refers to the screen's own list below.
        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !playlist.equals(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Saves the track info state, the last failed uri, the menu flags and the status text under
     * the keys onCreate reads back. The info scroll offset is read live from the dialog's scroll
     * view, and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        // The visible row is saved on every pause, so restoreScrollPosition can return to it.
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For expandable playlists, reloads the ad and refreshes the playlist according to the
     * manager's last status: EXPANDED leads to another expand, SAVED to a load accepting a file up
     * to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Audioplayer_1584804410_bcb33fe11d_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Binds to AudioService with a START action, using BIND_AUTO_CREATE so the service is created
     * if it has stopped. serviceBinding is set before the call so repeated starts do not bind
     * twice. The three receivers are registered only if not already present, and updatePlayerUi
     * runs at once, which shows the no-track state until the connection callback arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // to start service in case it has been stopped
            Intent intent = new Intent("com.ixlerel.dev5820.app636799.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so the sent broadcasts must carry that
            // category to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app636799.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
     * (also when a bind is still pending), unregisters all three receivers, and drops cached view
     * references so onStart and updatePlayerUi look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is busy saving or expanding.
        if (playlistExpandable && !Audioplayer_1584804410_bcb33fe11d_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Checking serviceBinding too releases a bind whose connection has not arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink is stopped here and re-armed in onServiceConnected after the rebind.
        showTrackTitle();
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info lookup so it does not post results into a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the audio_main layout as this screen's content.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it when sharing is
     * disabled. The refresh item is kept only when needRefreshAction is set, and an animation
     * requested before the menu existed is started now that the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * With the refresh item present, the spinner action view is set and no request is left
     * pending; without it, startProgressWhenReady is set so onCreateOptionsMenu starts the spinner
     * once the item exists.
     */
    private void startRefreshAnimation() {
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            start = false;
        }
        startProgressWhenReady = start;
    }

    /**
     * Also clears any pending start, so a menu built later does not show the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is handed to the manager before SAVE is sent, so the service saves this exact
     * instance to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.action.SAVE", null, this, Audioplayer_1584804410_bcb33fe11d_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", "Audioplayer_1584804410_bcb33fe11d_playlist.json");
        Audioplayer_1584804410_bcb33fe11d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shuffle items are never marked consumed, so the superclass also sees them; repeat items are
     * consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1584804410_bcb33fe11d");
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            // With a track loaded, the text is the service's now-playing title plus the uri for
            // remote items; otherwise it is built from the playlist's current item. An empty
            // result falls back to a line naming the app.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the effective shuffle mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {

                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {

                // Unknown repeat modes check the "off" entry, like OFF itself.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int resId;

                switch (mode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play hands this playlist to the service and plays its current row (0 when there is no
     * playlist). Prev and next go to the service when it is playing this playlist; otherwise they
     * only move this playlist's current row and redraw the list. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;


        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1584804410_bcb33fe11d");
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
            // isCurrentPlaylistPlaying ensures audioService is non-null before its actions are
            // used.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode newMode = getEffectiveRepeatMode();
            switch (newMode) {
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
     * Sequential mode shows the shuffle drawable in the secondary color; shuffle mode keeps the
     * current drawable and uses the primary color to show it is active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each mode sets its drawable and a tint: secondary for OFF, primary for ONE_TRACK and
     * ALL_TRACKS. The setColorFilter after the switch replaces the filter set inside the
     * ALL_TRACKS case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Uses one listener for both buttons, so callers tell OK from Cancel by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and pick the sound type, while the row
     * index comes from pendingRingtoneType. Both pending values are cleared afterwards, whatever
     * the outcome.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Row index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset to
     * -1 after use.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it; both closing paths clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the lookup and removes the dialog, so it is
     * created fresh next time.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills a dialog each time it is shown. For dialog 2, the fields prepared by showTrackInfo are
     * copied into the view, and sections with empty values are hidden. For dialog 3, the lookup
     * for trackInfoItem starts, its kind chosen by the item's type.
     */
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText = trackInfoTitle;
                        // An empty title shows a placeholder text instead of a blank line.
                        if (titleText == null || titleText.length() <= 0)
                            titleText = getString(R.string.track_has_no_title);
                        textView.setText(titleText);
                    }

                    boolean enabled;

                    View lineView, heading;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows only when its value is non-empty; its heading, divider
                    // line and text are hidden together otherwise.
                    enabled = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (enabled) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    enabled = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (enabled) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    enabled = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (enabled) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    enabled = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (enabled) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    enabled = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (enabled) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a post, after layout, so the
                            // scroll view has content height to scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams are looked up only when the uri differs from lastBadHtml; for
                    // the same uri an empty result is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            PlaybackListener.PlaylistListener listener = new PlaybackListener.PlaylistListener() {
                                @Override
                                public void onResult(TrackResult result) {
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            PlaybackListener task = new PlaybackListener(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        PlaybackListener.PlaylistListener listener = new PlaybackListener.PlaylistListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        // Bundled assets are read through a file descriptor by AssetInfoTask; any
                        // other non-live track is fetched remotely by RemoteInfoTask.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = audioItem.uri;
                                String path = playlist != null ? playlist.folder : null;
                                // Joins the playlist folder and file name, e.g. folder "music" and
                                // file "a.mp3" give "music/a.mp3"; with no folder the file name is
                                // used alone.
                                String uri = (path != null && !"".equals(path)) ? path + "/" + filename : filename;
                                task.execute(getAssets().openFd(uri));
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The progress dialog is removed in a later post rather than
                                // inside onPrepareDialog.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed in a later post.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /** For the tag callbacks, as showTrackInfo does first: the lookup is over. */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Newly shown track info opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Nothing is left to prepare: onPrepareDialog(2) fills the dialog from the fields. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Lookup callbacks end here: the task and item are cleared at once, and the rest runs on the
     * main handler. It removes the progress dialog, fills the info fields, resets the scroll, sets
     * showingTrackInfo and shows dialog 2, which onPrepareDialog then fills from these fields.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null result or the empty result, compared by reference, shows only the
                    // track's own title and no stream statistics.
                    if (trackResult == null || trackResult == TrackResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newline = System.getProperty("line.separator");
                        // A non-empty song title goes under the track title after a blank line,
                        // e.g. "Station", line break, line break, "Song".
                        trackInfoTitle = trackResult.getSongTitle().length() > 0 ? audioItem.title + newline + newline + trackResult.getSongTitle() : audioItem.title;
                        // Builds the stream statistics text one line each: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(
                                trackResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, trackResult.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }

                    // Artist, album and year are cleared, so their sections stay hidden; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

}
