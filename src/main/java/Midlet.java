import javax.microedition.midlet.MIDlet;

/**
 * The application's MIDlet. It creates the one GameScreen, whose game thread then shows it
 * (GameScreen.initDisplay).
 */
public class Midlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
