/*
 * Runs the sign-up screen: it collects gender, birth date, country, department, credentials and
 * search preferences, checks them, and creates, logs in and connects the new account through the
 * shared Manager. Network work runs on plain background threads, and each thread reports back by
 * sending a Message whose arg1 names the finished step. SafeHandler delivers those messages to
 * handleMessageOnUi on the main thread, which moves to the next step. At startup the chain is
 * localization, then countries, then the country spinner, whose selection loads departments. Form
 * errors are held in errorCreateAccountDescription until updateDisplayError shows them.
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
import android.widget.ImageView;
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
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.CreateOrChangeAccountViewUtils;
import com.m123.chat.android.library.utils.DateUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Create account activity
 */
public class CreateAccountActivity extends Activity {

    /**
     * Hands messages from worker threads to the UI. It is bound to the main looper, so
     * handleMessageOnUi always runs on the UI thread whichever thread sent the message. It holds
     * the activity only through a weak reference.
     */
    public static final class SafeHandler extends Handler {

        /**
         * Weak, so a pending message does not keep a closed activity in memory; get() returns null
         * once the activity has been collected.
         */
        private WeakReference<CreateAccountActivity> weakRef;

        @Override
        public void handleMessage(final Message message) {
            CreateAccountActivity mActivity = weakRef.get();
            // Messages that arrive after finish() or onDestroy are dropped here. For example, the
            // end message sent after a successful sign-up calls finish() is normally ignored.
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                mActivity.handleMessageOnUi(message);
            }
        }

        /**
         * Private, so only the enclosing activity can create one; onCreate builds it once and
         * stores it in handler.
         */
        private SafeHandler(CreateAccountActivity activity) {
            super(Looper.getMainLooper());
            weakRef = new WeakReference<>(activity);
        }
    }

    /**
     * Account object for Create Account
     */
    public static class Account {

        private final Date birthDate;

        /**
         * Holds Constants.USER_SEX_MAN or Constants.USER_SEX_WOMAN, as chosen in validateUserData.
         */
        private final int gender;

        /**
         * ISO alpha-3 code of the selected Country, not its display label.
         */
        private final String country;

        /**
         * Department identifier, or null when the department spinner had no entries, because the
         * department check is then skipped.
         */
        private final String department;

        private final String pseudo;

        private final String password;

        private final String mail;

        /**
         * True when the newsletter opt-in box was ticked; it is sent unchanged to createProfile.
         */
        private final boolean optin;

        /**
         * One of the DATING_INFORMATIONS_SEX constants; it is forced to the man value when the app
         * is man-only.
         */
        private final int searchGender;

        /**
         * SERVICE_TYPE_CHAT, SERVICE_TYPE_DATING or SERVICE_TYPE_ALL, derived from the three
         * search check boxes.
         */
        private final int searchService;

        /**
         * Stays 0 when only chat is searched; otherwise it is a DATING_INFORMATIONS_TYPE constant.
         */
        private final int searchType;

        public Account(int gender, Date birthDate, String country, String department, String pseudo, String password, String mail, boolean optin, int searchGender, int searchService, int searchType) {
            this.gender = gender;
            this.birthDate = birthDate;
            this.country = country;
            this.department = department;
            this.pseudo = pseudo;
            this.password = password;
            this.mail = mail;
            this.optin = optin;
            this.searchGender = searchGender;
            this.searchService = searchService;
            this.searchType = searchType;
        }

        public Date getBirthDate() {
            return birthDate;
        }

        public int getGender() {
            return gender;
        }

        public String getCountry() {
            return country;
        }

        public String getDepartment() {
            return department;
        }

        public String getPseudo() {
            return pseudo;
        }

        public String getPassword() {
            return password;
        }

        public String getMail() {
            return mail;
        }

        public boolean isOptin() {
            return optin;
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
    }

    /**
     * TextWatcher for the edit text
     */
    public class MyTextWatcher implements TextWatcher {

        private final View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        /**
         * Re-validates only the email and pseudo fields after each edit. A failure sets the
         * field's inline error and moves focus to that field, so typing shows live feedback.
         */
        public void afterTextChanged(Editable editable) {
            if (view.getId() == R.id.CA_edit_email) {
                validateEmail();
            } else if (view.getId() == R.id.CA_edit_pseudo) {
                validatePseudo();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Each keystroke hides the general error line, so a message from an earlier submit does
         * not stay next to edited input.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            resetDisplayError();
        }

    }

    // UI
    private EditText CA_edit_pseudo;

    private EditText CA_edit_email;

    private EditText CA_edit_pwd;

    private EditText CA_edit_pwd_2;

    private EditText CA_edit_birthDate;

    private TextInputLayout CA_input_pseudo;

    private TextInputLayout CA_input_email;

    private TextInputLayout CA_input_pwd;

    private TextInputLayout CA_input_pwd_2;

    private CheckBox CA_checkbox_man;

    private CheckBox CA_checkbox_woman;

    private CheckBox CA_checkbox_mansearch;

    private CheckBox CA_checkbox_womansearch;

    private CheckBox CA_checkbox_chat_datingsearch;

    private CheckBox CA_checkbox_serious_datingsearch;

    private CheckBox CA_checkbox_fun_datingsearch;

    private Spinner CA_spinner_country;

    private Spinner CA_spinner_dpt;

    private CheckBox CA_checkbox_optin;

    private CheckBox CA_checkbox_cgu;

    private CheckBox CA_checkbox_privacypolicy;

    private ImageView CA_image_visibility_on;

    private ImageView CA_image_visibility_on_2;

    private ImageView CA_image_visibility_off;

    private ImageView CA_image_visibility_off_2;

    private TextView CA_text_optin;

    private TextView CA_text_cgu;

    private TextView CA_text_privacypolicy;

    private TextView CA_text_error;

    private TextView CA_button_create;

    private ProgressBar CA_progressbar;

    private LinearLayout CA_linear_dpt;

    /**
     * Day of the chosen birth date, 1 to 31. It is 0 until a default or a pick is applied, and
     * validateUserData treats 0 as no date.
     */
    private int birthDateDay;

    /**
     * Month is stored 1-based (January is 1), unlike the 0-based value DatePicker uses;
     * displayDatePickerDialog converts in both directions.
     */
    private int birthDateMonth;

    private int birthDateYear;

    /**
     * Kept in a field so onDestroy can dismiss the dialog if it is still showing.
     */
    private DatePickerDialog dpd;

    /**
     * Written by the localization worker thread and read on the UI thread after the localization
     * message; it picks the preselected department.
     */
    private String subdivisionIdLocalization;

    /**
     * Alpha-3 country code from localization; loadSpinnerCountry keeps only countries whose code
     * equals it.
     */
    private String countryCodeLocalization;

    /**
     * Set by the country spinner listener and read by the department worker thread for its alpha-3
     * code.
     */
    private Country selectedCountry;

    private Manager manager;

    /**
     * The general (non-field) error text. validateUserData and the error message set it,
     * updateDisplayError shows it, and resetDisplayError clears it.
     */
    private String errorCreateAccountDescription;

    private AppPreferences appPreferences;

    /**
     * Created in onCreate after initComponents. sendMessage checks it for null, so messages sent
     * before it exists are dropped.
     */
    private SafeHandler handler;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Change the birth date when the user chooses another date
     */
    private void changeBirthDate() {

        // Builds the text from the three birth date fields, padding day and month to two digits.
        // Any exception leaves the field text unchanged.
        try {
            String dateDayStr = birthDateDay < 10 ? "0" + birthDateDay : birthDateDay + "";
            String dateMonthStr = birthDateMonth < 10 ? "0" + birthDateMonth : birthDateMonth + "";
            String dateYearStr = birthDateYear + "";
            // US-language devices get month first. For example, day 5, month 3, year 1990 shows as
            // "03 05 1990" there and as "05 03 1990" otherwise.
            if (MobileUtils.getLanguage().equalsIgnoreCase(Locale.US.getLanguage()))
                this.CA_edit_birthDate.setText(dateMonthStr + " " + dateDayStr + " " + dateYearStr);
            else
                this.CA_edit_birthDate.setText(dateDayStr + " " + dateMonthStr + " " + dateYearStr);
        } catch (Exception ex) {
        }
    }

    /**
     * Connect the user to the live
     *
     * @return true if the connection succeeded
     */
    private Boolean connectUser() {
        // Succeeds only on the OK code from connectToLive, using the coordinates the manager
        // already holds; any other code returns false.
        if (manager.connectToLive(manager.getLatitude(), manager.getLongitude()) == Constants.HTTP_RESPONSE_CODE_OK)
            return true;
        return false;
    }

    /**
     * Create the account
     */
    private Boolean createAccount(Account account) {

        String message = null;
        // -1 marks "no server answer". It stays -1 when the domain check fails or the request is
        // null, so the login branch below is skipped.
        int errorCode = -1;

        // the email domain is checked before creating the profile
        if (!manager.checkDnsAndDomainEmailValid(account.getMail())) {
            message = getString(R.string.emailInvalid);
        } else {
            ChatRequest request = manager.createProfile(account.getPseudo(),
                                                        account.getPassword(),
                                                        account.getMail(),
                                                        account.getGender(),
                                                        account.getBirthDate(),
                                                        account.getCountry(),
                                                        account.getDepartment(),
                                                        account.isOptin(),
                                                        account.getSearchGender(),
                                                        account.getSearchService(),
                                                        account.getSearchType(),
                                                        false);
            // A null request means no usable response, shown as the generic HTTP failure text.
            if (request == null) {
                message = getString(R.string.httpFailure);
            } else {
                errorCode = request.getErrorCode();
                // Maps each server error code to user text. Several codes share a text; for
                // example, both birth-date codes give birthdateInvalid, and the deleting-account
                // code reuses loginAlreadyUsed. Unknown codes fall to the generic failure.
                switch (errorCode) {
                    case Constants.HTTP_RESPONSE_CODE_OK:
                        message = getString(R.string.createProfile);
                        // Free-access preferences are cleared only when the server accepted the
                        // new profile.
                        appPreferences.clearFreeAccessPrefs();
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED:
                        message = getString(R.string.minorsNotAllowed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID:
                        message = getString(R.string.birthdateInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_ALREADY_EXIST:
                        message = getString(R.string.loginAlreadyUsed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_INVALID:
                        message = getString(R.string.emailInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_ALREADY_EXIST:
                        message = getString(R.string.emailAlreadyUsed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID:
                        message = getString(R.string.passwordInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_SEX_INVALID:
                        message = getString(R.string.sexInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID:
                        message = getString(R.string.loginInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID_2:
                        message = getString(R.string.birthdateInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED_2:
                        message = getString(R.string.minorsNotAllowed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_COMMENT_INVALID:
                        message = getString(R.string.commentInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_SUBSCRIPTION_ACCOUNT_INPROGRESS_DELETING:
                        message = getString(R.string.loginAlreadyUsed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED:
                        message = getString(R.string.createAccountProfileSuspendedError);
                        break;

                    default:
                        message = getString(R.string.httpFailure);
                        break;
                }
            }
        }

        boolean created = false;
        // After a successful creation the new credentials are used at once to log in and then
        // connect. If either step fails, the success message is replaced by the HTTP failure text
        // and created stays false.
        if (errorCode == Constants.HTTP_RESPONSE_CODE_OK) {
            if (loginUser(account.getPseudo(), account.getPassword())) {
                if (connectUser()) {
                    created = true;
                } else {
                    message = getString(R.string.httpFailure);
                }
            } else {
                message = getString(R.string.httpFailure);
            }
        }

        if (!TextUtils.isEmpty(message)) {
            Message messageRequest = new Message();
            // The message type is chosen by comparing the text with the success string, so the
            // success case is only recognised if createProfile's text is still the message. Any
            // other text is sent as an error.
            if (message.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.createProfile))) {
                // info alert
                messageRequest.arg1 = Constants.HANDLER_MSG_TYPE_DONE_ACCOUNT_CREATED;
            } else {
                // error text
                messageRequest.arg1 = Constants.HANDLER_MSG_TYPE_ERR;
            }
            messageRequest.obj = message;
            // Posted through the handler because this method runs off the UI thread and the views
            // may only be touched on the main thread.
            sendMessage(messageRequest);
        }

        return created;
    }

    /**
     * Display the date picker dialog to choose the birthdate day
     */
    private void displayDatePickerDialog() {
        // The listener and the initial date both convert between the 1-based stored month and
        // DatePicker's 0-based month. For example, picking April gives monthOfYear 3, stored as 4,
        // and a stored 4 opens the picker on index 3.
        dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                birthDateDay = dayOfMonth;
                birthDateMonth = monthOfYear + 1;
                birthDateYear = year;
                changeBirthDate();
            }
        }, birthDateYear, birthDateMonth - 1, birthDateDay);
        DatePicker dp = dpd.getDatePicker();
        // The picker allows dates from 99 years ago up to 18 years ago, both counted from today.
        // For example, if today falls in 2024, the latest date offered is the same day in 2006.
        Calendar min = Calendar.getInstance();
        min.add(Calendar.YEAR, -99);
        dp.setMinDate(min.getTimeInMillis());
        Calendar max = Calendar.getInstance();
        max.add(Calendar.YEAR, -18);
        dpd.getDatePicker().setMaxDate(max.getTimeInMillis());
        dpd.show();
    }

    /**
     * Initialization of the graphical components
     */
    private void initComponents() {
        // Several labels are local variables because they are only needed here for text and
        // typeface setup; views that listeners or validators use later are stored in fields.
        TextView CA_text_title = findViewById(R.id.CA_text_title);
        TextView CA_text_gender = findViewById(R.id.CA_text_gender);
        TextView CA_text_birthDate = findViewById(R.id.CA_text_birthDate);
        TextView CA_text_country = findViewById(R.id.CA_text_country);
        TextView CA_text_dpt = findViewById(R.id.CA_text_dpt);
        CA_text_optin = findViewById(R.id.CA_text_optin);
        CA_text_cgu = findViewById(R.id.CA_text_cgu);
        CA_text_privacypolicy = findViewById(R.id.CA_text_privacypolicy);
        TextView CA_text_terms = findViewById(R.id.CA_text_terms);
        CA_text_error = findViewById(R.id.CA_text_error);
        CA_edit_email = findViewById(R.id.CA_edit_email);
        CA_edit_pseudo = findViewById(R.id.CA_edit_pseudo);
        CA_edit_pwd = findViewById(R.id.CA_edit_pwd);
        CA_edit_pwd_2 = findViewById(R.id.CA_edit_pwd_2);
        CA_edit_birthDate = findViewById(R.id.CA_edit_birthDate);
        CA_input_email = findViewById(R.id.CA_input_email);
        CA_input_pseudo = findViewById(R.id.CA_input_pseudo);
        CA_input_pwd = findViewById(R.id.CA_input_pwd);
        CA_input_pwd_2 = findViewById(R.id.CA_input_pwd_2);
        CA_checkbox_man = findViewById(R.id.CA_checkbox_man);
        CA_checkbox_woman = findViewById(R.id.CA_checkbox_woman);
        CA_checkbox_optin = findViewById(R.id.CA_checkbox_optin);
        CA_checkbox_cgu = findViewById(R.id.CA_checkbox_cgu);
        CA_checkbox_privacypolicy = findViewById(R.id.CA_checkbox_privacypolicy);
        CA_spinner_country = findViewById(R.id.CA_spinner_country);
        CA_spinner_dpt = findViewById(R.id.CA_spinner_dpt);
        CA_button_create = findViewById(R.id.CA_button_create);
        CA_progressbar = findViewById(R.id.CA_progressbar);
        LinearLayout CA_linear_gender = findViewById(R.id.CA_linear_gender);
        CA_linear_dpt = findViewById(R.id.CA_linear_dpt);
        TextView CA_text_gendersearch = findViewById(R.id.CA_text_gendersearch);
        LinearLayout CA_linear_gendersearch = findViewById(R.id.CA_linear_gendersearch);
        CA_checkbox_womansearch = findViewById(R.id.CA_checkbox_womansearch);
        CA_checkbox_mansearch = findViewById(R.id.CA_checkbox_mansearch);
        TextView CA_text_datingsearch = findViewById(R.id.CA_text_datingsearch);
        CA_checkbox_chat_datingsearch = findViewById(R.id.CA_checkbox_chat_datingsearch);
        CA_checkbox_serious_datingsearch = findViewById(R.id.CA_checkbox_serious_datingsearch);
        CA_checkbox_fun_datingsearch = findViewById(R.id.CA_checkbox_fun_datingsearch);
        CA_image_visibility_on = findViewById(R.id.CA_image_visibility_on);
        CA_image_visibility_off = findViewById(R.id.CA_image_visibility_off);
        // Only the "on" eye icon of each password field is visible at start; the click listeners
        // then switch between the two icons of a pair.
        CA_image_visibility_off.setVisibility(View.GONE);
        CA_image_visibility_on_2 = findViewById(R.id.CA_image_visibility_on_2);
        CA_image_visibility_off_2 = findViewById(R.id.CA_image_visibility_off_2);
        CA_image_visibility_off_2.setVisibility(View.GONE);

        String optin = ChatApplication.getInstance().getString(R.string.createAccountOptin);
        // String resources use a {app_name} placeholder, which is replaced by the app name before
        // the text is shown.
        optin = optin.replace("{app_name}", getString(R.string.app_name));
        CA_text_optin.setText(optin);

        String title = ChatApplication.getInstance().getString(R.string.vipEntranceTitle);
        title = title.replace("{app_name}", getString(R.string.app_name));
        CA_text_title.setText(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
        CA_button_create.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.buttonCreateAccount), HtmlCompat.FROM_HTML_MODE_LEGACY));
        CA_text_cgu.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountCGU), HtmlCompat.FROM_HTML_MODE_LEGACY));
        CA_text_privacypolicy.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountPrivacyPolicy), HtmlCompat.FROM_HTML_MODE_LEGACY));

        String hotlineMailAddress = getString(R.string.hotlineMail);
        // The terms text is set only when a hotline mail resource is non-empty; otherwise the view
        // keeps its layout text.
        if (!TextUtils.isEmpty(hotlineMailAddress)) {
            String terms = ChatApplication.getInstance().getString(R.string.createAccountTerms);
            terms = terms.replace("{hotline_mail}", hotlineMailAddress);
            if (!TextUtils.isEmpty(terms))
                CA_text_terms.setText(HtmlCompat.fromHtml(terms, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }

        ArrayList<TextView> texts = new ArrayList<>(Arrays.asList(
                                                            CA_text_title,
                                                            CA_text_gender,
                                                            CA_text_birthDate,
                                                            CA_text_country,
                                                            CA_text_dpt,
                                                            CA_checkbox_optin,
                                                            CA_text_cgu,
                                                            CA_text_privacypolicy,
                                                            CA_text_terms,
                                                            CA_edit_email,
                                                            CA_edit_pseudo,
                                                            CA_edit_pwd,
                                                            CA_edit_pwd_2,
                                                            CA_edit_birthDate,
                                                            CA_button_create,
                                                            CA_text_gendersearch,
                                                            CA_text_datingsearch
                                                        ));
        // Applies the app typeface to every listed text view in one call. The list is cleared
        // afterwards because it is only needed for that call.
        ViewUtils.updateTypeFace(texts);
        texts.clear();

        // In man-only mode both gender rows are hidden, and validateUserData then fills in the man
        // values instead of reading the boxes.
        if (manager.isAppOnlyForMan()) {
            CA_linear_gender.setVisibility(View.GONE);
            CA_linear_gendersearch.setVisibility(View.GONE);
        }
    }

    /**
     * Load countries for search
     */
    private void loadCountries() {
        // The countries are fetched off the UI thread. The done message is sent even if the fetch
        // throws, so the chain still reaches loadSpinnerCountry, which then uses whatever list the
        // manager holds.
        new Thread(new Runnable() {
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
        }).start();
    }

    /**
     * Load departments
     */
    private void loadDepartments() {
        // Changes the progress bar state before the department request starts; the department-done
        // handler case calls the same helper again when the request ends.
        ViewUtils.activeProgressBar(CA_progressbar, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Needs selectedCountry to be non-null; the spinner listener only calls this
                    // method after it has found a match.
                    manager.getDepartments(selectedCountry.getIsoApha3Code());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message message = new Message();
                message.arg1 = Constants.HANDLER_MSG_TYPE_DONE_LOAD_DEPARTMENTS;
                sendMessage(message);
            }
        }).start();
    }

    /**
     * Load countries in the spinner
     */
    private void loadSpinnerCountry() {
        // Only countries whose alpha-3 code equals the localized country code are added, so the
        // spinner lists the user's located country. If localization gave no code, nothing matches
        // and the spinner is empty.
        List<Country> countries = manager.getCountryList();
        List<String> countriesLabel = new ArrayList<>();
        for (Country country : countries) {
            if (country.getIsoApha3Code().equalsIgnoreCase(countryCodeLocalization))
                countriesLabel.add(country.getLabel());
        }
        // Setting the adapter lets the spinner make its initial selection, which calls the country
        // listener and starts the department load.
        ArrayAdapter<String> adapterCountry = new ArrayAdapter<String>(this, R.layout.spinner_item, countriesLabel);
        CA_spinner_country.setAdapter(adapterCountry);
    }

    /**
     * Load departments in the spinner
     */
    private void loadSpinnerDepartment() {
        // With no departments for the country, the whole department row is hidden instead of
        // showing an empty spinner.
        if (manager.getDepartmentList() == null || manager.getDepartmentList().isEmpty()) {
            CA_linear_dpt.setVisibility( View.GONE);
        } else {
            CA_linear_dpt.setVisibility(View.VISIBLE);

            ArrayAdapter<Department> adapterdepartments = new ArrayAdapter<Department>(this, R.layout.spinner_item, manager.getDepartmentList());
            CA_spinner_dpt.setAdapter(adapterdepartments);

            // Preselects the department whose identifier matches the localized subdivision
            // (case-insensitively). The loop does not stop early, so if several match, the last
            // one stays selected.
            for (int i = 0; i < manager.getDepartmentList().size(); i++) {
                if (manager.getDepartmentList().get(i).getIdentifier().equalsIgnoreCase(subdivisionIdLocalization)) {
                    CA_spinner_dpt.setSelection(i);
                }
            }
        }
    }

    /**
     * Load user localization
     */
    private void loadUserLocalization() {
        // Runs the localization lookup off the UI thread. The two fields are set only when the
        // result has at least two entries, with index 0 as the country code and index 1 as the
        // subdivision. The done message is always sent, so the chain goes on to loadCountries.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String[] countrySubdivision = manager.getCountryAndSubdivision();
                    if (countrySubdivision != null && countrySubdivision.length > 1) {
                        subdivisionIdLocalization = countrySubdivision[1];
                        countryCodeLocalization = countrySubdivision[0];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message message = new Message();
                message.arg1 = Constants.HANDLER_MSG_TYPE_DONE_LOAD_LOCALIZATION;
                sendMessage(message);
            }
        }).start();
    }

    /**
     * Connects the user using his login and password
     *
     * @param login
     * @param password
     * @return true if the login succeeded
     */
    private Boolean loginUser(String login, String password) {

        // True only for the OK response code; any other login result counts as failure.
        if (manager.login(login, password) == Constants.HTTP_RESPONSE_CODE_OK)
            return true;
        return false;
    }

    /**
     * Create listeners handling by onClickListener
     */
    private void onClickListener() {
        CA_checkbox_man.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The man and woman boxes act as a pair of radio buttons: ticking one unticks the
                // other. Clicking a ticked box unticks it, which leaves no gender chosen.
                CA_checkbox_woman.setChecked(false);
                resetDisplayError();
            }
        });

        CA_checkbox_woman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CA_checkbox_man.setChecked(false);
                resetDisplayError();
            }
        });

        CA_edit_birthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDisplayError();
                displayDatePickerDialog();
            }
        });

        CA_spinner_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resetDisplayError();
                // Spinner items are country labels, so the Country is found by matching its label;
                // if labels repeat, the last match wins.
                String selectedCountryItem = (String) parent.getItemAtPosition(position);
                for (Country country : manager.getCountryList()) {
                    if (country.getLabel().equals(selectedCountryItem)) {
                        selectedCountry = country;
                    }
                }

                // selectedCountry keeps its earlier value if no label matches, so departments are
                // reloaded for the previous country in that case.
                if (selectedCountry != null) {
                    loadDepartments();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        CA_edit_email.addTextChangedListener(new MyTextWatcher(CA_edit_email));
        CA_edit_pseudo.addTextChangedListener(new MyTextWatcher(CA_edit_pseudo));

        CA_checkbox_mansearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDisplayError();
            }
        });
        CA_checkbox_womansearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDisplayError();
            }
        });
        CA_checkbox_chat_datingsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDisplayError();
            }
        });
        CA_checkbox_serious_datingsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDisplayError();
            }
        });
        CA_checkbox_fun_datingsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDisplayError();
            }
        });

        CA_text_optin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the opt-in text toggles its check box, so the label works as part of the
                // control.
                CA_checkbox_optin.setChecked(!CA_checkbox_optin.isChecked());
            }
        });

        CA_text_cgu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Links are opened only when the link resource is non-empty, after the {app_name}
                // placeholder is replaced.
                String cgu = getString(R.string.cgu_link);
                if (!TextUtils.isEmpty(cgu))
                    ViewUtils.goToUrl(cgu.replace("{app_name}", getString(R.string.app_name)), CreateAccountActivity.this);
            }
        });

        CA_text_privacypolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String privacyPolicy = getString(R.string.privacyStatement_link);
                if (!TextUtils.isEmpty(privacyPolicy))
                    ViewUtils.goToUrl(privacyPolicy.replace("{app_name}", getString(R.string.app_name)), CreateAccountActivity.this);
            }
        });

        CA_button_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hide(getCurrentFocus());
                resetDisplayError();
                // Validation runs on the UI thread because it reads views. Null means a check
                // failed and has already set either a field error or the general error text.
                final Account account = validateUserData();
                if (account != null){

                    // When there is no connection, nothing happens and no message is shown.
                    if (ConnectivityUtils.isConnectedAndAvailable()) {

                        // block create button (double tap)
                        CA_button_create.setEnabled(false);

                        // start progressBar
                        ViewUtils.activeProgressBar(CA_progressbar, true);

                        new Thread(new Runnable() {
                            public void run() {

                                try {

                                    // Everything after a successful creation runs on this worker
                                    // thread. It resets the subscriber flags when advantages
                                    // apply, logs the sign-up, opens the menu and finishes this
                                    // screen.
                                    if (createAccount(account)) {
                                        if (manager.isAdvantageAvailableOnApp()) {
                                            updateUserSubscribePreferences();
                                        }

                                        AnalyticsUtils.trackSignupEvent(firebaseAnalytics, "email");

                                        Intent intent = new Intent(ChatApplication.getContext(), MenuActivity.class);
                                        startActivity(intent);
                                        finish();

                                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Sent after both success and failure so the button is re-enabled
                                // and the progress bar stops. After a success the activity is
                                // finishing, so SafeHandler drops it.
                                Message message = new Message();
                                message.arg1 = Constants.HANDLER_MSG_TYPE_END;
                                sendMessage(message);

                            }
                        }).start();
                    }

                } else {
                    updateDisplayError();
                }
            }
        });

        CA_image_visibility_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon pair and the field are passed together so the helper can switch the
                // visible icon and the field's password display as one action.
                CreateOrChangeAccountViewUtils.setPasswordVisible(false, CA_image_visibility_on, CA_image_visibility_off, CA_edit_pwd);
            }
        });

        CA_image_visibility_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateOrChangeAccountViewUtils.setPasswordVisible(true, CA_image_visibility_on, CA_image_visibility_off, CA_edit_pwd);
            }
        });

        CA_image_visibility_on_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateOrChangeAccountViewUtils.setPasswordVisible(false, CA_image_visibility_on_2, CA_image_visibility_off_2, CA_edit_pwd_2);
            }
        });

        CA_image_visibility_off_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateOrChangeAccountViewUtils.setPasswordVisible(true, CA_image_visibility_on_2, CA_image_visibility_off_2, CA_edit_pwd_2);
            }
        });
    }

    /**
     * Request focus
     *
     * @param view
     */
    private void requestFocus(View view) {
        // The keyboard is forced open only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Reset the display error
     */
    private void resetDisplayError(){
        // Clears both the stored text and the visible line, so a later updateDisplayError with no
        // new text shows nothing.
        errorCreateAccountDescription = null;
        CA_text_error.setVisibility(View.GONE);
    }

    /**
     * Setup the default birthdate (18 years old)
     */
    private void setDefaultBirthDate() {

        // The helper returns [day, month, year] in that order, and the month is taken as 1-based
        // like the other birth date code.
        ArrayList<Integer> defaultDate = DateUtils.getTodayMinusEighteeYears();
        birthDateDay = defaultDate.get(0);
        birthDateMonth = defaultDate.get(1);
        birthDateYear = defaultDate.get(2);

        changeBirthDate();
    }

    /**
     * Setup with default values
     */
    private void setDefaultValues() {


        // Applies the same default date as setDefaultBirthDate and also unticks both gender boxes,
        // so no gender is preselected.
        ArrayList<Integer> defaultDate = DateUtils.getTodayMinusEighteeYears();
        birthDateDay = defaultDate.get(0);
        birthDateMonth = defaultDate.get(1);
        birthDateYear = defaultDate.get(2);


        changeBirthDate();
        CA_checkbox_man.setChecked(false);
        CA_checkbox_woman.setChecked(false);
    }

    /**
     * Update the display error
     */
    private void updateDisplayError(){
        // Does nothing when the text is empty. This happens for field-level failures such as email
        // or password, whose errors appear inline on the input instead.
        if (!TextUtils.isEmpty(errorCreateAccountDescription)) {
            CA_text_error.setVisibility(View.VISIBLE);
            CA_text_error.setText(errorCreateAccountDescription);
        }
    }

    /**
     * Resets four subscriber flags to false for the new account; it is called only when the
     * manager reports advantages on the app.
     */
    private void updateUserSubscribePreferences(){
        appPreferences.setBooleanPrefs("PREFERENCES_PP_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER", false);
    }

    /**
     * Validate email
     *
     * @return true if the email is valid
     */
    private boolean validateEmail() {

        String email = null;
        // getEditText() can be null for a TextInputLayout with no child field; the text then stays
        // null and is reported as empty.
        if (CA_input_email.getEditText() != null) {
            email = CA_input_email.getEditText().getText().toString();
        }

        // null or empty
        if (TextUtils.isEmpty(email)) {
            CA_input_email.setError(ChatApplication.getInstance().getString(R.string.emailEmpty));
            requestFocus(CA_input_email.getEditText());
            return false;
        }

        // pattern
        Pattern pattern = Pattern.compile("^(?!.{101})[^\\W][a-zA-Z0-9_.-]+(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_]+)*\\.[a-zA-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (!matcher.matches()) {
            CA_input_email.setError(ChatApplication.getInstance().getString(R.string.emailInvalid));
            requestFocus(CA_input_email.getEditText());
            return false;
        }

        // Turning error display off removes an earlier inline error once the value passes.
        CA_input_email.setErrorEnabled(false);
        return true;
    }

    /**
     * Validate password and password confirm
     *
     * @return true if both passwords are valid and equal
     */
    private boolean validatePassword() {

        String password = null;
        if (CA_input_pwd.getEditText() != null) {
            password = CA_input_pwd.getEditText().getText().toString();
        }

        String confirmPassword = null;
        if (CA_input_pwd_2.getEditText() != null) {
            confirmPassword = CA_input_pwd_2.getEditText().getText().toString();
        }

        // null or empty
        if (TextUtils.isEmpty(password)) {
            CA_input_pwd.setError(ChatApplication.getInstance().getString(R.string.passwordEmpty));
            requestFocus(CA_input_pwd.getEditText());
            return false;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            CA_input_pwd_2.setError(ChatApplication.getInstance().getString(R.string.passwordEmpty));
            requestFocus(CA_input_pwd_2.getEditText());
            return false;
        }

        if (!password.equals(confirmPassword)) {
            CA_input_pwd_2.setError(ChatApplication.getInstance().getString(R.string.passwordNotEqual));
            requestFocus(CA_input_pwd_2.getEditText());
            return false;
        }

        // pattern
        Pattern pattern = Pattern.compile("^\\w{6,25}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(password);
        if (!matcher.matches()) {
            CA_input_pwd.setError(ChatApplication.getInstance().getString(R.string.passwordError));
            requestFocus(CA_input_pwd.getEditText());
            return false;
        }

        CA_input_pwd.setErrorEnabled(false);
        CA_input_pwd_2.setErrorEnabled(false);
        return true;
    }

    /**
     * Validate pseudo
     *
     * @return true if the pseudo is valid
     */
    private boolean validatePseudo() {
        String pseudo = null;
        if (CA_input_pseudo.getEditText() != null) {
            pseudo = CA_input_pseudo.getEditText().getText().toString();
        }

        // null or empty
        if (TextUtils.isEmpty(pseudo)) {
            CA_input_pseudo.setError(ChatApplication.getInstance().getString(R.string.loginEmpty));
            requestFocus(CA_input_pseudo.getEditText());
            return false;
        }

        // pattern (3 to 15 alphanumeric characters)
        Pattern pattern = Pattern.compile("^([a-zA-Z0-9]){3,15}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(pseudo);
        if (!matcher.matches()) {
            CA_input_pseudo.setError(ChatApplication.getInstance().getString(R.string.loginError));
            requestFocus(CA_input_pseudo.getEditText());
            return false;
        }

        CA_input_pseudo.setErrorEnabled(false);
        return true;
    }

    /**
     * Validate the user data
     *
     * @return the account built from the form, or null if the user data are not valid
     */
    private Account validateUserData() {

        boolean validForm = true;

        // gender: 0 man, 1 woman
        int gender = -1;
        if (manager.isAppOnlyForMan()) {
            gender = Constants.USER_SEX_MAN;
        } else {
            if (CA_checkbox_man.isChecked()) {
                gender = Constants.USER_SEX_MAN;
            } else if (CA_checkbox_woman.isChecked()) {
                gender = Constants.USER_SEX_WOMAN;
            } else {
                errorCreateAccountDescription = getString(R.string.sexEmpty);
                validForm = false;
            }
        }

        Date birthDate = null;
        if (validForm) {
            // The date counts as entered only when all three parts are positive;
            // DateUtils.convertDate returning null is reported as an invalid date.
            if (birthDateDay > 0 && birthDateMonth > 0 && birthDateYear > 0) {
                birthDate = DateUtils.convertDate(birthDateDay, birthDateMonth, birthDateYear);
                if (birthDate == null) {
                    errorCreateAccountDescription = getString(R.string.birthdateInvalid);
                    validForm = false;
                }
            } else {
                errorCreateAccountDescription = getString(R.string.birthdateEmpty);
                validForm = false;
            }
        }

        Country country = null;
        if (validForm) {
            // The country is found from the spinner's selected label, in the same way as in the
            // spinner listener; an empty list or no match gives countryInvalid.
            String selectedCountryLabel = (String) CA_spinner_country.getSelectedItem();
            if (manager.getCountryList() != null && !manager.getCountryList().isEmpty()) {
                for (Country listedCountry : manager.getCountryList()) {
                    if (listedCountry.getLabel().equals(selectedCountryLabel)) {
                        country = listedCountry;
                    }
                }
            }
            if (country == null) {
                errorCreateAccountDescription = getString(R.string.countryInvalid);
                validForm = false;
            }
        }

        Department department = null;
        // The department check runs only when the department spinner has entries; otherwise
        // department stays null and the account carries no department.
        if (validForm && CA_spinner_dpt.getCount() > 0) {
            department = (Department) CA_spinner_dpt.getSelectedItem();
            if (department == null) {
                errorCreateAccountDescription = getString(R.string.departmentInvalid);
                validForm = false;
            }
        }

        // The three field validators also show inline errors and move focus, and they leave
        // errorCreateAccountDescription untouched.
        if (validForm) { // email
            validForm = validateEmail();
        }

        if (validForm) { // pseudo
            validForm = validatePseudo();
        }

        if (validForm) { // password
            validForm = validatePassword();
        }

        // search gender: 1 man, 2 woman, 3 both
        int searchGender = -1;
        if (validForm) {
            if (manager.isAppOnlyForMan()) {
                searchGender = Constants.DATING_INFORMATIONS_SEX_MAN;
            } else {
                if (CA_checkbox_mansearch.isChecked() && CA_checkbox_womansearch.isChecked()) {
                    searchGender = Constants.DATING_INFORMATIONS_SEX_MAN_WOMAN;
                } else if (CA_checkbox_mansearch.isChecked()) {
                    searchGender = Constants.DATING_INFORMATIONS_SEX_MAN;
                } else if (CA_checkbox_womansearch.isChecked()) {
                    searchGender = Constants.DATING_INFORMATIONS_SEX_WOMAN;
                } else {
                    errorCreateAccountDescription = getString(R.string.searchGenderEmpty);
                    validForm = false;
                }
            }
        }

        // search service: 1 chat, 2 dating, 3 chat and dating
        int searchService = -1;
        if (validForm) {
            // Chat plus any dating type gives ALL, dating types alone give DATING, and chat alone
            // gives CHAT. For example, chat and fun ticked gives SERVICE_TYPE_ALL.
            if (CA_checkbox_chat_datingsearch.isChecked() && (CA_checkbox_fun_datingsearch.isChecked() || CA_checkbox_serious_datingsearch.isChecked()))
                searchService = Constants.SERVICE_TYPE_ALL;
            else if (CA_checkbox_fun_datingsearch.isChecked() || CA_checkbox_serious_datingsearch.isChecked())
                searchService = Constants.SERVICE_TYPE_DATING;
            else if (CA_checkbox_chat_datingsearch.isChecked())
                searchService = Constants.SERVICE_TYPE_CHAT;
            else {
                errorCreateAccountDescription = getString(R.string.searchTypeEmpty);
                validForm = false;
            }
        }

        // search type: 1 fun, 2 serious, 3 both
        int searchType = 0;
        if (validForm) {
            // A type is set only when dating is part of the service. Fun and serious together give
            // TYPE_ALL; for chat alone searchType stays 0.
            if ((searchService == Constants.SERVICE_TYPE_DATING || searchService == Constants.SERVICE_TYPE_ALL)
                    && (CA_checkbox_fun_datingsearch.isChecked() || CA_checkbox_serious_datingsearch.isChecked())) {
                if (CA_checkbox_fun_datingsearch.isChecked() && CA_checkbox_serious_datingsearch.isChecked())
                    searchType = Constants.DATING_INFORMATIONS_TYPE_ALL;
                else if (CA_checkbox_fun_datingsearch.isChecked())
                    searchType = Constants.DATING_INFORMATIONS_TYPE_FUN;
                else
                    searchType = Constants.DATING_INFORMATIONS_TYPE_SERIOUS;
            }
        }

        if (validForm) {
            // Both the terms box and the privacy policy box must be ticked; either one missing
            // gives the same error.
            if (!CA_checkbox_cgu.isChecked() || !CA_checkbox_privacypolicy.isChecked()) {
                errorCreateAccountDescription = getString(R.string.createAccountAcceptTermsError);
                validForm = false;
            }
        }

        if (validForm) {
            // The text is read again from the edit fields rather than through the input layouts
            // used by the validators; country is non-null here because validForm is still true.
            return new Account(gender,
                               birthDate,
                               country.getIsoApha3Code(), department != null ? department.getIdentifier() : null,
                               CA_edit_pseudo.getText().toString(),
                               CA_edit_pwd.getText().toString(),
                               CA_edit_email.getText().toString(),
                               CA_checkbox_optin.isChecked(),
                               searchGender,
                               searchService,
                               searchType);
        } else {
            return null;
        }
    }

    /**
     * Runs on the main thread through SafeHandler and moves the startup chain forward one step for
     * each done message. It also shows results from the account creation thread.
     */
    public void handleMessageOnUi(Message message) {

        switch (message.arg1) {
            case Constants.HANDLER_MSG_TYPE_DONE_LOAD_LOCALIZATION: // user localization loaded
                // Localization must be finished first, because loadSpinnerCountry filters on the
                // localized country code.
                loadCountries();
                break;
            case Constants.HANDLER_MSG_TYPE_DONE_LOAD_COUNTRIES: // countries loaded
                loadSpinnerCountry();
                break;
            case Constants.HANDLER_MSG_TYPE_DONE_LOAD_DEPARTMENTS: // departments loaded
                loadSpinnerDepartment();
                ViewUtils.activeProgressBar(CA_progressbar, false);
                break;
            case Constants.HANDLER_MSG_TYPE_ERR: // error text
                // The error text arrives in obj and is stored before updateDisplayError, which
                // reads it from the field.
                errorCreateAccountDescription = (String) message.obj;
                updateDisplayError();
                break;
            case Constants.HANDLER_MSG_TYPE_DONE_ACCOUNT_CREATED: // info alert
                ViewUtils.activeProgressBar(CA_progressbar, false);
                // The success alert is shown only if the activity is not yet finishing; the worker
                // thread calls finish() soon after sending this message.
                ViewUtils.customPositiveAlert(this, (String) message.obj);
                break;
            case Constants.HANDLER_MSG_TYPE_END:
                // enable button after create account process
                CA_button_create.setEnabled(true);
                // end progress bar
                ViewUtils.activeProgressBar(CA_progressbar, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse slide animation mirrors the forward one used when opening the menu after
        // sign-up.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager and preferences must exist before initComponents, which calls
        // manager.isAppOnlyForMan().
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());
        setContentView(R.layout.activity_create_account);
        initComponents();
        // Created after the views are found and before any worker thread starts, so the first done
        // message has a handler to go to.
        handler = new SafeHandler(this);
        setDefaultValues();
        // Starts the async chain of localization, countries, country spinner and departments; the
        // rest of onCreate runs while it is still in progress.
        loadUserLocalization();
        // setDefaultValues has normally already set these fields, so this fallback runs only if
        // the date helper gave zeros for all three parts.
        if (birthDateYear == 0 && birthDateMonth == 0 && birthDateDay == 0)
            setDefaultBirthDate();
        // Listeners are attached last, after defaults are set, so the default date and gender
        // reset do not go through them.
        onClickListener();
    }

    @Override
    public void onDestroy() {
        // Pending messages are removed so no queued step runs on a destroyed activity. Worker
        // threads can still send new messages later, and SafeHandler's destroyed check discards
        // them.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (dpd != null && dpd.isShowing())
            dpd.dismiss();
        // Listeners are detached and view fields cleared so no callback can reach this instance
        // after destruction. Any code running after this point must allow for null views.
        dpd = null;
        if (CA_checkbox_man != null)
            CA_checkbox_man.setOnClickListener(null);
        if (CA_checkbox_woman != null)
            CA_checkbox_woman.setOnClickListener(null);
        if (CA_checkbox_mansearch != null)
            CA_checkbox_mansearch.setOnClickListener(null);
        if (CA_checkbox_womansearch != null)
            CA_checkbox_womansearch.setOnClickListener(null);
        if (CA_checkbox_chat_datingsearch != null)
            CA_checkbox_chat_datingsearch.setOnClickListener(null);
        if (CA_checkbox_serious_datingsearch != null)
            CA_checkbox_serious_datingsearch.setOnClickListener(null);
        if (CA_checkbox_fun_datingsearch != null)
            CA_checkbox_fun_datingsearch.setOnClickListener(null);
        if (CA_text_optin != null)
            CA_text_optin.setOnClickListener(null);
        if (CA_text_cgu != null)
            CA_text_cgu.setOnClickListener(null);
        if (CA_text_privacypolicy != null)
            CA_text_privacypolicy.setOnClickListener(null);
        if (CA_button_create != null)
            CA_button_create.setOnClickListener(null);
        if (CA_image_visibility_on != null)
            CA_image_visibility_on.setOnClickListener(null);
        if (CA_image_visibility_off != null)
            CA_image_visibility_off.setOnClickListener(null);
        if (CA_image_visibility_on_2 != null)
            CA_image_visibility_on_2.setOnClickListener(null);
        if (CA_image_visibility_off_2 != null)
            CA_image_visibility_off_2.setOnClickListener(null);
        CA_edit_email = null;
        CA_edit_pseudo = null;
        CA_edit_pwd = null;
        CA_edit_pwd_2 = null;
        CA_edit_birthDate = null;
        CA_checkbox_man = null;
        CA_checkbox_woman = null;
        CA_checkbox_optin = null;
        CA_checkbox_cgu = null;
        CA_checkbox_privacypolicy = null;
        CA_checkbox_womansearch = null;
        CA_checkbox_mansearch = null;
        CA_checkbox_chat_datingsearch = null;
        CA_checkbox_serious_datingsearch = null;
        CA_checkbox_fun_datingsearch = null;
        CA_spinner_country = null;
        CA_spinner_dpt = null;
        CA_text_optin = null;
        CA_text_cgu = null;
        CA_text_privacypolicy = null;
        CA_text_error = null;
        CA_button_create = null;
        CA_progressbar = null;
        CA_linear_dpt = null;
        CA_input_email = null;
        CA_input_pseudo = null;
        CA_input_pwd = null;
        CA_input_pwd_2 = null;
        CA_image_visibility_on = null;
        CA_image_visibility_off = null;
        CA_image_visibility_on_2 = null;
        CA_image_visibility_off_2 = null;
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
        AnalyticsUtils.trackScreenView(firebaseAnalytics, "Create Account", getClass().getSimpleName());
        // hide any previous error
        CA_text_error.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Callable from any thread; the handler queues the message for the main looper. Before
     * onCreate creates the handler, messages are silently dropped.
     */
    public void sendMessage(Message message) {
        if (handler != null)
            handler.sendMessage(message);
    }

}
