package com.m123.chat.android.library.billing;

import com.android.billingclient.api.ProductDetails;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One subscription product of the advantages screens: texts and art from the app's resources,
 * prices from the Play Billing product details once they are known ("" and 0 until then), and
 * whether the user holds it (false until a purchase or the server's state says so).
 */
public class BillingSkuDetails {
    // An ISO 8601 period as the store gives it, e.g. P7D, P1W, P1M (java.time needs API 26).
    private static final Pattern PERIOD = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

    private final String sku;
    private final String title;
    private final String description;
    private final int drawableId;
    private final int textColor;
    private final int backgDrawable;
    private volatile boolean subscribed;

    BillingSkuDetails(String sku, String title, String description, int drawableId, int textColor, int backgDrawable) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.drawableId = drawableId;
        this.textColor = textColor;
        this.backgDrawable = backgDrawable;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgDrawable() {
        return backgDrawable;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    /** The store's details of this product, shared by every BillingSkuDetails of the sku; null until known. */
    public ProductDetails getProductDetails() {
        return BillingUtils.getProductDetails(sku);
    }

    public void setProductDetails(ProductDetails productDetails) {
        BillingUtils.setProductDetails(sku, productDetails);
    }

    /** The offer to buy: the store only lists offers the user may take, so a free trial one comes first. */
    private ProductDetails.SubscriptionOfferDetails getOffer() {
        ProductDetails productDetails = getProductDetails();
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails == null ? null : productDetails.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return null;
        }
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (getFreePhase(offer) != null) {
                return offer;
            }
        }
        return offers.get(0);
    }

    /** The token BillingFlowParams needs for this product's offer; null while the details are unknown. */
    public String getOfferToken() {
        ProductDetails.SubscriptionOfferDetails offer = getOffer();
        return offer == null ? null : offer.getOfferToken();
    }

    private static ProductDetails.PricingPhase getFreePhase(ProductDetails.SubscriptionOfferDetails offer) {
        for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
            if (phase.getPriceAmountMicros() == 0) {
                return phase;
            }
        }
        return null;
    }

    /** The recurring price: the last phase of the offer. */
    private ProductDetails.PricingPhase getRecurringPhase() {
        ProductDetails.SubscriptionOfferDetails offer = getOffer();
        List<ProductDetails.PricingPhase> phases = offer == null ? null : offer.getPricingPhases().getPricingPhaseList();
        return phases == null || phases.isEmpty() ? null : phases.get(phases.size() - 1);
    }

    /** The recurring price as the store formats it. */
    public String getPrice() {
        ProductDetails.PricingPhase phase = getRecurringPhase();
        return phase == null ? "" : phase.getFormattedPrice();
    }

    /** The recurring price formatted in the device's locale, in the store's currency. */
    public String getLocalPrice() {
        ProductDetails.PricingPhase phase = getRecurringPhase();
        if (phase == null) {
            return "";
        }
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(phase.getPriceCurrencyCode()));
        return format.format(phase.getPriceAmountMicros() / 1_000_000d);
    }

    /** Appended to the local price: " per month" for a monthly plan, else the ISO 8601 period. */
    public String getSubscriptionPeriod() {
        ProductDetails.PricingPhase phase = getRecurringPhase();
        if (phase == null) {
            return "";
        }
        return "P1M".equals(phase.getBillingPeriod())
                ? ChatApplication.getInstance().getString(R.string.myAdvantagesPerMonth) : " / " + phase.getBillingPeriod();
    }

    /** Days of the offer's free trial, 0 when there is none. */
    public int getFreeTrialPeriod() {
        ProductDetails.SubscriptionOfferDetails offer = getOffer();
        ProductDetails.PricingPhase free = offer == null ? null : getFreePhase(offer);
        if (free == null) {
            return 0;
        }
        Matcher m = PERIOD.matcher(free.getBillingPeriod());
        if (!m.matches()) {
            return 0;
        }
        int[] days = {365, 30, 7, 1};
        int total = 0;
        for (int i = 0; i < days.length; i++) {
            total += m.group(i + 1) == null ? 0 : Integer.parseInt(m.group(i + 1)) * days[i];
        }
        return total;
    }
}
