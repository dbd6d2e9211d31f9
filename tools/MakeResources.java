/*
 * Builds the game's binary resources with DataOutputStream, so every short and int lands
 * big-endian, except inside the WAV clips, which reverse their bytes. main runs the writers in
 * turn. strings() fills the shared MAIN and POINTER tables through text() before writing them, and
 * takes the first eight levels' titles, help lines and intros from Levels. The sprite, palette and
 * font files share one layout, opened by openTable, framed by writeSection and closed by a -1 id.
 * Levels.write turns each text board into a level record and writes them all behind a count.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every resource file the game reads into src/main/resources, in the formats its readers
 * expect: strings (/ldf, /EN.MAIN.lng, /EN.POINTER.lng), menu pages (/mt), sprite, palette and
 * font tables (/gt, /c, /f), blank placeholder images (/i, /s0.png), silent placeholder sounds
 * (/st, /s), the more-games list (/mi) and the levels (/maps.bin).
 *
 * Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {
    /**
     * The path is relative, so it resolves against the working directory. FileOutputStream creates
     * no missing directories, so src/main/resources must already exist, or the first open fails
     * with FileNotFoundException.
     */
    static final String OUT = "src/main/resources/";

    /**
     * Each writer opens, fills and closes its own files. An IOException in one step therefore
     * aborts the rest but leaves the files of earlier steps written.
     */
    public static void main(String[] args) throws IOException {
        strings();
        menus();
        graphics();
        sounds();
        moreGames();
        // Runs last; it both fills the level list and writes it.
        Levels.write(OUT + "maps.bin");
    }

    // ------------------------------------------------------------------ strings

    static final String[] MAIN = new String[149];
    /**
     * MAIN has slots 0 to 148 and POINTER has 4. A slot that no text() call or assignment fills
     * stays null and is written as an empty string, so every id keeps its position in the file. In
     * POINTER only slots 1 and 3 get text.
     */
    static final String[] POINTER = new String[4];

    /**
     * Stores by id, so a second call with the same id replaces the first. An id of 149 or more
     * throws ArrayIndexOutOfBoundsException.
     */
    static void text(int id, String s) {
        MAIN[id] = s;
    }

    static void strings() throws IOException {
        text(0, "HG");
        text(1, "Play");
        text(2, "Options");
        text(3, "Statistics");
        text(4, "Help");
        text(5, "About");
        text(6, "Exit");
        text(7, "Turn the sound on?");
        text(8, "Yes");
        text(9, "No");
        text(10, "Main menu");
        text(11, "Continue");
        text(12, "Level picker");
        text(13, "Music");
        text(14, "Effects");
        text(15, "Vibration");
        text(16, "Congratulations! You have solved every level.");
        text(17, "That was the last level.");
        // One loop places three tables: help lines at ids 18 to 25, titles at 29 to 36, and intros
        // 1 to 7 at 55 to 61. For i = 3, HELP[3] goes to 21, TITLE[3] to 32 and INTRO[3] to 57.
        for (int i = 0; i < 8; i++) {
            text(18 + i, Levels.HELP[i]);
            text(29 + i, Levels.TITLE[i]);
            // INTRO[0] is skipped here because it goes to POINTER[1] further down, so MAIN id 54
            // stays empty.
            if (i > 0) {
                text(54 + i, Levels.INTRO[i]);
            }
        }
        text(26, "Level solved");
        text(27, "The next block of levels is open.");
        text(28, "Level");
        // Block names run from id 37, "Block 1", to id 43, "Block 7".
        for (int i = 0; i < 7; i++) {
            text(37 + i, "Block " + (i + 1));
        }
        text(44, "Choose a block");
        text(45, "Start a new game? Your progress will be lost.");
        text(46, "No way to solve it from here. The turn is undone.");
        text(47, "Score");
        text(48, "You have solved this level before. Left: play it again, right: level picker.");
        text(49, "Dice removed");
        text(50, "Level points");
        text(51, "Dice freed");
        text(52, "Retry penalty");
        text(53, "Move bonus");
        text(62, "Menu");
        text(63, "Arrows or 2, 4, 6, 8 move the cursor. Fire or 5 picks the die under it, * and # pick the next one. "
                + "Then choose where it rolls. Left soft key undoes the turn, right soft key opens the menu, 0 pauses.");
        text(64, "Your dice roll as many cells as their top face shows, turning once at most.");
        text(65, "Cover every target with a die.");
        text(66, "A frozen die thaws when a die with the same top face stops beside it.");
        text(67, "A sink swallows a die with a lower or equal top face that stops beside it, and is removed by a higher one.");
        text(68, "A source rolls onto any die it can reach. Land on a source to remove it.");
        text(69, "Stopping on a switch moves its floor tile.");
        text(70, "Dice on the highlighted cells show where the chosen die may stop.");
        text(71, "A puzzle of rolling dice.");
        text(72, "HG");
        text(73, "Reset the best score?");
        text(99, "Leave this level for the main menu?");
        text(100, "Leave this solved level for the main menu?");
        text(107, "Best score");
        text(109, "Leave this level for the level picker?");
        text(110, "Leave this solved level for the level picker?");
        text(111, "More games");
        text(112, "Left: next level, right: level picker.");
        text(125, "Loading...");
        text(126, "Continue");
        text(128, "New game");
        text(132, "Paused");
        text(134, "This block is still locked.");
        text(135, "Levels solved");
        // The ratings run from the most moves over the allowance down to a perfect game.
        String[] ratings = {"Far too many moves.", "Many moves too many.", "A few moves too many.", "One move too many.",
            "Within the allowance.", "One move to spare.", "Two moves to spare.", "Perfect!"};
        // The ratings land at ids 141 to 148; 148 is MAIN's final slot.
        for (int i = 0; i < 8; i++) {
            text(141 + i, ratings[i]);
        }
        POINTER[1] = Levels.INTRO[0];
        POINTER[3] = "Press 0 or tap to continue.";

        // ldf holds three single bytes and then the language code.
        DataOutputStream ldf = open("ldf");
        ldf.writeByte(0);
        ldf.writeByte(1); // language mode 1: the string groups are loaded
        ldf.writeByte(2);
        // writeBytes writes one byte per character with no length prefix, unlike the writeUTF used
        // for the tables.
        ldf.writeBytes("EN");
        ldf.close();
        // Both string files are written only after every text() call above, because writeStrings
        // reads the arrays as they stand.
        writeStrings("EN.MAIN.lng", MAIN);
        writeStrings("EN.POINTER.lng", POINTER);
    }

    /**
     * The header is a zero short, a zero byte, the slot count as a short and a zero int, so MAIN
     * gives a count of 149 and POINTER a count of 4. Each slot then goes through writeUTF, which
     * adds a two-byte length and uses modified UTF-8, and throws UTFDataFormatException for a
     * string of more than 65535 encoded bytes.
     */
    static void writeStrings(String name, String[] table) throws IOException {
        DataOutputStream out = open(name);
        out.writeShort(0);
        out.writeByte(0);
        out.writeShort(table.length);
        out.writeInt(0);
        for (String s : table) {
            out.writeUTF(s == null ? "" : s);
        }
        out.close();
    }

    // ------------------------------------------------------------------ menu pages

    static final int BACK = 4101, KEEP = 4098, CANCEL = 4099, EXIT = 4100, PAGE = 16384;

    /** One page: its layout type and its entries, each a type and its int values. */
    static class Page {
        /**
         * Written as a single byte, so only its low eight bits reach the file.
         */
        int layout;
        /**
         * Each int[] holds the entry type at index 0, followed by the entry's values in the order
         * add received them.
         */
        List<int[]> entries = new ArrayList<>();

        Page(int layout) {
            this.layout = layout;
        }

        /**
         * Copies the values behind the type and returns this, so calls chain. For example, item(1,
         * PAGE + 1) becomes {101, 1, 16385, 0}.
         */
        Page add(int type, int... values) {
            int[] entry = new int[values.length + 1];
            entry[0] = type;
            System.arraycopy(values, 0, entry, 1, values.length);
            entries.add(entry);
            return this;
        }

        /**
         * Every title here takes a MAIN string id: page 1 is titled with text 1 and page 10 with
         * text 2.
         */
        Page title(int text) {
            return add(1, text);
        }

        /**
         * left and right differ only in type, 2 or 3; each carries kind, command and a trailing
         * -1.
         */
        Page left(int kind, int command) {
            return add(2, kind, command, -1);
        }

        Page right(int kind, int command) {
            return add(3, kind, command, -1);
        }

        /** A text row that runs command with arg 0. */
        Page item(int text, int command) {
            return add(101, text, command, 0);
        }
    }

    static void menus() throws IOException {
        // All 19 pages start as empty layout-1 pages. Pages that nothing below fills (6, 9 and 12
        // to 15) are still written with no entries, which keeps each filled page at the index that
        // a PAGE + n command names.
        Page[] pages = new Page[19];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new Page(1);
        }
        // PAGE plus an index names another page of this array. Play (text 1) carries PAGE + 1, and
        // pages[1] is titled with text 1; Options (text 2) carries PAGE + 10, and pages[10] is
        // titled with text 2. EXIT, BACK, KEEP, CANCEL and plain numbers such as 7 and 8 are
        // commands of their own.
        pages[0].item(1, PAGE + 1).item(2, PAGE + 10).item(3, PAGE + 2).item(4, PAGE + 11).item(5, PAGE + 16).item(6, EXIT);
        // The Play and Statistics pages carry only their titles.
        pages[1].title(1);
        pages[2].title(3);
        // Pages 3, 5, 17 and 18 are replaced by fresh layout-3 pages rather than filled. Page 3
        // pairs the reset question (text 73) with left command 20, and page 5 pairs the new-game
        // question (text 45) with left command 3.
        pages[3] = new Page(3).add(112, 73, 1, 0).left(1, 20).right(0, BACK);
        // Page 4, "Choose a block" (text 44), has a right key that leads to page 0.
        pages[4].title(44).right(4, PAGE + 0);
        pages[5] = new Page(3).add(112, 45, 1, 0).left(1, 3).right(0, BACK);
        // The in-game menu, titled "Menu" (text 62), offers Continue, Help, Options, Main menu and
        // Level picker, and its right key also goes back.
        pages[7].title(62).item(11, BACK).item(4, PAGE + 11).item(2, PAGE + 10).item(10, 7).item(12, 8).right(4, BACK);
        // Asks text 7, whether to turn the sound on; Yes runs command 23 and No runs command 24.
        pages[8].add(112, 7, 1, 0).item(8, 23).item(9, 24);
        // Each of the labels Music (13) and Effects (14) is followed by a type-110 entry with five
        // values, then comes a type-105 entry for Vibration (15). The left key confirms with KEEP
        // and the right key cancels with CANCEL.
        pages[10].title(2)
                .add(113, 13).add(110, 4, 0, 100, 10, 0)
                .add(113, 14).add(110, 5, 0, 100, 10, 0)
                .add(105, 15, 6, 0, 1)
                .left(1, KEEP).right(0, CANCEL);
        // The help page gives the controls text 63, then one type-107 entry per rule text, in the
        // order 64, 70, 65, 66, 67, 68, 69, each with a second number and a 0.
        pages[11].title(4).add(112, 63, 4, 1)
                .add(107, 64, 40, 0).add(107, 70, 26, 0).add(107, 65, 25, 0).add(107, 66, 41, 0)
                .add(107, 67, 55, 0).add(107, 68, 54, 0).add(107, 69, 26, 0);
        // The About page shows the name (72) and a one-line description (71); the second entry
        // ends in 1 rather than 0.
        pages[16].title(5).add(112, 72, 1, 0).add(112, 71, 1, 1);
        // Pages 17 and 18 hold only a right key that goes back.
        pages[17] = new Page(3).right(0, BACK);
        pages[18] = new Page(3).right(0, BACK);

        DataOutputStream out = open("mt");
        // The page count, layouts and entry counts are single bytes, so each must stay below 256.
        out.writeByte(pages.length);
        for (Page page : pages) {
            out.writeByte(page.layout);
            out.writeByte(page.entries.size());
            for (int[] entry : page.entries) {
                // each entry: its row count (3 plus one per int) before its type
                out.writeByte(entry.length + 2);
                // For an item entry {101, text, command, 0}, the row-count byte is 6, followed by
                // type 101 and three four-byte ints: 14 bytes in all.
                out.writeByte(entry[0]);
                for (int i = 1; i < entry.length; i++) {
                    out.writeInt(entry[i]);
                }
            }
        }
        out.close();
    }

    // ------------------------------------------------------------------ sprites, palette, fonts, images

    static final int MENU = 1, LEVEL = 2;

    /**
     * Sprites by index: frame columns, frame rows, frame width, frame height, anchor, visibility
     * flags and the flat ARGB colour of its placeholder image.
     */
    static final int[][] SPRITES = {
        {0, 1, 1, 16, 16, 20, MENU, 0xff304878},     // menu background strip
        {2, 1, 1, 24, 16, 40, MENU, 0xff404040},     // soft key plate
        {3, 1, 1, 16, 16, 40, LEVEL, 0xff707070},    // pause button
        {4, 1, 1, 44, 20, 36, LEVEL, 0xff303030},    // status plates
        {5, 2, 1, 24, 24, 17, MENU, 0xffc0c0c0},     // loading icon
        {6, 8, 1, 12, 16, 36, MENU, 0xffc0c0c0},     // soft key and scroll icons
        {7, 3, 3, 8, 8, 0, MENU, 0xff203050},        // popup frame
        {8, 1, 1, 6, 12, 3, MENU, 0xffffff00},       // selection edge marks
        {9, 1, 1, 16, 16, 20, MENU, 0x00000000},     // header
        {10, 3, 2, 16, 16, 20, MENU, 0xff283c64},    // menu frame
        {12, 3, 1, 8, 12, 3, MENU, 0xff808080},      // locked marks
        {16, 2, 1, 10, 10, 3, MENU, 0xffe0e0e0},     // toggle
        {20, 1, 1, 120, 12, 17, MENU, 0xff506898},   // title plate
        {21, 2, 1, 18, 18, 20, LEVEL, 0x60ffff00},   // die with no move left
        {22, 2, 1, 20, 20, 3, LEVEL, 0x80ffffff},    // pair effect
        {23, 2, 1, 20, 20, 3, LEVEL, 0x80ffffff},    // thaw burst
        {24, 2, 1, 20, 20, 3, LEVEL, 0x80c0e0ff},    // thaw
        {25, 1, 1, 20, 20, 20, LEVEL, 0xff40a040},   // target
        {26, 1, 1, 20, 20, 20, LEVEL, 0x00000000},   // cell
        {27, 6, 1, 20, 20, 20, LEVEL, 0xffa0a0a0},   // floor
        {28, 1, 1, 20, 20, 20, LEVEL, 0xffc0a000},   // switch
        {29, 8, 1, 20, 20, 20, LEVEL, 0x6000ff00},   // route and trail
        {30, 8, 1, 20, 20, 20, LEVEL, 0xff806040},   // board border
        {31, 1, 1, 16, 16, 20, LEVEL, 0xff204020},   // game background
        {32, 2, 1, 20, 20, 20, LEVEL, 0x80ffffff},   // cursor
        {33, 1, 1, 20, 20, 20, LEVEL, 0x60ff0000},   // route end beside a sink or on a source
        {34, 1, 1, 60, 16, 3, LEVEL, 0xff303030},    // status centre
        {35, 6, 4, 14, 14, 3, LEVEL, 0xffe0e0e0},    // die orientations
        {36, 12, 1, 8, 10, 20, LEVEL, 0xffe0e0e0},   // digits
        {37, 2, 1, 20, 20, 20, LEVEL, 0xffb0b0b0},   // reveal
        {38, 2, 1, 20, 20, 20, LEVEL, 0xff909090},   // reveal
        {39, 1, 1, 18, 18, 20, LEVEL, 0x40000000},   // shadow
        {40, 9, 1, 18, 18, 20, LEVEL, 0xffe8e8ff},   // die
        {41, 9, 1, 18, 18, 20, LEVEL, 0xff80b0ff},   // frozen die
        {42, 2, 1, 40, 20, 20, LEVEL, 0x80e8e8ff},   // rolls: die right, up, down, left
        {43, 2, 1, 20, 40, 20, LEVEL, 0x80e8e8ff},
        {44, 2, 1, 20, 40, 20, LEVEL, 0x80e8e8ff},
        {45, 2, 1, 40, 20, 20, LEVEL, 0x80e8e8ff},
        {46, 2, 1, 40, 20, 20, LEVEL, 0x80ff8040},   // source
        {47, 2, 1, 20, 40, 20, LEVEL, 0x80ff8040},
        {48, 2, 1, 20, 40, 20, LEVEL, 0x80ff8040},
        {49, 2, 1, 40, 20, 20, LEVEL, 0x80ff8040},
        {50, 2, 1, 40, 20, 20, LEVEL, 0x808040ff},   // sink
        {51, 2, 1, 20, 40, 20, LEVEL, 0x808040ff},
        {52, 2, 1, 20, 40, 20, LEVEL, 0x808040ff},
        {53, 2, 1, 40, 20, 20, LEVEL, 0x808040ff},
        {54, 9, 1, 18, 18, 20, LEVEL, 0xffff8040},   // source
        {55, 9, 1, 18, 18, 20, LEVEL, 0xff8040ff},   // sink
        {56, 2, 1, 20, 20, 3, LEVEL, 0x80ffffff},    // leave and return effects
        {57, 2, 1, 20, 20, 3, LEVEL, 0x80ffffff},
        {58, 2, 1, 20, 20, 3, LEVEL, 0x80ffffff},
        {59, 2, 1, 20, 20, 20, LEVEL, 0x8080ff80},   // reached target
    };

    /**
     * Holds 28 colours as 0xRRGGBB, with no alpha byte. The slots with no label (1 to 4, 15 and
     * 18) are zero. A colour's index is its position, so inserting one shifts every later index.
     */
    static final int[] PALETTE = {
        0xffffff, 0, 0, 0, 0,
        0xffff80, 0x404000, 0xffffff, 0x806000, // 5..8 more-games button
        0x202040,                               // 9 pause
        0x203060, 0x102030,                     // 10, 11 menu background
        0xffffff, 0x000000,                     // 12, 13 titles
        0xffffff, 0,                            // 14 text
        0xc0c0c0, 0x000000, 0,                  // 16, 17 items
        0xffff00, 0x000000,                     // 19, 20 chosen item
        0xffffff, 0x808080, 0xffff00,           // 21..23 slider
        0x101010,                               // 24 board
        0x000000, 0xffffff, 0x000000,           // 25..27 loading
    };

    static void graphics() throws IOException {
        // 60 covers sprite indices 0 to 59, the highest in SPRITES. The indices with no row (1,
        // 11, 13 to 15 and 17 to 19) appear as -1 markers in gt and have no entry at all in i.
        int count = 60;
        DataOutputStream gt = openTable("gt");

        // frame table: the 24 die orientations of sprite 35, cell by cell of its 6 by 4 grid
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream section = new DataOutputStream(bytes);
        section.writeShort(24);
        // Frame i sits at column i % 6 and row i / 6 of sprite 35's grid, followed by five zero
        // bytes; i = 13 gives column 1, row 2. The section is 2 + 24 × 7 = 170 bytes.
        for (int i = 0; i < 24; i++) {
            section.write(new byte[] {(byte) (i % 6), (byte) (i / 6), 0, 0, 0, 0, 0});
        }
        writeSection(gt, 18004, bytes);

        bytes = new ByteArrayOutputStream();
        section = new DataOutputStream(bytes);
        section.writeShort(count);
        // Each present sprite takes ten bytes and each absent one a single -1 byte, so the 52 rows
        // and 8 gaps give 2 + 520 + 8 = 530 bytes.
        for (int i = 0; i < count; i++) {
            int[] s = sprite(i);
            if (s == null) {
                section.writeByte(-1);
                continue;
            }
            // The two leading zero bytes and, below, the two zero shorts are the same for every
            // sprite.
            section.writeByte(0);
            section.writeByte(0);
            // Packs columns into the high nibble and rows into the low one, so sprite 35 (6 by 4)
            // gives 0x64; both must stay below 16, and the largest here is 12. Frame width and
            // height are not written to gt; they only size the placeholder image further down.
            section.writeByte(s[1] << 4 | s[2]);
            // Writes the anchor byte, then the visibility flags as a short: MENU is 1 and LEVEL is
            // 2.
            section.writeByte(s[5]);
            section.writeShort(0);
            section.writeShort(0);
            section.writeShort(s[6]);
        }
        writeSection(gt, 18772, bytes);

        // animation tables 0..8: two header values, then the frames shown in turn
        bytes = new ByteArrayOutputStream();
        section = new DataOutputStream(bytes);
        section.writeShort(9);
        // All nine tables are the same five shorts, 10 bytes each, so the section is 2 + 90 = 92
        // bytes.
        for (int i = 0; i < 9; i++) {
            section.writeShort(2);
            section.writeShort(0);
            section.writeShort(0);
            section.writeShort(0);
            section.writeShort(1);
        }
        writeSection(gt, 16718, bytes);
        // The -1 id closes the section list, as openTable describes; the palette and font files
        // end the same way.
        gt.writeShort(-1);
        gt.close();

        DataOutputStream c = openTable("c");
        bytes = new ByteArrayOutputStream();
        section = new DataOutputStream(bytes);
        // Each colour goes out as a four-byte int, so the section is 2 + 28 × 4 = 114 bytes.
        section.writeShort(PALETTE.length);
        for (int colour : PALETTE) {
            section.writeInt(colour);
        }
        writeSection(c, 17231, bytes);
        c.writeShort(-1);
        c.close();

        // font 0: proportional bold medium, font 1: proportional plain small
        DataOutputStream f = openTable("f");
        bytes = new ByteArrayOutputStream();
        section = new DataOutputStream(bytes);
        // Holds two font records of five bytes each; each record ends with -1.
        section.writeShort(2);
        section.write(new byte[] {64 | 1, 0, 0, 0, -1});
        section.write(new byte[] {64 | 8, 0, 0, 0, -1});
        writeSection(f, 17998, bytes);
        f.writeShort(-1);
        f.close();

        // Entries are keyed by sprite index, not by position: a short index, an int byte length,
        // then the PNG. Absent indices write nothing, not even a marker.
        DataOutputStream images = open("i");
        for (int i = 0; i < count; i++) {
            int[] s = sprite(i);
            if (s != null) {
                // The image covers every frame of the grid. Sprite 35 is 6 by 4 frames of 14 by
                // 14, so its image is 84 by 56; sprite 6 is 8 frames of 12 by 16, giving 96 by 16.
                byte[] png = png(s[1] * s[3], s[2] * s[4], s[7]);
                images.writeShort(i);
                images.writeInt(png.length);
                images.write(png);
            }
        }
        images.close();
        // The splash is a bare PNG file, without the index and length framing used in i.
        FileOutputStream splash = new FileOutputStream(OUT + "s0.png");
        splash.write(png(120, 60, 0xff3060a0));
        splash.close();
    }

    /**
     * Searches column 0 in a linear scan, since rows are not stored at their index. The first
     * match wins, and null means no row has that index.
     */
    static int[] sprite(int index) {
        for (int[] s : SPRITES) {
            if (s[0] == index) {
                return s;
            }
        }
        return null;
    }

    /** Opens a table file read by GameAssets.loadSprites: its signature, then sections up to an id of -1. */
    static DataOutputStream openTable(String name) throws IOException {
        DataOutputStream out = open(name);
        // Every table file begins with these same two shorts, before any section.
        out.writeShort(18260);
        out.writeShort(1281);
        return out;
    }

    /**
     * Frames a section with its id and its byte length, so its extent is known without parsing its
     * contents. writeShort keeps only the low 16 bits of the length; the largest section here is
     * 530 bytes.
     */
    static void writeSection(DataOutputStream out, int id, ByteArrayOutputStream section) throws IOException {
        out.writeShort(id);
        out.writeShort(section.size());
        section.writeTo(out);
    }

    /** A flat image of one colour. */
    static byte[] png(int width, int height, int argb) throws IOException {
        // TYPE_INT_ARGB keeps the alpha byte, so 0x00000000 gives a fully transparent image and
        // colours such as 0x60ffff00 give partly transparent ones.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        // Encodes into memory so that callers can write the length before the bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ sounds

    static void sounds() throws IOException {
        // per entry: flags, priority, group, volume save byte; 8 replays an entry when it ends
        // music (0x10) plays at the music volume, effects (0x30) at the louder of the two
        int[][] entries = {
            {0x30, 2, 0, 5},    // 0 sound on
            {0x18, 0, 1, 4},    // 1 menu music
            {0x18, 0, 2, 4},    // 2 game music
            {0x30, 1, 5, 5},    // 3 level start
            {0x30, 1, 4, 5}, {0x30, 1, 4, 5}, {0x30, 1, 4, 5}, // 4..6 ratings
            {0x30, 1, 4, 5}, {0x30, 1, 4, 5}, {0x30, 1, 4, 5}, {0x30, 1, 4, 5}, {0x30, 1, 4, 5}, {0x30, 1, 4, 5}, // 7..12
            {0x30, 2, 4, 5},    // 13 level solved
            {0x30, 1, 4, 5}, {0x30, 1, 4, 5}, // 14 undo, 15 target
            {0x30, 1, 6, 5},    // 16 roll
        };
        // Each table record is ten bytes: flags, the fixed type byte, priority, group, -1, a zero
        // int, the volume save byte and -1. The clip with the same index goes to s.
        DataOutputStream table = open("st");
        DataOutputStream clips = open("s");
        table.writeShort(entries.length);
        for (int i = 0; i < entries.length; i++) {
            int[] e = entries[i];
            table.writeByte(e[0]);
            table.writeByte(6); // audio/x-wav
            table.writeByte(e[1]);
            table.writeByte(e[2]);
            table.writeByte(-1);
            table.writeInt(0);
            table.writeByte(e[3]);
            table.writeByte(-1);
            // Bit 0x20 picks the size. For 0x18, 0x18 & 0x20 is 0, giving 16000 samples; for 0x30
            // it is 0x20, giving 800 samples, a tenth of a second at 8000 per second.
            byte[] wav = silence((e[0] & 0x20) == 0 ? 16000 : 800); // music runs two seconds
            clips.writeShort(i);
            // The length must fit in 16 bits. With its 44-byte header, the largest clip here is
            // 16044 bytes.
            clips.writeShort(wav.length);
            clips.write(wav);
        }
        table.close();
        clips.close();
    }

    /** A silent 8 kHz mono 8-bit WAV clip of the given number of samples. */
    static byte[] silence(int samples) throws IOException {
        // WAV fields are little-endian while DataOutputStream writes big-endian, so every number
        // goes through reverseBytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // The RIFF size counts everything after its own eight bytes: the other 36 header bytes
        // plus one byte per sample, so 800 samples give 836.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Writes format 1 (PCM), one channel, 8000 samples per second, and 8000 bytes per second,
        // since each sample is one byte; block align 1 and 8 bits per sample follow.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        // The data size equals the sample count because each sample is a single byte.
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // 8-bit PCM samples are unsigned with 128 as the midpoint, so 0x80 is silence.
            out.writeByte(0x80);
        }
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ more games

    static void moreGames() throws IOException {
        // Holds key=value lines. The listed games are numbered from 1, and each has a name, a
        // description and a link key.
        String[] lines = {
            "moregames.name=More games",
            "moregames.game.1.name=Second game",
            "moregames.game.1.desc=Second game: slide the coloured tiles until every row matches.",
            "moregames.game.1.link=http://localhost/moregames/1",
            "moregames.game.2.name=Third game",
            "moregames.game.2.desc=Third game: light every lamp on the grid in as few taps as you can.",
            "moregames.game.2.link=http://localhost/moregames/2",
            "moregames.text.visit=Open",
            "moregames.text.back=Back",
            "moregames.device.platformrequest=true",
        };
        FileOutputStream out = new FileOutputStream(OUT + "mi");
        for (String line : lines) {
            // Each line ends with CRLF and is encoded as UTF-8; the file has no header or count.
            out.write((line + "\r\n").getBytes("UTF-8"));
        }
        out.close();
    }

    static DataOutputStream open(String name) throws IOException {
        // No buffer sits between the DataOutputStream and the file, so each write goes straight to
        // the file; every caller closes the stream itself.
        return new DataOutputStream(new FileOutputStream(OUT + name));
    }
}

/**
 * The levels, each a readable board, and the texts of the first eight.
 *
 * A board is six rows of eight cells, top row first: "." floor, "#" hole, "T" target, "W" a switch,
 * "o" the floor tile the switch moves and "x" the hole it moves to; "D" a die, "F" a frozen die, "S"
 * a source and "K" a sink, each followed by its top face. Each level also gives its move allowance
 * and its win rule. The comment above a level gives a shortest solution, move by move: the cells
 * (x,y from the top left) of the die, of the turn in its roll if any, and of the roll's end.
 */
class Levels {
    /** Win rules, Level.winRule. */
    static final int TARGETS = 0, ANY_TARGETS = 1, THAW = 2, SINKS = 3, SOURCES = 4, BOTH = 5, COUNTED = 6;

    /**
     * Filled in call order by level(), so a level's position here is its position in maps.bin.
     * Nothing clears it, so each levels() call appends another full set.
     */
    static final List<byte[]> LEVELS = new ArrayList<>();

    /**
     * Builds one record in memory and appends it to LEVELS. After the header come the item count
     * and five-byte items, the target count and three-byte targets, the switch flag with its six
     * bytes when set, and 48 tile bytes.
     */
    static void level(int allowance, int rule, String... rows) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(0);
            // Writes width 8 and height 6, matching the loops below, then the allowance, the rule,
            // a zero byte and three zero ints.
            out.writeShort(8);
            out.writeShort(6);
            out.writeByte(allowance);
            out.writeByte(rule);
            out.writeByte(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            ByteArrayOutputStream items = new ByteArrayOutputStream();
            ByteArrayOutputStream targets = new ByteArrayOutputStream();
            int itemCount = 0, targetCount = 0;
            // Holds six slots: the x and file row of W, of o and of x.
            int[] switchCells = new int[6];
            byte[] tiles = new byte[48];
            for (int y = 0; y < 6; y++) {
                // Splitting on runs of spaces after trim lets the columns be aligned freely. Each
                // row must give at least eight cells and there must be six rows, or an
                // ArrayIndexOutOfBoundsException follows.
                String[] cells = rows[y].trim().split(" +");
                for (int x = 0; x < 8; x++) {
                    String cell = cells[x];
                    char kind = cell.charAt(0);
                    // rows are stored bottom row first, so the file's y counts up from the bottom
                    int fileY = 5 - y;
                    // An 'x' cell starts as a hole like '#', while an 'o' cell and every other
                    // kind start as floor.
                    tiles[fileY * 8 + x] = (byte) (kind == '#' || kind == 'x' ? -1 : 0);
                    // The item type is the letter's position in "DFSK": die 0, frozen die 1,
                    // source 2, sink 3.
                    int type = "DFSK".indexOf(kind);
                    if (type >= 0) {
                        // Reads a single digit, so the face is the one character after the letter.
                        int top = cell.charAt(1) - '0';
                        // On a standard die, faces summing to seven are opposite. Face 1 is
                        // therefore beside every top but 1 and 6, and face 2 is beside both of
                        // those, so this always picks a side face.
                        int west = top == 1 || top == 6 ? 2 : 1;
                        // An item record is x, row from the bottom, top face, west face and type.
                        // A D3 in the third text row at column 1 becomes {1, 3, 3, 1, 0}.
                        items.write(new byte[] {(byte) x, (byte) fileY, (byte) top, (byte) west, (byte) type});
                        itemCount++;
                    } else if (kind == 'T') {
                        targets.write(new byte[] {(byte) x, (byte) fileY, 0});
                        targetCount++;
                    } else if ("Wox".indexOf(kind) >= 0) {
                        // W fills slots 0 and 1, o slots 2 and 3, and x slots 4 and 5; a later
                        // cell with the same letter overwrites an earlier one. In level 8, W at
                        // (3,2), o at (7,5) and x at (5,2) give {3, 3, 7, 0, 5, 3}.
                        int at = "Wox".indexOf(kind) * 2;
                        switchCells[at] = x;
                        switchCells[at + 1] = fileY;
                    }
                }
            }
            // Counts are single bytes, written before their records.
            out.writeByte(itemCount);
            items.writeTo(out);
            out.writeByte(targetCount);
            targets.writeTo(out);
            // The switch bytes are written only when some row contains W; an o or x with no W
            // leaves them out.
            boolean hasSwitch = String.join(" ", rows).contains("W");
            out.writeByte(hasSwitch ? 1 : 0);
            if (hasSwitch) {
                for (int v : switchCells) {
                    out.writeByte(v);
                }
            }
            // Tiles end the record in fileY * 8 + x order, so index 0 is the bottom-left cell and
            // 47 is the top-right one.
            out.write(tiles);
            LEVELS.add(bytes.toByteArray());
        } catch (IOException e) {
            // ByteArrayOutputStream writes do not fail, but the stream methods declare
            // IOException, so it is rethrown unchecked and level() needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a zero short, then the level count as a short (56 with the boards below), then every
     * record back to back. The records carry no length, so a reader must parse each one in full to
     * find where the next begins.
     */
    static void write(String file) throws IOException {
        levels();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeShort(0);
        out.writeShort(LEVELS.size());
        for (byte[] level : LEVELS) {
            out.write(level);
        }
        out.close();
    }

    /**
     * Each call appends one level, so call order sets the level numbers in the comments.
     */
    static void levels() {
        // level 1, solved by 1,2>4,2
        level(3, TARGETS,
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  D3 .  .  T  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .");
        // level 2, solved by 1,1>3,1>3,3
        level(3, TARGETS,
            ".  .  .  .  .  .  .  .",
            ".  D4 .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  T  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .");
        // level 3, solved by 1,2>1,4; 1,4>1,1>3,1; 3,1>5,1>5,2
        level(4, TARGETS,
            "#  #  #  #  #  #  #  #",
            "#  .  .  .  .  .  .  #",
            "#  D2 #  #  .  T  .  #",
            "#  .  .  .  .  .  .  #",
            "#  .  .  .  .  .  .  #",
            "#  #  #  #  #  #  #  #");
        // level 4, solved by 2,1>3,1; 2,4>4,4
        level(4, ANY_TARGETS,
            ".  .  .  .  .  .  .  .",
            ".  .  D1 T  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  D2 .  T  .  .  .",
            ".  .  .  .  .  .  .  .");
        // level 5, solved by 1,2>3,2
        level(3, THAW,
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  D2 .  .  F5 .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .");
        // level 6, solved by 1,2>4,2
        level(3, SINKS,
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  D3 .  .  .  K2 .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .");
        // level 7, solved by 1,2>4,2
        level(3, SOURCES,
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  D3 .  .  S1 .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .");
        // level 8, solved by 1,2>3,2; 3,2>6,2>6,0
        level(3, TARGETS,
            "#  #  #  .  .  .  T  #",
            "#  #  #  #  #  #  .  #",
            "#  D2 .  W  .  x  .  #",
            "#  #  #  #  #  #  #  #",
            "#  #  #  #  #  #  #  #",
            "#  #  #  #  #  #  #  o");
        // level 9, solved by 1,4>2,4; 2,4>4,4
        level(4, TARGETS,
            "#  .  .  .  .  .  .  .",
            "#  .  #  .  .  .  .  .",
            "#  .  .  .  .  .  .  .",
            ".  #  .  .  .  .  #  #",
            ".  D1 .  .  T  .  .  .",
            ".  .  #  .  .  .  .  .");
        // level 10, solved by 2,0>2,1>5,1; 5,1>5,0>0,0
        level(2, COUNTED,
            "T  .  D4 .  .  .  .  .",
            "#  .  .  .  .  .  .  .",
            "#  .  .  .  #  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  #  .  .  #",
            ".  .  #  .  .  .  .  .");
        // level 11, solved by 0,2>0,0>1,0; 4,2>5,2>5,1
        level(4, ANY_TARGETS,
            ".  T  .  .  .  .  .  .",
            ".  #  .  .  .  T  .  .",
            "D3 .  .  .  D2 .  .  #",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  #  #");
        // level 12, solved by 6,2>5,2; 5,2>1,2>1,3
        level(4, THAW,
            ".  .  .  .  .  #  .  .",
            ".  .  .  #  .  .  .  .",
            ".  .  .  .  .  .  D1 #",
            ".  .  .  .  .  .  .  .",
            ".  F4 .  .  .  .  #  .",
            ".  .  .  .  .  .  .  .");
        // level 13, solved by 4,5>2,5; 2,5>2,0
        level(4, SINKS,
            ".  .  .  K2 .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  #  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  #  .  .  .",
            ".  #  .  .  D2 .  .  #");
        // level 14, solved by 5,3>6,3>6,1; 6,1>1,1>1,0
        level(4, SOURCES,
            "#  S3 .  .  .  .  .  #",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  #  D3 .  .",
            ".  .  .  #  .  .  .  .",
            ".  .  .  .  .  .  .  .");
        // level 15, solved by 3,2>3,5>2,5; 2,5>1,5>1,0
        level(4, BOTH,
            ".  S3 .  .  .  .  .  .",
            ".  .  .  .  .  .  #  .",
            ".  .  .  D4 .  .  .  .",
            ".  .  .  .  .  .  #  .",
            ".  .  K4 .  .  .  .  .",
            ".  .  .  .  .  .  .  .");
        // level 16, solved by 2,4>2,2>1,2; 1,2>5,2>5,0
        level(4, TARGETS,
            "#  .  .  .  .  T  .  .",
            ".  #  .  .  .  .  #  .",
            ".  W  .  .  x  .  .  .",
            ".  #  .  .  #  .  .  .",
            ".  .  D3 .  .  .  .  .",
            "o  .  #  .  .  .  .  .");
        // level 17, solved by 6,1>6,0>3,0; 3,0>4,0; 4,0>6,0
        level(5, TARGETS,
            "#  .  .  .  .  .  T  .",
            ".  .  .  .  .  #  D4 .",
            ".  .  .  .  .  .  #  .",
            ".  .  .  .  #  #  .  #",
            ".  .  .  #  .  .  .  #",
            ".  .  .  .  .  .  .  .");
        // level 18, solved by 2,1>2,0>5,0; 5,0>2,0>2,3; 2,3>2,0
        level(3, COUNTED,
            ".  .  T  .  .  .  .  .",
            "#  #  D4 .  #  .  .  .",
            ".  .  .  .  #  .  .  .",
            ".  .  .  #  .  .  #  .",
            ".  .  .  #  .  .  .  .",
            ".  .  .  .  #  .  .  .");
        // level 19, solved by 0,4>0,3; 3,5>5,5>5,4; 5,4>6,4>6,3
        level(5, TARGETS,
            ".  .  .  #  .  .  #  .",
            ".  .  .  .  .  #  .  .",
            ".  .  .  #  .  .  .  .",
            "T  .  .  .  .  .  T  .",
            "D1 .  .  .  .  .  .  #",
            ".  #  .  D3 .  .  .  .");
        // level 20, solved by 3,4>2,4>2,2; 2,2>3,2; 3,2>3,1>5,1
        level(5, THAW,
            ".  .  .  .  .  .  .  #",
            ".  .  #  .  .  .  .  .",
            ".  .  .  .  #  F2 .  .",
            ".  #  .  .  .  #  .  .",
            ".  .  .  D3 #  .  .  .",
            ".  .  .  .  .  .  .  .");
        // level 21, solved by 1,5>2,5; 2,5>2,3; 2,3>5,3>5,1
        level(5, SINKS,
            ".  #  .  #  .  #  .  .",
            ".  .  .  .  K3 .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  #  .",
            ".  .  .  #  .  #  .  .",
            ".  D1 .  .  .  .  .  .");
        // level 22, solved by 0,2>0,4; 0,4>0,1>2,1; 2,1>3,1>3,3
        level(5, SOURCES,
            "#  .  .  .  .  #  .  .",
            ".  .  .  .  .  .  .  .",
            "D2 #  .  .  .  .  .  .",
            ".  .  .  S2 .  .  .  #",
            ".  .  .  .  .  .  .  .",
            ".  #  #  .  .  .  .  .");
        // level 23, solved by 2,4>2,0; 2,0>1,0>1,3; 1,3>5,3>5,4
        level(5, BOTH,
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  #  .  .",
            ".  .  .  .  .  #  .  .",
            ".  S3 .  .  .  .  .  .",
            ".  .  D4 .  K1 .  .  .",
            ".  #  .  #  .  .  .  .");
        // level 24, solved by 6,1>6,2>4,2; 4,2>4,4; 4,4>4,5>0,5
        level(5, TARGETS,
            ".  .  o  .  .  .  .  #",
            ".  .  .  .  .  .  D3 .",
            ".  .  .  .  W  .  .  #",
            ".  #  #  #  .  .  .  .",
            "#  .  .  .  x  .  .  .",
            "T  .  .  .  .  #  #  .");
        // level 25, solved by 4,4>6,4>6,3; 6,3>5,3>5,2; 5,2>7,2>7,3
        level(5, TARGETS,
            ".  .  .  D1 .  .  #  .",
            ".  .  .  #  .  #  .  .",
            ".  .  .  .  #  .  .  .",
            ".  .  .  .  #  .  .  T",
            ".  .  #  .  D3 .  .  #",
            "#  .  .  .  #  #  .  .");
        // level 26, solved by 3,3>0,3; 7,5>7,3>6,3; 6,3>1,3>1,2
        level(3, COUNTED,
            ".  .  #  #  .  .  #  #",
            ".  .  .  .  #  .  .  .",
            ".  T  #  .  .  .  .  .",
            "T  .  .  D3 .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  #  .  .  #  .  .  D3");
        // level 27, solved by 6,1>3,1>3,0; 3,0>3,5; 1,2>0,2>0,3
        level(5, ANY_TARGETS,
            ".  .  .  .  .  .  .  .",
            ".  .  #  .  .  .  D4 D1",
            ".  D2 #  .  .  .  .  .",
            "T  #  .  .  #  .  .  .",
            ".  .  .  .  .  .  .  #",
            ".  .  .  T  #  .  .  .");
        // level 28, solved by 7,4>6,4; 6,4>6,0>5,0; 5,0>4,0>4,5
        level(5, THAW,
            ".  #  #  .  .  .  .  .",
            ".  .  .  .  .  .  .  #",
            ".  .  .  .  .  #  .  .",
            ".  #  .  .  .  .  .  .",
            ".  #  .  .  .  .  .  D1",
            ".  .  F4 F4 .  .  .  .");
        // level 29, solved by 1,0>2,0>2,2; 3,3>1,3>1,4; 1,4>6,4
        level(5, SINKS,
            "#  D3 .  .  .  .  .  .",
            ".  .  .  .  #  .  .  .",
            ".  K2 .  .  .  .  #  .",
            ".  .  .  D3 .  #  .  .",
            ".  .  .  .  .  .  .  K4",
            "#  .  .  .  .  .  .  #");
        // level 30, solved by 6,0>6,1>4,1; 4,1>2,1; 2,1>7,1
        level(5, SOURCES,
            ".  #  .  .  .  .  D3 .",
            ".  .  .  .  S1 .  .  S1",
            "#  .  .  .  .  .  .  .",
            ".  .  .  .  .  .  #  #",
            ".  .  .  .  .  .  .  .",
            ".  #  .  .  #  D3 .  .");
        // level 31, solved by 2,2>1,2>1,4; 4,5>5,5; 5,5>6,5>6,4
        level(5, BOTH,
            ".  #  .  #  .  #  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  D3 .  .  .  .  .",
            ".  .  #  .  .  .  .  .",
            ".  S1 #  .  .  .  .  K1",
            ".  .  .  .  D1 .  .  #");
        // level 32, solved by 5,4>4,4>4,5; 3,4>5,4>5,3; 5,3>5,1
        level(5, ANY_TARGETS,
            ".  .  .  .  #  .  .  #",
            ".  .  #  .  .  T  #  o",
            ".  .  .  .  .  x  .  .",
            ".  .  .  .  #  W  #  .",
            ".  .  .  D3 .  D2 .  .",
            "#  .  .  .  T  .  .  #");
        // level 33, solved by 0,1>0,2>3,2; 3,2>7,2>7,0; 7,0>6,0
        level(5, TARGETS,
            ".  #  .  .  #  .  T  .",
            "D4 .  #  .  .  .  #  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  #  .  #  .  .",
            ".  .  #  .  .  .  #  .",
            "D4 .  .  .  #  .  .  #");
        // level 34, solved by 3,2>3,3; 5,4>5,5; 5,5>1,5
        level(3, COUNTED,
            ".  .  .  .  .  .  .  #",
            ".  .  .  .  #  #  #  .",
            "#  .  .  D1 .  .  #  .",
            ".  .  .  T  .  .  .  .",
            ".  .  .  .  .  D1 .  #",
            ".  T  .  .  .  .  .  #");
        // level 35, solved by 2,3>2,5; 1,5>1,2; 1,2>1,4>4,4
        level(5, ANY_TARGETS,
            "D2 .  .  .  .  .  .  .",
            "#  .  .  .  .  .  .  #",
            ".  .  .  .  .  .  .  .",
            ".  .  D2 #  #  .  .  .",
            ".  .  .  .  T  .  .  #",
            "#  D3 T  .  .  .  .  .");
        // level 36, solved by 2,2>2,4>3,4; 3,4>2,4; 2,4>2,2>0,2
        level(5, THAW,
            ".  #  #  .  .  .  .  .",
            ".  .  .  .  .  .  .  .",
            ".  .  D3 .  .  #  .  .",
            "F4 #  .  .  .  .  .  .",
            "#  .  .  .  F1 #  .  .",
            ".  .  .  .  .  .  .  .");
        // level 37, solved by 1,3>1,2; 1,2>4,2; 4,2>4,4>7,4
        level(5, SINKS,
            "#  .  #  .  .  .  #  .",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  K4 .  .",
            "#  D1 .  .  .  .  .  K2",
            ".  .  .  .  .  .  .  .",
            ".  D3 .  #  #  .  .  .");
        // level 38, solved by 1,1>3,1; 3,1>7,1>7,0; 7,0>7,4
        level(5, SOURCES,
            ".  .  .  .  .  .  .  .",
            "#  D2 .  S1 .  .  .  .",
            "D2 .  .  #  .  .  .  .",
            ".  .  .  #  .  .  .  .",
            ".  .  .  .  .  .  .  S2",
            ".  .  .  .  #  #  .  #");
        // level 39, solved by 2,3>2,0; 2,0>2,3>4,3; 4,3>1,3>1,4
        level(5, BOTH,
            ".  .  .  .  #  .  #  .",
            ".  .  .  .  .  #  .  .",
            ".  .  .  .  #  .  .  .",
            ".  .  D3 .  S4 D2 .  .",
            ".  .  .  .  .  .  .  #",
            ".  K3 #  .  .  .  .  .");
        // level 40, solved by 5,2>5,4>6,4; 2,1>2,0>4,0; 6,4>5,4
        level(5, ANY_TARGETS,
            "#  .  .  x  T  .  .  .",
            ".  #  D3 #  .  .  .  .",
            ".  .  .  .  .  D3 .  .",
            ".  .  #  .  .  .  .  o",
            ".  .  #  .  .  T  W  .",
            ".  .  .  #  #  .  #  .");
        // level 41, solved by 0,3>0,1; 0,1>3,1>3,3; 3,3>4,3
        level(5, TARGETS,
            ".  #  .  .  #  .  .  .",
            ".  .  .  .  #  .  .  .",
            ".  .  .  .  .  .  #  #",
            "D2 #  .  .  T  .  .  .",
            "D4 .  #  #  #  .  #  .",
            ".  .  .  .  .  .  .  .");
        // level 42, solved by 0,5>1,5>1,2; 1,2>2,2>2,1; 3,5>5,5>5,3
        level(3, COUNTED,
            ".  .  #  .  .  .  .  #",
            ".  .  T  #  .  .  #  .",
            "#  .  .  .  .  .  .  #",
            ".  .  .  .  .  T  #  .",
            "#  .  .  .  .  .  .  .",
            "D4 .  .  D4 .  .  .  .");
        // level 43, solved by 0,0>0,2; 0,2>3,2>3,0; 1,3>2,3
        level(5, ANY_TARGETS,
            "D2 .  #  T  .  .  .  .",
            ".  .  .  .  .  .  #  .",
            ".  .  .  .  .  .  .  .",
            ".  D1 T  .  #  .  .  .",
            ".  .  .  .  D4 .  .  #",
            "#  .  .  #  .  .  .  .");
        // level 44, solved by 0,2>0,0>1,0; 1,0>1,1; 2,1>3,1>3,0
        level(5, THAW,
            ".  .  #  .  F4 .  .  .",
            ".  .  F2 .  .  .  .  .",
            "D3 .  .  .  #  .  .  .",
            "#  .  .  .  .  #  .  .",
            ".  .  .  .  .  #  #  .",
            ".  .  .  .  .  .  .  .");
        // level 45, solved by 0,2>1,2>1,4; 1,4>1,1>4,1; 4,1>5,1>5,3
        level(5, SINKS,
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  .  K1 .  .",
            "D3 .  .  #  .  .  .  .",
            ".  .  #  .  .  .  .  .",
            ".  .  #  .  #  K1 .  .",
            ".  .  .  .  #  #  D4 .");
        // level 46, solved by 6,2>7,2>7,4; 7,4>7,1>4,1; 4,1>6,1>6,3
        level(5, SOURCES,
            "#  .  .  .  .  .  .  .",
            ".  .  .  .  S2 .  .  .",
            ".  D1 .  .  .  .  D3 .",
            ".  .  .  .  #  .  S3 .",
            ".  #  .  .  .  #  .  .",
            ".  .  .  #  .  .  .  #");
        // level 47, solved by 1,2>3,2>3,3; 3,3>3,0>5,0; 3,4>4,4
        level(5, BOTH,
            ".  .  .  .  .  S1 .  #",
            ".  .  .  .  .  .  .  .",
            ".  D3 .  .  .  .  .  #",
            "#  .  .  .  #  .  .  .",
            ".  .  .  D1 .  .  .  .",
            ".  .  .  #  K1 .  .  #");
        // level 48, solved by 7,0>5,0; 5,0>6,0>6,4; 3,2>3,3>0,3
        level(5, ANY_TARGETS,
            ".  #  .  o  .  W  .  D2",
            ".  #  #  .  .  #  .  .",
            "#  .  .  D4 .  .  .  .",
            "T  x  .  .  .  .  .  .",
            ".  .  .  #  .  .  T  .",
            "#  .  .  .  .  #  .  .");
        // level 49, solved by 6,0>7,0; 7,0>7,1>6,1; 6,1>7,1
        level(5, TARGETS,
            ".  #  #  .  .  #  D1 .",
            ".  #  .  .  .  .  .  T",
            ".  #  .  .  .  .  #  #",
            ".  .  .  .  .  .  .  .",
            ".  .  #  .  .  .  #  .",
            ".  .  D1 .  .  #  .  .");
        // level 50, solved by 0,3>0,1; 6,4>6,3; 6,3>5,3>5,5
        level(3, COUNTED,
            ".  .  #  .  .  #  #  #",
            "T  .  .  .  .  #  .  .",
            ".  .  #  .  .  .  .  .",
            "D2 .  .  .  .  .  .  .",
            "#  .  .  #  .  .  D1 .",
            ".  .  .  .  .  T  .  .");
        // level 51, solved by 4,2>6,2>6,0; 7,2>6,2; 6,2>4,2>4,5
        level(5, ANY_TARGETS,
            ".  #  #  #  .  .  T  .",
            "#  .  .  .  .  .  .  .",
            ".  #  .  .  D4 .  .  D1",
            ".  .  .  .  .  .  .  .",
            "D2 .  .  .  .  .  .  .",
            ".  .  #  .  T  .  .  .");
        // level 52, solved by 7,3>6,3>6,1; 6,1>6,2; 6,2>5,2>5,1
        level(5, THAW,
            ".  .  .  .  .  F1 .  .",
            ".  .  .  #  F1 .  .  .",
            ".  .  .  .  #  .  .  .",
            ".  .  .  #  .  .  .  D3",
            "#  .  .  .  .  .  .  #",
            ".  .  .  .  .  .  #  .");
        // level 53, solved by 3,2>5,2; 5,2>3,2>3,5; 3,5>3,1
        level(5, SINKS,
            ".  .  .  K3 .  .  .  .",
            ".  .  #  .  #  .  .  #",
            "#  .  .  D2 .  .  .  #",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  #  .  .  .",
            ".  D3 .  .  K3 .  .  .");
        // level 54, solved by 3,2>4,2>4,1; 4,1>4,5; 4,5>4,4>7,4
        level(5, SOURCES,
            ".  .  .  .  .  .  #  .",
            ".  .  .  #  S3 .  .  .",
            ".  #  #  D2 .  .  #  .",
            ".  .  D2 .  .  .  .  .",
            ".  .  .  .  .  .  .  S1",
            ".  .  .  .  .  #  .  .");
        // level 55, solved by 3,0>5,0>5,1; 2,1>3,1; 3,1>5,1
        level(5, BOTH,
            ".  .  .  D3 .  .  .  .",
            ".  .  D1 .  K4 .  .  #",
            ".  .  .  .  .  .  #  .",
            ".  #  .  .  #  .  .  .",
            ".  .  .  .  .  .  #  .",
            ".  .  .  .  .  S4 .  #");
        // level 56, solved by 7,3>7,5>6,5; 6,5>7,5>7,0; 4,5>5,5>5,2
        level(5, ANY_TARGETS,
            ".  #  #  .  .  .  #  T",
            "#  .  #  .  .  .  .  x",
            "#  o  #  .  .  T  .  .",
            "#  .  .  .  .  .  .  D3",
            ".  .  .  .  .  .  .  .",
            ".  .  .  .  D4 .  W  .");
    }

    /**
     * TITLE, INTRO and HELP are indexed 0 to 7, for the first eight levels. strings() reads all
     * eight entries of each, so none may hold fewer.
     */
    static final String[] TITLE = {
        "First roll", "Counting", "Holes", "Two targets", "Frozen", "Sink", "Source", "Switch",
    };
    /**
     * INTRO[0] goes to POINTER[1] and the other seven to MAIN ids 55 to 61.
     */
    static final String[] INTRO = {
        "Pick the die with fire or a tap, then pick one of the highlighted cells. Cover the green target.",
        "A die rolls exactly as many cells as its top face shows.",
        "Dice cannot roll over holes.",
        "Cover every target. Any die may cover any target.",
        "Thaw the frozen die: stop a die with the same top face beside it.",
        "Remove the sink: stop a die with a higher top face beside it.",
        "Remove the source by rolling onto it, before it rolls onto your die.",
        "Stop on a switch to move its floor tile.",
    };
    /**
     * These land at MAIN ids 18 to 25.
     */
    static final String[] HELP = {
        "A die rolls along the highlighted cells and stops on the one you pick.",
        "The top face counts the cells of the roll; the roll may turn once.",
        "Holes break the board; roll around them.",
        "Every target needs a die on it.",
        "A frozen die cannot move until a die with the same top face stops beside it.",
        "A sink removes a die with a lower or equal top face that stops beside it.",
        "A source rolls onto any die that one of its rolls reaches.",
        "A switch moves the floor tile from one cell to another.",
    };
}
