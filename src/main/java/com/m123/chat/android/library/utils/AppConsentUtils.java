/*
 * Collects ad consent through Google's User Messaging Platform. Once ads may be requested, it
 * initializes the AppLovin MAX SDK once per consent round and passes a consent flag derived from
 * the IAB TCF strings in the default shared preferences. requestConsentInfoUpdate must run first,
 * because it stores the ConsentInformation that isPrivacyOptionsRequired and needToDisplayAlert
 * read; until then both return false. After the privacy options form closes without error,
 * needToDisplayAlert decides whether the refusal dialog is shown. The activity's intent is handed
 * to IntentForwardingActivity.handleIntent only when AppLovin reports it is initialized, so that
 * step waits for both consent and SDK start-up.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.ads.AdSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.IntentForwardingActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.view.alertDialog.CMPRefusedDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class AppConsentUtils {
    private static final String TAG = "AppConsentUtils";

    /**
     * Holds the last dialog built by displayAlert; it is null until the first call and is replaced
     * on each call.
     */
    CMPRefusedDialog cmpRefusedDialog;
    private ConsentInformation consentInformation;
    /**
     * Guards initializeMobileAdsSdk so that, of the two callers in one consent round, only the
     * first does the work.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    public void requestConsentInfoUpdate(Activity activity) {
        // Clears the guard so each new consent round can initialize ads once more.
        isMobileAdsInitializeCalled.set(false);
        ConsentRequestParameters params =
                new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInformation =
                UserMessagingPlatform.getConsentInformation(
                        ChatApplication.getInstance().getApplicationContext());
        // Runs asynchronously: on success, UMP loads and shows the form only if one is required,
        // then canRequestAds is checked again against the updated status.
        consentInformation.requestConsentInfoUpdate(activity,
                params,
                () ->
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                activity,
                                formError -> {
                                    // A form error is logged but not treated as fatal; the
                                    // canRequestAds check below still runs, so ads start if
                                    // consent already exists.
                                    if (formError != null) {
                                        Timber.tag(TAG)
                                                .e("loadAndShowConsentFormIfRequired() - Error : "
                                                        + formError.getErrorCode()
                                                        + ","
                                                        + formError.getMessage());
                                    }
                                    // Consent has been gathered.
                                    if (consentInformation.canRequestAds()) {
                                        Timber.tag(TAG).d(
                                                " requestConsentInfoUpdate Consent has been gathered "
                                                        + "=> initAds and call handleIntent");
                                        initializeMobileAdsSdk(activity);
                                    } else {
                                        Timber.tag(TAG).d(
                                                " requestConsentInfoUpdate Consent has NOT been "
                                                        + "gathered");
                                    }
                                }), formError -> { Timber.tag(TAG).e(
                                "requestConsentInfoUpdate() - Error :" + formError.getErrorCode() + ","
                                        + " " + formError.getMessage()); });

        // Consent has already been gathered.
        if (consentInformation.canRequestAds()) {
            // Uses the status cached from an earlier session so ads can start without waiting for
            // the update; if the callback above also reaches initialization, the atomic guard
            // turns its call into a no-op.
            initializeMobileAdsSdk(activity);
        }
    }

    // check whether the privacy options entry point is required
    public boolean isPrivacyOptionsRequired() {
        // Returns false when requestConsentInfoUpdate has not run yet, since consentInformation is
        // still null.
        return consentInformation != null && consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * The activity must also be a FragmentActivity, because a successful close may cast it to show
     * the refusal dialog.
     */
    public void showPrivacyOptionsForm(Activity activity) {
        UserMessagingPlatform.showPrivacyOptionsForm(
                activity,
                formError -> {
                    // The refusal dialog is considered only when the form closed without an error.
                    if (formError != null) {
                        Timber.tag(TAG).e("showPrivacyOptionsForm() - Error : "
                                + formError.getErrorCode() + ", "
                                + formError.getMessage());
                    } else if(needToDisplayAlert()){
                        displayAlert((FragmentActivity) activity);
                    }
                });
    }

    /**
     * Builds a new dialog on every call and keeps it in cmpRefusedDialog so callers can reach it
     * through getCmpRefusedDialog.
     */
    public void displayAlert(FragmentActivity activity) {
        cmpRefusedDialog = new CMPRefusedDialog(activity);
        cmpRefusedDialog.setTitle(ChatApplication.getInstance().getString(R.string.alertCMPRefusedTitle));
        cmpRefusedDialog.setText(ChatApplication.getInstance().getString(R.string.alertCMPRefusedText));
        cmpRefusedDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.alertCMPRefusedPositiveButton));
        cmpRefusedDialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.alertCMPRefusedNegatvieButton));
        cmpRefusedDialog.display();
    }

    public CMPRefusedDialog getCmpRefusedDialog() {
        return cmpRefusedDialog;
    }

    /**
     * The activity must be an IntentForwardingActivity, or the cast in the initialization callback
     * throws ClassCastException.
     */
    private void initializeMobileAdsSdk(Activity activity) {
        // getAndSet checks and claims the flag in one atomic step, so two near-simultaneous
        // callers cannot both get past it.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // - AppLovinSdk
        AppLovinSdkSettings settings =
                new AppLovinSdkSettings(ChatApplication.getInstance().getApplicationContext());
        // Enables the SDK's own terms and privacy flow, pointing it at the privacy statement and
        // terms links taken from string resources.
        settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
        settings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(
                Uri.parse(ChatApplication.getInstance().getResources().getString(R.string
                        .privacyStatement_link)));
        settings.getTermsAndPrivacyPolicyFlowSettings().setTermsOfServiceUri(
                Uri.parse(ChatApplication.getInstance().getResources().getString(R.string
                        .cgu_link)));

        AppLovinSdk.getInstance(settings,
                ChatApplication.getInstance().getApplicationContext()).setMediationProvider(
                AppLovinMediationProvider.MAX);

        // Privacy flags are set before initializeSdk so the SDK starts with them; the consent flag
        // comes from the TCF check, not from UMP's canRequestAds.
        AppLovinPrivacySettings.setHasUserConsent(canShowPersonalizedAds(),
                ChatApplication.getInstance().getApplicationContext());
        AppLovinPrivacySettings.setDoNotSell(false, ChatApplication.getInstance()
                .getApplicationContext());

        // - Facebook
        AdSettings.setDataProcessingOptions(new String[]{});

        AppLovinSdk.initializeSdk(ChatApplication.getInstance().getApplicationContext(),
                new AppLovinSdk.SdkInitializationListener() {
                    @Override
                    public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                        // Reads the settings back from the SDK instance instead of reusing the
                        // local settings object built above.
                        AppLovinSdkSettings settings =
                                AppLovinSdk.getInstance(ChatApplication.getInstance()
                                        .getApplicationContext()).getSettings();
                        // Ads are muted once the SDK is ready. The intent forwarding that follows
                        // happens only on this path, so if consent never allows ads it is not
                        // reached from this class.
                        settings.setMuted(true);

                        // forward the activity's intent once the SDK is ready
                        ((IntentForwardingActivity) activity).handleIntent(activity.getIntent());
                    }
                });
    }


    /**
     * Returns true only when privacy options are required, personalized ads are not allowed, and
     * the user is not a VIP holding either listed subscription. Example: a VIP with neither
     * subscription who refused consent gets true, and the same user holding the NA subscription
     * gets false.
     */
    public boolean needToDisplayAlert() {
        Manager manager = ChatApplication.getInstance().getManager();
        boolean isVIP = false;
        boolean isSubscribed = false;
        // Subscriptions are checked only for VIP users; for everyone else isSubscribed stays false
        // and never suppresses the alert.
        if(manager.isVIPUser()) {
            isVIP = true;
            isSubscribed = manager.isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID)) ||
                    manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID));
        }
        // Any exception from these checks is logged and treated as meaning no alert is needed.
        try {
            return isPrivacyOptionsRequired() && (!canShowPersonalizedAds()
                    && !(isVIP && isSubscribed));
        } catch (Exception e) {
            Timber.tag(TAG).e("needToDisplayAlert exception: %s", e.getMessage());

            return false;
        }
    }



    /**
     * evaluate if user gave consent for the required TCF purposes and vendor 755 (Google)
     */
    private boolean canShowPersonalizedAds() {
        // A missing key yields an empty string, which fails every position check below.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ChatApplication.getInstance().getApplicationContext());
        String purposeConsent = preferences.getString("IABTCF_PurposeConsents", "");
        String vendorConsent = preferences.getString("IABTCF_VendorConsents", "");
        String vendorLI = preferences.getString("IABTCF_VendorLegitimateInterests", "");

        Timber.tag(TAG).d("canShowPersonalizedAds: purposeConsent: %s", purposeConsent );
        Timber.tag(TAG).d("canShowPersonalizedAds: vendorConsent: %s", vendorConsent );

        // hasAttribute takes a 1-based position, so vendor 755 is character index 754, and the
        // string must be at least 755 characters long.
        boolean hasGoogleVendorConsent = hasAttribute(vendorConsent, 755);
        Timber.tag(TAG).d("canShowPersonalizedAds: hasGoogleVendorConsent: %s",hasGoogleVendorConsent);

        // Purpose-level consents checked together with the vendor-level consent:
        // -> Storage and access to information stored on a device (Purpose 1)
        // -> Select basic ads (purpose 2)
        // -> Create a personalised ads profile (Purpose 3)
        // -> Select personalised ads (Purpose 4)
        // -> Purposes 7, 9 and 10
        List<Integer> purposes = new ArrayList<>();
        // The order only affects which missing purpose is logged first; every listed purpose must
        // be present.
        purposes.add(1);
        purposes.add(3);
        purposes.add(4);
        purposes.add(2);
        purposes.add(7);
        purposes.add(9);
        purposes.add(10);

       // Example: purposeConsent "1111111111" passes all seven purposes, so the result equals
       // hasGoogleVendorConsent; "1111110111" fails at purpose 7 and returns false.
       return hasConsentFor(purposes, purposeConsent, hasGoogleVendorConsent);
    }

    /**
     * Treats the input as a string of '0'/'1' flags and reports whether the flag at the 1-based
     * index is '1'. A null or too-short string gives false, and the length test runs first, so
     * charAt stays in range for positive indexes.
     */
    private boolean hasAttribute(String input, int index) {
        if(input == null) {
            return false;
        }
        return input.length() >= index && input.charAt(index - 1) == '1';
    }

    /**
     * Requires every listed purpose to be set in purposeConsent and stops at the first missing
     * one; only after all pass does the vendor flag decide the result.
     */
    private boolean hasConsentFor(List<Integer> purposes, String purposeConsent, boolean hasVendorConsent) {
        for(int i =0; i < purposes.size(); i++) {
            if(!hasAttribute(purposeConsent, purposes.get(i))) {
                Timber.tag(TAG).d("hasConsentFor: denied for purpose: " + purposes.get(i));
                return false;
            }
        }
        Timber.tag(TAG).d("hasConsentFor: " + hasVendorConsent);
        return hasVendorConsent;
    }

    private boolean hasConsentOrLegitimateInterestFor(List<Integer> purpose,
            String purposeConsent,
            String purposeLI,
            boolean hasVendorConsent,
            boolean hasVendorLI)
    {
        for(int i =0; i < purpose.size(); i++) {
            boolean hasLI = hasAttribute(purposeLI, purpose.get(i)) && hasVendorLI;
            boolean hasConsent = hasAttribute(purposeConsent, purpose.get(i)) && hasVendorConsent;
            if(!(hasLI || hasConsent)) {
                Timber.tag(TAG).e("hasConsentOrLegitimateInterestFor: denied for purpose %i ", purpose.get(i));
                return false;
            }
        }
        return true;
    }

}
