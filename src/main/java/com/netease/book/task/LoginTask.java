/*
 * Posts the user's account, password, product and type to a login endpoint on a background thread
 * and turns the reply into a LoginStatus whose code is 1 for success and -1 for failure. Success
 * needs a 200 reply that carries exactly one Set-Cookie header naming the session cookie. Any
 * failure, including a thrown exception, clears the logged-in flag on stored account rows through
 * the content provider. The HTTP client is closed after each attempt, whatever the outcome.
 */
package com.netease.book.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.netease.book.R;
import com.netease.book.db.BookContentProvider;
import com.netease.book.model.UserAccount;
import com.netease.util.HttpUtils;
import com.netease.util.Logger;
import com.netease.util.task.BaseDataAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginTask extends BaseDataAsyncTask<UserAccount, Void, LoginTask.LoginStatus> {
    private static final String TAG = "VideodetailInfoTask";

    /**
     * 登陆返回值
     */
    public static class LoginStatus {
        /**
         * 1 means logged in and -1 means failed. mMessage is either a localized string or "code:"
         * followed by the HTTP status number.
         */
        public int mCodeStatus;
        public String mMessage;
    }

    public LoginTask(Context context, int what, DataAsyncCallback callback) {
        super(context, what, callback);
    }

    /**
     * Returns null without touching stored accounts when params[0] is null. Returns null after
     * clearing the login flag when the request throws.
     */
    @Override
    protected LoginStatus doInBackground(UserAccount... params) {
        LoginStatus status = null;
        if (params[0] != null) {
            UserAccount loginInfo = params[0];
            String url = "https://reg.bookapp.example/logins.jsp";
            Logger.i("url is " + url);
            try {
                // The status is created inside the try, so any exception from here on leads to a
                // null result rather than a half-filled status.
                status = new LoginStatus();
                List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
                httpParams.add(new BasicNameValuePair("username", loginInfo.mAccount));
                httpParams.add(new BasicNameValuePair("password", loginInfo.mPassword));
                httpParams.add(new BasicNameValuePair("product", loginInfo.mProduct));
                httpParams.add(new BasicNameValuePair("type", loginInfo.mType));
                HttpResponse response = HttpUtils.doHttpExecute(getHttpClient(), url, httpParams, null, "POST", null);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Header[] header = response.getAllHeaders();
                    // 统计带有 NTES_SESS 的 Set-Cookie 头个数，恰好一个才算登录成功
                    int i = 0;
                    int isok = 0;
                    // Each Set-Cookie value is split on ';' and then each piece on '='. The names
                    // are compared exactly, so only a piece without a leading space can match. For
                    // "NTES_SESS=abc; Path=/", pair[0] of the first piece matches and the count
                    // rises to 1. Two such headers give 2, and that counts as a failed login.
                    for (i = 0; i < header.length; i++) {
                        if ("Set-Cookie".equals(header[i].getName())) {
                            String cookieLine = header[i].getValue();
                            String[] pieces = cookieLine.split(";");
                            for (int j = 0; j < pieces.length; j++) {
                                String[] pair = pieces[j].split("=");
                                if ("NTES_SESS".equals(pair[0])) {
                                    isok++;
                                    break;
                                }
                            }
                        }
                    }
                    Logger.e("isok: " + isok);
                    boolean isLoginSucceed = (1 == isok);
                    if (isLoginSucceed) {
                        status.mCodeStatus = 1;
                        status.mMessage = mContext.getResources().getString(R.string.str_login_success);
                    } else {
                        status.mCodeStatus = -1;
                        status.mMessage = mContext.getResources().getString(R.string.str_account_or_password_is_invalid);
                    }
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_GATEWAY_TIMEOUT) {
                    status.mCodeStatus = -1;
                    status.mMessage = "code:" + HttpStatus.SC_GATEWAY_TIMEOUT;
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    status.mCodeStatus = -1;
                    status.mMessage = "code:" + HttpStatus.SC_NOT_FOUND;
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_GATEWAY) {
                    status.mCodeStatus = -1;
                    status.mMessage = "code:" + HttpStatus.SC_BAD_GATEWAY;
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                    status.mCodeStatus = -1;
                    status.mMessage = "code:" + HttpStatus.SC_SERVICE_UNAVAILABLE;
                } else {
                    status.mCodeStatus = -1;
                    status.mMessage = mContext.getResources().getString(R.string.str_account_or_password_is_invalid);
                }
            } catch (Exception e) {
                Logger.e(TAG, "doInBackground error!!!", e);
                // The finally block still closes the client after this early return.
                status = null;
                loginFail();
                return status;
            } finally {
                closeHttpClient();
            }
            // Here status is non-null because the try finished normally. Every code other than 1
            // resets the stored login flag.
            if (status.mCodeStatus != 1) {
                loginFail();
            }
            return status;
        }
        return status;
    }

    /**
     * Sets islogin to '0' on every row where it is currently '1'. The rows are kept and only the
     * flag changes.
     */
    private void loginFail() {
        Logger.e("login fail, clear all user infomation.");
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("islogin", "0");
        String where = "islogin='1'";
        resolver.update(BookContentProvider.UserAccountDbHelper.getUri(), values, where, null);
    }
}
