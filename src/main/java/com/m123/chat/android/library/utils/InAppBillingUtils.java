package com.m123.chat.android.library.utils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.inappbilling.Inventory;
import com.m123.chat.android.library.inappbilling.Purchase;
import com.m123.chat.android.library.inappbilling.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * All methods here use the same four subscription product ids read from string resources: premium
 * pack, voice, message and ad.
 */
public class InAppBillingUtils {

    /**
     * Construire la liste des Sku des abonnements
     * @return le reference produit des Abonnement sur le store
     */
    public static List<String> getSubscriptionsSku(){
        // The list order (premium, voice, message, ad) matches the constants 1 to 4 in
        // getProductStoreIdByProductStoreConst.
        List<String> skus = new ArrayList<>();

        // Each id is read through the application instance, so the application must already exist
        // when this runs.
        skus.add(ChatApplication.getInstance().getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID));
        skus.add(ChatApplication.getInstance().getString(R.string.OPTIONVOICE_SUBSCRIPTION_ID));
        skus.add(ChatApplication.getInstance().getString(R.string.OPTIONMSG_SUBSCRIPTION_ID));
        skus.add(ChatApplication.getInstance().getString(R.string.OPTIONPUB_SUBSCRIPTION_ID));

        return skus;
    }

    /**
     * Verifier les Abonnements de utilisateur depuis le playStore
     * @param inventory
     * @param manager
      */
    public static void checkUserSubscriptions(Inventory inventory, Manager manager){

        //user Subscription to pack Premium
        manager.setOptionPremiumSubscribed(inventory.getPurchase(ChatApplication.getInstance().getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID)) != null);
        //user Subscription to option Voice
        manager.setOptionVoiceSubscribed(inventory.getPurchase(ChatApplication.getInstance().getString(R.string.OPTIONVOICE_SUBSCRIPTION_ID)) != null);
        //user Subscription to option Msg
        manager.setOptionMsgGPSubscribed(inventory.getPurchase(ChatApplication.getInstance().getString(R.string.OPTIONMSG_SUBSCRIPTION_ID)) != null);
        //user Subscription to option Ad
        manager.setOptionAdGPSubscribed(inventory.getPurchase(ChatApplication.getInstance().getString(R.string.OPTIONPUB_SUBSCRIPTION_ID)) != null);
    }

    /**
     *
     * @param inventory
     * @param productId
     * @return le token d'un produit.
     */
    public static String getTokenBySku(Inventory inventory, String productId) {
        // This returns null when the product has no purchase in the inventory. Unlike
        // updatePricesSku, a null inventory is not checked here.
        Purchase p = inventory.getPurchase(productId);
        return p != null ? p.getToken() : null;
    }

    /**
     * Mis a jour le prix de chaque abonnement depuis le playStore
     * @param inventory
     * @param manager
      */
    public static void updatePricesSku(Inventory inventory, Manager manager) {
        // A null inventory leaves all prices unchanged. A product without details keeps its
        // previous price.
        if(inventory != null) {
            //update price pack premium
            SkuDetails skuDetails = inventory.getSkuDetails(ChatApplication.getInstance().getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID));
            if(skuDetails != null)
                manager.setPremiumPrice(skuDetails.getPrice());

            //update price option voice
            skuDetails = inventory.getSkuDetails(ChatApplication.getInstance().getString(R.string.OPTIONVOICE_SUBSCRIPTION_ID));
            if(skuDetails != null)
                manager.setVoicePrice(skuDetails.getPrice());

            //update price option Msg
            skuDetails = inventory.getSkuDetails(ChatApplication.getInstance().getString(R.string.OPTIONMSG_SUBSCRIPTION_ID));
            if(skuDetails != null)
                manager.setMsgPrice(skuDetails.getPrice());

            //update price option Ad
            skuDetails = inventory.getSkuDetails(ChatApplication.getInstance().getString(R.string.OPTIONPUB_SUBSCRIPTION_ID));
            if(skuDetails != null)
                manager.setAdPrice(skuDetails.getPrice());
        }
    }

    /**
     * The mapping is 1 premium, 2 voice, 3 message, 4 ad. Any other value, such as 0 or 5, returns
     * null.
     */
    public static String getProductStoreIdByProductStoreConst(int productStoreConst) {
        String productStoreId = null;
        switch (productStoreConst) {
            case 1:
                productStoreId = ChatApplication.getInstance().getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID);
                break;
            case 2:
                productStoreId = ChatApplication.getInstance().getString(R.string.OPTIONVOICE_SUBSCRIPTION_ID);
                break;
            case 3:
                productStoreId = ChatApplication.getInstance().getString(R.string.OPTIONMSG_SUBSCRIPTION_ID);
                break;
            case 4:
                productStoreId = ChatApplication.getInstance().getString(R.string.OPTIONPUB_SUBSCRIPTION_ID);
                break;
        }
        return productStoreId;
    }
}
