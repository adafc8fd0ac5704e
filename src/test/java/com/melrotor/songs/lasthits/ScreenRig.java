package com.melrotor.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the screen as the app joins it: its two bound services answer its binds, and the services
 * it starts are run (IntentServices to the end of their work) with their broadcasts delivered.
 */
final class ScreenRig {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    ActivityController<Audio592271> controller;
    private int startId;

    ScreenRig() {
        // One broadcast manager lives for the whole run: drop the one earlier tests' services use.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        ComponentName audio = new ComponentName(app, AudioService.class);
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindService(audio, audioService.onBind(new Intent()));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.melrotor.songs.lasthits.AudioCache.action.START").setComponent(cache),
                cache, cacheService.onBind(new Intent()));
    }

    /** Creates, starts and shows the screen, then runs what it started. */
    Audio592271 start() {
        controller = Robolectric.buildActivity(Audio592271.class).setup();
        runServices();
        return controller.get();
    }

    /** Runs every service start the app has asked for, including those the runs ask for. */
    void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, ++startId);
            } else {
                Service service = Robolectric.buildService(serviceClass(name), intent).create().startCommand(0, ++startId).get();
                if (service instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
