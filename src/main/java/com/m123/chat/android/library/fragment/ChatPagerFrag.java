/*
 * Shows a swipeable pager with one chat or profile page per Dialog passed in the arguments, and
 * keeps the host activity's title, menu items and the manager's current dialog matched to the
 * visible page. Every page change goes through setVisibleVars, which records the visible position
 * and user; menu actions, broadcasts and handler results all act on that position. Blocking calls
 * the server on a worker thread and posts the result to a main-looper handler that holds the
 * fragment weakly, so updateView always runs on the UI thread. A broadcast receiver is registered
 * in onResume and unregistered in onPause and onDestroy; it reacts to report, disconnect and
 * dialog-update events for the visible page.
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
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.ReportAbuseReasonDialFrag;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.CaptchaUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;
import com.m123.chat.android.library.view.animation.ZoomOutPageTransformer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatPagerFrag extends Fragment {

    /**
     * Used as message.what for the block result that blockUser posts and updateView handles.
     */
    private static final int HANDLER_MSG_CHANGE_BLOCKED_STATE = 1;

    private ProgressBar CP_progressBar;
    /**
     * One page per entry, read from the arguments in onCreate; it is cleared and set to null in
     * onDestroy, so anything running later has to check for null.
     */
    private ArrayList<Dialog> dialogs;
    private Manager manager;
    private DialogPagerAdapter pagerAdapter;
    private WeakRefHandler weakRefHandler;
    /**
     * Start page requested by the caller; it is only used to set the pager's first item.
     */
    private int selectedPositionInDialogs;
    /**
     * Index of the page on screen, changed only in setVisibleVars; the adapter map, the menu
     * actions and the receiver all look up the dialog or ChatFrag by this index.
     */
    private int visiblePositionInDialogs;
    /**
     * True from the start of blockUser until updateView handles the result; while it is true, the
     * back key is consumed.
     */
    private boolean buddyBlockedActionInProgress;
    /**
     * Mode from the arguments; getDisplayMode may still turn a "CHAT" value into "PROFILE" for a
     * given user.
     */
    private String displayMode;
    private int displayProfileMode;
    /**
     * A single receiver instance is registered for four actions, so one unregister call removes
     * them all.
     */
    private ReceiverMessage receiverMessage;
    private PictureLoader pictureLoader;

    private User visibleUser;
    /**
     * Guards against registering twice across repeated onResume calls, and against unregistering a
     * receiver that was never registered.
     */
    private boolean isReceiverRegistered;
    /**
     * Counts page selections since the view was built; onDestroyView sends it to analytics.
     */
    private int swipeCount;

    /**
     * Defaults to the full profile description; onCreate switches to the short one when the mode
     * is "CHAT".
     */
    public ChatPagerFrag() {
        displayProfileMode = Constants.DISPLAY_CHAT_FULL_PROFILE_DESCRIPTION;
        isReceiverRegistered = false;
        swipeCount = 0;
    }

    /**
     * Builds one ChatFrag per dialog, and maps each live position to its page so the outer
     * fragment can reach the page on screen by index.
     */
    public class DialogPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Holds only pages that currently exist; getFragment returns null for a position the pager
         * has destroyed or not yet built.
         */
        private final HashMap<Integer, Fragment> pageReferenceMap = new HashMap<>();

        public DialogPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The mode is computed when the page is built, using the fragment's current visibleUser,
         * and each build also asks the activity to show an ad.
         */
        public Fragment getItem(int position) {
            String pageDisplayMode = getDisplayMode();
            ChatFrag chatFrag = ChatFrag.newInstance(dialogs.get(position), position, visiblePositionInDialogs, pageDisplayMode, displayProfileMode);
            if (getActivity() != null) {
                ((MenuActivity) getActivity()).displayITorRewardedAd();
            }
            pageReferenceMap.put(position, chatFrag);
            return chatFrag;
        }

        /**
         * Follows dialogs directly, so dialogs must not be null while the pager uses this adapter.
         */
        public int getCount() {
            return dialogs.size();
        }

        public Fragment getFragment(int key) {
            return pageReferenceMap.get(key);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A rebuilt view gets back its pages without getItem: they are mapped here as well
            Object page = super.instantiateItem(container, position);
            pageReferenceMap.put(position, (Fragment) page);
            return page;
        }

        /**
         * Returning POSITION_NONE makes the pager drop and rebuild every page whenever the data
         * set is reported as changed.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Removes the mapping so getFragment never returns a page that has been destroyed.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            pageReferenceMap.remove(position);
        }

    }

    /**
     * Packs the arguments that onCreate reads back; position should be a valid index in dialogs,
     * and displayModeParam is compared with "CHAT" ignoring case.
     */
    public static ChatPagerFrag newInstance(ArrayList<Dialog> dialogs, int position, String displayModeParam){
        ChatPagerFrag fragment = new ChatPagerFrag();
        Bundle args = new Bundle();
        args.putParcelableArrayList("DIALOGS", dialogs);
        args.putInt("POSITION", position);
        args.putString("MODE_DISPLAY", displayModeParam);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If arguments exist, "MODE_DISPLAY" must be non-null, because equalsIgnoreCase is called on
     * it directly; any value other than "CHAT" keeps the full profile description.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
        pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
        if (getArguments() != null) {
            dialogs = getArguments().getParcelableArrayList("DIALOGS");
            selectedPositionInDialogs = getArguments().getInt("POSITION");
            displayMode = getArguments().getString("MODE_DISPLAY");
            if (displayMode.equalsIgnoreCase("CHAT")) {
                setDisplayProfileMode(Constants.DISPLAY_CHAT_SHORT_PROFILE_DESCRIPTION);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_pager, container, false);
        // Registers for option-menu callbacks so that onPrepareOptionsMenu refreshes the menu for
        // the visible user.
        setHasOptionsMenu(true);
        // The handler must exist before the pager creates pages, because pages and captcha calls
        // get it through getWeakRefHandler.
        initHandler();
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).showDialogWidgetPermission();
        }
        // Also calls setVisibleVars for the start page, so the title, menu and current dialog are
        // set before the first swipe.
        initViewPager(view);
        initHandler();
        return view;
    }

    /**
     * Dropping the handler turns any later sendMessage from a worker thread into a no-op.
     */
    @Override
    public void onDestroy() {
        this.weakRefHandler = null;
        unregisterReceiver();
        if (dialogs != null) {
            dialogs.clear();
            dialogs = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Drops queued results so that updateView does not run against a view that has been
        // destroyed.
        if (weakRefHandler != null)weakRefHandler.removeCallbacksAndMessages(null);
        if (getActivity() != null) {
            // Reports how many page changes happened while this view was alive.
            AnalyticsUtils.trackChatProfileEvent(((MenuActivity) getActivity()).getFirebaseAnalytics(), swipeCount);
        }
        // The view-bound references are cleared here; updateView checks pagerAdapter for null
        // before using it.
        CP_progressBar = null;
        pagerAdapter = null;
        super.onDestroyView();
    }

    /**
     * Every selection counts as a user action, even when no visible user is set. The method always
     * returns false, so the item is not marked as consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).incrCounterAction();
        }
        if (visibleUser != null) {
            // The captcha result comes back through the handler with arg1 set to
            // NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_RA, and updateView then opens the
            // report-reason dialog.
            if (id == R.id.action_report) {
                CaptchaUtils.resolveCaptcha(getActivity(), getWeakRefHandler(), Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_RA);
            }
            else if (id == R.id.action_block) {
                // Confirmation dialog; only the positive button starts blockUser, and the negative
                // button just cancels.
                DefaultDialog confirmDialog = new DefaultDialog(getActivity()) {
                    @Override
                    public void display() {
                        super.build();
                    }

                    @Override
                    public void onNegativeButtonListener() {
                        forceCancel();
                    }

                    @Override
                    public void onPositiveButtonListener() {
                        blockUser();
                    }
                };
                confirmDialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.blockActionAlertTitle));

                int blockActionText_id;
                // The VIP wording is used only when both the logged-in user and the visible user
                // are VIP; otherwise the standard text is used.
                if (manager.isVIPUser() && manager.isVIPUser(visibleUser)) {
                    blockActionText_id = R.string.blockActionAlertText_vip;
                }
                else {
                    blockActionText_id = R.string.blockActionAlertText;
                }
                // For example, a nickname shown as Bob turns "{pseudo}" into "\"Bob\"" in the
                // message.
                confirmDialog.setText(ChatApplication.getInstance().getString(blockActionText_id)
                                                                    .replace("{pseudo}", "\"" + UserUtils.getPseudoToDisplay(visibleUser.getNickname()) + "\""));
                confirmDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
                confirmDialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
                confirmDialog.display();
            } else if (id == R.id.action_addBuddy || id == R.id.action_removeBuddy) {
                // Adding or removing a buddy is delegated to the visible page, and only if that
                // page is still attached.
                ChatFrag  chatFrag = (ChatFrag) pagerAdapter.getFragment(visiblePositionInDialogs);
                if (chatFrag != null && chatFrag.isAdded()){
                    chatFrag.addOrRemoveBuddy();
                }
            }
        }
        return false;
    }

    /**
     * Clears the manager's current dialog while the screen is not in front; onResume restores it
     * through setVisibleVars.
     */
    @Override
    public void onPause() {
        manager.setCurrentDialog(null);
        unregisterReceiver();
        super.onPause();
    }

    /**
     * Runs before each menu display, so the item visibility always matches the visible user.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        initMenuOption();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Screen tracking uses the fragment-level mode, not the per-page mode that
            // getDisplayMode works out.
            AnalyticsUtils.trackScreenView(((MenuActivity)getActivity()).getFirebaseAnalytics(),(displayMode.equalsIgnoreCase("CHAT") ? "Chat" : "Profile"), getClass().getSimpleName());
            ((MenuActivity) getActivity()).onResumeFragment(getClass().getSimpleName());
        }
        // Restores the current dialog and the title that onPause cleared.
        if (dialogs != null && visiblePositionInDialogs < dialogs.size()){
            setVisibleVars(visiblePositionInDialogs);
        }

        // The root view has to hold focus to receive key events; without this, the back key never
        // reaches the listener.
        if (getView() != null){
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // The album cache is cleared on every back press, whether or not the press
                        // is consumed.
                        pictureLoader.clearAlbumCache();
                        // Back is swallowed while a block action is running
                        return buddyBlockedActionInProgress;
                    }
                    return false;
                }
            });
        }
        // Registered last, after the visible page state has been restored.
        registerReceiver();
    }

// PRIVATE FUNCTIONS
    private void blockUser(){
        // Views change once the server call succeeds. The server call runs on a worker thread, and
        // the result comes back through the handler as HANDLER_MSG_CHANGE_BLOCKED_STATE.
        ViewUtils.activeProgressBar(CP_progressBar, true);
        // The user and position are captured before the thread starts, so the result refers to the
        // page that was visible when the user confirmed, even if they swipe during the call.
        final User blockedUser = visibleUser;
        final int blockedPosition = visiblePositionInDialogs;
        buddyBlockedActionInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If this throws, the failure message carries no obj, and updateView stops
                    // after clearing the progress state.
                    manager.addContact(Constants.TYPE_CONTACT_BLOCKED, blockedUser);
                    Message message = new Message();
                    message.what = HANDLER_MSG_CHANGE_BLOCKED_STATE;
                    message.arg2 = blockedPosition;
                    message.obj = blockedUser;
                    // Posts to the main-looper handler from the worker thread; if the fragment has
                    // been destroyed, the result is dropped.
                    sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = HANDLER_MSG_CHANGE_BLOCKED_STATE;
                    sendMessage(message);
                }

            }
        }).start();
    }

    /**
     * Reuses an existing handler by pointing it at this instance, so messages already queued reach
     * the current fragment.
     */
    private void initHandler(){
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * visibleUser must be set before this runs. Actions are offered only for another user who is
     * neither blocked nor isSurvUser. A non-VIP visible user gets only the guest-add item; for a
     * VIP user, add or remove is shown depending on buddy status.
     */
    private void initMenuOption(){
        boolean displayMenu = !visibleUser.equals(manager.getUser()) && !manager.isBlocked(visibleUser.getPersistentId()) && !manager.isSurvUser(visibleUser);

        // Unlike reloadMenuOptions, this also disables the overflow item, shows the message button
        // and sets the drawer state.
        if (getActivity() != null) {
            ((MenuActivity)getActivity()).setEnabledMenu(R.id.menu_overflow, false);
            ((MenuActivity)getActivity()).showHideButtonMessage(true);
            ((MenuActivity)getActivity()).setDrawerState(true);

            if (displayMenu) {
                if (!manager.isVIPUser(visibleUser)){
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add_guest, true);
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add, false);
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_remove, false);
                }
                else {
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add_guest, false);
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add, !manager.isBuddy(visibleUser));
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_remove, manager.isBuddy(visibleUser));
                }
            }
            else {
                ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add_guest, false);
                ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add, false);
                ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_remove, false);
            }
        }
    }

    private void initViewPager(@NonNull View v){
        CP_progressBar = v.findViewById(R.id.CP_progressBar);
        ViewPager profilePager = v.findViewById(R.id.CP_pager);

        pagerAdapter = new DialogPagerAdapter(getChildFragmentManager());
        profilePager.setAdapter(pagerAdapter);
        profilePager.setPageTransformer(true, new ZoomOutPageTransformer());
        // The listener is added after this jump, so the start page is not counted as a swipe, and
        // setVisibleVars is called directly instead.
        profilePager.setCurrentItem(selectedPositionInDialogs);
        if (dialogs != null && selectedPositionInDialogs < dialogs.size()){
            setVisibleVars(selectedPositionInDialogs);
        }
        swipeCount = 0;
        profilePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The visible state is updated first, so refreshUserAndMessage gets the new index
                // and getDisplayMode sees the new user.
                if (dialogs != null && position < dialogs.size()){
                    setVisibleVars(position);
                }
                // A page that is missing from the adapter map skips the page refresh, but the
                // swipe is still counted.
                ChatFrag chatFrag = (ChatFrag) pagerAdapter.getFragment(position);
                if (chatFrag != null){
                    chatFrag.refreshUserAndMessage(visiblePositionInDialogs);
                    String pageDisplayMode = getDisplayMode();
                    if (getActivity() != null) {
                        AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), (pageDisplayMode.equalsIgnoreCase("CHAT") ? "Chat" : "Profile"), "ChatPagerFragment");
                    }
                    chatFrag.displayMode(pageDisplayMode);
                    chatFrag.displayProfileDescriptionMode(displayProfileMode);
                }
                swipeCount++;
                if (getActivity() != null){
                    ((MenuActivity) getActivity()).incrCounterAction();
                }
            }
        });
    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the flag prevents
     * registering the same receiver twice.
     */
    private void registerReceiver(){
        if (getActivity() != null && !isReceiverRegistered) {
            receiverMessage = new ReceiverMessage();
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.ReportAbuseEvent"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.BuddyBlockedEvent"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.RecipientDisconnectedEvent"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.UpdateCurrentDialogEvent"), Context.RECEIVER_NOT_EXPORTED);
            isReceiverRegistered = true;
        }
    }

    /**
     * Callers check that position is below dialogs.size(). For example, swiping to page 3 makes
     * dialogs[3] the manager's current dialog and sets its other user's nickname, in upper case
     * and bold, as the activity title.
     */
    private void setVisibleVars(int position){
        visiblePositionInDialogs = position;
        manager.setCurrentDialog(dialogs.get(visiblePositionInDialogs));
        visibleUser = dialogs.get(position).getOtherUser();
        if (getActivity() != null) {
            if (visibleUser != null){
                // The title is left unchanged when the dialog has no other user.
                getActivity().setTitle(HtmlCompat.fromHtml("<b>" + visibleUser.getNickname().toUpperCase() + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
            reloadMenuOptions();
            ((MenuActivity) getActivity()).isRatingDialogReady();
        }
    }

    /**
     * The flag is reset only when unregistering succeeds; an IllegalArgumentException for a
     * receiver that is not registered is logged and ignored.
     */
    private void unregisterReceiver(){
        if (isReceiverRegistered && receiverMessage != null && getActivity() != null) {
            try {
                getActivity().unregisterReceiver(receiverMessage);
                isReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles handler messages on the UI thread: the block result, the NOTIFICATION_DIALOG_DELETED notice and
     * the captcha result.
     */
    private void updateView(Message message){
        // The block result is handled the same way on success and on failure up to the null check:
        // the spinner stops, the back key is released and the menu is refreshed.
        switch (message.what){
            case HANDLER_MSG_CHANGE_BLOCKED_STATE:
                ViewUtils.activeProgressBar(CP_progressBar, false);
                buddyBlockedActionInProgress = false;
                reloadMenuOptions();

                // A null obj marks the failure path posted by blockUser's catch block.
                User blockedUser = (User) message.obj;
                if (blockedUser == null) {
                    break;
                }
                if (pagerAdapter != null) {
                    // arg2 is the page index captured when the user confirmed, not necessarily the
                    // page on screen now.
                    ChatFrag blockedChatFrag = (ChatFrag) pagerAdapter.getFragment(message.arg2);
                    if (blockedChatFrag != null && blockedChatFrag.isAdded()) {
                        blockedChatFrag.changeViewsAfterBlocking();
                    }
                }

                int idStr;

                // The confirmation text is chosen by the blocked user's sex; any value other than
                // USER_SEX_WOMAN gets the male wording.
                if (blockedUser.getSex() == Constants.USER_SEX_WOMAN){
                    idStr = R.string.blockActionWoman;
                }
                else {
                    idStr = R.string.blockActionMan;
                }
                ViewUtils.customPositiveAlert(getActivity(), ChatApplication.getInstance().getString(idStr));

                // Tells other listeners to drop the blocked user from their buddy lists,
                // identified by persistent id.
                Intent buddyActionIntent = new Intent("com.m123.chat.android.library.UpdateBuddyEvent");
                buddyActionIntent.putExtra("BUDDY_ACTION", Constants.BUDDY_ACTION_REMOVE);
                buddyActionIntent.putExtra("USER_PERSISTENT_ID", blockedUser.getPersistentId());
                if (getActivity() != null) {
                    getActivity().sendBroadcast(buddyActionIntent);
                }
                break;

            // Rebroadcasts the visible dialog as a DialogDeletedEvent; dialogs must still be
            // non-null here.
            case Constants.NOTIFICATION_DIALOG_DELETED:
                if (dialogs.get(visiblePositionInDialogs) != null){
                    Intent updateDialogIntent = new Intent("com.m123.chat.android.library.DialogDeletedEvent");
                    updateDialogIntent.putExtra("DIALOG", dialogs.get(visiblePositionInDialogs));
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(updateDialogIntent);
                    }
                }
                break;

            default:
                break;
        }

        // This check runs after the switch for any what value. When arg1 is NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_RA, obj must be a
        // Boolean, or the unboxing throws.
        if (message.arg1 == Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_RA){
            // Only a true result opens the report-reason dialog for visibleUser; any exception
            // from showing it is ignored.
            if ((boolean) message.obj) {
                if (getActivity() != null) {
                    try {
                        ReportAbuseReasonDialFrag.newInstance(visibleUser).show(getActivity().getSupportFragmentManager(), "frag_reportabuse_reason");
                    }
                    catch (Exception ignored) {
                    }
                }
            }
        }
    }



// PUBLIC FUNCTIONS
    public User getVisibleUser() {
        // Null until setVisibleVars has run for the first time.
        return visibleUser;
    }

    /**
     * Passed to captcha handling so that its result is posted back to updateView on the UI thread.
     */
    public WeakRefHandler getWeakRefHandler(){
        return weakRefHandler;
    }

    /**
     * Applies the same visibility rules as initMenuOption but leaves the overflow item, message
     * button and drawer alone; it is called after each page change, block or report.
     */
    public void reloadMenuOptions(){
        if (getActivity() != null) {
            if (getActivity() == null){
                return;
            }
            boolean doDisplay = !visibleUser.equals(manager.getUser()) && !manager.isBlocked(visibleUser.getPersistentId()) && !manager.isSurvUser(visibleUser);

            if (doDisplay) {
                if (!manager.isVIPUser(visibleUser)){
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add_guest, true);
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add, false);
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_remove, false);
                }
                else {
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add_guest, false);
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add, !manager.isBuddy(visibleUser));
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_remove, manager.isBuddy(visibleUser));
                }
            }
            else {
                ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add_guest, false);
                ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add, false);
                ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_remove, false);
            }
        }
    }

    /**
     * May be called from any thread; Handler.sendMessage queues the message on the main looper,
     * and once onDestroy has nulled the handler, the call does nothing.
     */
    public void sendMessage(Message message){
        if (weakRefHandler != null){
            weakRefHandler.sendMessage(message);
        }
    }

    public void setBuddyBlockedActionInProgress(boolean buddyBlockedActionInProgress) {
        this.buddyBlockedActionInProgress = buddyBlockedActionInProgress;
    }

    public void setDisplayMode(String displayMode) {
        this.displayMode = displayMode;
    }

    public void setDisplayProfileMode(int displayProfileMode) {
        this.displayProfileMode = displayProfileMode;
    }

    /**
     * A null or empty mode counts as "CHAT", and non-"CHAT" modes are returned unchanged.
     */
    private String getDisplayMode(){
        String currentDisplayMode;
        if (!TextUtils.isEmpty(displayMode)) {
            currentDisplayMode = displayMode;
        }
        else {
            currentDisplayMode = "CHAT";
        }

        // A "CHAT" page becomes "PROFILE" when the visible user is the logged-in user (compareTo
        // returns 0), or when offline chat is not allowed and the visible user is not connected.
        // While the configuration is missing, isOfflineAllowed is false, so a disconnected user is
        // shown as a profile.
        if (currentDisplayMode.equalsIgnoreCase("CHAT")) {
            boolean isConfigReady = manager.getConfiguration() != null;
            boolean isOfflineAllowed = isConfigReady && manager.getConfiguration().isOfflineAllowed();
            User user = manager.getUser();
            boolean loggedUserIsOwner;
            boolean disconnected = false;
            // If either user is null, the mode stays "CHAT".
            if (user != null && visibleUser != null) {
                loggedUserIsOwner = (user.compareTo(visibleUser) == 0);
                if (!isOfflineAllowed) {
                    if (!visibleUser.getConnected()) {
                        disconnected = true;
                    }
                }
                // Switching to the profile also asks the activity to check GPS.
                if (loggedUserIsOwner || disconnected) {
                    currentDisplayMode = "PROFILE";
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MenuActivity) {
                        ((MenuActivity) activity).isGPSActivated();
                    }
                }
            }
        }
        return currentDisplayMode;
    }
// INNER CLASSES
    public static class WeakRefHandler extends Handler {
        /**
         * Replaced, not reused, by setTarget; a weak reference keeps queued messages from holding
         * a destroyed fragment in memory.
         */
        private WeakReference<ChatPagerFrag> weakReference;

        private WeakRefHandler(ChatPagerFrag frag){
            // The main looper makes handleMessage run on the UI thread, no matter which thread
            // sent the message.
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(frag);
        }

        private void setTarget(ChatPagerFrag frag) {
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message message) {
            // Messages that arrive after the fragment has been collected are dropped.
            ChatPagerFrag frag = weakReference.get();
            if (frag != null) {
                frag.updateView(message);
            }
        }

    }

    /**
     * Not static, so it reads the fragment's adapter and dialogs directly; every event acts on the
     * visible page.
     */
    public class ReceiverMessage extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                // Fetched once for the visible index; it may be null if that page is not built.
                ChatFrag chatFrag = (ChatFrag) pagerAdapter.getFragment(visiblePositionInDialogs);
                Intent buddyReportActionIntent;
                String action;
                if (intent.getAction() != null) {
                    action = intent.getAction();
                    switch (action) {
                        // Removes the visible dialog's other user from buddy lists, switches the
                        // page to its blocked look, refreshes the menu and shows a confirmation.
                        case "com.m123.chat.android.library.ReportAbuseEvent":
                            buddyReportActionIntent = new Intent("com.m123.chat.android.library.UpdateBuddyEvent");
                            buddyReportActionIntent.putExtra("BUDDY_ACTION", Constants.BUDDY_ACTION_REMOVE);
                            buddyReportActionIntent.putExtra("USER_PERSISTENT_ID", dialogs.get(visiblePositionInDialogs).getOtherUser().getPersistentId());

                            if (getActivity() != null) {
                                getActivity().sendBroadcast(buddyReportActionIntent);
                            }

                            if (chatFrag != null && chatFrag.isAdded()) {
                                chatFrag.changeViewsAfterBlocking();
                            }
                            reloadMenuOptions();

                            ViewUtils.customPositiveAlert(getActivity(), ChatApplication.getInstance().getString(R.string.RAAction));
                            break;

                        // The intent's extras are not read; the visible dialog's user is marked
                        // offline. This only happens while that user is still marked connected, so
                        // repeated events update the page once.
                        case "com.m123.chat.android.library.RecipientDisconnectedEvent":
                            if (chatFrag != null && chatFrag.isVisible()) {
                                if (dialogs.get(visiblePositionInDialogs).getOtherUser().getConnected()) {
                                    dialogs.get(visiblePositionInDialogs).getOtherUser().setConnected(false);
                                    chatFrag.updateDisconnectedStatus();
                                }
                            }
                            break;

                        // Reloads the messages of the visible page only if it is attached.
                        case "com.m123.chat.android.library.UpdateCurrentDialogEvent":
                            if (chatFrag != null && chatFrag.isAdded()) {
                                chatFrag.reloadMessage();
                            }
                            break;
                    }
                }
            }
        }
    }
}
