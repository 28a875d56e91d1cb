/*
 * Runs ChatUtils.checkChatAccessAuthorized on a real activity against a ReplyServer and reads the
 * result code from the returned message's arg1: 202 lets the user in, 153 refuses an active VPN,
 * 159 a banned device id and 155 a blocked address. Each test changes one server reply or the
 * network state, starting from the allowing defaults set up first.
 */
package com.m123.chat.android.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import com.m123.chat.android.library.ReplyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The access check that runs before every entry into the chat: each refusal and its code.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatUtilsTest {

    private ReplyServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new ReplyServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device id the banned-device query must carry, checked later as mobileId=device-7.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        // The default reply allows; tests put refusing replies on top of it.
        server.replies.put("isallowedtoconnect", "<response><allowed>true</allowed></response>");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int check(String login) {
        return ChatUtils.checkChatAccessAuthorized(activity, login).arg1;
    }

    @Test
    public void allowedWhenNothingIsBlocked() {
        assertEquals(202, check("Julie"));
    }

    @Test
    public void storeReviewLoginSkipsEveryCheck() {
        server.replies.put("isBannedMobileId", "<response><banned>true</banned></response>");
        server.replies.put("isipaddressblocked", "<response><blocked>true</blocked></response>");

        // With both the ban and the block replies in place, this login still gets 202.
        assertEquals(202, check("GappCheck"));
    }

    @Test
    public void activeVpnIsRefused() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Only the network changes: the server replies still allow, yet the code is 153.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        assertEquals(153, check("Julie"));
    }

    @Test
    public void blockedMobileIdThenBlockedAddressAreRefused() {
        server.replies.put("isBannedMobileId", "<response><banned>true</banned></response>");
        server.replies.put("isipaddressblocked", "<response><blocked>true</blocked></response>");
        // With both refusals set, the banned device id decides first and gives 159, and the
        // request the server recorded is the device query.
        assertEquals(159, check("Julie"));
        assertEquals("/isBannedMobileId", server.path);
        assertTrue(server.query.contains("mobileId=device-7"));

        // Without the ban reply the check goes on to the address and returns 155.
        server.replies.remove("isBannedMobileId");
        assertEquals(155, check("Julie"));
    }
}
