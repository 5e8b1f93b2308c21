/*
 * Builds the HTTP client used across the program: newInstance fills in timeouts, buffer size and
 * user agent, and the constructor hands them, with a pooling connection manager, to
 * DefaultHttpClient. The scheme registry sends http to plain sockets and https to the nested
 * TlsSocketFactory. That factory connects a plain socket, wraps it in the platform's default TLS
 * socket, completes the handshake and checks the certificate against the host name before the pool
 * uses the connection.
 */
package com.netease.util.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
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

    /**
     * 20 000 ms to open the TCP connection; connectSocket reads it back through
     * getConnectionTimeout.
     */
    private static final int CONNECTION_TIMEOUT = 20 * 1000;
    /**
     * 60 000 ms a read may wait for data; it is set on the socket before the TLS handshake, so a
     * stalled handshake also times out.
     */
    private static final int SOCKET_TIMEOUT = 60 * 1000;
    private static final int SOCKET_BUFFER_SIZE = 8192;

    private AndroidHttpClient(HttpParams params) {
        super(new PoolingClientConnectionManager(schemes()), params);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        // With stale checking off, a pooled connection is not tested for closure before each
        // reuse.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
        HttpProtocolParams.setUserAgent(params, userAgent);
        return new AndroidHttpClient(params);
    }

    /**
     * http, and https through {@link TlsSocketFactory}: the platform keeps its own
     * org.apache.http.conn.ssl.SSLSocketFactory, which hides httpclient's and cannot serve this client.
     */
    private static SchemeRegistry schemes() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", 443, new TlsSocketFactory()));
        return registry;
    }

    /**
     * TLS over a plain connection, with the platform's default trust, the server checked against
     * the host name.
     */
    private static final class TlsSocketFactory implements SchemeLayeredSocketFactory {

        private final HostnameVerifier verifier = new DefaultHostnameVerifier();

        @Override
        public Socket createSocket(HttpParams params) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local,
                HttpParams params) throws IOException {
            // A null socket is replaced by a fresh unconnected one, so the method works whether or
            // not createSocket was called first.
            Socket sock = socket != null ? socket : createSocket(params);
            if (local != null) {
                sock.bind(local);
            }
            sock.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
            sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            // The name the request was made to comes from the HttpHost when present;
            // InetSocketAddress.getHostName() may instead reverse-resolve the IP and yield a name
            // the certificate does not carry.
            String host = remote instanceof HttpInetSocketAddress
                    ? ((HttpInetSocketAddress) remote).getHttpHost().getHostName()
                    : remote.getHostName();
            return createLayeredSocket(sock, host, remote.getPort(), params);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String host, int port, HttpParams params)
                throws IOException {
            // autoClose is true, so closing the TLS socket also closes the plain socket beneath
            // it.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, host, port, true);
            // An explicit handshake turns a failed handshake into an IOException here, instead of
            // getSession() quietly returning an invalid session.
            ssl.startHandshake();
            // Default trust only checks the certificate chain; a valid certificate for another
            // site passes the handshake and is refused here.
            if (!verifier.verify(host, ssl.getSession())) {
                ssl.close();
                throw new SSLException("certificate does not match " + host);
            }
            return ssl;
        }

        @Override
        public boolean isSecure(Socket socket) {
            // Lets the client tell which connections from this factory are encrypted.
            return socket instanceof SSLSocket;
        }
    }
}
