package com.m123.chat.android.library.http.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.http.SetAdsTracking;
import com.m123.chat.android.library.http.profile.LoginProfile;
import com.m123.chat.android.library.http.profile.UploadContent;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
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

    private HttpServer server;
    private String reply;
    private String method;
    private String path;
    private String query;
    private String contentType;
    private byte[] body;

    @Before
    public void startServer() throws Exception {
        Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.chat_server_url));
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = exchange.getRequestBody().readAllBytes();
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void loginReplyGivesTheUserBuddyListAndSession() {
        // The handler keeps filling the user after </user>, so the member comes after the lists.
        reply = "<response><buddies><nickname>Marc</nickname></buddies><buddies><nickname>Lucas</nickname></buddies>"
                + "<blacklist><nickname>Eve</nickname></blacklist><newFollowersCounter>2</newFollowersCounter>"
                + "<user><nickname>Julie%20B</nickname><profileId>12</profileId></user>"
                + "<sessionIdentifier>s-42</sessionIdentifier><errorCode>0</errorCode></response>";

        LoginProfile login = new LoginProfile("cfg", "Julie B", "Secret");
        login.synchronousSend();

        assertEquals("GET", method);
        assertEquals("/login", path);
        assertEquals("login=Julie+B&password=secret&configurationId=cfg", query);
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
        reply = "<response><errorCode>2013</errorCode></response>";

        LoginProfile login = new LoginProfile("cfg", "Julie", "wrong");
        login.synchronousSend();

        assertEquals(2013, login.getErrorCode());
        assertFalse(login.isCodeOk());
    }

    @Test
    public void transportFailureGivesTheFailureCode() {
        server.stop(0);
        server = null;

        LoginProfile login = new LoginProfile("cfg", "Julie", "secret");
        login.synchronousSend();

        assertEquals(1, login.getErrorCode());
    }

    @Test
    public void postSendsTheArgumentsAsAFormBody() {
        reply = "<response><errorCode>0</errorCode></response>";

        SetAdsTracking tracking = new SetAdsTracking("cfg", "a=1;b=2");
        tracking.postSynchronousSend();

        assertEquals("POST", method);
        assertEquals(null, query);
        assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
        assertTrue(new String(body, StandardCharsets.UTF_8).contains("a%3D1%3Bb%3D2"));
        assertTrue(tracking.isCodeOk());
    }

    @Test
    public void pictureUploadIsAMultipartJpegWithTheSession() {
        reply = "<response><contents><id>7</id><externalUrl>http%3A%2F%2Fh%2Fmedia%3Fid%3D7</externalUrl></contents>"
                + "<errorCode>0</errorCode></response>";

        UploadContent upload = new UploadContent("cfg", "s-42");
        upload.uploadContent(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        String sent = new String(body, StandardCharsets.ISO_8859_1);
        assertEquals("POST", method);
        assertEquals("/profile/content/upload", path);
        assertTrue(contentType.startsWith("multipart/form-data; boundary="));
        assertTrue(sent.contains("name=\"sessionIdentifier\"\r\n\r\ns-42\r\n"));
        assertTrue(sent.contains("name=\"file\"; filename=\"picture.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n\u00ff\u00d8"));
        assertEquals(1, upload.getContents().size());
        assertEquals("http://h/media?id=7", upload.getContents().get(0).getExternalUrl());
    }
}
