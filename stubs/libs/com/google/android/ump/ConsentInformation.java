// Stand-in for the User Messaging Platform's ConsentInformation (com.google.android.ump, not
// served by any registry): the consent status update always succeeds, with no form required, and
// ads may be requested once it has. Privacy options are required where the consent rules apply
// (the EEA, the UK and Switzerland); the phone's region stands in for the location the SDK uses.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private static final String REGULATED = "AT BE BG CY CZ DE DK EE ES FI FR GR HR HU IE IT LT LU LV MT NL PL PT RO SE SI SK"
            + " IS LI NO GB CH";

    private volatile boolean updated, regulated;

    ConsentInformation() {
    }

    /** The update finishes on the main looper, after the caller's current message. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener successListener,
            OnConsentInfoUpdateFailureListener failureListener) {
        String region = activity.getResources().getConfiguration().getLocales().get(0).getCountry();
        new Handler(Looper.getMainLooper()).post(() -> {
            regulated = region.length() == 2 && REGULATED.contains(region);
            updated = true;
            successListener.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        return updated;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return !updated ? PrivacyOptionsRequirementStatus.UNKNOWN
                : regulated ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}
