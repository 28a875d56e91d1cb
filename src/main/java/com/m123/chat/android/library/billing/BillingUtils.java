package com.m123.chat.android.library.billing;

import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The four subscription products (PP, TM, VOICE, NA string ids; an empty id leaves its product
 * out) and their subscribed state from the server's last RTDN state of each.
 */
public class BillingUtils {
    // Store details by sku: catalogue data only, never a subscribed state.
    private static final Map<String, ProductDetails> productDetailsBySku = new ConcurrentHashMap<>();

    /** A new map, PP first, with nothing subscribed. */
    public static LinkedHashMap<String, BillingSkuDetails> getSubscriptionBillingSkusDetails() {
        LinkedHashMap<String, BillingSkuDetails> skusDetails = new LinkedHashMap<>();
        put(skusDetails, R.string.PP_SUBSCRIPTION_ID, R.string.myAdvantagesPremiumTitle, R.string.myAdvantagesPremiumDescription,
                R.drawable.pack_premium_promo, R.color.pack_premium_price_background, R.drawable.bg_circle_premium_pack);
        put(skusDetails, R.string.TM_SUBSCRIPTION_ID, R.string.myAdvantagesMessageTitle, R.string.myAdvantagesMessageDescription,
                R.drawable.tm_promo_msg, R.color.option_msg_price_background, R.drawable.bg_circle_top_message);
        put(skusDetails, R.string.VOICE_SUBSCRIPTION_ID, R.string.myAdvantagesVoiceTitle, R.string.myAdvantagesVoiceDescription,
                R.drawable.voice_promo_msg, R.color.option_voice_price_background, R.drawable.bg_circle_voice);
        put(skusDetails, R.string.NA_SUBSCRIPTION_ID, R.string.myAdvantagesPubTitle, R.string.myAdvantagesPubDescription,
                R.drawable.na_promo_msg, R.color.option_pub_price_background, R.drawable.bg_circle_premium_pack);
        return skusDetails;
    }

    private static void put(Map<String, BillingSkuDetails> skusDetails, int skuId, int titleId, int descriptionId,
                            int drawableId, int textColor, int backgDrawable) {
        ChatApplication app = ChatApplication.getInstance();
        String sku = app.getString(skuId);
        if (!TextUtils.isEmpty(sku)) {
            skusDetails.put(sku, new BillingSkuDetails(sku, app.getString(titleId), app.getString(descriptionId),
                    drawableId, textColor, backgDrawable));
        }
    }

    public static List<String> getSubscriptionSkus() {
        return new ArrayList<>(getSubscriptionBillingSkusDetails().keySet());
    }

    static ProductDetails getProductDetails(String sku) {
        return productDetailsBySku.get(sku);
    }

    static void setProductDetails(String sku, ProductDetails productDetails) {
        if (productDetails == null) {
            productDetailsBySku.remove(sku);
        } else {
            productDetailsBySku.put(sku, productDetails);
        }
    }

    /**
     * Sets the sku's subscribed flag from its last RTDN state (Google Play's subscription
     * notification type). Subscribed: 1 recovered, 2 renewed, 3 cancelled (paid until it expires),
     * 4 purchased, 6 in grace period, 7 restarted, 8 price change confirmed, 9 deferred, 11 pause
     * scheduled. Any other state is not: 5 on hold, 10 paused, 12 revoked, 13 expired, unknown.
     */
    public static void updateSubscribed(Manager manager, AppPreferences appPreferences, String sku, int state) {
        boolean subscribed = isSubscribedState(state);
        manager.updateSubscribed(sku, subscribed);
        String key = getSubscribedPrefsKey(sku);
        if (key != null) {
            appPreferences.setBooleanPrefs(key, subscribed);
        }
    }

    private static boolean isSubscribedState(int state) {
        switch (state) {
            case 1: case 2: case 3: case 4: case 6: case 7: case 8: case 9: case 11:
                return true;
            default:
                return false;
        }
    }

    private static String getSubscribedPrefsKey(String sku) {
        ChatApplication app = ChatApplication.getInstance();
        if (sku.equals(app.getString(R.string.PP_SUBSCRIPTION_ID))) return AppPreferences.KEY_PREFS_PP_SUBSCRIBED;
        if (sku.equals(app.getString(R.string.TM_SUBSCRIPTION_ID))) return AppPreferences.KEY_PREFS_TM_SUBSCRIBED;
        if (sku.equals(app.getString(R.string.VOICE_SUBSCRIPTION_ID))) return AppPreferences.KEY_PREFS_VOICE_SUBSCRIBED;
        if (sku.equals(app.getString(R.string.NA_SUBSCRIPTION_ID))) return AppPreferences.KEY_PREFS_NOAD_SUBSCRIBED;
        return null;
    }
}
