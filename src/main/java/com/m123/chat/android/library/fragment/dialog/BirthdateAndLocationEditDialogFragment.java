/*
 * Lets the user edit their birth date, country and department. Creating the view shows the stored
 * birth date and starts a chain of background loads: countries first, then, once the country
 * spinner holds the user's country, the departments for that country. Each step posts to a
 * main-looper handler, and updateView dispatches on msg.arg1. Validate checks the fields through
 * validateUserData, which stops at the first error. On success it sends an Account to
 * updateSettingsAccount on a worker thread, and the returned status becomes either a success path
 * (alert, broadcast, dismiss) or an error text. The handler holds the fragment weakly and is
 * retargeted each time the view is created.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.HtmlTextHelper;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.DateUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A dialog fragment that allows user to edit user birth date and current country (& department)
 */
public class BirthdateAndLocationEditDialogFragment extends DialogFragment {
    /*** Constants*/
    private final static int MSG_TYPE_ERROR = 0;
    /**
     * These message types travel in msg.arg1 from the worker threads to updateView;
     * END_LOAD_COUNTRIES leads to the department load, and END_LOAD_DEPARTMENTS ends the chain.
     */
    private final static int MSG_TYPE_END_LOAD_COUNTRIES = 1;
    private final static int MSG_TYPE_END_LOAD_DEPARTMENTS = 2;
    private static final int MSG_TYPE_UPDATED = 3;

    /*** Variables*/
    /**
     * handler for Async stuff
     */
    private WeakRefHandler weakRefHandler;
    /**
     * error message, if any
     */
    private String errorText;

    /*views*/
    private ProgressBar BAL_progressbar;
    /**
     * Shows the formatted date and opens the date picker on click; it is filled by
     * changeBirthDate.
     */
    private EditText BAL_edit_birthdate;
    /**
     * Its adapter only holds labels of countries matching the user's own country code.
     */
    private Spinner BAL_spinner_country;
    private Spinner BAL_spinner_department;
    private TextView BAL_text_department;
    private TextView BAL_text_error;
    private TextView BAL_button;

    /*data*/
    private int birthDateDay;
    /**
     * The month is kept 1-based (1 to 12), while DatePicker uses 0-based months;
     * showDatePickerDialog converts both ways.
     */
    private int birthDateMonth;
    /**
     * All three parts stay 0 until a date is loaded or picked, and validateUserData treats any
     * non-positive part as an empty date.
     */
    private int birthDateYear;
    /**
     * Set by loadSpinnerCountry; it feeds the department load and the Account that is sent.
     */
    private Country selectedCountry;
    /**
     * Set from the user's stored department or from the spinner selection; the department check
     * requires it.
     */
    private Department selectedDepartment;

    /*user*/
    private User selectedUser;
    /**
     * Application-wide manager taken in onCreate; it holds the user and the country and department
     * lists that the loads fill.
     */
    private Manager manager;

    /*** Static methods*/

    public static BirthdateAndLocationEditDialogFragment newInstance() {
        return new BirthdateAndLocationEditDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //remove dialog title from the window
        try {
            if (getDialog() != null && getDialog().getWindow() != null)
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException npe) {
        }

        //populate view
        final View v = inflater.inflate(R.layout.dialog_fragment_birthdate_location_edit, container);
        // Read once per view creation; the country and department defaults are matched against
        // this user.
        selectedUser = manager.getUser();

        //init
        initComponents(v);
        // initComponents must come first because the listeners and displayData use the view fields
        // it assigns; the handler must exist before displayData starts the country thread that
        // posts to it.
        initHandler();
        onClickListener();

        displayData();

        return v;
    }

    @Override
    public void onDestroy() {
        weakRefHandler = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pending messages are removed so updateView never runs against the views that are nulled
        // below.
        final Handler ref = weakRefHandler;
        if (ref != null)
            ref.removeCallbacksAndMessages(null);

        // Listeners are detached and the fields nulled so that the destroyed views and the
        // fragment no longer refer to each other.
        if (BAL_edit_birthdate != null) {
            BAL_edit_birthdate.clearFocus();
            BAL_edit_birthdate.setOnFocusChangeListener(null);
            BAL_edit_birthdate.setOnClickListener(null);
            BAL_edit_birthdate.setCustomSelectionActionModeCallback(null);
        }
        if (BAL_spinner_department != null)
            BAL_spinner_department.setOnItemSelectedListener(null);
        if (BAL_button != null) {
            BAL_button.setOnClickListener(null);
        }
        BAL_edit_birthdate = null;
        BAL_spinner_department = null;
        BAL_spinner_country = null;
        BAL_text_error = null;
        BAL_button = null;
        BAL_text_department = null;
        BAL_progressbar = null;
        super.onDestroyView();
    }

    public void sendMessage(Message msg) {
        final Handler ref = weakRefHandler;
        if (ref != null)
            ref.sendMessage(msg);
    }

    /**
     * Change view (birthdate) according to data stored in date
     */
    private void changeBirthDate() {
        try {
            // Day and month are zero-padded to two digits. For day 5, month 3 and year 1990 this
            // gives "05 03 1990", or "03 05 1990" when the language from MobileUtils equals
            // Locale.US's language, "en".
            final String day = (birthDateDay < 10 ? "0" : "") + birthDateDay;
            final String month = (birthDateMonth < 10 ? "0" : "") + birthDateMonth ;
            final String year = Integer.toString(birthDateYear);
            final String date = MobileUtils.getLanguage().equalsIgnoreCase(Locale.US.getLanguage()) ?  month + " " + day + " " + year : day + " " + month + " " + year;
            // Exceptions here, such as a missing view, are ignored and leave the field unchanged.
            BAL_edit_birthdate.setText(date);
        } catch (Exception ignored) {
        }

    }

    /**
     * Display some data (if any), such as dates date in edittext,... or error message
     */
    private void displayData() {
        if (selectedUser != null) {
            // yyyyMMdd puts the parts at fixed positions: 19900305 gives a year from 0 to 4 of
            // 1990, a month from 4 to 6 of 3 and a day from 6 to 8 of 5; the length check skips
            // dates whose year is not four digits.
            final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            //display birth date(s)
            if (selectedUser.getBirthDate() != null) {
                final String d = df.format(selectedUser.getBirthDate());
                if (d.length() == 8) {
                    birthDateDay = Integer.parseInt(d.substring(6, 8));
                    birthDateMonth = Integer.parseInt(d.substring(4, 6));
                    birthDateYear = Integer.parseInt(d.substring(0, 4));
                    changeBirthDate();
                }
            }

            //LOAD COUNTRIES
            BAL_button.setEnabled(false);
            // The button stays disabled and the progress bar visible until updateView gets the
            // next message, which re-enables them whatever its type.
            ViewUtils.activeProgressBar(BAL_progressbar, true);
            new Thread(() -> {
                try {
                    // The message is sent even when loading throws, so the busy state ends and
                    // loadSpinnerCountry works on whatever list the manager holds.
                    manager.getCountries();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Message msg = new Message();
                msg.arg1 = MSG_TYPE_END_LOAD_COUNTRIES;
                sendMessage(msg);
            }).start();
        }
    }

    /**
     * init ALL components of the view
     */
    private void initComponents(final View v) {
        final TextView BAL_text_title = v.findViewById(R.id.BAL_text_title);
        final TextView BAL_text_birthdate = v.findViewById(R.id.BAL_text_birthdate);
        final TextView BAL_text_country = v.findViewById(R.id.BAL_text_country);
        BAL_text_department = v.findViewById(R.id.BAL_text_department);
        BAL_text_error = v.findViewById(R.id.BAL_text_error);

        BAL_edit_birthdate = v.findViewById(R.id.BAL_edit_birthdate);
        BAL_button = v.findViewById(R.id.BAL_button);
        BAL_progressbar = v.findViewById(R.id.BAL_progressbar);
        BAL_spinner_country = v.findViewById(R.id.BAL_spinner_country);
        BAL_spinner_department = v.findViewById(R.id.BAL_spinner_department);

        // The labels are copied into an ArrayList before their typeface is updated.
        final List<TextView> textViewList = Arrays.asList(BAL_text_title, BAL_text_birthdate, BAL_text_country, BAL_text_department, BAL_text_error);
        ViewUtils.updateTypeFace(new ArrayList<>(textViewList));
        HtmlTextHelper.setHtmlText(ChatApplication.getInstance(), R.string.validate, 0, BAL_button);
    }

    /**
     * init handler
     */
    private void initHandler() {
        if (weakRefHandler == null)
            weakRefHandler = new WeakRefHandler(this);
        else
            weakRefHandler.setTarget(this);
    }

    /**
     * LOAD DEPARTMENTS AKA STATE
     */
    private void loadDepartments() {
        //LOAD DEPARTMENTS AKA STATE
        new Thread(() -> {
            try {
                // If no country matched, selectedCountry is null; the exception this causes is
                // caught and the message still goes out, so loadSpinnerDepartment uses the
                // manager's current list.
                manager.getDepartments(selectedCountry.getIsoApha3Code());
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Message msg = new Message();
            msg.arg1 = MSG_TYPE_END_LOAD_DEPARTMENTS;
            sendMessage(msg);
        }).start();
    }

    /**
     * populate countries stuff (spinner)
     *
     */
    private void loadSpinnerCountry() {
        //get default value
        final ArrayList<String> countryLabels = new ArrayList<>();
        // Each country whose ISO alpha-3 code equals the user's country adds its label and becomes
        // selectedCountry. With no match, the spinner is empty and selectedCountry keeps its
        // earlier value.
        if (manager.getCountryList() != null && !manager.getCountryList().isEmpty()) {
            for (Country country : manager.getCountryList()) {
                if (country.getIsoApha3Code().equals(selectedUser.getCountry())) {
                    countryLabels.add(country.getLabel());
                    selectedCountry = country;
                }
            }
        }
        //populate spinner
        if (getActivity() != null) {
            final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, countryLabels);
            BAL_spinner_country.setAdapter(dataAdapter);
            // Departments load only after the country spinner is set; with no activity the chain
            // stops here, with the busy state already ended.
            loadDepartments();
        }

    }

    /**
     * populate departments stuff (spinner)
     *
     */
    private void loadSpinnerDepartment() {
        // With no list or no activity the department row is hidden, and validateUserData then
        // skips the department check because that check tests visibility.
        if (manager.getDepartmentList() == null || manager.getDepartmentList().isEmpty() || getActivity() == null) {
            BAL_text_department.setVisibility(View.GONE);
            BAL_spinner_department.setVisibility(View.GONE);
        } else {
            BAL_text_department.setVisibility(View.VISIBLE);
            BAL_spinner_department.setVisibility(View.VISIBLE);
            final ArrayAdapter<Department> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, manager.getDepartmentList());
            BAL_spinner_department.setAdapter(dataAdapter);
            //default value
            int position = -1;
            // The loop keeps the last case-insensitive identifier match, so "a" matches "A". With
            // no match, position stays -1 and selectedDepartment is left as it was.
            final String userDepartment = selectedUser.getDepartment();
            for (int i = 0; i < manager.getDepartmentList().size(); i++) {
                final Department n = manager.getDepartmentList().get(i);
                if (n.getIdentifier().equalsIgnoreCase(userDepartment)) {
                    position = i;
                    selectedDepartment = n;
                }
            }
            BAL_spinner_department.setSelection(position);
        }
    }

    /**
     * init listener
     */
    private void onClickListener() {
        //CHANGE BIRTH
        BAL_edit_birthdate.setOnClickListener(v -> {
            //datepicker...
            resetDisplayError();
            // Clearing the error first keeps a stale message from showing while a new date is
            // picked.
            showDatePickerDialog();
        });


        //CHANGE Department
        BAL_spinner_department.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // This also fires for the programmatic setSelection; the department is looked up
                // again in the manager's list by exact identifier.
                resetDisplayError();
                final Department department = (Department) parent.getItemAtPosition(position);
                for (Department n : manager.getDepartmentList()) {
                    if (n.getIdentifier().equals(department.getIdentifier())) {
                        selectedDepartment = n;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        //VALIDATE
        BAL_button.setOnClickListener(v -> {//update user settings
            if (getActivity() != null)
                KeyboardUtils.hide(getActivity().getCurrentFocus());
            resetDisplayError();
            // A null result means validation failed, and errorText already holds the first error
            // found.
            final Account account = validateUserData();
            //quit asap
            if(account == null){
                updateDisplayError();
                return;
            }

            // The button stays disabled until updateView handles the result message.
            BAL_button.setEnabled(false);
            ViewUtils.activeProgressBar(BAL_progressbar, true);
            if (getActivity() != null) {
                ((MenuActivity) getActivity()).incrCounterAction();
            }

            //ASYNC CALL
            new Thread(() -> {
                try {
                    // The network update runs off the UI thread. If it throws, no message is sent,
                    // so the button and progress bar keep their busy state.
                    updateUserAccount(account);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        });
    }

    /**
     * Reset error TV
     */
    private void resetDisplayError() {
        // Cleared so that updateDisplayError shows only errors from the current action.
        errorText = null;
        BAL_text_error.setVisibility(View.GONE);
    }

    /**
     * Show the birth date picker dialog
     *
     */
    private void showDatePickerDialog() {
        if (getActivity() != null) {
            // The picker opens on the stored date with the month shifted to 0-based: a stored 3 is
            // passed as 2, and a returned 2 is stored as 3. With no stored date it starts from 0,
            // 0 - 1, 0.
            final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                    birthDateDay = selectedDay;
                    birthDateMonth = selectedMonth + 1;
                    birthDateYear = selectedYear;
                    changeBirthDate();
                }
            }, birthDateYear, birthDateMonth - 1, birthDateDay);
            datePickerDialog.show();
        }
    }

    /**
     * update error TV
     */
    private void updateDisplayError() {
        // Nothing is shown while errorText is null or empty.
        if (!TextUtils.isEmpty(errorText)) {
            BAL_text_error.setVisibility(View.VISIBLE);
            BAL_text_error.setText(errorText);
        }
    }

    /**
     * UPDATE USER ACCOUNT ON PROFILE
     *
     */
    private void updateUserAccount(final Account account) {
        final String status;
        // A missing country or department is sent as empty strings for both its code and its
        // label.
        final String country = account.getCountry() != null ? account.getCountry().getIsoApha3Code() : "";
        final String department = account.getDepartment() != null ? account.getDepartment().getIdentifier() : "";
        final String countryLabel = account.getCountry() != null ? account.getCountry().getLabel() : "";
        final String departmentLabel = account.getDepartment() != null ? account.getDepartment().getLabel() : "";

        // Only the birth date and the location codes and labels are supplied here, and the
        // returned status code alone decides the outcome below.
        final int statusCode = manager.updateSettingsAccount(-1, account.getBirthDate(), country, department, null, countryLabel, departmentLabel, null);
        switch (statusCode) {
            case Constants.HTTP_RESPONSE_CODE_OK:
                // An empty status marks success; the error cases read their text with getString on
                // this worker thread.
                status = "";
                //firebase
                if (getActivity() != null) {
                    AnalyticsUtils.updateUserAccountProperty(((MenuActivity) getActivity()).getFirebaseAnalytics(), manager.getUser(), "user_department");
                }
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID_2:
                status = getString(R.string.birthdateInvalid);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED:
            case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED_2:
                status = getString(R.string.minorsNotAllowed);
                break;
            default:
                status = getString(R.string.httpFailure);
                break;
        }

        //SEND ERROR
        final Message msg = new Message();
        // An empty status becomes UPDATED; anything else becomes ERROR, with the text in obj for
        // updateView.
        msg.arg1 = TextUtils.isEmpty(status) ? MSG_TYPE_UPDATED : MSG_TYPE_ERROR;
        msg.obj = status;
        sendMessage(msg);
    }

    /**
     * Update View (from some background threads, using handler)
     */
    private void updateView(final Message msg) {
        // A null button means the view was destroyed, and the message is then ignored.
        if (msg != null && BAL_button != null) {
            //stop waitind stuff
            BAL_button.setEnabled(true);
            ViewUtils.activeProgressBar(BAL_progressbar, false);
            switch (msg.arg1) {
                case MSG_TYPE_END_LOAD_COUNTRIES:
                    loadSpinnerCountry();
                    break;

                case MSG_TYPE_END_LOAD_DEPARTMENTS:
                    loadSpinnerDepartment();
                    break;

                case MSG_TYPE_UPDATED:
                    // On success the alert is shown and a broadcast goes out so receivers can
                    // refresh; exceptions from dismiss are ignored.
                    ViewUtils.customPositiveAlert(getActivity(), ChatApplication.getInstance().getString(R.string.settings_profile_updated));
                    final Intent intent = new Intent("com.m123.chat.android.library.UpdateUserBirthdateLocationInfoEvent");
                    if (getActivity() != null)
                        getActivity().sendBroadcast(intent);
                    try {
                        dismiss();
                    } catch (Exception ignored) {
                    }
                    break;

                case MSG_TYPE_ERROR:
                    // obj carries the status text built in updateUserAccount.
                    errorText = ((String) msg.obj).toString();
                    updateDisplayError();
                    break;
            }
        }
    }

    /**
     * Validate All user info (birth date, country, department) (Stops at the first error found), update view
     */
    private Account validateUserData() {
        boolean valid = true;
        //check age
        Date date = null;
        // Each part must be positive: untouched fields of 0/0/0 give birthdateEmpty, while a date
        // that convertDate rejects with null gives birthdateInvalid.
        if (birthDateDay > 0 && birthDateMonth > 0 && birthDateYear > 0) {
            date = DateUtils.convertDate(birthDateDay, birthDateMonth, birthDateYear);
            if (date == null) {
                valid = false;
                errorText = getString(R.string.birthdateInvalid);
            }
        } else {
            valid = false;
            errorText = getString(R.string.birthdateEmpty);
        }
        //firebase event
        if (manager.getUser() != null && manager.getUser().getBirthDate() != null) {
            // A change event is logged whenever the date differs from the stored one, even if a
            // later check fails.
            if (!manager.getUser().getBirthDate().equals(date)) { // changer valeur => notif
                if (getActivity() != null)
                    ((MenuActivity) getActivity()).getFirebaseAnalytics().logEvent("settings_birthdate_change", null);
            }
        }

        //check countries
        if (valid && BAL_spinner_country.getVisibility() == View.VISIBLE) {
            // Checked only when nothing failed before and the country spinner is visible, so the
            // first error is the one kept.
            if (selectedCountry == null) {
                valid = false;
                errorText = getString(R.string.countryInvalid);
            }
        }

        //check department
        if (valid && BAL_spinner_department.getVisibility() == View.VISIBLE && BAL_spinner_department.getCount() > 0) {
            // A department is required only when its spinner is visible and not empty. When it
            // differs from the stored one, a change event is logged.
            if (selectedDepartment == null) {
                valid = false;
                errorText = getString(R.string.departmentInvalid);
            } else {
                //firebase event
                if (!selectedDepartment.getIdentifier().equals(manager.getUser().getDepartment())) {
                    if (getActivity() != null)
                        ((MenuActivity) getActivity()).getFirebaseAnalytics().logEvent("settings_department_change", null);
                }
            }
        }
        // The Account carries the date and the current selections; null tells the caller to show
        // errorText.
        return valid ? new Account(date, selectedCountry, selectedDepartment) : null;
    }

    /*** DEFINED CLASSES*/
    public static class Account {
        /**
         * The values are fixed at construction, and the worker thread reads them from here rather
         * than from the fragment's fields.
         */
        private final Date birthDate;
        private final Country country;
        private final Department department;

        public Account(Date birthDate, Country country, Department department) {
            this.birthDate = birthDate;
            this.country = country;
            this.department = department;
        }

        public Date getBirthDate() {
            return birthDate;
        }

        public Country getCountry() {
            return country;
        }

        public Department getDepartment() {
            return department;
        }
    }

    /**
     * Handler
     */
    public static class WeakRefHandler extends Handler {
        private WeakReference<BirthdateAndLocationEditDialogFragment> weakReference;

        private WeakRefHandler(BirthdateAndLocationEditDialogFragment fragment) {
            // Bound to the main looper so updateView always runs on the UI thread.
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reference is null once the fragment is collected, and the message is then
            // dropped.
            final BirthdateAndLocationEditDialogFragment fragment = weakReference.get();
            if (fragment != null)
                fragment.updateView(msg);
        }

        private void setTarget(BirthdateAndLocationEditDialogFragment fragment) {
            // The old reference is cleared before the handler is pointed at the new fragment
            // instance.
            weakReference.clear();
            weakReference = new WeakReference<>(fragment);
        }
    }

}
