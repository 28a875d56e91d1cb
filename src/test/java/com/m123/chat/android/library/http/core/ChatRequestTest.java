package com.m123.chat.android.library.http.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.m123.chat.android.library.ReplyServer;
import com.m123.chat.android.library.http.SetAdsTracking;
import com.m123.chat.android.library.http.profile.LoginProfile;
import com.m123.chat.android.library.http.profile.UploadContent;

import java.nio.charset.StandardCharsets;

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
        server = new ReplyServer();
    }

    @After
    public void stopServer() {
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
        assertEquals("login=Julie+B&password=secret&configurationId=cfg", server.query);
        assertTrue(login.isCodeOk());
        assertEquals("Julie B", login.getUser().getNickname());
        assertEquals(2, login.getBuddyList().size());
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

        assertEquals(2013, login.getErrorCode());
        assertFalse(login.isCodeOk());
    }

    @Test
    public void transportFailureGivesTheFailureCode() {
        server.stop();
        server = null;

        LoginProfile login = new LoginProfile("cfg", "Julie", "secret");
        login.synchronousSend();

        assertEquals(1, login.getErrorCode());
    }

    @Test
    public void postSendsTheArgumentsAsAFormBody() {
        SetAdsTracking tracking = new SetAdsTracking("cfg", "a=1;b=2");
        tracking.postSynchronousSend();

        assertEquals("POST", server.method);
        assertEquals("/adtracking", server.path);
        assertNull(server.query);
        assertTrue(server.contentType.startsWith("application/x-www-form-urlencoded"));
        assertTrue(new String(server.body, StandardCharsets.UTF_8).contains("trackingInformation=a%3D1%3Bb%3D2"));
        assertTrue(tracking.isCodeOk());
    }

    @Test
    public void pictureUploadIsAMultipartJpegWithTheSession() {
        server.replies.put("profile/content/upload", "<response><contents><id>7</id>"
                + "<externalUrl>http%3A%2F%2Fh%2Fmedia%3Fid%3D7</externalUrl></contents><errorCode>0</errorCode></response>");

        UploadContent upload = new UploadContent("cfg", "s-42");
        upload.uploadContent(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        String sent = new String(server.body, StandardCharsets.ISO_8859_1);
        assertEquals("POST", server.method);
        assertTrue(server.contentType.startsWith("multipart/form-data; boundary="));
        assertTrue(sent.contains("name=\"sessionIdentifier\"\r\n\r\ns-42\r\n"));
        assertTrue(sent.contains("name=\"file\"; filename=\"picture.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n\u00ff\u00d8"));
        assertEquals(1, upload.getContents().size());
        assertEquals("http://h/media?id=7", upload.getContents().get(0).getExternalUrl());
    }
}
