package com.branelor;

import android.app.Application;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The application: holds the app's configuration, read at start from assets/app.properties, and
 * opens fragments on behalf of the modules.
 */
public class App extends Application {

    public static AppInfo appInfo;
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppContext returns null until this runs, and CoverFiles reads it when its class
        // loads.
        instance = this;
        // A missing or unreadable app.properties throws IllegalStateException here, so the app
        // does not start without its configuration.
        appInfo = AppInfo.load(this, "app.properties");
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Shows the fragment that info names, with its arguments, in place of from, on the back stack so
     * Back returns to from.
     */
    public static void openFragment(FragmentInfo info, Fragment from) {
        FragmentActivity activity = from.requireActivity();
        // The class is built by the activity's fragment factory, so it needs whatever that factory
        // needs, by default a public no-argument constructor.
        Fragment fragment = activity.getSupportFragmentManager().getFragmentFactory()
                .instantiate(activity.getClassLoader(), info.getClassName());
        fragment.setArguments(info.getArguments());
        // from.getId() is the container from was added to, and the new fragment takes its place
        // there.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(from.getId(), fragment)
                .addToBackStack(null)
                .commit();
    }
}
