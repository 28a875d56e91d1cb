/*
 * Shows the user's conversations in progress, read from the manager, as a RecyclerView list, with
 * one native ad item inserted at a fixed index. A tap opens the chosen conversation in a pager
 * fragment. A long click enters a selection mode where rows are marked and then deleted or the
 * marks cleared. One broadcast receiver reloads or refreshes the list on new messages, buddy
 * status changes and deletions, and it is unregistered while selection mode is active. Deletions
 * go through manager.deleteDialog with a main-looper handler, whose results reach updateView and
 * count down nbDialogToDelete until the mode ends. A user status thread runs from view creation or
 * resume until pause.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.MessageAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.business.thread.UsersStatusThread;
import com.m123.chat.android.library.listener.CustomItemClickListener;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AndroidUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class DialogFragment extends Fragment {

    /**
     * View references are bound in initComponents and set to null in onDestroyView, so code that
     * can run after the view is gone must check them for null first.
     */
    private ConstraintLayout Dialog_constraint_delete;
    private TextView Dialog_text_count, Dialog_text_noMessage;
    private RecyclerView Dialog_recycler_message;
    private Button Dialog_button_delete, Dialog_button_cancel;
    private ProgressBar Dialog_progressBar_wait;
    private FrameLayout Dialog_frame_Ad;
    private ImageView Dialog_image_MREC;
    private TextView Dialog_text_MREC;

    // data
    private boolean isReceiverRegistered = false;
    /**
     * Taken from the application in onCreate; the dialog list, its configuration and the deletion
     * calls all come from it.
     */
    private Manager manager;
    /**
     * Mixed list shown by the adapter: Dialog clones plus one ad slot holding the current
     * nativeAdView, which may be null. It is passed to the adapter, and each change to it is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<Object> objects;
    private MessageAdapter dialogAdapter;
    private CustomItemClickListener customItemClickListener;
    private PictureLoader pictureLoader;

    // for the long click
    private Action actionInProgress = Action.NO_ACTION;

    /**
     * Non-null only while running; startThread creates a new one only when this field is null, so
     * pause and destroy must reset it to null.
     */
    private UsersStatusThread usersStatusThread;

    /**
     * Receives the deletion results that manager.deleteDialog posts back; the deletion loop skips
     * every dialog when this is null.
     */
    private WeakRefHandler weakRefHandler;
    private ReceiverMessage receiverMessage;
    /**
     * Number of deletion results still expected in the current long-click deletion; updateView
     * counts it down and leaves selection mode at the last one.
     */
    private int nbDialogToDelete = 0;
    /**
     * Holds the last ad view delivered by the loader and stays null until the first load succeeds.
     * loadView inserts whatever this holds at that moment, so an early load inserts a null slot.
     */
    private MaxNativeAdView nativeAdView;
    private MaxNativeAdLoader nativeAdLoader;
    private MaxAd currentNativeAd;

    public DialogFragment() {
        // required empty constructor
    }

    public static DialogFragment newInstance() {
        return new DialogFragment();
    }

    //---------------------------------------------------------------------------------------
    //                                        Enum
    //---------------------------------------------------------------------------------------
    public enum Action {
        /**
         * Selection mode: while set, the receiver is unregistered and any broadcast that still
         * arrives is ignored, so the list keeps the user's marks.
         */
        LONG_CLICK,
        NO_ACTION
    }

    //---------------------------------------------------------------------------------------
    //                                   Inner class
    //---------------------------------------------------------------------------------------
    public static class WeakRefHandler extends Handler {

        // weak reference on the DialogFragment
        private WeakReference<DialogFragment> weakReference;

        /**
         * Bound to the main looper, so updateView runs on the UI thread even when the manager
         * posts from another thread.
         */
        private WeakRefHandler(DialogFragment dialogFragment) {
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(dialogFragment);
        }

        /**
         * Lets a handler that already exists point at this fragment instance again, when
         * initHandler runs for a new view.
         */
        private void setTarget(DialogFragment fragment) {
            weakReference.clear();
            this.weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The fragment is held weakly, so a message arriving after it has been collected is
            // dropped.
            DialogFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

    //---------------------------------------------------------------------------------------
    //                                   Receiver
    //---------------------------------------------------------------------------------------

    /*
     * Inner class that receives the buddy updates and the deleted dialogs
     */
    public class ReceiverMessage extends BroadcastReceiver {
        /**
         * The dialog list is only touched when no selection is in progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (actionInProgress == Action.NO_ACTION) {
                if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                    // update the connection status
                    if (intent.getAction().equals("com.m123.chat.android.library.UpdateBuddyEvent")) {
                        if (intent.getExtras() != null) {
                            // Status change: the adapter is refreshed once, and only if a listed
                            // conversation's other user has this persistent id; the break stops
                            // after the first match.
                            String userPersistentId = intent.getExtras().getString("USER_PERSISTENT_ID");
                            if (objects != null && !objects.isEmpty()) {
                                for (Object dialog : objects) {
                                    if (dialog instanceof Dialog) {
                                        User user = ((Dialog) dialog).getOtherUser();
                                        if (user != null && !TextUtils.isEmpty(user.getPersistentId()) && user.getPersistentId().equals(userPersistentId)) {
                                            dialogAdapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If the messages has been deleted
                    else if (intent.getAction().equals("com.m123.chat.android.library.DialogDeletedEvent")) {

                        if (intent.getExtras() != null) {
                            // The deleted Dialog travels as the extra stored under this key and is
                            // handed to updateView the same way the handler's deletion results
                            // are.
                            Dialog dialog = (Dialog) intent.getExtras().get("USER_PERSISTENT_ID");

                            Message msg = new Message();
                            msg.what = Constants.NOTIFICATION_DIALOG_DELETED;
                            msg.obj = dialog;
                            // Called directly, not through the handler; receivers registered
                            // without a handler are delivered on the main thread, so this still
                            // runs on the UI thread.
                            updateView(msg);
                        }
                    }
                    else {  // new messages: reload the dialogs
                        // Only three actions are registered, so this branch is the new-message
                        // event; it reloads only while a DialogFragment is the fragment in
                        // content_frame.
                        if (isCurrentFragment()) {
                            reloadMessages();
                        }
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------
    //                                   Life cycle
    //---------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Manager and picture loader are set here, before onCreateView, which needs both to load
        // and show the list.
        manager = ChatApplication.getInstance().getManager();
        pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_dialog, container, false);

        setHasOptionsMenu(true);

        // The handler must exist before any deletion can be started from the list.
        initHandler();

        startThread();

        // Views must be bound before loadMessages and onClickListener, which write to them
        // directly.
        initComponents(rootView);

        // preload native ad units
        preLoadNative();

        // The listener must exist before loadMessages, because the adapter is built with it on the
        // first load.
        initItemClickListener();

        loadMessages();

        onClickListener();

        return rootView;
    }

    @Override
    public void onDestroy() {

        // Clearing the handler makes the deletion loop in stopLongClickAction skip every dialog
        // from here on.
        weakRefHandler = null;

        if (usersStatusThread != null) {
            // Thread interruption
            usersStatusThread.interrupt();
            usersStatusThread = null;
        }
        // Broadcasts after destruction would call updateView or reloadMessages on a list that is
        // about to be cleared and set to null.
        unregisterReceiver();

        if (objects != null) {
            objects.clear();
            objects = null;
        }

        // The loaded ad is destroyed on its own before the loader itself is destroyed.
        if ((nativeAdLoader != null) && (currentNativeAd != null)) {
            nativeAdLoader.destroy(currentNativeAd);
            currentNativeAd = null;
        }

        if (nativeAdLoader != null) {
            nativeAdLoader.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        if (weakRefHandler != null) {
            // Drops deletion results still queued, so updateView does not run against the views
            // released below.
            weakRefHandler.removeCallbacksAndMessages(null);
        }

        if (Dialog_button_delete != null) {
            Dialog_button_delete.setOnClickListener(null);
        }

        if (Dialog_button_cancel != null) {
            Dialog_button_cancel.setOnClickListener(null);
        }

        if (Dialog_recycler_message != null) {

            if (dialogAdapter != null) {
                // Detaching and clearing the adapter makes the next loadView build a new adapter
                // for the new view.
                Dialog_recycler_message.setAdapter(null);
                dialogAdapter = null;
            }
            Dialog_recycler_message = null;
        }

        // Views
        Dialog_constraint_delete = null;
        Dialog_text_count = null;
        Dialog_text_noMessage = null;
        Dialog_button_delete = null;
        Dialog_button_cancel = null;
        Dialog_progressBar_wait = null;
        Dialog_frame_Ad = null;
        Dialog_image_MREC = null;
        Dialog_text_MREC = null;

        // Only cleared here; the list is replaced by loadMessages when the view is created again.
        if (objects != null) {
            objects.clear();
        }

        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The overflow menu item is disabled while this list is shown.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        // Receiver and status thread are both stopped in onPause and restarted in onResume.
        unregisterReceiver();

        stopThread();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause set the thread field to null, so this starts a new thread.
        startThread();

        // update Title
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).onResumeFragment(getClass().getSimpleName(), false);
        }
        setHasOptionsMenu(true);

        // If the fragment resumes during selection mode, the receiver stays off until that mode
        // ends.
        if (actionInProgress == Action.NO_ACTION) {
            registerReceiver();
        }
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Returning false lets every key event continue to the default handling.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return false;
                }
            });
        }

        // The list is rebuilt on every resume, so changes made while the fragment was hidden or
        // paused are picked up.
        reloadMessages();
    }

    //---------------------------------------------------------------------------------------
    //                                     Other methods
    //---------------------------------------------------------------------------------------
    private void countNbUserToDelete() {
        int count = 0;
        // Counts only Dialog rows whose other user is marked; the ad slot and dialogs without a
        // user are skipped.
        for (int i = 0; i < objects.size(); i++) {
            Object object = objects.get(i);
            if (object instanceof Dialog) {
                Dialog dialog = (Dialog) object;
                if (dialog.getOtherUser() != null) {
                    if (dialog.getOtherUser().isSelectedForDeletionByLongClick()) {
                        count = count + 1;
                    }
                }
            }
        }

        // The count fills the string resource's format argument, e.g. two marked rows give the
        // selected text with 2.
        Dialog_text_count.setText(ChatApplication.getInstance().getString(R.string.selected, count));
    }

    private MaxNativeAdView createNativeAdView() {
        // Maps each part of the ad layout to its view id; the loader fills these views when an ad
        // arrives.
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

        // Built with the activity, so this must only run while the fragment is attached.
        return new MaxNativeAdView(binder, getActivity());
    }

    private void initComponents(ViewGroup rootView) {
        Dialog_constraint_delete = rootView.findViewById(R.id.Dialog_constraint_delete);
        Dialog_button_delete = rootView.findViewById(R.id.Dialog_button_delete);
        Dialog_button_cancel = rootView.findViewById(R.id.Dialog_button_cancel);
        Dialog_text_count = rootView.findViewById(R.id.Dialog_text_count);
        Dialog_text_noMessage = rootView.findViewById(R.id.Dialog_text_noMessage);
        Dialog_progressBar_wait = rootView.findViewById(R.id.Dialog_progressBar_wait);
        Dialog_recycler_message = rootView.findViewById(R.id.Dialog_recycler_message);
        Dialog_frame_Ad = rootView.findViewById(R.id.Dialog_frame_Ad);
        Dialog_image_MREC = rootView.findViewById(R.id.Dialog_image_MREC);
        Dialog_text_MREC = rootView.findViewById(R.id.Dialog_text_MREC);

        // Each listed text view, buttons included, gets the typeface from ViewUtils; the copy is
        // only a temporary list for that call.
        List<TextView> list = Arrays.asList(Dialog_text_count, Dialog_text_noMessage, Dialog_button_cancel, Dialog_button_delete);
        ArrayList<TextView> textViews = new ArrayList<>(list);

        // update type face
        ViewUtils.updateTypeFace(textViews);

        //clean
        textViews.clear();
    }

    private void initHandler() {

        // init a weak reference Handler
        if (weakRefHandler == null) {
            // Reusing the existing handler keeps its identity, with only its target changed.
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /*
     * Init a click listener on all items on the RecyclerView
     */
    private void initItemClickListener() {

        // Shares objects and dialogAdapter with the rest of the fragment; clicks are mapped from
        // adapter positions to indexes in objects.
        customItemClickListener = new CustomItemClickListener() {
            @Override
            public void onDeleteItemClick(View view, int position) {
            }

            @Override
            public void onClick(View view, int position) {

                try {

                    // The position comes from the adapter and may be stale, so it is checked
                    // against the current size.
                    if ((objects != null) && !objects.isEmpty() && position < objects.size()) {
                        Object item = objects.get(position);
                        if (item instanceof Dialog) {
                            Dialog dialog = (Dialog) item;
                            if (dialog.getOtherUser() != null && !dialog.getOtherUser().isSelectedForDeletionByLongClick()) {

                                // remove all AdView, leave only Dialog object
                                ArrayList<Dialog> dialogs = new ArrayList<>();

                                // Counts the non-Dialog items before the tapped index, so the
                                // position can be moved from objects into the ad-free dialogs
                                // list. For example, with [D0, D1, D2, ad, D3] and a tap at 4, one
                                // item is before it, so the position becomes 3 and points at D3.
                                int nbNotDialog = 0;
                                for (int i = 0; i < objects.size(); i++) {
                                    Object object = objects.get(i);
                                    if (object instanceof Dialog) {
                                        dialog = (Dialog) object;
                                        if (dialog.getOtherUser() != null) {
                                            dialogs.add(dialog);
                                        }
                                    } else { // remove the number of inactive object (AdView, Ad teaser or 0 conversation)
                                        if (position > i) {
                                            nbNotDialog++;
                                        }
                                    }
                                }
                                // The tapped row is skipped when it is marked for deletion, since
                                // a tap then does nothing.
                                if (nbNotDialog > 0) {
                                    position = position - nbNotDialog;
                                }

                                if (!dialogs.isEmpty() && position < dialogs.size()) {
                                    if (getActivity() != null && isAdded()) {
                                        // The pager gets every listed conversation and starts at
                                        // the tapped one, so the user can swipe to the others.
                                        ChatPagerFrag chatPagerFrag = ChatPagerFrag.newInstance(dialogs, position, "CHAT");

                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        try {
                                            // This list is hidden instead of replaced, so it comes
                                            // back unchanged when the back stack is popped.
                                            fragmentManager.beginTransaction()
                                                    .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                                    .hide(DialogFragment.this)
                                                    .add(R.id.content_frame, chatPagerFrag)
                                                    .addToBackStack(null)
                                                    .commit();
                                        } catch (Exception e) {
                                            // If the first commit throws, this second transaction
                                            // adds the pager without hiding the list and uses
                                            // commitAllowingStateLoss, which does not throw once
                                            // state has been saved.
                                            fragmentManager.beginTransaction()
                                                    .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                                    .add(R.id.content_frame, chatPagerFrag)
                                                    .addToBackStack(null)
                                                    .commitAllowingStateLoss();
                                        }
                                        ((MenuActivity) getActivity()).incrCounterAction();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public boolean onItemLongClick(View view, int position) {

                // The first long click enters selection mode; later long clicks only mark more
                // rows.
                startLongClickAction();

                updateSelectedItem(position);

                return true;
            }
        };
    }

    private boolean isCurrentFragment() {

        if (getActivity() != null) {
            Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // Any DialogFragment in content_frame counts, not only this instance.
            return currentFragment instanceof DialogFragment && currentFragment.isAdded();
        }

        return false;
    }

    private void loadMessages() {

        // loadMessage from the manager
        ArrayList<Dialog> messages = manager.getDialogsInProgressOrderedByNewMessages();

        // Always a new list; onCreateView runs this after onDestroyView has set the adapter to
        // null, so loadView then builds a new adapter for this list.
        objects = new ArrayList<>();

        if (messages != null && !messages.isEmpty()) {
            for (Dialog message : messages) {
                // Rows hold clones, so marking a row for deletion does not change the manager's
                // Dialog objects.
                objects.add(message.clone());
            }
        }

        // update the view
        loadView();
    }

    /*
     * For all user chat, load Views with the Adapter
     */
    private void loadView() {

        // Add Ad
        if (objects != null && !objects.isEmpty()) {

            // add the native Inline Ad
            int nb = objects.size();
            // The ad goes before the dialog at the constant index, or at the end when the list is
            // that short. For example, with a constant of 3, five dialogs put it before the
            // fourth, and two dialogs append it at index 2. A list with fewer than the constant's
            // count is also appended at its end.
            int position = Math.min(nb, Constants.NATIVE_POSITION_NEWMESSAGES);
            // The Dialog check keeps a second ad from being added at that index when the slot
            // already holds the ad's own item.
            if (((nb > position) && objects.get(position) instanceof Dialog) || nb == position) {
                objects.add(position, nativeAdView);
            }

            // The image and teaser are only for the empty state, so they are hidden once
            // conversations exist.
            Dialog_image_MREC.setVisibility(View.GONE);
            Dialog_text_MREC.setVisibility(View.GONE);

            // pre-load profile picture
            PictureUtils.preLoadProfilePicture(pictureLoader, objects, 200, 288);

            // The adapter is created once per view; later calls only notify it, because it keeps
            // showing the same objects list.
            if (getActivity() != null && isAdded() && dialogAdapter == null) {
                dialogAdapter = new MessageAdapter(objects, getActivity(), manager, pictureLoader, customItemClickListener, 2);

                if (Dialog_recycler_message != null) {
                    Dialog_recycler_message.setAdapter(dialogAdapter);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(ChatApplication.getContext());

                    Dialog_recycler_message.setLayoutManager(layoutManager);
                    if (Dialog_recycler_message.getLayoutManager() != null) {
                        Dialog_recycler_message.getLayoutManager().scrollToPosition(0);
                    }
                }
            } else {
                // Reached only after the first load for this view, when the adapter already
                // exists.
                dialogAdapter.notifyDataSetChanged();
            }
        }
        // Add 'ad' image and 'free ad' in textView
        else {
            // Empty state: an image and teaser ad are tried first, and the activity's MREC view is
            // the fallback when that call returns false.
            if (AdvertisingUtils.isAdViewVisible()) {
                // we don't have no conversation, try to show ad view at the bottom of the screen
                if (!AdvertisingUtils.addImageAndTeaserAd(2, manager, "MESSAGES", Dialog_image_MREC, Dialog_text_MREC)) {
                    // try to show a native display ad
                    AdvertisingUtils.addMRECView(((MenuActivity) getActivity()).getMRECAd(), Dialog_frame_Ad);
                }

                // Update the adapter
                if (getActivity() != null && isAdded() && dialogAdapter == null) {
                    // Later loads only notify this adapter, so it takes the item click listener for
                    // the conversations that arrive.
                    dialogAdapter = new MessageAdapter(objects, getActivity(), manager, pictureLoader, customItemClickListener, 2);
                    if (Dialog_recycler_message != null) {
                        Dialog_recycler_message.setVisibility(View.VISIBLE);
                        Dialog_recycler_message.setAdapter(dialogAdapter);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(ChatApplication.getContext());
                        Dialog_recycler_message.setLayoutManager(layoutManager);
                    }
                } else {
                    dialogAdapter.notifyDataSetChanged();
                }
            }
        }

        // messages
        if (Dialog_recycler_message != null) {
            Dialog_recycler_message.setVisibility((objects != null && !objects.isEmpty()) ? View.VISIBLE : View.GONE);
        }
        // The empty text is shown whenever the list is empty, e.g. after deleting the last
        // conversation.
        Dialog_text_noMessage.setVisibility((objects != null && !objects.isEmpty()) ? View.GONE : View.VISIBLE);

        // currently only AdView is available
        if (objects != null && objects.size() == 1) {
            // A one-item list holding only the null ad slot, or a dialog without another user,
            // counts as empty.
            if (objects.get(0) == null || (objects.get(0) instanceof Dialog && ((Dialog) objects.get(0)).getOtherUser() == null)) {
                Dialog_text_noMessage.setVisibility(View.VISIBLE);
                Dialog_recycler_message.setVisibility(View.GONE);
            }
        }
    }

    private void onClickListener() {
        // Delete ends selection mode by deleting; cancel ends it by clearing the marks. Both do
        // nothing outside selection mode.
        Dialog_button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopLongClickAction(true);
            }
        });
        Dialog_button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopLongClickAction(false);
            }
        });
    }

    private void preLoadNative() {

        FragmentActivity activity = getActivity();
        if (activity != null) {

            // native ads only when allowed by the configuration and when ads are visible
            Configuration configuration = manager.getConfiguration();
            // A missing configuration counts as allowing native ads; ads must also be visible.
            boolean isNativeLoaded = (configuration == null || configuration.isAdNativeAllowed()) && AdvertisingUtils.isAdViewVisible();

            // The ad unit id is read from the activity's manifest meta-data; with no id, no loader
            // is created and the ad slot stays null.
            final String unitId = AndroidUtils.getMetaDataValue(activity, "alm_native_adUnitId");
            if (!TextUtils.isEmpty(unitId) && isNativeLoaded) {

                nativeAdLoader = new MaxNativeAdLoader(unitId, ChatApplication.getContext());
                nativeAdLoader.setExtraParameter("content_url", "https://play.google.com/store/apps/details?id=" + getContext().getPackageName());
                nativeAdLoader.setExtraParameter("content_url", "https://play.google.com/store/apps/details?id=" + ChatApplication.getContext().getPackageName());
                // The loader starts here, and its result arrives later in the listener. Until
                // then, loadView inserts a null slot.
                nativeAdLoader.setPlacement("Dialogs_0");
                nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
                    @Override
                    public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                        Timber.d("maxNativeAdListener onNativeAdLoaded - AppLovin Exchange DSP name: %s ", ad.getDspName());

                        // Clean up any pre-existing native ad to prevent memory leaks.
                        if (currentNativeAd != null) {
                            nativeAdLoader.destroy(currentNativeAd);
                        }

                        if (nativeAdView == null) {
                            return;
                        }

                        // The new ad view is only stored; it appears in the list on the next
                        // loadView, which reads this field.
                        currentNativeAd = ad;
                        DialogFragment.this.nativeAdView = nativeAdView;
                    }

                    @Override
                    public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                        Timber.e("MaxNativeAdListener: onNativeAdLoadFailed: '" + error.getCode() + ", " + error.getMessage() + ", " + error.getMediatedNetworkErrorCode() + ", " + error.getMediatedNetworkErrorMessage());
                    }

                    @Override
                    public void onNativeAdClicked(final MaxAd ad) {
                        // Optional click callback
                    }
                });
                // Starts the async request; the view from createNativeAdView is the template the
                // loader fills.
                nativeAdLoader.loadAd(createNativeAdView());
            }
        }
    }

    private void registerReceiver() {

        if (getActivity() != null && !isReceiverRegistered) {
            // A single receiver instance serves all three filters; the flag keeps it from being
            // registered twice.
            receiverMessage = new ReceiverMessage();
            // new message
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.NewMessageEvent"), Context.RECEIVER_NOT_EXPORTED);
            // update the connection status
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.UpdateBuddyEvent"), Context.RECEIVER_NOT_EXPORTED);
            // dialog deleted
            getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.DialogDeletedEvent"), Context.RECEIVER_NOT_EXPORTED);

            // Unregistering this receiver once removes all three filters together.
            isReceiverRegistered = true;
        }
    }

    private void reloadMessages() {

        // Unlike loadMessages, this keeps the same list instance, which the adapter is already
        // showing.
        ArrayList<Dialog> updateDialogs = manager.getDialogsInProgressOrderedByNewMessages();

        if (updateDialogs != null && !updateDialogs.isEmpty()) {

            if (objects == null) {
                objects = new ArrayList<>();
            }

            ArrayList<Dialog> dialogList = new ArrayList<>();
            for (Dialog dialogUpdated : updateDialogs) {

                for (Object object : objects) {
                    if (object instanceof Dialog) {
                        Dialog dialog = (Dialog) object;
                        if (dialog.getOtherUser() != null) {
                            // The User object already in the list is moved into the fresh dialog,
                            // so state on it, such as the long-click mark, survives the reload.
                            if (dialogUpdated.getOtherUser().equals(dialog.getOtherUser())) {
                                dialogUpdated.setOtherUser(dialog.getOtherUser());
                            }
                        }
                    }
                }

                dialogList.add((Dialog) dialogUpdated.clone());
            }

            // The ad slot is dropped here, and loadView puts it back at its index.
            objects.clear();
            objects.addAll(dialogList);
        } else {
            // When the manager has no conversations, the list is emptied and loadView shows the
            // empty state.
            if (objects != null && !objects.isEmpty()) {
                objects.clear();
            }
        }

        // update the view
        loadView();
    }

    /*
     * Set variable into 'long click mode'
     */
    private void startLongClickAction() {
        if (actionInProgress == Action.NO_ACTION) {
            // unregister receiver
            unregisterReceiver();
            // The delete bar stays visible until deletion or cancel ends this mode.
            actionInProgress = Action.LONG_CLICK;
            Dialog_constraint_delete.setVisibility(View.VISIBLE);
        }
    }

    private void startThread() {

        // A thread is created only when none is running, so calls from onCreateView and onResume
        // do not start two threads.
        if (usersStatusThread == null) {
            usersStatusThread = new UsersStatusThread();
            usersStatusThread.start();
        }
    }

    private void stopLongClickAction(Boolean isDeleted) {

        if (actionInProgress == Action.LONG_CLICK) {

            // delete selected buddies
            if (isDeleted) {

                // The progress bar stays on until updateView has received the last deletion
                // result.
                ViewUtils.activeProgressBar(Dialog_progressBar_wait, true);

                // Marked dialogs are collected before any deletion starts, because updateView
                // removes entries from objects as each result arrives.
                ArrayList<Dialog> buddyToDelete = new ArrayList<>();
                for (int i = 0; i < objects.size(); i++) {
                    Object object = objects.get(i);
                    if (object instanceof Dialog) {
                        Dialog dialog = (Dialog) object;
                        if (dialog.getOtherUser() != null) {
                            if (dialog.getOtherUser().isSelectedForDeletionByLongClick()) {
                                buddyToDelete.add(dialog);
                            }
                        }
                    }
                }

                // init the number of dialog to delete
                nbDialogToDelete = buddyToDelete.size();

                // Deleting all dialogs
                for (Dialog dialog : buddyToDelete) {
                    // The mode ends asynchronously: each call posts a result to the handler, and
                    // updateView counts them down. For example, three marked dialogs give 3, then
                    // 2, then 1, and the third result closes the mode.
                    if (dialog != null && dialog.getOtherUser() != null && weakRefHandler != null) {
                        manager.deleteDialog(dialog.getOtherUser(), weakRefHandler);
                    }
                }
                if (getActivity() != null) {
                    ((MenuActivity) getActivity()).incrCounterAction();
                }

            } else {

                // update objects to reset all other user
                for (int i = 0; i < objects.size(); i++) {
                    // Cancel clears the mark on every listed user, so no row stays selected.
                    Object object = objects.get(i);
                    if (object instanceof Dialog) {
                        Dialog dialog = (Dialog) object;
                        if (dialog.getOtherUser() != null) {
                            dialog.getOtherUser().setSelectedForDeletionByLongClick(false);
                        }
                    }
                }

                // update the adapter
                dialogAdapter.notifyDataSetChanged();

                // update the view
                Dialog_constraint_delete.setVisibility(View.GONE);

                // update the receiver
                unregisterReceiver();
                // The unregister first resets the registered flag, so registration always runs
                // again here.
                registerReceiver();

                // force update notification icon
                if (getActivity() != null) {
                    ((MenuActivity) getActivity()).forceUpdateNewMsgThread();
                }

                // update the action in progress
                actionInProgress = Action.NO_ACTION;

            }
        }
    }

    private void stopThread() {
        if (usersStatusThread != null) {

            // Thread shutdown
            usersStatusThread.shutdown();
            // Setting the field to null lets the next startThread create a new thread.
            usersStatusThread = null;
        }
    }

    private void unregisterReceiver() {

        // The flag is cleared only when the activity is present, so a call while detached leaves
        // it set.
        if (isReceiverRegistered && receiverMessage != null) {
            try {
                if (getActivity() != null) {
                    getActivity().unregisterReceiver(receiverMessage);
                    isReceiverRegistered = false;
                }
            } catch (IllegalArgumentException e) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is only logged.
                e.printStackTrace();
            }
        }
    }

    /*
     * Update the item selected by the long click
     */
    private void updateSelectedItem(int position) {

        // update the selected item
        if (position < objects.size()) {

            // update the view
            if (objects.get(position) != null) {

                // Non-Dialog rows, such as the ad slot, are not marked, but the count and adapter
                // are still refreshed.
                Object object = objects.get(position);
                if (object instanceof Dialog) {
                    Dialog dialog = (Dialog) object;
                    if (dialog.getOtherUser() != null) {
                        // A long click only marks a row; clearing marks happens only through
                        // cancel.
                        dialog.getOtherUser().setSelectedForDeletionByLongClick(true);
                    }
                }
            }
            // Needs the count view, so this runs only while the view exists.
            countNbUserToDelete();

            if (dialogAdapter != null) {
                dialogAdapter.notifyDataSetChanged();
            }
        }
    }

    /*
     * Remove the messages of the selected user
     */
    private void updateView(Message msg) {

        if (msg != null) {
            if (msg.what == Constants.NOTIFICATION_DIALOG_DELETED) {

                // The deleted Dialog may be the list's own clone or one from a broadcast; matching
                // is by other user, not by identity.
                Dialog dialog = (Dialog) msg.obj;

                // Remove the user object
                Iterator<Object> iterator = objects.iterator();
                // The iterator allows removal while walking the list; every row whose other user
                // matches is removed.
                while (iterator.hasNext()) {
                    Object object = iterator.next();
                    if (object instanceof Dialog) {
                        Dialog userDialog = (Dialog) object;
                        if (userDialog.getOtherUser() != null) {
                            // Other users are compared with equals, so a broadcast's Dialog
                            // matches the listed clone for the same user.
                            if (userDialog.getOtherUser().equals(dialog.getOtherUser())) {
                                iterator.remove();
                            }
                        }
                    }
                }
                // update the view
                dialogAdapter.notifyDataSetChanged();

                // close view if we delete the last user
                if (actionInProgress == Action.LONG_CLICK) {

                    // Results before the last one only decrease the counter; the mode stays
                    // active.
                    if (nbDialogToDelete > 1) {
                        nbDialogToDelete--;
                    } else {
                        // update the view
                        Dialog_constraint_delete.setVisibility(View.GONE);

                        // update the receiver
                        unregisterReceiver();
                        registerReceiver();

                        // Mode is reset only after the receiver is registered again, so later
                        // broadcasts are handled.
                        actionInProgress = Action.NO_ACTION;

                        // update the view
                        ViewUtils.activeProgressBar(Dialog_progressBar_wait, false);
                        nbDialogToDelete = 0;
                    }
                } else {

                    //unregister receiver
                    unregisterReceiver();

                    // update the receiver
                    registerReceiver();

                    // force update notification icon
                    if (getActivity() != null) {
                        ((MenuActivity) getActivity()).forceUpdateNewMsgThread();
                    }
                }
            }
        }
    }
}
