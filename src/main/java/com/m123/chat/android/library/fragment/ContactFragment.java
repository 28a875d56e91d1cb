/*
 * Shows one type of contact list, chosen by the TYPE_CONTACT argument, and lets the user open a
 * contact or delete several at once. Contacts load on a background thread and come back through a
 * main-looper handler that holds the fragment weakly, so updateView always runs on the UI thread.
 * updateView either installs an adapter or shows an empty-list text with an MREC ad. A long-press
 * starts a selection mode with a delete/cancel bar. Confirming sends each marked user to
 * manager.removeContact with that same handler, and each removal result prunes the list. A
 * broadcast receiver, live between onResume and onPause, reloads the list on buddy update events.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.applovin.mediation.ads.MaxAdView;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ContactAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.listener.OnCustomItemClickListener;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * OnDeleteItemClick is left empty; deletion here goes through the long-click selection bar
 * instead.
 */
public class ContactFragment extends Fragment implements OnCustomItemClickListener {
    //------
    // Enum
    //------
    public enum Action {
        LONG_CLICK,
        NO_ACTION
    }
    //----------------
    //Static final fields
    //----------------
    private static final int MSG_TYPE_END_LOADING = 0;
    //--------
    // Field
    //--------
    private ArrayList<User> listContact;
    private ListView listViewContact;
    private ContactAdapter contactAdapter;
    /**
     * Number of removal results still awaited after a confirmed delete. It is set from the
     * selection size in stopLongClickAction and counted down by updateView.
     */
    private int nbUserToDelete=0;
    private Action actionInProgress = Action.NO_ACTION;
    /**
     * Stays 0 when no arguments are given. It is passed to getContacts and removeContact, and
     * picks the empty-list text.
     */
    private int typeContact;
    private Button buttonDelete;
    private Button buttonCancel;
    private RelativeLayout relativeLayoutDelete;
    private TextView textViewCount;
    private TextView textViewNoContact;
    private ProgressBar progressBarWait;
    private ReceiverMessage receiverMessage;
    /**
     * Carries both loading results and removal results to updateView. It is nulled in onDestroy,
     * so sendMessage drops anything posted afterwards.
     */
    private WeakRefHandler weakRefHandler;
    private Manager manager;
    private PictureLoader pictureLoader;
    /**
     * Keeps register and unregister paired, so the receiver is never registered twice.
     */
    private boolean isReceiverRegistered=false;
    private FrameLayout frameLayoutAd;
    private MaxAdView adView_MREC;

    /**
     * Runs on every onCreateView. A handler kept across a view recreation is repointed to this
     * instance rather than replaced.
     */
    private void initHandler() {
        if (weakRefHandler == null)
            weakRefHandler = new WeakRefHandler(this);
        else
            weakRefHandler.setTarget(this);
    }

    /**
     * Recounts the marked users on each call instead of keeping a running total, so long-pressing
     * the same row again does not inflate it. For example, three presses on two distinct rows show
     * 2. Requires listContact to be non-null.
     */
    private void countNbUserToDelete(){
        int nb=0;
        for(User user : listContact) {
            if (user != null && user.isSelectedForDeletionByLongClick())
                nb++;
        }
        // The count is the format argument of R.string.selected.
        textViewCount.setText(ChatApplication.getInstance().getResources().getString(R.string.selected, nb));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once per instance. The loader thread and the adapter both use them.
        manager = ChatApplication.getInstance().getManager();
        pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());

        if (getArguments() != null) {
            typeContact = getArguments().getInt("TYPE_CONTACT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewFragment = (ViewGroup) inflater.inflate(R.layout.fragment_contact, container, false);

        // Views must be bound before listeners are attached. loadContact comes last because it
        // shows progressBarWait, and its result is posted through weakRefHandler, which must exist
        // by then.
        initComponents(viewFragment);
        initListView(viewFragment);
        initHandler();
        onClickListener();
        loadContact();

        // The cast requires the host activity to be a MenuActivity.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).incrCounterAction();
        }

        return viewFragment;
    }

    private void initComponents(ViewGroup viewFragment) {
        relativeLayoutDelete = (RelativeLayout)viewFragment.findViewById(R.id.relativeLayoutDelete);
        buttonDelete = (Button)viewFragment.findViewById(R.id.buttonDelete);
        buttonCancel = (Button)viewFragment.findViewById(R.id.buttonCancel);
        textViewCount = (TextView)viewFragment.findViewById(R.id.textViewCount);
        textViewNoContact = (TextView)viewFragment.findViewById(R.id.textViewNoContact);
        progressBarWait = (ProgressBar)viewFragment.findViewById(R.id.progressBarWait);
        frameLayoutAd = (FrameLayout)viewFragment.findViewById(R.id.frameLayoutAd);

        // Both text views get the app typeface. The temporary list is only needed for that call.
        ArrayList<TextView> list = new ArrayList<>();
        list.add(textViewNoContact);
        list.add(textViewCount);
        ViewUtils.updateTypeFace(list);
        list.clear();
    }

    private void initListView(ViewGroup viewFragment) {
        listViewContact = (ListView)viewFragment.findViewById(R.id.listViewContact);
        listViewContact.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long-press enters selection mode if it is not already on, then marks the row.
                // Returning true consumes the event, so the item click listener does not fire too.
                startLongClickAction();
                updateSelectedItem(position);
                return true;
            }
        });
        listViewContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pager list holds every contact that has a dialog in the manager; contacts
                // without one are left out. The tapped row's position is passed as the start
                // index.
                ArrayList<Dialog> listDialog = new ArrayList<>();

                for (User userTemp : listContact) {
                    Dialog dialog = manager.getDialog(userTemp);

                    if (dialog != null) {
                        listDialog.add(dialog);
                    }
                }

                Fragment fragment = ChatPagerFrag.newInstance(listDialog, position, "PROFILE");

                if (getActivity() != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    if (!fragment.isAdded()) {
                        // The normal commit hides this fragment under the pager. If the state is
                        // already saved, commit throws IllegalStateException, and the fallback
                        // then adds the pager with state loss allowed, without hiding this
                        // fragment.
                        try {
                            fragmentManager.beginTransaction()
                                    .hide(ContactFragment.this)
                                    .add(R.id.content_frame, fragment)
                                    .addToBackStack(null)
                                    .commit();
                        } catch (IllegalStateException e) {
                            fragmentManager.beginTransaction()
                                    .add(R.id.content_frame, fragment)
                                    .addToBackStack(null)
                                    .commitAllowingStateLoss();
                        }
                        ((MenuActivity) getActivity()).incrCounterAction();
                    }
                }
            }
        });
}

    @Override
    public void onDestroy() {
        // With the handler gone, a loader thread that finishes after destruction posts nothing.
        weakRefHandler = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (weakRefHandler != null) {
            // Drops pending loading and removal messages so they are not delivered while the view
            // is torn down.
            weakRefHandler.removeCallbacksAndMessages(null);
        }
        if (buttonDelete != null) {
            buttonDelete.setOnClickListener(null);
        }
        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(null);
        }
        if (listViewContact != null) {
            listViewContact.setAdapter(null);
        }
        if (listContact != null) {
            // The list object itself is kept. The next end-of-load message replaces it or clears
            // it again.
            listContact.clear();
        }

        // Nulling listViewContact makes updateView return early for any late message.
        contactAdapter = null;
        relativeLayoutDelete = null;
        textViewCount = null;
        textViewNoContact = null;
        buttonDelete = null;
        buttonCancel = null;
        progressBarWait = null;
        listViewContact = null;
        frameLayoutAd=null;
        adView_MREC=null;
        super.onDestroyView();
    }

    /**
     * Required by OnCustomItemClickListener; it does nothing here.
     */
    @Override
    public void OnDeleteItemClick(final View viewClicked, int position) {}

    /**
     * Fetches contacts on a background thread and reports back through the handler with
     * MSG_TYPE_END_LOADING. The loaded list travels in that message and is assigned to
     * listContact on the main thread.
     */
    private void loadContact() {
        // Shown here and hidden only when updateView gets the end-of-load message.
        ViewUtils.activeProgressBar(progressBarWait, true);
        // new thread for the loading (to be able to display the progress bar)
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<User> listNewContact = null;
                try {
                    // Runs off the main thread. An exception leaves listNewContact null or partly
                    // filled, and the message is still sent, so the progress bar is always hidden.
                    ArrayList<User> listTempContact = manager.getContacts(typeContact);
                    if (listTempContact != null && !listTempContact.isEmpty()) {
                        listNewContact = new ArrayList<>();

                        for (User user : listTempContact) {
                            // Users without a nickname are dropped. Connected users are inserted
                            // at the front and the others appended, so [A offline, B online, C
                            // online] becomes [C, B, A].
                            if (user != null && user.getNickname() != null) {
                                if(user.getConnected()) {
                                    listNewContact.add(0, (User) user.clone());
                                }else{
                                    listNewContact.add((User) user.clone());
                                }
                            }

                        }

                        // Preload all profile pictures into the cache
                        PictureUtils.preLoadProfilePicture(pictureLoader, listNewContact, 200, 288);
                    }else{
                        // A null or empty result still gives an empty list, which tells updateView
                        // to clear listContact.
                        listNewContact = new ArrayList<>();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // arg1 tags the message as end of loading and obj carries the list or null. A null
                // obj keeps the current list, but the progress bar is still hidden.
                Message msg = new Message();
                msg.arg1 = MSG_TYPE_END_LOADING;
                msg.obj = listNewContact;
                sendMessage(msg);
            }
        }).start();
    }

    private void onClickListener() {
        // Delete confirms the selection and Cancel discards it. Both go through
        // stopLongClickAction, which ignores them outside selection mode.
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewClicked) {
                stopLongClickAction(true);
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewClicked) {
                stopLongClickAction(false);
            }
        });
    }

    private void startLongClickAction() {
        // Only the first long-press of a session shows the bar. Later presses just add rows to the
        // selection.
        if (this.actionInProgress == ContactFragment.Action.NO_ACTION) {
            this.actionInProgress = ContactFragment.Action.LONG_CLICK;
            this.relativeLayoutDelete.setVisibility(View.VISIBLE);
        }
    }

    private void updateSelectedItem(int position) {
        // A position past the end is ignored, but the counter and the adapter are still refreshed.
        if (listContact!=null && position < listContact.size()) {
            if (listContact.get(position) != null) { // second protection (sometime users is null :o)
                listContact.get(position).setSelectedForDeletionByLongClick(true);
            }
        }
        countNbUserToDelete();
        contactAdapter.notifyDataSetChanged();
    }

    private void stopLongClickAction(Boolean bValidate) {
        // Confirm collects the marked users before requesting any removal, so listContact is not
        // changed while it is scanned. Selection mode stays on until the removal results reach
        // updateView. Cancel unmarks everyone and leaves selection mode at once.
        if (this.actionInProgress == ContactFragment.Action.LONG_CLICK) {
            if (bValidate) { // YOU valid the long click action for delete user
                ViewUtils.activeProgressBar(progressBarWait, true);
                ArrayList<User> listToDelete = new ArrayList<>();
                for (User user : listContact) {
                    if (user != null && user.isSelectedForDeletionByLongClick()) {
                        listToDelete.add(user);
                    }
                }
                // Worked example: with 3 users selected, the first two removal messages lower this
                // to 2 and then 1. The third closes the bar and reloads.
                nbUserToDelete = listToDelete.size();
                for (User userToDelete : listToDelete) {
                    // updateView recognises the results by the what code
                    // NOTIFICATION_BUDDY_DELETED passed here.
                    manager.removeContact(typeContact, userToDelete, weakRefHandler, Constants.NOTIFICATION_BUDDY_DELETED);

                    if (getActivity() != null) {
                        ((MenuActivity) getActivity()).incrCounterAction();
                    }
                }
            }
            else{ // cancel the long click event
                for (User user : listContact) {
                    if (user != null) { // second protection (sometime users is null :o)
                        user.setSelectedForDeletionByLongClick(false);
                    }
                }
                if (contactAdapter != null) {
                    contactAdapter.notifyDataSetChanged();
                }
                this.relativeLayoutDelete.setVisibility(View.GONE);
                this.actionInProgress = ContactFragment.Action.NO_ACTION;
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver lives only between onResume and onPause, so reload broadcasts are handled
        // only while the fragment is in the foreground.
        this.registerReceiver();
        if(getActivity()!=null) {
            ((MenuActivity) getActivity()).onResumeFragment(this.getClass().getSimpleName(), false);
        }
    }

    @Override
    public void onPause() {
        this.unregisterReceiver();
        super.onPause();
    }

    private void registerReceiver() {
        if ((getActivity() != null) && (! this.isReceiverRegistered)) {
            this.receiverMessage = new ReceiverMessage();
            this.getActivity().registerReceiver(this.receiverMessage,
                    new IntentFilter("com.m123.chat.android.library.UpdateBuddyEvent"), Context.RECEIVER_EXPORTED);
            this.isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        // The flag is reset only after a successful unregister. An IllegalArgumentException is
        // logged and the flag stays set.
        if (this.isReceiverRegistered && (this.receiverMessage != null) && (getActivity() != null)) {
            try {
                this.getActivity().unregisterReceiver(this.receiverMessage);
                this.isReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    //-----------------------------------------------
    // BroadcastReceiver of ContactFragment Class
    //-----------------------------------------------
    public class ReceiverMessage extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again before reloading. Each matching broadcast triggers a
            // full loadContact.
            if ((intent != null) && (!TextUtils.isEmpty(intent.getAction())) &&
                    (intent.getAction().equals("com.m123.chat.android.library.UpdateBuddyEvent"))) {
                loadContact();
            }
        }
    }

    //-----------------------------------------------------
    //
    //             Implements Handler class.
    //
    //-----------------------------------------------------
    public static class WeakRefHandler  extends Handler {
        /**
         * A queued message does not keep a destroyed fragment alive, and a static class holds no
         * implicit outer reference.
         */
        private WeakReference<ContactFragment> weakReference;

        private WeakRefHandler(ContactFragment contactFragment) {
            // The loader thread posts here, but handleMessage runs on the main thread because of
            // the main looper.
            super(Looper.getMainLooper());

            this.weakReference = new WeakReference<>(contactFragment);
        }

        private void setTarget(ContactFragment contactFragment) {
            // Clears the old reference first, so a previous fragment instance no longer receives
            // messages.
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(contactFragment);
        }

        @Override
        public void handleMessage(Message message) {
            ContactFragment contactFragment = weakReference.get();

            // A message that arrives after the fragment has been collected is dropped.
            if (contactFragment!=null) {
                contactFragment.updateView(message);
            }
        }
    }

    /**
     * Installs the adapter at most once per listener. initializeAdapter is called directly, then
     * again through ON_CREATE when the observer is added to a lifecycle already at CREATED. The
     * started flag turns the second call into a no-op, or defers the work until ON_CREATE if the
     * first call came too early.
     */
    public class AddAdapterListener implements LifecycleObserver
    {
        private boolean started = false;

        public void initializeAdapter()
        {
            if (!started && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED))
            {
                started = true;
                textViewNoContact.setVisibility(View.GONE);
                listViewContact.setVisibility(View.VISIBLE);

                // A new listener, and so a new adapter, is built for each non-empty load. Each
                // reload therefore replaces the adapter.
                contactAdapter = new ContactAdapter(listContact, getActivity(), manager, pictureLoader);
                listViewContact.setAdapter(contactAdapter);
                if (contactAdapter != null) {
                    contactAdapter.notifyDataSetChanged();
                }

            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate()
        {
            initializeAdapter();
        }
    }

    /**
     * Handles two kinds of message: a removal result tagged with what NOTIFICATION_BUDDY_DELETED, which matches the
     * code passed to removeContact, and the end of loading. Any message whose arg1 is left at 0
     * also enters the second branch.
     */
    private void updateView(Message msg){
        // listViewContact is null once onDestroyView has run.
        if (listViewContact == null) {
            return;
        }
        // In this branch obj is the removed User. Every entry equal to it is removed through the
        // iterator, so the loop can continue after a removal.
        if(msg.what>0 && msg.what==Constants.NOTIFICATION_BUDDY_DELETED){
            if(listContact!=null && !listContact.isEmpty()) {
                User userToDelete = (User) msg.obj;
                for (Iterator<User> iterator = listContact.iterator(); iterator.hasNext();) {
                    try {
                        User user = iterator.next();
                        if (user != null && user.equals(userToDelete)) {
                            iterator.remove();
                        }
                    } catch (Exception e) {}
                }

                if (contactAdapter != null) {
                    contactAdapter.notifyDataSetChanged();
                }

                // Outside selection mode, each removal reloads the list. Inside it, only the last
                // awaited removal closes the bar, resets the state and reloads.
                if(actionInProgress == ContactFragment.Action.LONG_CLICK) {
                    if (nbUserToDelete > 1) {
                        nbUserToDelete--;
                    } else {
                        relativeLayoutDelete.setVisibility(View.GONE);
                        actionInProgress = ContactFragment.Action.NO_ACTION;
                        nbUserToDelete = 0;
                        loadContact();
                    }
                }else{
                    loadContact();
                }

                ViewUtils.activeProgressBar(progressBarWait, false);
            }
        }

        if(msg.arg1==MSG_TYPE_END_LOADING){
            // A non-empty list replaces listContact. An empty one clears the current list in
            // place.
            if (msg.obj instanceof ArrayList) {
                @SuppressWarnings("unchecked")
                ArrayList<User> listLoaded = (ArrayList<User>) msg.obj;
                if (!listLoaded.isEmpty()) {
                    listContact = listLoaded;
                } else if (listContact != null) {
                    listContact.clear();
                }
            }
            ViewUtils.activeProgressBar(progressBarWait, false);
            // With contacts, the ad frame is hidden and an adapter is installed. Otherwise the
            // list is hidden, the empty text is chosen by typeContact, and the host's MREC ad is
            // placed in the frame.
            if (listContact!=null && !listContact.isEmpty()) {
                frameLayoutAd.setVisibility(View.GONE);
                AddAdapterListener adapterListener = new AddAdapterListener();
                adapterListener.initializeAdapter();
                getLifecycle().addObserver(adapterListener);
            }else{
                textViewNoContact.setText(typeContact==Constants.TYPE_CONTACT_BUDDY?ChatApplication.getInstance().getString(R.string.contactNoBuddy):ChatApplication.getInstance().getString(R.string.contactNoBlocked));
                textViewNoContact.setVisibility(View.VISIBLE);
                listViewContact.setVisibility(View.GONE);

                if(getActivity() != null) {
                    AdvertisingUtils.addMRECView(((MenuActivity)getActivity()).getMRECAd(), frameLayoutAd);
                }
            }
        }
    }

    public void sendMessage(Message msg) {
        // Called from the loader thread. The message is silently dropped once onDestroy has nulled
        // the handler.
        if (this.weakRefHandler != null) {
            this.weakRefHandler.sendMessage(msg);
        }
    }
}
