// Stands in for the app's update server (test-only): the update package, served from the data set at
// the pace of a slow mobile network.
package com.netease.book.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * GET /3g/client/book_android.apk (files.example): data/book_android.apk with Range (206), written
 * in pieces of {@link #PIECE} bytes {@link #PAUSE_MS} apart, so the download takes a few seconds
 * and the app reports its progress on the way, as it would over a phone's network.
 */
public final class UpdateRoutes {

    static final int PIECE = 32;
    static final long PAUSE_MS = 250;

    private UpdateRoutes() {
    }

    static void register(StubServer s) {
        s.route("/3g/client/book_android.apk", call -> {
            HttpExchange exchange = call.exchange();
            exchange.setStreams(null, new Slow(exchange.getResponseBody()));
            call.sendFile(StubServer.DATA.resolve("book_android.apk"));
        });
    }

    /** Writes what it is given a piece at a time, pausing between pieces. */
    private static final class Slow extends FilterOutputStream {

        private boolean started;

        Slow(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            for (int i = 0; i < len; i += PIECE) {
                if (started) {
                    try {
                        Thread.sleep(PAUSE_MS);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                started = true;
                out.write(b, off + i, Math.min(PIECE, len - i));
                out.flush();
            }
        }
    }
}
