/*
 * Starts a JDK HttpServer on the loopback address at port 8765 that answers a handful of exact
 * paths with canned bodies and gives 404 for the rest. The constructor binds and starts it, so a
 * second instance opened before close() fails with a BindException; close() stops it without
 * waiting. Tests may rewrite status between requests to change the /live/7.html answer, and
 * statusRequests counts those requests.
 */
package com.mivorio.dev455392.app980266;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** The stream server the screens' arrays name (localhost:8765), serving fixed test answers. */
final class StreamFixture implements AutoCloseable {
    static final String SONG = "http://localhost:8765/song.wav";
    static final String LIVE = "http://localhost:8765/live";
    static final String SLOW = "http://localhost:8765/slow.wav";
    static final String PAGE = "http://localhost:8765/page.html";
    static final byte[] SONG_BYTES = new byte[3000];
    /**
     * 8 << 20 is 8,388,608 bytes, which the handler sends as 128 chunks of 65,536.
     */
    static final int SLOW_BYTES = 8 << 20;
    private final HttpServer server;
    /**
     * Volatile because a test writes it while the server thread reads it. Track info shows this
     * value as 3 listeners, 4 unique, peak 5, maximum 32, 64 kbps and the title Test Song.
     */
    volatile String status = "3,1,5,32,4,64,Test Song";
    final AtomicInteger statusRequests = new AtomicInteger();

    StreamFixture() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type;
            if (path.equals("/live/7.html")) {
                statusRequests.incrementAndGet();
                body = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else if (path.equals("/list.m3u")) {
                body = ("#EXTM3U\n#EXTINF:2,Remote song\n" + SONG + "\n").getBytes(StandardCharsets.UTF_8);
                type = "audio/x-mpegurl";
            } else if (path.equals("/list.pls")) {
                body = ("[playlist]\nFile1=" + SONG + "\nTitle1=Pls song\nNumberOfEntries=1\n").getBytes(StandardCharsets.UTF_8);
                type = "audio/x-scpls";
            } else if (path.equals("/song.wav")) {
                body = SONG_BYTES;
                type = "audio/wav";
            } else if (path.equals("/slow.wav")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, SLOW_BYTES);
                try (OutputStream out = exchange.getResponseBody()) {
                    // With a 25 ms pause after each chunk, the full body takes at least 128 × 25 =
                    // 3.2 s, so a reader can stop it partway through.
                    for (int sent = 0; sent < SLOW_BYTES; sent += 65536) {
                        out.write(new byte[65536]);
                        Thread.sleep(25);
                    }
                } catch (IOException | InterruptedException e) {
                    // the download was stopped
                }
                return;
            } else if (path.equals("/page.html")) {
                body = "<html></html>".getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else {
                // A length of -1 declares that there is no body, and closing the exchange ends it
                // because nothing else will write to it.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
