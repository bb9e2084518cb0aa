/*
 * Registers one LockScreenReceiver for screen on and off, user present, and user foreground and
 * background broadcasts in onCreate, and unregisters it in onDestroy. Activity lifecycle
 * callbacks, hooked once per Application, fill a static set of started screens. onDestroy reads
 * that set and starts the service again while it is not empty. START_STICKY asks the system to
 * recreate the service after its process is killed.
 */
package com.quavavan.mobi.service;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps LockScreenReceiver registered while the app's screens run: screen and user broadcasts
 * reach only receivers registered at run time.
 */
public class LockScreenService extends Service {

    /**
     * The app's screens that are started now. A screen stops this service in its onDestroy,
     * after the next screen has already started it, so the service starts again while another
     * screen is started.
     */
    private static final Set<Activity> sStartedScreens = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * The Application whose callbacks are already registered, so a later onCreate in the same
     * process does not add a second listener.
     */
    private static Application sTrackedApplication;

    /**
     * Created per service instance, so onDestroy unregisters the same object that onCreate
     * registered.
     */
    private LockScreenReceiver mReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        trackScreens(getApplication());
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_USER_FOREGROUND);
        filter.addAction(Intent.ACTION_USER_BACKGROUND);
        mReceiver = new LockScreenReceiver();
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
        // Checked after the receiver is gone. A restart runs onCreate again, which registers a new
        // receiver, so at most one is registered per instance.
        if (!sStartedScreens.isEmpty()) {
            startService(new Intent(this, LockScreenService.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Synchronized so two calls cannot both see a new Application and register two sets of
     * callbacks.
     */
    private static synchronized void trackScreens(Application application) {
        if (sTrackedApplication == application) {
            return;
        }
        sTrackedApplication = application;
        // Drops screens recorded under an earlier Application so they cannot keep the service
        // alive.
        sStartedScreens.clear();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Only start and stop matter: an activity counts as a started screen from onStart
            // until onStop. The weak keys let a screen that is never stopped still be collected.
            public void onActivityStarted(Activity activity) {
                sStartedScreens.add(activity);
            }

            public void onActivityStopped(Activity activity) {
                sStartedScreens.remove(activity);
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            public void onActivityResumed(Activity activity) { }

            public void onActivityPaused(Activity activity) { }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            public void onActivityDestroyed(Activity activity) { }
        });
    }
}
