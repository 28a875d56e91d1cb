/*
 * Runs the entry screen of the chat app, with five ways in: password sign-in, account creation
 * behind a captcha, Facebook sign-in, Google sign-in, and free access. A click first disables the
 * five entry views. The slow work then runs on an RxJava io thread or on a plain background
 * thread. Results come back as Message objects passed to sendMessage and routed on arg1 in
 * updateView, which hides the progress bar and re-enables the views or opens the next activity.
 * Social sign-in goes from the provider profile to loadSocialProfile, which fetches the
 * configuration, looks the email up and then signs in or asks for a new account;
 * checkChatAccessAuthorized then gates the result. onCreate must register the Google result
 * launcher and find the views before the click listeners are set.
 */
package com.m123.chat.android.library.activity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.text.HtmlCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CallResult;
import com.m123.chat.android.library.bean.UserIdentifiers;
import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;
import com.m123.chat.android.library.billing.BillingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.AndroidUtils;
import com.m123.chat.android.library.utils.CaptchaUtils;
import com.m123.chat.android.library.utils.ChatUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;
import com.m123.chat.android.library.view.alertDialog.Dialogs;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

import timber.log.Timber;

public class MainActivity extends SignInActivity {

    //Social login
    private LinearLayout Main_linear_fbLogin, Main_linear_gLogin;

    //User interface
    private TextView Main_button_connection, Main_button_createAccount, Main_button_freeAccess;
    /**
     * Created anew on each Facebook click, so each attempt gets its own callback; onActivityResult
     * forwards results only while it is non-null.
     */
    private CallbackManager callbackManager;
    /**
     * Left null when isGoogleSignInAvailable is false; the Google row is made invisible in that
     * same case, and the Google click handler calls getSignInIntent on it.
     */
    private GoogleSignInClient googleSignInClient = null;
    /**
     * Registered in onCreate through registerActivityCallBack; launched from the Google click when
     * no signed-in account is cached.
     */
    ActivityResultLauncher<Intent> googleSignInActivtyResultLauncher;

    /**
     * Holds the auto-login flag and saved login read by the connection button, and is passed to
     * BillingUtils when product states are refreshed.
     */
    private AppPreferences appPreferences;
    /**
     * Written inside the flatMap of loadSocialProfile on the io thread and read afterwards in its
     * subscriber on the main thread; each call resets it to null first, so a stale account from an
     * earlier attempt is never signed in.
     */
    private UserIdentifiers userIdentifiers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launcher must be registered before the activity reaches STARTED, so it is done here
        // before the layout. initComponents must run before onClickListener, because the listeners
        // are set on the views it finds.
        super.onCreate(savedInstanceState);
        //Initialization
        appPreferences = new AppPreferences(ChatApplication.getContext());

        registerActivityCallBack();

        configureGoogleSignIn();

        setContentView(R.layout.activity_main);

        initComponents();

        onClickListener();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        // Passing a null token removes every pending callback and message, so updateView does not
        // run later against the view fields that are set to null below.
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        if(callbackManager != null){
            callbackManager = null;
        }
        if(googleSignInClient != null){
            googleSignInClient = null;
        }
        if(Main_button_createAccount != null){
            Main_button_createAccount.setOnClickListener(null);
        }
        if(Main_button_connection != null){
            Main_button_connection.setOnClickListener(null);
        }
        if(Main_linear_fbLogin != null){
            Main_linear_fbLogin.setOnClickListener(null);
        }
        if(Main_linear_gLogin != null){
            Main_linear_gLogin.setOnClickListener(null);
        }
        if(Main_button_freeAccess != null){
            Main_button_freeAccess.setOnClickListener(null);
        }
        Main_button_connection = null;
        Main_button_createAccount = null;
        Main_button_freeAccess = null;
        Main_linear_fbLogin = null;
        Main_linear_gLogin = null;
        super.onDestroy();
    }

    private boolean isFacebookSignInAvailable(){
        // Facebook counts as available only when the facebook_app_id string resource is non-empty.
        return !TextUtils.isEmpty(getString(R.string.facebook_app_id));
    }

    private boolean isGoogleSignInAvailable(){
        // Both meta-data values must be non-empty. configureGoogleSignIn then reads only the
        // client id, for both the id token and the server auth code.
        String serverClientId = AndroidUtils.getMetaDataValue(this, "googleServerClientId");
        String serverClientSecret = AndroidUtils.getMetaDataValue(this, "googleServerClientSecret");

        return (!TextUtils.isEmpty(serverClientId) && !TextUtils.isEmpty(serverClientSecret));
    }

    /**
     * The Facebook LoginManager returns its result through this activity callback, so it is
     * forwarded to callbackManager. Google results arrive through
     * googleSignInActivtyResultLauncher instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Manage SNS callback
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Maps a server response code to a string resource and posts it as a toast message.
     * Deleted-by-user and censored profiles share the profileDeleted text. Any unlisted code falls
     * back to accountUnknown. For example, NO_CONFIGURATION shows the no-internet explanation.
     */
    private void updateErrorMessage(int responseCode) {
        String errorMessage;
        switch (responseCode) {
            case Constants.HTTP_RESPONSE_CODE_FAILURE:
                errorMessage = getString(R.string.httpFailure);
                break;
            case Constants.HTTP_RESPONSE_NO_CONFIGURATION:
                errorMessage = getString(R.string.noInternetAccessExplanation);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID:
                errorMessage = getString(R.string.passwordError);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID:
                errorMessage = getString(R.string.loginError);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID_2:
                errorMessage = getString(R.string.passwordNotMatch);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_ACCOUNT_UNKNOWN:
                errorMessage = getString(R.string.accountUnknown);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED:
                errorMessage = getString(R.string.activationAccountNotActivated);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_DELETED_BY_USER:
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED:
                errorMessage = getString(R.string.profileDeleted);
                break;
            case Constants.HTTP_RESPONSE_CODE_OK:
                errorMessage = "";
                break;
            default:
                errorMessage = getString(R.string.accountUnknown);
                break;
        }
        // HTTP_RESPONSE_CODE_OK maps to an empty string, so a success code posts nothing.
        if (!TextUtils.isEmpty(errorMessage)) {
            Message message = new Message();
            message.arg1 = Constants.HANDLER_MSG_TYPE_TOAST;
            message.obj = errorMessage;
            sendMessage(message);
        }
    }

    /**
     * Carries the provider profile inside Message.obj from the access-check thread to updateView.
     * Any field may be null: Facebook fields that could not be read stay null, and Google always
     * passes a null gender. As a non-static inner class it keeps a reference to this activity.
     */
    public class AccountSocialInformation {
        String email;
        String firstName;
        String gender;
        boolean fromFacebook;

        public AccountSocialInformation(String email, String firstName, String gender, boolean fromFacebook) {
            this.email = email;
            this.firstName = firstName;
            this.gender = gender;
            this.fromFacebook = fromFacebook;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getGender() {
            return gender;
        }

        public boolean isFromFacebook() {
            return fromFacebook;
        }
    }

    /**
     * Every non-null message hides the progress bar before the switch, so the individual cases
     * only re-enable views or navigate.
     */
    @Override
    public void updateView(Message message) {
        if (message != null) {
            ViewUtils.activeProgressBar(progressBar, false);

            switch (message.arg1) {
                // Reached after the connection button's access check is accepted with auto-login
                // on; signInUser(true) is inherited.
                case Constants.HANDLER_MSG_TYPE_GO_TO_SIGN_IN:
                    // Auto-login
                    signInUser(true);
                    break;

                // Marks the session as coming from a social provider. A user with at least one
                // active advantage subscription goes straight to signInComplete, which refreshes
                // product states. Anyone else goes through the activation reminder check first.
                case Constants.HANDLER_MSG_TYPE_GO_TO_SOCIAL_SIGN_IN:
                    // Social login success
                    manager.setUserFromSns(true);
                    //Check if popup reminder to be sent if no VIP subscription is active
                    if (manager.isAtLeastOneAdvantageSubscribed()) {
                        signInComplete();
                    } else {
                        checkActivationReminderCountThread();
                    }
                case Constants.HANDLER_MSG_TYPE_GO_TO_CREATE_SOCIAL_ACCOUNT_ACTIVITY:
                    // Only acts when obj is an AccountSocialInformation, which
                    // checkChatAccessAuthorized attaches when a create-social-account request is
                    // accepted. Otherwise nothing is opened here.
                    if(message != null &&
                       message.obj != null &&
                       message.obj instanceof AccountSocialInformation) {
                        AccountSocialInformation accountSocialInformation = (AccountSocialInformation)message.obj;
                        goToCreateSocialAccountActivity(
                                accountSocialInformation.getEmail(),
                                accountSocialInformation.getFirstName(),
                                accountSocialInformation.getGender(),
                                accountSocialInformation.isFromFacebook());
                    }
                    break;

                case Constants.HANDLER_MSG_TYPE_GO_TO_CAPTCHA_RESOLVE:
                    // The handler is passed so that CaptchaUtils can report its outcome as
                    // NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CREATE_ACCOUNT, which the case
                    // below handles.
                    if (handler != null) {
                        CaptchaUtils.resolveCaptcha(this, handler, Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CREATE_ACCOUNT);
                    }
                    break;

                case Constants.HANDLER_MSG_TYPE_GO_TO_FREE_ACCESS_ACTIVITY:
                    goToFreeAccessActivity();
                    break;

                case Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CREATE_ACCOUNT:
                    // obj must be a non-null Boolean here, because the cast unboxes it. A false
                    // result, or no connection, leaves the screen as it is.
                    ArrayList<View> uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
                    if ((Boolean) message.obj && ConnectivityUtils.isConnectedAndAvailable()) {
                        ViewUtils.setEnabled(uiElements, false);
                        ViewUtils.activeProgressBar(progressBar, true);

                        manager.refreshLocation((LocationManager) getSystemService(Context.LOCATION_SERVICE));
                        // AutoDispose ends the subscription at the matching lifecycle event, so
                        // the callback does not run after the activity is gone.
                        manager.getConfigurationApplicationSingle()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                                .subscribe(new BiConsumer<CallResult, Throwable>() {
                                    @Override
                                    public void accept(CallResult callResult, Throwable throwable) throws Exception {
                                        if (throwable == null) {
                                            if (callResult.isSuccess()) {
                                                goToCreateAccountActivity();
                                            }
                                        }

                                        // Sent on every outcome (success, failed result or error),
                                        // so the entry views are always re-enabled once the
                                        // configuration call finishes.
                                        sendUnlockMessage();
                                    }
                                });
                    }
                    break;

                // Both types re-enable the five entry views; the progress bar was already hidden
                // at the top of updateView.
                case Constants.HANDLER_MSG_TYPE_VIEWS_ENABLED:
                case Constants.HANDLER_MSG_TYPE_END:
                    //Unlock the main display
                    uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
                    ViewUtils.setEnabled(uiElements, true);
                    break;

                case Constants.HANDLER_MSG_TYPE_GO_TO_MENU_ACTIVITY:
                    // Success
                    uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
                    ViewUtils.setEnabled(uiElements, true);
                    goToMenuActivity();
                    break;

                case Constants.HANDLER_MSG_TYPE_ERR_ACTIVATION_ACCOUNT_PROFILE_DELETED:
                    // Drop Activation Reminder
                    uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
                    ViewUtils.setEnabled(uiElements, true);
                    // The alert is shown first; goToVIPEntranceActivity(true) then finishes this
                    // activity.
                    ViewUtils.customNegativeAlert(this, ChatApplication.getInstance().getString(R.string.activationAccountNotActivated));
                    goToVIPEntranceActivity(true);
                    break;

                case Constants.HANDLER_MSG_TYPE_ERR_SUBSCRIPTION_ON_HOLD:
                    // Subscription on hold
                    uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
                    ViewUtils.setEnabled(uiElements, true);
                    // obj carries the product id found by updateLastRTDNProductsState. It must be
                    // non-null, because toString is called on it before the dialog builds the
                    // store link.
                    onHoldSubscriptionDialog(message.obj.toString());
                    break;

                case Constants.HANDLER_MSG_TYPE_ERR_VPN_CONNECTION_ACTIVATED:
                case Constants.HANDLER_MSG_TYPE_ERR_ADDRESS_IP_BLOCKED:
                    // These blocking cases show their alert but do not re-enable the entry views
                    // here. The boolean arguments differ per case and are passed as given.
                    Dialogs.ipAddressForbiddenAccessAlert(this, firebaseAnalytics, true, false, false);
                    break;
                case Constants.HANDLER_MSG_TYPE_ERR_DNS_FORBIDDEN:
                    Dialogs.adBlockerForbiddenAccessAlert(this, firebaseAnalytics, false, true, false);
                    break;
                case Constants.HANDLER_MSG_TYPE_ERR_MOBILE_ID_BLOCKED:
                    Dialogs.mobileIdForbiddenAccessAlert(this, firebaseAnalytics, false, false, false);
                    break;


                case Constants.HANDLER_MSG_TYPE_ERR_REDIRECT_GOOGLE_PLAY:
                    String newAppNameAndUrl = (String) message.obj;
                    // A null or empty obj shows nothing. A single token with no comma makes the
                    // second nextToken throw NoSuchElementException, which the empty catch
                    // swallows, so no dialog appears.
                    if (!TextUtils.isEmpty(newAppNameAndUrl)){
                        try {
                            // obj is expected to be two comma-separated texts, e.g. "a,b" gives
                            // newAppName "a" and newAppUrl "b"; any tokens after the second are
                            // ignored.
                            StringTokenizer st = new StringTokenizer(newAppNameAndUrl, ",");
                            String newAppName = st.nextToken();
                            String newAppUrl = st.nextToken();
                            Dialogs.redirectAppDialog(this, newAppName, newAppUrl);
                        } catch (Exception e) {
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Finds the views, fills their labels from HTML string resources and sets which entry rows are
     * visible. The connection and create-account texts are uppercased before HTML parsing, so
     * their markup is uppercased too.
     */
    private void initComponents() {
        Main_linear_fbLogin = findViewById(R.id.Main_linear_fbLogin);
        Main_linear_gLogin = findViewById(R.id.Main_linear_gLogin);

        Main_button_connection = findViewById(R.id.Main_button_connection);
        Main_button_createAccount = findViewById(R.id.Main_button_createAccount);
        Main_button_freeAccess = findViewById(R.id.Main_button_freeAccess);
        TextView facebookConnectionText = findViewById(R.id.textViewMainFacebookLogin);
        TextView googleConnectionText = findViewById(R.id.textViewMainGoogleLogin);

        progressBar = findViewById(R.id.Main_progressbar);
        ViewUtils.activeProgressBar(progressBar, false);

        Main_button_connection.setText(HtmlCompat.fromHtml(getString(R.string.homeButtonConnection).toUpperCase(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        Main_button_createAccount.setText(HtmlCompat.fromHtml(getString(R.string.homeButtonCreateAccount).toUpperCase(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        Main_button_freeAccess.setText(HtmlCompat.fromHtml(getString(R.string.homeButtonFreeAccess), HtmlCompat.FROM_HTML_MODE_LEGACY));
        facebookConnectionText.setText(HtmlCompat.fromHtml(getString(R.string.homeButtonConnectionFacebook), HtmlCompat.FROM_HTML_MODE_LEGACY));
        googleConnectionText.setText(HtmlCompat.fromHtml(getString(R.string.homeButtonConnectionGoogle), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // The list only carries the views for the typeface call; clearing it empties that local
        // list and leaves the views unchanged.
        ArrayList<TextView> typeFontViews = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, facebookConnectionText, googleConnectionText, Main_button_freeAccess));
        ViewUtils.updateTypeFace(typeFontViews);
        typeFontViews.clear();

        // Each social row is visible only when its own provider is configured. For example, a
        // Facebook app id set with no Google meta-data shows the Facebook row and hides the Google
        // row. INVISIBLE keeps the layout space.
        if(!isFacebookSignInAvailable() &&
            !isGoogleSignInAvailable()){
                Main_linear_fbLogin.setVisibility(View.INVISIBLE);
                Main_linear_gLogin.setVisibility(View.INVISIBLE);
        } else {
            Main_linear_fbLogin.setVisibility(isFacebookSignInAvailable() ? View.VISIBLE : View.INVISIBLE);
            Main_linear_gLogin.setVisibility(isGoogleSignInAvailable() ? View.VISIBLE : View.INVISIBLE);
        }

        String freeAllowed = ChatApplication.getInstance().getString(R.string.freeAccessAllowed);

        // Free access is shown only when the freeAccessAllowed resource equals "true" in any case:
        // "TRUE" shows the button, "yes" or an empty value hides it.
        if (!TextUtils.isEmpty(freeAllowed) && freeAllowed.equalsIgnoreCase("true")) {
            Main_button_freeAccess.setVisibility(View.VISIBLE);
        } else {
            Main_button_freeAccess.setVisibility(View.INVISIBLE);
        }
    }

    /*
    ############################################################################
    ######   START : SNS
    ############################################################################
    /* */
    // Facebook setting



    private void onFacebookClick() {
        // A fresh CallbackManager is bound to this attempt before the login starts. The callback
        // registered next receives the result when onActivityResult forwards it.
        callbackManager = CallbackManager.Factory.create();

        // Requests public_profile and email. Without the email permission the Graph response has
        // no email, and the flow goes on to offer account creation.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Logs out of the Facebook session right away; the access token already in
                // loginResult is still passed to the Graph request below.
                LoginManager.getInstance().logOut();
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // Reads the response body rather than the object argument; a null
                                // body re-enables the entry views and stops the flow without an
                                // alert.
                                JSONObject json = response.getJSONObject();
                                if (json != null) {
                                    String email = null, firstName = null, gender = null;
                                    try {
                                        // Each field is read in its own try, so a missing field
                                        // stays null while the others are kept. For example, no
                                        // email but a first name gives loadSocialProfile(null,
                                        // name, gender, true), which skips the account lookup and
                                        // asks for a new account.
                                        try {
                                            email = json.getString("email");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            firstName = json.getString("first_name");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            gender = json.getString("gender");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        loadSocialProfile(email, firstName, gender, true);

                                    } catch (Exception e) {
                                        ArrayList<View> uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
                                        ViewUtils.setEnabled(uiElements, true);
                                        e.printStackTrace();
                                    }
                                } else {
                                    ArrayList<View> uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
                                    ViewUtils.setEnabled(uiElements, true);
                                }
                            }
                        }
                );
                // Limits the Graph response to these fields; id and locale are requested but not
                // read above.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id, first_name, email, gender, locale");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // A cancelled login only re-enables the entry views, with no alert.
            @Override
            public void onCancel() {
                ArrayList<View> uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
                ViewUtils.setEnabled(uiElements, true);
            }

            @Override
            public void onError(FacebookException exception) {
                ArrayList<View> uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
                ViewUtils.setEnabled(uiElements, true);
                ViewUtils.customNegativeAlert(MainActivity.this, ChatApplication.getInstance().getString(R.string.httpFailure));
            }
        });
    }
    private void configureGoogleSignIn(){
        // Builds the client only when both meta-data values exist, asking for an id token, a
        // server auth code and the email, all with the same server client id.
        if(isGoogleSignInAvailable()) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(AndroidUtils.getMetaDataValue(this, "googleServerClientId"))
                    .requestServerAuthCode(AndroidUtils.getMetaDataValue(this, "googleServerClientId"))
                    .requestEmail()
                    .build();

            googleSignInClient = GoogleSignIn.getClient(this, gso);
        }
    }
    private void registerActivityCallBack(){

        // The callback runs for every result, including a cancelled picker. In that case
        // getSignedInAccountFromIntent yields a failed task, getResult throws ApiException, and
        // the failure alert and view unlock below apply.
        googleSignInActivtyResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult activityResult) {
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(activityResult.getData());
                        // The progress bar is hidden before the result is read; loadSocialProfile
                        // shows it again on success.
                        ViewUtils.activeProgressBar(progressBar, false);
                        try {
                            // Google Sign In was successful, authenticate with our server
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            String email = account.getEmail();
                            String firstName = account.getDisplayName();
                            // Google provides no gender, so null is passed, and fromFacebook is
                            // false so analytics and extras record Google.
                            loadSocialProfile(email, firstName, null, false);
                        } catch (ApiException e) {
                            // Sign In failure
                            Timber.e("Google signInResult :failed code=" + e.getStatusCode());
                            ViewUtils.customNegativeAlert(MainActivity.this, ChatApplication.getInstance().getString(R.string.httpFailure));
                            ArrayList<View> uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
                            ViewUtils.setEnabled(uiElements, true);
                        }

                    }
                });

    }
    /**
     * Chains the configuration fetch with the account lookup and sign-in, all on the io thread
     * because of subscribeOn. Its callers have already disabled the entry views. The chain ends in
     * one of three results: abort when configuration fails, the ACTION_CREATE_SOCIAL_ACCOUNT
     * marker when no account matches the email, or the result of manager.signInUser.
     */
    private void loadSocialProfile(String email, String firstName, String gender, boolean fromFacebook) {
        ViewUtils.activeProgressBar(progressBar, true);
        manager.getConfigurationApplicationSingle()
                .flatMap(new Function<CallResult, SingleSource<CallResult>>() {
                    @Override
                    public SingleSource<CallResult> apply(CallResult callResult) {
                        if (callResult.isSuccess()) {
                            // userIdentifiers is looked up only when the provider returned a
                            // non-empty email, and is cleared otherwise.
                            userIdentifiers = null;
                            if(email != null && !email.isEmpty()) {
                                userIdentifiers = manager.getProfileIdentifiers(email);
                            }
                            // The password argument is null, so the sign-in rests on the
                            // identifiers found by email alone.
                            if (userIdentifiers != null) {
                                return manager.signInUser(userIdentifiers, null);
                            } else {
                                // No account for this email
                                return Single.just(CallResult.withResult(Constants.ACTION_CREATE_SOCIAL_ACCOUNT));
                            }
                        }
                        // A failed configuration call yields an abort result, which the subscriber
                        // treats as "stop" after unlocking the main display.
                        return Single.just(CallResult.abort());
                    }
                })
                .doOnSuccess(new Consumer<CallResult>() {
                    @Override
                    public void accept(CallResult callResult) {
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(
                        new BiConsumer<CallResult, Throwable>() {
                            // Runs on the main thread because of observeOn, after the flatMap has
                            // set userIdentifiers.
                            @Override
                            public void accept(CallResult callResult, Throwable throwable) {
                                if (throwable == null) {
                                    if (callResult.isAbort()) {
                                        //Stop the process
                                        sendUnlockMessage();
                                        return;
                                    }
                                    // The marker is tested before isSuccess, so a missing account
                                    // always leads to the access check with the profile attached.
                                    // That check then routes to the create-social-account screen.
                                    if(callResult.is(Constants.ACTION_CREATE_SOCIAL_ACCOUNT)){
                                        AccountSocialInformation accountSocialInformation = new AccountSocialInformation(email, firstName, gender, fromFacebook);
                                        checkChatAccessAuthorized(Constants.HANDLER_MSG_TYPE_GO_TO_CREATE_SOCIAL_ACCOUNT_ACTIVITY, null, accountSocialInformation);
                                    }
                                    else if (callResult.isSuccess()) {
                                        // Records the login under "facebook" or "google" before
                                        // the access check; a denied check later logs the user out
                                        // in checkChatAccessAuthorized.
                                        AnalyticsUtils.trackLoginEvent(firebaseAnalytics, (fromFacebook?"facebook":"google"));
                                        checkChatAccessAuthorized(Constants.HANDLER_MSG_TYPE_GO_TO_SOCIAL_SIGN_IN, userIdentifiers, null);
                                    } else {
                                        updateErrorMessage(callResult.getResponseCode());
                                        sendUnlockMessage();
                                    }
                                } else {
                                    // A thrown error is shown as a generic HTTP failure, the same
                                    // as HTTP_RESPONSE_CODE_FAILURE from the server.
                                    updateErrorMessage(Constants.HTTP_RESPONSE_CODE_FAILURE);
                                    sendUnlockMessage();
                                }
                            }
                        }
                );
    }

    /**
     * Posts HANDLER_MSG_TYPE_VIEWS_ENABLED, which updateView handles by hiding the progress bar
     * and re-enabling the five entry views.
     */
    private void sendUnlockMessage() {
        Message message = new Message();
        message.arg1 = Constants.HANDLER_MSG_TYPE_VIEWS_ENABLED;
        sendMessage(message);
    }

    /**
     * Used by actions that need neither a nickname nor a social profile: captcha for account
     * creation, and free access.
     */
    private void checkChatAccessAuthorized(int handlerMessageType) {
        checkChatAccessAuthorized(handlerMessageType, null, null);
    }
    /**
     * Runs the ChatUtils access check on a new thread and posts its message. When access is
     * granted (DONE_CHAT_ACCESS), arg1 is replaced by the requested action; otherwise the check's
     * own arg1, such as a blocked-address type, reaches updateView unchanged.
     */
    private void checkChatAccessAuthorized(int handlerMessageType, UserIdentifiers userIds, AccountSocialInformation accountSocialInformation) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String nickname = null;
                if(userIds != null){
                    // Only sign-in requests carry identifiers; otherwise the nickname passed to
                    // the check stays null.
                    nickname = userIds.getNickname();
                }
                Message message = ChatUtils.checkChatAccessAuthorized(MainActivity.this, nickname);

                //If access is accepted, report the requested action
                if (message.arg1 == Constants.HANDLER_MSG_TYPE_DONE_CHAT_ACCESS) {
                    message.arg1 = handlerMessageType;
                }
                // Social sign-in has already happened in loadSocialProfile, so a denied check logs
                // the user out again. For example, a check that returns an address-blocked type
                // leaves arg1 unequal to GO_TO_SOCIAL_SIGN_IN, so logout runs and updateView shows
                // the alert.
                if (handlerMessageType == Constants.HANDLER_MSG_TYPE_GO_TO_SOCIAL_SIGN_IN && message.arg1 != Constants.HANDLER_MSG_TYPE_GO_TO_SOCIAL_SIGN_IN) {
                    manager.logout();
                } else if(handlerMessageType == Constants.HANDLER_MSG_TYPE_GO_TO_CREATE_SOCIAL_ACCOUNT_ACTIVITY &&
                          message.arg1 == Constants.HANDLER_MSG_TYPE_GO_TO_CREATE_SOCIAL_ACCOUNT_ACTIVITY){
                    // The profile is attached only when the create-social-account request was
                    // accepted, since updateView's case for that type reads obj.
                    message.obj = accountSocialInformation;
                }


                sendMessage(message);
            }
        }).start();
    }
    /*
    ############################################################################
    ######   END : SNS
    ############################################################################
    /* */
    /*
    ############################################################################
    ######   START : GO
    ############################################################################
    /* */
    private void goToCreateSocialAccountActivity(String email, String firstName, String gender, boolean fromFacebook) {
        // Re-enables the entry views, then hands the social profile to CreateSocialAccountActivity
        // in a bundle under BUNDLE_DATA. The keys use the FACEBOOK_INFOS prefix for both
        // providers, and FACEBOOK_INFOS holds "true" or "false".
        ArrayList<View> uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
        ViewUtils.setEnabled(uiElements, true);

        Bundle extras = new Bundle();
        extras.putString("FACEBOOK_INFOS", Boolean.toString(fromFacebook));
        extras.putString("FACEBOOK_INFOS_EMAIL", email);
        // Names of at most 11 characters get a random four-digit suffix: Math.random() * 9000 cast
        // to int gives 0 to 8999, and adding 1000 gives 1000 to 9999. For example, "Anna" may
        // become "Anna4821". Longer names are kept as they are, and null stays null.
        if (firstName != null
                && firstName.length() <= 11) {
            firstName += ((int) (Math.random() * 9000) + 1000);
        }
        extras.putString("FACEBOOK_INFOS_FIRSTNAME", firstName);
        extras.putString("FACEBOOK_INFOS_GENDER", gender);
        // The coordinates are whatever the manager holds from the refreshLocation call made in the
        // click handler.
        extras.putString("FACEBOOK_INFOS_LATITUDE", manager.getLatitude());
        extras.putString("FACEBOOK_INFOS_LONGITUDE", manager.getLongitude());

        Intent intent = new Intent(ChatApplication.getContext(), CreateSocialAccountActivity.class);
        intent.putExtra("BUNDLE_DATA", extras);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        // Finishing removes this screen from the back stack, so back does not return to it.
        this.finish();
    }

    /**
     * Opens VipEntranceActivity with the reminder flag as the string "true" or "false". The
     * profile-deleted case passes true; the connection button passes false when auto-login is off.
     */
    private void goToVIPEntranceActivity(boolean dropReminder) {
        ViewUtils.activeProgressBar(progressBar, false);
        Intent intent = new Intent(ChatApplication.getContext(), VipEntranceActivity.class);
        intent.putExtra("BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER", Boolean.toString(dropReminder));
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        this.finish();
    }
    /*
    ############################################################################
    ######   END : GO
    ############################################################################
    /* */
    /*
    ############################################################################
    ######   START : ON CLICK
    ############################################################################
    /* */
    private void onClickListener() {
        // The create-account button skips the connectivity check and view locking; it goes
        // straight to the access check, then to captcha, and the captcha result handler does the
        // connectivity check.
        Main_button_createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkChatAccessAuthorized(Constants.HANDLER_MSG_TYPE_GO_TO_CAPTCHA_RESOLVE);
            }
        });

        Main_button_connection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline clicks do nothing and give no feedback; the views stay enabled.
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    ArrayList<View> uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
                    ViewUtils.setEnabled(uiElements, false);
                    ViewUtils.activeProgressBar(progressBar, true);
                    manager.refreshLocation((LocationManager) getSystemService(Context.LOCATION_SERVICE));

                    // With auto-login on, the saved login is wrapped with a null second value and
                    // passed to the access check; an accepted check leads to signInUser(true) in
                    // updateView.
                    if (appPreferences.getBooleanPrefs("PREFERENCES_AUTO_LOGIN")) {
                        String login = appPreferences.getStringPrefs("PREFERENCES_LOGIN");

                        UserIdentifiers identifiers = new UserIdentifiers(login, null);
                        checkChatAccessAuthorized(Constants.HANDLER_MSG_TYPE_GO_TO_SIGN_IN, identifiers, null);

                    } else {
                        // Without auto-login the VIP entrance screen takes over and this activity
                        // finishes, so the views locked above are never unlocked.
                        goToVIPEntranceActivity(false);
                    }

                }
            }
        });

        Main_linear_fbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    ArrayList<View> uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
                    // The progress bar is not shown here; loadSocialProfile shows it once Facebook
                    // has returned the profile.
                    ViewUtils.setEnabled(uiElements, false);


                    manager.refreshLocation((LocationManager) getSystemService(Context.LOCATION_SERVICE));
                    onFacebookClick();
                }
            }
        });
        Main_linear_gLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    ArrayList<View> uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
                    ViewUtils.setEnabled(uiElements, false);
                    ViewUtils.activeProgressBar(progressBar, true);
                    manager.refreshLocation((LocationManager) getSystemService(Context.LOCATION_SERVICE));

                    // A cached Google account is reused without showing any UI. Otherwise the
                    // sign-in picker is launched, and its result comes back through
                    // googleSignInActivtyResultLauncher.
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(MainActivity.this);
                    if(account != null){
                        String email = account.getEmail();
                        String firstName = account.getDisplayName();
                        loadSocialProfile(email, firstName, null, false);
                    } else {
                        Intent signInIntent = googleSignInClient.getSignInIntent();
                        googleSignInActivtyResultLauncher.launch(signInIntent);
                    }

                }
            }
        });

        Main_button_freeAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    ArrayList<View> uiElements = new ArrayList<>(Arrays.asList(Main_button_connection, Main_button_createAccount, Main_linear_fbLogin, Main_linear_gLogin, Main_button_freeAccess));
                    ViewUtils.setEnabled(uiElements, false);

                    ViewUtils.activeProgressBar(progressBar, true);
                    manager.refreshLocation((LocationManager) getSystemService(Context.LOCATION_SERVICE));
                    // On a successful configuration fetch the access check starts on its own
                    // thread. The unlock message is sent right after, so the views are re-enabled
                    // while that check may still be running.
                    manager.getConfigurationApplicationSingle()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MainActivity.this)))
                            .subscribe(new BiConsumer<CallResult, Throwable>() {
                                @Override
                                public void accept(CallResult callResult, Throwable throwable) {
                                    if (throwable == null) {
                                        if (callResult.isSuccess()) {
                                            checkChatAccessAuthorized(Constants.HANDLER_MSG_TYPE_GO_TO_FREE_ACCESS_ACTIVITY);

                                        }
                                    }

                                    sendUnlockMessage();

                                }
                            });
                }
            }
        });
    }
    /*

    ############################################################################
    ######   END : ON CLICK
    ############################################################################
    /* */

    private void onHoldSubscriptionDialog(String storeProductName) {
        // Builds an alert for a subscription that is on hold. The negative button closes it and
        // continues to the menu. The positive button opens the store subscription page for that
        // product and leaves the dialog in place.
        class CustomDialog extends DefaultDialog {

            public CustomDialog(Context context) {
                super(context);
            }

            @Override
            public void display() {
                super.build(false);
            }

            @Override
            public void onNegativeButtonListener() {
                forceCancel();
                MainActivity.this.goToMenuActivity();
            }

            @Override
            public void onPositiveButtonListener() {
                // The sku and package placeholders in the template are replaced literally.
                // storeProductName must be non-null, because replace throws on a null replacement.
                String url = "https://play.google.com/store/account/subscriptions?sku={sku}&package={package}";
                url = url.replace("{sku}", storeProductName);
                url = url.replace("{package}", MainActivity.this.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                MainActivity.this.startActivity(intent);
            }
        }


        CustomDialog customDialogLanding = new CustomDialog(this);
        customDialogLanding.setDialogTitle(ChatApplication.getInstance().getString(R.string.subscriptionOnHoldTitle));
        customDialogLanding.setText(ChatApplication.getInstance().getString(R.string.subscriptionOnHoldMessage));
        customDialogLanding.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.subscriptionOnHoldPositiveButton));
        customDialogLanding.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
        customDialogLanding.display();

    }

    /**
     * After sign-in, subscription states are refreshed before the next screen is chosen.
     */
    @Override
    public void signInComplete() {
        updateLastRTDNProductsState();
    }

    /**
     * Runs on a new thread and makes two passes over the product states. The first pass updates
     * every product through BillingUtils. The second picks the first product whose state equals 5.
     * If one is found, it posts arg1 152 with that sku; otherwise it posts 108. A null or empty
     * list also posts 108. For example, skus a, b, c with states 2, 5, 5 update all three and post
     * 152 with "b".
     */
    private void updateLastRTDNProductsState(){


        new Thread(new Runnable() {
            @Override
            public void run() {

                List<LastRTDNProductState> lastRTDNProductStates =
                        manager.getLastRTDNProductsState();
                if(lastRTDNProductStates != null && !lastRTDNProductStates.isEmpty()){
                    for (LastRTDNProductState productState : lastRTDNProductStates) {
                        BillingUtils.updateSubscribed(
                                manager,
                                MainActivity.this.appPreferences,
                                productState.getSku(),
                                productState.getState());
                    }
                    // First product whose subscription is on hold
                    String storeProductHoldName = null;
                    for (LastRTDNProductState productState : lastRTDNProductStates) {
                        if(productState.getState() == 5){
                            storeProductHoldName = productState.getSku();
                            break;
                        }
                    }

                    Message message = new Message();
                    if(!TextUtils.isEmpty(storeProductHoldName)) {
                        message.arg1 = 152;
                        message.obj = storeProductHoldName;
                    } else {
                        message.arg1 = 108;
                    }
                    sendMessage(message);
                } else {
                    Message message = new Message();
                    message.arg1 = 108;
                    sendMessage(message);
                }
            }
        }).start();
    }
}
