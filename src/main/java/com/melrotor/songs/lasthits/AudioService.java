/*
 * Plays the held Playlist's current track on one MediaPlayer, driven by start commands and
 * reporting each track, state, text, seek and error change as a local broadcast. A PLAY for a
 * playlist it does not hold is parked in pendingPlaylistId and pendingTrack until the playlist
 * manager calls back through the static instance, which hops to the main thread. Play positions
 * and downloaded copies are looked up in the map registered with AudioCacheService under
 * audio_cache.dat. When nothing is bound and playback is stopped or paused, a delayed check stops
 * the service after suspendTimeout.
 */
package com.melrotor.songs.lasthits;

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

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of one playlist with a MediaPlayer. Screens bind it through LocalBinder
 * and send it commands with startService; it reports back through local broadcasts. The play
 * position of each track is kept in the shared audio cache.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from play until onPrepared; Paused may be entered while preparing, and
     * onPrepared then seeks without starting.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * onStartCommand compares against names built on this prefix, handed out by the getAction
     * methods.
     */
    private static final String ACTION = "com.melrotor.songs.lasthits.audio.action.";
    private static final String EXTRA = "com.melrotor.songs.lasthits.extra.";
    /**
     * Every outgoing broadcast carries this prefix and the default category added in broadcast.
     */
    private static final String BROADCAST = "com.melrotor.songs.lasthits.broadcast.";
    /**
     * When no map is registered under this name, positions read as 0, nothing is saved and every
     * track streams.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /** The running service, for the playlist manager's static callbacks. */
    private static volatile AudioService instance;

    /** The service's own timeout, which holds again once the last client unbinds. */
    private static final int SUSPEND_TIMEOUT = 60000;

    /** Milliseconds an idle service with no client bound waits before stopping itself. A client's 0 holds while it is bound. */
    public int suspendTimeout = SUSPEND_TIMEOUT;

    /**
     * Runs deliverPlaylist's work and suspendCheck on the main thread, where the service's
     * lifecycle calls and start commands also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next release or completion; every method that touches
     * the player's position or duration checks it first.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean suspended;
    private boolean bound;

    /* Autoplay request waiting for its playlist to be loaded */
    private String pendingPlaylistId;
    /**
     * -1 when nothing is pending or the PLAY gave no index.
     */
    private int pendingTrack = -1;

    private final Runnable suspendCheck = new Runnable() {
        @Override
        public void run() {
            // Rechecks at run time, because a client may have bound or playback resumed since the
            // check was posted.
            if (suspended && !bound && (state == PlaybackState.Stopped || state == PlaybackState.Paused)) {
                stopSelf();
            }
        }
    };

    /**
     * Loading and expanding are handled alike: either may complete a parked PLAY.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /** Called from the playlist manager's worker thread, so the service takes it on the main thread. */
    private static void deliverPlaylist(final Playlist loaded) {
        // Read once into a local so an onDestroy clearing instance can't make it null between the
        // check and the post.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(loaded);
                }
            });
        }
    }

    private void onPlaylistArrived(Playlist loaded) {
        // A playlist that isn't the one a parked PLAY waits for is ignored, so loads started
        // elsewhere don't replace the held playlist.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int track = pendingTrack;
            // Cleared before play, so a second delivery of the same playlist, say loaded then
            // expanded, does not restart the track.
            pendingPlaylistId = null;
            pendingTrack = -1;
            setPlaylist(loaded);
            play(track);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        stop();
        // Drops a queued suspendCheck or playlist delivery so neither runs on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // Drops any 0 a client set while bound and restarts the idle countdown if playback is
        // stopped or paused.
        suspendTimeout = SUSPEND_TIMEOUT;
        suspendIfIdle();
        // Returning true asks for onRebind on the next bind, which sets bound again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only runs the idle check.
        String action = intent != null ? intent.getAction() : null;
        if (getActionPlay().equals(action)) {
            onPlayIntent(intent);
        } else if (getActionPause().equals(action)) {
            pause();
        } else if (getActionStop().equals(action)) {
            stop();
        } else if (getActionPrevious().equals(action)) {
            // A negative index from the playlist means there is nowhere to move, and advance then
            // stops playback.
            if (playlist != null) advance(playlist.previous());
        } else if (getActionNext().equals(action)) {
            if (playlist != null) advance(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        // Every command, even one that leaves playback stopped or paused, re-arms the idle
        // countdown when nothing is bound.
        suspendIfIdle();
        return Service.START_NOT_STICKY;
    }

    /**
     * A PLAY for a playlist this service does not hold asks for that playlist to be loaded and
     * plays the track once it arrives. Otherwise a paused or playing track resumes or continues,
     * and any other track starts. Without a track index the playlist's current track plays.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Example: holding playlist "a", a PLAY naming "b" with TRACK_INDEX 3 parks "b" and 3,
        // fires the load intent, and track 3 plays when onPlaylistArrived receives "b".
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrack = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Without a load intent the request stays parked until some other load delivers that
            // playlist.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent will never deliver, so the request is dropped;
                    // onPlaylistArrived looks only at pendingPlaylistId.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) return;
        // Example: no index given and a current index of -1 gives track 0.
        if (index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(index);
        // Matching by address lets a re-sent PLAY for the loaded track continue rather than
        // restart: a playing track is left alone and only a paused one resumes.
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) resume();
        } else {
            play(index);
        }
    }

    private void advance(int index) {
        if (index >= 0) {
            play(index);
        } else {
            stop();
        }
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An unknown index or no playlist leaves current playback untouched.
        if (item == null) return;
        // The outgoing track's position is saved before release, because savePosition reads the
        // live player.
        savePosition();
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        Intent textIntent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);

        // A fresh player per track; callbacks from an older, released player fail the mp != player
        // checks.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                streaming = false;
                // Asset names are relative to the playlist's audio folder when it has one, e.g.
                // folder "music" and url "x.mp3" open "music/x.mp3".
                String folder = playlist.audioFolder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer leaves the descriptor to the caller, who may close it once
                // setDataSource returns.
                afd.close();
            } else {
                // A downloaded copy plays from the cache, anything else from the network
                String cachedPath = getCachedPath(item);
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.url : cachedPath);
            }
            // Preparation finishes asynchronously in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A source that can't be opened fails at once instead of through onError.
            fail();
        }
    }

    private void resume() {
        // With a player still preparing, state only returns to Preparing, and onPrepared then
        // starts playback.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (player != null) {
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // Pausing while preparing only records Paused; the player is touched only once prepared.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            if (prepared) player.pause();
            savePosition();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        savePosition();
        release();
        if (state != PlaybackState.Stopped) setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even with no player, so no later call reads a released one.
        prepared = false;
    }

    /** A source that can't be played stops playback and reports why. */
    private void fail() {
        release();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, getNowPlayingText()));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) return;
        prepared = true;
        int position = getPlayPosition();
        // A saved position is used only inside the track: 90000 in a 240000 ms track seeks, while
        // 0 or a value past the end starts from the beginning.
        if (position > 0 && position < mp.getDuration()) mp.seekTo(position);
        // A pause that came while preparing keeps the track paused
        if (state != PlaybackState.Paused) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // A finished track starts from its beginning next time
        setPlayPosition(0);
        // Cleared before advance so its savePosition does not overwrite the reset position with
        // the end position.
        prepared = false;
        // The playlist's repeat and shuffle rules choose the next index; a negative one stops
        // playback.
        advance(playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist keeps a copy of the state for whoever reads it there.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        broadcast(intent);
        // Stopped and Paused start the idle countdown; Preparing and Playing cancel it.
        if (newState == PlaybackState.Stopped || newState == PlaybackState.Paused) {
            suspendIfIdle();
        } else {
            handler.removeCallbacks(suspendCheck);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void suspendIfIdle() {
        if (!bound && (state == PlaybackState.Stopped || state == PlaybackState.Paused)) {
            setSuspended(true);
        }
    }

    /** A suspended service stops itself once suspendTimeout has passed while idle and unbound. */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        handler.removeCallbacks(suspendCheck);
        // A timeout of 0 posts no check, so a suspended service stays until a positive timeout is
        // set again, as onUnbind does.
        if (suspended && suspendTimeout > 0) {
            handler.postDelayed(suspendCheck, suspendTimeout);
        }
    }

    /* Shared audio cache: cached files and play positions */

    private String getCachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // Only a downloadable item flagged cached counts, and its file must still exist; otherwise
        // play streams the url.
        if (cache != null && item.isDownloadable() && cache.isCached(item.url)) {
            String path = cache.getPath(item.url);
            if (new File(path).exists()) return path;
        }
        return null;
    }

    private int getPlayPosition() {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // Live streams have no position to resume and always start at 0.
        if (cache == null || currentItem.type.isStream()) return 0;
        return cache.getItem(currentItem.url).progress;
    }

    private void setPlayPosition(int position) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        if (cache != null && currentItem != null && !currentItem.type.isStream()) {
            // Stored as the entry's progress under the track's url, adding the entry if it is
            // missing.
            cache.setProgress(currentItem.url, position);
        }
    }

    private void savePosition() {
        if (prepared) setPlayPosition(player.getCurrentPosition());
    }

    /* Calls from the screen */

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isReady() {
        return prepared;
    }

    /** True while the track plays from the network rather than from the cache or the assets. */
    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        // -1 until the player is prepared, likewise for the position below.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        if (currentItem == null) return "";
        // A track without a title is shown by its url.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public void seekTo(int position) {
        // Ignored until prepared; the saved position lets a later replay of this track resume
        // there.
        if (prepared) {
            player.seekTo(position);
            setPlayPosition(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Kept only on the playlist, so without one the mode is dropped and getRepeatMode reports
        // OFF.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Clients build their startService intents with these names, the only actions onStartCommand
     * acts on.
     */
    public String getActionPlay() {
        return ACTION + "PLAY";
    }

    public String getActionPause() {
        return ACTION + "PAUSE";
    }

    public String getActionStop() {
        return ACTION + "STOP";
    }

    public String getActionPrevious() {
        return ACTION + "PREVIOUS";
    }

    public String getActionNext() {
        return ACTION + "NEXT";
    }
}
