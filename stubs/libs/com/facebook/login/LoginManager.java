// Stand-in for the Facebook SDK's LoginManager (facebook-login; the served SDK needs its own
// initialisation, and the Graph request after the login needs Facebook's servers): the login is
// asked of the Facebook app on the phone, and its answer (RESULT_OK with the extras access_token,
// user_id, name, email: the account the user chose) becomes the LoginResult; RESULT_OK without a
// token is an error, anything else a cancel. It keeps no session.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {
    /** The SDK's login request code (0xface). */
    static final int REQUEST_CODE = 0xface;

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth")
                .putExtra("scope", TextUtils.join(",", permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String token = data == null ? null : data.getStringExtra("access_token");
            if (resultCode == Activity.RESULT_OK && token != null) {
                callback.onSuccess(new LoginResult(new AccessToken(token, data.getStringExtra("user_id"),
                        data.getStringExtra("name"), data.getStringExtra("email"))));
            } else if (resultCode == Activity.RESULT_OK) {
                callback.onError(new FacebookException("the login returned no access token"));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    public void logOut() {
        // no session is kept: nothing to clear
    }
}
