package com.shoutem.stream;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local relay that asks the stream for metadata, hands its icy-name and key='value' pairs to the
 * callback, and passes only audio on.
 */
public class StreamProxy implements Runnable {

    private static final String TAG = StreamProxy.class.getName();
    /**
     * The lazy group stops at the first "';". Example: "StreamTitle='First song';" gives
     * StreamTitle and First song.
     */
    private static final Pattern PAIR = Pattern.compile("(\\w+)='(.*?)';");
    /**
     * Concurrent because the accept thread adds to it, relay threads remove from it, and stop
     * iterates over it.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private MetadataCallback callback;
    private ServerSocket server;

    public void setMetadataCallback(MetadataCallback callback) {
        this.callback = callback;
    }

    public void init() {
        try {
            // Port 0 lets the system choose a free port. The socket is bound to loopback, so only
            // local clients can connect. At most 8 connections can wait in the queue.
            server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log.e(TAG, "Could not open the proxy port", e);
        }
    }

    public void start() {
        new Thread(this).start();
    }

    public void stop() {
        try {
            // Closing the server makes accept throw, which ends run; closing each socket makes its
            // relay's blocked read or write throw.
            server.close();
            for (Socket socket : sockets) socket.close();
        } catch (IOException e) {
            Log.w(TAG, "Could not close the proxy", e);
        }
    }

    public String getProxyUrl(String realUrl) {
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + realUrl;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket client = server.accept();
                // Added before its thread starts, so stop can close it even while the relay is
                // still connecting upstream.
                sockets.add(client);
                new Thread(() -> relay(client)).start();
            }
        } catch (IOException e) {
            // accept throws once stop closes the server, which is the normal way this loop ends.
            Log.i(TAG, "Proxy stopped");
        }
    }

    private void relay(Socket client) {
        HttpURLConnection upstream = null;
        try (Socket socket = client) {
            // "GET /<real url> HTTP/1.1"
            String request = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            // Takes the second space-separated token and drops its leading slash. Only the request
            // line is read; request headers are ignored. A client that closes before sending a
            // line gives null here, and the exception ends the relay.
            URL realUrl = new URL(request.split(" ")[1].substring(1));
            OutputStream out = socket.getOutputStream();
            upstream = (HttpURLConnection) realUrl.openConnection();
            // Asks the station to interleave metadata; a station that does so says how often in
            // icy-metaint.
            upstream.setRequestProperty("Icy-MetaData", "1");
            DataInputStream in;
            try {
                in = new DataInputStream(upstream.getInputStream());
            } catch (IOException e) {
                // The client gets a 502 instead of a bare closed connection when the station can't
                // be reached.
                out.write("HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes());
                throw e;
            }
            // Only the content type is passed on, so the player never sees the icy headers or the
            // metadata blocks.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + upstream.getContentType() + "\r\n\r\n").getBytes());
            // Sent once per connection. The value is null when the station sends no icy-name.
            callback.playerMetadata("icy-name", upstream.getHeaderField("icy-name"));
            // 0 when the header is missing or not a number, which selects the plain copy loop
            // below.
            int metaint = upstream.getHeaderFieldInt("icy-metaint", 0);
            // Sized to exactly one block of audio, so each readFully stops just before the next
            // length byte. Example: metaint 1000 gives a 1000-byte buffer.
            byte[] audio = new byte[metaint > 0 ? metaint : 8192];
            // Copies until the station closes. It is skipped entirely when metadata is
            // interleaved.
            for (int length; metaint == 0 && (length = in.read(audio)) > 0; ) {
                out.write(audio, 0, length);
            }
            // After every metaint bytes of audio: a length byte, then length * 16 bytes of metadata.
            while (metaint > 0) {
                in.readFully(audio);
                out.write(audio);
                // A length byte of 0 means no metadata this time. The most is 255 * 16 = 4080
                // bytes.
                byte[] metadata = new byte[in.readUnsignedByte() * 16];
                in.readFully(metadata);
                // Padding after the last "';" matches nothing, so only whole pairs reach the
                // callback.
                Matcher pair = PAIR.matcher(new String(metadata, "UTF-8"));
                while (pair.find()) callback.playerMetadata(pair.group(1), pair.group(2));
            }
        } catch (Exception e) {
            // Every end lands here, including a client that hangs up, a station that closes, and
            // stop.
            Log.i(TAG, "Relay ended: " + e);
        }
        // The socket itself is already closed by the try-with-resources.
        sockets.remove(client);
        if (upstream != null) upstream.disconnect();
    }
}
