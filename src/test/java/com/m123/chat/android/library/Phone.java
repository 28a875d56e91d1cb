package com.m123.chat.android.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.activity.FreeAccessActivity;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.adapter.DrawerItem;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.VipEntranceActivity;
import androidx.fragment.app.FragmentActivity;

import chatserver.ChatServer;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper that plays the phone's part around the app under Robolectric: the chat server
 * stand-in (fresh seed data), the manifest's content providers (which Robolectric does not start),
 * launching the manifest's launcher, following the activities the app starts, and letting the
 * app's background threads and main looper run.
 */
public final class Phone {

    private static final long TIMEOUT_MS = 30000;

    public static ChatServer server;

    private static FileLock portLock;

    private static final Set<Object> ANSWERED = Collections.newSetFromMap(new IdentityHashMap<>());

    private Phone() {
    }

    /**
     * The chat server's port is fixed by the app's one setting, so test runs on one machine (two
     * checkouts, say) take turns: the first test that needs the port holds this lock until its
     * JVM ends, and another JVM waits here.
     */
    public static synchronized void holdPort() {
        try {
            if (portLock == null) {
                FileChannel channel = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "chat-server-port.lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                portLock = channel.lock();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server stand-in with its seed data, and the app's content providers started. */
    public static void boot() {
        holdPort();
        // Robolectric keeps static fields between tests; a new process starts without a screen.
        ChatApplication.activityPaused();
        ChatApplication.activityDestroyed();
        // ...nor the timed polls an earlier test's screens left running.
        io.reactivex.schedulers.Schedulers.shutdown();
        io.reactivex.schedulers.Schedulers.start();
        server = ChatServer.start();
        server.reset();
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity with the given intent data (or none). */
    public static Activity launch(android.net.Uri data) {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        launcher.setData(data);
        try {
            Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, launcher).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and waits for the app's threads until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the app run for a while (threads that report nothing visible). */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor("time", () -> System.currentTimeMillis() > end);
    }

    /** Grants the permission request the activity made, once, as the user would. */
    public static void grantAsked(Activity from) {
        ShadowActivity.PermissionsRequest request = shadowOf(from).getLastRequestedPermission();
        if (request != null && ANSWERED.add(request)) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            from.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        }
    }

    /**
     * Waits until the app starts an activity of the given class (answering the permission
     * requests it makes on the way with a grant), then starts it as Android would.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        final Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            grantAsked(from);
            Intent intent = shadowOf(app()).getNextStartedActivity();
            while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))) {
                intent = shadowOf(app()).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /**
     * A member's way in: the launcher, the home screen's sign-in button, pseudo and password on
     * the sign-in screen, then the hub.
     */
    public static MenuActivity signIn(String nickname, String password) {
        return next(entrance(next(launch(null), MainActivity.class), nickname, password), MenuActivity.class);
    }

    /** The home screen's sign-in button, then nickname and password sent. */
    public static VipEntranceActivity entrance(MainActivity home, String nickname, String password) {
        tap(home, R.id.Main_button_connection);
        VipEntranceActivity entrance = next(home, VipEntranceActivity.class);
        type(entrance, R.id.VE_edit_pseudo, nickname);
        type(entrance, R.id.VE_edit_pwd, password);
        tap(entrance, R.id.VE_button_connection);
        return entrance;
    }

    /** A visitor's way in from the home screen: free access with a man's birthdate and the terms. */
    public static MenuActivity visitor(MainActivity home) {
        tap(home, R.id.Main_button_freeAccess);
        FreeAccessActivity form = next(home, FreeAccessActivity.class);
        tap(form, R.id.FA_edit_birthdate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 1, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("countries", () -> form.<Spinner>findViewById(R.id.FA_spinner_country).getCount() > 0);
        for (int id : new int[] {R.id.FA_checkBox_genderMan, R.id.FA_checkbox_cgu, R.id.FA_checkbox_privacyPolicy}) {
            tap(form, id);
        }
        tap(form, R.id.FA_button_access);
        return next(form, MenuActivity.class);
    }

    /** Picks the hub's drawer entry with that label, as a tap on its row does. */
    public static void drawer(MenuActivity hub, int labelId) {
        ListView rows = view(hub, R.id.Menu_list_drawer);
        for (int i = 0; i < rows.getCount(); i++) {
            if (((DrawerItem) rows.getItemAtPosition(i)).getLabel().equals(hub.getString(labelId))) {
                rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
                return;
            }
        }
        Assert.fail("no drawer entry " + hub.getString(labelId));
    }

    /** Taps the button of the dialog on screen. */
    public static void answerDialog(int which) {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    public static <T extends View> T view(Activity activity, int id) {
        T view = activity.findViewById(id);
        Assert.assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        view(activity, id).performClick();
    }

    /** The fragment shown in the container, once it is there. */
    public static <T extends Fragment> T shown(FragmentActivity activity, int containerId, Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(containerId)));
        return type.cast(activity.getSupportFragmentManager().findFragmentById(containerId));
    }
}
