/*
 * Robolectric tests drive the account screens through the Phone helper. Each test signs a member
 * in or enters as a visitor, walks the drawer to the settings or the profile, and fills dialog
 * fragments found by their tag. It then checks the screen, the signed-in user or the state that
 * Phone.server keeps. The helpers at the end chain in a fixed order: settings() must show
 * SettingsFragment before profile() taps its profile entry, and albums() reloads the profile
 * before it opens the pictures pane. Pictures reach the app as PNG temp files, returned as the
 * result of the app's ACTION_GET_CONTENT request.
 */
package com.m123.chat.android.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.ump.UserMessagingPlatform;
import com.m123.chat.android.library.Phone;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.VipEntranceActivity;
import com.m123.chat.android.library.application.ChatApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;

import javax.imageio.ImageIO;

/**
 * "My account" jobs from the hub: my profile and pictures, profile edits, password, settings,
 * delete my profile, the hotline, the rating dialog; and the members-only gates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyAccountTest {

    @Before
    public void boot() {
        Phone.boot();
    }

    /**
     * Saves a comment and a shape through their dialogs, then launches the app anew and checks
     * that both show on the rebuilt profile screen.
     */
    @Test
    public void commentAndShapeAreSavedAndShownAgainAfterSigningInAnew() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        myProfile(hub);
        Phone.tap(hub, R.id.MP_button_comment);
        DialogFragment comment = dialog(hub, "fragment_comment");
        ((TextView) comment.requireView().findViewById(R.id.Comment_edit)).setText("Likes long walks");
        comment.requireView().findViewById(R.id.Comment_button).performClick();
        // A dialog that is no longer added means the save went through and closed it; the test
        // reads no success message.
        Phone.waitFor("comment saved", () -> !comment.isAdded());

        Phone.tap(hub, R.id.MP_button_shape);
        DialogFragment shape = dialog(hub, "fragment_shape");
        ((SeekBar) shape.requireView().findViewById(R.id.SA_seekbar_size)).setProgress(20);
        ((SeekBar) shape.requireView().findViewById(R.id.SA_seekbar_weight)).setProgress(25);
        // The assertions below expect size progress 20 to read back as 1.80 and weight progress 25
        // as 65 on the profile.
        shape.requireView().findViewById(R.id.SA_button).performClick();
        Phone.waitFor("shape saved", () -> !shape.isAdded());

        // Phone.next expects MenuActivity after a launch with no intent, so the member is not
        // asked to sign in again.
        MenuActivity again = Phone.next(Phone.launch(null), MenuActivity.class);
        myProfile(again);
        TextView shown = Phone.view(again, R.id.MP_text_shape);
        // profile() waits only for the nickname, so the shape text gets its own wait before the
        // checks.
        Phone.waitFor("shape shown", () -> shown.getText().toString().contains("1.80"));
        assertEquals("Likes long walks", Phone.<TextView>view(again, R.id.MP_edit_comment).getText().toString());
        assertTrue(shown.getText().toString().contains("65"));
    }

    /**
     * Marc uploads into his public album, moves the picture to the private album, then deletes it;
     * after each step albums() rebuilds the profile, so the grids show what was saved rather than
     * the last screen.
     */
    @Test
    public void galleryPictureGoesToThePublicAlbumThenMovesToPrivateAndIsDeleted() throws Exception {
        MenuActivity hub = Phone.signIn("Marc", "marc1234");
        myProfile(hub);
        // The pictures pane must be open and the public picture tapped before upload() can tap the
        // add button for the public album.
        Phone.tap(hub, R.id.MP_button_pseudo);
        Phone.tap(hub, R.id.MP_image_picture_public);
        DialogFragment edit = upload(hub, R.id.MP_button_picture_public_new, 0xFF3366CC);
        Phone.waitFor("uploaded", () -> !edit.isAdded());

        albums(hub);
        GridView publicGrid = Phone.view(hub, R.id.MP_grid_picture_public);
        assertEquals(1, publicGrid.getAdapter().getCount());
        // An item click at position 0 stands for a tap on the only picture and opens the content
        // dialog with its move and delete actions.
        publicGrid.performItemClick(null, 0, 0);
        DialogFragment move = dialog(hub, "fragment_contentalbum");
        move.requireView().findViewById(R.id.CU_relative_move_picture).performClick();
        Phone.waitFor("moved", () -> !move.isAdded());

        albums(hub);
        GridView privateGrid = Phone.view(hub, R.id.MP_grid_picture_private);
        // Once the public album is empty its grid has no adapter at all, so the check expects null
        // rather than a count of zero.
        assertEquals(null, Phone.<GridView>view(hub, R.id.MP_grid_picture_public).getAdapter());
        assertEquals(1, privateGrid.getAdapter().getCount());
        privateGrid.performItemClick(null, 0, 0);
        DialogFragment delete = dialog(hub, "fragment_contentalbum");
        delete.requireView().findViewById(R.id.CU_relative_delete_picture).performClick();
        // Deleting asks for confirmation, and the positive button gives it.
        Phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Phone.waitFor("deleted", () -> !delete.isAdded());

        albums(hub);
        assertEquals(null, Phone.<GridView>view(hub, R.id.MP_grid_picture_private).getAdapter());
    }

    /**
     * The trash button serves as the marker: hidden with no picture, shown after an upload once
     * the profile is read again, then hidden after the confirmed delete and after one more reload.
     */
    @Test
    public void galleryPictureBecomesMyProfilePictureThenIsDeleted() throws Exception {
        MenuActivity hub = Phone.signIn("Marc", "marc1234");
        myProfile(hub);
        View trash = Phone.view(hub, R.id.MP_imagebutton_trash);
        assertEquals(View.GONE, trash.getVisibility());
        DialogFragment edit = upload(hub, R.id.MP_imagebutton_picture, 0xFF00AA55);
        Phone.waitFor("uploaded", () -> !edit.isAdded());

        // Going back and reopening builds the profile screen anew, so it reflects the saved
        // profile rather than the one shown before the upload.
        settingsBackToProfile(hub);
        View shown = Phone.view(hub, R.id.MP_imagebutton_trash);
        assertEquals(View.VISIBLE, shown.getVisibility());
        shown.performClick();
        Phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Phone.waitFor("deleted", () -> shown.getVisibility() == View.GONE);

        settingsBackToProfile(hub);
        assertEquals(View.GONE, Phone.view(hub, R.id.MP_imagebutton_trash).getVisibility());
    }

    /**
     * After the change the member logs out and signs in with the new password; reaching
     * MenuActivity with a manager user named Julie shows that the new password was accepted.
     */
    @Test
    public void memberChangesThePasswordThenSignsInWithTheNewOne() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        settings(hub);
        Phone.tap(hub, R.id.Settings_text_changepwd);
        DialogFragment form = dialog(hub, "fragment_pwd");
        passwords(form, "julie123", "newpass1", "newpass1");
        Phone.waitFor("password changed", () -> !form.isAdded());

        Phone.next(Phone.entrance(logOut(hub), "Julie", "newpass1"), MenuActivity.class);
        assertEquals("Julie", ChatApplication.getInstance().getManager().getUser().getNickname());
    }

    /**
     * Runs under the fr-rFR qualifiers; every text checked is read through getString, so the
     * checks follow that locale.
     */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void settingsKeepVibratorAndNewsletterAndOpenPrivacyOptionsAndLegalPages() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        settings(hub);
        Phone.tap(hub, R.id.Settings_switch_vibrator);
        Phone.tap(hub, R.id.Settings_switch_optin);
        // The save is asynchronous; the wait ends once the user held by the manager reports optIn
        // false.
        Phone.waitFor("newsletter saved", () -> !ChatApplication.getInstance().getManager().getUser().getOptIn());

        MenuActivity again = Phone.next(Phone.launch(null), MenuActivity.class);
        settings(again);
        // After a fresh launch the vibrator switch must be checked and the newsletter switch
        // unchecked, so both choices outlived the launch.
        assertTrue(Phone.<CompoundButton>view(again, R.id.Settings_switch_vibrator).isChecked());
        assertFalse(Phone.<CompoundButton>view(again, R.id.Settings_switch_optin).isChecked());
        Phone.tap(again, R.id.Settings_text_privacy);
        // answerPrivacyOptionsForm must find a privacy form open. Refusing it brings up the dialog
        // titled alertCMPRefusedTitle, whose negative button opens the form again, and accepting
        // that second form leaves the dialog closed.
        assertTrue(UserMessagingPlatform.answerPrivacyOptionsForm(false));
        assertEquals(again.getString(R.string.alertCMPRefusedTitle),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textTitle)).getText().toString());
        Phone.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        Phone.waitFor("the form again", UserMessagingPlatform::isPrivacyOptionsFormShown);
        assertTrue(UserMessagingPlatform.answerPrivacyOptionsForm(true));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Registers a browser activity for https VIEW intents so that the legal notice link
        // resolves and is started; the started intent's data must equal the legalNotice_link
        // string.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(Phone.app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(Phone.app().getPackageManager()).addIntentFilterForActivity(browser, web);
        Phone.tap(again, R.id.Settings_text_about);
        Phone.shown(again, R.id.content_frame, AboutFrag.class);
        Phone.tap(again, R.id.FA_text_legalnotice);
        assertEquals(again.getString(R.string.legalNotice_link), shadowOf(Phone.app()).getNextStartedActivity().getDataString());
    }

    /**
     * Deleting the profile from the settings' options menu returns to MainActivity, and signing in
     * again with the same credentials must show the profileDeleted error.
     */
    @Test
    public void deletedProfileGoesBackToTheStartAndCanNoLongerSignIn() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        settings(hub);
        shadowOf(hub).clickMenuItem(R.id.menu_account_delete);
        dialog(hub, "fragment_delete_profile").requireView().findViewById(R.id.buttonOk).performClick();

        VipEntranceActivity entrance = Phone.entrance(Phone.next(hub, MainActivity.class), "Julie", "julie123");
        TextView error = Phone.view(entrance, R.id.VE_text_error1);
        // The error text fills in asynchronously, so any non-empty text ends the wait before its
        // exact value is compared.
        Phone.waitFor("refused", () -> error.getText().length() > 0);
        assertEquals(entrance.getString(R.string.profileDeleted), error.getText().toString());
    }

    /**
     * The member's hotline form opens with her mail already filled in, which hotlineForm returns.
     * The stored mail must contain "hotline from " followed by Constants.VIP_PART, and it must
     * also hold the typed message.
     */
    @Test
    public void memberWritesToTheHotlineAfterTheCaptcha() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        settings(hub);
        Phone.tap(hub, R.id.Settings_text_about);
        Phone.shown(hub, R.id.content_frame, AboutFrag.class);
        Phone.tap(hub, R.id.FA_text_customercare_contact);
        DialogFragment hotline = dialog(hub, "fragment_about");
        assertEquals("julie@mail.test", hotlineForm(hotline, null));
        Phone.waitFor("mail stored", () -> mails().contains("hotline from " + com.m123.chat.android.library.Constants.VIP_PART));
        assertTrue(mails(), mails().contains("My pictures do not show up"));
    }

    /**
     * A refused sign-in leaves an error text that opens the hotline dialog on the entrance screen
     * when tapped; the visitor types a mail address, and the stored mail names the sender as
     * anonymous with that address.
     */
    @Test
    public void signInScreenWritesToTheHotlineAnonymously() {
        MainActivity home = Phone.next(Phone.launch(null), MainActivity.class);
        VipEntranceActivity entrance = Phone.entrance(home, "Julie", "wrong123");
        TextView error = Phone.view(entrance, R.id.VE_text_error1);
        Phone.waitFor("refused", () -> error.getText().length() > 0);
        error.performClick();
        Phone.waitFor("hotline", () -> entrance.getSupportFragmentManager().findFragmentByTag("fragment_about") != null);
        hotlineForm((DialogFragment) entrance.getSupportFragmentManager().findFragmentByTag("fragment_about"), "julie@mail.test");
        Phone.waitFor("mail stored", () -> mails().contains("hotline from anonymous <julie@mail.test>"));
    }

    /**
     * Opens the first connected member's chat twice and goes back after the first opening. No
     * rating dialog may show before either opening, and after the second the latest dialog is the
     * rating one.
     */
    @Test
    public void secondChatOpenedAsksForARatingAndALowOneSendsFeedback() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        // a chat opening counts twice (its first page, its resume): the fourth count asks
        for (int i = 0; i < 2; i++) {
            Phone.shown(hub, R.id.content_frame, UsersFragment.class);
            RecyclerView list = Phone.view(hub, R.id.recyclerViewUsers);
            Phone.waitFor("connected members", () -> list.findViewHolderForAdapterPosition(0) != null);
            // Passes both when there is no dialog yet and when the latest dialog has no rating
            // bar.
            assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar) != null);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            Phone.shown(hub, R.id.content_frame, ChatPagerFrag.class);
            if (i == 0) {
                hub.getOnBackPressedDispatcher().onBackPressed();
            }
        }
        // Two stars sent with the positive button lead to a second dialog asking for feedback; its
        // text must be stored as a mail containing "Feedback: 2 stars".
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(2);
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The feedback dialog is taken to be any latest dialog other than the rating one.
        Phone.waitFor("feedback dialog", () -> ShadowDialog.getLatestDialog() != rating);
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) feedback.findViewById(R.id.editRating)).setText("The chat list is too slow to load.");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor("feedback stored", () -> mails().contains("Feedback: 2 stars"));
    }

    /**
     * One session runs through several refusals: a wrong current password, two new passwords that
     * differ, a birthdate 15 years back, and a third upload in the first picture's colour.
     */
    @Test
    public void formsRefuseAWrongPasswordATooYoungBirthdateAndTheSamePictureTwice() throws Exception {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        settings(hub);
        Phone.tap(hub, R.id.Settings_text_changepwd);
        DialogFragment password = dialog(hub, "fragment_pwd");
        passwords(password, "wrong123", "newpass1", "newpass1");
        // The error is read right after the click with no wait, and the same form is reused for
        // the second attempt.
        assertEquals(hub.getString(R.string.settings_password_current_error), text(password, R.id.Password_text_error));
        passwords(password, "julie123", "newpass1", "newpass2");
        assertEquals(hub.getString(R.string.passwordNotEqual), text(password, R.id.Password_text_error));
        password.dismiss();

        profile(hub);
        Phone.tap(hub, R.id.MP_button_location);
        DialogFragment birth = dialog(hub, "fragment_birthdate");
        // The birthdate form loads its places asynchronously; a department spinner with items
        // shows that the form is ready.
        Phone.waitFor("places", () -> birth.requireView().<Spinner>findViewById(R.id.BAL_spinner_department).getCount() > 0);
        birth.requireView().findViewById(R.id.BAL_edit_birthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // With current year Y the picker is set to 10 January of Y-15 (month 0 is January in
        // Calendar), so the member is at most 15 and the form must answer minorsNotAllowed.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 15;
        picker.updateDate(year, 0, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the field's ending, a space and then the year, is relied on; the rest of its format
        // is not checked.
        Phone.waitFor("birthdate", () -> text(birth, R.id.BAL_edit_birthdate).endsWith(" " + year));
        birth.requireView().findViewById(R.id.BAL_button).performClick();
        Phone.waitFor("refused", () -> text(birth, R.id.BAL_text_error).length() > 0);
        assertEquals(hub.getString(R.string.minorsNotAllowed), text(birth, R.id.BAL_text_error));
        birth.dismiss();

        Phone.tap(hub, R.id.MP_button_pseudo);
        Phone.tap(hub, R.id.MP_image_picture_public);
        // The first and third uploads use the same colour, so picture() draws identical pixels.
        // The different picture in between shows that the refusal does not just come from two
        // uploads in a row.
        DialogFragment first = upload(hub, R.id.MP_button_picture_public_new, 0xFF884422);
        Phone.waitFor("uploaded", () -> !first.isAdded());
        DialogFragment second = upload(hub, R.id.MP_button_picture_public_new, 0xFF224488);
        Phone.waitFor("another picture uploaded", () -> !second.isAdded());
        upload(hub, R.id.MP_button_picture_public_new, 0xFF884422);
        // The refusal arrives as a custom toast whose toastTextView must carry
        // uploadPictureAlreadyExist.
        Phone.waitFor("refused", () -> ShadowToast.getLatestToast() != null && hub.getString(R.string.uploadPictureAlreadyExist)
                .equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTextView)).getText().toString()));
    }

    /**
     * A visitor sees no password change, no newsletter switch and no delete item. Each
     * members-only profile button shows the guest AlertDialog with freeAccessFeatureText instead
     * of its dialog fragment.
     */
    @Test
    public void visitorGetsTheGuestDialogInPlaceOfMembersOnlySettings() {
        MenuActivity hub = visitor();
        settings(hub);
        assertEquals(View.GONE, Phone.view(hub, R.id.Settings_text_changepwd).getVisibility());
        assertEquals(View.GONE, Phone.view(hub, R.id.Settings_switch_optin).getVisibility());
        assertFalse(shadowOf(hub).getOptionsMenu().findItem(R.id.menu_account_delete).isVisible());

        profile(hub);
        for (int id : new int[] {R.id.MP_button_comment, R.id.MP_button_shape, R.id.MP_imagebutton_picture, R.id.MP_image_picture_public}) {
            Phone.tap(hub, id);
            AlertDialog guest = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(hub.getString(R.string.freeAccessFeatureText), shadowOf(guest).getMessage().toString());
            // Each guest dialog is dismissed so that the next tap's dialog is the one read as
            // latest.
            guest.dismiss();
        }
        // The comment button must not have opened the comment dialog as well.
        assertEquals(null, hub.getSupportFragmentManager().findFragmentByTag("fragment_comment"));
    }

    /**
     * Signs in through the Google button by answering the app's startActivityForResult request
     * with an account built from JSON; a member who came in this way has the change-password entry
     * hidden.
     */
    @Test
    public void memberSignedInWithGoogleHasNoPasswordToChange() throws Exception {
        MainActivity home = Phone.next(Phone.launch(null), MainActivity.class);
        Phone.tap(home, R.id.Main_linear_gLogin);
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        // expirationTime lies one hour ahead in epoch seconds; a clock at 1,000,000 s gives
        // 1003600.
        String account = new JSONObject().put("id", "4711").put("email", "julie@mail.test").put("displayName", "Julie")
                .put("expirationTime", Long.toString(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", "julie@mail.test").put("grantedScopes", new JSONArray().put("email")).toString();
        // Finds by reflection each public GoogleSignInAccount method that takes one String and
        // returns an account, and invokes it statically on the JSON. The account goes back under
        // the googleSignInAccount extra, with RESULT_OK and a success status under
        // googleSignInStatus.
        for (Method fromJson : GoogleSignInAccount.class.getMethods()) {
            if (fromJson.getReturnType() == GoogleSignInAccount.class && Arrays.equals(fromJson.getParameterTypes(), new Class<?>[] {String.class})) {
                shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                        .putExtra("googleSignInAccount", (GoogleSignInAccount) fromJson.invoke(null, account))
                        .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
            }
        }
        MenuActivity hub = Phone.next(home, MenuActivity.class);
        settings(hub);
        assertEquals(View.GONE, Phone.view(hub, R.id.Settings_text_changepwd).getVisibility());
    }

    // ---- helpers ----

    /** Taps the add-picture button and picks a new picture of that colour in the gallery. */
    private static DialogFragment upload(MenuActivity hub, int button, int rgb) throws Exception {
        // Returns the content edit dialog so that the caller can wait for its removal, which marks
        // the upload as finished.
        Phone.tap(hub, button);
        DialogFragment edit = dialog(hub, "fragment_content_edit");
        edit.requireView().findViewById(R.id.content_relative_gallery).performClick();
        pick(hub, picture(rgb));
        return edit;
    }

    /** A small picture file, as the gallery holds. */
    private static File picture(int rgb) throws Exception {
        // Pixel (x, y) gets rgb + x*y, so the largest offset is 39*29 = 1131. Equal rgb always
        // draws equal pixels, and the duplicate-picture check depends on that.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, rgb + x * y);
            }
        }
        // The temp file is removed when the JVM exits, not at the end of the test.
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Answers the picture request the app opened, as the gallery would: the chosen file. */
    private static void pick(MenuActivity hub, File file) {
        // The app opens its picker asynchronously; peeking leaves the request pending until the
        // next line takes it.
        Phone.waitFor("picture request", () -> shadowOf(hub).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(hub).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void settings(MenuActivity hub) {
        // Opens the drawer entry titled settingsFragmentTitle; profile() and the settings taps
        // need SettingsFragment shown in content_frame.
        Phone.drawer(hub, R.string.settingsFragmentTitle);
        Phone.shown(hub, R.id.content_frame, SettingsFragment.class);
    }

    /** Settings, then "my profile", once its data is there. */
    private static void myProfile(MenuActivity hub) {
        settings(hub);
        profile(hub);
    }

    private static void profile(MenuActivity hub) {
        // Needs SettingsFragment on screen, since it taps that fragment's profile entry; a
        // non-empty nickname is taken as the sign that the profile data has arrived.
        Phone.tap(hub, R.id.Settings_text_profile);
        Phone.shown(hub, R.id.content_frame, MyProfileFragment.class);
        TextView nickname = Phone.view(hub, R.id.MP_text_login);
        Phone.waitFor("my profile loaded", () -> nickname.getText().length() > 0);
    }

    /** Back to the settings, then my profile again, read anew from the server. */
    private static void settingsBackToProfile(MenuActivity hub) {
        // The back press leaves MyProfileFragment for SettingsFragment, and profile() then builds
        // the profile screen again.
        hub.getOnBackPressedDispatcher().onBackPressed();
        Phone.shown(hub, R.id.content_frame, SettingsFragment.class);
        profile(hub);
    }

    /** My profile again, its pictures pane. */
    private static void albums(MenuActivity hub) {
        settingsBackToProfile(hub);
        Phone.tap(hub, R.id.MP_button_pseudo);
    }

    private static MenuActivity visitor() {
        // Launches anew, expects MainActivity, and lets Phone.visitor enter without an account.
        return Phone.visitor(Phone.next(Phone.launch(null), MainActivity.class));
    }

    /** Settings' log out, confirmed: the home screen. */
    private static MainActivity logOut(MenuActivity hub) {
        // Log out asks for confirmation, and the positive answer leads back to MainActivity.
        Phone.tap(hub, R.id.Settings_text_logout);
        Phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        return Phone.next(hub, MainActivity.class);
    }

    private static void passwords(DialogFragment form, String current, String password, String again) {
        ((TextView) form.requireView().findViewById(R.id.Password_edit_current_pwd)).setText(current);
        ((TextView) form.requireView().findViewById(R.id.Password_edit_new_pwd)).setText(password);
        ((TextView) form.requireView().findViewById(R.id.Password_edit_new2_pwd)).setText(again);
        // Fills current, new and new-again in that order and submits; the caller either reads the
        // error text or waits for the dialog to close.
        form.requireView().findViewById(R.id.Password_button).performClick();
    }

    /** Fills the hotline form (the mail too, when given), chooses the first reason, sends; the mail field's text. */
    private static String hotlineForm(DialogFragment hotline, String mail) {
        // With a null mail the field keeps what the dialog filled in, and its final text is
        // returned so the caller can check that value.
        View form = hotline.requireView();
        if (mail != null) {
            ((TextView) form.findViewById(R.id.edittextContactHotlineMail)).setText(mail);
        }
        ((TextView) form.findViewById(R.id.edittextContactHotlineMessage)).setText("My pictures do not show up.");
        ListView reasons = form.findViewById(R.id.listViewContactHotlineReason);
        // Position 0 stands for the first reason, and the click is made without a view.
        reasons.performItemClick(null, 0, 0);
        form.findViewById(R.id.btnContactHotlineSend).performClick();
        return ((TextView) form.findViewById(R.id.edittextContactHotlineMail)).getText().toString();
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.requireView().findViewById(id)).getText().toString();
    }

    /** The mails the server stand-in stored. */
    private static String mails() {
        // Reads the mail list while holding the lock on the server state object and joins the
        // mails with newlines, so callers can search all of them with contains.
        synchronized (Phone.server.state()) {
            return String.join("\n", Phone.server.state().mails);
        }
    }

    private static DialogFragment dialog(MenuActivity hub, String tag) {
        // Waits until the tag names a DialogFragment whose view exists; instanceof is false for a
        // missing fragment. DialogFragment here means androidx's class, because a single-type
        // import takes precedence over the same-package class of that name.
        Phone.waitFor(tag, () -> hub.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && hub.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return (DialogFragment) hub.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
