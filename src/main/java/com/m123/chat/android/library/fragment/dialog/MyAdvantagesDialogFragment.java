/*
 * Shows a dialog offering a premium pack and three separate add-ons (voice, messages, no ads),
 * each with a store price and, for messages and no-ads, an optional mobile-payment price. The
 * factory stores the launch arguments, onCreate reads them and fetches the shared manager, and
 * onCreateView binds the views, fills prices, prepares the handler, sets visibility and wires the
 * clicks, in that order. Purchase clicks pass the handler to the hosting MenuActivity. Messages
 * sent back with arg1 100 reach the fragment through a weakly held reference and relabel the
 * prices as subscribed or billed.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.MobilePaymentConfiguration;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.TextViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The hosting activity must be a MenuActivity, because the click handlers and onActivityResult
 * cast getActivity() to it.
 */
public class MyAdvantagesDialogFragment extends DialogFragment {
	
	/**
	 * Option that opened the dialog: 1 premium, 2 voice, 3 messages, 4 no ads. Any other value,
	 * including the default 0, shows every offer.
	 */
	private int packPurchase = 0;
	/**
	 * Decides whether the "do not show again" checkbox row is visible.
	 */
	private boolean showCheckBow = false;
	/**
	 * Read only when packPurchase is 3. Values 31, 32 and 33 pick the dialog title, and any other
	 * value keeps the title from the layout.
	 */
	private int subPackPurchase = 0;
	
	/**
	 * Supplies prices, subscription flags and mobile payment configurations. It is set in
	 * onCreate, so it is ready before initComponents reads prices from it.
	 */
	private Manager manager = null;
	
	/**
	 * Created once per fragment instance and kept across view re-creation. The handler given to
	 * the activity therefore keeps pointing at this fragment.
	 */
	private WeakRefHandler	weakRefHandler 									= null;
	
	/**
	 * All view fields below are null until initComponents runs in onCreateView.
	 */
	private Button buttonAdvantagesClose = null;
    private TextView textViewAdvantagesTitle = null;
    private TextView textViewAdvantagesPromoOr = null;
    private TextView textViewAdvantagesPremiumGPPrice = null;
    private TextView textViewAdvantagesVoiceGPPrice = null;
    private TextView textViewAdvantagesMsgGPPrice = null;
    private TextView textViewAdvantagesMsgMobilePrice = null;
    private TextView textViewAdvantagesNoAdGPPrice = null;
    private TextView textViewAdvantagesNoAdMobilePrice = null;
    private LinearLayout linearLayoutAdvantagesPremium = null;
    private LinearLayout linearLayoutAdvantagesVoice = null;
    private LinearLayout linearLayoutAdvantagesMsg = null;
    private LinearLayout linearLayoutAdvantagesNoAd = null;
    private TableLayout tableLayoutAdvantagesPremiumGPPrice = null;
    private TableLayout tableLayoutAdvantagesVoiceGPPrice = null;
    private TableLayout tableLayoutAdvantagesMsgGPPrice = null;
    private TableLayout tableLayoutAdvantagesMsgMobilePrice = null;
    private TableLayout tableLayoutAdvantagesNoAdGPPrice = null;
    private TableLayout tableLayoutAdvantagesNoAdMobilePrice = null;
    private View viewAdvantagesPremium = null;
    private View viewAdvantagesVoice = null;
    private View viewAdvantagesMsg = null;
    private View viewAdvantagesNoAd = null;
    private CheckBox checkBoxAdvantagesNotShow = null;
	
	/**
	 * The arguments go into a Bundle rather than fields so that the framework can restore them
	 * when it re-creates the fragment. The keys must match those read in onCreate.
	 */
	public static MyAdvantagesDialogFragment newInstance(int packPurchase, boolean packPremiumPromoCheckBoxDisplay, int subPackPurchase) {
		MyAdvantagesDialogFragment fragment = new MyAdvantagesDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("PACK_PURCHASE", packPurchase);
        bundle.putBoolean("PACKPREMIUM_PROMO_CHECKBOX_DISPLAY", packPremiumPromoCheckBoxDisplay);
		bundle.putInt("BUNDLE_PACK_OPTION_SUB_OPTION", subPackPurchase);
        fragment.setArguments(bundle);
        return fragment;        
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no arguments are set, the fields keep 0, false and 0. The dialog then shows every
        // offer with the checkbox row hidden.
        if(getArguments() != null) {
        	packPurchase = getArguments().getInt("PACK_PURCHASE");
        	showCheckBow = getArguments().getBoolean("PACKPREMIUM_PROMO_CHECKBOX_DISPLAY");
			subPackPurchase = getArguments().getInt("BUNDLE_PACK_OPTION_SUB_OPTION");
        }
        // The manager must be assigned here, because initComponents dereferences it during
        // onCreateView.
        manager = ChatApplication.getInstance().getManager();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		try{
			// Removes the dialog title bar. Window.requestFeature only takes effect before content
			// is added, so it runs before the layout is inflated.
			if (getDialog() != null && getDialog().getWindow() != null)
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch(NullPointerException e){}
		// Defines the xml file for the fragment
	    View view = inflater.inflate(R.layout.dialog_fragment_my_advantages, container);
	    // initComponents must run first, because updateTextAndVisibility and onClickListener use
	    // the fields it assigns.
	    initComponents(view);
	    initHandler();
	    updateTextAndVisibility();
	    onClickListener();
	    return view;
	}
	
	/**
	 * Binds every view, then fills titles and descriptions from HTML string resources. It builds
	 * the four monthly store price labels, applies the shared typeface and shows each mobile price
	 * table only when a matching payment configuration exists.
	 */
	private void initComponents(View view) {
		textViewAdvantagesTitle = (TextView)view.findViewById(R.id.textViewAdvantagesTitle);
        textViewAdvantagesPromoOr = (TextView)view.findViewById(R.id.textViewAdvantagesPromoOr);
        TextView textViewAdvantagesPremiumTitle = (TextView)view.findViewById(R.id.textViewAdvantagesPremiumTitle);
        TextView textViewAdvantagesPremiumDescription = (TextView)view.findViewById(R.id.textViewAdvantagesPremiumDescription);
        textViewAdvantagesPremiumGPPrice = (TextView)view.findViewById(R.id.textViewAdvantagesPremiumGPPrice);
        TextView textViewAdvantagesVoiceTitle = (TextView)view.findViewById(R.id.textViewAdvantagesVoiceTitle);
        TextView textViewAdvantagesVoiceDescription = (TextView)view.findViewById(R.id.textViewAdvantagesVoiceDescription);
        textViewAdvantagesVoiceGPPrice = (TextView)view.findViewById(R.id.textViewAdvantagesVoiceGPPrice);
        TextView textViewAdvantagesMsgTitle = (TextView)view.findViewById(R.id.textViewAdvantagesMsgTitle);
        TextView textViewAdvantagesMsgDescription = (TextView)view.findViewById(R.id.textViewAdvantagesMsgDescription);
        textViewAdvantagesMsgGPPrice = (TextView)view.findViewById(R.id.textViewAdvantagesMsgGPPrice);
        textViewAdvantagesMsgMobilePrice = (TextView)view.findViewById(R.id.textViewAdvantagesMessageMobilePrice);
        TextView textViewAdvantagesNoAdTitle = (TextView)view.findViewById(R.id.textViewAdvantagesNoAdTitle);
        TextView textViewAdvantagesNoAdDescription = (TextView)view.findViewById(R.id.textViewAdvantagesNoAdDescription);
        textViewAdvantagesNoAdGPPrice = (TextView)view.findViewById(R.id.textViewAdvantagesNoAdGPPrice);
        textViewAdvantagesNoAdMobilePrice = (TextView)view.findViewById(R.id.textViewAdvantagesNoAdMobilePrice);
        TextView textViewAdvantagesNotShow = (TextView)view.findViewById(R.id.textViewAdvantagesNotShow);
        buttonAdvantagesClose = (Button)view.findViewById(R.id.buttonAdvantagesClose);
        linearLayoutAdvantagesPremium = (LinearLayout)view.findViewById(R.id.linearLayoutAdvantagesPremium);
        linearLayoutAdvantagesVoice = (LinearLayout)view.findViewById(R.id.linearLayoutAdvantagesVoice);
        linearLayoutAdvantagesMsg = (LinearLayout)view.findViewById(R.id.linearLayoutAdvantagesMsg);
        linearLayoutAdvantagesNoAd = (LinearLayout)view.findViewById(R.id.linearLayoutAdvantagesNoAd);
        LinearLayout linearLayoutCheckBoxAdvantages = (LinearLayout)view.findViewById(R.id.linearLayoutCheckBoxAdvantages);
        checkBoxAdvantagesNotShow = (CheckBox)view.findViewById(R.id.checkBoxAdvantagesNotShow);
        viewAdvantagesPremium = (View)view.findViewById(R.id.viewAdvantagesPremium);
        viewAdvantagesVoice = (View)view.findViewById(R.id.viewAdvantagesVoice);
        viewAdvantagesMsg = (View)view.findViewById(R.id.viewAdvantagesMsg);
        viewAdvantagesNoAd = (View)view.findViewById(R.id.viewAdvantagesNoAd);
        tableLayoutAdvantagesPremiumGPPrice = (TableLayout)view.findViewById(R.id.tableLayoutAdvantagesPremiumGPPrice);
        tableLayoutAdvantagesVoiceGPPrice = (TableLayout)view.findViewById(R.id.tableLayoutAdvantagesVoiceGPPrice);
        tableLayoutAdvantagesMsgGPPrice = (TableLayout)view.findViewById(R.id.tableLayoutAdvantagesMsgGPPrice);
        tableLayoutAdvantagesMsgMobilePrice = (TableLayout)view.findViewById(R.id.tableLayoutAdvantagesMsgMobilePrice);
        tableLayoutAdvantagesNoAdGPPrice = (TableLayout)view.findViewById(R.id.tableLayoutAdvantagesNoAdGPPrice);
        tableLayoutAdvantagesNoAdMobilePrice = (TableLayout)view.findViewById(R.id.tableLayoutAdvantagesNoAdMobilePrice);
	    // Html.fromHtml turns markup inside these string resources into styled text. Setting the
	    // raw string would display the tags themselves.
	    textViewAdvantagesPremiumDescription.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.packPremiumDescription)));
	    textViewAdvantagesVoiceDescription.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.optionVoiceDescription)));
	    textViewAdvantagesMsgDescription.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.optionMessageDescription)));
	    textViewAdvantagesNoAdDescription.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.optionPubDescription)));
	    textViewAdvantagesPremiumTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.packPremiumTitle)));
	    textViewAdvantagesVoiceTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.optionVoiceTitle)));
	    textViewAdvantagesMsgTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.optionMessageTitle)));
	    textViewAdvantagesNoAdTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.optionPubTitle)));
		// The manager's price is used when it is non-empty, and a default string resource is used
		// otherwise. The per-month suffix is then appended, so a price of "4.99 USD" becomes "4.99
		// USD" followed by that suffix. The same pattern repeats for voice, messages and no ads.
		String priceText =  "";
		if(!TextUtils.isEmpty(manager.getPremiumPrice())) {
			priceText = manager.getPremiumPrice();
		} else {
			priceText = getString(R.string.advantagePremiumDefaultPrice);
		}
		priceText = priceText + getString(R.string.myAdvantagesPerMonth);
		textViewAdvantagesPremiumGPPrice.setText(priceText);
		// priceText is reset before each option so that no text carries over from the previous
		// label.
		priceText =  "";
		if(!TextUtils.isEmpty(manager.getVoicePrice())) {
			priceText = manager.getVoicePrice();
		} else {
			priceText = getString(R.string.advantageVoiceDefaultPrice);
		}
		priceText = priceText + getString(R.string.myAdvantagesPerMonth);
		textViewAdvantagesVoiceGPPrice.setText(priceText);
		priceText =  "";
		if(!TextUtils.isEmpty(manager.getMsgPrice())) {
			priceText = manager.getMsgPrice();
		} else {
			priceText = getString(R.string.advantageMsgDefaultPrice);
		}
		priceText = priceText + getString(R.string.myAdvantagesPerMonth);
		textViewAdvantagesMsgGPPrice.setText(priceText);
		priceText =  "";
		if(!TextUtils.isEmpty(manager.getAdPrice())) {
			priceText = manager.getAdPrice();
		} else {
			priceText = getString(R.string.advantagePubDefaultPrice);
		}
		priceText = priceText + getString(R.string.myAdvantagesPerMonth);
		textViewAdvantagesNoAdGPPrice.setText(priceText);
		// Gathers every text view, including locals that are not kept as fields, so that one
		// TextViewUtils.updateTypeFace call styles them all.
		final List<TextView> textViews = new ArrayList<TextView>();
        textViews.add(textViewAdvantagesTitle);
        textViews.add(textViewAdvantagesPromoOr);
        textViews.add(textViewAdvantagesPremiumTitle);
        textViews.add(textViewAdvantagesPremiumDescription);
        textViews.add(textViewAdvantagesPremiumGPPrice);
        textViews.add(textViewAdvantagesVoiceTitle);
        textViews.add(textViewAdvantagesVoiceDescription);
        textViews.add(textViewAdvantagesVoiceGPPrice);
        textViews.add(textViewAdvantagesMsgTitle);
        textViews.add(textViewAdvantagesMsgDescription);
        textViews.add(textViewAdvantagesMsgGPPrice);
        textViews.add(textViewAdvantagesMsgMobilePrice);
        textViews.add(textViewAdvantagesNoAdTitle);
        textViews.add(textViewAdvantagesNoAdDescription);
        textViews.add(textViewAdvantagesNoAdGPPrice);
        textViews.add(textViewAdvantagesNoAdMobilePrice);
        textViews.add(textViewAdvantagesNotShow);
	    TextViewUtils.updateTypeFace(textViews);
	    textViews.clear();
	    // The typeface is read after updateTypeFace has run. Bolding therefore keeps the font
	    // family that call applied instead of reverting to the default.
	    Typeface tf = textViewAdvantagesTitle.getTypeface();
	    textViewAdvantagesTitle.setTypeface(tf, Typeface.BOLD);
	    textViewAdvantagesPromoOr.setTypeface(tf, Typeface.BOLD);
        // The checkbox row is hidden unless the caller asked for it through
        // PACKPREMIUM_PROMO_CHECKBOX_DISPLAY.
        if(showCheckBow) {
        	linearLayoutCheckBoxAdvantages.setVisibility(LinearLayout.VISIBLE);
        } else {
        	linearLayoutCheckBoxAdvantages.setVisibility(LinearLayout.GONE);
        }
        
      //Do not display mobile price table by default
        tableLayoutAdvantagesNoAdMobilePrice.setVisibility(TableLayout.GONE);
        tableLayoutAdvantagesMsgMobilePrice.setVisibility(TableLayout.GONE);
        
        // A null or empty configuration list leaves both mobile tables hidden. Product names are
        // compared case-insensitively with two string resources, and entries matching neither are
        // ignored. If two entries match the same name, the later one's price text wins.
        if(manager.getMobilePaymentConfigurations() != null && manager.getMobilePaymentConfigurations().size() > 0) {
        	for(MobilePaymentConfiguration mobilePaymentConfiguration : manager.getMobilePaymentConfigurations()) {
        		if(mobilePaymentConfiguration.getProductName().equalsIgnoreCase(getString(R.string.topMsgPaymentMobileProductName))) {
        			//if productId available, display mobile price table else do not display it
        			tableLayoutAdvantagesMsgMobilePrice.setVisibility(TableLayout.VISIBLE);
        			// Builds the label as price, currency and frequency separated by spaces. A
        			// configuration with price 3 and currency EUR gives "3 EUR" followed by the
        			// frequency string.
        			priceText = mobilePaymentConfiguration.getPrice() + " " + mobilePaymentConfiguration.getCurrency() + " " + getString(R.string.advantageTopMsgMobileFrequency);
        			textViewAdvantagesMsgMobilePrice.setText(priceText);
        		} else if (mobilePaymentConfiguration.getProductName().equalsIgnoreCase(getString(R.string.noAdPaymentMobileProductName))) {
        			//if productId available, display mobile price table else do not display it
        			tableLayoutAdvantagesNoAdMobilePrice.setVisibility(TableLayout.VISIBLE);
        			priceText = mobilePaymentConfiguration.getPrice() + " " + mobilePaymentConfiguration.getCurrency() + " " + getString(R.string.advantageNoAdMobileFrequency);
        			textViewAdvantagesNoAdMobilePrice.setText(priceText);
        		}
        	}
        }
	}
	
	 /**
     * Method to init the handler
     */
	private void initHandler(){
		// On a later onCreateView the existing handler is retargeted rather than replaced. The
		// Handler already passed to the activity therefore stays valid.
		if(weakRefHandler == null) {
			weakRefHandler = new WeakRefHandler(this);
		} else {
			weakRefHandler.setTarget(this);
		}
	}
	
	/**
	 * Works in two passes. The switch lays out the offers for packPurchase, and then each
	 * subscribed option hides its own block. Any subscription also hides the premium block and the
	 * "or" separator, whatever the switch chose. For example, packPurchase 3 with subPackPurchase
	 * 32 shows premium, "or" and messages under the second message title, but if messages are
	 * already subscribed, only the title remains.
	 */
	private void updateTextAndVisibility() {
		switch (packPurchase) {
		// premium pack
		case 1:
			// With only the premium block shown there is nothing to separate, so the "or" text is
			// hidden.
			textViewAdvantagesTitle.setText(ChatApplication.getInstance().getString(R.string.packsPromoTitle));
			linearLayoutAdvantagesPremium.setVisibility(LinearLayout.VISIBLE);
			textViewAdvantagesPromoOr.setVisibility(LinearLayout.GONE);
			linearLayoutAdvantagesVoice.setVisibility(LinearLayout.GONE);
			viewAdvantagesVoice.setVisibility(View.GONE);
			linearLayoutAdvantagesMsg.setVisibility(LinearLayout.GONE);
			viewAdvantagesMsg.setVisibility(View.GONE);
			linearLayoutAdvantagesNoAd.setVisibility(LinearLayout.GONE);
			viewAdvantagesNoAd.setVisibility(View.GONE);
			break;
			
		// voice option
		case 2:
			textViewAdvantagesTitle.setText(ChatApplication.getInstance().getString(R.string.packsPromoOptionVoiceTitle));
			linearLayoutAdvantagesPremium.setVisibility(LinearLayout.VISIBLE);
			textViewAdvantagesPromoOr.setVisibility(LinearLayout.VISIBLE);
			linearLayoutAdvantagesVoice.setVisibility(LinearLayout.VISIBLE);
			// The divider views stay hidden in cases 1 to 4 and are made visible only in the
			// default case, where all four blocks are listed.
			viewAdvantagesVoice.setVisibility(View.GONE);
			linearLayoutAdvantagesMsg.setVisibility(LinearLayout.GONE);
			viewAdvantagesMsg.setVisibility(View.GONE);
			linearLayoutAdvantagesNoAd.setVisibility(LinearLayout.GONE);
			viewAdvantagesNoAd.setVisibility(View.GONE);
			break;
			
		// message option, title depends on the sub option
		case 3:
			linearLayoutAdvantagesPremium.setVisibility(LinearLayout.VISIBLE);
			textViewAdvantagesPromoOr.setVisibility(LinearLayout.VISIBLE);
			linearLayoutAdvantagesVoice.setVisibility(LinearLayout.GONE);
			viewAdvantagesVoice.setVisibility(View.GONE);
			linearLayoutAdvantagesMsg.setVisibility(LinearLayout.VISIBLE);
			viewAdvantagesMsg.setVisibility(View.GONE);
			linearLayoutAdvantagesNoAd.setVisibility(LinearLayout.GONE);
			viewAdvantagesNoAd.setVisibility(View.GONE);

			// Only the title changes with the sub option. Blocks and dividers are the same for
			// every message sub option.
			switch (subPackPurchase) {
				case 31:
					textViewAdvantagesTitle.setText(ChatApplication.getInstance().getString(R.string.packsPromoOptionMsg1Title));
					break;
				case 32:
					textViewAdvantagesTitle.setText(ChatApplication.getInstance().getString(R.string.packsPromoOptionMsg2Title));
					break;
				case 33:
					textViewAdvantagesTitle.setText(ChatApplication.getInstance().getString(R.string.packsPromoOptionMsg3Title));
					break;
				default:
					break;
			}
			break;

		// no ad option
		case 4:
			textViewAdvantagesTitle.setText(ChatApplication.getInstance().getString(R.string.packsPromoOptionPubTitle));
			linearLayoutAdvantagesPremium.setVisibility(LinearLayout.VISIBLE);
			textViewAdvantagesPromoOr.setVisibility(LinearLayout.VISIBLE);
			linearLayoutAdvantagesVoice.setVisibility(View.GONE);
			viewAdvantagesVoice.setVisibility(View.GONE);
			linearLayoutAdvantagesMsg.setVisibility(View.GONE);
			viewAdvantagesMsg.setVisibility(View.GONE);
			linearLayoutAdvantagesNoAd.setVisibility(LinearLayout.VISIBLE);
			viewAdvantagesNoAd.setVisibility(View.GONE);
			break;

		default:
			// The "or" separator is not touched here, so it keeps whatever visibility the layout
			// gives it.
			textViewAdvantagesTitle.setText(ChatApplication.getInstance().getString(R.string.packsPromoTitle));
			linearLayoutAdvantagesPremium.setVisibility(LinearLayout.VISIBLE);
			linearLayoutAdvantagesVoice.setVisibility(LinearLayout.VISIBLE);
			viewAdvantagesVoice.setVisibility(View.VISIBLE);
			linearLayoutAdvantagesMsg.setVisibility(LinearLayout.VISIBLE);
			viewAdvantagesMsg.setVisibility(View.VISIBLE);
			linearLayoutAdvantagesNoAd.setVisibility(LinearLayout.VISIBLE);
			viewAdvantagesNoAd.setVisibility(View.VISIBLE);
			break;
		}

		// None of these checks makes a view visible again, so each can only remove offers from
		// what the switch showed.
		if(manager.isOptionPremiumSubscribed()) {
			linearLayoutAdvantagesPremium.setVisibility(LinearLayout.GONE);
			textViewAdvantagesPromoOr.setVisibility(LinearLayout.GONE);
			viewAdvantagesPremium.setVisibility(View.GONE);
		}

		if(manager.isOptionVoiceSubscribed()) {
			linearLayoutAdvantagesVoice.setVisibility(LinearLayout.GONE);
			viewAdvantagesVoice.setVisibility(View.GONE);
			linearLayoutAdvantagesPremium.setVisibility(LinearLayout.GONE);
			textViewAdvantagesPromoOr.setVisibility(LinearLayout.GONE);
			viewAdvantagesPremium.setVisibility(View.GONE);
		}

		if(manager.isOptionMsgSubscribed()) {
			linearLayoutAdvantagesMsg.setVisibility(LinearLayout.GONE);
			viewAdvantagesMsg.setVisibility(View.GONE);
			linearLayoutAdvantagesPremium.setVisibility(LinearLayout.GONE);
			textViewAdvantagesPromoOr.setVisibility(LinearLayout.GONE);
			viewAdvantagesPremium.setVisibility(View.GONE);
		}

		if(manager.isOptionAdSubscribed()) {
			linearLayoutAdvantagesNoAd.setVisibility(LinearLayout.GONE);
			viewAdvantagesNoAd.setVisibility(View.GONE);
			linearLayoutAdvantagesPremium.setVisibility(LinearLayout.GONE);
			textViewAdvantagesPromoOr.setVisibility(LinearLayout.GONE);
			viewAdvantagesPremium.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each store price table calls purchase with the option code 1 to 4 used by packPurchase. The
	 * mobile tables check subscriptions first and then ask the activity for a mobile payment with
	 * codes 203 or 204. The dialog is not dismissed on that path, so updateAdvantagesView can
	 * later relabel it.
	 */
	private void onClickListener() {
		tableLayoutAdvantagesPremiumGPPrice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				purchase(1);
			}
		});
		tableLayoutAdvantagesVoiceGPPrice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				purchase(2);
			}
		});
		tableLayoutAdvantagesMsgGPPrice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				purchase(3);
			}
		});
		tableLayoutAdvantagesMsgMobilePrice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The option's own subscription is checked before premium. A user holding both
				// sees the "already billed" alert rather than the premium one.
				if(manager.isOptionMsgSubscribed()) {
					TextViewUtils.alert(getString(R.string.alreadyBilled));
				} else if(manager.isOptionPremiumSubscribed()) {
					TextViewUtils.alert(ChatApplication.getInstance().getString(R.string.myAdvantagesPremiumPackAlreadySubscribedAndSubscribeAdvantage));
				} else {
					// top message mobile payment
					((MenuActivity)getActivity()).makeMobilePayment(getHandler(), 203);
				}
			}
		});
		tableLayoutAdvantagesNoAdGPPrice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				purchase(4);
			}
		});
		tableLayoutAdvantagesNoAdMobilePrice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the same order as the message table: an existing no-ad subscription is
				// reported before a premium one.
				if(manager.isOptionAdSubscribed()) {
					TextViewUtils.alert(getString(R.string.alreadyBilled));
				} else if(manager.isOptionPremiumSubscribed()) {
					TextViewUtils.alert(ChatApplication.getInstance().getString(R.string.myAdvantagesPremiumPackAlreadySubscribedAndSubscribeAdvantage));
				} else {
					// no ad mobile payment
					((MenuActivity)getActivity()).makeMobilePayment(getHandler(), 204);
				}
			}
		});
		checkBoxAdvantagesNotShow.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// The preference is rewritten on every click with the checkbox's current state, so
		    	// unchecking it stores false again.
		    	AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
				appPreferences.setBooleanPrefs("PREFERENCES_OPTIONS_PROMO_NOT_SHOW", checkBoxAdvantagesNotShow.isChecked());
		    }
		});
		buttonAdvantagesClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
		    		dismiss();
		    	} catch(Exception e){
		    		
		    	}
			}
		});
	}
	
	/**
	 * Records the analytics event and hands the option and the handler to the activity when one is
	 * attached. The dialog is dismissed even when there is no activity, in which case nothing is
	 * purchased.
	 */
	private void purchase(int option) {
		AnalyticsUtils.trackGAPacksPromoPurchaseEvent(option);
		if(getActivity() != null)
			((MenuActivity)getActivity()).subscribePackPremium(getHandler(), option);
		dismiss();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is offered to the activity's helper first. super only runs when the helper
		// exists and reports it did not handle the result, so nothing runs when the activity or
		// helper is null.
		if(getActivity() != null && ((MenuActivity)getActivity()).getmHelper() != null && !((MenuActivity)getActivity()).getmHelper().handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns the same handler instance every time, which lets the activity's later messages reach
	 * updateView.
	 */
	private Handler getHandler() {
		return weakRefHandler;
	}
	
	/**
	 * Inner class for the handler that prevents from leaks
	 *
	 */
	private static class WeakRefHandler extends Handler {
		
		/**
		 * Because the class is static, it keeps no implicit reference to the fragment. This weak
		 * reference is its only link, and messages arriving after the fragment is collected are
		 * dropped.
		 */
		private WeakReference<MyAdvantagesDialogFragment>	weakReference;
		
		private WeakRefHandler(MyAdvantagesDialogFragment fragment) {
			this.weakReference = new WeakReference<MyAdvantagesDialogFragment>(fragment);
		}
		
		private void setTarget(MyAdvantagesDialogFragment fragment) {
			// The old reference is cleared before it is replaced, so a previous target cannot
			// still be reached through it.
			this.weakReference.clear();
			this.weakReference = new WeakReference<MyAdvantagesDialogFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// get() returns null once the fragment has been garbage collected, and the message is
			// then ignored.
			MyAdvantagesDialogFragment fragment = weakReference.get();
			if(fragment != null)
				fragment.updateView(msg);
		}
	}
	
	/**
	 * Only arg1 100 is acted on. Other codes and a null message are ignored. The update is posted
	 * through the activity's runOnUiThread, and it is skipped when the fragment is no longer
	 * attached.
	 */
	private void updateView(Message message) {
		if(message != null) {
			switch (message.arg1) {
			// pack subscribed
			case 100:
				if(getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateAdvantages();
						}
					});
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Labels are refreshed only when the manager exists and reports the premium pack as available.
	 * Otherwise the prices stay as initComponents set them.
	 */
	private void updateAdvantages() {
		if(manager != null && manager.isPackPremiumAvailable()) {
			updateAdvantagesView();
		}
	}
	
	/**
	 * Replaces store price texts with the subscribed label and mobile price texts with the billed
	 * label, according to the manager's per-channel flags. A mobile label that is not billed is
	 * switched to the in-progress text only when the stored status equals "-1". Otherwise it is
	 * left unchanged, and no branch restores the original prices.
	 */
	private void updateAdvantagesView() {
		if(manager.isOptionPremiumSubscribed()) {
			textViewAdvantagesPremiumGPPrice.setText(ChatApplication.getInstance().getString(R.string.myAdvantagesSubscribed));
		}
		if(manager.isOptionVoiceSubscribed()) {
			textViewAdvantagesVoiceGPPrice.setText(ChatApplication.getInstance().getString(R.string.myAdvantagesSubscribed));
		}
        if(manager.isOptionMsgGPSubscribed()) {
        	textViewAdvantagesMsgGPPrice.setText(ChatApplication.getInstance().getString(R.string.myAdvantagesSubscribed));
        }
        if (manager.isOptionMsgMobileSubscribed()) {
        	textViewAdvantagesMsgMobilePrice.setText(ChatApplication.getInstance().getString(R.string.billed));
        } else {
			// An empty or missing status leaves the message mobile price text as it was.
			String billStatus = new AppPreferences(ChatApplication.getContext()).getStringPrefs("PREFERENCES_NOAD_BILLED_STATUS");
			// -1 means billing in progress
			if(!TextUtils.isEmpty(billStatus) && billStatus.equalsIgnoreCase(Integer.toString(-1))) {
				textViewAdvantagesMsgMobilePrice.setText(ChatApplication.getInstance().getString(R.string.billedInProgress));
			}
        }
        if (manager.isOptionAdGPSubscribed()) {
			textViewAdvantagesNoAdGPPrice.setText(ChatApplication.getInstance().getString(R.string.myAdvantagesSubscribed));
        }
        if (manager.isOptionAdMobileSubscribed()) {
        	textViewAdvantagesNoAdMobilePrice.setText(ChatApplication.getInstance().getString(R.string.billed));
        } else {
			// Reads the same preference key as the message branch above, so the in-progress state
			// of both mobile labels follows one stored value.
			String billStatus = new AppPreferences(ChatApplication.getContext()).getStringPrefs("PREFERENCES_NOAD_BILLED_STATUS");
			if(!TextUtils.isEmpty(billStatus) && billStatus.equalsIgnoreCase(Integer.toString(-1))) {
				textViewAdvantagesNoAdMobilePrice.setText(ChatApplication.getInstance().getString(R.string.billedInProgress));
			}
        }
	}
}
