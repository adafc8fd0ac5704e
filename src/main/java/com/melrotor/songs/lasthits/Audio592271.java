/*
 * Runs one audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, a seek bar, and per-track context menus for track info, sharing,
 * phone sounds and cache actions. onCreate either builds the playlist straight from string-array
 * resources or asks Audio592271_PlaylistManager to load or expand it, and the manager's
 * broadcasts, handled by PlaylistManagerReceiver, swap the new playlist into the adapter and the
 * playback service. onStart binds AudioService and AudioCacheService and registers four local
 * broadcast receivers, and onStop unbinds and unregisters each of them, so service references are
 * null or stale outside the started state. The activity's playlist field, the service's copy and
 * the adapter's copy are kept in step through isSamePlaylist checks, and isPlaylistActive gates
 * most service-driven UI updates. Shuffle and repeat modes persist in a named preferences file and
 * override whatever modes a loaded playlist carries.
 */
package com.melrotor.songs.lasthits;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * track-menu listener for TrackListAdapter, so every tap on a row, a row menu or a control lands
 * in a method of this class.
 */
public class Audio592271 extends AndromoActivity implements
        View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener
{

    /* Constants */
    private static final int PROGRESS_UPDATE_MILLIS = 1000;

    /* Cache files */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Per-playlist cache file; when the cache service connects, it is merged into the shared
     * AUDIO_CACHE_FILENAME and deleted, unless it is missing or is already the service's active
     * file.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Audio592271_cache.dat";

    /* Dialogs */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog is what starts a track info fetch: onPrepareDialog sees DIALOG_PROGRESS
     * with pendingTrackItem set and launches the matching background task.
     */
    static final int DIALOG_PROGRESS = 3;

    /* Other constants */
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * Stored as the enum constant's name, so getSavedShuffleMode can parse it back with valueOf;
     * the key text differs from the constant's name but the two must stay paired.
     */
    private static final String PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Holds Playlist.RepeatMode.name(); read by getSavedRepeatMode and written by setRepeatMode.
     */
    private static final String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";

    /* Request codes */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * Values 1 to 3 serve both as the permission request code and as the sound type selector in
     * setSoundWithPermission and onRequestPermissionsResult, so changing one of them breaks the
     * switch statements that pair them.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; it is kept apart from 1 to 3 so
     * onActivityResult can recognise the return from that screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /* Custom menu groups */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids pick the action in onContextItemSelected, while the item id of each menu entry
     * carries the track position; ids must stay distinct or two actions would share a case.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Download, cache and playback groups are handled in onContextItemSelected even though
     * onCreateTrackMenu adds entries only for track info, ringtone, notification, alarm and share.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ADD_TO_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK_SERVICE = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK_SERVICE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK_SERVICE = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_PLAY_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;

    // Save UI set variables
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Launch-intent extra read in onCreate; the value read there is not kept.
     */
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";

    // Save the track info dialog variables
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for lastBadStatsUrl, so the remembered stats address survives recreation.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Saved so a track info dialog that was open before rotation is treated as open again and its
     * fields are refilled in onPrepareDialog.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * This key and the five after it save the text shown in the track info dialog, restored in
     * onCreate so the dialog can be refilled without a new fetch.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Scroll offset of the track info dialog's ScrollView, saved only while the dialog is showing.
     */
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // Save activity instance variables
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Save service instance variables
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Whether the playlist comes from the playlist manager (expandable) rather than straight from
     * resources; restored in onCreate and used in onRestart and onStop.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Saves progressPending, so a refresh animation requested before the options menu existed is
     * replayed after recreation.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /* Track info loading */
    int activityIndex = -1;
    /**
     * Vertical scroll of the description area, captured in onSaveInstanceState and applied by
     * onPrepareDialog after the text is set; showTrackInfo and the info listener reset it to 0 for
     * a newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content: showTrackInfo or the TrackInfoTask listener
     * fills them, onPrepareDialog reads them, and a null or empty value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * Parcelable, and on recreation its presence makes onCreate treat the info dialog as wanted.
     */
    AudioItem pendingTrackItem;
    /**
     * Current background info task; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write made on one thread is seen by reads on another; isNewStatsUrl
     * compares each stream address with it to decide whether statistics are fetched again.
     */
    volatile String lastBadStatsUrl;
    /**
     * True from the moment the info dialog is shown until OK or cancel; onPrepareDialog fills the
     * dialog only while this is true, and onSaveInstanceState saves the scroll position only then.
     */
    boolean showingTrackInfo;

    /* Broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /* UI elements */
    protected RecyclerView recyclerView;
    /**
     * Also used to save and restore the first fully visible row under the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

    /* Cache service */
    private boolean cacheBound;
    /**
     * Null until cacheServiceConnection connects and again after onStop; most cache actions fall
     * back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Only cleared here, in onServiceDisconnected of the cache connection.
     */
    private CacheLoaderTask cacheLoader;
    /**
     * At most one sync runs at a time: startCacheSync starts a new one only when this is null or
     * FINISHED, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /* Internal flags */
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainingInstance;

    /* Options menu */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for while refreshItem was still null;
     * onCreateOptionsMenu replays it once the menu item exists.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean refreshNeeded;

    /* Ringtone loading */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode while a permission or settings prompt is open; -1
     * in either means nothing is pending, and every exit path resets both.
     */
    private int pendingTrackIndex = -1;

    /* Track info dialog */
    private View trackInfoView;

    /* Receivers */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null while unregistered: onStart registers a receiver only when its
     * field is null, and onStop unregisters it and nulls the field.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /* Colors */
    private int toolbarColor;
    /**
     * Initial value is -1 with bit 29 cleared, so it never equals the -1 that applyThemeColors
     * takes as "resolve from the theme"; the field is replaced when a theme accent or swatch color
     * arrives.
     */
    private int accentColor = -1 & ~(1 << 29);
    /**
     * Starts like accentColor; applyThemeColors sets it to the accent and then, when the toolbar
     * theme resolves, to the theme's indicator color derived from that accent, used for the
     * shuffle and repeat icons.
     */
    private int indicatorColor = -1 & ~(1 << 29);

    /* Playback views */
    private SeekBar seekBar;
    /**
     * These view references are found lazily by the setter helpers; titleView and seekBar are
     * nulled in onStop and titleView also in playTrack, forcing a fresh lookup.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* Playlist management */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable says the list is built by the playlist manager; then onStop
     * saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; several checks
     * compare it with the "no track" string to decide whether to overwrite it.
     */
    private String statusText;

    /* Playback service */
    private AudioService audioService;
    /**
     * serviceBound tracks the live connection; serviceBindRequested stops onStart from binding
     * again while a bind from onStart or playTrack is pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is consumed, set back to
     * -1, the first time onServiceConnected or updateAdapter sees it with both playlist and
     * service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Read from PodcastPreferences in onStart; the intents sent by this class carry PLAYER_TYPE 0
     * regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /* Menu flags */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Toggled on each blinker run, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /* Use toast for subordinate popups */
    private Toast toast = null;

    /**
     * A no-argument Handler is tied to the looper of the thread that creates it, which is the
     * thread constructing the activity; results from other threads are posted through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService: on connect it reconciles the activity's playlist with the one
     * the service already holds and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            // Save reference to service object
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            // serviceBindRequested stays true while connected, so onStart will not bind a second
            // time until onStop resets both flags.
            serviceBound = true;

            // Update playback controls per service state
            updatePlaybackControls();
            // A paused service playing our list starts the blinking time right after binding,
            // without waiting for a Paused state broadcast.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Without both a playlist and the service there is nothing to reconcile or autoplay;
            // the icons below are still updated.
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist( servicePlaylist ))
                    {
                        // Playlist in the service is the same as ours, so replace ours
                        // with theirs so the track range will be up to date
                        playlist = servicePlaylist;
                        // Zeroing suspendTimeout and calling setSuspended(false) is done wherever
                        // this class hands the service a playlist or a command.
                        audioService.suspendTimeout = 0;
                        audioService.setSuspended(false);

                        // Update the adapter to reflect the new playlist
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Service didn't have a playlist yet, so give it the one we have
                    audioService.setPlaylist(playlist);
                    // Service had no playlist or an empty one, so it adopts ours and is taken out
                    // of suspension the same way.
                    audioService.suspendTimeout = 0;
                    audioService.setSuspended( false );
                }

                // An explicit track from the launch intent wins over autoPlayPending, which plays
                // track 0. Unlike updateAdapter, this path plays without checking whether the
                // service is already playing, and it consumes both flags.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Synchronize shuffle and repeat icons
            updateShuffleIcon(getSavedShuffleMode());
            // Icons follow the saved preference, not the service's modes, because the preference
            // takes priority everywhere in this class.
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // Only the flag changes; audioService keeps its old reference, so code that checks
            // audioService for null still sees it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it makes the shared cache file current, merges
     * the playlist's own cache file into it, and starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            // Save reference to service object
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            // The reference is cleared only in onStop, not on disconnect.
            cacheBound = true;

            // Switch the cache service to the shared cache file
            if (AUDIO_CACHE_FILENAME.length() > 0)
            {
                // A non-null cacheMap means the service already has a cache loaded; if that cache
                // belongs to another file, it is saved and closed before switching so its entries
                // are written out first.
                if (audioCacheService.cacheMap != null)
                {
                    if (!AUDIO_CACHE_FILENAME.equals(audioCacheService.currentFilename))
                    {
                        // A loaded map without a current filename is the only case that switches
                        // with true.
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0)
                        {
                            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME, true);
                        }
                        else
                        {
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.closeCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME, false);
                        }
                    }
                }
                else
                {
                    // Nothing loaded yet, so the service switches straight to the shared file.
                    audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME, false);
                }
            }

            // Merge the playlist's own cache file into the shared one
            // The playlist's own cache file is merged into the shared one and then deleted. This
            // happens only if it is not loaded yet and is not the active file.
            if (PLAYLIST_CACHE_FILENAME.length() > 0 &&
                    !AudioCacheService.isNotFound(audioCacheService, PLAYLIST_CACHE_FILENAME) &&
                    !PLAYLIST_CACHE_FILENAME.equals(audioCacheService.currentFilename))
            {
                // The merge is requested as its own service intent through the cache service's
                // context, carrying the FILENAME and MERGE_AND_DELETE extras.
                Intent cacheLoaderIntent = new Intent(
                        audioCacheService,
                        AudioCacheLoader.class);
                cacheLoaderIntent.putExtra("com.melrotor.songs.lasthits.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
                cacheLoaderIntent.putExtra("com.melrotor.songs.lasthits.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(cacheLoaderIntent);
            }
            // This is the first point at which audioCacheService is non-null; startCacheSync does
            // nothing until both it and the playlist exist.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            // A later cache connection starts without a loader reference.
            cacheLoader = null;
        }
    };

    /* Blinks the current time while paused */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the current time view; stopProgressUpdates cancels the posts and
            // forces the view back to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /* Updates the seekbar and current time while playing */
    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and time label once, then posts itself again one second later while
        // the service reports isPlaying, so the chain ends on its own when playback stops.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seek = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position; the label then
                    // reads 0:00.
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setCurrentTime(TimeFormat.format(seek));
                    } else {
                        // -1 is passed to setProgress as is; a SeekBar clamps progress below its
                        // minimum to 0.
                        seekBar.setProgress(seek);
                        setCurrentTime("0:00");
                    }

                    // Reschedule another update if the track is still playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio592271.this.progressUpdater, PROGRESS_UPDATE_MILLIS);
                }
            }
        }
    };

    /**
     * Builds share text from title, details and link, always wrapped in the listening_to string.
     * Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)", followed by
     * a space and the URL when hasShareableUrl is true. With no title the URL alone is used; with
     * neither, an empty string is formatted in.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String shareText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Details are comma-joined in the order artist, album, year, skipping empty ones;
                // the parentheses are added only when at least one is present.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String titleWithDetails = title + " (";
                    if (hasArtist)
                    {
                        titleWithDetails += artist;
                        if (hasAlbum) titleWithDetails += ", " + album;
                        if (hasYear) titleWithDetails += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        titleWithDetails += album;
                        if (hasYear) titleWithDetails += ", " + year;
                    }
                    else if (hasYear)
                    {
                        titleWithDetails += year;
                    }
                    title = titleWithDetails + ")";
                }
                if (audioItem.hasShareableUrl())
                {
                    shareText = (title.length() > 0 ? title + " " : title) + audioItem.url;
                }
                else
                {
                    shareText = title;
                }
            }
            else
            {
                String audioUri = audioItem.url;
                if (audioUri != null && audioUri.length() > 0)
                {
                    shareText = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * settingType is both the permission request code and the choice of sound type, so the request
     * codes must stay 1, 2 and 3 to match the switch below. Both it and trackIndex are stored
     * first so the permission callbacks can resume with them.
     */
    private void setSoundWithPermission( int settingType, int trackIndex )
    {
        // Save the setting type and track for when we get called back
        pendingRequestCode = settingType;
        // Both values are stored before any prompt so the dialog buttons,
        // onRequestPermissionsResult and onActivityResult can resume or clear the request.
        pendingTrackIndex = trackIndex;

        // Without storage permission the method returns after asking, and the sound is set later
        // in onRequestPermissionsResult; with permission it sets the sound immediately.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // When the platform says an explanation is due, the user sees this class's dialog
            // first, and the system prompt is requested only after OK.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showPermissionDialog(
                        getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick( DialogInterface dialog, int button )
                            {
                                switch ( button )
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel and any unexpected button both drop the pending
                                        // request so a later grant cannot act on a stale track.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used as the request code so
                                        // onRequestPermissionsResult receives the same 1, 2 or 3
                                        // and can pick the sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio592271.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode );
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // No explanation needed, so the system prompt is shown directly with settingType as
            // the request code.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    settingType );
            return;
        }

        // Permission already granted: the request code is mapped to the RingtoneManager type here;
        // any other value sets nothing.
        switch ( settingType )
        {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
                break;
            default:
                break;
        }
        // Cleared after acting so a later permission result cannot repeat the work.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, accepting a saved copy up
     * to ageLimit milliseconds old; the outcome arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
     * or ERROR broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist( long ageLimit )
    {
        Intent serviceIntent = new Intent(
                "com.melrotor.songs.lasthits.Audio592271.PlaylistManager.action.LOAD",
                null,
                this,
                Audio592271_PlaylistManager.class );
        serviceIntent.putExtra(
                "com.melrotor.songs.lasthits.PlaylistManager.extra.FILENAME",
                "Audio592271_playlist.json" );
        serviceIntent.putExtra(
                "com.melrotor.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageLimit );
        startService( serviceIntent );
    }

    /**
     * Shows the info dialog for a stream, using listener statistics when present. Work is posted
     * to uiHandler so the dialog is shown on the main thread whichever thread calls this; the
     * pending task and item are cleared first so the fetch counts as finished.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats)
    {
        // Remove any pending task
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // The progress dialog is removed rather than dismissed, so the next
                            // request builds a fresh one through onCreateDialog.
                            removeDialog(DIALOG_PROGRESS);

                            // Compared by reference with ListenerStats.empty(), so only a stats
                            // object other than that one is formatted.
                            if (listenerStats != null &&
                                    listenerStats != ListenerStats.empty())
                            {
                                String newline = System.getProperty("line.separator");

                                // A non-empty stream song title is appended after a blank line.
                                // Example: item title "Radio One" and song "Tune" give "Radio
                                // One", an empty line, then "Tune".
                                trackInfoTitle = listenerStats.getSongTitle().length() > 0 ?
                                        audioItem.title + newline + newline + listenerStats.getSongTitle() :
                                        audioItem.title;

                                // Five lines joined by the platform line separator: online or
                                // offline from a non-zero serverStatus, current and unique
                                // listeners, peak, maximum, and bitrate.
                                trackInfoShoutcast =
                                        getString(listenerStats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                                + newline +
                                                getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners)
                                                + newline +
                                                getString(R.string.metadata_peak_listeners, listenerStats.peakListeners)
                                                + newline +
                                                getString(R.string.metadata_max_listeners, listenerStats.maxListeners)
                                                + newline +
                                                getString(R.string.metadata_bitrate, listenerStats.bitrate);
                            }
                            else
                            {
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                            }

                            // Streams carry no artist, album or year here, so those dialog
                            // sections are hidden by onPrepareDialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;

                            // A new track starts the description at the top instead of a saved
                            // offset.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewStatsUrl(audioItem.url);
                        }
                    }
            );
        }
    }

    /**
     * Sets the shuffle indicator's drawable and tint for a mode; a missing indicator view is
     * ignored.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        int color = 0;
        ImageButton shuffleImage = (ImageButton)findViewById( R.id.indicator_shuffle );
        if (shuffleImage != null)
        {
            // SEQUENTIAL resets the shuffle drawable and dims it with indicatorColor; SHUFFLE
            // keeps the current drawable and tints it with accentColor; any other value dims it
            // and returns early.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleImage.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            shuffleImage.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the icon and the
     * preferences, then shows the optional toast. An empty or null toastText shows nothing, as
     * used by the options menu.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText)
    {
        // Update our playlist
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            // Switching to SHUFFLE builds a new order; switching back to SEQUENTIAL only changes
            // the mode and leaves the old order in place.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update the playlist in the service
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() :
                null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // See if we can mirror the order of the regular playlist instead of creating a new one.
                boolean orderSynced = false;
                // The activity's order is mirrored when the service list is empty or the sizes
                // match. Example: both lists have 10 items and the order has 10 entries, so the
                // service gets a copy of the same order; with 10 against 12 the service shuffles
                // on its own.
                if (playlist != null &&
                        playlist.shuffleOrder != null &&
                        (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() == servicePlaylist.items.size())
                        ) {
                    // A new list, so later reshuffling of one playlist does not change the other's
                    // order.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderSynced = true;
                }

                // If we can't mirror it, make a new one
                if (!orderSynced) servicePlaylist.shuffle();
            }
        }

        // Update the icon
        updateShuffleIcon(newMode);

        // Save the new mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_SHUFFLE_MODE_KEY, newMode.name());
                // commit writes synchronously, so the next getSavedShuffleMode call already
                // returns the new mode.
                editor.commit();
            }
        }

        // Show any toast message
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat indicator's drawable and tint for a mode; a missing indicator view is
     * ignored.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        int color = 0;
        ImageView repeatImage = (ImageView)findViewById( R.id.indicator_repeat );
        if (repeatImage != null)
        {
            // OFF shows the plain icon dimmed, ONE_TRACK the repeat-one icon in the accent color,
            // ALL_TRACKS the plain icon in the accent color; the setColorFilter after the switch
            // applies the chosen color.
            switch (repeatMode)
            {
                case OFF:
                    repeatImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatImage.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    color = accentColor;
                    break;
                default:
                    repeatImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatImage.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            repeatImage.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies the mode to the service through setRepeatMode, to the playlist field directly, then
     * to the icon and the preferences; the toast is optional as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        // Update the service, if there is one
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        // Update the playlist
        if (playlist != null)
            playlist.repeatMode = newMode;

        // Update the icon
        updateRepeatIcon(newMode);

        // Save the new mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE_KEY, newMode.name());
                // Saved by enum name so getSavedRepeatMode can parse it back.
                editor.commit();
            }
        }

        // Show any toast message
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One click listener serves both buttons and switches on the button id it receives; the cancel
     * listener covers back-press or a touch outside, which fire no button callback.
     */
    private void showPermissionDialog( final String message,
                                       final DialogInterface.OnClickListener clickListener,
                                       final DialogInterface.OnCancelListener cancelListener )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, clickListener );
        builder.setNegativeButton( android.R.string.cancel, clickListener );
        builder.setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause; each button is looked up lazily and skipped if absent.
     */
    private void updatePlayButtons( boolean isPlaying )
    {
        // A playing service counts as playing here only when it holds our playlist, so this screen
        // shows Play while another list plays.
        isPlaying = isPlaying && isPlaylistActive();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            // Playing state hides the play button
            if ( isPlaying )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( isPlaying )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null never counts as new. Any other address is new unless it equals lastBadStatsUrl.
     */
    private boolean isNewStatsUrl(String url) {
        if (url == null) return false;
        return (!url.equals(lastBadStatsUrl));
    }

    /**
     * Stores the pending pair, then asks the user before opening the system write-settings screen;
     * the return comes to onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which resumes through
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission( int settingType, int trackIndex )
    {
        // Save the setting type, so we can continue when we return
        pendingRequestCode = settingType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                Intent attemptSetIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI makes the write-settings screen open the entry
                                // for this app's package.
                                attemptSetIntent.setData(Uri.parse("package:com.melrotor.songs.lasthits"));
                                // Started for a result so onActivityResult can check
                                // canWriteSettings on return.
                                startActivityForResult(attemptSetIntent, REQUEST_CODE_WRITE_SETTINGS);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Gives the service the new playlist, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens; with a service that has no
        // playlist, the new one is handed over without any index or state changes.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean same = true;
                // Decides whether the service still holds the playlist this activity had:
                // identical objects count as the same, otherwise every listed field must be equal,
                // and a null activity playlist never matches.
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.options, current.options)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.tag, current.tag)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }
                if (!same)
                {
                    // The service is playing some other list, so its playlist is left untouched
                    // and the method returns without setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Find the current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's saved index is trusted only if the item there is still the
                    // track the service is playing; otherwise the track is searched for in the new
                    // list.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            // Try to find by object equality
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    // First pass matches by AudioItem.equals.
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // If not found, try by URL string
                            if (index == -1)
                            {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // isValidIndex rejects -1, so a track that was not found leaves the new
                    // playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Preserve the current player state
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.suspendTimeout = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the toast on screen rather than
     * queuing another; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Create the toast object if it doesn't exist
            if (toast == null) {
                toast = Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors( int accentColor )
    {
        // -1 as the argument means resolve the accent from the toolbar_theme attribute; if that
        // theme resolves to 0, the field keeps its earlier value.
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, theme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // Falls back to the accent itself when no toolbar theme resolves.
        indicatorColor = this.accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemeAttributes(this, theme), this.accentColor);
        }

        // Play, pause, previous, next, title, current time and total time all take the accent
        // color; only the shuffle and repeat indicators use indicatorColor.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById( R.id.track_title );
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)findViewById( R.id.time_current );
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators use the dimmer color
        img = (ImageView)findViewById( R.id.indicator_shuffle );
        if (img != null) {
            img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById( R.id.indicator_repeat );
        if (img != null) {
            img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById( R.id.time_total );
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * settingType here is a RingtoneManager type, not a request code. Checks run in order: storage
     * mounted, playlist present, valid item, not a stream, and a phone for ringtones;
     * getSoundTypeLabel is reached only on the stream and storage failure paths and throws for any
     * other type.
     */
    private void setAsSound( int whichItem, int settingType )
    {
        // Make sure we have external storage
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            if (playlist != null)
            {
                // An out-of-range index gives null and falls to the could-not-get-item toast
                // below.
                AudioItem item = playlist.isValidIndex(whichItem) ? playlist.getItem(whichItem) : null;
                if (item != null)
                {
                    // Exit if it's a stream
                    if (item.type.isStream())
                    {
                        // Streams have no file that can become a phone sound, so they are refused
                        // with the sound type named in the message.
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(settingType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Ringtones need a device with a phone
                    if (!hasCellular() && settingType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Mirrors onCreateTrackMenu, which offers the ringtone entry only when
                        // hasCellular is true.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Start an intent to do the work
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist's audio folder and the type go to SetRingtoneService;
                    // its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
                    intent.putExtra("com.melrotor.songs.lasthits.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melrotor.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.melrotor.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", settingType);
                    startService(intent);
                    return;
                }
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(settingType)),
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Looks the total time view up lazily and ignores the call while it is absent.
     */
    private void setTotalTime( String time )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView)findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( time );
        }
    }

    /**
     * Sets the activity's current index, then asks the service to play that track; with no service
     * or no item, only the index changes.
     */
    private void playTrack( int audioTrackId )
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(audioTrackId);
        }

        // The item is read from the adapter's playlist, so a click acts on what the list displays;
        // updateAdapter hands the adapter the activity's playlist.
        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = trackListAdapter != null ?
                (trackListAdapter.playlist != null ? trackListAdapter.playlist.getItem(audioTrackId) : null) :
                null;
        if (audioItem != null && audioService != null)
        {
            // Set up the service with the playlist
            audioService.setPlaylist(playlist);
            audioService.suspendTimeout = 0;
            audioService.setSuspended(false);

            // Enqueue the playback request
            Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            playIntent.putExtra("com.melrotor.songs.lasthits.extra.TRACK_INDEX", audioTrackId);
            startService(playIntent);
            // Nulled so the next setTrackTitle looks the view up again.
            titleView = null;

            // audioService can be non-null while unbound, after onServiceDisconnected; binding
            // again lets onServiceConnected refresh the controls, so the refresh below is skipped.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackControls();
        }
    }

    private void setCurrentTime( String time )
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel( int settingType )
    {
        switch (settingType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + settingType);
        }
    }

    /**
     * statusText is updated even when the view is not found yet, so saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle( String title )
    {
        // Remember the status text
        statusText = title;

        // Get the status text field, if it isn't ready
        if ( titleView == null )
        {
            titleView = (TextView)findViewById( R.id.track_title );
        }

        // Set the text if it's ready
        if ( titleView != null )
        {
            titleView.setText( title );
        }
    }

    /**
     * Starts a rebuild of the playlist from resources through the playlist manager and shows the
     * refresh animation; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        // Start expanding the playlist and come back later
        Intent serviceIntent = new Intent(
                "com.melrotor.songs.lasthits.Audio592271.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio592271_PlaylistManager.class );
        // The base playlist carries the path, source, saved modes and owner class; it is handed
        // over through the manager's static setLoadedPlaylist before the intent is started.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.path = "Audio592271/playlist_1031777_833090_592271";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio592271_PlaylistManager.setLoadedPlaylist( builder.build() );

        // The four resource array ids (files, titles, descriptions, types) go as extras, and
        // SAVE_AFTER_EXPANDING asks the manager to save the expanded list to the JSON file.
        serviceIntent.putExtra(
                "com.melrotor.songs.lasthits.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio592271_track_files );
        serviceIntent.putExtra(
                "com.melrotor.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio592271_track_titles );
        serviceIntent.putExtra(
                "com.melrotor.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio592271_track_descriptions );
        serviceIntent.putExtra(
                "com.melrotor.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio592271_track_types );
        serviceIntent.putExtra(
                "com.melrotor.songs.lasthits.PlaylistManager.extra.FILENAME",
                "Audio592271_playlist.json" );
        serviceIntent.putExtra(
                "com.melrotor.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true );
        startService( serviceIntent );

        // Runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls stopRefreshAnimation.
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, restores the saved scroll row, and runs any pending
     * autoplay; does nothing while the RecyclerView is missing.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;
        // Each adapter refresh also restarts the cache sync so the new list's cache states are
        // checked.
        startCacheSync();

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls only swap its playlist.
            recyclerView.setAdapter(
                    new TrackListAdapter(this, this, this, this.playlist));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        // Restore the last position of the recycler view
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row saved by savePlaybackState under "listIndex", or the top if none
            // was saved.
            int i = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack is 3 and the service is stopped, or paused on another
            // playlist, so track 3 plays; if the service is playing, nothing starts but the 3 is
            // still consumed.
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
            } else
                return;
            // Reached after either autoplay branch, so the pending flag is cleared whether or not
            // playback started.
            autoPlayPending = false;
        }
    }

    /**
     * Starts a CacheSyncTask once both the playlist and the bound cache service are here, unless
     * one is still running.
     */
    private void startCacheSync()
    {
        // A new task is started only when none exists or the previous one has FINISHED; a running
        // or pending task makes this call a no-op.
        if (playlist != null && audioCacheService != null &&
                (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            cacheSyncTask = new CacheSyncTask();
            // owner is set before execute because doInBackground reads the activity's fields
            // through it.
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes; listIndex and the player state
     * go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.melrotor.songs.lasthits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode, taking the preference first and then the playlist, the service, and
     * OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Preference takes priority
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf either returns a constant or throws, so the fallbacks below run only when
            // getPrefs returns null.
            result = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        // Backup plan - current playlist value
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same priority order as getSavedRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Preference takes priority
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // As with the repeat mode, the fallbacks run only when there are no preferences.
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Backup plan - current playlist value
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Saves the list position and, with a playlist, its player state name and current index; runs
     * only when the layout manager exists. Called from onPause and before a refresh.
     */
    private void savePlaybackState()
    {
        // save the current list position so we can return to it if the activity is restarted
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, e.g. an empty list; 0 is stored instead.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is known and it holds a playlist that isSamePlaylist matches with
     * ours; most UI updates from the service depend on this.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M apps could write system settings without a runtime grant, so older devices
     * report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellular()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // having none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view; without the menu item yet, it records
     * progressPending so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView( refreshItem );
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if there is one and drops any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView( refreshItem );
        }
        progressPending = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service and attaches the seek
     * listener; does nothing without a seek bar in the layout.
     */
    private void updatePlaybackControls()
    {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if (seekBar != null)
        {
            // When the service is absent or not playing our list, the controls reset to zero and
            // "no track" and the blinker stops.
            if (audioService == null ||
                    !isPlaylistActive())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle(getString( R.string.no_track ));
                stopProgressUpdates();

                // Update the adapter to update the playing/paused icon
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
                return;
            }

            // It's either currently playing or paused
            seekBar.setEnabled( true );
            // Duration and position are read only once the service is ready; before that the bar
            // stays enabled at 0 and the labels are left as they were.
            if ( audioService.isReady() )
            {
                seekBar.setMax( audioService.getDuration() );

                // Update the track title if the status text isn't set
                if (titleView == null || statusText == null || statusText.equals(getString( R.string.no_track )))
                {
                    // Otherwise a status or error text already on screen is kept.
                    setTrackTitle( audioService.getNowPlayingText() );
                }

                int seek = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position yet, shown as 0:00.
                if ( seek != -1 )
                {
                    seekBar.setProgress( seek );
                    setCurrentTime( TimeFormat.format( seek ) );
                }
                else
                {
                    seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                }
                int duration = audioService.getDuration();
                // A -1 duration also shows as 0:00; setMax above uses the raw value.
                setTotalTime( duration != -1 ? TimeFormat.format( duration ) : "0:00" );

                // Start progress updates if the track is playing
                if ( audioService.isPlaying() )
                {
                    // Starts the progressUpdater chain, which then reposts itself while playing.
                    seekBar.postDelayed( progressUpdater, PROGRESS_UPDATE_MILLIS );
                }
            }
            else
            {
                seekBar.setProgress( 0 );
            }

            // Add a progress listener to the seekbar
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                        {
                            // Seek only when the change comes from the user
                            if ( fromUser && audioService != null )
                            {
                                // When the service holds another playlist, dragging only moves the
                                // label and does not seek.
                                if (isPlaylistActive())
                                {
                                    audioService.seekTo( progress );
                                }
                                setCurrentTime( TimeFormat.format( progress ) );
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch( SeekBar seekBar )
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch( SeekBar seekBar )
                        {
                        }
                    }
            );

            // Update the button appearances
            updatePlayButtons( audioService.isPlaying() );
        }
    }

    /**
     * Publishes the current playlist through the manager's static setLoadedPlaylist and asks the
     * manager to save it to the JSON file; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent(
                "com.melrotor.songs.lasthits.Audio592271.PlaylistManager.action.SAVE",
                null,
                this,
                Audio592271_PlaylistManager.class );
        serviceIntent.putExtra(
                "com.melrotor.songs.lasthits.PlaylistManager.extra.FILENAME",
                "Audio592271_playlist.json" );
        Audio592271_PlaylistManager.setLoadedPlaylist( playlist );
        startService( serviceIntent );
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            // The running flag stops a second post of the same runnable while one is already
            // scheduled.
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopProgressUpdates()
    {
        // Stops only the blinker; the seek bar chain ends on its own when playback stops. Does
        // nothing while currentTimeView is null, leaving blinker.running as it was.
        if (blinker != null && currentTimeView != null)
        {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row tap from the adapter; negative positions are ignored and any other position goes to
     * playTrack.
     */
    @Override
    public final void onTrackSelected(int position) {
        // Make sure we have a valid position
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Make sure we have a valid position
        if (playlist == null
                || !playlist.isValidIndex(position) )
            return;

        // Get the specific audioItem
        AudioItem audioItem = playlist.getItem(position);
        // Each entry uses the action's group id and the track position as its item id;
        // onContextItemSelected reads both back. A null item still gets the sound and share
        // entries under a generic title.
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Offered only on devices with a phone, matching the check in setAsSound.
        if (ringtoneMenuEnabled && hasCellular()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592271_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same string array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // get the string array from the resource file that contains the parent class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        // Returning from the write settings screen
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // The user may return without granting; only a confirmed grant with both pending
            // values set resumes, which then moves on to the storage permission step.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Not granted, so the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view id; views without a matching id fall through
     * silently.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands the service our playlist, so pressing Play takes the service
                // over from any other list.
                audioService.setPlaylist(playlist);
                audioService.suspendTimeout = 0;
                Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                // Resumes at the playlist's current index, or 0 without a playlist; PLAYER_TYPE is
                // 0 as in the other intents here that carry it.
                playIntent.putExtra("com.melrotor.songs.lasthits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.melrotor.songs.lasthits.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With our list in the service, previous goes to the service; otherwise it only moves
            // the local current index and redraws the list, so the next Play starts there.
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            // Same split as previous: service command when active, local index change otherwise.
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles against the saved mode, so the button stays in step with the preference even
            // if a loaded playlist carried another mode.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // the new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the track position set in onCreateTrackMenu; -1 marks an entry without
        // a track and goes to the default handler.
        final int audioTrackId = menuItem.getItemId();

        // Exit immediately if there's no track
        if (audioTrackId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    // Get the specific audioItem
                    AudioItem audioItem = playlist.getItem(audioTrackId);
                    if (audioItem != null) {
                        // The item is stored first because showing DIALOG_PROGRESS triggers
                        // onPrepareDialog, which starts the fetch for pendingTrackItem.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Write-settings permission is checked first; only once it is held does the
                    // storage permission step in setSoundWithPermission run.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, audioTrackId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, audioTrackId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, audioTrackId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, audioTrackId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, audioTrackId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, audioTrackId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // Get the specific audioItem
                        AudioItem audioItem = playlist.getItem(audioTrackId);
                        if (audioItem != null) {
                            // buildListeningText always formats listening_to, so the
                            // activity-title message is used only if that formatted text is empty.
                            String message = buildListeningText(audioItem);
                            String activityDescription =
                                    message.length() == 0 ?
                                            getString(
                                                    R.string.listening_to,
                                                    ActivityTitles.getTitle(this, activityIndex)) :
                                            message;

                            // Set things up to share the song info
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, activityDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // If we have an intent to launch, launch it
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioTrackId);
                    // Only downloadable, non-stream items can be downloaded and then played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // UniqueIds keeps each PendingIntent distinct, since
                        // PendingIntent.getService returns an existing token when the request code
                        // and intent match an earlier one.
                        int requestCode = UniqueIds.next();
                        String title = audioItem.title;

                        // Intent that plays the track once it's downloaded
                        Intent playIntent = new Intent(
                                "com.melrotor.songs.lasthits.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.melrotor.songs.lasthits.extra.TRACK_INDEX", audioTrackId);
                        playIntent.putExtra("com.melrotor.songs.lasthits.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.melrotor.songs.lasthits.extra.PLAYLIST_ID", playlist.id);
                        // The play intent also names the playlist id and the manager's key prefix,
                        // and carries a PendingIntent for the manager's load intent, so it refers
                        // to this playlist.
                        playIntent.putExtra("com.melrotor.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio592271_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melrotor.songs.lasthits.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio592271_PlaylistManager.createLoadIntent(this, "Audio592271_playlist.json");
                        playIntent.putExtra("com.melrotor.songs.lasthits.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing is downloaded; the menu event still
                        // counts as handled.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is started directly with the
                        // autoplay PendingIntent; otherwise the same request goes to
                        // AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                        } else {
                            intent = new Intent(
                                    "com.melrotor.songs.lasthits.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.melrotor.songs.lasthits.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.melrotor.songs.lasthits.extra.AUTOPLAY", true);
                            intent.putExtra("com.melrotor.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ADD_TO_CACHE:
                if (playlist != null) {
                    // Get the specific audioItem
                    AudioItem audioItem = playlist.getItem(audioTrackId);
                    // Queues a download without autoplay, through the bound service or a DOWNLOAD
                    // intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.url);
                        } else {
                            intent = new Intent(
                                    "com.melrotor.songs.lasthits.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.melrotor.songs.lasthits.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.melrotor.songs.lasthits.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CANCEL_CACHE:
                // Needs the bound cache service because the state is read from its cacheMap.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(audioTrackId);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
                            // Only queued or downloading items can be cancelled
                            CacheItem.CacheState state = audioCacheService.cacheMap.getState(url);
                            // Other states are ignored; the cancel goes to FileDownloader with the
                            // URL, the current time and the active cache filename.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.melrotor.songs.lasthits.FileDownloader.action.CANCEL",
                                        null,
                                        audioCacheService.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.melrotor.songs.lasthits.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.melrotor.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.melrotor.songs.lasthits.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY_TRACK:
            case CONTEXT_MENU_GROUP_PLAY_TRACK_SERVICE:
                playTrack(audioTrackId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_PAUSE_TRACK_SERVICE:
                // Pause and stop act only when the chosen row is the current track of our playlist
                // in the service; other rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioTrackId)) {
                    audioService.suspendTimeout = 0;
                    audioService.setSuspended(false);
                    Intent pauseIntent = new Intent(
                            audioService.getActionPause(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CONTEXT_MENU_GROUP_STOP_TRACK_SERVICE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioTrackId)) {
                    audioService.suspendTimeout = 0;
                    audioService.setSuspended(false);
                    Intent stopIntent = new Intent(
                            audioService.getActionStop(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case CONTEXT_MENU_GROUP_RESET_PLAY_POSITION:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // Current track of our active list: seek to 0 and reset the cached position;
                    // another track: reset only the cached position. Without a cache service and
                    // not current, nothing changes and the list is not redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioTrackId)) {
                        audioService.suspendTimeout = 0;
                        audioService.setSuspended(false);
                        audioService.seekTo(0);

                        // Reset the cached play position, if caching
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(audioTrackId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(audioTrackId), 0);
                        updated = true;
                    }

                    // Update the UI to show the reset position
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    // Get the specific audioItem
                    AudioItem audioItem = playlist.getItem(audioTrackId);
                    // Deletes through the bound service or, when unbound, through a DELETE intent
                    // to AudioCacheService.
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.url);
                        } else {
                            intent = new Intent(
                                    "com.melrotor.songs.lasthits.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.melrotor.songs.lasthits.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Fall back to default handler
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up views and listeners, finds activityIndex, restores saved fields, reads any autoplay
     * track, then starts or skips playlist loading depending on whether the manager is busy;
     * service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Save the broadcast manager for the life of the activity
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio592271_activity_title);

        // Inflate the control layout
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden and the control lookups below find
            // nothing.
            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Hook up the music controls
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get a reference to the recyclerView
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its adapter's contents, which lets it
        // skip relayout on item changes.
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Determine the activity index
        if (activityIndex == -1) {
            // The index is found by matching the package name plus "." plus each array entry
            // against this class name. For example, the entry "Audio592271" matches
            // "com.melrotor.songs.lasthits.Audio592271". With no match the index stays -1.
            String[] activityClassPaths = getResources().getStringArray(R.array.activity_000_classes);
            String currentActionClassPath = getClass().getName();
            String basePath = getPackageName() + ".";

            // Find our class among the listed activities, or -1 if it isn't there
            int index = -1;
            for (int i = 0; i < activityClassPaths.length; i++) {
                if (currentActionClassPath.equals(basePath + activityClassPaths[i])) {
                    index = i;
                    break;
                }
            }
            // -1 is kept when the class name is not in the list.
            activityIndex = index;
        }

        // Restore state from the incoming bundle
        boolean showTrackInfo;
        if (savedInstanceState != null) {
            // A local copy is used because a pending fetch below can also force it true without
            // marking the dialog as showing.
            showTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;

            lastBadStatsUrl = savedInstanceState.getString(KEY_LAST_BAD7_HTML);

            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // An unfinished fetch counts as wanting the info dialog, so the playlist is loaded
            // without an age limit below.
            if (pendingTrackItem != null)
                showTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the title text immediately; setTrackTitle tolerates a missing view.
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            showTrackInfo = false;
        }

        // See if we got an autoplay track
        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = incomingIntent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            incomingIntent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is made and its broadcast
        // will deliver the playlist.
        if (!Audio592271_PlaylistManager.isLoadingOrExpanding(this)) {
            // Start a background service to load or expand the playlist
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Age limit 0 when the info dialog is open or its fetch was pending, otherwise one
                // day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                loadPlaylist((showingTrackInfo || showTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Load data from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                // The resource path builds the playlist synchronously from the four string arrays,
                // so updateAdapter can show it right away.
                builder.path = "Audio592271/playlist_1031777_833090_592271";
                builder.format = Playlist.PlaylistBuilder.Format.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(R.array.Audio592271_track_files),
                        resources.getStringArray(R.array.Audio592271_track_titles),
                        resources.getStringArray(R.array.Audio592271_track_descriptions),
                        resources.getStringArray(R.array.Audio592271_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                updateAdapter();
            }
        } else {
            // When the manager is busy, the flags are recomputed only on a fresh start, since a
            // restored bundle already has them.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio592271_PlaylistManager.isExpanding(this)) {
                // An expansion in progress keeps the refresh animation showing after recreation.
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdHelper.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Kept only when the window manager returns a display.
            displayRotation = display.getRotation();
        }

        // Configure and apply the theme colors
        applyThemeColors( -1 );
    }

    /**
     * Builds the two managed dialogs; their contents are filled or their work started in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Create the dialog and set up the custom view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int button )
                                    {
                                        // OK and cancel both clear the flag, so later prepares and
                                        // saves leave the dialog's fields alone.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface )
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the fetch reports no progress.
                progressDialog.setIndeterminate(true);

                // Cancelling the dialog cancels the pending task
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                // Cancelling interrupts the task and forgets the item, so no
                                // result will reopen the info dialog.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel( true );
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        }
                );
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed entirely.
        if (shareButtonEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a deferred animation request is
        // replayed once the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Attach the ads
        AdHelper.loadAd(this, (LinearLayout)findViewById( R.id.contentAdLayout ));
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled and the service reference dropped so no late result or call
        // reaches a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // This screen only shows a toast for the go-to-current-track item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat options act only with a playlist and then apply the mode without a
                // toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.share:
                String shareInfo = "";
                // With a ready service, share the now-playing text and the current item's URL;
                // otherwise fall back to the playlist's current item.
                if (audioService != null && audioService.isReady()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    // Set the track info
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareInfo = getString(R.string.listening_to, nowPlaying);
                    }

                    // Append the audio URL
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (shareInfo.length() > 0) {
                            shareInfo += " ";
                        }
                        shareInfo += audioItem.url;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    shareInfo = buildListeningText(playlist.getCurrentItem());
                }

                // Empty share text becomes listening_to with this activity's title.
                String message =
                        shareInfo.length() == 0 ?
                                getString(
                                        R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex)) :
                                shareInfo;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle options apply the mode without a toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is sent only with a known service, but the item counts as handled either
                // way.
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here covers leaving the screen by any route.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs each time showDialog is called: the info dialog is refilled from the trackInfo fields,
     * and the progress dialog starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Fill in the track info only while it's being shown
                if ( !showingTrackInfo || trackInfoView == null) break;

                // Set the title
                TextView textView = (TextView)trackInfoView.findViewById( R.id.title_text );
                if (textView != null)
                {
                    // An empty or null title shows the track_has_no_title string instead of hiding
                    // the row.
                    textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title) );
                }

                // Set the artist
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                // Each section's heading, divider and text are shown together when its field has
                // text and set GONE together otherwise; the album, year, statistics and
                // description sections repeat this.
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the album
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById( R.id.album_text );
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the year
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById( R.id.year_text );
                // Artist, album and year are filled only by the TrackInfoTask listener;
                // showTrackInfo sets all three empty.
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoYear );
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the Shoutcast statistics
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                // Non-empty only after showTrackInfo received real stream statistics; the file
                // info listener sets it empty.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the description
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById( R.id.description_text );
                // Both showTrackInfo and the info listener take the description from the playlist
                // item.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has measured the new text;
                        // scrolling before that could be cut short.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position
                            scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo( 0, trackInfoScrollY );
                                        }
                                    }
                            );
                        }
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_PROGRESS:
            {
                // A local final copy, because the listener and the posted runnables capture it
                // after pendingTrackItem is cleared.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null)
                {
                    // Streams get listener statistics only for an address not equal to
                    // lastBadStatsUrl; for that address the dialog opens at once with empty
                    // statistics.
                    if (trackItem.type.isStream())
                    {
                        // Fetch the stream statistics only for a new address
                        if (isNewStatsUrl(trackItem.url))
                        {
                            pendingTrackItem = trackItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(
                                    new StreamStatsListener(this, trackItem));
                            // Stored so cancelling the progress dialog or onDestroy can cancel it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.url});
                            return;
                        }
                        showTrackInfo(trackItem, ListenerStats.empty());
                        return;
                    }

                    pendingTrackItem = trackItem;
                    // The listener may be called off the main thread, so it posts the dialog work
                    // to uiHandler, and it marks the fetch finished before doing so.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year)
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                removeDialog(DIALOG_PROGRESS);
                                                // An empty or null fetched title falls back to the
                                                // playlist item's title.
                                                trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = trackItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                            }
                        }
                    };

                    // Bundled assets are read through an AssetFileDescriptor; other files go to
                    // ShoutcastInfoTask with their URL.
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String url = trackItem.url;
                            String audioFolder = playlist.audioFolder;
                            // The playlist's audio folder is prefixed when set: folder "music" and
                            // URL "a.mp3" give "music/a.mp3".
                            String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // On failure the fetch is dropped and the basic info is shown with
                            // empty statistics.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                            {
                                // Fall back to the basic track info
                                uiHandler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                showTrackInfo(trackItem, ListenerStats.empty());
                                            }
                                        });
                            }
                            return;
                        }
                    }
                    ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
                    trackInfoTask = shoutcastInfoTask;
                    // The task's result comes back through the same listener as the asset case.
                    shoutcastInfoTask.execute(new String[]{trackItem.url});
                    return;
                }
                // No pending item, e.g. after a cancelled fetch, so the progress dialog is removed
                // right away.
                if (uiHandler != null)
                {
                    uiHandler.post(
                            new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        // Add a check mark alongside the current selection for each submenu
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Check marks follow the saved preferences, not the playlist's fields.
                int id = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant with an empty results array, which can come with a cancelled prompt, does nothing.
     * The pending pair is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        // The request code chooses the sound type; the track comes from pendingTrackIndex, stored
        // before the prompt was shown.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a stopped activity refreshes an expandable playlist based on the manager's
        // last status: EXPANDED re-expands, SAVED reloads with a one-day age limit, and other
        // statuses do nothing.
        if (playlistExpandable) {
            // Ad state is reset only on this path.
            AdHelper.reset();
            PlaylistStatus oldStatus = Audio592271_PlaylistManager.readStatus(this);
            if (oldStatus == PlaylistStatus.EXPANDED) {
                // Start expanding the playlist and come back later
                expandPlaylist();
                return;
            }
            if (oldStatus == PlaylistStatus.SAVED) {
                // Start a background service to load the playlist
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the superclass builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the info dialog's text and flags, the deferred refresh and
     * menu flags, and the title text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Store the item whose info is being fetched
        if (pendingTrackItem != null)
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);

        // Track info parameters
        bundle.putString(KEY_LAST_BAD7_HTML, lastBadStatsUrl);
        // The dialog flag is stored whether or not the dialog is showing, so a closed dialog stays
        // closed after recreation.
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is refreshed only while the dialog is showing; otherwise the earlier
        // value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // Strings are written even when null; onCreate then reads null and the dialog hides those
        // sections.
        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the four local receivers, each guarded so repeated starts
     * do not bind or register twice, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if not already bound
        if (!serviceBound && !serviceBindRequested) {
            // Flag set before bindService so a play request in the meantime does not bind again.
            serviceBindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.melrotor.songs.lasthits.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The START action with PLAYER_TYPE 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            serviceIntent.putExtra("com.melrotor.songs.lasthits.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheBound) {
            // cacheBound only turns true in the connection callback, so a second onStart before it
            // connects would bind again.
            bindService(new Intent("com.melrotor.songs.lasthits.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the audio service receiver
        if (audioServiceReceiver == null) {
            // Local broadcasts from the audio service: state, now-playing text, position, track
            // change and errors.
            IntentFilter filter = new IntentFilter("com.melrotor.songs.lasthits.broadcast.STATE_CHANGED");
            filter.addAction("com.melrotor.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrotor.songs.lasthits.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrotor.songs.lasthits.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrotor.songs.lasthits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Create a new ringtone receiver
        if (ringtoneReceiver == null) {
            // Result actions from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.melrotor.songs.lasthits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrotor.songs.lasthits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Create a new playlist receiver
        if (playlistManagerReceiver == null) {
            // Every outcome the playlist manager reports: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter(
                    "com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Create a new cache receiver, which syncs the list once the cache file has loaded
        if (audioCacheServiceReceiver == null) {
            // The cache service's LOADED broadcast triggers a new cache sync.
            IntentFilter filter = new IntentFilter("com.melrotor.songs.lasthits.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Refreshes with whatever service reference is current; the connection callback refreshes
        // again once bound.
        updatePlaybackControls();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters
     * every receiver and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it can be expanded
        if (playlistExpandable && !Audio592271_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        // Cancelled before the unbind below because the task reads owner.audioCacheService, which
        // is nulled there.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Both flags reset so the next onStart binds again.
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // Nulled so no cache call reaches an unbound service; later cache actions use intents
            // until it reconnects.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove the ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Remove the playlist receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Remove the cache receiver
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Views are found again on the next start; updatePlaybackControls looks the seek bar up
        // itself.
        titleView = null;
        seekBar = null;

        // The animation is collapsed; if the playlist is still expanding, onCreate will restart it
        // after recreation.
        stopRefreshAnimation();
    }

    /**
     * The toolbar color, when not -1, becomes the control bar background; the accent is passed on,
     * so -1 there means resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady( int toolbarColor, int accentColor )
    {
        // Configure the music controls background
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }
        // Re-tints every control with the new accent.
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the views this class looks up: the recycler, the
        // music_controls stub and the ad layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Get the intent action
            String action = intent.getAction();
            if ( !"com.melrotor.songs.lasthits.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.melrotor.songs.lasthits.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Applies playlist manager results: loaded or expanded lists replace the activity's playlist,
     * a missing saved list triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Get the intent action
            String action = intent.getAction();
            if ( "com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // See if the service is playing our playlist
                boolean isPlayingFromList = true;
                // && binds tighter than ||, so this reads: no service, or a service playlist that
                // exists and differs. Example: no service gives false; a service with no playlist
                // keeps true; a different list gives false; the same list keeps true.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist( playlist ))
                {
                    isPlayingFromList = false;
                }

                // Keep the saved repeat and shuffle modes for the loaded version
                Playlist.RepeatMode saveRepeatMode = getSavedRepeatMode();
                // Captured before the swap because the loaded playlist carries its own modes,
                // which the saved preferences override.
                Playlist.ShuffleMode saveShuffleMode = getSavedShuffleMode();

                // Update playlist with the loaded version
                Playlist newPlaylist = Audio592271_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    // syncServicePlaylist runs first so the service keeps its current track in the
                    // new list before the adapter shows it.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon( getSavedShuffleMode() );
                    updateRepeatIcon( getSavedRepeatMode() );
                    // The loaded version is saved back through the manager.
                    savePlaylist();

                    // Keep control of the service if we had it before
                    if (isPlayingFromList)
                    {
                        // The service was playing our list, so it is pointed at the new object
                        // again.
                        audioService.setPlaylist(playlist);
                        audioService.suspendTimeout = 0;
                    }

                    // Update playback controls per service state
                    updatePlaybackControls();
                    // As after binding, a paused service on our list resumes the blinking time.
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ( "com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ( "com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // See if the service is playing our playlist
                boolean isPlayingFromList = true;
                // Same precedence as in the loaded case.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist( playlist ))
                {
                    isPlayingFromList = false;
                }

                // Keep the saved repeat and shuffle modes for the expanded version
                Playlist.RepeatMode saveRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getSavedShuffleMode();

                // Load the expanded list
                Playlist newPlaylist = Audio592271_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon( getSavedShuffleMode() );
                    updateRepeatIcon( getSavedRepeatMode() );

                    // Keep control of the service if we had it before
                    if (isPlayingFromList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.suspendTimeout = 0;
                    }
                }

                // Stop the refresh animation
                stopRefreshAnimation();
            }
            else if ( "com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // Get the error status
                String status = intent.getStringExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the refresh animation; save and load
                            // errors are ignored.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The LOADED broadcast starts a cache sync; startCacheSync ignores it until the playlist and
     * the bound service exist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            startCacheSync();
        }
    }

    /**
     * Mirrors audio service broadcasts into the controls; broadcasts are ignored unless the
     * service is playing our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Get the intent action
            String action = intent.getAction();

            // Make sure we're still playing our playlist
            if (!isPlaylistActive()) return;

            if ( "com.melrotor.songs.lasthits.broadcast.STATE_CHANGED".equals( action ))
            {
                String stateString = intent.getStringExtra("com.melrotor.songs.lasthits.extra.STATE");
                intent.getIntExtra("com.melrotor.songs.lasthits.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle( audioService.getNowPlayingText() );
                        // Preparing shows the pause button and resets the bar and time before
                        // playback begins.
                        updatePlayButtons( true );
                        stopProgressUpdates();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // See if we need to get the seekbar
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        }

                        // Reset the seekbar and time
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons( false );
                        stopProgressUpdates();
                        // On stop the title is cleared, unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString( R.string.no_track ))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the full controls, which also restarts the progress
                        // chain, then stops the paused blinker.
                        updatePlaybackControls();
                        updatePlayButtons(true);
                        stopProgressUpdates();
                        break;
                    case Paused:
                        updatePlayButtons( false );
                        // Paused leaves the bar where it is and blinks the time.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update adapter to show the current track
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                // Every state change redraws the list so the playing icon follows the current
                // track.
                if (recyclerViewAdapter != null)
                {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
            else if ( "com.melrotor.songs.lasthits.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // Position broadcasts arriving before the seek bar is found are ignored.
                if (seekBar == null) return;

                int position = intent.getIntExtra("com.melrotor.songs.lasthits.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }
            else if ( "com.melrotor.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String text = intent.getStringExtra("com.melrotor.songs.lasthits.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". Non-empty text arriving while the service is
                // stopped blanks the title instead, unless the title already reads "no track".
                if (text != null && text.length() != 0)
                {
                    // Don't replace the status text if the track is blank on shutdown
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString( R.string.no_track )))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString( R.string.no_track );
                }
                setTrackTitle(text);
            }
            else if ( "com.melrotor.songs.lasthits.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "com.melrotor.songs.lasthits.broadcast.ERROR".equals( action ) )
            {
                String error = intent.getStringExtra("com.melrotor.songs.lasthits.extra.ERROR_MESSAGE");
                // Errors replace the track title; a broadcast without a message changes nothing.
                if (error != null) {
                    setTrackTitle( error );
                }
            }
        }
    }

    /**
     * Background pass over every playlist item that reconciles the cache service's records with
     * files on storage and with the playback state; it reads owner's fields directly, so onStop
     * cancels it before the service reference is cleared.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio592271 owner;

        @Override
        protected final Object doInBackground( Object[] params )
        {
            // Becomes true when any cache record changes, which makes onPostExecute redraw the
            // list.
            boolean isModified = false;

            if (owner.playlist == null || owner.audioCacheService == null)
            {
                return isModified;
            }

            // Check to see if external storage is ready
            boolean hasExternalStorage = false;
            // A read-only mount still counts as present, because the pass only checks whether
            // files exist.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals( state ) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) )
            {
                hasExternalStorage = true;
            }

            // Queued downloads are started only on WiFi.
            boolean isWifi = ConnectivityUtils.isWifiConnected();

            if (owner.audioService != null)
            {
                // The current item is looked up only when the service is playing our list;
                // otherwise AudioItem.empty() is used, and the playing-state updates further down
                // also require isServicePlaylistActive.
                boolean isServicePlaylistActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                AudioItem currentItem = isServicePlaylistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();

                int trackCount = owner.playlist.size();
                for (int i = 0; i < trackCount; ++i)
                {
                    // Abort if the task was cancelled
                    if (isCancelled())
                    {
                        // Cancellation is checked once per item, so onStop's cancel ends the loop
                        // at the next track.
                        break;
                    }

                    AudioItem audioItem = owner.playlist.getItem(i);
                    if (audioItem == null)
                    {
                        continue;
                    }
                    String url = audioItem.url;

                    // See if this is the currently playing item
                    boolean isCurrentItem = false;
                    if (currentItem != null &&
                            audioItem.url != null &&
                            currentItem.url != null)
                    {
                        // URLs are normalised and compared ignoring case, so two spellings of the
                        // same address match.
                        isCurrentItem = AudioItem.normalizeUrl(audioItem.url)
                                .equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                    }

                    // Only items the cache service already holds a record for are checked for
                    // files and states.
                    if (owner.audioCacheService.isLoaded( url ))
                    {
                        CacheItem cacheItem = owner.audioCacheService.getItem(url);

                        // Reset cached items whose file is gone
                        if (cacheItem.cached)
                        {
                            // A file counts as present only with storage available, a non-empty
                            // recorded name, and a file at the service's path.
                            boolean itemExists = hasExternalStorage &&
                                    owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(owner.audioCacheService.getItemPath(url)).exists();
                            if (!itemExists)
                            {
                                // A cached flag whose file is gone is cleared.
                                owner.audioCacheService.setItemFlag(url, false);
                                isModified = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // A DOWNLOADED record gets its cached flag if the file is there and
                            // drops to NONE if not; either way it counts as a change.
                            boolean itemExists = hasExternalStorage &&
                                    owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(owner.audioCacheService.getItemPath(url)).exists();
                            if (itemExists)
                            {
                                owner.audioCacheService.setItemFlag(url, true);
                            }
                            else
                            {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            isModified = true;
                        }

                        // Start queued downloads on WiFi, and stop items that are no longer playing
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // On WiFi a QUEUED, downloadable, non-stream item is sent for download;
                        // this does not mark the record as modified.
                        if (isWifi && cacheState == CacheItem.CacheState.QUEUED)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isStream())
                                owner.audioCacheService.enqueueDownload(audioItem.url);
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) &&
                                (!isServicePlaylistActive || !isCurrentItem))
                        {
                            // A record still marked playing or streaming for a track the service
                            // is not playing from our list is set to STOPPED.
                            owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                            isModified = true;
                        }
                    }

                    // Set the current item state to indicate it's playing
                    if (isServicePlaylistActive && isCurrentItem)
                    {
                        // The current item is marked STREAMING or PLAYING while playing, or PAUSED
                        // while paused.
                        if (owner.audioService.isPlaying())
                        {
                            owner.audioCacheService.setItemStatus(
                                    url,
                                    owner.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                        }
                        else if (owner.audioService.isPaused())
                        {
                            owner.audioCacheService.setItemStatus(
                                    url,
                                    CacheItem.CacheState.PAUSED);
                        }
                        else
                        {
                            // Neither playing nor paused: the record is left as it is and no
                            // change is counted.
                            continue;
                        }
                        isModified = true;
                    }
                }
            }
            else
            {
                // Without a service only file existence is checked; playing states are left alone.
                int trackCount = owner.playlist.size();
                for (int i = 0; i < trackCount; ++i)
                {
                    // Abort if the task was cancelled
                    if (isCancelled()) break;

                    AudioItem audioItem = owner.playlist.getItem(i);
                    if (audioItem == null)
                    {
                        continue;
                    }
                    String url = audioItem.url;

                    // Just check the cache status to see if the file is ok
                    if (owner.audioCacheService.isLoaded(url))
                    {
                        CacheItem cacheItem = owner.audioCacheService.getItem(url);
                        if (cacheItem.cached)
                        {
                            boolean itemExists = hasExternalStorage &&
                                    owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(owner.audioCacheService.getItemPath(url)).exists();
                            if (itemExists)
                            {
                                // The cached file is present, so nothing changes for this item.
                                continue;
                            }
                            owner.audioCacheService.setItemFlag(url, false);
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean itemExists = hasExternalStorage &&
                                    owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(owner.audioCacheService.getItemPath(url)).exists();
                            if (itemExists)
                            {
                                owner.audioCacheService.setItemFlag(url, true);
                            }
                            else
                            {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        else
                        {
                            // Neither cached nor DOWNLOADED, so there is nothing to check.
                            continue;
                        }

                        // Reached after clearing a flag, setting a flag or resetting to NONE.
                        isModified = true;
                    }
                }
            }

            return isModified;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            // doInBackground returns a Boolean in every path, so this cast and the unboxing below
            // hold.
            Boolean modified = (Boolean)result;

            // Refresh the list if items were modified
            if (!isCancelled() && modified && owner.recyclerView != null)
            {
                // The whole list is redrawn because the changed rows are not tracked individually.
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
