/*
 * Lists purchasable advantages in a RecyclerView and reacts to purchase results. onCreate reads an
 * optional product SKU from the arguments. onResume then builds the list from the manager's SKU
 * details and gives it, together with a WeakRefHandler, to an AdvantageAdapter. With no SKU the
 * list holds every entry; with one it holds the subscription plus that product. Messages sent to
 * the handler reach updateView on the main thread. A purchase message passes the Purchase to
 * MenuActivity and then either refreshes the list or leaves the screen in single-product mode.
 * onStop shows a consent alert when one is pending.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.AdvantageAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AppConsentUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Shows the list of advantages available for purchase.
 */

public class AdvantagesFragment extends Fragment {

    private Manager manager;
    private AdvantageAdapter advantageAdapter;
    private RecyclerView recyclerViewAdv;

    private String skuProduct;
    private WeakRefHandler weakRefHandler;

    TextView  textUnsubscribeLink;
    TextView  textCGU;

    /**
     * Holds the fragment only through a weak reference and runs on the main looper. Messages that
     * arrive after the fragment is collected, detached or being removed are dropped instead of
     * touching views.
     */
    public static class WeakRefHandler extends Handler {

        private WeakReference<AdvantagesFragment> weakReference;

        /**
         * Points an existing handler at the current fragment instance, clearing the old reference
         * before replacing it.
         */
        private void setTarget(AdvantagesFragment target) {
            weakReference.clear();
            weakReference = new WeakReference<>(target);
        }

        private WeakRefHandler(AdvantagesFragment target) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final AdvantagesFragment frag = weakReference.get();
            if (frag == null || !frag.isAdded() || frag.isRemoving()) {
                return;
            }
            //UI Thread
            frag.updateView(msg);
        }
    }

    /**
     * Builds the adapter's list from the manager's SKU map, and a null map gives an empty list.
     * With no skuProduct, every map value is added in the map's iteration order. With a
     * skuProduct, the subscription SKU from R.string.PP_SUBSCRIPTION_ID comes first, and only
     * while no advantage is subscribed; the product itself follows if present. For example, with
     * nothing subscribed and both keys in the map, the list has two entries, subscription first.
     */
    private ArrayList<BillingSkuDetails> getBillingSkusDetails(final Manager manager) {
        final ArrayList<BillingSkuDetails> billingSkusDetailsListRet = new ArrayList<>();
        if (TextUtils.isEmpty(skuProduct)) {
            if (manager.getBillingSkusDetails() != null) {
                for (Map.Entry<String, BillingSkuDetails> skuItem : manager.getBillingSkusDetails().entrySet()) {
                    billingSkusDetailsListRet.add(skuItem.getValue());
                }
            }
        } else {
            String sku = ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID);
            if (!manager.isAtLeastOneAdvantageSubscribed() &&
                    manager.getBillingSkusDetails() != null &&
                    manager.getBillingSkusDetails().containsKey(sku)) {
                billingSkusDetailsListRet.add(manager.getBillingSkusDetails().get(sku));
            }
            if (manager.getBillingSkusDetails() != null &&
                    manager.getBillingSkusDetails().containsKey(skuProduct)) {
                billingSkusDetailsListRet.add(manager.getBillingSkusDetails().get(skuProduct));
            }
        }
        return billingSkusDetailsListRet;
    }

    /**
     * function to set the different fields of the view
     */
    private void initComponents(final ViewGroup rootView) {

        TextView  textView = rootView.findViewById(R.id.textIntro);
        TextView textTerms = rootView.findViewById(R.id.textTerms);
        textUnsubscribeLink = rootView.findViewById(R.id.textUnsubscribeLink);
        textCGU = rootView.findViewById(R.id.textCGU);
        recyclerViewAdv = rootView.findViewById(R.id.recyclerViewAdv);

        // adv_intro is used as a format string with the app name as its argument.
        textView.setText(String.format(getString(R.string.adv_intro), getString(R.string.app_name)));
        textTerms.setText(HtmlCompat.fromHtml(getString(R.string.adv_terms), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textUnsubscribeLink.setText(HtmlCompat.fromHtml(getString(R.string.adv_unsubscribeLink), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textCGU.setText(HtmlCompat.fromHtml(getString(R.string.adv_CGU), HtmlCompat.FROM_HTML_MODE_LEGACY));

        ViewUtils.updateTypeFace(new ArrayList<>(Arrays.asList(textView,
                textTerms,
                textUnsubscribeLink,
                textCGU)));
    }

    /**
     * Reuses one handler across view recreations for the life of the fragment instance. After
     * onDestroy drops it, a new one is created.
     */
    private void initHandler() {
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    public static AdvantagesFragment newInstance() {
        return new AdvantagesFragment();
    }

    private void onClickListener() {
        // The help link takes the device language from MobileUtils as its hl query value.
        textUnsubscribeLink.setOnClickListener(v -> ViewUtils.goToUrl("https://support.google.com/googleplay/answer/7018481?hl=" + MobileUtils.getLanguage(), getActivity()));
        textCGU.setOnClickListener(v -> {
            final String urlCGU = getString(R.string.cgu_link);
            if (!TextUtils.isEmpty(urlCGU)) {
                // An {app_name} placeholder in the link is filled here. An empty link opens
                // nothing.
                ViewUtils.goToUrl(urlCGU.replace("{app_name}", getString(R.string.app_name)), getActivity());
            }
        });
    }

    /**
     * The SKU is stored under SKU_PRODUCT and read back in onCreate. A null SKU behaves like the
     * no-argument factory, because TextUtils.isEmpty treats it as empty.
     */
    public static AdvantagesFragment newInstance(String skuProduct) {
        final AdvantagesFragment advantagesFragment = new AdvantagesFragment();
        final Bundle args = new Bundle();
        args.putString("SKU_PRODUCT", skuProduct);
        advantagesFragment.setArguments(args);
        return advantagesFragment;
    }

    /**
     * Only a message whose arg1 is 100 sets purchaseOK. Its obj is cast to Purchase when present,
     * and null is passed on otherwise. purchaseOK is set even without an activity. In full-list
     * mode the adapter is told to redraw; in single-product mode the screen is popped through the
     * back dispatcher.
     */
    private void updateView(final Message msg) {
        boolean purchaseOK = false;
        if (msg != null && msg.arg1 == 100) {
            if (getActivity() != null) {
                Purchase purchase = null;
                if (msg.obj != null) {
                    purchase = (Purchase) msg.obj;
                }
                ((MenuActivity) getActivity()).updateAdvantagePurchased(purchase);
            }
            purchaseOK = true;
        }

        if (purchaseOK) {
            if (TextUtils.isEmpty(skuProduct)) {
                advantageAdapter.notifyDataSetChanged();
            } else {
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is fetched once per fragment instance; onResume reads its SKU map and
        // subscription state.
        manager = ChatApplication.getInstance().getManager();
        if (getArguments() != null) {
            skuProduct = getArguments().getString("SKU_PRODUCT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_advantages, container, false);
        setHasOptionsMenu(true);
        initComponents(rootView);
        // The handler must exist before onResume, which creates the adapter only when it is
        // non-null.
        initHandler();
        onClickListener();

        return rootView;
    }

    @Override
    public void onDestroy() {
        weakRefHandler = null;
        skuProduct = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Queued purchase messages are dropped along with the view, so updateView does not run
        // against cleared fields.
        if (weakRefHandler != null) {
            weakRefHandler.removeCallbacksAndMessages(null);
        }
        if (recyclerViewAdv != null) {
            // Detaching the adapter lets it and its handler reference go with the old
            // RecyclerView.
            recyclerViewAdv.setAdapter(null);
            recyclerViewAdv = null;
        }
        advantageAdapter = null;
        textUnsubscribeLink = null;
        textCGU = null;
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, Boolean.FALSE);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).onResumeFragment(getClass().getSimpleName());
        }

        // The layout manager and adapter are rebuilt on every resume, so the list reflects the
        // manager's current state and starts scrolled to the top.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
        recyclerViewAdv.setLayoutManager(gridLayoutManager);
        if (recyclerViewAdv.getLayoutManager() != null) {
            recyclerViewAdv.getLayoutManager().scrollToPosition(0);
        }
        final ArrayList<BillingSkuDetails> billingSkusDetails = getBillingSkusDetails(manager);
        if (weakRefHandler != null) {
            advantageAdapter = new AdvantageAdapter(billingSkusDetails,
                    (MenuActivity) getActivity(), manager, weakRefHandler);
            recyclerViewAdv.setAdapter(advantageAdapter);
        }
    }

    @Override
    public void onStop() {
        final AppConsentUtils appConsentUtils = ChatApplication.getInstance().getAppConsent();
        // The consent alert is shown when the screen stops, and only if AppConsentUtils reports
        // that one is needed.
        if (appConsentUtils.needToDisplayAlert()) {
            appConsentUtils.displayAlert(getActivity());
        }
        super.onStop();
    }
}
