/*
 * Runs an audio playlist screen. The playlist comes from resource arrays or from a playlist
 * manager service that loads or expands it, is shown in a RecyclerView, and is played by a bound
 * AudioService through action intents. onStart binds the player and registers three local
 * broadcast receivers, onServiceConnected reconciles the two playlists and runs any pending
 * auto-play, and the receivers keep the seek bar, labels and buttons in step. Track info goes from
 * progress dialog 3, whose preparation starts the lookup, to dialog 2, which is filled from the
 * info fields. onStop unbinds and unregisters.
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
import android.content.res.AssetFileDescriptor;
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
 * Listens for clicks on its own control buttons and, through the AudioListAdapter interfaces, for
 * row taps and row context menus; all of them act on the playlist field and the bound
 * audioService.
 */
public class Audioplayer_1584819101_2f9dc15ee5 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

	/**
	 * The three receivers are non-null exactly while registered: onStart creates and registers
	 * each one only when it is null, and onStop unregisters it and sets it back to null, so a
	 * second onStart never registers twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Local broadcasts stay within this app's process; the instance is fetched in onCreate, before
	 * onStart uses it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * serviceBound turns true in onServiceConnected and false on disconnect or in onStop.
	 * serviceBinding turns true whenever bindService is called and stays true until onStop, so
	 * onStart does not start a second bind while one is pending or live.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean cacheBound;

	/**
	 * Views are looked up lazily by the setters below. titleView is set back to null in
	 * playTrackAt and onStop because refreshPlayerUi treats a null titleView as a reason to
	 * re-read the now-playing text.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * Last text given to the title label, kept even when the label was not found. It survives
	 * rotation through STATUS_TEXT and is compared with the no_track string to tell a real title
	 * from the placeholder.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheUpdateTask cacheTask;

	/**
	 * Inflated each time onCreateDialog(2) builds the dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is saved while the dialog is showing,
	 * applied again after layout in onPrepareDialog, and set to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of dialog 2. A null or empty value hides the matching heading, line and text,
	 * except the title, which falls back to track_has_no_title. infoComment holds the stream
	 * status lines and infoLocation the track uri; they are saved under TRACK_INFO_SHOUTCAST and
	 * TRACK_INFO_DESC.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoComment;
	String infoLocation;

	/**
	 * Track whose info is being fetched. It is set before showDialog(3) and cleared when the
	 * lookup ends, is cancelled or cannot open the asset. A non-null value restored in onCreate
	 * makes the playlist file load with a max age of 0.
	 */
	AudioItem infoItem;
	/**
	 * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoLoader infoTask;
	/**
	 * Uri for which a stream lookup is skipped: onPrepareDialog shows an empty result for a live
	 * stream whose uri equals it. It is volatile, so a write from any thread is seen by the UI
	 * thread, and it survives rotation under LAST_HTML.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable means the playlist is managed by the playlist manager service and saved
	 * on stop. needRefresh keeps the refresh menu item, and startProgressWhenReady remembers a
	 * progress request made before the menu existed.
	 */
	private boolean playlistExpandable;
	private boolean needRefresh;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * pendingAutoPlay asks for track 0 once both the service and a playlist are present. It is
	 * consumed in onServiceConnected or refreshAdapter, whichever finds both first.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	
	private int toolbarColor;
	/**
	 * Holds -1 until onCreate fills it from AppNameResolver.getAppNameId; the value is then passed
	 * to AppNameResolver.getAppName for the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * A value of -1 means nothing is pending. These hold the menu group and track position across
	 * the write-settings and storage permission steps, because the answers arrive later in
	 * onActivityResult and onRequestPermissionsResult. The flows put both back to -1 when they
	 * finish or are declined.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True while dialog 2 holds info to show. It is set right before showDialog(2), cleared by the
	 * dialog's OK button or by cancelling, and saved so a rotation can bring the dialog back;
	 * onPrepareDialog(2) fills the views only when it is true.
	 */
	boolean trackInfoReady;
	/**
	 * Taken from the binder in onServiceConnected and dropped in onDestroy; each use checks it for
	 * null because the binder's reference may return null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCache;
	/**
	 * The activity's own playlist. After onServiceConnected it may be the very instance the
	 * service holds, so an index change shows on both sides.
	 */
	private Playlist playlist;
	private CacheSession cacheStatus;
	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyThemeColors. highlightColor tints the transport controls
	 * and time labels, and normalColor tints the shuffle and repeat indicators.
	 */
	private int highlightColor = 0xdfffffff;
	private int normalColor = 0xdfffffff;

	/**
	 * Feature switches checked when building and handling the row context menu and the share
	 * action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it; dialog work
	 * from lookup callbacks goes through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the AUTO_PLAY_TRACK intent extra, -1 when absent. It is played once and
	 * reset, by onServiceConnected or by refreshAdapter.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Flipped on each blink tick so the current time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Builds the share text for a track. With a title, the album, artist and year are appended in
	 * that order, comma separated and inside parentheses, and only those present appear; a remote
	 * track then gets a space and its uri. Example: title Song, no album, artist Band and year
	 * 1999 give "Song (Band, 1999)". Without a title the uri alone is used. The result is always
	 * passed through the listening_to format string, even when it is empty.
	 */
	private String describeTrack(AudioItem track) {
		String description = "";
		if (track != null) {
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				description = trackTitle;
				String trackAlbum = track.album;
				String trackArtist = track.artist;
				String trackYear = track.year;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += trackAlbum;
						if (hasArtist) {
							description += ", " + trackArtist;
						}
						if (hasYear) {
							description += ", " + trackYear;
						}
					} else if (hasArtist) {
						description += trackArtist;
						if (hasYear) {
							description += ", " + trackYear;
						}
					} else if (hasYear) {
						description += trackYear;
					}
					description += ")";
				}
				if (track.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += track.uri;
				}
			} else {
				trackTitle = track.uri;
				if (trackTitle != null && trackTitle.length() > 0) {
					description = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Runs a ringtone, notification or alarm request once storage write permission is known. The
	 * slot and index are stored first because a request's answer comes back in
	 * onRequestPermissionsResult, which reads pendingTrackIndex; slotType itself is the request
	 * code. When permission is already granted, the slot maps to the matching RingtoneManager type
	 * and the pending values are cleared at once.
	 */
	private void checkSoundPermission(int slotType, final int index) {
		pendingRingtoneType = slotType;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the request is made only after the user presses
			// OK in the choice dialog. Cancel, any other button or dismissing the dialog drops the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRingtoneType still equals slotType here, so the answer is
								// routed by the same MENU_ code.
								ActivityCompat.requestPermissions(Audioplayer_1584819101_2f9dc15ee5.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showChoiceDialog(message, dialogClickListener, cancelClickListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, slotType);
			}
		} else {
			// A slot other than the three sound groups sets nothing, yet still clears the pending
			// values.
			switch (slotType) {
				case MENU_RINGTONE:
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_NOTIFICATION:
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ALARM:
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Writing system settings needs the user's grant only from API 23 (M) on; earlier versions
	 * always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing how old the file
	 * may be. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the receiver
	 * registered in onStart, and a not-loaded answer leads to expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1584819101_2f9dc15ee5_PlaylistManager.class);
		String playlistFilename = "Audioplayer_1584819101_2f9dc15ee5_playlist.json";
		intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Both buttons share posListener, which tells them apart by its which argument; back or a tap
	 * outside goes to cancelListener instead.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener posListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, posListener).setNegativeButton(android.R.string.cancel, posListener)
				.setOnCancelListener(cancelListener);
		alert.create().show();
	}

	/** For the tag callbacks, as showTrackInfo does first: the lookup is over. */
	void stopTrackInfoLookup() {
		infoTask = null;
		infoItem = null;
	}

	/** Newly shown track info opens scrolled to the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Nothing is left to prepare: onPrepareDialog(2) fills the dialog from the fields. */
	void prepareTrackInfoDialog() {
	}

	/**
	 * Shows a stream lookup result in dialog 2. The lookup fields are cleared at once, but the
	 * dialog work is posted to the handler, so it runs on the handler's thread whatever thread
	 * calls this. A null or empty result gives just the item title and no comment. Otherwise the
	 * title is followed by a blank line and the song title when there is one, and the comment
	 * lists online status, current and unique listeners, peak, maximum and bitrate, one per line.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		infoTask = null;
		infoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) creates a fresh one.
					removeDialog(3);
					String description = "";
					if (result != null && result != TrackResult.empty()) {
						String newline = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							description = item.title + newline + newline + result.getSongTitle();
						} else {
							description = item.title;
						}
						// An online value of 0 picks the offline text; any other value picks the
						// online text.
						infoComment = getString(result.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						infoComment = "";
						description = item.title;
					}
					infoTitle = description;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoLocation = item.uri;
					scrollPositionReset();
					// trackInfoReady must be set before showDialog(2), because onPrepareDialog(2)
					// fills the views only when it is true.
					trackInfoReady = true;
					showDialog(2);
					differsFromLastHtml(item.uri);
				}

				public void scrollPositionReset() {
					trackInfoScrollY = 0;
				}
			});
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; with lastBadHtml null, every
	 * non-null uri counts as different.
	 */
	private boolean differsFromLastHtml(String html){
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * A null TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
	 * counts as none. The answer hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with highlightColor. SEQUENTIAL and any
	 * other mode restore the plain shuffle icon tinted with normalColor. A layout without the
	 * indicator leaves nothing to do.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int colorFilter;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = normalColor;
					break;
				case SHUFFLE:
					colorFilter = highlightColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in normalColor, ALL_TRACKS shows the repeat icon in
	 * highlightColor, and ONE_TRACK shows the repeat-one icon in highlightColor. A layout without
	 * the indicator is left alone.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int colorFilter;
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = normalColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorFilter = highlightColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = highlightColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, refreshes the icon
	 * and stores the mode name under PLAYLIST_MODE. The commit writes synchronously, so
	 * currentShuffleMode reads the new value right after. A null or empty toastText, as the
	 * options menu passes, shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// A service playlist equal to the activity's was already shuffled above, so it is not
			// shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.equals(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences savedState = getPrefs();
		if (savedState != null) {
			SharedPreferences.Editor editor = savedState.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same pattern as setShuffleMode, for the repeat mode: service, local playlist, icon, then
	 * REPEAT_MODE in the preferences, with a toast only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences savedState = getPrefs();
		if (savedState != null) {
			SharedPreferences.Editor editor = savedState.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Creates the shared Toast on first use and afterwards only changes its text, so a new message
	 * replaces the one on screen.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Derives the two tint colors and applies them. A color of -1 means take the primary color of
	 * the toolbar theme; if that theme attribute is absent, highlightColor keeps its old value.
	 * normalColor is the theme's secondary color computed from highlightColor, or highlightColor
	 * itself without a toolbar theme. The transport buttons, title and both time labels get
	 * highlightColor, the shuffle and repeat indicators get normalColor, and views absent from the
	 * layout are skipped.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {

				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				highlightColor = color;
			}
		} else {
			highlightColor = color;
		}
		normalColor = highlightColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			normalColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), highlightColor);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(highlightColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(highlightColor);
		}

		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(highlightColor);
		}
	}

	/**
	 * The player binding completes here. The binder holds a reference whose get() may return null,
	 * so audioService is checked before use. A service paused on this playlist makes the time
	 * label blink at once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// When the service already holds the same playlist, the activity adopts the service's
			// instance so both share one current index. When the service has none or an empty one,
			// it receives the activity's playlist. Either way the resume position and
			// continue-playback are reset.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
				}
				// An index from the launching intent wins over pendingAutoPlay, which plays track
				// 0, and both are consumed. With no playlist yet this block is skipped, and
				// refreshAdapter does the auto-play once the playlist arrives.
				if (autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				} else {
					if (pendingAutoPlay) {
						playTrackAt(0);
						pendingAutoPlay = false;
					}
				}
			}

			// The icons are refreshed after the playlist swap so they match the modes now in
			// effect.
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it selects the audio_cache.dat file and merges this
	 * screen's own cache file into it; losing the connection drops the cache session status.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCache = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCache.selectCache("audio_cache.dat");
			audioCache.mergeCacheFile("Audioplayer_1584819101_2f9dc15ee5_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStatus = null;
		}
	};

	/**
	 * Each tick flips the current time label between visible and invisible. It is started while
	 * the player is paused on this playlist and stopped by resetBlinkTimer, which leaves the label
	 * visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position while it plays. Each run updates the seek bar and label and
	 * schedules itself again one second later through seekBar.postDelayed, but only if isPlaying
	 * is still true, so the loop ends by itself when playback stops. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = -1;
				position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyColor);
	}

	/**
	 * Looks the label up on first use and drops the text silently when the layout has no such
	 * view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded before the view lookup, so the text survives rotation even when no
	 * title view exists.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Hands a track to SetRingtoneService after checks in this order: external storage mounted, a
	 * playlist present, a valid index, not a live stream and, for a ringtone only, a device with
	 * phone service. Notification and alarm sounds skip the phone check. Each failed check shows a
	 * long toast and starts nothing.
	 */
	private void setTrackAsSound(int index, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					} else if (!hasPhoneService()) {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int nameId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Plays the track at index. The playlist's current index moves even when nothing else happens;
	 * playback needs both an adapter row at that index and a service reference. The service
	 * receives the playlist with resume position 0 and continue-playback off before the play
	 * intent carries the index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(index);
		}
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setContinuePlayback(false);
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra(EXTRA_TRACK_INDEX, index);
				startService(playIntent);
				// Clearing titleView makes refreshPlayerUi re-read the now-playing text instead of
				// keeping the old title.
				titleView = null;
				// If the connection was lost, binding again with the same play intent restores it;
				// otherwise the UI is refreshed right away.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four resource arrays. A
	 * descriptor with this screen's name, source, modes and id is published through
	 * setLoadedPlaylist before the service starts, and the service is told to save the result to
	 * the playlist file. The refresh item shows progress until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent playlistManagerIntent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1584819101_2f9dc15ee5_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audioplayer_1584819101_2f9dc15ee5/playlist_14";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.id = getClass().getName();
		Audioplayer_1584819101_2f9dc15ee5_PlaylistManager.setLoadedPlaylist(builder.build());
		playlistManagerIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1584819101_2f9dc15ee5_track_files);
		playlistManagerIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1584819101_2f9dc15ee5_track_titles);
		playlistManagerIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1584819101_2f9dc15ee5_track_descriptions);
		playlistManagerIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1584819101_2f9dc15ee5_track_types);
		String playlistFilename = "Audioplayer_1584819101_2f9dc15ee5_playlist.json";
		playlistManagerIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", playlistFilename);
		playlistManagerIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);
		showRefreshAction();
	}

	/**
	 * Puts the current playlist into the list, creating the adapter on the first call and swapping
	 * its playlist later, then restores the saved scroll position. Any pending auto-play is
	 * handled here too, since the playlist may arrive after the service has connected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			int itemLayoutId = R.layout.audio_list_row_audioplayer_1584819101_2f9dc15ee5;
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, itemLayoutId));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !playing). A stopped player, or one paused
				// on another list, may be taken over; a player paused on this list is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !playing) {
					playTrackAt(autoPlayIndex);
				}
				// The intent index is consumed even when the player was left alone, so it is not
				// tried again.
				autoPlayIndex = -1;
			} else if (pendingAutoPlay) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playing) {
					playTrackAt(0);
				}
			} else {
				// Nothing was pending, so there is no flag to clear.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; getPreferences, used for the
	 * list position, is a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		String prefsName = "com.ixlerel.dev5820.app636799.AudioActivity";
		return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * savedRepeatMode falls back to OFF when nothing is stored, so the saved value wins whenever
	 * the preferences exist. The playlist, service and OFF fallbacks are reached only if getPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = savedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as currentRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = savedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * True only when both the service and a playlist exist and isSamePlaylist matches. When it is
	 * false, AudioServiceReceiver drops every broadcast and refreshPlayerUi resets the controls.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean same = false;
		if (audioService != null && playlist != null) {
			same = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return same;
	}

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException; savedShuffleMode behaves the same for ShuffleMode.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs
					.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs
					.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Scrolls to the first row saved by saveListPosition, or to row 0 when nothing is saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
			}
		}
	}

	/**
	 * Stores the first completely visible row, or 0 when no row is fully visible, and, with a
	 * playlist, also its player state name and current index. Nothing is stored before the layout
	 * manager exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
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
	 * Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Lower-casing gives "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// True when the cache service has an existing file for the given cache key.
	private boolean isCachedPath(String cacheKey) {
		return audioCache != null && cacheKey != null && cacheKey.length() > 0
				&& new File(audioCache.getFilePath(cacheKey)).exists();
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service holds the activity's current playlist object, no index matching
				// is needed.
				if (!servicePlaylist.equals(playlist)) {
					// A service playing some other playlist keeps it: the method returns without
					// handing anything over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playlistIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// is actually playing. Otherwise the playing item is searched for in the new
					// playlist, first by item and then by uri. Example: if the playing item's uri
					// sits at index 4 of newPlaylist, index 4 becomes current. An item that is not
					// found leaves the current index unchanged.
					if (playlistIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(playlistIndex),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							playlistIndex = newPlaylist.indexOf(item);
							if (playlistIndex == -1) {
								playlistIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// The new playlist takes over the service's player state whether or not an index
				// was matched.
				newPlaylist.playerState = audioService.getState();
			}
			// Without a service playlist, the new one is handed over as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MENU_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows the refresh item's progress view. If the options menu is not built yet, the request is
	 * remembered and onCreateOptionsMenu repeats it.
	 */
	private void showRefreshAction() {
		startProgressWhenReady = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears both the progress view and any remembered request.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The playlist is published through setLoadedPlaylist before the SAVE intent, so the manager
	 * service has the list to write.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1584819101_2f9dc15ee5_PlaylistManager.class);
		String playlistFilename = "Audioplayer_1584819101_2f9dc15ee5_playlist.json";
		intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", playlistFilename);
		Audioplayer_1584819101_2f9dc15ee5_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Wires the controls and list and restores the dialog and status state. It then gets the
	 * playlist one of three ways: from the manager service when it is expandable, straight from
	 * the resource arrays when it is not, or by waiting when the manager is already loading or
	 * expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1584819101_2f9dc15ee5_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			int layoutResId = R.layout.music_controls;
			stub.setLayoutResource(layoutResId);
			// With NO_ID, the inflated layout keeps the id of its own root rather than taking the
			// stub's id.
			stub.setInflatedId(android.view.View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; the calls below would throw on a null view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppNameResolver.getAppNameId(this);
		}

		// hasDialog records that a track info lookup was running when the state was saved.
		boolean hasDialog = false;
		if (savedInstanceState != null) {
			trackInfoReady = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState
					.getString(LAST_HTML);
			infoItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			if (infoItem != null) {
				hasDialog = true;
			}
			infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			infoComment = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			infoLocation = savedInstanceState.getString(TRACK_INFO_DESC);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState
					.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		pendingAutoPlay = false;
		// When the manager is not already busy, an expandable playlist is loaded from the saved
		// file; otherwise the playlist is built straight from the resources. A restored track info
		// dialog or lookup asks for a max age of 0; otherwise the file may be up to a day old.
		if (!Audioplayer_1584819101_2f9dc15ee5_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1584819101_2f9dc15ee5_track_types,
					R.array.Audioplayer_1584819101_2f9dc15ee5_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylistFile(trackInfoReady || hasDialog ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audioplayer_1584819101_2f9dc15ee5/playlist_14";
				Playlist.PlaylistBuilder resourceBuilder = builder
						.withResources(this,
								R.array.Audioplayer_1584819101_2f9dc15ee5_track_files,
								R.array.Audioplayer_1584819101_2f9dc15ee5_track_titles,
								R.array.Audioplayer_1584819101_2f9dc15ee5_track_descriptions,
								R.array.Audioplayer_1584819101_2f9dc15ee5_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = currentRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, a fresh start recomputes both flags and a restored start
			// keeps the saved ones.
			if (savedInstanceState == null) {
				playlistExpandable = needRefresh = Playlist.isExpandable(this,
						R.array.Audioplayer_1584819101_2f9dc15ee5_track_types,
						R.array.Audioplayer_1584819101_2f9dc15ee5_track_files);
			}
			if (Audioplayer_1584819101_2f9dc15ee5_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, ad);
		Display myDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (myDisplay != null) {
			lastRotation = myDisplay.getRotation();
		}
		// Theme colors apply until onToolbarSwatchReady provides swatch colors.
		applyThemeColors(-1);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(playIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audioplayer_1584819101_2f9dc15ee5");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (currentRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		Intent trackIntent = null;
		switch (item.getGroupId()) {
			case MENU_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkSoundPermission(MENU_RINGTONE, pos);
					} else {
						requestWriteSettingsPermission(MENU_RINGTONE, pos);
					}
				}
				break;
			case MENU_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkSoundPermission(MENU_NOTIFICATION, pos);
					} else {
						requestWriteSettingsPermission(MENU_NOTIFICATION, pos);
					}
				}
				break;
			case MENU_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkSoundPermission(MENU_ALARM, pos);
					} else {
						requestWriteSettingsPermission(MENU_ALARM, pos);
					}
				}
				break;
			case MENU_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem track = null;
						track = playlist.getItem(pos);
						if (track != null) {
							String description = describeTrack(track);
							if (description.length() == 0) {
								description = getString(R.string.listening_to,
										AppNameResolver.getAppName(this, accentColor));
							}
							trackIntent = new Intent(Intent.ACTION_SEND);
							trackIntent.setType("text/plain");
							trackIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (trackIntent != null) {
						startActivity(trackIntent);
					}
				}
				break;
			case MENU_PLAY:
				playTrackAt(pos);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audioplayer_1584819101_2f9dc15ee5");
				break;
			case MENU_PLAY_NOW:
				playTrackAt(pos);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audioplayer_1584819101_2f9dc15ee5");
				break;
			// Stop and pause act only when the service is on this playlist and pos is its current
			// track.
			case MENU_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos)) {
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
					trackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(trackIntent);
				}
				break;
			case MENU_PAUSE:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos)) {
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
					trackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(trackIntent);
				}
				break;
			// Restart seeks the playing track to 0 and resets its cached position. For any other
			// track only the cached position is reset, which needs the cache service. The list is
			// redrawn when anything changed.
			case MENU_RESTART: {
				boolean updateCache = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (audioCache != null) {
							audioCache.setPosition(playlist.getUri(pos), 0);
						}
						updateCache = true;
					} else if (audioCache != null) {
						String uri = playlist.getUri(pos);
						audioCache.setPosition(uri, 0);
						updateCache = true;
					}
					if (updateCache) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Only remote tracks that are not live streams can be downloaded, directly through the
			// bound cache service or through a DOWNLOAD intent when it is not bound.
			case MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem track = playlist.getItem(pos);
					if (track != null && track.isRemote() && !track.type.isLiveStream()) {
						if (audioCache != null) {
							audioCache.download(track.uri);
						} else {
							trackIntent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							trackIntent.putExtra(EXTRA_FROM_URI, track.uri);
							trackIntent.putExtra(EXTRA_AUTOPLAY, false);
							startService(trackIntent);
						}
					}
				}
				break;
			// Builds a PendingIntent that plays pos in this playlist and passes it along with the
			// download. Each PendingIntent takes a fresh IdGenerator request code, so it does not
			// match an existing PendingIntent that has the same request code and an equal intent.
			// The play intent also carries a PendingIntent that reloads the playlist file.
			// Analytics are logged only when a download was started.
			case MENU_DOWNLOAD_AND_PLAY: {
				boolean started = false;
				if (playlist != null) {
					AudioItem track = playlist.getItem(pos);
					if (track != null && track.isRemote() && !track.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Intent playIntent = new Intent("com.ixlerel.dev5820.app636799.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, pos);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (playlist != null) {
							playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						}
						playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audioplayer_1584819101_2f9dc15ee5_PlaylistManager.getActionPrefix());
						String intentTitle = track.title;
						if (intentTitle != null && !intentTitle.isEmpty()) {
							playIntent.putExtra(EXTRA_TITLE, intentTitle);
						}
						Intent loadPlaylistIntent = Audioplayer_1584819101_2f9dc15ee5_PlaylistManager.createLoadIntent(this, "Audioplayer_1584819101_2f9dc15ee5_playlist.json");
						playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pending != null) {
							if (audioCache != null) {
								audioCache.startDownload(track.uri, false, true, pending);
								started = true;
							} else {
								Intent intent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, track.uri);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								intent.putExtra(EXTRA_AUTOPLAY_INTENT, pending);
								startService(intent);
								started = true;
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				if (started) {
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audioplayer_1584819101_2f9dc15ee5");
				}
				break;
			}
			case MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCache != null) {
					AudioItem track = playlist.getItem(pos);
					if (track != null) {
						audioCache.cancelDownload(track.uri);
					}
				}
				break;
			case MENU_DELETE_CACHE:
				if (playlist != null) {
					AudioItem track = playlist.getItem(pos);
					if (track != null) {
						if (audioCache != null) {
							audioCache.deleteCached(track.uri);
						} else {
							trackIntent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							trackIntent.putExtra(EXTRA_FROM_URI, track.uri);
							startService(trackIntent);
						}
					}
				}
				break;
			// Only records the item and opens progress dialog 3; the lookup itself starts in
			// onPrepareDialog(3).
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem track = playlist.getItem(pos);
					if (track != null) {
						infoItem = track;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								trackInfoReady = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoReady = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (trackInfoReady && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(infoTitle != null && infoTitle.length() > 0 ?
							infoTitle : getString(R.string.track_has_no_title));
				}
				View h = trackInfoView.findViewById(R.id.artist_heading);
				View l = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional row shows its heading, divider line and text together, or hides
				// all three when the value is null or empty; the album, year, comment and location
				// rows repeat this pattern.
				if (infoArtist != null && infoArtist.length() > 0) {
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(infoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				h = trackInfoView.findViewById(R.id.album_heading);
				l = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(infoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				h = trackInfoView.findViewById(R.id.year_heading);
				l = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(infoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				h = trackInfoView.findViewById(R.id.shoutcast_heading);
				l = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoComment != null && infoComment.length() > 0) {
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(infoComment);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				h = trackInfoView.findViewById(R.id.description_heading);
				l = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (infoLocation != null && infoLocation.length() > 0) {
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(infoLocation);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text set above has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A null infoItem posts the error runnable to the handler instead of starting a
			// lookup.
			final AudioItem item = infoItem;
			if (item != null) {
				// Live streams go to a PlaybackListener unless their uri equals lastBadHtml, in
				// which case an empty result is shown at once without a lookup.
				if (item.type.isLiveStream()) {
					if (differsFromLastHtml(item.uri)) {
						infoItem = item;
						PlaybackListener streamTask = new PlaybackListener(new Audioplayer_1584819101_2f9dc15ee5_StreamInfoListener(this, item));
						infoTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					// Other tracks are read for tags: assets through an AssetFileDescriptor,
					// anything else by uri through RemoteInfoTask. Both report to the same tags
					// callback.
					infoItem = item;
					TrackInfoCallback listener = new Audioplayer_1584819101_2f9dc15ee5_TrackTagsCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;

						try {
							// Asset paths are relative to the playlist folder when one is set:
							// folder music and uri a.mp3 open music/a.mp3.
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							infoItem = null;
							if (handler != null) {
								handler.post(new Audioplayer_1584819101_2f9dc15ee5_TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						infoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Audioplayer_1584819101_2f9dc15ee5_TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audioplayer_1584819101_2f9dc15ee5");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Opens the system screen where the user grants this package write-settings access, using
	 * request code 50; onActivityResult picks up the pending slot and index from there. Cancel or
	 * dismissal drops them.
	 */
	private void requestWriteSettingsPermission(int slotType, int pos) {
		pendingRingtoneType = slotType;
		pendingTrackIndex = pos;
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev5820.app636799"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showChoiceDialog(message, dialogClickListener, cancelClickListener);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeat;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				String description = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null &&
							trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					description = describeTrack(currentItem);
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to,
							AppNameResolver.getAppName(this, accentColor));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(i);
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audioplayer_1584819101_2f9dc15ee5");
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			SubMenu sub = mode.getSubMenu();
			if (sub != null) {
				int modeId = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = sub.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu sub = mode.getSubMenu();
			if (sub != null) {
				int modeId = R.id.repeat_mode_off;
				Playlist.RepeatMode curMode = currentRepeatMode();
				switch (curMode) {
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
				}
				MenuItem item = sub.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.ixlerel.dev5820.app636799.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET);
			filter.addAction(RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
			filter.addAction(PLAYLIST_NOT_LOADED);
			filter.addAction(PLAYLIST_SAVED);
			filter.addAction(PLAYLIST_EXPANDED);
			filter.addAction(PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlayerUi();
	}

	/**
	 * Background pass that brings the cache entries for the playlist back in line with the files
	 * on disk and with the player. activity must be assigned before execute, since doInBackground
	 * reads it without a null check. The loops stop early once the task is cancelled, and the
	 * Boolean result tells onPostExecute whether to redraw the list.
	 */
	@SuppressWarnings("unchecked")
	final class CacheUpdateTask extends AsyncTask {
		Audioplayer_1584819101_2f9dc15ee5 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCache != null) {
				boolean keepCache = CachePolicy.isCacheEnabled();
				boolean restartQueued = CachePolicy.isAutoDownloadEnabled();
				// currentItem comes from the service only when it plays this playlist; the later
				// checks pair sameItem with sameList.
				AudioItem currentItem = AudioItem.empty();
				boolean sameList = false;
				if (activity.audioService != null) {
					sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (sameList) {
						currentItem = activity.audioService.getCurrentItem();
					}
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameItem = item.isSameTrack(currentItem);
							if (activity.audioCache.contains(uri)) {
								CacheItem cacheItem = activity.audioCache.getItem(uri);
								// A downloaded flag is kept only when caching is enabled and the
								// cached file exists; otherwise it is cleared.
								if (cacheItem.downloaded) {
									if (!(keepCache && activity.isCachedPath(cacheItem.fileName))) {
										activity.audioCache.setDownloaded(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCache && activity.isCachedPath(cacheItem.fileName)) {
										activity.audioCache.setDownloaded(uri, true);
									} else {
										activity.audioCache.setState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, queued remote tracks that are not live
								// streams are downloaded again. A PLAYING or STREAMING state on
								// any track other than the service's current one becomes STOPPED.
								if (restartQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCache.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!sameList || !sameItem) {
										activity.audioCache.setState(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live player state.
							if (sameList && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCache.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCache.setState(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCache.setState(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; entries that need no change are
					// skipped with continue.
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCache.contains(uri)) {
								CacheItem cacheItem = activity.audioCache.getItem(uri);
								if (cacheItem.downloaded) {
									if (keepCache && activity.isCachedPath(cacheItem.fileName)) {
										continue;
									}
									activity.audioCache.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCache && activity.isCachedPath(cacheItem.fileName)) {
										activity.audioCache.setDownloaded(uri, true);
									} else {
										activity.audioCache.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(updated);
		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean updated = (Boolean) o;
			if (!isCancelled() && updated && activity.recyclerView != null) {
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

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audioplayer_1584819101_2f9dc15ee5_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when a connection exists or is pending, and resets both flags so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		resetBlinkTimer();
		if (blinker != null) {
			blinker.stop();
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Does nothing until currentTimeView has been found; after that it stops the blinking and
	 * leaves the label visible.
	 */
	private void resetBlinkTimer() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Pause shows only when play is true and the service plays this playlist; in every other case
	 * play shows. Example: while another playlist plays, this screen still shows the play button.
	 */
	private void updatePlayPauseButtons(boolean play) {
		boolean isCurrent = play && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Brings the controls in line with the service; without a seek bar in the layout nothing
	 * happens. When the service is null or on another playlist, everything resets to 0:00 and
	 * no_track and the list is redrawn. Otherwise the bar's max is the duration, the title is set
	 * only when it is unknown or still no_track, a -1 position or duration shows 0:00, and the
	 * one-second updater starts while playing.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				resetBlinkTimer();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				String text = "";
				if (position != -1) {
					seekBar.setProgress(position);
					text = TimeFormat.format(position);
				} else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);
				int duration = audioService.getDuration();
				text = "";
				if (duration != -1) {
					text = TimeFormat.format(duration);
				} else {
					text = "0:00";
				}
				setTotalTimeText(text);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A user drag seeks only while the service plays this playlist, but the label follows
			// the drag either way; progress set by code is ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					if (fromTouch && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Drops broadcasts unless the service is on this playlist. STATE_CHANGED updates the buttons,
	 * blinking and seek bar for the new state and redraws the list; an EXTRA_STATE that is null or
	 * not a PlayerState name makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				final String state = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlinkTimer();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlinkTimer();
						// Stopping blanks the title unless it already shows no_track.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						resetBlinkTimer();
						break;
					}
					// Paused shows the play button and starts the blinking time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// An empty text shows no_track. A new text that arrives while the player is
				// stopped and a title is shown blanks the title instead.
				String description = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				if (description != null && description.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						description = "";
					}
				} else {
					description = getString(R.string.no_track);
				}
				setTrackTitleText(description);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
			} else if (BROADCAST_ERROR.equals(action)) {
				// Player errors replace the title with the message.
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RINGTONE_SET.equals(action)) {
			} else if (RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	/**
	 * Reacts to playlist manager results. LOADED and EXPANDED install the delivered playlist with
	 * the remembered modes, sync it into the service and redraw. NOT_LOADED falls back to
	 * expandPlaylist, and an ERROR with status ERROR_EXPANDING ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist loadedPlaylist;
			String action = intent.getAction();
			if (PLAYLIST_LOADED.equals(action)) {
				// playingThis is decided against the old playlist, before it is replaced: it is
				// true when the service has no playlist or holds the same one.
				boolean playingThis = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.isSamePlaylist(playlist)) {
						playingThis = true;
					}
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				loadedPlaylist = Audioplayer_1584819101_2f9dc15ee5_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					// A loaded playlist is written back to its file at once. The EXPANDED branch
					// skips this, and expandPlaylist already passes SAVE_AFTER_EXPANDING.
					savePlaylistFile();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if (PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (PLAYLIST_EXPANDED.equals(action)) {
				boolean playingThis = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.isSamePlaylist(playlist)) {
						playingThis = true;
					}
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				loadedPlaylist = Audioplayer_1584819101_2f9dc15ee5_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshAction();
			} else if (PLAYLIST_SAVED.equals(action)) {
			} else if (PLAYLIST_ERROR.equals(action)) {
				String statusName = intent.getStringExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// A status name that is not a PlaylistStatus constant makes valueOf throw
					// IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1584819101_2f9dc15ee5_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (infoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, infoItem);
		}
		outState.putString(LAST_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, trackInfoReady);
		if (trackInfoReady && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				int y = sv.getScrollY();
				trackInfoScrollY = y;
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, infoTitle);
		outState.putString(TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(TRACK_INFO_ARTIST, infoArtist);
		outState.putString(TRACK_INFO_YEAR, infoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, infoComment);
		outState.putString(TRACK_INFO_DESC, infoLocation);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					checkSoundPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, ad);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reload();
			PlaylistStatus status = Audioplayer_1584819101_2f9dc15ee5_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate;
	 * AUTO_PLAY_TRACK and FROM_NOTIFICATION are extras of the launching intent.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESC = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";

	/**
	 * Extra keys shared with the audio, cache and playlist services through intents and
	 * broadcasts.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev5820.app636799.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app636799.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlerel.dev5820.app636799.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.ixlerel.dev5820.app636799.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev5820.app636799.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = "com.ixlerel.dev5820.app636799.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.ixlerel.dev5820.app636799.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev5820.app636799.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_STATE = "com.ixlerel.dev5820.app636799.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev5820.app636799.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev5820.app636799.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev5820.app636799.extra.ERROR_MESSAGE";

	/**
	 * Player broadcasts received by AudioServiceReceiver.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev5820.app636799.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev5820.app636799.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev5820.app636799.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev5820.app636799.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app636799.broadcast.ERROR";

	/**
	 * Results of SetRingtoneService, received by SetRingtoneReceiver.
	 */
	private static final String RINGTONE_SET = "com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR = "com.ixlerel.dev5820.app636799.SetRingtoneService.ERROR";

	/**
	 * Playlist manager results for this screen, received by PlaylistManagerReceiver.
	 */
	private static final String PLAYLIST_LOADED = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.broadcast.ERROR";

	// Context menu group ids; the first three also serve as permission request codes.
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	/**
	 * Groups 11 to 19 are handled by onContextItemSelected alongside the sound, share and track
	 * info groups.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_NOW = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DELETE_CACHE = 19;
}
