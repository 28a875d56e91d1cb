/*
 * Shows a two-column grid of users, either paged search results built from saved criteria or one
 * fetched list chosen by the RESULT_TYPE argument. onCreateView wires the views, reads criteria
 * for the paged type and calls loadUsers. loadUsers fetches on a single background thread and
 * posts a result code back to updateView on the UI thread. updateView then calls
 * firstLoadGridView, which rebuilds the shared objects list and adapter, or nextLoadGridView,
 * which appends a page. The objects list mixes User items with a partner user and native or image
 * ad views, so every mapping from a grid position back to a user must skip those extra items. A
 * scroll listener requests further pages, and a broadcast receiver registered in onResume
 * refreshes a single buddy's cell.
 */
package com.m123.chat.android.library.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.UserAdapter;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.PartnerUser;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.listener.ItemClickListener;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.AndroidUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtils;
import com.m123.chat.android.library.utils.RecyclerViewUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Fragment listing users: search results, latest registered users or new followers.
 */
public class UsersFragment extends Fragment {
    /**
     * Result codes passed from the worker thread to updateView. END_LOADING, and any other value
     * not handled there, only stops the progress bar. determineGridViewMessage can also return -1,
     * which takes that same path.
     */
    private static final int MSG_TYPE_TOAST = 0;
    private static final int MSG_TYPE_END_LOADING = 1;
    private static final int MSG_TYPE_FIRST_LOAD_GRIDVIEW = 2;
    private static final int MSG_TYPE_NEXT_LOAD_GRIDVIEW = 3;
    /**
     * Furthest last-visible adapter position reached while scrolling. It is sent with the
     * users_click analytics event and reset to 0 after each click that opens a profile pager.
     */
    private int lastPositionVisible;
    /**
     * Single worker thread, so loadUsers requests run one after another in call order. onDestroy
     * shuts it down, and any later execute call on it is rejected.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private AppPreferences appPreferences;
    private Manager manager;

    /**
     * All three native slot positions share the one nativeLoadingInProgress flag, so while one
     * slot's ad is loading, loadNativeAd skips requests for the other slots too. Any other
     * position reports false and is never blocked.
     */
    private boolean isNativeLoadingInProgress(int positionNativeInArray) {
        switch (positionNativeInArray) {
            case Constants.NATIVE_ITEM_FIRST_POSITION_USERS:
            case Constants.NATIVE_ITEM_SECOND_POSITION_USERS:
            case Constants.NATIVE_ITEM_THIRD_POSITION_USERS:
                return nativeLoadingInProgress;
            default:
                return false;
        }
    }

    /**
     * Sets the shared busy flag only for the three known slot positions. Other positions are
     * ignored, so they never mark a load as running.
     */
    private void setNativeLoadingInProgress(int positionNativeInArray, boolean isLoading) {
        switch (positionNativeInArray) {
            case Constants.NATIVE_ITEM_FIRST_POSITION_USERS:
            case Constants.NATIVE_ITEM_SECOND_POSITION_USERS:
            case Constants.NATIVE_ITEM_THIRD_POSITION_USERS:
                nativeLoadingInProgress = isLoading;
                break;
            default:
                //Do nothing
                break;
        }
    }

    /**
     * Maps a slot position to index 0, 1 or 2 for the ad placement name. For example, the second
     * slot gives the placement Users_1. Any other position yields -1.
     */
    private int getPositionNativesMaxAd(int positionNativeInArray) {
        return switch (positionNativeInArray) {
            case Constants.NATIVE_ITEM_FIRST_POSITION_USERS -> 0;
            case Constants.NATIVE_ITEM_SECOND_POSITION_USERS -> 1;
            case Constants.NATIVE_ITEM_THIRD_POSITION_USERS -> 2;
            default -> -1;
        };
    }

    /**
     * Load a native ad at the given position if it holds a user, or at the end of the list.
     *
     * @param positionNativeInArray the position in the array of objects
     */
    private void addNative(int positionNativeInArray) {
        // When the list already reaches the slot, an ad is requested only if a User sits there, so
        // a slot already holding an ad or the partner user is left as it is.
        if (objects.size() > positionNativeInArray) {
            if (objects.get(positionNativeInArray) instanceof User) {
                loadNativeAd(positionNativeInArray);
            }
        } else {
            // When the list is shorter than the slot, the request uses the current end of the list
            // as its position.
            loadNativeAd(objects.size());
        }
    }

    /**
     * Method for load native load web or native default.
     */
    private void addNativeAds() {
        // Ads are placed only when ads are visible and only for page 0, so later pages appended by
        // nextLoadGridView never get extra ad slots.
        if (AdvertisingUtils.isAdViewVisible()) {
            if (page == 0) {
                if (objects == null) {
                    objects = new ArrayList<>();
                }
                // For lists of at most two items, only sizes 0 and 2 get an ad, at the end of the
                // list. A web image ad is tried first and a native ad only if none was added.
                // Example: size 2 tries position 2, and size 1 gets nothing.
                int size = objects.size();
                if (size <= 2) {
                    if (size == 0 || size == 2) {
                        if (!loadImageWebNative(size)) {
                            addNative(size);
                        }
                    }
                } else {
                    // For longer lists, the first slot tries a web image ad before a native one.
                    // The second and third slots use native ads only, and each only when the list
                    // has at least that many items.
                    if (!loadImageWebNative(Constants.NATIVE_ITEM_FIRST_POSITION_USERS)) {
                        addNative(Constants.NATIVE_ITEM_FIRST_POSITION_USERS);
                    }
                    if (size >= Constants.NATIVE_ITEM_SECOND_POSITION_USERS) {
                        addNative(Constants.NATIVE_ITEM_SECOND_POSITION_USERS);
                    }
                    if (size >= Constants.NATIVE_ITEM_THIRD_POSITION_USERS) {
                        addNative(Constants.NATIVE_ITEM_THIRD_POSITION_USERS);
                    }
                }
            }
        }
    }

    /**
     * Add partneruser ad the gridview model.
     */
    private void addPartnerUser() {
        // Partner users are shown only when ads are visible.
        if (!AdvertisingUtils.isAdViewVisible() || !AdvertisingUtils.isAdViewVisible()) {
            return;
        }
        // No partner user is added when the searched gender is woman. A null partner from the
        // manager, or a view already torn down, also skips the insertion.
        if (criteriaUser.getGender() == Constants.USER_SEX_WOMAN) {
            return;
        }
        PartnerUser partnerUser = manager.getRandomPartnerUser();
        if (partnerUser == null) {
            return;
        }
        if (objects == null || recyclerViewUsers == null) {
            return;
        }
        int size = objects.size();
        // Lists under 8 items put the partner at the end. From 8 items on, a random index from 0
        // to min(9, size + 1) - 1 is drawn, so the partner lands within the first nine cells.
        // Example: size 20 gives r = 9 and an index from 0 to 8.
        int numGrid = size;
        if (numGrid >= 8) {
            Random random = new Random();
            int r = Math.min(9, size + 1);
            numGrid = random.nextInt(r);
        }

        // The min keeps the index within 0..size, the range that ArrayList.add accepts, and the
        // adapter is told about that single insertion.
        int position = Math.min(numGrid, size);
        objects.add(position, partnerUser);
        RecyclerViewUtils.safeNotifyItemInserted(this, recyclerViewUsers, userAdapter, position);
    }

    /**
     * Builds the view that the loader fills, binding each native ad asset to a view id in the
     * ad_native layout. A fresh view is created for every load request.
     */
    private MaxNativeAdView createNativeAdView() {
        final MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(R.layout.ad_native)
                .setTitleTextViewId(R.id.native_title)
                .setBodyTextViewId(R.id.native_body)
                .setStarRatingContentViewGroupId(R.id.star_rating_view)
                .setAdvertiserTextViewId(R.id.advertiser_textView)
                .setIconImageViewId(R.id.native_icon)
                .setMediaContentViewGroupId(R.id.native_media_container)
                .setOptionsContentViewGroupId(R.id.options_view)
                .setCallToActionButtonId(R.id.native_cta)
                .build();
        return new MaxNativeAdView(binder, getActivity());
    }

    /**
     * Choice the next messasge type from mode and alway non null object
     *
     * @param first boolean
     * @param users list users get from webservices
     * @return the type of message to init screen's default
     */
    private int determineGridViewMessage(boolean first, List<User> users) {
        // -1 is not a message type, so updateView treats an empty next page as end of loading;
        // an empty first load shows the "No user" text, as an empty search does.
        if (!first && (users == null || users.isEmpty())) {
            return -1;
        } else {
            if (first) {
                return MSG_TYPE_FIRST_LOAD_GRIDVIEW;
            }
            return MSG_TYPE_NEXT_LOAD_GRIDVIEW;
        }
    }

    /**
     * Fill the grid with the first page of users
     */
    private void firstLoadGridView() {
        // The grid restarts from the current page of users only, so earlier users, the partner
        // user and ad views are all dropped before being added again below.
        if (objects == null) {
            objects = new ArrayList<>();
        } else {
            objects.clear();
        }
        if (users != null && !users.isEmpty()) {
            objects.addAll(this.users);
        }

        // An empty result shows the no-user text and the search button, hides the grid and
        // switches the background colour. A non-empty result does the reverse.
        boolean resultNull = objects.isEmpty();

        textNoUser.setVisibility(resultNull ? View.VISIBLE : View.GONE);
        buttonSearch.setVisibility(resultNull ? View.VISIBLE : View.GONE);
        recyclerViewUsers.setVisibility(resultNull ? View.GONE : View.VISIBLE);
        constraintUsers.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(resultNull ? R.color.background : R.color.color_main_text));

        if (!resultNull) {
            // The partner user is inserted before the ads, so addNative's check for a User at each
            // slot sees positions already shifted by the partner.
            addPartnerUser();
            addNativeAds();
            // Preload profile pictures
            PictureUtils.preLoadProfilePicture(pictureLoader, objects, PixelUtils.dpToPx(Constants.USERS_PICTURE_XSIZEDP), lastIndexInUsers);
            FragmentActivity activity = getActivity();
            // A new adapter is created only while the fragment is attached to an activity.
            // Otherwise the adapter field keeps its previous value, possibly null, and that value
            // is set on the grid.
            if (activity != null && isAdded()) {
                this.userAdapter = new UserAdapter(objects, activity, manager, pictureLoader, itemClickListener);
            }
            if (recyclerViewUsers != null) {
                recyclerViewUsers.setAdapter(userAdapter);
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
                // Native ad views and image ad views span both columns, and every other item takes
                // one. The bounds check returns 1 for positions asked for while the list is
                // changing.
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (AdvertisingUtils.isAdViewVisible() && objects != null && position >= 0 && position < objects.size()) {
                            Object item = objects.get(position);
                            if (item instanceof MaxNativeAdView || item instanceof ImageView) {
                                return 2;
                            }
                        }
                        return 1;
                    }
                });
                recyclerViewUsers.setLayoutManager(layoutManager);
                recyclerViewUsers.setHasFixedSize(true);
            }
        } else {
            // With no results and ads visible, the MREC ad from MenuActivity goes into the ad
            // frame. The grid is shown again as a single column, with an adapter built without the
            // item click listener.
            if (AdvertisingUtils.isAdViewVisible()) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MenuActivity) {
                    AdvertisingUtils.addMRECView(((MenuActivity) activity).getMRECAd(), frameAd);
                    userAdapter = new UserAdapter(objects, getActivity(), manager, pictureLoader);
                    if (recyclerViewUsers != null) {
                        recyclerViewUsers.setVisibility(View.VISIBLE);
                        recyclerViewUsers.setAdapter(userAdapter);
                        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
                        recyclerViewUsers.setLayoutManager(layoutManager);
                        recyclerViewUsers.setHasFixedSize(true);
                    }
                }
            }
        }
        // Disable progress
        setLoadingInProgress(false);
    }

    /**
     * Default factory, which gives the paged search type.
     */
    public static UsersFragment newInstance() {
        return newInstance(TYPE_ALL_USERS);
    }

    /**
     * The type is stored in the arguments bundle so onCreate can read it again when the system
     * recreates the fragment. Any value other than 1 to 3 is loaded like the paged search type 0.
     */
    public static UsersFragment newInstance(int type) {
        UsersFragment fragment = new UsersFragment();
        Bundle args = new Bundle();
        // Latest users registered: 1:woman 2:man
        args.putInt("RESULT_TYPE", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fill up view's components
     */
    private void initComponents(ViewGroup rootView) {
        // Looks up the views once per inflate. Later click, scroll and refresh code dereferences
        // buttonSearch, buttonTop, textNoUser and swipeRefreshUsers without null checks, so the
        // layout must contain them.
        final Context ctx = rootView.getContext();

        frameAd = rootView.findViewById(R.id.Users_frame_ad);
        constraintUsers = rootView.findViewById(R.id.Users_constraint_users);
        swipeRefreshUsers = rootView.findViewById(R.id.Users_swipeRefresh_users);
        buttonTop = rootView.findViewById(R.id.Users_button_top);
        buttonSearch = rootView.findViewById(R.id.Users_button_search);
        progressBar = rootView.findViewById(R.id.Users_progress_wait);
        recyclerViewUsers = rootView.findViewById(R.id.recyclerViewUsers);
        if (recyclerViewUsers != null) {
            // Dividers are added only when the grid has none, so a second run on the same
            // RecyclerView does not stack them. If either drawable is missing, neither divider is
            // added.
            if (recyclerViewUsers.getItemDecorationCount() == 0) {
                Drawable dividerHorizontal = ContextCompat.getDrawable(ctx, R.drawable.list_divider_horizontal);
                Drawable dividerVertical = ContextCompat.getDrawable(ctx, R.drawable.list_divider_vertical);
                if (dividerHorizontal != null && dividerVertical != null) {
                    DividerItemDecoration dividerItemDecorationHorizontal = new DividerItemDecoration(ctx, DividerItemDecoration.HORIZONTAL);
                    dividerItemDecorationHorizontal.setDrawable(dividerHorizontal);
                    DividerItemDecoration dividerItemDecorationVertical = new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL);
                    dividerItemDecorationVertical.setDrawable(dividerVertical);
                    recyclerViewUsers.addItemDecoration(dividerItemDecorationHorizontal);
                    recyclerViewUsers.addItemDecoration(dividerItemDecorationVertical);
                }
            }
        }
        textNoUser = rootView.findViewById(R.id.Users_text_noUser);

        // The label text is an HTML string resource, rendered in legacy mode so its markup shows
        // as styled text.
        buttonSearch.setText(HtmlCompat.fromHtml(getString(R.string.resultSearchModifySelection), HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Keep hidding buttons when creation fragment
        buttonTop.setVisibility(View.GONE);
        buttonSearch.setVisibility(View.GONE);

        ViewUtils.updateTypeFace(Arrays.asList(textNoUser, buttonSearch));
    }

    /**
     * Handle click on an item of the grid
     */
    private void initItemClickListener() {
        // The dialogs list is built from every User in a snapshot of objects. The clicked grid
        // position becomes an index in that list by subtracting each non-User item before it.
        // Example: objects [User, Ad, User, User] with a click at position 3 gives dialogPosition
        // 2, provided every user has a dialog.
        itemClickListener = new ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Do nothing if loading is in progress
                if (loadingInProgress) {
                    return;
                }
                // Clicks are ignored while a load runs, on an empty or missing list, and for
                // negative positions.
                if (objects != null && !objects.isEmpty() && position >= 0) {
                    // Get a copy of array
                    List<Object> objectsCopy = new ArrayList<>(objects);
                    // With ad new must checked position
                    int size = objectsCopy.size();
                    // A position past the end of the snapshot opens nothing.
                    if (position < size) {
                        ArrayList<Dialog> dialogs = new ArrayList<>();
                        int dialogPosition = position;
                        for (int i = 0; i < size; i++) {
                            Object currentObject = objectsCopy.get(i);
                            if (currentObject instanceof User) {
                                User currentUser = (User) currentObject;
                                Dialog dialog = manager.getDialog(currentUser);
                                if (dialog != null) {
                                    dialogs.add(dialog);
                                }
                            } else {
                                // Only non-User items placed before the clicked one shift the
                                // index. A user for whom the manager returns no dialog is skipped
                                // without adjusting it, so later users move one index down.
                                if (position > i) {
                                    dialogPosition--;
                                }
                            }
                        }

                        // The pager opens only when the computed index points inside the dialogs
                        // list. This also rejects a click on an ad or partner cell that maps past
                        // the end.
                        if (!dialogs.isEmpty() && dialogPosition >= 0 && dialogPosition < dialogs.size()) {
                            FragmentActivity activity = getActivity();
                            ArrayList<Dialog> finalDialogs = null;
                            int finalDialogPosition = 0;
                            // With more than 40 dialogs, a window of at most 40 starting at the
                            // clicked one is passed, and the start index stays 0 because the
                            // clicked dialog comes first. Example: 100 dialogs and index 70 pass
                            // dialogs 70 to 99, opened at 0.
                            if (dialogs.size() > 40) {
                                // Also optimize size to 40 maximum
                                int newBound = dialogPosition + 40;
                                int toBound = Math.min(newBound, dialogs.size());
                                finalDialogs = new ArrayList<>(dialogs.subList(dialogPosition, toBound));
                            } else {
                                finalDialogs = new ArrayList<>(dialogs);
                                finalDialogPosition = dialogPosition;
                            }
                            // The pager is added over this fragment, which is hidden rather than
                            // removed, and the step goes on the back stack, so back returns to
                            // this same grid.
                            if (activity != null && !activity.isFinishing()) {
                                if (activity instanceof MenuActivity) {
                                    AnalyticsUtils.trackUsersEvent(((MenuActivity) activity).getFirebaseAnalytics(), "users_click", lastPositionVisible);
                                }
                                lastPositionVisible = 0;
                                ChatPagerFrag pagerDialogFragment = ChatPagerFrag.newInstance(finalDialogs, finalDialogPosition, "PROFILE");
                                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right);
                                try {
                                    fragmentTransaction.hide(UsersFragment.this).add(R.id.content_frame, pagerDialogFragment).addToBackStack(null).commit();
                                } catch (IllegalStateException e) {
                                    fragmentManager.beginTransaction().add(R.id.content_frame, pagerDialogFragment).addToBackStack(null).commitAllowingStateLoss();

                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Initializing option menu
     */
    private void initMenuOption() {
        // Only a MenuActivity host is asked to manage the search menu item. Other hosts get no
        // change.
        FragmentActivity activity = getActivity();
        if (activity instanceof MenuActivity) {
            ((MenuActivity) activity).manageMenu(R.id.menu_search, true);
        }
    }

    /**
     * Call the load ad method in set what to retrieve.
     *
     * @param positionNativeInArray position of native in list objects
     */
    private void loadNativeAd(int positionNativeInArray) {
        // Requires an attached fragment and a position strictly inside the current list, because
        // the loaded ad is inserted at that index and shifts the items after it.
        Activity activity = getActivity();
        if (activity == null || !isAdded() || positionNativeInArray < 0) {
            return;
        }
        if (objects == null) {
            objects = new ArrayList<>();
        }
        if (positionNativeInArray >= objects.size()) {
            return;
        }

        Configuration configuration = manager.getConfiguration();
        // A missing configuration counts as native ads being allowed. The ad unit id comes from
        // manifest metadata.
        boolean adNativeAllowed = configuration == null || configuration.isAdNativeAllowed();
        boolean isFreeVersion = AdvertisingUtils.isAdViewVisible();
        String adUnitId = AndroidUtils.getMetaDataValue(activity, "alm_native_adUnitId");

        // An empty ad unit id, disallowed native ads, ads not visible or a slot already loading
        // each end the request with no state changed.
        if (TextUtils.isEmpty(adUnitId) || !adNativeAllowed || !isFreeVersion || isNativeLoadingInProgress(positionNativeInArray)) {
            return;
        }

        // The busy flag is set before the load and cleared in both the loaded and the failed
        // callbacks, so a later call can retry.
        setNativeLoadingInProgress(positionNativeInArray, true);

        // Create a native ad loader with the ad unit id.
        nativeAdLoader = new MaxNativeAdLoader(adUnitId);
        // The extra parameter sends a content URL built from this app's package name with the ad
        // request.
        nativeAdLoader.setExtraParameter("content_url", "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        // Placement names are Users_0, Users_1 or Users_2 according to the slot, as mapped by
        // getPositionNativesMaxAd.
        this.nativeAdLoader.setPlacement("Users_" + getPositionNativesMaxAd(positionNativeInArray));
        this.nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd maxAd) {
                // Work is posted to the UI thread because objects and the adapter are changed
                // there by every other path too.
                activity.runOnUiThread(() -> {
                    Timber.d("maxNativeAdListener onNativeAdLoaded - AppLovin Exchange DSP name: %s ", maxAd.getDspName());
                    setNativeLoadingInProgress(positionNativeInArray, false);
                    if (isAdded() && objects != null && userAdapter != null) {
                        // Only one native ad is kept alive: the previous one is destroyed before
                        // the new view is inserted. An ad that arrives after the grid or adapter
                        // is gone is destroyed at once.
                        if (currentNativeAd != null) {
                            nativeAdLoader.destroy(currentNativeAd);
                        }
                        // nativeAdView could be null
                        if (nativeAdView != null) {
                            currentNativeAd = maxAd;
                            // The index is checked again because the list may have changed while
                            // the ad loaded. A position equal to the size appends at the end.
                            if (positionNativeInArray <= objects.size()) {
                                objects.add(positionNativeInArray, nativeAdView);
                                RecyclerViewUtils.safeNotifyItemInserted(UsersFragment.this, recyclerViewUsers, userAdapter, positionNativeInArray);
                            }
                        }
                    } else {
                        nativeAdLoader.destroy(maxAd);
                    }
                });
            }

            @Override
            public void onNativeAdClicked(final MaxAd ad) {
                // Do nothing
            }

            @Override
            public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                // Clears the busy flag so a later request can run. If the view still exists, null
                // entries are dropped and the grid is forced to redraw.
                activity.runOnUiThread(() -> {
                    Timber.e("MaxNativeAdListener: onNativeAdLoadFailed: '" + error.getCode() + ", " + error.getMessage() +
                            ", " + error.getMediatedNetworkErrorCode() + ", " + error.getMediatedNetworkErrorMessage());

                    setNativeLoadingInProgress(positionNativeInArray, false);
                    if (!isAdded() || objects == null || recyclerViewUsers == null) {
                        return;
                    }
                    for (int indexObject = 0; indexObject < objects.size(); indexObject++) {
                        Object objectCurrent = objects.get(indexObject);
                        if (objectCurrent == null) {
                            objects.remove(indexObject);
                        }
                    }
                    recyclerViewUsers.invalidate();
                    recyclerViewUsers.removeAllViews();
                });
            }
        });
        // The load starts only after the listener is set, so its callbacks go to the handlers
        // above.
        this.nativeAdLoader.loadAd(createNativeAdView());
    }

    /**
     * Load default criteria for default searching
     */
    private void loadCriteria() {
        // With no saved gender, default criteria are derived from the local user and saved.
        // Otherwise every criterion is read back from preferences.
        String sex = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_SEX");
        if (TextUtils.isEmpty(sex)) {
            loadDefaultCriteria();
        } else {
            int theGender = Constants.USER_SEX_UNDEFINED;
            // A gender string that does not parse as an integer leaves USER_SEX_UNDEFINED.
            try {
                if (!TextUtils.isEmpty(sex)) {
                    theGender = Integer.parseInt(sex);
                }
            } catch (Exception ignored) {

            }
            criteriaUser.setGender(theGender);
            // Ages saved as 0 or less fall back to the global search limits SEARCH_MIN_AGE and
            // SEARCH_MAX_AGE.
            criteriaUser.setAgeMin(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINAGE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINAGE") : Constants.SEARCH_MIN_AGE);
            criteriaUser.setAgeMax(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE") : Constants.SEARCH_MAX_AGE);
            criteriaUser.setServiceType(appPreferences.getIntPrefs("PREFERENCES_SERVICE_TYPE"));
            criteriaUser.setDatingType(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_TYPE"));
            criteriaUser.setHasProfilePicture(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_PROFIL_PICTURE"));
            criteriaUser.setHasPublicAlbum(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_NLY_WITH_ALBUMS"));
            Configuration configuration = manager.getConfiguration();
            // Only-online is forced when the configuration is missing or disallows offline users.
            // Otherwise the saved choice applies.
            criteriaUser.setOnlyOnline(configuration == null || !configuration.isOfflineAllowed() || appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_ONLY_ONLINE"));
            String freeAccessAllowedProperty = getString(R.string.freeAccessAllowed);
            // VIP-only needs both the freeAccessAllowed string resource equal to true, in any
            // case, and the saved VIP flag.
            criteriaUser.setOnlyVip(!TextUtils.isEmpty(freeAccessAllowedProperty) && (freeAccessAllowedProperty.equalsIgnoreCase("true") && appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_ONLY_VIP")));
            // Distance and country filters are set only when their switches are saved on. The
            // maximum distance falls back to DISTANCE_MAX when the saved value is 0 or less.
            if (appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYDISTANCE")) {
                criteriaUser.setDistanceMin(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINDISTANCE"));
                criteriaUser.setDistanceMax(appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE") : Constants.DISTANCE_MAX);
            }
            if (appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT")) {
                criteriaUser.setCountryISO3(appPreferences.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3"));
                criteriaUser.setSubdivisions(appPreferences.getStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER"));
            }
            criteriaUser.setNickname(appPreferences.getStringPrefs("PREFERENCES_CRITERIA_NICKNAME"));
            criteriaUser.setKeywords(appPreferences.getStringPrefs("PREFERENCES_CRITERIA_KEYWORD"));
            // A search with keywords is always limited to online users, whatever the saved
            // only-online choice.
            if (!TextUtils.isEmpty(criteriaUser.getKeywords())) {
                criteriaUser.setOnlyOnline(true);
            }
            //Clear used parameter
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_NICKNAME");
            // Nickname and keyword are cleared right after being read, so they apply only to the
            // search built now. The other criteria stay saved for later loads.
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_KEYWORD");
        }
    }

    /**
     * Load default criteria for retrieve users
     */
    private void loadDefaultCriteria() {
        // The gender to search comes from the local user's dating preference. The age window is 15
        // years below and 10 above for a man, and 10 below and 15 above otherwise, clamped to the
        // search limits. Example: a man aged 30 gets 15 to 40 before clamping.
        User localUser = manager.getUser();
        int reverseSex = UserUtils.convertDatingGenderToGender(localUser);
        criteriaUser.setGender(reverseSex);
        int ageMin = localUser.getSex() == Constants.USER_SEX_MAN ? localUser.getAge() - 15 : localUser.getAge() - 10;
        ageMin = Math.max(ageMin, Constants.SEARCH_MIN_AGE);
        int ageMax = localUser.getSex() == Constants.USER_SEX_MAN ? localUser.getAge() + 10 : localUser.getAge() + 15;
        ageMax = Math.min(ageMax, Constants.SEARCH_MAX_AGE);
        criteriaUser.setAgeMin(ageMin);
        criteriaUser.setAgeMax(ageMax);
        criteriaUser.setOnlyOnline(false);
        // Saving the defaults lets the next loadCriteria read them back instead of deriving them
        // again.
        saveDefaultCriteria();
    }

    /**
     * Listener for everything which would be clickable in UI
     */
    private void onClickListener() {
        // The check accepts any LinearLayoutManager, and GridLayoutManager extends it, so the grid
        // set in firstLoadGridView qualifies.
        usersScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    int visibleItemCount = recyclerView.getChildCount();
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    List<Object> objectsCopy;
                    if (objects != null) {
                        // A snapshot is preloaded, so picture preloading does not read the live
                        // list while it changes.
                        objectsCopy = new ArrayList<>(objects);
                    } else {
                        objectsCopy = new ArrayList<>();
                    }
                    // Moving down, or sitting at the very top, hides the top button and preloads
                    // pictures from the first visible item downward.
                    if (firstVisibleItem > tmpFirstItemVisible || firstVisibleItem == 0) {
                        //Scroll to down above the first item
                        buttonTop.setVisibility(View.INVISIBLE);
                        if (pictureLoader != null && !objectsCopy.isEmpty()) {
                            PictureUtils.preLoadProfilePicture(pictureLoader, objectsCopy, Constants.USERS_PICTURE_XSIZEDP, firstVisibleItem, "DOWN");
                        }
                    }
                    // Moving up away from the top shows the top button. If the last visible item
                    // is now above where the end-of-list alert was shown, that alert is allowed
                    // again.
                    if (firstVisibleItem < tmpFirstItemVisible && firstVisibleItem > 0) {
                        //Scroll to up under the first item
                        int currentLastPositionVisible = linearLayoutManager.findLastVisibleItemPosition();
                        if (tmpLastPositionVisible > currentLastPositionVisible) {
                            toastEndOfListAlreadyShow = Boolean.FALSE;
                        }
                        buttonTop.setVisibility(View.VISIBLE);

                        if (pictureLoader != null && !objectsCopy.isEmpty()) {
                            PictureUtils.preLoadProfilePicture(pictureLoader, objectsCopy, Constants.USERS_PICTURE_XSIZEDP, firstVisibleItem, "UP");
                        }
                    }
                    tmpFirstItemVisible = firstVisibleItem;
                    if (!loadingInProgress) {
                        // More data is wanted when at most five items lie past the visible window.
                        // Example: 40 items, 6 visible and first visible 29 gives 34 <= 34, so a
                        // load starts.
                        if (totalItemCount - visibleItemCount <= firstVisibleItem + 5) {
                            // Only the paged search type loads more. page is increased here,
                            // before loadUsers reads it on the worker thread.
                            if (!allItemsRetrieveByWS && resultType == TYPE_ALL_USERS) {
                                if (isAdded()) {
                                    page += 1;
                                    loadUsers(false);
                                }
                            } else {
                                int newlastPositionVisible = linearLayoutManager.findLastVisibleItemPosition();
                                // When the last item is visible and the list is longer than one
                                // page, the end-of-list alert is shown once. Scrolling back up
                                // re-arms it.
                                if (newlastPositionVisible == totalItemCount || newlastPositionVisible + 1 == totalItemCount) {
                                    if (!toastEndOfListAlreadyShow && totalItemCount > Constants.SEARCH_MAX_NUMBER_PER_PAGE) {
                                        //End of list only for more one one page of result.
                                        tmpLastPositionVisible = newlastPositionVisible;
                                        if (getActivity() != null) {
                                            ViewUtils.customPositiveAlert(getActivity(), getString(R.string.endList));
                                        }
                                        toastEndOfListAlreadyShow = Boolean.TRUE;
                                    }
                                }
                            }
                        }
                    }
                    // Tracked on every scroll event, so the analytics event reports the deepest
                    // position reached since the last click.
                    int newlastPositionVisible = linearLayoutManager.findLastVisibleItemPosition();
                    if (newlastPositionVisible > lastPositionVisible) {
                        lastPositionVisible = newlastPositionVisible;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Each drag start is counted as a user action in MenuActivity.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MenuActivity) {
                        ((MenuActivity) activity).incrCounterAction();
                    }
                }
            }
        };
        recyclerViewUsers.addOnScrollListener(usersScrollListener);

        swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // No need of refresh in mode diferent from 0
                if (resultType == TYPE_ALL_USERS) {
                    // Refresh resets paging and drops the list, so the next load starts from page
                    // 0 and firstLoadGridView builds a new list.
                    page = 0;
                    allItemsRetrieveByWS = Boolean.FALSE;
                    objects = null;
                    lastIndexInUsers = 0;
                    // The swipe spinner stops at once, and the progress bar shows the reload
                    // instead.
                    swipeRefreshUsers.setRefreshing(false);
                    if (isAdded()) {
                        loadUsers(true);
                    }
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MenuActivity) {
                        ((MenuActivity) activity).incrCounterAction();
                    }
                } else {
                    // Other types show one fixed list, so their refresh only stops the spinner and
                    // turns swipe refresh off.
                    swipeRefreshUsers.setRefreshing(false);
                    swipeRefreshUsers.setEnabled(false);
                }
            }
        };
        swipeRefreshUsers.setOnRefreshListener(swipeRefreshListener);
        buttonTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while loading. A null layout manager, before any grid was set, also does
                // nothing.
                if (!loadingInProgress) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerViewUsers.getLayoutManager();
                    if (linearLayoutManager != null) {
                        linearLayoutManager.scrollToPosition(0);
                    }
                }
            }
        });
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if (activity == null || loadingInProgress) {
                    return;
                }
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // Pops the whole back stack before replacing the content with a new search screen,
                // so back from the search screen does not return here.
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                SearchFragment searchFragment = SearchFragment.newInstance();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right);
                fragmentTransaction.replace(R.id.content_frame, searchFragment, "frag_tag_search");
                try {
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        });
    }


    /**
     * Refresh the item of the user with the given persistent id
     *
     * @param persistentId persistent id of the updated user
     */
    private void processBuddyUpdate(String persistentId) {
        // Finds the first User with this persistent id in a snapshot and refreshes only that cell.
        if (!isAdded() || userAdapter == null) {
            return;
        }
        if (objects == null || objects.isEmpty() || recyclerViewUsers == null) {
            return;
        }
        // Copie of list
        List<Object> objectsCopie = new ArrayList<>(objects);
        int iterPos = -1;
        for (int i = 0; i < objectsCopie.size(); i++) {
            Object objectUser = objectsCopie.get(i);
            if (objectUser instanceof User) {
                if (persistentId.equals(((User) objectUser).getPersistentId())) {
                    iterPos = i;
                    break;
                }
            }
        }
        // The list may have changed since the copy was taken
        if (iterPos >= 0 && iterPos < objects.size()) {
            RecyclerViewUtils.safeNotifyItemChanged(this, recyclerViewUsers, userAdapter, iterPos);
        }
    }

    /**
     * Register receiver for creating fragment.
     */
    private void registerReceiver() {
        // The flag keeps a single registration at a time. The receiver is registered on the
        // application context and removed in onPause and onDestroy.
        if (!receiverMessageRegistered) {
            if (getActivity() != null) {
                receiverMessage = new ReceiverMessage();
                // register receiver
                IntentFilter intentFilter = new IntentFilter("com.m123.chat.android.library.UpdateBuddyEvent");
                getActivity().getApplicationContext().registerReceiver(receiverMessage, intentFilter, Context.RECEIVER_EXPORTED);
                receiverMessageRegistered = true;
            }
        }
    }


    /**
     * Save default criteria for retrieve default users
     */
    private void saveDefaultCriteria() {
        // Gender is stored as a string because loadCriteria reads it with getStringPrefs and
        // parses it back to an int.
        appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(criteriaUser.getGender()));
        appPreferences.setIntPrefs("PREFERENCES_CRITERIA_MINAGE", criteriaUser.getAgeMin());
        appPreferences.setIntPrefs("PREFERENCES_CRITERIA_MAXAGE", criteriaUser.getAgeMax());
        appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_ONLY_ONLINE", criteriaUser.isOnlyOnline());
    }

    /**
     * Activate progress bar
     *
     * @param inProgress true to show the progress bar
     */
    private void setLoadingInProgress(boolean inProgress) {
        // While this flag is true, item clicks, the top button, the search button and scroll
        // paging do nothing.
        loadingInProgress = inProgress;
        ViewUtils.activeProgressBar(progressBar, inProgress);
    }

    /**
     * Set title action bar
     */
    private void setTitle() {
        String title = null;
        // Types without a title leave the activity title unchanged. The default type shows the app
        // name in bold capitals through HTML.
        switch (resultType) {
            case TYPE_ALL_USERS:
                title = "<b>" + getString(R.string.app_name).toUpperCase() + "</b>";
                break;
            case TYPE_LATEST_REGISTERED_WOMEN:
                title = getString(R.string.usersFragmentTitleLrw);
                break;
            case TYPE_LATEST_REGISTERED_MEN:
                title = getString(R.string.usersFragmentTitleLrm);
                break;
            case TYPE_NEW_FOLLOWERS:
                title = getString(R.string.usersFragmentTitleNewFol);
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(title) && getActivity() != null) {
            getActivity().setTitle(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
    }

    /**
     * Unregister receiver for destroy fragment.
     */
    private void unregisterReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is caught here. Either way, the finally block clears the reference and the flag, but
        // only when an activity is present.
        if (receiverMessageRegistered && receiverMessage != null) {
            if (getActivity() != null) {
                try {
                    getActivity().getApplicationContext().unregisterReceiver(receiverMessage);
                } catch (java.lang.IllegalArgumentException iae) {
                    iae.printStackTrace();
                } finally {
                    receiverMessage = null;
                    receiverMessageRegistered = false;
                }
            }
        }
    }

    /**
     * Update the screen with the result of a loading.
     *
     * @param what   message type
     * @param answer text to display for an error
     * @param users  loaded users
     */
    private void updateView(int what, String answer, final ArrayList<User> users) {
        // Runs on the UI thread. A toast code shows the error text and a grid code stores the
        // users and builds or extends the grid. Every other code only stops the progress bar.
        switch (what) {
            case MSG_TYPE_TOAST:
                if (!TextUtils.isEmpty(answer) && getActivity() != null) {
                    ViewUtils.customNegativeAlert(getActivity(), answer);
                }
                // Disable progress
                setLoadingInProgress(false);
                break;
            case MSG_TYPE_FIRST_LOAD_GRIDVIEW:
            case MSG_TYPE_NEXT_LOAD_GRIDVIEW:
                // A null list is replaced by an empty one, so the grid loaders read a list in
                // every case.
                this.users = (users == null) ? new ArrayList<User>() : users;
                if (what == MSG_TYPE_FIRST_LOAD_GRIDVIEW) {
                    firstLoadGridView();
                } else {
                    nextLoadGridView();
                }
                break;
            default:
                setLoadingInProgress(false);
                break;
        }
    }

    /**
     * Values read from RESULT_TYPE. Only TYPE_ALL_USERS pages through results and supports pull to
     * refresh.
     */
    private static final int TYPE_ALL_USERS = 0;

    private static final int TYPE_LATEST_REGISTERED_WOMEN = 1;
    private static final int TYPE_LATEST_REGISTERED_MEN = 2;
    private static final int TYPE_NEW_FOLLOWERS = 3;

    /**
     * Search criteria filled by loadCriteria and read on the worker thread for every page request.
     */
    private final CriteriaUser criteriaUser = new CriteriaUser();
    /**
     * Grid model shared with the adapter: users, plus a partner user and ad views inserted at
     * chosen positions. Refresh sets it to null.
     */
    private ArrayList<Object> objects;
    /**
     * Latest page received from the worker thread, copied into objects by the grid loaders.
     */
    private ArrayList<User> users;
    private UserAdapter userAdapter;
    private RecyclerView recyclerViewUsers;
    private SwipeRefreshLayout swipeRefreshUsers;
    private TextView buttonSearch;
    private RecyclerView.OnScrollListener usersScrollListener;
    private ItemClickListener itemClickListener;
    private SwipeRefreshLayout.OnRefreshListener swipeRefreshListener;
    private PictureLoader pictureLoader;
    /**
     * True from the start of loadUsers until the grid update or updateView clears it.
     */
    private Boolean loadingInProgress = false;
    private ProgressBar progressBar;
    ConstraintLayout constraintUsers;
    private TextView textNoUser;

    /* For load MAX ad */
    private MaxNativeAdLoader nativeAdLoader;
    private MaxAd currentNativeAd;
    /**
     * One busy flag shared by every native ad slot.
     */
    boolean nativeLoadingInProgress = false;

    /** Button to scroll back to the top of the list */
    private ImageButton buttonTop;
    /**
     * Zero-based page index sent with the search. addNativeAds only acts on page 0.
     */
    private int page = 0;
    /**
     * Set when a page comes back short or a single-list type is loaded. Once set, scrolling no
     * longer requests pages.
     */
    private Boolean allItemsRetrieveByWS = false;
    /**
     * Start index for picture preloading on the first load. Refresh resets it to 0.
     */
    private int lastIndexInUsers = 0;

    /** The receiver of message for refresh. */
    private ReceiverMessage receiverMessage;
    private boolean receiverMessageRegistered = false;
    /**
     * First visible position seen on the previous scroll event, compared with the new one to tell
     * the scroll direction.
     */
    private int tmpFirstItemVisible = 0;
    private int tmpLastPositionVisible = 0;
    /**
     * Keeps the end-of-list alert from repeating until scrolling up re-arms it.
     */
    private Boolean toastEndOfListAlreadyShow = false;
    private FrameLayout frameAd;
    /**
     * Set from the arguments in onCreate.
     */
    private int resultType = TYPE_ALL_USERS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dependencies come from the application singleton. The result type stays TYPE_ALL_USERS
        // when no arguments were set.
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
        pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
        Bundle args = getArguments();
        if (args != null) {
            resultType = args.getInt("RESULT_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_users, container, false);
        setHasOptionsMenu(true);
        // initItemClickListener must run before loadUsers because firstLoadGridView passes the
        // listener to the adapter, and criteria must be read before the request that uses them.
        initComponents((ViewGroup) rootView);
        // Click item listener
        initItemClickListener();
        // Load default criteria
        if (resultType == TYPE_ALL_USERS) {
            loadCriteria();
        }
        // Start loading by call WS
        loadUsers(true);
        // Listeners are attached after the request starts. Its result is posted to the UI thread,
        // so it runs only after this method returns.
        onClickListener();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stop all threads
        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts a load that is running. A result that still gets posted is
            // dropped by the isAdded check in loadUsers.
            executor.shutdownNow();
        }
        unregisterReceiver();

        // The last native ad shown is destroyed first, then the loader itself.
        if (nativeAdLoader != null) {
            if (currentNativeAd != null) {
                nativeAdLoader.destroy(currentNativeAd);
                currentNativeAd = null;
            }
            this.nativeAdLoader.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Remove listeners to avoid memory leaks
        if (recyclerViewUsers != null && usersScrollListener != null) {
            // The fragment can outlive its view on the back stack, so listeners and view
            // references are released here.
            recyclerViewUsers.removeOnScrollListener(usersScrollListener);
        }
        if (swipeRefreshUsers != null && swipeRefreshListener != null) {
            swipeRefreshUsers.setOnRefreshListener(null);
        }
        if (buttonSearch != null) {
            buttonSearch.setOnClickListener(null);
        }
        if (buttonTop != null) {
            buttonTop.setOnClickListener(null);
        }
        // Usual clear to manage GC
        usersScrollListener = null;
        // These fields are reassigned when the next view is created, and that view starts a fresh
        // load.
        swipeRefreshListener = null;
        buttonSearch = null;
        buttonTop = null;
        frameAd = null;
        constraintUsers = null;
        textNoUser = null;
        progressBar = null;
        itemClickListener = null;
        swipeRefreshUsers = null;
        recyclerViewUsers = null;
        // The lists are cleared in place rather than set to null, and a later firstLoadGridView
        // clears and fills the same objects list again.
        if (objects != null) {
            objects.clear();
        }
        if (users != null) {
            users.clear();
        }
        userAdapter = null;
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // Pops entries one at a time until the stack is empty, checking the count again
                // after any failed pop. Returning false lets normal menu handling go on.
                int count = fragmentManager.getBackStackEntryCount();
                while (count > 0) {
                    try {
                        fragmentManager.popBackStackImmediate();
                    } catch (Exception e) {
                        // Ignored, the back stack is checked again
                    }
                    count = fragmentManager.getBackStackEntryCount();
                }
                SearchFragment searchFragment = SearchFragment.newInstance();
                try {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right);
                    fragmentTransaction.replace(R.id.content_frame, searchFragment, "frag_tag_search");
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right);
                    fragmentTransaction.replace(R.id.content_frame, searchFragment, "frag_tag_search");
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        // Together with registerReceiver in onResume, buddy updates are only received while this
        // fragment is resumed.
        unregisterReceiver();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refreshes the search item's state each time the menu is prepared.
        initMenuOption();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // MenuActivity is told this fragment is shown. Then the title and receiver are set, and
        // the root view takes focus so it can receive key events.
        FragmentActivity activity = getActivity();
        if (activity instanceof MenuActivity) {
            ((MenuActivity) activity).onResumeFragment(getClass().getSimpleName(), false);
        }
        setTitle();
        setHasOptionsMenu(true);
        registerReceiver();
        View view = getView();
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        }
    }

    /**
     * Load users for the current result type in background, then update the view.
     *
     * @param resetPage true for a first load of the list
     */
    private void loadUsers(final boolean resetPage) {
        // The worker thread fills a local list and a result code. The UI thread then passes them
        // to updateView, but only if the fragment is still attached.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final ArrayList<User> usersExecutorsDone = new ArrayList<>();

        // A first load re-enables paging before the request decides again.
        if (resetPage) {
            allItemsRetrieveByWS = false;
        }
        setLoadingInProgress(true);
        setTitle();

        executor.execute(() -> {
            String answer = "";
            // Exceptions thrown by a request are printed and leave this code in place, so the
            // progress bar simply stops.
            int whatToDoWhenFinished = MSG_TYPE_END_LOADING;
            ArrayList<User> usersExecutors = new ArrayList<>();

            try {
                switch (resultType) {
                    case TYPE_LATEST_REGISTERED_MEN:
                    case TYPE_LATEST_REGISTERED_WOMEN:
                        // Load latest users registered
                        ArrayList<User> lastRegistered = manager.getLastRegisteredProfiles((resultType == TYPE_LATEST_REGISTERED_WOMEN ? Constants.USER_SEX_WOMAN : Constants.USER_SEX_MAN));
                        if (lastRegistered != null) {
                            usersExecutors = new ArrayList<>(lastRegistered);
                        }
                        // Single-list types come back in one call, so paging is marked complete.
                        allItemsRetrieveByWS = true;
                        whatToDoWhenFinished = determineGridViewMessage(resetPage, usersExecutors);
                        break;
                    case TYPE_NEW_FOLLOWERS:
                        // Load new followers
                        ArrayList<User> followers = manager.getWomanFollowers();
                        if (followers != null) {
                            usersExecutors = new ArrayList<>(followers);
                        }
                        allItemsRetrieveByWS = true;
                        whatToDoWhenFinished = determineGridViewMessage(resetPage, usersExecutors);
                        break;
                    default:
                        // page and criteriaUser are read on the worker thread at this point.
                        int returnCode = manager.getProfiles(page, criteriaUser);
                        switch (returnCode) {
                            case Constants.HTTP_RESPONSE_CODE_OK:
                                if (manager.getProfilesByCriteria() != null && !manager.getProfilesByCriteria().isEmpty()) {
                                    usersExecutors = new ArrayList<>(manager.getProfilesByCriteria());
                                }
                                // A page with fewer than SEARCH_MAX_NUMBER_PER_PAGE users is taken
                                // as the last one. An OK response always goes to the grid loaders,
                                // so an empty first page shows the no-user text.
                                if (usersExecutors.isEmpty() || usersExecutors.size() < Constants.SEARCH_MAX_NUMBER_PER_PAGE) {
                                    allItemsRetrieveByWS = true;
                                }
                                whatToDoWhenFinished = resetPage ? MSG_TYPE_FIRST_LOAD_GRIDVIEW : MSG_TYPE_NEXT_LOAD_GRIDVIEW;
                                break;
                            case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
                            case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
                                // On a session error the user is reconnected and the code stays
                                // END_LOADING. Nothing is added, and a later scroll or refresh
                                // must load again.
                                manager.reconnectUser(activity, pictureLoader);
                                break;
                            default:
                                // Any other response code shows a generic failure alert.
                                answer = getString(R.string.httpFailure);
                                whatToDoWhenFinished = MSG_TYPE_TOAST;
                                break;
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is copied into the final list captured by the UI callback, since
            // usersExecutors is reassigned above.
            usersExecutorsDone.addAll(usersExecutors);
            // Repercuter on UI Thread
            final int finalWhatToDoWhenFinished = whatToDoWhenFinished;
            final String finalTextMessageToDisplay = answer;
            activity.runOnUiThread(() -> {
                if (isAdded()) {
                    updateView(finalWhatToDoWhenFinished, finalTextMessageToDisplay, usersExecutorsDone);
                }
            });
        });
    }

    /**
     * With mode global browsing, fill gridview with more user.
     */
    private void nextLoadGridView() {
        // Appends the page after the current items and notifies only the inserted range, so
        // existing cells and ads keep their positions. Example: 41 items plus 20 users notifies 20
        // insertions starting at 41.
        if (objects == null) {
            objects = new ArrayList<>();
        }
        int oldSize = objects.size();
        int plus = 0;
        if (users != null && !users.isEmpty()) {
            plus = users.size();
            objects.addAll(users);
        }

        // Preload profile pictures
        PictureUtils.preLoadProfilePicture(pictureLoader, objects, PixelUtils.dpToPx(Constants.USERS_PICTURE_XSIZEDP), oldSize);
        // An empty page sends no notification but still stops the progress bar.
        if (plus > 0) {
            RecyclerViewUtils.safeNotifyItemRangeInserted(this, recyclerViewUsers, userAdapter, oldSize, plus);
        }
        boolean resultNull = objects.isEmpty();
        textNoUser.setVisibility(resultNull ? View.VISIBLE : View.GONE);
        buttonSearch.setVisibility(resultNull ? View.VISIBLE : View.GONE);
        recyclerViewUsers.setVisibility(resultNull ? View.GONE : View.VISIBLE);
        // Disable progress
        setLoadingInProgress(false);
    }

    /**
     * Load a web image ad
     *
     * @param position position of the ad in the list
     * @return true if an image ad was added
     */
    private boolean loadImageWebNative(final int position) {
        // Asks AdvertisingUtils to fill a new ImageView and returns its answer at once. The
        // insertion itself is posted to the UI thread, where the position is checked again against
        // the list.
        final Activity activity = getActivity();
        boolean rc = false;
        if (AdvertisingUtils.isAdViewVisible() && activity != null && isAdded() && objects != null) {
            // Positions from 0 up to the size are accepted, the size meaning append.
            if (position >= 0 && position <= objects.size()) {
                final ImageView imageView = new ImageView(requireContext());
                rc = AdvertisingUtils.addImageAd(AdvertisingUtils.AD_NATIVE, manager, null, imageView);
                if (rc) {
                    activity.runOnUiThread(() -> {
                        if (isAdded() && objects != null) {
                            if (position <= objects.size()) {
                                objects.add(position, imageView);
                                RecyclerViewUtils.safeNotifyItemInserted(UsersFragment.this, recyclerViewUsers, userAdapter, position);
                            }
                        }
                    });
                }
            }
        }
        return rc;
    }

    public class ReceiverMessage extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only buddy-type updates that carry a non-empty persistent id refresh a cell, and
            // only while the grid and adapter exist.
            if (intent != null && "com.m123.chat.android.library.UpdateBuddyEvent".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    if (isAdded() && userAdapter != null) {
                        if (objects != null && !objects.isEmpty() && recyclerViewUsers != null) {
                            int contactType = bundle.getInt("CONTACT_TYPE");
                            if (contactType == Constants.TYPE_CONTACT_BUDDY) {
                                String persistentId = bundle.getString("USER_PERSISTENT_ID");
                                if (!TextUtils.isEmpty(persistentId)) {
                                    processBuddyUpdate(persistentId);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
