/*
 * Keeps the app's activities in one list with a lifecycle state for each, and keeps the requests
 * waiting on other apps in its own fields, where Android keeps them in the system. Every activity
 * shares one task, whatever its launch mode or flags. run handles one command, settle lets time
 * pass while follow turns the starts, stops and finishes Robolectric recorded into lifecycle
 * calls, and screen prints the result as text.
 */
package phoneconsole;

/*
 * The phone console: stands in for the phone the app runs on. Under Robolectric it launches the
 * manifest's launcher activity with the app's real Application, reads a user's commands from standard
 * input and prints the visible screen as plain text after each one. It does only what a user (or
 * another app on the phone: account picker, gallery, camera, microphone; or the phone itself: links,
 * home button, location, notification shade, services; or Google's push service) would do.
 * Not a test: JUnitCore runs its one method under Robolectric, from main.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;
import com.m123.chat.android.library.adapter.DrawerItem;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp", shadows = PhoneHardware.Microphone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the pictures the user picks
public class PhoneConsole {
    static final String APP_PACKAGE = "com.m123.chat.android.library";
    static final String HELP = "commands: tap <id|text> | hold <id|text> | type <id> <text> | set <id> <value> [value]"
            + " | menu <title|id> | drawer <text> | back"
            + " | allow | deny | region <country> | wait [ms] | account <name> <email> | pick <file> | record [file] | scroll <id> [up]"
            + " | swipe <id> left|right | launch | screen | quit"
            + " | link <uri> | token <value> | push <key=value> ... | tap notification <n> | gps <latitude> <longitude> | home";

    private static java.nio.channels.FileLock portLock;

    public static void main(String[] args) throws Exception {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // The server's port is fixed by the app's setting: wait while a test run on this machine holds it.
        // Kept in a field: a collected channel closes and lets the lock go.
        portLock = java.nio.channels.FileChannel.open(java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"), "chat-server-port.lock"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE).lock();
        Object server = null;
        try {
            server = Class.forName("chatserver.ChatServer").getMethod("start").invoke(null);
            System.out.println("chat server stand-in started");
        } catch (ClassNotFoundException e) {
            System.out.println("(no chatserver.ChatServer on the class path: no server started)");
        } catch (java.lang.reflect.InvocationTargetException e) {
            System.out.println("(chat server stand-in not started: " + e.getCause().getMessage() + ")");
        }
        int code = 0;
        for (Failure f : new JUnitCore().run(PhoneConsole.class).getFailures()) {
            System.out.println("phone stopped: " + f.getTrace());
            code = 1;
        }
        if (server != null) {
            try {
                server.getClass().getMethod("stop").invoke(server);
            } catch (NoSuchMethodException ignored) {
                // the server lives until the process ends
            }
        }
        System.exit(code);
    }

    private Application app;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, String> state = new IdentityHashMap<>(); // resumed, paused or stopped
    private final List<Object[]> pending = new ArrayList<>(); // {activity, IntentForResult, label}
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<String> notes = new ArrayList<>();
    private final Set<Thread> baseline = new HashSet<>();
    private int toasts;
    /** The phone's own screen over the app ("home screen", overlay settings), or null when the app is in front. */
    private String outside;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Test
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        for (String feature : new String[] {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_ANY,
                PackageManager.FEATURE_MICROPHONE}) {
            shadowOf(pm).setSystemFeature(feature, true);
        }
        Robolectric.setupContentProvider(PhoneHardware.PictureStore.class, MediaStore.AUTHORITY);
        // The phone's browser opens web links, its store app market: links.
        for (String[] other : new String[][] {{"phone.browser", "http", "https"}, {"phone.store", "market"}}) {
            // Each is only an entry in the package manager with no class behind it, so a link it
            // takes opens no page: follow just notes it.
            ComponentName c = new ComponentName(other[0], other[0] + ".Main");
            shadowOf(pm).addActivityIfNotPresent(c);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            for (int i = 1; i < other.length; i++) {
                filter.addDataScheme(other[i]);
            }
            shadowOf(pm).addIntentFilterForActivity(c, filter);
        }
        // Android starts the app's content providers with its process; Robolectric does not.
        android.content.pm.ProviderInfo[] providers = pm.getPackageInfo(APP_PACKAGE, PackageManager.GET_PROVIDERS).providers;
        for (android.content.pm.ProviderInfo provider : providers == null ? new android.content.pm.ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class)).create(provider);
        }
        // The phone's media player plays whatever it is given as a two-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        baseline.addAll(Thread.getAllStackTraces().keySet());
        boolean echo = System.console() == null;
        System.out.println(HELP);
        run("launch");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            if (line == null || line.trim().equals("quit")) {
                break;
            }
            if (echo) {
                System.out.println(line);
            }
            if (!line.isBlank()) {
                run(line.trim());
            }
        }
    }

    private void run(String line) {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        String said = null;
        long waitMs = 6000;
        boolean untilQuiet = true;
        try {
            if ((top() == null || outside != null) && !List.of("launch", "wait", "screen", "record", "link", "token", "push", "gps",
                    "tap", "home", "back", "allow", "deny").contains(w[0])) {
                w[0] = "closed";
                said = top() == null ? "the app is closed: launch opens it" : "the phone shows its " + outside;
            }
            switch (w[0]) {
                case "closed": break;
                case "launch": said = launch(); break;
                case "tap": said = tap(arg); break;
                case "type": said = type(arg); break;
                case "hold": said = hold(arg); break;
                case "set": said = set(arg); break;
                case "menu": said = menu(arg); break;
                case "drawer": said = drawer(arg); break;
                case "back": said = back(); break;
                case "allow": case "deny": said = permission(w[0].equals("allow")); break;
                // Unlike the other commands, wait runs its whole span, 2000 ms by default, even
                // when the app is idle.
                case "wait": waitMs = arg.isEmpty() ? 2000 : Long.parseLong(arg); untilQuiet = false; break;
                case "account": said = account(arg); break;
                case "pick": said = pick(arg); break;
                case "record": said = record(arg); break;
                case "scroll": said = scroll(arg); break;
                case "link": said = link(arg); break;
                case "token": case "push": said = fcm(w[0], arg); break;
                case "gps": said = gps(arg); break;
                case "home": said = leave("home screen"); break;
                case "region": said = region(arg); break;
                case "swipe": said = swipe(arg); break;
                case "screen": break;
                default: said = HELP;
            }
        } catch (Throwable t) {
            said = "crash: " + describe(t);
        }
        settle(waitMs, untilQuiet);
        if (said != null) {
            System.out.println("  (" + said + ")");
        }
        System.out.print(screen());
    }

    // ---- time passes: main looper, background threads, started activities ----

    private void settle(long maxMs, boolean untilQuiet) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        long lastBusy = start;
        while (true) {
            boolean busy = !main.isIdle();
            try {
                main.idle();
                for (View w : windows()) {
                    frame(w);
                }
                busy |= follow();
            } catch (Throwable t) {
                System.out.println("  (crash: " + describe(t) + ")");
            }
            long now = System.currentTimeMillis();
            if (busy || backgroundBusy()) {
                lastBusy = now;
            }
            // Unlike a phone, whose clock keeps running, time here moves only while a command
            // settles: the command ends after 400 ms with no work and nothing due within 1000 ms,
            // or at the cap (6000 ms unless waited), and later tasks wait for the next command.
            if (now - start >= maxMs || untilQuiet && now - lastBusy >= 400 && !dueSoon(main)) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            main.idleFor(Duration.ofMillis(20));
        }
    }

    /** The part of drawing a frame that moves things: scrolls and drawer slides run in computeScroll. */
    private static void frame(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                frame(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private boolean dueSoon(ShadowLooper main) {
        Duration next = main.getNextScheduledTaskTime();
        return next.toMillis() > 0 && next.toMillis() - SystemClock.uptimeMillis() < 1000;
    }

    private boolean backgroundBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t != Thread.currentThread() && !baseline.contains(t) && t.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** Starts what the app asked for, finishes what it finished. True when anything changed. */
    private boolean follow() {
        boolean changed = false;
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(app).getNextStartedActivityForResult()) != null) {
            if (forResult.requestCode >= 0 && !isPermissionRequest(forResult.intent)) {
                pending.add(new Object[] {top(), forResult, outsideLabel(forResult.intent)});
            }
            changed = true;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
            if (isPending(intent) || isPermissionRequest(intent)) {
                continue; // answered with account/pick/back, or allow/deny
            }
            // No settings screen is built: the phone just covers the app, and allow or deny then
            // set the overlay permission through ShadowSettings.
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
                leave("settings: display over other apps -> allow | deny");
                continue;
            }
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            ComponentName c = intent.getComponent();
            String cls = c != null && APP_PACKAGE.equals(packageOf(c)) ? c.getClassName()
                    : ri != null && ri.activityInfo != null && APP_PACKAGE.equals(ri.activityInfo.packageName)
                    ? ri.activityInfo.name : null;
            String other = ri != null && ri.activityInfo != null && ri.activityInfo.packageName.startsWith("phone.")
                    ? ri.activityInfo.packageName.substring(6) : null;
            if (cls == null) {
                notes.add(other != null ? "the phone's " + other + " opened " + intent.getDataString()
                        : "the app opened outside it: " + intent.toUri(0));
            } else {
                outside = null; // the app comes to the front
                start(cls, intent);
            }
        }
        // The services the app starts and stops run as Android runs them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            Intent started = intent;
            String cls = started.getComponent().getClassName();
            try {
                // One instance per service class is created on its first start and kept. startId
                // counts across all services together, where Android numbers each service's starts
                // separately, and the flags are always 0.
                services.computeIfAbsent(cls, c -> Robolectric.buildService(service(c), started).create())
                        .withIntent(started).startCommand(0, ++startId);
            } catch (RuntimeException e) {
                notes.add("no such service: " + cls);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = services.remove(intent.getComponent().getClassName());
            if (sc != null) {
                sc.destroy();
                changed = true;
            }
        }
        for (String cls : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                services.remove(cls).destroy();
                changed = true;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> ac = stack.get(i);
            if (ac.get().isFinishing() || ac.get().isDestroyed()) {
                stack.remove(i);
                end(ac);
                changed = true;
            }
        }
        Activity top = top();
        if (top != null && outside == null && !"resumed".equals(state.get(top))) {
            ActivityController<? extends Activity> ac = stack.get(stack.size() - 1);
            (state.get(top).equals("stopped") ? ac.restart() : ac).resume();
            state.put(top, "resumed");
            changed = true;
        }
        return changed;
    }

    private static Class<? extends Service> service(String cls) {
        try {
            return Class.forName(cls).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(cls, e);
        }
    }

    private String packageOf(ComponentName c) {
        return c.getClassName().startsWith(APP_PACKAGE + ".") ? APP_PACKAGE : c.getPackageName();
    }

    private static boolean isPermissionRequest(Intent intent) {
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction());
    }

    private boolean isPending(Intent intent) {
        for (Object[] p : pending) {
            if (((ShadowActivity.IntentForResult) p[1]).intent == intent) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void start(String cls, Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(cls);
        } catch (ClassNotFoundException e) {
            notes.add("no such activity: " + cls);
            return;
        }
        int flags = intent.getFlags();
        int launchMode = ActivityInfo.LAUNCH_MULTIPLE;
        try {
            launchMode = app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
        } catch (PackageManager.NameNotFoundException ignored) {
            // not in the manifest: started as a standard activity
        }
        // CLEAR_TASK empties the stack even without FLAG_ACTIVITY_NEW_TASK, which Android requires
        // alongside it.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                end(stack.remove(stack.size() - 1));
            }
        }
        int existing = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass() == type) {
                existing = i;
            }
        }
        // Simpler than Android: any launch mode but standard acts as singleTop, and singleTask and
        // the single-instance modes also clear what lies above an existing instance. The instance
        // looked for is the one of that class nearest the top of the single stack, and
        // taskAffinity and FLAG_ACTIVITY_NEW_TASK play no part.
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode != ActivityInfo.LAUNCH_MULTIPLE;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || launchMode >= ActivityInfo.LAUNCH_SINGLE_TASK;
        if (existing >= 0 && (clearTop || singleTop && existing == stack.size() - 1)) {
            while (stack.size() > existing + 1) {
                end(stack.remove(stack.size() - 1));
            }
            if (singleTop) {
                ActivityController<? extends Activity> ac = stack.get(existing);
                if (state.get(ac.get()).equals("resumed")) {
                    ac.pause();
                    state.put(ac.get(), "paused");
                }
                ac.newIntent(intent);
                return; // follow() resumes it
            }
            end(stack.remove(existing));
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && state.get(below.get()).equals("resumed")) {
            below.pause();
            state.put(below.get(), "paused");
        }
        ActivityController<? extends Activity> ac = Robolectric.buildActivity(type, intent);
        stack.add(ac);
        state.put(ac.get(), "created");
        try {
            ac.setup();
        } catch (RuntimeException e) {
            stack.remove(ac);
            state.remove(ac.get());
            throw e;
        }
        state.put(ac.get(), "resumed");
        // The activity below is always stopped, even when the new one is translucent or a dialog,
        // where Android would leave it paused and visible.
        if (below != null && state.get(below.get()).equals("paused")) {
            below.stop();
            state.put(below.get(), "stopped");
        }
    }

    private void end(ActivityController<? extends Activity> ac) {
        Activity a = ac.get();
        String was = state.remove(a);
        if (a.isDestroyed() || was == null) {
            return;
        }
        if (was.equals("resumed")) {
            ac.pause();
        }
        if (!was.equals("stopped")) {
            ac.stop();
        }
        ac.destroy();
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    // ---- user commands ----

    private String launch() {
        // Brings a sent-away app back as it was; with the app already in front, the launcher
        // activity is started again under its launch mode, whereas a phone's launcher icon would
        // bring the existing task forward.
        boolean away = outside != null && top() != null;
        outside = null;
        if (away) {
            return "brought the app back"; // its task comes back to the front
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(APP_PACKAGE);
        ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
        if (ri == null) {
            return "the manifest has no MAIN/LAUNCHER activity for " + APP_PACKAGE;
        }
        main.setClassName(APP_PACKAGE, ri.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(ri.activityInfo.name, main);
        return "launched " + ri.activityInfo.name;
    }

    private String tap(String what) throws Exception {
        if (what.matches("notification \\d+")) {
            return tapNotification(Integer.parseInt(what.substring(13)));
        }
        View v = find(what, false);
        if (v == null) {
            return "nothing on screen called \"" + what + "\"";
        }
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (!x.isEnabled()) {
                return idName(x) + " is disabled: nothing happens";
            }
            if (x.getParent() instanceof AdapterView && !(x.getParent() instanceof AbsSpinner)) {
                AdapterView<?> list = (AdapterView<?>) x.getParent();
                int pos = list.getPositionForView(x);
                list.performItemClick(x, pos, list.getItemIdAtPosition(pos));
                return "tapped row " + pos + " of " + idName(list);
            }
            if (x.getParent() instanceof TabHost) {
                // Robolectric's TabHost keeps the tab labels in itself, with no TabWidget listener: select as that listener does
                TabHost host = (TabHost) x.getParent();
                for (TabHost.TabSpec spec : ReflectionHelpers.<List<TabHost.TabSpec>>getField(shadowOf(host), "tabSpecs")) {
                    if (shadowOf(spec).getIndicatorAsView() == x) {
                        host.setCurrentTabByTag(spec.getTag());
                        return "tapped tab " + flatten(x);
                    }
                }
            }
            // The nearest clickable view, from the target upward, gets performClick with no touch
            // events, so touch listeners and pressed states are skipped, unlike a real tap.
            if (x.isClickable() || x.hasOnClickListeners()) {
                x.performClick();
                return "tapped " + label(x);
            }
        }
        // a finger's touch: what listens to touches gets it
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the view's middle, 50 ms apart, go straight to the view rather than
        // through the window, so no parent can intercept them.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        return "touched " + label(v);
    }

    /** A long press. */
    private String hold(String what) {
        View v = find(what, false);
        if (v == null) {
            return "nothing on screen called \"" + what + "\"";
        }
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x.isLongClickable() || x.getParent() instanceof AdapterView && !(x.getParent() instanceof AbsSpinner)) {
                x.performLongClick();
                return "held " + label(x);
            }
        }
        return label(v) + " does nothing on a long press";
    }

    /** Moves a slider or seek bar, spins a date picker, or chooses a spinner entry (by its text). */
    private String set(String arg) {
        String[] p = arg.split("\\s+", 2);
        View v = find(p[0], true);
        String value = p.length > 1 ? p[1].trim() : "";
        if (v == null || value.isEmpty()) {
            return v == null ? "nothing on screen called " + p[0] : "usage: set <id> <value> [value]";
        }
        if (!v.isEnabled()) {
            return idName(v) + " is disabled: nothing happens";
        }
        if (v instanceof DatePicker) {
            String[] d = value.split("-");
            ((DatePicker) v).updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
        } else if (v instanceof RatingBar) {
            ((RatingBar) v).setRating(Float.parseFloat(value));
        } else if (v instanceof SeekBar) {
            ((SeekBar) v).setProgress(Integer.parseInt(value));
        } else if (v instanceof RangeSlider) {
            List<Float> values = new ArrayList<>();
            for (String x : value.split("\\s+")) {
                values.add(Float.parseFloat(x));
            }
            ((RangeSlider) v).setValues(values);
        } else if (v instanceof Slider) {
            ((Slider) v).setValue(Float.parseFloat(value));
        } else if (v instanceof AbsSpinner) {
            AbsSpinner sp = (AbsSpinner) v;
            int found = -1;
            for (int i = 0; i < sp.getCount() && found < 0; i++) {
                View row = sp.getAdapter().getView(i, null, sp);
                found = flatten(row).equalsIgnoreCase(value) || String.valueOf(sp.getItemAtPosition(i)).equalsIgnoreCase(value) ? i : -1;
            }
            if (found < 0) {
                return idName(v) + " has no entry " + value;
            }
            sp.setSelection(found);
        } else {
            return idName(v) + " is not a slider, seek bar, date picker or spinner";
        }
        return "set " + idName(v) + " to " + value;
    }

    private String type(String arg) {
        String[] p = arg.split("\\s+", 2);
        View v = find(p[0], true);
        EditText field = v instanceof EditText ? (EditText) v : v instanceof ViewGroup ? firstEditText((ViewGroup) v) : null;
        if (field == null) {
            return "no text field called " + p[0];
        }
        field.requestFocus();
        // The whole text is set at once with no key events and replaces what was there, so a text
        // watcher sees one change, not one per letter.
        field.setText(p.length > 1 ? p[1] : "");
        field.setSelection(field.length());
        return "typed into " + idName(field);
    }

    private EditText firstEditText(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            EditText e = c instanceof EditText ? (EditText) c : c instanceof ViewGroup ? firstEditText((ViewGroup) c) : null;
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    private String menu(String what) {
        Activity a = top();
        Menu menu = optionsMenu(a);
        boolean seen = false;
        for (MenuItem item : items(menu)) {
            if (what.equalsIgnoreCase(String.valueOf(item.getTitle())) || what.equals(entry(item.getItemId()))) {
                seen = true;
                if (item.isVisible() && item.isEnabled()) {
                    // Goes straight to the activity's onMenuItemSelected, so an
                    // OnMenuItemClickListener or intent set on the item itself does not run, as it
                    // would when Android invokes a tapped item.
                    a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                    return "chose menu " + item.getTitle();
                }
            }
        }
        return seen ? "menu item " + what + " is not available" : "no menu item " + what;
    }

    private String drawer(String what) {
        DrawerLayout dl = findType(top().getWindow().getDecorView(), DrawerLayout.class);
        ListView list = dl == null ? null : drawerList(dl);
        if (list == null) {
            return "no drawer with a list on this screen";
        }
        View drawer = list;
        while (drawer.getParent() != dl) {
            drawer = (View) drawer.getParent();
        }
        // Opens without animation and clicks the row at once; a row scrolled out of the list is
        // built fresh from the adapter and clicked though never shown, where a user would first
        // scroll to it.
        dl.openDrawer(drawer, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (int i = 0; i < list.getCount(); i++) {
            String row = drawerRow(list, i);
            if (row.toLowerCase(Locale.ROOT).contains(what.toLowerCase(Locale.ROOT))) {
                View shown = i >= list.getFirstVisiblePosition() && i <= list.getLastVisiblePosition()
                        ? list.getChildAt(i - list.getFirstVisiblePosition()) : list.getAdapter().getView(i, null, list);
                list.performItemClick(shown, i, list.getItemIdAtPosition(i));
                return "chose drawer item " + row;
            }
        }
        return "no drawer item " + what;
    }

    private String back() {
        if (outside != null && top() != null) {
            if (outside.equals("home screen")) {
                return "the home screen has nothing to go back to";
            }
            outside = null;
            return "left the settings";
        }
        Object[] p = lastPending();
        if (p != null) {
            return answer(p, Activity.RESULT_CANCELED, null, "left " + ((String) p[2]).split(" ->")[0]);
        }
        if (pendingPermission() != null) {
            return permission(false);
        }
        List<View> windows = windows();
        if (windows.isEmpty()) {
            return "the app is closed";
        }
        View topWindow = windows.get(windows.size() - 1);
        Dialog d = dialogOf(topWindow);
        DrawerLayout dl = findType(topWindow, DrawerLayout.class);
        for (int i = 0; dl != null && i < dl.getChildCount(); i++) {
            if (isDrawer(dl.getChildAt(i)) && dl.isDrawerOpen(dl.getChildAt(i))) {
                dl.closeDrawers();
                return "closed the drawer";
            }
        }
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, KeyEvent.KEYCODE_BACK, 0);
            if (d != null) {
                d.dispatchKeyEvent(key);
            } else if (topWindow == top().getWindow().getDecorView()) {
                top().dispatchKeyEvent(key);
            } else {
                topWindow.dispatchKeyEvent(key);
            }
        }
        return "pressed back";
    }

    private String permission(boolean allow) {
        if (outside != null && outside.startsWith("settings: display over other apps")) {
            ShadowSettings.setCanDrawOverlays(allow);
            outside = null; // the user goes back to the app
            return (allow ? "allowed" : "denied") + " display over other apps";
        }
        ShadowActivity.PermissionsRequest req = pendingPermission();
        if (req == null) {
            return UserMessagingPlatform.answerPrivacyOptionsForm(allow) ? (allow ? "consented" : "refused")
                    + " in the privacy options form" : "no permission request is open";
        }
        // All requested permissions are granted or denied together, where Android's dialog asks
        // for one group at a time and lets some be refused.
        answered.add(req);
        int[] results = new int[req.requestedPermissions.length];
        if (allow) {
            shadowOf(app).grantPermissions(req.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(req.requestedPermissions);
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        top().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        return (allow ? "allowed " : "denied ") + String.join(", ", req.requestedPermissions);
    }

    private ShadowActivity.PermissionsRequest pendingPermission() {
        Activity a = top();
        ShadowActivity.PermissionsRequest req = a == null ? null : shadowOf(a).getLastRequestedPermission();
        return req == null || answered.contains(req) ? null : req;
    }

    /** As Google's account picker or the Facebook app: the chosen account comes back in the result the sign-in library reads. */
    private String account(String arg) throws Exception {
        int at = arg.lastIndexOf(' ');
        if (at < 0 || !arg.substring(at + 1).contains("@")) {
            return "usage: account <name> <email>";
        }
        String name = arg.substring(0, at).trim();
        String email = arg.substring(at + 1);
        for (int i = pending.size() - 1; i >= 0; i--) {
            Object[] p = pending.get(i);
            String label = (String) p[2];
            // The Facebook result carries a random token and a user id taken from the email's
            // hash, so the same email always gets the same id.
            if (label.startsWith("Facebook")) {
                // as the Facebook app: a token, with the account it is for (the Facebook stand-in answers /me from it)
                Intent data = new Intent().putExtra("access_token", java.util.UUID.randomUUID().toString())
                        .putExtra("user_id", Integer.toString(Math.abs(email.hashCode()))).putExtra("name", name).putExtra("email", email);
                return answer(p, Activity.RESULT_OK, data, "signed in to Facebook as " + name + " <" + email + ">");
            }
            if (label.startsWith("Google")) {
                Class<?> acc = Class.forName("com.google.android.gms.auth.api.signin.GoogleSignInAccount");
                // The account carries no id token or server auth code, and its expiry is an hour
                // from now.
                String json = new org.json.JSONObject().put("id", Integer.toString(Math.abs(email.hashCode())))
                        .put("email", email).put("displayName", name).put("givenName", name)
                        .put("expirationTime", Long.toString(System.currentTimeMillis() / 1000 + 3600))
                        .put("obfuscatedIdentifier", email)
                        .put("grantedScopes", new org.json.JSONArray().put("email").put("profile").put("openid")).toString();
                Object account = null;
                for (Method m : acc.getMethods()) {
                    if (m.getReturnType() == acc && m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) {
                        account = m.invoke(null, json);
                    }
                }
                Object ok = Class.forName("com.google.android.gms.common.api.Status").getField("RESULT_SUCCESS").get(null);
                Intent data = new Intent().putExtra("googleSignInAccount", (Parcelable) account)
                        .putExtra("googleSignInStatus", (Parcelable) ok);
                return answer(p, Activity.RESULT_OK, data, "signed in to Google as " + name + " <" + email + ">");
            }
        }
        return "no sign-in is waiting for an account";
    }

    /** As the gallery or the camera: the picture the user names. */
    private String pick(String path) throws Exception {
        File file = new File(path);
        if (!file.isFile() || BitmapFactory.decodeFile(file.getPath()) == null) {
            return "not a picture file: " + file.getAbsolutePath();
        }
        for (int i = pending.size() - 1; i >= 0; i--) {
            Object[] p = pending.get(i);
            Intent request = ((ShadowActivity.IntentForResult) p[1]).intent;
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
                Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (out == null) {
                    // Without EXTRA_OUTPUT the whole picture goes back as "data", where a phone's
                    // camera returns only a small thumbnail there.
                    return answer(p, Activity.RESULT_OK, new Intent().putExtra("data",
                            BitmapFactory.decodeFile(file.getPath())), "took a picture");
                }
                if (MediaStore.AUTHORITY.equals(out.getAuthority())) {
                    Files.copy(file.toPath(), PhoneHardware.PictureStore.file(ContentUris.parseId(out)).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } else if ("file".equals(out.getScheme())) {
                    Files.copy(file.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
                        Files.copy(file.toPath(), os);
                    }
                }
                return answer(p, Activity.RESULT_OK, null, "took a picture into " + out);
            }
            if (((String) p[2]).startsWith("gallery")) {
                Uri uri = PhoneHardware.PictureStore.add(file);
                return answer(p, Activity.RESULT_OK, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        "picked " + file.getName() + " as " + uri);
            }
        }
        return "no picture picker is open";
    }

    private String record(String path) throws Exception {
        String target = PhoneHardware.Microphone.lastPath;
        if (target == null) {
            return "the app has given the microphone no file yet";
        }
        File from = path.isEmpty() ? null : new File(path);
        if (from != null && !from.isFile()) {
            return "no such file: " + from.getAbsolutePath();
        }
        return "microphone wrote " + PhoneHardware.Microphone.record(target, from) + " bytes to " + target;
    }

    private String scroll(String arg) {
        String[] p = arg.split("\\s+");
        View v = find(p[0], true);
        if (v == null) {
            return "nothing on screen called " + p[0];
        }
        // Jumps at once by four fifths of the view's height, at least 100 px, with no fling: a 500
        // px list moves 400, a 100 px one moves 100.
        int dy = (p.length > 1 && p[1].equals("up") ? -1 : 1) * Math.max(v.getHeight() * 4 / 5, 100);
        if (v instanceof ListView) {
            ((ListView) v).scrollListBy(dy);
        } else {
            v.scrollBy(0, dy);
        }
        return "scrolled " + idName(v);
    }

    /** The home button, or a phone screen that covers the app: the app's activity is paused and stopped. */
    private String leave(String where) {
        // Pauses and stops without performUserLeaving, so onUserLeaveHint never runs, though
        // Android calls it when the user presses home.
        ActivityController<? extends Activity> ac = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (ac != null && state.get(ac.get()).equals("resumed")) {
            ac.pause();
        }
        if (ac != null && !state.get(ac.get()).equals("stopped")) {
            ac.stop();
            state.put(ac.get(), "stopped");
        }
        outside = where;
        return "the phone shows its " + where;
    }

    /** A link opened on the phone: the VIEW intent goes to the app whose manifest filters take it. */
    private String link(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(view, 0)) {
            if (APP_PACKAGE.equals(ri.activityInfo.packageName)) {
                // Only the app's own activities are tried: a link the app does not claim opens
                // nothing, not even the phone's browser added in phone().
                outside = null;
                start(ri.activityInfo.name, view);
                return "opened " + uri + " with " + ri.activityInfo.name;
            }
        }
        return "the app takes no link " + uri;
    }

    /** As Firebase Cloud Messaging: a new registration token, or a data message, to the manifest's messaging service. */
    private String fcm(String what, String arg) throws Exception {
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(APP_PACKAGE), 0);
        if (found.isEmpty() || arg.isEmpty()) {
            return found.isEmpty() ? "the manifest has no messaging service" : "usage: token <value> | push <key=value> ...";
        }
        // A fresh service instance is created for each call and destroyed after it, and only the
        // first service found for the messaging action gets the call.
        ServiceController<? extends Service> sc = Robolectric.buildService(service(found.get(0).serviceInfo.name)).create();
        com.google.firebase.messaging.FirebaseMessagingService fcm = (com.google.firebase.messaging.FirebaseMessagingService) sc.get();
        Bundle data = new Bundle();
        // The sender is always "fcm" and the message id comes from uptime, not from a real sender
        // or server.
        data.putString("from", "fcm");
        data.putString("google.message_id", "0:" + SystemClock.uptimeMillis());
        for (String pair : arg.split("\\s+(?=[^\\s=]+=)")) {
            data.putString(pair.split("=", 2)[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
        }
        // FCM calls the service on its own worker thread
        Thread worker = new Thread(() -> {
            if (what.equals("token")) {
                fcm.onNewToken(arg);
            } else {
                fcm.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
            }
        }, "fcm");
        worker.start();
        worker.join();
        sc.destroy();
        return what.equals("token") ? "FCM gave the phone the token " + arg : "FCM delivered " + data.keySet().size() + " pairs";
    }

    /** As the notification shade: sends the content intent of the nth notification, and clears an auto-cancel one. */
    private String tapNotification(int n) throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        StatusBarNotification[] shown = nm.getActiveNotifications();
        if (n < 1 || n > shown.length) {
            return "no notification " + n;
        }
        Notification notification = shown[n - 1].getNotification();
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            nm.cancel(shown[n - 1].getTag(), shown[n - 1].getId());
        }
        if (notification.contentIntent == null) {
            return "notification " + n + " opens nothing";
        }
        notification.contentIntent.send();
        shadowOf(app).getNextStartedActivityForResult(); // a plain start, that Robolectric also files under the request code
        return "tapped notification " + n;
    }

    /** The phone's GPS and network providers get this fix. */
    private String gps(String arg) {
        String[] p = arg.split("\\s+");
        if (p.length != 2) {
            return "usage: gps <latitude> <longitude>";
        }
        LocationManager lm = app.getSystemService(LocationManager.class);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(Double.parseDouble(p[0]));
            fix.setLongitude(Double.parseDouble(p[1]));
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            if (!lm.isProviderEnabled(provider)) {
                // A provider that is off is switched on, which a phone's location setting would
                // not do by itself; both providers get the same fix, with no accuracy.
                shadowOf(lm).setProviderEnabled(provider, true);
            }
            shadowOf(lm).simulateLocation(fix);
        }
        return "the phone is at " + p[0] + ", " + p[1];
    }

    /** A finger dragged across the view from one side to the other: left brings in what is to its right. */
    private String swipe(String arg) {
        String[] p = arg.split("\\s+");
        View v = find(p[0], true);
        if (v == null || p.length < 2 || !p[1].matches("left|right")) {
            return v == null ? "nothing on screen called " + p[0] : "usage: swipe <id> left|right";
        }
        // From its very edge, as a finger turns a pager's page even over pictures that have their own pager.
        float from = p[1].equals("left") ? v.getWidth() - 1 : 1;
        float to = v.getWidth() - from;
        float y = v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, down + i * 10L, action, from + (to - from) * Math.min(i, 10) / 10, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        return "swiped " + idName(v) + " " + p[1];
    }

    /** The phone's region (Settings > Languages & region); its language stays as it was. */
    private String region(String country) {
        Locale locale = new Locale(Locale.getDefault().getLanguage(), country.toUpperCase(Locale.ROOT));
        Locale.setDefault(locale);
        // Only the default locale and the resource qualifiers change; activities already shown are
        // not recreated, as Android would recreate them on a locale change.
        RuntimeEnvironment.setQualifiers("+" + locale.getLanguage() + "-r" + locale.getCountry());
        return "the phone's region is " + locale.getDisplayCountry(Locale.ENGLISH);
    }

    private String answer(Object[] p, int resultCode, Intent data, String said) {
        pending.remove(p);
        shadowOf((Activity) p[0]).receiveResult(((ShadowActivity.IntentForResult) p[1]).intent, resultCode, data);
        return said;
    }

    private Object[] lastPending() {
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (((Activity) pending.get(i)[0]).isDestroyed()) {
                pending.remove(i);
            }
        }
        return pending.isEmpty() ? null : pending.get(pending.size() - 1);
    }

    private static String outsideLabel(Intent i) {
        String s = i.getAction() + " " + i.getType() + " " + i.getComponent() + " " + i.getPackage();
        if (s.contains("GOOGLE_SIGN_IN") || s.contains("SignInHubActivity") || s.contains("com.google.android.gms")) {
            return "Google sign-in -> account <name> <email> | back";
        }
        if (s.contains("com.facebook")) {
            return "Facebook login -> account <name> <email> | back";
        }
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) {
            return "camera -> pick <file> | back";
        }
        if (s.contains("image/") || Intent.ACTION_GET_CONTENT.equals(i.getAction()) || Intent.ACTION_PICK.equals(i.getAction())
                || Intent.ACTION_OPEN_DOCUMENT.equals(i.getAction()) || s.contains("PICK_IMAGES")) {
            return "gallery -> pick <file> | back";
        }
        return "outside app " + i.toUri(0) + " -> back";
    }

    // ---- what is on screen ----

    /** Root views of the windows on screen for the top activity, bottom first. */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        Activity a = outside == null ? top() : null;
        if (a != null) {
            out.add(a.getWindow().getDecorView());
        }
        try {
            Object wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field f = wmg.getClass().getDeclaredField("mViews");
            f.setAccessible(true);
            for (Object o : new ArrayList<>((List<?>) f.get(wmg))) {
                View r = (View) o;
                // a service's windows (overlays) show over any screen
                if ((a == null || r != a.getWindow().getDecorView()) && r.getVisibility() == View.VISIBLE && r.isAttachedToWindow()
                        && (a != null && activityOf(r.getContext()) == a || overlay(r))) {
                    out.add(r);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static boolean overlay(View root) {
        return root.getLayoutParams() instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private Dialog dialogOf(View root) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && d.getWindow().peekDecorView() == root) {
                return d;
            }
        }
        return null;
    }

    /** A view on screen by id name, then text, then content description, then part of a text; dialogs first. */
    private View find(String what, boolean byIdOnly) {
        List<View> windows = windows();
        Collections.reverse(windows);
        for (View w : windows) {
            for (int pass = 0; pass < (byIdOnly ? 1 : 4); pass++) {
                View v = match(w, what, pass);
                if (v != null) {
                    return v;
                }
            }
            if (dialogOf(w) != null) {
                return null; // a dialog covers the screen behind it
            }
        }
        return null;
    }

    private View match(View v, String what, int pass) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
        String desc = v.getContentDescription() == null ? "" : v.getContentDescription().toString();
        if (pass == 0 && (what.equals(idName(v)) || ("android:" + what).equals(idName(v))) || pass == 1 && text.equalsIgnoreCase(what)
                || pass == 2 && desc.equalsIgnoreCase(what)
                || pass == 3 && text.toLowerCase(Locale.ROOT).contains(what.toLowerCase(Locale.ROOT))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                View m = onScreen(g, c) ? match(c, what, pass) : null;
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /** Off to the side (closed drawers, other pages of a pager) is not on screen. */
    private static boolean onScreen(ViewGroup parent, View child) {
        int w = parent.getWidth();
        // Only the horizontal position is checked, so a row scrolled out of sight above or below
        // still counts as on screen and can be tapped.
        return w == 0 || child.getRight() > parent.getScrollX() && child.getLeft() < parent.getScrollX() + w;
    }

    private String screen() {
        StringBuilder out = new StringBuilder();
        Activity a = outside == null ? top() : null;
        Map<View, Fragment> fragmentViews = new IdentityHashMap<>();
        if (a == null) {
            out.append(top() == null ? "=== home screen: the app is closed (launch opens it)\n" : "=== the phone's " + outside + "\n");
        } else {
            CharSequence title = a.getTitle();
            if (a instanceof AppCompatActivity && ((AppCompatActivity) a).getSupportActionBar() != null) {
                title = ((AppCompatActivity) a).getSupportActionBar().getTitle();
            }
            out.append("=== ").append(a.getClass().getSimpleName()).append(title == null ? "" : "  \"" + title + "\"").append('\n');
            if (a instanceof FragmentActivity) {
                String f = fragments(((FragmentActivity) a).getSupportFragmentManager().getFragments(), fragmentViews);
                if (!f.isEmpty()) {
                    out.append("fragments: ").append(f).append('\n');
                }
            }
        }
        for (View w : windows()) {
            Dialog d = dialogOf(w);
            if (a == null || w != a.getWindow().getDecorView()) {
                String owner = "";
                for (Map.Entry<View, Fragment> e : fragmentViews.entrySet()) {
                    if (e.getValue() instanceof DialogFragment && ((DialogFragment) e.getValue()).getDialog() == d) {
                        owner = " of " + e.getValue().getClass().getSimpleName();
                    }
                }
                out.append("--- ").append(d != null ? "dialog " + d.getClass().getSimpleName() + owner : overlay(w) ? "overlay" : "popup").append('\n');
            }
            dump(w, 1, out, fragmentViews);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            Toast t = ShadowToast.getLatestToast();
            String text = ShadowToast.getTextOfLatestToast();
            out.append("toast: \"").append(text != null ? text : t.getView() != null ? flatten(t.getView()) : "").append("\"\n");
        }
        int shade = 0;
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            out.append("notification ").append(++shade).append(": ").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" - ").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        List<String> items = new ArrayList<>();
        for (MenuItem item : items(a == null ? null : optionsMenu(a))) {
            items.add(item.getTitle() + (item.isVisible() ? "" : " (hidden)") + (item.isEnabled() ? "" : " (disabled)"));
        }
        if (!items.isEmpty()) {
            out.append("menu: ").append(String.join(" | ", items)).append('\n');
        }
        DrawerLayout dl = a == null ? null : findType(a.getWindow().getDecorView(), DrawerLayout.class);
        ListView list = dl == null ? null : drawerList(dl);
        if (list != null && list.getAdapter() != null) {
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) {
                rows.add(drawerRow(list, i));
            }
            out.append("drawer: ").append(String.join(" | ", rows)).append('\n');
        }
        ShadowActivity.PermissionsRequest req = pendingPermission();
        if (req != null) {
            out.append("asks permission: ").append(String.join(", ", req.requestedPermissions)).append(" -> allow | deny\n");
        }
        if (UserMessagingPlatform.isPrivacyOptionsFormShown()) {
            out.append("privacy options form: consent to personalised ads? -> allow | deny\n");
        }
        lastPending();
        for (Object[] p : pending) {
            out.append("waiting for: ").append(p[2]).append('\n');
        }
        for (String n : notes) {
            out.append("note: ").append(n).append('\n');
        }
        notes.clear();
        return out.toString();
    }

    /** Shown fragments as "A @container > [B, C]"; notes where each one's views and dialogs are. */
    private String fragments(List<Fragment> list, Map<View, Fragment> views) {
        List<String> out = new ArrayList<>();
        for (Fragment f : list) {
            if (!f.isAdded() || f.isHidden()) {
                continue;
            }
            if (f.getView() != null) {
                views.put(f.getView(), f);
            }
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                views.put(((DialogFragment) f).getDialog().getWindow().getDecorView(), f);
            } else if (f.getView() == null) {
                continue; // headless fragments show nothing
            }
            String inner = fragments(f.getChildFragmentManager().getFragments(), views);
            out.add(f.getClass().getSimpleName() + (f.getId() != 0 ? " @" + idName(f.getId()) : "")
                    + (inner.isEmpty() ? "" : " > [" + inner + "]"));
        }
        return String.join(", ", out);
    }

    private void dump(View v, int depth, StringBuilder out, Map<View, Fragment> fragmentViews) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String pad = "  ".repeat(depth);
        Fragment f = fragmentViews.get(v);
        if (f != null && !(f instanceof DialogFragment)) {
            out.append(pad).append('[').append(f.getClass().getSimpleName()).append("]\n");
            depth++;
            pad += "  ";
        }
        String id = idName(v);
        boolean pager = v instanceof RecyclerView && v.getParent() instanceof ViewPager2;
        if (v instanceof AdapterView && !(v instanceof AbsSpinner) || v instanceof RecyclerView && !pager) {
            ViewGroup list = (ViewGroup) v;
            Adapter ad = v instanceof AdapterView ? ((AdapterView<?>) v).getAdapter() : null;
            RecyclerView.Adapter<?> rad = v instanceof RecyclerView ? ((RecyclerView) v).getAdapter() : null;
            int count = ad != null ? ad.getCount() : rad != null ? rad.getItemCount() : 0;
            out.append(pad).append(id).append(" list, ").append(count).append(" items").append(flags(v)).append('\n');
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row.getVisibility() == View.VISIBLE) {
                    out.append(pad).append("  - ").append(flatten(row)).append('\n');
                }
            }
            return;
        }
        if (v instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) v);
            String page = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                    : web.getLastLoadData() != null ? web.getLastLoadData().data : null;
            out.append(pad).append(id).append(" web page ").append(web.getLastLoadedUrl() != null ? web.getLastLoadedUrl() : "")
                    .append(page == null ? "" : " \"" + abbreviate(page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()) + "\"")
                    .append('\n');
            return;
        }
        if (v instanceof DatePicker) {
            DatePicker d = (DatePicker) v;
            out.append(pad).append(id).append(String.format(Locale.ROOT, " date %04d-%02d-%02d", d.getYear(), d.getMonth() + 1,
                    d.getDayOfMonth())).append(flags(v)).append('\n');
            return;
        }
        if (v instanceof AbsSpinner) {
            View sel = ((AbsSpinner) v).getSelectedView();
            out.append(pad).append(id).append(" choice: ").append(sel == null ? "-" : flatten(sel)).append(flags(v)).append('\n');
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (onScreen(g, g.getChildAt(i))) {
                    dump(g.getChildAt(i), depth, out, fragmentViews);
                }
            }
            return;
        }
        String what = leaf(v);
        if (what != null && (v.getId() != View.NO_ID || !what.isEmpty())) {
            out.append(pad).append(id).append(' ').append(what).append(flags(v)).append('\n');
        }
    }

    /** How a single view reads: text, hint, check box, picture, progress. Null when it shows nothing to tell. */
    private static String leaf(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString().trim().replace('\n', ' ');
            String kind = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ")
                    : v instanceof EditText ? "field " : v instanceof android.widget.Button ? "button " : "";
            if (s.isEmpty() && t.getHint() != null) {
                return kind + "(hint: " + t.getHint() + ")";
            }
            return (kind + (s.isEmpty() ? "" : "\"" + s + "\"")).trim();
        }
        if (v instanceof ImageView) {
            return "[image" + (v.getContentDescription() != null ? ": " + v.getContentDescription() : "") + "]";
        }
        if (v instanceof RangeSlider) {
            return "slider " + ((RangeSlider) v).getValues();
        }
        if (v instanceof Slider) {
            return "slider " + ((Slider) v).getValue();
        }
        if (v instanceof RatingBar) {
            return "rating " + ((RatingBar) v).getRating();
        }
        if (v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            return p.isIndeterminate() ? "[busy]" : "[progress " + p.getProgress() + "/" + p.getMax() + "]";
        }
        boolean plain = v.getClass() == View.class || v instanceof android.widget.Space;
        return v.getId() != View.NO_ID && (!plain || v.isClickable()) ? v.getClass().getSimpleName() : null;
    }

    private static String abbreviate(String s) {
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    private static String flags(View v) {
        return v.isEnabled() ? "" : " (disabled)";
    }

    /** A list row or drawer item on one line. */
    private String flatten(View v) {
        List<String> parts = new ArrayList<>();
        flatten(v, parts);
        return String.join(" | ", parts);
    }

    private void flatten(View v, List<String> parts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                flatten(((ViewGroup) v).getChildAt(i), parts);
            }
        } else if (v instanceof TextView || v instanceof ProgressBar) {
            String s = leaf(v);
            if (s != null && !s.isEmpty()) {
                parts.add(s.replace("\"", ""));
            }
        } else if (v instanceof ImageView && v.getContentDescription() != null) {
            parts.add("[" + v.getContentDescription() + "]");
        } else if (v instanceof ImageView && v.getId() != View.NO_ID) {
            parts.add("[" + idName(v) + "]");
        }
    }

    /** A drawer row shows its item's icon (and a badge): the icon reads as the adapter item's label. */
    private String drawerRow(ListView list, int i) {
        String label = ((DrawerItem) list.getItemAtPosition(i)).getLabel();
        return flatten(list.getAdapter().getView(i, null, list)).replace("[imageViewIcon]", "[" + label + "]");
    }

    private ListView drawerList(DrawerLayout dl) {
        for (int i = 0; i < dl.getChildCount(); i++) {
            View c = dl.getChildAt(i);
            if (isDrawer(c)) {
                ListView l = c instanceof ListView ? (ListView) c : findType(c, ListView.class);
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    private static boolean isDrawer(View c) {
        int g = Gravity.getAbsoluteGravity(((DrawerLayout.LayoutParams) c.getLayoutParams()).gravity, c.getLayoutDirection());
        return (g & (Gravity.LEFT | Gravity.RIGHT)) != 0;
    }

    private static <T> T findType(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = findType(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private final Set<Menu> ownMenus = Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** The menu the activity made for its action bar, else one made as the phone's menu key would. */
    private Menu optionsMenu(Activity a) {
        Menu menu = shadowOf(a).getOptionsMenu();
        // Without an action-bar menu the panel menu is built anew on every call, so the app's
        // onCreateOptionsMenu runs for each command's screen print, where Android builds it once
        // and only prepares it again.
        if (menu == null || ownMenus.contains(menu)) {
            menu = new MenuBuilder(a);
            if (a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)) {
                a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
            } else {
                menu.clear();
            }
            ownMenus.add(menu);
        }
        return menu;
    }

    private static List<MenuItem> items(Menu menu) {
        List<MenuItem> out = new ArrayList<>();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            out.add(menu.getItem(i));
            // A sub-menu's items open from a visible parent item.
            if (menu.getItem(i).hasSubMenu() && menu.getItem(i).isVisible()) {
                out.addAll(items(menu.getItem(i).getSubMenu()));
            }
        }
        return out;
    }

    private String idName(View v) {
        return v.getId() == View.NO_ID ? "-" : idName(v.getId());
    }

    private String idName(int id) {
        String e = entry(id);
        return e != null ? e : "#" + Integer.toHexString(id);
    }

    private String entry(int id) {
        if (id == 0 || id == View.NO_ID) {
            return null;
        }
        try {
            String pkg = app.getResources().getResourcePackageName(id);
            return (pkg.equals("android") ? "android:" : "") + app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String label(View v) {
        String s = leaf(v);
        return v.getId() != View.NO_ID ? idName(v) : s != null && !s.isEmpty() ? s : v.getClass().getSimpleName();
    }

    /** The crash in one line (cause and the app's own frame); -Dphone.trace=true also prints the whole trace to stderr. */
    private static String describe(Throwable t) {
        if (Boolean.getBoolean("phone.trace")) {
            t.printStackTrace();
        }
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StringBuilder s = new StringBuilder(root.toString());
        for (StackTraceElement e : root.getStackTrace()) {
            if (e.getClassName().startsWith(APP_PACKAGE)) {
                s.append(" at ").append(e);
                break;
            }
        }
        return s.toString();
    }
}
