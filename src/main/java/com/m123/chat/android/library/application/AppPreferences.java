/*
 * Wraps one private SharedPreferences file with typed read and write calls keyed by the public
 * KEY_ constants. It also groups the free-access profile fields, which setFreeAccessPrefs writes
 * and clearFreeAccessPrefs removes as a set. Each write opens its own editor and calls apply, so a
 * value can be read back from memory right away while the disk write happens in the background.
 * Missing keys read as false, 0 or the empty string.
 */
package com.m123.chat.android.library.application;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppPreferences {
    /**
     * The string values, not the constant names, are the keys on disk, and several differ from
     * their constant's name; keep the strings as they are or stored values will no longer be
     * found.
     */
    public static final String KEY_PREFS_AUTOLOGIN = "PREFERENCES_AUTO_LOGIN";
    private final static String PREFS_NAME = "PREFERENCES";
    public static final String KEY_PREFS_LOGIN = "PREFERENCES_LOGIN";
    public static final String KEY_PREFS_PASSWORD = "PREFERENCES_PASSWORD";
    public static final String KEY_PREFS_SESSION_ID = "PREFERENCES_SESSION_ID";
    public static final String KEY_PREFS_NOTIFICATIONS_TOKEN_ID = "PREFERENCES_NOTIFICATIONS_TOKEN_ID";
    public static final String KEY_PREFS_NEWS_NOT_SHOW = "PREFERENCES_NEWS";
    public static final String KEY_PREFERENCES_RATING_REVIEW_NOT_DISPLAY = "PREFERENCES_RATING_REVIEW_NOT_DISPLAY";
    public static final String KEY_PREFERENCES_RATING_REVIEW_DISPLAY_COUNT = "PREFERENCES_RATING_REVIEW_DISPLAY_COUNT";
    public static final String KEY_PREFS_NOTIFS_NOT_SHOW = "PREFS_NOTIFS_NOT_SHOW";
    public static final String KEY_PREFS_WIDGET_NEWMESSAGES_NOT_SHOW = "PREFERENCES_WIDGET_NEWMESSAGES_NOT_SHOW";
    public static final String KEY_PREFS_CRITERIA_TYPE = "PREFERENCES_CRITERIA_TYPE";
    public static final String KEY_PREFS_CRITERIA_SERVICE_TYPE = "PREFERENCES_SERVICE_TYPE";
    public static final String KEY_PREFS_CRITERIA_SEX = "PREFERENCES_CRITERIA_SEX";
    public static final String KEY_PREFS_CRITERIA_DATING_GENDER = "PREFERENCES_CRITERIA_DATING_GENDER";
    public static final String KEY_PREFS_CRITERIA_MINAGE = "PREFERENCES_CRITERIA_MINAGE";
    public static final String KEY_PREFS_CRITERIA_MAXAGE = "PREFERENCES_CRITERIA_MAXAGE";
    public static final String KEY_PREFS_CRITERIA_BYDISTANCE = "PREFERENCES_CRITERIA_BYDISTANCE";
    public static final String KEY_PREFS_CRITERIA_MINDISTANCE = "PREFERENCES_CRITERIA_MINDISTANCE";
    public static final String KEY_PREFS_CRITERIA_MAXDISTANCE = "PREFERENCES_CRITERIA_MAXDISTANCE";
    public static final String KEY_PREFS_CRITERIA_BYCOUNTRYANDDPT = "PREFERENCES_CRITERIA_BYCOUNTRYANDDPT";
    public static final String KEY_PREFS_CRITERIA_COUNTRY_ISO3 = "PREFERENCES_CRITERIA_COUNTRY_IOS3";
    public static final String KEY_PREFS_CRITERIA_COUNTRY_LABEL = "PREFERENCES_CRITERIA_COUNTRY_LABEL";
    public static final String KEY_PREFS_CRITERIA_DEPARTMENT_IDENTIFIER = "PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER";
    public static final String KEY_PREFS_CRITERIA_DEPARTMENT_LABEL = "PREFERENCES_CRITERIA_DEPARTMENT_LABEL";
    public static final String KEY_PREFS_CRITERIA_WITH_PROFILE_PICTURE = "PREFERENCES_CRITERIA_PROFIL_PICTURE";
    public static final String KEY_PREFS_CRITERIA_ONLY_ONLINE = "PREFERENCES_CRITERIA_ONLY_ONLINE";
    public static final String KEY_PREFS_CRITERIA_ONLY_WITH_ALBUMS = "PREFERENCES_CRITERIA_NLY_WITH_ALBUMS";
    public static final String KEY_PREFS_CRITERIA_ONLY_VIP = "PREFERENCES_CRITERIA_ONLY_VIP";
    public static final String KEY_PREFS_CRITERIA_KEYWORD = "PREFERENCES_CRITERIA_KEYWORD";
    public static final String KEY_PREFS_CRITERIA_NICKNAME = "PREFERENCES_CRITERIA_NICKNAME";
    public static final String KEY_PREFS_FILTER_MSG_ONLY_VIP = "PREFERENCES_FILTER_MSG_ONLY_VIP";
    public static final String KEY_PREFS_FILTER_MSG_GENDER = "PREFERENCES_FILTER_MSG_GENDER";
    public static final String KEY_PREFS_FILTER_MSG_WITH_PROFIL_PICTURE = "PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE";
    public static final String KEY_PREFS_FILTER_MSG_MINAGE = "PREFERENCES_FILTER_MSG_MINAGE";
    public static final String KEY_PREFS_FILTER_MSG_MAXAGE = "PREFERENCES_FILTER_MSG_MAXAGE";
    public static final String KEY_PREFS_FILTER_MSG_COUNTRIES_ISO3 = "PREFERENCES_FILTER_MSG_COUNTRIES_IOS3";
    public static final String KEY_PREFS_APPEAL_MOBILEID = "PREFS_APPEAL_MOBILEID";
    public static final String KEY_PREFS_FREE_ACCESS_LOGIN = "PREFS_FREE_ACCESS_LOGIN";
    public static final String KEY_PREFS_FREE_ACCESS_BIRTHDATE = "PREFS_FREE_ACCESS_BIRTHDATE";
    public static final String KEY_PREFS_FREE_ACCESS_GENDER = "PREFS_FREE_ACCESS_GENDER";
    public static final String KEY_PREFS_FREE_ACCESS_COUNTRY = "PREFS_FREE_ACCESS_COUNTRY";
    public static final String KEY_PREFS_FREE_ACCESS_DPT = "PREFS_FREE_ACCESS_DPT";
    public static final String KEY_PREFS_FREE_ACCESS_LASTLOGIN = "PREFS_FREE_ACCESS_LASTLOGIN";
    public static final String KEY_PREFS_NOAD_SUBSCRIBED = "PREFERENCES_NOAD_SUBSCRIBER";
    public static final String KEY_PREFS_TM_SUBSCRIBED = "PREFERENCES_MSG_SUBSCRIBER";
    public static final String KEY_PREFS_VOICE_SUBSCRIBED = "PREFERENCES_VOICE_SUBSCRIBER";
    public static final String KEY_PREFS_PP_SUBSCRIBED = "PREFERENCES_PP_SUBSCRIBER";
    public static final String KEY_PREFS_PROFILE_PICTURE_CENSORED_NOT_SHOW = "PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW";
    public static final String KEY_PREFS_PROFILE_VIBRATOR = "PREFERENCES_PROFILE_VIBRATOR";
    public static final String KEY_PREFERENCES_MESSAGES_FILTERING_FEATURE_DISPLAY = "PREFERENCES_MESSAGES_FILTERING_FEATURE_DISPLAY";
    public static final String KEY_PREFS_PRIVATE_ALBUM_NOT_SHOW = "PREFERENCES_PRIVATE_ALBUMS";

    private final SharedPreferences sharedPreferences;

    public AppPreferences(Context context) {
        // Every instance built on any Context of the app opens the same file, so instances share
        // all values.
        this.sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes exactly the six keys that setFreeAccessPrefs writes; afterwards
     * KEY_PREFS_FREE_ACCESS_LASTLOGIN reads as false and the string fields read as empty.
     */
    public void clearFreeAccessPrefs() {
        clearPrefs(KEY_PREFS_FREE_ACCESS_LASTLOGIN);
        clearPrefs(KEY_PREFS_FREE_ACCESS_LOGIN);
        clearPrefs(KEY_PREFS_FREE_ACCESS_BIRTHDATE);
        clearPrefs(KEY_PREFS_FREE_ACCESS_GENDER);
        clearPrefs(KEY_PREFS_FREE_ACCESS_COUNTRY);
        clearPrefs(KEY_PREFS_FREE_ACCESS_DPT);
    }

    /**
     * Removing a key that is not stored changes nothing.
     */
    public void clearPrefs(String key) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public boolean getBooleanPrefs(String key) {
        return getBooleanPrefs(key, false);
    }

    /**
     * An absent key gives 0. A key stored as another type makes SharedPreferences throw
     * ClassCastException.
     */
    public int getIntPrefs(String key) {
        return this.sharedPreferences.getInt(key, 0);
    }

    public String getStringPrefs(String key) {
        // An absent key gives the empty string, never null, so callers cannot tell a missing value
        // from one stored as empty.
        return this.sharedPreferences.getString(key, "");
    }

    public void setBooleanPrefs(String key, boolean value) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void setFreeAccessPrefs(String login, int gender, Date birthDate, String countryIdentifier, String departmentIdentifier) {
        // The LASTLOGIN flag is set to true first; each later field is a separate apply, not one
        // batched commit.
        setBooleanPrefs(KEY_PREFS_FREE_ACCESS_LASTLOGIN, true);
        setStringPrefs(KEY_PREFS_FREE_ACCESS_LOGIN, login);
        setIntPrefs(KEY_PREFS_FREE_ACCESS_GENDER, gender);

        String stringDate = null;

        try {
            // Produces eight digits with no separators: four for the year, then two each for month
            // and day. The lenient setting affects only parsing, so it changes nothing when
            // formatting.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            simpleDateFormat.setLenient(false);
            stringDate = simpleDateFormat.format(birthDate);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Storing a null string removes the key, so a failed date conversion later reads back as
        // the empty string.
        setStringPrefs(KEY_PREFS_FREE_ACCESS_BIRTHDATE, stringDate);
        setStringPrefs(KEY_PREFS_FREE_ACCESS_COUNTRY, countryIdentifier);
        setStringPrefs(KEY_PREFS_FREE_ACCESS_DPT, departmentIdentifier);
    }

    public void setIntPrefs(String key, int value) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void setStringPrefs(String key, String value) {
        // A null value removes the key rather than storing null.
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns defValue when the key is absent; a key stored as another type makes
     * SharedPreferences throw ClassCastException.
     */
    public boolean getBooleanPrefs(String key, boolean defValue) {
        return this.sharedPreferences.getBoolean(key, defValue);
    }
}
