/*
 * Lets the signed-in user edit the comment on their profile, saving or deleting it on a background
 * thread and reporting the result back on the main thread. onCreateView reads the user from the
 * manager, finds the views, sets up the handler and click listener, then fills the field in
 * displayData. A button click runs updateUserAccount, which either dismisses or starts
 * updateComment or deleteComment. Those worker threads post a Message through sendMessage to
 * WeakRefHandler, whose handleMessage calls updateView on the main looper. errorComment is shared
 * between worker threads and updateView, and resetDisplayError clears it before each attempt.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.HtmlTextHelper;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommentEditDialogFragment extends DialogFragment {

    /**
     * Codes carried in Message.arg1 and switched on in updateView: the toast type leads to an
     * alert, a broadcast and dismissal, while the error type shows the inline error text.
     */
    private static final int MSG_TYPE_TOAST = 1;
    private static final int MSG_TYPE_ERROR = 2;

    /**
     * Handler on the main looper that holds the fragment only through a WeakReference, so a queued
     * message does not keep the fragment reachable.
     */
    public static class WeakRefHandler extends Handler {
        private WeakReference<CommentEditDialogFragment> weakReference;

        /**
         * Called by initHandler when the handler field is still set, so the existing handler is
         * pointed at this instance instead of a second one being built.
         */
        private void setTarget(final CommentEditDialogFragment fragment) {
            weakReference.clear();
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Runs on the main thread, which lets updateView touch views even though the messages
            // come from worker threads.
            weakReference.get().updateView(msg);
        }

        private WeakRefHandler(final CommentEditDialogFragment fragment) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(fragment);
        }
    }

    private WeakRefHandler weakRefHandler;
    private Manager manager;
    private PictureLoader pictureLoader;
    private User selectedUser;

    // View
    private TextView Comment_button;
    private ProgressBar Comment_progressbar;
    private EditText Comment_edit;
    private TextView Comment_text_error;

    /**
     * Comment loaded from the user in displayData; updateUserAccount compares the entered text
     * with it to choose between dismissing, updating and deleting.
     */
    private String currentComment;
    /**
     * Written on a worker thread and read by updateView on the main thread when an error-type
     * message arrives.
     */
    private String errorComment;

    public static CommentEditDialogFragment newInstance() {
        return new CommentEditDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.manager = ChatApplication.getInstance().getManager();
        this.pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is added. Any NullPointerException
        // is ignored, so view creation still goes ahead without the title change.
        try {
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (NullPointerException ignored) {
        }
        View view = inflater.inflate(R.layout.dialog_fragment_comment_edit, container);
        // Order matters: displayData and onClickListener use the views found in initComponents,
        // and displayData also needs selectedUser.
        this.selectedUser = manager.getUser();
        initComponents(view);
        initHandler();
        onClickListener();
        displayData();
        return view;
    }

    @Override
    public void onDestroy() {
        // With the handler gone, sendMessage does nothing, so a worker thread finishing after
        // destruction posts nothing.
        weakRefHandler = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending message, so updateView cannot run against the view
        // fields nulled below.
        if (weakRefHandler != null) {
            weakRefHandler.removeCallbacksAndMessages(null);
        }
        if (Comment_edit != null) {
            Comment_edit.clearFocus();
            Comment_edit.setOnFocusChangeListener(null);
            Comment_edit.setOnClickListener(null);
            Comment_edit.setCustomSelectionActionModeCallback(null);
        }
        if (Comment_button != null) {
            Comment_button.setOnClickListener(null);
        }
        Comment_edit = null;
        Comment_text_error = null;
        Comment_button = null;
        Comment_progressbar = null;
        super.onDestroyView();
    }

    /**
     * Keeps a single handler: it is created on the first view creation and retargeted on later
     * ones.
     */
    private void initHandler() {
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(CommentEditDialogFragment.this);
        } else {
            weakRefHandler.setTarget(CommentEditDialogFragment.this);
        }
    }

    private void initComponents(View view) {
        TextView Comment_text_title = view.findViewById(R.id.Comment_text_title);
        TextView Comment_text_comment = view.findViewById(R.id.Comment_text_comment);
        TextView Comment_tip_unauthorized = view.findViewById(R.id.Comment_tip_unauthorized);
        this.Comment_text_error = view.findViewById(R.id.Comment_text_error);
        this.Comment_edit = view.findViewById(R.id.Comment_edit);
        this.Comment_button = view.findViewById(R.id.Comment_button);
        this.Comment_progressbar = view.findViewById(R.id.Comment_progressbar);

        Spanned spannedHtml = HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.settings_profile_edit_tip_unauthorized), HtmlCompat.FROM_HTML_MODE_LEGACY);
        Comment_tip_unauthorized.setText(spannedHtml);

        // The EditText and the button are TextView subclasses, so all six views get the same
        // typeface update. The list is copied into an ArrayList before being passed on.
        List<TextView> textViewList = Arrays.asList(Comment_text_title, Comment_text_comment, Comment_tip_unauthorized, Comment_edit, Comment_button, Comment_text_error);
        ViewUtils.updateTypeFace(new ArrayList<>(textViewList));
        HtmlTextHelper.setHtmlText(ChatApplication.getInstance(), R.string.validate, 0, Comment_button);
    }

    private void onClickListener() {
        Comment_button.setOnClickListener(v -> updateUserAccount());
    }

    /**
     * Example: with currentComment "hi", the text "hi" dismisses, "hello" calls updateComment, an
     * empty field calls deleteComment, and an empty field with no current comment dismisses. Text
     * equal to the tip string also counts as unchanged. Any exception from dismiss is ignored.
     */
    private void updateUserAccount() {
        resetDisplayError();
        KeyboardUtils.close(Comment_edit);
        if (Comment_edit.getText() != null && !TextUtils.isEmpty(Comment_edit.getText().toString())) {
            String enteredIntroductionText = Comment_edit.getText().toString();
            String tipIntroductionText = ChatApplication.getInstance().getString(R.string.settings_profile_edit_tip);
            if (enteredIntroductionText.equals(currentComment) || enteredIntroductionText.equals(tipIntroductionText)) {
                try {
                    this.dismiss();
                } catch (Exception ignored) {
                }
            } else {
                updateComment();
            }
        } else {
            if (!TextUtils.isEmpty(currentComment)) {
                deleteComment();
            } else {
                try {
                    this.dismiss();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * An existing comment goes into the field as editable text; otherwise the tip only appears as
     * a hint, so the field's text stays empty.
     */
    private void displayData() {
        if (selectedUser != null) {
            currentComment = selectedUser.getComment();
            if (!TextUtils.isEmpty(currentComment)) {
                this.Comment_edit.setText(currentComment);
            } else {
                Comment_edit.setHint(ChatApplication.getInstance().getString(R.string.settings_profile_edit_tip));
            }
        }
    }

    /**
     * The button is disabled and the progress bar runs until updateView restores them. The network
     * call runs off the main thread.
     */
    private void deleteComment() {
        Comment_button.setEnabled(false);
        ViewUtils.activeProgressBar(Comment_progressbar, true);
        new Thread(() -> {
            try {
                int responseCode = manager.deleteDescription();
                String message = "";
                switch (responseCode) {
                    case Constants.HTTP_RESPONSE_CODE_OK:
                        message = getString(R.string.descriptionValidate);
                        break;
                    // These codes only call reconnectUser and leave both message and errorComment
                    // empty, so neither check below posts a Message and updateView is not reached.
                    case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
                    case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
                        manager.reconnectUser(getActivity(), pictureLoader);
                        break;
                    // Any other code takes the error path, which shows the error text and keeps
                    // the dialog open.
                    default:
                        errorComment = getString(R.string.httpFailure);
                        break;
                }
                // On a success code only the toast-type message is posted, because errorComment
                // was cleared by resetDisplayError before this thread started.
                if (!TextUtils.isEmpty(message)) {
                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_TOAST;
                    msg.obj = message;
                    sendMessage(msg);
                }
                if (!TextUtils.isEmpty(errorComment)) {
                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_ERROR;
                    msg.obj = errorComment;
                    sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void updateComment() {

        Comment_button.setEnabled(false);
        ViewUtils.activeProgressBar(Comment_progressbar, true);

        new Thread(() -> {
            try {
                int responseCode = manager.updateDescriptionProfile(Comment_edit.getText().toString());
                String message = "";
                switch (responseCode) {
                    case Constants.HTTP_RESPONSE_CODE_OK:
                        // VIP users get a different success text, and the host activity's action
                        // counter is incremented. The cast requires the host to be a MenuActivity.
                        if (manager.isVIPUser(manager.getUser())) {
                            message = getString(R.string.descriptionValidateVIP);
                            if (getActivity() != null) {
                                ((MenuActivity) getActivity()).incrCounterAction();
                            }
                        } else {
                            message = getString(R.string.descriptionValidate);
                        }
                        break;
                    // The server rejected the text. updateView shows errorComment itself, not
                    // msg.obj, so this string is what appears under the field.
                    case Constants.HTTP_RESPONSE_CODE_ERROR_COMMENT_INVALID:
                        errorComment =  getString(R.string.commentInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
                    case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
                        manager.reconnectUser(getActivity(), pictureLoader);
                        break;
                    default:
                        errorComment = getString(R.string.httpFailure);
                        break;
                }
                if (!TextUtils.isEmpty(message)) {
                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_TOAST;
                    msg.obj = message;
                    sendMessage(msg);
                }
                if (!TextUtils.isEmpty(errorComment)) {
                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_ERROR;
                    msg.obj = message;
                    sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Runs at each click, so an earlier error is hidden and does not trigger another error post on
     * the next attempt.
     */
    private void resetDisplayError() {
        errorComment = null;
        Comment_text_error.setVisibility(View.GONE);
    }

    /**
     * Both message types first re-enable the button and stop and hide the progress bar. Only then
     * does the type decide between closing and showing the error.
     */
    private void updateView(Message msg) {
        if (msg != null) {
            Comment_button.setEnabled(true);
            ViewUtils.activeProgressBar(Comment_progressbar, false);
            Comment_progressbar.setVisibility(View.GONE);
            switch (msg.arg1) {
                case MSG_TYPE_TOAST:
                    String message = ((String) msg.obj);
                    ViewUtils.customPositiveAlert(getActivity(), message);
                    // Update user information
                    Intent intent = new Intent("com.m123.chat.android.library.UpdateUserCommentInfoEvent");
                    intent.putExtra("NEW_USER_COMMENT", Comment_edit.getText().toString());
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                    try {
                        this.dismiss();
                    } catch (Exception ignored) {
                    }
                    break;
                case MSG_TYPE_ERROR:
                    Comment_text_error.setVisibility(View.VISIBLE);
                    Comment_text_error.setText(errorComment);
                    break;
            }
        }
    }

    /**
     * Messages sent after onDestroy has nulled the handler are silently dropped.
     */
    public void sendMessage(final Message msg) {
        if (weakRefHandler != null) {
            weakRefHandler.sendMessage(msg);
        }
    }
}
