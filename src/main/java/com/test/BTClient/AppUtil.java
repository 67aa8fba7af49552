/*
 * Static helpers that read the installed app's version from the package manager and the device's
 * connectivity state; none of them keeps any state between calls.
 */
package com.test.BTClient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 应用版本和网络状态
 */
public class AppUtil {

    /**
     * Queries this app's own package with flag 0, so only the basic fields, among them version
     * code and name, are filled in.
     */
    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    // 当前安装的版本号
    public static int getLocalVersion(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 if the package lookup fails; getVersionName returns an empty string in the
            // same case.
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable, as does a network that exists
        // but is not connected.
        return info != null && info.isConnected();
    }
}
