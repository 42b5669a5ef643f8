import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request to the licence server. GameScreen starts a new one for each request: the start-up
 * check (requestType 0, from startGame), the score upload (requestType 1, state 24) and a retry
 * (state 30). The thread posts the request that buildRequest writes into readBuffer, reads the
 * reply into responseData and lets handleResponse act on it.
 */
class GameThread extends Thread {

    /** The screen whose request is sent and whose handleResponse reads the reply. */
    GameScreen session;
    /** Set by cancel(); a request cancelled by the 10 s timeout reports no error of its own. */
    boolean cancelled;

    /** Both arguments are the same screen: the one that starts the thread and the one it serves. */
    GameThread(GameScreen screen, GameScreen s) {
        session = s;
    }

    public void run() {
        GameScreen s = session;
        // The timeout in the game loop counts from here.
        GameScreen.setTimestamp(System.currentTimeMillis());
        try {
            // The reply is acted on from the connecting screen (25), which the caller loads
            // after starting this thread; a reply handled before then is lost to that load.
            while (s.gameState != 25 && !cancelled) {
                Thread.sleep(50);
            }
            int n = GameScreen.getBuiltRequest(s);
            // The address is the descriptor setting Licence-Server-URL.
            s.url = s.midlet.getAppProperty("Licence-Server-URL");
            s.connection = (HttpConnection) Connector.open(s.url);
            s.connection.setRequestMethod(HttpConnection.POST);
            s.connection.setRequestProperty("Content-Type", "application/octet-stream");
            s.outputStream = s.connection.openOutputStream();
            s.outputStream.write(s.readBuffer, 0, n);
            s.outputStream.close();

            // Bytes 0-1 of the reply are its total length, these two bytes included.
            s.inputStream = s.connection.openInputStream();
            readFully(s.responseData, 0, 2);
            s.responseLength = GameScreen.readShortFrom(s, s.responseData, 0);
            readFully(s.responseData, 2, s.responseLength - 2);
            s.inputStream.close();
            s.connection.close();

            // handleResponse reads the length of responseBuffer when the status is not 0.
            s.responseBuffer = new byte[0];
            if (!cancelled) {
                s.handleResponse();
            }
        } catch (InterruptedException e) {
        } catch (IOException e) {
            if (!cancelled) {
                s.showStatus(null, false, null, 30);
            }
        }
    }

    private void readFully(byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int got = session.inputStream.read(buf, off, len);
            if (got < 0) {
                throw new IOException("short reply");
            }
            off += got;
            len -= got;
        }
    }

    /** Called by the game loop's 10 s timeout. */
    public void cancel() {
        cancelled = true;
        try {
            if (session.connection != null) {
                session.connection.close();
            }
        } catch (IOException e) {
        }
    }
}
