/*
 * Drives the people-finding screens end to end under Robolectric, against the test server that
 * Phone exposes. Each test signs a member in, or enters as a visitor, then opens a screen from the
 * drawer and reads back what the views show. The helpers find the fragment shown in the content
 * frame and poll with Phone.waitFor until asynchronous loads land. They read nicknames from the
 * users RecyclerView, marker icons from the map surface, and text from the profile on the pager's
 * visible page. A second member's actions are made as plain HTTP GETs through otherPhone, which
 * logs that member in and passes the session identifier to one call.
 */
package com.m123.chat.android.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.slider.RangeSlider;
import com.m123.chat.android.library.Phone;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.utils.UserUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Finding people from the hub: the last-registered and followers lists, the search, members near
 * me on the map, the picture swipe, a member's profile, blocking and reporting a member.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FindPeopleTest {

    /**
     * Phone.boot runs ahead of every test, and every test below then signs in or enters as a
     * visitor on its own.
     */
    @Before
    public void boot() {
        Phone.boot();
    }

    @Test
    public void lastRegisteredWomenAndMenAndWomanFollowers() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        // Another member follows the signed-in member by her profile id, through a separate server
        // session, before any list is read, so that she can appear among the new followers.
        otherPhone("Amina", "amina123", "buddy/add", "profileId=" + me().getProfileId());

        // Each list call opens a drawer entry and waits for its title, so the three lists are read
        // strictly one after another.
        assertEquals(List.of("Amina", "Claire", "Sophie"), list(hub, R.string.usersFragmentTitleLrw));
        assertEquals(List.of("Thomas", "Marc", "Lucas"), list(hub, R.string.usersFragmentTitleLrm));
        assertEquals(List.of("Amina"), list(hub, R.string.usersFragmentTitleNewFol));
    }

    @Test
    public void searchByAgeAndCountryFindsTheMatchingMembersAndShowsOne() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        // search returns only once the country spinner has an adapter, so the form can be filled
        // from here on.
        Spinner countries = search(hub);
        // Men come preset from Julie's dating choice; she adds women
        Phone.tap(hub, R.id.S_button_gender_women);
        ((RangeSlider) Phone.view(hub, R.id.S_rangeslider_age)).setValues(25f, 60f);
        Phone.tap(hub, R.id.S_radio_by_country);
        // The Spinner selects by index, so the label's index is looked up in the adapter first.
        countries.setSelection(((ArrayAdapter<String>) countries.getAdapter()).getPosition("France"));
        TextView departments = Phone.view(hub, R.id.S_text_department);
        // The field showing the max-departments prompt is taken as the sign that the departments
        // are ready before it is clicked.
        Phone.waitFor("the departments", () -> hub.getString(R.string.searchNbMaxDepartments).contentEquals(departments.getText()));
        departments.performClick();
        android.app.AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The multi-choice dialog lists labels only, so each wanted department is ticked by its
        // position.
        for (int i = 0; i < choice.getListView().getCount(); i++) {
            if (List.of("Rhône", "Gironde").contains(choice.getListView().getItemAtPosition(i).toString())) {
                shadowOf(choice).clickOnItem(i);
            }
        }
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The field only echoes the choices once the dialog's positive button has been handled.
        Phone.waitFor("Rhône and Gironde", () -> "Rhône, Gironde".contentEquals(departments.getText()));
        validate(hub);

        // The matches are asserted in the order the users list lays them out.
        assertEquals(List.of("Thomas", "Claire"), names(hub));
        tapUser(hub, "Thomas");
        // profileText gives "" until a profile is on screen, so startsWith keeps the wait polling
        // instead of failing.
        Phone.waitFor("Thomas's profile", () -> profileText(hub, R.id.profile_text_login_age).startsWith("Thomas"));
    }

    @Test
    public void nearMeMapsOnlineMembersByGenderAndATapShowsTheirProfile() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        // Amina's phone reports a place a few metres from Thomas
        otherPhone("Amina", "amina123", "live/update", "gpsCoordinates=45.7741;4.8458");
        Phone.drawer(hub, R.string.nearMeFragmentTitle);
        // shown returns the map fragment once it sits in the content frame, and its marker surface
        // is read from it below.
        CustomMapFragment map = Phone.shown(hub, R.id.content_frame, CustomMapFragment.class);

        // Thomas and Amina share one marker, Marc has his own
        markers(map, "several", "man");
        // Each filter is followed by markers, which waits until the icons equal the expected list
        // exactly and in order.
        menu(hub, R.id.action_man);
        markers(map, "man", "man");
        menu(hub, R.id.action_woman);
        markers(map, "woman").getChildAt(0).performClick();
        // popup() is null until some popup has been shown, hence the null check before isShowing.
        Phone.waitFor("Amina's card", () -> popup() != null && popup().isShowing());
        assertEquals("Amina", ((TextView) popup().getContentView().findViewById(R.id.textViewLogin)).getText().toString());
        popup().getContentView().performClick();
        Phone.waitFor("Amina's profile", () -> profileText(hub, R.id.profile_text_login_age).startsWith("Amina"));

        // Back returns from the profile to the map, so the filter menu is available again.
        hub.getOnBackPressedDispatcher().onBackPressed();
        menu(hub, R.id.action_all);
        markers(map, "several", "man").getChildAt(0).performClick();
        // A shared marker opens a ListView of its members rather than a single card, and a count
        // of 2 shows that both are listed.
        Phone.waitFor("the list of both", () -> popup() != null && popup().isShowing()
                && ((ListView) popup().getContentView()).getCount() == 2);
        ListView members = (ListView) popup().getContentView();
        // The row at position 1 is built straight from the adapter and clicked, so the row's own
        // click handling opens the profile.
        members.getAdapter().getView(1, null, members).performClick();
        Phone.waitFor("Amina's profile", () -> profileText(hub, R.id.profile_text_login_age).startsWith("Amina"));
    }

    @Test
    public void swipeThroughPicturesAndSendAnIcebreaker() {
        MenuActivity hub = Phone.signIn("Thomas", "thomas123");
        Phone.drawer(hub, R.string.menu_drawer_swipe);
        Phone.shown(hub, R.id.content_frame, ProfilePictureSwipeFragment.class);
        RecyclerView cards = Phone.view(hub, R.id.PU_recyclerView);
        // Rows are read by child index, so the wait needs laid-out children, not only an adapter.
        Phone.waitFor("cards", () -> cards.getAdapter() != null && cards.getChildCount() > 0);

        // The women online with a picture: Julie, then Amina
        assertEquals(2, cards.getAdapter().getItemCount());
        assertEquals("Julie", ((TextView) cards.getChildAt(0).findViewById(R.id.IPP_text_pseudo)).getText().toString());
        // The message button both sends the icebreaker and moves on, which shows as position 1
        // becoming the first completely visible card.
        cards.getChildAt(0).findViewById(R.id.IPP_button_msg).performClick();
        Phone.waitFor("Amina's card", () -> ((LinearLayoutManager) cards.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 1);
        // Checks from the other side: the recipient's phone fetches its messages, and the reply is
        // URL-decoded before the text is searched.
        Phone.waitFor("the icebreaker at Julie's", () -> decode(otherPhone("Julie", "julie123", "dialog/messages/get", "")).contains("I'm Thomas, "));
        // After the scroll, child 0 need not be adapter position 1, so the card is found by its
        // adapter position.
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.IPP_button_pass).performClick();
        assertEquals("Plus de profils", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileShowsTheMemberAndPicturesFromTheServerAndLoveCompatibility() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        // tapUser does not wait, so names is called first, only to block until the users list has
        // rows.
        names(hub);
        tapUser(hub, "Thomas");
        Phone.waitFor("Thomas's profile", () -> profileText(hub, R.id.profile_text_login_age).startsWith("Thomas"));
        assertEquals("At 392 km", profileText(hub, R.id.profile_text_location));
        assertEquals("Amateur de cinéma et de randonnée.", profileText(hub, R.id.profile_text_comment));
        // The member is taken from the pager so that the compatibility URL below can be computed
        // from the same User.
        User thomas = ((ChatPagerFrag) hub.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getVisibleUser();

        // His picture, then his public album picture, as the server serves them
        ViewPager2 pictures = profile(hub).getParentFragment().getView().findViewById(R.id.Chat_pager);
        Phone.waitFor("pictures", () -> pictures.getAdapter() != null && pictures.getAdapter().getItemCount() == 2);
        // A ViewPager2's first child is its inner RecyclerView, and that view's first child is the
        // first page's ImageView.
        ImageView picture = (ImageView) ((RecyclerView) pictures.getChildAt(0)).getChildAt(0);
        Phone.waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The centre pixel is compared with a known value of the served image, which proves that
        // the bitmap came from the server's bytes.
        assertEquals(0xFF1E88E5, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));

        profile(hub).getView().findViewById(R.id.profile_text_compatibility).performClick();
        WebViewFragment page = Phone.shown(hub, R.id.content_frame, WebViewFragment.class);
        // The expected URL is built by UserUtils from the member's birth date and compared with
        // the last URL the shadowed WebView loaded.
        assertEquals(UserUtils.getLoveCompatibilityUrlFromBirthDate(thomas),
                shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());
        hub.getOnBackPressedDispatcher().onBackPressed();
        // After going back, the profile has to be on screen again before its map field can be
        // clicked.
        Phone.waitFor("the profile again", () -> profile(hub) != null);
        profile(hub).getView().findViewById(R.id.profile_text_map).performClick();
        markers(Phone.shown(hub, R.id.content_frame, CustomMapFragment.class), "man");
    }

    @Test
    public void blockingAMemberFromTheProfileMenuTakesHimOffTheLists() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        assertEquals(List.of("Thomas", "Marc", "Lucas"), names(hub));
        tapUser(hub, "Thomas");
        Phone.waitFor("Thomas's profile", () -> profileText(hub, R.id.profile_text_login_age).startsWith("Thomas"));
        // The block item is picked from the profile's menu and confirmed; the toast is read
        // through toast(), which also covers the app's custom toast layout.
        menu(hub, R.id.action_block);
        Phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Phone.waitFor("blocked", () -> hub.getString(R.string.blockActionMan).equals(toast()));

        // Both the connected list and the last-registered men list are checked, to show that the
        // blocked member is gone from each.
        Phone.drawer(hub, R.string.usersFragmentTitleConnected);
        assertEquals(List.of("Marc", "Lucas"), names(hub));
        assertEquals(List.of("Marc", "Lucas"), list(hub, R.string.usersFragmentTitleLrm));
    }

    @Test
    public void reportingAMemberSendsTheReasonChosenAfterTheCaptcha() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        names(hub);
        tapUser(hub, "Marc");
        Phone.waitFor("Marc's profile", () -> profileText(hub, R.id.profile_text_login_age).startsWith("Marc"));
        // The persistent id is kept to build the expected server report line.
        String marc = ((ChatPagerFrag) hub.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getVisibleUser().getPersistentId();
        menu(hub, R.id.action_report);

        // The reasons dialog is found by its fragment tag, and the wait needs all five rows before
        // one is picked.
        Phone.waitFor("the reasons", () -> reasons(hub) != null && reasons(hub).getCount() == 5);
        assertEquals("Advertising or spam", reasons(hub).getItemAtPosition(1));
        // Position 1 is picked here, and the server records reason 2 for it, as the assert below
        // shows.
        reasons(hub).performItemClick(null, 1, 1);
        Phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Waits for both the confirmation toast and the server's record, since they arrive
        // separately.
        Phone.waitFor("reported", () -> hub.getString(R.string.RAAction).equals(toast()) && !Phone.server.state().reports.isEmpty());
        // The server stores each report as "<reporter id> reports <reported id> for reason <n>".
        assertEquals(List.of(me().getPersistentId() + " reports " + marc + " for reason 2"), Phone.server.state().reports);
    }

    @Test
    public void aVisitorGetsTheGuestDialogForTheMapAndNoOnlineOnlySearch() {
        MenuActivity hub = visitor();
        // names also waits for the visitor's list to load before its first nickname is tapped.
        tapUser(hub, names(hub).get(0));
        Phone.waitFor("the profile", () -> profile(hub) != null);
        profile(hub).getView().findViewById(R.id.profile_text_map).performClick();
        // For a visitor, the map field shows the free-access dialog instead of opening the map.
        assertEquals(hub.getString(R.string.freeAccessFeatureText), shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();

        search(hub);
        // An enabled validate button is taken as the sign that the form has finished loading
        // before its layout is checked.
        Phone.waitFor("the form", () -> Phone.view(hub, R.id.S_button_validate).isEnabled());
        assertEquals(View.INVISIBLE, Phone.view(hub, R.id.S_layout_only_online).getVisibility());
    }

    @Test
    public void searchFormComesBackAsSavedWhenNobodyMatchesAndResets() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        search(hub);
        ((RangeSlider) Phone.view(hub, R.id.S_rangeslider_age)).setValues(90f, 99f);
        validate(hub);
        // names cannot be used here, because it waits for at least one row, so the empty state is
        // read from its own view.
        Phone.waitFor("nobody found", () -> Phone.view(hub, R.id.Users_text_noUser).getVisibility() == View.VISIBLE);

        // The search button on the empty result leads back to the form, and search() then skips
        // the drawer.
        Phone.tap(hub, R.id.Users_button_search);
        search(hub);
        TextView age = Phone.view(hub, R.id.S_text_age_value);
        // The label reads "<min>-<max> " plus the suffix, so "90-99 ..." proves that the saved
        // range was restored.
        Phone.waitFor("the saved ages", () -> ("90-99 " + hub.getString(R.string.searchAgeSuffix)).contentEquals(age.getText()));
        assertTrue(Phone.view(hub, R.id.S_button_gender_men).isSelected());
        // Reset brings the range back to 18-99, unselects the preset gender, and shows the
        // resetForm toast.
        menu(hub, R.id.menu_reset_form);
        assertEquals("18-99 " + hub.getString(R.string.searchAgeSuffix), age.getText().toString());
        assertFalse(Phone.view(hub, R.id.S_button_gender_men).isSelected());
        assertEquals(hub.getString(R.string.resetForm), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchByDistanceAsksForTheLocationAndFollowsTheAnswer() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        search(hub);
        // The user took the location back in the phone's settings
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        RadioButton byDistance = Phone.view(hub, R.id.S_radio_by_distance);
        View distances = Phone.view(hub, R.id.S_layout_localization_by_distance);

        // The click makes the app request the location, and answerLocation then replies to that
        // request.
        byDistance.performClick();
        answerLocation(hub, false);
        // After a refusal, the distance choice is undone, its layout is GONE, and the
        // permission-required dialog is shown.
        assertFalse(byDistance.isChecked());
        assertEquals(View.GONE, distances.getVisibility());
        assertEquals(hub.getString(R.string.locationPermissionRequiredTitle),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // The same request asked a second time and granted leaves the choice checked and the
        // distances visible.
        byDistance.performClick();
        answerLocation(hub, true);
        assertTrue(byDistance.isChecked());
        assertEquals(View.VISIBLE, distances.getVisibility());
    }

    // ------------------------------------------------------------------------------- helpers

    private static MenuActivity visitor() {
        // Launches with no intent extras, moves on to MainActivity, and enters from there as a
        // visitor.
        return Phone.visitor(Phone.next(Phone.launch(null), MainActivity.class));
    }

    private static User me() {
        // The signed-in member as the application's manager holds it, used for ids in requests and
        // expected results.
        return ChatApplication.getInstance().getManager().getUser();
    }

    /** Opens a list from the drawer and gives the members it shows. */
    private static List<String> list(MenuActivity hub, int label) {
        Phone.drawer(hub, label);
        // Waits on the activity title, because the drawer switches fragments asynchronously.
        Phone.waitFor("title", () -> hub.getString(label).contentEquals(hub.getTitle()));
        return names(hub);
    }

    private static RecyclerView users(MenuActivity hub) {
        // Gives null unless the content frame holds a UsersFragment with a view, so the waits can
        // poll it without throwing.
        Fragment f = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return f instanceof UsersFragment && f.getView() != null ? f.getView().findViewById(R.id.recyclerViewUsers) : null;
    }

    /** The nicknames the users list shows, once loaded. */
    private static List<String> names(MenuActivity hub) {
        // Waits for at least one row; an empty result would time out here.
        Phone.waitFor("users", () -> users(hub) != null && users(hub).getAdapter() != null && users(hub).getChildCount() > 0);
        RecyclerView list = users(hub);
        List<String> names = new ArrayList<>();
        // Only children that are laid out are read, so the result covers the rows on screen, and
        // rows with no or an empty login are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView login = list.getChildAt(i).findViewById(R.id.User_text_login);
            if (login != null && login.getText().length() > 0) {
                names.add(login.getText().toString());
            }
        }
        return names;
    }

    private static void tapUser(MenuActivity hub, String nickname) {
        // There is no wait here, so callers load the list first, or the list may be null.
        RecyclerView list = users(hub);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView login = list.getChildAt(i).findViewById(R.id.User_text_login);
            if (login != null && nickname.contentEquals(login.getText())) {
                list.getChildAt(i).performClick();
                // Returns only once the member pager has replaced the list in the content frame.
                Phone.shown(hub, R.id.content_frame, ChatPagerFrag.class);
                return;
            }
        }
        // The failure names the missing nickname, so a wrong list is plain in the test output.
        throw new AssertionError("no " + nickname + " in the list");
    }

    /** The search form from the drawer (or already opened), once its countries are there. */
    private static Spinner search(MenuActivity hub) {
        // Opens the drawer only when the form is not already shown, so the helper also works after
        // coming back from results.
        if (!(hub.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchFragment)) {
            Phone.drawer(hub, R.string.searchFragmentTitle);
        }
        Phone.shown(hub, R.id.content_frame, SearchFragment.class);
        Spinner countries = Phone.view(hub, R.id.S_spinner_country);
        Phone.waitFor("countries", () -> countries.getAdapter() != null);
        return countries;
    }

    /** The system's answer to the location request the hub made, as the user gives it. */
    private static void answerLocation(MenuActivity hub, boolean grant) {
        // The last permission request the activity recorded; its first permission must be the
        // coarse location.
        ShadowActivity.PermissionsRequest request = shadowOf(hub).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        if (grant) {
            // The grant is applied to the shadow application before the callback, so any check
            // made in the callback sees it.
            shadowOf(Phone.app()).grantPermissions(request.requestedPermissions);
        }
        // The result is delivered by hand with the request's own code, so the activity handles it
        // as the system's answer.
        hub.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Lets the work queued by the callback run before the caller asserts on the views.
        Phone.idle(50);
    }

    private static void validate(MenuActivity hub) {
        View validate = Phone.view(hub, R.id.S_button_validate);
        // A disabled button would swallow the click, so the helper waits until it is enabled.
        Phone.waitFor("the form", validate::isEnabled);
        validate.performClick();
        // Returns once the results list has replaced the form.
        Phone.shown(hub, R.id.content_frame, UsersFragment.class);
    }

    /** The profile on the pager's visible page, once shown. */
    private static Fragment profile(MenuActivity hub) {
        Fragment pager = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The pager's child fragments are its chat pages, and each may hold a profile in its
        // detail frame.
        for (Fragment chat : pager instanceof ChatPagerFrag ? pager.getChildFragmentManager().getFragments() : List.<Fragment>of()) {
            Fragment profile = chat.getChildFragmentManager().findFragmentById(R.id.detail_frame);
            // Neighbouring pages can have profiles loaded too, so the page with a visible menu is
            // taken as the current one.
            if (profile != null && profile.getView() != null && chat.isMenuVisible()) {
                return profile;
            }
        }
        return null;
    }

    private static String profileText(MenuActivity hub, int id) {
        Fragment profile = profile(hub);
        // Gives an empty string while no profile is shown, so callers can poll it with startsWith.
        return profile == null ? "" : ((TextView) profile.getView().findViewById(id)).getText().toString();
    }

    /** Picks an item of the options menu, or of the sub-menu of a shown item, as the user does. */
    private static void menu(MenuActivity hub, int id) {
        // Idling first lets the options menu be rebuilt for the fragment now shown.
        Phone.idle(100);
        Menu menu = shadowOf(hub).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem top = menu.getItem(i);
            // An item is matched at the top level or in a shown item's sub-menu, and the top
            // item's visibility and enabled state decide whether it counts.
            MenuItem item = top.getItemId() == id ? top : top.hasSubMenu() ? top.getSubMenu().findItem(id) : null;
            if (item != null && top.isVisible() && top.isEnabled()) {
                // The item is dispatched through onMenuItemSelected, as a tap in the options panel
                // would do.
                hub.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        // The failure names the item's resource entry so that a hidden or missing item can be told
        // apart.
        throw new AssertionError("no menu item " + hub.getResources().getResourceEntryName(id));
    }

    /** The map's marker surface once its markers are these, told by their icons: man, woman or several. */
    private static ViewGroup markers(CustomMapFragment map, String... icons) {
        // The wait passes only on an exact, ordered match, such as "several", "man", and not on a
        // subset.
        Phone.waitFor(String.join(", ", icons), () -> List.of(icons).equals(icons(map)));
        return (ViewGroup) map.getChildFragmentManager().findFragmentById(R.id.map).getView();
    }

    private static List<String> icons(CustomMapFragment map) {
        Fragment surface = map.getChildFragmentManager().findFragmentById(R.id.map);
        // Each icon's top-left pixel is decoded once per call and used as its signature.
        int man = BitmapFactory.decodeResource(map.getResources(), R.drawable.btn_map_man).getPixel(0, 0);
        int woman = BitmapFactory.decodeResource(map.getResources(), R.drawable.btn_map_woman).getPixel(0, 0);
        List<String> icons = new ArrayList<>();
        // The surface and view null checks are kept in the loop condition, so an unready map
        // yields an empty list.
        for (int i = 0; surface != null && surface.getView() != null && i < ((ViewGroup) surface.getView()).getChildCount(); i++) {
            ImageView marker = (ImageView) ((ViewGroup) surface.getView()).getChildAt(i);
            int colour = ((BitmapDrawable) marker.getDrawable()).getBitmap().getPixel(0, 0);
            // A marker whose top-left pixel equals the man icon's gives "man"; one matching
            // neither icon counts as "several".
            icons.add(colour == man ? "man" : colour == woman ? "woman" : "several");
        }
        return icons;
    }

    private static PopupWindow popup() {
        // The shadow application's latest popup window, or null when none was shown yet.
        return shadowOf(Phone.app()).getLatestPopupWindow();
    }

    private static ListView reasons(MenuActivity hub) {
        Fragment dialog = hub.getSupportFragmentManager().findFragmentByTag("frag_reportabuse_reason");
        // Gives null until the tagged dialog exists and has a view, so the waits can poll it.
        return dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.RAR_list_reason);
    }

    /** The latest toast's text, plain or in the app's own toast layout. */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Toasts built with the app's layout carry their text in toastTextView; otherwise the
        // plain toast text is used.
        TextView custom = toast == null || toast.getView() == null ? null : toast.getView().findViewById(R.id.toastTextView);
        return custom != null ? custom.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Another member's phone: that member signs in on the server and makes one call. */
    private static String otherPhone(String nickname, String password, String function, String arguments) {
        // The regex keeps only the text between the session tags, and when it does not match,
        // replaceAll returns the reply unchanged.
        String session = get("login?login=" + nickname + "&password=" + password).replaceAll(".*<sessionIdentifier>([^<]*)<.*", "$1");
        // The arguments are added after "&", so an empty argument string leaves a trailing "&".
        return get(function + "?sessionIdentifier=" + session + "&" + arguments);
    }

    private static String get(String path) {
        // The whole reply is read as UTF-8, and an IOException becomes unchecked so that the
        // helper can run inside the wait lambdas.
        try (InputStream in = new URL(Phone.server.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String decode(String reply) {
        // Server replies come URL-encoded, so they are decoded as UTF-8 before any text is
        // searched.
        return URLDecoder.decode(reply, StandardCharsets.UTF_8);
    }
}
