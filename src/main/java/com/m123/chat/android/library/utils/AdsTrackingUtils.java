/*
 * Records ad earnings as text records in a cache file and sends them on when an AD_FORMAT_ID_IT
 * record arrives. addAdInfoInFile builds a record from the current user, session, open origin and
 * an AdEarningInfo, and appends it unless the configuration limits tracking to sessions opened
 * from a notification. pushFile then copies the file to a temp file, deletes the original so new
 * records start a fresh file, and passes each line read from the copy to setAdsTracking, which
 * sends it on its own thread. Both methods use the external cache when storage is mounted and the
 * internal cache otherwise, so they reach the same file only while the storage state stays the
 * same.
 */
package com.m123.chat.android.library.utils;

import android.os.Environment;

import com.m123.chat.android.library.application.ChatApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import timber.log.Timber;

public class AdsTrackingUtils {
    public static final String AD_ORIGIN_NOTIF = "notif";
    public static final String AD_ORIGIN_OPEN = "open";
    /**
     * Origin used when no notification opened the app.
     */
    public static final String AD_ORIGIN_DEFAULT = AD_ORIGIN_OPEN;

    /**
     * Ends each record; no newline is written, so the file grows as one long line.
     */
    private static final String TRACKING_ADS_FILE_SEPARATOR = "|";
    private static final String TRACKING_AD_FILE_NAME = "TrackAd.txt";
    private static final String TRACKING_AD_TEMP_FILE_NAME = "TrackAd_temp.txt";

    /**
     * Separates the key=value fields inside one record.
     */
    private static final String TRACKING_AD_FILE_SEPARATOR = ";";
    private static final String TRACKING_AD_FILE_DATE = "d=";
    private static final String TRACKING_AD_FILE_USER_ID = "u=";
    private static final String TRACKING_AD_FILE_SESSION_ID = "s=";
    private static final String TRACKING_AD_FILE_ORIGIN = "o=";
    private static final String TRACKING_AD_FILE_DEEPLINK_NAME = "n=";
    private static final String TRACKING_AD_FILE_FORMAT = "f=";
    private static final String TRACKING_AD_FILE_VALUE = "v=";
    private static final String TRACKING_AD_FILE_CURRENCY = "c=";
    private static final String TRACKING_AD_FILE_PRECISION_TYPE = "p=";
    /**
     * Formats the date, a space, then a 24-hour time with seconds.
     */
    private static final SimpleDateFormat FORMATER = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

    /**
     * Holds the earnings of one ad event: format id, value in micros kept as a decimal string,
     * currency code and precision type.
     */
    public static class AdEarningInfo {
        public static final int AD_FORMAT_ID_BANNER = 1;
        public static final int AD_FORMAT_ID_IT = 2;
        public static final int AD_FORMAT_ID_NATIVE = 3;
        public static final int AD_FORMAT_ID_REWARDED = 5;

        private int formatId;
        private String valueMicros = "";
        private String currency;
        private int precisionType = 0;

        /**
         * The value is turned into text once here, for example 1500000 becomes "1500000".
         */
        public AdEarningInfo(int formatId, long valueMicros, String currency, int precisionType) {
            this.formatId = formatId;
            this.valueMicros = String.valueOf(valueMicros);
            this.currency = currency;
            this.precisionType = precisionType;
        }

        public int getFormatId() {
            return formatId;
        }

        public void setFormatId(int formatId) {
            this.formatId = formatId;
        }

        public String getValueMicros() {
            return valueMicros;
        }

        public String getCurrency() {
            return currency;
        }

        public int getPrecisionType() {
            return precisionType;
        }
    }

    static File getAppSpecificExternalFile(String fileName) {
        return new File(ChatApplication.getInstance().getApplicationContext().getExternalCacheDir(), fileName);
    }

    static File getAppSpecificInternalFile(String fileName) {
        return new File(ChatApplication.getInstance().getApplicationContext().getCacheDir(), fileName);
    }

    /**
     * Appends one record for the given ad and triggers an upload when the format is
     * AD_FORMAT_ID_IT.
     */
    public static void addAdInfoInFile(AdsTrackingUtils.AdEarningInfo adEarningInfo) {
        String state = Environment.getExternalStorageState();
        File myFile = null;
        boolean trackOnlyNotif;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            myFile = getAppSpecificExternalFile(TRACKING_AD_FILE_NAME);
        } else {
            myFile = getAppSpecificInternalFile(TRACKING_AD_FILE_NAME);
        }

        try {
            // Does nothing if the file already exists; a failure is only logged, and the append
            // below is still tried.
            myFile.createNewFile();
        } catch (IOException e) {
            Timber.e("addAdInfoInFile(): error while creating the file " + e);
        }

        // Stays false when there is no configuration, so every session is tracked.
        trackOnlyNotif = false;
        if (ChatApplication.getInstance().getManager().getConfiguration() != null) {
            trackOnlyNotif = ChatApplication.getInstance().getManager().getConfiguration().isAdTrackingNotifOnly();
        }
        // Writes the record when tracking is not limited to notifications, or when the app was
        // opened from one.
        if (!trackOnlyNotif || ChatApplication.getInstance().getOpenOrigin().equals(AD_ORIGIN_NOTIF)) {
            int userId = ChatApplication.getInstance().getManager().getUser().getProfileId();
            long sessionId = ChatApplication.getInstance().getManager().getUser().getVolatileId();

            // Produces a record such as "d=<date
            // time>;u=42;s=7;o=notif;n=<name>;f=1;v=1500000;c=USD;p=0|"; Math.max turns a negative
            // id such as -1 into 0.
            String lineToAdd = TRACKING_AD_FILE_DATE + FORMATER.format(Calendar.getInstance().getTime()) +
                    TRACKING_AD_FILE_SEPARATOR + TRACKING_AD_FILE_USER_ID + Math.max(userId, 0) +
                    TRACKING_AD_FILE_SEPARATOR + TRACKING_AD_FILE_SESSION_ID + Math.max(sessionId, 0) +
                    TRACKING_AD_FILE_SEPARATOR + TRACKING_AD_FILE_ORIGIN + ChatApplication.getInstance().getOpenOrigin() +
                    TRACKING_AD_FILE_SEPARATOR + TRACKING_AD_FILE_DEEPLINK_NAME + ChatApplication.getInstance().getOpenNotifName() +
                    TRACKING_AD_FILE_SEPARATOR +
                    TRACKING_AD_FILE_FORMAT + adEarningInfo.getFormatId() +
                    TRACKING_AD_FILE_SEPARATOR +
                    TRACKING_AD_FILE_VALUE + adEarningInfo.getValueMicros() +
                    TRACKING_AD_FILE_SEPARATOR +
                    TRACKING_AD_FILE_CURRENCY + adEarningInfo.getCurrency() +
                    TRACKING_AD_FILE_SEPARATOR +
                    TRACKING_AD_FILE_PRECISION_TYPE + adEarningInfo.getPrecisionType() +
                    TRACKING_ADS_FILE_SEPARATOR;


            try {
                // Append mode keeps the records already in the file.
                FileWriter writer = new FileWriter(myFile, true);
                writer.write(lineToAdd);
                writer.close();
            } catch (IOException e) {
                Timber.e("addAdInfoInFile(): error while writing to the file " + e);
            }
        }

        // If that is IT call pushFile to send it to backend
        if (adEarningInfo.getFormatId() == AdsTrackingUtils.AdEarningInfo.AD_FORMAT_ID_IT) {
            // Runs whether or not the record above was written.
            pushFile();
        }
    }

    /**
     * Hands every stored record to setAdsTracking and empties the store, using a temp copy so that
     * the original can be deleted first.
     */
    public static void pushFile() {
        String state = Environment.getExternalStorageState();
        File myFile = null;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            myFile = getAppSpecificExternalFile(TRACKING_AD_FILE_NAME);
        } else {
            myFile = getAppSpecificInternalFile(TRACKING_AD_FILE_NAME);
        }

        // An absent or empty file means there is nothing to send.
        if (myFile.exists() && myFile.length() > 0) {
            // Duplicate in a temp file
            File myTempFile = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                myTempFile = getAppSpecificExternalFile(TRACKING_AD_TEMP_FILE_NAME);
            } else {
                myTempFile = getAppSpecificInternalFile(TRACKING_AD_TEMP_FILE_NAME);
            }

            try {
                myTempFile.createNewFile();
            } catch (IOException e) {
                Timber.e("pushFile(): error while creation of the original file " + e);
            }

            // Without the temp file there is nowhere to copy to, so the original is left
            // untouched.
            if (myTempFile.exists()) {
                //copy to the tem file
                InputStream inStream = null;
                OutputStream outStream = null;

                try {
                    inStream = new FileInputStream(myFile);
                    outStream = new FileOutputStream(myTempFile);

                    byte[] buffer = new byte[1024];

                    int length;
                    // read returns -1 at end of stream, which stops the loop.
                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }

                    // Delete the original so that new lines can be added
                    myFile.delete();

                } catch (IOException e) {
                    // If copying throws, the delete above is skipped and the original keeps its
                    // records for a later push.
                    Timber.e("pushFile(): error while copying the original file to the temp file " + e);
                } finally {
                    try {
                        if (inStream != null) {
                            inStream.close();
                        }
                        if (outStream != null) {
                            outStream.close();
                        }
                    } catch (IOException e) {
                        Timber.e("pushFile(): error while closing the streams " + e);
                    }
                }

                // Now read the file line by line:
                try {
                    BufferedReader br = new BufferedReader(new FileReader(myTempFile));
                    // Because records end with "|" and not a newline, this first line normally
                    // holds every stored record.
                    String line = br.readLine();
                    while (line != null) {
                        // Do not care the result
                        setAdsTracking(line);
                        line = br.readLine();
                    }
                    br.close();

                    // Now reset the File
                    new FileOutputStream(myTempFile).close();

                } catch (IOException e) {
                    Timber.e("pushFile(): error reading the temp file: " + e);
                }

                // Now delete the temp filr
                myTempFile.delete();
            }
        }
    }

    /**
     * Sends one line on a new thread; the caller does not wait, and separate calls run in no fixed
     * order.
     */
    private static void setAdsTracking(String line) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set the tracking.
                    ChatApplication.getInstance().getManager().setAdTracking(line);

                } catch (Exception e) {
                    // Any failure is only logged; the line is not kept for a retry.
                    Timber.e("error on setAdsTracking(): " + e.getMessage());
                }
            }
        });
        // Returns at once, so pushFile goes on to truncate and delete the temp file while sends
        // may still be running.
        t.start();
    }
}
