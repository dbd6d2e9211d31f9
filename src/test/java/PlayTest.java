/*
 * Plays real levels through Game, moving dice by keys and by taps on cells, then checks the
 * board's piece and sink lists, HG's state fields and the saved progress. Most tests enter a level
 * with Game.startLevel, which issues the picker's command and fires through the intro. Game.roll
 * taps the die, at most one turning cell and the route's end, and waits for a still board between
 * taps. A win leads through the reveal, the rating, the level's help and the summary, each passed
 * with FIRE. A level's score sits in HG.levelStates[level][0], and a nonzero score is what the
 * picker marks as solved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Playing levels: picking and moving dice by keys and taps, undo, losing, the in-game menu, pause,
 * winning and the progress it saves.
 */
public class PlayTest {
    /**
     * This is the array HG itself keeps, so writes through it change the game's progress directly.
     */
    private static int[][] levelStates() {
        return (int[][]) Game.get("HG", "levelStates");
    }

    /**
     * Message widgets keep their text as wrapped lines, and the first line is enough to tell the
     * screens apart.
     */
    private static String firstLine(Object widget) {
        return ((String[]) Game.get(widget, "lines"))[0];
    }

    /** From a won level's reveal, fire through the rating and the level's help to the summary. */
    private static void passRatingAndHelpToSummary() {
        // This FIRE leaves the reveal for the rating. passHelpToSummary then needs two more
        // presses, one to the help and one to the summary.
        Game.key(Game.FIRE);
        passHelpToSummary();
    }

    /** From the rating, fire through the level's help to the summary. */
    private static void passHelpToSummary() {
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.waitFor("the summary", () -> "Level solved".equals(firstLine(Game.item(0))));
    }

    @Test
    public void pickTheFirstLevelAndWinItWithKeys() {
        Game.toMainMenu();
        // Keys only: four FIREs lead from the main menu through page 1, the block list on page 4
        // and the picker on page 6, each on its first item, to level 0's intro. One more FIRE
        // reaches the board.
        Game.key(Game.FIRE);
        Game.waitForPage(1);
        Game.key(Game.FIRE);
        Game.waitForPage(4);
        Game.key(Game.FIRE);
        Game.waitForPage(6);
        Game.key(Game.FIRE);
        Game.waitFor("the first level's intro", () -> Game.getInt("HG", "screenId") == 2 && Game.getInt("HG", "state") == 1);
        Game.key(Game.FIRE);
        Game.waitForBoard();

        // FIRE picks a die, then three RIGHT steps roll it, and idle lets each step finish before
        // the next. Game.at compares x with a cell's row, so the die ends at row 4, col 2.
        Game.key(Game.FIRE);
        assertNotNull(Game.get(Game.board(), "selected"));
        for (int i = 0; i < 3; i++) {
            Game.key(Game.RIGHT);
            Game.idle();
        }
        Game.waitForWin();
        assertNotNull(Game.at("pieces", 4, 2));
        // The win stores level 0's score, and that score is also the best score, since the record
        // stores started empty.
        assertTrue(levelStates()[0][0] > 0);
        assertEquals(levelStates()[0][0], Game.getInt("HG", "bestScore"));

        Game.key(Game.FIRE);
        Game.waitFor("the rating", () -> Game.getInt("HG", "state") == 1);
        assertEquals("Two moves to spare.", firstLine(Game.item(0)));
        Game.key(Game.FIRE);
        Game.waitFor("the level's help", () -> "First roll".equals(firstLine(Game.item(0))));
        Game.key(Game.FIRE);
        Game.waitFor("the summary", () -> "Level solved".equals(firstLine(Game.item(0))));
        // On the summary, the left soft key goes on to the next level's intro, screenId 2.
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("the next level", () -> Game.getInt("HG", "currentLevel") == 1 && Game.getInt("HG", "screenId") == 2);
    }

    @Test
    public void winALevelByTaps() {
        Game.toMainMenu();
        Game.startLevel(3);
        // roll(2, 1, 3, 1) has no turn: the loop needs i + 3 < 4, which fails at i = 2, so only
        // the die and the end cell are tapped. After this first of two moves the board still
        // shows, screenId 0.
        Game.roll(2, 1, 3, 1);
        assertEquals(0, Game.getInt("HG", "screenId"));
        Game.roll(2, 4, 3, 4, 4, 4);
        Game.waitForWin();
        assertEquals(2, Game.get(Game.board(), "moveCount"));
        passRatingAndHelpToSummary();
        // The summary's right soft key goes back to the picker, page 6.
        Game.key(Game.SOFT_RIGHT);
        Game.waitForPage(6);
    }

    @Test
    public void aLostTurnSaysSoAndIsUndone() {
        Game.toMainMenu();
        Game.startLevel(14);
        // Traced through roll: dx = -1 and dy = 0. The step from (2,2) to (1,2) keeps that
        // direction, but the step from (1,2) to (1,3) does not, so (1,2) is tapped as the turn and
        // (1,4) as the end.
        Game.roll(3, 2, 2, 2, 1, 2, 1, 3, 1, 4);
        Game.waitFor("the lost note", () -> Game.getInt("HG", "state") == 1
                && firstLine(Game.item(0)).startsWith("No way to solve it"));
        // Once the note is up, the turn has been undone: the die is back on its start cell and the
        // sink at (2,4) is still there. FIRE then closes the note.
        Game.idle();
        assertNotNull(Game.at("pieces", 3, 2));
        assertNotNull(Game.at("sinks", 2, 4));
        Game.key(Game.FIRE);
        Game.waitFor("the board", () -> Game.getInt("HG", "state") == 0);
    }

    @Test
    public void leftSoftKeyUndoesTheTurn() {
        Game.toMainMenu();
        Game.startLevel(2);
        // Characters widen to their key codes, so these are the '*' and '8' keys. Two '8' presses,
        // each played out, bring the die from (1,2) to (1,4).
        Game.key('*');
        Game.key('8');
        Game.idle();
        Game.key('8');
        Game.idle();
        assertNotNull(Game.at("pieces", 1, 4));
        // One press of the left soft key reverts both steps together, not only the last one.
        Game.key(Game.SOFT_LEFT);
        Game.idle();
        assertNotNull(Game.at("pieces", 1, 2));
        assertNull(Game.at("pieces", 1, 4));
    }

    @Test
    public void inGameMenuLeavesForTheMainMenuOnceConfirmed() {
        Game.toMainMenu();
        Game.startLevel(2);
        // One straight roll from (1,2) to (1,4), so moveCount is 1 when the menu opens.
        Game.roll(1, 2, 1, 3, 1, 4);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForPage(7);
        // The in-game menu is page 7. Its second item opens help on page 11, whose back key
        // returns to page 7, and its first item resumes the board as it was.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitForPage(11);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForPage(7);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitForBoard();
        assertEquals(1, Game.get(Game.board(), "moveCount"));
        assertNotNull(Game.at("pieces", 1, 4));
        Game.key(Game.SOFT_RIGHT);
        Game.waitForPage(7);
        // Item 3 asks first, on page 17. The right soft key cancels back to page 7 with the choice
        // kept, so FIRE asks again. The left soft key then confirms, which leaves the board null
        // and shows the main menu.
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitForPage(17);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForPage(7);
        Game.key(Game.FIRE);
        Game.waitForPage(17);
        Game.key(Game.SOFT_LEFT);
        Game.waitForPage(0);
        assertNull(Game.board());
    }

    @Test
    public void pauseByKeyBoxAndFocusAndResume() {
        Game.toMainMenu();
        Game.startLevel(8);
        // Key '0' toggles between the board, state 0, and pause, state 2.
        Game.key('0');
        assertEquals(2, Game.getInt("HG", "state"));
        Game.key('0');
        assertEquals(0, Game.getInt("HG", "state"));

        int width = ((Number) Game.call("GameAssets", "getSpriteWidth", 3)).intValue();
        int bottom = Game.getInt("GameAssets", "screenHeight") - ((Number) Game.call("GameAssets", "getSpriteHeight", 2)).intValue();
        // This tap lands 4 pixels plus half of sprite 3's width in from the right edge, and 2
        // pixels above the top of sprite 2 at the screen's bottom. The later tap at (88, 110)
        // resumes.
        Game.tap(Game.getInt("GameAssets", "screenWidth") - 4 - width / 2, bottom - 2);
        assertEquals(2, Game.getInt("HG", "state"));
        Game.tap(88, 110);
        assertEquals(0, Game.getInt("HG", "state"));

        // pauseApp, the MIDlet call for leaving the foreground, puts the running level into pause
        // within two frames.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Game.frames(2);
        assertEquals(2, Game.getInt("HG", "state"));
    }

    @Test
    public void pauseScreenDigitCodeWinsTheLevel() {
        Game.toMainMenu();
        Game.startLevel(8);
        Game.key('0');
        // Typing these digits on the pause screen gives level 8 a positive score, with no die
        // rolled.
        for (char digit : "44473297".toCharArray()) {
            Game.key(digit);
        }
        assertTrue(levelStates()[8][0] > 0);
    }

    @Test
    public void solvingABlockUnlocksTheNextAndProgressSurvivesARestart() throws Exception {
        Game.toMainMenu();
        // Levels 0 to 6 get 500 each, so level 7 is the only unsolved level in the first block of
        // eight.
        for (int i = 0; i < 7; i++) {
            levelStates()[i][0] = 500;
        }
        Game.startLevel(7);
        Game.roll(1, 2, 2, 2, 3, 2);
        Game.roll(3, 2, 4, 2, 5, 2, 6, 2, 6, 1, 6, 0);
        Game.waitForWin();
        // Left to run, the reveal opens the rating only once every cell is shown.
        Game.waitFor("the rating", () -> Game.getInt("HG", "state") == 1);
        // Each cell's revealState[1] has reached the length of short table 5, so the reveal has
        // stepped every cell to the table's end.
        int frames = ((short[]) Game.call("GameAssets", "getShortTable", 5)).length;
        for (int[] cell : (int[][]) Game.get("BoardRenderer", "revealState")) {
            assertEquals(frames, cell[1]);
        }
        passHelpToSummary();
        assertEquals(1, Game.getInt("HG", "progressLevel"));
        int score = levelStates()[7][0];

        // The restart keeps the record stores. By the time the sound prompt shows, the progress is
        // loaded, with level 8, the one after the solved level, as current.
        Game.restart();
        Game.waitFor("the splash", () -> Game.getInt("HG", "state") == 8);
        Game.key(Game.FIRE);
        Game.waitForPage(8);
        assertEquals(score, levelStates()[7][0]);
        assertEquals(1, Game.getInt("HG", "progressLevel"));
        assertEquals(8, Game.getInt("HG", "currentLevel"));
        Game.key(Game.FIRE);
        // After FIRE answers the prompt, the block list differs from a fresh start: the test
        // expects item 2 checked and item 1 not.
        Game.command(16384 + 4, -1);
        Game.waitForPage(4);
        assertFalse((Boolean) Game.get(Game.item(1), "checked"));
        assertTrue((Boolean) Game.get(Game.item(2), "checked"));
    }

    @Test
    public void solvingTheLastLevelShowsTheFinalText() {
        Game.toMainMenu();
        // Every earlier level gets a score, and level 55 is the last of the 56 indices that
        // everyLevelLoads checks.
        for (int i = 0; i < 55; i++) {
            levelStates()[i][0] = 500;
        }
        Game.startLevel(55);
        // dx = 0 and dy = 1 hold from (7,4) to (7,5) but break at (6,5), so (7,5) is tapped as the
        // turn. The next roll starts at (6,5), where this one ends.
        Game.roll(7, 3, 7, 4, 7, 5, 6, 5);
        Game.roll(6, 5, 7, 5, 7, 4, 7, 3, 7, 2, 7, 1, 7, 0);
        Game.roll(4, 5, 5, 5, 5, 4, 5, 3, 5, 2);
        Game.waitForWin();
        // For this level, two FIREs lead from the reveal through the rating to the final text
        // instead of the level's help.
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.waitFor("the final text", () -> Game.getInt("HG", "state") == 1
                && firstLine(Game.item(0)).startsWith("Congratulations"));
    }

    @Test
    public void everyLevelLoads() {
        Game.toMainMenu();
        Game.startLevel(8);
        for (int i = 0; i < 56; i++) {
            // getLevel is called by name, through the game's class loader, for each index from 0
            // to 55.
            Object level = Game.call("LevelLoader", "getLevel", i);
            assertNotNull(level);
            assertTrue(Game.getInt(level, "wallCount") > 0);
            int rule = (Integer) Game.get(level, "winRule");
            assertTrue(rule >= 0 && rule <= 6);
            assertTrue((Integer) Game.get(level, "moveLimit") > 0);
        }
    }
}
