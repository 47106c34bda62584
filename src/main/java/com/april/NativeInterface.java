/*
 * Holds static fields that the activity fills in its constructor and in onCreate, for plug-ins and
 * the native engine to read.
 */
package com.april;

/**
 * What the engine's activity hands to the plug-ins and to the native engine.
 */
public class NativeInterface
{
    public static android.app.Activity activity;
    public static IActivityEvents aprilActivity;

    public static String apkPath = "";
    public static String versionName = "";

    // The archive that the native engine reads its data from.
    public static String archivePath = "";
}
