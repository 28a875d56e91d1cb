/*
 * Shows a sign-up form for a user arriving from a social sign-in, pre-fills it from intent extras,
 * and turns the validated input into a new profile that is then logged in and connected before the
 * menu opens. Localization, country and department lookups run as a chain of worker threads. Each
 * thread posts a Message to a main-looper handler, and handleMessageOnUi starts the next step, so
 * the spinners are filled in that order. Validation runs as a cascade that stops at the first
 * failing field and keeps its text in a single shared banner-error field. Network calls for
 * account creation run on a worker thread, and the result comes back as either an account-created
 * alert or an inline error.
 */
package com.m123.chat.android.library.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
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
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.http.profile.CreateProfile;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.DateUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Work that touches the network runs on plain threads and talks back only through sendMessage,
 * where arg1 picks the branch in handleMessageOnUi; view fields are filled in initComponents and
 * set to null again in onDestroy.
 */
public class CreateSocialAccountActivity extends Activity {
    /**
     * Immutable holder for one validated form submission; validateUserData builds it only when
     * every check passes, and createAccount unpacks it into manager.createProfile.
     */
    public static class Account {
        /**
         * Set by validateUserData to Constants.USER_SEX_MAN or Constants.USER_SEX_WOMAN.
         */
        private final int gender;
        private final Date birthDate;
        private final String country;
        /**
         * Identifier of the chosen subdivision, or null when the department spinner had no entries
         * for the country.
         */
        private final String department;
        private final String pseudo;
        private final String mail;
        /**
         * State of the optional marketing checkbox; unlike the terms boxes it is never required.
         */
        private final boolean optin;
        /**
         * One of the DATING_INFORMATIONS_SEX_* constants chosen in validateUserData.
         */
        private final int searchGender;
        /**
         * SERVICE_TYPE_CHAT, SERVICE_TYPE_DATING or SERVICE_TYPE_ALL, depending on which
         * search-type boxes were ticked.
         */
        private final int searchService;
        /**
         * Stays 0 when only the chat box was ticked, otherwise one of the
         * DATING_INFORMATIONS_TYPE_* constants.
         */
        private final int searchType;

        /**
         * Stores every argument as given with no checks; all validation happens before this is
         * called.
         */
        public Account(int gender, Date birthDate, String country, String department, String pseudo, String mail,
            boolean optin, int searchGender, int searchService, int searchType) {
            this.gender = gender;
            this.birthDate = birthDate;
            this.country = country;
            this.department = department;
            this.pseudo = pseudo;
            this.mail = mail;
            this.optin = optin;
            this.searchGender = searchGender;
            this.searchService = searchService;
            this.searchType = searchType;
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

        public String getMail() {
            return mail;
        }

        public String getPseudo() {
            return pseudo;
        }

        public int getSearchGender() {
            return searchGender;
        }

        public int getSearchService() {
            return searchService;
        }

        public int getSearchType() {
            return searchType;
        }

        public boolean isOptin() {
            return optin;
        }
    }

    /**
     * Bound to one EditText, so afterTextChanged can tell from the view id which validator to run;
     * the constructor is private and instances are made only inside this activity.
     */
    public class MyTextWatcher implements TextWatcher {
        private final View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The email branch returns early, so an edit to the email field never re-checks the
            // pseudo field.
            if (view.getId() == R.id.emailCreateAccountEditText) {
                validateEmail();
                return;
            }
            if (view.getId() == R.id.pseudoCreateAccountEditText) {
                validatePseudo();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every keystroke hides the banner error; the per-field TextInputLayout errors are set
            // or cleared only by the validate methods.
            resetDisplayError();
        }
    }

    /**
     * Static, holding only a weak reference, so queued messages do not keep a closed activity in
     * memory; built on the main looper, so handleMessageOnUi runs on the UI thread even when
     * worker threads send the message.
     */
    public static final class SafeHandler extends Handler {
        private WeakReference<CreateSocialAccountActivity> weakRef;

        @Override
        public void handleMessage(Message msg) {
            CreateSocialAccountActivity activity = weakRef.get();
            // Late messages from worker threads are dropped once the activity is finishing or
            // destroyed, because onDestroy sets the view fields it would touch to null.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            activity.handleMessageOnUi(msg);
        }

        private SafeHandler(CreateSocialAccountActivity activity) {
            // The main looper is named explicitly so that construction does not depend on which
            // thread creates the handler.
            super(Looper.getMainLooper());
            this.weakRef = new WeakReference<>(activity);
        }
    }

    private AppPreferences appPreferences;
    /**
     * Birth-date parts with a 1-based month (1..12); they are 0 until setDefaultBirthDate runs,
     * and displayDatePickerDialog converts the month to and from the picker's 0-based month.
     */
    private int birthDateDay;
    private int birthDateMonth;
    private int birthDateYear;
    /**
     * Country code from the localization lookup, compared with each Country's getIsoApha3Code; it
     * stays null if the lookup fails or returns fewer than two entries.
     */
    private String countryCodeLocalization;
    private DatePickerDialog dpd;
    /**
     * Text for the banner error; the last failing validation step or an ERR message writes it,
     * updateDisplayError shows it, and resetDisplayError clears it.
     */
    private String errorCreateAccountDescription;
    private FirebaseAnalytics firebaseAnalytics;
    private SafeHandler handler;
    /**
     * Parsed from the extras; it picks the analytics labels and decides whether the social-login
     * caption is rewritten in initComponents.
     */
    private boolean isFromFacebook = false;
    private Manager manager;
    /**
     * Subdivision id from the localization lookup, used to preselect the matching department.
     */
    private String subdivisionIdLocalization;
    /**
     * Values from the intent extras used to pre-fill the form; each stays null when its extra is
     * absent.
     */
    private String firstName = null;
    private String gender = null;
    private String email = null;
    /**
     * Passed as given to manager.connectToLive after login.
     */
    private String latitude = null;
    private String longitude = null;
    /**
     * Last country chosen in the country spinner, read by loadDepartments on its worker thread.
     */
    private Country selectedCountry;

    /**
     * Zero-pads day and month and orders them by device language; for example day 5, month 3, year
     * 2000 shows "03 05 2000" when the language matches the US locale and "05 03 2000" otherwise.
     * Any exception leaves the field unchanged.
     */
    private void changeBirthDate() {
        try {
            String day = (birthDateDay < 10 ? "0" : "") + birthDateDay;
            String month = (birthDateMonth < 10 ? "0" : "") + birthDateMonth;
            String year = Integer.toString(birthDateYear);
            if (MobileUtils.getLanguage().equalsIgnoreCase(Locale.US.getLanguage())) {
                birthDateCreateAccountEditText.setText(month + " " + day + " " + year);
            } else {
                birthDateCreateAccountEditText.setText(day + " " + month + " " + year);
            }

        } catch (Exception e) {
        }
    }

    /**
     * True only when connectToLive returns HTTP_RESPONSE_CODE_OK; it is called after a successful
     * login.
     */
    private Boolean connectUser() {
        return this.manager.connectToLive(latitude, longitude) == Constants.HTTP_RESPONSE_CODE_OK;
    }

    /**
     * Runs on the create-profile worker thread. It first checks the mail's domain, then creates
     * the profile, maps the server code to a message, and on success logs in and connects. It
     * posts at most one message and returns true only when creation, login and connection all
     * succeed.
     */
    private Boolean createAccount(Account account) {
        // Left at -1 when the domain check fails or createProfile returns null, so the login
        // branch below is skipped in those cases.
        int errorCode = -1;

        String errorDescription = null;

        CreateProfile createProfile = null;
        // The domain check comes first, so a mail whose domain fails it never reaches profile
        // creation.
        if (!manager.checkDnsAndDomainEmailValid(account.getMail())) {
            errorDescription = getString(R.string.emailInvalid);
        } else {
            createProfile = manager.createProfile(account.getPseudo(), null, account.getMail(), account.getGender(),
                account.getBirthDate(), account.getCountry(), account.getDepartment(), account.isOptin(),
                account.getSearchGender(), account.getSearchService(), account.getSearchType(), true);
            if (createProfile == null) {
                errorDescription = getString(R.string.httpFailure);
            } else {
                errorCode = createProfile.getErrorCode();
                switch (errorCode) {
                    case Constants.HTTP_RESPONSE_CODE_OK:
                        errorDescription = getString(R.string.createProfile);
                        // Free-access preferences are cleared only after the server confirms the
                        // profile was created.
                        appPreferences.clearFreeAccessPrefs();
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED:
                        errorDescription = getString(R.string.minorsNotAllowed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID:
                        errorDescription = getString(R.string.birthdateInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_ALREADY_EXIST:
                        errorDescription = getString(R.string.loginAlreadyUsed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_INVALID:
                        errorDescription = getString(R.string.emailInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_ALREADY_EXIST:
                        errorDescription = getString(R.string.emailAlreadyUsed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_SEX_INVALID:
                        errorDescription = getString(R.string.sexInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID:
                        errorDescription = getString(R.string.loginInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID_2:
                        errorDescription = getString(R.string.birthdateInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED_2:
                        errorDescription = getString(R.string.minorsNotAllowed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED:
                        errorDescription = getString(R.string.createAccountProfileSuspendedError);
                        break;
                    default:
                        errorDescription = getString(R.string.httpFailure);
                        break;
                }
            }
        }

        Boolean result = false;

        // createProfile is non-null here, since errorCode can only equal the OK code after being
        // read from a non-null result.
        if (errorCode == Constants.HTTP_RESPONSE_CODE_OK) {
            // Logs in with the pseudo and password that the server returned, not with the form
            // values.
            if (loginUser(createProfile.getPseudo(), createProfile.getPassword())) {

                if (connectUser()) {
                    result = true;
                } else {
                    // Overwriting the success text here makes the UI show an inline error instead
                    // of the account-created alert.
                    errorDescription = getString(R.string.httpFailure);
                }
            } else {
                errorDescription = getString(R.string.httpFailure);
            }
        }

        // notify the UI: 209 shows an alert, 157 shows the inline error
        if (!TextUtils.isEmpty(errorDescription)) {
            Message msgError = new Message();
            // The message type is chosen by comparing text. If the description still equals the
            // createProfile string, creation, login and connection all succeeded and an alert is
            // shown. For example, if creation works but login fails, the text is httpFailure and
            // HANDLER_MSG_TYPE_ERR is sent.
            if (errorDescription.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.createProfile))) {
                msgError.arg1 = Constants.HANDLER_MSG_TYPE_DONE_ACCOUNT_CREATED;
            } else {
                msgError.arg1 = Constants.HANDLER_MSG_TYPE_ERR;
            }
            msgError.obj = errorDescription;
            sendMessage(msgError);
        }
        return result;
    }

    /**
     * View references below are looked up in initComponents and set to null in onDestroy.
     */
    private TextView createAccountButton;
    private ProgressBar connectProgressBar;

    private LinearLayout departmentCreateAccountLinearLayout;

    private Spinner departmentCreateAccountSpinner;

    private CheckBox optinCreateAccountCheckBox;

    private CheckBox cguCreateAccountCheckBox;

    private CheckBox privacyPolicyCreateAccountCheckBox;

    private CheckBox genderManCreateAccountCheckBox;
    private CheckBox genderWomanCreateAccountCheckBox;

    private CheckBox genderManSearchCreateSocialAccountCheckBox;
    private CheckBox genderWomanSearchCreateSocialAccountCheckBox;

    private CheckBox datingTypeChatSearchCreateSocialAccountCheckBox;
    private CheckBox datingTypeSeriousSearchCreateSocialAccountCheckBox;
    private CheckBox datingTypeFunSearchCreateSocialAccountCheckBox;

    private TextView optinCreateAccountTextView;
    private TextView cguCreateAccountTextView;
    private TextView privacyPolicyCreateAccountTextView;
    private TextView errorCreateAccountTextView;

    private EditText emailCreateAccountEditText;
    private EditText pseudoCreateAccountEditText;
    private EditText birthDateCreateAccountEditText;

    private Spinner countryCreateAccountSpinner;

    private TextInputLayout emailCreateAccountTextInputLayout;
    private TextInputLayout pseudoCreateAccountTextInputLayout;

    /**
     * Opens a picker preset to the stored birth date and limits it to dates between 99 and 18
     * years before today; the chosen date is written back to the three fields and redrawn by
     * changeBirthDate.
     */
    private void displayDatePickerDialog() {
        Calendar limitCalendar;
        dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                birthDateDay = day;
                // DatePicker months run from 0; storing month + 1 keeps the 1-based convention
                // that changeBirthDate and DateUtils.convertDate read, so picking March stores 3.
                birthDateMonth = month + 1;
                birthDateYear = year;

                changeBirthDate();

            }
        }, birthDateYear, birthDateMonth - 1, birthDateDay);

        // The dialog is kept in dpd so that onDestroy can dismiss it if it is still showing.
        DatePicker dPicker = dpd.getDatePicker();
        limitCalendar = Calendar.getInstance();
        limitCalendar.add(Calendar.YEAR, -99);
        dPicker.setMinDate(limitCalendar.getTimeInMillis());

        limitCalendar = Calendar.getInstance();
        // The latest selectable date is today minus 18 years, so a date that makes the user
        // younger than that cannot be picked.
        limitCalendar.add(Calendar.YEAR, -18);
        dpd.getDatePicker().setMaxDate(limitCalendar.getTimeInMillis());

        dpd.show();
    }

    /**
     * Reads the "BUNDLE_DATA" bundle. Boolean.parseBoolean is true only for "true" in any case, so
     * a missing or other FACEBOOK_INFOS value means false. It must run before initComponents,
     * which reads isFromFacebook.
     */
    private void getBundleExtras() {
        Bundle extras = getIntent().getBundleExtra("BUNDLE_DATA");
        if (extras != null) {
            isFromFacebook = Boolean.parseBoolean(extras.getString("FACEBOOK_INFOS"));
            email = extras.getString("FACEBOOK_INFOS_EMAIL");
            firstName = extras.getString("FACEBOOK_INFOS_FIRSTNAME");
            gender = extras.getString("FACEBOOK_INFOS_GENDER");
            latitude = extras.getString("FACEBOOK_INFOS_LATITUDE");
            longitude = extras.getString("FACEBOOK_INFOS_LONGITUDE");
        }
    }

    private void initComponents() {
        TextView titleTextView = findViewById(R.id.titleTextView);
        TextView genderCreateAccountTextView = findViewById(R.id.genderCreateAccountTextView);
        TextView birthDateCreateAccountTextView = findViewById(R.id.birthDateCreateAccountTextView);
        TextView countryCreateAccountTextView = findViewById(R.id.countryCreateAccountTextView);
        TextView departmentCreateAccountTextView = findViewById(R.id.departmentCreateAccountTextView);
        optinCreateAccountTextView = findViewById(R.id.optinCreateAccountTextView);
        cguCreateAccountTextView = findViewById(R.id.cguCreateAccountTextView);
        privacyPolicyCreateAccountTextView = findViewById(R.id.privacyPolicyCreateAccountTextView);
        TextView createAccountTermsTextView = findViewById(R.id.createAccountTermsTextView);
        errorCreateAccountTextView = findViewById(R.id.errorCreateAccountTextView);
        TextView textViewCreateAccountFacebook = findViewById(R.id.textViewCreateAccountFacebook);

        emailCreateAccountEditText = findViewById(R.id.emailCreateAccountEditText);
        pseudoCreateAccountEditText = findViewById(R.id.pseudoCreateAccountEditText);
        birthDateCreateAccountEditText = findViewById(R.id.birthDateCreateAccountEditText);

        emailCreateAccountTextInputLayout = findViewById(R.id.emailCreateAccountTextInputLayout);
        pseudoCreateAccountTextInputLayout = findViewById(R.id.pseudoCreateAccountTextInputLayout);

        genderManCreateAccountCheckBox = findViewById(R.id.genderManCreateAccountCheckBox);
        genderWomanCreateAccountCheckBox = findViewById(R.id.genderWomanCreateAccountCheckBox);
        optinCreateAccountCheckBox = findViewById(R.id.optinCreateAccountCheckBox);
        cguCreateAccountCheckBox = findViewById(R.id.cguCreateAccountCheckBox);
        privacyPolicyCreateAccountCheckBox = findViewById(R.id.privacyPolicyCreateAccountCheckBox);

        countryCreateAccountSpinner = findViewById(R.id.countryCreateAccountSpinner);
        departmentCreateAccountSpinner = findViewById(R.id.departmentCreateAccountSpinner);
        createAccountButton = findViewById(R.id.createAccountButton);
        connectProgressBar = findViewById(R.id.connectProgressBar);

        LinearLayout genderCreateAccountLinearLayout = findViewById(R.id.genderCreateAccountLinearLayout);
        departmentCreateAccountLinearLayout = findViewById(R.id.departmentCreateAccountLinearLayout);
        LinearLayout optinCreateAccountLinearLayout = findViewById(R.id.optinCreateAccountLinearLayout);

        TextView genderSearchCreateSocialAccountTextView = findViewById(R.id.genderSearchCreateSocialAccountTextView);
        LinearLayout genderSearchCreateSocialAccountLinearLayout = findViewById(
            R.id.genderSearchCreateSocialAccountLinearLayout);

        genderWomanSearchCreateSocialAccountCheckBox = findViewById(
            R.id.genderWomanSearchCreateSocialAccountCheckBox);
        genderManSearchCreateSocialAccountCheckBox = findViewById(R.id.genderManSearchCreateSocialAccountCheckBox);

        TextView datingSearchCreateSocialAccountTextView = findViewById(R.id.datingSearchCreateSocialAccountTextView);
        datingTypeChatSearchCreateSocialAccountCheckBox = findViewById(
            R.id.datingTypeChatSearchCreateSocialAccountCheckBox);
        datingTypeSeriousSearchCreateSocialAccountCheckBox = findViewById(
            R.id.datingTypeSeriousSearchCreateSocialAccountCheckBox);
        datingTypeFunSearchCreateSocialAccountCheckBox = findViewById(
            R.id.datingTypeFunSearchCreateSocialAccountCheckBox);

        // The button label is rendered from an HTML string resource.
        createAccountButton.setText(HtmlCompat.fromHtml(
            ChatApplication.getInstance().getString(R.string.buttonCreateAccount), HtmlCompat.FROM_HTML_MODE_LEGACY));

        String appName = getString(R.string.app_name);

        // An empty opt-in string hides the whole opt-in row; otherwise its {app_name} placeholder
        // is filled in.
        if (TextUtils.isEmpty(ChatApplication.getInstance().getString(R.string.createAccountOptin))) {
            optinCreateAccountLinearLayout.setVisibility(View.GONE);
        } else {
            String optinCreateAccount = ChatApplication.getInstance().getString(R.string.createAccountOptin).replace(
                "{app_name}", appName);
            optinCreateAccountTextView.setText(optinCreateAccount);
        }

        titleTextView.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceTitle).replace(
            "{app_name}", getString(R.string.app_name)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        cguCreateAccountTextView.setText(HtmlCompat.fromHtml(
            ChatApplication.getInstance().getString(R.string.createAccountCGU), HtmlCompat.FROM_HTML_MODE_LEGACY));
        privacyPolicyCreateAccountTextView.setText(HtmlCompat.fromHtml(
            ChatApplication.getInstance().getString(R.string.createAccountPrivacyPolicy), HtmlCompat.FROM_HTML_MODE_LEGACY));


        // The terms text is set only when a hotline mail is configured, with its {hotline_mail}
        // placeholder replaced.
        String hotlineMail = getString(R.string.hotlineMail);
        if (!TextUtils.isEmpty(hotlineMail)) {
            String createAccountTerms = ChatApplication.getInstance()
                    .getString(R.string.createAccountTerms)
                    .replace("{hotline_mail}", hotlineMail);
            if (!TextUtils.isEmpty(createAccountTerms)) {
                createAccountTermsTextView.setText(HtmlCompat.fromHtml(createAccountTerms, HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        }

        // For non-Facebook entries the layout's caption is reused with the word "Facebook"
        // replaced by "Google".
        if (!isFromFacebook) {
            String textCreateAccountFacebook = textViewCreateAccountFacebook.getText().toString();
            if (!TextUtils.isEmpty(textCreateAccountFacebook)) {
                textCreateAccountFacebook = textCreateAccountFacebook.replace("Facebook", "Google");
                textViewCreateAccountFacebook.setText(textCreateAccountFacebook);
            }
        }

        // The list is built only to apply the shared typeface in a single call, then cleared.
        ArrayList<TextView> textViewList = new ArrayList<>();
        textViewList.add(titleTextView);
        textViewList.add(genderCreateAccountTextView);
        textViewList.add(birthDateCreateAccountTextView);
        textViewList.add(countryCreateAccountTextView);
        textViewList.add(departmentCreateAccountTextView);
        textViewList.add(optinCreateAccountTextView);
        textViewList.add(cguCreateAccountTextView);
        textViewList.add(privacyPolicyCreateAccountTextView);
        textViewList.add(createAccountTermsTextView);
        textViewList.add(textViewCreateAccountFacebook);
        textViewList.add(emailCreateAccountEditText);
        textViewList.add(pseudoCreateAccountEditText);
        textViewList.add(birthDateCreateAccountEditText);
        textViewList.add(createAccountButton);
        textViewList.add(genderSearchCreateSocialAccountTextView);
        textViewList.add(datingSearchCreateSocialAccountTextView);
        ViewUtils.updateTypeFace(textViewList);
        textViewList.clear();

        // Man-only apps hide both gender rows, and validateUserData then forces the man values.
        if (manager.isAppOnlyForMan()) {
            genderCreateAccountLinearLayout.setVisibility(View.GONE);
            genderSearchCreateSocialAccountLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Second step of the startup chain. It fills the manager's country list and always posts
     * DONE_LOAD_COUNTRIES, even after an exception, so loadSpinnerCountry still runs.
     */
    private void loadCountries() {
        Thread loadCountrieThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.getCountries();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                message.arg1 = Constants.HANDLER_MSG_TYPE_DONE_LOAD_COUNTRIES;
                sendMessage(message);
            }
        });
        loadCountrieThread.start();
    }

    /**
     * Shows the progress bar on the UI thread, then fetches departments for selectedCountry on a
     * worker thread. Any exception, including one from selectedCountry, is caught, and
     * DONE_LOAD_DEPARTMENTS is still posted so the bar is hidden again.
     */
    private void loadDepartments() {
        ViewUtils.activeProgressBar(connectProgressBar, true);
        Thread loadDepartmentThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.getDepartments(selectedCountry.getIsoApha3Code());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                message.arg1 = Constants.HANDLER_MSG_TYPE_DONE_LOAD_DEPARTMENTS;
                sendMessage(message);
            }
        });
        loadDepartmentThread.start();
    }

    /**
     * Lists only the countries whose alpha-3 code matches the localization code, ignoring case.
     * When the lookup left the code null, equalsIgnoreCase never matches, the spinner is empty,
     * and validateUserData later reports countryInvalid.
     */
    private void loadSpinnerCountry() {
        ArrayList<String> countryLabelList = new ArrayList<>();
        for (Country country : manager.getCountryList()) {
            if (country.getIsoApha3Code().equalsIgnoreCase(countryCodeLocalization)) {
                countryLabelList.add(country.getLabel());
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, countryLabelList);
        countryCreateAccountSpinner.setAdapter(dataAdapter);
        // Department loading starts at once, without waiting for the spinner to report a
        // selection.
        loadDepartments();
    }

    /**
     * Hides the department row when the list is null or empty. Otherwise it fills the spinner and
     * selects the entry whose identifier matches the localized subdivision. If several match, the
     * last one wins; if none match, the spinner's default first item stays selected.
     */
    private void loadSpinnerDepartment() {
        if (manager.getDepartmentList() != null && !manager.getDepartmentList().isEmpty()) {
            departmentCreateAccountLinearLayout.setVisibility(View.VISIBLE);
        } else {
            departmentCreateAccountLinearLayout.setVisibility(View.GONE);
            return;
        }

        ArrayAdapter<Department> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item,
            manager.getDepartmentList());
        departmentCreateAccountSpinner.setAdapter(dataAdapter);

        for (int i = 0; i < manager.getDepartmentList().size(); i++) {
            if (((Department) manager.getDepartmentList().get(i)).getIdentifier()
                .equalsIgnoreCase(subdivisionIdLocalization)) {
                departmentCreateAccountSpinner.setSelection(i);
            }
        }
    }

    /**
     * First step of the startup chain. Index 0 of the result is the country code and index 1 the
     * subdivision id. A null result or one with fewer than two entries leaves both fields
     * unchanged, and DONE_LOAD_LOCALIZATION is posted either way so loadCountries follows.
     */
    private void loadUserLocalization() {

        Thread loadUserLocalizationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] countryAndSubdivision = manager.getCountryAndSubdivision();
                    if (countryAndSubdivision != null && countryAndSubdivision.length > 1) {
                        subdivisionIdLocalization = countryAndSubdivision[1];
                        countryCodeLocalization = countryAndSubdivision[0];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                message.arg1 = Constants.HANDLER_MSG_TYPE_DONE_LOAD_LOCALIZATION;
                sendMessage(message);
            }
        });
        loadUserLocalizationThread.start();
    }

    /**
     * True only when manager.login returns HTTP_RESPONSE_CODE_OK.
     */
    private Boolean loginUser(String username, String password) {
        return manager.login(username, password) == Constants.HTTP_RESPONSE_CODE_OK;
    }

    /**
     * Attaches every form listener; it runs last in onCreate, so setting pre-filled text in
     * preloadForm does not fire the text watchers.
     */
    private void onClickListener() {

        genderManCreateAccountCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The two gender boxes act as an exclusive pair, since checking one clears the
                // other; clicking the checked box again can still leave both unchecked.
                genderWomanCreateAccountCheckBox.setChecked(false);
                resetDisplayError();
            }
        });

        genderWomanCreateAccountCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                genderManCreateAccountCheckBox.setChecked(false);
                resetDisplayError();
            }
        });

        birthDateCreateAccountEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetDisplayError();
                // The picker opens from the stored date, not from the text in the field.
                displayDatePickerDialog();
            }

        });

        countryCreateAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long id) {
                resetDisplayError();
                // Spinner items are plain labels, so the Country is found again by exact label
                // match. If none matches, selectedCountry keeps its previous value.
                String countryLabelItemSelected = (String) parent.getItemAtPosition(pos);

                for (Country country : manager.getCountryList()) {
                    if (country.getLabel().equals(countryLabelItemSelected)) {
                        selectedCountry = country;
                    }
                }
                if (selectedCountry != null) {
                    loadDepartments();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        // Each field gets its own watcher so the watcher can tell by view id which validator to
        // run.
        emailCreateAccountEditText.addTextChangedListener(new MyTextWatcher(emailCreateAccountEditText));

        pseudoCreateAccountEditText.addTextChangedListener(new MyTextWatcher(pseudoCreateAccountEditText));

        // The search boxes are not exclusive; validateUserData turns each combination into a
        // value.
        genderManSearchCreateSocialAccountCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetDisplayError();
            }
        });

        genderWomanSearchCreateSocialAccountCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetDisplayError();
            }
        });

        datingTypeChatSearchCreateSocialAccountCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetDisplayError();
            }
        });

        datingTypeSeriousSearchCreateSocialAccountCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetDisplayError();
            }
        });

        datingTypeFunSearchCreateSocialAccountCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetDisplayError();
            }
        });

        optinCreateAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the opt-in label toggles its checkbox.
                optinCreateAccountCheckBox.setChecked(!optinCreateAccountCheckBox.isChecked());
            }
        });

        cguCreateAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A link is opened only when its resource is non-empty, after {app_name} is
                // substituted.
                String cguLink = getString(R.string.cgu_link);
                if (!TextUtils.isEmpty(cguLink)) {
                    cguLink = cguLink.replace("{app_name}", getString(R.string.app_name));
                    ViewUtils.goToUrl(cguLink, CreateSocialAccountActivity.this);
                }
            }
        });

        privacyPolicyCreateAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String privacyStatementLink = getString(R.string.privacyStatement_link);
                if (!TextUtils.isEmpty(privacyStatementLink)) {
                    privacyStatementLink = privacyStatementLink.replace("{app_name}",
                        getString(R.string.app_name));
                    ViewUtils.goToUrl(privacyStatementLink, CreateSocialAccountActivity.this);
                }
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden before validation so that field errors and the banner are
                // visible.
                KeyboardUtils.hide(getCurrentFocus());

                resetDisplayError();

                // Null means a step failed; that step already stored its banner text or set a
                // field error.
                final Account account = validateUserData();

                if (account == null) {
                    updateDisplayError();
                    return;
                }

                // With no connection, the click ends here and nothing more is shown.
                if (ConnectivityUtils.isConnectedAndAvailable()) {

                    // The button stays disabled until HANDLER_MSG_TYPE_END re-enables it, which
                    // blocks double submission while the thread runs.
                    createAccountButton.setEnabled(false);
                    ViewUtils.activeProgressBar(connectProgressBar, true);

                    Thread createProfileThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Blocks this worker thread through the profile, login and connect
                                // network calls.
                                boolean createAccount = createAccount(account);
                                if (createAccount) {
                                    // Subscriber flags are reset only on apps where advantages are
                                    // available.
                                    if (manager.isAdvantageAvailableOnApp()) {
                                        updateUserSubscribePreferences();
                                    }

                                    // The signup source label follows isFromFacebook, matching the
                                    // screen name used in onResume.
                                    AnalyticsUtils.trackSignupEvent(firebaseAnalytics, isFromFacebook ? "facebook" : "google");

                                    manager.setUserFromSns(true);

                                    Intent menuIntent = new Intent(ChatApplication.getContext(), MenuActivity.class);
                                    startActivity(menuIntent);
                                    finish();
                                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // END is posted after both success and failure; after a successful
                            // finish() the SafeHandler drops it because the activity is finishing.
                            Message msgEnd = new Message();
                            msgEnd.arg1 = Constants.HANDLER_MSG_TYPE_END;
                            sendMessage(msgEnd);

                        }
                    });
                    createProfileThread.start();

                }
            }
        });
    }

    /**
     * Copies the extras into the form: null text gives an empty field, and the keyboard is closed
     * when a first name was supplied. A gender of "male" in any case checks man, any other
     * non-empty value checks woman, and empty leaves both unchecked. It then sets the default
     * birth date and starts the localization chain, so the handler must already exist.
     */
    private void preloadForm() {
        pseudoCreateAccountEditText.setText(firstName);
        if (!TextUtils.isEmpty(firstName)) {
            KeyboardUtils.close(pseudoCreateAccountEditText);
        }

        emailCreateAccountEditText.setText(email);

        if (!TextUtils.isEmpty(gender)) {
            if (gender.equalsIgnoreCase("male")) {
                genderManCreateAccountCheckBox.setChecked(true);
                genderWomanCreateAccountCheckBox.setChecked(false);
            } else {
                genderManCreateAccountCheckBox.setChecked(false);
                genderWomanCreateAccountCheckBox.setChecked(true);
            }
        }

        setDefaultBirthDate();

        loadUserLocalization();
    }

    /**
     * The soft keyboard is forced visible only when the view actually accepted focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Clears only the banner; TextInputLayout field errors are left untouched.
     */
    private void resetDisplayError() {
        errorCreateAccountDescription = null;
        errorCreateAccountTextView.setVisibility(View.GONE);
    }

    /**
     * Uses the list from DateUtils as day, month, year in that order, with the month 1-based like
     * the rest of this class; the preset date is the picker's latest allowed date.
     */
    private void setDefaultBirthDate() {
        ArrayList<Integer> date = DateUtils.getTodayMinusEighteeYears();
        birthDateDay = date.get(0);
        birthDateMonth = date.get(1);
        birthDateYear = date.get(2);
        changeBirthDate();
    }

    /**
     * An empty description leaves the banner as it is, so failures reported only as field errors
     * do not show it.
     */
    private void updateDisplayError() {
        if (!TextUtils.isEmpty(errorCreateAccountDescription)) {
            errorCreateAccountTextView.setVisibility(View.VISIBLE);
            errorCreateAccountTextView.setText(errorCreateAccountDescription);
        }
    }

    /**
     * Sets all four subscriber flags to false for the new account.
     */
    private void updateUserSubscribePreferences() {
        appPreferences.setBooleanPrefs("PREFERENCES_PP_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER", false);
    }

    /**
     * Runs both on each keystroke and on submit. An empty value sets emailEmpty, and a value that
     * fails the pattern sets emailInvalid; either way the field gets focus and false is returned.
     * A match clears the field error.
     */
    private boolean validateEmail() {
        String email = null;
        if (emailCreateAccountTextInputLayout.getEditText() != null) {
            email = emailCreateAccountTextInputLayout.getEditText().getText().toString();
        }
        if (TextUtils.isEmpty(email)) {
            emailCreateAccountTextInputLayout
                .setError(ChatApplication.getInstance().getString(R.string.emailEmpty));
            requestFocus(emailCreateAccountTextInputLayout.getEditText());
            return false;
        }
        Pattern mailPattern = Pattern
            .compile("^(?!.{101})[^\\W][a-zA-Z0-9_.-]+(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_]+)*\\.[a-zA-Z]{2,4}$",
                Pattern.CASE_INSENSITIVE);
        if (!mailPattern.matcher(email).matches()) {
            emailCreateAccountTextInputLayout
                .setError(ChatApplication.getInstance().getString(R.string.emailInvalid));
            requestFocus(emailCreateAccountTextInputLayout.getEditText());
            return false;
        }
        emailCreateAccountTextInputLayout.setErrorEnabled(false);
        return true;
    }

    private boolean validatePseudo() {
        String pseudo = null;
        if (pseudoCreateAccountTextInputLayout.getEditText() != null) {
            pseudo = pseudoCreateAccountTextInputLayout.getEditText().getText().toString();
        }
        if (TextUtils.isEmpty(pseudo)) {
            pseudoCreateAccountTextInputLayout
                .setError(ChatApplication.getInstance().getString(R.string.loginEmpty));
            requestFocus(pseudoCreateAccountTextInputLayout.getEditText());
            return false;
        }
        // Accepts 3 to 15 ASCII letters or digits only; "abc1" matches, while "ab" and "abc_1" do
        // not.
        Pattern pseudoPattern = Pattern
            .compile("^([a-zA-Z0-9]){3,15}$", Pattern.CASE_INSENSITIVE);
        if (!pseudoPattern.matcher(pseudo).matches()) {
            pseudoCreateAccountTextInputLayout
                .setError(ChatApplication.getInstance().getString(R.string.loginError));
            requestFocus(pseudoCreateAccountTextInputLayout.getEditText());
            return false;
        }
        pseudoCreateAccountTextInputLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Checks gender, birth date, country, department, email, pseudo, search gender, search types
     * and terms in that order. Each step runs only if the one before passed, so the banner text is
     * always the first failure. Email and pseudo failures appear on their fields and leave the
     * banner text unset.
     */
    private Account validateUserData() {

        Account account = null;

        // validate gender
        boolean genderValidate = false;
        int genderValue = -1;
        // Man-only apps skip the checkboxes and always record the man value.
        if (manager.isAppOnlyForMan() || genderManCreateAccountCheckBox.isChecked()) {
            genderValue = Constants.USER_SEX_MAN;
            genderValidate = true;
        } else if (genderWomanCreateAccountCheckBox.isChecked()) {
            genderValue = Constants.USER_SEX_WOMAN;
            genderValidate = true;
        } else {
            errorCreateAccountDescription = getString(R.string.sexEmpty);
        }

        // validate birth date
        boolean birthDateValidate = false;
        Date birthDate = null;
        if (genderValidate) {
            // All three parts must be positive before conversion, and a null from
            // DateUtils.convertDate counts as an invalid date.
            if (birthDateDay > 0 && birthDateMonth > 0 && birthDateYear > 0) {
                birthDate = DateUtils.convertDate(birthDateDay, birthDateMonth, birthDateYear);
                if (birthDate != null) {
                    birthDateValidate = true;
                } else {
                    errorCreateAccountDescription = getString(R.string.birthdateInvalid);
                }
            } else {
                errorCreateAccountDescription = getString(R.string.birthdateEmpty);
            }
        }

        // validate country
        boolean countryValidate = false;
        // This local value, found by the spinner's selected label, is the one used for the
        // Account, not the selectedCountry field.
        Country selectedCountry = null;
        if (birthDateValidate) {
            String countryLabelItemSelected = (String) countryCreateAccountSpinner.getSelectedItem();
            if (manager.getCountryList() != null && !manager.getCountryList().isEmpty()) {
                for (Country country : manager.getCountryList()) {
                    if (country.getLabel().equals(countryLabelItemSelected)) {
                        selectedCountry = country;
                    }
                }
            }

            if (selectedCountry != null) {
                countryValidate = true;
            } else {
                errorCreateAccountDescription = getString(R.string.countryInvalid);
            }
        }

        // validate department
        boolean departmentValidate = false;
        Department selectedDepartment = null;
        // A department is required only when the spinner has entries; otherwise this step passes
        // exactly when the country passed, and the Account gets a null department.
        if (countryValidate && departmentCreateAccountSpinner.getCount() > 0) {
            selectedDepartment = (Department) departmentCreateAccountSpinner.getSelectedItem();

            if (selectedDepartment != null) {
                departmentValidate = true;
            } else {
                errorCreateAccountDescription = getString(R.string.departmentInvalid);
            }
        } else {
            departmentValidate = countryValidate;
        }

        // pseudo, email and optin
        boolean pseudoAndEmailAndOptinValidate = false;

        if (departmentValidate) {
            pseudoAndEmailAndOptinValidate = validateEmail();
            if (pseudoAndEmailAndOptinValidate) {

                // The pseudo is checked only after the email passes, so at most one field is
                // focused and marked per submit.
                pseudoAndEmailAndOptinValidate = validatePseudo();
            }
        }

        // search gender
        boolean searchGenderValidate = false;
        int searchGenderValue = -1;
        // Both man and woman checked gives the combined value; one checked gives that gender; none
        // checked stores searchGenderEmpty.
        if (pseudoAndEmailAndOptinValidate) {
            if (manager.isAppOnlyForMan()) {
                searchGenderValue = Constants.DATING_INFORMATIONS_SEX_MAN;
                searchGenderValidate = true;
            } else {
                // search gender value
                if (genderManSearchCreateSocialAccountCheckBox.isChecked() && genderWomanSearchCreateSocialAccountCheckBox
                    .isChecked()) {
                    searchGenderValue = Constants.DATING_INFORMATIONS_SEX_MAN_WOMAN;
                    searchGenderValidate = true;
                } else if (genderManSearchCreateSocialAccountCheckBox.isChecked()) {
                    searchGenderValue = Constants.DATING_INFORMATIONS_SEX_MAN;
                    searchGenderValidate = true;
                } else if (genderWomanSearchCreateSocialAccountCheckBox.isChecked()) {
                    searchGenderValue = Constants.DATING_INFORMATIONS_SEX_WOMAN;
                    searchGenderValidate = true;
                } else {
                    errorCreateAccountDescription = getString(R.string.searchGenderEmpty);
                }
            }
        }

        // search types
        boolean searchTypesValidate = false;
        int searchService = 0;
        int searchType = 0;
        // Chat together with fun or serious gives SERVICE_TYPE_ALL, fun or serious alone gives
        // SERVICE_TYPE_DATING, and chat alone gives SERVICE_TYPE_CHAT. The type is then set only
        // for dating or all: both gives TYPE_ALL, fun gives FUN, and otherwise SERIOUS. For
        // example, chat plus fun gives ALL and FUN.
        if (searchGenderValidate) {
            if (datingTypeChatSearchCreateSocialAccountCheckBox.isChecked() && (
                datingTypeFunSearchCreateSocialAccountCheckBox.isChecked()
                    || datingTypeSeriousSearchCreateSocialAccountCheckBox.isChecked())) {
                searchService = Constants.SERVICE_TYPE_ALL;
            } else if (datingTypeFunSearchCreateSocialAccountCheckBox.isChecked()
                || datingTypeSeriousSearchCreateSocialAccountCheckBox.isChecked()) {
                searchService = Constants.SERVICE_TYPE_DATING;
            } else if (datingTypeChatSearchCreateSocialAccountCheckBox.isChecked()) {
                searchService = Constants.SERVICE_TYPE_CHAT;
            }

            if (searchService == Constants.SERVICE_TYPE_DATING || searchService == Constants.SERVICE_TYPE_ALL) {
                if (datingTypeFunSearchCreateSocialAccountCheckBox.isChecked()
                    || datingTypeSeriousSearchCreateSocialAccountCheckBox.isChecked()) {
                    if (datingTypeFunSearchCreateSocialAccountCheckBox.isChecked()
                        && datingTypeSeriousSearchCreateSocialAccountCheckBox.isChecked()) {
                        searchType = Constants.DATING_INFORMATIONS_TYPE_ALL;
                    } else if (datingTypeFunSearchCreateSocialAccountCheckBox.isChecked()) {
                        searchType = Constants.DATING_INFORMATIONS_TYPE_FUN;
                    } else {
                        searchType = Constants.DATING_INFORMATIONS_TYPE_SERIOUS;
                    }
                }
            }

            // searchService keeps its initial 0 only when none of the three boxes is checked.
            if (searchService != 0) {
                searchTypesValidate = true;
            } else {
                errorCreateAccountDescription = getString(R.string.searchTypeEmpty);
            }
        }

        boolean cguAndPrivacyValidate = false;

        if (searchTypesValidate) {
            // Both the terms box and the privacy box must be checked; the opt-in box is not part
            // of this check.
            if (cguCreateAccountCheckBox.isChecked() && privacyPolicyCreateAccountCheckBox.isChecked()) {
                cguAndPrivacyValidate = true;
            } else {
                errorCreateAccountDescription = getString(R.string.createAccountAcceptTermsError);
            }
        }

        if (cguAndPrivacyValidate) {
            // selectedCountry is non-null here, since reaching this step requires countryValidate;
            // pseudo and email are read directly from the EditTexts.
            account = new Account(genderValue, birthDate, selectedCountry.getIsoApha3Code(),
                selectedDepartment != null ? selectedDepartment.getIdentifier() : null,
                pseudoCreateAccountEditText.getText().toString(), emailCreateAccountEditText.getText().toString(),
                optinCreateAccountCheckBox.isChecked(), searchGenderValue, searchService, searchType);
        }

        return account;
    }

    /**
     * Runs on the UI thread via SafeHandler. The startup chain goes localization, then
     * loadCountries, then loadSpinnerCountry (which starts the department load), then
     * loadSpinnerDepartment, which hides the progress bar. Unknown arg1 values are ignored.
     */
    public void handleMessageOnUi(Message msg) {
        switch (msg.arg1) {
            case Constants.HANDLER_MSG_TYPE_DONE_ACCOUNT_CREATED: {
                ViewUtils.activeProgressBar(connectProgressBar, false);
                // The account-created text is shown as an alert, and the progress bar is turned
                // off here.
                ViewUtils.customPositiveAlert(this, ((String) msg.obj));
                break;
            }
            case Constants.HANDLER_MSG_TYPE_ERR: {
                // The server error goes through the same banner field that validation uses.
                errorCreateAccountDescription = ((String) msg.obj);
                updateDisplayError();
                break;
            }
            case Constants.HANDLER_MSG_TYPE_DONE_LOAD_LOCALIZATION: {
                loadCountries();
                break;
            }
            case Constants.HANDLER_MSG_TYPE_DONE_LOAD_COUNTRIES: {
                loadSpinnerCountry();
                break;
            }
            case Constants.HANDLER_MSG_TYPE_DONE_LOAD_DEPARTMENTS: {
                loadSpinnerDepartment();
                ViewUtils.activeProgressBar(connectProgressBar, false);
                break;
            }
            case Constants.HANDLER_MSG_TYPE_END: {
                createAccountButton.setEnabled(true);
                ViewUtils.activeProgressBar(connectProgressBar, false);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse slide animation is set before finishing, mirroring the one used when opening
        // the menu.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }

    /**
     * Order matters: manager comes first because initComponents reads it, extras before
     * initComponents because of isFromFacebook, the handler before preloadForm because its thread
     * posts messages, and listeners last so the pre-filled text does not trigger validation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());
        setContentView(R.layout.activity_create_social_account);
        getBundleExtras();
        initComponents();
        handler = new SafeHandler(this);
        preloadForm();
        onClickListener();
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // A null token removes every queued message, so no chain step runs against views that
            // are about to be set to null.
            handler.removeCallbacksAndMessages(null);
        }

        // Dismiss the date picker dialog
        if (dpd != null && dpd.isShowing()) {
            // An open dialog is dismissed so its window is not left attached to a destroyed
            // activity.
            dpd.dismiss();
        }
        dpd = null;

        // Remove all listeners
        if (genderManCreateAccountCheckBox != null) {
            genderManCreateAccountCheckBox.setOnClickListener(null);
        }
        if (genderWomanCreateAccountCheckBox != null) {
            genderWomanCreateAccountCheckBox.setOnClickListener(null);
        }
        if (genderManSearchCreateSocialAccountCheckBox != null) {
            genderManSearchCreateSocialAccountCheckBox.setOnClickListener(null);
        }
        if (genderWomanSearchCreateSocialAccountCheckBox != null) {
            genderWomanSearchCreateSocialAccountCheckBox.setOnClickListener(null);
        }
        if (datingTypeChatSearchCreateSocialAccountCheckBox != null) {
            datingTypeChatSearchCreateSocialAccountCheckBox.setOnClickListener(null);
        }
        if (datingTypeSeriousSearchCreateSocialAccountCheckBox != null) {
            datingTypeSeriousSearchCreateSocialAccountCheckBox.setOnClickListener(null);
        }
        if (datingTypeFunSearchCreateSocialAccountCheckBox != null) {
            datingTypeFunSearchCreateSocialAccountCheckBox.setOnClickListener(null);
        }
        if (optinCreateAccountTextView != null) {
            optinCreateAccountTextView.setOnClickListener(null);
        }
        if (cguCreateAccountTextView != null) {
            cguCreateAccountTextView.setOnClickListener(null);
        }
        if (privacyPolicyCreateAccountTextView != null) {
            privacyPolicyCreateAccountTextView.setOnClickListener(null);
        }
        if (createAccountButton != null) {
            createAccountButton.setOnClickListener(null);
        }
        if (birthDateCreateAccountEditText != null) {
            birthDateCreateAccountEditText.setOnClickListener(null);
        }
        if (countryCreateAccountSpinner != null) {
            countryCreateAccountSpinner.setOnItemSelectedListener(null);
        }
        if (emailCreateAccountEditText != null) {
            emailCreateAccountEditText.addTextChangedListener(null);
        }
        if (pseudoCreateAccountEditText != null) {
            pseudoCreateAccountEditText.addTextChangedListener(null);
        }

        genderManCreateAccountCheckBox = null;
        genderWomanCreateAccountCheckBox = null;
        genderManSearchCreateSocialAccountCheckBox = null;
        genderWomanSearchCreateSocialAccountCheckBox = null;
        datingTypeChatSearchCreateSocialAccountCheckBox = null;
        datingTypeSeriousSearchCreateSocialAccountCheckBox = null;
        datingTypeFunSearchCreateSocialAccountCheckBox = null;
        optinCreateAccountTextView = null;
        cguCreateAccountTextView = null;
        privacyPolicyCreateAccountTextView = null;
        createAccountButton = null;
        birthDateCreateAccountEditText = null;
        emailCreateAccountEditText = null;
        pseudoCreateAccountEditText = null;
        countryCreateAccountSpinner = null;
        departmentCreateAccountSpinner = null;
        connectProgressBar = null;
        departmentCreateAccountLinearLayout = null;
        emailCreateAccountTextInputLayout = null;
        pseudoCreateAccountTextInputLayout = null;

        // super.onDestroy runs after the cleanup, while the fields are still reachable.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // ChatApplication is told the activity paused before the framework pause runs.
        ChatApplication.activityPaused();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatApplication.activityResumed();

        // The screen name depends on the sign-in source taken from the extras.
        AnalyticsUtils.trackScreenView(
            firebaseAnalytics,
            isFromFacebook ? "Create Account (FB)" : "Create Account (G)",
            getClass().getSimpleName()
        );

        // clear error
        errorCreateAccountTextView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the visible activity to Google Analytics, paired with the stop report in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Called from worker threads. A message is dropped silently while handler is null, which is
     * why onCreate creates it before preloadForm starts any thread.
     */
    public void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }
}
