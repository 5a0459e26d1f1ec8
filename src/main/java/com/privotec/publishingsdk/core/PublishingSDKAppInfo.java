/*
 * Wraps the Activity an agent is given and answers the app's package name, its version name from
 * the package manager, and the absolute path of its cache directory.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The app's details that the agents read, taken from its Activity.
 */
public class PublishingSDKAppInfo {
    public static final String TAG = PublishingSDKAppInfo.class.getSimpleName();
    protected Activity mActivity;

    public PublishingSDKAppInfo(final Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getAppId() {
        return mActivity.getPackageName();
    }

    public String getAppVer() {
        try {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package info not found - " + e.getMessage());
            // A missing package is logged and reported as null, so callers must be ready for a
            // null version.
            return null;
        }
    }

    public String getCacheDir() {
        return mActivity.getCacheDir().getAbsolutePath();
    }
}
