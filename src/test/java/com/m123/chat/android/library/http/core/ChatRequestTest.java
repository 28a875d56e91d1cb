/*
 * Each test has LoginProfile send one synchronous login to a ReplyServer holding a canned reply
 * under "login". It then checks both sides: the method and query the server recorded, and what the
 * profile parsed from the XML reply, error code included.
 */
package com.m123.chat.android.library.http.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.m123.chat.android.library.ReplyServer;
import com.m123.chat.android.library.http.profile.LoginProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The request layer against a small HTTP server inside the test, at the address of the app's
 * chat_server_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRequestTest {

    private ReplyServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server before every test, so each test sets its own replies.
        server = new ReplyServer();
    }

    @After
    public void stopServer() {
        // Null when the test has already stopped the server itself.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loginReplyGivesTheUserBuddyListAndSession() {
        // The handler keeps filling the user after </user>, so the member comes after the lists.
        server.replies.put("login", "<response><buddies><nickname>Marc</nickname></buddies><buddies><nickname>Lucas</nickname></buddies>"
                + "<blacklist><nickname>Eve</nickname></blacklist><newFollowersCounter>2</newFollowersCounter>"
                + "<user><nickname>Julie%20B</nickname><profileId>12</profileId></user>"
                + "<sessionIdentifier>s-42</sessionIdentifier><errorCode>0</errorCode></response>");

        LoginProfile login = new LoginProfile("cfg", "Julie B", "Secret");
        login.synchronousSend();

        assertEquals("GET", server.method);
        // Spaces in the login are sent as +, and the password arrives lowercased: "Secret" is sent
        // as "secret".
        assertEquals("login=Julie+B&password=secret&configurationId=cfg", server.query);
        assertTrue(login.isCodeOk());
        // The reply's "Julie%20B" comes back decoded as "Julie B".
        assertEquals("Julie B", login.getUser().getNickname());
        assertEquals(2, login.getBuddyList().size());
        // Index 1 is the second <buddies> element, so the list keeps the reply's order.
        assertEquals("Lucas", login.getBuddyList().get(1).getNickname());
        assertEquals("Eve", login.getBlackList().get(0).getNickname());
        assertEquals(2, login.getNbNewFollowers());
        assertEquals("s-42", login.getSessionIdentifier());
    }

    @Test
    public void errorCodeOfTheReplyIsKept() {
        server.replies.put("login", "<response><errorCode>2013</errorCode></response>");

        LoginProfile login = new LoginProfile("cfg", "Julie", "wrong");
        login.synchronousSend();

        // A nonzero code such as 2013 is kept as the reply gave it and makes isCodeOk false.
        assertEquals(2013, login.getErrorCode());
        assertFalse(login.isCodeOk());
    }

    @Test
    public void transportFailureGivesTheFailureCode() {
        // No server is listening, so the request fails in transport and the profile sets code 1
        // instead of throwing; the null field keeps stopServer from stopping it twice.
        server.stop();
        server = null;

        LoginProfile login = new LoginProfile("cfg", "Julie", "secret");
        login.synchronousSend();

        assertEquals(1, login.getErrorCode());
    }
}
