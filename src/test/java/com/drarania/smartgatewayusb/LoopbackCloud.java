/*
 * Plays the cloud end of the gateway's TCP link in tests. A daemon thread accepts connections on a
 * loopback port picked by the system, and each connection gets its own reader thread. The reader
 * queues every line it receives in lines and answers login and ping lines through send. Tests give
 * port() to the gateway, then call await to take lines from the queue, send to push server
 * messages, and dropConnection to force a disconnect.
 */
package com.drarania.smartgatewayusb;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The cloud server for tests, on a free loopback port: records each line the gateway sends,
 * answers smart_client_connect with retcode 0 and ping with a ping reply.
 */
public class LoopbackCloud implements AutoCloseable {
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    /**
     * Holds the most recently accepted connection; send, dropConnection and close act only on it,
     * so a connection must exist before they are called.
     */
    private volatile Socket socket;

    public LoopbackCloud() throws Exception {
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    socket = s;
                    new Thread(() -> read(s)).start();
                }
            } catch (Exception e) {
                // closed
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                // The line is queued before any reply is written, so await can see it whatever the
                // reply does.
                lines.add(line);
                // Matching is by substring, so only compact JSON with no space after the colon
                // gets a reply.
                if (line.contains("\"api\":\"smart_client_connect\"")) {
                    send("{\"api\":\"smart_client_connect\",\"retcode\":\"0\"}");
                } else if (line.contains("\"api\":\"ping\"")) {
                    send("{\"api\":\"ping\"}");
                }
            }
        } catch (Exception e) {
            // connection gone
        }
    }

    public void send(String line) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The next line whose api is the given one, skipping others; null after the wait. */
    public String await(String api, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The deadline is fixed once, so skipped lines use up the wait: with 5000 ms and a
        // non-matching line after 1200 ms, the next poll waits about 3800 ms. Skipped lines leave
        // the queue for good.
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            String line = lines.poll(left, TimeUnit.MILLISECONDS);
            if (line != null && line.contains("\"api\":\"" + api + "\"")) {
                return line;
            }
        }
        return null;
    }

    public void dropConnection() throws Exception {
        socket.close();
    }

    @Override
    public void close() throws Exception {
        // Closing the server first makes accept throw, which ends the accept loop before the
        // client socket is closed.
        server.close();
        if (socket != null) {
            socket.close();
        }
    }
}
