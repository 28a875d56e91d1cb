/*
 * Shows a two-column grid of user profiles. With resultType 0 it is the online list, filtered by
 * gender and paged. Otherwise it is one of three unpaged lists: last registered women, last
 * registered men or woman followers. Plain background threads fetch the data, filling the static
 * listMan/listWoman or returning a list, then post a Message to WeakRefHandler on the main looper;
 * updateView switches on arg1 to rebuild or extend the static objects list and the adapter.
 * objects mixes User entries, null placeholders for pending native ads and MaxNativeAdView
 * entries, and the click, span and ad code all index into it. onCreateView must create the handler
 * before startThread and loadContents, because both post work to it.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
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
import com.m123.chat.android.library.business.thread.ConnectedCountThread;
import com.m123.chat.android.library.listener.ItemClickListener;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.AndroidUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import timber.log.Timber;

public class UserListFragment extends Fragment {
    /**
     * Message kinds carried in Message.arg1 and dispatched by updateView. They share that switch
     * with Constants.NOTIFICATION_USERS_CONNECTED_COUNTER, so that constant must differ from all
     * four for the switch to compile. This kind carries an error string in obj; with a null or
     * empty obj it only stops the loading indicator.
     */
    private static final int MSG_TYPE_TOAST_WITH_END_LOADING = 0;

    /**
     * Sent for the first page: updateView rebuilds objects, the adapter and the grid layout
     * manager (reload = true).
     */
    private static final int MSG_TYPE_LOAD_GRIDVIEW_USER = 1;

    /**
     * Sent when a background load throws, so the progress bar is hidden and isLoading is cleared
     * even though nothing was loaded.
     */
    private static final int MSG_TYPE_END_LOADING = 2;

    /**
     * Sent when isAddingItem is true, that is, when appending a further page from the scroll
     * listener. updateView handles it with reload = false, which keeps the current adapter and
     * only notifies it.
     */
    private static final int MSG_TYPE_RELOAD_GRIDVIEW_USER = 3;

    /**
     * Kept across view recreation: initHandler retargets it instead of replacing it, so messages
     * from threads that are still running reach the current instance.
     */
    private WeakRefHandler weakRefHandler;

    /**
     * Static, so shared by every instance. Each successful getUsers call replaces the list with
     * only the page just fetched, not the running total. The append path depends on this:
     * loadGridViewByGender adds just these latest entries to the end of objects.
     */
    private static ArrayList<User> listMan;

    private static ArrayList<User> listWoman;

    private RecyclerView recyclerViewUsers;

    private Button buttonUsersTop;

    private UserAdapter userAdapter = new UserAdapter();

    /**
     * Static grid contents shared by every instance, the click handler, the span lookup, the ad
     * callbacks and the receiver. Entries are User objects, null placeholders reserved for ads
     * still loading, or MaxNativeAdView rows. Positions in it match adapter positions.
     */
    private static ArrayList<Object> objects;

    /**
     * Zero-based page passed to manager.getProfiles. It is reset to 0 by initSearchCriteria and
     * pull-to-refresh, and increased by the scroll listener. Native ads are only inserted while it
     * is 0.
     */
    private int page = 0;

    // Waiting...
    private ProgressBar progressBarUsersWait;

    private SwipeRefreshLayout swipeRefreshLayoutUsers;

    private Manager manager;

    private PictureLoader pictureProfileLoader;

    /**
     * Chooses the gender view for resultType 0: 0 is men, 1 is everyone (interleaved), 2 is women.
     * It also picks the title and the gender used for paging.
     */
    private int rootFragment;

    /**
     * True from startLoading until stopLoading, and also forced by the scroll listener. While
     * true, item clicks, the top button and further paging are ignored.
     */
    private Boolean isLoading = false;

    private ItemClickListener itemClickListener;

    private ConnectedCountThread connectedCountThread;

    // save first item visible
    private int tmpFirstItemVisible = 0;

    // save last item visible
    private int tmpLastPositionVisible = 0;

    /**
     * Set when the last fetch returned fewer than SEARCH_MAX_NUMBER_PER_PAGE entries, or for the
     * unpaged result types. It stops the scroll listener from requesting another page and enables
     * the end-of-list alert. It is written from the loader threads.
     */
    private Boolean isMaxResult = false;

    /**
     * Latches the end-of-list alert so it shows once. It is cleared again only when the user
     * scrolls back up past tmpLastPositionVisible.
     */
    private Boolean isVisibleToastEndList = false;

    /**
     * Deepest last-visible adapter position reached while scrolling. It is sent with the
     * users_click analytics event and then reset to 0.
     */
    private int maxLastPositionVisible;

    private ReceiverMessage receiverMessage;

    private boolean isReceiverRegistered = false;

    private AppPreferences appPreferences;

    /**
     * Index in objects where newly added entries begin, passed to the picture preloader so only
     * new rows are preloaded. It is captured before appending, when reload is false.
     */
    private int lastIndexListUser = 0;

    /**
     * Only created for resultType 0. getUsers overwrites its gender on every call, so the stored
     * preference only seeds the first value.
     */
    private CriteriaUser criteriaUser = null;

    private int resultType = 0; // 0 = _users, 1 = _last_registered_women, 2 = _last_registered_men, 3 = _woman_followers

    public UserListFragment() {
        // Empty constructor required for fragment subclasses
    }

    public static UserListFragment newInstance(int rootFragment) {
        return newInstance(rootFragment, 0);
    }

    /**
     * Arguments are stored in the Bundle rather than in fields, so the fragment manager can
     * restore them after the fragment is recreated.
     */
    public static UserListFragment newInstance(int rootFragment, int resultType) {
        UserListFragment f = new UserListFragment();
        Bundle args = new Bundle();
        args.putInt("ROOT_FRAGMENT", rootFragment);
        args.putInt("RESULT_TYPE", resultType);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Manager is fetched from the application singleton and fetched again in onResume.
        // Both arguments fall back to 0 when no Bundle was supplied.
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();

        if (getArguments() != null) {
            rootFragment = getArguments().getInt("ROOT_FRAGMENT");
            resultType = getArguments().getInt("RESULT_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_user_list, container,
                false);

        setHasOptionsMenu(true);

        // Must run before loadContents, because getUsers dereferences criteriaUser on the loader
        // thread.
        initSearchCriteria();

        initComponents(rootView);

        initPictureLoader();

        initItemClickListener();

        // The handler must exist before startThread hands it to ConnectedCountThread and before
        // loadContents starts a loader thread that posts to it.
        initHandler();

        startThread();

        loadContents(true);

        onClickListener();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu choices are ignored while a load is in progress, so the fragment is not replaced
        // under a running load.
        if (progressBarUsersWait.getVisibility() == View.VISIBLE) {
            return false;
        }

        int preferenceSexSelected = -1;
        int layoutTarget = -1;
        // Maps each filter item to a sex code and a rootFragment for the new instance: all gives
        // -1 and 1, man gives 0 and 0, woman gives 1 and 2. Any other item keeps -1/-1: the sex -1
        // is still pushed to the thread and the activity, but no fragment is created and false is
        // returned.
        int itemId = item.getItemId();
        if (itemId == R.id.action_all) {
            preferenceSexSelected = -1;
            layoutTarget = 1;
        } else if (itemId == R.id.action_man) {
            preferenceSexSelected = 0;
            layoutTarget = 0;
        } else if (itemId == R.id.action_woman) {
            preferenceSexSelected = 1;
            layoutTarget = 2;
        }

        if (connectedCountThread != null) {
            connectedCountThread.setSex(preferenceSexSelected);
        }

        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setSavedSex(preferenceSexSelected);
        }

        if (layoutTarget > -1) {
            // The replacement fragment gets resultType 0 through the one-argument newInstance.
            // commit() throws IllegalStateException once the activity has saved its state, so the
            // catch retries with commitAllowingStateLoss.
            Fragment myFragment = UserListFragment.newInstance(layoutTarget);
            if (getActivity() != null) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                try {
                    fm.beginTransaction().replace(R.id.content_frame, myFragment).commit();
                } catch (IllegalStateException ex) {
                    fm.beginTransaction().replace(R.id.content_frame, myFragment).commitAllowingStateLoss();
                }
                ((MenuActivity) getActivity()).incrCounterAction();
            }
            return true;
        }

        return false;
    }

    /**
     * Called from onPrepareOptionsMenu each time the menu is prepared. The gender filter is
     * disabled when the app is for men only or for any non-zero resultType; otherwise the overflow
     * menu and its three filter items are shown.
     */
    private void initMenuOption() {
        if (getActivity() != null) {
            if (manager.isAppOnlyForMan() || resultType != 0) {
                ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
            } else {
                ((MenuActivity) getActivity()).showHideMenu(R.id.menu_overflow, true);
                ArrayList<Integer> listMenu = new ArrayList<>();
                listMenu.add(R.id.action_all);
                listMenu.add(R.id.action_man);
                listMenu.add(R.id.action_woman);
                ((MenuActivity) getActivity()).showHideSubMenu(listMenu, true);
                ((MenuActivity) getActivity()).showHideSubMenu(new ArrayList<Integer>(), false);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        initMenuOption();
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * For resultType 0, builds online-only criteria and restores the gender stored by onPause as a
     * string. An empty value or a parse failure leaves -1, meaning all genders.
     */
    private void initSearchCriteria() {
        if (resultType == 0) {
            criteriaUser = new CriteriaUser();
            criteriaUser.setOnlyOnline(true);
            page = 0;
            appPreferences = new AppPreferences(ChatApplication.getContext());
            int gender = -1; // all
            try {
                String genderStr = appPreferences.getStringPrefs("PREFERENCES_CONNECTED_LIST_GENDER");
                if (!TextUtils.isEmpty(genderStr)) {
                    gender = Integer.parseInt(genderStr);
                }
            } catch (Exception e) {
                // do nothing
            }
            criteriaUser.setGender(gender);
        }
    }

    /**
     * Adds a horizontal and a vertical divider so the two-column grid gets lines in both
     * directions. The scroll-to-top button stays hidden until the user scrolls upward.
     */
    private void initComponents(ViewGroup rootView) {
        swipeRefreshLayoutUsers = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayoutUsers);
        buttonUsersTop = (Button) rootView.findViewById(R.id.buttonUsersTop);
        progressBarUsersWait = (ProgressBar) rootView.findViewById(R.id.progressBarUsersWait);
        recyclerViewUsers = (RecyclerView) rootView.findViewById(R.id.recyclerViewUsers);

        if (recyclerViewUsers != null) {
            DividerItemDecoration horizontalDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL);
            horizontalDecoration.setDrawable(ChatApplication.getInstance().getDrawable(R.drawable.list_divider_horizontal));
            DividerItemDecoration verticalDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
            verticalDecoration.setDrawable(ChatApplication.getInstance().getDrawable(R.drawable.list_divider_vertical));
            recyclerViewUsers.addItemDecoration(horizontalDecoration);
            recyclerViewUsers.addItemDecoration(verticalDecoration);
        }

        buttonUsersTop.setVisibility(View.INVISIBLE);
    }

    private void initPictureLoader() {
        pictureProfileLoader = PictureLoader.getInstance(getActivity());
    }

    /**
     * Builds the listener handed to every UserAdapter. It maps the clicked adapter position to an
     * index in a list of Dialogs built only from User entries.
     */
    private void initItemClickListener() {
        this.itemClickListener = new ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {
                    // Clicks are dropped during a load or when the position is past the end of
                    // objects, since objects may be replaced while loading.
                    if (!isLoading && objects != null && objects.size() > 0 && position < objects.size()) {
                        ArrayList<Dialog> dialogsWithoutNativeAds = new ArrayList<Dialog>();
                        int newPositionIterator = 0;
                        for (int i = 0; i < objects.size(); i++) {
                            Object object = objects.get(i);
                            if (object instanceof User) {
                                User userIterator = (User) object;
                                Dialog dialogWithoutNativeAd = manager.getDialog(userIterator);

                                if (dialogWithoutNativeAd != null) {
                                    dialogsWithoutNativeAds.add(dialogWithoutNativeAd);
                                }
                            } else {
                                // Counts the ad or placeholder entries that come before the
                                // clicked position so they can be subtracted. Example: objects
                                // [U0, U1, ad, U2, U3] and a click on position 3; one non-user
                                // lies before it, so the dialog index becomes 2, which is U2.
                                if (position > i) {
                                    newPositionIterator++;
                                }
                            }
                        }
                        if (newPositionIterator > 0) {
                            position = position - newPositionIterator;
                        }

                        if (isAdded()) {
                            ArrayList<Dialog> slidePageDialog = new ArrayList<Dialog>();
                            // Above 40 dialogs, the pager gets a window of at most 40 starting at
                            // the clicked user, and the start index becomes 0. Example: 100
                            // dialogs and position 45 give div 1; since 100 ≥ 80 the window is
                            // subList(45, 85). With 60 dialogs, 60 < 80, so it is subList(45, 60).
                            if (dialogsWithoutNativeAds.size() > 40) {
                                int div = position / 40;
                                if (dialogsWithoutNativeAds.size() < ((div + 1) * 40)) {
                                    slidePageDialog.addAll(dialogsWithoutNativeAds.subList(position,
                                            dialogsWithoutNativeAds.size()));
                                } else {
                                    slidePageDialog.addAll(dialogsWithoutNativeAds.subList(position,
                                            Math.min(position + 40, dialogsWithoutNativeAds.size())));
                                }
                                // select the first of filter collection
                                position = 0;
                            } else {
                                slidePageDialog = new ArrayList<Dialog>(dialogsWithoutNativeAds);
                            }

                            // The connected-count thread is stopped while the pager covers this
                            // list; onResume calls startThread again when the list comes back.
                            stopThread();
                            // reporting
                            if (getActivity() != null) {
                                AnalyticsUtils.trackUsersEvent(((MenuActivity) getActivity()).getFirebaseAnalytics(), "users_click", maxLastPositionVisible);
                            }
                            maxLastPositionVisible = 0;
                            // Display ChatPager
                            Fragment myFragment = ChatPagerFrag.newInstance(
                                    slidePageDialog, position, rootFragment, "PROFILE");

                            if (getActivity() != null) {
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                try {
                                    // The list is hidden rather than replaced, and the pager is
                                    // added to the back stack, so Back restores this fragment with
                                    // its scroll position. The state-loss fallback adds the pager
                                    // without hiding the list.
                                    fm.beginTransaction()
                                            .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
                                                    R.anim.pull_in_left, R.anim.push_out_right)
                                            .hide(UserListFragment.this)
                                            .add(R.id.content_frame, myFragment).addToBackStack(null).commit();
                                } catch (IllegalStateException ex) {
                                    fm.beginTransaction()
                                            .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
                                                    R.anim.pull_in_left, R.anim.push_out_right)
                                            .add(R.id.content_frame, myFragment).addToBackStack(null)
                                            .commitAllowingStateLoss();
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }

            }
        };
    }

    /**
     * On the first call the handler is created. On later calls (a new view for the same instance)
     * it is pointed at this fragment again, and its queue is kept.
     */
    private void initHandler() {
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * Starts the count thread only for the online list, only when none is running, and only when
     * the fragment currently found in content_frame is a UserListFragment, so no thread starts
     * while the pager is on top.
     */
    private void startThread() {
        if (resultType == 0 && connectedCountThread == null && getActivity() != null) {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof UserListFragment) {
                connectedCountThread = new ConnectedCountThread(weakRefHandler, ((MenuActivity) getActivity()).getSavedSex());
                connectedCountThread.start();
            }
        }
    }

    /**
     * The field is nulled after shutdown so a later startThread can create a fresh thread.
     */
    private void stopThread() {
        if (connectedCountThread != null) {
            connectedCountThread.shutdown();
            connectedCountThread = null;
        }
    }

    /**
     * Sets the activity title and, for resultType 0, the sex used by the count thread and stored
     * in the activity. With loadUsers false it only does this, as onResume does; with true it also
     * resets isMaxResult and starts the first-page load.
     */
    private void loadContents(boolean loadUsers) {
        if (loadUsers) {
            isMaxResult = false;
        }
        String title = null;
        int sex = -1;

        switch (resultType) {
            case 0:
                // users
                switch (rootFragment) {
                    case 1:
                    default:
                        title = getString(R.string.usersFragmentTitleConnected);
                        break;
                    case 0:
                        // The plural title is chosen when the static list from the last fetch
                        // holds more than one user. On a first launch the list is still null, so
                        // the singular form is used.
                        title = getString(listMan != null && listMan.size() > 1 ? R.string.usersFragmentTitleMan : R.string.usersFragmentTitleManSingular);
                        sex = 0;
                        break;
                    case 2:
                        title = getString(listWoman != null && listWoman.size() > 1 ? R.string.usersFragmentTitleWoman : R.string.usersFragmentTitleWomanSingular);
                        sex = 1;
                        break;
                }
                // Keeps the count thread and the activity's saved sex in line with this list's
                // gender; onPause persists the activity's value.
                if (connectedCountThread != null) {
                    connectedCountThread.setSex(sex);
                }
                if (getActivity() != null) {
                    ((MenuActivity) getActivity()).setSavedSex(sex);
                }
                break;
            case 1:
                // last registered woman
                title = getString(R.string.usersFragmentTitleLrw);
                break;
            case 2:
                // last registered men
                title = getString(R.string.usersFragmentTitleLrm);
                break;
            case 3:
                // new followers
                title = getString(R.string.usersFragmentTitleNewFol);
                break;
        }

        // update title
        if (getActivity() != null) {
            if (!TextUtils.isEmpty(title)) {
                // Titles are parsed as HTML, so string resources may carry markup.
                getActivity().setTitle(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        }

        if (loadUsers) {
            if (resultType == 0) {
                // The online list loads through the gender path with page 0; the other result
                // types load their unpaged list.
                loadUsers(false, sex);
            } else {
                loadUsers(false);
            }
        }
    }

    /**
     * Loads one of the unpaged lists on a new thread: resultType 1 requests profiles with 1,
     * resultType 2 with 0, and resultType 3 requests the woman followers.
     */
    private void loadUsers(final Boolean isAddingItem) {
        startLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<User> users = null;

                    switch (resultType) {
                        case 1:
                            // last registered woman
                        case 2:
                            // last registered men
                            users = manager.getLastRegisteredProfiles(resultType == 1 ? 1 : 0);
                            break;
                        case 3:
                            // new followers (woman only)
                            users = manager.getWomanFollowers();
                            break;
                    }

                    // These lists are not paged, so the end of the list is reached right after
                    // this single fetch.
                    isMaxResult = true;
                    Message message = new Message();
                    // When the list is empty, arg1 stays 0 (MSG_TYPE_TOAST_WITH_END_LOADING) with
                    // a null obj, so updateView only stops the progress bar and the grid keeps its
                    // previous contents.
                    if (!users.isEmpty()) { // initial loading user
                        message.arg1 = (isAddingItem ? MSG_TYPE_RELOAD_GRIDVIEW_USER
                                : MSG_TYPE_LOAD_GRIDVIEW_USER);
                        message.obj = users;
                    }
                    if (weakRefHandler != null) {
                        weakRefHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.arg1 = MSG_TYPE_END_LOADING;
                    if (weakRefHandler != null) {
                        weakRefHandler.sendMessage(message);
                    }
                }
            }
        }).start();
    }

    /**
     * Runs the gender-based fetch for the online list off the main thread; startLoading runs
     * first, on the calling thread.
     */
    private void loadUsers(final Boolean isAddingItem, int gender) {
        startLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                loadUsersByGender(isAddingItem, gender);
            }
        }).start();
    }

    /**
     * For -1 the men page is fetched first, and the women page only after the men fetch succeeded.
     * isMaxResult becomes true only when both lists are shorter than a page, for example when both
     * come back below SEARCH_MAX_NUMBER_PER_PAGE. For 0 or 1, only that gender's list is checked.
     */
    private void loadUsersByGender(final Boolean isAddingItem, int gender) {
        try {
            String errorMessage;
            if (gender == -1) {
                errorMessage = getUsers(0);
                Message message = new Message();
                if (errorMessage.length() > 0) {
                    message.arg1 = MSG_TYPE_TOAST_WITH_END_LOADING;
                    message.obj = errorMessage;
                    if (weakRefHandler != null) {
                        weakRefHandler.sendMessage(message);
                    }
                } else {
                    errorMessage = getUsers(1);
                    isMaxResult = (listWoman == null || listWoman.size() < Constants.SEARCH_MAX_NUMBER_PER_PAGE)
                            && (listMan == null || listMan.size() < Constants.SEARCH_MAX_NUMBER_PER_PAGE);
                }
            } else {
                errorMessage = getUsers(gender);
                isMaxResult = gender == 1
                        ? (listWoman == null || listWoman.size() < Constants.SEARCH_MAX_NUMBER_PER_PAGE)
                        : (listMan == null || listMan.size() < Constants.SEARCH_MAX_NUMBER_PER_PAGE);
            }
            // Builds the message that ends this load: an error string becomes an alert, otherwise
            // a first-page load or an append, depending on isAddingItem.
            Message message = new Message();
            if (errorMessage.length() > 0) {
                message.arg1 = MSG_TYPE_TOAST_WITH_END_LOADING;
                message.obj = errorMessage;
            } else {
                message.arg1 = (isAddingItem ? MSG_TYPE_RELOAD_GRIDVIEW_USER
                        : MSG_TYPE_LOAD_GRIDVIEW_USER);
            }

            if (weakRefHandler != null) {
                weakRefHandler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message message = new Message();
            message.arg1 = MSG_TYPE_END_LOADING;

            if (weakRefHandler != null) {
                weakRefHandler.sendMessage(message);
            }
        }
    }

    /**
     * Runs on the calling (main) thread before any loader thread starts, so isLoading is already
     * true when the scroll listener next checks it.
     */
    private void startLoading() {
        isLoading = true;
        ViewUtils.activeProgressBar(progressBarUsersWait, true);
    }

    private void stopLoading() {
        isLoading = false;
        ViewUtils.activeProgressBar(progressBarUsersWait, false);
    }

    /**
     * @param gender
     * @return "" if success, else an error message
     */
    private String getUsers(int gender) {
        // Overwrites the criteria gender, so each call fetches a single gender for the current
        // page.
        criteriaUser.setGender(gender);

        // The Manager keeps the fetched page internally: the result code comes back here, and the
        // profiles are read afterwards from getProfilesByCriteria.
        int resultCode = manager.getProfiles(page, criteriaUser);
        // Check result
        switch (resultCode) {
            // Session errors trigger a reconnect and then fall through to return "", so the caller
            // treats the call as success and the static lists keep their previous content.
            case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
            case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
                manager.reconnectUser(getActivity(), pictureProfileLoader);
                break;
            case Constants.HTTP_RESPONSE_CODE_OK:
                // A successful but empty result stores an empty list, not null, so the isMaxResult
                // checks see size 0.
                ArrayList<User> list = new ArrayList<>();
                if (manager.getProfilesByCriteria() != null && manager.getProfilesByCriteria().size() > 0) {
                    list = new ArrayList<>(manager.getProfilesByCriteria());
                }
                if (gender == 0) {
                    listMan = new ArrayList<>(list);
                } else if (gender == 1) {
                    listWoman = new ArrayList<>(list);
                }
                return "";
            default:
                return getString(R.string.httpFailure);
        }
        return "";
    }

    /**
     * Grid refresh for the unpaged result types, fed the list carried by the message. reload
     * starts a fresh objects list and a new adapter; otherwise the users are appended and the
     * existing adapter is notified. An empty list always clears objects.
     */
    private void loadGridView(ArrayList<User> listUsers, boolean reload) {
        if (!reload) {
            lastIndexListUser = (objects != null ? objects.size() : 0);
        }

        if (listUsers.size() == 0) {
                objects = new ArrayList<Object>();
        } else {
            if (objects == null || reload) {
                objects = new ArrayList<Object>();
            }

            objects.addAll(objects.size(), listUsers);
        }
        // Preloads pictures only from lastIndexListUser onward, so entries already shown are not
        // fetched again.
        PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtils.dpToPx(Constants.USERS_PICTURE_XSIZEDP), lastIndexListUser);

        if (getActivity() != null && isAdded()) {
            if (reload) {
                userAdapter = new UserAdapter(objects, getActivity(), manager, pictureProfileLoader, itemClickListener);
            } else {
                userAdapter.notifyDataSetChanged();
            }
        }

        if (reload && recyclerViewUsers != null) {
            // Two columns, with native ad views spanning both while ads are visible. The lookup
            // reads objects when it runs, so later ad insertions are picked up.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    int spanSize = 1;

                    if (!AdvertisingUtils.isAdViewVisible()) {
                        return spanSize;
                    }

                    if (objects != null && i < objects.size() && objects.get(i) != null
                            && objects.get(i) instanceof MaxNativeAdView) {
                        spanSize = 2;
                    }

                    return spanSize;
                }
            });

            recyclerViewUsers.setLayoutManager(gridLayoutManager);
            recyclerViewUsers.setAdapter(userAdapter);
        }

        stopLoading();
    }

    /**
     * Grid refresh for the online list: merges the static gender lists into objects, adds native
     * ads for the first page, preloads pictures, then builds or notifies the adapter.
     */
    private void loadGridViewUsers(boolean reload) {
        if (!reload) {
            lastIndexListUser = (objects != null ? objects.size() : 0);
        }

        // A rootFragment outside 0 to 2 leaves objects unchanged.
        switch (rootFragment) {
            case 0:
                // Men
                loadGridViewByGender(0, reload);
                break;
            case 1:
                // Connected
                loadGridViewByGender(-1, reload);
                break;
            case 2:
                // Women
                loadGridViewByGender(1, reload);
                break;
        }

        // Must run after objects is filled, because ad slots are chosen from its size and may
        // insert null placeholders into it.
        addNativeAds();

        PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtils.dpToPx(Constants.USERS_PICTURE_XSIZEDP), lastIndexListUser);

        if (getActivity() != null && isAdded()) {
            if (reload) {
                userAdapter = new UserAdapter(objects, getActivity(), manager, pictureProfileLoader, itemClickListener);
            } else {
                userAdapter.notifyDataSetChanged();
            }
        }

        if (reload && recyclerViewUsers != null) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    int spanSize = 1;

                    if (!AdvertisingUtils.isAdViewVisible()) {
                        return spanSize;
                    }

                    if (objects != null && i < objects.size() && objects.get(i) != null
                            && objects.get(i) instanceof MaxNativeAdView) {
                        spanSize = 2;
                    }

                    return spanSize;
                }
            });

            recyclerViewUsers.setLayoutManager(gridLayoutManager);
            recyclerViewUsers.setAdapter(userAdapter);
        }

        stopLoading();
    }

    /**
     * Builds the page to show from the static lists. For -1 it interleaves men and women by index,
     * and only as far as the men list goes. Example: 3 men and 5 women give M0 W0 M1 W1 M2 W2; W3
     * and W4 are not added. With no men, all women are used.
     */
    private void loadGridViewByGender(int gender, boolean reload) {
        ArrayList<User> listUser = new ArrayList<>();
        if (gender == 0) {
            if (listMan != null && listMan.size() > 0) {
                listUser = new ArrayList<User>(listMan);
            }
        } else if (gender == 1) {
            if (listWoman != null && listWoman.size() > 0) {
                listUser = new ArrayList<User>(listWoman);
            }
        } else {
            if (listMan != null && listMan.size() > 0) {
                for (int i = 0; i < listMan.size(); i++) {
                    listUser.add(listMan.get(i));
                    if (listWoman != null && listWoman.size() > 0 && i < listWoman.size()) {
                        listUser.add(listWoman.get(i));
                    }
                }
            } else {
                if (listWoman != null && listWoman.size() > 0) {
                    listUser.addAll(listWoman);
                }
            }
        }

        // An empty page clears objects on reload and leaves them as they are when appending.
        // Otherwise reload starts a fresh list and append adds the page at the end.
        if (listUser.size() == 0) {
            if (objects == null || reload) {
                objects = new ArrayList<Object>();
            }
        } else {
            if (objects == null || reload) {
                objects = new ArrayList<>();
            }

            objects.addAll(objects.size(), listUser);
        }
    }

    /*
     * NATIVE ADS
     */

    ArrayList<MaxAd> nativesMaxAd = null;
    /**
     * Tracks a pending load for each fixed ad slot (positions 2, 17 and 32), so a second
     * placeholder is not inserted for a slot that is still loading.
     */
    boolean firstNativeLoadingInProgress = false;
    boolean secondNativeLoadingInProgress = false;
    boolean thirdNativeLoadingInProgress = false;

    /**
     * Places ads only on the first page. With 0 or 2 entries, one ad goes at the end; with 1
     * entry, none. With more, slot 2 is requested first, then 17 and 32 if the list is long
     * enough. Each accepted request inserts its placeholder at once, so later size checks count
     * it: 16 users plus the slot-2 placeholder make 17, so slot 17 is appended at the end.
     */
    private void addNativeAds() {
        if (AdvertisingUtils.isAdViewVisible() && page == 0) {
            if (nativesMaxAd == null) {
                nativesMaxAd = new ArrayList<MaxAd>();
            }

            if (objects.size() <= 2) { // One ad, not more (2=1 ad, 1 user, 1 user / 1 user)
                if (objects.size() == 0 || objects.size() == 2) {
                    addNative(objects.size());
                }
            } else {
                addNative(2);

                if (objects.size() >= 17) { // +1 ad, +15 users
                    addNative(17);
                }

                if (objects.size() >= 32) { // +1 ad, +15 users
                    addNative(32);
                }
            }
        }
    }

    /**
     * Inside the list, a slot is filled only if it still holds a User, which skips ads and null
     * placeholders already placed there. Past the end, the ad is appended at the current size.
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
     * Loads one native ad for positionObjects. It runs only when the configuration allows native
     * ads, ads are visible and the ad unit id from the manifest meta-data is not empty. The
     * placement name uses the slot index: 0 to 2 for the fixed slots, -1 for any other position.
     */
    private void loadNativeAd(final int positionObjects) {
        boolean isNativeAdAllowed = true;
        if (manager.getConfiguration() != null
                && !manager.getConfiguration().isAdNativeAllowed()) {
            isNativeAdAllowed = false;
        }
        isNativeAdAllowed = isNativeAdAllowed && AdvertisingUtils.isAdViewVisible();
        final String adUnitId = AndroidUtils.getMetaDataValue(getActivity(), "alm_native_adUnitId");
        if (!TextUtils.isEmpty(adUnitId) && isNativeAdAllowed) {
            final MaxNativeAdLoader nativeAdLoader = new MaxNativeAdLoader(adUnitId, getContext());
            // The content_url extra is the app's store listing, built from the package name.
            nativeAdLoader.setExtraParameter("content_url", "https://play.google.com/store/apps/details?id=" + getContext().getPackageName());
            nativeAdLoader.setPlacement("Connected_" + getPositionNativesMaxAd(positionObjects));
            // Native ad load callbacks
            nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(final MaxNativeAdView maxNativeAdView, final MaxAd ad) {
                    setNativeLoadingInProgress(positionObjects, false);
                    if (getNativeMaxAd(positionObjects) != null) {
                        nativeAdLoader.destroy(getNativeMaxAd(positionObjects));
                    }
                    int indexOfArray = getPositionNativesMaxAd(positionObjects);
                    if (indexOfArray >= 0 && indexOfArray < nativesMaxAd.size()) {
                        nativesMaxAd.set(getPositionNativesMaxAd(positionObjects), ad);
                    } else {
                        nativesMaxAd.add(ad);
                    }

                    // Only replaces when the index is still inside objects, since a refresh can
                    // swap the list while the ad loads. The recycler's child views are dropped and
                    // the adapter is notified so rows bind again against the changed entry.
                    if (objects != null && positionObjects < objects.size()) {
                        objects.set(positionObjects, maxNativeAdView);
                        recyclerViewUsers.invalidate();
                        recyclerViewUsers.removeAllViews();
                        if (userAdapter != null) {
                            userAdapter.notifyDataSetChanged();
                        }
                    }

                    final MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                    if (waterfallInfo != null) {
                        // Waterfall Name and Test Name: these identify the waterfall
                        Timber.d("maxNativeAdListener onNativeAdLoaded - Waterfall Name and Test Name %s, %s ", waterfallInfo.getName(), waterfallInfo.getTestName());
                        // Waterfall latency
                        Timber.d("maxNativeAdListener onNativeAdLoaded - Waterfall latency (ms) was: %s", waterfallInfo.getLatencyMillis());
                        // Network Responses: This sections is a list of all possible networks that can fill an ad impression
                        for (MaxNetworkResponseInfo netResp : waterfallInfo.getNetworkResponses()) {
                            String logInfo = "Network -> " + netResp.getMediatedNetwork()
                                    + "\n...adLoadState: " + netResp.getAdLoadState()
                                    + "\n...latency: " + netResp.getLatencyMillis() + " milliseconds"
                                    + "\n...credentials: " + netResp.getCredentials();

                            if (netResp.getError() != null) {
                                logInfo += "\n...error: " + netResp.getError();
                            }

                            Timber.d("maxNativeAdListener onNativeAdLoaded - %s", logInfo);
                        }
                    }
                }

                @Override
                public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                    final String errorMessage = "UserListFragment - MaxNativeAdListener: onNativeAdLoadFailed: '" + error.getCode() + ", "
                            + error.getMessage() + ", " + error.getMediatedNetworkErrorCode()
                            + ", " + error.getMediatedNetworkErrorMessage();
                    Timber.e(errorMessage);
                    setNativeLoadingInProgress(positionObjects, false);
                    // Clean natives null value once no other native slot is still loading
                    if (!firstNativeLoadingInProgress && !secondNativeLoadingInProgress
                            && !thirdNativeLoadingInProgress) {
                        for (int i = objects.size() - 1; i >= 0; i--) {
                            if (objects.get(i) == null) {
                                objects.remove(i);
                            }
                        }
                    }
                    recyclerViewUsers.invalidate();
                    recyclerViewUsers.removeAllViews();
                    if (userAdapter != null) {
                        userAdapter.notifyDataSetChanged();
                    }
                    final MaxAdWaterfallInfo waterfallInfo = error.getWaterfall();
                    if (waterfallInfo != null) {
                        // Waterfall Name and Test Name: these identify the waterfall
                        Timber.d("MaxNativeAdListener: onNativeAdLoadFailed - Waterfall Name and Test Name %s, %s ", waterfallInfo.getName(), waterfallInfo.getTestName());
                        // Waterfall latency
                        Timber.d("MaxNativeAdListener: onNativeAdLoadFailed - Waterfall latency (ms) was: %s", waterfallInfo.getLatencyMillis());
                        // Network Responses: This sections is a list of all possible networks that can fill an ad impression
                        for (final MaxNetworkResponseInfo networkResponse : waterfallInfo.getNetworkResponses()) {
                            Timber.d("MaxNativeAdListener: onNativeAdLoadFailed - %s", "Network -> " + networkResponse.getMediatedNetwork() + "...latency: " + networkResponse.getLatencyMillis() + "...credentials: " + networkResponse.getCredentials() + " milliseconds" + "...error: " + networkResponse.getError());
                        }
                    }
                }

                @Override
                public void onNativeAdClicked(final MaxAd ad) {
                    // Optional click callback
                }
            });

            // Add AdValue revenue listener
            nativeAdLoader.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(final MaxAd ad) {
                    // Ad revenue
                    final double revenue = ad.getRevenue();
                    final String countryCode = AppLovinSdk.getInstance(ChatApplication.getInstance().getApplicationContext()).getConfiguration().getCountryCode();
                    final String networkName = ad.getNetworkName();
                    final String adUnitIdAdValueListener = ad.getAdUnitId();
                    final MaxAdFormat format = ad.getFormat();
                    final String placement = ad.getPlacement();
                    final String networkPlacement = ad.getNetworkPlacement();
                    final String revenuePrecision = ad.getRevenuePrecision();
                    Timber.d("nativeAdRevenueListener onAdRevenuePaid : %f, %s, %s, %s, %s, %s, %s, %s",
                            revenue, countryCode, networkName, adUnitIdAdValueListener, format.getLabel(),
                            placement, networkPlacement, revenuePrecision);
                }
            });

            // The null placeholder is inserted before loadAd, so onNativeAdLoaded has an index to
            // replace. Positions other than 2, 17 and 32 have no flag, so they always insert.
            if (!isNativeLoadingInProgress(positionObjects)) {
                setNativeLoadingInProgress(positionObjects, true);
                objects.add(positionObjects, null);
                nativeAdLoader.loadAd();
            }
        }
    }

    /**
     * Maps an ad position in objects to its index in nativesMaxAd and in the placement name: 2
     * gives 0, 17 gives 1, 32 gives 2, and any other position gives -1.
     */
    private int getPositionNativesMaxAd(int positionObjects) {
        int position = positionObjects;
        switch (positionObjects) {
            case 2:
                position = 0;
                break;
            case 17:
                position = 1;
                break;
            case 32:
                position = 2;
                break;
            default:
                position = -1;
        }

        return position;
    }

    /**
     * Reads the pending flag for a fixed slot; any other position reports false.
     */
    private boolean isNativeLoadingInProgress(int positionObjects) {
        boolean nativeLoadingInProgress = false;
        switch (positionObjects) {
            case 2:
                nativeLoadingInProgress = firstNativeLoadingInProgress;
                break;
            case 17:
                nativeLoadingInProgress = secondNativeLoadingInProgress;
                break;
            case 32:
                nativeLoadingInProgress = thirdNativeLoadingInProgress;
                break;
        }

        return nativeLoadingInProgress;
    }

    /**
     * Positions other than 2, 17 and 32 have no flag, so calls for them do nothing.
     */
    private void setNativeLoadingInProgress(int positionObjects, boolean value) {
        switch (positionObjects) {
            case 2:
                firstNativeLoadingInProgress = value;
                break;
            case 17:
                secondNativeLoadingInProgress = value;
                break;
            case 32:
                thirdNativeLoadingInProgress = value;
                break;
        }
    }

    /**
     * Returns the ad stored for a fixed slot, or null when there is none yet or the position has
     * no slot.
     */
    private MaxAd getNativeMaxAd(int positionObjects) {
        MaxAd ad = null;
        if (nativesMaxAd != null) {
            int index = getPositionNativesMaxAd(positionObjects);
            if (index >= 0 && nativesMaxAd.size() > index) {
                ad = nativesMaxAd.get(index);
            }
        }
        return ad;
    }

    /**
     * Runs on the main thread through WeakRefHandler and applies loader and count-thread results
     * to the view. A null message is ignored.
     */
    private void updateView(Message message) {
        if (message == null) {
            return;
        }

        switch (message.arg1) {
            case MSG_TYPE_END_LOADING:
                stopLoading();
                break;
            case MSG_TYPE_TOAST_WITH_END_LOADING:
                String errorMessage = (String) message.obj;
                if (!TextUtils.isEmpty(errorMessage)) {
                    ViewUtils.customNegativeAlert(getActivity(), errorMessage.toString());
                }
                stopLoading();
                break;
            // Load 1 page of users
            case MSG_TYPE_LOAD_GRIDVIEW_USER:
                // For resultType other than 0 the message carries the user list in obj; the online
                // list reads listMan and listWoman instead, so its messages carry no list.
                if (resultType != 0) {
                    loadGridView((ArrayList) message.obj, true);
                } else {
                    loadGridViewUsers(true);
                }
                break;
            // Append 1 page of users
            case MSG_TYPE_RELOAD_GRIDVIEW_USER:
                if (resultType != 0) {
                    loadGridView((ArrayList) message.obj, false);
                } else {
                    loadGridViewUsers(false);
                }
                break;
            // Connected count update
            case Constants.NOTIFICATION_USERS_CONNECTED_COUNTER:
                if (getActivity() != null) {
                    Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (currentFragment instanceof UserListFragment) {
                        refreshTitle((Integer) message.obj);
                    }
                }
                break;
        }
    }

    /**
     * Wires the scroll listener for paging, the top button and picture preloading, then
     * pull-to-refresh and the scroll-to-top button. It must run after initComponents has looked up
     * the views.
     */
    private void onClickListener() {
        recyclerViewUsers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Item count seen when loading was last released. It is kept per listener and is not
            // reset on refresh.
            private int mPreviousTotal = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int childCount = recyclerView.getChildCount();
                int totalItemCount = recyclerView.getLayoutManager() != null ? recyclerView.getLayoutManager().getItemCount() : 0;
                // The layout manager is a GridLayoutManager, which extends LinearLayoutManager, so
                // the cast gives the first and last visible positions.
                int firstVisibleItem = recyclerView.getLayoutManager() != null ? ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findFirstVisibleItemPosition() : 0;

                // Releases isLoading as soon as the adapter reports more items than before, even
                // if the loader has not posted its message yet.
                if (isLoading && (totalItemCount > mPreviousTotal)) {
                    isLoading = false;
                    mPreviousTotal = totalItemCount;
                }

                // Scrolling down, or sitting at the top, hides the top button and preloads
                // pictures below the first visible row.
                if (firstVisibleItem > tmpFirstItemVisible || firstVisibleItem == 0) {
                    buttonUsersTop.setVisibility(View.INVISIBLE);
                    PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtils.dpToPx(Constants.USERS_PICTURE_XSIZEDP), firstVisibleItem, "DOWN");
                }

                // Scrolling up away from the top shows the button. If the last visible row moved
                // above where the end alert was shown, the alert is re-armed.
                if (firstVisibleItem < tmpFirstItemVisible && firstVisibleItem > 0) {
                    if (tmpLastPositionVisible > ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .findLastVisibleItemPosition()) {
                        isVisibleToastEndList = false;
                    }
                    buttonUsersTop.setVisibility(View.VISIBLE);
                    PictureUtils.preLoadProfilePicture(pictureProfileLoader, objects, PixelUtils.dpToPx(Constants.USERS_PICTURE_XSIZEDP), firstVisibleItem, "UP");
                }
                tmpFirstItemVisible = firstVisibleItem;

                // loading users when end of list
                if (!isLoading) {
                    // Triggers when the unseen rows after the first visible row fit within 5 more
                    // positions. Example: 40 items, 10 children and first visible 26 give 30 ≤ 31,
                    // so the next page is requested.
                    if ((totalItemCount - childCount) <= (firstVisibleItem + 5)) {
                        // At the end of the list, the alert shows only when the last visible row
                        // is the final item and the list holds more than one page.
                        if (isMaxResult || resultType != 0) {
                            // Toast "end list"
                            int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager())
                                    .findLastVisibleItemPosition();
                            if ((lastVisibleItem == totalItemCount || lastVisibleItem + 1 == totalItemCount)
                                    && !isVisibleToastEndList) {
                                if (totalItemCount > Constants.SEARCH_MAX_NUMBER_PER_PAGE) {
                                    isVisibleToastEndList = true;
                                    tmpLastPositionVisible = ((LinearLayoutManager) recyclerView.getLayoutManager())
                                            .findLastVisibleItemPosition();
                                    ViewUtils.customPositiveAlert(getActivity(), ChatApplication.getInstance().getString(R.string.endList));
                                }
                            }
                        } else {
                            // Requests the next page for the current gender view as an append. An
                            // unexpected rootFragment loads everyone as a first-page load instead.
                            page += 1;

                            switch (rootFragment) {
                                case 0:
                                    loadUsers(true, 0);
                                    break;
                                case 1:
                                    loadUsers(true, -1);
                                    break;
                                case 2:
                                    loadUsers(true, 1);
                                    break;
                                default:
                                    loadUsers(false, -1);
                                    break;
                            }
                            isLoading = true;
                        }
                    }
                }
                // Records the furthest row reached, for the analytics event sent on click.
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();
                if (lastVisibleItem > maxLastPositionVisible) {
                    maxLastPositionVisible = lastVisibleItem;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Each drag gesture counts as a user action on the activity.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (getActivity() != null) {
                        ((MenuActivity) getActivity()).incrCounterAction();
                    }
                }
            }
        });

        swipeRefreshLayoutUsers.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // For the online list, paging, objects and the count thread are reset and the
                // first page is loaded again. The spinner is dismissed at once because the
                // progress bar shows the load. The unpaged lists disable pull-to-refresh after the
                // first pull.
                if (resultType == 0) {
                    page = 0;
                    isMaxResult = false;
                    objects = null;
                    lastIndexListUser = 0;
                    swipeRefreshLayoutUsers.setRefreshing(false);
                    stopThread();
                    startThread();
                    loadContents(true);
                    if (getActivity() != null) {
                        ((MenuActivity) getActivity()).incrCounterAction();
                    }
                } else {
                    swipeRefreshLayoutUsers.setRefreshing(false);
                    swipeRefreshLayoutUsers.setEnabled(false);
                }
            }
        });

        buttonUsersTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while loading, because objects may be rebuilt mid-scroll.
                if (!isLoading && recyclerViewUsers.getLayoutManager() != null) {
                    recyclerViewUsers.getLayoutManager().scrollToPosition(0);
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Manager is fetched again and the count thread restarted, since onPause or an item click
        // stopped it. Only the title is refreshed (loadContents(false)); no data is reloaded.
        super.onResume();

        if (getActivity() != null) {
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), "Users", getClass().getSimpleName());
        }

        manager = ChatApplication.getInstance().getManager();

        startThread();

        if (getActivity() != null) {
            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).forceBannerAdInvisible();
            ((MenuActivity) getActivity()).displayITorRewardedAd();
            if (rootFragment >= 0) {
                loadContents(false);
            }
        }

        registerReceiver();
    }

    @Override
    public void onPause() {
        // Stops the count thread and persists the activity's saved sex as a string, which
        // initSearchCriteria reads next time. appPreferences exists only when resultType is 0, the
        // same condition used here.
        super.onPause();

        stopThread();

        if (resultType == 0) {
            if (getActivity() != null) {
                appPreferences.setStringPrefs("PREFERENCES_CONNECTED_LIST_GENDER", Integer.toString(((MenuActivity) getActivity()).getSavedSex()));
            }
        }

        unregisterReceiver();
    }

    /**
     * Receiver
     */
    private void registerReceiver() {
        // The flag prevents registering twice across repeated onResume calls. The receiver listens
        // for buddy update broadcasts.
        if (getActivity() != null && !isReceiverRegistered) {
            receiverMessage = new ReceiverMessage();
            getActivity().registerReceiver(receiverMessage,
                    new IntentFilter("com.m123.chat.android.library.UpdateBuddyEvent"), Context.RECEIVER_EXPORTED);
            isReceiverRegistered = true;
        }
    }

    /**
     * An IllegalArgumentException from an unregistered receiver is logged; the flag then stays
     * true.
     */
    public void unregisterReceiver() {
        if (isReceiverRegistered && receiverMessage != null && getActivity() != null) {
            try {
                getActivity().unregisterReceiver(receiverMessage);
                isReceiverRegistered = false;
            } catch (java.lang.IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the count title shown by the count thread. Values up to 1 use the singular strings
     * with a leading "0". For larger counts of four digits or more, a space separates the last
     * three digits: 12345 becomes "12 345". The result is wrapped in bold HTML.
     */
    private void refreshTitle(int counter) {
        try {
            String title;
            if (counter <= 1) {
                title = "0 " + getString(R.string.usersFragmentTitleConnected);
                if (getActivity() != null) {
                    int gender = ((MenuActivity) getActivity()).getSavedSex();
                    switch (gender) {
                        case 0:
                            title = "0 " + getString(R.string.usersFragmentTitleManSingular);
                            break;
                        case 1:
                            title = "0 " + getString(R.string.usersFragmentTitleWomanSingular);
                            break;
                    }
                }
            } else {
                String counterStr = Integer.toString(counter);
                if (counterStr.length() >= 4) {
                    counterStr = "<b>" + counterStr.substring(0, counterStr.length() - 3) + " " + counterStr.substring(counterStr.length() - 3);
                }
                title = counterStr + " " + getString(R.string.usersFragmentTitleConnected);
                if (getActivity() != null) {
                    int gender = ((MenuActivity) getActivity()).getSavedSex();
                    switch (gender) {
                        case 0:
                            title = counterStr + " " + getString(R.string.usersFragmentTitleMan);
                            break;
                        case 1:
                            title = counterStr + " " + getString(R.string.usersFragmentTitleWoman);
                            break;
                        default:
                            title = counterStr + " " + getString(R.string.usersFragmentTitleConnected);
                    }
                }
            }
            if (getActivity() != null) {
                getActivity().setTitle(HtmlCompat.fromHtml("<b>" + title + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Handler bound to the main looper, so updateView always runs on the UI thread. The fragment
     * is held weakly, and messages that arrive after it has been collected are dropped.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference<UserListFragment> weakReference;

        private WeakRefHandler(UserListFragment fragment) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(fragment);
        }

        /**
         * Points the handler at a new instance; messages already queued are delivered to the new
         * target.
         */
        private void setTarget(UserListFragment fragment) {
            weakReference.clear();
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final UserListFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

    /**
     * ReceiverMessage
     */
    public class ReceiverMessage extends BroadcastReceiver {
        /**
         * For buddy-type events, refreshes the grid once when the given persistent id matches a
         * User in objects. Users without a persistent id are skipped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receive Buddy event
            if (intent != null && intent.getAction() != null
                    && intent.getAction().equals("com.m123.chat.android.library.UpdateBuddyEvent") && intent.getExtras() != null) {
                if (intent.getExtras().getInt("CONTACT_TYPE") == Constants.TYPE_CONTACT_BUDDY) {
                    String userPersistentId = intent.getExtras().getString("USER_PERSISTENT_ID");
                    if (objects != null && objects.size() > 0) {
                        for (Object object : objects) {
                            if (object instanceof User) {
                                User user = (User) object;
                                if (!TextUtils.isEmpty(user.getPersistentId()) && user.getPersistentId().equals(userPersistentId)) {
                                    userAdapter.notifyDataSetChanged();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
