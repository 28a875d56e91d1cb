/*
 * Loads the current user's profile on a background thread, or the VIP profile when the manager
 * reports a VIP user, then posts a message to a main-looper handler that hides the progress bar
 * and fills a grid with the user's album contents. Tapping an item stores that one content in the
 * manager as the uploaded contents, broadcasts a selection event, releases the album's cached
 * pictures and dismisses the dialog. An empty album opens an empty-album dialog instead. The
 * handler holds the fragment weakly. It is created or retargeted in onCreateView, has its pending
 * messages removed in onDestroyView and is dropped in onDestroy, after which sendMessage does
 * nothing.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.adapter.AlbumContentAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A dialog fragment that allows user to view and select contents from an user album
 */
public class AlbumContentSelectDialogFragment extends DialogFragment {

    /*** Constants*/
    private static final int MSG_LOAD_DATA_CONTENTS = 1;

    /*** Variables*/
    /**
     * handler for Async stuff
     */
    private WeakRefHandler weakRefHandler;
    /**
     * asynchronous download
     */
    private PictureLoader pictureLoader;

    /*views*/
    private View view;
    private ProgressBar albumContent_progressbar;

    /*data*/
    private User user;
    /**
     * Application-wide manager taken in onCreate; it supplies the user and the VIP profile lookup,
     * and it receives the selected contents.
     */
    private Manager manager;


    /*** Static methods*/

    public static AlbumContentSelectDialogFragment newInstance() {
        return new AlbumContentSelectDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
        // Shared with the grid adapter, and used again after a selection to drop the album's
        // cached pictures.
        pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //remove dialog title from the window
        try {
            // Skipped when there is no dialog or window; any NullPointerException from this call
            // is swallowed so the view still inflates.
            if (getDialog() != null && getDialog().getWindow() != null)
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException npe) {
        }

        //populate view
        view = inflater.inflate(R.layout.dialog_fragment_albumcontent, container);
        albumContent_progressbar = view.findViewById(R.id.albumContent_progressbar);

        //init
        initHandler();
        // initHandler must run before updateContents because the loader thread reports through
        // weakRefHandler; without a handler its message is dropped and the progress bar keeps
        // spinning.
        updateContents();

        return view;
    }

    @Override
    public void onDestroy() {
        // Once cleared, sendMessage ignores results that the loader thread posts late.
        weakRefHandler = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The field is read once, so the null check and the call use the same handler.
        final Handler ref = weakRefHandler;
        if (ref != null)
            ref.removeCallbacksAndMessages(null);
        albumContent_progressbar = null;
        view = null;
        super.onDestroyView();
    }

    public void sendMessage(Message msg) {
        // Can be called from any thread; the handler runs on the main looper, so updateView always
        // runs on the UI thread.
        final Handler ref = weakRefHandler;
        if (ref != null)
            ref.sendMessage(msg);
    }

    /**
     * display albums contents, refresh gridview with user contents
     */
    private void displayContents() {
        // When the manager returned no user, nothing is shown, not even the empty-album dialog.
        if (user != null) {
            if (user.getContentsAlbums() != null && !user.getContentsAlbums().isEmpty()) {
                GridView photoGrid = view.findViewById(R.id.albumContent_grid);
                // The adapter gets the same list that the click position indexes.
                photoGrid.setAdapter(new AlbumContentAdapter(user.getContentsAlbums(), getActivity(), pictureLoader));

                photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                        //store selected content
                        Intent intent = new Intent("com.m123.chat.android.library.AlbumContentSelectedEvent");
                        final List<Content> selectedContents = new ArrayList<>();
                        // Only the tapped content is passed on, as a one-item list.
                        selectedContents.add(user.getContentsAlbums().get(pos));
                        // Stored before the broadcast so that receivers reading the manager find
                        // the selection.
                        manager.setContentsUploaded(selectedContents);

                        if (getActivity() != null)
                            getActivity().sendBroadcast(intent);
                        try {
                            // Releases the album pictures at 200x200; dismiss runs on both paths,
                            // so a failure here does not leave the dialog open.
                            PictureUtils.removeContents(pictureLoader,user.getContentsAlbums(),200,200);
                            dismiss();
                        } catch (Exception e) {
                            dismiss();
                        }
                    }
                });
            } else {//message no content...
                Dialogs.emptyAlbumDialog(getActivity(), this);
            }
        }
    }

    /**
     * init handler
     */
    private void initHandler() {
        // A reused handler is pointed at this instance, and its old weak reference is cleared.
        if (weakRefHandler == null)
            weakRefHandler = new WeakRefHandler(this);
        else
            weakRefHandler.setTarget(this);
    }

    /**
     * load contents list from user album (async), then notice handler
     */
    private void updateContents() {
        // Stays visible until updateView receives the load message.
        ViewUtils.activeProgressBar(albumContent_progressbar,true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // VIP users get their profile through getProfileVIPUser, given the base user;
                    // other users use the manager's user directly.
                    if (manager.isVIPUser()) {
                        user = manager.getProfileVIPUser(manager.getUser());
                    } else {
                        user = manager.getUser();
                    }

                    // Sent only when loading succeeds; after an exception no message goes out.
                    Message msg = new Message();
                    msg.arg1 = MSG_LOAD_DATA_CONTENTS;
                    sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Update View (from some background threads, using handler)
     */
    private void updateView(final Message msg) {
        if (msg != null) {
            if (msg.arg1 == MSG_LOAD_DATA_CONTENTS) {
                ViewUtils.activeProgressBar(albumContent_progressbar,false);
                displayContents();
            }
        }
    }


    /*** DEFINED CLASSES*/

    /**
     * Handler
     */
    public static class WeakRefHandler extends Handler {
        private WeakReference<AlbumContentSelectDialogFragment> weakReference;

        private WeakRefHandler(AlbumContentSelectDialogFragment fragment) {
            // The main looper makes handleMessage run on the UI thread whichever thread sends.
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            weakReference.get().updateView(msg);
        }

        private void setTarget(AlbumContentSelectDialogFragment fragment) {
            weakReference.clear();
            weakReference = new WeakReference<>(fragment);
        }
    }

}
