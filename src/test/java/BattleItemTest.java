import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue: the battle items in story play: the meteor storm from chapter 7 and item 1's double
 * attack, each drawn while it lasts, and their price, which a new game sets back to the first.
 * No tower stands in the meteor test, so only meteors kill. Also the research on the menu's
 * second tab, priced from the research table (variables.td: 100, 200, ... 1000).
 */
public class BattleItemTest {
    static final int DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int EFFECT_ICON = 0x40c040, METEOR = 0xffa000;

    @BeforeClass
    public static void server() throws Exception {
        GameRun.startLicenceServer();
    }

    /** A new story game at the chapter, in play with its wave running. */
    static GameRun waveAt(int chapter, boolean tower) throws Exception {
        return waveAt(StoryTest.chapterTitle(StoryTest.home()), chapter, tower);
    }

    static GameRun waveAt(GameRun run, int chapter, boolean tower) throws Exception {
        // Preconditions: the chapter (playing there takes many minutes) and the gold for an item
        // (300, where a new game has 50).
        run.set("chapter", chapter);
        run.key(FIRE);
        StoryTest.play(run);
        if (tower) {
            StoryTest.build(run, 2, 8);
        }
        run.set("gold", 1000);
        run.key(RIGHT_SOFT);
        StoryTest.await(run, "gameMode", 2, 10);
        return run;
    }

    /** The left soft key opens the command menu; the items are the fourth tab. */
    static void useItem(GameRun run, int item) throws Exception {
        run.key(LEFT_SOFT);
        assertEquals(7, run.getInt("dialogType"));
        for (int i = 0; i < 3; i++) {
            run.key(RIGHT);
        }
        for (int i = 0; i < item; i++) {
            run.key(DOWN);
        }
        run.key(FIRE);
        assertEquals(0, run.getInt("dialogType"));
        assertEquals(700, run.getInt("gold"));
        assertEquals(400, run.getInt("itemPrice"));
    }

    @Test
    public void theMeteorStormStrikesTheEnemiesOnThePathAndIsDrawnWhileItFalls() throws Exception {
        GameRun run = waveAt(7, false);
        StoryTest.await(run, "enemiesLeft", 3, 10);
        useItem(run, 4);
        assertEquals(Boolean.TRUE, run.get("meteorActive"));
        assertTrue(run.getInt("meteorCount") > 0);
        boolean drawn = false;
        long end = System.currentTimeMillis() + 30000;
        while (run.get("meteorActive") == Boolean.TRUE) {
            assertTrue("the meteors never all struck", System.currentTimeMillis() < end);
            // The fire art at the path's start, left of x = 48, is orange too; so are dying
            // enemies, after a kill.
            int[] px = run.screen();
            if (run.getInt("killCount") == 0) {
                for (int i = 0; i < px.length; i++) {
                    drawn |= i % 240 >= 48 && (px[i] & 0xffffff) == METEOR;
                }
            }
            Thread.sleep(50);
        }
        assertTrue("no meteor was drawn while they fell", drawn);
        assertTrue("no enemy was struck", run.getInt("killCount") > 0);
    }

    @Test
    public void itemOneDoublesATowersDamageAndShowsItsIconWhileItLasts() throws Exception {
        GameRun run = waveAt(5, true);
        useItem(run, 1);
        assertEquals(Boolean.TRUE, run.get("rageActive"));
        assertEquals(EFFECT_ICON, run.screen()[160 * 240 + 120] & 0xffffff);
        // Precondition: enemies that outlive a shot, so the damage of one shows.
        for (int i = 0; i < 3; i++) {
            Object e = java.lang.reflect.Array.get(run.get("enemies"), i);
            Field hp = e.getClass().getDeclaredField("hp");
            hp.setAccessible(true);
            hp.set(e, 1000);
        }
        int damage = (Integer) StoryTest.unit(run, 0, "damage");
        long end = System.currentTimeMillis() + 20000;
        int hp = 1000;
        while (hp == 1000) {
            assertTrue("the tower never hit", System.currentTimeMillis() < end);
            for (int i = 0; i < 3; i++) {
                hp = Math.min(hp, (Integer) StoryTest.enemy(run, i, "hp"));
            }
            Thread.sleep(20);
        }
        assertEquals(1000 - 2 * damage, hp);
        StoryTest.await(run, "damageScale", 1, 20);
        assertEquals(Boolean.FALSE, run.get("rageActive"));
    }

    @Test
    public void aNewGameChargesTheFirstPriceForAnItemAgain() throws Exception {
        GameRun run = waveAt(5, false);
        useItem(run, 1);
        StoryTest.toStoryMenu(run);
        // New game, confirmed, since the chapter is past the first.
        run.key(FIRE);
        run.key(FIRE);
        run.waitState(14);
        run.key(RIGHT_SOFT);
        run.waitState(15);
        useItem(waveAt(run, 5, false), 1);
    }

    @Test
    public void theEarthResearchCostsItsTablePriceAfterSevenOtherResearches() throws Exception {
        GameRun run = StoryTest.chapterTitle(StoryTest.home());
        // Preconditions: chapter 3, where research opens; seven researches bought before
        // (researchCount 7) and the gold for the next.
        run.set("chapter", 3);
        run.key(FIRE);
        StoryTest.play(run);
        run.set("researchCount", 7);
        run.set("gold", 5000);
        run.key(LEFT_SOFT);
        run.key(RIGHT);
        run.key(DOWN);
        run.key(DOWN);
        run.key(FIRE);
        assertEquals(Boolean.TRUE, run.get("earthResearched"));
        assertEquals(5000 - 800, run.getInt("gold"));
    }
}
