/*
 * Shows subscription offers as rows in a RecyclerView and starts a purchase when a row is tapped.
 * The adapter keeps the offer list along with the MenuActivity, Manager and Handler it was given,
 * and passes the last three to every AdvViewHolder it creates. Each holder fills its row from one
 * BillingSkuDetails in bindAdv, picking the price text and visibility from the manager's
 * subscription state. Its click listener sends guests to a dialog and VIP users to purchase, which
 * either shows a refusal alert or calls activity.purchaseSubscriptionProduct with the shared
 * handler.
 */
package com.m123.chat.android.library.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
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

public class AdvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<BillingSkuDetails> recyclerViewItems;
    private final MenuActivity activity;
    private final Manager manager;
    /**
     * Passed unchanged to each holder and from there to purchaseSubscriptionProduct, so the
     * purchase call always gets the handler supplied by the adapter's creator.
     */
    private final Handler handler;

    public AdvAdapter(List<BillingSkuDetails> recyclerViewItems, MenuActivity activity, Manager manager, Handler handler) {
        this.recyclerViewItems = recyclerViewItems;
        this.activity = activity;
        this.manager = manager;
        this.handler = handler;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return recyclerViewItems == null ? 0 : recyclerViewItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder builds only AdvViewHolder; there is a single
        // view type.
        AdvViewHolder advHolder = (AdvViewHolder) holder;
        BillingSkuDetails billingSkuDetails = recyclerViewItems.get(position);
        advHolder.bindAdv(billingSkuDetails);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the layout
        View rooAdvView = inflater.inflate(R.layout.list_item_adv, parent, false);
        // The holder is a static nested class and cannot reach the adapter's fields, so it gets
        // its own references to the activity, manager and handler.
        return new AdvViewHolder(rooAdvView, activity, manager, handler);
    }


    public static class AdvViewHolder extends RecyclerView.ViewHolder {
        LinearLayout linearLayoutAdv;
        ImageView Adv_image;
        TextView Adv_text_title, Adv_text_price, Adv_text_freePeriod, Adv_text_description, Adv_text_or;
        View Adv_view;
        Manager manager;
        MenuActivity activity;
        Handler handler;

        public AdvViewHolder(View rooView, MenuActivity activity, Manager manager, Handler handler) {
            super(rooView);
            this.activity = activity;
            this.manager = manager;
            this.handler = handler;
            bindViews(rooView);
        }

        private void bindViews(View view) {
            linearLayoutAdv = (LinearLayout) view.findViewById(R.id.linearLayoutAdv);
            Adv_image = (ImageView) view.findViewById(R.id.Adv_image);
            Adv_text_title = (TextView) view.findViewById(R.id.Adv_text_title);
            Adv_text_price = (TextView) view.findViewById(R.id.Adv_text_price);
            Adv_text_freePeriod = (TextView) view.findViewById(R.id.Adv_text_freePeriod);
            Adv_text_description = (TextView) view.findViewById(R.id.Adv_text_description);
            Adv_text_or = (TextView) view.findViewById(R.id.Adv_text_or);
            Adv_view = (View) view.findViewById(R.id.Adv_view);
            // The five text views get the shared typeface in one call; the image and the plain
            // view are left out.
            List<TextView> textViewList = Arrays.asList(Adv_text_title, Adv_text_price, Adv_text_freePeriod, Adv_text_description, Adv_text_or);
            ViewUtils.updateTypeFace(new ArrayList<>(textViewList));
        }

        private void purchase(BillingSkuDetails billingSkuDetails) {

            // The sku comparison ignores case. PP and the single advantages exclude each other: PP
            // is refused while any simple advantage is active, and a single advantage is refused
            // while PP is active.
            if (billingSkuDetails.getSku().equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))) {
                //Test if all simpleAdvantages subscribed
                if (manager.isAllSimpleAdvantagesSubscribed()) {
                    // This test runs before the at-least-one test, so when every simple advantage
                    // is held, this more specific message is the one shown.
                    ViewUtils.customNegativeAlert(activity, ChatApplication.getInstance().getString(R.string.allAdv_subscribed));
                } //Test if AtLeastOneDiscriptionPPSubscribed
                else if (manager.isAtLeastOneSimpleAdvantageSubscribed()) {
                    ViewUtils.customNegativeAlert(activity, ChatApplication.getInstance().getString(R.string.advInPP_alreadySubscribed));
                } else {
                    //Purchase PP
                    activity.purchaseSubscriptionProduct(billingSkuDetails,handler);
                }
            } else {
                //Test if  PP subscribed
                if (manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))) {
                    //ALREADY PP
                    ViewUtils.customNegativeAlert(activity, ChatApplication.getInstance().getString(R.string.adv_alreadyInPP));
                } else {
                    //purchase Adv
                    activity.purchaseSubscriptionProduct(billingSkuDetails,handler);
                }

            }
        }


        public void bindAdv(BillingSkuDetails billingSkuDetails) {
            // The image and the title colour are resource ids carried by the sku details; the
            // colour is resolved against the activity's theme.
            Adv_image.setBackgroundResource(billingSkuDetails.getDrawableId());
            this.Adv_text_title.setText(HtmlCompat.fromHtml(billingSkuDetails.getTitle(), HtmlCompat.FROM_HTML_MODE_LEGACY));
            this.Adv_text_title.setTextColor(ChatApplication.getInstance().getResources().getColor(billingSkuDetails.getTextColor(), activity.getTheme()));

            this.Adv_text_description.setText(HtmlCompat.fromHtml(billingSkuDetails.getDescription(), HtmlCompat.FROM_HTML_MODE_LEGACY));

            String price = "";
            String freePeriod = "";

            // The price is the local price string and the subscription period string joined with
            // no separator. It is built even when a free trial is shown, because the trial text
            // embeds it.
            price = billingSkuDetails.getLocalPrice() + billingSkuDetails.getSubscriptionPeriod();

            // Example: a free trial period of 7 formats price_freePeriod with 7 and the price
            // string, then shows that text.
            if (billingSkuDetails.getFreeTrialPeriod() > 0) {
                freePeriod = String.format(activity.getResources().getString(R.string.price_freePeriod), billingSkuDetails.getFreeTrialPeriod(), price);
                Adv_text_freePeriod.setText(freePeriod);
                Adv_text_freePeriod.setVisibility(View.VISIBLE);
            }

            // There are three display states. Already subscribed shows the subscribed label and
            // disables both texts. A pending free trial hides the price with INVISIBLE, so its
            // space stays in the layout. Otherwise the free-period text is removed with GONE and
            // the plain price is shown enabled.
            if (manager.isSubscribed(billingSkuDetails.getSku())) {
                Adv_text_price.setVisibility(View.VISIBLE);
                Adv_text_price.setText(ChatApplication.getInstance().getString(R.string.adv_subscribed));
                Adv_text_price.setEnabled(false);
                Adv_text_freePeriod.setEnabled(false);
            } else if (!TextUtils.isEmpty(freePeriod)) {
                Adv_text_price.setVisibility(View.INVISIBLE);
                Adv_text_freePeriod.setEnabled(true);
            } else {
                Adv_text_freePeriod.setVisibility(View.GONE);
                Adv_text_price.setVisibility(View.VISIBLE);
                Adv_text_price.setText(price);
                Adv_text_price.setEnabled(true);
            }

            Adv_text_price.setBackgroundResource(billingSkuDetails.getBackgDrawable());
            Adv_text_freePeriod.setBackgroundResource(billingSkuDetails.getBackgDrawable());
            // The PP row shows the "or" text and hides Adv_view; every other row does the reverse.
            this.Adv_text_or.setVisibility(billingSkuDetails.getSku().equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID)) ? View.VISIBLE : View.GONE);
            this.Adv_view.setVisibility(billingSkuDetails.getSku().equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID)) ? View.GONE : View.VISIBLE);

            // Only VIP users reach purchase; anyone else gets the guest feature dialog, which
            // points to CreateAccountActivity.
            linearLayoutAdv.setOnClickListener(v -> {

                if (!manager.isVIPUser()) {
                    Dialogs.guestFeatureInformationDialog(activity, CreateAccountActivity.class);
                } else {
                    purchase(billingSkuDetails);

                }
            });
        }


    }

}
