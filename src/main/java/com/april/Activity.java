/*
 * Acts as the engine's activity, which plug-ins hook into. The constructor stores itself in
 * com.april.NativeInterface's static fields before any subclass constructor body runs, so plug-in
 * init calls made there can register callbacks. onCreate records the APK path and version name,
 * then runs the create callbacks in registration order. onDestroy runs the destroy callbacks
 * before the platform teardown.
 */
package com.april;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The engine's activity. It makes itself known to the plug-ins as soon as it is constructed, so
 * that their init calls in the subclass's constructor can register with it.
 */
public class Activity extends android.app.Activity implements IActivityEvents
{
    protected static final String LOG_TAG = "april";

    /**
     * The loop in onCreate runs these callbacks once, so a callback registered after onCreate has
     * run is never called for that creation.
     */
    private final List<Function<Bundle, Void>> onCreateCallbacks = new ArrayList<>();
    private final List<Supplier<Void>> onDestroyCallbacks = new ArrayList<>();

    public Activity()
    {
        NativeInterface.activity = this;
        NativeInterface.aprilActivity = this;
    }

    @Override
    public void registerOnCreate(Function<Bundle, Void> callback)
    {
        onCreateCallbacks.add(callback);
    }

    @Override
    public void registerOnDestroy(Supplier<Void> callback)
    {
        onDestroyCallbacks.add(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // These values are filled before the callbacks run, so plug-ins can read them from their
        // create callbacks.
        NativeInterface.apkPath = getApplicationInfo().sourceDir;
        try
        {
            NativeInterface.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package is not found, versionName keeps its old value (empty by default), and
            // the callbacks still run.
            Log.e(LOG_TAG, e.toString());
        }

        for (Function<Bundle, Void> callback : onCreateCallbacks)
            callback.apply(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // Plug-ins get torn down while the activity is still alive, before super.onDestroy.
        for (Supplier<Void> callback : onDestroyCallbacks)
            callback.get();

        super.onDestroy();
    }

    public void forceArchivePath(String path)
    {
        NativeInterface.archivePath = path;
    }
}
