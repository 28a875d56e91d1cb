/*
 * Turns the signed-in user's profile, subscriptions, app version and search preferences into
 * Firebase Analytics user properties, and logs the app's own events and screen views. The string
 * constants are the shared vocabulary: property keys, their allowed values, event names, event
 * parameter names and screen names. Every user-property write goes through updateUserProperty,
 * which drops a null analytics instance and empty keys or values. updateUserAccountProperties fans
 * out to updateUserAccountProperty once per account key. Each event method builds an optional
 * Bundle and calls logEvent directly, and trackScreenView also fires an in-app messaging trigger
 * named after the screen.
 */
package com.m123.chat.android.library.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;

/**
 * Static-only holder with no fields besides constants, so calls need no ordering or shared state;
 * every method takes the FirebaseAnalytics instance from the caller.
 */
public class AnalyticsUtils {

    /*
     * User properties.
     */
    public static final String FIREBASE_USER_PROPERTY_AGE = "user_age"; // numeric
    /**
     * updateUserAccountProperty writes one of the two gender values below for this key whenever
     * the user is non-null.
     */
    public static final String FIREBASE_USER_PROPERTY_GENDER = "user_gender"; // String value (FIREBASE_USER_VALUE_GENDER_)

    public static final String FIREBASE_USER_VALUE_GENDER_MALE = "male";
    public static final String FIREBASE_USER_VALUE_GENDER_FEMALE = "female";

    /**
     * Country and department are written only when the user's value is non-empty; otherwise no
     * call is made for the key.
     */
    public static final String FIREBASE_USER_PROPERTY_COUNTRY = "user_country"; // String

    public static final String FIREBASE_USER_PROPERTY_DEPARTMENT = "user_department"; // String

    /**
     * Both flags are sent as the strings "true" or "false", because setUserProperty only accepts
     * String values.
     */
    public static final String FIREBASE_USER_PROPERTY_WITH_PHOTO = "user_with_photo"; // boolean
    public static final String FIREBASE_USER_PROPERTY_WITH_COMMENT = "user_with_comment"; // boolean

    /**
     * The value names the user's own gender first and the sought gender second; for example, a
     * male user seeking both genders gives "male_both".
     */
    public static final String FIREBASE_USER_PROPERTY_DATING_GENDER = "user_dating_gender"; // String value (FIREBASE_USER_VALUE_DATING_GENDER_)

    public static final String FIREBASE_USER_VALUE_DATING_GENDER_MALE_MALE = "male_male";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_MALE_FEMALE = "male_female";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_MALE_BOTH = "male_both";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_MALE = "female_male";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_FEMALE = "female_female";
    public static final String FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_BOTH = "female_both";

    /**
     * Values with a "chat_" part, and "all", come from the combined service type; "fun", "serious"
     * and "serious_fun" come from the dating service type.
     */
    public static final String FIREBASE_USER_PROPERTY_DATING_TYPE = "user_dating_type"; // String value (FIREBASE_USER_VALUE_DATING_TYPE_)

    public static final String FIREBASE_USER_VALUE_DATING_TYPE_CHAT = "chat";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_FUN = "fun";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_SERIOUS = "serious";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_SERIOUS_FUN = "serious_fun";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_ALL = "all";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_CHAT_FUN = "chat_fun";
    public static final String FIREBASE_USER_VALUE_DATING_TYPE_CHAT_SERIOUS = "chat_serious";

    /**
     * Several non-premium subscriptions are joined with single spaces into one value, for example
     * "directcall topmessage nopub"; premium is always reported alone.
     */
    public static final String FIREBASE_USER_PROPERTY_ADVANTAGES_SUBSCRIPTION = "user_advantages_sub"; // String (could be multiple valid subscription values)
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_DIRECTCALL = "directcall";
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_TOPMESSAGE = "topmessage";
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_NOPUB = "nopub";
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_PREMIUM = "premium";
    /**
     * The two CMP DataWall variants replace the plain nopub and premium values when
     * updateUserSubscriptionsProperties is called with fromCMPDataWall set to true.
     */
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_NOPUB_FROM_CMP_DATAWALL = "nopub_from_CMPDataWall";
    public static final String FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_PREMIUM_FROM_CMP_DATAWALL = "premium_from_CMPDataWall";

    /**
     * Package-private, unlike the other keys; written by updateUserAppVersionProperties from
     * PackageInfo.versionName.
     */
    static final String FIREBASE_USER_PROPERTY_APP_VERSION = "user_app_version"; // String value (PackageInfo.versionName)

    /*
     * FirebaseAnalytics.EVENT_SIGN_UP.
     * FirebaseAnalytics.EVENT_LOGIN.
     * FirebaseAnalytics.EVENT_SEARCH.
     */
    public static final String FIREBASE_EVENT_SIGN_UP_METHOD_BY_MAIL = "email";
    /**
     * Passed by callers to trackSignupEvent, which sends the value as
     * FirebaseAnalytics.Param.METHOD.
     */
    public static final String FIREBASE_EVENT_SIGN_UP_METHOD_BY_FACEBOOK = "facebook";
    public static final String FIREBASE_EVENT_SIGN_UP_METHOD_BY_GOOGLE = "google";

    /**
     * Recommended
     *
     * @see #FIREBASE_EVENT_SIGN_UP_METHOD_BY_MAIL
     * @see #FIREBASE_EVENT_SIGN_UP_METHOD_BY_FACEBOOK
     * @see #FIREBASE_EVENT_SIGN_UP_METHOD_BY_GOOGLE
     */
    public static final String FIREBASE_EVENT_LOGIN_METHOD_BY_LOGIN_SCREEN = "screen_login";
    /**
     * Passed to trackLoginEvent as the METHOD parameter; the facebook and google values use the
     * same strings as the sign-up methods.
     */
    public static final String FIREBASE_EVENT_LOGIN_METHOD_BY_AUTO_LOGIN = "auto_login";
    public static final String FIREBASE_EVENT_LOGIN_METHOD_BY_FREE_ACCESS = "free_access";
    public static final String FIREBASE_EVENT_LOGIN_METHOD_BY_FACEBOOK_CONNECTION = "facebook";
    public static final String FIREBASE_EVENT_LOGIN_METHOD_BY_GOOGLE_CONNECTION = "google";

    public static final String FIREBASE_EVENT_FREE_ACCESS = "free_access";// @see FIREBASE_EVENT_LOGIN_METHOD_BY_FREE_ACCESS

    /**
     * FirebaseAnalytics.EVENT_SEARCH.
     * {@link #FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER}
     * {@link #FIREBASE_EVENT_SEARCH_PARAM_BY_NEARBY}
     * {@link #FIREBASE_EVENT_SEARCH_PARAM_BY_COUNTRY_AND_DEPARTMENT}
     * {@link #FIREBASE_EVENT_SEARCH_PARAM_BY_COUNTRY}
     * {@link #FIREBASE_EVENT_SEARCH_PARAM_BY_DEPARTMENTS}
     * {@link #FIREBASE_EVENT_SEARCH_PARAM_BY_AGE_MIN}
     * {@link #FIREBASE_EVENT_SEARCH_PARAM_BY_AGE_MAX}
     * {@link #FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_TYPE}
     * {@link #FIREBASE_EVENT_SEARCH_PARAM_BY_PHOTO}
     * {@link #FIREBASE_EVENT_SEARCH_PARAM_BY_ALBUM}
     */
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER = "search_criterion_gender"; // String value (FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_)

    /**
     * The search event's gender parameter takes one of these four values; "undefined" covers any
     * stored sex value that matches none of the three sex constants.
     */
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_MALE = "male";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_FEMALE = "female";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_BOTH = "both";
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_UNDEFINED = "undefined";

    /**
     * Both booleans are copied straight from the stored search preferences in
     * trackSearchCriteriaEvent.
     */
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_NEARBY = "search_criterion_nearby"; // boolean

    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_COUNTRY_AND_DEPARTMENT = "search_criterion_country_department"; // boolean
    /**
     * Country and departments are copied as the raw stored preference strings, with no check for
     * empty values.
     */
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_COUNTRY = "search_criterion_country"; // String
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DEPARTMENTS = "search_criterion_departments"; // String

    /**
     * Ages are sent as int parameters read from int preferences, with no check that min is at most
     * max.
     */
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_AGE_MIN = "search_criterion_age_min"; // numeric
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_AGE_MAX = "search_criterion_age_max"; // numeric

    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_TYPE = "search_criterion_dating_type"; // String value (FIREBASE_USER_VALUE_DATING_TYPE_)

    /**
     * Aliases of the user dating-type values, so the search event and the user property use the
     * same strings for the same choice.
     */
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT = FIREBASE_USER_VALUE_DATING_TYPE_CHAT;
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_FUN = FIREBASE_USER_VALUE_DATING_TYPE_FUN;
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_SERIOUS = FIREBASE_USER_VALUE_DATING_TYPE_SERIOUS;
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_SERIOUS_FUN = FIREBASE_USER_VALUE_DATING_TYPE_SERIOUS_FUN;
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_ALL = FIREBASE_USER_VALUE_DATING_TYPE_ALL;

    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT_FUN = FIREBASE_USER_VALUE_DATING_TYPE_CHAT_FUN;
    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT_SERIOUS = FIREBASE_USER_VALUE_DATING_TYPE_CHAT_SERIOUS;

    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_PHOTO = "search_criterion_photo"; // boolean

    public static final String FIREBASE_EVENT_SEARCH_PARAM_BY_ALBUM = "search_criterion_album"; // boolean

    /**
     * Custom event tracking on rating submit.
     */
    public static final String FIREBASE_EVENT_RATING_REVIEW = "rating";
    /**
     * The rating is sent unchanged as an int; this code applies no range check.
     */
    public static final String FIREBASE_EVENT_RATING_REVIEW_PARAM_VALUE = "rating_value"; // numeric

    /**
     * Custom event tracking on app foreground or background.
     */
    public static final String FIREBASE_EVENT_APP_BACKGROUND = "background";
    /**
     * The lifecycle events carry no parameters; only the event name tells foreground from
     * background.
     */
    public static final String FIREBASE_EVENT_APP_FOREGROUND = "foreground";

    /**
     * Custom event tracking on advantages incentive messages.
     */
    public static final String FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_DIRECTCALL = "adv_incentive_chat_msg_dc";
    /**
     * At most one of these incentive events is logged per trackAdvantagesIncentive call, chosen in
     * the order they are declared here.
     */
    public static final String FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_TOPMESSAGE_FEATURE_PRIORITY = "adv_incentive_chat_msg_tm_priority";
    public static final String FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_TOPMESSAGE_FEATURE_READ = "adv_incentive_chat_msg_tm_read";
    public static final String FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_NOPUB = "adv_incentive_chat_msg_np";
    public static final String FIREBASE_EVENT_PROFILE_CALL_BUTTON = "profile_call_button";

    /**
     * Custom event tracking on chat profile swipes.
     */
    public static final String FIREBASE_EVENT_CHAT_PROFILE = "chat_profile";
    /**
     * Sent as an int parameter of the chat_profile event by trackChatProfileEvent.
     */
    public static final String FIREBASE_EVENT_CHAT_PROFILE_PARAM_SWIPE_COUNT = "chat_profile_swipe_count"; // numeric

    /**
     * trackUsersEvent logs only these two event names; any other name passed to it is dropped.
     */
    public static final String FIREBASE_EVENT_USERS_CLICK = "users_click";
    public static final String FIREBASE_EVENT_SEARCHED_USERS_CLICK = "searched_users_click";
    /**
     * Carries the caller's nbItem count for either users click event.
     */
    public static final String FIREBASE_EVENT_USERS_PARAM_ITEM_MAX = "item_max"; // numeric

    /*
     * Custom event tracking on voice message sending.
     */
    public static final String FIREBASE_EVENT_VOICE_MESSAGE_SENT = "voice_msg_sent";

    /*
     * Custom event tracking on voice message listening.
     */
    public static final String FIREBASE_EVENT_VOICE_MESSAGE_LISTENED = "voice_msg_listened";

    /**
     * Custom event tracking on messages filtering form opening.
     */
    public static final String FIREBASE_EVENT_MESSAGES_FILTERING_FORM = "messages_filtering_form";

    /**
     * Custom event tracking on forbidden access.
     */
    public static final String FIREBASE_EVENT_FORBIDDEN_ACCESS_VPN = "forbidden_access_vpn";
    /**
     * trackForbiddenAccessEvent logs at most one of these three per call: VPN first, then ad
     * blocker, then legacy Android version.
     */
    public static final String FIREBASE_EVENT_FORBIDDEN_ACCESS_AD_BLOCKER = "forbidden_access_ad_blocker";
    public static final String FIREBASE_EVENT_FORBIDDEN_ACCESS_LEGACY_ANDROID_VERSION = "forbidden_access_legacy_android_version";

    /**
     * Screen names for screen view tracking.
     */
    public static final String FIREBASE_SCREEN_NAME_NEW_MSGS = "New Messages";
    public static final String FIREBASE_SCREEN_NAME_USERS = "Users";
    public static final String FIREBASE_SCREEN_NAME_SEARCH = "Search";
    public static final String FIREBASE_SCREEN_NAME_SEARCHED_USERS = "SearchedUsers";
    public static final String FIREBASE_SCREEN_NAME_MESSAGES_FILTERING = "Messages filtering";
    public static final String FIREBASE_SCREEN_NAME_PROFILE = "Profile";
    public static final String FIREBASE_SCREEN_NAME_SETTINGS = "Settings";
    public static final String FIREBASE_SCREEN_NAME_SETTINGS_PROFILE = "Profile Settings";
    public static final String FIREBASE_SCREEN_NAME_MAP = "Map";
    public static final String FIREBASE_SCREEN_NAME_VOICE_RECORD = "Voice Record";
    public static final String FIREBASE_SCREEN_NAME_INTENT_FORWARDING = "IntentForwarding";
    public static final String FIREBASE_SCREEN_NAME_CHAT = "Chat";
    public static final String FIREBASE_SCREEN_NAME_LOGIN = "Log in";
    public static final String FIREBASE_SCREEN_NAME_CREATE_ACCOUNT = "Create Account";
    public static final String FIREBASE_SCREEN_NAME_CREATE_ACCOUNT_FB = "Create Account (FB)";
    public static final String FIREBASE_SCREEN_NAME_CREATE_ACCOUNT_GOOGLE = "Create Account (G)";
    public static final String FIREBASE_SCREEN_NAME_DIALOGS = "Conversations";
    public static final String FIREBASE_SCREEN_NAME_CONTACTS = "Contacts";
    public static final String FIREBASE_SCREEN_NAME_FREE_ACCESS = "Free access";
    public static final String FIREBASE_SCREEN_NAME_ABOUT = "About";
    public static final String FIREBASE_SCREEN_NAME_ADVANTAGES = "Advantages";
    public static final String FIREBASE_SCREEN_NAME_GIFT = "Gift";
    public static final String FIREBASE_SCREEN_NAME_LOVE_COMPATIBILITY = "Love compatibility";

    /**
     * Updates all the account user properties of the current user.
     */
    public static void updateUserAccountProperties(FirebaseAnalytics firebaseAnalytics, Manager manager) {
        // With no current user nothing is written, and Firebase keeps any user properties set
        // earlier.
        User u = manager.getUser();

        // Every property key except the subscription and app-version keys is refreshed here; each
        // call computes its value on its own and skips the write if no value results.
        if (u != null) {
            // Age
            updateUserAccountProperty(firebaseAnalytics, u, FIREBASE_USER_PROPERTY_AGE);
            // Gender
            updateUserAccountProperty(firebaseAnalytics, u, FIREBASE_USER_PROPERTY_GENDER);
            // Country
            updateUserAccountProperty(firebaseAnalytics, u, FIREBASE_USER_PROPERTY_COUNTRY);
            // Department
            updateUserAccountProperty(firebaseAnalytics, u, FIREBASE_USER_PROPERTY_DEPARTMENT);
            // Photo
            updateUserAccountProperty(firebaseAnalytics, u, FIREBASE_USER_PROPERTY_WITH_PHOTO);
            // Comment
            updateUserAccountProperty(firebaseAnalytics, u, FIREBASE_USER_PROPERTY_WITH_COMMENT);
            // Dating Gender
            updateUserAccountProperty(firebaseAnalytics, u, FIREBASE_USER_PROPERTY_DATING_GENDER);
            // Dating type
            updateUserAccountProperty(firebaseAnalytics, u, FIREBASE_USER_PROPERTY_DATING_TYPE);
        }
    }

    /**
     * Computes one property value from the user for the given key and writes it through
     * updateUserProperty. A null analytics instance, a null user, an empty key or a key outside
     * the switch leaves userValue null, so nothing is written. Any exception thrown by the user's
     * getters is swallowed and the property is simply not updated.
     */
    public static void updateUserAccountProperty(FirebaseAnalytics firebaseAnalytics, User u, String key) {
        try {
            String userValue = null;

            if (firebaseAnalytics != null && u != null && !TextUtils.isEmpty(key)) {
                switch (key) {
                    case FIREBASE_USER_PROPERTY_AGE:
                        // An age of zero or below is skipped rather than sent, so the property is
                        // not overwritten with a meaningless age.
                        if (u.getAge() > 0) {
                            userValue = Integer.toString(u.getAge());
                        }
                        break;
                    case FIREBASE_USER_PROPERTY_GENDER:
                        // sex 0 is male
                        userValue = u.getSex() == Constants.USER_SEX_MAN ? FIREBASE_USER_VALUE_GENDER_MALE : FIREBASE_USER_VALUE_GENDER_FEMALE;
                        break;
                    case FIREBASE_USER_PROPERTY_COUNTRY:
                        if (!TextUtils.isEmpty(u.getCountry())) {
                            userValue = u.getCountry();
                        }
                        break;
                    case FIREBASE_USER_PROPERTY_DEPARTMENT:
                        if (!TextUtils.isEmpty(u.getDepartment())) {
                            userValue = u.getDepartment();
                        }
                        break;
                    case FIREBASE_USER_PROPERTY_WITH_PHOTO:
                        // A photo counts as present whenever getContent() is non-null, whatever
                        // the content holds.
                        userValue = (u.getContent() != null ? Boolean.TRUE : Boolean.FALSE).toString();
                        break;
                    case FIREBASE_USER_PROPERTY_WITH_COMMENT:
                        // A null or empty comment gives "false"; any non-empty text, even
                        // whitespace, gives "true".
                        userValue = (!TextUtils.isEmpty(u.getComment()) ? Boolean.TRUE : Boolean.FALSE).toString();
                        break;
                    case FIREBASE_USER_PROPERTY_DATING_GENDER:
                        DatingInformations datingInformations = u.getDatingInformations();
                        // The null check comes first because switching on a null value throws
                        // NullPointerException; with no sought sex, no dating-gender property is
                        // written.
                        if (datingInformations != null && datingInformations.getSex() != null) {
                            // The outer switch picks the sought gender and the inner test picks
                            // the user's own gender, giving six combinations; a sought value
                            // matching none of the three cases leaves userValue null.
                            switch (datingInformations.getSex()) {
                                case Constants.DATING_INFORMATIONS_SEX_MAN: // looking for male
                                    if (u.getSex() == Constants.USER_SEX_MAN) {
                                        userValue = FIREBASE_USER_VALUE_DATING_GENDER_MALE_MALE;
                                    } else {
                                        userValue = FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_MALE;
                                    }
                                    break;
                                case Constants.DATING_INFORMATIONS_SEX_WOMAN: // looking for female
                                    if (u.getSex() == Constants.USER_SEX_MAN) {
                                        userValue = FIREBASE_USER_VALUE_DATING_GENDER_MALE_FEMALE;
                                    } else {
                                        userValue = FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_FEMALE;
                                    }
                                    break;
                                case Constants.DATING_INFORMATIONS_SEX_MAN_WOMAN: // looking for both
                                    if (u.getSex() == Constants.USER_SEX_MAN) {
                                        userValue = FIREBASE_USER_VALUE_DATING_GENDER_MALE_BOTH;
                                    } else {
                                        userValue = FIREBASE_USER_VALUE_DATING_GENDER_FEMALE_BOTH;
                                    }
                                    break;
                            }
                        }
                        break;
                    case FIREBASE_USER_PROPERTY_DATING_TYPE:
                        // A service type matching none of the three cases writes no dating-type
                        // property.
                        switch (u.getServiceType()) {
                            case Constants.SERVICE_TYPE_CHAT:
                                userValue = FIREBASE_USER_VALUE_DATING_TYPE_CHAT;
                                break;
                            case Constants.SERVICE_TYPE_DATING:
                                // Relationship is in {@link DatingInformations#getType()}
                                DatingInformations datingInformationsService2 = u.getDatingInformations();
                                if (datingInformationsService2 != null) {
                                    // Under the dating-only service, DATING_INFORMATIONS_TYPE_ALL
                                    // is reported as "serious_fun", not "all".
                                    switch (datingInformationsService2.getType()) {
                                        case Constants.DATING_INFORMATIONS_TYPE_FUN:
                                            userValue = FIREBASE_USER_VALUE_DATING_TYPE_FUN;
                                            break;
                                        case Constants.DATING_INFORMATIONS_TYPE_SERIOUS:
                                            userValue = FIREBASE_USER_VALUE_DATING_TYPE_SERIOUS;
                                            break;
                                        case Constants.DATING_INFORMATIONS_TYPE_ALL:
                                            userValue = FIREBASE_USER_VALUE_DATING_TYPE_SERIOUS_FUN;
                                            break;
                                    }
                                }
                                break;
                            case Constants.SERVICE_TYPE_ALL:
                                // Relationship is in {@link DatingInformations#getType()}
                                DatingInformations datingInformationsService3 = u.getDatingInformations();
                                if (datingInformationsService3 != null) {
                                    // Under the combined service, each relationship type gets a
                                    // "chat_" prefix, and ALL becomes "all"; for example,
                                    // TYPE_SERIOUS gives "chat_serious".
                                    switch (datingInformationsService3.getType()) {
                                        case Constants.DATING_INFORMATIONS_TYPE_FUN:
                                            userValue = FIREBASE_USER_VALUE_DATING_TYPE_CHAT_FUN;
                                            break;
                                        case Constants.DATING_INFORMATIONS_TYPE_SERIOUS:
                                            userValue = FIREBASE_USER_VALUE_DATING_TYPE_CHAT_SERIOUS;
                                            break;
                                        case Constants.DATING_INFORMATIONS_TYPE_ALL:
                                            userValue = FIREBASE_USER_VALUE_DATING_TYPE_ALL;
                                            break;
                                    }
                                }
                                break;
                        }
                        break;
                }
            }

            // Only a computed, non-empty value is sent; every path that leaves userValue null ends
            // here without a write.
            if (!TextUtils.isEmpty(userValue)) {
                AnalyticsUtils.updateUserProperty(firebaseAnalytics, key, userValue);
            }
        } catch (Exception e) {
            // over secure
        }
    }

    /**
     * User property: FIREBASE_USER_PROPERTY_ADVANTAGES_SUBSCRIPTION.
     *
     * N.B. Incentive message type is in the Custom Event {@link #trackAdvantagesIncentive(FirebaseAnalytics, boolean, boolean, boolean, boolean, boolean)}
     *
     * @see #updateUserSubscriptionsProperties(FirebaseAnalytics, Manager, boolean)
     */
    public static void updateUserSubscriptionsProperties(FirebaseAnalytics firebaseAnalytics, Manager manager) {
        // Convenience overload that reports the plain nopub and premium values, never the CMP
        // DataWall variants.
        updateUserSubscriptionsProperties(firebaseAnalytics, manager, false);
    }

    /**
     * Builds the space-separated subscription value from the product IDs held in string resources
     * and writes it once. Premium excludes all others; otherwise directcall, topmessage and nopub
     * are appended in that fixed order.
     */
    public static void updateUserSubscriptionsProperties(FirebaseAnalytics firebaseAnalytics, Manager manager, boolean fromCMPDataWall) {
        String userValues = null;

        // The premium check comes first and skips every other subscription check, so a premium
        // user is reported as premium even if they hold other subscriptions too.
        if (manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))) {
            // PP, premium
            userValues = fromCMPDataWall ? FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_PREMIUM_FROM_CMP_DATAWALL : FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_PREMIUM;
        } else {
            // The product IDs are read from resources through ChatApplication.getInstance(), so
            // the application instance must exist before this method runs.
            if (manager.isSubscribed(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID))) {
                // VOICE, directcall
                userValues = FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_DIRECTCALL;
            }
            if (manager.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID))) {
                // TM, topmessage
                if (TextUtils.isEmpty(userValues)) {
                    userValues = FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_TOPMESSAGE;
                } else {
                    // A space separator is added only when a value is already present; for
                    // example, voice plus topmessage gives "directcall topmessage".
                    userValues += " " + FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_TOPMESSAGE;
                }
            }
            if (manager.isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID))) {
                // NA, nopub
                String naUserValues = fromCMPDataWall ? FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_NOPUB_FROM_CMP_DATAWALL : FIREBASE_USER_VALUE_ADVANTAGES_SUBSCRIPTION_NOPUB;
                if (TextUtils.isEmpty(userValues)) {
                    // The nopub value is chosen by fromCMPDataWall before being joined; for
                    // example, voice plus NA from the data wall gives "directcall
                    // nopub_from_CMPDataWall".
                    userValues = naUserValues;
                } else {
                    userValues += " " + naUserValues;
                }
            }
        }

        // With no subscription, no write is made, so a value set earlier in Firebase is not
        // cleared.
        if (!TextUtils.isEmpty(userValues)) {
            AnalyticsUtils.updateUserProperty(firebaseAnalytics, FIREBASE_USER_PROPERTY_ADVANTAGES_SUBSCRIPTION, userValues);
        }
    }

    /**
     * User property: FIREBASE_USER_PROPERTY_APP_VERSION.
     */
    public static void updateUserAppVersionProperties(FirebaseAnalytics firebaseAnalytics, String packageName) {
        PackageInfo pInfo = null;
        try {
            // Flags 0 asks the PackageManager for basic package info only; an unknown package name
            // throws NameNotFoundException, which leaves pInfo null.
            pInfo = ChatApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // over secure
        }

        if (pInfo != null) {
            // A null versionName is dropped by the empty-value check in updateUserProperty.
            updateUserProperty(firebaseAnalytics, FIREBASE_USER_PROPERTY_APP_VERSION, pInfo.versionName);
        }
    }

    /**
     * Generic User property update.
     */
    public static void updateUserProperty(FirebaseAnalytics firebaseAnalytics, String key, String value) {
        // Single gate for every user-property write: a null instance or an empty key or value
        // makes the call a no-op.
        if (firebaseAnalytics != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            firebaseAnalytics.setUserProperty(key, value);
        }
    }

    /**
     * Unlike the property setters, the event methods do not check firebaseAnalytics for null, so
     * callers must pass a non-null instance.
     */
    public static void trackSignupEvent(FirebaseAnalytics firebaseAnalytics, String method) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, method);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    public static void trackLoginEvent(FirebaseAnalytics firebaseAnalytics, String method) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, method);
        // Uses the standard LOGIN event with the method string chosen by the caller, such as
        // auto_login or free_access.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    /**
     * Search event with the current search criteria.
     */
    public static void trackSearchCriteriaEvent(FirebaseAnalytics firebaseAnalytics, AppPreferences pref) {
        // Builds one standard SEARCH event from the saved search preferences, using the custom
        // parameter names above; the preference keys must match those written by the search form.
        Bundle criteria = new Bundle();

        // gender
        int sex = Integer.parseInt(pref.getStringPrefs("PREFERENCES_CRITERIA_SEX"));
        String sexCriterion = "";
        // The sex preference is stored as a string and parsed as an int; a missing or non-numeric
        // value makes Integer.parseInt throw, and nothing catches it here.
        switch (sex) {
            case Constants.USER_SEX_BOTH:
                sexCriterion = FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_BOTH;
                break;
            case Constants.USER_SEX_MAN:
                sexCriterion = FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_MALE;
                break;
            case Constants.USER_SEX_WOMAN:
                sexCriterion = FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_FEMALE;
                break;
            default:
                sexCriterion = FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER_VALUE_UNDEFINED;
                break;
        }
        // The gender parameter is always present, since every branch, including default, assigns a
        // value.
        criteria.putString(FIREBASE_EVENT_SEARCH_PARAM_BY_GENDER, sexCriterion);
        // 'user distance' (nearby or not)
        criteria.putBoolean(FIREBASE_EVENT_SEARCH_PARAM_BY_NEARBY, pref.getBooleanPrefs("PREFERENCES_CRITERIA_BYDISTANCE"));
        // 'country & department'
        criteria.putBoolean(FIREBASE_EVENT_SEARCH_PARAM_BY_COUNTRY_AND_DEPARTMENT, pref.getBooleanPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT"));
        // 'country'
        criteria.putString(FIREBASE_EVENT_SEARCH_PARAM_BY_COUNTRY, pref.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3"));
        // 'departments'
        criteria.putString(FIREBASE_EVENT_SEARCH_PARAM_BY_DEPARTMENTS, pref.getStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER"));
        // age min & max
        criteria.putInt(FIREBASE_EVENT_SEARCH_PARAM_BY_AGE_MIN, pref.getIntPrefs("PREFERENCES_CRITERIA_MINAGE"));
        // Min and max ages are sent as they are stored, in separate int parameters.
        criteria.putInt(FIREBASE_EVENT_SEARCH_PARAM_BY_AGE_MAX, pref.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE"));
        // dating type
        String datingType = null;
        // Same mapping as the user dating-type property, but read from preferences; for example,
        // service type ALL with criteria type FUN gives "chat_fun".
        switch (pref.getIntPrefs("PREFERENCES_SERVICE_TYPE")) {
            case Constants.SERVICE_TYPE_CHAT:
                datingType = FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT;
                break;
            case Constants.SERVICE_TYPE_DATING:
                switch (pref.getIntPrefs("PREFERENCES_CRITERIA_TYPE")) {
                    case Constants.DATING_INFORMATIONS_TYPE_FUN:
                        datingType = FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_FUN;
                        break;
                    case Constants.DATING_INFORMATIONS_TYPE_SERIOUS:
                        datingType = FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_SERIOUS;
                        break;
                    case Constants.DATING_INFORMATIONS_TYPE_ALL:
                        datingType = FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_SERIOUS_FUN;
                        break;
                }
                break;
            case Constants.SERVICE_TYPE_ALL:
                switch (pref.getIntPrefs("PREFERENCES_CRITERIA_TYPE")) {
                    case Constants.DATING_INFORMATIONS_TYPE_FUN:
                        datingType = FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT_FUN;
                        break;
                    case Constants.DATING_INFORMATIONS_TYPE_SERIOUS:
                        datingType = FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_CHAT_SERIOUS;
                        break;
                    case Constants.DATING_INFORMATIONS_TYPE_ALL:
                        datingType = FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_VALUE_ALL;
                        break;
                }
                break;
        }
        // If the service type or criteria type matches no case, the dating-type parameter is left
        // out of the event instead of being sent empty.
        if (!TextUtils.isEmpty(datingType)) {
            criteria.putString(FIREBASE_EVENT_SEARCH_PARAM_BY_DATING_TYPE, datingType);
        }
        // profile picture
        criteria.putBoolean(FIREBASE_EVENT_SEARCH_PARAM_BY_PHOTO, pref.getBooleanPrefs("PREFERENCES_CRITERIA_PROFIL_PICTURE"));
        // album
        criteria.putBoolean(FIREBASE_EVENT_SEARCH_PARAM_BY_ALBUM, pref.getBooleanPrefs("PREFERENCES_CRITERIA_NLY_WITH_ALBUMS"));

        // The event is sent with every criterion gathered above; the photo and album flags are
        // always included.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, criteria);
    }

    /**
     * Custom event tracking on rating submit.
     */
    public static void trackRatingEvent(FirebaseAnalytics firebaseAnalytics, int rating) {
        Bundle bundle = new Bundle();
        // The rating goes out as the only parameter of the custom rating event.
        bundle.putInt(FIREBASE_EVENT_RATING_REVIEW_PARAM_VALUE, rating);
        firebaseAnalytics.logEvent(FIREBASE_EVENT_RATING_REVIEW, bundle);
    }

    /**
     * Custom event tracking on app foreground or background.
     */
    public static void trackLifecycleEvent(FirebaseAnalytics firebaseAnalytics, boolean foreground) {
        // A null Bundle logs the event with no parameters.
        firebaseAnalytics.logEvent(foreground ? FIREBASE_EVENT_APP_FOREGROUND : FIREBASE_EVENT_APP_BACKGROUND, null);
    }

    /**
     * Custom event tracking for advantages incentive messages.
     */
    public static void trackAdvantagesIncentive(FirebaseAnalytics firebaseAnalytics, boolean needDirectCall, boolean needTopMessagePriority, boolean needTopMessageRead, boolean needNoPub, boolean fromProfile) {
        // Picks one event by priority; for example, needTopMessageRead and needNoPub both true
        // logs only the topmessage read event. fromProfile counts only when every incentive flag
        // is false.
        String eventName = null;
        if (needDirectCall) {
            eventName = FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_DIRECTCALL;
        } else if (needTopMessagePriority) {
            eventName = FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_TOPMESSAGE_FEATURE_PRIORITY;
        } else if (needTopMessageRead) {
            eventName = FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_TOPMESSAGE_FEATURE_READ;
        } else if (needNoPub) {
            eventName = FIREBASE_EVENT_ADVANTAGES_INCENTIVE_CHAT_MESSAGE_NOPUB;
        } else if (fromProfile) {
            eventName = FIREBASE_EVENT_PROFILE_CALL_BUTTON;
        }

        // With every flag false, no event is logged.
        if (eventName != null) {
            firebaseAnalytics.logEvent(eventName, null);
        }
    }

    /**
     * Custom event tracking on chat profile swipes.
     */
    public static void trackChatProfileEvent(FirebaseAnalytics firebaseAnalytics, int swipeCount) {
        Bundle bundle = new Bundle();
        // The swipe count is sent unchanged as an int.
        bundle.putInt(FIREBASE_EVENT_CHAT_PROFILE_PARAM_SWIPE_COUNT, swipeCount);
        firebaseAnalytics.logEvent(FIREBASE_EVENT_CHAT_PROFILE, bundle);
    }

    public static void trackUsersEvent(FirebaseAnalytics firebaseAnalytics, String eventName, int nbItem) {
        // TextUtils.equals accepts a null eventName and returns false, so a null name logs
        // nothing.
        if (TextUtils.equals(eventName, FIREBASE_EVENT_USERS_CLICK) || TextUtils.equals(eventName, FIREBASE_EVENT_SEARCHED_USERS_CLICK)) {
            Bundle bundle = new Bundle();
            bundle.putInt(FIREBASE_EVENT_USERS_PARAM_ITEM_MAX, nbItem);
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    /**
     * Screen view event tracking with a custom screen name.
     */
    public static void trackScreenView(FirebaseAnalytics firebaseAnalytics, String name, String classSimpleName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, classSimpleName);
        // The screen_view event is logged first, then an in-app messaging trigger named exactly
        // after the screen, so campaigns bound to that screen name can show.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // trigger the in-app messages bound to this screen name
        FirebaseInAppMessaging.getInstance().triggerEvent(name);
    }

    /**
     * Voice message sending custom event tracking.
     */
    public static void trackVoiceMessageSentEvent(FirebaseAnalytics firebaseAnalytics) {
        // Parameterless custom event; nothing about the message is attached.
        firebaseAnalytics.logEvent(FIREBASE_EVENT_VOICE_MESSAGE_SENT, null);
    }

    /**
     * Voice message listening custom event tracking.
     */
    public static void trackVoiceMessageListenedEvent(FirebaseAnalytics firebaseAnalytics) {
        // Parameterless custom event, logged each time it is called.
        firebaseAnalytics.logEvent(FIREBASE_EVENT_VOICE_MESSAGE_LISTENED, null);
    }

    /**
     * Messages filtering form opening custom event tracking.
     */
    public static void trackMessagesFilteringFormListenedEvent(FirebaseAnalytics firebaseAnalytics) {
        // Logs the messages filtering form event with no parameters.
        firebaseAnalytics.logEvent(FIREBASE_EVENT_MESSAGES_FILTERING_FORM, null);
    }

    /**
     * Forbidden access event tracking.
     */
    public static void trackForbiddenAccessEvent(FirebaseAnalytics firebaseAnalytics, boolean vpnDetected, boolean adBlockerDetected, boolean tooOldAndroidVersion) {
        // Holds the single event name chosen by the priority chain below, or stays null when no
        // condition is set.
        String forbiddenAccessType = null;

        // Priority:
        // => VPN
        // => AdBlocker
        // => AndroidVersion
        if (vpnDetected) {
            forbiddenAccessType = FIREBASE_EVENT_FORBIDDEN_ACCESS_VPN;
        } else if (adBlockerDetected) {
            forbiddenAccessType = FIREBASE_EVENT_FORBIDDEN_ACCESS_AD_BLOCKER;
        } else if (tooOldAndroidVersion) {
            forbiddenAccessType = FIREBASE_EVENT_FORBIDDEN_ACCESS_LEGACY_ANDROID_VERSION;
        }

        // When none of the three flags is set, no event is logged.
        if (!TextUtils.isEmpty(forbiddenAccessType)) {
            firebaseAnalytics.logEvent(forbiddenAccessType, null);
        }
    }
}
