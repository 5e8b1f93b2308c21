/*
 * Runs an OAuth login in a WebView for the account type named by the weibo_type extra and stores
 * the tokens it yields. weiboLogin starts one background thread that gets a request token or
 * builds an authorise URL, then loads that page on the UI thread; if this step fails, handler
 * shows a tip and closes. WeiboWebViewClient passes each URL to ActionProcess and checkUrl. A
 * success redirect runs storeAccessInfo on a joined thread and sets RESULT_OK, while a deny or
 * close URL sets RESULT_CANCELED, and both outcomes finish the activity. The request tokens saved
 * by the login step, in fields or in OAuthConstant, must exist before the matching record step
 * reads them.
 */
package com.netease.book.weibo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.netease.book.R;
import com.netease.book.activity.PersonalCenterActivity;
import com.netease.book.model.ShareAccountInfo;
import com.netease.util.Logger;
import com.netease.util.NetUtils;
import com.netease.util.activity.BaseActivity;
import com.meltavex.api.connect.android.Renren;
import com.meltavex.api.connect.android.Util;

import t4j.TBlog;
import t4j.TBlogException;
import t4j.http.RequestToken;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.AccessToken;

/**登陆微博
 * 
 */
public class WeiboLogin  extends BaseActivity{
    
    // 网易微博key
    public static final String neteaseCustomKey = "YOUR_NETEASE_CONSUMER_KEY";
    // 网易微博秘钥
    public static final String neteaseCustomSecret = "YOUR_NETEASE_CONSUMER_SECRET";
    // 腾讯微博key
    public static final String qqCustomKey = "YOUR_QQ_APP_KEY";
    // 腾讯微博秘钥
    public static final String qqCustomSecret = "YOUR_QQ_APP_SECRET";
    /*
     * 新浪微博定制的key跟秘钥 
     */
    public static final String sinaCustomKey = "YOUR_SINA_APP_KEY";
    public static final String sinaCustomSecret = "YOUR_SINA_APP_SECRET";
    /**
     * checkUrl treats every URL starting with this prefix as a successful login.
     */
    public static final String callbackUrlPrefix = "weibo4andriod";
    /**
     * Passed as the OAuth callback by sinaWeiboLogin and neteaseWeiboLogin; qqWeiboLogin spells
     * out the same text.
     */
    public static final String callbackUrl = callbackUrlPrefix + "://PersonalCenterActivity";
    /**
     * Keys in the default SharedPreferences; ShareAccountSetting reads the TOKEN and TOKEN_SECRET
     * keys of the same names to decide whether a bind succeeded. The NETEASE, SINA and QQ record
     * methods each write all three of their keys, with empty strings on failure.
     */
    public static final String NETEASE_OAUTH_NAME = "netease_oauth_name";
    public static final String NETEASE_OAUTH_TOKEN = "netease_oauth_token";
    public static final String NETEASE_OAUTH_TOKEN_SECRET = "netease_oauth_token_secret";
    public static final String SINA_OAUTH_NAME = "sina_oauth_name";
    public static final String SINA_OAUTH_TOKEN = "sina_oauth_token";
    public static final String SINA_OAUTH_TOKEN_SECRET = "sina_oauth_token_secret";
    public static final String QQ_OAUTH_NAME = "qq_oauth_name";
    public static final String QQ_OAUTH_TOKEN = "qq_oauth_token";
    public static final String QQ_OAUTH_TOKEN_SECRET = "qq_oauth_token_secret";
    public static final String RENREN_OAUTH_NAME = "renren_oauth_name";
    public static final String RENREN_OAUTH_TOKEN = "renren_oauth_token";
    public static final String RENREN_OAUTH_TOKEN_SECRET = "renren_oauth_token_secret";
    
    private WebView mWebView;
    private WeiboLogin mContext;
    private LinearLayout mLoadingbar;
    /**
     * QQ request token and secret, filled by parseQQRequestToken during qqWeiboLogin and read
     * again by recordQQAccount for the exchange; they stay empty until then.
     */
    private String mRequestTokenKey = "";
    private String mRequestTokenSecret = "";
    /**
     * Stays -1 only when the intent has no extras, because a bundle without the key yields 0 from
     * getInt. An unmatched value makes weiboLogin start nothing.
     */
    private int mWeiboType = -1; //0--网易微博 1--新浪微博 2--腾讯微博 3--人人
    /**
     * Assigned only in recordRenrenAccount and null until then, which is why the logout calls
     * check it first.
     */
    private Renren mRenren;
    private SharedPreferences mSetPrefs;
    /**
     * Request token from neteaseWeiboLogin, kept so recordNeteaseAccount can exchange it; null
     * until that call succeeds.
     */
    private RequestToken mNeteaseRequestToken = null;
    
  //RENREN
    public static String RENREN_API_KEY = "YOUR_RENREN_API_KEY";
    public static String RENREN_SECRET_KEY = "YOUR_RENREN_SECRET_KEY";
    public static String RENREN_APP_ID = "YOUR_RENREN_APP_ID";
    
    /**
     * Outcomes of checkUrl: a finished login, a URL the WebView should simply load, or a refused
     * or closed login.
     */
    private final static int ACTION_PROCESSED = 0;
    private final static int ACTION_UNPROCESSED = 1;
    private final static int ACTION_FAILED  = 2;
    
    /**
     * Built during construction on the UI thread, so its messages run there. The background login
     * threads send ACTION_PROCESSED when they cannot produce a login page, and here that code
     * shows the load-failure tip and closes the activity. Any other code is ignored.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case ACTION_PROCESSED:
                Tips(R.string.load_page_fail);
                mContext.finish();
                break;

            default:
                break;
            }
        };
    };
    
    /**
     * The order matters. The window feature is requested before setContentView, views are found
     * before initWebView uses mWebView, and mWeiboType is read before weiboLogin switches on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.weibologin);
        mContext = this;
        mSetPrefs = PreferenceManager.getDefaultSharedPreferences(this); 
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            mWeiboType = bundle.getInt("weibo_type");
        findViews();
        initWebView();
        weiboLogin();
    }

    /**
     * The loading bar is visible from the start. It is hidden only by dismissLoadingBar, which
     * runs when a page finishes, when a load error occurs, or when ActionProcess handles a URL.
     */
    private void findViews() {
       mLoadingbar = (LinearLayout)findViewById(R.id.weibologin_loadingbar); 
       mLoadingbar.setVisibility(View.VISIBLE);
       mWebView = (WebView) findViewById(R.id.weibo_webview);
    }
    
    /**
     * CookieSyncManager.createInstance must run before the getInstance call in
     * recordRenrenAccount, which would otherwise throw. Removing all cookies opens the sign-in
     * page with no earlier session. JavaScript is enabled for the script that onPageFinished
     * injects.
     */
    private void initWebView(){ 
        CookieSyncManager.createInstance(getApplicationContext());  
        CookieManager.getInstance().removeAllCookie();  
        mWebView.getSettings().setJavaScriptEnabled(true);  
        mWebView.setWebViewClient(new WeiboWebViewClient());  
    }
    
    /**
     * Each login routine runs on its own new thread, which keeps the request-token HTTP calls off
     * the UI thread; results come back through loadOnUiThread or handler. An unmatched type starts
     * no thread, so no page loads and the loading bar keeps showing.
     */
    private void weiboLogin(){
        switch (mWeiboType) {
        case ShareAccountInfo.PARAM_WEIBO_TYPE_NETEASE:
            new Thread(){
                public void run(){
                    neteaseWeiboLogin();
                }
            }.start();
            
            break;
        case ShareAccountInfo.PARAM_WEIBO_TYPE_SINA:
            new Thread(){
                public void run(){
                    sinaWeiboLogin();
                }
            }.start();
            break;
        case ShareAccountInfo.PARAM_WEIBO_TYPE_QQ:
            new Thread(){
                public void run(){
                    qqWeiboLogin();
                }
            }.start();
            break;
        case ShareAccountInfo.PARAM_WEIBO_TYPE_RENREN:
            new Thread(){
                public void run(){
                    renrenLogin();
                }
            }.start();
            break;
        default :
            break;
        }
    }

    // 登录方法在后台线程里运行，WebView 只能在界面线程里加载
    private void loadOnUiThread(final String url){
        runOnUiThread(new Runnable(){
            public void run(){
                mWebView.loadUrl(url);
            }
        });
    }

    private void showLoadingBar(){
        mLoadingbar.setVisibility(View.VISIBLE);
    }
    
    private void dismissLoadingBar(){
        mLoadingbar.setVisibility(View.GONE);
    }
    
    /**
     * Returns true for ACTION_PROCESSED and ACTION_FAILED, after setting the activity result,
     * stopping the page and hiding the bar; the caller then finishes the activity.
     * ACTION_UNPROCESSED returns false and leaves the result untouched.
     */
    private boolean ActionProcess(WebView view, String url){
        boolean processed = true;
        int resultCode = checkUrl(url);
        switch (resultCode) {
        case ACTION_PROCESSED:
            // 换取令牌要走网络，不能在界面线程里做；等它存好再返回结果
            final Uri uri = Uri.parse(url);
            Thread store = new Thread(){
                public void run(){
                    storeAccessInfo(uri);
                }
            };
            store.start();
            try {
                // The wait happens on the UI thread, so the page stays blocked during the token
                // exchange. An interruption is only logged, and RESULT_OK is still set below.
                store.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(mContext,PersonalCenterActivity.class);
            // weibo_type is sent back so ShareAccountSetting.onActivityResult knows which keys to
            // read.
            intent.putExtra("weibo_type", mWeiboType);
            mContext.setResult(Activity.RESULT_OK, intent);
            view.stopLoading();
            dismissLoadingBar();
            break;
        case ACTION_FAILED:
            Intent intent_failed = new Intent(mContext,PersonalCenterActivity.class);
            intent_failed.putExtra("weibo_type", mWeiboType);
            // RESULT_CANCELED makes ShareAccountSetting show its bind-failure tip.
            mContext.setResult(Activity.RESULT_CANCELED, intent_failed);
            view.stopLoading();
            dismissLoadingBar();
            break;
        default:
            processed = false;
            break;
        }
        return processed;
    }
    
    private int checkUrl(String url){
        int result = ACTION_FAILED;
        if (url.startsWith("http://graph.meltavex.com/login_deny/") ||
                url.equals("close://"))
           result = ACTION_FAILED;
        else if(url.startsWith("close:"))
            result = ACTION_PROCESSED;
        else if (url.startsWith("http://graph.meltavex.com/oauth/login_success.html")) {
            Bundle values = Util.parseUrl(url);
            String error = values.getString("error");
            if (error == null) 
                result = ACTION_PROCESSED;
        } else if (url.startsWith(callbackUrlPrefix)) {
            result = ACTION_PROCESSED;
        } else
            result = ACTION_UNPROCESSED;
        return result;
    }
    
    /**
     * Runs on the thread that ActionProcess starts and joins; an unmatched mWeiboType stores
     * nothing.
     */
    private void storeAccessInfo(Uri uri){
        switch (mWeiboType) {
        case ShareAccountInfo.PARAM_WEIBO_TYPE_NETEASE:
            recordNeteaseAccount(uri);
            break;
        case ShareAccountInfo.PARAM_WEIBO_TYPE_SINA:
            recordSinaAccount(uri);
            break;
        case ShareAccountInfo.PARAM_WEIBO_TYPE_QQ:
            recordQQAccount(uri);
            break;
        case ShareAccountInfo.PARAM_WEIBO_TYPE_RENREN:
            recordRenrenAccount(uri);
            break;
        default:
            break;
        }
    }
    
    /**
     * Exchanges the request token that sinaWeiboLogin left in the OAuthConstant singleton, using
     * the callback URL's oauth_verifier query parameter. A failed exchange or an empty token
     * writes empty strings to all three SINA keys, which ShareAccountSetting reads as a failed
     * bind. Each putString is committed separately.
     */
    private void recordSinaAccount(Uri uri){
        AccessToken accessToken = null;
        weibo4android.http.RequestToken requestToken = OAuthConstant.getInstance().getRequestToken();
        try {
            accessToken = requestToken
                    .getAccessToken(uri.getQueryParameter("oauth_verifier"));
        } catch (WeiboException e) {
            e.printStackTrace();
        }
        if (accessToken != null && accessToken.getToken() != null && !accessToken.getToken().equals("")) {
            mSetPrefs.edit().putString(SINA_OAUTH_NAME, "").commit();
            mSetPrefs.edit().putString(SINA_OAUTH_TOKEN, accessToken.getToken()).commit();
            mSetPrefs.edit().putString(SINA_OAUTH_TOKEN_SECRET, accessToken.getTokenSecret()).commit();
        } else {
            mSetPrefs.edit().putString(SINA_OAUTH_NAME, "").commit();
            mSetPrefs.edit().putString(SINA_OAUTH_TOKEN, "").commit();
            mSetPrefs.edit().putString(SINA_OAUTH_TOKEN_SECRET, "").commit();
        }
    }
    
    /**
     * Needs mRequestTokenKey and mRequestTokenSecret from qqWeiboLogin, plus the callback's
     * oauth_verifier. A null from parseQQAccessToken clears the three QQ keys; otherwise array
     * positions 0, 1 and 2 go to the name, token and secret keys.
     */
    private void recordQQAccount(Uri uri){
        QWeiboSyncApi api = new QWeiboSyncApi();
        
        // 获取认证返回的openid（即qqName）、accessToken、accessSecret
        String result = api.getAccessToken(qqCustomKey, qqCustomSecret, mRequestTokenKey,
                mRequestTokenSecret, uri.getQueryParameter("oauth_verifier"));
        String[] accessResult = parseQQAccessToken(result);
        if(accessResult == null){
            mSetPrefs.edit().putString(QQ_OAUTH_NAME, "").commit();
            mSetPrefs.edit().putString(QQ_OAUTH_TOKEN, "").commit();
            mSetPrefs.edit().putString(QQ_OAUTH_TOKEN_SECRET, "").commit();
        } else {
            mSetPrefs.edit().putString(QQ_OAUTH_NAME, accessResult[0])
                    .commit();
            mSetPrefs.edit().putString(QQ_OAUTH_TOKEN, accessResult[1])
                    .commit();
            mSetPrefs.edit().putString(QQ_OAUTH_TOKEN_SECRET, accessResult[2])
                    .commit();
        }
    }
    
    /**
     * Passes the request token kept by neteaseWeiboLogin to a new TBlog for the exchange. A failed
     * exchange or an empty token clears all three NETEASE keys, and the name key is always written
     * empty.
     */
    private void recordNeteaseAccount(Uri uri){
        t4j.http.AccessToken accessToken = null;
        try {
            TBlog tblog = new TBlog();
            accessToken = tblog.getOAuthAccessToken(mNeteaseRequestToken);
        } catch (TBlogException e) {
            e.printStackTrace();
        }
        
        if (accessToken != null && accessToken.getToken() != null && !accessToken.getToken().equals("")) {
            mSetPrefs.edit().putString(NETEASE_OAUTH_NAME, "").commit();
            mSetPrefs.edit().putString(NETEASE_OAUTH_TOKEN, accessToken.getToken()).commit();
            mSetPrefs.edit().putString(NETEASE_OAUTH_TOKEN_SECRET, accessToken.getTokenSecret()).commit();
        } else {
            mSetPrefs.edit().putString(NETEASE_OAUTH_NAME, "").commit();
            mSetPrefs.edit().putString(NETEASE_OAUTH_TOKEN, "").commit();
            mSetPrefs.edit().putString(NETEASE_OAUTH_TOKEN_SECRET, "").commit();
        }
    }
    
    /**
     * Writes no preference keys, unlike the other record methods. The access_token read from the
     * redirect URL goes into a Renren client through updateAccessToken, and ShareAccountSetting
     * later reads it back through its own Renren instance. The cookie sync relies on the instance
     * created in initWebView. A missing token or a thrown exception calls logout only when mRenren
     * is not null.
     */
    private void recordRenrenAccount(Uri uri){
        // 从重定向地址中获取到accesstoken
        Bundle values = Util.parseUrl(uri.toString());
        CookieSyncManager.getInstance().sync();
        final String accessToken = values.getString("access_token");
        if (accessToken != null) {
            Logger.d("Success obtain access_token=" + accessToken);
            // 获取到accessToken以后，可以直接利用传递给renren的实例
            // 然后调用getXXX方法（getSession,getCurrentUser等），可以取得一些信息
            try {
                mRenren = new Renren(RENREN_API_KEY, RENREN_SECRET_KEY,
                        RENREN_APP_ID, mContext);
                mRenren.updateAccessToken(accessToken);
            } catch (Exception e) {
                e.printStackTrace();
                if (mRenren != null)
                    mRenren.logout(mContext);
            }
        } else {
            // 这里表明获取accessToken没有成功，再试试logout
            if (mRenren != null)
                mRenren.logout(mContext);
        }
    }
    
    /**
     * Builds the authorise URL from a Bundle of query parameters encoded by Util.encodeUrl. A null
     * permissions array falls back to Renren.DEFAULT_PERMISSIONS, and an empty one adds no scope.
     * Permissions are joined with spaces, so {"a", "b"} becomes the scope "a b" before encoding.
     */
    public String getRenrenAuthorizeUrl(Activity activity,
            String[] permissions, String redirect_uri, String responseType, String api_key) {
        CookieSyncManager.createInstance(activity);
        Bundle params = new Bundle();
        params.putString("client_id", api_key);
        params.putString("redirect_uri", redirect_uri);
        params.putString("response_type", responseType);
        params.putString("display",  "touch");
        if(permissions == null) {
            permissions = Renren.DEFAULT_PERMISSIONS;
        }

        if (permissions != null && permissions.length > 0) {
            String scope = TextUtils.join(" ", permissions);
            params.putString("scope", scope);
        }
        return "https://graph.meltavex.com/oauth/authorize?"
                + Util.encodeUrl(params);
    }

    /**
     * Asks for response type token, with the login-success page as the redirect; checkUrl
     * recognises that page. Any exception sends ACTION_PROCESSED to handler, which shows the
     * load-failure tip and finishes.
     */
    private void renrenLogin(){
        
        try {
            if (NetUtils.isCMWAP(mContext)) {
                NetUtils.setHttpProxy("10.0.0.172", String.valueOf(80));
            }
            String authorizeUrl = getRenrenAuthorizeUrl(
                    mContext,
                    null,
                    "http://graph.meltavex.com/oauth/login_success.html",
                    "token", RENREN_API_KEY);
            Uri uri = Uri.parse(authorizeUrl);
            loadOnUiThread(uri.toString());
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(ACTION_PROCESSED);
        }
    }
    
    /**
     * The consumer key and secret are set on Weibo's static fields and as system properties before
     * the client is created, so the settings are process-wide. The request token goes into the
     * OAuthConstant singleton because recordSinaAccount needs it later on a different thread. The
     * callback starts with callbackUrlPrefix, so checkUrl catches the redirect back.
     */
    private void sinaWeiboLogin(){
        Weibo.CONSUMER_KEY = sinaCustomKey;
        Weibo.CONSUMER_SECRET = sinaCustomSecret;
        System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
        System.setProperty("weibo4j.oauth.consumerSecret",
                Weibo.CONSUMER_SECRET);
        Weibo weibo = new Weibo();
        if (NetUtils.isCMWAP(mContext))
            weibo.setHttpProxy("10.0.0.172", 80);
        try {
            weibo4android.http.RequestToken requestToken = weibo
                    .getOAuthRequestToken(callbackUrl);
            Uri uri = Uri  
                    .parse(requestToken.getAuthenticationURL() + "&oauth_callback="+ callbackUrl);  
            OAuthConstant.getInstance().setRequestToken(requestToken);  
            loadOnUiThread(uri.toString());
        } catch (WeiboException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(ACTION_PROCESSED);
        }
    }
    
    /**
     * callback has the same text as callbackUrl. parseQQRequestToken fills mRequestTokenKey, which
     * goes into the authorise URL. If parsing fails, for example on a null or empty reply, handler
     * shows the failure tip and the activity closes.
     */
    private void qqWeiboLogin() {
        final String callback = "weibo4andriod://PersonalCenterActivity";
        QWeiboSyncApi api = new QWeiboSyncApi();
        String result = api.getRequestToken(qqCustomKey, qqCustomSecret,
                callback);
        if (!parseQQRequestToken(result))
            handler.sendEmptyMessage(ACTION_PROCESSED);
        else {
            String url = "http://open.t.qq.com/cgi-bin/authorize?oauth_token="
                    + mRequestTokenKey;
            Uri uri = Uri.parse(url);
            loadOnUiThread(uri.toString());
        }
    }
    
    /**
     * The tblog4j system properties are set before new TBlog(). The request token is kept in
     * mNeteaseRequestToken, because recordNeteaseAccount exchanges that same object later. Any
     * TBlogException goes to handler as ACTION_PROCESSED.
     */
    private void neteaseWeiboLogin(){
        try {
            System.setProperty("tblog4j.oauth.consumerKey",neteaseCustomKey);
            System.setProperty("tblog4j.oauth.consumerSecret",neteaseCustomSecret);
            System.setProperty("tblog4j.debug", "false");
            TBlog tblog = new TBlog();
            if (NetUtils.isCMWAP(mContext))
                tblog.setHttpProxy("10.0.0.172", 80);
            mNeteaseRequestToken = tblog.getOAuthRequestToken();
            Uri uri = Uri.parse(mNeteaseRequestToken
                    .getAuthenticationURL()
                    + "&oauth_callback="
                    + callbackUrl + "&client_type=mobile");
            loadOnUiThread(uri.toString());
        } catch (TBlogException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(ACTION_PROCESSED);
        } 
    }
    
    /**
     * Reads the reply by position, whatever the field names are: the value of the first &-field is
     * the key and the value of the second is the secret. For example a=K&b=S sets K and S and
     * returns true. Fewer than two fields, or a field without =, returns false. mRequestTokenKey
     * may already be overwritten when only the secret field is bad.
     */
    private boolean parseQQRequestToken(String result){
        boolean isSuccess = false;
        if (result != null && !result.equals("")) {
            String[] res = result.split("&");
            if (res.length >= 2) {
                String strTokenKey = res[0];
                String strTokenSecret = res[1];
                String[] tmp = strTokenKey.split("=");
                if (tmp.length >= 2) {
                    mRequestTokenKey = tmp[1];
                    tmp = strTokenSecret.split("=");
                    if (tmp.length >= 2) {
                        mRequestTokenSecret = tmp[1];
                        isSuccess = true;
                    }
                }
            }
        }
        return isSuccess;
    }
    
    /**
     * Routes the login WebView's page events into ActionProcess and drives the loading bar.
     */
    private class WeiboWebViewClient extends WebViewClient {
        /**
         * Always returns true, so the WebView never follows a link by itself; URLs that
         * ActionProcess leaves unhandled are loaded explicitly with loadUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d("Redirect URL: " + url);
            boolean isProcessed = WeiboLogin.this.ActionProcess(view, url);
            if (isProcessed)
                mContext.finish();
            else 
                view.loadUrl(url);
            return true;
        }
        
        /**
         * For PARAM_WEIBO_TYPE_RENREN each page start is also passed to ActionProcess, not only
         * overridden links. showLoadingBar still runs after a finish call here.
         */
        @Override
        public void onPageStarted(WebView view, String url,Bitmap favicon) {
            Logger.d("Webview loading URL: " + url);
            if (mWeiboType == ShareAccountInfo.PARAM_WEIBO_TYPE_RENREN) {
                boolean isProcessed = ActionProcess(view, url);
                if (isProcessed)
                    mContext.finish();
            }
            showLoadingBar();
        }
        
        /**
         * A load error only hides the loading bar; the activity stays open and sets no result.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            dismissLoadingBar();
        }
        
        /**
         * Any SSL error cancels the load instead of proceeding. The handler parameter here hides
         * the outer handler field.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            if (handler != null)
                try {
                    handler.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                } 
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissLoadingBar();
            view.loadUrl("javascript:" +
        "(function() {" + "document.getElementsByClassName('btn_gray')[0].href='close://';" + "})()");
        }

    }
    
    /**
     * Uses the same positional parsing as parseQQRequestToken, plus an optional third field whose
     * value becomes the name. For example k=T&s=S&n=U returns {U, T, S}; with only two fields the
     * name is "". Null comes back for a null or empty reply, fewer than two fields, or a key or
     * secret field without =. Only the text between the first and second = is kept, so k=a=b
     * yields a.
     */
    private String[] parseQQAccessToken(String result){
        String name = "";
        String strTokenKey = "";
        String strTokenSecret = "";
        String[] accessResult = null;
        if (result != null && !result.equals("")) {
            String[] res = result.split("&");
            if (res.length >= 2) {
                strTokenKey = res[0];
                strTokenSecret = res[1];
                if (res.length > 2) {
                    String[] tmp = res[2].split("=");
                    if (tmp.length >= 2) {
                        name = tmp[1];
                    }
                }

                String[] tmp = strTokenKey.split("=");
                if (tmp.length >= 2) {
                    strTokenKey = tmp[1];
                    tmp = strTokenSecret.split("=");
                    if (tmp.length >= 2) {
                        strTokenSecret = tmp[1];
                        accessResult = new String[] { name, strTokenKey,
                                strTokenSecret };
                    }
                }
            }
        }
        return accessResult;
    }
    
    /**
     * Back closes the login without setting a result unless ActionProcess already set one. An
     * unset result reaches the caller as RESULT_CANCELED, which ShareAccountSetting shows as a
     * failed bind. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
       switch (keyCode) {
       case KeyEvent.KEYCODE_BACK:
           mContext.finish();
           consumed = true;
           break;
       default:
           consumed = super.onKeyDown(keyCode,event);
       }
        return consumed;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
}
