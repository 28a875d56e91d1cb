package com.m123.chat.android.library;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: a small HTTP server at the app's chat_server_url that answers each function with
 * the reply a test sets, and keeps the last request it got.
 */
public final class ReplyServer {

    public final Map<String, String> replies = new HashMap<>();
    public String method;
    public String path;
    public String query;
    public String contentType;
    public byte[] body;
    private final HttpServer server;

    public ReplyServer() throws IOException {
        Phone.holdPort();
        // An earlier test of this JVM may have left the server stand-in on the port.
        if (Phone.server != null) {
            Phone.server.stop();
            Phone.server = null;
        }
        Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.chat_server_url));
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = exchange.getRequestBody().readAllBytes();
            byte[] out = replies.getOrDefault(path.substring(1), "<response><errorCode>0</errorCode></response>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
