package com.m123.chat.android.library.http.core;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Base of every chat-server request: sends the function with its arguments to the server URL (the
 * string resource chat_server_url), parses the XML reply with the subclass's SAX handler, then
 * takes errorCode from it. A transport, HTTP or parse failure gives
 * Constants.HTTP_RESPONSE_CODE_FAILURE. afterParsing runs in both cases.
 */
public abstract class ChatRequest implements Runnable {

    private static final int HTTP_TIMEOUT = 30000;
    private static final String BOUNDARY = "----ChatRequestBoundary7e3c1d";

    private final Handler handler;
    private final String function;
    /**
     * Arguments in the order they were added; a String[] value is sent once per element.
     */
    private final Map<String, Object> arguments = new LinkedHashMap<>();

    /**
     * 0 until a reply says otherwise.
     */
    protected int errorCode = 0;

    /**
     * The configuration id is not sent by the base: subclasses add it as an argument where the
     * server needs it.
     */
    protected ChatRequest(Handler handler, String function, String configurationId) {
        this.handler = handler;
        this.function = function;
    }

    protected ChatRequest(String function, String configurationId) {
        this(null, function, configurationId);
    }

    protected abstract void beforeParsing(XMLReader reader);

    protected abstract void afterParsing();

    protected abstract SaxHandler getSaxHandler();

    protected void addArguments(String name, String value) {
        arguments.put(name, value);
    }

    protected void addArguments(String name, String[] values) {
        arguments.put(name, values);
    }

    public void synchronousSend() {
        send(true, null, null);
    }

    public void asynchronousSend() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        synchronousSend();
    }

    /**
     * Sends the arguments as a form body instead of a query string.
     */
    public void postSynchronousSend() {
        send(false, "application/x-www-form-urlencoded", query().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uploads the picture as a JPEG in the part "file", with the arguments as form fields.
     */
    public void uploadContent(Bitmap bitmap) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        upload(null, "picture.jpg", "image/jpeg", jpeg.toByteArray());
    }

    /**
     * Uploads the recorded sound in the part "file", with its transcription and the arguments as
     * form fields.
     */
    public void uploadSoundContent(String transcription, File soundFile) {
        ByteArrayOutputStream sound = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(soundFile)) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                sound.write(chunk, 0, n);
            }
        } catch (IOException e) {
            Log.e("chat-android-library", function + ": cannot read " + soundFile, e);
            errorCode = Constants.HTTP_RESPONSE_CODE_FAILURE;
            afterParsing();
            return;
        }
        upload(transcription, soundFile.getName(), "audio/mp4", sound.toByteArray());
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isCodeOk() {
        return errorCode == 0;
    }

    /**
     * Tells the Handler given at construction, if any.
     */
    protected void sendMessage(int what) {
        sendMessage(what, null);
    }

    protected void sendMessage(int what, Bundle data) {
        if (handler != null) {
            Message message = handler.obtainMessage(what);
            if (data != null) {
                message.setData(data);
            }
            handler.sendMessage(message);
        }
    }

    private void upload(String transcription, String fileName, String fileType, byte[] file) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Map.Entry<String, Object> argument : arguments.entrySet()) {
                for (String value : values(argument.getValue())) {
                    field(body, argument.getKey(), value);
                }
            }
            if (transcription != null) {
                field(body, "transcription", transcription);
            }
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + fileName + "\"\r\nContent-Type: " + fileType + "\r\n\r\n").getBytes("UTF-8"));
            body.write(file);
            body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            send(false, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
        } catch (IOException e) {
            // Writing to memory does not fail.
            throw new IllegalStateException(e);
        }
    }

    private static void field(ByteArrayOutputStream body, String name, String value) throws IOException {
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes("UTF-8"));
    }

    /**
     * GET with the arguments in the query string when withQuery, otherwise POST of body.
     */
    private void send(boolean withQuery, String contentType, byte[] body) {
        String address = ChatApplication.getContext().getString(R.string.chat_server_url) + function;
        try {
            String query = withQuery ? query() : "";
            HttpURLConnection connection = (HttpURLConnection) new URL(query.isEmpty() ? address : address + "?" + query).openConnection();
            connection.setConnectTimeout(HTTP_TIMEOUT);
            connection.setReadTimeout(HTTP_TIMEOUT);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // The handlers compare localName, which only a namespace-aware reader fills.
                factory.setNamespaceAware(true);
                XMLReader reader = factory.newSAXParser().getXMLReader();
                beforeParsing(reader);
                try (InputStream in = connection.getInputStream()) {
                    reader.parse(new InputSource(in));
                }
            } finally {
                connection.disconnect();
            }
            errorCode = getSaxHandler().getErrorCode();
        } catch (Exception e) {
            // The query string may carry a password, so only the address is logged.
            Log.e("chat-android-library", "request failed: " + address, e);
            errorCode = Constants.HTTP_RESPONSE_CODE_FAILURE;
        }
        afterParsing();
    }

    private String query() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, Object> argument : arguments.entrySet()) {
                for (String value : values(argument.getValue())) {
                    query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(argument.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(value, "UTF-8"));
                }
            }
        } catch (IOException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    /**
     * The values to send for one argument: none for null, each non-null element of a String[].
     */
    private static List<String> values(Object value) {
        List<String> values = new ArrayList<>();
        if (value instanceof String[]) {
            for (String element : (String[]) value) {
                if (element != null) {
                    values.add(element);
                }
            }
        } else if (value != null) {
            values.add((String) value);
        }
        return values;
    }
}
