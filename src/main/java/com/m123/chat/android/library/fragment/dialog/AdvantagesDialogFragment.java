/*
 * Shows a dialog that offers the advantage subscriptions for one product id and reports a finished
 * purchase back to MenuActivity. newInstance stores the product id and the data-wall flag as
 * arguments, and onCreate reads them along with the manager. onCreateView then sets up the texts,
 * the handler, the offer list and the link clicks, in that order; the handler must exist before
 * loadGridView passes it to AdvAdapter. Purchase results arrive as messages on the main-thread
 * WeakRefHandler, which forwards them to updateView. Cancelling the dialog may show the app
 * consent alert.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.AdvAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class AdvantagesDialogFragment extends DialogFragment {
  private String skuProduct;
  private Manager manager;
  private RecyclerView recyclerViewAdv;
  TextView textCGU, textUnsubscribeLink;
  private boolean fromCMPDataWall;
  private WeakRefHandler handler;


  // Holds the fragment weakly, so a pending message does not keep a destroyed fragment in memory;
  // messages that arrive after it has been collected are dropped. It is bound to the main looper,
  // so updateView always runs on the UI thread.
  public static class WeakRefHandler extends Handler {
    private WeakReference<AdvantagesDialogFragment> weakReference;

    private WeakRefHandler(AdvantagesDialogFragment advantagesDialogFragment) {
      super(Looper.getMainLooper());
      this.weakReference = new WeakReference<>(advantagesDialogFragment);
    }

    /**
     * Points an existing handler at this fragment when the view is created again, instead of
     * building a new handler.
     */
    private void setTarget(AdvantagesDialogFragment advantagesDialogFragment) {
      this.weakReference.clear();
      this.weakReference = new WeakReference<>(advantagesDialogFragment);
    }

    @Override
    public void handleMessage(Message msg) {
      AdvantagesDialogFragment advDialog = weakReference.get();
      if (advDialog != null)
        advDialog.updateView(msg);
    }
  }

  private Handler getHandler() {
    return handler;
  }

  private void initComponents(View view) {

    TextView textIntro = (TextView)view.findViewById( R.id.textIntro );
    TextView textTerms = (TextView)view.findViewById( R.id.textTerms );
    textUnsubscribeLink= (TextView)view.findViewById( R.id.textUnsubscribeLink );
    textCGU= (TextView)view.findViewById( R.id.textCGU );
    recyclerViewAdv  = (RecyclerView)view.findViewById( R.id.recyclerViewAdv);

    // The intro string is a format that takes the app name.
    textIntro.setText(String.format(ChatApplication.getInstance().getString(R.string.adv_intro),ChatApplication.getInstance().getString(R.string.app_name)));
    textTerms.setText(HtmlCompat.fromHtml(getString(R.string.adv_terms), HtmlCompat.FROM_HTML_MODE_LEGACY));
    textUnsubscribeLink.setText(HtmlCompat.fromHtml(getString(R.string.adv_unsubscribeLink), HtmlCompat.FROM_HTML_MODE_LEGACY));
    textCGU.setText(HtmlCompat.fromHtml(getString(R.string.adv_CGU), HtmlCompat.FROM_HTML_MODE_LEGACY));
    List<TextView> textViewList= Arrays.asList(textIntro,textTerms, textUnsubscribeLink, textCGU);
    ViewUtils.updateTypeFace(new ArrayList<>(textViewList));
  }

  private void initHandler(){
    // The handler survives view recreation on the same fragment instance; only its target is
    // refreshed.
    if (handler == null)
      handler = new WeakRefHandler(this);
    else
      handler.setTarget(this);
  }

  private void loadGridView() {
    ArrayList<BillingSkuDetails> data = new ArrayList<>();
    String ppProductId = ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID);
    // Example: with no advantage subscribed and both ids present in the sku details, the list is
    // [PP offer, requested product]. Once any advantage is subscribed, only the requested product
    // remains. Ids missing from the details, or a null details map, just give fewer rows.
    if (!manager.isAtLeastOneAdvantageSubscribed() && manager.getBillingSkusDetails()!=null && manager.getBillingSkusDetails().containsKey(ppProductId)) {
      data.add(manager.getBillingSkusDetails().get(ppProductId));
    }
    if ((manager.getBillingSkusDetails()!=null && manager.getBillingSkusDetails().containsKey(skuProduct))) {
      data.add(manager.getBillingSkusDetails().get(skuProduct));
    }

    // A one-column vertical grid, so the offers stack as a single list.
    GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
    recyclerViewAdv.setLayoutManager(gridLayoutManager);
    if (recyclerViewAdv.getLayoutManager() != null) recyclerViewAdv.getLayoutManager().scrollToPosition(0);
    // getActivity must be a MenuActivity, because the adapter calls purchase methods on it.
    AdvAdapter advAdapter = new AdvAdapter(data, (MenuActivity) getActivity(), manager, getHandler());
    recyclerViewAdv.setAdapter(advAdapter);
  }

  public static AdvantagesDialogFragment newInstance(String sku_product) {
    return newInstance(sku_product, false);
  }

  public static AdvantagesDialogFragment newInstance(String sku_product, boolean fromCMPDataWall) {
    AdvantagesDialogFragment frag = new AdvantagesDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putString("SKU_PRODUCT", sku_product);
    bundle.putBoolean("FROM_ALERT_CMP_DATAWALL", fromCMPDataWall);
    frag.setArguments(bundle);
    return frag;
  }

  private void onClickListener() {
    // Opens the store's subscription help page in the user's language.
    textUnsubscribeLink.setOnClickListener(v -> safedk_DialogFragment_startActivity(this, new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/7018481?hl=" + MobileUtils.getLanguage()))));

    textCGU.setOnClickListener(v -> {
      String cguLink = getString(R.string.cgu_link);
      // The terms link may contain an {app_name} placeholder, which is replaced with the app name.
      // An empty link skips the replacement and is still passed to the intent.
      if (!TextUtils.isEmpty(cguLink))  cguLink = cguLink.replace("{app_name}", getString(R.string.app_name));
      safedk_DialogFragment_startActivity(this, new Intent(Intent.ACTION_VIEW, Uri.parse(cguLink)));
    });
  }

  // Logs the call, then starts the activity unless the intent is null
  public static void safedk_DialogFragment_startActivity(DialogFragment fragment, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/DialogFragment;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) return;
    fragment.startActivity(intent);
  }

  private void updateView(Message msg) {
    if (msg == null) return;
    // arg1 == 100 marks a finished purchase. obj carries the Purchase or null. A dialog that is
    // no longer attached to an activity has no fragment manager to dismiss it.
    if (msg.arg1 == 100) {
      if (getActivity() != null) {
        ((MenuActivity) getActivity()).updateAdvantagePurchased(msg.obj != null ? (Purchase) msg.obj : null, fromCMPDataWall);
        dismiss();
      }
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // The consent alert, when still required, is shown before the normal cancel handling runs.
    if(ChatApplication.getInstance().getAppConsent().needToDisplayAlert())
      ChatApplication.getInstance().getAppConsent().displayAlert(getActivity());
    super.onCancel(dialog);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, skuProduct stays null and fromCMPDataWall stays false.
    if (getArguments() != null) {
      skuProduct = getArguments().getString("SKU_PRODUCT");
      fromCMPDataWall = getArguments().getBoolean("FROM_ALERT_CMP_DATAWALL");
    }
    this.manager = ChatApplication.getInstance().getManager();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    try {
      // The title bar must be removed before content is added to the dialog window. A null pointer
      // here is swallowed, so the view is still built.
      if (getDialog() != null && getDialog().getWindow() != null)
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }catch (NullPointerException e){}

    View rootView = inflater.inflate(R.layout.frag_advantages, container);
    initComponents(rootView);
    initHandler();
    loadGridView();
    onClickListener();
    return rootView;
  }


}
