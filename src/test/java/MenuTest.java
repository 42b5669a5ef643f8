import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue: the main menu's other jobs (music, help, about, ranking, challenge, exit), by keys and by
 * touch. Menu items: 0 story, 1 challenge, 2 ranking, 3 music, 4 help, 5 about, 6 exit.
 */
public class MenuTest {
    static final int LEFT_X = 50, RIGHT_X = 190, SOFT_Y = 305;

    @BeforeClass
    public static void server() throws Exception {
        GameRun.startLicenceServer();
    }

    static File home() throws Exception {
        return Files.createTempDirectory("td").toFile();
    }

    static void select(GameRun run, int item) throws Exception {
        while (run.getInt("menuSelection") != item) {
            run.key(-2);
        }
    }

    /** The screen's game loop keeps running (painting it each frame) for a few frames. */
    static void framesAdvance(GameRun run) throws Exception {
        int frame = run.getInt("stateTicks");
        Thread.sleep(600);
        assertTrue("the game loop paints this screen", run.getInt("stateTicks") > frame + 2);
    }

    @Test
    public void musicOnOffIsSavedAndReadBackAtTheNextStart() throws Exception {
        File home = home();
        GameRun run = new GameRun(home).toMenu();
        assertEquals(0, run.getInt("toggleState"));
        run.waitFor("playingTrack", 0); // the menu tune plays
        select(run, 3);
        run.key(-5);
        assertEquals(1, run.getInt("toggleState"));
        assertEquals("the music stops", -1, run.getInt("playingTrack"));
        run.tap(LEFT_X, SOFT_Y);
        assertEquals(0, run.getInt("toggleState"));
        assertEquals("the menu tune plays again", 0, run.getInt("playingTrack"));
        run.tap(LEFT_X, SOFT_Y);
        assertEquals(1, run.getInt("toggleState"));
        run.close();

        GameRun again = new GameRun(home).toMenu();
        assertEquals("music stays off at the next start", 1, again.getInt("toggleState"));
        assertEquals(-1, again.getInt("playingTrack"));
        again.close();
    }

    /**
     * Lines of help text above the soft-key bar: bands of rows, right of x = 22 where the text
     * starts, with a pixel of another colour than the screen's left margin, where only the
     * background and the panel's frame are drawn.
     */
    static int textLines(GameRun run) throws Exception {
        int[] px = run.screen();
        java.util.Set<Integer> background = new java.util.HashSet<Integer>();
        for (int i = 0; i < 240 * 290; i++) {
            if (i % 240 < 20) {
                background.add(px[i]);
            }
        }
        int lines = 0;
        boolean inBand = false;
        for (int y = 0; y < 290; y++) {
            boolean ink = false;
            for (int x = 22; x < 220; x++) {
                ink |= !background.contains(px[y * 240 + x]);
            }
            lines += ink && !inBand ? 1 : 0;
            inBand = ink;
        }
        return lines;
    }

    static int linesWithText(GameRun run, int topic) throws Exception {
        int n = 0;
        for (String line : ((String[][]) run.get("helpLines"))[topic]) {
            n += line.trim().length() > 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void helpShowsEightTopicsAndReturnsWhereItWasOpened() throws Exception {
        GameRun run = new GameRun(home()).toMenu();
        select(run, 4);
        run.key(-5);
        assertEquals(6, run.state());
        assertEquals(0, run.getInt("helpTopic"));
        framesAdvance(run);
        run.key(-4);
        assertEquals(1, run.getInt("helpTopic"));
        Thread.sleep(300);
        // Topic 2 wraps to 16 lines: all fit on its one page (a page is linesPerPage lines).
        assertEquals(1, ((int[]) run.get("pageCounts"))[1]);
        assertEquals("every line of the page is drawn", linesWithText(run, 1), textLines(run));
        run.key(-2);
        assertEquals("one page: nothing to scroll to", 0, run.getInt("helpPage"));
        run.key(-3);
        run.key(-3);
        assertEquals("left from the first topic wraps to the eighth", 7, run.getInt("helpTopic"));
        // The seventh topic's text ends in a character, not a space: its last line ends with it.
        String[] lines = ((String[][]) run.get("helpLines"))[6];
        String text = ((String[]) run.get("gameTexts"))[26];
        assertTrue(lines[lines.length - 1].endsWith(text.substring(text.length() - 1)));
        framesAdvance(run);
        run.key(-7);
        run.waitState(5);
        run.tap(LEFT_X, SOFT_Y);
        assertEquals(6, run.state());
        run.tap(RIGHT_X, SOFT_Y);
        run.waitState(5);

        // Opened from the in-game menu of a new story game, help returns to the game.
        select(run, 0);
        run.key(-5);
        run.waitState(10);
        run.key(-5);
        run.waitState(14);
        run.key(-7);
        run.waitState(15);
        run.key(-5);
        run.waitState(16);
        run.waitFor("gameMode", 1);
        while (run.getInt("tipPage") > 0) {
            run.key(-5); // the first chapter's tutorial pages; closing them opens the command menu
        }
        assertEquals(7, run.getInt("dialogType"));
        run.key(-3); // to the last tab: continue, sound, help, main menu
        run.key(-2);
        run.key(-2);
        run.key(-5);
        run.waitState(6);
        framesAdvance(run);
        run.tap(RIGHT_X, SOFT_Y);
        run.waitState(16);
        assertEquals(1, run.getInt("gameMode"));
        assertEquals("the chapter's game goes on", 0, run.getInt("mode"));
        framesAdvance(run);
        run.close();
    }

    @Test
    public void aboutShowsTheContactScreenAndReturnsToTheMenu() throws Exception {
        GameRun run = new GameRun(home()).toMenu();
        select(run, 5);
        run.key(-5);
        assertEquals(7, run.state());
        framesAdvance(run);
        run.key(-7);
        run.waitState(5);
        run.tap(LEFT_X, SOFT_Y);
        assertEquals(7, run.state());
        run.tap(RIGHT_X, SOFT_Y);
        run.waitState(5);
        framesAdvance(run);
        run.close();
    }

    @Test
    public void rankingShowsTheBestScoresFromTheSave() throws Exception {
        File home = home();
        GameRun run = new GameRun(home).toMenu();
        // Precondition: story scores of all ten chapters and a challenge score, saved as the game
        // saves them; playing them by keys takes far too long.
        int[] scores = (int[]) run.get("bestScores");
        for (int i = 0; i <= 10; i++) {
            scores[i] = 100 * (i + 1);
        }
        run.call("saveProgress");
        run.close();

        GameRun again = new GameRun(home).toMenu();
        select(again, 2);
        again.key(-5);
        again.waitState(8);
        assertEquals("best story score: the ten chapters' sum", 5500, again.call("sumScores"));
        assertEquals(1100, again.call("challengeScore"));
        framesAdvance(again);
        again.key(-7);
        again.waitState(5);
        again.tap(LEFT_X, SOFT_Y);
        again.waitState(8);
        again.tap(RIGHT_X, SOFT_Y);
        again.waitState(5);
        assertEquals(2, again.getInt("menuSelection"));
        again.close();
    }

    @Test
    public void challengeIsBlockedUntilTheStoryIsFinishedThenPlaysAndItsScoreIsRanked() throws Exception {
        GameRun run = new GameRun(home()).toMenu();
        select(run, 1);
        run.key(-5);
        assertEquals("blocked dialog", 5, run.getInt("dialogType"));
        run.key(-7);
        assertEquals(0, run.getInt("dialogType"));
        run.tap(LEFT_X, SOFT_Y);
        assertEquals(5, run.getInt("dialogType"));
        run.tap(LEFT_X, SOFT_Y);
        assertEquals(0, run.getInt("dialogType"));
        assertEquals("the menu's select key is back", run.getInt("selectLabel"), run.getInt("leftKeyLabel"));

        // Precondition: the story finished (chapter 11); playing ten chapters by keys takes too long.
        run.set("chapter", 11);
        run.tap(LEFT_X, SOFT_Y);
        run.waitState(16);
        assertEquals("challenge mode", 10, run.getInt("mode"));
        assertEquals("from story_data_10.td and map_0_10.td", 0, run.getInt("mapGroup"));
        assertEquals(3, run.getInt("targetStage"));
        run.waitFor("gameMode", 1);
        // Precondition: the last of its three waves; the two before take about 45 s by keys.
        run.set("endlessIndex", 3);
        run.key(-7); // close the command menu
        run.key(-7); // start the wave
        run.waitFor("gameMode", 2);
        for (int i = 0; i < 600 && !Boolean.TRUE.equals(run.get("waveResultOpen")); i++) {
            Thread.sleep(50); // the wave runs out: its three enemies reach the city
        }
        run.key(-5);
        assertEquals("the challenge is cleared", 3, run.getInt("gameMode"));
        int score = run.getInt("endlessRunScore") + 100000;
        Thread.sleep(1200);
        run.key(-5);
        run.waitState(5);
        select(run, 2);
        run.key(-5);
        run.waitState(8);
        assertEquals("the ranking shows the challenge score", score, run.call("challengeScore"));
        framesAdvance(run);
        run.close();
    }

    @Test
    public void exitAsksAndQuitsOnYes() throws Exception {
        GameRun run = new GameRun(home()).toMenu();
        select(run, 6);
        run.key(-5);
        assertEquals("asks", 10, run.getInt("dialogType"));
        run.key(-7);
        assertEquals(0, run.getInt("dialogType"));
        run.tap(LEFT_X, SOFT_Y);
        assertEquals(10, run.getInt("dialogType"));
        run.tap(RIGHT_X, SOFT_Y);
        assertEquals(0, run.getInt("dialogType"));
        Class<?> bridge = run.loader.loadClass("org.microemu.MIDletBridge");
        assertEquals("Midlet", bridge.getMethod("getCurrentMIDlet").invoke(null).getClass().getName());
        run.key(-5);
        run.key(-6);
        assertNotEquals("the MIDlet has ended", "Midlet",
                bridge.getMethod("getCurrentMIDlet").invoke(null).getClass().getName());
        run.close();
    }
}
