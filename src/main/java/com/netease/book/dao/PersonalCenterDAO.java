/*
 * Sends user-account requests for the personal center to the server over HTTP. registerURS packs
 * the username and password into form parameters and posts them through HttpUtils.getHttpPost with
 * the stored context. It returns whatever string that call returns. The USERINFO_* constants are
 * public key names that callers can use.
 */
package com.netease.book.dao;

import android.content.Context;

import com.netease.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PersonalCenterDAO {

    /**
     * Given by DAOFactory, either the global context or the caller's, and passed to every HTTP
     * call.
     */
    private Context mContext;

    public static final String USERINFO_KEY = "userinfo";
    public static final String USERINFO_MSG_KEY = "msg";
    public static final String USERINFO_RESULT_KEY = "result";
    public static final String USERINFO_CODE_KEY = "code";
    public static final String USERINFO_PHOTOURL_KEY = "photoUrl";
    public static final String USERINFO_NICKNAME_KEY = "nickname";
    public static final String USERINFO_USERID_KEY = "userid";
    public static final String USERINFO_WANTCOUNT_KEY = "wantCount";
    public static final String USERINFO_OWNCOUNT_KEY = "ownCount";
    public static final String USERINFO_REPLYCOUNT_KEY = "replyCount";
    public static final String USERINFO_STATE_KEY = "state";

    public PersonalCenterDAO(Context c) {
        mContext = c;
    }

    /**
     * The parameters are sent in the order username, then password, as name-value pairs. No checks
     * are made here, so null or empty values go to the server unchanged.
     */
    public String registerURS(String account, String password) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("username", account));
        params.add(new BasicNameValuePair("password", password));

        return HttpUtils.getHttpPost(params,
                "https://api.example/urs/reg", mContext);
    }
}
