/*
 * Collects device, screen, sound and network facts from the application singleton and Build as
 * short strings or numbers. Each method reads current system state on every call and caches
 * nothing. Failures come back as fallback values such as null, false or "?" rather than
 * exceptions, except in the screen and language readers, which have no guard.
 */
package com.m123.chat.android.library.utils;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.m123.chat.android.library.application.ChatApplication;

import java.util.Locale;

public class MobileUtils {

    /**
     * Returns null when reading the secure setting raises any exception.
     */
    public static String getMobileIdentifier() {
        String id;
        try {
            id = Settings.Secure.getString(ChatApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

        } catch (Exception exception) {
            id = null;
        }

        return id;
    }

    public static boolean isRingerModeSilent() {
        boolean isSilent;
        try {
            AudioManager audioManager = (AudioManager)ChatApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
            // Only RINGER_MODE_SILENT counts as silent; vibrate or normal mode, a missing
            // AudioManager or any exception gives false.
            isSilent = (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
        } catch (Exception exception) {
            isSilent = false;
        }

        return isSilent;
    }

    public static String getAndroidVersion() {
        // The format is "<SDK_INT> (<RELEASE>)", the numeric API level followed by the release
        // name in parentheses.
        return getAndroidSDKInt() + " (" + Build.VERSION.RELEASE + ")";
    }

    public static int getAndroidSDKInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Checks thresholds from highest to lowest, so the first one reached wins: a density of 2.75
     * passes 3.0 by, meets 2.0 and gives "xhdpi". Anything below 1.0 gives "ldpi".
     */
    public static String getScreenDensityName() {
        double screenDensity = ChatApplication.getInstance().getResources().getDisplayMetrics().density;

        if (screenDensity >= 4.0) {
            return "xxxhdpi";

        } else if (screenDensity >= 3.0) {
            return "xxhdpi";

        } else if (screenDensity >= 2.0) {
            return "xhdpi";

        } else if (screenDensity >= 1.5) {
            return "hdpi";

        } else if (screenDensity >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    public static String getScreenSizeInPx() {
        DisplayMetrics displayMetrics = ChatApplication.getInstance().getResources().getDisplayMetrics();
        return displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
    }

    public static String getModelInformations() {
        return Build.BRAND +" - "+ Build.MODEL;
    }

    /**
     * Returns "?" when there is no connectivity service, "NOT CONNECTED" when no network is active
     * or it is not connected, "WIFI" for Wi-Fi, and a generation label for mobile. Any other
     * transport type, such as Ethernet, gives "?".
     */
    public static String getNetworkClass() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ChatApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "WIFI";
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            return "2G";

                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            return "3G";

                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return "4G";

                        // Mobile subtypes not listed above, including newer ones, fall through to
                        // "?".
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        default:
                            return "?";
                    }
                } else {
                    return "?";
                }
            } else {
                return "NOT CONNECTED";
            }
        }
        return "?";
    }


    public static float getScreenDensity() {
        return ChatApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    public static String getLanguage() {
        String language = ChatApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
        // French is the fallback: any device language other than English, including an empty one,
        // yields "fr", and only English yields "en".
        Locale defaultLocale = Locale.FRANCE;

        if(!TextUtils.isEmpty(language)) {
            if(language.equalsIgnoreCase(Locale.US.getLanguage())) defaultLocale = Locale.US;
        }

        return defaultLocale.getLanguage();
    }

    /**
     * Uses the same bands as getScreenDensityName, but everything below 1.5 returns 1, so a
     * density of 0.75 gives 1 and not a lower bucket.
     */
    public static double getScreenDensityTroncated() {
        double screenDensity = ChatApplication.getInstance().getResources().getDisplayMetrics().density;

        if (screenDensity >= 4.0) {
            return 4;

        } else if (screenDensity >= 3.0) {
            return 3;

        } else if (screenDensity >= 2.0) {
            return 2;

        } else if (screenDensity >= 1.5) {
            return 1.5;

        } else {
            return 1;
        }
    }
}
