package com.mivorio.dev842139.app1005919;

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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own listener for three sources: PlaylistAdapter reports row taps through onItemClick
 * and builds row menus through onCreateContextMenu, and the control buttons wired in onCreate all
 * call onClick, which tells them apart by view id.
 */
public class Audio565671 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener, View.OnClickListener {
    // Static Variables and Initializers
    private static boolean enabled = true;
    // Statics
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Managed dialog id passed to showDialog; onCreateDialog builds the info view once, and
     * onPrepareDialog fills it from the trackInfo fields each time it is shown.
     */
    static final int D_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog; onPrepareDialog for this id starts
     * the metadata fetch for pendingTrackItem, so showing this dialog is what triggers the fetch.
     */
    static final int D_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it, and it is
     * kept apart from the codes 1 to 3 that onRequestPermissionsResult uses for the storage
     * permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Builds a description of the specified track
     *
     * @param item Track to be described
     * @return Text description
     */
    private String describeTrack(AudioItem item) {
        // Starts empty, so a null item, or one with neither a title nor a URL, gives an empty
        // description that is still passed into the listening_to format string.
        String s = "";
        if (item != null) {
            String title, album, artist, year;
            boolean hasTitle, hasAlbum, hasArtist, hasYear;

            title = item.title;
            hasTitle = (title != null && title.length() > 0);

            if (hasTitle) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // Extras are shown in parentheses only when at least one is present, in the order
                // album, artist, year, separated by commas. For example, a title "Song" with no
                // album, artist "Band" and year "1999" becomes "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                s = title;
                // The URL is added after the title and a space only when the item asks for it
                // through shouldShowUrl. For example, "Song" with URL u gives "Song u".
                if (item.shouldShowUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    s = item.url;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }
    /**
     * Checks whether a phone call ringtone may be set, which needs a device with telephony
     *
     * @return False only when the device reports that it has no phone
     */
    private boolean hasFeatureAllowed() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as allowed, so only a device that reports PHONE_TYPE_NONE
        // blocks the phone ringtone action.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private SharedPreferences getPrefs() {
        // Private preference file that holds the REPEAT_MODE and PLAYLIST_MODE keys. It is
        // separate from the getPreferences file that saveListPosition and restoreListPosition use.
        return getSharedPreferences("com.mivorio.dev842139.app1005919.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Get event name for analytics, used when the user plays a track
     *
     * @return Event name for analytics, used when the user plays a track
     */
    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    // Private Variables
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 to be played once both the playlist and the service are
     * ready, and whichever of the service connection or refreshAdapter handles it clears it.
     * retainedInstance is set true when the instance is retained over a configuration change and
     * false again in onPause.
     */
    private boolean autoPlayPending, retainedInstance;
    private MenuItem refreshMenuItem;
    /**
     * progressPending records that the refresh item should show progress as soon as the menu
     * exists, and onCreateOptionsMenu acts on it. needRefreshAction decides whether the refresh
     * item stays in the menu at all.
     */
    private boolean progressPending, needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int displayRotation = -1;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo, and the share actions use it for the
     * app-title fallback.
     */
    int defaultAccentColor = -1;
    private int toolbarColor;
    /**
     * Filled by cacheConnection. The context actions call the cache service directly when it is
     * non-null and fall back to startService intents when it is null.
     */
    private     AudioCacheService   audioCacheService;
    private     boolean             cacheBound;
    private AudioService       audioService;
    /**
     * On connect it stores the service, marks it bound, then points it at "audio_cache.dat" before
     * merging in and deleting the per-activity cache file, so the merged entries land in the
     * shared file. On disconnect it clears the bound flag and any pending cache task.
     */
    private ServiceConnection  cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio565671_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };
    /**
     * True while the track info dialog is meant to be visible. OK and cancel clear it, and it is
     * saved in the bundle so onCreate can tell that track info is being restored.
     */
    boolean             showingTrackInfo;
    /**
     * Saved scroll offset of the info dialog's scroll view. onSaveInstanceState captures it, and
     * onPrepareDialog reapplies it through a post so it runs after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. They are written by showTrackInfo and saved and restored
     * through the bundle so the dialog can be refilled after rotation.
     */
    String trackInfoAlbum, trackInfoArtist, trackInfoTitle, trackInfoShoutcast, trackInfoDescription, trackInfoYear;
    /**
     * The track whose info is being fetched. It is non-null from the context action until
     * showTrackInfo or a cancel clears it, and it is parcelled as "GettingTrackInfo" so a fetch
     * can restart after rotation.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared by hasNewHtml against a live stream URL; a match makes onPrepareDialog show empty
     * metadata instead of fetching. It is volatile because it can be read off the main thread, and
     * it is carried in the bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private Playlist            playlist;

    private ImageButton playButton, pauseButton;
    private CacheSyncTask       cacheSyncTask;
    private CacheServiceApi     pendingCacheTask;
    private LocalBroadcastManager broadcastManager;
    private TextView currentTimeView, trackTitleView, totalTimeView;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * -1 means no pending request. Otherwise it holds 1, 2 or 3 for ringtone, notification sound
     * or alarm, and the same value is used as the permission request code, so
     * onRequestPermissionsResult can map the result back to a RingtoneManager type.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track waiting for permission; it is reset to -1 together with
     * permissionRequestCode at every end of the permission flow.
     */
    private int pendingItemIndex = -1;
    /**
     * Sets the type of streaming we should do
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A single Toast is reused by showToast, so quick repeated mode changes replace the message
     * instead of stacking toasts.
     */
    private Toast toast = null;
    /**
     * Theme color for active controls, and for inactive mode indicators
     */
    private int themeColorOn = Color.argb(0xDF, 0xFF, 0xFF, 0xFF), themeColorOff = Color.argb(0xDF, 0xFF, 0xFF, 0xFF);
    /**
     * serviceBound is set by the connection callback. bindRequested is set as soon as bindService
     * is called, so onStart and playTrack do not bind twice before the callback arrives; both are
     * cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;
    /**
     * The visibility the next blinker tick applies to the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
     * onPrepareDialog use it to run dialog work from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is played once the playlist and
     * service are both ready, then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when bindService completes. It refreshes the controls, starts blinking when this
     * playlist is paused, reconciles the playlist held by the service with the activity's own, and
     * then serves any auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // A paused track of this playlist is shown by blinking the elapsed time.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // The playlist is loaded in the background so if it hasn't been loaded when the connection is made, we won't
            // have a playlist yet
            if (playlist != null && audioService != null) {
                Playlist plist = audioService.getPlaylist();
                // An empty or missing service playlist means nothing else is using the service, so
                // this activity's list is installed with the queue reset and auto-play off.
                if (plist == null || plist.size() == 0) {
                    // If there isn't a playlist loaded in the service yet then it was waiting for us, so set the playlist
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(plist)) {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's own instance, so the current index and player state the service
                    // keeps are the ones the adapter shows.
                    playlist = plist;
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(plist);
                    }
                }
                // A specific auto-play track takes priority over the generic pending request, and
                // both are cleared so the request runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The modes are read again here because getRepeatMode and getShuffleMode can fall back
            // to the service once it is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * The seekbar that indicates the current playing position
     */
    private SeekBar seekBar;
    /**
     * Each tick flips the elapsed-time view between visible and invisible. It is started when
     * playback of this playlist pauses, and stopBlinking ends it with the view left visible.
     */
    private Blinker  blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time once, then schedules itself again 1000 ms later on
     * the seek bar, but only while the service is playing, so the loop ends on its own after a
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar is still given that value and
                    // the time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Track title text that persists through device rotation
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;

    /**
     * If the storage permission is already granted, the ringtone is set at once and the pending
     * request is cleared. Otherwise type and index are kept in fields, and the request goes to the
     * system with type as its request code, so onRequestPermissionsResult can finish the job.
     */
    private void requestRingtonePermission(int type, int index) {
        permissionRequestCode = type;
        pendingItemIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int status = ContextCompat.checkSelfPermission(this, permission);
        if (status == PackageManager.PERMISSION_GRANTED) {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // value does nothing but still clears the pending request.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
            return;
        }
        // Need to request permission
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio565671.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
            };
            showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
        } else {
            // We don't have permission (did not previously ask) or the system decided we can't ask again (they last denied permission and checked Don't Ask Again)
            ActivityCompat.requestPermissions(Audio565671.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        }
    }
    /**
     * Asks the user to allow writing system settings, which is needed before a ringtone can be set
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        pendingItemIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data URI names this app's package so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app1005919"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    /**
     * Loads the playlist from a previously saved serialization, or expands it if there isn't one
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Create and start the loading task (separate thread)
        Intent intent = new Intent("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.action.LOAD", null, Audio565671.this, Audio565671_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.FILENAME", "Audio565671_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Reports the specified track info on the UI thread
     *
     * @param item     Track that the info is being reported for
     * @param metadata TrackMetadata descriptor that contains the info to be reported
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTrackItem = null;

        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(D_PROGRESS);
                    String br = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by reference, so only that exact object or
                    // null counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // A non-empty description is placed under the item title after a blank
                        // line. For example, title "Radio" with description "Jazz" gives "Radio",
                        // two line separators, then "Jazz".
                        trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + br + br + metadata.getDescription() : item.title;
                        // The stream block lists online or offline status, current and total
                        // listeners, peak listeners, the maximum listener count and the bitrate,
                        // one per line.
                        trackInfoShoutcast =
                                Audio565671.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                                        + Audio565671.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) + br
                                        + Audio565671.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br
                                        + Audio565671.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + br
                                        + Audio565671.this.getString(R.string.metadata_bitrate, metadata.bitrate)
                        ;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    Audio565671.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio565671.this.showDialog(D_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }
    /**
     * Start playback of the specified playlist track
     *
     * @param index Index of the playlist track to start playing
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Set the playlist in the service
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent
                    .putExtra("com.mivorio.dev842139.app1005919.extra.TRACK_INDEX", index)
            ;
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again instead of using an old
            // reference.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and the
            // connection callback refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }
    /**
     * Sets the current play time text
     *
     * @param text New text
     */
    private void setCurrentTime(String text) {
        // The view is looked up lazily and cached; it stays null, and the text is dropped, while
        // the control layout is not present.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }
    /**
     * Change the track title text
     *
     * @param text New text to display
     */
    private void setTrackTitle( String text ) {
        // statusText is updated even when no view is found, so onSaveInstanceState and later title
        // checks still see the latest text.
        statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Expand the playlist.
     */
    private void expandPlaylist() {
        // Same storage key as the playlist built directly in onCreate.
        final String PLAYLIST_K = "Audio565671/playlist_2";

        // Create and start the expanding task (separate thread)
        Intent intent = new Intent("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.action.EXPAND", null, Audio565671.this.getApplicationContext(), Audio565671_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio565671.this);
        expander.storageKey = PLAYLIST_K;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.repeatMode = getRepeatMode();
        expander.shuffleMode = getShuffleMode();
        expander.playlistId = getClass().getName();
        Playlist playlist = expander.build();
        Audio565671_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565671_track_files);
        intent.putExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565671_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565671_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565671_track_types);

        intent.putExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.FILENAME", "Audio565671_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }
    /**
     * Refreshes the UI by updating adapters and binding/playing the current track
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio565671);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist plist = audioService.getPlaylist();
                boolean playing_same_playlist = playlist.isSameAs(plist);
                // Because && binds tighter than ||, this plays when the service is active, or when
                // it is paused on a different playlist; a service paused on this same playlist
                // stays paused. The request is cleared either way.
                if (audioService.isActive() || audioService.isPaused() && !playing_same_playlist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist plist = audioService.getPlaylist();
                boolean playing_same_playlist = playlist.isSameAs(plist);
                if (audioService.isActive() || audioService.isPaused() && !playing_same_playlist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    /**
     * Gets the repeat mode to be used when recreating a playlist
     *
     * @return Repeat mode to be used
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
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
     * Gets the shuffle mode to be used when recreating a playlist
     *
     * @return Shuffle mode to be used
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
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
     * Loads the repeat mode setting from storage and returns it, or null if we don't have one
     *
     * @return Repeat mode setting from storage or null
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode val = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeat_mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            val = Playlist.RepeatMode.valueOf(repeat_mode);
        }
        return val;
    }
    /**
     * Loads the shuffle mode setting from storage and returns it, or null if we don't have one
     *
     * @return Shuffle mode setting from storage or null
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode val = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlist_mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            val = Playlist.ShuffleMode.valueOf(playlist_mode);
        }
        return val;
    }
    /**
     * Restores the playlist scroll position if it was saved in preferences
     */
    private void restoreListPosition() {
        // Reads the activity's own preference file; with no saved value the list scrolls to
        // position 0.
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Saves the playlist scroll position in a preference
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved; -1, which means no row is fully visible, is stored
        // as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putInt("listIndex", index);
            if (playlist != null) {
                // The player state and current index are stored in the same file next to the
                // scroll position.
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the position is on disk before onPause returns.
            editor.commit();
        }
    }
    /**
     * Whether or not we are currently playing the playlist set by this activity in the audio service
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            playing = playlist.isSameAs(p);
        }
        return playing;
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Switches the refresh menu item to its in-progress state, or marks that as pending until the menu exists
     */
    private void showRefreshItem() {
        progressPending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }
    /**
     * Returns the refresh menu item to its normal state
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }
    /**
     * Looks the seek bar up again on every call, because onStop clears it. It fills the bar,
     * times, title and buttons from the service when the service is playing this playlist, and
     * otherwise resets everything to the no-track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it reads no_track, so a
                    // text already set from a NOW_PLAYING broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total_time = audioService.getDuration();
                    setTotalTime(total_time != -1 ? TimeFormatter.format(total_time) : "0:00");
                    // Starts the once-per-second progressUpdater loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service holds this playlist; the time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so rows drop any playing or paused markers.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private void updatePlayPauseButtons(boolean playing) {
        // A service playing some other playlist counts as not playing for these buttons, so play
        // is shown.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play and pause take each other's place: exactly one is visible whenever both views
        // exist.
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
     * Saves the playlist in the background
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.action.SAVE", null, Audio565671.this, Audio565671_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.FILENAME", "Audio565671_playlist.json");
        Audio565671_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Stops blinking the current time and leaves it visible
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The same click listener serves both buttons and tells them apart by its which argument,
     * while cancelling by back or an outside tap goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onOk);
        builder.setNegativeButton(android.R.string.cancel, onOk);
        builder.setOnCancelListener(onCancel);
        builder.create().show();
    }
    /**
     * Switches the controls to the specified color, or to one derived from the toolbar theme when -1 is given
     *
     * @param color Color to switch to
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int theme_color = ThemeUtils.getThemeColor(this, themeResId);
                themeColorOn = ThemeUtils.getContrastColor(theme_color);
            }
        } else {
            themeColorOn = color;
        }
        themeColorOff = themeColorOn;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int theme_color = ThemeUtils.getThemeColor(this, themeResId);
            themeColorOff = ThemeUtils.getSecondaryColor(theme_color, themeColorOn);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColorOn, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColorOn, PorterDuff.Mode.SRC_IN);
        }
        TextView text_view = (TextView) findViewById(R.id.track_title);
        if (text_view != null) {
            text_view.setTextColor(themeColorOn);
        }
        text_view = (TextView) findViewById(R.id.time_current);
        if (text_view != null) {
            text_view.setTextColor(themeColorOn);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(themeColorOn, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(themeColorOn, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(themeColorOff, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(themeColorOff, PorterDuff.Mode.SRC_IN);
        }
        text_view = (TextView) findViewById(R.id.time_total);
        if (text_view != null) {
            text_view.setTextColor(themeColorOn);
        }
    }
    /**
     * Sets the specified track  audio item as a ringtone or notification sound
     *
     * @param index Track position in the playlist
     * @param type  One of the RingtoneManager.TYPE_xxx constants
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null and leads to the could-not-get-item toast
                // below.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        String msg = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type));
                        Toast.makeText(Audio565671.this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasFeatureAllowed() && type == RingtoneManager.TYPE_RINGTONE) {
                        String msg = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Audio565671.this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio565671.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app1005919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app1005919.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev842139.app1005919.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio565671.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio565671.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
            Toast.makeText(Audio565671.this, msg, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Change the total time text
     *
     * @param text New text to display
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    /**
     * Show the appropriate repeat icon and color for the specified mode
     *
     * @param mode Repeat mode to indicate
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = themeColorOff;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColorOn;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = themeColorOn;
                    break;
                // The default branch sets its own filter and returns, skipping the shared
                // setColorFilter at the end.
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(themeColorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * From API 23 the system setting has to be checked with Settings.System.canWrite; on older
     * versions writing is always allowed here.
     */
    private boolean canWriteSettings() {
        boolean can_write;
        if (Build.VERSION.SDK_INT >= 23) {
            can_write = Settings.System.canWrite(this);
        } else {
            // Before Marshmallow we didn't have to deal with permissions
            can_write = true;
        }

        return can_write;
    }
    /**
     * Show the appropriate shuffle icon and color for the specified mode
     *
     * @param mode Shuffle mode to indicate
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = themeColorOff;
                    break;
                case SHUFFLE:
                    color = themeColorOn;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(themeColorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies a shuffle mode to the playlists, stores it and optionally reports it
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only switching to SHUFFLE reorders the local list, so the adapter is told to redraw.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled when there is no local playlist, or when its order
            // differs from the local list after the local shuffle. When the orders already match
            // it is left alone, so both show the same order.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Applies a repeat mode to the service and playlist, stores it and optionally reports it
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Creates the Toast once with empty text and then only changes its text, so a new message
     * replaces the one on screen.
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
    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track when the service played an equivalent list
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                if (!current.isEqualTo(playlist)) {
                    // A service list that is neither equal to nor the same as the new one belongs
                    // to something else, so the service is left untouched.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is kept only when it points at the item the service
                    // is playing. Otherwise the playing item is searched in the new list, first as
                    // an item and then by URL; with no playing item the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state whenever the service already had a
                // playlist, so the rows show the right playing or paused marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }
    /**
     * True when the text is non-null and differs from lastBadHtml. null gives false, and so does a
     * value equal to the stored one.
     */
    private boolean hasNewHtml(String html) {
        boolean ret = false;
        if (html != null)
            ret = !html.equals( lastBadHtml );
        return ret;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio565671_activity_title);
    }
    /**
     * Returns the type of an activity
     *
     * @return Activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Gets an array of class names to try to use for determining the parent activity when navigating up
     *
     * @return List of possible parent classes
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles generic context item selected events
     *
     * @param item {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm follow the same chain: write-settings
                    // access first if it is missing, then the storage permission, then
                    // setRingtone.
                    if (showRingtoneAction) {
                        if ( canWriteSettings() ) {
                            requestRingtonePermission(1, index);
                        } else {  // We are not allowed to write yet
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (showNotificationAction) {
                        if ( canWriteSettings() ) {
                            requestRingtonePermission(2, index);
                        } else {  // We are not allowed to write yet
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (showAlarmAction) {
                        if ( canWriteSettings() ) {
                            requestRingtonePermission(3, index);
                        } else {  // We are not allowed to write yet
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                // Only the pending item is stored and the progress dialog shown; onPrepareDialog
                // for D_PROGRESS starts the actual fetch.
                case 6: { // track info
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            pendingTrackItem = currentItem;
                            showDialog(D_PROGRESS);
                        }
                    }
                    handled = true;
                }
                break;
                // Only downloadable, non-live items are queued. Without a bound cache service the
                // request goes as a DOWNLOAD intent with auto-play off.
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev842139.app1005919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev842139.app1005919.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(audioItem.url);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Builds a PLAY intent for the track and wraps it in a PendingIntent that the
                // cache service fires once the download is complete. A LOAD pending intent for the
                // saved playlist travels with it, so the audio service can get the playlist back.
                case 11: // download and play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {

                            // A fresh request code gives a distinct PendingIntent, so an earlier
                            // download-and-play request for another track is not matched and
                            // overwritten.
                            int autoplay_request_id = IdGenerator.nextId();

                            // The local variable shadows the field and points to the same
                            // playlist.
                            Playlist playlist = Audio565671.this.playlist;

                            String title = audioItem.title;
                            Intent play_intent = new Intent("com.mivorio.dev842139.app1005919.audio.action.PLAY", null, Audio565671.this, AudioService.class);
                            play_intent.putExtra("com.mivorio.dev842139.app1005919.extra.TRACK_INDEX", index);
                            play_intent.putExtra("com.mivorio.dev842139.app1005919.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                play_intent.putExtra("com.mivorio.dev842139.app1005919.extra.PLAYLIST_ID", playlist.id);
                            }
                            play_intent.putExtra("com.mivorio.dev842139.app1005919.extra.PLAYLIST_MANAGER_PREFIX", Audio565671_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                play_intent.putExtra("com.mivorio.dev842139.app1005919.extra.TITLE", title);
                            }
                            Intent load_intent = Audio565671_PlaylistManager.createLoadIntent(Audio565671.this, "Audio565671_playlist.json");
                            PendingIntent load_pending_intent = PendingIntent.getService(Audio565671.this, IdGenerator.nextId(), load_intent, 0);
                            play_intent.putExtra("com.mivorio.dev842139.app1005919.extra.PLAYLIST_LOAD_INTENT", load_pending_intent);
                            // The cache service fires this once the download is complete
                            PendingIntent pending_intent = PendingIntent.getService(Audio565671.this, autoplay_request_id, play_intent, 0);

                            if (pending_intent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, pending_intent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev842139.app1005919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev842139.app1005919.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev842139.app1005919.extra.AUTOPLAY_INTENT", pending_intent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio565671.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs a bound cache service; without one nothing happens, though the
                // item still counts as handled.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    handled = true;
                    break;
                // Deletion goes through the bound cache service when there is one, otherwise as a
                // DELETE intent.
                case 19: // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev842139.app1005919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app1005919.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.url);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Restart and play both call playTrack, which starts the track from the service's
                // play action.
                case 14: // restart
                case 15: // play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its active track.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        Playlist plist = audioService.getPlaylist();
                        boolean playing_same_playlist = playlist.isSameAs(plist);
                        if (playing_same_playlist && playlist.isActiveIndex(index)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio565671.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        Playlist plist = audioService.getPlaylist();
                        boolean playing_same_playlist = playlist.isSameAs(plist);
                        if (playing_same_playlist && playlist.isActiveIndex(index)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio565671.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // For the active track the service seeks to 0 as well; for any other track only
                // the stored progress in the cache service is reset. The list redraws only when
                // something changed.
                case 18: { // reset progress
                    boolean need_notify = false;
                    if (audioService != null && playlist != null) {
                        Playlist plist = audioService.getPlaylist();
                        boolean playing_same_playlist = playlist.isSameAs(plist);
                        if (playing_same_playlist && playlist.isActiveIndex(index)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            }
                            need_notify = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            need_notify = true;
                        }
                        if (need_notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                }
                break;
                // Shares the track description as plain text. An empty description falls back to
                // "listening to" the app title.
                case 4: { // share
                    if (showShareAction) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item_rec = playlist.getItem(index);
                            if (item_rec != null) {
                                String info = describeTrack(item_rec);
                                if (info.length() == 0) {
                                    String title = AppInfo.getAppTitle(this, defaultAccentColor);
                                    info = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, info);
                            } else {
                                Toast.makeText(Audio565671.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio565671.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                }
                break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;

    }
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    // UI Events
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                // Group 6 with the position as item id is what onContextItemSelected decodes as
                // track info for this row.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ( showRingtoneAction && hasFeatureAllowed() ) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if ( showNotificationAction ) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if ( showAlarmAction ) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
   // UI Events
   @Override
   public void onClick(View v) {
       if (v != null) {
           switch (v.getId()) {
               case R.id.play: {
                   if (audioService != null) {
                       // Playlist may have changed since the last time we played something, so we have to set it again here
                       audioService.setPlaylist(playlist);
                       audioService.queueIndex = 0;
                       Intent intent = new Intent(audioService.getPlayAction(), null, Audio565671.this, audioService.getClass());
                       intent.putExtra("com.mivorio.dev842139.app1005919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                       intent.putExtra("com.mivorio.dev842139.app1005919.extra.PLAYER_TYPE", 0);
                       startService(intent);

                       getEventName();
                       getActivityTitleForAnalytics();
                   }
               }

               break;
               case R.id.pause:
                   if (audioService != null) {
                       Intent intent = new Intent(audioService.getPauseAction(), null, Audio565671.this, audioService.getClass());
                       startService(intent);
                   }
                   break;
               case R.id.stop:
                   if (audioService != null) {
                       Intent intent = new Intent(audioService.getStopAction(), null, Audio565671.this, audioService.getClass());
                       startService(intent);
                   }
                   break;
               case R.id.prev: {
                   // isPlayingCurrentPlaylist is true only when audioService is non-null, so the
                   // service is there for the intent. When it is false, the local index moves
                   // instead and the list is redrawn.
                   if (isPlayingCurrentPlaylist()) {
                       Intent intent = new Intent(audioService.getPreviousAction(), null, Audio565671.this, audioService.getClass());
                       startService(intent);
                   } else {
                       // Manually change the current track in the play list
                       if (playlist != null) {
                           playlist.playPrevious();
                           // Now trigger an update in the UI
                           RecyclerView.Adapter adapter = recyclerView.getAdapter();
                           if (adapter != null) {
                               adapter.notifyDataSetChanged();
                           }
                       } else {
                           Toast.makeText(Audio565671.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                       }
                   }
               }
               break;
               case R.id.next: {
                   if (isPlayingCurrentPlaylist()) {
                       Intent intent = new Intent(audioService.getNextAction(), null, Audio565671.this, audioService.getClass());
                       startService(intent);
                   } else {
                       // Manually change the current track in the play list
                       if (playlist != null) {
                           // Moves to the next track as a manual advance, letting the playlist
                           // apply its own shuffle and repeat rules.
                           playlist.advance(Playlist.AdvanceReason.MANUAL);
                           // Now trigger an update in the UI
                           RecyclerView.Adapter adapter = recyclerView.getAdapter();
                           if (adapter != null) {
                               adapter.notifyDataSetChanged();
                           }
                       } else {
                           Toast.makeText(Audio565671.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                       }
                   }
               }
               break;
               // Toggles between SEQUENTIAL and SHUFFLE and shows a message for the new state.
               case R.id.indicator_shuffle:
                   if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                       setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                   } else {
                       setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                   }
                   break;
               // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a message at each step.
               case R.id.indicator_repeat:
                   Playlist.RepeatMode mode = getRepeatMode();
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
                       default:
                           break;
                   }
                   break;
               default:
                   break;
           }
       }
   }
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
       if ( requestCode == REQUEST_WRITE_SETTINGS) {
           if ( canWriteSettings() ) {
               if ( permissionRequestCode != -1 && pendingItemIndex != -1 ) {
                   requestRingtonePermission(permissionRequestCode, pendingItemIndex);
               }
           } else {  // We are not allowed to write yet
               // Reset pending actions
               permissionRequestCode = -1;
               pendingItemIndex = -1;
           }
       }

       super.onActivityResult(requestCode, resultCode, data);
   }
   @Override
   public void onBackPressed() {
       super.onBackPressed();
   }
    /**
     * Initialize the ui and load the playlist
     *
     * @param icicle The bundle that was passed
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        this.broadcastManager = LocalBroadcastManager.getInstance( this );

        this.setToolbarTitle( R.string.Audio565671_activity_title );

        ViewStub music_controls_stub = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls_stub != null) {
            music_controls_stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of replacing it.
            music_controls_stub.setInflatedId(ViewStub.NO_ID);
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (music_controls_stub.inflate() == null) {
                music_controls_stub.setVisibility(View.GONE);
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
        ImageButton previous = (ImageButton) findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setOnClickListener(this);
        }
        ImageButton indicator_repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets the RecyclerView skip re-measuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) {
            defaultAccentColor = AppInfo.getAppTitleColor(this);
        }
        boolean getting_track_info = false;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match the ones written in onSaveInstanceState.
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a track info fetch was in progress; it is used below
            // to choose the playlist age limit.
            getting_track_info = pendingTrackItem != null;

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString( "TrackInfoYear" );
            trackInfoShoutcast= icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is started; the
        // existing one reports through the broadcast receivers.
        if (!Audio565671_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio565671_track_types, R.array.Audio565671_track_files );
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // Load a saved playlist only if it is not more than 24 hours old, unless track info is being restored
                long max_age_millisecs;
                // A restored track info view or pending fetch passes an age of 0. Otherwise saved
                // playlists up to one day old are accepted.
                if (showingTrackInfo || getting_track_info) {
                    max_age_millisecs = 0L;
                } else {
                    max_age_millisecs = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(max_age_millisecs);
            } else {
                // A non-expandable playlist is built here and now from the four resource arrays,
                // with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio565671/playlist_2";
                expander = expander.withTrackResources(this, R.array.Audio565671_track_files, R.array.Audio565671_track_titles, R.array.Audio565671_track_descriptions, R.array.Audio565671_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.repeatMode = getRepeatMode();
                expander.shuffleMode = getShuffleMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // After a recreation the bundle has already restored these flags, so they are computed
            // only on a fresh start.
            if (icicle == null) {   // Do this only the first time
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio565671_track_types, R.array.Audio565671_track_files );
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is still running shows the refresh progress again.
            if (Audio565671_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the initial display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the control colors from the toolbar theme; onToolbarSwatchReady may apply a
        // different color later.
        applyThemeColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case D_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The info view is inflated into a field so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both clear showingTrackInfo, so a later save does not mark
                        // the dialog for restoring.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case D_PROGRESS: {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling has an effect only while a fetch is running; the task is
                        // cancelled, the pending item dropped and the dialog removed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(D_PROGRESS);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Inflates the options menu and shows or removes the share and refresh items
     *
     * @param menu The options menu in which you place your items.
     * @return Whether the menu is to be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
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
        // The menu is rebuilt from scratch, so the old refresh item reference is dropped before a
        // new one is looked up.
        refreshMenuItem = null;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();

    }
    /**
     * Called when a menu item is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     *         proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffle_mode;
        Playlist.RepeatMode repeat_mode;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat_mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat_mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat_mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat_mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat_mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle_mode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle_mode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio565671.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh: {
                // The scroll position is saved before expanding, so it can be restored when the
                // new list is shown.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }

            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.share: {
                String share_text = "";
                // The service's current track wins when the service has one. Its title is used
                // unless it reads no_track, and the URL is added when the item asks for it.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        share_text = getString(R.string.listening_to, title);
                    }
                    AudioItem item_rec = audioService.getCurrentItem();
                    if (item_rec != null && item_rec.shouldShowUrl()) {
                        if (share_text.length() > 0) {
                            share_text += " ";
                        }
                        share_text += item_rec.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item_rec = playlist.getCurrentItem();
                    share_text = describeTrack(item_rec);
                }
                // An empty share text falls back to "listening to" the app title.
                if (share_text.length() == 0) {
                    String title = AppInfo.getAppTitle(this, defaultAccentColor);
                    share_text = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share_text);
                startActivity(intent);
            }

            break;

            default: {
                handled = false;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position even when the activity is never stopped.
        saveListPosition();
        retainedInstance = false;
    }
    /**
     * Fills the track info dialog, or starts fetching the track info behind the progress dialog
     *
     * @param id     The ID of the dialog.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case D_TRACK_INFO: {
                // Runs only while the dialog should be showing and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title_text != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    title_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a separator and a text, and all three
                    // are shown or hidden together depending on whether the value is non-empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (title_text != null) {
                            title_text.setText(trackInfoArtist);
                            title_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (title_text != null) {
                            title_text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    title_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (title_text != null) {
                            title_text.setText(trackInfoAlbum);
                            title_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (title_text != null) {
                            title_text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById( R.id.year_heading );
                    separator = trackInfoView.findViewById( R.id.year_line );
                    title_text = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( view != null ) {
                            view.setVisibility( View.VISIBLE );
                        }
                        if ( separator != null ) {
                            separator.setVisibility( View.VISIBLE );
                        }
                        if ( title_text != null ) {
                            title_text.setText( trackInfoYear );
                            title_text.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( view != null ) {
                            view.setVisibility( View.GONE );
                        }
                        if ( separator != null ) {
                            separator.setVisibility( View.GONE );
                        }
                        if ( title_text != null ) {
                            title_text.setVisibility( View.GONE );
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    title_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (title_text != null) {
                            title_text.setText(trackInfoShoutcast);
                            title_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (title_text != null) {
                            title_text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    title_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (title_text != null) {
                            title_text.setText(trackInfoDescription);
                            title_text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out; before layout the scroll view cannot move to the saved
                                // offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (title_text != null) {
                            title_text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case D_PROGRESS: {
                AudioItem targetItem = pendingTrackItem;
                if (targetItem != null) {
                    // Live streams are fetched only when their URL differs from lastBadHtml;
                    // otherwise the dialog shows empty metadata at once.
                    if (targetItem.streamType.isLive()) {
                        if (hasNewHtml(targetItem.url)) {
                            final AudioItem item = targetItem;    // Screen rotation sometimes makes this null
                            pendingTrackItem = targetItem;
                            TrackMetadataCallback callback = new TrackMetadataCallback() {
                                @Override
                                public void onComplete(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                                @Override
                                public void onCancelled() {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(D_PROGRESS);
                                }
                            };
                            // The metadata callback gets the item so the fetched content can be
                            // read for that track; onComplete hands the result to showTrackInfo.
                            HtmlFetchTask task = new HtmlFetchTask(callback, new MetadataCallback(Audio565671.this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{targetItem.url});
                        } else {
                            showTrackInfo(targetItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = targetItem;
                        final AudioItem item = targetItem;    // Screen rotation sometimes makes this null

                        TrackMetadataCallback itemInfoCallback = new TrackMetadataCallback() {
                            @Override
                            public void onComplete(TrackMetadata metadata) {
                                // A null result is replaced by the empty metadata object, so
                                // showTrackInfo takes its no-metadata branch.
                                showTrackInfo(item, metadata != null ? metadata : TrackMetadata.empty());
                            }
                            @Override
                            public void onCancelled() {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(D_PROGRESS);
                            }
                        };
                        // Bundled assets are opened through the AssetManager, and anything else is
                        // fetched by URL.
                        boolean is_asset = targetItem.isAssetFile();
                        if (is_asset) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(itemInfoCallback);
                            trackInfoTask = assetMetadataTask;
                            try {
                                String path = targetItem.url;
                                String audioFolder = playlist != null ? playlist.audioFolder : null;
                                // A non-empty audio folder is put in front of the asset path. For
                                // example, folder "audio" and URL "a.mp3" give "audio/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task is dropped and the
                                // dialog still opens, with null metadata, through a posted call.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask urlMetadataTask = new UrlMetadataTask(itemInfoCallback);
                            trackInfoTask = urlMetadataTask;
                            urlMetadataTask.execute(new String[]{targetItem.url});
                        }
                    }
                } else {
                    // With no pending item, for example after the fetch was cancelled, the
                    // progress dialog removes itself. The removal is posted so it runs after the
                    // current show call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog( D_PROGRESS );
                            }
                        });
                    }
                }
            }
            break;
            default:
                break;
        }
    }
    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio565671_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    protected boolean isDetailActivity() { return false; }
    /**
     * Marks that the instance is being retained across a configuration change
     *
     * @return Whatever state object we want to refer to later
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        this.retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Remember this activity's play state
     *
     * @param outState The bundle into which to place the parceled activity state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if ( pendingTrackItem != null )
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                // The scroll offset is read from the live view, because the field only holds the
                // last restored or reset value.
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear );
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev842139.app1005919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1005919.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1005919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1005919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1005919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1005919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1005919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1005919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app1005919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // The service connection may not exist yet, so this first shows the no-track state; the
        // connection callback calls it again once the service is bound.
        updatePlayerUi();
    }
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio565671_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        // Also clears progressPending, so the refresh progress does not come back when the menu is
        // rebuilt.
        hideRefreshItem();
    }
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app1005919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app1005919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Applies the results of playlist manager requests. LOADED and EXPANDED replace the activity's
     * playlist, NOT_LOADED starts an expansion, an ERROR with ERROR_EXPANDING ends the refresh
     * progress, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist is replaced: the service is updated only when it
                // exists and either has no playlist or holds one that isSameAs the old activity
                // playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The modes are read before the field changes, so the fallbacks in getRepeatMode
                // and getShuffleMode still see the old playlist.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist loaded = Audio565671_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again, so the saved copy matches the modes just
                    // applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updatePlayerUi();
                    // A paused track of this playlist blinks again after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from resources; that run ends
                // in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist expanded = Audio565671_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The refresh progress ends whether or not an expanded list was available.
                hideRefreshItem();
                return;
            }
            // The condition comes down to the action being ERROR.
            if (!"com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app1005919.Audio565671.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING leads
                // to any action.
                String status_name = intent.getStringExtra("com.mivorio.dev842139.app1005919.PlaylistManager.extra.STATUS");
                if (status_name != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service holds this
     * activity's playlist, so events from other playlists do not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlayerState state;
            String action = intent.getAction();

            // Only perform UI updates if the current playlist is active
            if ( !isPlayingCurrentPlaylist() ) {
                return;
            }

            if ("com.mivorio.dev842139.app1005919.broadcast.STATE_CHANGED".equals(action)) {
                String state_name = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.STATE");
                int player_type = intent.getIntExtra("com.mivorio.dev842139.app1005919.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; Enum.valueOf throws for null
                // or for an unknown name.
                state = AudioService.PlayerState.valueOf(state_name);
                switch (state) {
                    // Playing refreshes the whole UI, which also starts the progress loop, and
                    // stops any blinking.
                    case Playing:
                        updatePlayerUi( );
                        updatePlayPauseButtons( true );
                        stopBlinking( );
                        break;
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons( false );
                        if (blinker != null) {
                            blinker.start( );
                        }
                        break;
                    // Stopped resets the bar and time. The title is emptied unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons( false );
                        stopBlinking( );
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button, with the position reset
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle( ));
                        }
                        updatePlayPauseButtons( true );
                        stopBlinking( );
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    default:
                        break;
                }

                // Now trigger an update in the UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1005919.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while the seek bar is cached; onStop clears it, and
                // updatePlayerUi finds it again.
                if (seekBar != null) {
                    int streamPos = intent.getIntExtra("com.mivorio.dev842139.app1005919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(streamPos);
                    setCurrentTime(TimeFormatter.format(streamPos));
                }
            } else if ("com.mivorio.dev842139.app1005919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. While the service is stopped, a new text
                // replaces a real title with an empty string.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev842139.app1005919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1005919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1005919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and the
     * player's state. The activity field must be set before execute, because every step reads
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio565671 activity;
        @Override
        protected void onCancelled( ) {
        }
        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, and the list is redrawn only when something
            // changed and the task was not cancelled.
            boolean changed = (Boolean) result;
            if ( !isCancelled( ) && changed ) {
                if ( activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter( );
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged( );
                    }
                }
            }
        }
        @Override
        protected Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            boolean modified = false;
            if (playlist != null && cacheService != null) {
                // When cache access is not allowed, the file checks below are skipped and count as
                // missing. Stored items are then marked unavailable, and downloaded items are
                // reset to NONE.
                boolean networkAccess = NetworkUtil.isCacheAllowed();
                boolean autoplayPending = NetworkUtil.isAutoDownloadEnabled();
                AudioItem currentItem;

                if (activity.audioService != null) {
                    boolean playingThisPL = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.none() stands for
                    // the current item, so no row matches it.
                    currentItem = playingThisPL ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;

                            boolean matchingTrack = item.matchesItem(currentItem);

                            if (cacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = cacheService.getItem(itemUrl);

                                // Stored items are only ever marked unavailable here, when their
                                // file is missing; they are not marked available again.
                                if (cacheItem.stored) {
                                    // Report whether or not the file is currently accessible
                                    boolean cache_file_exists = false;
                                    if (networkAccess) {
                                        if (activity.audioCacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                String path = cacheService.getFilePath(fileName);
                                                if (new File(path).exists()) {
                                                    cache_file_exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!cache_file_exists) {
                                        cacheService.setItemAvailable(itemUrl, false);
                                        modified = true;
                                    }
                                } else {
                                    // A downloaded item is marked available if its file exists and
                                    // reset to NONE if not, and either way counts as a change.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // Report whether or not the file exists in the cache still
                                        boolean file_exists = false;
                                        if (networkAccess) {
                                            if (activity.audioCacheService != null) {
                                                String fileName = cacheItem.fileName;
                                                if (fileName != null && fileName.length() > 0) {
                                                    String path = cacheService.getFilePath(fileName);
                                                    if (new File(path).exists()) {
                                                        file_exists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (file_exists) {
                                            cacheService.setItemAvailable(itemUrl, true);
                                        } else {
                                            cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download enabled, queued items are queued again, but
                                // only downloadable, non-live ones.
                                if (autoplayPending && status == CacheItem.CacheStatus.QUEUED) {
                                    // Items still queued for download get queued again
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        cacheService.queueDownload(item.url);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingThisPL || !matchingTrack) {
                                        cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // Update status of the currently playing track
                            if (playingThisPL && matchingTrack) {
                                CacheItem.CacheStatus newStatus = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                if (newStatus != null) {
                                    cacheService.setItemStatus(itemUrl, newStatus);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, play statuses and queues are left alone and only file
                    // existence is checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (cacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = cacheService.getItem(itemUrl);

                                if (cacheItem.stored) {
                                    // Report whether or not the file is currently accessible
                                    boolean file_exists = false;
                                    if (networkAccess) {
                                        if (activity.audioCacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                String path = cacheService.getFilePath(fileName);
                                                if (new File(path).exists()) {
                                                    file_exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!file_exists) {
                                        cacheService.setItemAvailable(itemUrl, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // Report whether or not the file exists in the cache still
                                        boolean file_exists = false;
                                        if (networkAccess) {
                                            if (activity.audioCacheService != null) {
                                                String fileName = cacheItem.fileName;
                                                if (fileName != null && fileName.length() > 0) {
                                                    String path = cacheService.getFilePath(fileName);
                                                    if (new File(path).exists()) {
                                                        file_exists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (file_exists) {
                                            cacheService.setItemAvailable(itemUrl, true);
                                        } else {
                                            cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // True when any call above changed cache state, which makes onPostExecute redraw the
            // list.
            return modified;
        }

    }
}
