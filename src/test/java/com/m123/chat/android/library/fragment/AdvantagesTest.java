/*
 * Exercises what the hub offers beyond chat: subscriptions and their effect on ads, the
 * full-screen ad's revenue line, push token and notification, the floating widget, the GPS
 * position and the ad-consent wall. Each test signs a member in through Phone, drives the hub's
 * screens, then checks either the UI or what the test server recorded for that member through
 * Phone.server.state(). A lifecycle callback registered at boot records every created activity in
 * opened, and close() destroys those still alive after each test. Purchases succeed only after
 * BillingClient.approveNextPurchaseForTest has been given a token, so a tap without one is
 * expected to store nothing on the server.
 */
package com.m123.chat.android.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.messaging.RemoteMessage;
import com.m123.chat.android.library.Phone;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.IntentForwardingActivity;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.VipEntranceActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.notification.fcm.FirebaseMessagingService;
import com.m123.chat.android.library.widget.FloatingWidgetService;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Subscriptions, ads, push notifications, the floating widget and the GPS position, from the hub.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvantagesTest {

    /**
     * Filled by the lifecycle callback as activities are created; read by close() after the test.
     */
    private final List<Activity> opened = new ArrayList<>();

    @Before
    public void boot() {
        // Runs before each test; the callback registered after boot records every activity the
        // test then creates.
        Phone.boot();
        Phone.app().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter());
    }

    /** The app is closed when the test ends: no approved purchase, screen or poller outlives it. */
    @After
    public void close() {
        // Resets the purchase approval with null after each test, so a token set by one test does
        // not reach the next.
        BillingClient.approveNextPurchaseForTest(null);
        for (Activity activity : opened) {
            // Only activities not yet destroyed get the destroy call, so none is destroyed twice.
            if (!activity.isDestroyed()) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
            }
        }
    }

    private final class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
        /**
         * Only creation matters here; every other lifecycle step is left empty.
         */
        @Override public void onActivityCreated(Activity activity, Bundle state) { opened.add(activity); }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    /** The advantages list from the drawer, its rows laid out; row 0 is the premium pack. */
    private static RecyclerView advantages(MenuActivity hub) {
        Phone.drawer(hub, R.string.menu_drawer_advantages);
        Phone.shown(hub, R.id.content_frame, AdvantagesFragment.class);
        RecyclerView list = Phone.view(hub, R.id.recyclerViewAdv);
        // The list is ready when it has exactly four rows and row 0 has a laid-out view holder.
        Phone.waitFor("advantages", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    private static String price(RecyclerView list, int row) {
        // Needs the row laid out; a row off screen has no view holder and this would fail.
        return list.findViewHolderForAdapterPosition(row).itemView.<TextView>findViewById(R.id.Adv_text_price).getText().toString();
    }

    private static void tapRow(RecyclerView list, int row) {
        // Scrolls first, since a row must be laid out before its view can be clicked.
        list.scrollToPosition(row);
        Phone.waitFor("row " + row, () -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.linearLayoutAdv).performClick();
        // Leaves 300 ms for what the tap started to settle before the test reads anything.
        Phone.idle(300);
    }

    private static String toast() {
        // The app's toasts use a custom view, so the text is read from its toastTextView.
        return ShadowToast.getLatestToast().getView().<TextView>findViewById(R.id.toastTextView).getText().toString();
    }

    private static String sku(int id) {
        return Phone.app().getString(id);
    }

    private static boolean adShown(MenuActivity hub) {
        FrameLayout banner = Phone.view(hub, R.id.Menu_frame_banner);
        // An ad is shown only when the banner frame is visible and holds at least one child.
        return banner.getVisibility() == View.VISIBLE && banner.getChildCount() > 0;
    }

    /** A tap on the first member of the hub's connected list opens the chat pager. */
    private static ChatPagerFrag openFirstUser(MenuActivity hub) {
        Phone.shown(hub, R.id.content_frame, UsersFragment.class);
        RecyclerView list = Phone.view(hub, R.id.recyclerViewUsers);
        // Waits until the list has rows and its first row is laid out.
        Phone.waitFor("connected members", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null);
        // performClick returns true only when a click listener ran, so the loop moves down until
        // it hits a member row, e.g. rows 0 and 1 being ads makes i end at 2.
        for (int i = 0; !list.findViewHolderForAdapterPosition(i).itemView.performClick(); i++) {
            // ads before the first member take no tap
        }
        return Phone.shown(hub, R.id.content_frame, ChatPagerFrag.class);
    }

    /** Log out from the settings, back on the home screen. */
    private static MainActivity logOut(MenuActivity hub) {
        Phone.drawer(hub, R.string.settingsFragmentTitle);
        Phone.shown(hub, R.id.content_frame, SettingsFragment.class);
        Phone.tap(hub, R.id.Settings_text_logout);
        // Confirms the log-out dialog the settings tap raised.
        Phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        return Phone.next(hub, MainActivity.class);
    }

    @Test
    public void memberBuysThePremiumPackAndTheAdsGo() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        RecyclerView list = advantages(hub);
        String subscribed = hub.getString(R.string.adv_subscribed);
        // Before the purchase, row 0 must not show the subscribed label.
        assertTrue(!subscribed.equals(price(list, 0)));
        Phone.waitFor("banner ad", () -> adShown(hub));

        tapRow(list, 0);
        // Without an approved purchase the tap must store no token on the server.
        assertNull(Phone.server.state().purchaseToken("Julie", hub.getString(R.string.PP_SUBSCRIPTION_ID)));

        // Approves the next purchase with this token; the second tap then completes.
        BillingClient.approveNextPurchaseForTest("token-premium-1");
        tapRow(list, 0);
        // The token reaches the server asynchronously after the purchase, so the test polls for
        // it.
        Phone.waitFor("token on the server", () -> "token-premium-1".equals(
                Phone.server.state().purchaseToken("Julie", hub.getString(R.string.PP_SUBSCRIPTION_ID))));
        assertEquals(subscribed, price(list, 0));
        // Right after the subscription, the banner must be gone.
        assertTrue(!adShown(hub));

        // Signed out and in again, the subscription comes back from the server (rtdn/user/get)
        MainActivity home = logOut(hub);
        Phone.tap(home, R.id.Main_button_connection);
        VipEntranceActivity entrance = Phone.next(home, VipEntranceActivity.class);
        // The sign-in screen is submitted as it comes, relying on the fields it fills from the
        // last login.
        Phone.tap(entrance, R.id.VE_button_connection);
        MenuActivity again = Phone.next(entrance, MenuActivity.class);
        // The advantages list of the new hub must show the subscription again, and the ads stay
        // gone.
        assertEquals(subscribed, price(advantages(again), 0));
        assertTrue(!adShown(again));
    }

    @Test
    public void interstitialInAChatSendsItsRevenueLineToTheServer() {
        // The operator's pacing: the first full-screen ad after one second (timer 0), no action needed
        Phone.server.state().configure("ITandRTimerInSec", "0");
        // No count of user actions is required before the first full-screen ad either.
        Phone.server.state().configure("ITandRTimerInNbActions", "0");
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        // Waits past the one-second pacing so a full-screen ad is due when the chat opens.
        Phone.idle(2500);
        openFirstUser(hub);

        // The revenue line is sent to the server after the ad; the test polls for the first one.
        Phone.waitFor("ad revenue line", () -> !Phone.server.state().adTracking.isEmpty());
        String line = Phone.server.state().adTracking.get(0);
        int me = ChatApplication.getInstance().getManager().getUser().getProfileId();
        // The line must name the signed-in member's profile id between semicolons, e.g.
        // ";u=1001;", and carry ";f=2;".
        assertTrue(line, line.contains(";u=" + me + ";") && line.contains(";f=2;"));
    }

    @Test
    public void pushRegistersItsTokenAndItsNotificationOpensTheConversation() throws Exception {
        // Notifications off: no token goes to the server, and the hub offers the settings
        NotificationManager notifications = Phone.app().getSystemService(NotificationManager.class);
        // With notifications disabled, the new token must not reach the server.
        shadowOf(notifications).setNotificationsEnabled(false);
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        FirebaseMessagingService fcm = Robolectric.setupService(FirebaseMessagingService.class);
        // The service gets a new token while notifications are off.
        fcm.onNewToken("fcm-token-0");
        // Accepts the hub's dialog that offers the notification settings.
        Phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // A one-element array lets the lambda store the started Intent for the checks after the
        // wait.
        Intent[] settings = new Intent[1];
        Phone.waitFor("notification settings", () -> (settings[0] = shadowOf(Phone.app()).getNextStartedActivity()) != null);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings[0].getAction());
        // No push token may be stored for Julie while notifications are off.
        assertNull(Phone.server.state().npds("Julie"));

        shadowOf(notifications).setNotificationsEnabled(true);
        fcm.onNewToken("fcm-token-1");
        // With notifications on again, the next token must be stored for Julie.
        Phone.waitFor("token on the server", () -> "fcm-token-1".equals(Phone.server.state().npds("Julie")));

        // A data message as FCM delivers it: Thomas (1002) wrote
        Bundle data = new Bundle();
        // The sender and message id mimic the fields FCM adds; Title, Body and Link are the
        // message's content.
        data.putString("from", "123456789");
        data.putString("google.message_id", "0:1");
        data.putString("Title", "Thomas");
        data.putString("Body", "New message");
        // The link names the profile screen and member 1002, Thomas, as the target.
        data.putString("Link", "https://webchat.example/?sc=pro&tg=1002&nn=newmsg");
        fcm.onMessageReceived(new RemoteMessage(data));
        // The test expects the notification under id 1, titled with the sender.
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Thomas", shown.extras.getString(Notification.EXTRA_TITLE));

        // Sending the notification's intent must go through the forwarding activity to a new hub.
        shown.contentIntent.send();
        IntentForwardingActivity forwarding = Phone.next(hub, IntentForwardingActivity.class);
        MenuActivity opened = Phone.next(forwarding, MenuActivity.class);
        ChatPagerFrag pager = Phone.shown(opened, R.id.content_frame, ChatPagerFrag.class);
        // The pager's arguments carry the opened dialogs; the first must be with Thomas.
        ArrayList<Dialog> dialogs = pager.requireArguments().getParcelableArrayList("DIALOGS");
        assertEquals("Thomas", dialogs.get(0).getOtherUser().getNickname());
    }

    @Test
    public void floatingWidgetShowsTheNewMessagesAndOpensTheHub() throws Exception {
        // Thomas writes before Julie signs in, so her hub finds one new message.
        thomasWritesToJulie();
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        // The message button's text ends with the count in brackets, e.g. "Messages (1)".
        Phone.waitFor("new message", () -> Phone.<TextView>view(hub, R.id.Menu_button_message).getText().toString().endsWith("(1)"));
        openFirstUser(hub);
        // Accepts the dialog that asks for the overlay permission; the app must then open the
        // overlay settings.
        Phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent[] settings = new Intent[1];
        Phone.waitFor("overlay settings", () -> (settings[0] = shadowOf(Phone.app()).getNextStartedActivity()) != null);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings[0].getAction());
        // Grants the overlay permission, which the widget needs before it can draw.
        ShadowSettings.setCanDrawOverlays(true);

        // The user leaves the app: the hub stops and starts the widget with the count
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(hub);
        // Pause then stop, in the order Android uses when the user leaves, so the hub starts the
        // widget service.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(hub);
        Intent start = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(FloatingWidgetService.class.getName(), start.getComponent().getClassName());
        // The service is built on the Intent the hub started it with, so it gets the same extras.
        FloatingWidgetService widget = Robolectric.buildService(FloatingWidgetService.class, start).create().startCommand(0, 1).get();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(widget.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The widget's bubble is the last window view added.
        View bubble = windows.get(windows.size() - 1);
        assertEquals("1", bubble.<TextView>findViewById(R.id.textViewViewWidgetBadge).getText().toString());

        View tap = bubble.findViewById(R.id.relativeLayoutWidgetFloating);
        // A down then an up at the same point 50 ms apart is a tap, not a drag, so the widget
        // opens the hub.
        tap.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 32, 48, 0));
        tap.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 32, 48, 0));
        Phone.next(hub, MenuActivity.class);
    }

    @Test
    public void myGpsPositionReachesTheServerFromTheSearchScreen() {
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        // No position is stored for Julie before the permission and a fix exist.
        assertNull(Phone.server.state().gpsPosition("Julie"));
        // Only coarse location is granted; the app is expected to send the position with it.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        // The fix is stamped now, so it is recent when the search screen reads it.
        fix.setTime(System.currentTimeMillis());
        shadowOf(Phone.app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Phone.drawer(hub, R.string.searchFragmentTitle);
        // The server stores latitude and longitude joined by a semicolon, with the fix's values
        // unchanged.
        Phone.waitFor("position on the server", () -> "48.8566;2.3522".equals(Phone.server.state().gpsPosition("Julie")));
    }

    @Test
    public void subscriptionOnHoldAsksToFixThePaymentAndGivesNoAdvantage() {
        // The server holds state 5 for Julie's premium pack, with which the test expects the
        // on-hold dialog at sign-in.
        Phone.server.state().rtdn("Julie", sku(R.string.PP_SUBSCRIPTION_ID), 5);
        VipEntranceActivity entrance = Phone.entrance(Phone.next(Phone.launch(null), MainActivity.class), "Julie", "julie123");
        Phone.waitFor("on-hold dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(entrance.getString(R.string.subscriptionOnHoldTitle),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        // Declining the dialog lets the member into the hub without the advantage.
        Phone.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        MenuActivity hub = Phone.next(entrance, MenuActivity.class);
        // The premium row must not show the subscribed label, and the banner must still appear.
        assertTrue(!price(advantages(hub), 0).equals(hub.getString(R.string.adv_subscribed)));
        Phone.waitFor("banner ad", () -> adShown(hub));
    }

    @Test
    public void aSingleAdvantageBarsThePremiumPackAndOnlyNoAdsHidesTheAds() {
        // With state 4 for the single top-message advantage, the banner must still appear.
        Phone.server.state().rtdn("Julie", sku(R.string.TM_SUBSCRIPTION_ID), 4);
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        RecyclerView list = advantages(hub);
        Phone.waitFor("banner ad despite top message", () -> adShown(hub));

        BillingClient.approveNextPurchaseForTest("token-na");
        // Row 0, the premium pack, is refused with a toast while another advantage is held, and no
        // token is stored.
        tapRow(list, 0);
        assertEquals(hub.getString(R.string.advInPP_alreadySubscribed), toast());
        assertNull(Phone.server.state().purchaseToken("Julie", sku(R.string.PP_SUBSCRIPTION_ID)));

        // Row 3 buys the no-ads advantage with the approved token; after that the banner goes.
        tapRow(list, 3);
        Phone.waitFor("no ads bought", () -> "token-na".equals(Phone.server.state().purchaseToken("Julie", sku(R.string.NA_SUBSCRIPTION_ID))));
        assertTrue(!adShown(hub));
    }

    @Test
    public void premiumStaysWithItsMemberBarsSinglesAndGuestsCannotBuy() {
        Phone.server.state().rtdn("Julie", sku(R.string.PP_SUBSCRIPTION_ID), 4);
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        BillingClient.approveNextPurchaseForTest("token-tm");
        // With the premium pack held, the single advantage in row 1 is refused with a toast and no
        // token stored.
        tapRow(advantages(hub), 1);
        assertEquals(hub.getString(R.string.adv_alreadyInPP), toast());
        assertNull(Phone.server.state().purchaseToken("Julie", sku(R.string.TM_SUBSCRIPTION_ID)));

        // A visitor on the same phone: nothing of Julie's, and no purchase
        MenuActivity guest = visitor(logOut(hub));
        RecyclerView list = advantages(guest);
        assertTrue(!price(list, 0).equals(hub.getString(R.string.adv_subscribed)));
        tapRow(list, 0);
        // Accepting the dialog the visitor's purchase tap raised sends them to the account
        // creation form.
        Phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Phone.next(guest, CreateAccountActivity.class);
        Phone.waitFor("banner ad", () -> adShown(guest));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void refusedAdConsentOffersNoAdsUnlessHeldOrGiven() {
        // Where the consent rules apply, the consent platform keeps the choices in TCF preferences
        SharedPreferences tcf = PreferenceManager.getDefaultSharedPreferences(Phone.app());
        // All purposes granted, and a vendor string of 755 ones, before the member signs in.
        tcf.edit().putString("IABTCF_PurposeConsents", "1111111111").putString("IABTCF_VendorConsents", "1".repeat(755)).commit();
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        // With that consent, leaving the advantages screen raises no alert.
        assertNull(consentWallAfterAdvantages(hub));

        // Every purpose refused, written to the same preferences; the next leave must raise the
        // refused-consent alert.
        tcf.edit().putString("IABTCF_PurposeConsents", "0000000000").commit();
        assertEquals(hub.getString(R.string.alertCMPRefusedTitle), consentWallAfterAdvantages(hub));
        // Accepting the alert opens the no-ads offer as a dialog fragment under a fixed tag.
        Phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Phone.waitFor("no-ads offer", () -> hub.getSupportFragmentManager().findFragmentByTag("advantages_dialog_from_CMP") != null);
        androidx.fragment.app.DialogFragment offer = (androidx.fragment.app.DialogFragment)
                hub.getSupportFragmentManager().findFragmentByTag("advantages_dialog_from_CMP");
        RecyclerView list = offer.requireDialog().findViewById(R.id.recyclerViewAdv);
        BillingClient.approveNextPurchaseForTest("token-wall");
        // In the offer, row 1 buys the no-ads advantage with the approved token.
        tapRow(list, 1);
        Phone.waitFor("no ads bought", () -> "token-wall".equals(Phone.server.state().purchaseToken("Julie", sku(R.string.NA_SUBSCRIPTION_ID))));
        assertTrue(!adShown(hub));
        // Once no-ads is held, the same refusal raises no alert any more.
        assertNull(consentWallAfterAdvantages(hub));
    }

    /** Leaves the advantages screen for the connected list: the title of the consent alert it raises, or null. */
    private static String consentWallAfterAdvantages(MenuActivity hub) {
        advantages(hub);
        Phone.drawer(hub, R.string.usersFragmentTitleConnected);
        Phone.shown(hub, R.id.content_frame, UsersFragment.class);
        // The latest dialog can be an old or closed one, so it counts only when it is showing and
        // has a textTitle view.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.textTitle) != null
                ? d.<TextView>findViewById(R.id.textTitle).getText().toString() : null;
    }

    private static MenuActivity visitor(MainActivity home) {
        return Phone.visitor(home);
    }

    /** Thomas, on his own phone, writes to Julie (member 1001). */
    private static void thomasWritesToJulie() throws Exception {
        // Signs Thomas in straight through the server, outside the app, to get a session.
        String login = read("login?login=Thomas&password=thomas123");
        // The regex pulls the sessionIdentifier element's word characters from the login reply;
        // the recipient is member 1001 with the VIP_PART prefix.
        read("dialog/messages/send?recipientPersistentId=" + com.m123.chat.android.library.Constants.VIP_PART + "1001&text=Hello&sessionIdentifier="
                + login.replaceAll("(?s).*<sessionIdentifier>(\\w+)<.*", "$1"));
    }

    private static String read(String function) throws Exception {
        // The function path is appended to the server's base address and the whole reply is read
        // as UTF-8 text.
        try (InputStream in = new URL(Phone.server.baseUrl() + function).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
