/*
 * Starts the game in a fresh temporary home, waits for state 3, opens the main menu and checks
 * that the down and up keys move the selection and wrap.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue: the game builds, starts in the emulator and reaches its main menu by keys. */
public class StartTest {
    @BeforeClass
    public static void server() throws Exception {
        // The licence server starts once, before any game in this class runs.
        GameRun.startLicenceServer();
    }

    @Test
    public void splashAndTitleLeadToTheMainMenuWhereKeysMoveTheSelection() throws Exception {
        GameRun run = new GameRun(Files.createTempDirectory("td").toFile());
        run.waitState(3);
        run.toMenu();
        assertEquals(0, run.getInt("menuSelection"));
        run.key(-2);
        assertEquals(1, run.getInt("menuSelection"));
        // Up from 1 gives 0; the second up wraps past the top to 6.
        run.key(-1);
        run.key(-1);
        assertEquals(6, run.getInt("menuSelection"));
    }
}
