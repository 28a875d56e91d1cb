/*
 * Supports promotional messages tied to four advantage codes, matched ignoring case: it picks an
 * icon for a code, fills the "{pseudo}" and "{price}" placeholders of a message, and checks
 * whether the current subscriptions unlock a code. TM_REPORT and TM_PRIO both map to the same TM
 * subscription id, while VOICE and NA each have their own. Subscription ids come from string
 * resources read through the application singleton, so that singleton must be ready before the
 * price or subscription helpers run.
 */
package com.m123.chat.android.library.utils.promotionalAdvantages;

import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.billing.BillingUtils;
import com.m123.chat.android.library.business.Manager;

import java.util.LinkedHashMap;

public class Utils {

  public static final String ADVANTAGE_TM_REPORT = "TM_REPORT";
  public static final String ADVANTAGE_TM_PRIORITY = "TM_PRIO";
  public static final String ADVANTAGE_NA = "NA";
  public static final String ADVANTAGE_VO = "VOICE";

  /**
   * Returns 0 when the code is null, empty or not one of the four, so callers must treat 0 as "no
   * icon".
   */
  public static int getMsgDrawableIdByAdvantage(String advantage) {
    int result = 0;

    if (!TextUtils.isEmpty(advantage)) {
      if (advantage.equalsIgnoreCase(ADVANTAGE_TM_REPORT)) {
        result = R.drawable.tm_promo_msg;
      } else if (advantage.equalsIgnoreCase(ADVANTAGE_TM_PRIORITY)) {
        result = R.drawable.message_priority_none;
      } else if (advantage.equalsIgnoreCase(ADVANTAGE_VO)) {
        result = R.drawable.voice_promo_msg;
      } else if (advantage.equalsIgnoreCase(ADVANTAGE_NA)) {
        result = R.drawable.na_promo_msg;
      }
    }

    return result;
  }

  /**
   * The null or empty original is returned unchanged, and each placeholder is filled only when its
   * own input is present. For example, "Hi {pseudo}, only {price}" with a user but an unknown
   * advantage code becomes "Hi Anna, only {price}", because the price step finds no product.
   */
  public static String convertMsgTextCustom(String orig, User user, String advantage) {

    String result = orig;

    if (!TextUtils.isEmpty(orig)) {
      if (orig.contains("{pseudo}") && user != null) {
        result = orig.replace("{pseudo}", user.getNickname());
      }

      // The price replacement runs on result, not orig, so a nickname filled in just above is kept
      // when both placeholders appear.
      if (orig.contains("{price}") && !TextUtils.isEmpty(advantage)) {
        final LinkedHashMap<String, BillingSkuDetails> billingSkusDetails = BillingUtils.getSubscriptionBillingSkusDetails();

        // With no subscription details loaded there is no price to insert, and "{price}" stays in
        // the text.
        if (!billingSkusDetails.isEmpty()) {
          BillingSkuDetails priceProduct = null;
          if (advantage.equalsIgnoreCase(ADVANTAGE_TM_REPORT)
              || advantage.equalsIgnoreCase(ADVANTAGE_TM_PRIORITY)) {
            priceProduct = billingSkusDetails
                .get(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));
          } else if (advantage.equalsIgnoreCase(ADVANTAGE_VO)) {
            priceProduct = billingSkusDetails
                .get(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID));
          } else if (advantage.equalsIgnoreCase(ADVANTAGE_NA)) {
            priceProduct = billingSkusDetails
                .get(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID));
          }

          // A product id missing from the map, or an unrecognised code, leaves priceProduct null
          // and the placeholder untouched.
          if (priceProduct != null) {
            result = result.replace("{price}", priceProduct.getPrice());
          }
        }
      }
    }

    return result;
  }

  /**
   * Only the Premium Plus id is checked before the code is looked at. After that, a code outside
   * the four known values falls through to false.
   */
  public static boolean isAdvantageSubscribed(Manager manager, String advantage) {

    /**
     * Premium Plus subscription grants all advantages
     */
    if (manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))) {
      return true;
    } else {
      if (advantage.equalsIgnoreCase(ADVANTAGE_TM_REPORT)
          || advantage.equalsIgnoreCase(ADVANTAGE_TM_PRIORITY)) {
        return manager.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));
      } else if (advantage.equalsIgnoreCase(ADVANTAGE_VO)) {
        return manager.isSubscribed(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID));
      } else if (advantage.equalsIgnoreCase(ADVANTAGE_NA)) {
        return manager.isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID));
      }
    }

    return false;
  }
}
