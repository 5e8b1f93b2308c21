package com.netease.book.download;

import android.content.Context;

import com.netease.util.Logger;
import com.netease.util.NetUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Downloads one file into saveDir/fileName with threadNum DownloadThreads. Thread i (from 1)
 * fetches block i of ceil(size / threadNum) bytes with a Range request and writes it at its place
 * in the file. What each thread has written is logged in t_download_log under the url
 * (FileService), so a download that stopped goes on from there; the log is removed when the file
 * is complete.
 */
public class FileDownloader {
    private static final String TAG = "FileDownloader ";

    private Context context;
    private FileService fileService;
    private String downloadUrl;
    private File saveFile;
    private DownloadThread[] threads;
    /** thread id -> length that thread has written */
    private Map<Integer, Long> data = new ConcurrentHashMap<Integer, Long>();
    private long fileSize = 0;
    /**
     * volatile because the download threads add to it through append while download() reads it in
     * its loop without the lock; data is likewise written by the threads.
     */
    private volatile long downloadSize = 0;
    private long block;
    private boolean init = false;
    private volatile boolean pause = false;

    /**
     * Makes the folder, asks the server for the size and reads the log of an earlier attempt.
     * This does network work, so it runs off the main thread; a failure is reported by
     * initStatus() and by download().
     */
    public FileDownloader(Context context, String downloadUrl, File fileSaveDir, String fileName,
            int threadNum) {
        this.context = context;
        this.downloadUrl = downloadUrl;
        // threadNum must be positive. A negative value throws here, and zero fails the block
        // division below, leaving init false.
        this.threads = new DownloadThread[threadNum];
        try {
            fileService = new FileService(context);
            if (!fileSaveDir.exists()) {
                fileSaveDir.mkdirs();
            }
            saveFile = new File(fileSaveDir, fileName);
            fileSize = getContentLength(downloadUrl);
            if (fileSize <= 0) {
                throw new IOException("no size for " + downloadUrl);
            }
            // This is ceiling division. 10,000,001 bytes over 3 threads gives blocks of 3,333,334,
            // and the last block is one byte shorter.
            block = (fileSize + threadNum - 1) / threadNum;
            Map<Integer, Long> logData = fileService.getData(downloadUrl);
            // The log counts only with an entry for every thread and the file it was written to.
            if (logData.size() == threadNum && saveFile.exists()) {
                // The done size is the sum of what every logged thread wrote.
                data.putAll(logData);
                for (long length : data.values()) {
                    downloadSize += length;
                }
            }
            print("size " + fileSize + ", done " + downloadSize + ": " + downloadUrl);
            // init is set only after every step above succeeded.
            init = true;
        } catch (Exception e) {
            Logger.e(TAG, "init failed: " + downloadUrl, e);
        }
    }

    public boolean initStatus() {
        return init;
    }

    /**
     * Blocks until the threads end, reporting progress about once a second. On success the last
     * report has the downloaded size equal to the total. A pause ends with onExitListener; any
     * failure (no size, a thread that gave up, an answer other than 206) throws, and the log
     * stays for the next attempt.
     */
    public void download(DownloadProgressListener listener) throws Exception {
        if (!init) {
            throw new IOException("download not ready: " + downloadUrl);
        }
        URL url = new URL(downloadUrl);
        // Fixing the length up front lets the threads write their blocks at their offsets in any
        // order.
        RandomAccessFile randOut = new RandomAccessFile(saveFile, "rw");
        randOut.setLength(fileSize);
        randOut.close();
        // Without a complete log, every thread starts from 0 and the stored log is replaced with
        // zeros.
        if (data.size() != threads.length) {
            data.clear();
            for (int i = 0; i < threads.length; i++) {
                data.put(i + 1, 0L);
            }
            downloadSize = 0;
            fileService.delete(downloadUrl);
            fileService.save(downloadUrl, data);
        }
        for (int i = 0; i < threads.length; i++) {
            long downLength = data.get(i + 1);
            // A finished block gets no thread: DownloadThread would end without marking itself
            // finished.
            if (downLength < block && block * i + downLength < fileSize) {
                threads[i] = new DownloadThread(this, url, saveFile, block, downLength, i + 1,
                        context);
                threads[i].start();
            } else {
                // null entries are skipped by the polling loop and by pause().
                threads[i] = null;
            }
        }

        boolean running = true;
        while (running) {
            Thread.sleep(900);
            running = false;
            for (DownloadThread thread : threads) {
                if (thread != null && thread.isAlive()) {
                    running = true;
                }
            }
            // The complete size is reported once, after the threads have ended.
            if (running && listener != null && downloadSize < fileSize) {
                listener.onDownloadSize(downloadSize, fileSize);
            }
        }

        // A pause keeps the log, so the next download() resumes from it.
        if (pause) {
            if (listener != null) {
                listener.onExitListener(downloadSize);
            }
            return;
        }
        // Threads that ended early, without a pause, leave downloadSize short of the total.
        if (downloadSize < fileSize) {
            throw new IOException("download incomplete " + downloadSize + "/" + fileSize + ": "
                    + downloadUrl);
        }
        // The log is removed only once the full size is reached.
        fileService.delete(downloadUrl);
        if (listener != null) {
            listener.onDownloadSize(downloadSize, fileSize);
        }
    }

    public void pause() {
        // The flag is set before the threads stop, so download() reports an exit, not a failure.
        pause = true;
        for (DownloadThread thread : threads) {
            if (thread != null) {
                thread.pause();
            }
        }
    }

    /**
     * Called by DownloadThread with the length that thread has written so far.
     */
    protected void update(int threadId, long downLength) {
        // This only updates memory; saveLogFile writes it to the log.
        data.put(threadId, downLength);
    }

    protected void saveLogFile() {
        fileService.update(downloadUrl, data);
    }

    /**
     * synchronized because several threads add to the total at once.
     */
    protected synchronized void append(int size) {
        downloadSize += size;
    }

    /**
     * The total size from the Content-Range of a one-byte Range request ("bytes 0-0/12345"), so
     * the server must answer Range requests with 206; -1 otherwise.
     */
    private long getContentLength(String url) throws IOException {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
        HttpProtocolParams.setUserAgent(httpParameters, "NTES Android");
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        // On CMWAP the request goes through the fixed proxy.
        if (NetUtils.isCMWAP(context)) {
            HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
            httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        try {
            HttpGet httpRequest = new HttpGet(url);
            // A one-byte Range request, so only the Content-Range header with the total is needed.
            httpRequest.addHeader("Range", "bytes=0-0");
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            int rspncode = httpResponse.getStatusLine().getStatusCode();
            Header range = httpResponse.getFirstHeader("Content-Range");
            print("size request " + rspncode + " " + range);
            if (rspncode == HttpStatus.SC_PARTIAL_CONTENT && range != null) {
                String value = range.getValue();
                // The total is what follows the last '/'. A non-numeric total throws here, and the
                // constructor then leaves init false.
                return Long.parseLong(value.substring(value.lastIndexOf('/') + 1).trim());
            }
            return -1;
        } finally {
            // Shut down in finally so the connection is released on failure as well.
            httpclient.getConnectionManager().shutdown();
        }
    }

    private static void print(String msg) {
        Logger.i(TAG + msg);
    }
}
