package com.torsavel.playday;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * HTTP server on 127.0.0.1 for the tests: NAME.html answers a page, slow.mp3 audio that takes
 * ten seconds, stalled.mp3 half its audio and then nothing for twice the download timeout, any other
 * path a short audio file.
 */
final class AudioServer {
    static final byte[] AUDIO = new byte[20000];
    private final HttpServer server;

    AudioServer() throws IOException {
        // port 0 lets the system pick a free port, which url reads back
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // a thread for each request, so a slow or stalled response doesn't hold up the others
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.equals("/slow.mp3"), stalled = path.equals("/stalled.mp3");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // length 0 sends slow.mp3 chunked; stalled.mp3 declares 40000 bytes but sends 20000,
            // so the client waits for the rest
            exchange.sendResponseHeaders(200, slow ? 0 : AUDIO.length * (stalled ? 2 : 1));
            try (OutputStream out = exchange.getResponseBody()) {
                // slow.mp3 takes 100 writes with 100 ms after each, about ten seconds
                for (int i = 0; i < (slow ? 100 : 1); i++) {
                    out.write(AUDIO);
                    out.flush();
                    Thread.sleep(slow ? 100 : stalled ? 2 * FileDownloader.TIMEOUT_MILLIS : 0);
                }
            } catch (IOException | InterruptedException e) {
                // the download was cancelled
            }
        });
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    void stop() {
        server.stop(0);
    }
}
