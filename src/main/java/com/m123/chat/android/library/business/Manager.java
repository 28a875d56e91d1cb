/*
 * Acts as the client-side session hub for the chat service. It holds the signed-in user, session
 * identifier, device location, the in-memory dialog table, the buddy and blocked id lists, cached
 * countries, departments and search results, and the configuration and billing SKU state. Most
 * public methods build a request object from configurationId and sessionIdentifier, send it, fold
 * the answer into these shared fields, and return an error code; callers treat 0 as success. login
 * or visitorConnectToLive must run first, because they set user and sessionIdentifier, which
 * nearly every later call reads. Message polling feeds updateDialogs, whose merged table and
 * unread counts back the ordered and filtered dialog views. RxJava Singles chain configuration
 * loading and sign-in so that sign-in runs after the configuration attempt.
 */
package com.m123.chat.android.library.business;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.reflect.TypeToken;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CallResult;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.PartnerUser;
import com.m123.chat.android.library.bean.ReasonReportAbuse;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.UserIdentifiers;
import com.m123.chat.android.library.bean.UserLocation;
import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.billing.BillingUtils;
import com.m123.chat.android.library.business.selector.SelectorDialog;
import com.m123.chat.android.library.http.CaptchaValidation;
import com.m123.chat.android.library.http.GetConfiguration;
import com.m123.chat.android.library.http.GetCountries;
import com.m123.chat.android.library.http.GetDepartments;
import com.m123.chat.android.library.http.GetReasonsReportAbuse;
import com.m123.chat.android.library.http.IsAllowedToConnect;
import com.m123.chat.android.library.http.IsIPAddressOrMobileIdBlocked;
import com.m123.chat.android.library.http.Localization;
import com.m123.chat.android.library.http.SendMailHotline;
import com.m123.chat.android.library.http.SetAdsTracking;
import com.m123.chat.android.library.http.contact.AddContact;
import com.m123.chat.android.library.http.contact.DeleteContact;
import com.m123.chat.android.library.http.contact.GetContacts;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.live.ConnectToLive;
import com.m123.chat.android.library.http.live.DeleteDescriptionProfile;
import com.m123.chat.android.library.http.live.GetUserToLive;
import com.m123.chat.android.library.http.live.UpdateGPSCoordinatesToLive;
import com.m123.chat.android.library.http.live.VisitorConnectToLive;
import com.m123.chat.android.library.http.live.message.DeleteDialog;
import com.m123.chat.android.library.http.live.message.GetMessages;
import com.m123.chat.android.library.http.live.message.GetNewMessagesCounter;
import com.m123.chat.android.library.http.live.message.MarkMessageAsRead;
import com.m123.chat.android.library.http.live.message.SendMessage;
import com.m123.chat.android.library.http.npds.NpdsDeleteOrRegisterUser;
import com.m123.chat.android.library.http.npds.UserGuidMatchPseudo;
import com.m123.chat.android.library.http.profile.ActivationProfileReminderCount;
import com.m123.chat.android.library.http.profile.CheckDnsForEmail;
import com.m123.chat.android.library.http.profile.CreateProfile;
import com.m123.chat.android.library.http.profile.DeletePictureProfile;
import com.m123.chat.android.library.http.profile.DeleteProfile;
import com.m123.chat.android.library.http.profile.GetLastRegisteredProfiles;
import com.m123.chat.android.library.http.profile.GetPicureProfileCensored;
import com.m123.chat.android.library.http.profile.GetProfile;
import com.m123.chat.android.library.http.profile.GetProfileId;
import com.m123.chat.android.library.http.profile.GetProfileIdentifiers;
import com.m123.chat.android.library.http.profile.GetProfileState;
import com.m123.chat.android.library.http.profile.GetProfiles;
import com.m123.chat.android.library.http.profile.GetProfilesCount;
import com.m123.chat.android.library.http.profile.GetWomanFollowers;
import com.m123.chat.android.library.http.profile.IsEmailDomainValid;
import com.m123.chat.android.library.http.profile.IsUploadAuthorized;
import com.m123.chat.android.library.http.profile.LoginProfile;
import com.m123.chat.android.library.http.profile.LogoutProfile;
import com.m123.chat.android.library.http.profile.ReportAbuse;
import com.m123.chat.android.library.http.profile.SendIdentifiantByMail;
import com.m123.chat.android.library.http.profile.UpdatePersonalInformations;
import com.m123.chat.android.library.http.profile.UpdateProfile;
import com.m123.chat.android.library.http.profile.UploadContent;
import com.m123.chat.android.library.http.profile.album.DeclareContentToPictureProfile;
import com.m123.chat.android.library.http.profile.album.DeleteContentAlbum;
import com.m123.chat.android.library.http.profile.album.MoveContentAlbum;
import com.m123.chat.android.library.http.rtdn.GetLastRTDNProductsState;
import com.m123.chat.android.library.http.rtdn.SetRTDNPurchaseToken;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.GPSUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.utils.result.Ignored;
import com.m123.chat.android.library.view.PictureLoader;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Holds mutable per-session state with no class-wide lock. The Hashtable synchronizes each call on
 * its own monitor, and a few list removals lock on the list itself. Most requests are sent with
 * synchronousSend on the calling thread, so callers must stay off the UI thread; asynchronousSend
 * is used where the result is not awaited.
 */
public class Manager {

    /**
     * Signed-in or visitor user. It is replaced on every login and every visitor connect, and
     * stays null until then; many methods dereference it without a check, so they require a prior
     * sign-in.
     */
    private User user;
    /**
     * Dialogs keyed by the partner's persistent id. updateDialogs merges into this table, and
     * deleteDialog and sendReportAbuse remove from it.
     */
    private final Hashtable<String, Dialog> dialogs;
    /**
     * Dialog the user currently has open. updateDialogs leaves it out of the unread total, and the
     * Content overload of sendMessage sends to its partner.
     */
    private Dialog currentDialog;
    /**
     * Persistent ids of buddies. login and getContacts rebuild it from server lists; addContact,
     * removeContact and sendReportAbuse edit it locally.
     */
    private final ArrayList<String> buddies;
    /**
     * Persistent ids of blocked users, maintained the same way as buddies. isBlocked answers from
     * this list only, without asking the server.
     */
    private final ArrayList<String> blockedUsers;

    /**
     * Null until a login or visitor connect stores the server's session id, which is also
     * persisted under PREFERENCES_SESSION_ID. Nearly every request carries it, and logout only
     * calls the server when it is non-empty.
     */
    private String sessionIdentifier;
    /**
     * Set only by refreshLocation. When it is null, getLatitude and getLongitude return null and
     * requests go out without coordinates.
     */
    private UserLocation userLocation;

    /**
     * Total unread count over the dialogs kept by the last getDialogsFilteredWithNewMessages call,
     * which resets it to 0 before summing.
     */
    private int nbNewMessagesFiltered;
    private ArrayList<Country> countries;
    private ArrayList<Department> departments;
    /**
     * Current page of profile search results. getProfiles replaces it per page and reads its last
     * entry's connection date as the cursor for the next page.
     */
    private ArrayList<User> profilesByCriteria;
    /**
     * Set by updateDialogs to whether the open dialog's partner currently has unread messages.
     */
    private boolean newMsgInCurrentDialog;
    private int nbNewFollowers;

    /**
     * Filled from a background download started by the constructor, and only for one configuration
     * id; it stays null until that download finishes or if it fails.
     */
    private List<PartnerUser> partnerUsers;
    /**
     * Contents returned by the last upload or picture declaration; the upload methods reset it to
     * null before each attempt.
     */
    private List<Content> contentsUploaded;

    /**
     * Sent with every request. It also selects configuration-specific behaviour, as in
     * isAppOnlyForMan and loadPartnerUsers.
     */
    private final String configurationId;
    /**
     * Server configuration, fetched once on demand by getConfigurationApplication. Its
     * offline-allowed flag decides throughout whether disconnected partners' dialogs count.
     */
    private Configuration configuration;
    /**
     * Billing details keyed by SKU; the LinkedHashMap keeps insertion order. isSubscribed and
     * updateSubscribed read and flip the subscribed flag per SKU.
     */
    private LinkedHashMap<String, BillingSkuDetails> billingSkusDetails;

    private boolean userFromSns;

    /**
     * Starts with no session and empty contact and dialog tables. Because loadPartnerUsers may
     * start a thread, partnerUsers can still be written after the constructor returns.
     */
    public Manager(String configurationId) {
        this.sessionIdentifier = null;
        this.newMsgInCurrentDialog = false;
        this.nbNewFollowers = 0;
        this.buddies = new ArrayList<>();
        this.blockedUsers = new ArrayList<>();
        this.currentDialog = null;

        this.nbNewMessagesFiltered = 0;
        this.contentsUploaded = null;
        this.userFromSns = false;

        this.dialogs = new Hashtable<>();
        this.configurationId = configurationId;
        // The field is still null at this point, so this always loads the subscription SKU details
        // from BillingUtils.
        this.setBillingSkusDetails();
        this.loadPartnerUsers();
    }

    /**
     * Enriches the given user in place with its distance from the signed-in user and its country
     * label, and returns the same object. When no user is signed in yet (for example during a
     * first login) or u is null, u comes back untouched. The country step may trigger a blocking
     * countries request.
     */
    private User buildUser(final User u) {

        if (user == null || u == null) {
            return u;
        }
        // A distance is set only when both users carry GPS coordinates; otherwise any earlier
        // distance value on u is left as it was.
        if (user.isGpsCoordinate() && u.isGpsCoordinate()) {
            // Calcul des distances:
            final float distanceInMeters = GPSUtils.getDistanceInMeters(
                    user.getLatitude(), user.getLongitude(),
                    u.getLatitude(), u.getLongitude()
            );
            // Under one kilometre shows "0"; otherwise it is one plus the whole kilometres. For
            // example, 999 m gives "0", 1000 m gives 1 + 1 = "2", and 2500 m gives 1 + 2 = "3".
            if (distanceInMeters < 1000f) {
                u.setDistanceFromCurrentUser(Integer.toString(0));
            } else {
                u.setDistanceFromCurrentUser(Integer.toString(1 + (int) (distanceInMeters / 1000f)));
            }
        }
        // The label is looked up only when missing. The list is fetched on first need, matched on
        // ISO alpha-3 code ignoring case, and the first matching country wins; an unknown code
        // leaves the label empty.
        if (u.getCountryLabel() == null || u.getCountryLabel().isEmpty()) {
            if (this.countries == null || this.countries.isEmpty()) {
                this.getCountries();
            }
            if (this.countries != null && !this.countries.isEmpty() && u.getCountry() != null && !u.getCountry().isEmpty()) {
                for (final Country c : this.countries) {
                    if (c.getIsoApha3Code().equalsIgnoreCase(u.getCountry())) {
                        u.setCountryLabel(c.getLabel());
                        break;
                    }
                }
            }
        }
        return u;
    }

    /**
     * Reconnects with the coordinates already stored on the user rather than userLocation, or with
     * none when no user exists; connectToLive(String, String) then dereferences user either way.
     */
    private int connectToLive() {
        if (this.user != null) {
            return this.connectToLive(this.user.getLatitude(), this.user.getLongitude());
        }
        return this.connectToLive(null, null);
    }

    /**
     * Connects with the current device location and collapses every non-zero connect code into
     * result 1, so callers lose the specific server code.
     */
    private CallResult connectUser() {
        final int connectToLiveResult = this.connectToLive(this.getLatitude(), this.getLongitude());
        if (connectToLiveResult == 0) {
            return CallResult.success();
        }
        return CallResult.withResult(1);
    }

    /**
     * Orders dialogs by recency bucket. Priority ones come first regardless of date, then now,
     * several minutes, two hours, today, yesterday, before yesterday, this week, this month, and
     * finally any other resource id. Every bucket is built by inserting at index 0, which reverses
     * the input order inside it. For example, input [A(now), B(today), C(now)] gives the now
     * bucket [C, A] and the today bucket [B], so the result is [C, A, B].
     */
    private ArrayList<Dialog> getDialogsOrderedByDateResIdOfLastMessageReceived(final ArrayList<Dialog> dialogsFiltered) {
        // A list of zero or one dialog is returned as the same instance, not as a copy.
        if (dialogsFiltered.size() <= 1) {
            return dialogsFiltered;
        }
        ArrayList<Dialog> dialogsFilteredNow = null;
        ArrayList<Dialog> dialogsFilteredSeveralMinutesAgo = null;
        ArrayList<Dialog> dialogsFilteredTwoHoursAgo = null;
        ArrayList<Dialog> dialogsFilteredToday = null;
        ArrayList<Dialog> dialogsFilteredYesterday = null;
        ArrayList<Dialog> dialogsFilteredBeforeYesterday = null;
        ArrayList<Dialog> dialogsFilteredThisWeek = null;
        ArrayList<Dialog> dialogsFilteredThisMonth = null;
        ArrayList<Dialog> dialogsFilteredOthers = null;
        ArrayList<Dialog> dialogsFilteredPriority = null;

        final ArrayList<Dialog> ret = new ArrayList<>();
        for (final Dialog d : dialogsFiltered) {
            // The priority flag is tested before the date, so a priority dialog never lands in a
            // date bucket.
            if (d.isLastMessageIsPriority()) {
                if (dialogsFilteredPriority == null) {
                    dialogsFilteredPriority = new ArrayList<>();
                }
                dialogsFilteredPriority.add(0, d);
            } else if (d.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessageNow) {
                if (dialogsFilteredNow == null) {
                    dialogsFilteredNow = new ArrayList<>();
                }
                dialogsFilteredNow.add(0, d);
            } else if (d.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessageSeveralMinutesAgo) {
                if (dialogsFilteredSeveralMinutesAgo == null) {
                    dialogsFilteredSeveralMinutesAgo = new ArrayList<>();
                }
                dialogsFilteredSeveralMinutesAgo.add(0, d);
            } else if (d.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessage2HoursAgo) {
                if (dialogsFilteredTwoHoursAgo == null) {
                    dialogsFilteredTwoHoursAgo = new ArrayList<>();
                }
                dialogsFilteredTwoHoursAgo.add(0, d);
            } else if (d.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessageToday) {
                if (dialogsFilteredToday == null) {
                    dialogsFilteredToday = new ArrayList<>();
                }
                dialogsFilteredToday.add(0, d);
            } else if (d.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessageYesterday) {
                if (dialogsFilteredYesterday == null) {
                    dialogsFilteredYesterday = new ArrayList<>();
                }
                dialogsFilteredYesterday.add(0, d);
            } else if (d.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessageBeforeYesterday) {
                if (dialogsFilteredBeforeYesterday == null) {
                    dialogsFilteredBeforeYesterday = new ArrayList<>();
                }
                dialogsFilteredBeforeYesterday.add(0, d);
            } else if (d.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessageThisWeek) {
                if (dialogsFilteredThisWeek == null) {
                    dialogsFilteredThisWeek = new ArrayList<>();
                }
                dialogsFilteredThisWeek.add(0, d);
            } else if (d.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessageThisMonth) {
                if (dialogsFilteredThisMonth == null) {
                    dialogsFilteredThisMonth = new ArrayList<>();
                }
                dialogsFilteredThisMonth.add(0, d);
            } else {
                if (dialogsFilteredOthers == null) {
                    dialogsFilteredOthers = new ArrayList<>();
                }
                dialogsFilteredOthers.add(0, d);
            }
        }

        // Buckets are prepended from the oldest to the newest, so the last one added (priority)
        // ends up at the head of the result.
        if (dialogsFilteredOthers != null) {
            ret.addAll(0, dialogsFilteredOthers);
        }
        if (dialogsFilteredThisMonth != null) {
            ret.addAll(0, dialogsFilteredThisMonth);
        }
        if (dialogsFilteredThisWeek != null) {
            ret.addAll(0, dialogsFilteredThisWeek);
        }
        if (dialogsFilteredBeforeYesterday != null) {
            ret.addAll(0, dialogsFilteredBeforeYesterday);
        }
        if (dialogsFilteredYesterday != null) {
            ret.addAll(0, dialogsFilteredYesterday);
        }
        if (dialogsFilteredToday != null) {
            ret.addAll(0, dialogsFilteredToday);
        }
        if (dialogsFilteredTwoHoursAgo != null) {
            ret.addAll(0, dialogsFilteredTwoHoursAgo);
        }
        if (dialogsFilteredSeveralMinutesAgo != null) {
            ret.addAll(0, dialogsFilteredSeveralMinutesAgo);
        }
        if (dialogsFilteredNow != null) {
            ret.addAll(0, dialogsFilteredNow);
        }
        if (dialogsFilteredPriority != null) {
            ret.addAll(0, dialogsFilteredPriority);
        }

        return ret;
    }

    /**
     * Collects dialogs that have unread messages and whose partner is reachable, meaning connected
     * or offline allowed by the configuration. It returns null both for an empty table and when
     * nothing qualifies, never an empty list. Priority dialogs are inserted at the front and the
     * others appended in the table's key order.
     */
    private ArrayList<Dialog> getDialogsWithNewMessages() {
        if (this.dialogs.isEmpty()) {
            return null;
        }

        ArrayList<Dialog> dialogsWithNewMessages = null;

        for (final String id : this.dialogs.keySet()) {
            final Dialog dialog =
                    this.getDialog(id);

            if (dialog.getNumberOfUnreadMessage(this.user) > 0) {
                if (
                        (this.configuration != null && this.configuration.isOfflineAllowed()) ||
                                (dialog.getOtherUser().getConnected())) {
                    if (dialogsWithNewMessages == null) {
                        dialogsWithNewMessages = new ArrayList<>();
                    }
                    if (dialog.isLastMessageIsPriority()) {
                        dialogsWithNewMessages.add(0, dialog);
                    } else {
                        dialogsWithNewMessages.add(dialog);
                    }
                }
            }
        }
        return dialogsWithNewMessages;
    }

    /**
     * Runs only for one configuration id. It downloads a JSON list of partner users on a new
     * thread through the Firebase performance-instrumented openStream and parses it with Gson. Any
     * exception is only logged, so partnerUsers then stays null.
     */
    private void loadPartnerUsers() {
        if (this.configurationId.equalsIgnoreCase("tchatche-123MM-android")) {
            final Thread thread = new Thread(() -> {
                try {
                    final URL url = new URL("https://partners.example/prelprofiles.json");
                    final InputStreamReader reader = new InputStreamReader(FirebasePerfUrlConnection.openStream(url), StandardCharsets.UTF_8);
                    final Gson gson = new Gson();
                    // The anonymous subclass captures the generic List<PartnerUser> type at
                    // runtime, so Gson can build typed elements rather than maps.
                    final Type listType = new TypeToken<List<PartnerUser>>() {
                    }.getType();
                    // Assigned from the background thread; readers such as getRandomPartnerUser
                    // see null until this line runs.
                    partnerUsers = gson.fromJson(reader, listType);
                } catch (Exception e) {
                    Log.e("Partners", "Error while loading partner users" + e);
                }
            });
            thread.start();
        }
    }

    /**
     * Lazy initialisation: an existing map is kept, for example one installed through the public
     * setter.
     */
    private void setBillingSkusDetails() {
        if (this.billingSkusDetails == null) {
            this.billingSkusDetails = BillingUtils.getSubscriptionBillingSkusDetails();
        }
    }

    /**
     * Same country-label lookup as buildUser but without the distance step, and it needs no
     * signed-in user. The user is mutated and returned. TextUtils.isEmpty treats a null label or
     * country like an empty one.
     */
    private User updateCountryLabelUser(final User user) {
        if (TextUtils.isEmpty(user.getCountryLabel())) {
            if (this.countries == null || this.countries.size() <= 0) {
                this.getCountries();
            }
            if (this.countries != null && !this.countries.isEmpty() && !TextUtils.isEmpty(user.getCountry()) ) {
                for (Country c : this.countries) {
                    if (c.getIsoApha3Code().equalsIgnoreCase(user.getCountry())) {
                        user.setCountryLabel(c.getLabel());
                        break;
                    }
                }
            }
        }
        return user;
    }

    /**
     * Keeps buddy and blocked mutually exclusive on the client before calling the server. Adding a
     * buddy first unblocks the partner, which for a partner flagged vip also sends a
     * delete-contact request. Blocking drops the partner from buddies locally. The request carries
     * the profile id only for VIP partners (0 otherwise) and the volatile id or 0L.
     */
    public void addContact(final int type, final User partnerUser) {
        if (type == Constants.TYPE_CONTACT_BUDDY) {
            if (this.isBlocked(partnerUser.getPersistentId())) {
                this.removeContact(Constants.TYPE_CONTACT_BLOCKED, partnerUser);
            }
        } else if (type == Constants.TYPE_CONTACT_BLOCKED) {
            if (this.isBuddy(partnerUser)) {
                synchronized (this.buddies) {
                    this.buddies.remove(partnerUser.getPersistentId());
                }
            }
        }
        // This is sent synchronously, so the lists below change only after the server answers.
        final ChatRequest request = new AddContact(
                this.configurationId, this.sessionIdentifier, type,
                this.isVIPUser(partnerUser) ? partnerUser.getProfileId() : 0,
                partnerUser.getVolatileId() != null ? partnerUser.getVolatileId() : 0L
        );
        request.synchronousSend();
        // Lists change only on success and without a duplicate check, so an id added twice appears
        // twice.
        if (request.isCodeOk()) {
            if (type == Constants.TYPE_CONTACT_BUDDY) {
                this.buddies.add(partnerUser.getPersistentId());
            } else if (type == Constants.TYPE_CONTACT_BLOCKED) {
                this.blockedUsers.add(partnerUser.getPersistentId());
                // Blocking also removes the dialog locally and on the server; passing a null
                // handler means no UI notification is posted.
                this.deleteDialog(partnerUser, null);
            }
        }
    }

    /**
     * Put replaces any dialog already stored under the same id.
     */
    public void addDialog(final String id, final Dialog dialog) {
        this.dialogs.put(id, dialog);
    }

    /**
     * An empty code returns false without a request, and a failed request also yields false.
     * Otherwise the result is the server's success flag.
     */
    public boolean captchaValidation(final String code) {
        if (!TextUtils.isEmpty(code)) {
            final CaptchaValidation captchaValidation = new CaptchaValidation(this.configurationId, code);
            captchaValidation.postSynchronousSend();

            if (captchaValidation.isCodeOk()) {
                return captchaValidation.isSuccess();
            }
        }
        return false;
    }

    /**
     * Two sequential requests are made: the domain check runs only when the DNS check passes, and
     * either failure returns false.
     */
    public boolean checkDnsAndDomainEmailValid(final String email) {
        final CheckDnsForEmail checkDnsForEmail = new CheckDnsForEmail(this.configurationId, email);
        checkDnsForEmail.synchronousSend();

        if (checkDnsForEmail.isDnsValid()) {
            final IsEmailDomainValid isEmailDomainValid = new IsEmailDomainValid(this.configurationId, email);
            isEmailDomainValid.synchronousSend();
            if (isEmailDomainValid.isDomainValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the request object itself, so the caller reads the error code and any
     * created-profile data from it.
     */
    public CreateProfile createProfile(final String pseudo,
                                       final String password,
                                       final String email,
                                       final int sex,
                                       final Date date,
                                       final String country,
                                       final String department,
                                       final boolean existingUser,
                                       final int size,
                                       final int weight,
                                       final int datingTypeId,
                                       final boolean addImages) {
        final CreateProfile createProfile = new CreateProfile(
                this.configurationId, pseudo, password, email, sex, date, country, department, existingUser, size, weight, datingTypeId, addImages
        );
        createProfile.synchronousSend();
        return createProfile;
    }

    /**
     * Declares an uploaded content item as the profile picture. The content the request returns is
     * prepended to contentsUploaded whatever the error code, so callers should check the returned
     * code before trusting the list head.
     */
    public int declareContentToPictureProfile(final Content item) {
        final DeclareContentToPictureProfile request = new DeclareContentToPictureProfile(
                this.configurationId, this.sessionIdentifier, item
        );
        request.synchronousSend();

        if (this.contentsUploaded == null) {
            this.contentsUploaded = new ArrayList<>();
        }
        this.contentsUploaded.add(0, request.getContent() );

        return request.getErrorCode();
    }

    /**
     * The local comment is cleared only when the server reports 0; any other code leaves the user
     * unchanged and is returned.
     */
    public int deleteDescription() {
        final ChatRequest request = new DeleteDescriptionProfile(
                this.configurationId, this.sessionIdentifier
        );
        request.synchronousSend();
        final int errorCode = request.getErrorCode();
        if (errorCode == 0) {
            this.user.setComment("");
        }
        return errorCode;
    }

    /**
     * Removes the partner's dialog locally and deletes it on the server without waiting. It
     * returns silently when the partner has no persistent id or no stored dialog. A non-null
     * handler receives NOTIFICATION_DIALOG_DELETED with the removed dialog as obj.
     */
    public void deleteDialog(final User partnerUser, final Handler handler) {
        final String persistentId = partnerUser.getPersistentId();
        if (persistentId == null || persistentId.isEmpty()) {
            return;
        }
        final Dialog dialog = this.dialogs.get(persistentId);
        if (dialog == null) {
            return;
        }
        // Hashtable methods already synchronize on the table itself, so this block takes the same
        // monitor as the get above and the puts elsewhere.
        synchronized (this.dialogs) {
            this.dialogs.remove(persistentId);
        }

        // The delete request takes a list of ids; here it holds just this partner's id.
        final ArrayList<String> idsMessages = new ArrayList<>();
        idsMessages.add(persistentId);

        final ChatRequest request = new DeleteDialog(
                this.configurationId, this.sessionIdentifier, idsMessages
        );
        request.asynchronousSend();

        if (handler != null) {
            final Message msg = new Message();
            msg.what = Constants.NOTIFICATION_DIALOG_DELETED;
            msg.obj = dialog;
            handler.sendMessage(msg);
        }
    }

    public int deleteProfile() {
        final ChatRequest request = new DeleteProfile(this.configurationId, this.sessionIdentifier);
        request.synchronousSend();
        return request.getErrorCode();
    }

    public int deleteProfilePicture() {
        final ChatRequest request = new DeletePictureProfile(this.configurationId, this.sessionIdentifier);
        request.synchronousSend();
        return request.getErrorCode();
    }

    /**
     * Logs the session out on the server, then empties the dialog and contact tables. user,
     * sessionIdentifier and the cached lists are left as they are.
     */
    public void destroy() {
        this.logout();
        this.dialogs.clear();
        this.buddies.clear();
        this.blockedUsers.clear();
    }

    /**
     * A null count from the server is reported as 0.
     */
    public int getActivationProfileReminderCount() {
        final ActivationProfileReminderCount activationProfileReminderCount = new ActivationProfileReminderCount(this.configurationId, this.sessionIdentifier);
        activationProfileReminderCount.synchronousSend();
        if (activationProfileReminderCount.getCount() != null) {
            return activationProfileReminderCount.getCount();
        }
        return 0;
    }

    public LinkedHashMap<String, BillingSkuDetails> getBillingSkusDetails() {
        return billingSkusDetails;
    }

    public Configuration getConfiguration() {
        return this.configuration;
    }

    /**
     * Fetches the configuration only while none is cached; later calls return 0 without a request.
     * When the fetch leaves configuration null, the next call tries again.
     */
    public int getConfigurationApplication() {
        if (this.getConfiguration() == null) {
            final GetConfiguration getConfiguration = new GetConfiguration(this.configurationId);
            getConfiguration.synchronousSend();
            this.configuration = getConfiguration.getConfiguration();
            return getConfiguration.getErrorCode();
        }
        return 0;
    }

    /**
     * Wraps the blocking fetch in a Single, so it runs only on subscription and on the
     * subscriber's scheduler. A still-missing configuration becomes HTTP_RESPONSE_NO_CONFIGURATION
     * even when the request code was 0.
     */
    public Single<CallResult> getConfigurationApplicationSingle() {
        return Single.fromCallable(new Callable<CallResult>() {
            @Override
            public CallResult call() throws Exception {
                final int code = Manager.this.getConfigurationApplication();
                final Configuration configuration = Manager.this.getConfiguration();
                if (configuration == null) {
                    return CallResult.withResult(Constants.HTTP_RESPONSE_NO_CONFIGURATION);
                }
                return CallResult.withResult(code);
            }
        });
    }

    public String getConfigurationId() {
        return this.configurationId;
    }

    /**
     * Fetches contacts of one type and fills in their country labels. It returns null on failure
     * or an empty list. The local buddy or blocked list is rebuilt only when users came back, so
     * an empty server answer leaves the old ids in place; other types touch no list.
     */
    public ArrayList<User> getContacts(final int type) {
        ArrayList<User> users = null;
        final GetContacts getContacts = new GetContacts(this.configurationId, this.sessionIdentifier, type);
        getContacts.synchronousSend();

        if (getContacts.isCodeOk()) {
            users = getContacts.getUsers();
            if (users != null && !users.isEmpty()) {
                for (int i = 0; i < users.size(); i++) {
                    users.set( i, this.updateCountryLabelUser(users.get(i)) );
                }
            } else {
                users = null;
            }
        }
        if (users != null) {
            if (type == Constants.TYPE_CONTACT_BLOCKED) {
                if (!this.blockedUsers.isEmpty()) {
                    this.blockedUsers.clear();
                }
                for (final User user : users) {
                    this.blockedUsers.add(user.getPersistentId());
                }
            } else if (type == Constants.TYPE_CONTACT_BUDDY) {
                if (!this.buddies.isEmpty()) {
                    this.buddies.clear();
                }
                for (final User user : users) {
                    this.buddies.add(user.getPersistentId());
                }
            }
        }
        return users;
    }

    public List<Content> getContentsUploaded() {
        return contentsUploaded;
    }

    /**
     * Cached after the first non-empty answer and fetched in the device language; an empty or null
     * answer leaves the next call free to try again.
     */
    public void getCountries() {
        if (this.countries != null && !this.countries.isEmpty()) {
            return;
        }
        final GetCountries getCountries = new GetCountries(this.configurationId, MobileUtils.getLanguage());
        getCountries.synchronousSend();
        this.countries = getCountries.getCountries();
    }

    /**
     * Returns the country code and subdivision id for the current location in that order, or null
     * on any error; it sends userLocation even when that is null.
     */
    public String[] getCountryAndSubdivision() {
        final Localization localization = new Localization(this.configurationId, this.userLocation);
        localization.synchronousSend();
        if (localization.getErrorCode() == 0) {
            return new String[]{localization.getCountryCode(), localization.getSubdivisionId()};
        }
        return null;
    }

    public ArrayList<Country> getCountryList() {
        return this.countries;
    }

    public Dialog getCurrentDialog() {
        return this.currentDialog;
    }

    public ArrayList<Department> getDepartmentList() {
        return this.departments;
    }

    /**
     * Not cached: every call overwrites departments with the list for the given country, which may
     * be null on failure.
     */
    public void getDepartments(final String countryCode) {
        final GetDepartments getDepartments = new GetDepartments(this.configurationId, countryCode);
        getDepartments.synchronousSend();
        this.departments = getDepartments.getDepartments();
    }

    /**
     * Never returns null. When no dialog is stored for the partner, a fresh Dialog is built around
     * it, but that dialog is not added to the table; addDialog or updateDialogs must store it.
     */
    public Dialog getDialog(final User partnerUser) {
        Dialog dialog = null;
        if (partnerUser != null) {
            dialog = this.getDialog(partnerUser.getPersistentId());
        }
        if (dialog == null) {
            dialog = new Dialog();
            dialog.setOtherUser(partnerUser);
        }
        return dialog;
    }

    public Hashtable<String, Dialog> getDialogs() {
        return this.dialogs;
    }

    /**
     * Counts dialogs where the signed-in user has sent at least one message and the partner is
     * reachable, meaning connected or offline allowed by the configuration.
     */
    public int getDialogsCounter() {
        if (this.dialogs.isEmpty()) {
            return 0;
        }
        int nbDialogs = 0;
        for (final String id : this.dialogs.keySet()) {
            final Dialog dialog =
                    this.getDialog(id);
            if (dialog != null) {
                if (
                        dialog.getOtherUser() != null &&
                                dialog.isAtLeastOneMessageSent(this.user) &&
                                (
                                        (this.configuration != null && this.configuration.isOfflineAllowed()) ||
                                                (dialog.getOtherUser().getConnected())
                                )
                ) {
                    nbDialogs++;
                }
            }
        }
        return nbDialogs;
    }

    /**
     * Resets the filtered counter, keeps the unread dialogs that SelectorDialog accepts, sums
     * their unread messages into nbNewMessagesFiltered, and returns them in recency order. It
     * returns null when nothing passes, in which case the counter stays 0.
     */
    public ArrayList<Dialog> getDialogsFilteredWithNewMessages() {
        final ArrayList<Dialog> dialogsWithNewMessages = this.getDialogsWithNewMessages();

        this.nbNewMessagesFiltered = 0;

        ArrayList<Dialog> dialogsFiltered = null;
        if (dialogsWithNewMessages != null && !dialogsWithNewMessages.isEmpty()) {
            final SelectorDialog selectorDialog = new SelectorDialog();
            for (final Dialog dialog : dialogsWithNewMessages) {
                if (selectorDialog.accept(dialog)) {
                    if (dialogsFiltered == null) {
                        dialogsFiltered = new ArrayList<>();
                    }
                    dialogsFiltered.add(dialog);
                }
            }
        }
        if (dialogsFiltered != null && !dialogsFiltered.isEmpty()) {
            for (final Dialog dialog : dialogsFiltered) {
                this.nbNewMessagesFiltered += dialog.getNumberOfUnreadMessage(this.user);
            }
            return this.getDialogsOrderedByDateResIdOfLastMessageReceived(dialogsFiltered);
        }
        return null;
    }

    /**
     * Lists only dialogs where the user has sent a message, in three groups: unread with a
     * connected partner, unread with an offline partner (only when offline is allowed), then read
     * ones. Dialogs with connected partners are prepended within their group and offline ones
     * appended. It returns null only for an empty table; when nothing qualifies the list is empty.
     */
    public ArrayList<Dialog> getDialogsInProgressOrderedByNewMessages() {
        if (this.dialogs.isEmpty()) {
            return null;
        }

        ArrayList<Dialog> dialogsReadAndConnected = null;
        ArrayList<Dialog> dialogsUnreadAndNotConnected = null;
        ArrayList<Dialog> dialogsUnreadAndConnected = null;
        final ArrayList<Dialog> dialogs = new ArrayList<>();

        for (final String id : this.dialogs.keySet()) {
            final Dialog dialog =
                    this.getDialog(id);
            if (dialog.isAtLeastOneMessageSent(this.user)) {
                if (dialog.getNumberOfUnreadMessage(this.user) > 0) {
                    if (dialog.getOtherUser().getConnected()) {
                        if (dialogsUnreadAndConnected == null) {
                            dialogsUnreadAndConnected = new ArrayList<>();
                        }
                        dialogsUnreadAndConnected.add(0, dialog);
                    } else {
                        if (this.configuration != null && this.configuration.isOfflineAllowed()) {
                            if (dialogsUnreadAndNotConnected == null) {
                                dialogsUnreadAndNotConnected = new ArrayList<>();
                            }
                            dialogsUnreadAndNotConnected.add(dialog);
                        }
                    }
                } else {
                    if (dialog.getOtherUser().getConnected()) {
                        if (dialogsReadAndConnected == null) {
                            dialogsReadAndConnected = new ArrayList<>();
                        }
                        dialogsReadAndConnected.add(0, dialog);
                    } else {
                        if (this.configuration != null && this.configuration.isOfflineAllowed()) {
                            if (dialogsReadAndConnected == null) {
                                dialogsReadAndConnected = new ArrayList<>();
                            }
                            dialogsReadAndConnected.add(dialog);
                        }
                    }
                }
            }
        }
        if (dialogsUnreadAndConnected != null) {
            dialogs.addAll(dialogsUnreadAndConnected);
        }
        if (dialogsUnreadAndNotConnected != null) {
            dialogs.addAll(dialogsUnreadAndNotConnected);
        }
        if (dialogsReadAndConnected != null) {
            dialogs.addAll(dialogsReadAndConnected);
        }
        return dialogs;
    }

    /**
     * Asks only for VIP users with at least one known subscription SKU; otherwise, or on a failed
     * request, it returns null.
     */
    public ArrayList<LastRTDNProductState> getLastRTDNProductsState() {

        final List<String> productIds = BillingUtils.getSubscriptionSkus();

        if (productIds != null && !productIds.isEmpty() && this.isVIPUser()) {
            // The SKU list is turned into an array because the request takes String[].
            final String[] productIdsFinal = productIds.toArray( new String[productIds.size()] );

            final GetLastRTDNProductsState request = new GetLastRTDNProductsState(this.configurationId, this.user.getProfileId(), productIdsFinal);
            request.synchronousSend();
            if (request.isCodeOk()) {
                return request.getLastRTDNProductsState();
            }
        }
        return null;
    }

    /**
     * Moves connected profiles to the front, each prepended so they come out in reverse server
     * order, and appends the rest in server order; country labels are filled. For example, [A
     * offline, B online, C online] becomes [C, B, A]. It returns null on failure or an empty list.
     */
    public ArrayList<User> getLastRegisteredProfiles(final int gender) {
        final GetLastRegisteredProfiles getLastRegisteredProfiles = new GetLastRegisteredProfiles(this.configurationId, this.sessionIdentifier, gender);
        getLastRegisteredProfiles.synchronousSend();
        if (getLastRegisteredProfiles.isCodeOk()) {
            final ArrayList<User> users = getLastRegisteredProfiles.getUsers();
            if (users != null && !users.isEmpty()) {
                final ArrayList<User> lastRegisteredProfiles = new ArrayList<>();
                for (final User user : users) {
                    if (user.getConnected() != null && user.getConnected()) {
                        lastRegisteredProfiles.add(0, this.updateCountryLabelUser(user));
                    } else {
                        lastRegisteredProfiles.add(this.updateCountryLabelUser(user));
                    }
                }
                return lastRegisteredProfiles;
            }
        }
        return null;
    }

    /**
     * String form of the stored latitude via Double.toString, or null when no location has been
     * read.
     */
    public String getLatitude() {
        return this.userLocation != null ? Double.toString(this.userLocation.getLatitude()) : null;
    }

    public String getLongitude() {
        return this.userLocation != null ? Double.toString(this.userLocation.getLongitude()) : null;
    }

    /**
     * Non-VIP users get 0 without any request.
     */
    public int getMyProfileState() {
        int myProfileState = 0;
        if (this.isVIPUser()) {
            final GetProfileState getProfileState = new GetProfileState(this.configurationId, this.sessionIdentifier, this.user.getProfileId());
            getProfileState.synchronousSend();
            myProfileState = getProfileState.getState();
        }
        return myProfileState;
    }

    public int getNbNewFollowers() {
        return nbNewFollowers;
    }

    public int getNbNewMessagesFiltered() {
        return nbNewMessagesFiltered;
    }

    /**
     * Returns Ignored.instance without a request when the device is offline. The third argument is
     * true when the configuration does not allow offline messaging, and configuration must already
     * be loaded.
     */
    public ChatResult<ArrayList<Dialog>> getNewMessages() {
        if (ConnectivityUtils.isConnectedAndAvailable()) {
            final GetMessages getmessages = new GetMessages(this.configurationId, this.sessionIdentifier, !this.configuration.isOfflineAllowed());
            getmessages.synchronousSend();
            return getmessages.getResult();
        }

        return Ignored.instance;
    }

    /**
     * Without a session the call is skipped and Ignored.instance is returned, so callers can tell
     * it apart from a real count.
     */
    public ChatResult<Integer> getNewMessagesCounter() {
        if (!TextUtils.isEmpty(sessionIdentifier)) {
            final GetNewMessagesCounter getNewMessagesCounter = new GetNewMessagesCounter(this.configurationId, sessionIdentifier);
            getNewMessagesCounter.synchronousSend();
            return getNewMessagesCounter.getResult();
        }
        else {
            return Ignored.instance;
        }
    }

    /**
     * Looks up the pseudo and password registered for an email; the result is null when the server
     * reports an error.
     */
    public UserIdentifiers getProfileIdentifiers(final String email) {
        final GetProfileIdentifiers getProfileIdentifiers = new GetProfileIdentifiers(this.configurationId, email);
        getProfileIdentifiers.synchronousSend();
        UserIdentifiers userIdentifiers = null;
        if (getProfileIdentifiers.isCodeOk()) {
            userIdentifiers =  new UserIdentifiers(getProfileIdentifiers.getPseudo(), getProfileIdentifiers.getPassword());
        }
        return userIdentifiers;
    }

    /**
     * For VIP partners, fetches the full profile and copies connection state, interests, album
     * flags, content and albums onto the passed object, which is returned. The comment is copied
     * only when the partner is offline. Non-VIP partners and an empty answer return the argument
     * unchanged.
     */
    public User getProfileVIPUser(final User partnerUser) {
        User vipUser =  partnerUser;
        if (this.isVIPUser(partnerUser)) {
            final GetProfile getProfile = new GetProfile(this.configurationId, this.sessionIdentifier, partnerUser.getProfileId(), true, true, false);
            getProfile.synchronousSend();
            final User partnerVipUser = getProfile.getUser();

            if (partnerVipUser != null) {
                vipUser.setConnected(partnerVipUser.getConnected());
                if (!vipUser.getConnected()) {
                    vipUser.setComment(partnerVipUser.getComment());
                }
                vipUser.setInterests(partnerVipUser.getInterests());
                vipUser.setWithImagesInAlbums(partnerVipUser.getWithImagesInAlbums());
                vipUser.setContent(partnerVipUser.getContent());
                vipUser.setAlbums(partnerVipUser.getAlbums());

                // When the fetched profile equals the signed-in user, the same fields are copied
                // onto this.user so the local copy stays current.
                if (user.equals(partnerVipUser)) {
                    user.setConnected(partnerVipUser.getConnected());
                    if (!user.getConnected()) {
                        user.setComment(partnerVipUser.getComment());
                    }
                    user.setInterests(partnerVipUser.getInterests());
                    user.setWithImagesInAlbums(partnerVipUser.getWithImagesInAlbums());
                    user.setContent(partnerVipUser.getContent());
                    user.setAlbums(partnerVipUser.getAlbums());
                }
            }
        }
        return vipUser;
    }

    /**
     * Loads one page of profiles matching the criteria. Page 0 sends "F" with no cursor; later
     * pages send "N" with the last held result's connection date formatted by HTTP_TIME_FORMATER
     * as cursor. It returns the request's error code, or USER_LIST_EMPTY as described below.
     */
    public int getProfiles(final int page, final CriteriaUser criteriaUser) {
        final String sex = page == 0 ? "F" : "N";
        String lastDate = null;

        if (sex.equalsIgnoreCase("N")) {
            Date last = null;
            if (this.profilesByCriteria != null && !this.profilesByCriteria.isEmpty()) {
                last = this.profilesByCriteria.get(this.profilesByCriteria.size() - 1).getConnectionDate();
            }
            if (last != null) {
                final DateFormat dateFormatter = Constants.HTTP_TIME_FORMATER;
                lastDate = dateFormatter.format(last);
            }
        }
        final GetProfiles getProfiles = new GetProfiles(
                this.configurationId, this.sessionIdentifier, this.user.getPersistentId(), page, sex, lastDate, criteriaUser);

        getProfiles.synchronousSend();
        final int errorCode = getProfiles.getErrorCode();

        // The old results are cleared for page 0 before the error code is checked, so a failed
        // first page still empties them.
        if (page == 0 && this.profilesByCriteria != null && !this.profilesByCriteria.isEmpty()) {
            this.profilesByCriteria.clear();
        }

        if (errorCode == 0) {
            final ArrayList<User> users = getProfiles.getUsers();

            // When the results held before this page already exceed the criteria maximum,
            // USER_LIST_EMPTY is returned and this page's users are not stored.
            if (this.profilesByCriteria != null && this.profilesByCriteria.size() > criteriaUser.getMax()) {
                return Constants.USER_LIST_EMPTY;
            }
            if (users != null && !users.isEmpty()) {

                for (int i = 0; i < users.size(); i++) {
                    users.set( i, this.updateCountryLabelUser(users.get(i)) );
                }
                // The page replaces the list rather than extending it, so the next page's cursor
                // comes from this page's last user.
                this.profilesByCriteria = users;
            } else {
                this.profilesByCriteria = null;
            }
        }
        return getProfiles.getErrorCode();
    }

    public ArrayList<User> getProfilesByCriteria() {
        return this.profilesByCriteria;
    }

    /**
     * Returns -1 for any server error, otherwise the count.
     */
    public int getProfilesCount(final CriteriaUser criteriaUser) {
        final GetProfilesCount getProfilesCount = new GetProfilesCount(this.configurationId, this.sessionIdentifier, this.user.getPersistentId(), criteriaUser);
        getProfilesCount.synchronousSend();
        return getProfilesCount.getErrorCode() != 0 ? -1 : getProfilesCount.getCount();
    }

    /**
     * Picks a uniformly random partner user, or null while the background download has not filled
     * the list.
     */
    public PartnerUser getRandomPartnerUser() {
        final Random rand = new Random();
        if (partnerUsers != null && !partnerUsers.isEmpty()) {
            return partnerUsers.get(rand.nextInt(partnerUsers.size()));
        }
        return null;
    }

    /**
     * Reasons come in the device language; the result is null on an error code.
     */
    public List<ReasonReportAbuse> getReasonsRA() {
        final GetReasonsReportAbuse getReasonsReportAbuse = new GetReasonsReportAbuse(this.configurationId, MobileUtils.getLanguage());
        getReasonsReportAbuse.synchronousSend();
        List<ReasonReportAbuse> reasonsReportAbuse = null;
        if (getReasonsReportAbuse.getErrorCode() == 0) {
            reasonsReportAbuse = getReasonsReportAbuse.getReasons();
        }
        return reasonsReportAbuse;
    }

    /**
     * Returns the redirect name and URL only when the server answered and refused the device or
     * location. A failed request returns null, the same as allowed.
     */
    public String[] getUrlRedirectIfNotAllowed() {
        final IsAllowedToConnect isAllowedToConnect = new IsAllowedToConnect(this.configurationId, MobileUtils.getMobileIdentifier(), this.userLocation);
        isAllowedToConnect.postSynchronousSend();

        if (isAllowedToConnect.isCodeOk() && !isAllowedToConnect.isAllowed()) {
            return new String[]{isAllowedToConnect.getName(), isAllowedToConnect.getUrl()};
        }
        return null;
    }

    public User getUser() {
        return this.user;
    }

    /**
     * Returns null for a partner without a persistent id. When that id yields a positive profile
     * id, the full VIP profile is fetched first; in both cases distance and country label are then
     * filled in.
     */
    public User getUserData(final User partnerUser) {
        // Vérification de l'id du partnerUser
        if (!TextUtils.isEmpty(partnerUser.getPersistentId())) {
            if (UserUtils.getProfileId(partnerUser.getPersistentId()) > 0) {
                return this.buildUser(this.getProfileVIPUser(partnerUser));
            } else {
                // Build user from partnerUser
                return this.buildUser(partnerUser);
            }
        }
        return null;
    }

    public User getUserToLive(final String idUser) {
        final GetUserToLive getUserToLive = new GetUserToLive(this.configurationId, this.sessionIdentifier, idUser);
        getUserToLive.synchronousSend();
        return getUserToLive.getUser();
    }

    /**
     * Same ordering as getLastRegisteredProfiles: connected followers are prepended, so they come
     * out in reverse order, and the others appended; country labels are filled. It returns null on
     * failure or an empty list.
     */
    public ArrayList<User> getWomanFollowers() {
        final GetWomanFollowers getWomanFollowers = new GetWomanFollowers(this.configurationId, this.sessionIdentifier);
        getWomanFollowers.synchronousSend();
        if (getWomanFollowers.isCodeOk()) {
            final ArrayList<User> users = getWomanFollowers.getUsers();
            if (users != null && !users.isEmpty()) {
                final ArrayList<User> womanFollowers = new ArrayList<>();
                for (User user : users) {
                    if (user.getConnected() != null && user.getConnected()) {
                        womanFollowers.add(0, this.updateCountryLabelUser(user));
                    } else {
                        womanFollowers.add(this.updateCountryLabelUser(user));
                    }
                }
                return womanFollowers;
            }
        }
        return null;
    }

    /**
     * Checks the guid against the login saved in preferences. It is false when no login is saved
     * or the request fails.
     */
    public boolean guidMatchPseudo(final String guid) {

        final AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
        final String persistentLogin = appPreferences.getStringPrefs("PREFERENCES_LOGIN");

        if (!TextUtils.isEmpty(persistentLogin)) {
            final UserGuidMatchPseudo userGuidMatchPseudo = new UserGuidMatchPseudo(this.configurationId, guid, persistentLogin);
            userGuidMatchPseudo.synchronousSend();

            if (userGuidMatchPseudo.isCodeOk()) {
                return userGuidMatchPseudo.isMatch();
            }
        }

        return false;
    }

    /**
     * True exactly when the PP_SUBSCRIPTION_ID string resource is non-empty in this build; no
     * purchase state is consulted.
     */
    public boolean isAdvantageAvailableOnApp() {
        final String strPPId = ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID);
        if (!TextUtils.isEmpty(strPPId)) {
            return true;
        }
        return false;
    }

    /**
     * All three simple SKUs must be subscribed, each checked through isSubscribed.
     */
    public boolean isAllSimpleAdvantagesSubscribed() {
        if (
                this.isSubscribed(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID)) &&
                        this.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID)) &&
                        this.isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID))
        ) {
            return true;
        }
        return false;
    }

    /**
     * Decided solely by matching a fixed configuration id, ignoring case.
     */
    public boolean isAppOnlyForMan() {
        return this.configurationId.equalsIgnoreCase("cybermen-123MM-android");
    }

    /**
     * True when the PP SKU or any one of the three simple SKUs is subscribed.
     */
    public boolean isAtLeastOneAdvantageSubscribed() {
        if (
                this.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID)) ||
                        this.isAtLeastOneSimpleAdvantageSubscribed()
        ) {
            return true;
        }
        return false;
    }

    public boolean isAtLeastOneSimpleAdvantageSubscribed() {
        if (
                this.isSubscribed(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID)) ||
                        this.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID)) ||
                        this.isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID))) {
            return true;
        }
        return false;
    }

    /**
     * Local lookup only, so it reflects whatever login, getContacts or local edits last left in
     * the list.
     */
    public boolean isBlocked(final String idUser) {
        return this.blockedUsers.contains(idUser);
    }

    /**
     * Requires both the signed-in user and the partner to be VIP; the String overload skips those
     * checks.
     */
    public boolean isBuddy(final User partnerUser) {
        return this.isVIPUser() && this.isVIPUser(partnerUser) && this.buddies.contains(partnerUser.getPersistentId());
    }

    /**
     * Sends a null value and lets the server decide which identifier to check; false on a failed
     * request.
     */
    public boolean isIPAddressOrMobileIdBlocked() {
        return this.isIPAddressOrMobileIdBlocked(null);
    }

    public boolean isNewMsgInCurrentDialog() {
        return this.newMsgInCurrentDialog;
    }

    public boolean isProfilePictureCensored() {
        final GetPicureProfileCensored getPicureProfileCensored = new GetPicureProfileCensored(this.configurationId, this.sessionIdentifier);
        getPicureProfileCensored.synchronousSend();
        return getPicureProfileCensored.getCensored();
    }

    /**
     * False when no map is loaded or the SKU is unknown.
     */
    public boolean isSubscribed(final String sku) {
        if (this.billingSkusDetails != null && this.billingSkusDetails.containsKey(sku)) {
            // A key mapped to null makes this throw NullPointerException rather than returning
            // false.
            Objects.requireNonNull(this.billingSkusDetails.get(sku));
            return this.billingSkusDetails.get(sku).isSubscribed();
        }
        return false;
    }

    /**
     * Recognised only by the nickname prefix; a null or empty nickname is false.
     */
    public boolean isSurvUser(final User partnerUser) {
        return partnerUser != null && !TextUtils.isEmpty(partnerUser.getNickname()) && partnerUser.getNickname().startsWith("Equipe Surveillance");
    }

    public boolean isUserFromSns() {
        return this.userFromSns;
    }

    /**
     * A bot has media equal to MEDIA_BOT_I, a non-empty pass pseudo and no profile id; a null
     * media value is false.
     */
    public boolean isVIPBot(final User partnerUser) {
        return partnerUser != null && partnerUser.getMedia() != null && partnerUser.getMedia().intValue() == Constants.MEDIA_BOT_I && !TextUtils.isEmpty(partnerUser.getTchatchePassPseudo()) && partnerUser.getProfileId() == null;
    }

    /**
     * VIP means a non-null, strictly positive profile id; 0 and null are not VIP.
     */
    public boolean isVIPUser(final User partnerUser) {
        return partnerUser != null && partnerUser.getProfileId() != null && partnerUser.getProfileId() > 0;
    }

    /**
     * Logs in without a password. The server first resolves a profile id from the guid and the
     * optional nickname (an empty nickname is sent as null), then the session is opened for that
     * id. If resolution fails, its error code is returned and no login is attempted.
     */
    public int login(final String guid, final UserIdentifiers userIdentifiers) {
        final GetProfileId getProfileId = new GetProfileId(
                this.configurationId,
                guid,
                (userIdentifiers != null ? (!TextUtils.isEmpty(userIdentifiers.getNickname()) ? userIdentifiers.getNickname() : null) : null)
        );
        getProfileId.synchronousSend();
        if (getProfileId.isCodeOk()) {
            return this.login(getProfileId.getUserId().intValue());
        }
        return getProfileId.getErrorCode();
    }

    /**
     * Tells the server to end the session only when one is known. sessionIdentifier itself is not
     * cleared, so a later logout call would send it again.
     */
    public void logout() {
        // logout profile user
        if (!TextUtils.isEmpty(this.sessionIdentifier)) {
            final LogoutProfile logoutProfile = new LogoutProfile(this.configurationId, this.sessionIdentifier);
            logoutProfile.synchronousSend();
        }
    }

    /**
     * Ids of zero or below are ignored. The server call is fire-and-forget, so no local read state
     * changes here.
     */
    public void markMessageAsRead(final long id) {
        if (id <= 0) {
            return;
        }
        final ChatRequest request = new MarkMessageAsRead(this.configurationId, this.sessionIdentifier, id);
        request.asynchronousSend();
    }

    /**
     * The album move is applied to the local user first and then sent synchronously; the server's
     * error code is not checked or returned.
     */
    public void moveContentAlbum(final Content item, final int albumId) {
        this.user.moveContentAlbum(item, albumId);
        final MoveContentAlbum moveContentAlbum = new MoveContentAlbum(
                this.configurationId,
                this.sessionIdentifier,
                this.user.getProfileId(),
                item.getDatabaseId(),
                albumId,
                item.getType() + 1
        );
        moveContentAlbum.synchronousSend();
    }

    /**
     * Re-authenticates with the saved credentials, then reconnects to live. codeLogin starts at 1,
     * so missing credentials count as failure. Any failure except
     * HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED destroys the session, shuts down the picture
     * loader and finishes the activity; the censored code is returned without teardown.
     */
    public int reconnectUser(final Activity activity, final PictureLoader pictureLoader) {
        final AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
        int codeLogin = 1;
        final String persistentLogin = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
        final String persistentPassword = appPreferences.getStringPrefs("PREFERENCES_PASSWORD");

        if (!TextUtils.isEmpty(persistentLogin) && !TextUtils.isEmpty(persistentPassword)) {
            codeLogin = this.login(persistentLogin, persistentPassword);
        }

        if (codeLogin == 0) {
            codeLogin = this.connectToLive();
        }
        if (codeLogin != 0 && codeLogin != Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED) {
            this.destroy();
            if (pictureLoader != null) {
                pictureLoader.shutdown();
            }

            activity.finish();
        }
        return codeLogin;
    }

    /**
     * Replaces the stored location with a fresh read from the given LocationManager; it is used by
     * later connect and localisation calls.
     */
    public void refreshLocation(final LocationManager locationMgr) {
        this.userLocation = UserLocation.getLocation(locationMgr);
    }

    /**
     * Shortcut with no handler notification; a partner flagged vip still gets a server delete.
     */
    public void removeContact(final int type, final User partnerUser) {
        this.removeContact(type, partnerUser, null, 0);
    }

    /**
     * The server delete is fire-and-forget and the local album is updated at once, so a failed
     * request is not reflected locally.
     */
    public void removeContentAlbum(final Content item) {
        final DeleteContentAlbum deleteContentAlbum = new DeleteContentAlbum(this.configurationId, this.sessionIdentifier, item.getDatabaseId());
        deleteContentAlbum.asynchronousSend();
        this.user.removeContentAlbum(item);
    }


    /**
     * Only for VIP users. A non-empty token is saved in preferences and sent to the server. An
     * empty or null token clears the saved one and sends null instead.
     */
    public void sendFCMRegistrationTokenToServer(final String token) {
        if (this.isVIPUser()) {
            final AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
            if (!TextUtils.isEmpty(token)) {
                appPreferences.setStringPrefs("PREFERENCES_NOTIFICATIONS_TOKEN_ID", token);
            } else {
                appPreferences.clearPrefs("PREFERENCES_NOTIFICATIONS_TOKEN_ID");
            }

            final ChatRequest npdsDeleteOrRegisterUser = new NpdsDeleteOrRegisterUser(
                    this.configurationId, this.sessionIdentifier, TextUtils.isEmpty(token) ? null : token
            );
            npdsDeleteOrRegisterUser.synchronousSend();
        }
    }

    /**
     * Sends an email by email address; identifiantLost is passed through unchanged and the error
     * code returned.
     */
    public int sendIdentifiant(final int identifiantLost, final String email) {
        final ChatRequest sendIdentifiantByMail =
                new SendIdentifiantByMail(identifiantLost, this.configurationId, email);
        sendIdentifiantByMail.synchronousSend();
        return sendIdentifiantByMail.getErrorCode();
    }

    /**
     * Fire-and-forget. The signed-in user's persistent id is attached only when one exists;
     * otherwise null is sent.
     */
    public void sendMailHotline(final String subject,
                                final String message,
                                final String firstname,
                                final String lastname,
                                final String email,
                                final String tel,
                                final String address,
                                final String zipCode,
                                final String city,
                                final String countryCode,
                                final String stateCode,
                                final String inpptPhoneNumber) {
        final ChatRequest request = new SendMailHotline(
                this.configurationId, this.sessionIdentifier,
                this.user != null && !TextUtils.isEmpty(user.getPersistentId()) ? user.getPersistentId() : null,
                subject, message,
                firstname, lastname, email, tel,
                address, zipCode, city, countryCode, stateCode,
                inpptPhoneNumber
        );
        request.asynchronousSend();
    }

    /**
     * Sends to the partner of the open dialog and returns without a request when there is none.
     * The last message's id in that dialog, or 0, goes with it. The dialog type is 1 when the PP
     * or TM SKU is subscribed and 0 otherwise; the handler is given to the request.
     */
    public void sendMessage(final Handler handler, final String message, final Content content) {
        if (this.currentDialog == null ||
                this.currentDialog.getOtherUser() == null) {
            return;
        }

        final User user = this.currentDialog.getOtherUser();
        if (user == null)
            return;

        long lastMessageId = 0;
        final List<com.m123.chat.android.library.bean.Message> messages = this.currentDialog.getMessages();
        if (messages != null && !messages.isEmpty()) {
            final com.m123.chat.android.library.bean.Message lastMsg = messages.get(messages.size() - 1);
            if (lastMsg != null && lastMsg.getId() != null) {
                lastMessageId = lastMsg.getId();
            }
        }

        // Example: PP unsubscribed and TM subscribed gives 1; both unsubscribed gives 0.
        short dialogType = 1;
        boolean isSubscribedPP = this.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID));
        boolean isSubscribedTM = this.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));
        if (!isSubscribedPP && !isSubscribedTM) {
            dialogType = 0;
        }

        final ChatRequest request = new SendMessage(
                this.configurationId, handler, this.sessionIdentifier,
                user.getVolatileId() != null ? user.getVolatileId() : null,
                user.getPersistentId(), message, lastMessageId, content, user.getNickname(), dialogType);
        request.asynchronousSend();
    }

    /**
     * Sends the report without waiting, then updates local state only. The partner leaves the
     * buddies list, joins the blocked list if absent, and loses any stored dialog, with no
     * separate block request to the server.
     */
    public void sendReportAbuse(final User user, final ReasonReportAbuse reasonReportAbuse) {
        final String guid = user.getPersistentId();
        final ChatRequest request = new ReportAbuse(
                this.configurationId, this.sessionIdentifier, this.user.getPersistentId(), guid, reasonReportAbuse.getId()
        );
        request.asynchronousSend();

        if (this.isVIPUser() && this.isVIPUser(user) && this.isBuddy(guid)) {
            this.buddies.remove(guid);
        }
        if (!this.isBlocked(guid)) {
            this.blockedUsers.add(guid);
        }
        if (this.getDialog(guid) != null) {
            this.dialogs.remove(guid);
        }
    }

    /**
     * Posts the tracking value synchronously and ignores the outcome.
     */
    public void setAdTracking(final String value) {
        final SetAdsTracking setAdsTracking = new SetAdsTracking(this.configurationId, value);
        setAdsTracking.postSynchronousSend();
    }

    public void setContentsUploaded(List<Content> contentsUploaded) {
        this.contentsUploaded = contentsUploaded;
    }

    public void setCurrentDialog(final Dialog currentDialog) {
        this.currentDialog = currentDialog;
    }

    public void setNbNewFollowers(int nbNewFollowers) {
        this.nbNewFollowers = nbNewFollowers;
    }

    /**
     * Only VIP users register the purchase token, together with their profile id and the product
     * id.
     */
    public void setRTDNPurchaseToken(final String purchaseToken, final String productId) {
        if (this.isVIPUser()) {
            final SetRTDNPurchaseToken setRTDNPurchaseToken = new SetRTDNPurchaseToken(
                    this.configurationId, this.sessionIdentifier, this.user.getProfileId(), purchaseToken, productId
            );
            setRTDNPurchaseToken.synchronousSend();
        }
    }

    public void setSessionIdentifier(final String sessionIdentifier) {
        this.sessionIdentifier = sessionIdentifier;
    }

    public void setUserFromSns(final boolean userFromSns) {
        this.userFromSns = userFromSns;
    }

    /**
     * Builds the startup sign-in chain, which always loads the configuration first; a failed
     * result is passed straight through. With a guid, sign-in uses the saved login as nickname and
     * no password. Without one, the saved preferences choose between an anonymous visitor session,
     * saved credentials, or an empty result when neither applies.
     */
    public Single<CallResult> signInUser(final AppPreferences appPreferences,
                                         final boolean shouldConsiderLoginPreferences,
                                         final String userGuid) {

        if (!TextUtils.isEmpty(userGuid)) {
            return this.getConfigurationApplicationSingle().flatMap(new Function<CallResult, SingleSource<CallResult>>() {
                @Override
                public SingleSource<CallResult> apply(CallResult callResult) throws Exception {
                    if (callResult.isSuccess()) {
                        final String persistedLogin = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
                        final UserIdentifiers userIdentifiers = new UserIdentifiers(persistedLogin, null);
                        return Manager.this.signInUser(userIdentifiers, userGuid);
                    }
                    return Single.just(callResult);
                }
            });
        }

        return this.getConfigurationApplicationSingle().flatMap(new Function<CallResult, SingleSource<CallResult>>() {
            @Override
            public SingleSource<CallResult> apply(CallResult callResult) throws Exception {
                if (callResult.isSuccess()) {

                    if (shouldConsiderLoginPreferences &&
                            !appPreferences.getBooleanPrefs("PREFERENCES_AUTO_LOGIN")) {
                        // Auto-login disabled while the caller asked to respect preferences
                        // returns the fixed code 4002 without any network call.
                        return Single.just(CallResult.withResult(4002));
                    }
                    // A last session started anonymously is restored as a visitor connection
                    // rebuilt from the saved free-access fields.
                    if (appPreferences.getBooleanPrefs("PREFS_FREE_ACCESS_LASTLOGIN")) {
                        return Manager.this.visitorConnectToLive(appPreferences);
                    } else {
                        final String persistentLogin = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
                        final String persistentPassword = appPreferences.getStringPrefs("PREFERENCES_PASSWORD");

                        if (!TextUtils.isEmpty(persistentLogin) && !TextUtils.isEmpty(persistentPassword)) {
                            final UserIdentifiers userIdentifiers = new UserIdentifiers(persistentLogin, persistentPassword);
                            return Manager.this.signInUser(userIdentifiers, null);
                        }
                    }
                    return Single.just(CallResult.empty());
                }
                return Single.just(callResult);
            }
        });
    }

    /**
     * Sends only the description. Gender -1 and null elsewhere are the values
     * updateSettingsAccount treats as leaving a field unchanged. The local comment is updated only
     * on success.
     */
    public int updateDescriptionProfile(final String description) {
        final ChatRequest request = new UpdateProfile(
                this.configurationId,
                this.sessionIdentifier,
                -1, null,
                null,
                null,
                null,
                description, null);
        request.synchronousSend();
        final int errorCode = request.getErrorCode();
        if (errorCode == 0) {
            this.user.setComment(description);
        }
        return errorCode;
    }

    /**
     * Merges polled dialogs into the table and returns the total unread count outside the open
     * dialog. Partners are enriched with distance and country first. An unknown partner's dialog
     * is stored as received; for a known one, new messages are appended and read flags of existing
     * ones refreshed. Every stored dialog then gets its recency bucket recomputed.
     */
    public int updateDialogs(final List<Dialog> dialogs) {
        if (dialogs != null && !dialogs.isEmpty()) {
            for (final Dialog d : dialogs) {
                final User otherUser = this.buildUser(d.getOtherUser());
                if (otherUser != null) {
                    Dialog dialog = this.getDialog(otherUser.getPersistentId());
                    if (dialog == null) {
                        dialog = d;
                        dialog.setOtherUser(otherUser);
                        dialog.setMessagesReadStatus();
                        this.addDialog(otherUser.getPersistentId(), dialog);
                    } else {
                        // Messages are matched through Message.equals; new ones go to the end, so
                        // the order is existing messages followed by new ones in server order.
                        for (final com.m123.chat.android.library.bean.Message message : d.getMessages()) {
                            if (!dialog.getMessages().contains(message)) {
                                dialog.getMessages().add(message);
                            } else {
                                final int i = dialog.getMessages().indexOf(message);
                                if (i >= 0) {
                                    dialog.getMessages().get(i).setPropertyMessageStateRead(message.getPropertyMessageStateRead());
                                    dialog.getMessages().get(i).setIsRead(message.getIsRead());
                                }
                            }
                        }
                        dialog.setMessagesReadStatus();
                        this.addDialog(otherUser.getPersistentId(), dialog);
                    }
                }
            }
        }
        // The count covers every stored dialog, not only those passed in. For example, A with 3
        // unread and a connected partner plus the open dialog B with 2 unread returns 3 and sets
        // newMsgInCurrentDialog to true.
        int nbNewMessages = 0;
        if (!this.dialogs.isEmpty()) {

            for (final String id : this.dialogs.keySet()) {
                final Dialog dialog =
                        this.getDialog(id);
                if (dialog != null) {
                    dialog.updateDateResIdOfLastMessageReceived();
                    final User otherUser = dialog.getOtherUser();
                    if (otherUser != null) {
                        if (
                                (this.configuration != null && this.configuration.isOfflineAllowed()) ||
                                        (otherUser.getConnected())) {
                            // Dialogs whose partner is neither connected nor allowed offline
                            // contribute nothing and leave newMsgInCurrentDialog as it was.
                            if (this.currentDialog == null ||
                                    this.currentDialog.getOtherUser() == null ||
                                    !this.currentDialog.getOtherUser().getPersistentId().equals(otherUser.getPersistentId())) {
                                nbNewMessages += dialog.getNumberOfUnreadMessage(this.user);
                            }
                            if (this.currentDialog != null &&
                                    this.currentDialog.getOtherUser() != null &&
                                    this.currentDialog.getOtherUser().getPersistentId().equals(otherUser.getPersistentId())
                            ) {
                                this.newMsgInCurrentDialog = dialog.getNumberOfUnreadMessage(this.user) > 0;
                            }
                        }
                    }
                }
            }
        }
        return Math.max(nbNewMessages, 0);
    }

    /**
     * On success the service type, a new DatingInformations with the given sex and type, height
     * (from size) and weight are written onto the local user; on failure nothing local changes.
     */
    public int updatePersonalInformationsProfile(final int type,
                                                 final int datingInformationType,
                                                 final int datingInformationSex,
                                                 final int weight,
                                                 final int size) {
        final ChatRequest request = new UpdatePersonalInformations(
                this.configurationId,
                this.sessionIdentifier,
                this.isVIPUser(),
                type,
                datingInformationType,
                datingInformationSex,
                weight,
                size
        );
        request.synchronousSend();
        final int errorCode = request.getErrorCode();
        if (errorCode == 0) {
            this.user.setServiceType(type);
            final DatingInformations datingInformations = new DatingInformations();
            datingInformations.setSex(datingInformationSex);
            datingInformations.setType(datingInformationType);
            this.user.setDatingInformations(datingInformations);
            this.user.setHeight(size);
            this.user.setWeight(weight);
        }
        return errorCode;
    }

    /**
     * Local fields change only after the server returns 0, and each is skipped when passed as -1
     * or null. countryLabel and departmentLabel are never sent to the server; they only update the
     * local copy so it can show names without another lookup.
     */
    public int updateSettingsAccount(final int gender,
                                     final Date birthDate,
                                     final String country,
                                     final String department,
                                     final String nickname,
                                     final String countryLabel,
                                     final String departmentLabel,
                                     final Boolean optIn) {
        final ChatRequest request = new UpdateProfile(
                this.configurationId,
                this.sessionIdentifier,
                gender,
                birthDate,
                country,
                department,
                nickname,
                null, optIn
        );
        request.synchronousSend();
        final int errorCode = request.getErrorCode();
        if (errorCode == 0) {
            if (gender > -1) {
                this.user.setSex(gender);
            }
            if (birthDate != null) {
                this.user.setBirthDate(birthDate);
                // Age is recomputed from the new birth date so the two stay consistent locally.
                this.user.setAge(UserUtils.calculateAge(birthDate));
            }
            if (country != null) {
                this.user.setCountry(country);
            }
            if (countryLabel != null) {
                this.user.setCountryLabel(countryLabel);
            }
            if (department != null) {
                this.user.setDepartment(department);
            }
            if (departmentLabel != null) {
                this.user.setDepartmentLabel(departmentLabel);
            }
            if (optIn != null) {
                this.user.setOptIn(optIn);
            }
        }
        return errorCode;
    }

    /**
     * Flips the subscribed flag for a known SKU; unknown SKUs are ignored. A key mapped to null
     * throws rather than being skipped.
     */
    public void updateSubscribed(final String sku, final boolean subscribed) {
        if (this.billingSkusDetails != null && this.billingSkusDetails.containsKey(sku)) {
            Objects.requireNonNull(this.billingSkusDetails.get(sku));
            this.billingSkusDetails.get(sku).setSubscribed(subscribed);
        }
    }

    public void updateUserGPSCoordinate(final double latitude, final double longitude) {
        // Coordinates are joined as "latitude;longitude" via Double.toString, for example 48.85
        // and 2.35 give "48.85;2.35".
        final String coordinates = latitude + ";" + longitude;

        final ChatRequest chatRequest = new UpdateGPSCoordinatesToLive(this.configurationId, this.sessionIdentifier, coordinates);
        chatRequest.synchronousSend();
    }

    /**
     * contentsUploaded is nulled before the upload, so after a failure it holds whatever the
     * request returned rather than an older upload's contents. The user's profile id must be set.
     */
    public int uploadAlbumImage(final Bitmap bitmap, final int albumId, final int width) {
        this.contentsUploaded = null;
        final UploadContent uploadContent =
                new UploadContent(this.configurationId, this.sessionIdentifier, this.user.getProfileId().intValue(), albumId, width);
        uploadContent.uploadContent(bitmap);
        this.contentsUploaded = uploadContent.getContents();
        return uploadContent.getErrorCode();
    }

    /**
     * Same reset-then-store pattern as uploadAlbumImage, using the profile-picture form of the
     * request.
     */
    public int uploadPictureProfile(final Bitmap bitmap) {
        this.contentsUploaded = null;
        final UploadContent uploadContent = new UploadContent(this.configurationId, this.sessionIdentifier);
        uploadContent.uploadContent(bitmap);
        this.contentsUploaded = uploadContent.getContents();
        return uploadContent.getErrorCode();
    }

    public int uploadSound(final String transcription, final File soundFile) {
        // Same reset-then-store pattern, with the transcription sent alongside the audio file.
        this.contentsUploaded = null;
        // 2: sound content
        final UploadContent uploadContent = new UploadContent(this.configurationId, this.sessionIdentifier, Constants.CONTENT_TYPE_SOUND);
        uploadContent.uploadSoundContent(transcription, soundFile);
        this.contentsUploaded = uploadContent.getContents();
        return uploadContent.getErrorCode();
    }

    /**
     * Returns the request so the caller can read both the error code and the authorisation answer.
     */
    public IsUploadAuthorized userUploadAuthorizedCheck() {
        final IsUploadAuthorized isUploadAuthorized = new IsUploadAuthorized(this.configurationId, this.sessionIdentifier);
        isUploadAuthorized.synchronousSend();
        return isUploadAuthorized;
    }

    /**
     * Opens an anonymous session with the given profile data, the current coordinates and the
     * mobile identifier. user and sessionIdentifier are overwritten with whatever the request
     * holds, even on an error, and the session id is persisted before the error code is returned.
     */
    public int visitorConnectToLive(final String pseudo,
                                    final int sex,
                                    final Date birthdate,
                                    final String country,
                                    final String department) {

        final String longitude = this.userLocation != null && this.userLocation.getLongitude() != null ? Double.toString(this.userLocation.getLongitude()) : null;
        final String latitude = this.userLocation != null && this.userLocation.getLatitude() != null ? Double.toString(this.userLocation.getLatitude()) : null;

        final VisitorConnectToLive visitorConnectToLive =
                new VisitorConnectToLive(this.configurationId, pseudo, sex, birthdate, country, department, latitude, longitude, MobileUtils.getMobileIdentifier());
        visitorConnectToLive.synchronousSend();
        this.user = visitorConnectToLive.getUser();
        this.sessionIdentifier = visitorConnectToLive.getSessionIdentifier();
        final AppPreferences appPreferences =
                new AppPreferences(ChatApplication.getContext());
        appPreferences.setStringPrefs("PREFERENCES_SESSION_ID", this.sessionIdentifier);

        return visitorConnectToLive.getErrorCode();
    }

    /**
     * Plain list lookup with no VIP checks, unlike isBuddy(User).
     */
    public boolean isBuddy(final String idUser) {
        return this.buddies.contains(idUser);
    }

    /**
     * Returns the server's blocked flag; a failed request reports false.
     */
    public boolean isIPAddressOrMobileIdBlocked(final String value) {
        final IsIPAddressOrMobileIdBlocked isIPAddressOrMobileIdBlocked = new IsIPAddressOrMobileIdBlocked(this.configurationId, value);
        isIPAddressOrMobileIdBlocked.synchronousSend();
        if (isIPAddressOrMobileIdBlocked.isCodeOk()) {
            return isIPAddressOrMobileIdBlocked.isBlocked();
        }
        return false;
    }

    public boolean isVIPUser() {
        return this.isVIPUser(this.user);
    }

    /**
     * Removes the user from the chosen local list when the list is non-empty and the id is known.
     * Any handler then gets messageId with the user as obj, even when the user is null. Only users
     * flagged vip trigger an asynchronous server delete, keyed by the profile id parsed from the
     * persistent id.
     */
    public void removeContact(int type, User user, final Handler handler, int messageId) {
        if (user != null) {
            if (!TextUtils.isEmpty(user.getPersistentId())) {
                if (type == Constants.TYPE_CONTACT_BUDDY && !this.buddies.isEmpty()) {
                    synchronized (this.buddies) {
                        this.buddies.remove(user.getPersistentId());
                    }
                } else if (type == Constants.TYPE_CONTACT_BLOCKED && !this.blockedUsers.isEmpty()) {
                    synchronized (this.blockedUsers) {
                        this.blockedUsers.remove(user.getPersistentId());
                    }
                }
            }
        }
        if (handler != null) {
            final Message msg = new Message();
            msg.what = messageId;
            msg.obj = user;
            handler.sendMessage(msg);
        }
        if (user != null && user.isVip()) {
            final DeleteContact deleteContact = new DeleteContact(
                    this.configurationId, this.sessionIdentifier, type, UserUtils.getProfileId(user.getPersistentId())
            );
            deleteContact.asynchronousSend();
        }
    }

    /**
     * Replaces the whole SKU map; isSubscribed and updateSubscribed then read this instance.
     */
    public void setBillingSkusDetails(final LinkedHashMap<String, BillingSkuDetails> billingSkusDetails) {
        this.billingSkusDetails = billingSkusDetails;
    }


    /**
     * Registers the signed-in user on the live service. Non-null coordinates are copied onto the
     * user first. The volatile id from the answer is stored on the user whatever the error code.
     * user must not be null here.
     */
    public int connectToLive(final String latitude, final String longitude) {
        if (latitude != null && this.user != null) {
            this.user.setLatitude(latitude);
        }
        if (longitude != null && this.user != null) {
            this.user.setLongitude(longitude);
        }
        final ConnectToLive connectToLive = new ConnectToLive(
                this.configurationId, this.sessionIdentifier, latitude, longitude, MobileUtils.getMobileIdentifier()
        );
        connectToLive.synchronousSend();
        this.user.setVolatileId(connectToLive.getVolatileId());
        return connectToLive.getErrorCode();
    }

    /**
     * Hashtable rejects null keys, so a null id throws NullPointerException rather than returning
     * null.
     */
    public Dialog getDialog(final String idUser) {
        return this.dialogs.get(idUser);
    }

    /**
     * Logs in with a login and password. On success the credentials are saved and auto-login is
     * switched on; the preference-driven signInUser and reconnectUser later read them back.
     */
    public int login(final String persistentLogin, final String persistentPassword) {
        final AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
        final int code = this.login(new LoginProfile(this.configurationId, persistentLogin, persistentPassword));
        if (code == 0) {
            appPreferences.setStringPrefs("PREFERENCES_LOGIN", persistentLogin);
            appPreferences.setStringPrefs("PREFERENCES_PASSWORD", persistentPassword);
            appPreferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", true);
        }
        return code;
    }

    /**
     * Restores an anonymous session from the saved free-access preferences. Any previously saved
     * session is logged out on the server first. The result is 1 for any non-zero connect code.
     */
    private Single<CallResult> visitorConnectToLive(final AppPreferences appPreferences) {
        this.sessionIdentifier = appPreferences.getStringPrefs("PREFERENCES_SESSION_ID");
        if (!TextUtils.isEmpty(this.sessionIdentifier)) {
            this.logout();
        }
        final String strPseudo =
                appPreferences.getStringPrefs("PREFS_FREE_ACCESS_LOGIN");
        final int iSex =
                appPreferences.getIntPrefs("PREFS_FREE_ACCESS_GENDER");
        final String strBirthdate =
                appPreferences.getStringPrefs("PREFS_FREE_ACCESS_BIRTHDATE");
        Date birthdate = null;

        try {
            // Non-lenient parsing rejects impossible dates: "19900315" parses, while "19901345"
            // throws. The exception leaves birthdate null and the connection goes ahead without
            // it.
            final DateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.setLenient(false);
            birthdate = sdf.parse(strBirthdate);
        } catch (final ParseException e) {
        }

        final String strCountry =
                appPreferences.getStringPrefs("PREFS_FREE_ACCESS_COUNTRY");
        final String strDepartment =
                appPreferences.getStringPrefs("PREFS_FREE_ACCESS_DPT");
        final int errorCode =
                this.visitorConnectToLive(strPseudo, iSex, birthdate, strCountry, strDepartment);
        if (errorCode == 0) {
            return Single.just(CallResult.success());
        }
        return Single.just(CallResult.withResult(1));
    }

    /**
     * Login by profile id alone, used after a guid has been resolved to an id.
     */
    private int login(final int profileId) {
        final LoginProfile loginProfile = new LoginProfile(this.configurationId, profileId);
        return this.login(loginProfile);
    }

    /**
     * Shared login path. It replaces the user (enriched by buildUser against the previous user),
     * rebuilds the buddy and blocked lists from the response, and updates the follower count and
     * the session id, which is also persisted. These assignments run whatever the error code,
     * which is then returned.
     */
    private int login(final LoginProfile loginProfile) {
        loginProfile.synchronousSend();
        this.user = this.buildUser(loginProfile.getUser());

        final ArrayList<User> buddies = loginProfile.getBuddyList();
        this.buddies.clear();
        if (buddies != null && !buddies.isEmpty()) {
            for (final User u : buddies) {
                this.buddies.add(u.getPersistentId());
            }
        }

        final ArrayList<User> blockedUsers = loginProfile.getBlackList();
        this.blockedUsers.clear();
        if (blockedUsers != null && !blockedUsers.isEmpty()) {
            for (final User u : blockedUsers) {
                this.blockedUsers.add(u.getPersistentId());
            }
        }

        this.nbNewFollowers =
                loginProfile.getNbNewFollowers();

        this.sessionIdentifier =
                loginProfile.getSessionIdentifier();

        final AppPreferences appPreferences =
                new AppPreferences(ChatApplication.getContext());

        appPreferences.setStringPrefs("PREFERENCES_SESSION_ID", this.sessionIdentifier);
        return loginProfile.getErrorCode();
    }

    /**
     * Deferred sign-in. A non-empty guid logs in through it; otherwise the nickname and password
     * are used. A successful login is followed by connectUser, a failed one returns its code, and
     * any exception becomes an empty result.
     */
    public Single<CallResult> signInUser(final UserIdentifiers userIdentifiers, final String userGuid) {
        return Single.fromCallable(new Callable<CallResult>() {
            @Override
            public CallResult call() throws Exception {
                try {
                    final int errorLoginCode = !TextUtils.isEmpty(userGuid) ?
                            Manager.this.login(userGuid, userIdentifiers) :
                            Manager.this.login(userIdentifiers.getNickname(), userIdentifiers.getPassword());
                    if (errorLoginCode == 0) {
                        return Manager.this.connectUser();
                    }

                    return CallResult.withResult(errorLoginCode);
                } catch (Exception ex) {
                    return CallResult.empty();
                }
            }
        });
    }

    /**
     * Sends to any given user, using that user's stored dialog, if present, to pick the last
     * positive message id (else 0). It also sends the signed-in user's nickname and persistent id,
     * a volatile id of 0L when unknown, no content and dialog type 0.
     */
    public void sendMessage(final Handler handler, final String message, final User user) {
        if (user == null)
            return;

        long lastMessageId = 0;
        final Dialog dialog = this.getDialog(user.getPersistentId());
        if (dialog != null) {
            final List<com.m123.chat.android.library.bean.Message> messages = dialog.getMessages();
            if (messages != null && !messages.isEmpty()) {
                final com.m123.chat.android.library.bean.Message lastMsg = messages.get(messages.size() - 1);
                if (lastMsg != null && lastMsg.getId() != null && lastMsg.getId() > 0) {
                    lastMessageId = lastMsg.getId();
                }
            }
        }
        final ChatRequest sendMessage = new SendMessage(
                this.configurationId, handler, this.sessionIdentifier, user.getVolatileId() != null ? user.getVolatileId() : 0L, user.getPersistentId(),
                message, lastMessageId, null, this.user.getNickname(), (short) 0, this.user.getPersistentId()
        );
        sendMessage.asynchronousSend();
    }

    /**
     * Fetches a profile by id and enriches it with distance and country label; the result is null
     * when the server returns no user.
     */
    public User getProfileVIPUser(final int profileId) {
        final GetProfile getProfile = new GetProfile(this.configurationId, this.sessionIdentifier, profileId, false, false, false);
        getProfile.synchronousSend();
        User vipUser = null;
        final User partnerVipUser = getProfile.getUser();
        if (partnerVipUser != null) {
            vipUser = this.buildUser(partnerVipUser);
        }
        return vipUser;
    }
}
