/*
 * A started and bound Service that owns one MediaPlayer and one Playlist at a time. Intents carry
 * the play, pause, stop, next and previous commands. When PLAY names a playlist that isn't loaded,
 * the service fires that playlist's load PendingIntent and waits for onPlaylistLoaded to deliver
 * it on the main thread. play sets up the player and prepares it asynchronously, and the
 * MediaPlayer callbacks move the state on through setState, which mirrors it into the playlist and
 * broadcasts it locally.
 */
package com.mivorio.dev842139.app1005919;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the handed playlist with the device's media player: asset tracks from the playlist's
 * asset folder, http urls directly. Reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.mivorio.dev842139.app1005919.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";

    /**
     * The running service, to which a loaded playlist is handed.
     */
    private static AudioService instance;

    /**
     * The track to play on a PLAY without TRACK_INDEX.
     */
    public int queueIndex;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Changed through setState, except in onCompletion, which resets it without a broadcast
     * between tracks.
     */
    private PlayerState state = PlayerState.Stopped;
    /**
     * True while a PLAY waits for its playlist; cleared when the playlist arrives or the load
     * intent can't be sent.
     */
    private boolean autoPlay;
    /**
     * The id and track index a waiting PLAY asked for, checked by playlistArrived.
     */
    private String awaitedPlaylistId;
    private int awaitedIndex;
    private LocalBroadcastManager broadcastManager;

    /**
     * Hands the playlist to the running service on the main thread, which outlives the loader's.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // instance is read when the runnable runs, not when it is posted, so a service destroyed
        // in between receives nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playlistArrived(playlist);
                }
            }
        });
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so onPlaylistLoaded can reach the live service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if no newer instance has replaced this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", queueIndex);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A load is started only when both the id and the load intent are given and no
            // playlist is set or its id differs; otherwise the current playlist is used.
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list: have it loaded, and play the track once it arrives.
                awaitedPlaylistId = playlistId;
                awaitedIndex = index;
                setAutoPlay(true);
                try {
                    // The playlist comes back later through onPlaylistLoaded, which plays
                    // awaitedIndex if the id matches.
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent sends nothing, so the wait is dropped.
                    setAutoPlay(false);
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while playing; it does nothing while Preparing, Paused or Stopped.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // advance returns false when there is no next track, and playback is left as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.playPrevious();
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: the system doesn't recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void playlistArrived(Playlist arrived) {
        // Arrivals with no wait pending or another id are ignored; a PLAY for B while A is
        // loading, for example, overwrites the awaited id, so A's arrival is unused.
        if (autoPlay && arrived != null && arrived.id != null && arrived.id.equals(awaitedPlaylistId)) {
            setAutoPlay(false);
            setPlaylist(arrived);
            // The playlist is set before play, which returns at once without one.
            play(awaitedIndex);
        }
    }

    /**
     * Plays the track at the index; the paused current track resumes.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Resuming keeps the existing player and its position instead of reloading.
        if (state == PlayerState.Paused && playlist.isActiveIndex(index)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // The older player is released before a new one is made, so only one exists.
        releasePlayer();
        // The index moves before the broadcasts, so getTitle below already reports the new track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAssetFile()) {
                // Asset urls are relative to the playlist's folder; folder music and url a.mp3,
                // for example, open music/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(playlist.audioFolder + "/" + item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Preparing is set before prepareAsync, so the Playing state from onPrepared follows
            // it.
            setState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message; toString still names the exception class.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void stop() {
        releasePlayer();
        // Avoids a second Stopped broadcast when playback is already stopped.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    private void fail(String message) {
        // Stopping first means listeners get Stopped before the ERROR broadcast.
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation ends.
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            // The same index again (ONE_TRACK) starts the track anew.
            releasePlayer();
            // Set directly rather than through setState, so no Stopped broadcast goes out between
            // tracks; play then reports Preparing.
            state = PlayerState.Stopped;
            play(playlist.getCurrentIndex());
        } else {
            // At the end of the list, or with no playlist, playback stops and Stopped is
            // broadcast.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer doesn't call onCompletion for
        // it.
        return true;
    }

    public void seekTo(int position) {
        // Seeking needs a prepared player, so requests made while Preparing or Stopped are
        // dropped.
        if (hasTrack()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * @return the current track's title, else its url, else ""
     */
    public String getTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // An empty title falls back to the url.
        return item.title != null && item.title.length() > 0 ? item.title : String.valueOf(item.url);
    }

    /**
     * @return whether a track is loaded in the player, playing or paused
     */
    public boolean hasTrack() {
        // Preparing doesn't count, because the player's position and length aren't known before
        // onPrepared.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /**
     * @return the position in ms, -1 when unknown
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the track's length in ms, -1 when unknown
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isActive() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * @return whether the playing track comes over the network
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Any track that isn't an asset counts, and only while Playing, not while Paused.
        return isPlaying() && item != null && !item.isAssetFile();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
