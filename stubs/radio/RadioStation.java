package radio;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;

/**
 * Stand-in for an internet radio station, which can't be had here: a server on 127.0.0.1 that
 * streams its audio over and over with its content type and icy-name, and, asked for metadata,
 * a StreamTitle block after every METAINT bytes.
 */
public class RadioStation implements Closeable {

    public static final int METAINT = 1000;
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    public RadioStation(byte[] audio, String contentType, String name, String title) throws IOException {
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.getResponseHeaders().add("icy-name", name);
            if (metadata) exchange.getResponseHeaders().add("icy-metaint", "" + METAINT);
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = new BufferedOutputStream(exchange.getResponseBody())) {
                for (int sent = 1; ; sent++) {
                    out.write(audio[(sent - 1) % audio.length]);
                    if (sent % METAINT != 0) continue;
                    if (metadata) {
                        // Every metadata block carries the same title and the audio restarts from
                        // its first byte, unlike a live station, where the title and content can
                        // change during the stream.
                        byte[] block = ("StreamTitle='" + title + "';").getBytes();
                        int length = (block.length + 15) / 16;
                        out.write(length);
                        out.write(Arrays.copyOf(block, length * 16));
                    }
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (Exception gone) {
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
