/*
 * Stand-in for the app's chat server (a stand-in, not the real back end): its state, kept in
 * memory and seeded from stubs/server/seed.txt, and every function the app's jobs call, answered
 * the way the app's SAX handlers (http/saxHandler) read them: strings URL-encoded, dates with an
 * offset, records repeated by their own element name.
 */
package chatserver;

import chatserver.ChatServer.Req;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Chat {

    /** Error codes, as the app's Constants and screens name them. */
    static final int FAILURE = 1, SESSION_INVALID = 1001, NOT_CONNECTED = 3001, SENDER_INHIBITED = 3908,
            AGE = 2001, BIRTHDATE = 2002, LOGIN_TAKEN = 2003, EMAIL_INVALID = 2004, EMAIL_TAKEN = 2005,
            PASSWORD_INVALID = 2007, SEX_INVALID = 2008, LOGIN_INVALID = 2011, PASSWORD_MISMATCH = 2013,
            BIRTHDATE_2 = 2014, AGE_2 = 2015, EMAIL_UNKNOWN = 2016, COMMENT_INVALID = 2017, UNKNOWN = 2033,
            LOGIN_DELETING = 2035, DELETED = 2095, NOT_ACTIVATED = 2098, PICTURE_EXISTS = 142, MAX_MEDIA = 4004;

    /** Nickname and password rules as the app's Constants.ACCOUNT_*_REGEXP; a plain mail address rule. */
    static final String PSEUDO_RE = "^([a-zA-Z0-9]){3,15}$", PASSWORD_RE = "^\\w{6,25}$",
            EMAIL_RE = "^(?!.{101})[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$";

    /** A failed call: the reply carries only this errorCode. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    /** A member (profileId = id) or a visitor of free access. */
    static final class Acc {
        int id, sex, serviceType, datingSex = 3, datingType = 3, weight, height;
        long vid, created, lastConn, followersSeen;
        boolean visitor, deleted, seedOnline, optIn, gps;
        String pid, guid, nick, pwd, mail, country, dept, lat, lon, comment = "", mobileId, npds;
        LocalDate birth;
        Media pic;
        final List<Media> album = new ArrayList<>();
        final List<String> interests = new ArrayList<>();
        final Map<Integer, Long> buddies = new LinkedHashMap<>();
        final Set<Integer> blocked = new LinkedHashSet<>();
        final Map<String, String> purchases = new LinkedHashMap<>();
        /** The last real-time notification type of each bought product (4 purchased, 5 on hold...). */
        final Map<String, Integer> rtdn = new LinkedHashMap<>();
        /** Profile state bits (profile/get/state): 264 or 512 while the account is not activated. */
        int state;
        /** Activation reminders sent so far (activationremindercount); 4 or -4 keeps the app signed out. */
        int reminders;
    }

    /** A picture or sound: status 0 profile, 1 private album, 2 public album, 3 sent in a dialog. */
    public static final class Media {
        int id, owner, type, status, colour, hash;
        byte[] data;
        String mime, transcription;
    }

    static final class Msg {
        long id, date, original;
        int from, to;
        short priority;
        boolean read, auto, hiddenFrom, hiddenTo;
        String text;
        final List<Media> contents = new ArrayList<>();
    }

    static final class Session {
        String sid;
        Acc acc;
        long seen;
        boolean live;
    }

    /** Reply body builder: strings are URL-encoded (SaxHandler.getString decodes them). */
    static final class Xml {
        private final StringBuilder b = new StringBuilder();

        Xml open(String t) {
            b.append('<').append(t).append('>');
            return this;
        }

        Xml close(String t) {
            b.append("</").append(t).append('>');
            return this;
        }

        /** A leaf; null is left out, a String is URL-encoded, numbers and booleans go as they are. */
        Xml val(String t, Object v) {
            return v == null ? this : raw(t, v instanceof String s ? URLEncoder.encode(s, StandardCharsets.UTF_8) : v.toString());
        }

        /** A leaf not URL-decoded by the app (dates). */
        Xml raw(String t, String v) {
            b.append('<').append(t).append('>').append(v).append("</").append(t).append('>');
            return this;
        }

        @Override
        public String toString() {
            return b.toString();
        }
    }

    private final String base;
    private final long ttl;
    private final SecureRandom random = new SecureRandom();
    private String prefix = "M";
    private String versionName = "";
    private boolean optionalUpdate = true;
    private int maxMedia = 12;
    private final Map<String, String> conf = new LinkedHashMap<>();
    private final List<String> dns = new ArrayList<>(), bannedMobileIds = new ArrayList<>(),
            blockedMailDomains = new ArrayList<>(), blockedAddresses = new ArrayList<>();
    /** The other app that isallowedtoconnect sends every caller to (name, URL), or null. */
    private String[] redirect;
    /** countries: iso3, French label, English label; depts: iso3, id, label, lat, lon; reasons: id, fr, en. */
    private final List<String[]> countries = new ArrayList<>(), depts = new ArrayList<>(), reasons = new ArrayList<>();
    private final List<Acc> accs = new ArrayList<>();
    final Map<Integer, Media> media = new HashMap<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextAcc = 1001, nextMedia = 1;
    private long nextMsg = 1;

    /** What the server keeps but never answers back: ad-revenue lines, mails it would send, abuse reports. */
    public final List<String> adTracking = new ArrayList<>(), mails = new ArrayList<>(), reports = new ArrayList<>();

    /** The purchase token a member's app gave for the product (rtdn/user/set), or null. */
    public synchronized String purchaseToken(String nick, String sku) {
        return byNick(nick).purchases.get(sku);
    }

    /** A member's push channel (npds/registeruser), or null. */
    public synchronized String npds(String nick) {
        return byNick(nick).npds;
    }

    /** A member's position "latitude;longitude" as its phone gave it (live/update...), or null. */
    public synchronized String gpsPosition(String nick) {
        Acc a = byNick(nick);
        return a.gps ? a.lat + ";" + a.lon : null;
    }

    /** Changes a value of the configuration (configuration/get), as the operator would. */
    public synchronized void configure(String key, String value) {
        conf.put(key, value);
    }

    /** Google Play's real-time notification about a member's product (type 5 on hold, 13 expired...). */
    public synchronized void rtdn(String nick, String sku, int type) {
        byNick(nick).rtdn.put(sku, type);
    }

    /** Sends every caller to another app (isallowedtoconnect), as the operator would. */
    public synchronized void redirect(String name, String url) {
        redirect = new String[] {name, url};
    }

    /** Sets a member's profile state bits, as the operator would (264 or 512: not activated). */
    public synchronized void profileState(String nick, int state) {
        byNick(nick).state = state;
    }

    Chat(Path seed, String base, long ttl) {
        this.base = base;
        this.ttl = ttl;
        try {
            long now = System.currentTimeMillis();
            int n = 0;
            for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                switch (f[0]) {
                    case "prefix" -> prefix = f[1];
                    case "conf" -> conf.put(f[1], f[2]);
                    case "version" -> {
                        versionName = f[1];
                        optionalUpdate = Boolean.parseBoolean(f[2]);
                    }
                    case "maxMedia" -> maxMedia = Integer.parseInt(f[1]);
                    case "dns" -> dns.add(f[1]);
                    case "bannedMobileId" -> bannedMobileIds.add(f[1]);
                    case "blockedAddress" -> blockedAddresses.add(f[1]);
                    case "redirect" -> redirect = new String[] {f[1], f[2]};
                    case "reminders" -> byNick(f[1]).reminders = Integer.parseInt(f[2]);
                    case "blockedMailDomain" -> blockedMailDomains.add(f[1].toLowerCase(Locale.ROOT));
                    case "country" -> countries.add(Arrays.copyOfRange(f, 1, 4));
                    case "dept" -> depts.add(Arrays.copyOfRange(f, 1, 6));
                    case "reason" -> reasons.add(Arrays.copyOfRange(f, 1, 4));
                    case "member" -> seedMember(f, now, n++);
                    default -> throw new IllegalArgumentException("seed line: " + line);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** member|nickname|password|mail|sex|birthdate|country|dept|online|datingSex|datingType|serviceType|weight|height|colour|album colours|interests|comment */
    private void seedMember(String[] f, long now, int n) {
        Acc a = newAcc(false, now - (30L - n) * 86_400_000L);
        a.nick = f[1];
        a.pwd = f[2];
        a.mail = f[3];
        a.sex = Integer.parseInt(f[4]);
        a.birth = LocalDate.parse(f[5], DateTimeFormatter.BASIC_ISO_DATE);
        a.country = f[6];
        a.dept = f[7];
        a.seedOnline = Boolean.parseBoolean(f[8]);
        a.lastConn = now - (a.seedOnline ? n * 60_000L : (n + 1) * 86_400_000L);
        a.datingSex = Integer.parseInt(f[9]);
        a.datingType = Integer.parseInt(f[10]);
        a.serviceType = Integer.parseInt(f[11]);
        a.weight = Integer.parseInt(f[12]);
        a.height = Integer.parseInt(f[13]);
        a.optIn = true;
        place(a, n * 0.01);
        if (!f[14].isEmpty()) {
            a.pic = placeholder(a, f[14], 0);
        }
        for (String c : f[15].split(",")) {
            if (!c.isEmpty()) {
                a.album.add(placeholder(a, c, 2));
            }
        }
        a.interests.addAll(Arrays.asList(f[16].split(",")));
        a.comment = f[17];
    }

    private Media placeholder(Acc a, String colour, int status) {
        Media m = newMedia(a, 0, status);
        m.colour = Integer.parseInt(colour, 16);
        return m;
    }

    // ---------------------------------------------------------------------------------- dispatch

    /** Answers function fn (lower case) into x; false if there is no such function. */
    boolean call(String fn, Req r, Xml x) throws Fail {
        switch (fn) {
            case "configuration/get" -> configuration(x);
            case "isallowedtoconnect" -> {
                x.val("allowed", redirect == null);
                if (redirect != null) {
                    x.val("name", redirect[0]).val("url", redirect[1]);
                }
            }
            case "isipaddressblocked" -> x.val("blocked", blockedAddresses.contains(r.address));
            case "isbannedmobileid" -> x.val("banned", bannedMobileIds.contains(r.get("mobileId")));
            case "localization" -> localization(r, x);
            case "country/list" -> {
                int l = "fr".equalsIgnoreCase(r.get("language")) ? 1 : 2;
                for (String[] c : countries) {
                    x.open("countries").val("iso3166_alpha3Code", c[0]).val("label", c[l]).close("countries");
                }
            }
            case "country/departments" -> {
                for (String[] d : depts) {
                    if (d[0].equalsIgnoreCase(r.get("country"))) {
                        x.open("departments").val("identifier", d[1]).val("label", d[2]).close("departments");
                    }
                }
            }
            case "adtracking" -> Arrays.stream(str(r.get("trackingInformation")).split("\\|")).filter(l -> !l.isBlank())
                    .forEach(adTracking::add);
            // Any non-blank token passes, so the random UUID tokens of the HCaptcha client shown
            // above get through; hCaptcha's own siteverify check accepts only tokens its service
            // issued.
            case "captcha/tokenverification" -> x.val("success", !blank(r.get("token")));
            case "checkdnsforemail" -> x.val("valid", str(r.get("email")).matches(EMAIL_RE));
            case "isemaildomainvalid" -> x.val("valid", !blockedMailDomains.contains(domain(r.get("email"))));
            case "profile/create", "profile/create/facebook" -> create(r, x, fn.endsWith("facebook"));
            case "login" -> login(r, x);
            case "logout" -> sessions.remove(str(r.get("sessionIdentifier")));
            case "profile/id" -> x.val("userId", byGuid(r.get("userGuid"), r.get("pseudo")).id);
            case "npds/guidmatchpseudo" -> {
                Acc a = find(b -> !b.visitor && b.guid.equalsIgnoreCase(str(r.get("guid"))));
                x.val("match", a != null && !a.deleted && a.nick.equalsIgnoreCase(r.get("pseudo")));
            }
            case "profile/identifiers/get" -> {
                Acc a = find(b -> !b.visitor && !b.deleted && b.mail.equalsIgnoreCase(str(r.get("email"))));
                if (a == null) {
                    throw new Fail(EMAIL_UNKNOWN);
                }
                x.val("pseudo", a.nick).val("password", a.pwd);
            }
            case "sendnickname", "profile/resetpwd" -> lostIdentifiers(fn, r);
            case "activationremindercount", "profile/get/state" -> {
                Acc me = me(r);
                x.val(fn.endsWith("state") ? "state" : "count", fn.endsWith("state") ? me.state : me.reminders);
            }
            case "profile/get" -> profile(r, x);
            case "profile/update", "visitor/live/update" -> update(r);
            case "profile/description/delete" -> me(r).comment = "";
            case "profile/delete" -> {
                Acc a = me(r);
                a.deleted = true;
                sessions.values().removeIf(s -> s.acc == a);
            }
            case "profiles" -> profiles(r, x);
            case "profiles/count" -> x.val("count", search(r, me(r)).size());
            case "profiles/lastregistered" -> {
                Acc me = me(r);
                users(x, "users", accs.stream().filter(a -> visible(a, me) && !a.visitor && a.sex == r.i("gender", 1))
                        .sorted(Comparator.comparingLong((Acc a) -> -a.created)).limit(20).toList(), me);
            }
            case "profiles/womanfollowers" -> {
                Acc me = me(r);
                users(x, "users", followers(me).stream().filter(a -> a.sex == 1).toList(), me);
            }
            case "live/connect" -> liveConnect(r, x);
            case "visitor/live/connect" -> visitorConnect(r, x);
            case "live/get" -> {
                Acc me = me(r), a = byPid(r.get("persistendIdentification"));
                if (a == null || a.deleted) {
                    throw new Fail(UNKNOWN);
                }
                user(x, "user", a, me);
            }
            case "live/update" -> {
                String[] p = str(r.get("gpsCoordinates")).split(";");
                if (p.length == 2) {
                    position(me(r), p[0], p[1]);
                }
            }
            case "dialog/messages/get", "dialog/messages/get/usersonlines" -> dialogs(me(r), fn.endsWith("onlines"), x);
            case "dialog/messages/get/new/count" -> {
                Acc me = me(r);
                x.val("counter", msgs.stream().filter(m -> m.to == me.id && !m.read && !m.hiddenTo
                        && !me.blocked.contains(m.from)).count());
            }
            case "dialog/messages/send", "dialog/messages/send/auto" -> send(r, x, fn.endsWith("auto"));
            case "dialog/messages/mark/read" -> {
                Acc me = me(r);
                for (String id : r.all("messagesIds")) {
                    msgs.stream().filter(m -> m.to == me.id && String.valueOf(m.id).equals(id)).forEach(m -> m.read = true);
                }
            }
            case "dialog/delete" -> {
                Acc me = me(r);
                for (String pid : r.all("otherUserPersistentId")) {
                    Acc o = byPid(pid);
                    for (Msg m : msgs) {
                        if (o != null && m.from == me.id && m.to == o.id) {
                            m.hiddenFrom = true;
                        } else if (o != null && m.to == me.id && m.from == o.id) {
                            m.hiddenTo = true;
                        }
                    }
                }
            }
            case "dialog/content/upload" -> {
                Media m = upload(me(r), r, 2, 3, false);
                m.transcription = r.get("transcription");
                content(x, "contents", m);
            }
            case "buddy/add", "blacklist/add" -> {
                Acc me = me(r), a = r.i("profileId", 0) > 0 ? byId(r.i("profileId", 0)) : byVid(r.get("volatileId"));
                if (a == null || a.deleted || a == me) {
                    throw new Fail(UNKNOWN);
                }
                if (fn.startsWith("buddy")) {
                    me.blocked.remove(a.id);
                    me.buddies.put(a.id, System.currentTimeMillis());
                } else {
                    me.buddies.remove(a.id);
                    me.blocked.add(a.id);
                }
            }
            case "buddy/remove" -> me(r).buddies.remove(r.i("profileId", 0));
            case "blacklist/remove" -> me(r).blocked.remove(r.i("profileId", 0));
            case "buddies/get" -> {
                Acc me = me(r);
                users(x, "users", live(me.buddies.keySet()), me);
            }
            case "blacklist/get" -> {
                Acc me = me(r);
                users(x, "users", live(me.blocked), me);
            }
            case "followers/get" -> {
                Acc me = me(r);
                users(x, "users", followers(me), me);
                me.followersSeen = System.currentTimeMillis();
            }
            case "profile/content/upload" -> {
                Acc me = me(r);
                me.pic = upload(me, r, 0, 0, true);
                content(x, "contents", me.pic);
            }
            case "content/album/upload" -> {
                Acc me = me(r);
                Media m = upload(me, r, r.i("type", 0), r.i("albumStatus_Id", 2) == 1 ? 1 : 2, true);
                me.album.add(m);
                content(x, "contents", m);
            }
            case "profile/content/set" -> {
                Acc me = me(r);
                String c = str(r.get("content"));
                Media m = media.get(parseInt(tag(c, "databaseId"), parseInt(tag(c, "id"), 0)));
                if (m == null || m.owner != me.id || m.type != 0) {
                    throw new Fail(FAILURE);
                }
                me.pic = m;
                content(x, "content", m);
            }
            case "profile/content/delete" -> me(r).pic = null;
            case "isprofilepicturecensored" -> {
                me(r);
                x.val("censored", false); // no moderation here
            }
            case "profile/isuploadauthorized" -> {
                Acc me = me(r);
                x.val("authorized", !me.visitor && mediaCount(me) < maxMedia).val("sendWarningAlert", false);
            }
            case "content/album/move" -> {
                Acc me = me(r);
                for (Media m : me.album) {
                    if (m.id == r.i("contentsDatabaseId", 0)) {
                        m.status = r.i("albumStatusId", m.status) == 1 ? 1 : 2;
                    }
                }
            }
            case "content/album/delete/contents" -> {
                Acc me = me(r);
                me.album.removeIf(m -> m.id == r.i("contentsDatabaseId", 0));
            }
            case "ra/reasons" -> {
                int l = "fr".equalsIgnoreCase(r.get("language")) ? 1 : 2;
                for (String[] s : reasons) {
                    x.open("reasons").val("id", Integer.parseInt(s[0])).val("label", s[l]).close("reasons");
                }
            }
            case "ra" -> {
                Acc me = me(r), a = byPid(r.get("otherPersistentIdentification"));
                if (a == null) {
                    throw new Fail(UNKNOWN);
                }
                reports.add(me.pid + " reports " + a.pid + " for reason " + r.get("reasonId"));
                me.buddies.remove(a.id);
                me.blocked.add(a.id);
            }
            case "hotline/send", "hotline/sendanonymous" -> {
                String from = fn.endsWith("anonymous") ? "anonymous" : me(r).pid;
                mails.add("hotline from " + from + " <" + r.get("senderAddressMail") + "> to " + r.get("hotlineAddressMail")
                        + ": " + r.get("title") + "\n" + r.get("message"));
            }
            case "rtdn/user/get" -> {
                Acc a = byId(r.i("userId", 0));
                if (a == null) {
                    throw new Fail(UNKNOWN);
                }
                for (String sku : r.all("storeProductName")) {
                    if (a.rtdn.containsKey(sku)) {
                        x.open("results").val("storeProductName", sku).val("type", a.rtdn.get(sku)).close("results");
                    }
                }
            }
            case "rtdn/user/set" -> {
                Acc me = me(r);
                if (me.id != r.i("userId", 0) || blank(r.get("purchaseToken")) || blank(r.get("subscriptionProductId"))) {
                    throw new Fail(FAILURE);
                }
                me.purchases.put(r.get("subscriptionProductId"), r.get("purchaseToken"));
                // the store confirms the token: its notification is a purchase (4)
                me.rtdn.put(r.get("subscriptionProductId"), 4);
            }
            case "npds/registeruser" -> me(r).npds = r.get("npdsChannelId");
            case "npds/deleteuser" -> me(r).npds = null;
            default -> {
                return false;
            }
        }
        return true;
    }

    // --------------------------------------------------------------------------- configuration

    private void configuration(Xml x) {
        conf.forEach(x::val);
        x.open("lastVersionConfiguration").val("versionName", versionName).val("optionalUpdate", optionalUpdate)
                .close("lastVersionConfiguration");
        x.open("dnsBlacklistConfiguration");
        dns.forEach(d -> x.val("dnsNames", d));
        x.close("dnsBlacklistConfiguration");
    }

    /** The seeded department nearest to the given point (the first one without a point). */
    private void localization(Req r, Xml x) {
        double[] p = point(r.get("latitude"), r.get("longitude"));
        String[] best = depts.get(0);
        for (String[] d : depts) {
            if (p != null && metres(p, point(d[3], d[4])) < metres(p, point(best[3], best[4]))) {
                best = d;
            }
        }
        x.val("countryCode", best[0]).val("subdivisionId", best[1]);
    }

    // ------------------------------------------------------------------------ accounts, login

    private void create(Req r, Xml x, boolean sns) throws Fail {
        String login = str(r.get("login")), pwd = r.get("password"), mail = str(r.get("email"));
        if (sns) {
            login = login.replaceAll("[^A-Za-z0-9]", "");
            login = login.substring(0, Math.min(15, login.length()));
            pwd = blank(pwd) ? token().substring(0, 10) : pwd;
        }
        if (!login.matches(PSEUDO_RE)) {
            throw new Fail(LOGIN_INVALID);
        }
        Acc old = byNick(login);
        if (old != null) {
            throw new Fail(old.deleted ? LOGIN_DELETING : LOGIN_TAKEN);
        }
        if (pwd == null || !pwd.matches(PASSWORD_RE)) {
            throw new Fail(PASSWORD_INVALID);
        }
        if (!mail.matches(EMAIL_RE)) {
            throw new Fail(EMAIL_INVALID);
        }
        if (find(b -> !b.visitor && !b.deleted && b.mail.equalsIgnoreCase(mail)) != null) {
            throw new Fail(EMAIL_TAKEN);
        }
        int sex = r.i("sex", -1);
        if (sex < 0 || sex > 2) {
            throw new Fail(SEX_INVALID);
        }
        LocalDate birth = date(r.get("birthdate"), BIRTHDATE);
        if (years(birth) < 18) {
            throw new Fail(AGE);
        }
        Acc a = newAcc(false, System.currentTimeMillis());
        a.nick = login;
        a.pwd = pwd;
        a.mail = mail;
        a.sex = sex;
        a.birth = birth;
        a.country = r.get("country");
        a.dept = r.get("department");
        a.optIn = r.b("optin");
        a.datingSex = r.i("datingSex", 3);
        a.serviceType = r.i("serviceType", 0);
        a.datingType = r.i("datingType", 3);
        place(a, 0);
        x.val("pseudo", a.nick).val("password", a.pwd);
    }

    private void login(Req r, Xml x) throws Fail {
        Acc a;
        String login = r.get("login");
        if (login == null && r.get("userId") != null) {
            a = byId(r.i("userId", 0));
            if (a == null) {
                throw new Fail(UNKNOWN);
            }
        } else {
            if (login == null || !login.matches(PSEUDO_RE)) {
                throw new Fail(LOGIN_INVALID);
            }
            a = byNick(login);
            if (a == null) {
                throw new Fail(UNKNOWN);
            }
            String pwd = r.get("password");
            if (!a.deleted && (pwd == null || !pwd.matches(PASSWORD_RE))) {
                throw new Fail(PASSWORD_INVALID);
            }
            if (!a.deleted && !pwd.equalsIgnoreCase(a.pwd)) {
                throw new Fail(PASSWORD_MISMATCH);
            }
        }
        if (a.deleted) {
            throw new Fail(DELETED);
        }
        Session s = session(a, false);
        Acc me = a;
        x.val("sessionIdentifier", s.sid)
                .val("newFollowersCounter", followers(a).stream().filter(b -> b.buddies.get(me.id) > me.followersSeen).count());
        users(x, "buddies", live(a.buddies.keySet()), a);
        users(x, "blacklist", live(a.blocked), a);
        user(x, "user", a, a);
    }

    private void lostIdentifiers(String fn, Req r) throws Fail {
        String mail = str(r.get("email"));
        if (!mail.matches(EMAIL_RE)) {
            throw new Fail(EMAIL_INVALID);
        }
        Acc a = find(b -> !b.visitor && !b.deleted && b.mail.equalsIgnoreCase(mail));
        if (a == null) {
            throw new Fail(EMAIL_INVALID); // the app tells only 2004 apart: no mail goes out
        }
        mails.add(fn.equals("sendnickname") ? "to " + mail + ": your nickname is " + a.nick
                : "to " + mail + ": reset the password of " + a.nick);
    }

    private void update(Req r) throws Fail {
        Acc a = me(r);
        int sex = r.i("sex", a.sex);
        if (sex < 0 || sex > 2) {
            throw new Fail(SEX_INVALID);
        }
        LocalDate birth = r.get("birthdate") == null ? a.birth : date(r.get("birthdate"), BIRTHDATE_2);
        if (years(birth) < 18) {
            throw new Fail(AGE_2);
        }
        String pwd = r.get("password"), comment = cdata(r.get("comment"));
        if (pwd != null && !pwd.matches(PASSWORD_RE)) {
            throw new Fail(PASSWORD_INVALID);
        }
        if (comment != null && comment.length() > 1000) {
            throw new Fail(COMMENT_INVALID);
        }
        a.sex = sex;
        a.birth = birth;
        a.pwd = pwd != null ? pwd : a.pwd;
        a.comment = comment != null ? comment : a.comment;
        a.country = r.get("country") != null ? r.get("country") : a.country;
        if (r.get("department") != null) {
            a.dept = r.get("department");
            if (!a.gps) {
                place(a, 0);
            }
        }
        a.optIn = r.get("optIn") != null ? r.b("optIn") : a.optIn;
        a.serviceType = r.i("serviceType", a.serviceType);
        a.datingType = r.i("datingType", a.datingType);
        a.datingSex = r.i("datingSex", a.datingSex);
        a.weight = r.i("weight", a.weight);
        a.height = r.i("height", a.height);
    }

    private void profile(Req r, Xml x) throws Fail {
        Acc me = me(r), a = byId(r.i("profileId", 0));
        if (a == null) {
            throw new Fail(UNKNOWN);
        }
        if (a.deleted) {
            throw new Fail(DELETED);
        }
        boolean showPrivate = a == me || a.buddies.containsKey(me.id);
        x.val("showPrivateAlbums", showPrivate).open("user");
        head(x, a);
        if (r.b("retrieveContentsAlbums")) {
            for (int status = 1; status <= 2; status++) {
                // an album's own id and type come after its contents, which close into it too
                x.open("contentsAlbums");
                for (Media m : a.album) {
                    if (m.status == status && (status == 2 || showPrivate)) {
                        content(x, "contents", m);
                    }
                }
                x.val("id", String.valueOf(a.id * 10 + status)).val("isDefault", status == 2).val("status", status)
                        .val("title", status == 1 ? "Private" : "Public").val("type", 0).close("contentsAlbums");
            }
        }
        if (r.b("retrieveInterests")) {
            a.interests.forEach(i -> x.val("interests", i));
        }
        fields(x, a, me);
        x.close("user");
    }

    // ------------------------------------------------------------------------- live, search

    private void liveConnect(Req r, Xml x) throws Fail {
        Session s = ses(r);
        s.live = true;
        s.acc.lastConn = System.currentTimeMillis();
        s.acc.mobileId = r.get("mobileId") != null ? r.get("mobileId") : s.acc.mobileId;
        position(s.acc, r.get("latitude"), r.get("longitude"));
        x.val("volatileId", s.acc.vid);
    }

    private void visitorConnect(Req r, Xml x) throws Fail {
        int sex = r.i("sex", -1);
        if (blank(r.get("login"))) {
            throw new Fail(LOGIN_INVALID);
        }
        if (sex < 0 || sex > 2) {
            throw new Fail(SEX_INVALID);
        }
        LocalDate birth = date(r.get("birthdate"), BIRTHDATE);
        if (years(birth) < 18) {
            throw new Fail(AGE);
        }
        Acc a = newAcc(true, System.currentTimeMillis());
        a.nick = r.get("login");
        a.sex = sex;
        a.birth = birth;
        a.country = r.get("country");
        a.dept = r.get("department");
        a.mobileId = r.get("mobileId");
        place(a, 0);
        position(a, r.get("latitude"), r.get("longitude"));
        Session s = session(a, true);
        x.val("sessionIdentifier", s.sid);
        user(x, "user", a, a);
    }

    private void profiles(Req r, Xml x) throws Fail {
        Acc me = me(r);
        List<Acc> l = new ArrayList<>(search(r, me));
        String last = r.get("lastLoginDate");
        if ("N".equalsIgnoreCase(r.get("direction")) && !blank(last)) {
            try {
                long t = LocalDateTime.parse(last).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                l.removeIf(a -> a.lastConn / 1000 * 1000 >= t);
            } catch (RuntimeException ignored) {
                // an unreadable cursor gives the first page
            }
        }
        users(x, "users", l.subList(0, Math.min(l.size(), Math.max(0, r.i("max", 40)))), me);
    }

    /** The criteria of GetProfiles/GetProfilesCount, newest connection first. */
    private List<Acc> search(Req r, Acc me) {
        int gender = r.i("gender", -1), ageMin = r.i("ageMin", 0), ageMax = r.i("ageMax", 200);
        int service = r.i("serviceType", -1), dating = r.i("datingType", -1);
        int dMin = r.i("distanceMin", 0), dMax = r.i("distanceMax", 0);
        String nick = cdata(r.get("nickname")), keywords = cdata(r.get("keywords")), country = r.get("country");
        List<String> subdivisions = r.all("subdivisions");
        double[] here = point(me.lat, me.lon);
        List<Acc> l = new ArrayList<>();
        for (Acc a : accs) {
            int age = years(a.birth);
            double[] there = point(a.lat, a.lon);
            boolean ok = visible(a, me) && (gender < 0 || a.sex == gender) && age >= ageMin && age <= ageMax
                    && (!r.b("onlyOnline") || online(a)) && (!r.b("onlyRegisteredMember") || !a.visitor)
                    && (!r.b("hasProfilePicture") || a.pic != null) && (!r.b("hasPublicAlbum") || hasPublic(a))
                    && (service <= 0 || (a.serviceType & service) != 0) && (dating <= 0 || (a.datingType & dating) != 0)
                    && (blank(nick) || a.nick.toLowerCase(Locale.ROOT).contains(nick.toLowerCase(Locale.ROOT)))
                    && (blank(keywords) || hasKeyword(a, keywords))
                    && (blank(country) || country.equalsIgnoreCase(a.country))
                    && (subdivisions.isEmpty() || subdivisions.contains(a.dept));
            if (ok && (dMin > 0 || dMax > 0)) {
                double d = here == null || there == null ? -1 : metres(here, there);
                ok = d >= dMin && (dMax <= 0 || d <= dMax);
            }
            if (ok) {
                l.add(a);
            }
        }
        l.sort(Comparator.comparingLong((Acc a) -> -a.lastConn));
        return l;
    }

    private static boolean hasKeyword(Acc a, String keywords) {
        String text = (a.nick + " " + a.comment + " " + String.join(" ", a.interests)).toLowerCase(Locale.ROOT);
        for (String k : keywords.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!k.isEmpty() && text.contains(k)) {
                return true;
            }
        }
        return false;
    }

    // ----------------------------------------------------------------------------- messages

    private void dialogs(Acc me, boolean onlineOnly, Xml x) {
        Map<Integer, List<Msg>> byOther = new LinkedHashMap<>();
        for (Msg m : msgs) {
            if (m.from == me.id && !m.hiddenFrom) {
                byOther.computeIfAbsent(m.to, k -> new ArrayList<>()).add(m);
            } else if (m.to == me.id && !m.hiddenTo) {
                byOther.computeIfAbsent(m.from, k -> new ArrayList<>()).add(m);
            }
        }
        byOther.forEach((id, list) -> {
            Acc o = byId(id);
            if (me.blocked.contains(id) || onlineOnly && !online(o)) {
                return;
            }
            // messages first: the other user's tags must not reach an open message
            x.open("dialogs");
            int index = 0;
            for (Msg m : list) {
                x.open("messages").val("id", m.id).raw("date", time(m.date)).val("text", m.text).val("isRead", m.read)
                        .val("indexInDialog", index++).val("senderPersistentIdentification", byId(m.from).pid)
                        .val("recipientPersistentIdentification", byId(m.to).pid).val("priority", m.priority)
                        .val("property_message_state_read", m.read).val("property_send_auto", m.auto);
                m.contents.forEach(c -> content(x, "contents", c));
                x.close("messages");
            }
            user(x, "otheruser", o, me);
            x.close("dialogs");
        });
    }

    private void send(Req r, Xml x, boolean auto) throws Fail {
        Acc me = me(r);
        String pid = r.get("recipientPersistentId");
        Acc to = blank(pid) ? byVid(r.get("recipientVolatileId")) : byPid(pid);
        if (to == null) {
            throw new Fail(UNKNOWN);
        }
        if (to.deleted) {
            throw new Fail(DELETED);
        }
        if (to.blocked.contains(me.id)) {
            throw new Fail(SENDER_INHIBITED);
        }
        if ((me.state & 264) == 264 || (me.state & 512) == 512) {
            throw new Fail(NOT_ACTIVATED);
        }
        Msg m = new Msg();
        m.id = nextMsg++;
        m.date = System.currentTimeMillis();
        m.from = me.id;
        m.to = to.id;
        m.text = str(cdata(r.get("text")));
        m.priority = (short) r.i("priority", 0);
        m.original = r.i("originalMessageId", 0);
        m.auto = auto;
        String c = r.get("contents");
        if (c != null && media.containsKey(parseInt(tag(c, "id"), 0))) {
            m.contents.add(media.get(parseInt(tag(c, "id"), 0)));
        }
        msgs.add(m);
        // the message id must come before the recipient: every later tag goes to the recipient
        x.val("messageId", m.id);
        user(x, "recipient", to, me);
    }

    // -------------------------------------------------------------------------------- uploads

    private Media upload(Acc me, Req r, int type, int status, boolean picture) throws Fail {
        byte[] data = r.file != null ? r.file : r.get("file") != null ? Base64.getMimeDecoder().decode(r.get("file")) : null;
        if (data == null || data.length == 0) {
            throw new Fail(FAILURE);
        }
        if (picture) {
            int hash = Arrays.hashCode(data);
            if (me.pic != null && me.pic.data != null && me.pic.hash == hash
                    || me.album.stream().anyMatch(m -> m.data != null && m.hash == hash)) {
                throw new Fail(PICTURE_EXISTS);
            }
            if (mediaCount(me) >= maxMedia) {
                throw new Fail(MAX_MEDIA);
            }
        }
        Media m = newMedia(me, type, status);
        m.data = data;
        m.hash = Arrays.hashCode(data);
        m.mime = sniff(data, r.fileType, type);
        return m;
    }

    private static String sniff(byte[] d, String declared, int type) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P') {
            return "image/png";
        }
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (d.length > 8 && new String(d, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")) {
            return "audio/mp4";
        }
        return declared != null ? declared : type == 2 ? "audio/mp4" : "application/octet-stream";
    }

    private int mediaCount(Acc a) {
        return a.album.size() + (a.pic != null && !a.album.contains(a.pic) ? 1 : 0);
    }

    // ------------------------------------------------------------------------------- replies

    private void users(Xml x, String tag, List<Acc> l, Acc viewer) {
        l.forEach(a -> user(x, tag, a, viewer));
    }

    private void user(Xml x, String tag, Acc a, Acc viewer) {
        x.open(tag);
        head(x, a);
        fields(x, a, viewer);
        x.close(tag);
    }

    /** Dating information first (its sex also reaches the user in some handlers), then the picture. */
    private void head(Xml x, Acc a) {
        x.open("datingInformations").val("sex", a.datingSex).val("type", a.datingType).close("datingInformations");
        if (a.pic != null) {
            content(x, "contents", a.pic);
        }
    }

    private void fields(Xml x, Acc a, Acc viewer) {
        x.val("volatileId", a.vid).val("persistendIdentification", a.pid).val("nickname", a.nick).val("sex", a.sex)
                .val("age", years(a.birth)).raw("birthDate", a.birth + "+00:00").val("country", a.country)
                .val("department", a.dept).val("connected", online(a)).val("latitude", a.lat).val("longitude", a.lon);
        if (!a.visitor) {
            x.val("profileId", a.id);
        }
        x.val("withContentsInMessage", true).val("hasImagesAlbums", hasPublic(a)).val("serviceType", a.serviceType)
                .raw("connectionDate", time(a.lastConn)).val("comment", a.comment);
        if (a.weight > 0) {
            x.val("weight", a.weight);
        }
        if (a.height > 0) {
            x.val("height", a.height);
        }
        if (a == viewer) {
            x.val("mail", a.mail).val("optIn", a.optIn ? 1 : 0);
        }
    }

    private void content(Xml x, String tag, Media m) {
        x.open(tag).val("base", "media").val("id", String.valueOf(m.id)).val("type", m.type)
                .val("externalUrl", base + "media?id=" + m.id).val("databaseId", m.id).close(tag);
    }

    /** Local wall time, as the app parses it, with a '+' offset that its getDate cuts off. */
    private static String time(long ms) {
        ZonedDateTime t = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault());
        int off = t.getOffset().getTotalSeconds() / 60;
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").format(t) + String.format("+%02d:%02d", Math.max(off, 0) / 60, Math.max(off, 0) % 60);
    }

    // ------------------------------------------------------------------------------- helpers

    private Session ses(Req r) throws Fail {
        String sid = r.get("sessionIdentifier");
        if (blank(sid)) {
            throw new Fail(SESSION_INVALID);
        }
        Session s = sessions.get(sid);
        long now = System.currentTimeMillis();
        if (s != null && now - s.seen > ttl) {
            sessions.remove(sid);
            s = null;
        }
        if (s == null || s.acc.deleted) {
            throw new Fail(NOT_CONNECTED);
        }
        s.seen = now;
        return s;
    }

    private Acc me(Req r) throws Fail {
        return ses(r).acc;
    }

    private Session session(Acc a, boolean live) {
        Session s = new Session();
        s.sid = token();
        s.acc = a;
        s.seen = System.currentTimeMillis();
        s.live = live;
        sessions.put(s.sid, s);
        return s;
    }

    private boolean online(Acc a) {
        long now = System.currentTimeMillis();
        return !a.deleted && (a.seedOnline || sessions.values().stream().anyMatch(s -> s.acc == a && s.live && now - s.seen <= ttl));
    }

    private boolean visible(Acc a, Acc me) {
        return a != me && !a.deleted && !me.blocked.contains(a.id) && !a.blocked.contains(me.id);
    }

    private static boolean hasPublic(Acc a) {
        return a.album.stream().anyMatch(m -> m.status == 2);
    }

    private List<Acc> followers(Acc me) {
        return accs.stream().filter(b -> !b.deleted && b.buddies.containsKey(me.id)).toList();
    }

    private List<Acc> live(Iterable<Integer> ids) {
        List<Acc> l = new ArrayList<>();
        for (int id : ids) {
            Acc a = byId(id);
            if (a != null && !a.deleted) {
                l.add(a);
            }
        }
        return l;
    }

    private Acc newAcc(boolean visitor, long created) {
        Acc a = new Acc();
        a.id = nextAcc++;
        a.vid = 90_000L + a.id;
        a.visitor = visitor;
        a.pid = visitor ? "Guest" + a.vid : prefix + a.id;
        a.guid = UUID.nameUUIDFromBytes(a.pid.getBytes(StandardCharsets.UTF_8)).toString();
        a.created = created;
        a.lastConn = created;
        accs.add(a);
        return a;
    }

    private Media newMedia(Acc owner, int type, int status) {
        Media m = new Media();
        m.id = nextMedia++;
        m.owner = owner.id;
        m.type = type;
        m.status = status;
        media.put(m.id, m);
        return m;
    }

    /** Without GPS a member stands at its department's seeded point (shifted a little). */
    private void place(Acc a, double shift) {
        for (String[] d : depts) {
            if (d[0].equalsIgnoreCase(a.country) && d[1].equalsIgnoreCase(a.dept)) {
                a.lat = String.valueOf(Double.parseDouble(d[3]) + shift);
                a.lon = String.valueOf(Double.parseDouble(d[4]) + shift);
            }
        }
    }

    private static void position(Acc a, String lat, String lon) {
        if (point(lat, lon) != null) {
            a.lat = lat;
            a.lon = lon;
            a.gps = true;
        }
    }

    private static double[] point(String lat, String lon) {
        try {
            return new double[] {Double.parseDouble(lat), Double.parseDouble(lon)};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double metres(double[] p, double[] q) {
        double dLat = Math.toRadians(q[0] - p[0]), dLon = Math.toRadians(q[1] - p[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(p[0])) * Math.cos(Math.toRadians(q[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    private Acc find(java.util.function.Predicate<Acc> p) {
        return accs.stream().filter(p).findFirst().orElse(null);
    }

    private Acc byId(int id) {
        return find(a -> a.id == id);
    }

    private Acc byPid(String pid) {
        return find(a -> a.pid.equals(pid));
    }

    private Acc byVid(String vid) {
        return find(a -> String.valueOf(a.vid).equals(vid));
    }

    /** Members only; a deleted member keeps its nickname (login answers "deleted"). */
    private Acc byNick(String nick) {
        return find(a -> !a.visitor && a.nick.equalsIgnoreCase(nick));
    }

    private Acc byGuid(String guid, String pseudo) throws Fail {
        Acc a = find(b -> !b.visitor && b.guid.equalsIgnoreCase(str(guid)));
        if (a == null || a.deleted || !blank(pseudo) && !a.nick.equalsIgnoreCase(pseudo)) {
            throw new Fail(UNKNOWN);
        }
        return a;
    }

    private static LocalDate date(String s, int code) throws Fail {
        try {
            LocalDate d = LocalDate.parse(str(s), DateTimeFormatter.BASIC_ISO_DATE);
            if (d.isAfter(LocalDate.now())) {
                throw new Fail(code);
            }
            return d;
        } catch (RuntimeException e) {
            throw new Fail(code);
        }
    }

    private static int years(LocalDate birth) {
        return birth == null ? 0 : Period.between(birth, LocalDate.now()).getYears();
    }

    private static String domain(String mail) {
        return str(mail).replaceAll("^.*@", "").toLowerCase(Locale.ROOT);
    }

    private static String cdata(String s) {
        return s != null && s.startsWith("<![CDATA[") && s.endsWith("]]>") ? s.substring(9, s.length() - 3) : s;
    }

    private static String tag(String xml, String t) {
        Matcher m = Pattern.compile("<" + t + ">([^<]*)</" + t + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static int parseInt(String s, int d) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return d;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
