/*
 * Shows a guest entry form for gender, birth date, country, subdivision and acceptance of two
 * policies, then signs the visitor in without an account and opens MenuActivity. Slow manager
 * calls run on plain threads, and each thread posts a Message whose arg1 names the step that
 * finished; SafeHandler passes it to handleMessageOnUi on the main thread. Start-up chains three
 * steps: the user's localization, then the country list, then the country spinner, whose selection
 * starts the subdivision load. The access button validates the form into an Access value, connects
 * on a thread and ends with a HIDE_PROGRESS message that re-enables the button.
 */
package com.m123.chat.android.library.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.DateUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FreeAccessActivity extends Activity {
    /**
     * arg1 value posted after every connection attempt, whether it succeeded, failed or threw; it
     * is the only type that re-enables the access button and hides the progress bar.
     */
    private static final int HIDE_PROGRESS = Constants.HANDLER_MSG_TYPE_END;
    /**
     * Messages of this type carry the error text to display in obj, as a String.
     */
    public static final int MESSAGE_ERROR = Constants.HANDLER_MSG_TYPE_ERR;
    private TextView FA_button_access;
    private CheckBox FA_checkBox_genderMan;
    private CheckBox FA_checkBox_genderWoman;
    private CheckBox FA_checkbox_cgu;
    private CheckBox FA_checkbox_privacyPolicy;
    private EditText FA_edit_birthdate;
    private LinearLayout FA_linear_department;
    private ProgressBar FA_progressbar;
    private Spinner FA_spinner_country;
    private Spinner FA_spinner_department;
    private TextView FA_text_cgu;
    private TextView FA_text_privacyPolicy;
    private TextView FA_text_error;
    private Manager manager;
    private FirebaseAnalytics firebaseAnalytics;
    private AppPreferences appPreferences;
    private SafeHandler handler;
    /**
     * Text of the latest validation or connection failure; validateUserData sets it for the first
     * failed check and updateDisplayError shows it only when it is non-empty.
     */
    private String errorDescription;
    /**
     * Held in a field so onDestroy can cancel it.
     */
    private DefaultDialog guestPseudoDialog;
    /**
     * Written by the localization worker thread and read on the main thread once
     * MESSAGE_LOAD_COUNTRIES_DEPARTMENT arrives; both stay null when the lookup throws or returns
     * fewer than two entries.
     */
    private String subdivisionIdLocalization;
    private String countryCodeLocalization;

    /**
     * Country matched from the spinner label in onItemSelected; loadDepartments uses its code to
     * fetch subdivisions.
     */
    private Country selectedCountry;
    /**
     * Birth date parts with a 1-based month; zero in any part means no date is set, which
     * validateUserData reports as birthdateEmpty.
     */
    private int birthDateDay;
    private int birthDateMonth;
    private int birthDateYear;
    /**
     * Kept so onDestroy can dismiss the picker if it is still showing.
     */
    private DatePickerDialog dpd;
    private static final int MESSAGE_LOAD_COUNTRIES = Constants.HANDLER_MSG_TYPE_DONE_LOAD_COUNTRIES;
    private static final int MESSAGE_LOAD_DEPARTMENT = Constants.HANDLER_MSG_TYPE_DONE_LOAD_DEPARTMENTS;
    private static final int MESSAGE_LOAD_COUNTRIES_DEPARTMENT = Constants.HANDLER_MSG_TYPE_DONE_LOAD_LOCALIZATION;

    /**
     * Immutable result of a passing validateUserData: the gender constant, the converted birth
     * date, the value of the country's getIsoApha3Code and the selected subdivision identifier,
     * which is null when the subdivision spinner has no items.
     */
    public static class Access {
        private final Date birthDate;
        private final int gender;
        private final String country;
        private final String department;

        public Access(final int gender, final Date birthDate, final String country, final String department) {
            this.gender = gender;
            this.birthDate = birthDate;
            this.country = country;
            this.department = department;
        }

        public Date getBirthDate() {
            return birthDate;
        }

        public String getCountry() {
            return country;
        }

        public String getDepartment() {
            return department;
        }

        public int getGender() {
            return gender;
        }
    }

    /**
     * Posts to the main looper and holds the activity only weakly, so queued messages do not keep
     * a closed screen in memory. A message reaching an activity that is finishing or destroyed is
     * dropped, for example one arriving after finish() has been called on a successful login.
     */
    public static final class SafeHandler extends Handler {
        private WeakReference<FreeAccessActivity> weakRef;

        private SafeHandler(FreeAccessActivity activity) {
            super(Looper.getMainLooper());
            weakRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            FreeAccessActivity mActivity = weakRef.get();
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                mActivity.handleMessageOnUi(message);
            }
        }
    }

    /**
     * Dispatches on arg1. Every type other than HIDE_PROGRESS returns from inside the switch, so
     * only HIDE_PROGRESS reaches the last two lines that re-enable the access button and hide the
     * progress bar; unknown types are ignored.
     */
    private void handleMessageOnUi(Message message) {
        int messageType = message.arg1;
        if (messageType != HIDE_PROGRESS) {
            switch (messageType) {
                case MESSAGE_ERROR: {
                    errorDescription = (String) message.obj;
                    updateDisplayError();
                    return;
                }

                // Localization has been resolved or has failed, so the country list can now be
                // fetched; the country filter needs countryCodeLocalization set before it runs.
                case MESSAGE_LOAD_COUNTRIES_DEPARTMENT: {
                    loadCountries();
                    return;
                }

                case MESSAGE_LOAD_DEPARTMENT: {
                    loadSpinnerDepartment();
                    ViewUtils.activeProgressBar(FA_progressbar, false);
                    return;
                }

                case MESSAGE_LOAD_COUNTRIES: {
                    loadSpinnerCountry();
                    return;
                }

                default:
                    return;
            }

        }
        FA_button_access.setEnabled(true);
        ViewUtils.activeProgressBar(FA_progressbar, false);
    }

    /**
     * Binds the views kept as fields and fills the fixed texts from HTML string resources,
     * replacing the {app_name} placeholder in the title. It reads manager, so onCreate must set
     * manager before calling it.
     */
    private void initComponents() {
        final TextView title = findViewById(R.id.FA_text_title);
        final TextView FA_text_gender = findViewById(R.id.FA_text_gender);
        final TextView FA_text_birthdate = findViewById(R.id.FA_text_birthdate);
        final TextView FA_text_country = findViewById(R.id.FA_text_country);
        final TextView FA_text_department = findViewById(R.id.FA_text_department);
        FA_text_cgu = findViewById(R.id.FA_text_cgu);
        FA_text_privacyPolicy = findViewById(R.id.FA_text_privacyPolicy);
        FA_text_error = findViewById(R.id.FA_text_error);
        final TextView FA_text_terms = findViewById(R.id.FA_text_terms);
        FA_checkBox_genderMan = findViewById(R.id.FA_checkBox_genderMan);
        FA_checkBox_genderWoman = findViewById(R.id.FA_checkBox_genderWoman);
        FA_checkbox_cgu = findViewById(R.id.FA_checkbox_cgu);
        FA_checkbox_privacyPolicy = findViewById(R.id.FA_checkbox_privacyPolicy);
        FA_edit_birthdate = findViewById(R.id.FA_edit_birthdate);
        FA_button_access = findViewById(R.id.FA_button_access);
        FA_spinner_country = findViewById(R.id.FA_spinner_country);
        FA_spinner_department = findViewById(R.id.FA_spinner_department);
        FA_progressbar = findViewById(R.id.FA_progressbar);
        LinearLayout linearGender = findViewById(R.id.FA_linear_gender);
        FA_linear_department = findViewById(R.id.FA_linear_department);

        FA_button_access.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceConnectButton), HtmlCompat.FROM_HTML_MODE_LEGACY));
        title.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceTitle).replace("{app_name}", getString(R.string.app_name)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        FA_text_cgu.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountCGU), HtmlCompat.FROM_HTML_MODE_LEGACY));
        FA_text_privacyPolicy.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountPrivacyPolicy), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // The terms text is set only when a hotline address exists, with {hotline_mail} replaced
        // by it; otherwise the layout's own text stays.
        String hotlineMail = getString(R.string.hotlineMail);
        if (!TextUtils.isEmpty(hotlineMail)) {
            String text = ChatApplication.getInstance().getString(R.string.freeAccessTerms);
            text = text.replace("{hotline_mail}", hotlineMail);
            if (!TextUtils.isEmpty(text)) {
                FA_text_terms.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        }

        List<TextView> texts = Arrays.asList(title, FA_text_gender, FA_text_birthdate, FA_text_country, FA_text_department, FA_text_cgu,
                FA_text_privacyPolicy, FA_button_access, FA_text_terms);
        ArrayList<TextView> list = new ArrayList<>(texts);
        ViewUtils.updateTypeFace(list);
        list.clear();
        // When the app is only for men the gender row is hidden, and validateUserData then skips
        // the gender check and keeps USER_SEX_MAN.
        linearGender.setVisibility(manager.isAppOnlyForMan() ? View.GONE : View.VISIBLE);
    }

    /**
     * Fetches countries on a worker thread. MESSAGE_LOAD_COUNTRIES is sent even when the fetch
     * throws, so the spinner step still runs on whatever list the manager then holds.
     */
    private void loadCountries() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.getCountries();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                Message m = new Message();
                m.arg1 = MESSAGE_LOAD_COUNTRIES;
                sendMessage(m);
            }
        }).start();

    }

    /**
     * Fetches the subdivisions of selectedCountry on a worker thread; as with countries,
     * MESSAGE_LOAD_DEPARTMENT follows even when the fetch throws. The only caller checks that
     * selectedCountry is non-null first.
     */
    private void loadDepartments() {
        ViewUtils.activeProgressBar(FA_progressbar, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.getDepartments(selectedCountry.getIsoApha3Code());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message m = new Message();
                m.arg1 = MESSAGE_LOAD_DEPARTMENT;
                sendMessage(m);
            }
        }).start();
    }

    /**
     * Offers only countries whose getIsoApha3Code equals countryCodeLocalization, ignoring case,
     * so the spinner normally holds just the localized country. If the lookup failed,
     * countryCodeLocalization is null, equalsIgnoreCase is false for every entry and the spinner
     * stays empty, which validateUserData then reports as countryInvalid. A non-empty adapter
     * makes the spinner select its first item, which fires onItemSelected and starts the
     * subdivision load.
     */
    private void loadSpinnerCountry() {
        ArrayList<String> countriesList = new ArrayList<>();
        List<Country> countries = manager.getCountryList();

        for (Country country : countries) {
            if (country.getIsoApha3Code().equalsIgnoreCase(countryCodeLocalization)) {
                countriesList.add(country.getLabel());
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, countriesList);

        if (FA_spinner_country != null) {
            FA_spinner_country.setAdapter(dataAdapter);
        }
    }

    /**
     * With subdivisions available, shows the row and preselects the entry whose identifier matches
     * subdivisionIdLocalization, ignoring case. The loop has no break, so with several matches the
     * last one stays selected, and with none the spinner keeps its first item.
     */
    private void loadSpinnerDepartment() {
        if (manager.getDepartmentList() != null && !manager.getDepartmentList().isEmpty()) {
            FA_linear_department.setVisibility(View.VISIBLE);
            ArrayAdapter<Department> dataAdapter = new ArrayAdapter(this, R.layout.spinner_item, manager.getDepartmentList());
            FA_spinner_department.setAdapter(dataAdapter);
            for (int i = 0; i < manager.getDepartmentList().size(); i++) {
                if (manager.getDepartmentList().get(i).getIdentifier().equalsIgnoreCase(subdivisionIdLocalization)) {
                    FA_spinner_department.setSelection(i);
                }
            }
        } else {
            FA_spinner_department.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the manager for the user's country and subdivision on a worker thread; index 0 is taken
     * as the country code and index 1 as the subdivision identifier. The follow-up message is sent
     * regardless of the outcome, which starts the country load.
     */
    private void loadUserLocalization() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String localization[] = manager.getCountryAndSubdivision();
                    if (localization != null && localization.length > 1) {
                        subdivisionIdLocalization = localization[1];
                        countryCodeLocalization = localization[0];
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message m = new Message();
                m.arg1 = MESSAGE_LOAD_COUNTRIES_DEPARTMENT;
                sendMessage(m);
            }
        }).start();
    }

    /**
     * Wires every interactive view; onCreate calls it after initComponents because the listeners
     * are set on the bound view fields.
     */
    private void onClickListener() {
        // The two gender boxes act like a radio pair: checking one clears the other, but clicking
        // a checked box unchecks it, so both can end up empty, which validation reports as
        // sexEmpty.
        FA_checkBox_genderMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FA_checkBox_genderWoman.setChecked(false);
                resetDisplayError();
            }
        });
        FA_checkBox_genderWoman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FA_checkBox_genderMan.setChecked(false);
                resetDisplayError();
            }
        });
        FA_edit_birthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDisplayError();
                displayDatePickerDialog();
            }
        });
        // Maps the selected label back to a Country by exact label match. selectedCountry is not
        // cleared first, so when no label matches it keeps its earlier value and the subdivisions
        // of that country are loaded again.
        FA_spinner_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                resetDisplayError();
                String text = (String) adapterView.getItemAtPosition(position);
                for (Country country : manager.getCountryList()) {
                    if (country.getLabel().equals(text)) {
                        selectedCountry = country;
                        break;
                    }
                }
                if (selectedCountry != null) {
                    loadDepartments();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Opens the terms link with {app_name} replaced; an empty link resource makes the click do
        // nothing. The privacy listener below works the same way.
        FA_text_cgu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cgu = getString(R.string.cgu_link);
                if (!TextUtils.isEmpty(cgu)) {
                    cgu = cgu.replace("{app_name}", getString(R.string.app_name));
                    ViewUtils.goToUrl(cgu, FreeAccessActivity.this);
                }
            }
        });
        FA_text_privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String privacy = getString(R.string.privacyStatement_link);
                if (!TextUtils.isEmpty(privacy)) {
                    privacy = privacy.replace("{app_name}", getString(R.string.app_name));
                    ViewUtils.goToUrl(privacy, FreeAccessActivity.this);
                }
            }
        });
        // Validates first; on success and with a connection, it disables the button and shows the
        // progress bar so a second tap cannot start another attempt, then connects on a worker
        // thread. Without a connection the click ends with nothing shown; on a validation failure
        // the stored errorDescription is displayed.
        FA_button_access.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hide(getCurrentFocus());
                resetDisplayError();
                final Access access = validateUserData();
                if (access != null) {
                    if (ConnectivityUtils.isConnectedAndAvailable()) {
                        FA_button_access.setEnabled(false);
                        ViewUtils.activeProgressBar(FA_progressbar, true);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // On success the subscriber flags are cleared when the app
                                    // offers advantages, the signup is tracked and MenuActivity
                                    // replaces this screen. On failure connectUser has already
                                    // posted MESSAGE_ERROR.
                                    if (connectUser(access)) {
                                        if (manager.isAdvantageAvailableOnApp()) {
                                            updateUserSubscribePreferences();
                                        }
                                        AnalyticsUtils.trackSignupEvent(firebaseAnalytics, "free_access");

                                        Intent intent = new Intent(ChatApplication.getContext(), MenuActivity.class);
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                    }
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                                // Sent after success, failure and exceptions alike. Messages on
                                // one looper are handled in order, so a failed attempt shows its
                                // error before the button is re-enabled.
                                Message message = new Message();
                                message.arg1 = HIDE_PROGRESS;
                                sendMessage(message);
                            }
                        }).start();
                    }
                    return;
                }
                updateDisplayError();
            }
        });
    }

    /**
     * Clears only the displayed text; errorDescription keeps its value until the next failure
     * overwrites it.
     */
    private void resetDisplayError() {
        FA_text_error.setText(null);
        FA_text_error.setVisibility(View.GONE);
    }

    /**
     * Presets the date to today minus eighteen years, reading the DateUtils list as day, month and
     * year at indexes 0, 1 and 2, and writes it into the birth date field.
     */
    private void setDefaultBirthDate() {
        final ArrayList<Integer> listTodayMinusEighteeYears = DateUtils.getTodayMinusEighteeYears();
        birthDateDay = listTodayMinusEighteeYears.get(0);
        birthDateMonth = listTodayMinusEighteeYears.get(1);
        birthDateYear = listTodayMinusEighteeYears.get(2);
        changeBirthDate();
    }

    /**
     * Does nothing when errorDescription is null or empty, so the label keeps whatever state it
     * had.
     */
    private void updateDisplayError() {
        if (!TextUtils.isEmpty(errorDescription)) {
            FA_text_error.setVisibility(View.VISIBLE);
            FA_text_error.setText(errorDescription);
        }
    }

    /**
     * Writes false to four subscriber preference flags after a guest login.
     */
    private void updateUserSubscribePreferences() {
        appPreferences.setBooleanPrefs("PREFERENCES_PP_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER", false);
    }

    /**
     * Checks the form and returns null on the first failure, leaving its message in
     * errorDescription. Gender starts as USER_SEX_MAN, which also covers a checked man box and a
     * men-only app. Example: on a mixed app with both gender boxes unchecked, the result is
     * sexEmpty and no later check runs.
     */
    private Access validateUserData() {
        boolean valid = true;
        int gender = Constants.USER_SEX_MAN;
        Date birthDate = null;

        if (!manager.isAppOnlyForMan() && !FA_checkBox_genderMan.isChecked()) {
            if (FA_checkBox_genderWoman.isChecked()) {
                gender = Constants.USER_SEX_WOMAN;
            } else {
                gender = Constants.USER_SEX_MAN;
                errorDescription = getString(R.string.sexEmpty);
                valid = false;
            }
        }
        String department = null;
        Country country = null;
        if (valid) {
            // The valid flag is true while every check so far has passed. Each
            // check runs only while it is still true, so errorDescription holds the first failure,
            // in this order: gender, birth date, country, department, terms.
            if (birthDateDay <= 0 || birthDateMonth <= 0 || birthDateYear <= 0) {
                errorDescription = getString(R.string.birthdateEmpty);
                valid = false;
            } else {
                birthDate = DateUtils.convertDate(birthDateDay, birthDateMonth, birthDateYear);
                if (birthDate == null) {
                    errorDescription = getString(R.string.birthdateInvalid);
                    valid = false;
                }
            }
        }
        // Resolves the spinner label to a Country by exact label match; the loop has no break, so
        // the last matching entry wins. An empty or unselected spinner gives a null label, which
        // matches nothing and leaves country null.
        if (valid) {
            String countryLabel = (String) FA_spinner_country.getSelectedItem();
            if (manager.getCountryList() != null && !manager.getCountryList().isEmpty()) {
                for (Country listedCountry : manager.getCountryList()) {
                    if (listedCountry.getLabel().equals(countryLabel)) {
                        country = listedCountry;
                    }
                }
            }
            if (country == null) {
                errorDescription = getString(R.string.countryInvalid);
                valid = false;
            }
        }
        // Runs only when the subdivision spinner has items; otherwise department stays null in the
        // Access value.
        if (valid && FA_spinner_department.getCount() > 0) {
            Department selectedDepartment = (Department) FA_spinner_department.getSelectedItem();
            if (selectedDepartment == null) {
                errorDescription = getString(R.string.departmentInvalid);
                valid = false;
            } else department = selectedDepartment.getIdentifier();
        }
        // Both the terms box and the privacy box must be checked.
        if (valid && (!FA_checkbox_cgu.isChecked() || !FA_checkbox_privacyPolicy.isChecked())) {
            errorDescription = getString(R.string.createAccountAcceptTermsError);
            valid = false;
        }
        if (valid) {
            // country is non-null here, because a null country clears the valid flag above.
            return new Access(gender, birthDate, country.getIsoApha3Code(), department);
        }
        return null;
    }

    /**
     * Runs on the worker thread. Picks the guest nickname resource by gender, then connects
     * through the manager. A non-OK code posts MESSAGE_ERROR with the httpFailure text and returns
     * false; an OK code stores the user's nickname and the form values with setFreeAccessPrefs and
     * returns true. Exceptions from the manager reach the caller's catch.
     */
    private Boolean connectUser(Access access) {
        boolean success = true;
        int resIdNickName = access.getGender() == Constants.USER_SEX_WOMAN ? R.string.freeAccessLoginForWoman : R.string.freeAccessLoginForMan;

        int code = manager.visitorConnectToLive(ChatApplication.getInstance().getString(resIdNickName),
                access.getGender(), access.getBirthDate(), access.getCountry(), access.getDepartment());

        if (code != Constants.HTTP_RESPONSE_CODE_OK) {
            String sessionError = getString(R.string.httpFailure);
            final Message message = new Message();
            message.arg1 = MESSAGE_ERROR;
            message.obj = sessionError;
            sendMessage(message);
            success = false;
        } else {
            appPreferences.setFreeAccessPrefs(manager.getUser().getNickname(), access.getGender(), access.getBirthDate(), access.getCountry(), access.getDepartment());
        }

        return success;
    }

    /**
     * Plays the reverse of the transition used when moving forward to MenuActivity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }

    /**
     * Order matters: manager must exist before initComponents reads isAppOnlyForMan, and the
     * handler must exist before loadUserLocalization starts, because sendMessage drops messages
     * while handler is null. The default birth date applies on a fresh instance, where all three
     * parts are still zero.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.manager = ChatApplication.getInstance().getManager();
        this.appPreferences = new AppPreferences(ChatApplication.getContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());
        setContentView(R.layout.activity_free_access);
        this.initComponents();
        this.handler = new SafeHandler(this);
        loadUserLocalization();
        if (birthDateYear == 0 && birthDateMonth == 0 && birthDateDay == 0) {
            setDefaultBirthDate();
        }
        onClickListener();
        guestPseudoDialog = Dialogs.guestPseudoInformationDialog(this,
                CreateAccountActivity.class);
    }

    /**
     * Removes queued messages and closes both dialogs, then detaches listeners and releases view
     * references. Worker threads still running may post later; SafeHandler drops those messages
     * because the activity is by then destroyed.
     */
    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        guestPseudoDialog.cancelAlertDialog();
        guestPseudoDialog = null;

        if (dpd != null && dpd.isShowing()) {
            dpd.dismiss();
        }
        dpd = null;
        if (FA_checkBox_genderMan != null) {
            FA_checkBox_genderMan.setOnClickListener(null);
        }
        if (FA_checkBox_genderWoman != null) {
            FA_checkBox_genderWoman.setOnClickListener(null);
        }
        if (FA_edit_birthdate != null) {
            FA_edit_birthdate.setOnClickListener(null);
        }
        if (FA_spinner_country != null) {
            FA_spinner_country.setOnItemSelectedListener(null);
        }
        if (FA_text_cgu != null) {
            FA_text_cgu.setOnClickListener(null);
        }
        if (FA_text_privacyPolicy != null) {
            FA_text_privacyPolicy.setOnClickListener(null);
        }
        if (FA_button_access != null) {
            FA_button_access.setOnClickListener(null);
        }
        FA_checkBox_genderMan = null;
        FA_checkBox_genderWoman = null;
        FA_edit_birthdate = null;
        FA_spinner_country = null;
        FA_spinner_department = null;
        FA_text_cgu = null;
        FA_text_privacyPolicy = null;
        FA_text_error = null;
        FA_button_access = null;
        FA_progressbar = null;
        FA_linear_department = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        ChatApplication.activityPaused();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatApplication.activityResumed();
        AnalyticsUtils.trackScreenView(firebaseAnalytics, "Free access", getClass().getSimpleName());
        // Hides the error label each time the screen returns to the foreground.
        FA_text_error.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so Google Analytics sees the visible period of
        // this screen.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }


    /**
     * Entry point for the worker threads; a message is dropped silently while handler is null,
     * which can happen only before onCreate creates it.
     */
    public void sendMessage(Message message) {
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * DatePicker months are 0-based while birthDateMonth is 1-based, so the month is decremented
     * when the dialog opens and incremented in onDateSet. Choosing March gives month 2 from the
     * picker and stores birthDateMonth 3.
     */
    private void displayDatePickerDialog() {
        dpd = new DatePickerDialog(FreeAccessActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                birthDateDay = day;
                birthDateMonth = month + 1;
                birthDateYear = year;
                changeBirthDate();
            }
        }, birthDateYear, birthDateMonth - 1, birthDateDay);
        // Selectable birth dates range from 99 to 18 years ago
        DatePicker datePicker = dpd.getDatePicker();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -99);
        datePicker.setMinDate(calendar.getTimeInMillis());
        calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -18);
        datePicker.setMaxDate(calendar.getTimeInMillis());
        dpd.show();
    }


    /**
     * Zero-pads day and month and orders them day, month, year, or month, day, year when
     * MobileUtils.getLanguage() equals the US locale's language. Example: day 5, month 3, year
     * 2000 shows "05 03 2000", or "03 05 2000" in English. Any exception leaves the field
     * unchanged.
     */
    private void changeBirthDate() {
        try {
            String day = new StringBuilder().append(birthDateDay < 10 ? "0" : "").append(birthDateDay).toString();
            String month = new StringBuilder().append(birthDateMonth >= 10 ? "" : "0").append(birthDateMonth).toString();
            String year = Integer.toString(birthDateYear);
            String displayBirthdate = day + " " + month + " " + year;
            if (MobileUtils.getLanguage().equalsIgnoreCase(Locale.US.getLanguage())) {
                displayBirthdate = month + " " + day + " " + year;
            }
            FA_edit_birthdate.setText(displayBirthdate);
        } catch (Exception localException) {
            // ignored
        }
    }
}
