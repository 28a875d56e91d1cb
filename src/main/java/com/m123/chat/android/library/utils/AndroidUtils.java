/*
 * Reads a string meta-data value declared for the given activity's package. Returns null when the
 * package is not found, the meta-data bundle is missing, or the key is absent.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AndroidUtils {

    public static String getMetaDataValue(Activity activity, String metadaName) {
        String value = null;
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            value = metaData.getString(metadaName);
        } catch (final PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        return value;
    }
}
