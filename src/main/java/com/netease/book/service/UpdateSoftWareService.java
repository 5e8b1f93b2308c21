/*
 * Downloads an APK from the URL in the start intent on a background thread, keeping the CPU and
 * Wi-Fi awake while the service lives, and reports progress through one reused status-bar
 * notification. UpdateThread runs FileDownloader and turns each progress callback into a message
 * for a Handler on the main thread. That handler redraws the notification on every tenth message
 * and, at 100%, offers an install intent only if the downloaded archive has the same signatures as
 * the installed app. mNotification, remoteView, pIntent and mMessageCount are service state
 * written by the handler. The thread calls stopSelf when it ends, so onDestroy releases the locks.
 */
package com.netease.book.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.netease.book.R;
import com.netease.book.activity.LocalShelfActivity;
import com.netease.book.download.DownLoadBean;
import com.netease.book.download.DownloadProgressListener;
import com.netease.book.download.FileDownloader;
import com.netease.util.FileUtils;
import com.netease.util.Logger;

import java.io.File;
import java.util.Arrays;

/**
 * 软件更新服务类
 *
 */
public class UpdateSoftWareService extends Service {

    /**
     * 下载
     */
    public static final int MSG_DOWNLOAD = 1;
    /**
     * 错误
     */
    public static final int MSG_ERROR = 2;
    /**
     * A single Notification is built in onCreate and reused for every progress and completion
     * update; setNotification swaps its icon, layout, click intent and flags.
     */
    private Notification mNotification;
    /**
     * 通知管理器
     */
    private NotificationManager mNotificationManager;
    /**
     * 电源管理实例。
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * wifi锁。
     */
    private WifiManager.WifiLock mWifiLock;

    /**
     * Thread of the latest start request; each onStart replaces the reference, and earlier threads
     * keep running.
     */
    private UpdateThread mUpdateThread;
    /**
     * Click intent for the next notification; the handler assigns it before setNotification copies
     * it into mNotification.
     */
    private PendingIntent pIntent;
    /**
     * Views of the current notification layout; each setNotification call recreates it, so its
     * setters must come after that call.
     */
    private RemoteViews remoteView;
    long currentTimeMillis = 0;
    public FileDownloader mDownLoader = null;
    /**
     * Title the download listener puts into every progress message; the handler shows it cut to 8
     * characters plus "..".
     */
    String title = "网易读书";
    /**
     * Counts handled progress messages across all downloads; an in-progress notification is
     * redrawn only when the count is a multiple of 10, i.e. on messages 0, 10, 20 and so on.
     */
    private int mMessageCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Each start launches a new download thread; a missing "url" extra makes the thread end
        // without downloading. The service stops itself when a thread ends.
        String url = intent.getStringExtra("url");
        mUpdateThread = new UpdateThread(this, url);
        mUpdateThread.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock and Wi-Fi lock are taken once in onCreate and only released in
        // onDestroy, keeping CPU and Wi-Fi up for the whole download; the service stops itself
        // when the download ends.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UpdateThread");
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock("UpdateThread");

        currentTimeMillis = System.currentTimeMillis();
        // The ticker text and timestamp are fixed here, once per service instance; the icon starts
        // as the system download icon.
        mNotification = new Notification(android.R.drawable.stat_sys_download, "已经添加到下载列表",
                currentTimeMillis);

        acquireLock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseLock();
    }

    /**
     * 申请系统锁。
     */
    private void acquireLock() {
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }

        if (mWifiLock != null) {
            mWifiLock.acquire();
        }

    }

    /**
     * 释放系统锁。
     */
    private void releaseLock() {
        // Each release is guarded by isHeld, since releasing a lock that is not held throws.
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * 自动更新线程.
     */
    public class UpdateThread extends Thread {
        /**
         * 下载路径.
         */
        private String mUrl;

        /**
         * 保存路径.
         */
        private String mSaveFile;
        /**
         * 上下文.
         */
        Context mContext;

        public UpdateThread(Context context, String url) {
            mUrl = url;
            // A null URL leaves no save-file name; run then skips the download.
            mSaveFile = url == null ? null : getFileName(url);
            this.mContext = context;
        }

        /**
         * 负责和UI交互的Handler
         */

        private Handler UIHandler = new Handler() {
            // The Handler is created when UpdateThread is constructed in onStart, so it is bound
            // to the main thread's looper; Toasts and notification updates therefore run there,
            // not on the download thread.
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    //下载进度
                    case MSG_DOWNLOAD:
                        DownLoadBean dlb = (DownLoadBean) msg.obj;
                        // Whole-number percent, rounded down: 512000 of 1024000 bytes gives 50.
                        Long percent = dlb.getDownloadsize() * 100 / dlb.getSumsize();
                        // For 512000 of 1024000 bytes this gives "50%(500K/1000K)".
                        String percenttext = percent + "%" + "(" + getSoftwareSize(dlb.getDownloadsize()) + "/" + getSoftwareSize(dlb.getSumsize()) + ")";
                        // This local title shadows the service field; it holds the value the
                        // listener copied from that field.
                        String title = dlb.getTitle();
                        int autoid = dlb.getAutoid();
                        String filePath = FileUtils.getAppDownloadPath();
                        // Rebuilds the saved file's path from the same download folder and
                        // getFileName(mUrl) the thread used, so it points at the finished file.
                        filePath = filePath + getFileName(mUrl);
                        // A finished file whose signatures differ from the installed app, or that
                        // cannot be read as a package, gets no install prompt: the notification is
                        // cancelled and an error toast is shown.
                        if (percent >= 100 && !isSignedLikeThisApp(filePath)) {
                            mNotificationManager.cancel(autoid);
                            Toast.makeText(mContext, "抱歉，下载错误", Toast.LENGTH_SHORT).show();
                        } else if (percent >= 100) {
                            // With matching signatures, tapping opens the APK under the Android
                            // package MIME type so the system installer handles it.
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
                            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            pIntent = PendingIntent.getActivity(mContext, 0, i, 0);
                            setNotification(R.layout.download_finish_notify,
                                    android.R.drawable.stat_sys_download_done, "下载已完成,点击进行安装", Notification.FLAG_AUTO_CANCEL);
                            // The untruncated title is kept for the completion toast.
                            String detailtitle = title;
                            // Titles longer than 8 characters are cut: a 10-character title shows
                            // its first 8 followed by "..".
                            if (title.length() > 8) {
                                title = title.substring(0, 8) + "..";
                            }
                            remoteView.setImageViewResource(R.id.download_finish_notify_img, android.R.drawable.stat_sys_download_done);
                            remoteView.setTextViewText(R.id.download_finish_notify_title, title);
                            remoteView.setTextViewText(R.id.download_finish_notify_percenttext, percenttext);
                            remoteView.setTextViewText(R.id.download_finish_notify_text, "下载已完成,点击进行升级安装");

                            // Same id as the progress notification, so the finished view replaces
                            // it.
                            mNotificationManager.notify(autoid, mNotification);
                            Toast.makeText(mContext, "\"" + detailtitle + "\"下载完成", Toast.LENGTH_SHORT).show();
                        } else if (mMessageCount % 10 == 0) {
                            // Tapping the ongoing notification opens the local shelf with the
                            // "noticefy" extra; FLAG_UPDATE_CURRENT refreshes the extras of an
                            // existing matching PendingIntent.
                            Intent i = new Intent(mContext, LocalShelfActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            i.putExtra("noticefy", true);
                            pIntent = PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                            setNotification(R.layout.download_notify, android.R.drawable.stat_sys_download,
                                    "网易读书正在下载", Notification.FLAG_ONGOING_EVENT);
                            // Determinate bar with max 100, so percent is used as the progress
                            // value directly.
                            remoteView.setProgressBar(R.id.download_notify_pb, 100, percent.intValue(), false);

                            if (title.length() > 8) {
                                title = title.substring(0, 8) + "..";
                            }
                            remoteView.setImageViewResource(R.id.download_notify_img, android.R.drawable.stat_sys_download);
                            remoteView.setTextViewText(R.id.download_notify_title, title);
                            remoteView.setTextViewText(R.id.download_notify_percenttext, percenttext);

                            mNotificationManager.notify(autoid, mNotification);
                        }

                        // Counted for every progress message, including those that skip the
                        // redraw.
                        mMessageCount++;
                        break;
                    //下载错误
                    case MSG_ERROR:
                        // Errors only show a toast; the progress notification is left as it was.
                        Toast.makeText(mContext, "抱歉，下载错误", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }

        };

        @Override
        public void run() {
            if (mUrl != null) {
                mDownLoader = new FileDownloader(mContext, mUrl, new File(FileUtils.getAppDownloadPath()), mSaveFile, 1);
                try {
                    // initStatus returning false is reported as a download error without starting
                    // the transfer.
                    if (mDownLoader.initStatus()) {
                        mDownLoader.download(new DownloadProgressListener() {
                            public void onDownloadSize(long size, long totalSize) {
                                DownLoadBean dlb = new DownLoadBean();
                                dlb.setSumsize(totalSize);
                                dlb.setTitle(title);
                                dlb.setDownloadsize(size);
                                // Fixed notification id 1, which the handler uses both to post and
                                // to cancel.
                                dlb.setAutoid(1);
                                Message msg = new Message();
                                msg.what = MSG_DOWNLOAD;
                                msg.obj = dlb;
                                UIHandler.sendMessage(msg);
                            }

                            // An early exit is reported the same way as an error.
                            public void onExitListener(long downloadsize) {
                                UIHandler.sendEmptyMessage(MSG_ERROR);
                            }

                            @Override
                            public void onErrorListener(String err) {
                                UIHandler.sendEmptyMessage(MSG_ERROR);
                            }

                        });
                    } else {
                        UIHandler.sendEmptyMessage(MSG_ERROR);
                    }
                } catch (Exception e) {
                    UIHandler.sendEmptyMessage(MSG_ERROR);
                }


            }
            Logger.i("UpdateThread is over");
            // Runs whatever the outcome, including a null URL; stopping the service leads to
            // onDestroy, which releases the locks.
            stopSelf();
        }
    }

    /**
     * 从下载地址中取得保存的文件名
     */
    public String getFileName(String url) {
        // Keeps the text after the last '/': "a/b/app.apk" gives "app.apk"; with no slash
        // lastIndexOf returns -1 and the whole string is kept.
        int index = url.lastIndexOf("/");
        return url.substring(index + 1, url.length());
    }

    public static String getSoftwareSize(long softSize) {
        String rst = "";
        // Under 1 MiB the size is shown in whole KiB, rounded down: 524288 bytes gives "512K".
        if (softSize < 1024 * 1024) {
            rst = softSize / 1024 + "K";
        } else {
            // Two decimal digits of the remainder's share of 1 MiB: 1572864 bytes gives "1.50M".
            String temp = String.format("%02d", softSize % (1024 * 1024) * 100 / (1024 * 1024));
            if (temp.length() > 2) {
                temp = temp.substring(0, 2);
            }
            // %02d keeps the leading zero of the fraction, so 1 MiB plus 52429 bytes gives 5
            // hundredths and prints "1.05M", not "1.5M".
            rst = softSize / (1024 * 1024) + "." + temp + "M";
        }
        return rst;
    }

    private boolean isSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            // A null result or an empty signature list means the archive cannot be matched, which
            // counts as a mismatch.
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two signature arrays element by element, so both count
            // and order must match.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads pIntent, so callers must assign it first; the new RemoteViews replaces remoteView, and
     * callers apply their setters to it before calling notify.
     */
    private void setNotification(int layoutId, int iconId, String desc, int flag) {
        remoteView = new RemoteViews(getPackageName(), layoutId);
        mNotification.icon = iconId;
        mNotification.contentView = remoteView;
        mNotification.contentIntent = pIntent;
        mNotification.flags = flag;
    }
}
