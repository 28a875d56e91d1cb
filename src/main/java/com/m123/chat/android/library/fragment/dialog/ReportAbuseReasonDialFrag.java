/*
 * Shows a list of abuse-report reasons for the user passed in the arguments, and sends the reason
 * the user confirms. onCreateView binds the views, creates or retargets the handler, starts a
 * background thread that fetches the reasons from the Manager, and attaches the item-click
 * listener. The worker threads never touch views. They post integer-coded Messages through
 * sendMessage to a main-looper handler, which holds this fragment weakly and calls updateView.
 * Tapping a reason opens a confirmation dialog. OK runs sendRA on another thread, and on success
 * the fragment broadcasts the reported user's persistent ID and dismisses itself.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.ReasonReportAbuse;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportAbuseReasonDialFrag extends DialogFragment {

    /**
     * Values of Message.what that updateView switches on; they must stay distinct.
     */
    private static final int HANDLER_MSG_END = 2;
    private static final int HANDLER_MSG_REASONS_LOADED = 1;
    private static final int HANDLER_MSG_SEND_FAILED = 3;

    private ProgressBar RAR_progressbar;
    private ListView RAR_list_reason;

    private Manager manager;

    /**
     * Read from the arguments in onCreate and stays null without them; alertDialog and the
     * end-of-send branch dereference it.
     */
    private User selectedUser = null;
    /**
     * Replaced by the loader thread and read on the main thread, where list positions index
     * straight into it.
     */
    private List<ReasonReportAbuse> reasons = new ArrayList<>();

    /**
     * Kept across view recreations and set to null in onDestroy, so messages posted afterwards are
     * dropped by sendMessage.
     */
    private WeakRefHandler weakRefHandler;

    /**
     * Permet d'afficher une alert lors du clic sur une raison
     */
    private void alertDialog(final ReasonReportAbuse selectedReason) {

        // Binds the confirmation buttons: the reason comes from the enclosing method's parameter.
        class CustomDialog extends DefaultDialog
        {
            public CustomDialog(Context context)
            {
                super(context);
            }

            @Override
            public void display()
            {
                super.build();
            }

            @Override
            public void onNegativeButtonListener()
            {
                // Cancel also dismisses this reason list, so cancelling ends the whole report
                // flow.
                forceCancel();

                ReportAbuseReasonDialFrag.this.dismiss();
            }

            @Override
            public void onPositiveButtonListener()
            {
                // OK only starts the send; this fragment stays open until the end message
                // dismisses it.
                sendRA(selectedReason);
            }
        }

        CustomDialog dialog = new CustomDialog(getActivity());

        int alertTextResId = R.string.RAActionAlertText;
        dialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.RAActionAlertTitle));

        // The VIP wording is used only when both the current user and the reported user are VIP
        // according to the manager.
        if(manager.isVIPUser() && manager.isVIPUser(selectedUser))
            alertTextResId = R.string.RAActionAlertText_vip;

        // The "{pseudo}" placeholder becomes the displayable pseudo in double quotes, e.g. a
        // display name X is inserted as "X".
        dialog.setText(ChatApplication.getInstance().getString(alertTextResId).replace("{pseudo}", "\"" + UserUtils.getPseudoToDisplay(selectedUser.getNickname()) + "\""));
        dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
        dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));

        dialog.display();
    }

    /**
     * Permet d'init les composants
     * @param v La vue représentant le dialogFragment
     */
    private void initComponents(View v){
        TextView textTitle = v.findViewById(R.id.RAR_text_title);
        RAR_list_reason = v.findViewById(R.id.RAR_list_reason);
        RAR_progressbar = v.findViewById(R.id.RAR_progressbar);

        ViewUtils.updateTypeFace(new ArrayList<>(Collections.singletonList(textTitle)));
    }

    /**
     * Permet d'instancier le handler
     */
    private void initHandler() {
        // On view recreation the existing handler is pointed at this instance instead of creating
        // a second one.
        if (weakRefHandler == null)
            weakRefHandler = new WeakRefHandler(this);
        else
            weakRefHandler.setTarget(this);
    }

    /**
     * Permet de charger les raisons
     */
    private void loadViewReasons() {
        ViewUtils.activeProgressBar(RAR_progressbar, true);

        // The fetch runs off the main thread. The message is sent even when the fetch throws, so
        // the spinner always stops, and reasons then keeps its previous content.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    reasons = manager.getReasonsRA();
                } catch (Exception e){
                    e.printStackTrace();
                }

                Message msg = new Message();
                msg.what = HANDLER_MSG_REASONS_LOADED;

                sendMessage(msg);
            }
        }).start();
    }

    /**
     * Permet de recevoir une instance du dialogFragment
     * @return La nouvelle instance
     */
    public static ReportAbuseReasonDialFrag newInstance(User user) {
        // Only builds the argument bundle; the user is read back under the same key in onCreate.
        ReportAbuseReasonDialFrag frag = new ReportAbuseReasonDialFrag();

        Bundle bundle = new Bundle();
        bundle.putParcelable("REPORTABUSE_USER", user);
        frag.setArguments(bundle);

        return frag;
    }

    /**
     * Permet d'init les listeners
     */
    private void onClickListener() {
        RAR_list_reason.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match reasons because the adapter labels are built from it in the same
                // order.
                alertDialog(reasons.get(position));
            }
        });
    }

    /**
     * Permet d'envoyer le signalement
     */
    private void sendRA(final ReasonReportAbuse reasonSelected) {
        ViewUtils.activeProgressBar(RAR_progressbar, true);

        // Success and failure both post a message; failure only stops the spinner so the user can
        // pick again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.sendReportAbuse(selectedUser, reasonSelected);

                    Message msg = new Message();
                    msg.what = HANDLER_MSG_END;

                    sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();

                    Message msgFailed = new Message();
                    msgFailed.what = HANDLER_MSG_SEND_FAILED;
                    sendMessage(msgFailed);
                }
            }
        }).start();
    }

    /**
     * Permet de mettre à jour la vue
     */
    private void updateView(Message msg) {
        // Runs on the main thread, called by the handler.
        if (msg != null) {
            switch (msg.what) {
                case HANDLER_MSG_REASONS_LOADED:
                    ViewUtils.activeProgressBar(RAR_progressbar, false);

                    // One label per reason, in list order, so item positions line up with reasons.
                    List<String> reasonsList = new ArrayList<>();
                    for(ReasonReportAbuse r : reasons){
                        reasonsList.add(r.getLabel());
                    }

                    // The adapter is built only while attached to an activity, since it needs that
                    // context.
                    if (getActivity() != null) {
                        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_single_choice, reasonsList);
                        RAR_list_reason.setAdapter(adapter);
                        RAR_list_reason.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    }
                    break;
                case HANDLER_MSG_SEND_FAILED:
                    // Stop the spinner so the user can pick a reason again.
                    ViewUtils.activeProgressBar(RAR_progressbar, false);
                    break;
                case HANDLER_MSG_END:
                    ViewUtils.activeProgressBar(RAR_progressbar, false);

                    // Broadcast event report abuse
                    Intent i = new Intent("com.m123.chat.android.library.ReportAbuseEvent");
                    // Receivers identify the reported user by the persistent ID under this extra
                    // key.
                    i.putExtra("USER_PERSISTENT_ID", selectedUser.getPersistentId());
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(i);
                    }

                    // Any exception from dismiss is ignored.
                    try {
                        dismiss();
                    } catch (Exception e) {
                    }
                default:
                    break;
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null)
            selectedUser = getArguments().getParcelable("REPORTABUSE_USER");

        // The shared Manager comes from the application instance and serves both the fetch and the
        // send.
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the dialog title bar; a NullPointerException while doing so is ignored.
        try {
            if (getDialog() != null && getDialog().getWindow() != null)
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException ignored) {
        }

        View view = inflater.inflate(R.layout.dialog_frag_reportabuse_reason, container);

        // Order matters: views are bound before the loader and listener use them, and the handler
        // exists before the thread can post its result.
        initComponents(view);
        initHandler();
        loadViewReasons();
        onClickListener();

        return view;
    }

    @Override
    public void onDestroy() {
        // Messages from threads still running after this point are discarded by sendMessage.
        weakRefHandler = null;

        if(reasons != null)
            reasons.clear();

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Drops queued messages so updateView does not run against the views nulled below.
        if(weakRefHandler != null)
            weakRefHandler.removeCallbacksAndMessages(null);

        if(RAR_list_reason != null)
            RAR_list_reason.setOnItemClickListener(null);

        RAR_list_reason = null;

        RAR_progressbar = null;

        super.onDestroyView();
    }

    /**
     * Handler de sending messages
     * @param msg Le message à envoyer
     */
    public void sendMessage(Message msg) {
        // Posting is a no-op once the handler has been cleared in onDestroy.
        if (weakRefHandler != null)
            weakRefHandler.sendMessage(msg);
    }

    /**
     * Classe static
     */
    public static class WeakRefHandler extends Handler {
        /**
         * A weak reference, so pending messages do not keep the fragment alive.
         */
        private WeakReference<ReportAbuseReasonDialFrag> weakReference;

        private void setTarget(ReportAbuseReasonDialFrag target) {
            // Releases the old target before pointing at the new fragment instance.
            weakReference.clear();
            this.weakReference = new WeakReference<>(target);
        }

        private WeakRefHandler(ReportAbuseReasonDialFrag frag) {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // sent the message.
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message goes to the current target's updateView.
            weakReference.get().updateView(msg);
        }
    }
}
