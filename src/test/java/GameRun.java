import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One run of the program: the real Midlet in MicroEmulator without a window, in a class loader of
 * its own, so a second run starts from fresh static fields as a restarted program does. Its record
 * store is kept in files under the given home folder, so a later run reads what an earlier one saved.
 * Keys and taps go in through the emulator's display, the way a player's keys arrive.
 */
class GameRun {
    static final String JAD = new File("src/main/resources/Midlet.jad").getAbsolutePath();

    final ClassLoader loader;
    final Object display;
    final Class<?> displayApi;
    final Object screen;

    GameRun(File home) throws Exception {
        this(home, JAD);
    }

    /** A run whose settings come from another descriptor (e.g. a copy naming another server). */
    GameRun(File home, String jad) throws Exception {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.contains("test-classes") && !entry.contains("junit") && !entry.contains("hamcrest")) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        System.setProperty("user.home", home.getAbsolutePath());
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                (Object) new String[] {"--appclassloader", "system", "--rms", "file", "--resizableDevice", "240", "320",
                    "Midlet", "--propertiesjad", jad});
        displayApi = loader.loadClass("org.microemu.DisplayAccess");
        Object access = loader.loadClass("org.microemu.MIDletBridge").getMethod("getMIDletAccess").invoke(null);
        Object shown = null;
        Object displayAccess = null;
        for (int i = 0; shown == null && i < 200; i++) {
            Thread.sleep(50);
            displayAccess = access.getClass().getMethod("getDisplayAccess").invoke(access);
            shown = displayAccess == null ? null : displayApi.getMethod("getCurrent").invoke(displayAccess);
        }
        display = displayAccess;
        screen = shown;
    }

    /** Starts the licence server's stand-in from stubs/ on the port the descriptor names. */
    static void startLicenceServer() throws Exception {
        Class.forName("LicenceServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {JAD});
    }

    /**
     * A key pressed and released, as the phone sends it; waits until the emulator's event thread has
     * handed it to the game and the game has read it, up to 10 s, since a loaded machine may hold
     * the game loop for seconds (a first sound player).
     */
    void key(int code) throws Exception {
        displayApi.getMethod("keyPressed", int.class).invoke(display, code);
        displayApi.getMethod("keyReleased", int.class).invoke(display, code);
        delivered();
        for (int i = 0; i < 500 && getInt("queueHead") != getInt("queueTail"); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(250);
    }

    void tap(int x, int y) throws Exception {
        displayApi.getMethod("pointerPressed", int.class, int.class).invoke(display, x, y);
        delivered();
        Thread.sleep(150);
    }

    /** Waits until the emulator's event thread, which runs its events in turn, has run those sent so far. */
    private void delivered() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Object lcd = get("display");
        lcd.getClass().getMethod("callSerially", Runnable.class).invoke(lcd, (Runnable) done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    int state() throws Exception {
        return getInt("gameState");
    }

    /** Waits until the game reaches the state, and fails after 20 seconds. */
    void waitState(int state) throws Exception {
        waitFor("gameState", state);
    }

    void waitFor(String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (getInt(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " stayed " + getInt(field) + ", expected " + value
                        + " (gameState " + state() + ", gameMode " + getInt("gameMode") + ")");
            }
            Thread.sleep(50);
        }
    }

    /** Starts the game and passes the title and the licence check to the main menu. */
    GameRun toMenu() throws Exception {
        waitState(4);
        key(-5);
        waitFor("delayFrames", 5);
        waitState(5);
        return this;
    }

    /** Stops this run's game loop, as closing the program does. */
    void close() throws Exception {
        set("isBusy", Boolean.TRUE);
        Thread.sleep(200);
    }

    /** The frame last drawn, 240 x 320. */
    int[] screen() throws Exception {
        Field f = loader.loadClass("javax.microedition.lcdui.game.GameCanvas").getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        Object image = f.get(screen);
        int[] px = new int[240 * 320];
        image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(image, px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    Object get(String name) throws Exception {
        return field(name).get(screen);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(name).set(screen, value);
    }

    Object call(String name) throws Exception {
        Method m = screen.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(screen);
    }

    private Field field(String name) throws Exception {
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
