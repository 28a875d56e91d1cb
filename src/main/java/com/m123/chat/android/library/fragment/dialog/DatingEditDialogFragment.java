/*
 * Shows the signed-in user's dating preferences as five checkboxes and saves the edited choice to
 * the server. In onCreateView the stored service type, dating type and dating sex are turned into
 * checked boxes, and the validate button turns the boxes back into three ints. Those ints are sent
 * on a new thread, and the outcome comes back to the main thread through handlerMessage. The
 * handler re-enables the button and hides the progress bar; on success it also shows an alert,
 * sends a broadcast and dismisses the dialog. The manager must be set in onCreate before
 * onCreateView runs, and nulling the handler in onDestroy makes late results from the thread be
 * dropped.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class DatingEditDialogFragment extends DialogFragment {

    /**
     * Value of arg1 that marks a saved update; any other arg1, including the 0 of an empty
     * Message, only resets the button and progress bar.
     */
    private final static int MSG_TYPE_DATA_UPDATED = 1;
    /**
     * The two gender boxes map to dating sex, friend maps to the chat service, and fun and serious
     * map to service type dating plus a dating type; all are nulled in onDestroyView.
     */
    private CheckBox dating_checkbox_gender_m, dating_checkbox_gender_w, dating_checkbox_dating_friend,
            dating_checkbox_dating_serious, dating_checkbox_dating_fun;
    private ProgressBar progressBarWait;
    /**
     * Shared between the worker thread, which posts through sendMessage, and the main thread,
     * which handles the result; set to null in onDestroy.
     */
    private Handler handlerMessage;
    /**
     * Read once from manager.getUser() in onCreateView; displayData reads its preferences and the
     * worker thread reads its weight and height.
     */
    private User selectedUser;
    private TextView dating_button;
    private Manager manager;

    // Service type: 1 = friends, 2 = dating, 3 = dating and friends
    // Dating type: 1 = fun, 2 = serious, 3 = fun and serious
    // Dating sex: 1 = men, 2 = women, 3 = both
    private void displayData() {
        // Only ever sets boxes to checked, never clears them, and checks nothing when the service
        // type is null or not above zero.
        if(selectedUser != null
                && selectedUser.getServiceType() != null
                && selectedUser.getServiceType() > 0) {
            final int serviceType = selectedUser.getServiceType();

            // SERVICE_TYPE_ALL ticks friend here and then also enters the dating branch below.
            if(serviceType == Constants.SERVICE_TYPE_CHAT || serviceType == Constants.SERVICE_TYPE_ALL) {
                dating_checkbox_dating_friend.setChecked(true);
            }
            if(serviceType == Constants.SERVICE_TYPE_DATING || serviceType == Constants.SERVICE_TYPE_ALL) {
                if(selectedUser.getDatingInformations() != null
                        &&  selectedUser.getDatingInformations().getType() != null) {

                    // Objects.equals compares the boxed Integer with the boxed constant by value,
                    // so a stored type equal to DATING_INFORMATIONS_TYPE_ALL ticks both fun and
                    // serious.
                    if(Objects.equals(selectedUser.getDatingInformations().getType(), Integer.valueOf(Constants.DATING_INFORMATIONS_TYPE_SERIOUS))) {
                        dating_checkbox_dating_serious.setChecked(true);
                    } else if(Objects.equals(selectedUser.getDatingInformations().getType(), Integer.valueOf(Constants.DATING_INFORMATIONS_TYPE_FUN))) {
                        dating_checkbox_dating_fun.setChecked(true);
                    } else if(Objects.equals(selectedUser.getDatingInformations().getType(), Integer.valueOf(Constants.DATING_INFORMATIONS_TYPE_ALL))) {
                        dating_checkbox_dating_fun.setChecked(true);
                        dating_checkbox_dating_serious.setChecked(true);
                    }
                }
            }

            // Sex is read outside the dating branch, so the gender boxes show the stored sex even
            // for a chat-only service type.
            if(selectedUser.getDatingInformations() != null
                    &&  selectedUser.getDatingInformations().getSex() != null) {
                final int userSex = selectedUser.getDatingInformations().getSex();
                if(userSex == Constants.DATING_INFORMATIONS_SEX_MAN) {
                    dating_checkbox_gender_m.setChecked(true);
                } else if(userSex == Constants.DATING_INFORMATIONS_SEX_WOMAN) {
                    dating_checkbox_gender_w.setChecked(true);
                } else if(userSex == Constants.DATING_INFORMATIONS_SEX_MAN_WOMAN) {
                    dating_checkbox_gender_w.setChecked(true);
                    dating_checkbox_gender_m.setChecked(true);
                }
            }
        }
    }

    private void initComponents(View view) {
        final LinearLayout linearGender = view.findViewById(R.id.dating_linear_gender);
        final TextView textTitle = view.findViewById(R.id.dating_text_title);
        final TextView textGender = view.findViewById(R.id.dating_text_gender);
        final TextView textDating = view.findViewById(R.id.dating_text_dating);

        dating_checkbox_gender_m = view.findViewById(R.id.dating_checkbox_gender_m);
        dating_checkbox_gender_w = view.findViewById(R.id.dating_checkbox_gender_w);
        dating_checkbox_dating_friend = view.findViewById(R.id.dating_checkbox_dating_friend);
        dating_checkbox_dating_fun = view.findViewById(R.id.dating_checkbox_dating_fun);
        dating_checkbox_dating_serious = view.findViewById(R.id.dating_checkbox_dating_serious);
        dating_button = view.findViewById(R.id.dating_button);
        progressBarWait = view.findViewById(R.id.progressBarWait);

        // The label goes through HTML parsing so markup in the string resource is rendered.
        dating_button.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.validate), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // The checkboxes and the button can share this list because CheckBox is a TextView
        // subclass.
        final List<TextView> textViewList = Arrays.asList(textTitle, textGender, textDating, dating_checkbox_gender_m,
                dating_checkbox_gender_w, dating_checkbox_dating_friend, dating_checkbox_dating_fun,
                dating_checkbox_dating_serious, dating_button);

        ArrayList<TextView> textViewArrayList = new ArrayList<>(textViewList);
        ViewUtils.updateTypeFace(textViewArrayList);

        // With the gender row hidden, updateUserAccount also skips the gender boxes and keeps its
        // DATING_INFORMATIONS_SEX_MAN default.
        if(manager.isAppOnlyForMan()) {
            linearGender.setVisibility(View.GONE);
        }
    }

    private void initHandler() {
        // Bound to the main looper so handleMessage may touch views even though messages are
        // posted from the worker thread.
        handlerMessage = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Runs for every message, so the button and progress bar are reset after a failure
                // as well.
                dating_button.setEnabled(true);
                ViewUtils.activeProgressBar(progressBarWait, false);
                if (msg.arg1 == MSG_TYPE_DATA_UPDATED) {
                    ViewUtils.customPositiveAlert(getActivity(), ChatApplication.getInstance().getString(R.string.settings_profile_updated));
                    // Tells receivers registered for this action that the dating info changed; it
                    // is sent only while the fragment is attached.
                    final Intent intent = new Intent("com.m123.chat.android.library.UpdateUserDatingInfoEvent");
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                    // Any exception from dismiss is swallowed, since the update is already saved
                    // and announced.
                    try {
                        dismiss();
                    } catch(Exception exc) {/* do nothing */}
                }
            }
        };
    }

    public static DatingEditDialogFragment newInstance() {
        return new DatingEditDialogFragment();
    }

    private void onClickListener() {
        // Each click starts one update; updateUserAccount disables the button until the handler
        // gets a reply, which blocks double submission.
        dating_button.setOnClickListener(v -> {
            updateUserAccount();
        });
    }

    private void updateDataOnServer(final int serviceType, final int datingType, final int datingSex) {
        // The network call runs on its own thread so the main thread is not blocked.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A null weight or height is sent as 0, because the update call takes them
                    // together with the dating fields.
                    final int weight = selectedUser.getWeight() != null ? selectedUser.getWeight() : 0;
                    final int height = selectedUser.getHeight() != null ? selectedUser.getHeight() : 0;
                    int res = manager.updatePersonalInformationsProfile(serviceType, datingType,
                            datingSex, weight, height);
                    // Analytics properties are refreshed from manager.getUser() only on success
                    // and only while attached; the cast expects the host to be MenuActivity.
                    if(res == Constants.HTTP_RESPONSE_CODE_OK) {
                        if(getActivity() != null) {
                            AnalyticsUtils.updateUserAccountProperty(((MenuActivity)getActivity()).getFirebaseAnalytics(), manager.getUser(), "user_dating_gender");
                            AnalyticsUtils.updateUserAccountProperty(((MenuActivity)getActivity()).getFirebaseAnalytics(), manager.getUser(), "user_dating_type");
                            ((MenuActivity)getActivity()).incrCounterAction();
                        }
                    } else {
                        // An invalid session or a user who is not connected triggers a reconnect;
                        // the dialog stays open with the button enabled again.
                        if(res == Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID || res == Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED) {
                            manager.reconnectUser(getActivity(), null);
                        }
                    }

                    // Sent for every result, so the button is re-enabled. The dialog closes only
                    // when res was 0.
                    final Message message = new Message();
                    message.arg1 = res == Constants.HTTP_RESPONSE_CODE_OK ? MSG_TYPE_DATA_UPDATED : 0;
                    sendMessage(message);
                } catch (Exception exc) {
                    exc.printStackTrace();
                    // A new Message has arg1 0, so after an exception the handler only resets the
                    // button and progress bar.
                    sendMessage(new Message());
                }
            }
        }).start();
    }

    private void updateUserAccount() {
        // Assigned in each branch of the chain below.
        int serviceType;
        int datingType = 0;
        // Kept as the result when the app is only for men, because the gender boxes are then
        // skipped.
        int datingSex = Constants.DATING_INFORMATIONS_SEX_MAN;
        dating_button.setEnabled(false);
        ViewUtils.activeProgressBar(progressBarWait, true);

        if(!manager.isAppOnlyForMan()) {
            // Only women gives WOMAN, both gives MAN_WOMAN, only men gives MAN, and neither is
            // treated like both, so it also gives MAN_WOMAN.
            if (dating_checkbox_gender_w.isChecked() && !dating_checkbox_gender_m.isChecked()) {
                datingSex = Constants.DATING_INFORMATIONS_SEX_WOMAN;
            } else if (dating_checkbox_gender_w.isChecked() && dating_checkbox_gender_m.isChecked()) {
                datingSex = Constants.DATING_INFORMATIONS_SEX_MAN_WOMAN;
            } else if (!dating_checkbox_gender_w.isChecked() && dating_checkbox_gender_m.isChecked()) {
                datingSex = Constants.DATING_INFORMATIONS_SEX_MAN;
            } else if (!dating_checkbox_gender_w.isChecked() && !dating_checkbox_gender_m.isChecked()) {
                datingSex = Constants.DATING_INFORMATIONS_SEX_MAN_WOMAN;
            }
        }


        // Friend plus fun or serious gives ALL, fun or serious alone gives DATING, friend alone
        // gives CHAT, and no box gives 0, which is sent as it is.
        if (dating_checkbox_dating_friend.isChecked() && (dating_checkbox_dating_fun.isChecked() || dating_checkbox_dating_serious.isChecked())) {
            serviceType = Constants.SERVICE_TYPE_ALL;
        } else if (dating_checkbox_dating_fun.isChecked() || dating_checkbox_dating_serious.isChecked()) {
            serviceType = Constants.SERVICE_TYPE_DATING;
        } else if (dating_checkbox_dating_friend.isChecked()) {
            serviceType = Constants.SERVICE_TYPE_CHAT;
        } else {
            serviceType = 0;
        }

        // datingType stays 0 unless the service type includes dating. For example, fun alone gives
        // DATING here and then DATING_INFORMATIONS_TYPE_FUN.
        if(serviceType == Constants.SERVICE_TYPE_DATING
                || serviceType == Constants.SERVICE_TYPE_ALL) {
            if(dating_checkbox_dating_fun.isChecked() || dating_checkbox_dating_serious.isChecked()) {
                if(dating_checkbox_dating_fun.isChecked() && dating_checkbox_dating_serious.isChecked()) {
                    datingType = Constants.DATING_INFORMATIONS_TYPE_ALL;
                } else if(dating_checkbox_dating_fun.isChecked()) {
                    datingType = Constants.DATING_INFORMATIONS_TYPE_FUN;
                } else {
                    datingType = Constants.DATING_INFORMATIONS_TYPE_SERIOUS;
                }
            }
        }

        updateDataOnServer(serviceType, datingType, datingSex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onCreateView, which runs later, needs it for getUser and
        // isAppOnlyForMan.
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is removed before the layout is inflated, and a NullPointerException from
        // the dialog window is ignored.
        try {
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch(NullPointerException exception) {/* do nothing */}
        final View view = inflater.inflate(R.layout.dialog_fragment_dating_edit, container);

        // selectedUser and the checkbox fields must be set before displayData and onClickListener
        // use them, which fixes this call order.
        selectedUser = manager.getUser();
        initComponents(view);
        initHandler();
        onClickListener();
        displayData();

        return view;
    }

    @Override
    public void onDestroy() {
        // With the handler null, sendMessage drops results from a worker thread that finishes
        // after destruction.
        handlerMessage = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pending results are removed so that handleMessage never runs against the view fields
        // nulled below.
        if(handlerMessage != null) {
            handlerMessage.removeCallbacksAndMessages(null);
        }
        // Listeners and fields are cleared to release the views of the destroyed layout while the
        // fragment object may live on.
        if(dating_checkbox_gender_w != null) {
            dating_checkbox_gender_w.setOnCheckedChangeListener(null);
        }
        if(dating_checkbox_gender_m != null) {
            dating_checkbox_gender_m.setOnCheckedChangeListener(null);
        }
        if(dating_checkbox_dating_friend != null) {
            dating_checkbox_dating_friend.setOnCheckedChangeListener(null);
        }
        if(dating_checkbox_dating_serious != null) {
            dating_checkbox_dating_serious.setOnCheckedChangeListener(null);
        }
        if(dating_checkbox_dating_fun != null) {
            dating_checkbox_dating_fun.setOnCheckedChangeListener(null);
        }
        if(dating_button != null) {
            dating_button.setOnClickListener(null);
        }
        dating_checkbox_gender_w = null;
        dating_checkbox_gender_m = null;
        dating_checkbox_dating_friend = null;
        dating_checkbox_dating_serious = null;
        dating_checkbox_dating_fun = null;
        dating_button = null;
        progressBarWait = null;
        super.onDestroyView();
    }

    /**
     * Called from the worker thread; it drops the message silently once the handler has been
     * nulled.
     */
    public void sendMessage(Message msg) {
        if (handlerMessage != null) {
            handlerMessage.sendMessage(msg);
        }
    }
}
