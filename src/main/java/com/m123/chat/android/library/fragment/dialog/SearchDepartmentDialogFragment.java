/*
 * Shows a dialog of checkboxes, one per department of a country, lets the user tick up to six with
 * a click, and broadcasts the choice when OK is pressed. The country code and the comma-separated
 * identifiers already chosen arrive as fragment arguments. onCreateView starts loadDepartments,
 * whose worker thread fetches the list through the shared Manager and posts a message to a
 * main-looper Handler. That handler re-enables OK, hides the spinner and calls updateView, which
 * builds the checkboxes and seeds the two selection lists that the OK listener later joins into
 * broadcast extras.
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

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.HtmlTextHelper;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class SearchDepartmentDialogFragment extends DialogFragment {

    /**
     * Value placed in Message.arg1 by the loading thread; the handler ignores messages carrying
     * any other arg1.
     */
    private static final int MSG_TYPE_END_LOAD_DEPARTMENTS = 1;

    private LinearLayout linearLayoutContent;
    private TextView buttonOk;
    private Handler handlerMessage;
    private ProgressBar progressBarWait;

    private Manager manager;
    /**
     * Written by the loading thread and read on the main thread in updateView; posting the handler
     * message after the write is what orders the read after it.
     */
    private ArrayList<Department> departments;
    /**
     * ISO3 country code from the arguments; null or empty makes the load fall back to France's
     * code, and null alone makes OK add a default France country extra.
     */
    private String searchSelectedCountry;
    /**
     * Comma-separated identifiers preselected on entry, e.g. "13,75"; split into
     * departementsSelected once the list has loaded.
     */
    private String searchSelectedDepartmentsIdentifier;

    /**
     * Identifiers of the ticked departments; departementsSelectedLabel holds their labels, and the
     * checkbox listener adds to and removes from both together so the two joined strings on OK
     * describe the same set.
     */
    private List<String> departementsSelected = new ArrayList<>();
    private final List<String> departementsSelectedLabel = new ArrayList<>();


    /**
     * Looks up the views kept as fields, sets the title and OK text from HTML string resources and
     * applies the app typeface to both; the temporary list is cleared once ViewUtils has used it.
     */
    private void initComponents(View view) {
        linearLayoutContent = view.findViewById(R.id.linearLayoutDepartmentContent);
        final TextView textViewTitle = view.findViewById(R.id.textViewSearchDepartmentTitle);
        buttonOk = view.findViewById(R.id.buttonOk);
        HtmlTextHelper.setHtmlText(ChatApplication.getInstance(), R.string.textViewSearchDepartmentTitle, 0, textViewTitle);
        HtmlTextHelper.setHtmlText(ChatApplication.getInstance(), R.string.validate, 0, buttonOk);

        progressBarWait = view.findViewById(R.id.progressBarWait);

        final List<TextView> textViews = Arrays.asList(textViewTitle, buttonOk);
        final ArrayList<TextView> views = new ArrayList<>(textViews);
        ViewUtils.updateTypeFace(views);
        views.clear();
    }

    /**
     * Binds the Handler to the main looper so updateView, which touches views, runs on the UI
     * thread even though the message comes from the loading thread.
     */
    private void initHandlerMessage() {
        handlerMessage = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (inputMessage.arg1 == MSG_TYPE_END_LOAD_DEPARTMENTS) {
                    buttonOk.setEnabled(true);
                    ViewUtils.activeProgressBar(progressBarWait, false);
                    updateView();
                }
            }
        };
    }

    /**
     * Disables OK and shows the spinner, then calls the Manager on a new thread so the fetch stays
     * off the UI thread.
     */
    private void loadDepartments() {
        buttonOk.setEnabled(false);
        ViewUtils.activeProgressBar(progressBarWait, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or empty country falls back to the ISO3 code of Locale.FRANCE.
                    if (searchSelectedCountry == null || searchSelectedCountry.isEmpty()) {
                        manager.getDepartments(Locale.FRANCE.getISO3Country());
                    } else {
                        manager.getDepartments(searchSelectedCountry);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // getDepartments fills the manager's list and this reads it back; a null or empty
                // result sends updateView down its alert-and-dismiss branch.
                departments = manager.getDepartmentList();

                final Message msg = new Message();
                msg.arg1 = MSG_TYPE_END_LOAD_DEPARTMENTS;
                // Goes through sendMessage, which drops the message if onDestroy has already
                // cleared the handler.
                sendMessage(msg);
            }
        }).start();
    }

    /**
     * Stores the country code and preselected identifiers in the arguments Bundle under the same
     * keys later used as broadcast extras, so they survive fragment re-creation.
     */
    public static SearchDepartmentDialogFragment newInstance(final String searchSelectedCountry, final String searchSelectedDepartments) {
        final SearchDepartmentDialogFragment fragment = new SearchDepartmentDialogFragment();
        final Bundle args = new Bundle();
        args.putString("SEARCH_COUNTRY_SELECTED", searchSelectedCountry);
        args.putString("SEARCH_DPT_SELECTED_IDENTIFIER", searchSelectedDepartments);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchSelectedCountry = getArguments().getString("SEARCH_COUNTRY_SELECTED");
            searchSelectedDepartmentsIdentifier = getArguments().getString("SEARCH_DPT_SELECTED_IDENTIFIER");
        }
        manager = ChatApplication.getInstance().getManager();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The title bar has to be removed before the layout is inflated into the dialog
            // window; a NullPointerException here is swallowed so the view is still built.
            if(getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (NullPointerException npe) {}

        final View view = inflater.inflate(R.layout.dialog_fragment_search_departments, container);

        initComponents(view);
        initHandlerMessage();

        // Loading starts only after initComponents and initHandlerMessage, because it disables
        // buttonOk and its completion message needs the handler.
        loadDepartments();
        onClickListener();

        return view;
    }

    @Override
    public void onDestroy() {
        // With the handler cleared, a loading thread that finishes later finds sendMessage a
        // no-op.
        handlerMessage = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (handlerMessage != null) {
            // Drops any pending end-of-load message so updateView does not run against the view
            // fields nulled below.
            handlerMessage.removeCallbacksAndMessages(null);
        }
        if (buttonOk != null) {
            buttonOk.setOnClickListener(null);
        }

        linearLayoutContent = null;
        buttonOk = null;
        progressBarWait = null;
        super.onDestroyView();
    }


    /**
     * Joins the selected identifiers and labels with commas, e.g. ids 13 and 75 become "13,75",
     * puts them as extras (null when a list is empty) on a SearchDepartmentsInfosEvent broadcast,
     * then dismisses.
     */
    private void onClickListener() {
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent("com.m123.chat.android.library.SearchDepartmentsInfosEvent");

                String dptSelectedList = null;
                if (departementsSelected != null && !departementsSelected.isEmpty()) {
                    final StringBuilder builder = new StringBuilder();
                    for(String dptIdentifier : departementsSelected) {
                        if (builder.length() > 0) {
                            builder.append(",");
                        }
                        builder.append(dptIdentifier);
                    }
                    dptSelectedList = builder.toString();
                }

                String dptSelectedLibellesList = null;
                if (departementsSelectedLabel != null && !departementsSelectedLabel.isEmpty()) {
                    final StringBuilder builder = new StringBuilder();
                    for(String dptLabel : departementsSelectedLabel) {
                        if (builder.length() > 0) {
                            builder.append(",");
                        }
                        builder.append(dptLabel);
                    }
                    dptSelectedLibellesList = builder.toString();
                }

                intent.putExtra("SEARCH_DPT_SELECTED_IDENTIFIER", dptSelectedList);
                intent.putExtra("SEARCH_DPT_SELECTED_LABEL", dptSelectedLibellesList);

                // Only a null country adds a Country extra, built from France's ISO3 code and
                // localized display name; a passed country adds no country extra.
                if (searchSelectedCountry == null) {
                    intent.putExtra("SEARCH_COUNTRY_SELECTED", new Country(Locale.FRANCE.getISO3Country(), Locale.FRANCE.getDisplayCountry()));
                }
                if (getActivity() != null) {
                    getActivity().sendBroadcast(intent);
                }
                try {
                    // Exceptions from dismiss are swallowed; the broadcast has already been sent
                    // by then.
                    dismiss();
                } catch (Exception e){}
            }
        });
    }

    /**
     * Runs on the main thread after loading. With a non-empty list it splits the preselected
     * string into departementsSelected, rebuilds one checkbox per department, ticks those whose
     * identifier matches and records their labels; with no departments it shows an alert and
     * dismisses.
     */
    private void updateView() {
        // On met en place la liste
        if (departments != null && !departments.isEmpty()) {

            if (searchSelectedDepartmentsIdentifier != null && !searchSelectedDepartmentsIdentifier.isEmpty()) {
                // E.g. "13,75" adds "13" and "75"; StringTokenizer skips the empty token between
                // consecutive commas.
                final StringTokenizer tokenizer = new StringTokenizer(searchSelectedDepartmentsIdentifier, ",");
                while (tokenizer.hasMoreTokens()) {
                    departementsSelected.add(tokenizer.nextToken());
                }
            }

            // Clears earlier checkboxes so a second call does not duplicate rows.
            linearLayoutContent.removeAllViews();

            for(final Department departement : departments) {
                // Departments are skipped once the fragment has detached, since a CheckBox needs
                // an Activity context.
                if (getActivity() != null) {
                    final CheckBox checkBoxDpt = new CheckBox(getActivity());
                    final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    checkBoxDpt.setPadding(5,5,0,5);
                    checkBoxDpt.setLayoutParams(buttonLayoutParams);
                    checkBoxDpt.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.general_view));
                    checkBoxDpt.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.color_main_text));
                    checkBoxDpt.setText(departement.toString());

                    if (departementsSelected != null && !departementsSelected.isEmpty()
                            && departementsSelected.contains(departement.getIdentifier())) {
                        checkBoxDpt.setChecked(true);
                        // A label is recorded only for a preselected identifier that matches a
                        // loaded department, so an unmatched identifier keeps its entry with no
                        // label.
                        departementsSelectedLabel.add(departement.getLabel());
                    }

                    checkBoxDpt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The CheckBox has already toggled when onClick fires, so isChecked is
                            // the new state; an unticked box whose identifier is held is removed
                            // from both lists.
                            if (!checkBoxDpt.isChecked() && departementsSelected.contains(departement.getIdentifier())) {
                                departementsSelected.remove(departement.getIdentifier());
                                departementsSelectedLabel.remove(departement.getLabel());
                            } else {
                                // Otherwise the identifier is added, but with six already held it
                                // shows an alert and unticks the box, so a click cannot push the
                                // count past six.
                                if (departementsSelected != null && departementsSelected.size() >= 6) {
                                    ViewUtils.customNegativeAlert(getActivity(), ChatApplication.getInstance().getString(R.string.departmentSelect));
                                    checkBoxDpt.setChecked(false);
                                    return;
                                } else {
                                    if (departementsSelected == null) {
                                        departementsSelected = new ArrayList<>();
                                    }
                                    departementsSelected.add(departement.getIdentifier());
                                    departementsSelectedLabel.add(departement.getLabel());
                                }
                            }
                        }
                    });
                    linearLayoutContent.addView(checkBoxDpt);
                }
            }
        } else {
            ViewUtils.customNegativeAlert(getActivity(), ChatApplication.getInstance().getString(R.string.departmentListEmpty));
            try {
                dismiss();
            } catch (Exception e){}
        }
    }

    /**
     * Called from the loading thread; Handler.sendMessage queues the message for the main looper,
     * and a null handler after onDestroy makes this a no-op.
     */
    public void sendMessage(Message inputMessage) {
        if (handlerMessage != null) {
            handlerMessage.sendMessage(inputMessage);
        }
    }
}
