/*
 * Shows a dialog with two seek bars for the current user's height and weight and saves them to the
 * profile when the button is pressed. onCreateView reads the user from the shared Manager, wires
 * listeners, sets the bar ranges and then positions the bars. Each bar's listener converts
 * progress into a real value stored in seekBarHeightValue or seekBarWeightValue. Saving runs on a
 * worker thread that calls the Manager and posts a result message through WeakRefHandler to
 * updateView on the main thread, which re-enables the button and, on success, broadcasts
 * UpdateUserShapeInfoEvent and dismisses.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.HtmlTextHelper;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShapeEditDialogFragment extends DialogFragment {

    /**
     * Each height-bar step is two units: value = progress * 2 + ACCOUNT_HEIGHT_MIN, so with max 80
     * the bar covers ACCOUNT_HEIGHT_MIN up to ACCOUNT_HEIGHT_MIN + 160.
     */
    private static final int SEEKBAR_HEIGHT_STEP = 2;
    /**
     * Each weight-bar step is one unit, so with max 110 the bar covers ACCOUNT_WEIGHT_MIN up to
     * ACCOUNT_WEIGHT_MIN + 110.
     */
    private static final int SEEKBAR_WEIGHT_STEP = 1;
    /**
     * arg1 value that updateView treats as a successful save; any other arg1 only ends the busy
     * state.
     */
    private static final int MSG_TYPE_DATA_UPDATED = 3;

    private Manager manager;
    private WeakRefHandler weakRefHandler;

    private TextView SA_text_size_val;
    private TextView SA_text_weight_val;
    private TextView SA_button;
    private SeekBar SA_seekbar_size, SA_seekbar_weight;
    private ProgressBar SA_progressbar;

    private User selectedUser;

    /**
     * Last values computed by the seek bar listeners and sent on save; they stay 0 until a
     * listener fires.
     */
    private int seekBarWeightValue;
    private int seekBarHeightValue;

    /**
     * Positions each bar by inverting the step formula and shows the stored value as text.
     * Example: height ACCOUNT_HEIGHT_MIN + 21 gives progress 21 / 2 = 10 by integer division, so
     * the bar and seekBarHeightValue land on ACCOUNT_HEIGHT_MIN + 20 while the label shows the
     * stored height.
     */
    private void displayData() {
        if (selectedUser != null) {
            // A null or non-positive height leaves the bar and its label untouched.
            if (selectedUser.getHeight() != null  && selectedUser.getHeight() > 0) {
                final int sizeProgress = ((selectedUser.getHeight() - Constants.ACCOUNT_HEIGHT_MIN) / SEEKBAR_HEIGHT_STEP);
                // setProgress fires onProgressChanged when the progress changes, which sets
                // seekBarHeightValue and the text; the setText below then replaces that text with
                // the unrounded height.
                SA_seekbar_size.setProgress(sizeProgress);
                final String realHeight = getString(R.string.editPersonalDataHeightM, selectedUser.getHeight());
                SA_text_size_val.setText(realHeight);
            }

            if (selectedUser.getWeight() != null  && selectedUser.getWeight() > 0) {
                final int weightProgress = ((selectedUser.getWeight() - Constants.ACCOUNT_WEIGHT_MIN) / SEEKBAR_WEIGHT_STEP);
                SA_seekbar_weight.setProgress(weightProgress);
                final String realWeight = getString(R.string.editPersonalDataWeightKg, selectedUser.getWeight());
                SA_text_weight_val.setText(realWeight);
            }
        }
    }

    /**
     * Finds the views, applies the app typeface to the six text views and sets the button's HTML
     * text.
     */
    private void initComponents(View view) {
        final TextView SA_title_text = view.findViewById(R.id.SA_text_title);

        final TextView SA_text_size = view.findViewById(R.id.SA_text_size);
        final TextView SA_text_weight = view.findViewById(R.id.SA_text_weight);

        SA_text_size_val = view.findViewById(R.id.SA_text_size_val);
        SA_text_weight_val = view.findViewById(R.id.SA_text_weight_val);

        SA_seekbar_size = view.findViewById(R.id.SA_seekbar_size);
        SA_seekbar_weight = view.findViewById(R.id.SA_seekbar_weight);
        SA_button = view.findViewById(R.id.SA_button);
        SA_progressbar = view.findViewById(R.id.SA_progressbar);

        final List<TextView> textViews = Arrays.asList(SA_title_text, SA_text_size, SA_text_weight, SA_text_size_val, SA_text_weight_val, SA_button);
        final ArrayList<TextView> views = new ArrayList<>(textViews);
        ViewUtils.updateTypeFace(views);

        HtmlTextHelper.setHtmlText(ChatApplication.getInstance(), R.string.validate, 0, SA_button);
    }

    /**
     * Reuses an existing handler by pointing it at this instance, otherwise creates one; either
     * way the handler holds the fragment only weakly.
     */
    private void initHandler() {
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    private void loadSeekBarValues() {
        // Maxima are set before displayData positions the bars, otherwise a progress above the
        // default maximum of 100, such as weight progress 105, would be clamped.
        SA_seekbar_weight.setMax(110);
        SA_seekbar_size.setMax(80);
    }

    public static ShapeEditDialogFragment newInstance() {
        return new ShapeEditDialogFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            if(getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (NullPointerException npe) {}

        final View view = inflater.inflate(R.layout.dialog_fragment_shape_edit, container);

        // The user is read before displayData, which positions the bars from it.
        selectedUser = manager.getUser();

        initComponents(view);
        initHandler();

        // Listeners are attached before the bars are positioned, so the setProgress calls in
        // displayData also fill seekBarHeightValue and seekBarWeightValue.
        onClickListener();
        loadSeekBarValues();
        displayData();

        return view;
    }


    @Override
    public void onDestroy() {
        // A save thread finishing after this finds sendMessage a no-op.
        weakRefHandler = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clears pending result messages so updateView does not run after the view fields below
        // are nulled.
        if (weakRefHandler != null) {
            weakRefHandler.removeCallbacksAndMessages(null);
        }
        if (SA_seekbar_size != null) {
            SA_seekbar_size.setOnSeekBarChangeListener(null);
        }
        if (SA_seekbar_weight != null) {
            SA_seekbar_weight.setOnSeekBarChangeListener(null);
        }
        if (SA_button != null) {
            SA_button.setOnClickListener(null);
        }

        SA_text_size_val = null;
        SA_text_weight_val = null;
        SA_button = null;
        SA_seekbar_size = null;
        SA_seekbar_weight = null;
        SA_progressbar = null;
        super.onDestroyView();
    }


    private void onClickListener() {
        // Saving also bumps the host's action counter; the cast expects the host activity to be a
        // MenuActivity.
        SA_button.setOnClickListener(v -> {
            updateUserAccount();

            // Incrémente le counter d'actions
            if(getActivity() != null) ((MenuActivity) getActivity()).incrCounterAction();
        });

        //Gestion de l'action de déplacement des valeur de poids
        SA_seekbar_weight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Augementation d'un facteur 1
                seekBarWeightValue = (progress * SEEKBAR_WEIGHT_STEP) + Constants.ACCOUNT_WEIGHT_MIN;
                SA_text_weight_val.setText(getString(R.string.editPersonalDataWeightKg, seekBarWeightValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Rewrites the same text once the drag ends.
                SA_text_weight_val.setText(getString(R.string.editPersonalDataWeightKg, seekBarWeightValue));
            }
        });


        if (getActivity() != null) {
            // Tints the bar's progress drawable with the button background color, resolved against
            // the activity theme.
            SA_seekbar_weight.getProgressDrawable().setColorFilter(ChatApplication.getInstance().getResources().getColor(R.color.background_button, getActivity().getTheme()), PorterDuff.Mode.SRC_IN);
        }

        // Gestion de l'action de déplacement des valeur de taille
        SA_seekbar_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Augementation d'un facteur 2
                seekBarHeightValue = (progress * SEEKBAR_HEIGHT_STEP) + Constants.ACCOUNT_HEIGHT_MIN;
                SA_text_size_val.setText(ChatApplication.getInstance().getString(R.string.editPersonalDataHeightM, seekBarHeightValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SA_text_size_val.setText(getString(R.string.editPersonalDataHeightM, seekBarHeightValue));
            }
        });
        SA_seekbar_size.getProgressDrawable().setColorFilter(ChatApplication.getInstance().getResources().getColor(R.color.background_button, getActivity().getTheme()), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Disables the button and shows the spinner, then sends the update off the UI thread. Service
     * type, dating type and dating sex are passed through from the current user, each 0 when
     * absent, with the two bar values as weight and height.
     */
    private void updateUserAccount() {
        SA_button.setEnabled(false);
        ViewUtils.activeProgressBar(SA_progressbar, true);

        new Thread(() -> {
            try {
                int serviceType = selectedUser.getServiceType() != null ? selectedUser.getServiceType() : 0;
                final DatingInformations datingInformations = selectedUser.getDatingInformations();
                int datingType = datingInformations != null && datingInformations.getType() != null ? datingInformations.getType() : 0;
                int datingSex = datingInformations != null  && datingInformations.getSex() != null ? datingInformations.getSex() : 0;

                int result =manager.updatePersonalInformationsProfile(serviceType, datingType, datingSex, seekBarWeightValue, seekBarHeightValue);

                // A session-invalid or not-connected result triggers a reconnect; the message
                // below is still sent, with arg1 0.
                if (result == Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID || result == Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED) {
                    manager.reconnectUser(getActivity(), null);
                }

                // Sent for every result code that returns without an exception. Only result 0
                // counts as updated.
                Message msg = new Message();
                msg.arg1 = result == Constants.HTTP_RESPONSE_CODE_OK ? MSG_TYPE_DATA_UPDATED : 0;

                sendMessage(msg);
            } catch (Exception e) {
                // An exception still posts a message with arg1 0, so the button is re-enabled and
                // the spinner hidden.
                sendMessage(new Message());
            }
        }).start();
    }

    /**
     * Called from the worker thread; the handler delivers on the main looper, and after onDestroy
     * the null handler drops the message.
     */
    public void sendMessage(Message inputMessage) {
        if (weakRefHandler != null) {
            weakRefHandler.sendMessage(inputMessage);
        }
    }


    /**
     * Any delivered message ends the busy state; only MSG_TYPE_DATA_UPDATED shows the success
     * alert, broadcasts UpdateUserShapeInfoEvent and closes the dialog, so a failed save leaves it
     * open for another try.
     */
    private void updateView(Message inputMessage) {

        if (inputMessage != null) {
            SA_button.setEnabled(true);
            ViewUtils.activeProgressBar(SA_progressbar, false);

            if (inputMessage.arg1 == MSG_TYPE_DATA_UPDATED) {

                ViewUtils.customPositiveAlert(getActivity(), ChatApplication.getInstance().getString(R.string.settings_profile_updated));

                final Intent intent = new Intent("com.m123.chat.android.library.UpdateUserShapeInfoEvent");
                if (getActivity() != null) {
                    getActivity().sendBroadcast(intent);
                }
                try {
                    dismiss();
                } catch (Exception e ){}
            }
        }
    }

    /**
     * Static so it holds no implicit reference to the fragment; messages are handled on the main
     * looper and forwarded to the fragment it references weakly.
     */
    public static class WeakRefHandler extends Handler {

        private WeakReference<ShapeEditDialogFragment> weakReference;

        /**
         * Drops the old reference and points the handler at the given fragment instance.
         */
        private void setTarget(ShapeEditDialogFragment target) {
            weakReference.clear();
            weakReference = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            weakReference.get().updateView(msg);
        }

        private WeakRefHandler(ShapeEditDialogFragment fragment) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(fragment);
        }
    }
}
