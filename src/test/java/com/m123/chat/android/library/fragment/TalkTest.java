/*
 * Robolectric tests of messaging, in which the other members act only through HTTP calls to
 * Phone.server and Julie's app is driven on this phone. call() builds a query from name/value
 * pairs and returns the raw XML reply, which the tests search with contains or with regular
 * expressions. On the app side, shows() walks the tree of shown views, while row() and page() find
 * a list row and the current chat page. openProfile() must come before openChat(), which taps the
 * chat button on the page that openProfile() found.
 */
package com.m123.chat.android.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.m123.chat.android.library.Phone;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.MainActivity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import phoneconsole.PhoneHardware;

/**
 * Talking to people from the hub: chat, pictures and voice messages, new messages and their
 * filters, conversations, contacts and followers. The other member's side is its own session with
 * the server stand-in, as on another phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = PhoneHardware.Microphone.class)
public class TalkTest {

    /**
     * Julie's recipient id, made of the VIP_PART prefix and 1001, the same id the tests pass as
     * her profileId.
     */
    private static final String JULIE = com.m123.chat.android.library.Constants.VIP_PART + "1001";

    @Before
    public void boot() {
        Phone.boot();
    }

    /**
     * Thomas's message raises the message button's counter to (1); opening the chat shows the
     * message, marks it read on the server and clears the counter.
     */
    @Test
    public void memberReadsAMessageAndRepliesInTheChat() {
        String thomas = session("Thomas", "thomas123");
        send(thomas, JULIE, "Bonjour Julie", null);
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        TextView button = Phone.view(hub, R.id.Menu_button_message);
        Phone.waitFor("counter", () -> button.getText().toString().endsWith("(1)"));

        View chat = openChat(hub, "Thomas");
        ListView list = chat.findViewById(R.id.Chat_list_chat);
        Phone.waitFor("message", () -> shows(list, "Bonjour Julie"));
        // Read state is checked from the sender's side: Thomas's own message list must report
        // isRead true.
        Phone.waitFor("read", () -> call("dialog/messages/get", "sessionIdentifier", thomas).contains("<isRead>true<"));
        Phone.waitFor("counter", () -> !button.getText().toString().contains("("));

        write(chat, "Salut Thomas");
        Phone.waitFor("reply", () -> shows(list, "Salut Thomas"));
        // The server's reply holds the text with '+' in place of the space, so the check matches
        // that form.
        assertTrue(call("dialog/messages/get", "sessionIdentifier", thomas).contains("Salut+Thomas"));
        // the first message sent is followed by an offer of read receipts; nothing is repeated
        Phone.waitFor("offer", () -> shows(list, v -> v.getId() == R.id.linearLayoutMessagePromo));
        // Once the offer shows, 1.5 s of idling leaves time for any duplicate to appear; the 3
        // rows are Thomas's message, the reply and the offer.
        Phone.idle(1500);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void memberSendsAPictureOfHerAlbum() {
        String thomas = session("Thomas", "thomas123");
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        View chat = openChat(hub, "Thomas");
        tap(chat, R.id.Chat_image_album);

        // The wait expects two pictures in Julie's album grid; tapping the first sends it, after
        // which Thomas's message list on the server holds contents.
        AbsListView grid = dialog(hub, "fragment_albumContentSelect").findViewById(R.id.albumContent_grid);
        Phone.waitFor("album", () -> grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Phone.waitFor("picture sent", () -> call("dialog/messages/get", "sessionIdentifier", thomas).contains("<contents>"));
        Phone.waitFor("picture shown", () -> shows(chat.findViewById(R.id.Chat_list_chat), v -> v.getId() == R.id.imageViewMessageRight));
    }

    @Test
    public void subscriberRecordsAVoiceMessageAndListensToIt() {
        String thomas = session("Thomas", "thomas123");
        // The voice subscription is stored on the server before Julie signs in, so her app can
        // pick it up once she does.
        subscribe("Julie", "julie123", 1001, R.string.VOICE_SUBSCRIPTION_ID);
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        View chat = openChat(hub, "Thomas");
        tap(chat, R.id.Chat_button_record);

        Phone.waitFor("recorder", () -> hub.getSupportFragmentManager().findFragmentByTag("frag_tag_record_message_dialog") != null);
        View panel = hub.getSupportFragmentManager().findFragmentByTag("frag_tag_record_message_dialog").getView();
        tap(panel, R.id.R_image_record);
        // The first record tap only requests RECORD_AUDIO. The test then grants the permission on
        // the shadow application and delivers the result by hand with grant value 0
        // (PERMISSION_GRANTED), so the second tap starts recording.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(hub).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        hub.onRequestPermissionsResult(3, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        tap(panel, R.id.R_image_record);
        tap(panel, R.id.R_image_stop);
        tap(panel, R.id.R_button_send);

        Phone.waitFor("voice message sent", () -> call("dialog/messages/get", "sessionIdentifier", thomas).contains("<type>2</type>"));
        ListView list = chat.findViewById(R.id.Chat_list_chat);
        Phone.waitFor("voice message shown", () -> shows(list, v -> v.getId() == R.id.imageViewPLayTableRowMessageRight));
        // MediaInfo(2000, 0) makes every source 2000 ms long with no preparation delay; idling the
        // main looper for 3 s runs past the end, and the player fragment must then be gone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        tap(list, v -> v.getId() == R.id.imageViewPLayTableRowMessageRight);
        Phone.waitFor("player", () -> hub.getSupportFragmentManager().findFragmentByTag("fragment_voicemessage") != null);
        // it plays to the end, then closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Phone.waitFor("end of the message", () -> hub.getSupportFragmentManager().findFragmentByTag("fragment_voicemessage") == null);
    }

    @Test
    public void memberViewsThePictureSentToHer() {
        String thomas = session("Thomas", "thomas123");
        // Reads Thomas's profile (1002) with its albums and takes the id of the first media
        // content, which is then sent to Julie as a message's contents.
        Matcher album = Pattern.compile("<contentsAlbums><contents><base>media</base><id>(\\d+)<")
                .matcher(call("profile/get", "sessionIdentifier", thomas, "profileId", "1002", "retrieveContentsAlbums", "true"));
        assertTrue(album.find());
        send(thomas, JULIE, "Regarde", "<base>media</base><id>" + album.group(1) + "</id><type>0</type>");
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        View chat = openChat(hub, "Thomas");
        tap(chat.findViewById(R.id.Chat_list_chat), v -> v.getId() == R.id.imageViewMessageLeft);

        // The viewer's pager holds only the one sent picture and must show an ImageView with its
        // drawable loaded.
        View viewer = dialog(hub, "fragment_album");
        ViewPager2 pages = viewer.findViewById(R.id.pager);
        assertEquals(1, pages.getAdapter().getItemCount());
        Phone.waitFor("the picture", () -> shows(pages, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
    }

    @Test
    public void newMessagesReachTheCountersAndTheInboxWhichFiltersThem() {
        send(session("Thomas", "thomas123"), JULIE, "Salut de Thomas", null);
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        // Drawer row 2's badge shows the single message from Thomas; a second sender while the
        // inbox is open raises it to 2.
        Phone.waitFor("badge", () -> "1".equals(badge(hub, 2)));
        Phone.tap(hub, R.id.Menu_button_message);
        MessageFragment inbox = Phone.shown(hub, R.id.content_frame, MessageFragment.class);
        Phone.waitFor("title", () -> "NEW MESSAGES".equals(hub.getTitle().toString()));
        ViewGroup rows = inbox.getView().findViewById(R.id.Message_recycler_message);
        Phone.waitFor("Thomas", () -> shows(rows, "Thomas"));

        // a message while the inbox is open
        send(session("Amina", "amina123"), JULIE, "Coucou Julie", null);
        Phone.waitFor("Amina", () -> shows(rows, "Amina") && "2".equals(badge(hub, 2)));

        // women only
        tap(inbox.getView(), R.id.Message_text_filteredMessageViewLink);
        // Validating the filter puts a new MessageFragment in content_frame. The identity check
        // against the old inbox makes the wait end only on the new instance.
        View filters = Phone.shown(hub, R.id.content_frame, MessageFilteringFragment.class).getView();
        tap(filters, R.id.FM_button_gender_men);
        tap(filters, R.id.FM_button_validate);
        Phone.waitFor("filtered inbox", () -> hub.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessageFragment
                && hub.getSupportFragmentManager().findFragmentById(R.id.content_frame) != inbox);
        View filtered = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        ViewGroup women = filtered.findViewById(R.id.Message_recycler_message);
        Phone.waitFor("Amina only", () -> shows(women, "Amina") && !shows(women, "Thomas"));

        tapRow(women, "Amina");
        // The chat pager keeps its neighbouring pages built, so page() picks the current page
        // before its list is searched.
        View chat = page(Phone.shown(hub, R.id.content_frame, ChatPagerFrag.class));
        Phone.waitFor("her message", () -> shows(chat.findViewById(R.id.Chat_list_chat), "Coucou Julie"));
    }

    @Test
    public void conversationInProgressIsListedThenDeleted() {
        String julie = session("Julie", "julie123");
        // Julie's own session writes to Thomas (VIP_PART + 1002) first. The conversations screen
        // still opens on its empty text and fills in once his reply arrives.
        send(julie, com.m123.chat.android.library.Constants.VIP_PART + "1002", "Bonjour Thomas", null);
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        Phone.drawer(hub, R.string.dialogsFragmentTitle);
        // DialogFragment here is the same-package conversations fragment, not androidx's, because
        // this file imports no other class of that name.
        DialogFragment conversations = Phone.shown(hub, R.id.content_frame, DialogFragment.class);
        Phone.waitFor("none yet", () -> conversations.getView().findViewById(R.id.Dialog_text_noMessage).isShown());

        // his reply comes while the empty list is shown
        send(session("Thomas", "thomas123"), JULIE, "Bonjour Julie", null);
        Phone.waitFor("badge", () -> "1".equals(badge(hub, 3)));
        ViewGroup rows = conversations.getView().findViewById(R.id.Dialog_recycler_message);
        Phone.waitFor("Thomas", () -> shows(rows, "Thomas"));

        // The long click selects the row and brings up the delete button. The conversation must
        // then leave the list, and Julie's message list on the server must hold no dialogs.
        row(rows, "Thomas").performLongClick();
        tap(conversations.getView(), R.id.Dialog_button_delete);
        Phone.waitFor("deleted", () -> !shows(rows, "Thomas"));
        Phone.waitFor("deleted on the server", () -> !call("dialog/messages/get", "sessionIdentifier", julie).contains("<dialogs>"));
    }

    @Test
    public void contactIsAddedFromTheProfileListedThenRemoved() {
        String julie = session("Julie", "julie123");
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        // Adds Thomas through his profile's options menu; the server's buddy list for Julie must
        // then name him, and a toast must confirm it.
        openProfile(hub, "Thomas");
        menu(hub, R.id.action_addBuddy);
        Phone.waitFor("added", () -> call("buddies/get", "sessionIdentifier", julie).contains("Thomas"));
        Phone.waitFor("notice", () -> hub.getString(R.string.profileBuddyAdd).equals(toast()));

        Phone.drawer(hub, R.string.contactFragementTitle);
        Phone.shown(hub, R.id.content_frame, ContactTabBarFragment.class);
        ListView contacts = Phone.view(hub, R.id.listViewContact);
        Phone.waitFor("Thomas", () -> shows(contacts, "Thomas"));
        View row = row(contacts, "Thomas");
        // Calls the list's item-long-click listener with the row and its adapter position, which
        // brings up the hub's delete button.
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, row, contacts.getPositionForView(row), 0);
        Phone.tap(hub, R.id.buttonDelete);
        Phone.waitFor("removed", () -> !call("buddies/get", "sessionIdentifier", julie).contains("Thomas") && !shows(contacts, "Thomas"));
    }

    @Test
    public void followerShowsOnTheBadgeAndInTheFollowersTab() {
        // Thomas adds Julie (1001) as a buddy before she signs in, which shows on drawer row 5's
        // badge; opening the followers tab clears that badge.
        call("buddy/add", "sessionIdentifier", session("Thomas", "thomas123"), "profileId", "1001");
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        Phone.waitFor("badge", () -> "1".equals(badge(hub, 5)));
        Phone.drawer(hub, R.string.contactFragementTitle);
        Phone.shown(hub, R.id.content_frame, ContactTabBarFragment.class);
        Phone.waitFor("followers tab", () -> hub.findViewById(R.id.listViewNewFollowers) != null);
        ListView followers = Phone.view(hub, R.id.listViewNewFollowers);
        Phone.waitFor("Thomas", () -> shows(followers, "Thomas"));
        Phone.waitFor("badge seen", () -> badge(hub, 5) == null);

        tapRow(followers, "Thomas");
        // Tapping his row opens his profile, recognised by the hub title THOMAS.
        Phone.waitFor("his profile", () -> hub.getTitle().toString().equals("THOMAS"));
    }

    @Test
    public void blankMessageInhibitedSenderAndInactiveAccountSendNothing() {
        String thomas = session("Thomas", "thomas123");
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        View chat = openChat(hub, "Thomas");

        // The blank text goes first; the count at the end allows only one message, so the blank
        // one never went out.
        write(chat, "   ");
        write(chat, "Bonjour");
        Phone.waitFor("sent", () -> call("dialog/messages/get", "sessionIdentifier", thomas).contains("Bonjour"));

        // Once Thomas blacklists Julie, her next message is refused with the senderInhibed toast,
        // with {pseudo} replaced by his nickname.
        call("blacklist/add", "sessionIdentifier", thomas, "profileId", "1001");
        write(chat, "Tu es là ?");
        Phone.waitFor("inhibited", () -> hub.getString(R.string.senderInhibed).replace("{pseudo}", "Thomas").equals(toast()));

        call("blacklist/remove", "sessionIdentifier", thomas, "profileId", "1001");
        Phone.server.state().profileState("Julie", 264);
        write(chat, "Encore moi");
        // With the blacklist removed and Julie's profile state set to 264 on the server, this send
        // is refused through the senderInactivated dialog. Splitting on <messages> gives one more
        // part than there are occurrences when text follows the last one, so "a<messages>b" splits
        // into 2 parts and the count is 1.
        Phone.waitFor("inactive", () -> hub.getString(R.string.senderInactivated).equals(dialogText()));
        // the blank message and the refused ones never reached him
        assertEquals(1, call("dialog/messages/get", "sessionIdentifier", thomas).split("<messages>").length - 1);
    }

    @Test
    public void subscriberSendsPriorityMessagesWithNoOffer() {
        String thomas = session("Thomas", "thomas123");
        // With the TM subscription the message reaches the server with priority 1 and a
        // priorityMsgSent toast appears. The chat list then holds 1 row with no read-receipt offer
        // after it, where the first test ends with 3.
        subscribe("Julie", "julie123", 1001, R.string.TM_SUBSCRIPTION_ID);
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        View chat = openChat(hub, "Thomas");
        write(chat, "Message prioritaire");
        Phone.waitFor("priority", () -> call("dialog/messages/get", "sessionIdentifier", thomas).contains("<priority>1<"));
        Phone.waitFor("notice", () -> hub.getString(R.string.priorityMsgSent).equals(toast()));
        assertEquals(1, ((ListView) chat.findViewById(R.id.Chat_list_chat)).getAdapter().getCount());
    }

    @Test
    public void visitorsNonActivatedAndUnsubscribedMembersAreStoppedAtTheGates() {
        // a member without the voice subscription is offered it
        MenuActivity hub = Phone.signIn("Julie", "julie123");
        // Without the voice subscription the record button leads to AdvantagesFragment instead of
        // the recorder.
        tap(openChat(hub, "Thomas"), R.id.Chat_button_record);
        Phone.shown(hub, R.id.content_frame, AdvantagesFragment.class);

        // a member whose account is not activated yet is told so, whatever she tries
        Phone.server.state().profileState("Julie", 264);
        hub = Phone.next(Phone.launch(null), MenuActivity.class);
        View chat = openChat(hub, "Thomas");
        for (int id : new int[] {R.id.Chat_button_send, R.id.Chat_image_album, R.id.Chat_button_record}) {
            // The reset makes the latest AlertDialog the one this button opened rather than one
            // left from the previous tap.
            ShadowAlertDialog.reset();
            tap(chat, id);
            assertEquals(hub.getString(R.string.activationAccountNotActivated), dialogText());
        }

        // a visitor is offered an account for the album and the message filters
        hub = visitor(hub);
        // As a visitor, both the album button and the message filter link must show the guest
        // dialog with freeAccessFeatureText.
        tap(openChat(hub, "Thomas"), R.id.Chat_image_album);
        assertEquals(hub.getString(R.string.freeAccessFeatureText), dialogText());
        Phone.drawer(hub, R.string.newMessagesFragmentTitle);
        ShadowAlertDialog.reset();
        tap(Phone.shown(hub, R.id.content_frame, MessageFragment.class).getView(), R.id.Message_text_filteredMessageViewLink);
        assertEquals(hub.getString(R.string.freeAccessFeatureText), dialogText());
    }

    /*--------------------------------------------------*/
    /* The other phone: a member's own session with the server */
    /*--------------------------------------------------*/

    private static String call(String fn, String... args) {
        // Appends each name/value pair, the first after '?' and the rest after '&', URL-encoding
        // the values but not the names, so args must hold an even count. call("login", "login",
        // "Julie", "password", "julie123") requests baseUrl +
        // "login?login=Julie&password=julie123".
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < args.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(args[i]).append('=').append(URLEncoder.encode(args[i + 1], StandardCharsets.UTF_8));
        }
        // Reads the whole reply as UTF-8 text; any failure, a refused connection included, is
        // rethrown unchecked, so the tests need no throws clause.
        try (InputStream in = new URL(Phone.server.baseUrl() + fn + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String session(String nickname, String password) {
        // Signs in over HTTP, takes the session id from the reply's sessionIdentifier element
        // (word characters only), and calls live/connect with it before returning it.
        Matcher m = Pattern.compile("<sessionIdentifier>(\\w+)<").matcher(call("login", "login", nickname, "password", password));
        assertTrue(m.find());
        call("live/connect", "sessionIdentifier", m.group(1));
        return m.group(1);
    }

    private static void send(String session, String to, String text, String contents) {
        // The text goes inside a CDATA section. With no contents, Arrays.copyOf keeps the first 6
        // entries, the three pairs before contents, so no contents parameter is sent. The reply
        // must hold errorCode 0 and serves as the failure message otherwise.
        String[] args = {"sessionIdentifier", session, "recipientPersistentId", to, "text", "<![CDATA[" + text + "]]>", "contents", contents};
        String reply = call("dialog/messages/send", contents == null ? Arrays.copyOf(args, 6) : args);
        assertTrue(reply, reply.contains("<errorCode>0<"));
    }

    /** The member bought the subscription on another phone: the server holds its purchase. */
    private static void subscribe(String nickname, String password, int profileId, int skuId) {
        // Records the purchase through rtdn/user/set, with a token built from the nickname and the
        // product id read from the string resource skuId.
        call("rtdn/user/set", "sessionIdentifier", session(nickname, password), "userId", String.valueOf(profileId),
                "purchaseToken", "token-" + nickname, "subscriptionProductId", Phone.app().getString(skuId));
    }

    /*--------------------------------------------------*/
    /* This phone */
    /*--------------------------------------------------*/

    private static boolean shows(View view, Predicate<View> what) {
        // Walks depth-first and stops at the first match. A view matches only while isShown(), so
        // nothing in a hidden subtree ever matches, although the walk still descends into it.
        if (view.isShown() && what.test(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), what)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        // Matches a substring of the text of any shown TextView, including buttons and edit
        // fields, which are TextView subclasses.
        return shows(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Taps the first view shown under root that matches. */
    private static void tap(View root, Predicate<View> what) {
        // The predicate stores each view it accepts in found. Since shows() tests a view only when
        // it is shown and stops at the first match, found holds the first shown match in
        // depth-first order.
        View[] found = new View[1];
        Phone.waitFor("a view to tap", () -> shows(root, v -> what.test(v) && (found[0] = v) != null));
        found[0].performClick();
    }

    /** The row of a list that shows the text. */
    private static View row(ViewGroup list, String text) {
        View[] row = new View[1];
        // Only direct children of the list count as rows; each is searched for the text, and the
        // loop stops at the first one that shows it.
        Phone.waitFor("a row with " + text, () -> {
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                row[0] = shows(list.getChildAt(i), text) ? list.getChildAt(i) : null;
            }
            return row[0] != null;
        });
        return row[0];
    }

    private static void tapRow(ViewGroup list, String text) {
        View row = row(list, text);
        // AbsListView rows go through performItemClick with their adapter position, so the list's
        // item click listener runs; any other group, such as a RecyclerView, gets a click on the
        // row view itself.
        if (list instanceof AbsListView) {
            ((AbsListView) list).performItemClick(row, ((AbsListView) list).getPositionForView(row), 0);
        } else {
            row.performClick();
        }
    }

    /** The page the pager shows (it keeps its neighbours built too). */
    private static View page(ChatPagerFrag pager) {
        Fragment[] shown = new Fragment[1];
        Phone.waitFor("a page", () -> {
            // If several built ChatFrag pages report a visible menu, the last one in the fragment
            // list wins; the wait holds until a page with a view exists.
            for (Fragment f : pager.getChildFragmentManager().getFragments()) {
                shown[0] = f instanceof ChatFrag && f.isMenuVisible() && f.getView() != null ? f : shown[0];
            }
            return shown[0] != null;
        });
        return shown[0].getView();
    }

    /** A tap on the member in the hub's connected list: his profile. */
    private static View openProfile(MenuActivity hub, String nickname) {
        // Tapping the member in UsersFragment's list opens a ChatPagerFrag; his profile page is
        // recognised by its chat button being shown.
        Phone.shown(hub, R.id.content_frame, UsersFragment.class);
        tapRow(Phone.view(hub, R.id.recyclerViewUsers), nickname);
        View page = page(Phone.shown(hub, R.id.content_frame, ChatPagerFrag.class));
        Phone.waitFor("profile", () -> page.findViewById(R.id.Chat_imagebutton_chat).isShown());
        return page;
    }

    /** His profile, then its chat button. */
    private static View openChat(MenuActivity hub, String nickname) {
        View chat = openProfile(hub, nickname);
        // Later steps find Chat_list_chat and Chat_edit_message under this same page view.
        tap(chat, R.id.Chat_imagebutton_chat);
        return chat;
    }

    private static void write(View chat, String text) {
        ((TextView) chat.findViewById(R.id.Chat_edit_message)).setText(text);
        // The text is set on the field rather than typed, so the app sees it only when the send
        // button reads the field.
        tap(chat, R.id.Chat_button_send);
    }

    /** The view of a dialog fragment once it is on screen. */
    private static View dialog(MenuActivity hub, String tag) {
        // Accepts a fragment of any type under the tag and returns its view once built.
        Phone.waitFor(tag, () -> hub.getSupportFragmentManager().findFragmentByTag(tag) != null
                && hub.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return hub.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Picks an item of the options menu, or of the sub-menu of a shown item. */
    private static void menu(MenuActivity hub, int id) {
        // Idles 100 ms so that pending menu work runs first. A match counts only when its
        // top-level item is visible, and it is dispatched as a selection in the options panel.
        Phone.idle(100);
        Menu menu = shadowOf(hub).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem top = menu.getItem(i);
            MenuItem item = top.getItemId() == id ? top : top.hasSubMenu() ? top.getSubMenu().findItem(id) : null;
            if (item != null && top.isVisible()) {
                hub.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        // A failed lookup names the id by its resource entry name.
        throw new AssertionError("no menu item " + hub.getResources().getResourceEntryName(id));
    }

    /** The badge of the drawer row, or null when it shows none. */
    private static String badge(MenuActivity hub, int position) {
        ListView drawer = Phone.view(hub, R.id.Menu_list_drawer);
        // Builds a fresh row from the adapter without a recycled view, so the badge reflects the
        // adapter's current data even for a row off screen; INVISIBLE and GONE both give null.
        View row = drawer.getAdapter().getView(position, null, drawer);
        TextView badge = row.findViewById(R.id.textViewBadge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Prefers the custom layout's toastTextView; a plain toast, or no toast at all, falls back
        // to ShadowToast's text of the latest toast.
        TextView custom = toast == null || toast.getView() == null ? null : toast.getView().findViewById(R.id.toastTextView);
        return custom != null ? custom.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            return null;
        }
        TextView text = dialog.findViewById(R.id.textText);
        // Custom dialogs put their text in textText; otherwise the AlertDialog message is used,
        // and String.valueOf turns a missing message into "null".
        return text != null ? text.getText().toString() : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Logs out, then enters as a visitor through the home screen's free access. */
    private static MenuActivity visitor(MenuActivity hub) {
        // Ends the chat connection so the hub returns to MainActivity, where Phone.visitor enters
        // without an account.
        hub.disconnectToChat();
        return Phone.visitor(Phone.next(hub, MainActivity.class));
    }
}
