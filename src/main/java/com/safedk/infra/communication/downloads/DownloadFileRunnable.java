/*
 * Downloads one file over HTTP GET and writes its text to a local path, as a task that
 * DownloadManager runs on its own thread. The constructor stores the URL suffix, the target path
 * and the failure policy beside the server, token and timeouts kept by the base class. run joins
 * server and suffix into a URL, sends the request with a user-agent header and an optional token
 * header, and branches on the status code. A 204 deletes any existing local copy, a 200 copies the
 * body line by line into the file, and any other code raises an exception. Every exception is
 * rethrown, wrapped, only when crashIfFails is set; otherwise it is dropped. The connection is
 * disconnected on every path.
 */
package com.safedk.infra.communication.downloads;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.safedk.infra.communication.BaseRunnable;
import com.safedk.infra.logger.InfraLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A runnable to be used by {@link DownloadManager} to download a file from given server
 */
class DownloadFileRunnable extends BaseRunnable {

    // Path appended to the server URL
    private String urlSuffix;

    /**
     * Local path that the body is written to, or deleted on a 204; it is also named in every error
     * message.
     */
    private String saveToFile;

    /**
     * When true, a failure leaves run as a RuntimeException, which reaches the thread's
     * uncaught-exception handler; when false, run ends quietly.
     */
    private boolean crashIfFails;

    DownloadFileRunnable(String server, String urlSuffix, String token,
                         int connectTimeout, int readTimeout, String saveToFile, boolean crashIfFails) {
        super(server, token, connectTimeout, readTimeout);

        this.urlSuffix = urlSuffix;
        this.saveToFile = saveToFile;
        this.crashIfFails = crashIfFails;
    }

    @Override
    public void run() {
        HttpURLConnection httpConn = null;
        try {
            // Create a URL and open a http connection
            URL url = new URL(server + urlSuffix);
            httpConn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            httpConn.setRequestMethod("GET");

            // Set its header
            httpConn.setRequestProperty("User-Agent", "SafeDK-Gradle-Plugin");
            // The header is sent only for a non-empty token, so the empty token that
            // DownloadManager passes sends no Authorization header.
            if (token != null && token.length() > 0) {
                httpConn.setRequestProperty("Authorization", String.format("Token token=%s", token));
            }

            // Do not allow auto redirection
            HttpURLConnection.setFollowRedirects(false);

            httpConn.setConnectTimeout(connectTimeout);
            httpConn.setReadTimeout(readTimeout);

            InfraLogger.getInstance().logDebug("About to download from: " + url.toString());

            int responseCode = httpConn.getResponseCode();
            // File.delete returns false without throwing when there is no file, so a 204 with no
            // local copy is not an error.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {//No Content
                InfraLogger.getInstance().logDebug("No Content response - delete current file if exists");
                File fileToDeleteIfExists = new File(saveToFile);
                fileToDeleteIfExists.delete();
                //return, no need to write to the file
                return;
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                // This exception is caught by the outer catch below, so it only surfaces when
                // crashIfFails is set, as "Failed to download file <path>, Reason: Authentication
                // failed".
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new RuntimeException("Authentication failed");
                } else {
                    BufferedReader br =
                            new BufferedReader(new InputStreamReader((httpConn.getErrorStream())));

                    String line;
                    String outputText = "";
                    while ((line = br.readLine()) != null) {
                        outputText += line + System.lineSeparator();
                    }
                    // The reason is only the numeric code, and the outer catch wraps it again, so
                    // a 500 ends as "Failed to download file p, Reason: Failed to download file p,
                    // Reason: 500".
                    throw new RuntimeException(errorMsg(Integer.toString(responseCode)));
                }
            }

            // Otherwise, ok. Open file for writing
            File fileToWriteTo = new File(saveToFile);
            BufferedWriter bw = null;
            BufferedReader br = null;
            try {
                // FileOutputStream truncates any existing file, and the writer uses the platform
                // default charset.
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToWriteTo)));
                InfraLogger.getInstance().logDebug(saveToFile);
                // Retrieve input stream, and copy to file
                br = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                String line;
                // A separator is written only between lines, so a body of "a\nb\n" is saved as
                // "a", separator, "b", with no trailing newline and with the platform's line
                // separator.
                boolean firstLine = true;
                while ((line = br.readLine()) != null) {
                    //only write new line if needed
                    if (!firstLine) {
                        bw.write(System.lineSeparator());
                    }
                    bw.write(line);
                    firstLine = false;
                }
            } finally {
                // If the copy fails partway, the writer is still flushed and closed, so the file
                // keeps the lines written so far.
                if (bw != null) {
                    bw.flush();
                    bw.close();
                }
                if (br != null) {
                    br.close();
                }
            }
        } catch (Exception e) {
            if (crashIfFails) {
                throw new RuntimeException(errorMsg(e.getMessage()));
            }
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    private String errorMsg(String reason) {
        return String.format("Failed to download file %s, Reason: %s", saveToFile, reason);
    }

}
