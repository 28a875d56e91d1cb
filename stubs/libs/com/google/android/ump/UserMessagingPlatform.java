// Stand-in for Google's User Messaging Platform (com.google.android.ump, not served by any
// registry): no consent form is required at launch, so it counts as dismissed at once. The privacy
// options form, where required, waits for the user's answer (the phone console's allow or deny),
// keeps it in the IAB TCF preferences as Google's form does, then reports the form dismissed.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

public class UserMessagingPlatform {
    private static ConsentInformation consentInformation;
    private static Activity formActivity;
    private static ConsentForm.OnConsentFormDismissedListener formListener;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new ConsentInformation();
        }
        return consentInformation;
    }

    /** No consent form is required here: the form counts as dismissed at once, without error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    /** Where required, the form is shown until answered; where not, the listener gets an error saying so. */
    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            formActivity = activity;
            formListener = listener;
            return;
        }
        listener.onConsentFormDismissed(
                new FormError(FormError.INVALID_OPERATION, "No privacy options form is required."));
    }

    public static boolean isPrivacyOptionsFormShown() {
        return formListener != null;
    }

    /** The user's answer to the privacy options form: consent to every purpose and vendor, or to none. */
    public static boolean answerPrivacyOptionsForm(boolean consent) {
        ConsentForm.OnConsentFormDismissedListener listener = formListener;
        if (listener == null) {
            return false;
        }
        formListener = null;
        String bit = consent ? "1" : "0";
        PreferenceManager.getDefaultSharedPreferences(formActivity.getApplicationContext()).edit()
                .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", bit.repeat(11))
                .putString("IABTCF_VendorConsents", bit.repeat(1000)).commit();
        listener.onConsentFormDismissed(null);
        return true;
    }
}
