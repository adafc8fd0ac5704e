/*
 * Walks the screen's long-press menu to set the first track as ringtone, notification or alarm
 * sound and to share a track, with ScreenRig running the services the screen starts. start()
 * mounts external storage, opens the screen, and registers a receiver that records the last dotted
 * part of each SetRingtoneService broadcast in results. It then lays out the window so the rows
 * exist. The permission steps are driven by hand: writeSettings sets the write-settings app-op,
 * and grantStorageWhenAsked answers the storage request. The last test starts SetRingtoneService
 * directly with three unreadable items and expects three ERROR replies and no default ringtone.
 */
package com.melrotor.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** Setting a track as ringtone, notification or alarm sound, and sharing a track. */
@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    private final List<String> results = new ArrayList<>();
    private ScreenRig rig;
    private Audio592271 screen;

    private void start() {
        // External storage must read as mounted before the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rig = new ScreenRig();
        screen = rig.start();
        // ScreenRig's constructor drops the broadcast manager instance, so the receiver is
        // registered only after the rig exists, on the instance the services will use.
        listen();
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    private void listen() {
        IntentFilter filter = new IntentFilter("com.melrotor.songs.lasthits.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.melrotor.songs.lasthits.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so "…SetRingtoneService.RINGTONE_SET" becomes
                // "RINGTONE_SET".
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void choose(int row, String title) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are found by title rather than position; a missing title fails the test
            // below.
            if (title.equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    private void writeSettings(int mode) {
        // MODE_ERRORED makes the app appear to lack the write-settings permission, and
        // MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    /** Answers the storage prompt (a permission request of that code) with a grant. */
    private void grantStorageWhenAsked(int expectedCode) {
        // The ringtone flow asks with request code 1 and the alarm flow with 3.
        assertEquals(expectedCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The storage request also shows up as an activity started for result, which is answered
        // below.
        Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The grant comes first, so permission checks made while the result is handled already
        // pass.
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result carries the standard permission names and results extras, which report a
        // single grant.
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    /** Runs the service; the chime's bytes are then the default of that kind, filed as that kind. */
    private void assertChimeIsDefault(int type, String column, String folder) throws Exception {
        // Runs the SetRingtoneService start that the granted flow queued.
        rig.runServices();
        // Removing the first entry lets each call consume exactly one broadcast.
        assertEquals("RINGTONE_SET", results.remove(0));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        try (InputStream asset = screen.getAssets().open("Audio592271/chime.wav");
             InputStream copy = screen.getContentResolver().openInputStream(uri);
             Cursor row = screen.getContentResolver().query(uri, new String[]{column, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            // The default sound holds the asset's bytes unchanged.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            row.moveToFirst();
            // The kind flag column reads 1, and the relative path is the matching standard folder
            // with a trailing slash.
            assertEquals(1, row.getInt(0));
            assertEquals(folder + "/", row.getString(1));
        }
    }

    @Test
    public void setsEachKindOfSoundThroughTheMenuAndPermissionFlow() throws Exception {
        start();
        // Ringtone: write-settings dialog, the system screen, then the storage prompt
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work, which starts the system settings screen for a result.
        ScreenRig.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The app-op is allowed before returning, as if the user granted it on that screen.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Write settings is now held, so the storage request follows with code 1.
        grantStorageWhenAsked(1);
        assertChimeIsDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES);

        // Notification sound: both permissions held, set at once
        choose(0, "Set as notification sound");
        // Both permissions are held now, so the service starts without any prompt.
        assertChimeIsDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);

        // Alarm sound: storage withdrawn, so only the storage prompt comes
        shadowOf(rig.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, "Set as alarm sound");
        grantStorageWhenAsked(3);
        assertChimeIsDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void refusesToSetALiveStream() {
        start();
        // Storage is granted so that the refusal below cannot come from a missing permission.
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(2, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // The refusal shows a toast and starts no service.
        assertNull(shadowOf(rig.app).getNextStartedService());
    }

    @Test
    public void sharesATrackWithItsListeningText() {
        start();
        // Row 1 is the "Tone" track.
        choose(1, "Share");
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        assertEquals("text/plain", chooser.getType());
        // The shared text is "Listening to ", the title, a space, and the track URL.
        assertEquals("Listening to Tone http://localhost:8765/files/tone.wav", chooser.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void serviceAnswersErrorWhenTheAudioCannotBeRead() throws Exception {
        // No screen is opened here; the receiver listens on the application's broadcast manager.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        listen();
        StandInServer server = StandInServer.start(0);
        try {
            // A missing file path, an address under the server's files path named none.wav, and an
            // asset name; each is expected to fail.
            AudioItem[] unreadable = {
                    new AudioItem("/no/such/file.wav", "Gone", "", AudioItem.Type.FILE),
                    new AudioItem("http://localhost:" + server.port() + "/files/none.wav", "Gone", "", AudioItem.Type.FILE),
                    new AudioItem("none.wav", "Gone", "", AudioItem.Type.ASSET)};
            for (AudioItem item : unreadable) {
                Intent intent = new Intent()
                        .putExtra("com.melrotor.songs.lasthits.SetRingtoneService.AUDIO_ITEM", item)
                        .putExtra("com.melrotor.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", "Audio592271")
                        .putExtra("com.melrotor.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                // Each item gets its own service instance, started once with start id 1.
                SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
                // The worker looper runs the intent; then the main looper delivers its broadcast.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                ScreenRig.idle();
            }
        } finally {
            server.stop();
        }
        // One ERROR for each item, in order.
        assertEquals("[ERROR, ERROR, ERROR]", results.toString());
        // No default ringtone was set by any of the failed runs.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }
}
