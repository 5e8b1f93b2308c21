/*
 * Gathers the constants used for sharing and account binding: integer codes for share targets, key
 * names for request parameters, a proxy host and port, and message type names. It also holds three
 * fields for one bound account.
 */
package com.netease.book.model;

public class ShareAccountInfo {
    public static final int PARAM_WEIBO_TYPE_NETEASE = 0;
    public static final int PARAM_WEIBO_TYPE_SINA = 1;
    public static final int PARAM_WEIBO_TYPE_QQ = 2;
    public static final int PARAM_WEIBO_TYPE_RENREN = 3;
    public static final int PARAM_WEIBO_TYPE_SMS = 3;
    public static final int PARAM_WEIBO_TYPE_EMAIL = 4;

    /**
     * Keys for parameters such as the chosen share target, the OAuth verifier and token pair, the
     * bind and unbind actions, and the bound account and its type.
     */
    public static final String PARAM_WEIBO_TYPE = "weibo_type";
    public static final String PARAM_OAUTH_VER = "oauth_verifier";
    public static final String PARAM_BOOK_URL = "book_url";
    public static final String PARAM_PROFILE = "profile";
    public static final String PARAM_SHARE_TYPE = "sharetype";
    public static final String PARAM_TOKEN_KEY = "tokenKey";
    public static final String PARAM_TOKEN_SEC = "tokenSecrect";
    public static final String PARAM_UNBIND = "unbind";
    public static final String PARAM_BIND = "bind";
    public static final String PARAM_ACCOUNT_TYPE = "accountType";
    public static final String PARAM_BIND_ACCOUNT = "bindAccount";

    /**
     * Name strings for each account kind, separate from the integer codes above.
     */
    public static final String PARAM_NETEASE = "netease";
    public static final String PARAM_SINA = "sina";
    public static final String PARAM_QQ = "qq";
    public static final String PARAM_RENREN = "renren";
    public static final String PARAM_NAME = "name";

    public static final String CMWAP_PROXY_IP = "10.0.0.172";
    public static final int CMWAP_PROXY_PORT = 80;

    /**
     * Android's intent type and extra key for composing a text message with prefilled body, and
     * the standard RFC 822 MIME type for email.
     */
    public static final String SMS_TYPE = "vnd.android-dir/mms-sms";
    public static final String EMAIL_TYPE = "message/rfc822";
    public static final String SMS_BODY = "sms_body";
    
    public int mProfileBmId;
    public String mAccountType;
    public String mBindAccount;
}
