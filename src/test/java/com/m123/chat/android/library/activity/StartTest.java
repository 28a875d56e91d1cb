/*
 * Covers the jobs reachable from the launcher: account creation, sign-in with saved login, field
 * and password checks, refused devices, a moved chat, visitors, log out, lost nickname and deep
 * links. Tests build on shared helpers: accountForm walks from launch to a filled creation form,
 * connectedList waits until the hub's member list has rows, and Phone supplies launch, tap, type
 * and wait steps. Each test checks both the screen it ends on and, where relevant, what the test
 * server recorded or the Manager holds. Many steps run asynchronously, so assertions follow a
 * Phone.waitFor poll rather than coming straight after a tap.
 */
package com.m123.chat.android.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.m123.chat.android.library.Phone;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.fragment.SettingsFragment;
import com.m123.chat.android.library.fragment.UsersFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs from the program's start: launcher, home screen, sign-in, account creation, visitors,
 * the hub's connected list, log out and deep links.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit runs this before every test, so Phone.boot precedes each launch in the bodies below.
     */
    @Before
    public void boot() {
        Phone.boot();
    }

    private static RecyclerView connectedList(MenuActivity hub) {
        // Checks that the hub shows the member list fragment before reading its view.
        Phone.shown(hub, R.id.content_frame, UsersFragment.class);
        RecyclerView list = Phone.view(hub, R.id.recyclerViewUsers);
        // The adapter arrives and fills after a server reply, so the test polls until it holds at
        // least one row.
        Phone.waitFor("connected members", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The account form filled as a new member would, up to the create button. */
    private static CreateAccountActivity accountForm(String pseudo) {
        // A launch with no data must lead to the home screen before the create button can be
        // tapped.
        MainActivity home = Phone.next(Phone.launch(null), MainActivity.class);
        Phone.tap(home, R.id.Main_button_createAccount);
        CreateAccountActivity form = Phone.next(home, CreateAccountActivity.class);
        Phone.tap(form, R.id.CA_edit_birthDate);
        // Tapping the birth date field opens a date picker, taken as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Android's date picker counts months from zero, so 5 is June: the date set is 10 June
        // 1995.
        picker.updateDate(1995, 5, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The countries arrive asynchronously; the form is filled only once the spinner has
        // entries.
        Phone.waitFor("countries", () -> form.<android.widget.Spinner>findViewById(R.id.CA_spinner_country).getCount() > 0);
        // Ticks woman, searching men, chat dating, the terms and the privacy policy, in that
        // order, each with a tap.
        for (int id : new int[] {R.id.CA_checkbox_woman, R.id.CA_checkbox_mansearch, R.id.CA_checkbox_chat_datingsearch,
                R.id.CA_checkbox_cgu, R.id.CA_checkbox_privacypolicy}) {
            Phone.tap(form, id);
        }
        Phone.type(form, R.id.CA_edit_email, pseudo.toLowerCase() + "@mail.test");
        Phone.type(form, R.id.CA_edit_pseudo, pseudo);
        // Both password fields carry the same value, so the form's match check passes.
        Phone.type(form, R.id.CA_edit_pwd, "secret12");
        Phone.type(form, R.id.CA_edit_pwd_2, "secret12");
        return form;
    }

    @Test
    public void newMemberCreatesAnAccountAndSeesTheConnectedMembers() {
        CreateAccountActivity form = accountForm("Nadia");
        Phone.tap(form, R.id.CA_button_create);

        MenuActivity hub = Phone.next(form, MenuActivity.class);
        // The new member must see at least four rows in the connected list.
        assertTrue(connectedList(hub).getAdapter().getItemCount() >= 4);
        assertEquals("Nadia", ChatApplication.getInstance().getManager().getUser().getNickname());
    }

    @Test
    public void takenNicknameIsRefusedOnTheForm() {
        // The nickname "Julie" is already taken, so the form must stay open with an error instead
        // of reaching the hub.
        CreateAccountActivity form = accountForm("Julie");
        Phone.tap(form, R.id.CA_button_create);

        TextView error = Phone.view(form, R.id.CA_text_error);
        // The error text is filled after the server replies; the test waits until it is non-empty.
        Phone.waitFor("error", () -> error.getText().length() > 0);
        assertEquals(form.getString(R.string.loginAlreadyUsed), error.getText().toString());
    }

    @Test
    public void memberSignsInThenTheSavedLoginSignsInAtLaunch() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        connectedList(hub);
        // The men, as Julie's profile looks for men; the configuration lets offline members show.
        java.util.Set<String> shown = new java.util.TreeSet<>();
        // Collects the nicknames of the profiles the Manager holds for the current search
        // criteria.
        for (com.m123.chat.android.library.bean.User user : ChatApplication.getInstance().getManager().getProfilesByCriteria()) {
            shown.add(user.getNickname());
        }
        // A TreeSet sorts the names, so the string is stable whatever order the list came in.
        assertEquals("[Lucas, Marc, Thomas]", shown.toString());

        // A second launch with no data must skip the home screen and sign in from the saved login.
        MenuActivity again = Phone.next(Phone.launch(null), MenuActivity.class);
        connectedList(again);
        assertEquals("Julie", ChatApplication.getInstance().getManager().getUser().getNickname());
    }

    @Test
    public void wrongPasswordStaysOnTheSignInScreenWithItsMessage() {
        VipEntranceActivity entrance = Phone.entrance(Phone.next(Phone.launch(null), MainActivity.class), "Julie", "wrong123");

        TextView error = Phone.view(entrance, R.id.VE_text_error1);
        Phone.waitFor("error", () -> error.getText().length() > 0);
        // No activity may have been started: the app stays on the sign-in screen.
        assertTrue(shadowOf(Phone.app()).getNextStartedActivity() == null);

        // The password stays hidden when its field takes the focus; the eye shows it as text
        TextView password = Phone.view(entrance, R.id.VE_edit_pwd);
        password.requestFocus();
        assertTrue(password.hasFocus());
        // The two flags combine with a bitwise or, as Android input types do; the password
        // variation hides the text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        Phone.tap(entrance, R.id.VE_image_visibility_off);
        // After the eye is tapped, only the variation changes, to the visible password one.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
    }

    @Test
    public void emptyFieldsAreCheckedBeforeAnyCall() {
        MainActivity home = Phone.next(Phone.launch(null), MainActivity.class);
        Phone.tap(home, R.id.Main_button_connection);
        VipEntranceActivity entrance = Phone.next(home, VipEntranceActivity.class);
        com.google.android.material.textfield.TextInputLayout pseudo = Phone.view(entrance, R.id.VE_input_pseudo);
        com.google.android.material.textfield.TextInputLayout password = Phone.view(entrance, R.id.VE_input_pwd);

        Phone.tap(entrance, R.id.VE_button_connection);
        // With both fields empty, only the nickname error is checked on the first tap.
        assertEquals(entrance.getString(R.string.loginEmpty), String.valueOf(pseudo.getError()));

        Phone.type(entrance, R.id.VE_edit_pseudo, "Julie");
        Phone.tap(entrance, R.id.VE_button_connection);
        // With the nickname typed but no password, the password field carries the error.
        assertEquals(entrance.getString(R.string.passwordEmpty), String.valueOf(password.getError()));
        // Gives any request the taps could have sent 300 ms to complete; the Manager must still
        // hold no user.
        Phone.idle(300);
        assertTrue(ChatApplication.getInstance().getManager().getUser() == null);
    }

    @Test
    public void blockedDeviceIsRefusedAtSignIn() {
        // The device id is set before the launch so the creation request carries it.
        Settings.Secure.putString(Phone.app().getContentResolver(), Settings.Secure.ANDROID_ID, "banned-device-0001");
        MainActivity home = Phone.next(Phone.launch(null), MainActivity.class);
        Phone.tap(home, R.id.Main_button_createAccount);

        // The dialog appears after a server reply, so the test polls for it to be showing.
        Phone.waitFor("forbidden access dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.textTitle);
        assertEquals(home.getString(R.string.forbiddenMobileIdTitle), title.getText().toString());
    }

    @Test
    public void movedChatSendsTheUserToTheOtherApp() {
        // The server is told to answer with a redirect to another chat named "Other chat" before
        // the app starts.
        Phone.server.state().redirect("Other chat", "https://other.example/");
        MainActivity home = Phone.next(Phone.launch(null), MainActivity.class);
        Phone.tap(home, R.id.Main_button_createAccount);

        Phone.waitFor("redirect dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.notAllowedToChatRedirectTitle), String.valueOf(shadowOf(dialog).getTitle()));
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("Other chat"));
        // Accepting the dialog must start an activity that opens the other chat's address.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        assertEquals("https://other.example/", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void memberNotActivatedIsSignedOutWithItsMessage() {
        // The credentials are those of a member whose account the test expects to be refused as
        // not activated.
        VipEntranceActivity entrance = Phone.entrance(Phone.next(Phone.launch(null), MainActivity.class), "Sophie", "sophie123");

        TextView error = Phone.view(entrance, R.id.VE_text_error1);
        Phone.waitFor("error", () -> error.getText().length() > 0);
        assertEquals(entrance.getString(R.string.activationAccountNotActivated), error.getText().toString());
        // No activity may have been started after the refusal.
        assertTrue(shadowOf(Phone.app()).getNextStartedActivity() == null);
    }

    @Test
    public void visitorEntersWithFreeAccess() {
        MenuActivity hub = Phone.visitor(Phone.next(Phone.launch(null), MainActivity.class));
        connectedList(hub);
        // A visitor reaches the connected list without VIP status.
        assertTrue(!ChatApplication.getInstance().getManager().isVIPUser());
    }

    @Test
    public void memberLogsOutThenAnotherSignsInFromTheHomeScreen() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        Phone.drawer(hub, R.string.settingsFragmentTitle);
        Phone.shown(hub, R.id.content_frame, SettingsFragment.class);
        Phone.tap(hub, R.id.Settings_text_logout);
        // Confirms the log-out question in the dialog the settings tap raised.
        Phone.answerDialog(DialogInterface.BUTTON_POSITIVE);

        MainActivity home = Phone.next(hub, MainActivity.class);
        // The server no longer takes the old session.
        assertTrue(ChatApplication.getInstance().getManager().getNewMessagesCounter() instanceof com.m123.chat.android.library.utils.result.Error);
        Phone.tap(home, R.id.Main_button_connection);
        VipEntranceActivity entrance = Phone.next(home, VipEntranceActivity.class);
        // The sign-in screen comes prefilled with the last member's nickname.
        assertEquals("Julie", Phone.<TextView>view(entrance, R.id.VE_edit_pseudo).getText().toString());
        // Typing replaces the prefilled nickname with another member's.
        Phone.type(entrance, R.id.VE_edit_pseudo, "Thomas");
        Phone.type(entrance, R.id.VE_edit_pwd, "thomas123");
        Phone.tap(entrance, R.id.VE_button_connection);
        RecyclerView list = connectedList(Phone.next(entrance, MenuActivity.class));
        assertEquals("Thomas", ChatApplication.getInstance().getManager().getUser().getNickname());
        // Thomas's own search (women), not the one Julie left
        Phone.waitFor("rows", () -> list.getChildCount() > 0);
        // The first row must be Julie, which shows that Thomas's own search criteria were loaded,
        // not those left by Julie.
        assertEquals("Julie", list.getChildAt(0).<TextView>findViewById(R.id.User_text_login).getText().toString());
    }

    @Test
    public void lostNicknameIsMailedAfterTheCaptcha() {
        MainActivity home = Phone.next(Phone.launch(null), MainActivity.class);
        Phone.tap(home, R.id.Main_button_connection);
        VipEntranceActivity entrance = Phone.next(home, VipEntranceActivity.class);
        Phone.tap(entrance, R.id.VE_button_lostIds);
        Phone.waitFor("lost identifiers dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.VE_edit_email) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.VE_edit_email)).setText("julie@mail.test");
        // Confirms the dialog to send the request with the typed e-mail.
        Phone.answerDialog(DialogInterface.BUTTON_POSITIVE);

        // The mail is recorded by the server after the request; the test polls until one exists.
        Phone.waitFor("mail", () -> !Phone.server.state().mails.isEmpty());
        assertEquals("to julie@mail.test: your nickname is Julie", Phone.server.state().mails.get(0));
    }

    @Test
    public void notificationLinkSignsTheMemberInOnTheScreenItNames() {
        Phone.signIn("Julie", "julie123");
        // nameUUIDFromBytes builds a name-based UUID from the persistent id's UTF-8 bytes, so the
        // same member always gives the same guid in the link.
        String guid = java.util.UUID.nameUUIDFromBytes(ChatApplication.getInstance().getManager().getUser()
                .getPersistentId().getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
        // Leaves Julie's session saved while the app is treated as destroyed, so the link that
        // follows starts it fresh.
        ChatApplication.activityDestroyed();

        // The link carries the guid, a screen code sc=nm and a notification name nn=daily; the
        // test expects the messages screen and the name kept by the application.
        MenuActivity hub = Phone.next(Phone.launch(Uri.parse("https://webchat.example/?ug=" + guid + "&sc=nm&nn=daily")), MenuActivity.class);
        Phone.shown(hub, R.id.content_frame, com.m123.chat.android.library.fragment.MessageFragment.class);
        assertEquals("daily", ChatApplication.getInstance().getOpenNotifName());
    }

    @Test
    public void linksWhileTheAppRunsOpenTheirScreensInTheRunningHub() {
        MenuActivity hub = Phone.signIn("Thomas", "thomas123");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Each pair is a link screen code and the hub title that screen must set.
        for (String[] link : new String[][] {{"adv", "ADVANTAGES"}, {"nm", "NEW MESSAGES"}}) {
            Phone.launch(Uri.parse("https://webchat.example/?sc=" + link[0]));
            // The launch asked Android to start the hub; the test takes that Intent back to
            // deliver it by hand.
            Intent started = shadowOf(Phone.app()).getNextStartedActivity();
            // Its launch mode makes Android hand the start to the running hub, paused meanwhile
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, hub.getPackageManager().resolveActivity(started, 0).activityInfo.launchMode);
            // Replays the pause, the new Intent and the resume on the running hub, in that order,
            // as Android would for a single-task activity.
            instrumentation.callActivityOnPause(hub);
            instrumentation.callActivityOnNewIntent(hub, started);
            // performResume is called through reflection with its two arguments; a false first
            // argument and a "link" reason.
            ReflectionHelpers.callInstanceMethod(Activity.class, hub, "performResume",
                    ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "link"));
            // The screen change is asynchronous, so the test polls for the title.
            Phone.waitFor(link[1], () -> link[1].equals(hub.getTitle().toString()));
        }
        Phone.shown(hub, R.id.content_frame, com.m123.chat.android.library.fragment.MessageFragment.class);
        // Back from the messages screen must return to the advantages screen opened by the first
        // link, so each link added to the back stack.
        hub.getOnBackPressedDispatcher().onBackPressed();
        Phone.shown(hub, R.id.content_frame, com.m123.chat.android.library.fragment.AdvantagesFragment.class);
        assertEquals("ADVANTAGES", hub.getTitle().toString());
    }

    @Test
    public void olderInstalledVersionIsOfferedTheUpdateFirst() throws Exception {
        // The installed version name is set before the launch, so the start-up version check sees
        // it.
        shadowOf(Phone.app().getPackageManager()).getInternalMutablePackageInfo(Phone.app().getPackageName()).versionName = "20.5";
        android.app.Activity launcher = Phone.launch(null);

        Phone.waitFor("update dialog", () -> {
            // Each poll also answers any permission the launcher asked for, since the update
            // dialog comes only after that.
            Phone.grantAsked(launcher);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.buttonNotNow) != null;
        });
        android.view.View notNow = ShadowDialog.getLatestDialog().findViewById(R.id.buttonNotNow);
        assertEquals(android.view.View.VISIBLE, notNow.getVisibility());
        // Declining the update lets the launcher carry on to the home screen.
        notNow.performClick();
        Phone.next(launcher, MainActivity.class);
    }

    @Test
    public void connectionDeepLinkOpensTheSignInScreen() {
        // The connection link code must open the sign-in screen directly from the launch.
        Phone.next(Phone.launch(Uri.parse("https://webchat.example/?sc=cnt")), VipEntranceActivity.class);
    }
}
