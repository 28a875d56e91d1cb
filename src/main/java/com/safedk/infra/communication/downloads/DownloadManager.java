/*
 * Decides whether the SDK list file must be fetched, then starts the download threads and
 * optionally waits for them. The flag hooks set downloadSdksList, and they set mustBlock whenever
 * there is no local copy; download then builds at most one runnable, for list.enc, and starts each
 * runnable on its own thread with the caller's exception handler. mustBlock is written both by
 * handleMoreArgs and by the hooks, so the last of these calls decides whether download blocks. An
 * existing file is fetched again only when its modification time is 24 hours or more from now.
 */
package com.safedk.infra.communication.downloads;

import com.safedk.infra.BaseWrapperProperties;
import com.safedk.infra.communication.BaseManager;
import com.safedk.infra.logger.InfraLogger;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Responsible to handle downloading the SDK list file from the download host
 */
public class DownloadManager extends BaseManager {

    /**
     * Set by the directory hooks; it is the only switch that makes createDownloadThreads add the
     * list.enc runnable.
     */
    private boolean downloadSdksList;

    private boolean mustBlock;

    /**
     * The environment name and "/" are appended, then the runnable adds "list.enc", so a null env
     * gives S3_URL + "prod/list.enc".
     */
    private static final String S3_URL = "https://files.download-service.example/android/";
    private static final String DEFAULT_ENV = "prod";

    public DownloadManager(String server, int connectTimeout, int readTimeout,
                           BaseWrapperProperties wrapperProperties, boolean force) {
        super(server, connectTimeout, readTimeout, wrapperProperties, force);
    }

    @Override
    protected void handleMoreArgs(Object... moreArgs) {
        // The first extra argument must be a Boolean: an empty array, a null or another type makes
        // this line throw.
        boolean mustBlock = (boolean) moreArgs[0];
        this.mustBlock = mustBlock;
    }

    /*
     Downloads the files that are needed
     If mustBlock is set, wait until threads finish
    */
    public void download(String defaultEnv, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        List<DownloadFileRunnable> dwnloadFileRunnableList = createDownloadThreads(defaultEnv, connectTimeout, readTimeout);
        Map<Thread, DownloadFileRunnable> threadsRunnableMap = new HashMap<Thread, DownloadFileRunnable>();
        for (DownloadFileRunnable downloadFileRunnable : dwnloadFileRunnableList) {
            Thread downloadThread = new Thread(downloadFileRunnable);
            downloadThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
            threadsRunnableMap.put(downloadThread, downloadFileRunnable);
            downloadThread.start();
        }

        // The threads run at the same time and are joined one by one; an interrupt stops the
        // waiting, but the threads not yet joined keep running.
        if (mustBlock && threadsRunnableMap.size() > 0) {
            InfraLogger.getInstance().logDebug("Blocking on download from server...");
            try {
                for (Thread downloadThread : threadsRunnableMap.keySet()) {
                    downloadThread.join();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException("Could not download files");
            }
        }
    }

    private boolean needsToDownloadFile(String filePath) {
        File file = new File(filePath);

        // With no local file there is nothing to use until the download finishes, so download is
        // forced to block.
        if (!file.exists()) {
            mustBlock = true;
            return true;
        }

        boolean needsToDownloadFile = true;
        //if the time passed from last download is less than 24 hours, no need to download again
        long differenceMillis = Math.abs(System.currentTimeMillis() - file.lastModified());
        if (TimeUnit.MILLISECONDS.toHours(differenceMillis) < 24) {
            needsToDownloadFile = false;
        }
        return needsToDownloadFile;
    }

    /*
    Receives the defaultEnv, connectTimeout and readTimeout.
    Create Runnables for list.enc file
    and return a list of all the runnables
     */
    private List<DownloadFileRunnable> createDownloadThreads(String defaultEnv, int connectTimeout, int readTimeout) {
        List<DownloadFileRunnable> threads = new LinkedList<DownloadFileRunnable>();
        if (downloadSdksList) {// Runnable for downloading the list of SDKs
            // The empty token sends no auth header, and crashIfFails is true, so any failure
            // reaches the handler passed to download.
            DownloadFileRunnable downloadRunnable = new DownloadFileRunnable(
                    S3_URL + (defaultEnv == null ? DEFAULT_ENV : defaultEnv) + "/",
                    "list.enc"
                    , "", connectTimeout, readTimeout, directory + "list.enc", true);
            threads.add(downloadRunnable);
        }
        return threads;
    }

    @Override
    protected void setFlagsWhenDirectoryExists() {
        // The path is a plain concatenation, so directory must end with a separator for the file
        // to sit inside it.
        this.downloadSdksList = needsToDownloadFile(directory + "list.enc");
    }

    @Override
    protected void setFlagsWhenDirectoryDoesntExist() {
        downloadSdksList = true;
        mustBlock = true;
    }

    /**
     * Reflects the flag set by whichever hook has run, and is false if neither has.
     */
    public boolean shouldDownload() {
        return downloadSdksList;
    }
}
