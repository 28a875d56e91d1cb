/*
 * Shows a star-rating prompt every few calls and keeps its state in stored preferences. Each
 * display() call increments a stored counter, and builds the dialog only when the count is a
 * multiple of frequency and the never-show flag is unset. The base dialog's button callbacks then
 * read the rating bar that was found during that build. High ratings open the store page and low
 * ones go to an optional listener; either answer sets the never-show flag, while the negative
 * button only restarts the count.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.safedk.android.utils.Logger;

/**
 * Class call handling google play's rating dialog.
 */
public class RatingDialog extends DefaultDialog {

    private final FirebaseAnalytics firebaseAnalytics;

    private final AppPreferences appPreferences;
    private RatingBar ratingBar;

    /**
     * Ratings below this count as negative: with the default 4, a 3.5 goes to the listener and a
     * 4.0 opens the store.
     */
    private int upperBound = 4;
    /**
     * Number of display() calls between prompts; zero would make the modulo in display() throw
     * ArithmeticException.
     */
    private int frequency = 4;

    private RatingDialog.NegativeRatingListener negativeRatingListener;

    public interface NegativeRatingListener {
        void onNegativeReview(int rating);
    }

    public RatingDialog(@NonNull Context context, FirebaseAnalytics firebaseAnalytics) {
        super(context);
        appPreferences = new AppPreferences(context);
        this.firebaseAnalytics = firebaseAnalytics;
    }

    @Override
    public void display() {
        // The counter is incremented before the flag is checked, so it keeps rising even after the
        // prompt is disabled. With frequency 4, calls 1 to 3 show nothing, call 4 shows the
        // dialog, and call 8 shows it again.
        if (incrementDisplayCount() % frequency == 0 &&
                !appPreferences.getBooleanPrefs("PREFERENCES_RATING_REVIEW_NOT_DISPLAY")) {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.alertdialog_rating, null);
            ratingBar = (RatingBar) dialogView.findViewById(R.id.ratingBar);
            super.build(dialogView);
        }
    }

    private int incrementDisplayCount() {
        int displayCount = appPreferences.getIntPrefs("PREFERENCES_RATING_REVIEW_DISPLAY_COUNT");
        displayCount += 1;
        appPreferences.setIntPrefs("PREFERENCES_RATING_REVIEW_DISPLAY_COUNT", displayCount);
        return displayCount;
    }

    @Override
    public void onPositiveButtonListener() {
        if (ratingBar.getRating() < upperBound) {
            if (negativeRatingListener != null){
                // The cast drops the fractional part, so a 3.5 rating is reported as 3.
                negativeRatingListener.onNegativeReview((int) ratingBar.getRating());
            }
        } else {
            openGooglePlay();
        }

        // Either answer disables future prompts. The rating is then tracked, truncated the same
        // way.
        doNotDisplay();
        AnalyticsUtils.trackRatingEvent(firebaseAnalytics, (int) ratingBar.getRating());
    }

    @Override
    public void onNegativeButtonListener() {
        // Restarting from zero means the next prompt waits for another full frequency of calls,
        // not just the remainder.
        resetDisplayCount();
    }

    @Override
    public void onNeutralButtonListener() {
        // Disables the prompt for good without tracking any rating.
        doNotDisplay();
    }

    /*--------------------------------------------------*/
    /* Google play */
    /*--------------------------------------------------*/

    private void openGooglePlay() {
        final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
        // The store app's URI is tried first; if no activity can handle it, the web page for the
        // same package is opened instead.
        try {
            safedk_Context_startActivity(context,new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            safedk_Context_startActivity(context,new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /*--------------------------------------------------*/
    /* Display counter */
    /*--------------------------------------------------*/

    private void doNotDisplay() {
        appPreferences.setBooleanPrefs("PREFERENCES_RATING_REVIEW_NOT_DISPLAY", true);
    }

    private void resetDisplayCount() {
        appPreferences.setIntPrefs("PREFERENCES_RATING_REVIEW_DISPLAY_COUNT", 0);
    }

    /*--------------------------------------------------*/
    /* Setters */
    /*--------------------------------------------------*/

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }


    public void setNegativeRatingListener(NegativeRatingListener negativeRatingListener) {
        this.negativeRatingListener = negativeRatingListener;
    }

	public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored after the log line instead of being passed to the context.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
