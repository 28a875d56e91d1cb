package com.m123.chat.android.library.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ChatMessagesAdapter;
import com.m123.chat.android.library.adapter.PicturePagerAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.AlbumContentSelectDialogFragment;
import com.m123.chat.android.library.fragment.dialog.RecordMessageDialogFragment;
import com.m123.chat.android.library.handler.SendMessageHandler;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *
 * Show generic or personalized messages between users
 *
 *
 * @see Fragment
 */
public class ChatFrag extends Fragment {

    /**
     * A single worker runs the background tasks one at a time, in the order they were submitted.
     * After onDestroy shuts it down, execute rejects new tasks, so nothing may submit work after
     * that point.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Unique tag for the dialog fragment
    private static final String RECORD_MESSAGE_DIALOG_TAG = "frag_tag_record_message_dialog";
    // Unique tag for the advantages fragment
    private static final String ADVANTAGES_FRAGMENT_TAG = "frag_tag_advantages";

    /**
     * Views
     */
    private Button buttonSend;
    private ImageView imageAlbum;
    private ImageButton imageButtonChat;
    private TextView textSeeprofile;
    private EditText editMessage;
    private Button buttonRecord;
    private ViewPager2 pager;
    private RelativeLayout relativeMessage;
    private LinearLayout linearSend;
    private LinearLayout linearDots;
    private LinearLayout linearShortProfile;
    private ImageView imageShortProfileBg;
    private ImageView imageViewBuddy;
    private ImageView imageViewSearch;
    private ImageView imageViewStatus;
    private TextView textLogin;
    private TextView textAgeCountry;
    private ScrollView scrollChat;
    private ScrollView scrollProfile;
    private ListView listChat;

    /**
     * The current selected dialog
     */
    private Dialog selectedDialog = new Dialog();

    /**
     * Mode to display : CHAT or PROFILE
     */
    private String displayMode = "CHAT";

    /**
     * Profile description mode: 0 for the profile, 1 for the chat
     */
    private int displayProfileMode = Constants.DISPLAY_CHAT_FULL_PROFILE_DESCRIPTION;

    /**
     * The business manager
     */
    private Manager manager;

    /**
     * PictureLoader with cache
     */
    private PictureLoader pictureLoader;

    /**
     * Handler receiving the messages addressed to this fragment
     */
    private WeakRefHandler weakRefHandler;

    /**
     * BroadcastReceiver for the chat events
     */
    private ReceiverMessage receiverMessage;

    /**
     * True if the broadcastReceiver is registered
     */
    private boolean isReceiverRegistered = false;

    /**
     * The dot images
     */
    private ArrayList<View> dotsView;

    /**
     * The current selected user (the other user of the selected dialog)
     */
    private User selectedUser;

    /**
     * The content to send
     */
    private Content contentToSend;

    /**
     * The current position in the adapter
     */
    private int currentDialogPosition;

    /**
     * The visible position
     */
    private int visibleDialogPosition;

    /**
     * List of URL pictures to display in the pager
     */
    private final ArrayList<String> externalUrlPictures = new ArrayList<>();

    /**
     * The chat adapter for the ListView
     */
    private ChatMessagesAdapter chatMessagesAdapter;

    /**
     * Progress bar
     */
    private ProgressBar progressBar;

    /**
     * Analytics Manager
     */
    private FirebaseAnalytics firebaseAnalytics;

    // True once the initial data has been loaded
    private boolean hasLoadedInitialData = false;

    /**
     * This handler is bound to the main looper, so handleMessage always runs on the UI thread. The
     * weak reference keeps queued messages from holding the fragment in memory.
     */
    public static class WeakRefHandler extends Handler {
        private WeakReference<ChatFrag> weakReference;

        /**
         * This drops the old target and points the handler at the given fragment. initHandler
         * calls it when the view is created again on an instance that already has a handler.
         */
        private void setTarget(ChatFrag target) {

            this.weakReference.clear();
            this.weakReference = new WeakReference<ChatFrag>(target);
        }

        @Override
        public void handleMessage(android.os.Message msg) {

            ChatFrag fragment = this.weakReference.get();
            if (fragment != null) {

                // Messages are dropped while the fragment is detached or has no view, because
                // updateView reads view state.
                if (fragment.isAdded() && fragment.getView() != null)
                    fragment.updateView(msg);
            }
        }

        private WeakRefHandler(ChatFrag chatFrag) {

            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<ChatFrag>(chatFrag);
        }

    }

    /**
     * Add the ProfileFragment to the detail frame
     *
     * @param user the other user
     */
    private void addFragmentProfile(User user) {
        ProfileFragment profileFragment = ProfileFragment.newInstance(user);
        if (isAdded()) {

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                    .replace(R.id.detail_frame, profileFragment);
            try {
                // commitNow is synchronous. displayMode relies on that, because loadUserDataDetail
                // looks up the ProfileFragment by id right after this returns. If state is already
                // saved, commitNow throws IllegalStateException, and the fallback commits without
                // keeping that state.
                fragmentTransaction.commitNow();
            } catch (IllegalStateException e) {
                fragmentTransaction.commitNowAllowingStateLoss();
            }
        }
    }

    /**
     * Updates the display mode and reports the screen view to Firebase.
     */
    private void changeView(String displayMode) {

        updateDisplayMode(displayMode, false);

        // The analytics process
        Activity activity = getActivity();
        if (activity instanceof MenuActivity) {

            MenuActivity menuActivity = (MenuActivity) activity;
            String contentName = displayMode.equalsIgnoreCase("CHAT") ? "Chat" : "Profile";
            FirebaseAnalytics analytics = menuActivity.getFirebaseAnalytics();

            if (analytics != null) {
                AnalyticsUtils.trackScreenView(analytics, contentName, "ChatPagerFragment");
            }
        }
    }

    /**
     * Removes focus from the message EditText view.
     */
    private void clearMessageFocus() {
        if (editMessage != null) {
            editMessage.clearFocus();
        }
    }

    /**
     * The method to display messages
     */
    private void displayMessages(List<Message> messages) {

        // Ensure the fragment is still valid
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded() || getView() == null || listChat == null) {
            return;
        }

        // The adapter is built once per view, from selectedDialog. The messages argument only
        // decides whether to scroll and where. Later calls just refresh the existing adapter.
        if (chatMessagesAdapter == null) {
            chatMessagesAdapter = new ChatMessagesAdapter(activity, selectedDialog, manager, pictureLoader);
            listChat.setAdapter(chatMessagesAdapter);
        } else {
            safeNotifyDataSetChanged();
        }

        // Scroll to last element with safer check
        if (!messages.isEmpty()) {
            // The scroll is posted so it runs after the list has taken the new data. For example,
            // 12 messages scroll to position 11.
            listChat.post(new Runnable() {
                @Override
                public void run() {
                    // The view may be destroyed before this runs, because onDestroyView nulls
                    // listChat.
                    if (listChat != null && messages != null && !messages.isEmpty()) {
                        listChat.smoothScrollToPosition(messages.size() - 1);
                    }
                }
            });
        }
    }

    /**
     * Manages the incoming list of image URLs, displays them in a ViewPager2 with dot indicators,
     * and updates the dots upon page selection.
     *
     * @param contentsList The list of image URL strings to be loaded.
     */
    private void displayPublicContents(List<String> contentsList) {
        if (!isAdded()) return;

        // Add URLs from response to existing list
        if (contentsList != null) {
            // New URLs are appended and never cleared here, so the list keeps the avatar inserted
            // by displayShortOrLongDescription.
            externalUrlPictures.addAll(contentsList);
        }

        // --- Display UI Dots if more than one picture is present ---
        if (externalUrlPictures.size() > 1 && linearDots != null) {
            linearDots.removeAllViews();
            linearDots.setVisibility(View.VISIBLE);
            dotsView = new ArrayList<>();

            // Dot size in pixels and margin scaled by the screen density
            int dotSizePx = 15;
            // The dot size is in raw pixels, but the margin scales with density. For example,
            // density 2.625 gives 13.125, which truncates to 13 px.
            int marginPx = (int) (MobileUtils.getScreenDensity() * 5.0f);

            for (int i = 0; i < externalUrlPictures.size(); i++) {
                View dot = new View(requireContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSizePx, dotSizePx);

                // The first dot has no left margin, so spacing only appears between dots.
                if (i > 0) {
                    params.setMargins(marginPx, 0, 0, 0);
                }
                dot.setLayoutParams(params);
                dot.setBackgroundResource(i == 0 ? R.drawable.pageindicator_picture_selected : R.drawable.pageindicator_picture_normal);

                linearDots.addView(dot);
                dotsView.add(dot);
            }
        } else {
            if (linearDots != null) {
                linearDots.setVisibility(View.GONE);
                if (dotsView != null) dotsView.clear();
            }
        }

        // --- Adapter Setup ---
        FragmentActivity activity = getActivity();
        if (activity != null && pager != null) {
            // Initialize the adapter with the updated data set
            PicturePagerAdapter adapter = new PicturePagerAdapter(externalUrlPictures, activity);

            pager.setAdapter(adapter);

            // --- Page Change Callback ---
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // This covers positions with no matching dot, such as the single-picture case
                    // where the dots were cleared.
                    if (dotsView == null || dotsView.isEmpty() || position >= dotsView.size()) return;

                    for (int i = 0; i < dotsView.size(); i++) {
                        View dot = dotsView.get(i);
                        if (dot != null) {
                            dot.setBackgroundResource(i == position ? R.drawable.pageindicator_picture_selected : R.drawable.pageindicator_picture_normal);
                        }
                    }
                }
            });

            // Reset current visible page index back to 0
            pager.setCurrentItem(0, false);
        }
    }

    /**
     * Configures and displays user profile information (avatar/pictures, pseudo, location, age)
     * and switches to the profile mode when the chat is not possible.
     */
    private void displayShortOrLongDescription() {

        if (selectedUser != null && getActivity() != null) {

            final User localSelectedUser = selectedUser;

            // The profile picture or avatar is the first picture of the pager
            ArrayList<String> displayPictures = externalUrlPictures;
            // With no content, the pager gets the value from
            // UserUtils.getAvatarDrawableResIdToString instead of an external URL.
            String avatarUrl = (localSelectedUser.getContent() != null)
                    ? localSelectedUser.getContent().getExternalUrl()
                    : UserUtils.getAvatarDrawableResIdToString(localSelectedUser);
            displayPictures.add(0, avatarUrl);

            if (pager != null) {
                PicturePagerAdapter adapter = new PicturePagerAdapter(displayPictures, getActivity());

                pager.setAdapter(adapter);

                // Set ViewPager2 to page index 0
                pager.setCurrentItem(0);
            }

            // A missing configuration counts as offline not allowed.
            boolean isOfflineAllowed = manager.getConfiguration() != null && manager.getConfiguration().isOfflineAllowed();
            // A null connected flag counts as disconnected.
            boolean isConnected = Boolean.TRUE.equals(localSelectedUser.getConnected());
            boolean isCurrentUser = false;
            boolean isBlocked = false;

            // The selected user is the current user
            if (manager.getUser() != null && manager.getUser().compareTo(localSelectedUser) == 0) {
                isCurrentUser = true;
            }

            // The selected user is blocked
            if (manager.isBlocked(localSelectedUser.getPersistentId())) {
                isBlocked = true;
            }

            // If offline is not allowed and the selected user is disconnected, switch to the profile view
            if (!isOfflineAllowed && !isConnected) {
                updateDisplayMode("PROFILE", false);
            }

            // Viewing yourself or a blocked user forces the profile, hides the chat button and
            // reloads the parent menu.
            if (isCurrentUser || isBlocked) {
                changeViewsAfterBlocking();
            } else if (manager.getConfiguration() == null || !(isOfflineAllowed || isConnected)) {
                // Force the profile display mode and hide the chat button
                updateDisplayMode("PROFILE", true);
                if (imageButtonChat != null) {
                    imageButtonChat.setVisibility(View.GONE);
                }
            }

            if (isAdded() && linearShortProfile != null) {

                Content userContent = localSelectedUser.getContent();
                if (userContent != null) {
                    UserUtils.updateProfilePictureImageView(localSelectedUser, Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP, pictureLoader, imageShortProfileBg);
                } else {
                    UserUtils.updateProfileWithAvatarImageView(localSelectedUser, imageShortProfileBg);
                }

                // Set the background color
                int backgroundColor = ContextCompat.getColor(requireContext(), R.color.background);
                linearShortProfile.setBackgroundColor(backgroundColor);

                // Reset the margins
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearShortProfile.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                linearShortProfile.setLayoutParams(layoutParams);
            }

            UserUtils.updateStatusImageView(localSelectedUser, imageViewStatus);
            UserUtils.updatePseudoTextView(localSelectedUser, textLogin);
            UserUtils.updateLocationAndAgeTextView(manager, localSelectedUser, textAgeCountry);

            // imageViewBuddy is used without a null check, so this method may only run while the
            // view exists.
            imageViewBuddy.setVisibility(manager.isBuddy(localSelectedUser.getPersistentId()) ? View.VISIBLE : View.GONE);

            if (!manager.isAppOnlyForMan()) {
                UserUtils.updateDatingGenderImageView(localSelectedUser, imageViewSearch);
            }
        }
    }

    /**
     * Fetches the detailed data for the currently selected user in a background thread,
     * prepares public contents and messages, and updates the UI on the main thread.
     */
    private void getSelectedUserData() {

        Activity activity = getActivity();
        if (!(isAdded() && activity != null)) return;

        // Show the progress bar immediately
        ViewUtils.activeProgressBar(progressBar, true);

        // Load the user data in the background
        executor.execute(() -> {
            // Success needs a non-null result. An exception is logged and counts as failure.
            boolean success = false;
            try {
                if (manager.getUserData(selectedUser) != null) {
                    success = true;
                }
            } catch (Exception e) {
                Log.e("getSelectedUserData", "Error on call getUserData()", e);
            }

            // Prepare the data off the UI thread
            final List<String> finalDataset = preparePublicContents(selectedUser);
            final List<Message> dialogsDataset = prepareMessages(selectedDialog);
            final boolean finalSuccess = success;

            // Back on the UI thread
            if (isAdded() && !activity.isFinishing()) {
                activity.runOnUiThread(() -> {
                    if (!finalSuccess) {
                        // A failed load marks the user disconnected locally before the views are
                        // refreshed.
                        selectedUser.setConnected(Boolean.FALSE);
                    }
                    try {
                        displayPublicContents(finalDataset);
                        displayMessages(dialogsDataset);

                        // Update the view mode (chat or profile)
                        displayMode(displayMode);
                    } catch (Exception e) {
                        Log.e("getSelectedUserData", "Error on loading data", e);
                    } finally {
                        ViewUtils.activeProgressBar(progressBar, false);
                    }
                });
            }
        });
    }

    /**
     * Returns the enclosing MenuActivity instance if available, null otherwise.
     */
    private MenuActivity getMenuActivitySafe() {
        Activity activity = getActivity();
        if (activity instanceof MenuActivity) {
            return (MenuActivity) activity;
        }
        return null;
    }

    /**
     * Opens the record message dialog for subscribed users,
     * and the advantages screen for the others.
     */
    private void goToRecordMessage() {

        final FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) return;

        if (editMessage != null && editMessage.getWindowToken() != null) {
            KeyboardUtils.close(editMessage);
        }

        // Either subscription is enough to record. Without both, the advantages screen opens
        // instead.
        boolean hasPayAsYouGo = manager.isSubscribed(getString(R.string.PP_SUBSCRIPTION_ID));
        boolean hasVipVoice = manager.isSubscribed(getString(R.string.VOICE_SUBSCRIPTION_ID));

        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();

        if (!hasPayAsYouGo && !hasVipVoice) {
            // Check if advantages fragment is already visible to avoid redundant pushes
            Fragment existingAdvantages = supportFragmentManager.findFragmentByTag(ADVANTAGES_FRAGMENT_TAG);
            if (existingAdvantages == null || !existingAdvantages.isVisible()) {

                AdvantagesFragment advantagesFragment = AdvantagesFragment.newInstance(getString(R.string.VOICE_SUBSCRIPTION_ID));

                FragmentTransaction transaction = supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                                R.anim.pull_in_right, R.anim.push_out_left,
                                R.anim.pull_in_left, R.anim.push_out_right)
                        .replace(R.id.content_frame, advantagesFragment)
                        .addToBackStack(null);

                try {
                    // commit is asynchronous and throws IllegalStateException after the state is
                    // saved. In that case the transaction is committed without keeping that state.
                    transaction.commit();
                } catch (IllegalStateException e) {
                    transaction.commitAllowingStateLoss();
                }
            }
        } else {
            // Check if the record dialog is already attached
            Fragment existingRecordDialog = supportFragmentManager.findFragmentByTag(RECORD_MESSAGE_DIALOG_TAG);
            // The tag keeps at most one record dialog attached at a time.
            if (existingRecordDialog == null) {

                if (selectedUser != null) {
                    RecordMessageDialogFragment recordMessageDialogFragment = RecordMessageDialogFragment.newInstance(selectedUser);

                    FragmentTransaction transaction = supportFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                    R.anim.pull_in_right, R.anim.push_out_left,
                                    R.anim.pull_in_left, R.anim.push_out_right)
                            .add(R.id.content_frame, recordMessageDialogFragment, RECORD_MESSAGE_DIALOG_TAG)
                            .addToBackStack(null);

                    try {
                        transaction.commit();

                        // Increment the activity action counter
                        if (activity instanceof MenuActivity) {
                            ((MenuActivity) activity).incrCounterAction();
                        }
                    } catch (IllegalStateException e) {
                        transaction.commitAllowingStateLoss();
                    }
                }
            }
        }
    }

    /**
     * Finalizes the process after a media attachment (audio or image) has been successfully uploaded.
     * Updates the message draft text for voice messages and triggers the message sending.
     *
     * @param context The current context where the view is processed.
     * @param isVoice Boolean flag indicating whether the uploaded attachment was a voice recording.
     */
    private void handleContentUploaded(Context context, boolean isVoice) {
        // Abort if the view hierarchy was detached
        if (!isAdded() || getView() == null) return;

        // Retrieve the newly uploaded content list from the Manager
        List<Content> contentsUploaded = manager.getContentsUploaded();
        // Nothing is sent when nothing was uploaded.
        if (contentsUploaded == null || contentsUploaded.isEmpty()) return;

        // Only the first uploaded content is sent. The rest is discarded when the list is cleared
        // below.
        Content selectedContent = contentsUploaded.get(0);

        // Clear the uploaded contents so they are not sent twice
        manager.setContentsUploaded(null);
        contentToSend = selectedContent;

        if (isVoice) {
            // This is the local 24-hour time. For example, "14:05" is appended after the voice
            // message label.
            String timeString = new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(Calendar.getInstance().getTime());

            String voiceText;
            try {
                voiceText = context.getString(R.string.voiceMessage) + " " + timeString;
            } catch (Resources.NotFoundException e) {
                voiceText = "Voice Message " + timeString;
            }

            if (editMessage != null) {
                editMessage.setText(voiceText);
            }

            // Track the voice message event
            try {
                // An analytics failure must not stop the message from being sent.
                AnalyticsUtils.trackVoiceMessageSentEvent(firebaseAnalytics);
            } catch (Exception ignored) {
            }
        }

        // The null view means the keyboard is not hidden for media sends.
        sendMessage(null);
    }

    /**
     * Method to init all components
     */
    private void initComponents(ViewGroup view) {

        // Get all views
        linearDots = view.findViewById(R.id.Chat_linear_dots);
        pager = view.findViewById(R.id.Chat_pager);
        buttonSend = view.findViewById(R.id.Chat_button_send);
        imageButtonChat = view.findViewById(R.id.Chat_imagebutton_chat);
        linearShortProfile = view.findViewById(R.id.Chat_linear_short_profile);
        textSeeprofile = view.findViewById(R.id.Chat_text_seeprofile);
        editMessage = view.findViewById(R.id.Chat_edit_message);
        imageAlbum = view.findViewById(R.id.Chat_image_album);
        buttonRecord = view.findViewById(R.id.Chat_button_record);
        relativeMessage = view.findViewById(R.id.Chat_relative_message);
        linearSend = view.findViewById(R.id.Chat_linear_send);
        scrollChat = view.findViewById(R.id.Chat_scroll_chat);
        scrollProfile = view.findViewById(R.id.Chat_scroll_profile);
        progressBar = view.findViewById(R.id.Chat_progressBar);
        listChat = view.findViewById(R.id.Chat_list_chat);
        imageShortProfileBg = view.findViewById(R.id.Chat_image_short_profile_bg);
        imageViewBuddy = view.findViewById(R.id.imageViewBuddy);
        imageViewSearch = view.findViewById(R.id.imageViewSearch);
        imageViewStatus = view.findViewById(R.id.imageViewStatus);
        textLogin = view.findViewById(R.id.textViewLogin);
        textAgeCountry = view.findViewById(R.id.textViewAgeCountry);

        // ChatList for messages
        if (listChat != null) {

            // ChatList : remove all separator
            listChat.setDividerHeight(0);
            listChat.setDivider(null);

            // ChatList : show the last message
            listChat.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

            listChat.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Not used
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Check the current dialog
                    Dialog startSelectedDialog = selectedDialog;
                    // Check the current chat adapter
                    ChatMessagesAdapter startChatMessagesAdapter = chatMessagesAdapter;

                    // Eliminate bad case
                    if (startSelectedDialog == null || startSelectedDialog.getMessages() == null || startChatMessagesAdapter == null) {
                        return;
                    }

                    // Loop through all visible items
                    for (int i = 0; i < visibleItemCount; i++) {

                        int position = firstVisibleItem + i;

                        // Ensure position is within bounds
                        if (position >= 0 && position < startChatMessagesAdapter.getCount()) {

                            // Get the object by position
                            Message message = (Message) startChatMessagesAdapter.getItem(position);

                            // Messages without an id or already read are skipped.
                            if (message == null || message.getId() == null || message.getIsRead()) {
                                continue;
                            }

                            String startBuddyID;
                            if (startSelectedDialog.getOtherUser() != null) {
                                startBuddyID = startSelectedDialog.getOtherUser().getPersistentId();
                            } else {
                                startBuddyID = null;
                            }

                            // Only messages sent by the other user of this dialog are marked read.
                            if (startBuddyID != null && startBuddyID.equals(message.getSenderPersistentIdentification())) {
                                // The message comes from the other user and the dialog is visible: mark the message as read
                                if (currentDialogPosition == visibleDialogPosition) {
                                    // onScroll runs on the UI thread, where runOnUiThread runs its
                                    // action at once. The local read flag is therefore set before
                                    // the next scroll callback, so the same message is not marked
                                    // again.
                                    markMessageAsReadAndUpdateUI(message.getId());
                                }
                            }
                        }
                    }
                }
            });
        }

        // Remove progress bar
        ViewUtils.activeProgressBar(progressBar, false);

        // Action bar
        buttonRecord.setVisibility(View.VISIBLE);
        buttonSend.setVisibility(View.GONE);
        textSeeprofile.setText(HtmlCompat.fromHtml(getString(R.string.seeProfile), HtmlCompat.FROM_HTML_MODE_LEGACY));
        ViewUtils.updateTypeFace(Arrays.asList(editMessage, textSeeprofile));

        // Disable text selection
        editMessage.setTextIsSelectable(false);
        editMessage.setLongClickable(false);

        if (editMessage != null) {

            // Prevent copy/cut/paste
            editMessage.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Hide the native toolbar
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false; // Return false to prevent the menu from showing
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });

            editMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Button send or record
                    buttonRecord.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                    buttonSend.setVisibility(hasFocus ? View.VISIBLE : View.GONE);

                    // Switch to the chat description mode
                    if (hasFocus) {
                        // isFragmentChange false keeps the parent's description mode unchanged
                        // here.
                        displayProfileDescriptionMode(Constants.DISPLAY_CHAT_SHORT_PROFILE_DESCRIPTION, false);
                    }
                }
            });

        }

    }

    /**
     * Method to init the handler
     */
    private void initHandler() {

        // Init the weak ref handler
        if (weakRefHandler == null) {
            // The first view creation makes the handler. After onDestroy the field is null, so a
            // new instance makes a new one.
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this); // Reassociate to current fragment
        }
    }

    /**
     * Retrieves the profile fragment of the detail frame and delegates the data loading to it.
     *
     * @param user The user to load.
     */
    private void loadUserDataDetail(User user) {

        // Exit early if lifecycle is detached or user reference is empty
        if (!isAdded() || user == null) return;

        // This finds the fragment committed by addFragmentProfile. Any other fragment type is
        // ignored.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.detail_frame);

        if (fragment instanceof ProfileFragment) {
            ((ProfileFragment) fragment).loadUserData(user);
        }
    }

    /**
     * Marks a message as read, updates the local message and refreshes the adapter.
     */
    private void markMessageAsReadAndUpdateUI(final Long messageId) {

        if (messageId == null || selectedDialog == null || selectedDialog.getMessages() == null || getActivity() == null
                || !isAdded()) {
            return;
        }

        // Call the business logic layer
        manager.markMessageAsRead(messageId);

        getActivity().runOnUiThread(() -> {
            for (Message message : selectedDialog.getMessages()) {
                // Only the first unread message with this id is flipped. The list refresh is
                // posted.
                if (messageId.equals(message.getId()) && !message.getIsRead()) {
                    message.setIsRead(Boolean.TRUE);

                    if (chatMessagesAdapter != null) {
                        safeNotifyDataSetChanged();
                    }
                    break;
                }
            }

            // Update the new messages indicators
            if (getActivity() instanceof MenuActivity) {
                ((MenuActivity) getActivity()).forceUpdateNewMsgThread();
            }
        });
    }

    /**
     * Factory method to create the fragment with its arguments.
     *
     * @param dialog                      The Dialog object containing conversation details.
     * @param dialogPosition              The page index of this instance.
     * @param visibleDialogPosition       The current visible position in the UI.
     * @param modeDisplay                 The display mode (CHAT or PROFILE).
     * @param modeProfileDescriptionDisplay The profile description mode.
     * @return A fully initialized ChatFrag instance.
     */
    public static ChatFrag newInstance(
            Dialog dialog,
            int dialogPosition,
            int visibleDialogPosition,
            String modeDisplay,
            int modeProfileDescriptionDisplay) {

        ChatFrag fragment = new ChatFrag();
        Bundle args = new Bundle();

        // These keys must match the ones read in onCreate.
        args.putParcelable("DIALOG", dialog);
        args.putInt("DIALOG_POSITION", dialogPosition);
        args.putInt("DIALOG_POSITION_VISIBLE", visibleDialogPosition);
        args.putString("MODE_DISPLAY", modeDisplay);
        args.putInt("MODE_PROFILE_DESCRIPTION_DISPLAY", modeProfileDescriptionDisplay);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Method to listen clicks
     */
    private void onClickListener() {

        // The activity is captured once and used by the listeners later.
        final FragmentActivity transientActivity = getActivity();

        if (transientActivity == null) return;

        // If the host is not a MenuActivity, this is null, and the send and record buttons do
        // nothing.
        final MenuActivity menuActivity = getMenuActivitySafe();

        // OnClickListener to send the message
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (menuActivity == null) return;

                // Trial profile (no authorized actions)
                if (UserUtils.isNonActivated(menuActivity.profileState)) {
                    menuActivity.nonActivatedAccountAlert();
                    return;
                }

                // Sending and counting the action only happen when connected. Focus is cleared
                // either way.
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    sendMessage(view);
                    menuActivity.incrCounterAction();
                }

                clearMessageFocus();
            }
        });

        // OnClickListener for insert album content in the message
        imageAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Guest users can't use this feature
                if (!(manager.isVIPUser())) {
                    Dialogs.guestFeatureInformationDialog(transientActivity, CreateAccountActivity.class);
                    return;
                }

                // Trial profile (no authorized actions)
                MenuActivity currentMenuActivity = getMenuActivitySafe();
                if (currentMenuActivity != null && UserUtils.isNonActivated(currentMenuActivity.profileState)) {
                    currentMenuActivity.nonActivatedAccountAlert();
                    return;
                }

                try {
                    AlbumContentSelectDialogFragment albumContentSelectDialogFragment = AlbumContentSelectDialogFragment.newInstance();
                    albumContentSelectDialogFragment.show(transientActivity.getSupportFragmentManager(), "fragment_albumContentSelect");
                } catch (Exception ignored) {
                }

                clearMessageFocus();
            }
        });

        // OnClickListener to show the chat
        imageButtonChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The one-argument overload also tells the parent about the new description mode.
                displayProfileDescriptionMode(Constants.DISPLAY_CHAT_SHORT_PROFILE_DESCRIPTION);
                changeView("CHAT");
                editMessage.clearFocus();
            }
        });

        // OnClickListener to see the profile
        textSeeprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayProfileDescriptionMode(Constants.DISPLAY_CHAT_FULL_PROFILE_DESCRIPTION);
                changeView("PROFILE");
                clearMessageFocus();
                KeyboardUtils.close(editMessage);
            }
        });

        // OnClickListener for insert voice content in the message
        buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuActivity == null) return;

                // Trial profile (no authorized actions)
                if (UserUtils.isNonActivated(menuActivity.profileState)) {
                    menuActivity.nonActivatedAccountAlert();
                    return;
                }

                goToRecordMessage();

                clearMessageFocus();
            }
        });
    }

    /**
     * Copies the messages of the dialog into a new list.
     *
     * @param dialog The dialog containing the messages.
     * @return A new list with the messages of the dialog, empty if there are none.
     */
    private List<Message> prepareMessages(Dialog dialog) {

        ArrayList<Message> chatThreadMessages = new ArrayList<>();

        if (dialog != null && dialog.getMessages() != null) {
            chatThreadMessages.addAll(dialog.getMessages());
        }

        return chatThreadMessages;
    }

    /**
     * Collects the external URLs of the user's album contents.
     *
     * @param user The user holding the album contents.
     * @return The list of external URLs.
     */
    private List<String> preparePublicContents(User user) {

        ArrayList<String> externalUrls = new ArrayList<>();

        if (user != null) {
            ArrayList<Content> publicContents = user.getContentsAlbums(Constants.ALBUM_TYPE_PUBLIC, Constants.CONTENT_TYPE_PICTURE);

            if (publicContents != null && !publicContents.isEmpty()) {
                for (Content rawContent : publicContents) {
                    // Contents without an external URL are left out of the pager.
                    if (rawContent != null && rawContent.getExternalUrl() != null) {
                        externalUrls.add(rawContent.getExternalUrl());
                    }
                }
            }
        }

        return externalUrls;
    }

    /**
     * Initializes and registers a BroadcastReceiver for chat events (e.g., UI updates, file uploads).
     */
    private void registerReceiver() {

        // Fail fast if already registered or if the fragment is detached
        if (isReceiverRegistered || (!isAdded() && getActivity() == null)) {
            return;
        }

        if (receiverMessage == null) {
            receiverMessage = new ReceiverMessage();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.m123.chat.android.library.UpdateChatMessageAdapterEvent");
        intentFilter.addAction("com.m123.chat.android.library.AlbumContentSelectedEvent");
        intentFilter.addAction("com.m123.chat.android.library.SoundUploadedEvent");

        try {
            Context appContext = getActivity().getApplicationContext();
            // The receiver is registered on the application context, so it must be unregistered
            // there too. Broadcasts from other apps are not delivered to it.
            appContext.registerReceiver(
                    receiverMessage,
                    intentFilter,
                    Context.RECEIVER_NOT_EXPORTED
            );

            // The flag is set only after registration succeeds, so unregisterReceiver never acts
            // on a failed registration.
            isReceiverRegistered = true;

        } catch (Exception e) {

            isReceiverRegistered = false;
        }
    }

    /**
     * Refreshes the message list content
     */
    private void safeNotifyDataSetChanged() {

        final ListView currentChatList = listChat;
        final ChatMessagesAdapter currentAdapter = chatMessagesAdapter;

        if (currentChatList != null && currentAdapter != null) {

            // Register the operation in the view queue
            currentChatList.post(() -> {
                if (isAdded() && getView() != null) {
                    currentAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Sorts the messages by date, refreshes the message list and scrolls to the last message.
     */
    private void safeNotifyDataSetChangedAndScrollToBottom() {

        final ListView currentChatList = listChat;
        final ChatMessagesAdapter currentAdapter = chatMessagesAdapter;
        final Dialog currentDialog = selectedDialog;

        if (currentChatList == null || currentAdapter == null || currentDialog == null) {
            return;
        }

        // Register the adapter operation within the view queue
        currentChatList.post(() -> {

            // Check if the fragment is still attached
            if (!isAdded() || getView() == null) {
                return;
            }

            // The messages are sorted before the refresh, so list order follows message dates. The
            // scroll then targets size minus 1.
            currentDialog.orderbyMessageDate();

            currentAdapter.notifyDataSetChanged();

            List<Message> msgDataset = currentDialog.getMessages();

            // Scroll to the last message
            if (msgDataset != null && !msgDataset.isEmpty()) {
                currentChatList.smoothScrollToPosition(msgDataset.size() - 1);
            }
        });
    }

    /**
     * Handles sending a user message (text or media).
     * Clears the draft field, hides the keyboard and resets the action buttons.
     *
     * @param view The view used to dismiss the virtual keyboard.
     */
    private void sendMessage(View view) {

        if (editMessage == null || weakRefHandler == null) {
            return;
        }

        // Take the pending content and reset it
        Content outboundContent = contentToSend;
        contentToSend = null;

        // Whitespace-only text counts as empty.
        String rawText = editMessage.getText().toString().trim();

        // Nothing to send
        if (TextUtils.isEmpty(rawText) && outboundContent == null) {
            return;
        }

        // Each send gets its own SendMessageHandler, which is given the fragment's weakRefHandler.
        SendMessageHandler sendMessageHandler = new SendMessageHandler(manager, ChatFrag.this, chatMessagesAdapter, weakRefHandler);

        manager.sendMessage(sendMessageHandler, rawText, outboundContent);

        editMessage.setText("");

        // Hide the keyboard
        Context transientActivity = getActivity();
        if (transientActivity != null && view != null) {
            InputMethodManager imm = (InputMethodManager) transientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // A null view, as from handleContentUploaded, leaves the keyboard open.
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }
        }

        // The editMessage check above also covers these buttons, because onDestroyView nulls all
        // views together.
        buttonRecord.setVisibility(View.VISIBLE);
        buttonSend.setVisibility(View.GONE);
    }

    /**
     * Unregisters the broadcast receiver and resets the registration state.
     */
    private void unregisterReceiver() {

        if (!isReceiverRegistered || receiverMessage == null) {
            return;
        }

        Context appContext = null;
        if (getActivity() != null) {
            appContext = getActivity().getApplicationContext();
        }

        // With no activity, the receiver and the flag are kept as they are.
        if (appContext != null) {
            try {
                appContext.unregisterReceiver(receiverMessage);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                // This runs even if the receiver was not registered. The next registerReceiver
                // then builds a new receiver.
                receiverMessage = null;
                isReceiverRegistered = false;
            }
        }
    }

    /**
     * Updates display mode for the current fragment and its parent
     */
    private void updateDisplayMode(String mode, boolean forceMode) {

        // Only update if the mode has changed
        if (displayMode.equalsIgnoreCase(mode)) {
            return;
        }

        // If not forced, update mode only if progressBar not visible
        if (!forceMode && (progressBar == null || progressBar.getVisibility() == View.VISIBLE)) {
            return;
        }

        // Update current fragment display mode
        displayMode(mode);

        // Update display mode in the parent
        Fragment parent = getParentFragment();
        // The parent pager keeps its own copy of the mode.
        if (parent instanceof ChatPagerFrag) {
            ((ChatPagerFrag) parent).setDisplayMode(mode);
        }

    }

    /**
     * The weak handler callback
     *
     * @param msg The message
     */
    private void updateView(android.os.Message msg) {

        if (msg == null) return;

        // Only this what value is handled. Other messages are ignored.
        if (msg.what == Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED) {

            if (isAdded() && getView() != null) {
                Activity activity = getActivity();
                if (activity instanceof MenuActivity) {
                    ((MenuActivity) activity).GOPSDialog();
                }
            }
        }
    }

    /**
     * Add or remove a buddy : select action according to current state
     */
    public void addOrRemoveBuddy() {

        final Activity activityCtx = getActivity();

        if (activityCtx != null && isAdded()) {
            // Guest users can't use this feature
            if (!(manager.isVIPUser())) {
                Dialogs.guestFeatureInformationDialog(activityCtx, CreateAccountActivity.class);
                return;
            }

            // Prevent duplicated transactions
            if (progressBar.getVisibility() != View.INVISIBLE) {
                return;
            }

            if (!ConnectivityUtils.isConnectedAndAvailable()) {
                return;
            }

            final User localSelectedUser = selectedUser;

            // The action only runs when the manager reports the selected user as VIP.
            if (localSelectedUser != null && manager.isVIPUser(localSelectedUser)) {

                ViewUtils.activeProgressBar(progressBar, true);

                executor.execute(() -> {
                    // An array lets the lambdas write the result. It stays -1 if the call throws
                    // before a branch completes.
                    final int[] resultType = {-1}; // 1: added, 2: deleted

                    try {
                        String buddyId = localSelectedUser.getPersistentId();

                        // Lock the buddy/block actions on the parent
                        Fragment parentFrag = getParentFragment();
                        if (parentFrag instanceof ChatPagerFrag) {
                            // The parent's lock is set on the UI thread, while the contact call
                            // runs on the worker.
                            activityCtx.runOnUiThread(() -> {
                                ((ChatPagerFrag) parentFrag).setBuddyBlockedActionInProgress(true);
                            });
                        }

                        if (manager.isBuddy(buddyId)) {
                            manager.removeContact(Constants.TYPE_CONTACT_BUDDY, localSelectedUser);
                            resultType[0] = Constants.BUDDY_ACTION_REMOVE;
                        } else {
                            manager.addContact(Constants.TYPE_CONTACT_BUDDY, localSelectedUser);
                            resultType[0] = Constants.BUDDY_ACTION_ADD;
                        }
                        // Send the buddy update event
                        Intent buddyEvent = new Intent("com.m123.chat.android.library.UpdateBuddyEvent");
                        buddyEvent.putExtra("BUDDY_ACTION", resultType[0]);
                        buddyEvent.putExtra("USER_PERSISTENT_ID", buddyId);

                        // The event is sent through the application context to receivers outside
                        // this fragment.
                        activityCtx.getApplicationContext().sendBroadcast(buddyEvent);
                    } catch (Exception ignored) {
                    }

                    // Update the UI with the result
                    activityCtx.runOnUiThread(() -> {

                        // The parent is unlocked only if this fragment is still attached.
                        // Otherwise only the progress bar is reset.
                        if (isAdded() && getView() != null) {

                            // Unlock the buddy operation on the parent pager
                            Fragment parentFrag = getParentFragment();
                            if (parentFrag instanceof ChatPagerFrag) {
                                ChatPagerFrag pagerFrag = (ChatPagerFrag) parentFrag;
                                pagerFrag.setBuddyBlockedActionInProgress(false);

                                pagerFrag.reloadMenuOptions();
                            }

                            ViewUtils.activeProgressBar(progressBar, false);

                            // Any value but 1 selects the removal text.
                            String notification = getString(resultType[0] == Constants.BUDDY_ACTION_ADD ? R.string.profileBuddyAdd : R.string.profileBuddyRemove);
                            ViewUtils.customPositiveAlert(activityCtx, notification);

                            Fragment childrenFragment = getChildFragmentManager().findFragmentById(R.id.detail_frame);
                            if (childrenFragment instanceof ProfileFragment) {
                                ((ProfileFragment) childrenFragment).forceUpdateImageBuddy();
                            }
                        } else {
                            ViewUtils.activeProgressBar(progressBar, false);
                        }
                    });
                });
            }
        }
    }

    /**
     * Hide relevant views for a blocked user
     */
    public void changeViewsAfterBlocking() {

        // Show the profile in force mode
        updateDisplayMode("PROFILE", true);

        // Hide the chat button
        imageButtonChat.setVisibility(View.GONE);

        // Force reload menu options of the parent
        Fragment parentFrag = getParentFragment();
        if (parentFrag instanceof ChatPagerFrag) {
            ((ChatPagerFrag) parentFrag).reloadMenuOptions();
        }
    }

    /**
     * Display the chat or profile according to the mode
     *
     * @param mode :  The mode to display : CHAT or PROFILE
     */
    public void displayMode(String mode) {

        if (!isAdded()) return;

        Activity activity = getActivity();
        if (activity == null) return;

        final User targetUser = selectedUser;

        // The ProfileFragment is replaced synchronously on every call, before its data is loaded
        // below.
        addFragmentProfile(targetUser);

        // The mode is stored before any visibility changes, so it is current even if a later step
        // throws.
        this.displayMode = mode;

        // Manage the banner ad according to the mode
        if (activity instanceof MenuActivity) {
            ((MenuActivity) activity).manageBannerAdVisibility(mode);
        }

        if (mode.equalsIgnoreCase("PROFILE")) {
            loadUserDataDetail(targetUser);
        }

        if (mode.equalsIgnoreCase("CHAT") && targetUser != null) {
            // INVISIBLE keeps the record button's space in the layout for non-VIP users.
            buttonRecord.setVisibility(targetUser.isVip() ? View.VISIBLE : View.INVISIBLE);
        }

        // Any mode other than PROFILE shows the chat views.
        boolean isProfileMode = mode.equalsIgnoreCase("PROFILE");
        int profileVisibility = isProfileMode ? View.VISIBLE : View.GONE;
        int chatVisibility = isProfileMode ? View.GONE : View.VISIBLE;

        // Profile-only views
        List<View> profileViews = Collections.singletonList(scrollProfile);

        // Chat views hidden when the profile is shown
        List<View> chatViews = Arrays.asList(linearShortProfile, listChat, relativeMessage, linearSend, scrollChat);

        for (View view : profileViews) {
            if (view != null) {
                view.setVisibility(profileVisibility);
            }
        }

        for (View view : chatViews) {
            if (view != null) {
                view.setVisibility(chatVisibility);
            }
        }
    }

    /**
     * Configures the visibility states of interface containers based on the operational mode:
     * detailed profile display or chat layout.
     *
     * @param modeDisplayProfile 0 for the profile view, 1 for the chat area.
     */
    public void displayProfileDescriptionMode(int modeDisplayProfile) {
        displayProfileDescriptionMode(modeDisplayProfile, true);
    }

    /**
     * Sets description mode to chat or profile display
     */
    public void displayProfileDescriptionMode(int modeDisplayProfile, boolean isFragmentChange) {

        // Only update if the mode has changed
        if (displayProfileMode != modeDisplayProfile) {
            // The parent is told only when the value changes, but visibilities are always
            // reapplied.
            displayProfileMode = modeDisplayProfile;

            if (isFragmentChange) {
                // Tell the parent the new displayProfileMode
                Fragment parent = this.getParentFragment();
                if (parent instanceof ChatPagerFrag) {
                    ((ChatPagerFrag) parent).setDisplayProfileMode(displayProfileMode);
                }
            }
        }

        // Mode 0 shows the profile description. Any other value shows the chat views.
        final boolean isProfileDescMode = (displayProfileMode == Constants.DISPLAY_CHAT_FULL_PROFILE_DESCRIPTION);
        final int profileVisibility = isProfileDescMode ? View.VISIBLE : View.GONE;
        final int chatContainerVisibility = isProfileDescMode ? View.GONE : View.VISIBLE;

        // Profile description views
        List<View> targetViews = Collections.singletonList(scrollProfile);
        for (View targetView : targetViews) {
            if (targetView != null) {
                targetView.setVisibility(profileVisibility);
            }
        }

        // Chat views
        List<View> chatViews = Arrays.asList(linearShortProfile, listChat, relativeMessage, linearSend, scrollChat);
        for (View targetView : chatViews) {
            if (targetView != null) {
                targetView.setVisibility(chatContainerVisibility);
            }
        }
    }

    /**
     * Returns the handler of this fragment
     *
     * @return The WeakRefHandler, or null once the fragment is destroyed.
     */
    public WeakRefHandler getWeakRefHandler() {
        return weakRefHandler;
    }

    // == LIFE CYCLE == \\

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the manager
        manager = ChatApplication.getInstance().getManager();

        // init PictureLoader cache manager
        pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());

        // Get the fireBase instance
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());

        Bundle bundle = getArguments();
        // Without arguments, selectedDialog and selectedUser stay null and displayMode stays
        // "CHAT".
        if (bundle != null) {

            // Get the dialog
            selectedDialog = bundle.getParcelable("DIALOG");
            currentDialogPosition = bundle.getInt("DIALOG_POSITION");
            visibleDialogPosition = bundle.getInt("DIALOG_POSITION_VISIBLE");

            // Get the user
            if (selectedDialog != null) {
                selectedUser = selectedDialog.getOtherUser();
            }

            // Get  modes to display
            displayMode = bundle.getString("MODE_DISPLAY");
            // A missing value reads as 0, which is the profile description mode.
            displayProfileMode = bundle.getInt("MODE_PROFILE_DESCRIPTION_DISPLAY");

        } else {
            selectedDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Init the View
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_chat, container, false);

        // Init the handler
        initHandler();

        // Init the components
        initComponents(view);

        // Init the listeners
        onClickListener();

        return view;
    }

    @Override
    public void onDestroy() {

        // Shutdown the executor
        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts a running load and drops queued ones, so their UI updates
            // never happen.
            executor.shutdownNow();
        }

        // From here on, getWeakRefHandler returns null.
        weakRefHandler = null;

        // onPause has normally unregistered already. The flag turns this into a no-op then.
        unregisterReceiver();

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // Remove any pending messages from the handler
        if (weakRefHandler != null) {
            // Pending messages are removed so none reach a fragment with no view. The handler
            // itself is kept for the next view.
            weakRefHandler.removeCallbacksAndMessages(null);
        }

        // Remove the listeners
        if (buttonSend != null) {
            buttonSend.setOnClickListener(null);
        }
        if (imageAlbum != null) {
            imageAlbum.setOnClickListener(null);
        }
        if (imageButtonChat != null) {
            imageButtonChat.setOnClickListener(null);
        }
        if (textSeeprofile != null) {
            textSeeprofile.setOnClickListener(null);
        }
        if (buttonRecord != null) {
            buttonRecord.setOnClickListener(null);
        }
        if (editMessage != null) {
            editMessage.clearFocus();
            editMessage.setOnClickListener(null);
            editMessage.setOnFocusChangeListener(null);
            editMessage.setCustomSelectionActionModeCallback(null);
        }

        // Nullify views references
        buttonSend = null;
        imageAlbum = null;
        imageButtonChat = null;
        textSeeprofile = null;
        buttonRecord = null;
        editMessage = null;
        pager = null;
        relativeMessage = null;
        linearSend = null;
        linearDots = null;
        linearShortProfile = null;
        imageShortProfileBg = null;
        imageViewBuddy = null;
        imageViewSearch = null;
        imageViewStatus = null;
        textLogin = null;
        textAgeCountry = null;
        scrollChat = null;
        scrollProfile = null;
        progressBar = null;
        listChat = null;
        dotsView = null;
        // What was loaded into the old views goes with them: the next view loads it again
        chatMessagesAdapter = null;
        externalUrlPictures.clear();
        hasLoadedInitialData = false;

        super.onDestroyView();
    }

    @Override
    public void onPause() {

        unregisterReceiver();

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // This pairs with onPause, so the receiver only runs while the fragment is resumed.
        registerReceiver();
    }

    @Override
    public void onStop() {

        if (selectedUser != null) {
            // Cached pictures are removed for a 200 dp square. For example, at density 3 that is
            // 600 by 600 px.
            int maxSize = PixelUtils.dpToPx(Constants.REQUIRED_SIZE_PICTURE_IN_DP);

            Content content = selectedUser.getContent();
            if (content != null) {
                PictureUtils.removeContents(pictureLoader, Collections.singletonList(content), maxSize, maxSize);
            }
            List<Content> contents = selectedUser.getContentsAlbums();
            if (contents != null && !contents.isEmpty()) {
                PictureUtils.removeContents(pictureLoader, contents, maxSize, maxSize);
            }
        }

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flag lives on the instance and onDestroyView clears it, so a view recreated on the
        // same instance (back from the advantages screen) is loaded again. The description runs
        // before the fetch so the avatar is already at the front of the picture list when the
        // album URLs are appended.
        if (!hasLoadedInitialData) {

            // Set the short or long description
            displayShortOrLongDescription();

            // Get data from the server and update the list
            getSelectedUserData();

            // Show description according to the current mode
            displayProfileDescriptionMode(displayProfileMode);

            hasLoadedInitialData = true;
        }

    }

    /**
     * Updates the visible dialog position and triggers a messages reload
     *
     * @param position The visible dialog position.
     */
    public void refreshUserAndMessage(int position) {
        // The new visible position lets onScroll mark messages read on this page only.
        this.visibleDialogPosition = position;
        reloadMessage();
    }

    /**
     * Reloads the current dialog and refreshes the message list.
     */
    public void reloadMessage() {

        // The manager's current dialog replaces the local one, which the scroll refresh then
        // sorts.
        selectedDialog = manager.getCurrentDialog();

        safeNotifyDataSetChangedAndScrollToBottom();
    }

    /**
     * Reloads the current dialog, refreshes the message list and alerts that the other user is disconnected.
     */
    public void updateDisconnectedStatus() {

        selectedDialog = manager.getCurrentDialog();

        safeNotifyDataSetChanged();

        // The user is taken from the reloaded dialog and is null if there is none.
        selectedUser = (selectedDialog != null) ? selectedDialog.getOtherUser() : null;

        Activity activity = getActivity();
        if (selectedUser != null && activity != null && isAdded()) {

            String userName = (String) UserUtils.getPseudoToDisplay(selectedUser.getNickname());

            // The literal {pseudo} placeholder is replaced by the display name.
            String alertMessage = getString(R.string.userDisconnected).replace("{pseudo}", userName);

            ViewUtils.customNegativeAlert(getActivity(), alertMessage);
        }
    }

    /**
     * BroadcastReceiver for the chat events
     */
    public class ReceiverMessage extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Fail fast if there is no action or the fragment is detached
            if (intent == null || TextUtils.isEmpty(intent.getAction()) || !isAdded() || getView() == null) {
                return;
            }

            String action = intent.getAction();

            switch (action) {
                case "com.m123.chat.android.library.AlbumContentSelectedEvent":
                case "com.m123.chat.android.library.SoundUploadedEvent":
                    // Both content events take the same path, and the action only decides the
                    // voice handling.
                    boolean isVoice = "com.m123.chat.android.library.SoundUploadedEvent".equals(action);
                    handleContentUploaded(context, isVoice);
                    break;
                case "com.m123.chat.android.library.UpdateChatMessageAdapterEvent":

                    safeNotifyDataSetChangedAndScrollToBottom();
                    break;
            }
        }
    }
}
