package com.safedk.infra.communication.uploads;

import com.safedk.appwrapper.logging.IWrapperLoggable;
import com.safedk.infra.BaseWrapperProperties;
import com.safedk.infra.communication.BaseManager;
import com.safedk.infra.logger.InfraLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;

public class UploadManager extends BaseManager {
    /**
     * Properties file in the directory. It stores the hash of the last uploaded JSON under the key
     * JSON_HASH.
     */
    private static final String FILE_HASHING = "hashes.safedk";
    private static final String JSON_HASH = "json";
    private Throwable jsonException = null;

    private boolean uploadJson;
    private boolean needsToCreateFile;
    private int hashJson;

    private Thread jsonThread;
    private String jsonFilePath;

    /**
     * Static, so it holds the result of the most recent upload in this process. It is true only
     * when the server answered 401.
     */
    public static boolean apiKeyError = false;

    /**
     * A failure inside the upload thread is logged, not thrown. Hash-file I/O errors and
     * interruption still propagate.
     */
    public static void uploadIfNeeded(String server, String directory, int connectTimeout, int readTimeout, BaseWrapperProperties wrapperProperties,
                                      IWrapperLoggable logger) throws Throwable {
        UploadManager uploadManager = new UploadManager(server, directory, connectTimeout, readTimeout, wrapperProperties);
        if (uploadManager.shouldUpload()) {
            logger.debug("Analysis data changed - uploading to server");
            uploadManager.upload();
            if (uploadManager.getJsonException() != null) {
                logger.error(String.format("Failed to upload JSON file to SafeDK server. %s.\nPlease check your internet connection", uploadManager.getJsonException()));
            } else {
                logger.info("Application SDK information successfully uploaded to SafeDK server");
            }
        } else {
            logger.debug("Analysis data not changed - no need to upload to server");
        }
    }

    public UploadManager(String server, String directory, int connectTimeout, int readTimeout, BaseWrapperProperties wrapperProperties) {
        super(server, connectTimeout, readTimeout, wrapperProperties, directory);
    }

    @Override
    protected void handleMoreArgs(Object... moreArgs) {
        // moreArgs[0] is the JSON path. A null path gives a file hash of 0.
        jsonFilePath = (String) moreArgs[0];
    }

    public Throwable getJsonException() {
        return jsonException;
    }

    /*
    Uploads the JSON file
     */
    public void upload() throws Throwable {
        // Uncaught exception handler
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread th, Throwable ex) {
                // Only the upload thread's failure is recorded. It is read after join(), which
                // makes the write visible to this thread.
                if (th.equals(jsonThread)) {
                    jsonException = ex;
                }
            }
        };

        UploadJSON uploadJSON = new UploadJSON(wrapperProperties.getProperty("compile_url", "https://api2.upload-service.example"), wrapperProperties.getApiKey(), connectTimeout, readTimeout, jsonFilePath);
        jsonThread = new Thread(uploadJSON);
        jsonThread.setName("JsonUploadThread");
        jsonThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        jsonThread.start();

        try {
            jsonThread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException("Could not upload files");
        }

        // Returning before the hash is stored keeps the old hash, so the next run sees a
        // difference and uploads again.
        apiKeyError = uploadJSON.uploadErrorCode == 401;
        if (apiKeyError) {
            return;
        }

        if (jsonException != null) {
            // Any other failure also aborts before the hash is stored, so the upload is retried
            // next time.
            throw new RuntimeException(jsonException.getMessage());
        }

        File hashingFile = new File(directory + FILE_HASHING);
        Properties prop = new Properties();
        FileInputStream hashIn = null;
        FileOutputStream hashOut = null;

        if (needsToCreateFile) {
            // Creating the file first keeps the FileInputStream below from failing when there is
            // no hash file yet.
            hashingFile.createNewFile();
        }

        try {
            hashIn = new FileInputStream(hashingFile);
            prop.load(hashIn);

            // Update the hashed value for the json
            if (jsonException == null) {
                // hashJson is 0 when setFlagsWhenDirectoryExists did not compute it, so it is
                // computed from the file now.
                prop.setProperty(JSON_HASH, hashJson != 0 ? hashJson + "" : getFileHash(jsonFilePath) + "");
            }

        } catch (IOException e) {
            throw new IOException("Failed to open hash file after upload", e);
        } finally {
            if (hashIn != null) {
                hashIn.close();
            }
        }

        try {
            hashOut = new FileOutputStream(hashingFile);
            // The whole Properties set is loaded, changed and stored back, so any other keys in
            // the hash file survive.
            prop.store(hashOut, null);

        } catch (IOException e) {
            throw new IOException("Failed to write back to hash file after upload", e);
        } finally {
            if (hashOut != null) {
                hashOut.close();
            }
        }
    }

    @Override
    protected void setFlagsWhenDirectoryExists() {
        Properties prop = new Properties();
        InputStream hashIn = null;
        try {
            hashIn = new FileInputStream(new File(directory + FILE_HASHING));
            prop.load(hashIn);

            needsToCreateFile = false;
            // Update the hashed value for the json
            hashJson = getFileHash(jsonFilePath);
            // Upload when the stored hash differs from the current one. A missing key compares ""
            // with a value such as "-1234567", so it uploads.
            uploadJson = !prop.getProperty(JSON_HASH, "").equals(hashJson + "");

        } catch (FileNotFoundException e) {
            // No hash file yet means upload, and the file is created after a successful upload.
            needsToCreateFile = true;
            uploadJson = true;
        } catch (IOException e) {
            // Any other read error aborts rather than uploading.
            throw new IllegalArgumentException("Could not read hashing file", e);
        } finally {
            try {
                if (hashIn != null) {
                    hashIn.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void setFlagsWhenDirectoryDoesntExist() {
        uploadJson = true;
    }

    /**
     * Returns Arrays.hashCode of the MD5 digest over the file's lines with their terminators
     * dropped. Files differing only in line breaks therefore hash alike. 0 doubles as "no hash"
     * for a null path or when MD5 is unavailable.
     */
    private int getFileHash(String path) {
        // If path is null, return 0
        if (path == null) {
            return 0;
        }

        MessageDigest messageDigest = null;
        InputStream is = null;
        InputStreamReader reader = null;
        BufferedReader bf = null;
        int hashCode;
        //Create MessageDigest object for MD5
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            is = Files.newInputStream(Paths.get(path));
            reader = new InputStreamReader(is);
            bf = new BufferedReader(reader);
            String line;
            while ((line = bf.readLine()) != null) {
                // getBytes uses the platform default charset, so the same file can hash
                // differently across platforms.
                messageDigest.update(line.getBytes());
            }
            byte[] data = messageDigest.digest();
            hashCode = Arrays.hashCode(data);
        } catch (NoSuchAlgorithmException ex) {
            return 0;
        } catch (IOException e) {
            throw new RuntimeException("Cannot compute file hash");
        } finally {
            try {
                if (bf != null) {
                    bf.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                throw new RuntimeException("Cannot compute file hash, failed to close files");
            }
        }
        return hashCode;
    }

    public boolean shouldUpload() {
        String message = uploadJson ? "Upload Manager: JSON file updated - should upload" : "Upload Manager: JSON file not updated - no need to upload";
        InfraLogger.getInstance().logDebug(message);
        return uploadJson;
    }
}
