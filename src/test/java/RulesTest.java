/*
 * Each test plays one or two short levels that show a single rule, through the Game helper, and
 * then checks board fields by name. Every roll is given as the cells its die passes, from its
 * start through any turn to where it stops. The moves follow the solutions written above the
 * levels in Levels, for the level numbered one more than the index passed to startLevel. After the
 * left soft key, the tests expect the last turn to be undone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The level rules the play rests on, each through a level that uses it.
 */
public class RulesTest {
    /**
     * Unboxes the frozen field of whatever Game.at finds among the pieces at (x, y).
     */
    private static boolean frozen(int x, int y) {
        return (Boolean) Game.get(Game.at("pieces", x, y), "frozen");
    }

    /**
     * Reaches the board's level through its getTile method by reflection. Any reflective failure
     * becomes an IllegalStateException that keeps the cause.
     */
    private static int tile(int x, int y) {
        Object level = Game.get(Game.board(), "level");
        try {
            Object tile = level.getClass().getMethod("getTile", int.class, int.class).invoke(level, x, y);
            return (Integer) Game.get(tile, "type");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks the screen id once, at the moment of the call, with no waiting.
     */
    private static boolean won() {
        return Game.getInt("HG", "screenId") == 1;
    }

    @Test
    public void countedRuleWinsWithinTheAllowanceAndLosesPastIt() {
        Game.toMainMenu();
        Game.startLevel(9);
        // Three rolls of the 4 across row 0 and back exceed this level's allowance of 2, so the
        // test waits for the lost note.
        Game.roll(2, 0, 3, 0, 4, 0, 5, 0, 6, 0);
        Game.roll(6, 0, 5, 0, 4, 0, 3, 0, 2, 0);
        Game.roll(2, 0, 3, 0, 4, 0, 5, 0, 6, 0);
        Game.waitFor("the lost note", () -> Game.getInt("HG", "state") == 1);
        Game.idle();
        // Once the note has passed, the test expects a die back on its starting cell (2,0).
        assertNotNull(Game.at("pieces", 2, 0));

        Game.startLevel(9);
        // The two-move solution, each roll turning once.
        Game.roll(2, 0, 2, 1, 3, 1, 4, 1, 5, 1);
        Game.roll(5, 1, 5, 0, 4, 0, 3, 0, 2, 0, 1, 0, 0, 0);
        Game.waitForWin();
    }

    @Test
    public void thawRuleFreesADieBesideTheSameFaceAndUndoFreezesItAgain() {
        Game.toMainMenu();
        Game.startLevel(35);
        assertTrue(frozen(4, 4));
        // The die stops at (3,4), beside the frozen die at (4,4). That die thaws, while the frozen
        // 4 at (0,3) stays frozen, so the level is not yet won.
        Game.roll(2, 2, 2, 3, 2, 4, 3, 4);
        assertFalse(frozen(4, 4));
        assertTrue(frozen(0, 3));
        assertFalse(won());
        // Undo must refreeze (4,4) and return the die to (2,2).
        Game.key(Game.SOFT_LEFT);
        Game.idle();
        assertTrue(frozen(4, 4));
        assertNotNull(Game.at("pieces", 2, 2));

        Game.startLevel(4);
        Game.roll(1, 2, 2, 2, 3, 2);
        Game.waitForWin();
        assertFalse(frozen(4, 2));
    }

    @Test
    public void sinksTakeADieBesideThemUnlessItShowsAHigherFace() {
        Game.toMainMenu();
        Game.startLevel(54);
        // The 3 stops at (4,2), beside the sink at (4,1). The die is expected to vanish and the
        // sink to stay.
        Game.roll(3, 0, 3, 1, 3, 2, 4, 2);
        assertNull(Game.at("pieces", 4, 2));
        assertEquals(1, Game.count("sinks"));
        assertFalse(won());
        // Tapping the emptied cell must leave nothing selected.
        Game.tapCell(4, 2);
        assertNull(Game.get(Game.board(), "selected"));

        Game.startLevel(5);
        Game.roll(1, 2, 2, 2, 3, 2, 4, 2);
        Game.waitForWin();
        assertEquals(0, Game.count("sinks"));
        assertEquals(1, Game.count("pieces"));
    }

    @Test
    public void sourcesAreTakenByLandingOnThemAndTakeDiceTheyReach() {
        Game.toMainMenu();
        Game.startLevel(29);
        // The die stops below the source at (7,1), and the source moves onto its cell and takes
        // it.
        Game.roll(6, 0, 6, 1, 6, 2, 7, 2);
        assertNull(Game.at("pieces", 7, 2));
        assertNotNull(Game.at("sources", 7, 2));
        assertEquals(1, Game.count("pieces"));
        assertFalse(won());
        Game.key(Game.SOFT_LEFT);
        Game.idle();
        assertNotNull(Game.at("pieces", 6, 0));
        assertNotNull(Game.at("sources", 7, 1));

        Game.startLevel(6);
        Game.roll(1, 2, 2, 2, 3, 2, 4, 2);
        Game.waitForWin();
        assertEquals(0, Game.count("sources"));
    }

    @Test
    public void bothRuleWinsOnceNoSinkAndNoSourceIsLeft() {
        Game.toMainMenu();
        Game.startLevel(14);
        // The first move ends beside the sink and removes it, but the source remains, so there is
        // no win yet.
        Game.roll(3, 2, 3, 3, 3, 4, 3, 5, 2, 5);
        assertEquals(0, Game.count("sinks"));
        assertFalse(won());
        Game.roll(2, 5, 1, 5, 1, 4, 1, 3, 1, 2, 1, 1, 1, 0);
        Game.waitForWin();
    }

    @Test
    public void switchMovesItsFloorTileAndUndoMovesItBack() {
        Game.toMainMenu();
        Game.startLevel(7);
        // Type 1 is what the x cell (5,2) reads before the switch. Stopping on the switch at (3,2)
        // makes it 0 and makes the o cell (7,5) read 1; undo reverses both.
        assertEquals(1, tile(5, 2));
        Game.roll(1, 2, 2, 2, 3, 2);
        assertEquals(0, tile(5, 2));
        assertEquals(1, tile(7, 5));
        Game.key(Game.SOFT_LEFT);
        Game.idle();
        assertEquals(1, tile(5, 2));
        assertEquals(0, tile(7, 5));
    }
}
