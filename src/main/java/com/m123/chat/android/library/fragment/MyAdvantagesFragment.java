/*
 * Shows the account's paid advantages (premium pack, voice option, message option, no-ad option)
 * with their prices, subscription state and, for voice, the remaining call credit. The manager is
 * read in onCreate, and onCreateView then builds the view, the handler and the click listeners, in
 * that order, before onResume refreshes the subscription state. Voice credit is fetched on a
 * background thread, which posts a Message whose arg1 names the block to fill; WeakRefHandler
 * hands it to updateView, which redraws on the UI thread. Clicks either open the unsubscribe
 * dialog, show an alert, or hand the handler to MenuActivity's purchase and mobile payment calls.
 */
package com.m123.chat.android.library.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.MobilePaymentConfiguration;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.MyAdvantagesUnsubscribeDialogFragment;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.utils.TextViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Must be hosted by a MenuActivity, because onResume, onPrepareOptionsMenu, the mobile payment
 * clicks, goToPurchase and onActivityResult all cast getActivity() to it.
 */
public class MyAdvantagesFragment extends Fragment {

	// **********//
	// ATTRIBUTE //
	// **********//
	private WeakRefHandler weakRefHandler;
	/**
	 * Shared between the UI thread and the credit thread started by getVoiceCredit. It is set in
	 * onCreate and set again in every onResume, so every check below reads the manager current at
	 * the last resume.
	 */
	private Manager manager;
	/**
	 * Price labels start with the price text from initComponents and may be replaced with a
	 * subscribed, billed or in-progress text by updateAdvantagesView.
	 */
	private TextView textViewMyAdvantagesPremiumGPPrice;
	private TextView textViewMyAdvantagesNoAdGPPrice;
	private TextView textViewMyAdvantagesNoAdMobilePrice;
	private TextView textViewMyAdvantagesVoiceGPPrice;
	private TextView textViewMyAdvantagesMessageGPPrice;
	private TextView textViewMyAdvantagesMessageMobilePrice;
	/**
	 * Each table is the click target of one offer; the two mobile tables are hidden unless a
	 * matching mobile payment configuration exists.
	 */
	private TableLayout tableLayoutMyAdvantagesPremiumGPPrice;
	private TableLayout tableLayoutMyAdvantagesNoAdGPPrice;
	private TableLayout tableLayoutMyAdvantagesNoAdMobilePrice;
	private TableLayout tableLayoutMyAdvantagesVoiceGPPrice;
	private TableLayout tableLayoutMyAdvantagesMessageGPPrice;
	private TableLayout tableLayoutMyAdvantagesMessageMobilePrice;
	/**
	 * Each credit block has a pair of bars, the credit bar and a wait bar. getVoiceCredit and
	 * setProgressBarCredit switch which of the two is visible.
	 */
	private ProgressBar progressBarMyAdvantagesPremiumPackCredit;
	private ProgressBar progressBarWaitMyAdvantagesPremiumPackCredit;
	private ProgressBar progressBarMyAdvantagesVoiceCredit;
	private ProgressBar progressBarWaitMyAdvantagesVoiceCredit;
	private TextView textViewMyAdvantagesPremiumPackCreditRemaining;
	private TextView textViewMyAdvantagesVoiceRemaining;
	/**
	 * Kept so that updateCreditComponents can look up the credit layouts after onCreateView has
	 * returned.
	 */
	private ViewGroup rootView;

	// **********//
	// CONSTANT //
	// **********//
	private static final int MSG_TYPE_VOICE_CREDIT_FROM_PREMIUMPACK = 1;
	/**
	 * Values carried in Message.arg1 from the credit thread to updateView, choosing the premium
	 * pack block or the voice option block. updateView also handles arg1 value 100.
	 */
	private static final int MSG_TYPE_VOICE_CREDIT_FROM_OPTIONVOICE = 2;

	// *************//
	// CONSTRUCTOR //
	// *************//
	/**
	 * Create a new instance of MyAdvantagesFragment.
	 *
	 * @return MyAdvantagesFragment instance
	 */
	public static MyAdvantagesFragment newInstance() {
		// Takes no arguments and sets no Bundle; all state comes from the application's manager.
		return new MyAdvantagesFragment();
	}// MyAdvantagesFragment

	// ********//
	// METHOD //
	// ********//
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onCreateView, because initComponents reads prices and payment
		// configurations from this manager.
		manager = ChatApplication.getInstance().getManager();
	}// onCreate

	@Override
	public void onResume() {
		super.onResume();
		// Fetched again so that subscription changes made elsewhere show up when the screen comes
		// back.
		manager = ChatApplication.getInstance().getManager();
		if (getActivity() != null) {
			// The casts throw ClassCastException if the host is not a MenuActivity.
			getActivity().setTitle(
					NavigationUtils.getBoldAndUpperCaseScreenTitle(ChatApplication.getInstance().getString(R.string.myAdvantagesMenu)));
			((MenuActivity) getActivity()).manageBannerAdVisibility();
			((MenuActivity) getActivity()).displayInterstitial();
			((MenuActivity) getActivity()).trackGA("My advantages", null);

		}
		// Runs on every resume, so the subscribed texts and credit bars are rebuilt each time the
		// screen is shown.
		updateAdvantages();
	}// onResume

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container, final Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_my_advantages,
				container, false);
		setHasOptionsMenu(true);
		// initComponents must come before onClickListener, which sets listeners on the tables it
		// looks up. initHandler must come before any click, because the clicks pass getHandler()
		// on.
		initComponents(rootView);
		initHandler();
		onClickListener();

		return rootView;
	}// onCreateView

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Greys out the overflow menu entry while this screen is in front.
		if (getActivity() != null) {
			((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
		}
		super.onPrepareOptionsMenu(menu);
	}// onPrepareOptionsMenu

	/**
	 * Init components
	 *
	 * @param rootView
	 */
	private void initComponents(ViewGroup rootView) {
		// IDs
		TextView textViewMyAdvantagesPremiumTitle = rootView.findViewById(R.id.textViewMyAdvantagesPremiumPackTitle);
		TextView textViewMyAdvantagesPremiumDescription = rootView.findViewById(R.id.textViewMyAdvantagesPremiumPackDescription);
		// Only views that are updated later are kept in fields; titles, descriptions and labels
		// stay local.
		textViewMyAdvantagesPremiumGPPrice = rootView.findViewById(R.id.textViewMyAdvantagesPremiumGPPrice);

		TextView textViewMyAdvantagesVoiceTitle = rootView.findViewById(R.id.textViewMyAdvantagesVoiceTitle);
		TextView textViewMyAdvantagesVoiceDescription = rootView.findViewById(R.id.textViewMyAdvantagesVoiceDescription);
		textViewMyAdvantagesVoiceGPPrice = rootView.findViewById(R.id.textViewMyAdvantagesVoiceGPPrice);

		TextView textViewMyAdvantagesMessageTitle = rootView.findViewById(R.id.textViewMyAdvantagesMessageTitle);
		TextView textViewMyAdvantagesMessageDescription = rootView.findViewById(R.id.textViewMyAdvantagesMessageDescription);
		textViewMyAdvantagesMessageGPPrice = rootView.findViewById(R.id.textViewMyAdvantagesMessageGPPrice);
		textViewMyAdvantagesMessageMobilePrice = rootView.findViewById(R.id.textViewMyAdvantagesMessageMobilePrice);

		TextView textViewMyAdvantagesNoAdTitle = rootView.findViewById(R.id.textViewMyAdvantagesNoAdTitle);
		TextView textViewMyAdvantagesNoAdDescription = rootView.findViewById(R.id.textViewMyAdvantagesNoAdDescription);

		TextView textViewMyAdvantagesPremiumPackCreditLabel = rootView.findViewById(R.id.textViewMyAdvantagesPremiumPackCreditLabel);
		textViewMyAdvantagesPremiumPackCreditRemaining = rootView.findViewById(R.id.textViewMyAdvantagesPremiumPackCreditRemaining);
		progressBarMyAdvantagesPremiumPackCredit = rootView.findViewById(R.id.progressBarMyAdvantagesPremiumPackCredit);
		progressBarWaitMyAdvantagesPremiumPackCredit = rootView.findViewById(R.id.progressBarWaitMyAdvantagesPremiumPackCredit);

		TextView textViewMyAdvantagesVoiceCreditLabel = rootView.findViewById(R.id.textViewMyAdvantagesVoiceCreditLabel);
		textViewMyAdvantagesVoiceRemaining = rootView.findViewById(R.id.textViewMyAdvantagesVoiceRemaining);
		progressBarMyAdvantagesVoiceCredit = rootView.findViewById(R.id.progressBarMyAdvantagesVoiceCredit);
		progressBarWaitMyAdvantagesVoiceCredit = rootView.findViewById(R.id.progressBarWaitMyAdvantagesVoiceCredit);

		textViewMyAdvantagesNoAdGPPrice = rootView.findViewById(R.id.textViewMyAdvantagesNoAdGPPrice);
		textViewMyAdvantagesNoAdMobilePrice = rootView.findViewById(R.id.textViewMyAdvantagesNoAdMobilePrice);

		tableLayoutMyAdvantagesPremiumGPPrice = rootView.findViewById(R.id.tableLayoutMyAdvantagesPremiumGPPrice);
		tableLayoutMyAdvantagesVoiceGPPrice = rootView.findViewById(R.id.tableLayoutMyAdvantagesVoiceGPPrice);
		tableLayoutMyAdvantagesMessageGPPrice = rootView.findViewById(R.id.tableLayoutMyAdvantagesMessageGPPrice);
		tableLayoutMyAdvantagesMessageMobilePrice = rootView.findViewById(R.id.tableLayoutMyAdvantagesMessageMobilePrice);
		tableLayoutMyAdvantagesNoAdGPPrice = rootView.findViewById(R.id.tableLayoutMyAdvantagesNoAdGPPrice);
		tableLayoutMyAdvantagesNoAdMobilePrice = rootView.findViewById(R.id.tableLayoutMyAdvantagesNoAdMobilePrice);

		//SETTINGS
		textViewMyAdvantagesPremiumTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.myAdvantagesPremiumTitle)));
		textViewMyAdvantagesPremiumDescription.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.myAdvantagesPremiumDescription)));
		// TextUtils.isEmpty is true for null as well as "", so a missing server price falls back
		// to the bundled default. Either way a space and the per-month text are appended, so a
		// price P is shown as "P " followed by that text.
		String premiumPackPrice = TextUtils.isEmpty(manager.getPremiumPrice())
                ? getString(R.string.advantagePremiumDefaultPrice) : manager.getPremiumPrice();
		premiumPackPrice += " " + getString(R.string.myAdvantagesPerMonth);
		textViewMyAdvantagesPremiumGPPrice.setText(premiumPackPrice);

		textViewMyAdvantagesVoiceTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.myAdvantagesVoiceTitle)));
		textViewMyAdvantagesVoiceDescription.setText(Html.fromHtml(getString(R.string.myAdvantagesVoiceDescription)));
		String voiceOptionPrice = TextUtils.isEmpty(manager.getVoicePrice()) ? getString(R.string.advantageVoiceDefaultPrice):manager.getVoicePrice();
		voiceOptionPrice += " " + getString(R.string.myAdvantagesPerMonth);
		textViewMyAdvantagesVoiceGPPrice.setText(voiceOptionPrice);

		textViewMyAdvantagesMessageTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.myAdvantagesMessageTitle)));
		textViewMyAdvantagesMessageDescription.setText(Html.fromHtml(getString(R.string.myAdvantagesMessageDescription)));
        String messageOptionPrice = TextUtils.isEmpty(manager.getMsgPrice()) ? getString(R.string.advantageMsgDefaultPrice): manager.getMsgPrice();
		messageOptionPrice += " " + getString(R.string.myAdvantagesPerMonth);
		textViewMyAdvantagesMessageGPPrice.setText(messageOptionPrice);

		textViewMyAdvantagesNoAdTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.myAdvantagesPubTitle)));
		textViewMyAdvantagesNoAdDescription.setText(Html.fromHtml(getString(R.string.myAdvantagesPubDescription)));
		String adOptionPrice = TextUtils.isEmpty(manager.getAdPrice()) ? getString(R.string.advantagePubDefaultPrice):manager.getAdPrice();
		adOptionPrice += " " + getString(R.string.myAdvantagesPerMonth);
		textViewMyAdvantagesNoAdGPPrice.setText(adOptionPrice);

		// Collects every text view on the screen so the custom typeface is applied in one call;
		// the list is cleared once it has been used.
		ArrayList<TextView> listTextViewMyAdvantages = new ArrayList<>();
		listTextViewMyAdvantages.add(textViewMyAdvantagesPremiumTitle);
		listTextViewMyAdvantages.add(textViewMyAdvantagesPremiumDescription);
		listTextViewMyAdvantages.add(textViewMyAdvantagesPremiumGPPrice);

		listTextViewMyAdvantages.add(textViewMyAdvantagesVoiceTitle);
		listTextViewMyAdvantages.add(textViewMyAdvantagesVoiceDescription);
		listTextViewMyAdvantages.add(textViewMyAdvantagesVoiceGPPrice);

		listTextViewMyAdvantages.add(textViewMyAdvantagesMessageTitle);
		listTextViewMyAdvantages.add(textViewMyAdvantagesMessageDescription);
		listTextViewMyAdvantages.add(textViewMyAdvantagesMessageGPPrice);
		listTextViewMyAdvantages.add(textViewMyAdvantagesMessageMobilePrice);

		listTextViewMyAdvantages.add(textViewMyAdvantagesNoAdTitle);
		listTextViewMyAdvantages.add(textViewMyAdvantagesNoAdDescription);
		listTextViewMyAdvantages.add(textViewMyAdvantagesNoAdGPPrice);
		listTextViewMyAdvantages.add(textViewMyAdvantagesNoAdMobilePrice);

		listTextViewMyAdvantages.add(textViewMyAdvantagesPremiumPackCreditLabel);
		listTextViewMyAdvantages.add(textViewMyAdvantagesPremiumPackCreditRemaining);

		listTextViewMyAdvantages.add(textViewMyAdvantagesVoiceCreditLabel);
		listTextViewMyAdvantages.add(textViewMyAdvantagesVoiceRemaining);

		TextViewUtils.updateTypeFace(listTextViewMyAdvantages);
		listTextViewMyAdvantages.clear();

		// Both mobile rows start hidden and are shown only when the loop below finds a
		// configuration with a matching product name.
		tableLayoutMyAdvantagesNoAdMobilePrice.setVisibility(View.GONE);
		tableLayoutMyAdvantagesMessageMobilePrice.setVisibility(View.GONE);
		// Product names are compared case-insensitively against string resources. A configuration
		// that matches neither name is ignored, and if two match the same name the last one sets
		// the text.
		if (manager.getMobilePaymentConfigurations() != null && manager.getMobilePaymentConfigurations().size() > 0) {
			for (MobilePaymentConfiguration mobilePaymentConfiguration : manager.getMobilePaymentConfigurations()) {
				if (mobilePaymentConfiguration.getProductName().equalsIgnoreCase(getString(R.string.topMsgPaymentMobileProductName))) {
					tableLayoutMyAdvantagesMessageMobilePrice.setVisibility(View.VISIBLE);
					// Built as price, currency and frequency text separated by single spaces; the
					// mobile price is not passed through the per-month suffix used for the other
					// prices.
					String price = mobilePaymentConfiguration.getPrice() +" "+
					 mobilePaymentConfiguration.getCurrency() + " " + getString(R.string.advantageTopMsgMobileFrequency);
				   textViewMyAdvantagesMessageMobilePrice.setText(price);
				} else if (mobilePaymentConfiguration.getProductName().equalsIgnoreCase(getString(R.string.noAdPaymentMobileProductName))) {
					tableLayoutMyAdvantagesNoAdMobilePrice.setVisibility(View.VISIBLE);
					String price = mobilePaymentConfiguration.getPrice() +" "+
							mobilePaymentConfiguration.getCurrency() + " " + getString(R.string.advantageNoAdMobileFrequency);
					textViewMyAdvantagesNoAdMobilePrice.setText(price);
				}
			}
		}
	}// initComponents

	/**
	 * Init handler
	 */
	private void initHandler() {
		// onCreateView can run more than once on the same fragment instance, so an existing
		// handler is kept and only pointed at this instance again, which keeps the Handler passed
		// earlier to MenuActivity calls valid.
		if (weakRefHandler == null){
			weakRefHandler =	new WeakRefHandler(this);
		}else {
			weakRefHandler.setTarget(this);
		}
	}// initHandler

	/**
	 * Dispatch point for every message the handler receives; a null message or an unknown arg1
	 * does nothing. Each case queues its work with runOnUiThread and skips it when the fragment is
	 * no longer attached.
	 */
	private void updateView(final Message message) {
		if (message != null) {
			switch (message.arg1) {
				case MSG_TYPE_VOICE_CREDIT_FROM_PREMIUMPACK:
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setProgressBarCredit(MSG_TYPE_VOICE_CREDIT_FROM_PREMIUMPACK);
							}
						});
					}
					break;
				case MSG_TYPE_VOICE_CREDIT_FROM_OPTIONVOICE:
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setProgressBarCredit(MSG_TYPE_VOICE_CREDIT_FROM_OPTIONVOICE);
							}
						});
					}
					break;
				// Manager refreshed in a separate thread
				case 100:
					// Rebuilds the subscription texts and credit blocks from the manager once it
					// has been refreshed.
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateAdvantages();
							}
						});
					}
					break;
				default:
					break;
			}
		}
	}// updateView

	/**
	 * Update advantages
	 */
	private void updateAdvantages() {
		// Nothing is updated while the manager is null or the premium pack is not available, so
		// the prices from initComponents stay on screen.
		if (manager != null && manager.isPackPremiumAvailable()) {
			updateAdvantagesView();
			updateCreditComponents();
		}
	}// updateAdvantages

	/**
	 * Update advantages view
	 */
	private void updateAdvantagesView() {
		// Premium
		if (manager.isOptionPremiumSubscribed()) {
			// Each subscribed check only overwrites the price text; nothing here restores the
			// price if a subscription ends, that happens only when initComponents runs again.
			textViewMyAdvantagesPremiumGPPrice.setText(ChatApplication.getInstance().getString(R.string.myAdvantagesSubscribed));
		}

		// OptionVoice
		if (manager.isOptionVoiceSubscribed()) {
			textViewMyAdvantagesVoiceGPPrice.setText(ChatApplication.getInstance().getString(R.string.myAdvantagesSubscribed));
		}

		// OptionMsg from GP
		if (manager.isOptionMsgGPSubscribed()) {
			textViewMyAdvantagesMessageGPPrice.setText(ChatApplication.getInstance().getString(R.string.myAdvantagesSubscribed));
		}

		// OptionMsg from Mobile
		if(manager.isOptionMsgMobileSubscribed()) {
			textViewMyAdvantagesMessageMobilePrice.setText(ChatApplication.getInstance().getString(R.string.billed));
		} else {
			// When the mobile message option is not billed, the text becomes the in-progress
			// message only if the stored preference equals the string "-1" (case ignored); an
			// empty or missing value leaves the current text.
			String inProgress = new AppPreferences(ChatApplication.getContext()).
					getStringPrefs("PREFERENCES_NOAD_BILLED_STATUS");
			if (!TextUtils.isEmpty(inProgress) && inProgress.equalsIgnoreCase(Integer.toString(-1))) {
				textViewMyAdvantagesMessageMobilePrice.setText(ChatApplication.getInstance().getString(R.string.billedInProgress));
			}
		}

		// NoAd from GP
		if (manager.isOptionAdGPSubscribed()) {
			textViewMyAdvantagesNoAdGPPrice.setText(ChatApplication.getInstance().getString(R.string.myAdvantagesSubscribed));
		}

		// NoAd from Mobile
		if (manager.isOptionAdMobileSubscribed()) {
			textViewMyAdvantagesNoAdMobilePrice.setText(ChatApplication.getInstance().getString(R.string.billed));
		} else {
			String inProgress = new AppPreferences(ChatApplication.getContext()).
					getStringPrefs("PREFERENCES_NOAD_BILLED_STATUS");
			if (!TextUtils.isEmpty(inProgress) && inProgress.equalsIgnoreCase(Integer.toString(-1))) {
				textViewMyAdvantagesNoAdMobilePrice.setText(ChatApplication.getInstance().getString(R.string.billedInProgress));
			}
		}
	}// updateAdvantagesView

	/**
	 * Update credit components
	 */
	private void updateCreditComponents() {
		// Looked up on each call rather than kept in fields; rootView must already be set by
		// onCreateView.
		final LinearLayout linearLayoutMyAdvantagesPremiumPackCredit = (LinearLayout) rootView.findViewById(R.id.linearLayoutMyAdvantagesPremiumPackCredit);
		final LinearLayout linearLayoutMyAdvantagesVoiceCredit = (LinearLayout) rootView.findViewById(R.id.linearLayoutMyAdvantagesVoiceCredit);

		// Premium
		if (manager.isOptionPremiumSubscribed()) {
			// Premium takes precedence over the voice option: only the premium credit block can be
			// visible here.
			linearLayoutMyAdvantagesVoiceCredit.setVisibility(View.GONE);
			if (manager.isBadVipAccountForVoice()) {
				linearLayoutMyAdvantagesPremiumPackCredit.setVisibility(View.GONE);
			} else {
				linearLayoutMyAdvantagesPremiumPackCredit.setVisibility(View.VISIBLE);
				getVoiceCredit();
			}
		}
		// Only voice
		else if (manager.isOptionVoiceSubscribed()) {
			linearLayoutMyAdvantagesPremiumPackCredit.setVisibility(View.GONE);
			// An account flagged by isBadVipAccountForVoice gets no credit block at all, and no
			// credit request is made.
			if (manager.isBadVipAccountForVoice()) {
				linearLayoutMyAdvantagesVoiceCredit.setVisibility(View.GONE);
			} else {
				linearLayoutMyAdvantagesVoiceCredit.setVisibility(View.VISIBLE);
				getVoiceCredit();
			}
		} else {
			// Neither premium nor voice subscribed: both credit blocks are hidden and no credit
			// request is made.
			linearLayoutMyAdvantagesPremiumPackCredit.setVisibility(View.GONE);
			linearLayoutMyAdvantagesVoiceCredit.setVisibility(View.GONE);
		}
	}// updateCreditComponents

	/**
	 * Get Voice Credit
	 */
	private void getVoiceCredit() {
		// The block is chosen again from the premium flag, matching the branch order in
		// updateCreditComponents, so the message type always names the block that was made
		// visible.
		int messageType = 0;
		if (manager.isOptionPremiumSubscribed()) {
			progressBarMyAdvantagesPremiumPackCredit.setVisibility(View.VISIBLE);
			progressBarWaitMyAdvantagesPremiumPackCredit.setVisibility(View.GONE);
			messageType = MSG_TYPE_VOICE_CREDIT_FROM_PREMIUMPACK;
		} else {
			progressBarMyAdvantagesVoiceCredit.setVisibility(View.VISIBLE);
			progressBarWaitMyAdvantagesVoiceCredit.setVisibility(View.GONE);
			messageType = MSG_TYPE_VOICE_CREDIT_FROM_OPTIONVOICE;
		}
		// Copied into a final local so the anonymous Runnable can capture it.
		final int messageTypeInThread = messageType;
		// getSipUserInfo runs off the UI thread; the view is only touched again after the handler
		// has delivered the message to updateView.
		new Thread(new Runnable() {
			// *********************//
			// Runnable's Method //
			// *********************//
			@Override
			public void run() {
				// *******************//
				// Get Sip User Info //
				// *******************//
				try {
					// The manager is expected to hold the new credit values after this call,
					// because setProgressBarCredit reads them straight from the manager rather
					// than from the message.
					manager.getSipUserInfo();
					Message message = new Message();
					message.arg1 = messageTypeInThread;
					getHandler().sendMessage(message);
				}
				catch (final Exception e) {
					// If the call throws, no message is sent and the credit block keeps whatever
					// state it had before.
					e.printStackTrace();
				}// try

			}// run
		}).start();
	}// getVoiceCredit

	/**
	 * Set progress bar credit
	 *
	 * @param voiceCreditType
	 */
	private void setProgressBarCredit(final int voiceCreditType) {
		// Settings color according credit
		final float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		// Eight values give the x and y radius of each of the four corners, all 5dp converted to
		// pixels; the null inset makes the rounded rectangle fully filled.
		final float[] outerRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
		final ShapeDrawable progressDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
		// Credit values are in seconds and are read from the manager at draw time.
		final int progressBarCreditRemaining = manager.getVoiceCreditRemaining();
		final int progressBarCreditTotal = manager.getVoiceCreditTotal();
		String color;
		// Integer thresholds: with a total of 3000 seconds, 60% is 1800 and 25% is 750. A
		// remaining value of 1800 or more is blue, below 750 is red, and 1200 falls in between and
		// is orange. A total of 0 makes the first test true for any remaining value of 0 or more.
		if (progressBarCreditRemaining >= (progressBarCreditTotal * 60 / 100)) {
			color = "#4295CC";
		} else {
			if (progressBarCreditRemaining < (progressBarCreditTotal * 25 / 100)) {
				color = "#F22613";
			} else {
				color = "#E67E22";
			}
		}
		progressDrawable.getPaint().setColor(Color.parseColor(color));
		// ProgressBar sets the clip drawable's level from the progress, so the coloured shape is
		// cut from the start edge to the filled share of the width.
		final ClipDrawable progressClip = new ClipDrawable(progressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

		// Both branches are the same apart from the views they touch; any other value of
		// voiceCreditType builds the drawable and then changes nothing.
		if (voiceCreditType == MSG_TYPE_VOICE_CREDIT_FROM_PREMIUMPACK) {
			progressBarMyAdvantagesPremiumPackCredit.setProgressDrawable(progressClip);
			progressBarMyAdvantagesPremiumPackCredit.setBackground(ChatApplication.getInstance().getResources().getDrawable(
					R.drawable.custom_progressbar));

			// Getting info from "manager" (see just above)
			progressBarMyAdvantagesPremiumPackCredit.setProgress(0);

			// 1 voice minute = 60 seconds
			progressBarMyAdvantagesPremiumPackCredit.setProgress(progressBarCreditRemaining / 60);
			// Values are shown in whole minutes by integer division: 1230 remaining and 3000 total
			// seconds display as 20 of 50.
			progressBarMyAdvantagesPremiumPackCredit.setMax(progressBarCreditTotal / 60);
			textViewMyAdvantagesPremiumPackCreditRemaining.setText(String.format(
					ChatApplication.getInstance().getString(R.string.myAdvantagesVoiceCreditRemaining),
					String.valueOf(progressBarCreditRemaining / 60), String.valueOf(progressBarCreditTotal / 60)));

			// Once the values are shown, the wait bar is made invisible and the credit bar
			// visible.
			progressBarWaitMyAdvantagesPremiumPackCredit.setVisibility(View.INVISIBLE);
			progressBarMyAdvantagesPremiumPackCredit.setVisibility(View.VISIBLE);
		} else if (voiceCreditType == MSG_TYPE_VOICE_CREDIT_FROM_OPTIONVOICE) {
			progressBarMyAdvantagesVoiceCredit.setProgressDrawable(progressClip);
			progressBarMyAdvantagesVoiceCredit.setBackground(ChatApplication.getInstance().getResources().getDrawable(
					R.drawable.custom_progressbar));

			// Getting info from "manager" (see just above)
			progressBarMyAdvantagesVoiceCredit.setProgress(0);

			// 1 voice minute = 60 seconds
			progressBarMyAdvantagesVoiceCredit.setProgress(progressBarCreditRemaining / 60);
			progressBarMyAdvantagesVoiceCredit.setMax(progressBarCreditTotal / 60);
			textViewMyAdvantagesVoiceRemaining.setText(String.format(
					ChatApplication.getInstance().getString(R.string.myAdvantagesVoiceCreditRemaining),
					String.valueOf(progressBarCreditRemaining / 60), String.valueOf(progressBarCreditTotal / 60)));

			progressBarWaitMyAdvantagesVoiceCredit.setVisibility(View.INVISIBLE);
			progressBarMyAdvantagesVoiceCredit.setVisibility(View.VISIBLE);
		}
	}// setProgressBarCredit

	/**
	 * OnClickListener
	 */
	private void onClickListener() {
		// The checks run in order: an active premium pack opens its unsubscribe dialog, holding
		// all options gets its own alert ahead of the one-option alert, and only a user with no
		// option at all reaches the purchase. The code 1 is passed to both the dialog and the
		// purchase.
		tableLayoutMyAdvantagesPremiumGPPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (manager.isOptionPremiumSubscribed()) {
					goToUnsubscribeView(1);
				} else if (manager.isAllOptionsSubscriber()) {
					TextViewUtils.alert(ChatApplication.getInstance().getString(R.string.myAdvantagesAllAdvantagesAlreadySubscribedAndSubscribePremiumPack));
				} else if (manager.isOptionVoiceSubscribed() || manager.isOptionMsgSubscribed() || manager.isOptionAdSubscribed()) {
					TextViewUtils.alert(ChatApplication.getInstance().getString(R.string.myAdvantagesAdvantageAlreadySubscribedAndSubscribePremiumPack));
				} else {
					goToPurchase(1);
				}
			}
		});

		// Voice uses option code 2. The voice option can be bought only when the premium pack is
		// not active, since the pack check comes before the purchase.
		tableLayoutMyAdvantagesVoiceGPPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (manager.isOptionVoiceSubscribed()) {
					goToUnsubscribeView(2);
				} else if(manager.isOptionPremiumSubscribed()) {
					TextViewUtils.alert(ChatApplication.getInstance().getString(R.string.myAdvantagesPremiumPackAlreadySubscribedAndSubscribeAdvantage));
				} else {
					goToPurchase(2);
				}
			}
		});

		tableLayoutMyAdvantagesMessageGPPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isOptionMsgSubscribed covers both billing sources, so a user billed through the
				// mobile payment gets the already-billed alert instead of the unsubscribe dialog
				// for code 3.
				if (manager.isOptionMsgSubscribed()) {
					// If billed from MobileService, user can't unsubscribe
					if (manager.isOptionMsgMobileSubscribed()) {
						TextViewUtils.alert(getString(R.string.alreadyBilled));
					} else {
						goToUnsubscribeView(3);
					}
				} else if(manager.isOptionPremiumSubscribed()) {
					TextViewUtils.alert(ChatApplication.getInstance().getString(R.string.myAdvantagesPremiumPackAlreadySubscribedAndSubscribeAdvantage));
				} else {
					goToPurchase(3);
				}
			}
		});

		// The mobile row never opens the unsubscribe dialog. The purchase goes through
		// MenuActivity.makeMobilePayment with this fragment's handler and code 203.
		tableLayoutMyAdvantagesMessageMobilePrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (manager.isOptionMsgSubscribed()) {
					// We don't display Unsubscribe dialog, user can't unsubscribe from mobile
					TextViewUtils.alert(getString(R.string.alreadyBilled));
				} else if(manager.isOptionPremiumSubscribed()) {
					TextViewUtils.alert(ChatApplication.getInstance().getString(R.string.myAdvantagesPremiumPackAlreadySubscribedAndSubscribeAdvantage));
				} else {
					((MenuActivity) getActivity()).makeMobilePayment(getHandler(), 203);
				}
			}
		});

		// Same rules as the message row, with option code 4 and the ad subscription flags.
		tableLayoutMyAdvantagesNoAdGPPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (manager.isOptionAdSubscribed()) {
					// If billed from MobileService, user can't unsubscribe
					if (manager.isOptionAdMobileSubscribed()) {
						TextViewUtils.alert(getString(R.string.alreadyBilled));
					} else {
						goToUnsubscribeView(4);
					}
				} else if(manager.isOptionPremiumSubscribed()) {
					TextViewUtils.alert(ChatApplication.getInstance().getString(R.string.myAdvantagesPremiumPackAlreadySubscribedAndSubscribeAdvantage));
				} else {
					goToPurchase(4);
				}
			}
		});

		// Same rules as the mobile message row, with payment code 204.
		tableLayoutMyAdvantagesNoAdMobilePrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (manager.isOptionAdSubscribed()) {
					// We don't display Unsubscribe dialog, user can't unsubscribe from mobile
					TextViewUtils.alert(getString(R.string.alreadyBilled));
				} else if(manager.isOptionPremiumSubscribed()) {
					TextViewUtils.alert(ChatApplication.getInstance().getString(R.string.myAdvantagesPremiumPackAlreadySubscribedAndSubscribeAdvantage));
				} else {
					((MenuActivity) getActivity()).makeMobilePayment(getHandler(), 204);
				}
			}
		});
	}// onClickListener

	/**
	 * Go to Unsubscribe view
	 *
	 * @param optionType
	 */
	private void goToUnsubscribeView(final int optionType) {
		// Does nothing when the fragment is detached. Any exception thrown while creating or
		// showing the dialog is dropped, so the click then has no visible effect.
		if (getActivity() != null) {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			if (fragmentManager != null) {
				try {
					MyAdvantagesUnsubscribeDialogFragment myAdvantagesUnsubscribeDialogFragment = MyAdvantagesUnsubscribeDialogFragment.newInstance(optionType);
					// Tag under which the dialog is added to the fragment manager.
					final String CONST_FRAGMENT_PACK_UNSUBSCRIBE = "fragment_pack_unsubscribe";
					myAdvantagesUnsubscribeDialogFragment.show(fragmentManager, CONST_FRAGMENT_PACK_UNSUBSCRIBE);
				} catch (Exception e) {
				}
			}
		}
	}// goToUnsubscribeView

	/**
	 * Go to Purchase view
	 *
	 * @param optionType
	 */
	private void goToPurchase(final int optionType) {
		// The analytics event is logged before the attachment check, so it is recorded even when
		// the purchase call is then skipped.
		AnalyticsUtils.trackGASettingsPurchaseEvent(optionType);
		if (getActivity() != null) {
			((MenuActivity) getActivity()).subscribePackPremium(getHandler(), optionType);
		}
	}// goToPurchase

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The activity's helper gets the result first; super is called only when the helper exists
		// and reports that it did not handle it. When there is no activity or no helper, super is
		// not called.
		if (getActivity() != null && ((MenuActivity) getActivity()).getmHelper() != null
				&& !((MenuActivity) getActivity()).getmHelper().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}// onActivityResult

	/******************************************************************************/
	/**
	 * Getters & Setters
	 */
	private Handler getHandler() {
		// Returns the same handler across view recreations, as long as initHandler has run.
		return weakRefHandler;
	}// getHandler
	/******************************************************************************/

	private static class WeakRefHandler extends  Handler{
		/**
		 * Only a weak reference to the fragment is held, so messages still queued for this static
		 * handler do not keep the fragment alive.
		 */
		private WeakReference<MyAdvantagesFragment> weakReference;
		private WeakRefHandler(MyAdvantagesFragment fragment){
			this.weakReference = new WeakReference<>(fragment);
		}

		private  void setTarget(MyAdvantagesFragment fragment){
			// The old reference is cleared before being replaced, so only the latest instance
			// passed in receives messages.
			this.weakReference.clear();
			this.weakReference = new WeakReference<>(fragment);
		}
		@Override
		public void handleMessage(final Message message) {
			// If the fragment has been collected, the message is dropped without any action.
			MyAdvantagesFragment fragment = weakReference.get();
			if (fragment != null) {
				fragment.updateView(message);
			}
		}

	}
}// MyAdvantagesFragment
