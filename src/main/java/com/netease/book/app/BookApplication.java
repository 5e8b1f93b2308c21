/*
 * Holds the app-wide session state: the logged-in account, a soft-reference bitmap cache, a
 * brightness value, and helpers for repeating service alarms. The login is kept in the
 * user-account table behind BookContentProvider. setLogined rewrites that table, and a
 * ContentObserver registered in onCreate re-reads it through refreshLoginAccount.
 * refreshLoginAccount updates the cached account and password and broadcasts ACTION_LOGIN when the
 * login state or the account changes. Other code reads the session through isLogin, getUserAccount
 * and getUserPassword.
 */
package com.netease.book.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.netease.book.db.BookContentProvider;
import com.netease.book.util.Constant;
import com.netease.util.FileUtils;
import com.netease.util.Logger;
import com.netease.util.PrefHelper;
import com.netease.util.app.BaseApplication;
import com.netease.util.provider.WhereStringBuilder;

import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BookApplication extends BaseApplication {
    public static final String TAG = "VideoApplication";
    /**
     * Action of the broadcast sent whenever refreshLoginAccount sees a login, a logout or a switch
     * of account.
     */
    public static final String ACTION_LOGIN = "com.netease.video.ACTION_LOGIN";
    /**
     * Only stored and returned here. The shown code gives it no range and no meaning beyond
     * starting at 0.
     */
    private int brightness = 0;

    /**
     * The cached logged-in username. Null or empty means logged out, since isLogin tests exactly
     * that.
     */
    private String mApplicationAccount;

    private String mApplicationPassword;

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The observer is registered with notifyForDescendants true before the first refresh, so a
        // change to any row under the account URI triggers another refresh.
        getContentResolver().registerContentObserver(BookContentProvider.UserAccountDbHelper.getUri(), true, mLoginObserver);
        refreshLoginAccount();
        // Clears the temporary image path at each start of the process.
        FileUtils.delete(Constant.FILE_TMP_IMG);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            // Only entries whose soft reference was cleared, or which hold no reference, are
            // removed. Bitmaps that are still reachable stay cached.
            synchronized (sBitmapCache) {
                Iterator<Map.Entry<String, SoftReference<Bitmap>>> it = sBitmapCache.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, SoftReference<Bitmap>> entry = it.next();
                    SoftReference<Bitmap> sr = entry.getValue();
                    if (sr == null || sr.get() == null) {
                        it.remove();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        getContentResolver().unregisterContentObserver(mLoginObserver);
    }

    /**
     * The Handler is created on the thread that builds the application, so onChange and the
     * refresh it runs are delivered on that thread.
     */
    private final ContentObserver mLoginObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            refreshLoginAccount();
        }
    };

    public void refreshLoginAccount() {
        // The previous state is kept before the fields are reset, so it can be compared once the
        // query is done.
        final boolean lastLogin = isLogin();
        final String lastAccount = mApplicationAccount;
        // Both fields are cleared first, so a query that finds no row, or returns a null cursor,
        // leaves the app logged out.
        mApplicationAccount = null;
        mApplicationPassword = null;
        String[] projects = { "username", "password" };
        ContentResolver resolver = getContentResolver();
        Cursor cursor = null;
        try {
            // The selection is built on the islogin column with the argument "1", and only the
            // username and password columns are fetched.
            cursor = resolver.query(BookContentProvider.UserAccountDbHelper.getUri(), projects, new WhereStringBuilder().append("islogin").toString(), new String[] { "1" }, null);
            // Only the first matching row is used. setLogined keeps at most one row in the table.
            if (cursor != null && cursor.moveToFirst()) {
                mApplicationAccount = cursor.getString(0);
                mApplicationPassword = cursor.getString(1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        final boolean isLogin = isLogin();
        // Examples: out to logged in as "a" broadcasts; "a" to "a" does not; "a" to "b"
        // broadcasts; out to out skips this block.
        if (lastLogin || isLogin) {
            // mApplicationAccount cannot be null when equals runs: if the new state is logged out,
            // !isLogin is true and the call is short-circuited.
            if (!lastLogin || !isLogin || !mApplicationAccount.equals(lastAccount)) {
                Logger.d(TAG, isLogin ? mApplicationAccount + " login " : " logout ");
                Intent intent = new Intent(BookApplication.ACTION_LOGIN);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Keeps t_user_account in step with the login: the account LoginActivity stored in the prefs
     * (login_username / login_password) becomes the one row with islogin = 1, and a logout leaves
     * none. The observer above then refreshes the cached account.
     */
    @Override
    public void setLogined(boolean logined) {
        super.setLogined(logined);
        ContentResolver resolver = getContentResolver();
        // Every row is deleted first, so there is never more than one logged-in row. Each delete
        // and insert notifies the observer, which refreshes the cached account.
        resolver.delete(BookContentProvider.UserAccountDbHelper.getUri(), null, null);
        if (logined) {
            ContentValues values = new ContentValues();
            // Missing preference values are stored as "". A login with no stored username then
            // reads back as logged out, because isLogin treats "" as empty.
            values.put("username", PrefHelper.getString(this, "login_username", ""));
            values.put("password", PrefHelper.getString(this, "login_password", ""));
            values.put("islogin", 1);
            resolver.insert(BookContentProvider.UserAccountDbHelper.getUri(), values);
        }
    }

    public boolean isLogin() {
        return !TextUtils.isEmpty(mApplicationAccount);
    }

    public String getUserAccount() {
        return mApplicationAccount;
    }

    public String getUserPassword() {
        return mApplicationPassword;
    }

    public void addAlarm(Intent intent, int period) {
        // Request code 0 with FLAG_UPDATE_CURRENT means any intent that matches by
        // Intent.filterEquals maps to the same PendingIntent. Calling this again for the same
        // service replaces its alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Cancelling first makes sure only the new schedule stays in place.
        alarms.cancel(pendingIntent);

        //period默认为300000 约5分钟
        if (period == -1) period = 300000;
        // The first run comes one period from now, not at once. For example, period 60000 fires
        // after one minute and then every minute, waking the device.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MILLISECOND, period);
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), period, pendingIntent);
    }

    public void deleteAlarm(Intent intent) {
        // Builds a PendingIntent equal to the one addAlarm created for a matching intent, which is
        // what cancel needs in order to find the alarm.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(pendingIntent);
    }

    /**
     * Static and guarded by its own monitor, so every reader and writer locks the map. Bitmaps are
     * held softly, so the VM may free them under memory pressure.
     */
    private final static HashMap<String, SoftReference<Bitmap>> sBitmapCache = new HashMap<String, SoftReference<Bitmap>>();

    public void addBitmapCache(String url, Bitmap bitmap) {
        synchronized (sBitmapCache) {
            // Passing a null bitmap works like deleteBitmapCache for that url.
            if (bitmap == null) {
                sBitmapCache.remove(url);
            } else {
                sBitmapCache.put(url, new SoftReference<Bitmap>(bitmap));
            }
        }
    }

    public void deleteBitmapCache(String url) {
        synchronized (sBitmapCache) {
            sBitmapCache.remove(url);
        }
    }

    /**
     * Reads under the same lock as the writers. Returns null both when the url is missing and when
     * its bitmap has been collected.
     */
    public Bitmap getBitmapCache(String url) {
        SoftReference<Bitmap> r;
        synchronized (sBitmapCache) {
            r = sBitmapCache.get(url);
        }
        return r == null ? null : r.get();
    }

}
