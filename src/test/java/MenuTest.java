/*
 * Drives the real HG MIDlet through Game from its start to each menu page and back, checking
 * widgets, save bytes and static fields read by reflection after keys, taps and commands. Every
 * test begins with Game.launch or Game.toMainMenu, both of which stop any running HG first. Only
 * Game.restart keeps the record stores, so only the options test sees values saved earlier in the
 * same test. Page numbers are the top MenuScreen's currentPage, and every wait gives up after
 * twenty seconds with an AssertionError naming what it awaited.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start, the sound prompt and every menu page, driven by keys and taps.
 */
public class MenuTest {
    /**
     * Calls HG.getSaveByte by name; the boxed result is unboxed through Number.
     */
    private static int saveByte(int index) {
        return ((Number) Game.call("HG", "getSaveByte", index)).intValue();
    }

    private static String text(Object widget) {
        return (String) Game.get(widget, "text");
    }

    /** Moves the choice on the top screen down to index, then fires it. */
    private static void choose(int index) {
        // selectedIndex is read from the top screen after every key, and the loop ends only when
        // DOWN presses have brought it to index, so index must be an item that the choice can
        // reach.
        while ((Integer) Game.get(Game.call("HG", "topScreen"), "selectedIndex") != index) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    @Test
    public void startShowsSplashThenSoundPromptAndYesTurnsSoundOn() {
        Game.launch();
        // State 8 is the splash, and here it gives way to the sound prompt, page 8, with no key
        // pressed. The prompt's choice starts on item 1, Yes, so one FIRE answers yes.
        Game.waitFor("the splash", () -> Game.getInt("HG", "state") == 8);
        Game.waitForPage(8);
        assertEquals("Yes", text(Game.item(1)));
        Game.key(Game.FIRE);
        Game.waitForPage(0);
        // After Yes, save byte 4 holds 50 and the active sound entry is 0; the next test shows
        // that No leaves bytes 4 and 5 at 0.
        assertEquals(0, saveByte(0));
        assertEquals(50, saveByte(4));
        assertEquals(0, Game.call("GameAssets", "getActiveEntry"));
    }

    @Test
    public void soundPromptNoMutesMusicAndEffects() {
        Game.launch();
        Game.waitForPage(8);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitForPage(0);
        assertEquals(0, saveByte(4));
        assertEquals(0, saveByte(5));
        // With both bytes at 0, asking for entry 1 to play leaves no active entry, which
        // getActiveEntry reports as -1.
        Game.call("GameAssets", "playEntry", 1);
        assertEquals(-1, Game.call("GameAssets", "getActiveEntry"));
    }

    @Test
    public void mainMenuOpensEachPageAndBackReturns() {
        Game.toMainMenu();
        assertEquals("More games", text(Game.item(1)));
        // Pairs of a main-menu item index and the page it opens. Item 1 is left out because it
        // opens the more-games screen, state 10, not a page. choose only presses DOWN, so the item
        // indices rise from pair to pair.
        int[][] itemToPage = {{0, 1}, {2, 10}, {3, 2}, {4, 11}, {5, 16}};
        for (int[] pair : itemToPage) {
            choose(pair[0]);
            Game.waitForPage(pair[1]);
            Game.key(Game.SOFT_RIGHT);
            Game.waitForPage(0);
        }
        // tapItem aims at the middle of item 0 as drawItems lays it out.
        Game.tapItem(0);
        Game.waitForPage(1);
    }

    @Test
    public void aboutShowsYearAndVersion() {
        Game.toMainMenu();
        choose(5);
        Game.waitForPage(16);
        assertEquals("(c) 2010", text(Game.item(0)));
        assertEquals("1.0.0", text(Game.item(3)));
    }

    @Test
    public void helpShowsIconItemsBesideTheirText() {
        Game.toMainMenu();
        choose(4);
        Game.waitForPage(11);
        Object die = Game.item(1);
        // Item 1 of the help page is an icon item: its text has wrapped into rows, and its height
        // is no less than sprite 40's height.
        assertEquals("IconMessageItem", die.getClass().getName());
        assertTrue((Integer) Game.get(die, "wrapRows") > 0);
        assertTrue((Integer) Game.get(die, "height") >= ((Number) Game.call("GameAssets", "getSpriteHeight", 40)).intValue());
    }

    @Test
    public void newGameAsksFirstThenClearsProgressAndOpensBlocks() {
        Game.toMainMenu();
        // levelStates is read once and kept, so the later checks read this same array. Level 0's
        // score is saved as 700 before the new-game question.
        int[][] states = (int[][]) Game.get("HG", "levelStates");
        states[0][0] = 700;
        Game.call("HG", "saveProgress");
        choose(0);
        Game.waitForPage(1);
        assertEquals("Continue", text(Game.item(1)));
        // Item 2 of page 1 asks first, on page 5. The right soft key cancels back to page 1 with
        // the score kept, and FIRE reaches page 5 again because the choice is still on item 2.
        choose(2);
        Game.waitForPage(5);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForPage(1);
        assertEquals(700, states[0][0]);
        Game.key(Game.FIRE);
        Game.waitForPage(5);
        // The left soft key confirms: the score in the array read above drops to 0 and page 4
        // opens.
        Game.key(Game.SOFT_LEFT);
        Game.waitForPage(4);
        assertEquals(0, states[0][0]);
    }

    @Test
    public void lockedBlockSaysSoAndOpenBlockOpensItsPicker() {
        Game.toMainMenu();
        // This command is answered with page 4. Item 1 there is a locked block, whose note shows
        // until FIRE, while item 0 opens the level picker on page 6.
        Game.command(16384 + 4, -1);
        Game.waitForPage(4);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitFor("the locked note", () -> "This block is still locked.".equals(text(Game.item(0))));
        Game.key(Game.FIRE);
        Game.waitForPage(4);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitForPage(6);
        assertEquals("ResetItem", Game.item(0).getClass().getName());
        Game.key(Game.SOFT_RIGHT);
        Game.waitForPage(4);

        Game.key(Game.FIRE);
        Game.waitForPage(6);
        Object menu = Game.call("HG", "topScreen");
        int cellWidth = (Integer) Game.get(menu, "itemsWidth") / 4;
        int top = (Integer) Game.get(menu, "itemsTop") + (Integer) Game.get(menu, "itemsHeight") / 2 - (Integer) Game.get(menu, "scrollPos");
        // x lies two and a half cells right of itemsLeft and y three quarters down the picker.
        // ResetItem.handleDrag therefore gets column 2 and row 1, so the choice is 1 * 4 + 2 = 6.
        // The release starts level 6, which the picker labels 7.
        Game.tap((Integer) Game.get(menu, "itemsLeft") + cellWidth * 5 / 2, top + (Integer) Game.get(Game.item(0), "height") * 3 / 4);
        Game.waitFor("level 7", () -> Game.getInt("HG", "currentLevel") == 6 && Game.getInt("HG", "screenId") == 2);
    }

    @Test
    public void continueOnceEveryLevelIsSolvedOffersTheFirstBlock() {
        Game.toMainMenu();
        // The picker that opens starts on level 0, as ResetItem does for -1: -1 / 8 * 8 is 0
        // because Java's division truncates toward zero, and a negative level gives choice 0. So
        // FIRE starts level 0.
        Game.command(13, -1);
        Game.waitForPage(6);
        Game.key(Game.FIRE);
        Game.waitFor("the first level", () -> Game.getInt("HG", "currentLevel") == 0 && Game.getInt("HG", "screenId") == 2);
    }

    @Test
    public void blockListBackLeadsFromThePickerToTheMainMenu() {
        Game.toMainMenu();
        Game.command(13, -1);
        Game.waitForPage(6);
        // Back from the picker lands on the block list, page 4, and back again lands on the main
        // menu, where FIRE opens page 1.
        Game.key(Game.SOFT_RIGHT);
        Game.waitForPage(4);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForPage(0);
        Game.key(Game.FIRE);
        Game.waitForPage(1);
    }

    @Test
    public void optionsKeepSavesAndCancelRestores() throws Exception {
        Game.toMainMenu();
        choose(2);
        Game.waitForPage(10);
        // Each RIGHT or LEFT changes save byte 4 by 10 at once. The 50 from the Yes answer becomes
        // 60, and later two LEFT presses take it to 40. choose(4) flips byte 6 between 0 and 1.
        Game.key(Game.RIGHT);
        assertEquals(60, saveByte(4));
        int vibration = saveByte(6);
        choose(4);
        assertEquals(1 - vibration, saveByte(6));
        // The left soft key keeps the changes and returns to page 0.
        Game.key(Game.SOFT_LEFT);
        Game.waitForPage(0);

        choose(2);
        Game.waitForPage(10);
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);
        assertEquals(40, saveByte(4));
        // The right soft key cancels: byte 4 goes back to the 60 kept before, not the 40 shown on
        // the page.
        Game.key(Game.SOFT_RIGHT);
        Game.waitForPage(0);
        assertEquals(60, saveByte(4));

        // restart keeps the record stores, so the kept values are read back from storage.
        Game.restart();
        assertEquals(60, saveByte(4));
        assertEquals(1 - vibration, saveByte(6));
    }

    @Test
    public void statisticsShowBestScoreAndResetClearsIt() {
        Game.toMainMenu();
        // The best score and level 0's score are both set to 1234 directly in HG's fields. Page 2
        // then shows the score in item 2 and a percentage in item 5.
        Game.set("HG", "bestScore", 1234);
        ((int[][]) Game.get("HG", "levelStates"))[0][0] = 1234;
        choose(3);
        Game.waitForPage(2);
        assertEquals("1234", ((String[]) Game.get(Game.item(2), "lines"))[0]);
        assertEquals("1.78 %", ((String[]) Game.get(Game.item(5), "lines"))[0]);
        // The first left soft key opens page 3. The second returns to page 0 and clears the best
        // score.
        Game.key(Game.SOFT_LEFT);
        Game.waitForPage(3);
        Game.key(Game.SOFT_LEFT);
        Game.waitForPage(0);
        assertEquals(0, Game.getInt("HG", "bestScore"));
    }

    @Test
    public void moreGamesBrowsesGoesBackAndOpensLinkThenExits() {
        Game.toMainMenu();
        choose(1);
        Game.waitFor("the more-games screen", () -> Game.getInt("HG", "state") == 10);
        // moreGames is a static field of MenuScreen. Its count is 2, and RIGHT sets gameIndex to
        // 2, which changes the shown lines.
        Object games = Game.get("MenuScreen", "moreGames");
        assertEquals(2, Game.get(games, "count"));
        String[] first = (String[]) Game.get(games, "lines");
        assertTrue(first.length >= 2);
        Game.key(Game.RIGHT);
        assertEquals(2, Game.get(games, "gameIndex"));
        String[] second = (String[]) Game.get(games, "lines");
        assertTrue(second.length >= 2);
        assertNotEquals(first[0], second[0]);
        // The tap at this fixed screen point takes gameIndex back to 1.
        Game.tap(175, 110);
        assertEquals(1, Game.get(games, "gameIndex"));
        Game.key(Game.SOFT_RIGHT);
        Game.waitForPage(0);
        // FIRE on the main menu reopens the browser, since the choice is still on item 1. There
        // the left soft key ends the MIDlet.
        Game.key(Game.FIRE);
        Game.waitFor("the more-games screen", () -> Game.getInt("HG", "state") == 10);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("the exit", () -> !Game.isRunning());
    }

    @Test
    public void exitEndsTheMidlet() {
        Game.toMainMenu();
        // Once HG has stopped, the emulator's current MIDlet is no longer an HG instance.
        choose(6);
        Game.waitFor("the exit", () -> !Game.isRunning());
        assertFalse(Game.isRunning());
        assertNotEquals("HG", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
