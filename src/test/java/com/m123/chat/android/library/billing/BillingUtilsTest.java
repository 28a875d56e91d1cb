package com.m123.chat.android.library.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's subscription state (RTDN) as it reaches Manager.isSubscribed.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingUtilsTest {

    @Test
    public void onlyAnActiveStateSubscribesThatProduct() {
        ChatApplication app = ChatApplication.getInstance();
        Manager manager = app.getManager();
        AppPreferences preferences = new AppPreferences(app);
        String premium = app.getString(R.string.PP_SUBSCRIPTION_ID);
        String noAds = app.getString(R.string.NA_SUBSCRIPTION_ID);

        for (String sku : BillingUtils.getSubscriptionSkus()) {
            assertFalse(sku, manager.isSubscribed(sku));
        }

        BillingUtils.updateSubscribed(manager, preferences, premium, 4);
        assertTrue(manager.isSubscribed(premium));
        assertTrue(preferences.getBooleanPrefs(AppPreferences.KEY_PREFS_PP_SUBSCRIBED));
        assertFalse(manager.isSubscribed(noAds));

        BillingUtils.updateSubscribed(manager, preferences, premium, 5);
        assertFalse(manager.isSubscribed(premium));
        assertFalse(preferences.getBooleanPrefs(AppPreferences.KEY_PREFS_PP_SUBSCRIBED));

        BillingUtils.updateSubscribed(manager, preferences, "unknown_product", 4);
        assertFalse(manager.isSubscribed("unknown_product"));
    }
}
