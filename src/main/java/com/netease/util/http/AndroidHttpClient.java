package com.netease.util.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * An HttpClient with timeouts and a thread-safe connection pool, for one task's requests.
 * close() shuts the pool down; the client cannot be used afterwards.
 */
public class AndroidHttpClient extends DefaultHttpClient {

    private static final int CONNECTION_TIMEOUT = 20 * 1000;
    private static final int SOCKET_TIMEOUT = 60 * 1000;
    private static final int SOCKET_BUFFER_SIZE = 8192;

    private AndroidHttpClient(HttpParams params) {
        super(new PoolingClientConnectionManager(), params);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
        HttpProtocolParams.setUserAgent(params, userAgent);
        return new AndroidHttpClient(params);
    }
}
