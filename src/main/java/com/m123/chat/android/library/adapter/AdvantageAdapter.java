/*
 * RecyclerView adapter that lists purchasable subscription products, one row per
 * BillingSkuDetails, and starts purchases on the hosting MenuActivity. Each row shows a title and
 * description parsed as HTML, and either the price with its period or a subscribed label, based on
 * the Manager's subscription state at bind time. Tapping a row sends a non-VIP user to a guest
 * dialog that leads to account creation. A VIP user goes through purchase, which blocks
 * combinations that overlap with the PP_SUBSCRIPTION_ID product before passing the handler to the
 * activity.
 */
package com.m123.chat.android.library.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdvantageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<BillingSkuDetails> recyclerViewItems; //The wrapped up collection of items

    private final MenuActivity activity;
    private final Manager manager;
    /**
     * Passed on to every view holder and then to purchaseSubscriptionProduct; the adapter itself
     * never posts to it.
     */
    private final Handler handler;

    public AdvantageAdapter(List<BillingSkuDetails> items, MenuActivity activity, Manager manager, Handler handler) {

        //To avoid hitting the original collection,
        //only shallow copying its elements since we wont be changing
        //the members themselves.
        recyclerViewItems = (items != null) ? new ArrayList<>(items) : new ArrayList<BillingSkuDetails>();

        this.activity = activity;
        this.manager = manager;
        this.handler = handler;
    }

    // Determines the number of rows that this adapter has.
    @Override
    public int getItemCount() {
        return recyclerViewItems.size();
    }

    // Binds the item at the given position to its view holder.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ((AdvViewHolder) viewHolder).bindAdv(recyclerViewItems.get(position));
    }

    // Inflates an advantage row.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_advantage, parent, false);
        // Every holder gets the same activity, manager and handler, so rows differ only by the
        // item bound to them.
        return new AdvViewHolder(view, activity, manager, handler);
    }

    /**
     * ViewHolder for an advantage row.
     */

    public static class AdvViewHolder extends RecyclerView.ViewHolder {
        LinearLayout linearLayoutAdv;
        ImageView image;
        TextView textTitle;
        TextView textPrice;
        TextView textDescription;

        MenuActivity activity;
        Manager manager;
        Handler handler;

        public AdvViewHolder(View itemView, MenuActivity activity, Manager manager, Handler handler) {
            super(itemView);
            this.activity = activity;
            this.manager = manager;
            this.handler = handler;
            bindViews(itemView);
        }

        private void bindViews(View itemView) {
            linearLayoutAdv = itemView.findViewById(R.id.linearLayoutAdv);
            image = itemView.findViewById(R.id.Adv_image);
            textTitle = itemView.findViewById(R.id.Adv_text_title);
            textPrice = itemView.findViewById(R.id.Adv_text_price);
            textDescription = itemView.findViewById(R.id.Adv_text_description);
            ViewUtils.updateTypeFace(Arrays.asList(textTitle, textPrice, textDescription));
        }

        /**
         * Splits into two cases by SKU, compared ignoring case with the PP_SUBSCRIPTION_ID string.
         * Any other SKU is refused while PP_SUBSCRIPTION_ID is subscribed. For PP_SUBSCRIPTION_ID
         * itself, having all simple advantages is tested before having at least one, so that case
         * gets its own message; the purchase starts only when none is subscribed.
         */
        private void purchase(BillingSkuDetails billingSkuDetails) {
            if (!billingSkuDetails.getSku().equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))) {
                if (manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))) {
                    ViewUtils.customNegativeAlert(activity, ChatApplication.getInstance().getString(R.string.adv_alreadyInPP));
                } else {
                    activity.purchaseSubscriptionProduct(billingSkuDetails, handler);
                }
            } else {
                if (manager.isAllSimpleAdvantagesSubscribed()) {
                    ViewUtils.customNegativeAlert(activity, ChatApplication.getInstance().getString(R.string.allAdv_subscribed));
                } else if (manager.isAtLeastOneSimpleAdvantageSubscribed()) {
                    ViewUtils.customNegativeAlert(activity, ChatApplication.getInstance().getString(R.string.advInPP_alreadySubscribed));
                } else {
                    activity.purchaseSubscriptionProduct(billingSkuDetails, handler);
                }
            }
        }

        public void bindAdv(BillingSkuDetails billingSkuDetails) {
            image.setBackgroundResource(billingSkuDetails.getDrawableId());
            textTitle.setText(HtmlCompat.fromHtml(billingSkuDetails.getTitle(), HtmlCompat.FROM_HTML_MODE_LEGACY));
            textDescription.setText(HtmlCompat.fromHtml(billingSkuDetails.getDescription(), HtmlCompat.FROM_HTML_MODE_LEGACY));
            // Price and period are joined with no separator, so any spacing must come from the
            // period text itself.
            String priceAndInterval = billingSkuDetails.getLocalPrice() + billingSkuDetails.getSubscriptionPeriod();
            textPrice.setVisibility(View.VISIBLE);

            // A subscribed SKU shows the subscribed label in a disabled price view; the row's
            // click listener is still set below.
            if (manager.isSubscribed(billingSkuDetails.getSku())) {
                textPrice.setText(ChatApplication.getInstance().getString(R.string.adv_subscribed));
                textPrice.setEnabled(false);
            } else {
                textPrice.setText(priceAndInterval);
                textPrice.setEnabled(true);

            }
            // The background is applied in both states.
            textPrice.setBackgroundResource(billingSkuDetails.getBackgDrawable());

            // Set again on every bind, so a recycled holder always acts on the item it currently
            // shows; VIP status is read at click time, not at bind time.
            linearLayoutAdv.setOnClickListener(view -> {
                if (!manager.isVIPUser()) {
                    Dialogs.guestFeatureInformationDialog(activity, CreateAccountActivity.class);
                } else {
                    purchase(billingSkuDetails);
                }
            });
        }
    }
}
