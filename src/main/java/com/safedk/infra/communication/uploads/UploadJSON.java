/*
 * Parses a local JSON file with Gson and POSTs it, gzipped with the token, to the server's
 * "/v1/build/android" endpoint, keeping the response status in uploadErrorCode.
 */
package com.safedk.infra.communication.uploads;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.safedk.infra.communication.BaseRunnable;
import com.safedk.infra.communication.Connection;
import com.safedk.infra.logger.InfraLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

class UploadJSON extends BaseRunnable {

    private String jsonFile;
    /**
     * Readable by code in the same package after run; it keeps its previous value if run fails
     * before the send.
     */
    int uploadErrorCode = 0;

    UploadJSON(String server, String token, int connectTimeout, int readTimeout, String jsonFile) {
        super(server, token, connectTimeout, readTimeout);

        this.jsonFile = jsonFile;
    }

    public void run() {
        JsonObject jsonObject;
        try {
            // Any read or parse failure, including a file whose top level is not an object, is
            // rethrown with the file path.
            FileInputStream fis = new FileInputStream(new File(jsonFile));
            InputStreamReader reader = new InputStreamReader(fis, "UTF-8");

            JsonParser parser = new JsonParser();
            jsonObject = parser.parse(reader).getAsJsonObject();
        } catch (Exception e) {
            throw new RuntimeException(errorMsg(e.getMessage()));
        }

        Connection connection = Connection.getConnection(server + "/v1/build/android");
        if (connection == null) {
            throw new RuntimeException("Connection object could not be created");
        }

        connection.setHttpMethod("POST");
        connection.setAuthToken(token);
        connection.setGzip();

        // reset before uploading
        uploadErrorCode = 0;

        try {
            uploadErrorCode = connection.upload(jsonObject.toString(), "JSON");
        } catch (Throwable throwable) {
            throw new RuntimeException("Failed to upload to server: " + throwable.getMessage());
        }

        // A 200 logs success, other 2xx codes and 401 pass silently, and anything else, such as
        // 302 or 500, throws "Server responded with status 500".
        if (uploadErrorCode == 200) {
            InfraLogger.getInstance().logDebug("JSON file uploaded successfully");
        } else if (uploadErrorCode != 401 && (uploadErrorCode < 200 || uploadErrorCode >= 300)) {
            throw new RuntimeException(errorMsg("Server responded with status " + uploadErrorCode));
        }
    }

    private String errorMsg(String reason) {
        // The message puts a newline before the comma, so the reason starts on its own line.
        return String.format("Failed to upload file %s\n,%s", jsonFile, reason);
    }
}
