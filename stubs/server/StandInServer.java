// Stand-in for the app's remote HTTP/Shoutcast server, which can't be had here. On localhost it
// serves the files of stubs/server/files (at /files/NAME or /NAME), an endless Shoutcast-style
// live stream of silent MP3 frames at /stream (with ICY metadata when asked for), and that
// stream's statistics page /7.html, counted from its own live /stream connections.
// Run from /work/main:  java stubs/server/StandInServer.java [port]   (default 8765)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    static final int META_INT = 16000;
    static final String SONG_TITLE = "Stand-in Radio - Silence";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final AtomicInteger listeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile int peakListeners;
    private volatile boolean running = true;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                if (path.equals("/stream")) stream(ex);
                else if (path.equals("/7.html")) stats(ex);
                else file(ex, path.startsWith("/files/") ? path.substring(7) : path.substring(1));
            } finally {
                ex.close();
            }
        });
        http.setExecutor(pool);
        http.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        running = false;
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stand-in server on http://localhost:" + server.port() + "/");
    }

    private void file(HttpExchange ex, String name) throws IOException {
        Path file = Paths.get("stubs", "server", "files", name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private void stats(HttpExchange ex) throws IOException {
        // Stream status 1, max listeners 32 and bitrate 128 are fixed in this stub, whereas a
        // SHOUTcast server's 7.html reports its real stream state, configured listener limit and
        // bitrate.
        byte[] page = ("<html><body>" + listeners.get() + ",1," + peakListeners + ",32,"
                + uniqueListeners.size() + ",128," + SONG_TITLE + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html");
        ex.sendResponseHeaders(200, page.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(page);
        }
    }

    /** 128 kbit/s mono MPEG-1 layer III frames of silence, paced in real time, until the listener leaves. */
    private void stream(HttpExchange ex) throws IOException {
        boolean withMeta = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", "Stand-in Radio");
        ex.getResponseHeaders().set("icy-br", "128");
        if (withMeta) ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        // Sends an HTTP/1.1 status line, whereas a SHOUTcast v1 server answers stream requests
        // with ICY 200 OK.
        ex.sendResponseHeaders(200, 0);

        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        byte[] title = ("StreamTitle='" + SONG_TITLE + "';").getBytes(StandardCharsets.UTF_8);
        byte[] meta = new byte[1 + (title.length + 15) / 16 * 16];
        meta[0] = (byte) ((meta.length - 1) / 16);
        System.arraycopy(title, 0, meta, 1, title.length);

        synchronized (this) {
            peakListeners = Math.max(peakListeners, listeners.incrementAndGet());
        }
        uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        try (OutputStream out = ex.getResponseBody()) {
            int untilMeta = META_INT;
            while (running) {
                for (int off = 0; off < frame.length; ) {
                    int n = withMeta ? Math.min(untilMeta, frame.length - off) : frame.length - off;
                    out.write(frame, off, n);
                    off += n;
                    untilMeta -= n;
                    if (withMeta && untilMeta == 0) {
                        out.write(meta);
                        untilMeta = META_INT;
                    }
                }
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up or the server is stopping.
        } finally {
            listeners.decrementAndGet();
        }
    }
}
