// Stand-in for the licence server, which is outside code and is not rebuilt here. It answers the
// game's two requests on this machine only: a login (request id 0) always gets status 0, "not a
// member", so the trial count in GameScreen.handleResponse decides; a score upload (id 1) gets a
// notice made from the two scores it carries.
//
// Usage: java -cp target/classes LicenceServer src/main/resources/Midlet.jad
//    or: java -cp target/classes LicenceServer http://localhost:18080/
// The port is taken from the descriptor's Licence-Server-URL line (or the URL given). It runs
// until the process is stopped (Ctrl-C or kill).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class LicenceServer {

    static final String PROPERTY = "Licence-Server-URL";

    public static void main(String[] args) throws IOException {
        String url = args[0].startsWith("http") ? args[0] : readProperty(args[0]);
        int port = new URL(url).getPort();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port == -1 ? 80 : port), 0);
        server.createContext("/", LicenceServer::handle);
        server.start();
        System.out.println("LicenceServer listening at " + url);
    }

    /** The value of the Licence-Server-URL line of a JAD or manifest file. */
    static String readProperty(String file) throws IOException {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith(PROPERTY + ":")) {
                    return line.substring(PROPERTY.length() + 1).trim();
                }
            }
        }
        throw new IOException("no " + PROPERTY + " in " + file);
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] req = readAll(ex.getRequestBody());
        byte[] reply = null;
        // Request header: 0-1 length, 2 zero, 3-4 0x0013, 5-12 MIDlet-Version, 13 request id.
        if (req.length >= 14 && req[13] == 0) {
            reply = new byte[] {0, 4, 1, 0};                 // type 1, status 0: not a member
        } else if (req.length >= 22 && req[13] == 1) {
            String text = "Score: " + readInt(req, 14) + " / Challenge: " + readInt(req, 18);
            byte[] msg = text.getBytes(StandardCharsets.UTF_8);
            reply = new byte[3 + msg.length];                 // type 3: notice
            reply[0] = (byte) (reply.length >> 8);
            reply[1] = (byte) reply.length;
            reply[2] = 3;
            System.arraycopy(msg, 0, reply, 3, msg.length);
        }
        if (reply == null) {
            ex.sendResponseHeaders(400, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        }
        ex.close();
    }

    static int readInt(byte[] b, int p) {
        return (b[p] & 0xFF) << 24 | (b[p + 1] & 0xFF) << 16 | (b[p + 2] & 0xFF) << 8 | (b[p + 3] & 0xFF);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
