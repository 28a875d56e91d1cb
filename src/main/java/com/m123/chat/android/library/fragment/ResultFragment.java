/*
 * Shows the users matching the saved search criteria as a two-column grid, fetched one page at a
 * time on a worker thread, with native ads placed at fixed slots on the first page. loadResult
 * asks the manager for the current page and posts a message in arg1 through WeakRefHandler to the
 * main looper. updateView then builds a new adapter with loadGridViewUsers, or appends a page with
 * reloadGridViewUsers. The static objects list is read and changed by the adapter, the click and
 * scroll listeners, the ad callbacks and the broadcast receiver, and a null entry in it marks an
 * ad still loading. isLoading, set by startLoading and cleared by stopLoading, blocks clicks,
 * paging and the buttons while a fetch runs.
 */
package com.m123.chat.android.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.sdk.AppLovinSdk;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.UserAdapter;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.listener.ItemClickListener;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.AndroidUtils;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import timber.log.Timber;

public class ResultFragment extends Fragment {
	/**
	 * Message kinds are carried in Message.arg1, not in what, and updateView dispatches on them.
	 */
	private static final int MSG_TYPE_TOAST_WITH_END_LOADING = 0;
	private static final int MSG_TYPE_LOAD_GRIDVIEW_USER = 1;
	private static final int MSG_TYPE_END_LOADING = 2;
	private static final int MSG_TYPE_RELOAD_GRIDVIEW_USER = 3;
	// Store instance variables
	private int rootFragment;
	// Layout View

	private WeakRefHandler weakRefHandler;
	/**
	 * Holds the MREC ad that is shown only when the search returns no users and ads are visible.
	 */
	private FrameLayout frameLayoutAd;

	RelativeLayout relativeLayoutResultList;
	private SwipeRefreshLayout swipeRefreshLayoutResult;

	private Button buttonResultTop;
	private TextView textViewResultNoResult, buttonResultModifySearch;
	private ProgressBar progressBarResultWait;

	// Adapter
	private UserAdapter userAdapter;

	// Manager
	private Manager manager;
	/**
	 * Grid adapter and layout manager are replaced on every first-page load and kept on appended
	 * pages.
	 */
	private RecyclerView recyclerViewResult;

	// Picture Loaded
	private PictureLoader pictureProfileLoader;

	// Callback
	private ItemClickListener itemClickListener;

	// Paging
	private int page = 0;

	/**
	 * True from startLoading until stopLoading. The scroll listener also sets it before moving to
	 * the next page, so a quick run of scroll events starts only one fetch.
	 */
	private Boolean isLoading = false;
	/**
	 * First visible position seen by the previous onScrolled call; comparing against it tells
	 * whether the user scrolls up or down.
	 */
	private int tmpFirstItemVisible = 0;
	/**
	 * Last visible position at the moment the end-of-list alert was shown; scrolling back above it
	 * re-arms the alert.
	 */
	private int tmpLastPositionVisible = 0;
	/**
	 * Set once a page comes back short or empty, which stops further paging; a non-appending load
	 * clears it.
	 */
	private Boolean isMaxResult = false;
	/**
	 * Keeps the end-of-list alert from showing again on every scroll event at the bottom.
	 */
	private Boolean isVisibleToastEndList = false;

	// Statistical tools
	private int maxLastPositionVisible;

	// Event reception
	private ReceiverMessage receiverMessage;
	/**
	 * Index in objects where the most recently appended page starts, used as the starting point
	 * for picture preloading.
	 */
	private int lastIndexListUser = 0;
	/**
	 * Guards against registering the receiver twice or unregistering one that is not registered.
	 */
	private boolean isReceiverRegistered = false;

	/**
	 * Users of the last fetched page. It is written on the worker thread and read on the main
	 * thread only after the handler message arrives. Being static, it is shared by every instance
	 * of this fragment.
	 */
	private static ArrayList<User> listResult;
	/**
	 * Backing list for the grid: User entries, loaded MaxNativeAdView entries, and null
	 * placeholders for ads still loading. Being static, it is shared across instances.
	 */
	private static ArrayList<Object> objects;

	/**
	 * Filled by loadCriteria before each first fetch, and read by the worker thread in loadResult.
	 */
	private CriteriaUser criteriaUser = new CriteriaUser();

	/**
	 * One flag per ad slot (2, 17 and 32). A set flag stops loadNativeAd from inserting a second
	 * placeholder while a load for that slot is pending.
	 */
	boolean firstNativeLoadingInProgress = false;
	boolean secondNativeLoadingInProgress = false;
	boolean thirdNativeLoadingInProgress = false;
	/**
	 * Loaded ads kept by slot index 0 to 2, so an older ad for the same slot can be destroyed when
	 * a new one arrives.
	 */
	ArrayList<MaxAd> nativesMaxAd = null;

	public ResultFragment() {
		super();
	}

	/**
	 * The root id goes into the arguments bundle, so it survives fragment recreation; onCreate
	 * reads it back.
	 */
	public static ResultFragment newInstance(int rootFragment) {
		ResultFragment frag = new ResultFragment();
		Bundle args = new Bundle();
		args.putInt("ROOT_FRAGMENT", rootFragment);

		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched again in onResume, so a manager replaced on the application while this fragment
		// was paused is picked up.
		manager = ChatApplication.getInstance().getManager();

		if (getArguments() != null)
			rootFragment = getArguments().getInt("ROOT_FRAGMENT");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_result_list, container, false);

		// Needed so that onPrepareOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
		// identify layout component
		initComponents(rootView);

		initPictureLoader();

		initItemClickListener();

		// The handler must exist before loadResult, because the worker thread posts its result
		// through getHandler. loadCriteria must also run first, because that thread reads
		// criteriaUser.
		initHandler();

		loadCriteria();

		// load result
		loadResult(false);

		// init all clickListener
		onClickListener();

		// onClickListener has already attached the scroll listener, so it needs recyclerViewResult
		// to be found in the layout.
		return rootView;
	}

	private void initComponents(ViewGroup rootView) {
		if (getActivity() != null)
			getActivity().setTitle(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.searchFragmentTitle), HtmlCompat.FROM_HTML_MODE_LEGACY));

		frameLayoutAd = rootView.findViewById(R.id.frameLayoutAd);

		relativeLayoutResultList = rootView.findViewById(R.id.relativeLayoutResultList);
		swipeRefreshLayoutResult = rootView.findViewById(R.id.swipeRefreshLayoutResult);
		buttonResultTop = rootView.findViewById(R.id.buttonResultTop);
		progressBarResultWait = rootView.findViewById(R.id.progressBarResultWait);
		recyclerViewResult = rootView.findViewById(R.id.recyclerViewResult);
		// A divider in each direction draws both the row and column separators of the two-column
		// grid.
		if (recyclerViewResult != null) {
			DividerItemDecoration dividerItemDecorationHorizontal = new DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL);
			dividerItemDecorationHorizontal.setDrawable(ChatApplication.getInstance().getDrawable(R.drawable.list_divider_horizontal));

			DividerItemDecoration dividerItemDecorationVertical = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
			dividerItemDecorationVertical.setDrawable(ChatApplication.getInstance().getDrawable(R.drawable.list_divider_vertical));

			recyclerViewResult.addItemDecoration(dividerItemDecorationHorizontal);
			recyclerViewResult.addItemDecoration(dividerItemDecorationVertical);
		}

		textViewResultNoResult = rootView.findViewById(R.id.textViewResultNoResult);
		buttonResultModifySearch = rootView.findViewById(R.id.buttonResultModifySearch);
		buttonResultModifySearch.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.resultSearchModifySelection), HtmlCompat.FROM_HTML_MODE_LEGACY));

		// Both views stay hidden until loadGridViewUsers knows whether any users came back.
		buttonResultTop.setVisibility(View.GONE);
		buttonResultModifySearch.setVisibility(View.GONE);

		// Used view for applying typeFace
		ArrayList<TextView> listViewUpdate = new ArrayList<>(Arrays.asList(
				textViewResultNoResult, buttonResultModifySearch
		));
		ViewUtils.updateTypeFace(listViewUpdate);

		listViewUpdate.clear();
	}

	private void initPictureLoader() {
		if (getActivity() != null)
			pictureProfileLoader = PictureLoader.getInstance(this.getActivity());
	}

	private void initItemClickListener() {
		// A click opens a pager of user dialogs. The adapter position is first turned into a user
		// index, then a window of at most 40 dialogs is passed on.
		itemClickListener = new ItemClickListener() {
			@Override
			public void onClick(View view, int position) {
				try {
					// Clicks during a fetch, or with an empty or cleared list, are ignored.
					if (!isLoading && objects != null && objects.size() > 0 && position < objects.size()) {
						ArrayList<Dialog> userList = new ArrayList<>();
						int indexToRemove = 0;
						ArrayList<Dialog> tabDialog;
						tabDialog = new ArrayList<>();
						// Each User maps to its Dialog through the manager, and users with no
						// dialog are left out. Each non-user entry (an ad or a placeholder) that
						// sits before the clicked position shifts the index by one.
						for (int i = 0; i < objects.size(); i++) {
							Object o = objects.get(i);
							if (o instanceof User) {
								User user = (User) o;
								Dialog dialog = manager.getDialog(user);
								if (dialog != null)
									tabDialog.add(dialog);
							} else {
								if (position > i)
									indexToRemove++;
							}
						}

						// Example: an ad at 2 and a click on position 5 give indexToRemove 1, so
						// position becomes 4, the fifth user.
						if (indexToRemove > 0) {
							position -= indexToRemove; // Remove MaxNativeAdView from index position
						}

						if (isAdded()) {
							int indexList = 0;
							// With more than 40 dialogs, the window starts at the clicked dialog
							// and the pager opens at 0. Example: 100 dialogs and position 55 give
							// subList(55, 95). With 70 dialogs and position 55, 70 < 80, so the
							// list runs to the end, subList(55, 70).
							if (tabDialog.size() > 40) {
								indexList = position / 40;
								if (tabDialog.size() < (indexList + 1) * 40) {
									int indexToSublist = tabDialog.size();
									userList.addAll(tabDialog.subList(position, indexToSublist));
								} else {
									int indexToSublist = Math.min(position + 40, tabDialog.size());
									userList.addAll(tabDialog.subList(position, indexToSublist));
								}
								position = 0;
							} else {
								userList = new ArrayList<>(tabDialog);
							}

							// Reports the deepest position reached before the click, then resets
							// it so the next visit is measured from zero.
							if (getActivity() != null)
								AnalyticsUtils.trackUsersEvent(((MenuActivity) getActivity()).getFirebaseAnalytics(), "searched_users_click", maxLastPositionVisible);

							maxLastPositionVisible = 0;

							ChatPagerFrag newFragment = ChatPagerFrag.newInstance(userList, position, rootFragment, "PROFILE");

							if (getActivity() != null) {
								FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
								// The results are hidden rather than removed and the pager is
								// added on the back stack, so back returns to this grid with its
								// scroll state. If commit throws IllegalStateException after state
								// is saved, the fallback adds the pager without hiding this
								// fragment and uses commitAllowingStateLoss.
								try {
									fragmentManager
											.beginTransaction()
											.setCustomAnimations(
													R.anim.pull_in_right,
													R.anim.push_out_left,
													R.anim.pull_in_left,
													R.anim.push_out_right)
											.hide(ResultFragment.this)
											.add(R.id.content_frame, newFragment)
											.addToBackStack(null)
											.commit();
								} catch (IllegalStateException ignored) {
									fragmentManager
											.beginTransaction()
											.setCustomAnimations(
													R.anim.pull_in_right,
													R.anim.push_out_left,
													R.anim.pull_in_left,
													R.anim.push_out_right)
											.add(R.id.content_frame, newFragment)
											.addToBackStack(null)
											.commitAllowingStateLoss();
								}
							}
						}
					}
				} catch (Exception ignored) {
				}
			}
		};
	}

	/**
	 * Created once per fragment instance. On later view creations the same handler is only pointed
	 * back at this fragment.
	 */
	private void initHandler() {
		if (weakRefHandler == null)
			weakRefHandler = new WeakRefHandler(this);
		else
			weakRefHandler.setTarget(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getActivity() != null)
			AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), "SearchedUsers", this.getClass().getSimpleName());

		manager = ChatApplication.getInstance().getManager();

		if (getActivity() != null) {
			setHasOptionsMenu(true);

			registerReceiver();

			((MenuActivity) this.getActivity()).isRatingDialogReady();

			((MenuActivity) getActivity()).forceBannerAdInvisible();

			((MenuActivity) getActivity()).displayITorRewardedAd();

			// The root view must be focusable and focused, or its key listener never receives the
			// back key.
			if (getView() != null) {
				// To intercept user clic on back button
				getView().setFocusableInTouchMode(true);
				getView().requestFocus();
				getView().setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// On back-key release while entries remain on the back stack, the activity
						// title and overflow menu are set for the screen being returned to.
						// Returning false lets the normal back handling still run.
						if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
							if (getActivity() != null &&
									getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
								getActivity().setTitle(HtmlCompat.fromHtml(NavigationUtils.getTitle(5, rootFragment), HtmlCompat.FROM_HTML_MODE_LEGACY));

								if (getActivity() != null)
									((MenuActivity) ResultFragment.this.getActivity()).showHideMenu(R.id.menu_overflow, NavigationUtils.isMenuVisible(5, rootFragment));
							}
						}
						return false;
					}
				});
			}
		}
	}

	/**
	 * Pairs with the registration in onResume, so broadcasts reach this fragment only while it is
	 * resumed.
	 */
	@Override
	public void onPause() {
		super.onPause();

		unregisterReceiver();
	}

	private void registerReceiver() {
		if (getActivity() != null && !isReceiverRegistered) {
			receiverMessage = new ReceiverMessage();

			// RECEIVER_EXPORTED also lets broadcasts sent from other apps reach this receiver.
			this.getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.UpdateBuddyEvent"), Context.RECEIVER_EXPORTED);
			isReceiverRegistered = true;
		}
	}

	private void unregisterReceiver() {
		if (isReceiverRegistered && receiverMessage != null && getActivity() != null) {
			// The flag is cleared only when unregistering succeeds. IllegalArgumentException,
			// thrown for a receiver that is not registered, is printed and the flag is left set.
			try {
				getActivity().unregisterReceiver(receiverMessage);
				isReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		initMenuOption();

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On this screen only the search action is shown; the overflow, profile and account actions
	 * are hidden.
	 */
	private void initMenuOption() {
		if (getActivity() != null) {
			((MenuActivity) getActivity()).showHideMenu(R.id.menu_overflow, false);
			((MenuActivity) getActivity()).showHideMenu(R.id.menu_search, true);

			((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add_guest, false);
			((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add, false);
			((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_remove, false);

			((MenuActivity) getActivity()).showHideMenu(R.id.menu_account_delete, false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Search resets the activity's search flag and replaces the whole content with a new
		// SearchFragment. The method always returns false, so the activity and other fragments
		// still get the event.
		if (item.getItemId() == R.id.menu_search) {
			if (getActivity() != null)
				((MenuActivity) getActivity()).setSearchLaunched(false);

			if (getActivity() != null) {
				FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();

				// Empties the back stack synchronously before replacing the content with a new
				// search. A failing pop ends the loop.
				while (supportFragmentManager.getBackStackEntryCount() > 0) {
					try {
						supportFragmentManager.popBackStackImmediate();
					} catch (Exception ignored) {
						break;
					}
				}

				SearchFragment newFragment = SearchFragment.newInstance(rootFragment);

				// If commit throws IllegalStateException because state is already saved, the same
				// replace is retried with commitAllowingStateLoss.
				try {
					supportFragmentManager
							.beginTransaction()
							.setCustomAnimations(
									R.anim.pull_in_right,
									R.anim.push_out_left,
									R.anim.pull_in_left,
									R.anim.push_out_right)
							.replace(R.id.content_frame, newFragment, "frag_tag_search")
							.commit();
				} catch (IllegalStateException ignored) {
					supportFragmentManager
							.beginTransaction()
							.setCustomAnimations(
									R.anim.pull_in_right,
									R.anim.push_out_left,
									R.anim.pull_in_left,
									R.anim.push_out_right)
							.replace(R.id.content_frame, newFragment, "frag_tag_search")
							.commitAllowingStateLoss();
				}
			}
		}

		return false;
	}

	/**
	 * Holds the fragment only through a weak reference, so pending messages don't keep a destroyed
	 * fragment alive. Messages that arrive after it is collected are dropped.
	 */
	private static class WeakRefHandler extends Handler {
		private WeakReference<ResultFragment> weakReference = null;

		private WeakRefHandler(ResultFragment ref) {
			// Bound to the main looper, so updateView runs on the UI thread even though loadResult
			// sends from a worker thread.
			super(Looper.getMainLooper());
			this.weakReference = new WeakReference<>(ref);
		}

		private void setTarget(ResultFragment target) {
			this.weakReference.clear();
			this.weakReference = new WeakReference<>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			final ResultFragment resultFragment = this.weakReference.get();

			if (resultFragment != null)
				resultFragment.updateView(msg);
		}
	}

	private Handler getHandler() {
		return weakRefHandler;
	}

	/**
	 * Message kinds not listed here are ignored, which leaves the progress bar running.
	 */
	private void updateView(Message msg) {
		switch (msg.arg1) {
			case MSG_TYPE_TOAST_WITH_END_LOADING:
				// A missing or empty error text shows no alert, but loading still stops.
				String errorMessage = (msg.obj != null ? (String) msg.obj : "");
				if (!TextUtils.isEmpty(errorMessage))
					ViewUtils.customNegativeAlert(getActivity(), errorMessage.toString());
				stopLoading();
				break;
			case MSG_TYPE_LOAD_GRIDVIEW_USER:
				loadGridViewUsers();
				break;
			case MSG_TYPE_END_LOADING:
				stopLoading();
				break;
			case MSG_TYPE_RELOAD_GRIDVIEW_USER:
				reloadGridViewUsers();
				break;
		}
	}

	/**
	 * Rebuilds criteriaUser from the saved search preferences. Filters whose switch is off keep
	 * the values they already had on criteriaUser.
	 */
	private void loadCriteria() {
		AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());

		try {
			// An empty or non-numeric sex preference falls back to USER_SEX_UNDEFINED.
			String sex = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_SEX");
			int sexInt = Constants.USER_SEX_UNDEFINED;
			if (!TextUtils.isEmpty(sex))
				sexInt = Integer.parseInt(sex);
			criteriaUser.setGender(sexInt);
		} catch (Exception e) {
			criteriaUser.setGender(Constants.USER_SEX_UNDEFINED);
		}

		// A stored age of zero or less means unset, so the default minimum or maximum is used.
		criteriaUser.setAgeMin(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINAGE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINAGE") : Constants.SEARCH_MIN_AGE);
		criteriaUser.setAgeMax(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE") : Constants.SEARCH_MAX_AGE);

		criteriaUser.setServiceType(appPreferences.getIntPrefs("PREFERENCES_SERVICE_TYPE"));
		criteriaUser.setDatingType(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_TYPE"));

		criteriaUser.setHasProfilePicture(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_PROFIL_PICTURE"));
		criteriaUser.setHasPublicAlbum(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_NLY_WITH_ALBUMS"));
		// The only-online preference is honoured only when a configuration exists and allows
		// offline users; otherwise the search is forced to online users.
		criteriaUser.setOnlyOnline(manager.getConfiguration() != null && manager.getConfiguration().isOfflineAllowed() ? appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_ONLY_ONLINE") : true);
		String freeAccessAllowed = ChatApplication.getInstance().getString(R.string.freeAccessAllowed);
		// The only-VIP preference counts only when the freeAccessAllowed string resource equals
		// "true", ignoring case; otherwise VIP filtering is off.
		criteriaUser.setOnlyVip(!TextUtils.isEmpty(freeAccessAllowed) && freeAccessAllowed.equalsIgnoreCase("true") ? appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_ONLY_VIP") : false);
		if (appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYDISTANCE")) {
			criteriaUser.setDistanceMin(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINDISTANCE"));
			// A maximum distance of zero or less falls back to 500000.
			criteriaUser.setDistanceMax(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE") : 500000);
		}

		if (appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT")) {
			criteriaUser.setCountryISO3(appPreferences.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3"));
			criteriaUser.setSubdivisions(appPreferences.getStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER"));
		}

		criteriaUser.setNickname(appPreferences.getStringPrefs("PREFERENCES_CRITERIA_NICKNAME"));
		criteriaUser.setKeywords(appPreferences.getStringPrefs("PREFERENCES_CRITERIA_KEYWORD"));
		// A keyword search always sets online-only, overriding the choice made above.
		if (!TextUtils.isEmpty(criteriaUser.getKeywords()))
			criteriaUser.setOnlyOnline(true);
	}

	/**
	 * isAddingItem is true when the scroll listener asks for the next page, and false for a fresh
	 * load, which also clears isMaxResult. The fetch itself runs on a new thread, and its outcome
	 * comes back as a handler message.
	 */
	private void loadResult(final Boolean isAddingItem) {
		if (!isAddingItem)
			isMaxResult = false;

		startLoading();
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Reads the current page value at the time the thread runs, and returns an
					// HTTP-style status. The users themselves are read afterwards from
					// getProfilesByCriteria.
					int result = manager.getProfiles(page, criteriaUser);

					Message message;
					String errorMessage = "";

					// Analyze result
					switch (result) {
						case Constants.HTTP_RESPONSE_CODE_OK: {
							// ArrayList.clone makes a shallow copy, so later changes to the
							// manager's list don't alter this page.
							listResult = new ArrayList<>();

							// Start management of user liste
							if (manager.getProfilesByCriteria() != null && manager.getProfilesByCriteria().size() > 0)
								listResult = (ArrayList<User>) manager.getProfilesByCriteria().clone();

							// Check if user have reached Max result
							if (listResult == null || listResult.size() == 0 || listResult.size() < Constants.SEARCH_MAX_NUMBER_PER_PAGE)
								isMaxResult = true;

						}
						break;
						// A reconnect sets no error, so a load or reload message is still posted.
						// A load uses listResult as the previous call left it; a reload appends nothing.
						case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
						case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED: {
							manager.reconnectUser(getActivity(), pictureProfileLoader);
							if (isAddingItem)
								listResult = null;
						}
						break;
						default: {
							// If error send error message
							errorMessage = getString(R.string.httpFailure);
							break;
						}
					}

					// Only the default case sets an error text. Both other cases post a load or
					// reload message.
					if (errorMessage.length() > 0) {
						message = new Message();
						message.arg1 = MSG_TYPE_TOAST_WITH_END_LOADING;
						message.obj = errorMessage;

						getHandler().sendMessage(message);
					} else {
						message = new Message();
						message.arg1 = isAddingItem ? MSG_TYPE_RELOAD_GRIDVIEW_USER : MSG_TYPE_LOAD_GRIDVIEW_USER;

						getHandler().sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();

					Message messageError = new Message();
					messageError.arg1 = MSG_TYPE_END_LOADING;

					getHandler().sendMessage(messageError);
				}
			}
		});

		thread.start();
	}

	/**
	 * Rebuilds the grid from scratch: objects becomes a copy of listResult, ads are inserted, and
	 * a new adapter and two-column layout are set.
	 */
	private void loadGridViewUsers() {
		objects = new ArrayList<>();
		if (listResult != null && listResult.size() > 0)
			objects = (ArrayList<Object>) listResult.clone();
		if (objects.size() > 0) {
			// Ad placeholders must be in objects before the adapter is built, so the first layout
			// already reserves their rows.
			addNativeAds();

			PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtils.dpToPx(Constants.USERS_PICTURE_XSIZEDP), lastIndexListUser);

			// The adapter is replaced only while attached to an activity; otherwise the previous
			// adapter is set again.
			if (getActivity() != null && isAdded())
				userAdapter = new UserAdapter(objects, getActivity(), manager, pictureProfileLoader, itemClickListener);

			if (recyclerViewResult != null) {
				recyclerViewResult.setAdapter(userAdapter);

				GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
				// A loaded ad view spans both columns while ads are visible. Users and null
				// placeholders take one column each.
				gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						if (AdvertisingUtils.isAdViewVisible() &&
								objects != null &&
								position < objects.size() &&
								objects.get(position) != null &&
								objects.get(position) instanceof MaxNativeAdView) {
							return 2;
						} else {
							return 1;
						}
					}
				});

				recyclerViewResult.setLayoutManager(gridLayoutManager);

				recyclerViewResult.setHasFixedSize(true);
			}

			if (recyclerViewResult != null) {
				recyclerViewResult.setVisibility(View.VISIBLE);
				relativeLayoutResultList.setBackgroundColor(ChatApplication.getInstance().getResources()
						.getColor(R.color.color_text));
			}

			textViewResultNoResult.setVisibility(View.GONE);
			buttonResultModifySearch.setVisibility(View.GONE);
		} else {
			textViewResultNoResult.setVisibility(View.VISIBLE);
			buttonResultModifySearch.setVisibility(View.VISIBLE);

			recyclerViewResult.setVisibility(View.GONE);
			relativeLayoutResultList.setBackgroundColor(ChatApplication.getInstance().getResources()
					.getColor(R.color.background));

			if (AdvertisingUtils.isAdViewVisible() && getActivity() != null) {
				AdvertisingUtils.addMRECView(((MenuActivity) getActivity()).getMRECAd(), frameLayoutAd);

				userAdapter = new UserAdapter(objects, getActivity(), manager, pictureProfileLoader);
				if (recyclerViewResult != null) {
					recyclerViewResult.setVisibility(View.VISIBLE);
					recyclerViewResult.setAdapter(userAdapter);

					GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1, RecyclerView.VERTICAL, false);
					recyclerViewResult.setLayoutManager(gridLayoutManager);

					recyclerViewResult.setHasFixedSize(true);
				}
			}
		}

		stopLoading();
	}

	/**
	 * Only display and load a native advertisement
	 * at index 2 (or 0 for an empty list), 17 and 32
	 */
	private void addNativeAds() {
		// Ads are placed only on page 0. The size is re-read after each insert, because a
		// placeholder shifts the list. Example, with the loader enabled: 16 users get a
		// placeholder at 2, which makes 17 entries, so addNative(17) appends the second ad at the
		// end. A list of 1 gets no ad, and an empty list gets one at 0.
		if (AdvertisingUtils.isAdViewVisible() && page == 0) {
			if (nativesMaxAd == null) {
				nativesMaxAd = new ArrayList<>();
			}

			if (objects.size() <= 2) {
				if (objects.size() == 0 || objects.size() == 2)
					addNative(objects.size());
			} else {
				addNative(2);
				if (objects.size() >= 17)
					addNative(17);
				if (objects.size() >= 32)
					addNative(32);
			}
		}
	}

	/**
	 * An occupied slot gets an ad only if it still holds a User, so an ad or placeholder already
	 * there is not doubled. A slot past the end makes the ad go at the end of the list.
	 */
	private void addNative(int position) {
		if (objects.size() > position) {
			if (objects.get(position) instanceof User) {
				loadNativeAd(position);
			}
		} else {
			loadNativeAd(objects.size());
		}
	}

	/**
	 * Function init an AppLovin native advertisement
	 * Load views and bind to native component
	 *
	 * @param positionObjects
	 *            : position in Objects where will be added native advertisement
	 */
	private void loadNativeAd(int positionObjects) {
		// Ads are allowed unless a configuration exists and forbids native ads, and only while ad
		// views are visible.
		boolean isNativeAllowed = !(manager.getConfiguration() != null && !manager.getConfiguration().isAdNativeAllowed()) && (AdvertisingUtils.isAdViewVisible());

		// An empty ad unit id in the manifest meta-data disables native ads here.
		String nativeAdUnitId = AndroidUtils.getMetaDataValue(this.getActivity(), "alm_native_adUnitId");
		if (!TextUtils.isEmpty(nativeAdUnitId) && isNativeAllowed) {
			MaxNativeAdLoader nativeAdLoader = new MaxNativeAdLoader(nativeAdUnitId, getContext());
			nativeAdLoader.setExtraParameter("content_url", "https://play.google.com/store/apps/details?id=" + getContext().getPackageName());
			// The placement suffix is the slot index, 0 to 2, or -1 for a position other than 2,
			// 17 or 32.
			nativeAdLoader.setPlacement("ResultSearch_" + getPositionNativesMaxAd(positionObjects));

			MaxNativeAdListener maxNativeAdListener = new MaxNativeAdListener() {
				@Override
				public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
					Timber.d("maxNativeAdListener onNativeAdLoaded - AppLovin Exchange DSP name: %s ", ad.getDspName());
					// Any earlier ad stored for this slot is destroyed before the new one takes
					// its index.
					setNativeLoadingInProgress(positionObjects, false);

					if (getNativeMaxAd(positionObjects) != null) {
						nativeAdLoader.destroy(getNativeMaxAd(positionObjects));
					}

					// Save ad to prevent memory leak.
					if (getPositionNativesMaxAd(positionObjects) < nativesMaxAd.size()) {
						nativesMaxAd.set(getPositionNativesMaxAd(positionObjects), ad);
					} else {
						nativesMaxAd.add(ad);
					}

					// The ad view replaces the placeholder only if that slot still holds a
					// placeholder in the current list.
					if (objects != null && positionObjects < objects.size() && objects.get(positionObjects) == null) {
						objects.set(positionObjects, nativeAdView);
						// Dropping the child views and notifying the adapter makes every row
						// rebind, so the ad view replaces its placeholder row.
						recyclerViewResult.invalidate();
						recyclerViewResult.removeAllViews();
						if (userAdapter != null)
							userAdapter.notifyDataSetChanged();
					}

					MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
					if (waterfallInfo != null) {
						Timber.d("maxNativeAdListener onNativeAdLoaded - Waterfall Name and Test Name %s, %s ", waterfallInfo.getName(), waterfallInfo.getTestName());
						Timber.d("maxNativeAdListener onNativeAdLoaded - Waterfall latency (ms) was: %s", waterfallInfo.getLatencyMillis());

						for (MaxNetworkResponseInfo networkResponse : waterfallInfo.getNetworkResponses()) {
							String errorResponseInfo = "Network -> " + networkResponse.getMediatedNetwork() + "\n...adLoadState: " + networkResponse.getAdLoadState()
									+ "\n...latency: " + networkResponse.getLatencyMillis() + " milliseconds" + "\n...credentials: " + networkResponse.getCredentials();
							if (networkResponse.getError() != null) {
								errorResponseInfo += "\n...error: " + networkResponse.getError();
							}

							Timber.d("maxNativeAdListener onNativeAdLoaded - %s", errorResponseInfo);
						}
					}
				}

				@Override
				public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
					String errorMessage = "MaxNativeAdListener: onNativeAdLoadFailed: '" + error.getCode() + ", " + error.getMessage() + ", " + error.getMediatedNetworkErrorCode() + ", " + error.getMediatedNetworkErrorMessage();
					Timber.e(errorMessage);
					setNativeLoadingInProgress(positionObjects, false);

					// Reset Object on failed Loading (handle ad loading failed)
					if (objects != null && positionObjects < objects.size() && objects.get(positionObjects) == null) {
						objects.remove(positionObjects);
						Timber.d("requestAdNative onAdFailedToLoad: remove o position %d", positionObjects);
					}
					recyclerViewResult.invalidate();
					recyclerViewResult.removeAllViews();
					if (userAdapter != null)
						userAdapter.notifyDataSetChanged();

					MaxAdWaterfallInfo waterfallInfo = error.getWaterfall();
					if (waterfallInfo != null) {
						Timber.d("MaxNativeAdListener: onNativeAdLoadFailed - Waterfall Name and Test Name %s, %s ", waterfallInfo.getName(), waterfallInfo.getTestName());
						Timber.d("MaxNativeAdListener: onNativeAdLoadFailed - Waterfall latency (ms) was: %s", waterfallInfo.getLatencyMillis());

						for (MaxNetworkResponseInfo networkResponse : waterfallInfo.getNetworkResponses()) {
							Timber.d("MaxNativeAdListener: onNativeAdLoadFailed - %s", "Network -> " + networkResponse.getMediatedNetwork() + "...latency: " + networkResponse.getLatencyMillis() + "...credentials: " + networkResponse.getCredentials() + " milliseconds...error: " + networkResponse.getError());
						}
					}
				}

				@Override
				public void onNativeAdClicked(final MaxAd ad) {
					// Optional click callback
				}
			};
			nativeAdLoader.setNativeAdListener(maxNativeAdListener);

			MaxAdRevenueListener maxNativeAdRevenueListener = new MaxAdRevenueListener() {
				@Override
				public void onAdRevenuePaid(final MaxAd ad) {
					// Revenue is only logged, with the country code from the AppLovin SDK
					// configuration.
					Timber.d("nativeAdRevenueListener onAdRevenuePaid : %f, %s, %s, %s, %s, %s, %s, %s", ad.getRevenue(), AppLovinSdk.getInstance(ChatApplication.getInstance().getApplicationContext()).getConfiguration().getCountryCode(), ad.getNetworkName(), ad.getAdUnitId(), ad.getFormat().getLabel(), ad.getPlacement(), ad.getNetworkPlacement(), ad.getRevenuePrecision());
				}

			};
			nativeAdLoader.setRevenueListener(maxNativeAdRevenueListener);

			// The placeholder and the load start only if this slot has no load pending. For
			// positions other than 2, 17 and 32 no flag exists, so this check always passes.
			if (!isNativeLoadingInProgress(positionObjects)) {
				setNativeLoadingInProgress(positionObjects, true);
				// The null placeholder shifts every later entry by one. The click listener and the
				// span lookup both handle such non-user entries.
				objects.add(positionObjects, null);
				nativeAdLoader.loadAd();
			}
		}
	}

	/**
	 * Maps the ad slots 2, 17 and 32 to indexes 0, 1 and 2 in nativesMaxAd, and any other position
	 * to -1.
	 */
	private int getPositionNativesMaxAd(int positionObjects) {
		int positionNativesMaxAd = -1;
		switch (positionObjects) {
			case 2:
				positionNativesMaxAd = 0;
				break;
			case 17:
				positionNativesMaxAd = 1;
				break;
			case 32:
				positionNativesMaxAd = 2;
				break;
		}

		return positionNativesMaxAd;
	}

	/**
	 * Returns null when no ad is stored yet for the slot, or the position is not a known slot.
	 */
	private MaxAd getNativeMaxAd(int positionObjects) {
		MaxAd nativeMaxAd = null;
		if (nativesMaxAd != null) {
			int positionNativesMaxAd = getPositionNativesMaxAd(positionObjects);
			if (positionNativesMaxAd >= 0 && nativesMaxAd.size() > positionNativesMaxAd) {
				nativeMaxAd = nativesMaxAd.get(positionNativesMaxAd);
			}
		}

		return nativeMaxAd;
	}

	/**
	 * Positions other than the three known slots report no load in progress.
	 */
	private boolean isNativeLoadingInProgress(int positionObjects) {
		switch (positionObjects) {
			case 2:
				return firstNativeLoadingInProgress;
			case 17:
				return secondNativeLoadingInProgress;
			case 32:
				return thirdNativeLoadingInProgress;
		}

		return false;
	}

	/**
	 * Positions other than the three known slots are ignored.
	 */
	private void setNativeLoadingInProgress(int positionObjects, boolean isLoading) {
		switch (positionObjects) {
			case 2:
				firstNativeLoadingInProgress = isLoading;
				break;
			case 17:
				secondNativeLoadingInProgress = isLoading;
				break;
			case 32:
				thirdNativeLoadingInProgress = isLoading;
				break;
		}
	}

	/**
	 * Wires up the scroll listener (paging, the back-to-top button, picture preloading),
	 * pull-to-refresh, and the two buttons.
	 */
	private void onClickListener() {
		recyclerViewResult.addOnScrollListener(new RecyclerView.OnScrollListener() {
			private int mPreviousTotal = 0;

			public void onScrolled(RecyclerView view, int dx, int dy) {
				super.onScrolled(view, dx, dy);

				int visibleItemCount = view.getChildCount();
				int totalItemCount = view.getLayoutManager() != null ? view.getLayoutManager().getItemCount() : 0;
				// The cast works because GridLayoutManager extends LinearLayoutManager.
				int firstVisibleItemPosition = view.getLayoutManager() != null ? ((LinearLayoutManager) view.getLayoutManager())
						.findFirstVisibleItemPosition() : 0;
				int lastVisibleItem;
				// Moving down, or sitting at the top, hides the back-to-top button and preloads
				// the pictures below. Moving up shows the button and preloads the pictures above.
				if (firstVisibleItemPosition > tmpFirstItemVisible || firstVisibleItemPosition == 0) {
					buttonResultTop.setVisibility(View.INVISIBLE);

					PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtils.dpToPx(Constants.USERS_PICTURE_XSIZEDP), firstVisibleItemPosition, "DOWN");
				}
				if (firstVisibleItemPosition < tmpFirstItemVisible && firstVisibleItemPosition > 0) {
					// Scrolling back above the point where the end alert was shown lets that alert
					// appear again.
					if (tmpLastPositionVisible > ((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition())
						isVisibleToastEndList = false;
					buttonResultTop.setVisibility(View.VISIBLE);

					PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtils.dpToPx(Constants.USERS_PICTURE_XSIZEDP), firstVisibleItemPosition, "UP");
				}

				tmpFirstItemVisible = firstVisibleItemPosition;

				if (!isLoading) {
					// Fires when the last visible item is within five of the end. Example: 40
					// items, 8 visible and first visible 27 give 32 <= 32, so the next page is
					// requested.
					if ((totalItemCount - visibleItemCount) <= (firstVisibleItemPosition + 5)) {
						if (!isMaxResult) {
							// The page is advanced before the fetch starts, because the worker
							// thread reads it.
							isLoading = true;
							page++;

							loadResult(true);
						} else {
							// With no more pages, an end-of-list alert is shown once when the last
							// item comes into view, but only if the list is longer than one page.
							lastVisibleItem = ((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition();
							if ((lastVisibleItem == totalItemCount || (lastVisibleItem + 1) == totalItemCount) &&
									!isVisibleToastEndList && totalItemCount > Constants.SEARCH_MAX_NUMBER_PER_PAGE) {
								isVisibleToastEndList = true;
								tmpLastPositionVisible = ((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition();

								ViewUtils.customPositiveAlert(getActivity(), ChatApplication.getInstance().getString(R.string.endList));
							}
						}
					}
				}

				// The deepest last-visible position is kept for the analytics event sent when a
				// user is clicked.
				lastVisibleItem = ((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition();
				// Save purpose statistical and max of views for request to
				// statistical
				if (lastVisibleItem > maxLastPositionVisible)
					maxLastPositionVisible = lastVisibleItem;
			}

			public void onScrollStateChanged(RecyclerView view, int scrollState) {
				// Each drag start counts as a user action in the activity.
				if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING && getActivity() != null) {
					((MenuActivity) getActivity()).incrCounterAction();
				}
			}
		});

		swipeRefreshLayoutResult.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// remove all rows on adapter and clean all variables that point
				// of loading items like page, maxposition visible...
				// Reset paging
				page = 0;
				isMaxResult = false;
				objects = null;
				lastIndexListUser = 0;

				// stop the refreshing indicator
				swipeRefreshLayoutResult.setRefreshing(false);

				// load result
				loadResult(false);

				if (getActivity() != null)
					((MenuActivity) getActivity()).incrCounterAction();
			}
		});

		buttonResultTop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ignored during a fetch, because the list may be about to change.
				if (!isLoading && recyclerViewResult.getLayoutManager() != null) {
					recyclerViewResult.getLayoutManager().scrollToPosition(0);
				}
			}
		});

		buttonResultModifySearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Does the same as the search menu action: it clears the back stack and replaces
				// the content with SearchFragment.
				if (!isLoading) {
					if (getActivity() != null)
						((MenuActivity) getActivity()).setSearchLaunched(false);

					if (getActivity() != null) {
						FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();

						while (supportFragmentManager.getBackStackEntryCount() > 0) {
							try {
								supportFragmentManager.popBackStackImmediate();
							} catch (Exception ignored) {
								break;
							}
						}

						SearchFragment newFragment = SearchFragment.newInstance(rootFragment);

						try {
							supportFragmentManager
									.beginTransaction()
									.setCustomAnimations(
											R.anim.pull_in_right,

											R.anim.push_out_left,
											R.anim.pull_in_left,

											R.anim.push_out_right)
									.replace(R.id.content_frame, newFragment, "frag_tag_search")
									.commit();
						} catch (IllegalStateException ignored) {
							supportFragmentManager
									.beginTransaction()
									.setCustomAnimations(
											R.anim.pull_in_right,

											R.anim.push_out_left,
											R.anim.pull_in_left,

											R.anim.push_out_right)
									.replace(R.id.content_frame, newFragment, "frag_tag_search")
									.commitAllowingStateLoss();
						}
					}
				}
			}

		});
	}

	/**
	 * Appends the fetched page to objects and refreshes the adapter. Example: 34 entries and 20
	 * new users give lastIndexListUser 34 and 54 entries.
	 */
	private void reloadGridViewUsers() {
		lastIndexListUser = objects != null ? objects.size() : 0;
		if (objects == null)
			objects = new ArrayList<>();

		if (listResult != null && listResult.size() > 0)
			objects.addAll(objects.size(), listResult);

		// The scroll listener has already advanced page, so this only places ads when page is 0.
		addNativeAds();

		PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtils.dpToPx(Constants.USERS_PICTURE_XSIZEDP), lastIndexListUser);

		// Refreshes all rows, so the appended users and any new placeholders are drawn.
		userAdapter.notifyDataSetChanged();

		if (objects != null && objects.size() > 0) {
			textViewResultNoResult.setVisibility(View.GONE);
			buttonResultModifySearch.setVisibility(View.GONE);

			recyclerViewResult.setVisibility(View.VISIBLE);
		} else {
			textViewResultNoResult.setVisibility(View.VISIBLE);
			buttonResultModifySearch.setVisibility(View.VISIBLE);

			recyclerViewResult.setVisibility(View.GONE);
		}

		stopLoading();
	}

	/**
	 * Every fetch starts here and ends in stopLoading, which handler messages reach through
	 * updateView or the grid builders.
	 */
	private void startLoading() {
		isLoading = true;

		ViewUtils.activeProgressBar(progressBarResultWait, true);
	}

	private void stopLoading() {
		isLoading = false;

		ViewUtils.activeProgressBar(progressBarResultWait, false);
	}

	/**
	 * For a buddy update whose persistent id matches a user in the results, the grid is refreshed
	 * once; other contact types and unknown users are ignored.
	 */
	public class ReceiverMessage extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("com.m123.chat.android.library.UpdateBuddyEvent")) {
					if (intent.getExtras() != null && intent.getExtras().getInt("CONTACT_TYPE") == Constants.TYPE_CONTACT_BUDDY) {
						String userPersistentId = intent.getExtras().getString("USER_PERSISTENT_ID");
						if (objects != null && objects.size() > 0) {
							for (Object o : objects) {
								if (o instanceof User) {
									User user = (User) o;
									if (!TextUtils.isEmpty(user.getPersistentId())
											&& user.getPersistentId().equals(userPersistentId)) {
										userAdapter.notifyDataSetChanged();
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
