/*
 * Loads the game's packed resource files into static tables and serves drawing, text, persistence
 * and sound calls from them. loadSprites must run first: it fills the palette, fonts, frame table,
 * sprite records and lookup tables. loadImages then decodes images only for sprites that
 * setSpriteVisible has marked, and recolours PNG palettes where needed. loadLanguage loads
 * localized strings for getString, and wrapTextRanged splits them into lines. Records are saved in
 * two steps, openRecordOutput and then commitRecord, and are read back with openRecordInput. Sound
 * entries from loadEntries are played through a reflectively loaded SoundPlayer, and every call
 * checks that it was loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameAssets {
    /**
     * Seeded with the start time, so each run draws a different sequence; only randomInt uses it.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * The single pending record between openRecordOutput and commitRecord. Calling
     * openRecordOutput again before a commit replaces it, and commitRecord sets it back to null.
     */
    private static ByteArrayOutputStream recordBuffer = null;

    /**
     * fillScreen, resetClip and the culling test in drawSpriteFrame measure against these; they
     * stay 0 until assigned.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Colour values indexed by getPaletteColor; null until the palette section is loaded.
     */
    private static int[] palette = null;
    private static Font[] fonts = null;
    /**
     * Four ints per font: x offset, y offset, extra spacing, and the line height, which after
     * computeFontHeights includes the spacing.
     */
    private static int[][] fontMetrics = null;
    /**
     * Decoded image per sprite index; null until loadImages creates it, and cleared again for
     * hidden sprites.
     */
    private static Image[] images = null;
    /**
     * Twelve shorts per sprite: 0 and 1 are cell width and height (set by loadImages), 2 and 3 are
     * grid columns and rows, 4 the default anchor, 5 and 6 the draw offsets, 7 the type flags, 8
     * the group mask, 9 the load flags, 10 the source sprite, and 11 the recolour code.
     */
    private static short[][] sprites = null;
    /**
     * Seven shorts per frame: width, height, source x, source y, x offset, y offset and drawRegion
     * transform; frame n starts at n * 7.
     */
    private static short[] frames = null;
    private static short[][] shortTables = null;
    private static int[][] intTables = null;

    /**
     * Resolves paths from the root of the application resources, so they start with '/'. It
     * returns null when the resource is missing. loadSprites checks for that; other callers wrap
     * the result directly, fail on the first read, and catch the error.
     */
    public static InputStream openResource(String path) {
        return Runtime.getRuntime().getClass().getResourceAsStream(path);
    }

    /**
     * Null, empty and the literal "null" are treated as absent without a lookup; any exception
     * from the lookup also yields null.
     */
    public static String getAppProperty(String key) {
        if (key == null || key.equals("") || key.equals("null")) {
            return null;
        }
        try {
            return HG.instance.getAppProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clearing the sign bit keeps the remainder non-negative, so the result lies in 0..max-1.
     * Example: max 5 with nextInt -7 gives 0x7ffffff9 % 5 = 2. A max of 1, 0 or a negative value
     * gives 0.
     */
    public static final int randomInt(int max) {
        if (max > 1) {
            return (random.nextInt() & 0x7fffffff) % max;
        }
        return 0;
    }

    /**
     * Store names are getString(0) followed by the decimal id, as in the other record methods.
     * Opening without create throws when the store is absent, so absence returns false.
     */
    public static boolean recordExists(int recordId) {
        RecordStore store = null;
        try {
            String name = new StringBuffer().append(getString(0)).append(recordId).toString();
            store = RecordStore.openRecordStore(name, false);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Reads record 1 and checks its four-byte header before returning the payload that follows it.
     * Any mismatch, a short record or an exception gives null. Example: bytes 00 03 00 0E plus 10
     * payload bytes pass for recordId 3.
     */
    public static DataInputStream openRecordInput(int recordId) {
        RecordStore store = null;
        DataInputStream input = null;
        byte[] data = null;
        try {
            String name = new StringBuffer().append(getString(0)).append(recordId).toString();
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
            if (data != null && data.length >= 4) {
                // Big-endian id in bytes 0-1; it must equal recordId so data stored under another
                // id is rejected.
                int tag = (data[0] & 0xff) << 8 | data[1] & 0xff;
                if (tag == recordId) {
                    // Bytes 2-3 hold the total record length, header included, as written by
                    // commitRecord.
                    int length = (data[2] & 0xff) << 8 | data[3] & 0xff;
                    if (data.length == length) {
                        input = new DataInputStream(new ByteArrayInputStream(data, 4, length - 4));
                    }
                }
            }
        } catch (Exception e) {
            input = null;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {}
        }
        return input;
    }

    /**
     * Writes the id big-endian and reserves two zero bytes that commitRecord fills with the
     * length. The caller writes the payload to the returned stream and then calls commitRecord.
     * Ids above 65535 keep only their low 16 bits.
     */
    public static DataOutputStream openRecordOutput(int recordId) {
        recordBuffer = new ByteArrayOutputStream();
        recordBuffer.write(recordId >> 8 & 0xff);
        recordBuffer.write(recordId & 0xff);
        recordBuffer.write(0);
        recordBuffer.write(0);
        return new DataOutputStream(recordBuffer);
    }

    /**
     * Returns false when nothing is pending or the buffer is shorter than the header. The buffer
     * is cleared before writing, so a failed write needs a new openRecordOutput to retry.
     */
    public static boolean commitRecord() {
        int length = 0;
        if (recordBuffer == null) {
            return false;
        }
        try {
            if (recordBuffer.size() < 4) {
                return false;
            }
            byte[] data = recordBuffer.toByteArray();
            length = data.length;
            int id = (data[0] & 0xff) << 8 | data[1] & 0xff;
            // Patches the total length into the reserved bytes; a 10-byte payload gives length 14,
            // stored as 00 0E.
            data[2] = (byte) (length >> 8 & 0xff);
            data[3] = (byte) (length & 0xff);
            recordBuffer = null;
            return writeRecord(id, data);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Creates the store if needed and writes data as record 1. It returns false when space is
     * short or any step throws.
     */
    private static boolean writeRecord(int id, byte[] data) {
        RecordStore store = null;
        boolean success = true;
        boolean needCleanup = false;
        try {
            String name = new StringBuffer().append(getString(0)).append(id).toString();
            store = RecordStore.openRecordStore(name, true);
            // A new store has no record 1 for setRecord to replace, so a one-byte placeholder is
            // added first; needCleanup remembers that the store was just created.
            if (store.getNumRecords() < 1) {
                store.addRecord(data, 0, 1);
                needCleanup = true;
            }
            // Needs free space of at least twice the record size; a 14-byte record needs 28 bytes
            // available, otherwise nothing is written.
            if (store.getSizeAvailable() < data.length << 1) {
                success = false;
            } else {
                store.setRecord(1, data, 0, data.length);
                needCleanup = false;
            }
        } catch (Exception e) {
            success = false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
                // a freshly created store that could not be filled is removed again
                if (needCleanup) {
                    // Reopens the store by the same name so an empty, just-created store is
                    // removed rather than left holding the placeholder.
                    short recordId = (short) id;
                    if (recordExists(recordId)) {
                        try {
                            String name = new StringBuffer().append(getString(0)).append(recordId).toString();
                            RecordStore tmp = RecordStore.openRecordStore(name, false);
                            // The placeholder record is deleted before the store itself is
                            // deleted.
                            if (tmp.getNumRecords() == 1) {
                                tmp.deleteRecord(1);
                            }
                            tmp.closeRecordStore();
                            RecordStore.deleteRecordStore(name);
                        } catch (Throwable t) {}
                    }
                }
            } catch (Exception e) {}
        }
        return success;
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a bordered panel from a 3x3 grid in sprite 7, using packed frames (column + 16 * row).
     * The corners sit outside the rectangle: the left column at x minus the cell width, the top
     * row at y minus the cell height, the right column at x + width, and the bottom row at y +
     * height. Edge strips and the 17 fill repeat at cell steps, clipped to their span so the last
     * tile is cut. Sprite 7 must have positive cell sizes from loadImages, or the step loops never
     * advance. Each strip draws at least one tile even for zero width or height.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, int style) {
        int h = height;
        int w = width;
        int top = y;
        int left = x;
        Graphics gfx = g;
        short cornerW = 0;
        // Despite the names, cornerH is the cell width (data[0]) and cornerI the cell height
        // (data[1]); nothing is read from cornerW beyond using 0 as the top-left frame.
        short cornerH = sprites[7][0];
        short cornerI = sprites[7][1];
        int pos = top;
        int left2 = left;
        int right = left + w;
        int bottom = top + h;
        int top2 = top - cornerI;
        int left3 = left - cornerH;
        // The caller's clip is saved so that each strip can narrow it with clipRect and then
        // restore it.
        int clipX = gfx.getClipX();
        int clipY = gfx.getClipY();
        int clipW = gfx.getClipWidth();
        int clipH = gfx.getClipHeight();
        drawSprite(gfx, left3, top2, 7, cornerW);
        // clipRect intersects with the current clip, so the panel never draws outside what the
        // caller allowed.
        gfx.clipRect(left3, pos, cornerH, h);
        do {
            drawSprite(gfx, left3, pos, 7, 16);
        } while ((pos += cornerI) < bottom);
        gfx.setClip(clipX, clipY, clipW, clipH);
        pos = left2;
        drawSprite(gfx, left3, bottom, 7, 32);
        gfx.clipRect(left2, top2, w, cornerI);
        do {
            drawSprite(gfx, pos, top2, 7, 1);
        } while ((pos += cornerH) < right);
        gfx.setClip(clipX, clipY, clipW, clipH);
        gfx.clipRect(left2, top, w, h);
        int col = left2;
        do {
            pos = top;
            do {
                drawSprite(gfx, col, pos, 7, 17);
            } while ((pos += cornerI) < bottom);
        } while ((col += cornerH) < right);
        gfx.setClip(clipX, clipY, clipW, clipH);
        gfx.clipRect(left2, bottom, w, cornerI);
        pos = left2;
        do {
            drawSprite(gfx, pos, bottom, 7, 33);
        } while ((pos += cornerH) < right);
        gfx.setClip(clipX, clipY, clipW, clipH);
        drawSprite(gfx, right, top2, 7, 2);
        gfx.clipRect(right, top, cornerH, h);
        do {
            drawSprite(gfx, right, top, 7, 18);
        } while ((top += cornerI) < bottom);
        gfx.setClip(clipX, clipY, clipW, clipH);
        drawSprite(gfx, right, bottom, 7, 34);
    }

    /**
     * The index is not range-checked; without a loaded palette every index gives white.
     */
    public static int getPaletteColor(int index) {
        if (palette != null) {
            return palette[index];
        }
        return 0xffffff;
    }

    /**
     * Out-of-range indices and an unloaded font table fall back to the platform default font.
     */
    public static Font getFont(int index) {
        if (fonts != null && index < fonts.length && index >= 0) {
            return fonts[index];
        }
        return Font.getDefaultFont();
    }

    private static void applyFont(Graphics g, int index) {
        if (fonts != null && index < fonts.length && index >= 0) {
            g.setFont(fonts[index]);
        } else {
            g.setFont(Font.getDefaultFont());
        }
    }

    public static int measureString(String str, Font font) {
        return font.stringWidth(str);
    }

    /**
     * Returns the stored line height, which includes the extra spacing. It falls back to the
     * default font's plain height when no font table exists or the index is out of range.
     */
    public static int getFontHeight(int index) {
        if (fonts != null && index < fonts.length && index >= 0) {
            return fontMetrics[index][3];
        }
        return Font.getDefaultFont().getHeight();
    }

    /**
     * Must run once, right after the font metrics are read. A stored height of -1 takes the font's
     * own height, and then the spacing in slot 2 is added. Example: height -1, font height 14,
     * spacing 2 gives 16. A second call would add the spacing again.
     */
    private static void computeFontHeights() {
        int count = fonts.length;
        for (int i = 0; i < count; i++) {
            if (fontMetrics[i][3] == -1) {
                fontMetrics[i][3] = fonts[i].getHeight();
            }
            fontMetrics[i][3] += fontMetrics[i][2];
        }
        System.gc();
    }

    /**
     * Parses the resource as two signature shorts, then sections of id short, size short and
     * payload, ending at id -1. Each known section replaces its table.
     */
    public static void loadSprites(String resource) {
        InputStream rawStream = null;
        DataInputStream in = null;
        short sig1 = 0;
        short sig2 = 0;
        short sectionId = 0;
        short sectionSize = 0;
        short count = 0;
        short[] data = null;
        short frameCount = 0;
        rawStream = openResource(resource);
        if (rawStream == null) {
            return;
        }
        try {
            in = new DataInputStream(rawStream);
            sig1 = in.readShort();
            sig2 = in.readShort();
            if (sig1 != 18260 && sig2 != 1281) {
                return;
            }
            // sections until an id of -1; unknown sections are skipped by their size
            for (;;) {
                sectionId = in.readShort();
                if (sectionId == -1) {
                    break;
                }
                // The size is only used to skip unknown sections; known sections count their own
                // contents.
                sectionSize = in.readShort();
                switch (sectionId) {
                case 17231:
                    count = in.readShort();
                    palette = new int[count];
                    for (int i = 0; i < count; i++) {
                        palette[i] = in.readInt();
                    }
                    break;
                case 17998:
                    count = in.readShort();
                    fonts = new Font[count];
                    fontMetrics = new int[count][4];
                    for (int i = 0; i < count; i++) {
                        // -1 selects the default font. Otherwise the bits 0x60, 0x07 and 0x18 are
                        // passed to Font.getFont as face, style and size.
                        byte fd = in.readByte();
                        if (fd == -1) {
                            fonts[i] = Font.getDefaultFont();
                        } else {
                            fonts[i] = Font.getFont(fd & 0x60, fd & 7, fd & 24);
                        }
                        fontMetrics[i][0] = in.readByte();
                        fontMetrics[i][1] = in.readByte();
                        fontMetrics[i][2] = in.readByte();
                        fontMetrics[i][3] = in.readByte();
                    }
                    computeFontHeights();
                    break;
                case 18004:
                    // File order is source x, source y, width, height, then the three offsets and
                    // transform. Sizes and sources are unsigned bytes, while offsets and the
                    // transform are signed.
                    frameCount = in.readShort();
                    frames = new short[frameCount * 7];
                    for (int i = 0; i < frameCount; i++) {
                        int idx = i * 7;
                        frames[idx + 2] = (short) in.readUnsignedByte();
                        frames[idx + 3] = (short) in.readUnsignedByte();
                        frames[idx] = (short) in.readUnsignedByte();
                        frames[idx + 1] = (short) in.readUnsignedByte();
                        frames[idx + 4] = (short) in.readByte();
                        frames[idx + 5] = (short) in.readByte();
                        frames[idx + 6] = (short) in.readByte();
                    }
                    break;
                case 18772:
                    count = in.readShort();
                    sprites = new short[count][];
                    images = new Image[count];
                    for (int i = 0; i < count; i++) {
                        // Type -1 leaves the slot null. The type is shifted into the high byte of
                        // slot 7, so type bit 0 becomes 0x100 (recolour source) and bit 1 becomes
                        // 0x200 (alias).
                        short type = (short) in.readByte();
                        if (type != -1) {
                            sprites[i] = new short[12];
                            data = sprites[i];
                            short flags = (short) (type << 8);
                            if ((flags & 0x200) != 0) {
                                // An alias copies the whole record of the referenced sprite, adds
                                // its own type bits and stores the reference in slot 10. The
                                // referenced slot must already have been read, or arraycopy throws
                                // and parsing stops.
                                short ref = in.readShort();
                                System.arraycopy(sprites[ref], 0, data, 0, data.length);
                                data[7] = (short) (data[7] | flags);
                                data[10] = ref;
                            } else {
                                byte b1 = in.readByte();
                                byte b2 = in.readByte();
                                data[7] = (short) (flags | b1);
                                // The high nibble gives grid columns and the low nibble rows; 0x43
                                // means 4 columns by 3 rows.
                                data[2] = (short) ((b2 >> 4) & 0xf);
                                data[3] = (short) (b2 & 0xf);
                                data[4] = (short) in.readByte();
                                data[5] = (short) in.readShort();
                                data[6] = (short) in.readShort();
                                data[8] = (short) in.readShort();
                                // Recolour sprites also carry the source sprite index and the
                                // recolour code used by loadImages.
                                if ((flags & 0x100) != 0) {
                                    data[10] = (short) in.readShort();
                                    data[11] = (short) in.readByte();
                                }
                            }
                        }
                    }
                    break;
                case 16718:
                    count = in.readShort();
                    shortTables = new short[count][];
                    for (int i = 0; i < count; i++) {
                        short size = in.readShort();
                        // Each short table holds size + 2 values, so a declared size of 3 reads 5
                        // shorts.
                        shortTables[i] = new short[size + 2];
                        short[] tbl = shortTables[i];
                        for (int j = 0; j < size + 2; j++) {
                            tbl[j] = (short) in.readShort();
                        }
                    }
                    break;
                case 20556:
                    count = in.readShort();
                    intTables = new int[count][];
                    for (int i = 0; i < count; i++) {
                        short size = in.readShort();
                        intTables[i] = new int[size];
                        int[] tbl = intTables[i];
                        for (int j = 0; j < size; j++) {
                            tbl[j] = in.readInt();
                        }
                    }
                    break;
                default:
                    in.skip(sectionSize);
                    break;
                }
            }
        } catch (Throwable e) {
        } finally {
            try {
                rawStream.close();
            } catch (Throwable e) {}
        }
    }

    /**
     * Showing a sprite sets bit 1 of slot 9, which asks loadImages to create its image. Hiding it
     * clears slot 9 to 0, which lets the next loadImages drop the image. Negative indices are
     * ignored.
     */
    public static void setSpriteVisible(int index, boolean visible) {
        short[] data;
        if (index >= 0 && (data = sprites[index]) != null) {
            // A sprite not yet loaded that takes its pixels from another sprite (flag 0x100 or
            // 0x200 and a different slot 10) marks that source with bit 2 and drops the source's
            // image. The next loadImages then reads the source bytes again; bit 2 alone reads them
            // without creating an image.
            if (visible && images[index] == null && (data[7] & 768) != 0 && data[10] != index) {
                short ref = data[10];
                sprites[ref][9] = (short) (sprites[ref][9] | 2);
                images[ref] = null;
            }
            if (visible) {
                data[9] = (short) (data[9] | 1);
            } else {
                data[9] = 0;
            }
        }
    }

    /**
     * Applies to every sprite whose group mask in slot 8 shares any bit with flag, visiting the
     * indices from high to low.
     */
    public static void setSpritesByFlag(int flag, boolean visible) {
        int i = sprites.length;
        while (--i >= 0) {
            short[] data;
            if ((data = sprites[i]) != null && (data[8] & flag) != 0) {
                setSpriteVisible(i, visible);
            }
        }
    }

    /**
     * Brings the image array in line with the load flags. Images of unflagged sprites are freed
     * first. Flagged sprites without an image are then read from the "/i" resources in one forward
     * pass, and their bytes are decoded directly, shared from another sprite, or recoloured. Cell
     * sizes are set from each decoded image.
     */
    public static void loadImages(boolean force) {
        DataInputStream in = null;
        byte[] buf = null;
        byte[] swapBuf = null;
        int[] crcTable = null;
        int bufPos = 0;
        int endPos = 0;
        int tmp = 0;
        int idx = 0;
        int val = 0;
        int crc = 0;
        int len = 0;
        int k = 0;
        short cur = -1;
        int imgLen = 0;
        // Freeing images before reading new ones, followed by gc, lowers the peak memory during
        // decoding.
        for (int i = 0; i < images.length; i++) {
            short[] data;
            if ((data = sprites[i]) != null && data[9] == 0) {
                images[i] = null;
            }
        }
        System.gc();
        try {
            in = new DataInputStream(openResource("/i"));
            Image img = null;
            for (int i = 0; i < sprites.length; i++) {
                short[] data;
                if ((data = sprites[i]) != null) {
                    short flags = data[7];
                    short activeFlags;
                    if ((activeFlags = data[9]) != 0 && !hasImage(i)) {
                        img = null;
                        try {
                            // Only plain sprites, and sprites whose source is themselves, read
                            // their own bytes; the others reuse what is already loaded.
                            if ((flags & 768) == 0 || data[10] == i) {
                                while (cur < i) {
                                    cur = in.readShort();
                                    imgLen = in.readInt();
                                    if (cur < i) {
                                        in.skip(imgLen);
                                    } else if (cur == 32767) {
                                        try {
                                            in.close();
                                            in = new DataInputStream(openResource(new StringBuffer().append("/i").append(++bufPos).toString()));
                                            cur = 0;
                                        } catch (Exception e) {}
                                    }
                                }
                                if (cur == i) {
                                    if (buf == null || buf.length < imgLen) {
                                        // One buffer is reused for all sprites. It only grows, to
                                        // at least 10240 bytes, so small images do not force new
                                        // allocations.
                                        buf = new byte[imgLen > 10240 ? imgLen : 10240];
                                    }
                                    // read may return fewer bytes than asked, so it loops until
                                    // the whole image is in buf.
                                    for (tmp = 0; tmp < imgLen; tmp += in.read(buf, tmp, imgLen - tmp)) {}
                                    // Without bit 1 the bytes are only kept in buf, so a later
                                    // recolour sprite can work from them.
                                    if ((activeFlags & 1) != 0) {
                                        img = Image.createImage(buf, 0, imgLen);
                                    }
                                }
                            }
                            // An alias shares the referenced sprite's Image object; it gets null
                            // if that image has not been created.
                            if ((flags & 512) != 0) {
                                img = images[data[10]];
                            } else if ((flags & 256) != 0 && data[11] != -1) {
                                // Recolouring edits a copy in swapBuf, so buf keeps the unmodified
                                // bytes for any later sprite that uses the same source.
                                if (swapBuf == null || swapBuf.length < buf.length) {
                                    swapBuf = new byte[buf.length];
                                }
                                System.arraycopy(buf, 0, swapBuf, 0, imgLen);
                                // locate the PNG "PLTE" chunk
                                idx = 1;
                                for (val = -1; idx <= imgLen; idx++) {
                                    if (buf[idx] == 80 && buf[idx + 1] == 76 && buf[idx + 2] == 84 && buf[idx + 3] == 69) {
                                        val = idx;
                                        break;
                                    }
                                }
                                if (val != -1) {
                                    // Bits 12-14 of the code choose the operation, and the low 12
                                    // bits are its argument: a table index for mode 0, or three
                                    // 4-bit RGB nibbles for mode 12288.
                                    crc = data[11] & 0x7000;
                                    len = data[11] & 4095;
                                    // The chunk length is the four big-endian bytes before the
                                    // type, and val + 3 is the last type byte, so endPos is the
                                    // last palette byte. Example: length 48 (16 colours) gives
                                    // data at val+4..val+51 and endPos = val+51.
                                    endPos = val + 3 + ((buf[val - 4] & 255) << 24 | (buf[val - 3] & 255) << 16 | (buf[val - 2] & 255) << 8 | buf[val - 1] & 255);
                                    k = val + 3;
                                    int tblIdx = 0;
                                    // Each pass pre-increments k over one RGB entry, so k ends on
                                    // the blue byte; tblIdx counts the entries.
                                    while (k < endPos) {
                                        int replCol = -1;
                                        int r = buf[++k] & 255;
                                        int g = buf[++k] & 255;
                                        int b = buf[++k] & 255;
                                        int col = r << 16 | g << 8 | b;
                                        switch (crc) {
                                        case 0:
                                            int[] tbl = intTables[len];
                                            // Mode 1 scans pairs (from, to) after tbl[0] for the
                                            // original colour. Example: tbl = {1, 0xFF0000,
                                            // 0x00FF00} turns red entries green. Mode 2 replaces
                                            // entry n with tbl[n + 1] whatever its colour.
                                            switch (tbl[0]) {
                                            case 1:
                                                int ti = 1;
                                                while (ti < tbl.length) {
                                                    if (col == tbl[ti]) {
                                                        replCol = tbl[ti + 1];
                                                        break;
                                                    }
                                                    ti += 2;
                                                }
                                                break;
                                            case 2:
                                                replCol = tbl[tblIdx + 1];
                                                break;
                                            }
                                            break;
                                        case 4096:
                                            // The channel average gives a grey of the same value
                                            // on all three channels.
                                            byte gray = (byte) ((r + g + b) / 3);
                                            swapBuf[k - 2] = gray;
                                            swapBuf[k - 1] = gray;
                                            swapBuf[k] = gray;
                                            break;
                                        case 8192:
                                            swapBuf[k - 2] = (byte) (255 - r);
                                            swapBuf[k - 1] = (byte) (255 - g);
                                            swapBuf[k] = (byte) (255 - b);
                                            break;
                                        case 12288:
                                            // Each channel is half the original plus half of a
                                            // nibble scaled by 17 (0-15 to 0-255). Example: red
                                            // 200 with nibble F gives 100 + 127 = 227.
                                            swapBuf[k - 2] = (byte) (r / 2 + (17 * (len >> 8 & 15)) / 2);
                                            swapBuf[k - 1] = (byte) (g / 2 + (17 * (len >> 4 & 15)) / 2);
                                            swapBuf[k] = (byte) (b / 2 + (17 * (len & 15)) / 2);
                                        }
                                        if (replCol != -1) {
                                            swapBuf[k - 2] = (byte) (replCol >> 16);
                                            swapBuf[k - 1] = (byte) (replCol >> 8);
                                            swapBuf[k] = (byte) replCol;
                                        }
                                        tblIdx++;
                                    }
                                    // The standard CRC-32 table (reflected polynomial 0xEDB88320)
                                    // that PNG uses for its chunk checksums; it is built at most
                                    // once per call.
                                    if (crcTable == null) {
                                        crcTable = new int[256];
                                        long tmpVal = 0;
                                        for (int i2 = 0; i2 < 256; i2++) {
                                            tmpVal = i2;
                                            for (int j = 0; j < 8; j++) {
                                                if ((tmpVal & 1L) == 1L) {
                                                    tmpVal = 0xedb88320L ^ tmpVal >> 1;
                                                } else {
                                                    tmpVal >>= 1;
                                                }
                                            }
                                            crcTable[i2] = (int) tmpVal;
                                        }
                                    }
                                    // recompute the CRC of the modified palette chunk
                                    tmp = -1;
                                    // The PNG CRC covers the chunk type and data, from val to
                                    // endPos. It starts at all ones, is inverted at the end, and
                                    // is stored big-endian in the four bytes after the data.
                                    for (k = val; k <= endPos; k++) {
                                        tmp = crcTable[(tmp ^ swapBuf[k]) & 255] ^ tmp >>> 8;
                                    }
                                    val = (int) (tmp ^ 0xffffffffL);
                                    swapBuf[endPos + 1] = (byte) (val >> 24 & 255);
                                    swapBuf[endPos + 2] = (byte) (val >> 16 & 255);
                                    swapBuf[endPos + 3] = (byte) (val >> 8 & 255);
                                    swapBuf[endPos + 4] = (byte) (val & 255);
                                }
                                // When no palette chunk is found, the unmodified copy is decoded.
                                img = Image.createImage(swapBuf, 0, imgLen);
                            }
                        } catch (Throwable e) {}
                        if (img != null) {
                            // Cell size is the image size divided by the grid; a 64x48 image with
                            // 4x3 cells gives 16x16.
                            data[0] = (short) (img.getWidth() / sprites[i][2]);
                            data[1] = (short) (img.getHeight() / sprites[i][3]);
                        }
                        images[i] = img;
                    }
                    // Passes a value from 33 up to, but not including, 66 as the sprite loop
                    // advances.
                    HG.setLoadProgress((i * 33) / images.length + 33);
                }
            }
        } catch (Throwable e) {
        } finally {
            try {
                in.close();
            } catch (Throwable e) {}
        }
    }

    public static boolean hasSprite(int index) {
        if (sprites[index] != null) {
            return true;
        }
        return false;
    }

    private static boolean hasImage(int index) {
        if (images[index] != null) {
            return true;
        }
        return false;
    }

    /**
     * Valid only after loadImages has created the sprite's image; before that the slot holds 0, or
     * the copied value for an alias.
     */
    public static int getSpriteWidth(int index) {
        return sprites[index][0];
    }

    public static int getSpriteHeight(int index) {
        return sprites[index][1];
    }

    /**
     * Returns the grid column count (slot 2) of sprite 42.
     */
    public static int getTileSize() {
        return sprites[42][2];
    }

    /**
     * Bit 0x4000 marks a frame-table index held in the low 14 bits; 16389 gives 5. Without the
     * bit, -1 tells callers the value is a packed grid frame.
     */
    private static int decodeFrameIndex(int index) {
        if ((index & 16384) == 0) {
            return -1;
        }
        return index & 16383;
    }

    /**
     * Packed frames, and table frames of width 0, fall back to the sprite's cell width.
     */
    public static int getFrameWidth(int spriteIndex, int frameIndex) {
        int idx = decodeFrameIndex(frameIndex);
        short w = 0;
        if (idx == -1 || (w = frames[idx * 7]) == 0) {
            w = sprites[spriteIndex][0];
        }
        return w;
    }

    public static int getFrameHeight(int spriteIndex, int frameIndex) {
        int idx = decodeFrameIndex(frameIndex);
        short h = 0;
        if (idx == -1 || (h = frames[idx * 7 + 1]) == 0) {
            h = sprites[spriteIndex][1];
        }
        return h;
    }

    /**
     * Draws the whole image at the sprite's offsets with its default anchor; an unloaded sprite
     * draws nothing.
     */
    public static void drawImageAt(Graphics g, int x, int y, int index) {
        Image img;
        if ((img = images[index]) != null) {
            short[] data = sprites[index];
            g.drawImage(img, data[5] + x, data[6] + y, data[4]);
        }
    }

    public static void drawSprite(Graphics g, int x, int y, int spriteIndex, int frameIndex) {
        drawSpriteFrame(g, x, y, spriteIndex, frameIndex, 0);
    }

    /**
     * Draws one frame region of a loaded sprite. The frame is either a table frame (bit 0x4000) or
     * a packed grid cell. Anchoring comes from flags, or from the sprite default when flags is 0.
     * Frames wholly off screen are skipped.
     */
    public static void drawSpriteFrame(Graphics g, int x, int y, int spriteIndex, int frameIndex, int flags) {
        short frameW = 0;
        short frameH = 0;
        int srcX = 0;
        int srcY = 0;
        int trans = 0;
        if (spriteIndex == -1) {
            return;
        }
        // Only the low 16 bits select the sprite, so higher bits in spriteIndex are ignored.
        int idx = spriteIndex & 65535;
        if (hasImage(idx) && frameIndex != -1) {
            short[] data = sprites[idx];
            int frameIdx = decodeFrameIndex(frameIndex);
            if (flags == 0) {
                flags = data[4];
            }
            if (frameIdx != -1) {
                int fi = 0;
                fi = frameIdx * 7;
                srcX = frames[fi + 2];
                srcY = frames[fi + 3];
                frameW = frames[fi];
                frameH = frames[fi + 1];
                trans = frames[fi + 6];
                x = x + frames[fi + 4];
                y = y + frames[fi + 5];
                // A table frame of width 0 gives grid cell coordinates instead of pixels, and they
                // are scaled by the cell size.
                if (frameW == 0) {
                    frameW = data[0];
                    frameH = data[1];
                    srcX = srcX * frameW;
                    srcY = srcY * frameH;
                }
            } else {
                // packed frame: column, row and transform in 4-bit fields
                srcX = frameIndex & 15;
                srcY = frameIndex >> 4 & 15;
                trans = frameIndex >> 8 & 15;
                frameW = data[0];
                frameH = data[1];
                srcX = srcX * frameW;
                srcY = srcY * frameH;
            }
            // Anchor bits follow Graphics: HCENTER (1) centres and RIGHT (8) right-aligns; VCENTER
            // (2) and BOTTOM (32) act likewise vertically. Callers passing 20 (TOP|LEFT) get no
            // shift.
            if (flags != 0) {
                if ((flags & 1) != 0) {
                    x -= frameW >> 1;
                } else if ((flags & 8) != 0) {
                    x -= frameW;
                }
                if ((flags & 2) != 0) {
                    y -= frameH >> 1;
                } else if ((flags & 32) != 0) {
                    y -= frameH;
                }
            }
            x += data[5];
            y += data[6];
            // Compares the frame against the screen in translated coordinates, so only frames
            // entirely outside are skipped.
            if (x > screenWidth - g.getTranslateX() || y > screenHeight - g.getTranslateY() || x + frameW + g.getTranslateX() < 0 || y + frameH + g.getTranslateY() < 0) {
                return;
            }
            // Anchoring has already been applied, so the region is drawn TOP|LEFT.
            g.drawRegion(images[idx], srcX, srcY, frameW, frameH, trans, x, y, 20);
        }
    }

    public static short[] getShortTable(int index) {
        return shortTables[index];
    }

    /**
     * Draws text with an optional outline or shadow. Font -1 uses the default font without metric
     * offsets. Anchor bits shift the position like drawSpriteFrame, using string width and the
     * stored line height.
     */
    public static void drawText(Graphics g, int x, int y, String text, int font, int anchor, int style, int color1, int color2) {
        int offset = 1;
        Font f = null;
        if (text == null) {
            return;
        }
        if (font == -1) {
            f = Font.getDefaultFont();
        } else {
            f = getFont(font);
            x += fontMetrics[font][0];
            y += fontMetrics[font][1];
        }
        if ((anchor & 1) != 0) {
            x -= f.stringWidth(text) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= f.stringWidth(text);
        }
        if ((anchor & 2) != 0) {
            y -= getFontHeight(font) >> 1;
        } else if ((anchor & 32) != 0) {
            y -= getFontHeight(font);
        }
        applyFont(g, font);
        switch (style) {
        // Outline: x moves one pixel right, eight copies are drawn around it in color2, and the
        // main text is then drawn over them in color1.
        case 1:
            x++;
            g.setColor(color2);
            g.drawString(text, x - 1, y - offset, 20);
            g.drawString(text, x + 1, y - offset, 20);
            g.drawString(text, x + 1, y + offset, 20);
            g.drawString(text, x - 1, y + offset, 20);
            g.drawString(text, x, y - offset, 20);
            g.drawString(text, x, y + offset, 20);
            g.drawString(text, x - offset, y, 20);
            g.drawString(text, x + offset, y, 20);
            break;
        // Drop shadow in color2 one pixel down and right, then the main text in color1.
        case 2:
            g.setColor(color2);
            g.drawString(text, x + offset, y + offset, 20);
            break;
        // Same shadow with the colours swapped, which is why it returns before the shared color1
        // draw.
        case 3:
            g.setColor(color1);
            g.drawString(text, x + offset, y + offset, 20);
            g.setColor(color2);
            g.drawString(text, x, y, 20);
            return;
        }
        g.setColor(color1);
        g.drawString(text, x, y, 20);
    }

    /**
     * Draws the magnitude of num with digit frames 0-9 of sprite 36, working from right to left,
     * and returns the width covered. When clip is set, values above 99 are drawn as 99 preceded by
     * frame 11.
     */
    public static int drawNumber(Graphics g, int x, int y, int num, int anchor, int length, boolean clip) {
        // Digit cells overlap by 2 pixels, so each one advances by the cell width minus 2.
        int char_width = sprites[36][0] - 2;
        short char_height = sprites[36][1];
        int total_width = 0;
        int draw_x = x;
        int draw_y = y;
        total_width = 0 + 2;
        // digits are drawn from right to left
        int incr = -char_width;
        boolean maxedOut = false;
        if (num < 0) {
            num = 0 - num;
        }
        if (clip && num > 99) {
            num = 99;
            maxedOut = true;
        }
        draw_x += char_width;
        if ((anchor & 8) != 0) {
            // Right anchor: the rightmost digit is placed one step left of x.
            draw_x = draw_x + incr + incr;
        } else {
            int temp = num;
            int digits_width = 0;
            // digits_width is one step per digit after the first; for 123 it is 2 * char_width.
            while ((temp = temp / 10) > 0) {
                digits_width += char_width;
            }
            if ((anchor & 4) != 0) {
                draw_x += digits_width;
            } else if ((anchor & 1) != 0) {
                draw_x += (digits_width - char_width) / 2;
            }
        }
        if ((anchor & 32) != 0) {
            draw_y -= char_height;
        } else if ((anchor & 2) != 0) {
            draw_y -= char_height / 2;
        }
        applyFont(g, 1);
        // Frame 11 takes the rightmost position, and the digits of 99 follow to its left.
        if (maxedOut && clip) {
            drawSpriteFrame(g, draw_x, draw_y, 36, 11, 20);
            total_width = char_width + 2;
            draw_x += incr;
        }
        // A do-while, so 0 still draws one digit.
        do {
            int n = num;
            num = num / 10;
            total_width += char_width;
            drawSpriteFrame(g, draw_x, draw_y, 36, n % 10, 20);
            draw_x += incr;
        } while (num > 0);
        // Example: 123 without clip returns 2 + 3 * char_width.
        return total_width;
    }

    /**
     * Fills a 13-int block: position, size, text width, font height, scroll offset, scroll step,
     * alignment, style, two colours and a 300 countdown. A new array is created when block is
     * null.
     */
    public static int[] createTextBlock(int[] block, String text, int x, int y, int width, int height, int align, int style, int color1, int color2) {
        if (block == null) {
            block = new int[13];
        }
        block[0] = x;
        block[1] = y;
        block[2] = width;
        // A height of 0 or less defaults to font 0's line height plus 2.
        block[3] = height > 0 ? height : getFontHeight(0) + 2;
        block[4] = getFont(0).stringWidth(text);
        block[5] = getFontHeight(0);
        block[6] = 0;
        block[7] = block[4] > width ? 2 : 0;
        // Text wider than the box scrolls by 2 per call and has bits 1 and 8 cleared (-10 masks
        // them), so it is drawn left-anchored.
        block[8] = block[4] > width ? align & -10 : align;
        block[9] = style;
        block[10] = color1;
        block[11] = color2;
        block[12] = 300;
        // Fitting text keeps its alignment, and the offset places the anchor: centred text is
        // drawn at x + width/2 and right-aligned text at x + width.
        if (block[4] <= block[2]) {
            if ((block[8] & 1) != 0) {
                block[6] = -(block[2] / 2);
            }
            if ((block[8] & 8) != 0) {
                block[6] = -block[2];
            }
        }
        return block;
    }

    /**
     * Draws the block's text clipped to its box and advances the scroll state. The clip stays set
     * to the box on return.
     */
    public static void drawTextBlock(Graphics g, int[] block, String text, int lineHeight) {
        int x = block[0];
        int y = block[1];
        int w = block[2];
        int h = block[3];
        int align = block[8];
        int offset = block[6];
        int oldClipY = y;
        int oldClipW = x;
        // oldClipY is the text anchor y and oldClipW the box x; vertical alignment moves the
        // anchor to the middle or bottom of the box.
        if ((align & 2) != 0) {
            oldClipY += h / 2;
        } else if ((align & 32) != 0) {
            oldClipY += h;
        }
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int visibleH = clipH + clipY;
        // The box is trimmed vertically to the current clip, and nothing is drawn when no rows
        // remain; the horizontal extent is not trimmed.
        if (clipY > y) {
            int delta = clipY - y;
            y += delta;
            h -= delta;
        }
        if (visibleH < y + h) {
            h -= y + h - visibleH;
        }
        if (h > 0) {
            g.setClip(oldClipW, y, w, h);
            drawText(g, x - offset, oldClipY, text, 0, align, block[9], block[10], block[11]);
            // wait before scrolling, then scroll and wrap around
            if (block[12] > 0) {
                // 300 minus 30 per call gives 10 calls of stillness before scrolling starts.
                block[12] = block[12] - 30;
            } else {
                // When the offset passes the text width it resets to minus the box width, so the
                // text re-enters from the right edge. Text that fits has a step of 0 and never
                // moves.
                if ((offset += block[7]) > block[4]) {
                    offset = -block[2];
                }
                block[6] = offset;
            }
        }
    }

    /**
     * Counts the decimal digits of the magnitude: 0 gives 1 and -450 gives 3.
     */
    public static int digitCount(int num) {
        if (num == 0) {
            return 1;
        }
        int c = 0;
        num = Math.abs(num);
        while (num != 0) {
            c++;
            num /= 10;
        }
        return c;
    }

    private static char[] spaceChars = new char[3];
    private static char[] breakChars = new char[4];
    private static byte languageMode;
    private static String language;
    private static String[][] strings = null;
    /**
     * Runtime strings addressed by group-2 codes; null slots are free for addString to reuse.
     */
    private static Vector stringTable = new Vector();

    /**
     * Bits 16-22 of code choose the group and the low 16 bits the index. Group 2 reads
     * stringTable, groups 0 and 1 read language files, and any other group returns an error text.
     * Example: code 0x20005 reads stringTable slot 5.
     */
    public static String getString(int code) {
        int group = code & 65535;
        String str = null;
        int macroGroup;
        if ((macroGroup = (code & 8323072) >> 16) == 2) {
            if (group < 0 || group >= stringTable.size()) {
                return "null";
            }
            str = (String) stringTable.elementAt(group);
            // one-shot entries are released after being read
            if ((code & 8388608) != 0) {
                int mg = code;
                int idx = code & 65535;
                if ((macroGroup = (mg & 8323072) >> 16) == 2 && idx >= 0 && idx < stringTable.size()) {
                    stringTable.setElementAt(null, idx);
                }
            }
            return str;
        }
        // Without loadLanguage, or with language mode 0, groups 0 and 1 yield null.
        if (strings == null) {
            return null;
        }
        if (macroGroup >= 0 && macroGroup < 2) {
            if (strings[macroGroup] == null) {
                // When HG.modeValues is 4 for the group, the file is loaded and the lookup retried
                // once; the retry cannot loop because the group is then non-null or "" is
                // returned.
                if (HG.modeValues[macroGroup] == 4) {
                    loadStringGroup(macroGroup);
                    return strings[macroGroup] != null ? getString(code) : "";
                }
                return "";
            }
            if (group >= 0 && group < strings[macroGroup].length) {
                // Missing entries within range read as "null", while out-of-range indices read as
                // "".
                if ((str = strings[macroGroup][group]) == null) {
                    str = "null";
                }
            } else {
                return "";
            }
        } else {
            return new StringBuffer().append("Illegal macrogroup (").append(macroGroup).append(")").toString();
        }
        return str;
    }

    /**
     * Removes every unescaped '|' and turns each "\|" into '|'. Scanning backwards keeps the
     * indices valid while deleting: "a\|b" becomes "a|b" and "a|b" becomes "ab". Strings without
     * '|' are returned unchanged.
     */
    public static String stripEscapes(String str) {
        StringBuffer s;
        if (str.indexOf('|') != -1) {
            s = new StringBuffer(str);
            for (int i = s.length(); --i >= 0; ) {
                switch (s.charAt(i)) {
                case '|':
                    if (i > 0 && s.charAt(i - 1) == '\\') {
                        s = s.deleteCharAt(--i);
                    } else {
                        s = s.deleteCharAt(i);
                    }
                    break;
                }
            }
            return s.toString();
        }
        return str;
    }

    /**
     * Reads "/ldf": one byte skipped, the mode byte, then for modes 1 and 2 a length byte and that
     * many bytes of language code. Any failure sets the language to "EN".
     */
    public static void loadLanguage() {
        int len = 0;
        byte[] buffer = null;
        DataInputStream input = null;
        try {
            input = new DataInputStream(openResource("/ldf"));
            input.readByte();
            languageMode = input.readByte();
            switch (languageMode) {
            case 1:
            case 2:
                len = input.read();
                buffer = new byte[len];
                input.read(buffer);
                language = new String(buffer);
                break;
            }
        } catch (Exception e) {
            language = "EN";
        } finally {
            try {
                input.close();
            } catch (Exception e) {}
        }
        // Mode 0 leaves strings null, so no language files are loaded.
        if (languageMode == 0) {
            return;
        }
        strings = new String[2][];
        refreshStrings();
    }

    /**
     * isOn is always false here because the mask is 0. So a missing group loads only when its
     * HG.modeValues entry is 1, and a loaded group is dropped when its entry is not 1. getString
     * reloads mode-4 groups on demand.
     */
    public static void refreshStrings() {
        for (int i = 0; i < 2; i++) {
            boolean isOn = (0 & 1 << i) != 0;
            if (strings[i] == null) {
                if (isOn && HG.modeValues[i] != 0 || HG.modeValues[i] == 1) {
                    loadStringGroup(i);
                }
            } else if (!isOn && HG.modeValues[i] != 1) {
                strings[i] = null;
            }
        }
    }

    private static void loadStringGroup(int index) {
        // Builds names like "/EN." + HG.modeNames[index] + ".lng".
        strings[index] = readStringFile("/" + language + "." + HG.modeNames[index] + ".lng");
    }

    /**
     * Skips a short, a byte and an int around the count, then reads count UTF strings with '\r'
     * turned into '\n' for wrapTextRanged. On failure it returns null, or a partly filled array
     * whose missing entries are null.
     */
    private static String[] readStringFile(String filename) {
        DataInputStream input = null;
        String[] strs = null;
        short count;
        try {
            input = new DataInputStream(openResource(filename));
            input.readShort();
            input.readByte();
            count = input.readShort();
            input.readInt();
            strs = new String[count];
            for (int i = 0; i < count; i++) {
                strs[i] = input.readUTF().replace('\r', '\n');
            }
        } catch (Exception e) {
        } finally {
            try {
                input.close();
            } catch (Exception e) {}
        }
        return strs;
    }

    /**
     * Wraps using the full width for every line.
     */
    public static String[] wrapText(String text, Font font, int width) {
        return wrapTextRanged(text, font, width, 0, 0);
    }

    /**
     * Splits text into lines no wider than width pixels; lines before index splitLine get width -
     * splitOffset. '\n' forces a break, '\' makes the next character literal, and '|' marks a soft
     * hyphen that becomes '-' at a break. Space and tab end a word after themselves, as do the
     * characters in breakChars. Example at 8 px per char and width 40: "aaaa bbbb" gives "aaaa "
     * and "bbbb".
     */
    public static String[] wrapTextRanged(String text, Font font, int width, int splitLine, int splitOffset) {
        char[] txt = text.toCharArray();
        int i = 0;
        int w = 0;
        int line_width = 0;
        boolean escape = false;
        boolean wordBreak = false;
        boolean wordBreakChar = false;
        boolean softHyphen = false;
        Vector strs = new Vector();
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
        while (i < txt.length) {
            // An escaped character skips every special case and becomes an ordinary word
            // character.
            if (escape) {
                escape = false;
            } else {
                int j;
                switch (txt[i]) {
                case '\n':
                    line.append(word);
                    strs.addElement(line.toString());
                    line = line.delete(0, line.length());
                    word = word.delete(0, word.length());
                    line_width = 0;
                    w = 0;
                    wordBreak = false;
                    wordBreakChar = false;
                    softHyphen = false;
                    i++;
                    continue;
                case '\\':
                    escape = true;
                    i++;
                    continue;
                case '|':
                    // soft hyphen: a possible break point shown as '-'
                    int char_width = font.charWidth('-');
                    if (word.length() > 0) {
                        // If the word so far plus a hyphen fits, the word moves onto the line and
                        // the hyphen becomes available as a break point.
                        if (line_width + w + char_width <= (strs.size() >= splitLine ? width : width - splitOffset)) {
                            line = line.append(word);
                            line_width += w;
                            word = word.delete(0, word.length());
                            w = 0;
                            softHyphen = true;
                        } else if (softHyphen) {
                            line = line.append('-');
                            strs.addElement(line.toString());
                            line.delete(0, line.length());
                            line_width = 0;
                            softHyphen = false;
                            // The line is ended with '-', and the same '|' is processed again on
                            // the fresh line without advancing.
                            continue;
                        }
                    }
                    i++;
                    continue;
                default:
                    for (j = 0; j < spaceChars.length; j++) {
                        if (txt[i] == spaceChars[j]) {
                            wordBreak = true;
                            j = spaceChars.length;
                            break;
                        }
                    }
                    if (!wordBreak) {
                        for (j = 0; j < breakChars.length; j++) {
                            if (txt[i] == breakChars[j]) {
                                wordBreakChar = true;
                                j = breakChars.length;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            int char_width = font.charWidth(txt[i]);
            // On overflow, a space ends the line together with the pending word. Otherwise a
            // pending soft hyphen breaks there and the character is retried, or the word moves
            // whole to a new line. A word wider than a line is emitted as its own line.
            if (line_width + w + char_width > (strs.size() >= splitLine ? width : width - splitOffset)) {
                if (wordBreak) {
                    line = line.append(word);
                    strs.addElement(line.toString());
                    line.delete(0, line.length());
                    word.delete(0, word.length());
                    line_width = w = 0;
                    wordBreak = false;
                    wordBreakChar = false;
                    softHyphen = false;
                    i++;
                    continue;
                }
                if (softHyphen && (!wordBreakChar || word.length() > 0)) {
                    line = line.append('-');
                    strs.addElement(line.toString());
                    line.delete(0, line.length());
                    line_width = 0;
                    softHyphen = false;
                    continue;
                } else if (w + char_width <= (strs.size() >= splitLine ? width : width - splitOffset)) {
                    strs.addElement(line.toString());
                    line.delete(0, line.length());
                    line_width = 0;
                } else {
                    if (line.length() > 0) {
                        strs.addElement(line.toString());
                        line.delete(0, line.length());
                        line_width = 0;
                    }
                    if (word.length() > 0) {
                        line = line.append(word);
                        strs.addElement(line.toString());
                        line.delete(0, line.length());
                        word.delete(0, word.length());
                        line_width = 0;
                        w = 0;
                    }
                }
            }
            // The character is counted into the word; break characters then commit the word,
            // themselves included, to the line.
            word = word.append(txt[i]);
            w += font.charWidth(txt[i]);
            if (wordBreakChar || wordBreak) {
                line = line.append(word);
                line_width += w;
                word.delete(0, word.length());
                w = 0;
                wordBreak = false;
                wordBreakChar = false;
                softHyphen = false;
            }
            i++;
        }
        // Any text left in the line or the word becomes the last line.
        if (line.length() + word.length() > 0) {
            line.append(word);
            strs.addElement(line.toString());
        }
        String[] result = new String[strs.size()];
        strs.copyInto(result);
        return result;
    }

    /**
     * Fills the first free slot, or appends a new one, and returns the slot index tagged as group
     * 2 (0x20000); slot 3 gives 131075.
     */
    public static int addString(String str, boolean save) {
        int sz = stringTable.size();
        for (int i = 0; i < sz; i++) {
            if (stringTable.elementAt(i) == null) {
                stringTable.setElementAt(str, i);
                return 131072 | i;
            }
        }
        stringTable.addElement(str);
        return 131072 | sz;
    }

    public static void refreshDisplay() {
        HG.getSaveByte(7);
    }

    /**
     * Vibrates only when HG.getSaveByte(6) is non-zero; otherwise, or when the device reports no
     * support, it returns false.
     */
    public static boolean vibrate(int duration) {
        boolean result = false;
        if (HG.getSaveByte(6) != 0) {
            result = Display.getDisplay(HG.instance).vibrate(duration);
        }
        return result;
    }

    /**
     * Exceptions from platformRequest are ignored, and HG.handleCommand(4100, 0) runs in every
     * case, even for a null or empty url.
     */
    public static void openUrl(String url) {
        if (url != null && url.length() > 0) {
            try {
                ((MIDlet) HG.instance).platformRequest(url);
            } catch (Exception e) {}
        }
        HG.handleCommand(4100, 0);
    }

    /**
     * Eleven ints per sound entry: 0 is the state (0 marks an active entry, -1 initially), 1
     * flags, 2 data (-1 means nothing to play), 3 priority, 4 group, 5 follow-up entry, 6 an int
     * value, 7 kind (4 and 5 are checked), 9 mark, 10 alias entry.
     */
    public static int[] entries = null;
    public static int entryCount = 0;

    /**
     * Reads "/st": a count, then per entry either the field bytes or a lone -1, which yields
     * defaults that playEntry never plays because slot 2 is -1. Errors are swallowed, keeping what
     * was read.
     */
    public static void loadEntries() {
        try {
            DataInputStream stream = new DataInputStream(GameAssets.openResource("/st"));
            entryCount = stream.readShort();
            entries = new int[entryCount * 11];
            for (int i = 0; i < entryCount; i++) {
                int idx = i * 11;
                entries[idx + 1] = stream.readByte();
                if (entries[idx + 1] != -1) {
                    entries[idx + 2] = stream.readByte();
                    entries[idx + 3] = stream.readByte();
                    entries[idx + 4] = stream.readByte();
                    entries[idx + 5] = stream.readByte();
                    entries[idx + 6] = stream.readInt();
                    entries[idx + 7] = stream.readByte();
                    entries[idx + 9] = 0;
                    entries[idx] = -1;
                    entries[idx + 10] = stream.readByte();
                } else {
                    entries[idx + 1] = 0;
                    entries[idx + 2] = -1;
                    entries[idx + 3] = 0;
                    entries[idx + 4] = -1;
                    entries[idx + 5] = -1;
                    entries[idx + 6] = -1;
                    entries[idx + 7] = -1;
                    entries[idx + 9] = 0;
                    entries[idx] = -1;
                    entries[idx + 10] = -1;
                }
            }
            stream.close();
        } catch (Throwable t) {}
    }

    private static SoundPlayer player = null;
    private static DataInputStream soundStream = null;
    private static int streamIndex = -1;

    /**
     * When the SoundPlayer class cannot be loaded, player stays null and the player methods do
     * nothing.
     */
    public static void initPlayer() {
        try {
            player = (SoundPlayer) Class.forName("SoundPlayer").newInstance();
            if (soundStream != null) {
                soundStream.close();
                soundStream = null;
            }
        } catch (Throwable e) {}
    }

    /**
     * "/s" holds entries of a short index, a short size and the data, read forward only. The
     * stream stays open between calls, so ascending requests avoid rereading. Once the stream has
     * passed index, null is returned until something closes and reopens it. Sizes are limited to
     * 32767 bytes.
     */
    public static InputStream openSoundStream(int index) {
        ByteArrayInputStream stream = null;
        try {
            short size = -1;
            if (soundStream == null) {
                soundStream = new DataInputStream(openResource("/s"));
                streamIndex = -1;
            }
            while (streamIndex < index) {
                streamIndex = soundStream.readShort();
                size = soundStream.readShort();
                if (streamIndex < index) {
                    soundStream.skip(size);
                }
            }
            if (streamIndex == index) {
                byte[] data = new byte[size];
                // read may return fewer bytes, so it loops until the whole sound is copied.
                for (int j = 0; j < size; j += soundStream.read(data, j, size - j)) {}
                stream = new ByteArrayInputStream(data);
            }
        } catch (Throwable e) {}
        return stream;
    }

    private static int currentScene = -1;
    private static int activeEntry = -1;

    public static void setScene(int scene) {
        changeScene(scene);
    }

    /**
     * Changing to a new scene stops every active entry and starts a random entry of that scene's
     * group. It does so only when HG.getSaveByte(4) is positive or save byte 1 or 3 is non-zero.
     * Scene -1 just stops everything.
     */
    public static void changeScene(int scene) {
        if (currentScene != scene) {
            stopAllEntries();
            currentScene = scene;
            if (scene == -1) {
                return;
            }
            if (HG.getSaveByte(4) > 0) {
                playRandomEntry(currentScene);
            } else if (HG.getSaveByte(1) != 0 || HG.getSaveByte(3) != 0) {
                playRandomEntry(currentScene);
            }
        }
    }

    public static int getScene() {
        return currentScene;
    }

    public static int getActiveEntry() {
        return activeEntry;
    }

    /**
     * Plays an entry, following its alias in slot 10 first. It is skipped if slot 2 is -1, if the
     * save byte its flags or kind require is not positive, or if it is already active. Any active
     * entry of equal or higher priority blocks it. Example: active priorities 2 then 5 and a new
     * priority of 4: the 2 is stopped, then the 5 blocks the start.
     */
    public static void playEntry(int entry) {
        try {
            if (player != null) {
                int idx = entry * 11;
                if (entries[idx + 10] != -1) {
                    entry = entries[idx + 10];
                    idx = entry * 11;
                }
                if (entries[entry * 11 + 2] == -1) {
                    return;
                }
                // With both bits 0x30 set, the entry needs save byte 4 or 5 positive; kind 4 needs
                // byte 4, and kind 5 needs byte 5.
                if ((entries[idx + 1] & 48) == 48) {
                    if (Math.max(HG.getSaveByte(4), HG.getSaveByte(5)) <= 0) {
                        return;
                    }
                } else if (entries[idx + 7] == 4 && HG.getSaveByte(4) <= 0) {
                    return;
                } else {
                    if (entries[idx + 7] == 5 && HG.getSaveByte(5) <= 0) {
                        return;
                    }
                }
                if (entries[idx] == 0) {
                    return;
                }
                // an entry of equal or higher priority keeps playing
                int priority = entries[idx + 3];
                for (int i = 0; i < entryCount; i++) {
                    if (entries[i * 11] == 0) {
                        int otherPriority;
                        if ((otherPriority = entries[i * 11 + 3]) >= priority) {
                            return;
                        }
                        if (otherPriority < priority) {
                            stopEntry(i);
                        }
                    }
                }
                player.createPlayer(entry);
                SoundPlayer.startPlayer(entry);
                // The cached sound stream is closed after starting, so the next openSoundStream
                // reads "/s" from the start.
                if (soundStream != null) {
                    soundStream.close();
                    soundStream = null;
                }
                activeEntry = entry;
            }
        } catch (Throwable e) {}
    }

    /**
     * Picks uniformly among the entries whose group slot equals group: with three matches,
     * randomInt(3) = 1 plays the second. Nothing happens without a match.
     */
    public static void playRandomEntry(int group) {
        int count = 0;
        for (int i = 0; i < entryCount; i++) {
            if (entries[i * 11 + 4] == group) {
                count++;
            }
        }
        if (count > 0) {
            int target = randomInt(count);
            int index = 0;
            for (int i = 0; i < entryCount; i++) {
                if (entries[i * 11 + 4] == group) {
                    if (index == target) {
                        playEntry(i);
                        return;
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Follows the alias like playEntry. activeEntry is cleared whichever entry was stopped.
     */
    public static void stopEntry(int entry) {
        if (player != null) {
            if (entries[entry * 11 + 10] != -1) {
                entry = entries[entry * 11 + 10];
            }
            player.closePlayer(entry);
            activeEntry = -1;
        }
    }

    /**
     * Closes each entry whose state slot is 0, by its own index without following aliases.
     */
    public static void stopAllEntries() {
        if (player != null) {
            for (int i = 0; i < entryCount; i++) {
                if (entries[i * 11] == 0) {
                    player.closePlayer(i);
                }
            }
            activeEntry = -1;
        }
    }

    /**
     * Sets the mark slot to 1 for entries of the group that have no alias and have flag bit 1; a
     * negative group does nothing.
     */
    public static void markEntries(int group) {
        if (group < 0) {
            return;
        }
        for (int i = 0; i < entryCount; i++) {
            if (entries[i * 11 + 4] == group) {
                if (i >= 0 && i < entryCount) {
                    int idx = i * 11;
                    if (entries[idx + 10] == -1 && (entries[idx + 1] & 1) != 0) {
                        entries[idx + 9] = 1;
                    }
                }
            }
        }
    }

    /**
     * Calls the SoundPlayer routine only once an instance has been created.
     */
    public static void pausePlayer() {
        try {
            if (player != null) {
                SoundPlayer.prepareAll();
            }
        } catch (Throwable e) {}
    }

    public static void resumePlayer() {
        try {
            if (player != null) {
                SoundPlayer.startAll();
            }
        } catch (Throwable e) {}
    }

    public static void releasePlayer() {
        try {
            player.releaseUnused();
            if (soundStream != null) {
                soundStream.close();
                soundStream = null;
            }
        } catch (Throwable e) {}
    }

    public static void shutdownPlayer() {
        SoundPlayer.resumePlayback();
    }

    public static void setPlayerParam(int param, int value) {
        SoundPlayer.playWithVolume(param, value);
    }

    /**
     * Stops the entry first. With flag 8 it plays again: a random entry from its group, or itself
     * when the group is -1. A follow-up in slot 5 is then played as well.
     */
    public static void triggerEntry(int entry) {
        int idx;
        int group;
        idx = entry * 11;
        stopEntry(entry);
        if ((entries[idx + 1] & 8) != 0) {
            if ((group = entries[idx + 4]) != -1) {
                playRandomEntry(group);
            } else {
                playEntry(entry);
            }
        }
        if (entries[idx + 5] != -1) {
            playEntry(entries[idx + 5]);
        }
    }

    static {
        // Space (listed twice) and tab end a word and are kept on the line when it wraps.
        spaceChars[0] = 32;
        spaceChars[1] = 32;
        spaceChars[2] = 9;
        // '-', '.', ',' and '/' also end a word after themselves, allowing a break right after
        // them.
        breakChars[0] = 45;
        breakChars[1] = 46;
        breakChars[2] = 44;
        breakChars[3] = 47;
    }
}
