/*
 * Asks the user to confirm account deletion and runs it against the server. A click disables the
 * button, shows the progress bar and calls manager.deleteProfile on a new thread. The result
 * travels back in a Message, with arg1 as the type tag and arg2 as the result or -1 after an
 * exception, through a static handler that holds only a weak reference to the fragment. updateView
 * then resets the UI, and on success it broadcasts and dismisses the dialog. The handler survives
 * view re-creation by being retargeted; its pending messages are cleared in onDestroyView, and it
 * is dropped in onDestroy.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.HtmlTextHelper;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeleteProfileDialogFragment extends DialogFragment {

    /**
     * Tag placed in arg1; updateView ignores messages that carry any other value.
     */
    private final static int MSG_TYPE_DELETE_PROFILE = 1;
    private ProgressBar progressBarWait;
    private Manager manager;
    private TextView buttonOk;
    /**
     * Created by the first initHandler call and reused, with a new target, when the view is
     * created again.
     */
    private WeakRefHandler weakRefHandler;

    /**
     * Static, so it holds no hidden reference to the outer fragment; only the weak reference links
     * it, and the fragment can be collected while a message is pending.
     */
    public static class WeakRefHandler extends Handler {
        private WeakReference<DeleteProfileDialogFragment> weakReference;

        /**
         * Points the reused handler at the current fragment instance.
         */
        private void setTarget(DeleteProfileDialogFragment target) {
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(target);
        }

        private WeakRefHandler(DeleteProfileDialogFragment target) {
            // Main looper, so updateView runs on the UI thread.
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            // Forwards every message; the filtering by tag and result happens in updateView.
            weakReference.get().updateView(msg);
        }
    }

    private void deleteProfile() {
        // Stays disabled until updateView re-enables it on the reply.
        buttonOk.setEnabled(false);
        ViewUtils.activeProgressBar(progressBarWait, true);

        new Thread(new Runnable() {
            public void run() {
                try {
                    final int result = manager.deleteProfile();

                    // The deletion event is logged only on success while attached; the cast
                    // expects a MenuActivity host.
                    if(result == Constants.HTTP_RESPONSE_CODE_OK && getActivity() != null){
                        ((MenuActivity) getActivity()).getFirebaseAnalytics().logEvent("settings_account_delete", null);
                    }

                    // Sent for every result. The result travels in arg2, so the broadcast and
                    // dismiss happen only when deleteProfile returns 0.
                    final Message message = new Message();
                    message.arg1 = MSG_TYPE_DELETE_PROFILE;
                    message.arg2 = result;
                    sendMessage(message);
                } catch (Exception exc) {
                    exc.printStackTrace();
                    final Message message = new Message();
                    message.arg1 = MSG_TYPE_DELETE_PROFILE;
                    // -1 stands for an exception, so the UI is still reset instead of being left
                    // waiting.
                    message.arg2 = -1;
                    sendMessage(message);
                }
            }
        }).start();
    }

    private void initComponents(View view) {
        final TextView textTitle = view.findViewById(R.id.textViewDeleteProfile);
        buttonOk = view.findViewById(R.id.buttonOk);

        buttonOk.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.buttonDeleteProfile), HtmlCompat.FROM_HTML_MODE_LEGACY));

        HtmlTextHelper.setHtmlText(ChatApplication.getInstance(), R.string.textViewDeleteProfile, 0, textTitle);
        progressBarWait = view.findViewById(R.id.progressBarWait);

        final List<TextView> textViewList = Arrays.asList(textTitle, buttonOk);
        ArrayList<TextView> textViewArrayList = new ArrayList<>(textViewList);
        ViewUtils.updateTypeFace(textViewArrayList);
        // The list is only needed for the typeface call, so it is emptied right after.
        textViewArrayList.clear();
    }

    private void initHandler() {
        // The first onCreateView creates the handler; later calls retarget it to this instance.
        if(weakRefHandler == null){
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    public static DeleteProfileDialogFragment newInstance() {
        return new DeleteProfileDialogFragment();
    }

    private void onClickListener() {
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteProfile();
            }
        });
    }

    private void updateView(Message msg) {
        if (msg != null && msg.arg1 == MSG_TYPE_DELETE_PROFILE) {
            // The view fields are null after onDestroyView, so a late message changes nothing.
            if (buttonOk == null || progressBarWait == null) {
                return;
            }
            buttonOk.setEnabled(true);
            ViewUtils.activeProgressBar(progressBarWait, false);
            // On failure the dialog stays open with the button enabled, so the user can retry.
            if (msg.arg2 != Constants.HTTP_RESPONSE_CODE_OK) {
                return;
            }

            // Tells receivers registered for this action that the profile was deleted.
            final Intent intent = new Intent("com.m123.chat.android.library.DeleteProfileEvent");
            if (getActivity() != null) {
                getActivity().sendBroadcast(intent);
            }

            try {
                dismiss();
            } catch(Exception exc) {/* do nothing */}
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch(NullPointerException exception) {/* do nothing */}
        final View view = inflater.inflate(R.layout.dialog_fragment_delete_profile, container);

        initComponents(view);
        initHandler();
        onClickListener();

        return view;
    }

    @Override
    public void onDestroy() {
        // sendMessage then does nothing for a worker thread that finishes late.
        weakRefHandler = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pending replies are removed before the view fields are nulled, so updateView does not
        // act on a torn-down view.
        if(weakRefHandler != null) {
            weakRefHandler.removeCallbacksAndMessages(null);
        }
        if(buttonOk != null) {
            buttonOk.setOnClickListener(null);
        }
        buttonOk = null;
        progressBarWait = null;
        super.onDestroyView();
    }

    /**
     * Called from the worker thread; the message is dropped once the handler is gone.
     */
    public void sendMessage(Message msg) {
        if (weakRefHandler != null) {
            weakRefHandler.sendMessage(msg);
        }
    }
}
