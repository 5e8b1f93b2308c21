/*
 * Downloads the cloud books that are missing from the local shelf and splices them into the shelf
 * order. On creation a worker thread compares the local and cloud lists, queues a detail-page URL
 * for each missing book and sums their sizes. It then posts to the main-thread handler, which
 * shows a confirm dialog. Accepting starts a chain in which each queue entry fetches book details,
 * loads a cover and downloads and unzips the archive. A finished download, a skipped id or a
 * download exception each pull the next entry. An empty queue triggers mergeData, the "cloud_done"
 * broadcast and stopSelf.
 */
package com.netease.book.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.netease.book.R;
import com.netease.book.activity.LocalShelfActivity;
import com.netease.book.app.BookApplication;
import com.netease.book.download.DownloadProgressListener;
import com.netease.book.download.FileDownloader;
import com.netease.book.model.Book;
import com.netease.book.model.LocalBook;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.task.GetBookDetailsTask;
import com.netease.book.task.ImageLoadingTask;
import com.netease.book.util.BookUtils;
import com.netease.book.util.CloudSync;
import com.netease.book.util.Constant;
import com.netease.book.util.ZipUtils;
import com.netease.util.HttpUtils;
import com.netease.util.StringUtils;
import com.netease.util.task.BaseDataAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloudSyncBookService extends Service implements BaseDataAsyncTask.DataAsyncCallback {

  /**
   * Cloud book entries as maps keyed by names such as "bookid" and "downloadsize"; each finished
   * download also passes this list to transformToLocalBook.
   */
  private ArrayList<HashMap<String, Object>> cloudBooks;
  /**
   * Count of books queued for download, used as the denominator of the "done/total" notification
   * text and as the progress bar maximum.
   */
  private int downloadListSize = 0;
  private NotificationManager nm;
  private Notification notification;
  private Context mContext;
  private ContentResolver mResolver;
  private Resources mResources;
  /**
   * A single id shared by the ongoing download notification, so each notify replaces it and
   * handler case 2 or onDestroy cancels it.
   */
  private final int NOTIFICATION_ID = 10;
  private ArrayList<LocalBook> mData;
  private CloudSync mCloud;
  /**
   * Detail-page URLs still to process; it stays null when nothing needs downloading, which
   * startNewDownload checks.
   */
  private LinkedList<String> waitQueue;
  private ArrayList<HashMap<String, Object>> downloadBooks;
  /**
   * Converted books in completion order; its size drives the progress shown, and mergeData splices
   * exactly these entries into the shelf.
   */
  private ArrayList<LocalBook> downloadData;
  /**
   * Sum of the "downloadsize" values of queued books, where entries without one add nothing; the
   * confirm dialog shows it.
   */
  private long totalSize = 0L;
  private WindowManager wm;
  private Display display;
  private int imageWidth;
  private int imageHeight;
  /**
   * Set by showProgressDialog and cleared when the merge finishes or the service is destroyed.
   */
  private ProgressDialog progress;

  @Override
  public void onCreate() {
    super.onCreate();

    mContext = getBaseContext();
    mResolver = getContentResolver();
    mResources = getResources();
    mCloud = new CloudSync(this);

    // Cover images are requested at this size as a "WxH" string in onPostExecute.
    imageWidth = mResources.getDimensionPixelSize(R.dimen.high_resolution_item_width);
    imageHeight = mResources.getDimensionPixelSize(R.dimen.high_resolution_item_height);
    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    display = wm.getDefaultDisplay();

    // Built once and reused, and its RemoteViews is updated in place for each progress step.
    notification = new Notification(R.drawable.icon_notification, getText(R.string.cloud_notify_tip), System.currentTimeMillis());
    notification.contentView = new RemoteViews(getPackageName(), R.layout.cloud_notification_layout);

    downloadBooks = new ArrayList<HashMap<String, Object>>();

    // Cloud progress of the books already on the device comes down every 5 minutes while the user is logged in
    ((BookApplication) getApplication()).addAlarm(new Intent(this, CloudSyncProgressService.class), -1);

    // Compare the local shelf with the cloud and queue the books missing locally
    new Thread() {
      public void run() {
        mData = BookUtils.getRealBookList(mContext, mResolver);

        cloudBooks = mCloud.getBooks();
        // The result holds the cloud entries that getDownloadBookIds picks after comparing the
        // local shelf with the cloud list.
        downloadBooks = mCloud.getDownloadBookIds(mData, cloudBooks);

        // With nothing to download, it broadcasts completion straight away and stops without
        // showing any dialog.
        if (downloadBooks == null || downloadBooks.isEmpty()) {
          sendBroadcast(new Intent("cloud_done"));
          stopSelf();
        } else {
          waitQueue = new LinkedList<String>();
          downloadData = new ArrayList<LocalBook>();

          downloadListSize = downloadBooks.size();
          for (HashMap<String, Object> map : downloadBooks) {

            // Each missing book becomes one detail-page URL built from its "bookid";
            // startNewDownload polls these in insertion order.
            waitQueue.offer(String.format("http://books.example/book/detail/%s.html", (String) map.get("bookid")));
            Object size = map.get("downloadsize");
            if (size != null)
              totalSize += ((Long) size).longValue();
          }
          // Dialogs must be created on the main thread, so the worker posts message 0 instead of
          // calling showConfirmDialog itself.
          handler.sendEmptyMessage(0);
        }
      };
    }.start();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void showConfirmDialog() {
    AlertDialog.Builder b = new AlertDialog.Builder(mContext);
    // The message format receives the summed download size rendered by StringUtils.getSizeStr.
    b.setMessage(String.format(getText(R.string.cloud_confirm_message).toString(), StringUtils.getSizeStr(totalSize, 1, -1)));
    b.setPositiveButton(R.string.synchronize, positiveListener);
    b.setNegativeButton(R.string.cancel, negativeListener);

    AlertDialog d = b.create();
    d.setCancelable(false);
    d.setCanceledOnTouchOutside(false);
    // A system-alert window type lets the dialog appear from a service context, which has no
    // activity window to attach to.
    d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    d.show();

    WindowManager.LayoutParams lp = d.getWindow().getAttributes();

    // Portrait uses the full display width and landscape uses half, so a 1280x800 landscape
    // display gives a 640 px wide dialog.
    if (display.getHeight() > display.getWidth())
      lp.width = (int) (display.getWidth() * 1.0);
    else
      lp.width = (int) (display.getWidth() * 0.5);

    d.getWindow().setAttributes(lp);

  }

  /**
   * Offers the shelf update with a single button, whose listener runs startUpdateShelf.
   */
  private void showUpdateDialog() {
    AlertDialog.Builder b = new AlertDialog.Builder(mContext);
    b.setTitle(R.string.cloud_dialog_message);
    b.setNeutralButton(R.string.update, updateListener);

    AlertDialog d = b.create();
    d.setCancelable(false);
    d.setCanceledOnTouchOutside(false);
    d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    d.show();

    WindowManager.LayoutParams lp = d.getWindow().getAttributes();

    if (display.getHeight() > display.getWidth())
      lp.width = (int) (display.getWidth() * 1.0);
    else
      lp.width = (int) (display.getWidth() * 0.5);

    d.getWindow().setAttributes(lp);
  }

  private void showProgressDialog() {
    progress = new ProgressDialog(mContext);
    progress.setMessage(getResources().getString(R.string.cloud_dialog_message_updating));
    progress.setCancelable(false);
    progress.setCanceledOnTouchOutside(false);
    progress.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    progress.show();

    WindowManager.LayoutParams lp = progress.getWindow().getAttributes();

    if (display.getHeight() > display.getWidth())
      lp.width = (int) (display.getWidth() * 1.0);
    else
      lp.width = (int) (display.getWidth() * 0.5);

    progress.getWindow().setAttributes(lp);
  }

  private void startUpdateShelf() {
    // The progress dialog is shown on the calling thread, and the database merge then runs on a
    // separate thread.
    showProgressDialog();

    new Thread() {
      public void run() {

        mergeData();
        sendBroadcast(new Intent("cloud_done"));
        // Message 1 dismisses the progress dialog on the main thread and stops the service after
        // the broadcast has gone out.
        handler.sendEmptyMessage(1);
      };
    }.start();

  }

  /**
   * Writes the downloaded books into the shelf list starting at the slot returned by
   * getLastDownloadPos, where -1 means nothing is written. If they fit within the existing list
   * they overwrite slots in place; for example, size 12, pos 4 and 3 downloads give 4+3-1=6<12, so
   * slots 4 to 6 get orders 4 to 6. Otherwise everything from pos on is dropped, the downloads are
   * appended and the list is padded to a whole shelf page.
   */
  private void mergeData() {

    // This local list shadows the field of the same name and is filled by getBookList rather than
    // getRealBookList.
    ArrayList<LocalBook> mData = BookUtils.getBookList(mContext, mResolver);

    int pos = BookUtils.getLastDownloadPos(mContext, mResolver, mData);

    if (pos != -1) {

      int size = mData.size();
      int downloadSize = downloadData.size();

      int p;
      LocalBook book;

      // This checks that the last index the downloads would occupy, pos+downloadSize-1, still lies
      // inside the list.
      if (pos + downloadSize - 1 < size) {

        for (int i = 0; i < downloadSize; i++) {
          book = downloadData.get(i);
          book.setOrder(pos);
          mData.set(pos, book);
          pos++;
        }
      } else {
        // Removal runs from the end backward so the indices still to remove stay valid.
        for (int i = size - 1; i >= pos; i--) {
          mData.remove(i);
        }

        p = pos;
        for (int i = 0; i < downloadSize; i++) {
          book = downloadData.get(i);
          book.setOrder(p++);
        }

        mData.addAll(pos, downloadData);
        p = mData.size();
        // For example, 13 entries with a page size of 9 give n=4, and 5 empty books with orders 13
        // to 17 are added.
        int n = p % Constant.SHELF_BOOK_NUMBER;

        // Pad the shelf with empty slots up to a whole shelf page
        if (n != 0) {
          int k = Constant.SHELF_BOOK_NUMBER - n;

          for (int i = 0; i < k; i++) {
            mData.add(BookUtils.addNullBook(p++));
          }
        }
      }

      // The whole list is written, including the overwritten or padded slots.
      BookUtils.updateDb(mContext, mData);
    }
  }

  /**
   * Handles download callbacks for one book; the flag makes completion handling run only once even
   * if the downloader reports a full size again.
   */
  private class ProgressListener implements DownloadProgressListener {

    private boolean flag = true;

    private Book book;

    public ProgressListener(Book bk) {
      this.book = bk;
    }

    /**
     * Once the download is complete, unpacks the archive, records the book and moves on to the next one.
     */
    public void onDownloadSize(long size, long totalSize) {

      if (flag) {
        if (size == totalSize) {
          try {
            File f = null;
            String fileName = book.getProductID() + ".zip";
            int type = book.getFormatType();
            String bookId = book.getProductID();

            // Format type 0 unzips into the shared text directory and type 3 into a per-book comic
            // directory, and the zip is deleted after extraction.
            if (type == 0) {
              ZipUtils.UnZipFolder(Constant.FILE_DIR_BOOK_TXT + fileName, Constant.FILE_DIR_BOOK_TXT);

              f = new File(Constant.FILE_DIR_BOOK_TXT, fileName);
            } else if (type == 3) {
              ZipUtils.UnZipFolder(Constant.FILE_DIR_BOOK_COMIC + bookId + "/" + fileName, Constant.FILE_DIR_BOOK_COMIC + bookId
                  + "/");

              f = new File(Constant.FILE_DIR_BOOK_COMIC + bookId + "/", fileName);
            }

            if (f.exists())
              f.delete();

            // The book is recorded only if extraction did not throw; a failure skips the record
            // but still moves on through startNewDownload below.
            downloadData.add(BookUtils.transformToLocalBook(mContext, book, cloudBooks));
            int downloadedSize = downloadData.size();
            // The progress bar shows done out of queued, so the second of five finished books
            // shows "2/5".
            notification.contentView.setProgressBar(R.id.notify_progress, downloadListSize, downloadedSize, false);
            notification.contentView.setTextViewText(R.id.notify_text, downloadedSize + "/" + downloadListSize);
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            nm.notify(NOTIFICATION_ID, notification);
          } catch (Exception e) {
            e.printStackTrace();
          }

          // This runs outside the try so that an extraction failure still advances the queue.
          startNewDownload();

          flag = false;
        }
      }
    }

    public void onExitListener(long size) {

    }

    public void onErrorListener(String exception) {

    }

  }

  /**
   * Downloads one book archive as "<id>.zip" off the main thread and then reports it to the
   * download statistics endpoint.
   */
  private class FileDownloadTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
      File f = null;
      Book book = (Book) params[0];
      int type = book.getFormatType();
      String bookId = book.getProductID();

      // The id becomes part of file and directory paths, so an id that is not a bare file name is
      // skipped and the queue advances.
      if (!isPlainFileName(bookId)) {
        startNewDownload();
        return null;
      }

      if (type == 0) {
        f = new File(Constant.FILE_DIR_BOOK_TXT);
      } else if (type == 3) {

        f = new File(Constant.FILE_DIR_BOOK_COMIC + bookId + "/");
      }

      FileDownloader fileDownloader = new FileDownloader(mContext, book.getDownloadUrl(), f, book.getProductID() + ".zip", 1);
      try {
        fileDownloader.download(new ProgressListener(book));
      } catch (Exception e) {
        e.printStackTrace();
        fileDownloader.pause();

        startNewDownload();
        return null;
      }

      // Report the download to the server statistics
      List<NameValuePair> p = new ArrayList<NameValuePair>();
      p.add(new BasicNameValuePair("bookid", book.getProductID()));

      HttpUtils.getHttpJSONObjectResult("http://books.example/book/stat/download/", p, "POST", mContext);

      return null;
    }

  }

  /**
   * True only when the name has no directory part: "abc" passes, while "a/b" fails because getName
   * returns "b"; empty, "." and ".." are rejected explicitly.
   */
  private static boolean isPlainFileName(String name) {
    return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
        && name.equals(new File(name).getName());
  }

  private void notifyDownload() {

    // The progress bar starts indeterminate at "0/N" until the first book finishes.
    notification.contentView.setProgressBar(R.id.notify_progress, downloadListSize, 0, true);
    notification.contentView.setTextViewText(R.id.notify_text, "0/" + downloadListSize);

    // Tapping the ongoing notification opens LocalShelfActivity.
    notification.contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, LocalShelfActivity.class), 0);
    notification.flags = Notification.FLAG_ONGOING_EVENT;

    nm.notify(NOTIFICATION_ID, notification);

    startNewDownload();
  }

  /**
   * Takes the next detail URL and starts GetBookDetailsTask, whose result arrives in
   * onPostExecute; a null or empty queue posts message 2, which ends the download phase.
   */
  private void startNewDownload() {
    if (waitQueue != null && !waitQueue.isEmpty())
      new GetBookDetailsTask(mContext, DataAsyncTask.TASK_GET_BOOK_DETAILS, this).execute(waitQueue.poll());
    else
      handler.sendEmptyMessage(2);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (nm != null)
      nm.cancel(NOTIFICATION_ID);

    // The progress dialog is torn down here as well, in case the service is destroyed while a
    // merge is still running.
    if (progress != null) {
      progress.cancel();
      progress.dismiss();
      progress = null;
    }

    stopSelf();
  }

  /**
   * Dismisses the confirm dialog and starts the downloads; the negative button below stops the
   * service without downloading.
   */
  private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int which) {

      dialog.dismiss();
      notifyDownload();
    }
  };

  private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      stopSelf();
    }
  };

  private DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int which) {

      dialog.dismiss();

      startUpdateShelf();
    }
  };

  /**
   * Runs on the main thread: message 0 asks for confirmation, 1 means the merge has finished and 2
   * means the queue is exhausted.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      switch (msg.what) {
      case 0:
        showConfirmDialog();
        break;
      case 1:

        if (progress != null) {
          progress.cancel();
          progress.dismiss();
          progress = null;
        }
        stopSelf();
        break;
      case 2:

        // The download notification is removed before the merge starts, because no more progress
        // follows.
        nm.cancel(NOTIFICATION_ID);

        startUpdateShelf();
        break;
      default:
        break;
      }

    }
  };

  @Override
  public void onCancelled(int what) {

  }

  /**
   * Each details result starts a cover download into FILE_DIR_BOOK_IMG with no callback, plus the
   * archive download, which alone continues the chain.
   */
  @Override
  public void onPostExecute(int what, Object o) {
    if (what == DataAsyncTask.TASK_GET_BOOK_DETAILS) {

      Book book = (Book) o;
      ImageLoadingTask task = new ImageLoadingTask(mContext, DataAsyncTask.TASK_GET_BOOK_DETAILS_IMAGE, null);
      task.setSavePath(Constant.FILE_DIR_BOOK_IMG);

      task.execute(book.getImage(), imageWidth + "x" + imageHeight);

      new FileDownloadTask().execute(book);
    }
  }

  @Override
  public void onPreExecute(int what) {

  }

  @Override
  public void onProgressUpdate(int what, Object o) {

  }

}
