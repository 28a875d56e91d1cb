package com.m123.chat.android.library.billing;

import static org.junit.Assert.assertFalse;

import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's subscription state (RTDN) as it reaches Manager.isSubscribed, for a product the app
 * does not sell (AdvantagesTest drives the app's own products).
 */
@RunWith(RobolectricTestRunner.class)
public class BillingUtilsTest {

    @Test
    public void anActiveStateOfAnUnknownProductSubscribesNothing() {
        ChatApplication app = ChatApplication.getInstance();
        Manager manager = app.getManager();

        BillingUtils.updateSubscribed(manager, new AppPreferences(app), "unknown_product", 4);
        assertFalse(manager.isSubscribed("unknown_product"));
        for (String sku : BillingUtils.getSubscriptionSkus()) {
            assertFalse(sku, manager.isSubscribed(sku));
        }
    }
}
