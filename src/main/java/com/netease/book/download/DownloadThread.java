/*
 * Downloads one block of a remote file into a shared local file, as one of several threads
 * coordinated by a FileDownloader. Thread n covers bytes block*(n-1) through block*n-1, resuming
 * after downLength bytes already written; it sends a Range request, writes each chunk at its
 * offset and after each chunk reports its length to the downloader. A failed attempt is retried up
 * to six times with growing waits. The owner polls isFinish, getDownLength and isConnectionError,
 * and pause() makes run stop after the current read.
 */
package com.netease.book.download;

import android.content.Context;

import com.netease.util.Logger;
import com.netease.util.NetUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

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

public class DownloadThread extends Thread {
    private static final String TAG = "DownloadThread ";
    private URL downUrl;// 下载链接地址
    private File saveFile;
    /**
     * block is the size of the byte range this thread covers; downLength counts bytes of it
     * already written and doubles as the resume offset.
     */
    private long block; // 每条线程下载的数据块大小
    private long downLength; // 该线程已下载的数据长度
    private FileDownloader downloader; // 下载的管理类
    /**
     * Ids start at 1, since the start offset uses threadId - 1.
     */
    private int threadId = -1; // 线程id
    private boolean finish = false;
    private boolean error = false;
    private boolean pause = false;

    private Context mContext;

    /**
     * 16 KB by default, raised to 128 KB in the constructor when on Wi-Fi.
     */
    private int buffersize = 1024 * 16;
    private int retrynum = 6;
    /**
     * Set after any failed attempt and never cleared, so it stays true even when a later retry
     * succeeds.
     */
    private boolean connectionError = false;
    
    public boolean isConnectionError() {
        return connectionError;
    }

    public DownloadThread(FileDownloader downloader, URL downUrl, File saveFile, long block,
            long downLength, int threadId, Context context) {
        this.downUrl = downUrl;
        this.saveFile = saveFile;
        this.block = block;
        this.downloader = downloader;
        this.threadId = threadId;
        this.downLength = downLength;
        mContext = context;
        if (NetUtils.isWIFI(mContext)) {
            buffersize = 1024 * 128;
        }
        print(downUrl + "");
    }

    public void pause() {
        pause = true;
    }

    /**
     * Trims and re-encodes through URI.toASCIIString, which percent-escapes non-ASCII characters;
     * if parsing throws, the trimmed string is returned.
     */
    public String geturl(String url) {
        url = url.trim();
        try {
            url = new URI(url).toASCIIString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    public void run() {
        // When the block is already complete the thread does nothing, and finish stays false.
        if (downLength < block) {// 未下载完成
            for(int i=0;i<retrynum;i++){//max retry num, 6 times
                DefaultHttpClient httpclient = null;
                try {
                    // Example: block 1000, threadId 2, downLength 300 gives startPos 1300 and
                    // endPos 1999.
                    long startPos = block * (threadId - 1) + downLength;// 开始位置
                    long endPos = block * threadId - 1;// 结束位置
                    try {
                        String url = "";
                        // Only a resumed request goes through geturl; a fresh one uses the URL
                        // string unchanged.
                        if (downLength > 0) {
                            url = geturl(downUrl.toString());
                        } else {
                            url = downUrl.toString();
                        }

                        HttpGet httpRequest = new HttpGet(url);
                        HttpParams httpParameters = new BasicHttpParams();
                        // Connect and read timeouts are both 60 seconds.
                        int timeoutConnection = 60000;
                        HttpConnectionParams.setConnectionTimeout(httpParameters,
                                timeoutConnection);
                        int timeoutSocket = 60000;
                        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                        HttpProtocolParams.setUserAgent(httpParameters, "NTES Android");
                        httpRequest.addHeader("Range", new StringBuilder()
                                .append("bytes=").append(startPos).append("-").append(endPos)
                                .toString());
                        
                        httpclient = new DefaultHttpClient(httpParameters);
                        // On CMWAP networks the request is routed through a fixed proxy host on
                        // port 80.
                        if (NetUtils.isCMWAP(mContext)) {
                            HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
                            httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                                    proxy);
                        }
                        HttpResponse httpResponse = httpclient.execute(httpRequest);
                        int rspncode = httpResponse.getStatusLine().getStatusCode();

                        print("-------" + rspncode);
                        // Only 206 is accepted; a 200 full-body reply would write the whole file
                        // starting at startPos, so any other code is thrown and retried.
                        if (rspncode == HttpStatus.SC_PARTIAL_CONTENT) {// 206：请求部分资料的响应码

                            InputStream bis = httpResponse.getEntity().getContent();

                            print("Thread " + this.threadId + "buffersize:" + buffersize);
                            byte[] buffer = new byte[buffersize];
                            int len = -1;

                            RandomAccessFile threadfile = new RandomAccessFile(this.saveFile, "rw");
                            try {
                                // Seeking to startPos lets every thread write its own range of the
                                // same file.
                                threadfile.seek(startPos);
                                while ((len = bis.read(buffer)) != -1) {
                                    // Pause is checked after a read and before writing, so the
                                    // chunk just read is discarded and downLength matches the
                                    // bytes on disk.
                                    if (pause) {// 在收到暂停命令时不再写数据了
                                        break;
                                    }
                                    threadfile.write(buffer, 0, len);
                                    downLength += len;
                                    // Progress is pushed to the downloader after every chunk, not
                                    // only at the end.
                                    downloader.update(this.threadId, downLength);
                                    downloader.saveLogFile();
                                    downloader.append(len);

                                    // This sleep caps each thread at about one buffer per 100 ms
                                    // plus read time, e.g. 16 KB gives at most about 160 KB/s; an
                                    // interrupt here is caught below as a failed attempt.
                                    sleep(100);// 每次写完睡100毫秒，方便前台停止
                                }
                            } finally {
                                bis.close();
                                threadfile.close();
                            }

                        } else {// 其他响应码没有写入数据，按出错重试
                            throw new IOException("HTTP " + rspncode);
                        }
                        // Also reached after a pause break or a stream that ends early, so finish
                        // is set then too.
                        this.finish = true;// 将完成标志设置成功
                        print("Thread " + threadId + " is Finish. Code=" + rspncode);
                        // Pushes the counter to the limit so the loop ends after the increment.
                        i=retrynum;//如果下载成功，则退出本次循环。
                    } catch (Exception e) {
                        // On the last failed attempt downLength becomes -1, which the owner sees
                        // through getDownLength.
                        if(i+1==retrynum)
                            downLength=-1;
                        e.printStackTrace();
                        try {
                            // Waits 3, 6, ... up to 18 seconds after attempts one to six; the
                            // final failed attempt waits too, though no retry follows.
                            Thread.sleep(3000*(i+1));//抓住错误，休息3秒钟再重试，休息时间递增
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        connectionError = true;
                    }
                } finally {
                    // Each attempt builds its own client, so its connections are released here
                    // whether the attempt succeeded or failed.
                    if (null!=httpclient) {
                        httpclient.getConnectionManager().shutdown();
                    }
                }
            }
        }
    }

    private static void print(String msg) {
        Logger.i(TAG + msg);
    }

    public boolean isFinish() {
        return finish;
    }

    public boolean isError() {
        return error;
    }

    public long getDownLength() {
        return downLength;
    }

    /**
     * A header with a null key is printed as its value alone.
     */
    public static void printResponseHeader(HttpURLConnection http) {
        Map<String, String> header = getHttpResponseHeader(http);

        for (Map.Entry<String, String> entry : header.entrySet()) {
            String key = entry.getKey() != null ? entry.getKey() + ":" : "";
            print(key + entry.getValue());
        }
    }

    public static Map<String, String> getHttpResponseHeader(HttpURLConnection http) {
        Map<String, String> header = new LinkedHashMap<String, String>();

        // Reads headers by index until getHeaderField returns null; LinkedHashMap keeps header
        // order, and a repeated key keeps only its last value.
        for (int i = 0; ; i++) {
            String value = http.getHeaderField(i);
            if (value == null)
                break;
            header.put(http.getHeaderFieldKey(i), value);
        }
        return header;
    }

}
