/*
 * Launches the game, then waits for the current display to be the class named GameCanvas and for a
 * frame to be painted.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void gameCanvasIsCurrentAndPainted() {
        Game.launch();
        Game.waitFor("the game canvas", () -> Game.display().getCurrent().getClass().getName().equals("GameCanvas"));
        Game.waitFor("a painted frame", () -> ((Long) Game.get("HG", "lastRenderTime")) > 0);
        assertEquals(true, Game.isRunning());
    }
}
