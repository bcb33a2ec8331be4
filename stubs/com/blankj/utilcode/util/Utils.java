// Stand-in for the blankj utilcode library (com.blankj.utilcode.util), as this app calls it under its shrunk
// names (aj, c): written from the app's calls, doing the work through the Android API.
package com.blankj.utilcode.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Utils {
    private static Application tracked;
    private static int startedActivities;
    private static final List<aj.c> listeners = new CopyOnWriteArrayList<>();

    private Utils() {
    }

    /** Starts tracking app's activities (foreground state); the app calls it at its start. */
    public static synchronized void init(Application app) {
        if (app != null && app != tracked) {
            tracked = app;
            startedActivities = 0;
            listeners.clear();
            app.registerActivityLifecycleCallbacks(new Lifecycle());
        }
    }

    /** The running Application. */
    public static synchronized Application getApp() {
        try {
            init((Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
        return tracked;
    }

    static synchronized boolean isForeground() {
        getApp();
        return startedActivities > 0;
    }

    static void addListener(aj.c listener) {
        getApp();
        listeners.add(listener);
    }

    private static final class Lifecycle implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityStarted(Activity activity) {
            if (startedActivities++ == 0) {
                for (aj.c l : listeners) l.a(activity);
            }
        }

        @Override public void onActivityStopped(Activity activity) {
            if (startedActivities > 0 && --startedActivities == 0) {
                for (aj.c l : listeners) l.b(activity);
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
