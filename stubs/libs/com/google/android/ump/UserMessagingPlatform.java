// Stand-in for Google's User Messaging Platform (com.google.android.ump, not served by any
// registry) on a device with no consent form to show: the consent form counts as dismissed at once,
// and the privacy options form, where required, as closed with the choices left as they were.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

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

    /** Where not required, there is no privacy options form to show: the listener gets an error saying so. */
    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(null);
            return;
        }
        listener.onConsentFormDismissed(
                new FormError(FormError.INVALID_OPERATION, "No privacy options form is required."));
    }
}
