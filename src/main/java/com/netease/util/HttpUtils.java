package com.netease.util;

import android.content.Context;

import com.netease.util.http.AndroidHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static HTTP helpers. method is "GET" or "POST"; params are form fields (the query string for a
 * GET, an url-encoded body for a POST). The result helpers return null on any failure: a network
 * error, a status other than 200, or a body that does not parse.
 */
public class HttpUtils {

    private static final String TAG = "HttpUtils";

    private static final String USER_AGENT = "NTES Android";
    private static final String DEFAULT_CHARSET = "UTF-8";

    private static final String CMWAP_PROXY_HOST = "10.0.0.172";
    private static final int CMWAP_PROXY_PORT = 80;

    private static final String LOGIN_URL = "https://reg.bookapp.example/logins.jsp";
    private static final String LOGIN_COOKIE_NAME = "NTES_SESS";

    private static final String LOGIN_STATUS = "login_status";
    private static final String LOGIN_COOKIE = "login_cookie";
    private static final String LOGIN_USERNAME = "login_username";
    private static final String LOGIN_PASSWORD = "login_password";
    private static final String LOGIN_ERROR_INFO = "login_error_info";

    /**
     * A new client; on a CMWAP connection it goes through the operator's proxy. The caller
     * closes it.
     */
    public static AndroidHttpClient getAndroidHttpClient(Context context) {
        // Each call builds a new client with its own connection pool, which the caller must close.
        AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT);
        // A null context skips the CMWAP check, and the client connects directly.
        if (context != null && NetUtils.isCMWAP(context)) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(CMWAP_PROXY_HOST, CMWAP_PROXY_PORT, "http"));
        }
        return client;
    }

    /**
     * Sends the request and returns the response unread; the caller consumes its entity.
     * charset encodes the form fields (UTF-8 when null); headers are added as request headers.
     */
    public static HttpResponse doHttpExecute(HttpClient client, String url,
            List<NameValuePair> params, List<NameValuePair> headers, String method,
            String charset) throws IOException {
        if (charset == null) {
            charset = DEFAULT_CHARSET;
        }
        HttpUriRequest request;
        // Any other method, including null, is sent as a GET.
        if (HttpPost.METHOD_NAME.equalsIgnoreCase(method)) {
            HttpPost post = new HttpPost(url);
            // A POST with null params goes out with no body; an empty list gives an empty form
            // body.
            if (params != null) {
                post.setEntity(new UrlEncodedFormEntity(params, charset));
            }
            request = post;
        } else {
            if (params != null && !params.isEmpty()) {
                // Uses "&" when the URL already has a query, e.g. "a?x=1" with y=2 gives
                // "a?x=1&y=2".
                url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(params, charset);
            }
            request = new HttpGet(url);
        }
        if (headers != null) {
            for (NameValuePair header : headers) {
                request.addHeader(header.getName(), header.getValue());
            }
        }
        return client.execute(request);
    }

    /**
     * The body of a 200 response decoded in charset; with a null charset, in the charset the
     * response declares, else UTF-8.
     */
    public static String getHttpStringResult(HttpClient client, String url,
            List<NameValuePair> params, List<NameValuePair> headers, String method,
            String charset) {
        try {
            HttpResponse response = doHttpExecute(client, url, params, headers, method, charset);
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Logger.i(TAG, url + " answered " + response.getStatusLine());
                // Consuming the entity releases the pooled connection before returning.
                EntityUtils.consume(entity);
                return null;
            }
            if (entity == null) {
                return null;
            }
            // With no charset given, EntityUtils uses the charset the response declares and falls
            // back to UTF-8.
            if (charset == null) {
                return EntityUtils.toString(entity, DEFAULT_CHARSET);
            }
            // An explicit charset overrides whatever charset the response declares.
            return new String(EntityUtils.toByteArray(entity), charset);
        } catch (Exception e) {
            Logger.e(TAG, "request failed: " + url, e);
            return null;
        }
    }

    public static JSONArray getHttpJSONArrayResult(HttpClient client, String url,
            List<NameValuePair> params, String method) {
        // Sends no headers and decodes in the response's own charset. A non-200 answer or failed
        // request arrives here as null.
        String result = getHttpStringResult(client, url, params, null, method, null);
        if (result == null) {
            return null;
        }
        try {
            return new JSONArray(result);
        } catch (JSONException e) {
            Logger.e(TAG, "not a JSON array: " + url, e);
            return null;
        }
    }

    /**
     * Same as the HttpClient form, on a client of its own that is closed afterwards.
     */
    public static JSONArray getHttpJSONArrayResult(String url, List<NameValuePair> params,
            String method, Context context) {
        AndroidHttpClient client = getAndroidHttpClient(context);
        try {
            // The body is fully read before this returns, so closing the client in finally cannot
            // cut the result short.
            return getHttpJSONArrayResult(client, url, params, method);
        } finally {
            client.close();
        }
    }

    public static JSONObject getHttpJSONObjectResult(HttpClient client, String url,
            List<NameValuePair> params, String method) {
        String result = getHttpStringResult(client, url, params, null, method, null);
        if (result == null) {
            return null;
        }
        try {
            return new JSONObject(result);
        } catch (JSONException e) {
            Logger.e(TAG, "not a JSON object: " + url, e);
            return null;
        }
    }

    /**
     * Same as the HttpClient form, on a client of its own that is closed afterwards.
     */
    public static JSONObject getHttpJSONObjectResult(String url, List<NameValuePair> params,
            String method, Context context) {
        AndroidHttpClient client = getAndroidHttpClient(context);
        try {
            return getHttpJSONObjectResult(client, url, params, method);
        } finally {
            client.close();
        }
    }

    /**
     * POSTs params to url and returns the response body, or null on failure.
     */
    public static String getHttpPost(List<NameValuePair> params, String url, Context context) {
        AndroidHttpClient client = getAndroidHttpClient(context);
        try {
            // No headers, and the response's charset is used.
            return getHttpStringResult(client, url, params, null, HttpPost.METHOD_NAME, null);
        } finally {
            client.close();
        }
    }

    /**
     * Logs in to the account server. The body of the answer is not read: the login succeeds on
     * a 200 answer carrying exactly one Set-Cookie header with the session cookie. The map holds
     * login_status (Boolean), login_username, login_password, and login_cookie on success or
     * login_error_info on failure; an error info starting with "code:" marks a network error.
     */
    public static HashMap<String, Object> login(String username, String password,
            Context context) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        // Status starts false and the credentials go in first, so every return path carries them.
        result.put(LOGIN_STATUS, Boolean.FALSE);
        result.put(LOGIN_USERNAME, username);
        result.put(LOGIN_PASSWORD, password);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("product", "t"));
        params.add(new BasicNameValuePair("type", "1"));

        AndroidHttpClient client = getAndroidHttpClient(context);
        try {
            HttpResponse response = doHttpExecute(client, LOGIN_URL, params, null,
                    HttpPost.METHOD_NAME, null);
            int code = response.getStatusLine().getStatusCode();
            // Only the status and headers are used, so the body is dropped here, which also frees
            // the connection.
            EntityUtils.consume(response.getEntity());
            if (code == HttpStatus.SC_OK) {
                String cookie = null;
                int count = 0;
                // The header name is matched case-sensitively, so "set-cookie" would not count.
                for (Header header : response.getAllHeaders()) {
                    if ("Set-Cookie".equals(header.getName())) {
                        // Takes the attribute whose name is exactly NTES_SESS, e.g.
                        // "NTES_SESS=abc; Path=/" yields "NTES_SESS=abc". Only the first match in
                        // each header counts.
                        for (String piece : header.getValue().split(";")) {
                            if (LOGIN_COOKIE_NAME.equals(piece.split("=")[0])) {
                                cookie = piece;
                                count++;
                                break;
                            }
                        }
                    }
                }
                // No match and more than one match both count as a failed login.
                if (count == 1) {
                    result.put(LOGIN_STATUS, Boolean.TRUE);
                    result.put(LOGIN_COOKIE, cookie);
                } else {
                    result.put(LOGIN_ERROR_INFO, "invalid account or password");
                }
            } else if (code == HttpStatus.SC_GATEWAY_TIMEOUT || code == HttpStatus.SC_NOT_FOUND
                    || code == HttpStatus.SC_BAD_GATEWAY
                    || code == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                result.put(LOGIN_ERROR_INFO, "code:" + code);
            } else {
                // Every other status is reported as a bad account or password.
                result.put(LOGIN_ERROR_INFO, "invalid account or password");
            }
        } catch (Exception e) {
            Logger.e(TAG, "login failed", e);
            // "code:-1" marks an exception, such as a timeout or no connection, as opposed to an
            // HTTP status.
            result.put(LOGIN_ERROR_INFO, "code:-1");
        } finally {
            // Closed on every path, so the client never outlives the call.
            client.close();
        }
        return result;
    }
}
