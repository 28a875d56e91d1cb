/*
 * Shows a vertically snapping, one-profile-per-page list of profiles that have a picture and match
 * the gender derived from the current user's dating preference. onCreateView binds the views,
 * prepares a main-looper handler and starts loadUsers. loadUsers runs manager.getProfiles on a
 * background thread, copies the result into users, and posts a Message whose arg1 is one of the
 * MSG_TYPE codes. WeakRefHandler delivers that Message to updateView, which shows an error, ends
 * loading, or builds the adapter in firstLoadGridView. Adapter callbacks send an ice-breaker
 * message, skip to the next profile, or open a chat over this fragment. loadingInProgress is true
 * from the start of the fetch until the result is handled, and chat clicks are ignored while it is
 * set.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ProfilePictureSwipeAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.handler.SendMessageHandler;
import com.m123.chat.android.library.utils.IceBreakerGenerator;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ProfilePictureSwipeFragment extends Fragment {

    /**
     * These codes are placed in Message.arg1 by the loader thread, and updateView switches on
     * them.
     */
    private final static int MSG_TYPE_TOAST = 0;
    private final static int MSG_TYPE_END_LOADING = 1;
    private static final int MSG_TYPE_LOAD_PAGER = 2;


    /**
     * Held by each instance. It is written by the loader thread and read on the main thread, and
     * onDestroy of this instance clears it.
     */
    private ArrayList<User> users;

    /**
     * Root layout. Its background colour switches depending on whether any profile was loaded.
     */
    ConstraintLayout PU_constraint;

    private RecyclerView PU_recyclerView;
    private ProgressBar PU_progress_wait;

    private Manager manager;

    /**
     * Set by setLoadingInProgress together with the progress bar. It is read unboxed in
     * onChatClicked.
     */
    private Boolean loadingInProgress = false;

    private PictureLoader pictureLoader;
    /**
     * Lives from the first onCreateView until onDestroy. Once it is null, sendMessage drops any
     * late result from the loader thread.
     */
    private WeakRefHandler weakRefHandler;


    /**
     * Runs on the main thread for MSG_TYPE_LOAD_PAGER. If the view has already been destroyed, it
     * returns before touching the loading flag.
     */
    private void firstLoadGridView() {

        if (PU_recyclerView == null) {
            return;
        }
        // users is still null when the fetch ended in the reconnect branch, because that branch
        // also posts MSG_TYPE_LOAD_PAGER. The empty list then hides the recycler.
        if (users == null) {
            users = new ArrayList<>();
        }

        PU_recyclerView.setVisibility(users.isEmpty() ? View.GONE : View.VISIBLE);
        // An empty list shows the background colour with the recycler gone. A non-empty list shows
        // the recycler over the main text colour.
        PU_constraint.setBackgroundColor(users.isEmpty() ? ChatApplication.getInstance().getResources().getColor(R.color.background) : ChatApplication.getInstance().getResources().getColor(R.color.color_main_text));

         if (!users.isEmpty()) {

             // The profile pictures are preloaded before the adapter binds them, with 200 and 0
             // passed through unchanged.
             PictureUtils.preLoadProfilePicture(pictureLoader, users, 200, 0);

             if (getActivity() != null && isAdded()) {
                 if (PU_recyclerView != null) {
                     ProfilePictureSwipeAdapter profilePictureSwipeAdapter = new ProfilePictureSwipeAdapter(users, getActivity(), pictureLoader, new ProfilePictureSwipeAdapter.OnSwipeActionListener() {
                         @Override
                         public void onIceBreakerClicked(int position) {
                             // Builds an opener from the current user's nickname, age, country and
                             // department and sends it to the profile at this position. It then
                             // advances exactly like a pass, without waiting for the send result.
                             User userSelected = users.get(position);
                             User currentUser = manager.getUser();
                             String message = IceBreakerGenerator.generateMessage(currentUser.getNickname(), currentUser.getAge(), currentUser.getCountry(), currentUser.getDepartment());
                             SendMessageHandler sendMessageHandler = new SendMessageHandler(manager);
                             manager.sendMessage(sendMessageHandler, message, userSelected);
                             onPassClicked(position);
                         }

                         @Override
                         public void onPassClicked(int position) {
                             // Moves to the next page. On the last profile, for example position 4
                             // of 5, the target 5 is not below 5, so a toast is shown instead of a
                             // scroll.
                             int position_target = position + 1;
                             if (position_target < users.size()) {
                                 PU_recyclerView.smoothScrollToPosition(position_target);
                             } else {
                                 Toast.makeText(getActivity(), "Plus de profils", Toast.LENGTH_SHORT).show();
                             }
                         }

                         @Override
                         public void onChatClicked(int position) {
                             try {
                                 // The click is ignored while loading or when the position is
                                 // outside the list. The chosen profile's dialog is wrapped in a
                                 // one-element list, and the adapter position is passed along
                                 // unchanged.
                                 if (!loadingInProgress) {
                                     if (users != null && !users.isEmpty()) {
                                         if (position < users.size()) {
                                             Dialog dialogSelected = manager.getDialog(users.get(position));

                                             Fragment chatPagerFrag;

                                             if (ProfilePictureSwipeFragment.this.isAdded()) {
                                                 ArrayList<Dialog> dialogArrayList = new ArrayList<>();
                                                 dialogArrayList.add(dialogSelected);

                                                 chatPagerFrag = ChatPagerFrag.newInstance(dialogArrayList, position, "CHAT");

                                                 if (getActivity() != null) {
                                                     FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                     try {
                                                         // The normal path hides this fragment and adds the
                                                         // chat with slide animations on the back stack. The
                                                         // state-loss retry adds the chat without hiding this
                                                         // fragment. Any exception in the handler is
                                                         // swallowed.
                                                         fragmentManager.beginTransaction()
                                                                 .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                                                 .hide(ProfilePictureSwipeFragment.this)
                                                                 .add(R.id.content_frame, chatPagerFrag)
                                                                 .addToBackStack(null).commit();
                                                     } catch (IllegalStateException ex) {
                                                         fragmentManager.beginTransaction()
                                                                 .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                                                 .add(R.id.content_frame, chatPagerFrag)
                                                                 .addToBackStack(null)
                                                                 .commitAllowingStateLoss();
                                                     }
                                                 }
                                             }
                                         }
                                     }
                                 }
                             } catch (Exception ex) {
                                 //Don't care
                             }
                         }
                     });

                     // A vertical LinearLayoutManager with a PagerSnapHelper makes each fling
                     // settle on a single profile, which gives page-by-page swiping.
                     PU_recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                     PagerSnapHelper snapHelper = new PagerSnapHelper();
                     snapHelper.attachToRecyclerView(PU_recyclerView);

                     PU_recyclerView.setAdapter(profilePictureSwipeAdapter);
                 }
             }
         }

        // Loading is marked finished even when the list is empty or no adapter could be built.
        setLoadingInProgress(false);
    }

    /**
     * Init all component for layout
     *
     * @param rootView root
     */
    private void initComponents(ViewGroup rootView) {

        PU_constraint = rootView.findViewById(R.id.PU_constraint);
        PU_progress_wait = rootView.findViewById(R.id.PU_progress_wait);
        PU_recyclerView = rootView.findViewById(R.id.PU_recyclerView);
    }

    /**
     * Init handler
     */
    private void initHandler() {
        // onDestroyView only clears this handler's queued messages, so a recreated view reuses the
        // handler and points it back at this fragment. After onDestroy it is null and a new one is
        // created.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * Load users
     */
    private void loadUsers() {
        User user = manager.getUser();
        // Only profiles with a picture are requested, filtered by the gender derived from the
        // user's dating preference.
        final CriteriaUser criteriaUser = new CriteriaUser();
        criteriaUser.setGender(UserUtils.convertDatingGenderToGender(user));
        criteriaUser.setHasProfilePicture(true);

        setLoadingInProgress(true);
        // Create thread (no block view)
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    String errorMessage = "";
                    // Page 0 is requested on the worker thread. Session-invalid and not-connected
                    // codes trigger a reconnect and post MSG_TYPE_LOAD_PAGER with users left as it
                    // was. OK copies the manager's profiles. Any other code posts the httpFailure
                    // text for an error alert. An exception posts MSG_TYPE_END_LOADING.
                    int resultCode = manager.getProfiles(0, criteriaUser);
                    switch (resultCode) {
                        case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
                        case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
                            manager.reconnectUser(getActivity(), pictureLoader);
                            break;
                        case Constants.HTTP_RESPONSE_CODE_OK:
                            users = new ArrayList<>();
                            if (manager.getProfilesByCriteria() != null && !manager.getProfilesByCriteria().isEmpty()) {
                                // ArrayList.clone gives a shallow copy, so later changes to the
                                // manager's list do not alter the list bound to the adapter. The
                                // User objects themselves are shared.
                                users = (ArrayList<User>) manager.getProfilesByCriteria().clone();
                            }
                            break;
                        default:
                            errorMessage = getString(R.string.httpFailure);
                            break;
                    }
                    if (!errorMessage.isEmpty()) {
                        message.arg1 = MSG_TYPE_TOAST;
                        message.obj = errorMessage;
                    } else {
                        message.arg1 = MSG_TYPE_LOAD_PAGER;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message.arg1 = MSG_TYPE_END_LOADING;
                }
                // The Message reaches the main thread only if the handler still exists.
                sendMessage(message);
            }
        }).start();
    }

    /**
     * Create new instance view
     *
     * @return new instance  view
     */
    public static ProfilePictureSwipeFragment newInstance() {
        return new ProfilePictureSwipeFragment();
    }

    /**
     * Keeps the flag and the progress bar in step. It is called from onCreateView and from handler
     * messages, both on the main thread.
     */
    private void setLoadingInProgress(boolean loading) {
        loadingInProgress = loading;
        ViewUtils.activeProgressBar(PU_progress_wait, loading);
    }

    private void updateView(Message message) {
        switch (message.arg1) {
            case MSG_TYPE_END_LOADING:
                setLoadingInProgress(false);
                break;
            case MSG_TYPE_TOAST:
                // The error text travels in Message.obj. An empty text skips the alert but still
                // ends loading.
                String errorMessage = (String) message.obj;
                if (!TextUtils.isEmpty(errorMessage)) {
                    ViewUtils.customNegativeAlert(getActivity(), errorMessage);
                }
                setLoadingInProgress(false);
                break;
            case MSG_TYPE_LOAD_PAGER:
                firstLoadGridView();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // get manager
        manager = ChatApplication.getInstance().getManager();
        // The picture loader is obtained with the application context, so it does not depend on
        // this fragment's activity.
        pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Init view
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_profile_picture_swipe, container, false);

        setHasOptionsMenu(true);

        // Init components view
        initComponents(rootView);

        initHandler();

        loadUsers();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dropping the handler here discards a result from a loader thread that is still running.
        weakRefHandler = null;
        // Clearing the list releases only this instance's profiles.
        if (users != null) {
            users.clear();
            users = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (weakRefHandler != null) {
            // Removing queued messages keeps firstLoadGridView and updateView from running against
            // the views that are nulled just below. The adapter is detached from the recycler as
            // well.
            weakRefHandler.removeCallbacksAndMessages(null);
        }
        if (PU_recyclerView != null) {
            PU_recyclerView.setAdapter(null);
        }

        PU_progress_wait = null;
        PU_recyclerView = null;
        PU_constraint = null;
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The overflow menu item is disabled while this screen is shown. The cast expects the host
        // to be a MenuActivity.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).onResumeFragment(getClass().getSimpleName(), false);
            // The title is the app name in uppercase, rendered bold through HTML.
            getActivity().setTitle(HtmlCompat.fromHtml("<b>" + ChatApplication.getInstance().getString(R.string.app_name).toUpperCase() + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
            setHasOptionsMenu(true);
            View view = getView();
            if (view != null) {
                // Taking focus in touch mode lets this view receive key events once the fragment
                // resumes.
                view.setFocusableInTouchMode(true);
                view.requestFocus();
            }
        }
    }

    /**
     * Called from the loader thread. Handler.sendMessage queues the message on the main looper.
     */
    public void sendMessage(Message message) {
        if (weakRefHandler != null) {
            weakRefHandler.sendMessage(message);
        }
    }

    /**
     * Holds the fragment through a WeakReference, so queued messages do not keep it alive.
     * Messages are handled on the main looper, and a message arriving after the fragment was
     * collected is dropped.
     */
    public static class WeakRefHandler extends Handler {
        private WeakReference<ProfilePictureSwipeFragment> weakReference;

        private WeakRefHandler(ProfilePictureSwipeFragment fragment) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(fragment);
        }

        /**
         * Points the handler at a new fragment instance, releasing the old reference first.
         */
        private void setTarget(ProfilePictureSwipeFragment fragment) {
            weakReference.clear();
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            ProfilePictureSwipeFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(message);
            }
        }
    }
}
