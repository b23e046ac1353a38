/*
 * Stores a static reference to itself in onCreate so that getInstance works anywhere in the
 * process. It then registers lifecycle callbacks, of which only onActivityCreated does any work.
 * The framework calls that callback from within each activity's super.onCreate, ahead of the
 * activity's own setContentView.
 */
package com.ixririx.imerchant.Utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * The application class (named in the manifest). It applies the saved language to every activity
 * as it is created, before its layout is inflated.
 */
public class MyApp extends Application {

    private static MyApp instance;

    /**
     * Weak, so a finished activity is not kept alive by the application.
     */
    private WeakReference<Activity> currentActivity;

    /**
     * Null until the application has been created.
     */
    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the callbacks are registered; activities are only created after
        // Application.onCreate returns.
        instance = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Runs for every activity, including one recreated after a configuration change.
                CommonUtilities.applyLanguage(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Replaces the previous reference on each call. get() on the weak reference returns null once
     * the activity has been collected.
     */
    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }
}
