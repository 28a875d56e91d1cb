/*
 * Runs the signed-in user's main screen: a drawer over a back stack of fragments in content_frame,
 * the banner and full-screen ads, a new-message counter, and Play subscription purchases. onCreate
 * sets these up in order and starts the worker threads. Each worker posts a Message to
 * SafeHandler, which runs handleMessageOnUi on the main thread. That method dispatches on what for
 * the timer and activation notifications, and on arg1 for profile state, profile fetch and logout.
 * Full-screen ads run in a cycle: a countdown, a load once it elapses, a show after enough
 * actions, then a new countdown. newMessagesCount, fed by MessageViewModel, drives the drawer
 * badges, the message button and the floating widget.
 */
package com.m123.chat.android.library.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.adapter.DrawerAdapter;
import com.m123.chat.android.library.adapter.DrawerItem;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.billing.BillingUtils;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.business.thread.ActivationAccountCheckThread;
import com.m123.chat.android.library.business.thread.ITOrRThread;
import com.m123.chat.android.library.fragment.AdvantagesFragment;
import com.m123.chat.android.library.fragment.ChatPagerFrag;
import com.m123.chat.android.library.fragment.ContactTabBarFragment;
import com.m123.chat.android.library.fragment.CustomMapFragment;
import com.m123.chat.android.library.fragment.DialogFragment;
import com.m123.chat.android.library.fragment.MessageFragment;
import com.m123.chat.android.library.fragment.MyProfileFragment;
import com.m123.chat.android.library.fragment.ProfilePictureSwipeFragment;
import com.m123.chat.android.library.fragment.SearchFragment;
import com.m123.chat.android.library.fragment.SettingsFragment;
import com.m123.chat.android.library.fragment.UsersFragment;
import com.m123.chat.android.library.fragment.WebViewFragment;
import com.m123.chat.android.library.fragment.dialog.ContentEditDialogFragment;
import com.m123.chat.android.library.utils.AdsTrackingUtils;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.AndroidUtils;
import com.m123.chat.android.library.utils.NotificationUtils;
import com.m123.chat.android.library.utils.PermissionUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;
import com.m123.chat.android.library.view.alertDialog.Dialogs;
import com.m123.chat.android.library.view.alertDialog.RatingDialog;
import com.m123.chat.android.library.view.alertDialog.RatingFeedbackDialog;
import com.m123.chat.android.library.viewmodel.MessageViewModel;
import com.m123.chat.android.library.widget.FloatingWidgetService;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Hub of the signed-in user. Every screen is a fragment in content_frame, opened from the drawer,
 * a deep link or another screen. The fragments drive the options menu and the banner through the
 * public members below. It also polls the new messages, paces the full-screen ads and logs out.
 */
public class MenuActivity extends AppCompatActivity {

    /**
     * Given only to a search screen opened from the drawer, so onRequestPermissionsResult can find
     * it by tag.
     */
    private static final String FRAG_TAG_SEARCH = "frag_tag_search";

    // Drawer screens. DrawerAdapter puts badges on positions 2, 3 and 5, so the first six keep
    // this order.
    private static final int SCREEN_USERS = 0;
    private static final int SCREEN_SEARCH = 1;
    private static final int SCREEN_NEW_MESSAGES = 2;
    private static final int SCREEN_DIALOGS = 3;
    private static final int SCREEN_NEAR_ME = 4;
    private static final int SCREEN_CONTACTS = 5;
    private static final int SCREEN_SWIPE = 6;
    /**
     * From 7 on these numbers are not drawer positions. The drawer lists last women (7), last men
     * (8) and followers (9), then advantages when available, then settings, so goToDrawerScreen
     * maps positions through drawerScreens.
     */
    private static final int SCREEN_ADVANTAGES = 7;
    private static final int SCREEN_SETTINGS = 8;
    private static final int SCREEN_LAST_WOMEN = 9;
    private static final int SCREEN_LAST_MEN = 10;
    private static final int SCREEN_FOLLOWERS = 11;

    /**
     * Profile state from profile/get/state. ChatFrag reads it to stop a non-activated account.
     */
    public int profileState = 0;

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Built on the main looper before any worker thread starts, since every worker posts its
     * result here.
     */
    private SafeHandler handler;
    private Manager manager;
    private AppPreferences appPreferences;
    private MessageViewModel messageViewModel;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView listDrawer;
    private DrawerAdapter drawerAdapter;
    /**
     * drawerItems and drawerScreens are parallel lists: the same index is the same drawer
     * position, and addDrawerItem always appends to both.
     */
    private final ArrayList<DrawerItem> drawerItems = new ArrayList<>();
    private final ArrayList<Integer> drawerScreens = new ArrayList<>();
    // Titles under the screens that goToScreen opened, given back when they close
    private final Map<Fragment, CharSequence> titlesBelow = new HashMap<>();
    private TextView buttonMessage;
    /**
     * Null until onCreateOptionsMenu. The menu helpers below then do nothing.
     */
    private Menu menu;

    private FrameLayout frameBanner;
    private ImageView imageChatBanner;
    private ImageView imageProfileBanner;
    /**
     * Whether requestBannerAd left the partner images visible. manageBannerAdVisibility(mode)
     * reads these instead of the views, which showBanners hides.
     */
    private boolean chatBannerLoaded;
    private boolean profileBannerLoaded;
    /**
     * Set by each screen through onResumeFragment. It is true before the first screen reports.
     */
    private boolean bannerOnScreen = true;
    private MaxAdView bannerAdView;
    /**
     * Created on the first getMRECAd call and reused by later callers until onDestroy destroys it.
     */
    private MaxAdView mrecAdView;
    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;

    private ITOrRThread itOrRThread;
    /**
     * Set when the countdown message arrives and cleared only once an ad is actually shown.
     * displayITorRewardedAd does nothing while it is false.
     */
    private boolean itOrRTimerElapsed = false;
    private ActivationAccountCheckThread activationAccountCheckThread;
    /**
     * One client per purchase attempt. A new attempt ends the previous connection before replacing
     * it.
     */
    private BillingClient billingClient;

    /**
     * Last count returned by manager.updateDialogs. Badges, the button label and the floating
     * widget all read it.
     */
    private int newMessagesCount = 0;
    /**
     * Updated by the widget's broadcast. startFloatingWidget does not reopen the widget while this
     * is true.
     */
    private boolean floatingWidgetClosed = false;
    private BroadcastReceiver floatingWidgetReceiver;
    /**
     * Null until the widget-permission dialog is first offered, then the list that dialog returns.
     * Once it holds TIPS_WIDGET_NEWMESSAGES, the dialog is not offered again by this activity.
     */
    private ArrayList<Integer> autoShowPositionsToRemove;

    /**
     * Starts disabled and is enabled only while the drawer is open. Back therefore closes an open
     * drawer, and otherwise goes to the back stack as usual.
     */
    private final OnBackPressedCallback drawerBackCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            drawerLayout.closeDrawers();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ChatApplication is told first, before anything that depends on it runs.
        super.onCreate(savedInstanceState);
        ChatApplication.activityCreated();
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());
        // Must exist before initBannerAd and the threads below, which post to it.
        handler = new SafeHandler(this);

        setContentView(R.layout.activity_menu);
        // The layout must be set before initComponents looks up its views.
        initComponents();
        // The drawer list is built once the lifecycle reaches CREATED
        getLifecycle().addObserver(new InitializeLifecycleOwner());

        AnalyticsUtils.updateUserAccountProperties(firebaseAnalytics, manager);
        AnalyticsUtils.updateUserSubscriptionsProperties(firebaseAnalytics, manager);

        // The banner is requested before any screen reports; bannerOnScreen starts true. The
        // countdown starts only if the configuration allows full-screen ads.
        initBannerAd();
        initNewMessages();
        startITOrRThread();
        // The activation check posts through the same handler. Its messages reach
        // handleMessageOnUi, which shows the alert and reloads the profile state.
        activationAccountCheckThread = new ActivationAccountCheckThread(handler);
        activationAccountCheckThread.start();
        loadProfileState();
        registerFloatingWidgetReceiver();

        // Only on a fresh start. After recreation the fragment manager restores content_frame, and
        // the launching intent was already handled the first time.
        if (savedInstanceState == null) {
            // First screen: the connected users
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, UsersFragment.newInstance(Constants.USERS_RESULT)).commitNow();
            // commitNow above puts the list in place first, so a screen opened from the intent
            // lands on top of it and back returns to the list.
            handleIntent(getIntent());
            // The launcher's token went out before the sign-in, when the server takes none: now it is the member's
            NotificationUtils.manageNotifications();
            // Runs only on a fresh start, so recreation does not offer the settings again.
            showNotificationActivationAlert();
        }
    }

    private void initComponents() {
        drawerLayout = findViewById(R.id.Menu_drawer_layout);
        listDrawer = findViewById(R.id.Menu_list_drawer);
        buttonMessage = findViewById(R.id.Menu_button_message);
        frameBanner = findViewById(R.id.Menu_frame_banner);
        imageChatBanner = findViewById(R.id.Menu_image_chatBanner);
        imageProfileBanner = findViewById(R.id.Menu_image_profileBanner);

        // The toggle also drives drawerBackCallback, which is enabled on open and disabled on
        // close.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.menu_drawer_open, R.string.menu_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerBackCallback.setEnabled(true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerBackCallback.setEnabled(false);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, drawerBackCallback);
        // Back to the screen below gives it back its title
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
            }

            @Override
            public void onBackStackChangeCommitted(@NonNull Fragment fragment, boolean pop) {
                // When a pop removes a fragment other than the one shown in content_frame, the
                // title comes from ViewUtils.getTitle, else from the title goToScreen saved for
                // that fragment. If neither exists, the title stays.
                Fragment below = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (pop && fragment != below) {
                    CharSequence title = ViewUtils.getTitle(fragment, below);
                    // The saved title is removed on use, so titlesBelow does not keep fragments
                    // that have been popped.
                    CharSequence titleBelow = titlesBelow.remove(fragment);
                    if (title != null || titleBelow != null) {
                        setTitle(title != null ? title : titleBelow);
                    }
                }
            }
        });
        // The drawer toggle draws the home button as the drawer indicator, and its
        // onOptionsItemSelected opens or closes the drawer.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // position is the drawer position, which goToDrawerScreen maps to a screen number.
        listDrawer.setOnItemClickListener((parent, view, position, id) -> goToDrawerScreen(position));
        // Opens new messages the way a deep link does: on top of the current screen, so back
        // returns to it.
        buttonMessage.setOnClickListener(v -> goToScreen(Constants.DL_PARAM_GO_TO_SCREEN_NEW_MESSAGES, null));
        ViewUtils.updateTypeFace(new ArrayList<>(Collections.singletonList(buttonMessage)));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the indicator with the drawer state after a restore, once the drawer's own state
        // is back.
        drawerToggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this latest intent instead of the one that launched the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The floating badge is stopped while the activity is visible. onStop starts it again when
        // the app goes to the background.
        stopService(new Intent(this, FloatingWidgetService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChatApplication.activityResumed();
        // Auto refresh resumes only if the banner frame is currently shown.
        AdvertisingUtils.enableBannerAutoRefresh(bannerAdView, frameBanner.getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onPause() {
        ChatApplication.activityPaused();
        // Auto refresh is turned off before the activity leaves the screen.
        AdvertisingUtils.enableBannerAutoRefresh(bannerAdView, false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving without finishing, for example to the home screen, brings up the floating badge.
        // Finishing, as on logout, does not.
        if (!isFinishing()) {
            startFloatingWidget();
        }
    }

    @Override
    protected void onDestroy() {
        // Queued messages are dropped first. Anything a thread posts later is discarded by
        // SafeHandler because the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        stopThreads();
        if (floatingWidgetReceiver != null) {
            unregisterReceiver(floatingWidgetReceiver);
        }
        // The banner and interstitial are destroyed together, then the MREC alone, each whether or
        // not it was created.
        AdvertisingUtils.destroyAds(bannerAdView, interstitialAd);
        AdvertisingUtils.destroyAds(mrecAdView, null);
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
        if (billingClient != null) {
            billingClient.endConnection();
        }
        ChatApplication.activityDestroyed();
        super.onDestroy();
    }

    /**
     * Extras GO_TO_SCREEN and tg come from IntentForwardingActivity after a sign-in. A deep link
     * opened while the app runs arrives as data with the query parameters sc, tg and nn.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String goToScreen = intent.getStringExtra(Constants.BUNDLE_DATA_GO_TO_SCREEN);
        String target = intent.getStringExtra(Constants.DL_PARAM_TARGET);
        // A deep link's data replaces both extras, even with parameters missing. A link without sc
        // opens nothing, but its nn is still recorded.
        Uri uri = intent.getData();
        if (uri != null) {
            goToScreen = uri.getQueryParameter(Constants.DL_PARAM_GO_TO_SCREEN);
            target = uri.getQueryParameter(Constants.DL_PARAM_TARGET);
            // Stores the nn parameter, which may be null, on the application.
            ChatApplication.getInstance().setOpenNotifName(uri.getQueryParameter(Constants.DL_PARAM_NOTIF_NAME));
        }
        // The target is passed on as it is; only the profile screen reads it.
        if (!TextUtils.isEmpty(goToScreen)) {
            goToScreen(goToScreen, target);
        }
    }

    private void goToScreen(String screen, final String target) {
        if (Constants.DL_PARAM_GO_TO_SCREEN_PROFILE.equals(screen)) {
            // tg is the profile id; the profile is fetched before the screen opens
            new Thread(() -> {
                // The profile is fetched off the main thread. Its User goes back as msg.obj, and
                // handleMessageOnUi opens the screen.
                Message msg = new Message();
                msg.arg1 = Constants.HANDLER_MSG_TYPE_GO_TO_PROFILE_SCREEN;
                try {
                    // A missing or non-numeric tg throws NumberFormatException here, and obj stays
                    // null.
                    msg.obj = manager.getProfileVIPUser(Integer.parseInt(target));
                } catch (NumberFormatException e) {
                    Timber.d("goToScreen(): no profile id in " + target);
                }
                // The message is sent even when obj is null. handleMessageOnUi then opens nothing,
                // because obj is not a User.
                handler.sendMessage(msg);
            }).start();
            return;
        }
        // screen must not be null, since a switch on null throws NullPointerException. Both
        // callers pass a non-empty string.
        Fragment fragment = switch (screen) {
            case Constants.DL_PARAM_GO_TO_SCREEN_ADVANTAGES -> AdvantagesFragment.newInstance();
            case Constants.DL_PARAM_GO_TO_SCREEN_NEW_MESSAGES -> MessageFragment.newInstance();
            case Constants.DL_PARAM_GO_TO_SCREEN_LAST_FOLLOWERS -> UsersFragment.newInstance(Constants.NEW_FOLLOWERS_RESULT);
            case Constants.DL_PARAM_GO_TO_SCREEN_LAST_REGISTERED_WOMEN -> UsersFragment.newInstance(Constants.LAST_REGISTERED_WOMEN_RESULT);
            case Constants.DL_PARAM_GO_TO_SCREEN_LAST_REGISTERED_MEN -> UsersFragment.newInstance(Constants.LAST_REGISTERED_MEN_RESULT);
            case Constants.DL_PARAM_GO_TO_SCREEN_SETTINGS_PROFILE, Constants.DL_PARAM_GO_TO_SCREEN_SETTINGS_ALBUMS,
                    Constants.DL_PARAM_GO_TO_SCREEN_SETTINGS_DATING, Constants.DL_PARAM_GO_TO_SCREEN_SETTINGS_ACCOUNT -> SettingsFragment.newInstance(screen);
            // Unknown screen names give null, and nothing is opened.
            default -> null;
        };
        if (fragment != null) {
            // Saves the current title, which the back-stack listener gives back if the popped
            // screen has none.
            titlesBelow.put(fragment, getTitle());
            if (!(fragment instanceof UsersFragment)) {
                // The drawer's title for the screen, set as it resumes, after the screens below it (lists set their own)
                Spanned title = ViewUtils.getBoldAndUpperCaseScreenTitle(getString(switch (screen) {
                    case Constants.DL_PARAM_GO_TO_SCREEN_ADVANTAGES -> R.string.menu_drawer_advantages;
                    case Constants.DL_PARAM_GO_TO_SCREEN_NEW_MESSAGES -> R.string.newMessagesFragmentTitle;
                    default -> R.string.settingsFragmentTitle;
                }));
                // The observer stays on the fragment's lifecycle, so the title is applied again at
                // every ON_RESUME, also when coming back to it from a screen above.
                fragment.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                    if (event == Lifecycle.Event.ON_RESUME) {
                        setTitle(title);
                    }
                });
            }
            showFragment(fragment);
        }
    }

    /**
     * Opens a screen above the current one; back returns to it.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Runs queued transactions first, so findFragmentById sees the fragment committed last,
        // such as one just replaced with commitAllowingStateLoss from the drawer.
        fragmentManager.executePendingTransactions();
        ViewUtils.goToFragment(this, false, manager, fragmentManager.findFragmentById(R.id.content_frame), fragment, false);
    }

    /**
     * A drawer screen replaces the whole back stack, as UsersFragment does for the search.
     */
    private void goToDrawerScreen(int position) {
        drawerLayout.closeDrawers();
        // With advantages hidden, position 10 maps to SCREEN_SETTINGS, not to screen 10.
        int screen = drawerScreens.get(position);
        Fragment fragment = switch (screen) {
            case SCREEN_SEARCH -> SearchFragment.newInstance();
            case SCREEN_NEW_MESSAGES -> MessageFragment.newInstance();
            case SCREEN_DIALOGS -> DialogFragment.newInstance();
            case SCREEN_NEAR_ME -> CustomMapFragment.newInstance(new ArrayList<>(), true, true);
            case SCREEN_CONTACTS -> ContactTabBarFragment.newInstance();
            case SCREEN_SWIPE -> ProfilePictureSwipeFragment.newInstance();
            case SCREEN_LAST_WOMEN -> UsersFragment.newInstance(Constants.LAST_REGISTERED_WOMEN_RESULT);
            case SCREEN_LAST_MEN -> UsersFragment.newInstance(Constants.LAST_REGISTERED_MEN_RESULT);
            case SCREEN_FOLLOWERS -> UsersFragment.newInstance(Constants.NEW_FOLLOWERS_RESULT);
            case SCREEN_ADVANTAGES -> AdvantagesFragment.newInstance();
            case SCREEN_SETTINGS -> SettingsFragment.newInstance();
            default -> UsersFragment.newInstance(Constants.USERS_RESULT);
        };
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops every back-stack entry, so only the root screen remains below the replacement.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The replacement is not added to the back stack. commitAllowingStateLoss still commits
        // when a tap arrives after the state was saved.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                .replace(R.id.content_frame, fragment, screen == SCREEN_SEARCH ? FRAG_TAG_SEARCH : null).commitAllowingStateLoss();
        // The title is taken from the tapped drawer item's label, not from the fragment.
        setTitle(ViewUtils.getBoldAndUpperCaseScreenTitle(drawerItems.get(position).getLabel()));
    }

    private void addDrawerItem(int screen, int labelId, int iconId) {
        // The two lists must stay the same length, because goToDrawerScreen and updateDrawerBadges
        // index both by drawer position.
        drawerScreens.add(screen);
        drawerItems.add(new DrawerItem(getString(labelId), iconId));
    }

    /**
     * Badges: 2 new messages, 3 conversations in progress; DrawerAdapter reads the new followers
     * of position 5 itself.
     */
    private void updateDrawerBadges() {
        if (drawerAdapter != null) {
            // Positions 2 and 3 equal the screen numbers, because the first six screens keep their
            // order.
            drawerItems.get(SCREEN_NEW_MESSAGES).setCountBadge(newMessagesCount);
            drawerItems.get(SCREEN_DIALOGS).setCountBadge(manager.getDialogsCounter());
            drawerAdapter.notifyDataSetChanged();
        }
        String label = getString(R.string.menu_button_messages);
        // A count of 3 gives "label (3)"; a count of 0 leaves the plain label. This runs even
        // before the drawer exists.
        buttonMessage.setText(newMessagesCount > 0 ? label + " (" + newMessagesCount + ")" : label);
    }

    /*--------------------------------------------------*/
    /* New messages */
    /*--------------------------------------------------*/

    /**
     * MessageViewModel polls the counter and fetches the new messages; each fetch is merged into
     * the manager's dialogs and announced with NewMessageEvent.
     */
    private void initNewMessages() {
        messageViewModel = new ViewModelProvider(this).get(MessageViewModel.class);
        // AutoDispose ends the subscription at the lifecycle event opposite the current one, here
        // ON_DESTROY since it starts in onCreate. Updates then stop with the activity.
        messageViewModel.getMessageCountSubject()
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::updateNewMessages);
    }

    private void updateNewMessages(List<Dialog> dialogs) {
        // The manager merges the fetched dialogs and returns the new-message count.
        int count = manager.updateDialogs(dialogs);
        // True only when the count rose: 2 → 5 gives true, while 5 → 5 and 5 → 3 give false.
        boolean moreMessages = count > newMessagesCount;
        newMessagesCount = count;
        // Gives the count back to the view model so its own value matches the manager's.
        messageViewModel.setMessageCountValue(count);
        updateDrawerBadges();
        // Broadcast on every update, even when the count did not change.
        sendBroadcast(new Intent(Constants.NEW_MSGS_EVENT));

        // A rise while no activity of the app is visible brings up the floating badge at once,
        // instead of waiting for onStop.
        if (moreMessages && !ChatApplication.isActivityVisible()) {
            startFloatingWidget();
        }
    }

    public void forceUpdateNewMsgThread() {
        // Asks the view model for an immediate fetch, outside its usual polling.
        messageViewModel.refreshNewMessages();
    }

    /**
     * The floating badge shows the new messages while the app is in the background, unless the
     * user closed it or the overlay permission is missing.
     */
    private void startFloatingWidget() {
        if (newMessagesCount > 0 && !floatingWidgetClosed && Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(this, FloatingWidgetService.class);
            // The counter travels as a string extra.
            intent.putExtra(Constants.BUNDLE_DATA_FLOATING_SERVICE_MSG_COUNTER, String.valueOf(newMessagesCount));
            // Starting from the background can throw IllegalStateException. The badge is then
            // simply not shown.
            try {
                startService(intent);
            } catch (IllegalStateException e) {
                // Android refuses to start a service from the background
                Timber.d("startFloatingWidget(): " + e.getMessage());
            }
        }
    }

    private void registerFloatingWidgetReceiver() {
        floatingWidgetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast sets the flag to its extra. A broadcast without the extra clears
                // it and allows the badge again.
                floatingWidgetClosed = intent.getBooleanExtra("floatingWidgetForceClose", false);
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app or by the system.
        registerReceiver(floatingWidgetReceiver, new IntentFilter("android.intent.action.FloatingWidget"), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * With the app's notifications off, the hub offers their settings once per session, and never
     * again once the user ticked "don't show".
     */
    private void showNotificationActivationAlert() {
        // All three conditions must hold. The session flag is read from ChatApplication, and the
        // "don't show" choice from preferences.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()
                && !ChatApplication.getInstance().isAlertNotificationAlreadyDisplayed()
                && !appPreferences.getBooleanPrefs(AppPreferences.KEY_PREFS_NOTIFS_NOT_SHOW)) {
            Dialogs.notificationActivationAlert(this, appPreferences);
        }
    }

    public void showDialogWidgetPermission() {
        // Offered once per session, and never again once the user ticked "don't show"
        if ((autoShowPositionsToRemove == null || !autoShowPositionsToRemove.contains(Constants.TIPS_WIDGET_NEWMESSAGES))
                && !Settings.canDrawOverlays(this)
                && !appPreferences.getBooleanPrefs(AppPreferences.KEY_PREFS_WIDGET_NEWMESSAGES_NOT_SHOW)) {
            // The returned list replaces the field and decides whether the next call offers the
            // dialog again.
            autoShowPositionsToRemove = Dialogs.widgetNewMessagesAlert(this, appPreferences, autoShowPositionsToRemove);
        }
    }

    /*--------------------------------------------------*/
    /* Options menu and drawer, driven by the fragments */
    /*--------------------------------------------------*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Each invalidateOptionsMenu builds a fresh menu, and the field then points at the newest
        // one.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Other items go on to the fragments
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void showHideMenu(int menuId, boolean visible) {
        // Does nothing when the menu does not exist yet or has no such item.
        MenuItem item = menu != null ? menu.findItem(menuId) : null;
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public void setEnabledMenu(int menuId, boolean enabled) {
        MenuItem item = menu != null ? menu.findItem(menuId) : null;
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    /**
     * Hides every top-level item, then shows or hides this one.
     */
    public void manageMenu(int menuId, boolean visible) {
        if (menu != null) {
            // Only top-level items are hidden. For items A, B, C, the call manageMenu(B, true)
            // leaves only B visible.
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
            showHideMenu(menuId, visible);
        }
    }

    public void showHideSubMenu(List<Integer> menuIds, boolean visible) {
        // Each id gets the same visibility. Ids missing from the menu are skipped.
        for (int menuId : menuIds) {
            showHideMenu(menuId, visible);
        }
    }

    public void showHideButtonMessage(boolean visible) {
        buttonMessage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setDrawerState(boolean enabled) {
        // When disabled, the drawer is locked closed and cannot be swiped open.
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // With the indicator disabled, the toggle shows the ordinary up arrow instead of the
        // drawer icon.
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    public void onResumeFragment(String screenName) {
        // The short form shows the banner.
        onResumeFragment(screenName, true);
    }

    /**
     * Each screen reports here when it resumes: its view is tracked, the banner shows only if the
     * screen has no ad of its own, and the menu is rebuilt for the screen to set it up.
     */
    public void onResumeFragment(String screenName, boolean displayBanner) {
        String analyticsScreenName = getAnalyticsScreenName(screenName);
        // Screens missing from getAnalyticsScreenName are not tracked here.
        if (analyticsScreenName != null) {
            AnalyticsUtils.trackScreenView(firebaseAnalytics, analyticsScreenName, screenName);
        }
        // Stored before manageBannerAdVisibility, which reads it.
        bannerOnScreen = displayBanner;
        manageBannerAdVisibility();
        // Rebuilds menu_main, so items another screen hid come back until this screen sets them up
        // again.
        invalidateOptionsMenu();
    }

    public void onResumeFragment(String analyticsScreenName, String title) {
        // Web pages are tracked under their own name, with WebViewFragment as the screen class.
        AnalyticsUtils.trackScreenView(firebaseAnalytics, analyticsScreenName, WebViewFragment.class.getSimpleName());
        setTitle(ViewUtils.getBoldAndUpperCaseScreenTitle(title));
        // getAnalyticsScreenName has no entry for "WebViewFragment", so this call does not track
        // the page a second time.
        onResumeFragment(WebViewFragment.class.getSimpleName(), true);
    }

    /**
     * Screens that track their own view (the chat pager) have no name here.
     */
    private static String getAnalyticsScreenName(String screenName) {
        // screenName must not be null, since a switch on null throws NullPointerException.
        return switch (screenName) {
            case "UsersFragment" -> AnalyticsUtils.FIREBASE_SCREEN_NAME_USERS;
            case "SearchFragment" -> AnalyticsUtils.FIREBASE_SCREEN_NAME_SEARCH;
            case "MessageFragment" -> AnalyticsUtils.FIREBASE_SCREEN_NAME_NEW_MSGS;
            case "MessageFilteringFragment" -> AnalyticsUtils.FIREBASE_SCREEN_NAME_MESSAGES_FILTERING;
            case "DialogFragment" -> AnalyticsUtils.FIREBASE_SCREEN_NAME_DIALOGS;
            case "ContactFragment", "FollowersFragment" -> AnalyticsUtils.FIREBASE_SCREEN_NAME_CONTACTS;
            case "CustomMapFragment" -> AnalyticsUtils.FIREBASE_SCREEN_NAME_MAP;
            case "SettingsFragment" -> AnalyticsUtils.FIREBASE_SCREEN_NAME_SETTINGS;
            case "MyProfileFragment" -> AnalyticsUtils.FIREBASE_SCREEN_NAME_SETTINGS_PROFILE;
            case "AboutFrag" -> AnalyticsUtils.FIREBASE_SCREEN_NAME_ABOUT;
            case "AdvantagesFragment" -> AnalyticsUtils.FIREBASE_SCREEN_NAME_ADVANTAGES;
            default -> null;
        };
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public void incrCounterAction() {
        // The action counter is what displayITorRewardedAd compares with the configured number of
        // actions.
        ChatApplication.getInstance().incrCounterAction();
    }

    /*--------------------------------------------------*/
    /* Ads */
    /*--------------------------------------------------*/

    private void initBannerAd() {
        // The helper may return null. The banner frame then stays hidden, because both visibility
        // methods check bannerAdView.
        bannerAdView = AdvertisingUtils.requestBannerAd(this, manager, frameBanner, imageChatBanner, imageProfileBanner);
        // The partner images stay for the chat and profile modes
        chatBannerLoaded = imageChatBanner.getVisibility() == View.VISIBLE;
        profileBannerLoaded = imageProfileBanner.getVisibility() == View.VISIBLE;
        manageBannerAdVisibility();
    }

    private void showBanners(boolean chatImage, boolean profileImage, boolean banner) {
        imageChatBanner.setVisibility(chatImage ? View.VISIBLE : View.GONE);
        imageProfileBanner.setVisibility(profileImage ? View.VISIBLE : View.GONE);
        frameBanner.setVisibility(banner ? View.VISIBLE : View.GONE);
        // Auto refresh follows the frame: it runs only while the banner frame is shown.
        AdvertisingUtils.enableBannerAutoRefresh(bannerAdView, banner);
    }

    public void manageBannerAdVisibility() {
        // Partner images are always hidden here. The banner shows only if the current screen wants
        // it, the view exists and AdvertisingUtils.isAdViewVisible() allows ads.
        showBanners(false, false, bannerOnScreen && bannerAdView != null && AdvertisingUtils.isAdViewVisible());
    }

    /**
     * In the chat (CHAT) or profile (PROFILE) mode, the partner image of that mode replaces the
     * banner when there is one.
     */
    public void manageBannerAdVisibility(String mode) {
        // Any mode other than CHAT counts as profile mode.
        boolean adsVisible = bannerOnScreen && AdvertisingUtils.isAdViewVisible();
        boolean chatMode = Constants.SCREEN_CHAT.equalsIgnoreCase(mode);
        // In chat mode with a loaded chat image and ads allowed, the image is shown and the banner
        // hidden. In profile mode without an image, the banner shows if its view exists.
        boolean imageShown = adsVisible && (chatMode ? chatBannerLoaded : profileBannerLoaded);
        showBanners(imageShown && chatMode, imageShown && !chatMode, adsVisible && !imageShown && bannerAdView != null);
    }

    public void forceBannerAdInvisible() {
        // Hides both partner images and the banner, and stops auto refresh.
        showBanners(false, false, false);
    }

    public MaxAdView getMRECAd() {
        // Created on the first call only. onDestroy destroys it.
        if (mrecAdView == null) {
            mrecAdView = AdvertisingUtils.requestMRECAd(this);
        }
        return mrecAdView;
    }

    /**
     * The configuration lists are indexed by the number of full-screen ads already shown; the
     * last entry serves once the list runs out.
     */
    private <T> T getITOrRValue(List<T> values) {
        // A null or empty list gives null, which each caller reads as "not configured".
        if (values == null || values.isEmpty()) {
            return null;
        }
        // With the list [60, 120, 300], a counter of 0 gives 60, 1 gives 120, and 5 gives the last
        // value, 300.
        return values.get(Math.min(ChatApplication.getInstance().getCounterIT(), values.size() - 1));
    }

    private void startITOrRThread() {
        Configuration configuration = manager.getConfiguration();
        // No countdown without a configuration, when ads are not shown to this user, or when
        // neither full-screen format is allowed.
        if (configuration != null && AdvertisingUtils.isAdViewVisible() && (configuration.isAdITAllowed() || configuration.isAdRewardedAllowed())) {
            // VIP users read their own lists.
            Integer timer = getITOrRValue(configuration.getITAndRTimerInSec(manager.isVIPUser()));
            if (timer != null) {
                // Each countdown is a new thread object. The previous one was shut down when its
                // message arrived.
                itOrRThread = new ITOrRThread(handler, timer);
                itOrRThread.start();
            }
        }
    }

    /**
     * Once the timer has elapsed the ad of the configured format (R rewarded, otherwise
     * interstitial) is loaded, to be shown at the next chance.
     */
    private void loadITorRewardedAd() {
        Configuration configuration = manager.getConfiguration();
        if (configuration == null) {
            return;
        }
        // A null format matches neither "R" nor anything else, so it falls to the interstitial
        // branch when that format is allowed.
        String format = getITOrRValue(configuration.getITOrRFormat(manager.isVIPUser()));
        // "R" with rewarded ads not allowed also falls back to the interstitial branch.
        if ("R".equalsIgnoreCase(format) && configuration.isAdRewardedAllowed()) {
            // The ad unit comes from manifest meta-data. Without it nothing loads, and the timer
            // stays elapsed because no ad is ever ready.
            String adUnitId = AndroidUtils.getMetaDataValue(this, AdvertisingUtils.METADATA_REWARD_AD_UNIT_ID);
            if (!TextUtils.isEmpty(adUnitId)) {
                // The ad object is created once and reused. Each elapsed countdown only loads it
                // again.
                if (rewardedAd == null) {
                    rewardedAd = MaxRewardedAd.getInstance(adUnitId, this);
                    rewardedAd.setRevenueListener(ad -> trackAdRevenue(AdsTrackingUtils.AdEarningInfo.AD_FORMAT_ID_REWARDED, ad));
                }
                // Loading is asynchronous. displayITorRewardedAd checks isReady before showing.
                rewardedAd.loadAd();
            }
        } else if (configuration.isAdITAllowed()) {
            String adUnitId = AndroidUtils.getMetaDataValue(this, AdvertisingUtils.METADATA_INTER_AD_UNIT_ID);
            if (!TextUtils.isEmpty(adUnitId)) {
                if (interstitialAd == null) {
                    interstitialAd = new MaxInterstitialAd(adUnitId, this);
                    interstitialAd.setRevenueListener(ad -> trackAdRevenue(AdsTrackingUtils.AdEarningInfo.AD_FORMAT_ID_IT, ad));
                }
                interstitialAd.loadAd();
            }
        }
    }

    /**
     * Revenue is recorded in millionths of a dollar, truncated by the cast: 0.0025 becomes 2500.
     */
    private void trackAdRevenue(int formatId, MaxAd ad) {
        // MAX revenues are in dollars
        final AdsTrackingUtils.AdEarningInfo adEarningInfo = new AdsTrackingUtils.AdEarningInfo(formatId, (long) (ad.getRevenue() * 1000000), "USD", 0);
        // An IT record is sent to the server at once, so this runs off the main thread
        new Thread(() -> AdsTrackingUtils.addAdInfoInFile(adEarningInfo)).start();
    }

    /**
     * Shows the loaded full-screen ad when the timer has elapsed and the user made the configured
     * number of actions since the last one; the next countdown then starts.
     */
    public void displayITorRewardedAd() {
        Configuration configuration = manager.getConfiguration();
        // Does nothing until the countdown has elapsed.
        if (!itOrRTimerElapsed || configuration == null) {
            return;
        }
        // A null action count means no action threshold.
        Integer nbActions = getITOrRValue(configuration.getITAndRTimerInNbActions(manager.isVIPUser()));
        // With 3 actions configured, a counter of 2 waits and a counter of 3 goes on.
        if (nbActions != null && ChatApplication.getInstance().getCounterAction() < nbActions) {
            return;
        }
        boolean shown = false;
        // A ready rewarded ad is preferred over a ready interstitial.
        if (rewardedAd != null && rewardedAd.isReady()) {
            rewardedAd.showAd(this);
            shown = true;
        } else if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.showAd(this);
            shown = true;
        }
        // When nothing is ready yet, the timer stays elapsed and a later call tries again.
        if (shown) {
            itOrRTimerElapsed = false;
            // Raising the full-screen counter moves getITOrRValue to the next entry for the next
            // countdown, format and action count.
            ChatApplication.getInstance().incrCounterIT();
            ChatApplication.getInstance().setCounterAction(0);
            startITOrRThread();
        }
    }

    public boolean isRatingDialogReady() {
        // The dialog is rebuilt on each call, and the caller learns from the result whether it
        // appeared.
        RatingDialog ratingDialog = new RatingDialog(this, firebaseAnalytics);
        // DefaultDialog shows only the buttons that have a text: rate, later, never
        ratingDialog.setDialogTitle(getString(R.string.rating_title));
        ratingDialog.setPositiveButtonText(getString(R.string.ok));
        ratingDialog.setNegativeButtonText(getString(R.string.rating_later));
        ratingDialog.setNeutralButtonText(getString(R.string.rating_never));
        // Receives the chosen rating and opens the feedback dialog with those stars filled in.
        ratingDialog.setNegativeRatingListener(rating -> {
            RatingFeedbackDialog ratingFeedbackDialog = new RatingFeedbackDialog(MenuActivity.this, manager, null);
            ratingFeedbackDialog.setStars(rating);
            ratingFeedbackDialog.setDialogTitle(getString(R.string.rating_feedback_title));
            ratingFeedbackDialog.setPositiveButtonText(getString(R.string.send));
            ratingFeedbackDialog.setNegativeButtonText(getString(R.string.cancel));
            ratingFeedbackDialog.display();
        });
        // The dialog decides itself whether this call is one that shows it
        ratingDialog.display();
        // A non-null AlertDialog means display actually showed the dialog this time.
        return ratingDialog.getAlertDialog() != null;
    }

    /*--------------------------------------------------*/
    /* Location */
    /*--------------------------------------------------*/

    public boolean isGPSActivated() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider is enough.
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Refreshes the position and sends it to the live server.
     */
    public void initLocationManager() {
        // The refresh and the upload run off the main thread.
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        new Thread(() -> {
            manager.refreshLocation(locationManager);
            if (manager.getLatitude() != null && manager.getLongitude() != null) {
                // The coordinates are kept as strings and parsed to double. They are sent only
                // when both are present.
                manager.updateUserGPSCoordinate(Double.parseDouble(manager.getLatitude()), Double.parseDouble(manager.getLongitude()));
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The location is asked by the search screen; the audio recorder asks again on its next tap
        if (requestCode == PermissionUtils.LOCATION_PERMISSION_REQUEST) {
            // Only coarse location decides the grant.
            boolean granted = PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (granted) {
                initLocationManager();
            }
            // The tag exists only on a search screen opened from the drawer. Any other search
            // screen is not told about the result.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAG_TAG_SEARCH);
            if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).updateViewAfterPermissionRequest(granted);
            }
        }
    }

    /*--------------------------------------------------*/
    /* Account */
    /*--------------------------------------------------*/

    private void loadProfileState() {
        new Thread(() -> {
            Message msg = new Message();
            msg.arg1 = Constants.HANDLER_MSG_TYPE_DONE_PROFILE_STATE;
            // The state travels in arg2, and handleMessageOnUi stores it in profileState.
            msg.arg2 = manager.getMyProfileState();
            handler.sendMessage(msg);
        }).start();
    }

    public void nonActivatedAccountAlert() {
        // Not cancelable and without an action, so OK only closes it.
        showAlert(null, getString(R.string.activationAccountNotActivated), false, null);
    }

    /**
     * The reconnection found the profile censored (2096): the only way out is to log out.
     */
    public void GOPSDialog() {
        // Not cancelable, so OK, which logs out, is the only button.
        showAlert(null, getString(R.string.profileCensored1), false, this::disconnectToChat);
    }

    public void disconnectDialog() {
        // Cancelable, so it has a cancel button. Only OK logs out.
        showAlert(getString(R.string.menu_disconnect_title), getString(R.string.menu_disconnect_text), true, this::disconnectToChat);
    }

    /**
     * A cancellable alert also gets a cancel button. Without an action, OK only closes it.
     */
    private void showAlert(String title, String text, final boolean cancelable, final Runnable onPositive) {
        DefaultDialog dialog = new DefaultDialog(this) {
            @Override
            public void display() {
                // display is overridden so the dialog is built with this alert's cancelable flag.
                super.build(cancelable);
            }

            @Override
            public void onPositiveButtonListener() {
                if (onPositive != null) {
                    onPositive.run();
                }
            }
        };
        dialog.setDialogTitle(title);
        dialog.setText(text);
        dialog.setPositiveButtonText(getString(R.string.ok));
        // Only a cancelable alert gets the cancel button.
        if (cancelable) {
            dialog.setNegativeButtonText(getString(R.string.cancel));
        }
        dialog.display();
    }

    /**
     * 8 uploads the profile picture, 9 a public and 10 a private album picture.
     */
    public void goToContentEditDialogFragment(int messageId) {
        // Any other messageId, including the profile picture, keeps status 0.
        int contentStatus = 0;
        if (messageId == MyProfileFragment.MSG_TYPE_USER_UPLOAD_PUBLIC_ALBUM_AUTHORIZED) {
            contentStatus = Constants.ALBUM_TYPE_PUBLIC;
        } else if (messageId == MyProfileFragment.MSG_TYPE_USER_UPLOAD_PRIVATE_ALBUM_AUTHORIZED) {
            contentStatus = Constants.ALBUM_TYPE_PRIVATE;
        }
        ViewUtils.goToDialogFragment(this, ContentEditDialogFragment.newInstance(contentStatus), "fragment_content_edit");
    }

    /**
     * Logs out of the chat server, then goes back to the home screen. The saved login stays for
     * the sign-in form, but nobody is signed in again automatically.
     */
    public void disconnectToChat() {
        // Threads stop first, so no countdown or activation message arrives during logout.
        stopThreads();
        // Auto sign-in and the last free-access login are cleared, so nobody is signed in again
        // automatically.
        appPreferences.clearPrefs(AppPreferences.KEY_PREFS_AUTOLOGIN);
        appPreferences.clearPrefs(AppPreferences.KEY_PREFS_FREE_ACCESS_LASTLOGIN);
        // The next member searches from his own defaults (UsersFragment.loadDefaultCriteria)
        for (String key : new String[]{AppPreferences.KEY_PREFS_CRITERIA_TYPE, AppPreferences.KEY_PREFS_CRITERIA_SERVICE_TYPE,
                AppPreferences.KEY_PREFS_CRITERIA_SEX, AppPreferences.KEY_PREFS_CRITERIA_DATING_GENDER, AppPreferences.KEY_PREFS_CRITERIA_MINAGE,
                AppPreferences.KEY_PREFS_CRITERIA_MAXAGE, AppPreferences.KEY_PREFS_CRITERIA_BYDISTANCE, AppPreferences.KEY_PREFS_CRITERIA_MINDISTANCE,
                AppPreferences.KEY_PREFS_CRITERIA_MAXDISTANCE, AppPreferences.KEY_PREFS_CRITERIA_BYCOUNTRYANDDPT, AppPreferences.KEY_PREFS_CRITERIA_COUNTRY_ISO3,
                AppPreferences.KEY_PREFS_CRITERIA_COUNTRY_LABEL, AppPreferences.KEY_PREFS_CRITERIA_DEPARTMENT_IDENTIFIER, AppPreferences.KEY_PREFS_CRITERIA_DEPARTMENT_LABEL,
                AppPreferences.KEY_PREFS_CRITERIA_WITH_PROFILE_PICTURE, AppPreferences.KEY_PREFS_CRITERIA_ONLY_ONLINE, AppPreferences.KEY_PREFS_CRITERIA_ONLY_WITH_ALBUMS,
                AppPreferences.KEY_PREFS_CRITERIA_ONLY_VIP, AppPreferences.KEY_PREFS_CRITERIA_KEYWORD, AppPreferences.KEY_PREFS_CRITERIA_NICKNAME}) {
            appPreferences.clearPrefs(key);
        }
        // The floating badge must not outlive the member.
        stopService(new Intent(this, FloatingWidgetService.class));
        // The subscriptions were this member's: the next one gets its own from the server
        manager.setBillingSkusDetails(BillingUtils.getSubscriptionBillingSkusDetails());
        // manager.destroy runs off the main thread. Its DONE_DISCONNECT message then opens
        // MainActivity through handleMessageOnUi, unless the activity is finishing or destroyed by
        // then.
        new Thread(() -> {
            manager.destroy();
            Message msg = new Message();
            msg.arg1 = Constants.HANDLER_MSG_TYPE_DONE_DISCONNECT;
            handler.sendMessage(msg);
        }).start();
    }

    private void stopThreads() {
        // Null checks are needed because the countdown thread exists only when full-screen ads are
        // configured.
        if (itOrRThread != null) {
            itOrRThread.shutdown();
        }
        if (activationAccountCheckThread != null) {
            activationAccountCheckThread.shutdown();
        }
    }

    /*--------------------------------------------------*/
    /* Subscriptions (Google Play Billing) */
    /*--------------------------------------------------*/

    /**
     * Runs the Play purchase flow of the subscription, asking the store for its details first if
     * they are not known yet. The handler gets arg1 100 with the Purchase as obj once bought, or
     * arg1 set to the billing response code when it fails.
     */
    public void purchaseSubscriptionProduct(final BillingSkuDetails billingSkuDetails, final Handler purchaseHandler) {
        // A new attempt replaces any previous client, so its listener and handler no longer
        // receive purchases.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        // The purchases listener captures this call's product and handler.
        billingClient = BillingClient.newBuilder(this)
                .setListener((billingResult, purchases) -> {
                    Message msg = new Message();
                    // arg1 starts as the response code. It becomes MSG_TYPE_END_IAB_PURCHASE only
                    // for a PURCHASED purchase of this product. An OK result with only a pending
                    // purchase leaves arg1 at OK and obj null.
                    msg.arg1 = billingResult.getResponseCode();
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            if (purchase.getProducts().contains(billingSkuDetails.getSku())
                                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                msg.arg1 = Constants.MSG_TYPE_END_IAB_PURCHASE;
                                msg.obj = purchase;
                            }
                        }
                    }
                    purchaseHandler.sendMessage(msg);
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // A failed setup reports its code at once.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    sendPurchaseFailure(purchaseHandler, billingResult.getResponseCode());
                } else if (billingSkuDetails.getProductDetails() != null) {
                    launchPurchaseFlow(billingSkuDetails, purchaseHandler);
                } else {
                    // The product is queried as a subscription.
                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(billingSkuDetails.getSku()).setProductType(BillingClient.ProductType.SUBS).build();
                    billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
                            (result, productDetailsList) -> {
                                // An empty result leaves the details null, and launchPurchaseFlow
                                // then reports ITEM_UNAVAILABLE.
                                if (!productDetailsList.isEmpty()) {
                                    billingSkuDetails.setProductDetails(productDetailsList.get(0));
                                }
                                // The flow is launched on the UI thread, whatever thread delivered
                                // the query result.
                                runOnUiThread(() -> launchPurchaseFlow(billingSkuDetails, purchaseHandler));
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is reported as SERVICE_DISCONNECTED.
                sendPurchaseFailure(purchaseHandler, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            }
        });
    }

    private void launchPurchaseFlow(BillingSkuDetails billingSkuDetails, Handler purchaseHandler) {
        // ITEM_UNAVAILABLE is the result when the details or the offer token are missing.
        int responseCode = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
        // The flow is launched only with both the product details and the offer token.
        if (billingSkuDetails.getProductDetails() != null && billingSkuDetails.getOfferToken() != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(billingSkuDetails.getProductDetails())
                            .setOfferToken(billingSkuDetails.getOfferToken()).build()))
                    .build();
            // On success the result comes through the purchases listener
            responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
        }
        // Only a failed launch is reported here. A completed purchase comes through the purchases
        // listener.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            sendPurchaseFailure(purchaseHandler, responseCode);
        }
    }

    private void sendPurchaseFailure(Handler purchaseHandler, int responseCode) {
        // Logs the code, then sends it alone in arg1 with no obj.
        Timber.d("purchaseSubscriptionProduct(): billing response " + responseCode);
        Message msg = new Message();
        msg.arg1 = responseCode;
        purchaseHandler.sendMessage(msg);
    }

    public void updateAdvantagePurchased(Purchase purchase) {
        // The short form marks the purchase as not coming from the data wall.
        updateAdvantagePurchased(purchase, false);
    }

    /**
     * Marks the bought subscriptions and gives their token to the server (rtdn/user/set), which
     * follows them from then on.
     */
    public void updateAdvantagePurchased(final Purchase purchase, boolean fromCMPDataWall) {
        // A null purchase skips the marking and the upload, but still refreshes analytics and the
        // banner.
        if (purchase != null) {
            for (String sku : purchase.getProducts()) {
                // Local flags are set at once on the main thread, so the banner check below
                // already sees them.
                manager.updateSubscribed(sku, true);
            }
            // Each product's token is sent off the main thread.
            new Thread(() -> {
                for (String sku : purchase.getProducts()) {
                    manager.setRTDNPurchaseToken(purchase.getPurchaseToken(), sku);
                }
            }).start();
        }
        // The subscription analytics properties are updated whether or not a purchase was given.
        AnalyticsUtils.updateUserSubscriptionsProperties(firebaseAnalytics, manager, fromCMPDataWall);
        // A no-ads or premium subscription hides the ads
        manageBannerAdVisibility();
    }

    /*--------------------------------------------------*/
    /* Messages from the threads */
    /*--------------------------------------------------*/

    public void handleMessageOnUi(Message msg) {
        // what carries the notifications from the threads, and arg1 the activity's own messages.
        // The what checks come first.
        if (msg.what == Constants.NOTIFICATION_REFRESH_INTERSTITIEL) {
            // The thread is a one-shot countdown: it ends here and a new one starts after the ad
            itOrRThread.shutdown();
            // Marks the timer as elapsed and loads an ad, which displayITorRewardedAd shows once
            // the configured number of actions is reached.
            itOrRTimerElapsed = true;
            loadITorRewardedAd();
        } else if (msg.what == Constants.NOTIFICATION_ACTIVATION_ALERT_DIALOG) {
            // The alert is shown, then the profile state is fetched again so profileState follows
            // the account.
            nonActivatedAccountAlert();
            loadProfileState();
        } else if (msg.arg1 == Constants.HANDLER_MSG_TYPE_DONE_PROFILE_STATE) {
            // Read by the chat screen to stop a non-activated account.
            profileState = msg.arg2;
        } else if (msg.arg1 == Constants.HANDLER_MSG_TYPE_GO_TO_PROFILE_SCREEN && msg.obj instanceof User) {
            // A one-dialog pager for the fetched user, opened at index 0 in profile mode on top of
            // the current screen.
            ArrayList<Dialog> dialogs = new ArrayList<>(Collections.singletonList(manager.getDialog((User) msg.obj)));
            showFragment(ChatPagerFrag.newInstance(dialogs, 0, Constants.SCREEN_PROFILE));
        } else if (msg.arg1 == Constants.HANDLER_MSG_TYPE_DONE_DISCONNECT) {
            // The last step of disconnectToChat, once manager.destroy has finished.
            ViewUtils.goToActivity(this, MainActivity.class);
        }
    }

    /**
     * Fills the drawer once the activity is created, the way the fragments' adapter listeners do.
     */
    public class InitializeLifecycleOwner implements LifecycleObserver {
        /**
         * Guards against building the drawer twice.
         */
        private boolean started = false;

        public void initializeDrawer() {
            // Runs only once the lifecycle has reached CREATED.
            if (!started && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                started = true;
                addDrawerItem(SCREEN_USERS, R.string.usersFragmentTitleConnected, R.drawable.online);
                addDrawerItem(SCREEN_SEARCH, R.string.searchFragmentTitle, R.drawable.go_to);
                addDrawerItem(SCREEN_NEW_MESSAGES, R.string.newMessagesFragmentTitle, R.drawable.nav_new_msgs_selected);
                addDrawerItem(SCREEN_DIALOGS, R.string.dialogsFragmentTitle, R.drawable.msg_received);
                addDrawerItem(SCREEN_NEAR_ME, R.string.nearMeFragmentTitle, R.drawable.map_cluster_marker);
                addDrawerItem(SCREEN_CONTACTS, R.string.contactFragementTitle, R.drawable.dating_both);
                addDrawerItem(SCREEN_SWIPE, R.string.menu_drawer_swipe, R.drawable.avatar_w);
                addDrawerItem(SCREEN_LAST_WOMEN, R.string.usersFragmentTitleLrw, R.drawable.dating_woman);
                addDrawerItem(SCREEN_LAST_MEN, R.string.usersFragmentTitleLrm, R.drawable.dating_man);
                addDrawerItem(SCREEN_FOLLOWERS, R.string.usersFragmentTitleNewFol, R.drawable.dating_both);
                // Advantages sits after followers only when available, so settings lands at
                // position 10 or 11.
                if (manager.isAdvantageAvailableOnApp()) {
                    addDrawerItem(SCREEN_ADVANTAGES, R.string.menu_drawer_advantages, R.drawable.pack_premium_promo);
                }
                // Settings is always the last item.
                addDrawerItem(SCREEN_SETTINGS, R.string.settingsFragmentTitle, R.drawable.avatar_m);

                // The adapter is built after every item is added, and the badges are filled at
                // once from the current count.
                drawerAdapter = new DrawerAdapter(drawerItems, MenuActivity.this, manager);
                listDrawer.setAdapter(drawerAdapter);
                updateDrawerBadges();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate() {
            // Lifecycle delivers ON_CREATE after the activity's onCreate returns, so
            // initComponents has already set listDrawer.
            initializeDrawer();
        }
    }

    /**
     * This Handler prevents memory leaks by holding only a weak reference to the activity.
     */
    public final static class SafeHandler extends Handler {
        private final WeakReference<MenuActivity> weakRef;

        private SafeHandler(MenuActivity activity) {
            // The main looper makes handleMessage run on the UI thread, whichever thread sent the
            // message.
            super(Looper.getMainLooper());
            this.weakRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity is collected, get returns null and the message is dropped.
            MenuActivity activity = this.weakRef.get();
            // Threads can still post after onDestroy; those late messages are dropped
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.handleMessageOnUi(msg);
            }
        }
    }
}
