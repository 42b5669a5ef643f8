import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue: the licence check runs at every start, against the licence server's stand-in. */
public class LicenceTest {
    @BeforeClass
    public static void server() throws Exception {
        GameRun.startLicenceServer();
    }

    @Test
    public void aNonMemberGetsTwoStartsThenTheMembershipMessageWhoseYesOpensTheLinkAndNoQuits() throws Exception {
        File home = Files.createTempDirectory("td").toFile();
        // handleResponse, status 0: the first run passes and stores a count of 1; the next start
        // uses it up; the start after that gets the membership message.
        new GameRun(home).toMenu().close();
        new GameRun(home).toMenu().close();
        GameRun run = new GameRun(home);
        List<String> messages = listenToEmulatorMessages(run);
        run.waitState(4);
        run.key(-5);
        run.waitState(29);
        assertEquals(run.get("fallbackUrl"), run.get("authToken"));

        run.key(-6);
        for (int i = 0; i < 50 && messages.isEmpty(); i++) {
            Thread.sleep(100);                 // the headless emulator reports it from a thread of its own
        }
        assertTrue(messages.toString(), messages.toString().contains("http://games.example/rpg/"));
        assertEquals(29, run.state());

        run.key(-7);
        // Headless MicroEmulator does not end the VM on notifyDestroyed (no --quit): it destroys
        // the MIDlet, which MIDlet.notifyDestroyed marks in its field "destroyed".
        Field destroyed = run.loader.loadClass("javax.microedition.midlet.MIDlet").getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertEquals(Boolean.TRUE, destroyed.get(run.get("midlet")));
        run.close();
    }

    @Test
    public void withTheServerDownTheRetryDialogAppearsAndRetryReachesTheMenuOnceItRuns() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "http://localhost:" + port + "/";
        GameRun run = new GameRun(Files.createTempDirectory("td").toFile(), jadFor(url));
        run.waitState(4);
        run.key(-5);
        run.waitState(30);
        Object failed = run.get("gameThread2");
        run.key(-6);                       // retry by key: the server is still down
        Thread retry = (Thread) run.get("gameThread2");
        assertNotSame(failed, retry);
        retry.join(20000);
        assertEquals(30, run.state());

        Class.forName("LicenceServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {url});
        run.tap(50, 305);                  // retry by the left soft strip
        run.waitFor("delayFrames", 5);
        run.waitState(5);
        run.close();
    }

    @Test
    public void aServerMessageOfMoreThanTenRowsIsShownWrapped() throws Exception {
        // A server on this machine answers the start's request with a message (type 2, no link).
        StringBuilder text = new StringBuilder();
        while (text.length() < 900) {
            text.append("The service is closed for maintenance today. ");
        }
        byte[] message = text.toString().getBytes(StandardCharsets.UTF_8);
        byte[] reply = new byte[6 + message.length];
        reply[0] = (byte) (reply.length >> 8);
        reply[1] = (byte) reply.length;
        reply[2] = 2;
        reply[4] = (byte) (message.length >> 8);
        reply[5] = (byte) message.length;
        System.arraycopy(message, 0, reply, 6, message.length);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();

        GameRun run = new GameRun(Files.createTempDirectory("td").toFile(),
                jadFor("http://localhost:" + server.getAddress().getPort() + "/"));
        run.waitState(4);
        run.key(-5);
        run.waitState(28);
        assertTrue(((String[]) run.get("serverMessages")).length > 10);
        run.close();
        server.stop(0);
    }

    /** A copy of the descriptor whose licence server is at the URL. */
    private static String jadFor(String url) throws Exception {
        File jad = File.createTempFile("licence", ".jad");
        String text = new String(Files.readAllBytes(new File(GameRun.JAD).toPath()), StandardCharsets.UTF_8);
        Files.write(jad.toPath(), text.replaceAll("Licence-Server-URL: .*", "Licence-Server-URL: " + url)
                .getBytes(StandardCharsets.UTF_8));
        return jad.getPath();
    }

    /** Collects what the emulator reports to its user, e.g. a platformRequest's URL. */
    private static List<String> listenToEmulatorMessages(GameRun run) throws Exception {
        List<String> messages = new CopyOnWriteArrayList<String>();
        Class<?> listener = run.loader.loadClass("org.microemu.app.ui.MessageListener");
        Object proxy = Proxy.newProxyInstance(run.loader, new Class<?>[] {listener}, (p, m, args) -> {
            if (m.getName().equals("showMessage")) {
                messages.add(String.valueOf(args[2]));
            }
            return null;
        });
        run.loader.loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null, proxy);
        return messages;
    }
}
