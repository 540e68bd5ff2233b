/*
 * Stand-in for the gateway's cloud server (not rebuilt): run with `java stubs/CloudServer.java [port]`.
 * Listens on 127.0.0.1 (port 14411 by default), prints each line the gateway sends, answers
 * smart_client_connect with retcode 0 and ping with a ping reply, and sends each line typed on its
 * standard input to the gateway.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class CloudServer {
    private static volatile Socket gateway;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 14411;
        final ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        System.out.println("cloud stand-in listening on 127.0.0.1:" + port);
        Thread accept = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket s = server.accept();
                        gateway = s;
                        System.out.println("gateway connected from " + s.getRemoteSocketAddress());
                        new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    System.out.println("accept: " + e);
                }
            }
        });
        accept.setDaemon(true);
        accept.start();

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                send(line.trim());
            }
        }
    }

    private static void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("<- " + line);
                if (line.contains("\"api\":\"smart_client_connect\"")) {
                    send("{\"app\":\"smart\",\"api\":\"smart_client_connect\",\"retcode\":\"0\"}");
                } else if (line.contains("\"api\":\"ping\"")) {
                    send("{\"app\":\"smart\",\"api\":\"ping\"}");
                }
            }
            System.out.println("gateway disconnected");
        } catch (Exception e) {
            System.out.println("gateway connection: " + e);
        }
    }

    private static synchronized void send(String line) {
        Socket s = gateway;
        if (s == null) {
            System.out.println("no gateway connected, not sent: " + line);
            return;
        }
        try {
            OutputStream out = s.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            System.out.println("-> " + line);
        } catch (Exception e) {
            System.out.println("send: " + e);
        }
    }
}
