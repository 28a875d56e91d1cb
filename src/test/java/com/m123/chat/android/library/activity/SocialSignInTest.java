/*
 * Drives the home screen's social sign-in buttons end to end under Robolectric. Each test taps a
 * provider button, answers the activity result that tap asked for with a crafted Intent, then
 * checks where the app lands: the hub with its connected list for a known member, the social
 * account form for an unknown e-mail, a forbidden-access dialog for a refused device, or enabled
 * home buttons after a cancel. signInWith, google and facebook carry that shared path, manager()
 * reads the signed-in user afterwards, and sessionAnswer asks the test server about a saved
 * session directly.
 */
package com.m123.chat.android.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.m123.chat.android.library.Phone;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.UsersFragment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J6: sign in or sign up with Google or Facebook, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    /**
     * JUnit runs this before every test method, so Phone.boot precedes each launch made in the
     * test bodies.
     */
    @Before
    public void boot() {
        Phone.boot();
    }

    /** The home screen, with the provider's button tapped and the sign-in it asked of the phone answered. */
    private static MainActivity signInWith(int button, int resultCode, Intent data) {
        // A launch with no Intent data is expected to lead straight to the home screen; Phone.next
        // fails otherwise.
        MainActivity home = Phone.next(Phone.launch(null), MainActivity.class);
        Phone.tap(home, button);
        // The provider button must have started an activity for a result; a null here means the
        // tap started nothing that way, and the assert stops the test.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull(asked);
        // Hands the result back to the home screen on the same Intent it asked with, with the
        // given code and data (null on a cancel).
        shadowOf(home).receiveResult(asked.intent, resultCode, data);
        return home;
    }

    /** What Google's sign-in activity returns for the account the user picks (read by the library's JSON reader). */
    private static Intent google(String name, String email) throws Exception {
        // The account id is "1" followed by the absolute value of the e-mail's hash, so one e-mail
        // always gives the same id; the expiry is one hour ahead in seconds, e.g. 1700000000000 ms
        // gives "1700003600".
        String json = new JSONObject().put("id", "1" + Math.abs(email.hashCode())).put("email", email).put("displayName", name)
                .put("expirationTime", Long.toString(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", email).put("grantedScopes", new JSONArray().put("email")).toString();
        // Looks for a public method that returns GoogleSignInAccount from one String and calls the
        // first match with a null receiver, as for a static reader.
        for (Method m : GoogleSignInAccount.class.getMethods()) {
            if (m.getReturnType() == GoogleSignInAccount.class && m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) {
                // The account and a success status go into the result Intent under these two extra
                // keys.
                return new Intent().putExtra("googleSignInAccount", (GoogleSignInAccount) m.invoke(null, json))
                        .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
            }
        }
        // Reached only when no public method has that shape.
        throw new AssertionError("no JSON reader on GoogleSignInAccount");
    }

    /** What the Facebook app returns: a token, with the account it was granted for. */
    private static Intent facebook(String name, String email) {
        // Token and user id are both derived from the e-mail: "token-" plus the address, and "7"
        // plus the absolute value of its hash.
        return new Intent().putExtra("access_token", "token-" + email).putExtra("user_id", "7" + Math.abs(email.hashCode()))
                .putExtra("name", name).putExtra("email", email);
    }

    private static Manager manager() {
        return ChatApplication.getInstance().getManager();
    }

    @Test
    public void knownMemberSignsInWithGoogle() throws Exception {
        // The e-mail is a known member's, so the test expects the hub and that member's nickname,
        // not the full display name.
        MainActivity home = signInWith(R.id.Main_linear_gLogin, Activity.RESULT_OK, google("Julie Martin", "julie@mail.test"));

        Phone.shown(Phone.next(home, MenuActivity.class), R.id.content_frame, UsersFragment.class);
        assertEquals("Julie", manager().getUser().getNickname());
        assertTrue(manager().isUserFromSns());
    }

    @Test
    public void unknownEmailSignsUpWithGoogle() throws Exception {
        MainActivity home = signInWith(R.id.Main_linear_gLogin, Activity.RESULT_OK, google("Nadia", "nadia@mail.test"));
        CreateSocialAccountActivity form = Phone.next(home, CreateSocialAccountActivity.class);
        assertEquals("nadia@mail.test", Phone.<TextView>view(form, R.id.emailCreateAccountEditText).getText().toString());
        String pseudo = Phone.<TextView>view(form, R.id.pseudoCreateAccountEditText).getText().toString();
        // The suggested nickname is the display name plus exactly four digits, e.g. "Nadia0427";
        // the failure message shows what was suggested.
        assertTrue(pseudo, pseudo.matches("Nadia\\d{4}"));
        // The country spinner fills later, so the test polls before ticking the boxes and
        // submitting.
        Phone.waitFor("countries", () -> Phone.<Spinner>view(form, R.id.countryCreateAccountSpinner).getCount() > 0);
        for (int id : new int[] {R.id.genderWomanCreateAccountCheckBox, R.id.genderManSearchCreateSocialAccountCheckBox,
                R.id.datingTypeChatSearchCreateSocialAccountCheckBox, R.id.cguCreateAccountCheckBox, R.id.privacyPolicyCreateAccountCheckBox}) {
            Phone.tap(form, id);
        }
        Phone.tap(form, R.id.createAccountButton);

        Phone.shown(Phone.next(form, MenuActivity.class), R.id.content_frame, UsersFragment.class);
        assertEquals(pseudo, manager().getUser().getNickname());
        assertTrue(manager().isUserFromSns());
    }

    @Test
    public void knownMemberSignsInWithFacebook() {
        MainActivity home = signInWith(R.id.Main_linear_fbLogin, Activity.RESULT_OK, facebook("Thomas Petit", "thomas@mail.test"));

        Phone.shown(Phone.next(home, MenuActivity.class), R.id.content_frame, UsersFragment.class);
        assertEquals("Thomas", manager().getUser().getNickname());
        assertTrue(manager().isUserFromSns());
    }

    @Test
    public void refusedAccessLogsTheSocialSignInOutAgain() throws Exception {
        // The device id is set before the launch so the sign-in that follows runs with it.
        Settings.Secure.putString(Phone.app().getContentResolver(), Settings.Secure.ANDROID_ID, "banned-device-0001");
        MainActivity home = signInWith(R.id.Main_linear_gLogin, Activity.RESULT_OK, google("Julie", "julie@mail.test"));

        // The dialog appears later, after the sign-in reply, so the test polls for it to be
        // showing.
        Phone.waitFor("forbidden access dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.textTitle);
        assertEquals(home.getString(R.string.forbiddenMobileIdTitle), title.getText().toString());
        // the session signInUser opened is closed on the server: it no longer answers for it
        String sid = new AppPreferences(Phone.app()).getStringPrefs("PREFERENCES_SESSION_ID");
        // The social sign-in opened a session and saved its id before access was refused.
        assertFalse(sid.isEmpty());
        assertTrue(sessionAnswer(sid).contains("<errorCode>3001<"));
        // Drains every activity started during the test; none may be the hub.
        for (Intent started; (started = shadowOf(Phone.app()).getNextStartedActivity()) != null; ) {
            assertFalse(MenuActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void leavingTheProvidersLoginGivesTheHomeButtonsBack() {
        // A cancel carries no data at all.
        MainActivity home = signInWith(R.id.Main_linear_gLogin, Activity.RESULT_CANCELED, null);
        assertTrue(Phone.view(home, R.id.Main_button_connection).isEnabled());
        TextView alert = ShadowToast.getLatestToast().getView().findViewById(R.id.toastTextView);
        assertEquals(home.getString(R.string.httpFailure), alert.getText().toString());

        home = signInWith(R.id.Main_linear_fbLogin, Activity.RESULT_CANCELED, null);
        assertTrue(Phone.view(home, R.id.Main_button_connection).isEnabled());
        // The count covers both cancels; the test expects exactly one toast across the two.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private static String sessionAnswer(String sid) {
        // Asks the test server for the profile state of that session directly, outside the app,
        // and returns the raw reply text.
        try (InputStream in = new URL(Phone.server.baseUrl() + "profile/get/state?sessionIdentifier=" + sid).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
