/*
 * Polls a push endpoint on a timer thread and shows a notification for each new item it returns.
 * The timer fires 500 ms after each onStart and then every 30 minutes, but it acts only between
 * hours 10 and 22. Each request sends the last seen id, which is persisted in preferences under
 * LAST_BOOK_ID. An item whose id differs from the previous one is handed to UIHandler through the
 * mBookId, mTickerText and mContentText fields, which the timer thread writes and the handler
 * reads.
 */
package com.netease.book.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.netease.book.R;
import com.netease.util.HttpUtils;
import com.netease.util.Logger;
import com.netease.util.PrefHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {

  private NotificationManager mNotificationManager = null;

  private int timeout = 30000;

  private String mTickerText, mContentText;

  private String mBookId;

  private int mResId;

  private int mId;

  private String mContentTitle;

  private Timer mTimer;

  private TimerTask mTimerTask;

  /**
   * Poll period in milliseconds, which is 30 minutes.
   */
  private long interval = 1800000;

  private String lastBookId = "";

  private Intent sendintent = null;

  private Context mContext;
  
  private static final String LAST_BOOK_ID = "last_book_id";

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    mContext = this;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onStart(Intent intent, int startId) {
    Logger.i("PushService is start");
    super.onStart(intent, startId);
    lastBookId = PrefHelper.getString(mContext, LAST_BOOK_ID, "");
    sendintent = new Intent();
    // Notifications open LocalShelfActivity by explicit class name.
    sendintent.setClassName("com.netease.book", "com.netease.book.activity.LocalShelfActivity");
    mContentTitle = getText(R.string.app_name).toString();
    mId = R.drawable.icon;
    mResId = R.drawable.icon;

    // Cancelling the old timer keeps repeated starts from running several pollers at once.
    if (mTimer != null) {
      mTimer.cancel();
    }
    mTimer = new Timer();
    mTimerTask = new getDataTask();
    mTimer.schedule(mTimerTask, 500, interval);

  }

  @Override
  public void onDestroy() {
    if (mTimer != null) {
      mTimer.cancel();
    }
    mTimer = null;
    stopSelf();
    super.onDestroy();
  }

  @SuppressWarnings("deprecation")
  private void showNotification(Intent destintent, String bookId, String tickerText, String contentText) {
    Notification notification = new Notification(mResId, tickerText, System.currentTimeMillis());
    // A new notification replaces the previous one because all of them share mId.
    mNotificationManager.cancel(mId);
    notification.defaults = Notification.DEFAULT_SOUND;
    notification.flags = Notification.FLAG_AUTO_CANCEL;
    destintent.putExtra("bid", bookId);
    destintent.putExtra("from_push", true);

    // FLAG_UPDATE_CURRENT updates the pending intent's "bid" extra to the newest book, because
    // every notification uses request code 0 and the same target.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, destintent, PendingIntent.FLAG_UPDATE_CURRENT);
    notification.setLatestEventInfo(this, mContentTitle, contentText, contentIntent);
    mNotificationManager.notify(mId, notification);

  }

  /**
   * "HH" gives the local hour from 0 to 23.
   */
  private int getCurrentHour() {
    SimpleDateFormat sdf = new SimpleDateFormat("HH");
    return new Integer(sdf.format(new Date()));
  }

  private boolean inPushPeriod() {
    int hour = getCurrentHour();
    // The bounds are inclusive, so 22:59 reads as 22 and pushes, while 23:00 does not.
    if (hour >= 10 && hour <= 22) {
      return true;
    } else {
      return false;
    }
  }

  class getDataTask extends TimerTask {
    public void run() {
      if (inPushPeriod()) {
        lastBookId = PrefHelper.getString(mContext, LAST_BOOK_ID, "");
        try {
          String url = String.format("http://push.example/push/reader/lastid=%s", lastBookId);
          JSONObject jobj = HttpUtils.getHttpJSONObjectResult(url, null, "GET", PushService.this);
          if (null == jobj || jobj.isNull("pushresult")) {
            return;
          }

          JSONObject one = null;

          JSONArray jarray = jobj.getJSONArray("pushresult");
          if (null != jarray) {
            int size = jarray.length();
            for (int index = 0; index < size; index++) {
              one = jarray.getJSONObject(index);
              if (!(null == one)) {
                String content = one.getString("content");
                String bookId = one.getString("id");
                String tickerText = "" + content;
                String contentText = "" + content;
                // The comparison ignores case and is made against the previous item's id, or the
                // stored id for the first item, because lastBookId is overwritten after every
                // item.
                if (!lastBookId.equalsIgnoreCase(bookId)) {
                  // Only the part after the last "_" is kept, so "push_123" becomes "123", and an
                  // id with no "_" is kept whole.
                  mBookId = bookId.substring(bookId.lastIndexOf("_") + 1);
                  mTickerText = tickerText;
                  mContentText = contentText;
                  // The fields are overwritten by the next item, so the 3-second pause below gives
                  // the handler time to read them first.
                  UIHandler.sendEmptyMessage(1);
                }
                lastBookId = bookId;
              }
              try {
                Thread.sleep(3000);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
            // The last id is saved only after the whole array has been read; a JSONException part
            // way through skips saving.
            PrefHelper.putString(mContext, LAST_BOOK_ID, lastBookId);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Runs on the main thread, builds the notification from the shared fields and logs them.
   */
  private Handler UIHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
      case 1:
        showNotification(sendintent, mBookId, mTickerText, mContentText);
        Logger.i("push mBookId: " + mBookId);
        Logger.i("push mTickerText: " + mTickerText);
        Logger.i("push mContentText: " + mContentText);
        break;
      default:
        break;
      }
    }
  };
}
