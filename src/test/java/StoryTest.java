import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue: story mode plays from the main menu to the ending, with save, continue and pause.
 * The placeholder data: 11 stages a chapter, one wave of 3 enemies (hp 20, speed 2) on rows 9-10,
 * towers cost 10 and kill with one shot; a tower on row 8 or 11 reaches the path.
 */
public class StoryTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void server() throws Exception {
        GameRun.startLicenceServer();
    }

    static File home() throws Exception {
        return Files.createTempDirectory("td").toFile();
    }

    /** Main menu, story, new game, the prologue skipped, the chapter title, play (tutorial and shop closed). */
    static GameRun newGame(File home) throws Exception {
        GameRun run = chapterTitle(home);
        run.key(FIRE);
        return play(run);
    }

    static GameRun chapterTitle(File home) throws Exception {
        GameRun run = new GameRun(home).toMenu();
        run.key(FIRE);
        run.waitState(10);
        run.key(FIRE);
        run.waitState(14);
        run.key(RIGHT_SOFT);
        run.waitState(15);
        return run;
    }

    static GameRun play(GameRun run) throws Exception {
        run.waitState(16);
        run.waitFor("gameMode", 1);
        while (run.getInt("tipPage") > 0) {
            run.key(FIRE);
        }
        if (run.getInt("dialogType") == 7) {
            run.key(RIGHT_SOFT);
        }
        assertEquals(0, run.getInt("dialogType"));
        return run;
    }

    /** Moves the cursor to the cell, picks tower type 1 with the '3' key and builds it. */
    static void build(GameRun run, int x, int y) throws Exception {
        while (run.getInt("cursorY") != y) {
            run.key(run.getInt("cursorY") < y ? DOWN : UP);
        }
        while (run.getInt("cursorX") != x) {
            run.key(run.getInt("cursorX") < x ? RIGHT : LEFT);
        }
        run.key(51);
        assertEquals(1, run.getInt("placingType"));
        run.key(FIRE);
    }

    /** Polls (the game ticks every 100 ms) until the field has the value, failing after the seconds. */
    static void await(GameRun run, String field, int value, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (run.getInt(field) != value) {
            assertTrue(field + " stayed " + run.getInt(field) + ", expected " + value, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Two towers beside the path, then the wave of the stage played. */
    static void playStageWithTowers(GameRun run, int stage) throws Exception {
        build(run, 2, 8);
        build(run, 2, 11);
        run.set("stageIndex", stage);
        playWave(run);
    }

    /** Starts the wave with the right soft key and waits for its result (all enemies dead or through). */
    static void playWave(GameRun run) throws Exception {
        run.key(RIGHT_SOFT);
        await(run, "gameMode", 2, 10);
        await(run, "gameMode", 1, 40);
        assertEquals(Boolean.TRUE, run.get("waveResultOpen"));
    }

    /** Quit from the command menu's system tab (its last entry), confirmed; then story. */
    static void toStoryMenu(GameRun run) throws Exception {
        run.key(LEFT_SOFT);
        run.key(LEFT);
        run.key(UP);
        run.key(FIRE);
        run.key(RIGHT);
        run.key(FIRE);
        run.waitState(5);
        run.key(FIRE);
        run.waitState(10);
    }

    /** The chapter's result takes keys once stateTicks passes 10 (about a second). */
    static void resultKey(GameRun run) throws Exception {
        while (run.getInt("stateTicks") <= 10) {
            Thread.sleep(50);
        }
        run.key(FIRE);
    }

    static Object enemy(GameRun run, int i, String field) throws Exception {
        return member(run, "enemies", i, field);
    }

    static Object unit(GameRun run, int i, String field) throws Exception {
        return member(run, "units", i, field);
    }

    static Object member(GameRun run, String array, int i, String field) throws Exception {
        Object e = java.lang.reflect.Array.get(run.get(array), i);
        java.lang.reflect.Field f = e.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(e);
    }

    @Test
    public void aNewStoryGameReachesPlayByTouch() throws Exception {
        GameRun run = new GameRun(home()).toMenu();
        run.tap(50, 305);
        run.waitState(10);
        run.tap(50, 305);
        run.waitState(14);
        run.tap(190, 305);
        run.waitState(15);
        assertEquals(1, run.getInt("chapter"));
        run.tap(50, 305);
        run.waitState(16);
        run.waitFor("gameMode", 1);
        assertEquals(1, run.getInt("stageIndex"));
        assertEquals(50, run.getInt("gold"));
        assertEquals(100, run.getInt("cityHp"));
    }

    @Test
    public void towersKillTheWaveForGoldAndScoreAndTheNextStageFollows() throws Exception {
        GameRun run = newGame(home());
        build(run, 2, 8);
        build(run, 2, 11);
        assertEquals(2, run.getInt("builtTowerCount"));
        assertEquals(30, run.getInt("gold"));
        playWave(run);
        assertEquals(3, run.getInt("killCount"));
        assertEquals(100, run.getInt("cityHp"));
        assertTrue(run.getInt("gold") >= 45);
        assertTrue(run.getInt("currentScore") >= 30);
        run.key(FIRE);
        assertEquals(2, run.getInt("stageIndex"));
        assertEquals(Boolean.FALSE, run.get("waveResultOpen"));
        run.key(RIGHT_SOFT);
        run.key(RIGHT_SOFT);
        await(run, "gameMode", 2, 10);
        assertEquals(3, run.getInt("enemiesLeft"));
    }

    @Test
    public void enemiesThroughToTheCityEndInGameOverAndRetryRestartsTheStage() throws Exception {
        GameRun run = newGame(home());
        // Precondition: a leak costs 10 of the city's 100 hp and a stage has 3 enemies, so the
        // placeholder chapter (9 enemies) cannot empty the city; one leak away from the end.
        run.set("cityHp", 10);
        run.key(RIGHT_SOFT);
        await(run, "gameMode", 4, 40);
        assertEquals(16, run.state());
        run.key(LEFT_SOFT);
        play(run);
        assertEquals(1, run.getInt("stageIndex"));
        assertEquals(100, run.getInt("cityHp"));
        assertEquals(50, run.getInt("gold"));
    }

    @Test
    public void theLastStageLeadsToTheNextChapterAndContinueResumesItAfterARestart() throws Exception {
        File home = home();
        GameRun run = newGame(home);
        // Precondition: the chapter's last stage (11 of 11); playing the stages before it takes
        // minutes more.
        playStageWithTowers(run, run.getInt("targetStage"));
        run.key(FIRE);
        assertEquals(3, run.getInt("gameMode"));
        assertEquals(2, run.getInt("chapter"));
        resultKey(run);
        run.waitState(15);
        assertEquals(2, run.getInt("chapter"));
        run.close();

        GameRun again = new GameRun(home).toMenu();
        again.key(FIRE);
        again.waitState(10);
        again.key(UP);
        assertEquals(0, again.getInt("subMenuIndex"));
        again.key(FIRE);
        again.waitState(15);
        assertEquals(2, again.getInt("chapter"));
        again.key(FIRE);
        again.waitState(16);
        again.waitFor("gameMode", 1);
        assertEquals(1, again.getInt("mode"));
        assertEquals(1, again.getInt("stageIndex"));
    }

    @Test
    public void hidingTheCanvasPausesPlayAndTheRightSoftKeyResumes() throws Exception {
        GameRun run = newGame(home());
        run.key(RIGHT_SOFT);
        await(run, "gameMode", 2, 10);
        Object call = run.loader.loadClass("javax.microedition.lcdui.Form").getConstructor(String.class).newInstance("call");
        run.displayApi.getMethod("setCurrent", run.loader.loadClass("javax.microedition.lcdui.Displayable")).invoke(run.display, call);
        await(run, "gameState", 19, 5);
        run.displayApi.getMethod("setCurrent", run.loader.loadClass("javax.microedition.lcdui.Displayable")).invoke(run.display, run.screen);
        int x = (Integer) enemy(run, 0, "x");
        Thread.sleep(500);
        assertEquals(19, run.state());
        assertEquals(x, enemy(run, 0, "x"));
        run.key(RIGHT_SOFT);
        assertEquals(16, run.state());
        assertEquals(2, run.getInt("gameMode"));
        for (int i = 0; i < 40 && (Integer) enemy(run, 0, "x") == x; i++) {
            Thread.sleep(50);
        }
        assertTrue((Integer) enemy(run, 0, "x") > x);
    }

    @Test
    public void afterChapterTenTheEndingThenTheMenu() throws Exception {
        GameRun run = chapterTitle(home());
        // Precondition: chapter 10, last stage; playing the 110 stages there takes many minutes.
        run.set("chapter", 10);
        run.key(FIRE);
        play(run);
        assertEquals(9, run.getInt("mode"));
        playStageWithTowers(run, run.getInt("targetStage"));
        run.key(FIRE);
        assertEquals(11, run.getInt("chapter"));
        resultKey(run);
        run.waitState(17);
        run.key(RIGHT_SOFT);
        run.waitState(5);
    }

    /**
     * A new game whose tenth stage is played: the autosave at its end. Precondition: the stage
     * just before the save (playing stages 1 to 9 first takes minutes).
     */
    static GameRun savedAtStageTen(File home) throws Exception {
        GameRun run = newGame(home);
        playStageWithTowers(run, 10);
        assertEquals(Boolean.TRUE, run.get("messageShown"));
        assertEquals(1, run.getInt("storySlotSaved"));
        return run;
    }

    /** Restarted: story, continue, the resume question answered by the soft key, and play. */
    static GameRun resumeAnswered(File home, int softKey) throws Exception {
        GameRun run = new GameRun(home).toMenu();
        run.key(FIRE);
        run.waitState(10);
        run.key(UP);
        run.key(FIRE);
        assertEquals(4, run.getInt("dialogType"));
        run.key(softKey);
        run.waitState(15);
        assertEquals("the question is closed", 0, run.getInt("dialogType"));
        run.key(FIRE);
        return play(run);
    }

    @Test
    public void aGameSavedAtTheTenthStageResumesThereAfterARestart() throws Exception {
        File home = home();
        GameRun run = savedAtStageTen(home);
        int gold = run.getInt("gold");
        int cityHp = run.getInt("cityHp");
        run.key(FIRE);
        run.key(FIRE);
        assertEquals(11, run.getInt("stageIndex"));
        play(run);
        build(run, 4, 8);
        run.close();

        GameRun again = resumeAnswered(home, LEFT_SOFT);
        assertEquals(1, again.getInt("chapter"));
        assertEquals(11, again.getInt("stageIndex"));
        assertEquals(gold, again.getInt("gold"));
        assertEquals(cityHp, again.getInt("cityHp"));
        // The towers of the save stand on the map; the one built after it does not.
        int[][] grid = (int[][]) again.get("grid");
        assertEquals(51, grid[2][8]);
        assertEquals(52, grid[2][11]);
        assertEquals(12, grid[4][8]);
        playWave(again);
        assertEquals(3, again.getInt("killCount"));
    }

    @Test
    public void declineToResumeDeletesTheSaveAndStartsTheChapterOver() throws Exception {
        File home = home();
        savedAtStageTen(home).close();

        GameRun run = resumeAnswered(home, RIGHT_SOFT);
        assertEquals(1, run.getInt("stageIndex"));
        assertEquals(50, run.getInt("gold"));
        assertEquals(0, run.getInt("builtTowerCount"));
        toStoryMenu(run);
        run.key(UP);
        run.key(FIRE);
        run.waitState(15);
        assertEquals(0, run.getInt("dialogType"));
    }

    @Test
    public void afterTheStoryTheClearedNoticeClosesWithTheSubMenuAndTheMainMenuStillSelects() throws Exception {
        GameRun run = new GameRun(home()).toMenu();
        // Precondition: the story finished (chapter 11); playing ten chapters takes too long.
        run.set("chapter", 11);
        run.key(FIRE);
        run.waitState(10);
        run.key(UP);
        run.key(FIRE);
        assertEquals("the story-cleared notice", 2, run.getInt("dialogType"));
        run.key(RIGHT_SOFT);
        run.waitState(5);
        run.key(FIRE);
        run.waitState(10);
        run.key(UP);
        run.tap(50, 305);
        assertEquals(2, run.getInt("dialogType"));
        run.tap(190, 305);
        run.waitState(5);
        run.tap(50, 305);
        run.waitState(10);
    }
}
