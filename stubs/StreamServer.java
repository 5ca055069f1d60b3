/*
 * Stand-in stream server for this machine (localhost only): the app's remote tracks point here.
 * It serves an endless live audio stream at /live, its Shoutcast-v1 status line at /live/7.html
 * (computed from the real listener count, with a song title that changes every ten seconds), a
 * remote audio file at /song.wav and an .m3u playlist naming that file at /list.m3u.
 *
 * Run: java stubs/StreamServer.java [port]   (port 8765 by default, as the app's arrays name it)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamServer {
    private static final int RATE = 8000;
    private static final int MAX_LISTENERS = 32;
    private static final String[] SONGS = {"Morning Tones", "Sine of the Times", "Eight Kilohertz Blues"};
    private static final AtomicInteger listeners = new AtomicInteger();
    private static final AtomicInteger peak = new AtomicInteger();
    private static final Set<String> unique = ConcurrentHashMap.newKeySet();
    private static final long started = System.currentTimeMillis();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/7.html")) {
                send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                live(exchange);
            } else if (path.equals("/song.wav")) {
                send(exchange, "audio/wav", wav(tone(660, RATE * 2), RATE * 2));
            } else if (path.equals("/list.m3u")) {
                String list = "#EXTM3U\n#EXTINF:2,Remote song\nhttp://localhost:" + port + "/song.wav\n";
                send(exchange, "audio/x-mpegurl", list.getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("Stream server on http://localhost:" + port + "/ (live, live/7.html, song.wav, list.m3u)");
    }

    /** current listeners, stream status, peak, max, unique listeners, bitrate, song title */
    private static String status() {
        String song = SONGS[(int) ((System.currentTimeMillis() - started) / 10000 % SONGS.length)];
        // The second field, stream status, is fixed at 1 in this stub, whereas a Shoutcast v1
        // server reports 0 there while no source is connected.
        return "<html><body>" + listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + unique.size()
                + "," + (RATE * 8 / 1000) + "," + song + "</body></html>";
    }

    private static void live(HttpExchange exchange) throws IOException {
        int now = listeners.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Stand-in live radio");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wav(new byte[0], Integer.MAX_VALUE - 64));
            for (int second = 0; ; second++) {
                out.write(tone(second % 2 == 0 ? 440 : 550, RATE));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static byte[] tone(int frequency, int samples) {
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            data[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / RATE));
        }
        return data;
    }

    /** An 8-bit mono WAV header for dataSize bytes, followed by the given samples */
    private static byte[] wav(byte[] samples, int dataSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        int32(out, dataSize + 36);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        int32(out, 16);
        out.write(1); out.write(0); out.write(1); out.write(0);
        int32(out, RATE);
        int32(out, RATE);
        out.write(1); out.write(0); out.write(8); out.write(0);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        int32(out, dataSize);
        out.writeBytes(samples);
        return out.toByteArray();
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        for (int shift = 0; shift < 32; shift += 8) {
            out.write((value >> shift) & 0xff);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
