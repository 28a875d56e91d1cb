package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ContactAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Follows list view fragment
 * @see Fragment
 * @see Manager
 * @see PictureLoader
 */
public class FollowersFragment extends Fragment {

    /**
     * Constant: type of message for updating the view
     */
    private static final int MSG_TYPE_END_LOADING = 0;

    /**
     * Linear layout for the new follows
     */
    private LinearLayout linearLayoutNewFollowers;

    /**
     * Linear layout for the follows
     */
    private LinearLayout linearLayoutFollowers;

    /**
     * List view for the new follows
     */
    private ListView listViewNewFollowers;

    /**
     * List view for all follows
     */
    private ListView listViewLastFollowers;

    /**
     * Texts view displaying information for a user without follows
     */
    private TextView textViewNoContact;

    /**
     * Frame layout for the advertising
     */
    private FrameLayout frameLayoutAd;

    /**
     * Texts view for the new follows
     */
    private TextView textViewNewFollowers;

    /**
     * Progress bar displayed during the follows loading
     */
    private ProgressBar progressBarFollowers;

    /**
     * Instance of the manager
     * @see Manager
     */
    private Manager manager;

    /**
     * Instance with the get profile picture asynchronously behavior
     * @see PictureLoader
     */
    private PictureLoader pictureLoader;

    /**
     * Handler for send messages in order to update the view
     */
    private WeakRefHandler weakRefHandler = null;

    /**
     * List with all new follows
     */
    private List<User> newFollowers = null;

    /**
     * List with all follows not new
     */
    private List<User> lastFollowers = null;

    /**
     * List with all follows
     */
    private List<User> followers = null;

    /**
     * Number of the news follows
     */
    private int nbNewFollowers = 0;

    /**
     * Go to the chat fragment
     * @param position   position of the user in the whole followers list
     */
    private void goToChatFragment(int position) {
        ArrayList<Dialog> dialogs = new ArrayList<>();

        for (User contact : this.followers) {
            Dialog dialog = this.manager.getDialog(contact);

            if (dialog != null) {
                dialogs.add(dialog);
            }
        }

        Fragment fragment = ChatPagerFrag.newInstance(dialogs, position, "PROFILE");

        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            // A freshly created fragment is never added yet, so this only guards the transaction.
            if (!fragment.isAdded()) {
                try {
                    // commit throws IllegalStateException once the activity state has been saved.
                    // The fallback adds the chat fragment allowing state loss, but does not hide
                    // this fragment.
                    fragmentManager.beginTransaction().hide(FollowersFragment.this).add(R.id.content_frame,
                            fragment).addToBackStack(null).commit();
                } catch (IllegalStateException e) {
                    fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commitAllowingStateLoss();
                }

                ((MenuActivity)getActivity()).incrCounterAction();
            }
        }
    }

    /**
     * Init the layout view components
     * @param view   view to parse
     */
    private void initComponents(ViewGroup view) {
        //layout
        this.linearLayoutNewFollowers = view.findViewById(R.id.linearLayoutNewFollowers);
        this.linearLayoutFollowers = view.findViewById(R.id.linearLayoutFollowers);
        //info
        this.textViewNoContact = view.findViewById(R.id.textViewNoContact);
        //listview
        this.listViewNewFollowers = view.findViewById(R.id.listViewNewFollowers);
        this.listViewLastFollowers = view.findViewById(R.id.listViewFollowers);
        //textview
        this.textViewNewFollowers = view.findViewById(R.id.textViewNewFollowers);
        TextView textViewFollowers = view.findViewById(R.id.textViewFollowers);
        //progress bar
        this.progressBarFollowers = view.findViewById(R.id.progressBarFollowers);
        //ad
        this.frameLayoutAd = view.findViewById(R.id.frameLayoutAd);
        //params
        this.linearLayoutNewFollowers.setVisibility(View.GONE);
        // Both sections stay hidden until loading ends and the adapters decide which ones to show.
        this.linearLayoutFollowers.setVisibility(View.GONE);
        ArrayList<TextView> arrayListFont = new ArrayList<>();
        //apply the font to the text views
        arrayListFont.add(this.textViewNoContact);
        arrayListFont.add(this.textViewNewFollowers);
        arrayListFont.add(textViewFollowers);
        ViewUtils.updateTypeFace(arrayListFont);
        arrayListFont.clear();
    }

    /**
     * Init the handler
     */
    private void initHandler() {
        // The handler is reused when the view is created again. Only its weak target is replaced.
        if (this.weakRefHandler == null) {
            this.weakRefHandler = new FollowersFragment.WeakRefHandler(this);
        } else {
            this.weakRefHandler.setTarget(this);
        }
    }

    /**
     * Init the items click listener for each list view
     */
    private void initListView() {
        this.listViewNewFollowers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //open the dialog with the user
                goToChatFragment(position);
            }
        });
        this.listViewLastFollowers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //open the dialog with the user
                goToChatFragment(((nbNewFollowers > 0) ? newFollowers.size() : 0) + position);
            }
        });
    }

    /**
     * Load the follows in a thread
     */
    private void loadFollowers() {
        //show the progress bar
        this.progressBarFollowers.setVisibility(View.VISIBLE);
        //init the list
        this.followers  = new ArrayList<>();
        this.newFollowers = new ArrayList<>();
        this.lastFollowers = new ArrayList<>();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs on a worker thread and replaces the field. The UI only reads it
                    // once the end-loading message is handled on the main thread.
                    followers = manager.getContacts(Constants.TYPE_CONTACT_FOLLOWER);

                    List<User> subListOfNewFollowers = new ArrayList<>();
                    // By default every follower goes into the "other" list, which is what happens
                    // when there are no new followers.
                    List<User> subListOfLastFollowers = followers;

                    if ((followers != null) && !followers.isEmpty()) {
                        //preload the profile pictures
                        PictureUtils.preLoadProfilePicture(FollowersFragment.this.pictureLoader, FollowersFragment.this.followers, 200, 288);

                        // The list is only split when the count fits inside the loaded list.
                        // Otherwise every follower goes to the "other" list and the new followers
                        // section stays empty.
                        if ((nbNewFollowers > 0) && (nbNewFollowers <= followers.size())) {
                            // These are views of the list returned by the manager. New followers
                            // are stored as clones, while the other followers keep the same
                            // objects.
                            subListOfNewFollowers = followers.subList(0, nbNewFollowers);
                            subListOfLastFollowers = followers.subList(nbNewFollowers, followers.size());
                        }

                        //init the list
                        followers  = new ArrayList<>();

                        //new followers, connected ones first
                        if (!subListOfNewFollowers.isEmpty()) {
                            for (User user : subListOfNewFollowers) {
                                if (user.getConnected()) {
                                    // Inserting at the front puts connected users before
                                    // disconnected ones, but reverses their relative order.
                                    // Connected A then B are shown as B, A.
                                    newFollowers.add(0, (User)user.clone());
                                } else {
                                    newFollowers.add((User)user.clone());
                                }
                            }

                            // The whole list is rebuilt in display order (new followers, then the
                            // others) so that click positions from both list views index it
                            // directly.
                            followers.addAll(newFollowers);
                        }

                        //other followers, connected ones first
                        if (!subListOfLastFollowers.isEmpty()) {
                            for (User user : subListOfLastFollowers) {
                                if (user.getConnected()) {
                                    lastFollowers.add(0, user);
                                } else {
                                    lastFollowers.add(user);
                                }
                            }

                            followers.addAll(lastFollowers);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The message is sent even when loading failed or found nothing, so the progress
                // bar is always hidden and the empty state can be shown.
                Message message = new Message();
                message.arg1 = MSG_TYPE_END_LOADING;

                sendMessage(message);
            }
        })).start();
    }

    /**
     * Update the view after that the list has been loaded
     * @param message   message to send
     */
    private void updateView(Message message) {
        // This is the only message type. Any other message is ignored.
        if (message.arg1 == MSG_TYPE_END_LOADING) {
            //hide the progress bar
            this.progressBarFollowers.setVisibility(View.GONE);

            // A null list, from the manager or after an exception, is handled like an empty one:
            // the no-follower text and the ad are shown instead of the lists.
            if ((this.followers != null) && !this.followers.isEmpty()) {
                //hide the ad
                this.frameLayoutAd.setVisibility(View.GONE);

                //listen to fragment lifecycle
                FollowersFragment.AdapterListener adapterListener = this.new AdapterListener();
                adapterListener.initializeAdapter();
                // Adding the observer after creation immediately delivers ON_CREATE, which finds
                // the adapters already set.
                getLifecycle().addObserver(adapterListener);
            } else {
                this.textViewNoContact.setText(ChatApplication.getInstance().getString(R.string.contactNoFollower));
                this.textViewNoContact.setVisibility(View.VISIBLE);
                //hide layouts with the list view
                this.linearLayoutNewFollowers.setVisibility(View.GONE);
                this.linearLayoutFollowers.setVisibility(View.GONE);

                //show the ad
                if (getActivity() != null) {
                    AdvertisingUtils.addMRECView(((MenuActivity) getActivity()).getMRECAd(), this.frameLayoutAd);
                }
            }
        }
    }

    /* ########################################### */
    /* #########  EVENT AND CALLBACK  ############ */
    /* ########################################### */

    @Override
    public void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        this.manager = ChatApplication.getInstance().getManager();
        this.pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
    }

    /**
     * The new-followers count is read and then reset to 0 in the manager, so the same followers
     * are not marked as new the next time this view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the layout
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_followers, container, false);
        //init the components
        this.initComponents(rootView);
        //init the list view
        this.initListView();
        //init handler
        this.initHandler();
        //get the number of the news followers
        this.nbNewFollowers = this.manager.getNbNewFollowers();
        //reset the number
        this.manager.setNbNewFollowers(0);
        //load followers
        this.loadFollowers();
        //increment the action counter
        if (getActivity() != null) {
            ((MenuActivity)getActivity()).incrCounterAction();
        }

        return rootView;
    }

    /**
     * Setting the handler to null makes sendMessage drop the result of a loading thread that is
     * still running.
     */
    @Override
    public void onDestroy() {
        //clean the resources
        this.weakRefHandler = null;

        if (this.newFollowers != null) {
            this.newFollowers.clear();
            this.newFollowers = null;
        }

        if (this.lastFollowers != null) {
            this.lastFollowers.clear();
            this.lastFollowers = null;
        }

        if (this.followers != null) {
            this.followers.clear();
            this.followers = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        //clean the resources
        if (this.weakRefHandler != null) {
            // Drops any pending end-loading message, so it cannot reach a view that is being torn
            // down.
            this.weakRefHandler.removeCallbacksAndMessages(null);
        }

        if (this.listViewNewFollowers != null) {
            this.listViewNewFollowers.setAdapter(null);
        }

        if (this.listViewLastFollowers != null) {
            this.listViewLastFollowers.setAdapter(null);
        }

        this.linearLayoutNewFollowers = null;
        this.linearLayoutFollowers = null;
        this.listViewNewFollowers = null;
        this.listViewLastFollowers = null;
        this.textViewNoContact = null;
        this.frameLayoutAd = null;
        this.textViewNewFollowers = null;
        this.progressBarFollowers = null;

        super.onDestroyView();
    }

    /**
     * {@inheritDoc}
     *
     * Set the resumed fragment
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            ((MenuActivity) getActivity()).onResumeFragment(getClass().getSimpleName(), false);
        }
    }

    /**
     * Send a message for update the view
     * @param message   update message
     */
    public void sendMessage(Message message) {
        // The handler is null after onDestroy, so a late message from the loading thread is
        // ignored.
        if (this.weakRefHandler != null) {
            this.weakRefHandler.sendMessage(message);
        }
    }

    /* ########################################### */
    /* ############## LIFECYCLE  ################# */
    /* ########################################### */

    /**
     * Listen to fragment lifecycle and create the adapter at the right moment
     * @see LifecycleObserver
     */
    public class AdapterListener implements LifecycleObserver {
        /**
         * initializeAdapter is called directly and again through ON_CREATE, because adding the
         * observer replays lifecycle events up to the current state. This flag makes sure the
         * adapters are set only once.
         */
        private boolean started = false;

        /**
         * Initialize the adapter once the fragment is at least created
         */
        public void initializeAdapter() {
            if (!started && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                started = true;
                BaseAdapter adapterNewFollowers = new ContactAdapter(newFollowers, getActivity(), manager, pictureLoader);
                //init the adapter
                BaseAdapter adapterFollowers = new ContactAdapter(lastFollowers, getActivity(), manager, pictureLoader);

                //set the adapter to the list view
                listViewNewFollowers.setAdapter(adapterNewFollowers);
                listViewLastFollowers.setAdapter(adapterFollowers);
                //notify
                adapterNewFollowers.notifyDataSetChanged();
                adapterFollowers.notifyDataSetChanged();

                //show the lists
                textViewNoContact.setVisibility(View.GONE);
                linearLayoutNewFollowers.setVisibility((newFollowers != null) && !newFollowers.isEmpty() ? View.VISIBLE : View.GONE);
                // The second section is shown whenever any follower exists, so it can appear with
                // an empty list when all followers are new.
                linearLayoutFollowers.setVisibility((followers != null) && !(followers.isEmpty()) ? View.VISIBLE : View.GONE);

                //show the number of the news followers
                if (nbNewFollowers > 0) {
                    // The count is used both to choose the plural form and as the format argument.
                    String contentTextViewNewFollowers = ChatApplication.getInstance().getResources().getQuantityString(R.plurals.newFollower_plurals, nbNewFollowers, nbNewFollowers);
                    textViewNewFollowers.setText(contentTextViewNewFollowers);
                }
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate() {
            this.initializeAdapter();
        }
    }

    /* ########################################### */
    /* ####### MULTI THREADS MANAGEMENT  ######### */
    /* ########################################### */

    /**
     * Handler for send messages in order to update the view
     * @see Handler
     */
    public static class WeakRefHandler extends Handler {
        /**
         * Weak reference to the target fragment
         */
        private WeakReference<FollowersFragment> weakReference;

        /**
         * Set the target fragment with a weak reference
         * @param target   target fragment
         */
        private void setTarget(FollowersFragment target) {
            // The old reference is cleared before the handler is pointed at the new fragment
            // instance.
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(target);
        }

        /**
         * {@inheritDoc}
         *
         * Update the view
         * @param message   update message
         */
        @Override
        public void handleMessage(Message message) {
            // A weak reference lets the fragment be collected while the loading thread still holds
            // this handler.
            FollowersFragment target = this.weakReference.get();

            //ignore the message when the fragment or its view is gone
            if (target != null && target.getView() != null) {
                target.updateView(message);
            }
        }

        /**
         * Constructor
         * @param target   target fragment
         */
        private WeakRefHandler(FollowersFragment target) {
            // Bound to the main looper, so updateView runs on the UI thread even though the
            // message comes from the loading thread.
            super(Looper.getMainLooper());

            this.weakReference = new WeakReference<>(target);
        }
    }
}
