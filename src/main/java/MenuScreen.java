/*
 * Builds and runs a scrolling, data-driven menu page. loadData reads a table of encoded page
 * descriptions once into a static array. openPage decodes one page into Widget items, enterState
 * adds page-specific items, and layout measures everything into a frame between the title and the
 * bottom margin. Selection and scrolling share one model: selectIndex sets scrollTarget, update
 * eases scrollPos toward it each tick, and drawItems paints the items shifted by scrollPos. Keys
 * and pointer events go to the selected widget first, then fall back to navigation, soft-key
 * commands and a history stack used by goBack. Static methods also drive an optional MoreGamesMenu
 * loaded by reflection, with its own key, pointer, tick and draw entry points.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen {
    /**
     * Index into compressedPages of the page shown, or -1 before any page is opened; openPage
     * pushes it onto history and hasSavedPage searches for it.
     */
    private int currentPage = -1;
    /**
     * Taken from the first byte of the page data. Layout 3 gives a frame that shrinks to its
     * content; any other value uses the default margins and the top image.
     */
    public int layoutType = -1;
    /**
     * Argument that came with the page. enterState reads it for pages 4, 6, 17 and 18, and history
     * saves and restores it.
     */
    public int pageArg = -1;
    /**
     * Only saved into history snapshots and restored by goBack.
     */
    private Object owner = null;
    private String title = null;
    /**
     * Cached text block for the title, built lazily in drawItems; setTitle nulls it so a new title
     * is rebuilt on the next draw.
     */
    private int[] titleLines = null;
    public boolean autoHeight = true;
    /**
     * Sum of all item heights in pixels, written by computeOffsets; it bounds scrolling together
     * with itemsHeight.
     */
    private int contentHeight;
    private int titleHeight;
    private int leftMargin;
    private int rightMargin;
    private int bottomMargin;
    /**
     * The items rectangle (top, left, right, bottom, width, height) is derived in layout from the
     * margins and the screen size, and layout 3 may shrink it afterwards.
     */
    public int itemsTop;
    public int itemsLeft;
    public int itemsRight;
    private int itemsBottom;
    public int itemsWidth;
    public int itemsHeight;
    /**
     * True while update has not yet brought scrollPos to scrollTarget; drawText skips the cached
     * text block while it is set.
     */
    private boolean scrolling;
    /**
     * Control the scroll arrow sprites in drawScrollArrows; layout sets the first value and update
     * recomputes both on every tick.
     */
    private boolean canScrollDown;
    private boolean canScrollUp;
    /**
     * Sprite frame for the left soft-key icon, drawn only while leftCommand is not -1.
     */
    private int leftKind;
    private int leftCommand;
    public int leftArg;
    public int rightKind;
    private int rightCommand;
    public int rightArg;
    private int bottomCommand;
    public int bottomArg;
    /**
     * Index of the focused item. It is -1 until layout picks the first selectable item, unless
     * enterState has already set it.
     */
    private int selectedIndex;
    /**
     * scrollTarget and scrollPos are the content y that sits at the vertical centre of the items
     * area. Both are clamped to itemsHeight/2 .. contentHeight - itemsHeight/2, and the lower
     * bound wins when the content is shorter than the area.
     */
    private int scrollTarget;
    private int scrollPos;
    /**
     * Fling speed in pixels per tick, set by handleDrag and decayed by update; while it is
     * non-zero it overrides the easing.
     */
    private int scrollVelocity;
    public int itemCount;
    /**
     * Slots from itemCount onward are unused; the array grows by 4 slots at a time when full.
     */
    private Widget[] items;
    /**
     * Prefix sums of the item heights with itemCount + 1 entries, so item i covers itemOffsets[i]
     * up to itemOffsets[i + 1] and the last entry equals contentHeight.
     */
    private int[] itemOffsets;
    /**
     * Guards layout against running twice; reset clears it and relayout clears it to force a new
     * pass.
     */
    private boolean laidOut;
    /**
     * Stack of Object[] {page, pageArg, selectedIndex, owner} snapshots, pushed by openPage and
     * popped by goBack.
     */
    private Stack history = null;
    /**
     * Cell rectangle of the item being painted, set by drawItems just before each item.paint;
     * drawText and drawStringRange read it.
     */
    public static int drawX;
    public static int drawY;
    public static int drawMidY;
    public static int drawWidth;
    private static int drawHeight;
    /**
     * One encoded description per page, filled once by loadData; openPage needs it loaded before
     * it decodes a page.
     */
    private static byte[][] compressedPages = null;
    /**
     * Shared by every instance, so only one cached text block exists at a time; each scroll,
     * selection change or reset clears textCacheValid so drawText rebuilds it.
     */
    private static int[] textCache = null;
    private static boolean textCacheValid = false;
    /**
     * Stays null when the MoreGamesMenu class cannot be created, and then every more-games entry
     * point does nothing.
     */
    private static MoreGamesMenu moreGames = null;
    private static boolean moreGamesActive = false;

    /**
     * Reads the "/mt" resource into compressedPages on the first call only. Each page is copied as
     * its header byte, its group count and its groups. Any error prints a stack trace, and entries
     * not yet reached stay null, which openPage treats as a page with no decoded items.
     */
    public static void loadData() {
        if (compressedPages == null) {
            DataInputStream stream = null;
            
            try {
                // The stream is closed in finally whether or not reading succeeded.
                stream = new DataInputStream(GameAssets.openResource("/mt"));
                // The first byte gives the number of pages, and the array is sized from it before
                // any page is read.
                byte pageCount = stream.readByte();
                compressedPages = new byte[pageCount][];
                
                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                    byte header = stream.readByte();
                    byte groupCount = stream.readByte();
                    
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write(header);
                    out.write(groupCount);
                    
                    for (int group = 1; group <= groupCount; group++) {
                        // the two header bytes of a group are stored swapped
                        byte rowCount = stream.readByte();
                        // read() returns an int, and write keeps only its low byte, so the byte is
                        // copied unchanged.
                        out.write(stream.read());
                        out.write(rowCount);
                        
                        // Copies rowCount - 3 records of four bytes each, so a rowCount of 3 or
                        // less copies no records for the group.
                        for (int row = 3; row < rowCount; row++) {
                            out.write(stream.read());
                            out.write(stream.read());
                            out.write(stream.read());
                            out.write(stream.read());
                        }
                    }
                    
                    // The rebuilt bytes become the page record that openPage later parses with a
                    // DataInputStream.
                    byte[] page = out.toByteArray();
                    compressedPages[pageIndex] = page;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (Throwable ex) {}
            }
        }
    }

    /**
     * Looks up a string by id and builds the same one-label popup as createFromText.
     */
    public static MenuScreen createFromId(int id, int leftCmd, int rightCmd, int bottomCmd) {
        String text = GameAssets.getString(id);
        return createFromText(text, leftCmd, rightCmd, bottomCmd);
    }

    /**
     * Builds a page without page data: one centred TextLabel in a layout-3 frame, laid out and
     * pushed onto HG's screen stack. Passing -1 picks a default: the left and bottom commands fall
     * back to 4101, while the right soft key is left with no command.
     */
    public static MenuScreen createFromText(String text, int leftCmd, int rightCmd, int bottomCmd) {
        MenuScreen menu = new MenuScreen();
        menu.addItem(new TextLabel(text, 1));
        if (leftCmd != -1) {
            menu.leftCommand = leftCmd;
            menu.leftKind = 1;
        } else {
            menu.leftCommand = 4101;
            menu.leftKind = 1;
        }
        if (rightCmd != -1) {
            menu.rightCommand = rightCmd;
            menu.rightKind = 0;
        }
        if (bottomCmd != -1) {
            menu.bottomCommand = bottomCmd;
        } else {
            menu.bottomCommand = 4101;
        }
        menu.rightMargin = 8;
        menu.leftMargin = 8;
        menu.bottomMargin = GameAssets.screenHeight / 6;
        menu.titleHeight = GameAssets.screenHeight / 6;
        menu.layoutType = 3;
        menu.autoHeight = false;
        // Lays out before pushing, so the pushed screen already has its selection and scroll
        // position when it is first drawn.
        menu.layout();
        HG.pushScreen(menu);
        return menu;
    }

    /**
     * Empty menu with no page; currentPage stays -1, so a later open does not push history.
     */
    public MenuScreen() {
        this.reset();
    }

    /**
     * Opens a page with pageArg -1 and no history push.
     */
    public MenuScreen(int page) {
        openPage(page, -1, false);
    }

    /**
     * A new instance has currentPage -1, so push=true records nothing here; this differs from the
     * one-argument constructor only in passing arg.
     */
    public MenuScreen(int page, int arg) {
        openPage(page, arg, true);
    }

    /**
     * Restores every per-page field to its default and allocates a fresh item array. history,
     * currentPage, pageArg, owner and scrollVelocity are left as they are, which lets openPage
     * keep its history across pages.
     */
    private void reset() {
        setTitle(null);
        titleHeight = 0;
        leftMargin = 0;
        rightMargin = 0;
        bottomMargin = 0;
        itemsWidth = 0;
        itemsHeight = 0;
        canScrollDown = false;
        canScrollUp = false;
        leftKind = 0;
        leftCommand = -1;
        rightKind = 0;
        rightCommand = -1;
        bottomCommand = -1;
        leftArg = -1;
        rightArg = -1;
        bottomArg = -1;
        selectedIndex = -1;
        scrollTarget = 0;
        scrollPos = 0;
        layoutType = 1;
        autoHeight = true;
        laidOut = false;
        itemCount = 0;
        itemOffsets = null;
        items = new Widget[8];
        // Cleared for all instances because the text cache is static.
        textCacheValid = false;
    }

    /**
     * Measures the page once: it picks margins for the layout type, derives the items rectangle,
     * lets each item size itself, builds the offsets and places the initial selection and scroll.
     * On a 240x320 screen with the default layout, both side margins are 240/7 = 34, so itemsLeft
     * is 36, itemsRight is 240 - 34 - 2 = 204 and itemsWidth is 168.
     */
    public final void layout() {
        if (!laidOut) {
            // One entry more than the item count, because computeOffsets stores the total height
            // at index itemCount.
            itemOffsets = new int[itemCount + 1];
            this.contentHeight = 0;
            MenuScreen menu = this;
            
            switch (layoutType) {
                case 3:
                    // In layout 3 each side margin is the width of sprite 7 plus a twentieth of
                    // the screen width.
                    menu.leftMargin = menu.rightMargin = GameAssets.getSpriteWidth(7) + (GameAssets.screenWidth / 20);
                    menu.bottomMargin = GameAssets.screenHeight / 4;
                    menu.titleHeight = GameAssets.screenHeight / 4;
                    menu.autoHeight = false;
                    break;
                default:
                    menu.bottomMargin = GameAssets.getSpriteHeight(6);
                    menu.leftMargin = GameAssets.screenWidth / 7;
                    menu.rightMargin = GameAssets.screenWidth / 7;
                    // A title adds one font line plus 5 pixels of height; with no title only the 5
                    // pixels remain. The height of sprite 20 is added in both cases.
                    if (menu.title != null && !menu.title.equals("")) {
                        menu.titleHeight = GameAssets.getFontHeight(0) + 5;
                    } else {
                        menu.titleHeight = 5;
                    }
                    menu.autoHeight = true;
                    menu.titleHeight += GameAssets.getSpriteHeight(20);
                    break;
            }
            
            // The items area starts 4 pixels below the title band and 2 pixels inside each side
            // margin.
            itemsTop = titleHeight + 4;
            itemsLeft = leftMargin + 2;
            itemsRight = GameAssets.screenWidth - rightMargin - 2;
            itemsBottom = GameAssets.screenHeight - bottomMargin;
            itemsWidth = itemsRight - itemsLeft;
            itemsHeight = itemsBottom - itemsTop;
            
            for (int i = 0; i < itemCount; i++) {
                // Items get their owner before onLayout, which runs after the items rectangle has
                // been computed.
                items[i].owner = this;
                items[i].onLayout();
            }
            
            computeOffsets();
            // The view starts at the top, so only the down arrow can be on at this point.
            if (contentHeight > itemsHeight) {
                canScrollDown = true;
                canScrollUp = false;
            }
            
            switch (layoutType) {
                case 3:
                    // shrink the frame to the content and center it vertically
                    // In layout 3 the frame shrinks to fit the content plus 2 and is centred by
                    // splitting the excess. With itemsHeight 200 and contentHeight 100, excess is
                    // 98, so 49 goes to the top and 49 to the bottom.
                    if (contentHeight + 2 < itemsHeight) {
                        int excess = itemsHeight - contentHeight - 2;
                        itemsHeight -= excess;
                        int half = excess / 2;
                        itemsTop += half;
                        titleHeight += half;
                        itemsBottom -= half;
                        bottomMargin -= half;
                    }
                    break;
            }
            
            // A selection stored before layout, such as the one page 4 sets from pageArg in
            // enterState, is kept; otherwise the first selectable item is chosen.
            if (selectedIndex == -1) {
                selectedIndex = firstSelectable();
            }
            
            laidOut = true;
            // With laidOut now true, selectIndex clamps the index and computes scrollTarget; the
            // old and new index are equal, so items are not measured again.
            selectIndex(selectedIndex, -1);
            // Snaps the view to the target so the first frame does not animate from the top.
            scrollPos = scrollTarget;
        }
    }

    /**
     * Forces a full layout again, for example after item sizes change, keeping the current
     * selection and scroll position. Without the restore, layout would reset the selection to the
     * first selectable item and snap scrollPos to the target.
     */
    public final void relayout() {
        int selected = selectedIndex;
        int scroll = scrollPos;
        laidOut = false;
        layout();
        selectIndex(selected, -1);
        scrollPos = scroll;
    }

    /**
     * Opens page 0 without saving the current page; enterState for page 0 also clears the history.
     */
    public final void showRoot() {
        openPage(0, -1, false);
    }

    public final void open(int page, int arg) {
        openPage(page, arg, true);
    }

    /**
     * Replaces this menu's contents with the given page. When push is true and a page is already
     * open, a snapshot goes onto history first. The page then decodes as a layout byte followed by
     * item records, enterState adds computed items, and layout runs. Any exception, such as a page
     * index out of range or truncated data, ends the method quietly, leaving the menu partly
     * built.
     */
    public final void openPage(int page, int arg, boolean push) {
        try {
            int oldPage = currentPage;
            // Nothing is pushed when no page is open yet, so the first page of a menu never
            // creates a history entry.
            if (push && oldPage != -1) {
                MenuScreen menu = this;
                if (menu.history == null) {
                    menu.history = new Stack();
                }
                
                menu.history.push(new Object[] {
                    new Integer(menu.currentPage),
                    new Integer(menu.pageArg),
                    new Integer(menu.selectedIndex),
                    menu.owner
                });
            }
            
            // reset runs after the snapshot, so the pushed values are those of the page being
            // left.
            reset();
            currentPage = page;
            pageArg = arg;
            // Page -1 or a page missing from the table skips decoding and gets only the items
            // enterState adds.
            if (page != -1 && compressedPages[page] != null) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(compressedPages[page]));
                layoutType = stream.readByte();
                readItems(this, stream);
            }
            
            // Runs before layout, so items inserted here are measured and given offsets like
            // decoded ones.
            enterState(this, page);
            layout();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * With no history, goBack pops the whole screen from HG. Otherwise it reopens the saved page
     * without pushing again, then restores selection, owner and scroll. This comes after openPage,
     * because openPage's layout would otherwise replace the selection.
     */
    public final void goBack() {
        if (history == null || history.size() <= 0) {
            HG.popScreen();
        } else {
            Object[] saved = (Object[]) history.pop();
            openPage(((Integer) saved[0]).intValue(), ((Integer) saved[1]).intValue(), false);
            selectIndex(((Integer) saved[2]).intValue(), -1);
            this.owner = saved[3];
            // Snaps instead of easing, so returning to a page does not show a scroll animation.
            scrollPos = this.scrollTarget;
        }
    }

    private boolean hasHistory() {
        return history != null && history.size() > 0;
    }

    /**
     * Reports whether the page appears anywhere in history, scanning from the newest snapshot to
     * the oldest.
     */
    public final boolean hasSavedPage(int page) {
        if (history != null) {
            int i = history.size();
            while (--i >= 0) {
                if (((Integer) ((Object[]) history.elementAt(i))[0]).intValue() == page) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dropping titleLines makes drawItems rebuild the title block for the new text.
     */
    private void setTitle(String title) {
        this.title = title;
        titleLines = null;
    }

    /**
     * Appends an item; when the array is full it is copied into one 4 slots larger.
     */
    private void addItem(Widget item) {
        if (itemCount >= items.length) {
            Widget[] grown = new Widget[items.length + 4];
            System.arraycopy(items, 0, grown, 0, items.length);
            items = grown;
        }
        
        items[itemCount] = item;
        itemCount++;
    }

    /**
     * Shifts the items from index upward by one slot and places the new item; index must lie
     * between 0 and itemCount. With 3 items and index 1, items[3]=items[2] and items[2]=items[1],
     * then items[1] is the new item. Offsets are not touched, so this is meant to be called before
     * layout, as enterState does.
     */
    public final void insertItem(Widget item, int index) {
        if (itemCount >= items.length) {
            Widget[] grown = new Widget[items.length + 4];
            System.arraycopy(items, 0, grown, 0, items.length);
            items = grown;
        }
        
        // itemCount rises before the shift, so i starts at the first free slot.
        int i = itemCount++;
        while (i > index) {
            items[i] = items[--i];
        }
        
        items[index] = item;
    }

    /**
     * No bounds check; an index past the array throws.
     */
    public final Widget getItem(int index) {
        return items[index];
    }

    /**
     * Checked against the array length rather than itemCount, so an empty slot past the last item
     * returns null.
     */
    public final Widget getSelected() {
        return selectedIndex >= 0 && selectedIndex < items.length ? items[selectedIndex] : null;
    }

    /**
     * An item is a selection stop when its dirty flag is set or it is taller than a third of the
     * items area.
     */
    private boolean canSelect(int i) {
        return items[i].dirty || items[i].height > itemsHeight / 3;
    }

    /**
     * Walks down from the top, adding heights, and returns the first item that is a stop or that
     * pushes the running sum past a third of the area. Short leading items that fit in the top
     * third are passed over. With itemsHeight 180 the limit is 60; for heights 20, 20, 30 with no
     * flags the sums are 20, 40, 70, giving index 2. Returns 0 if no item qualifies.
     */
    private int firstSelectable() {
        int sum = 0;
        
        // The sum includes the current item before the test.
        for (int i = 0; i < itemCount; i++) {
            sum += items[i].height;
            if (canSelect(i) || sum > itemsHeight / 3) {
                return i;
            }
        }
        
        return 0;
    }

    /**
     * Moves the selection, clamped to the selectable range, and sets the scroll target. Before
     * layout it only stores the index. mode is the key code of a move (2 or 5) or -1; only mode 2
     * changes the result, by placing the new item's bottom at the centre instead of its top.
     */
    private void selectIndex(int index, int mode) {
        // An index at or past itemCount, or an empty list, leaves everything unchanged; negative
        // indexes are raised to the first stop.
        if (itemCount > 0 && index < itemCount) {
            int first = firstSelectable();
            MenuScreen menu = this;
            int sum = 0;
            // Mirror of firstSelectable run from the bottom up, giving the last stop; if nothing
            // qualifies it falls back to the last item.
            int i = menu.itemCount - 1;
            
            int found;
            while (true) {
                if (i < 0) {
                    found = menu.itemCount - 1;
                    break;
                }
                
                sum += menu.items[i].height;
                if (menu.canSelect(i) || sum > menu.itemsHeight / 3) {
                    found = i;
                    break;
                }
                
                --i;
            }
            
            int last = found;
            // first is applied before last, so when first is greater than last the result is last.
            if (index < first) {
                index = first;
            }
            
            if (index >= last) {
                index = last;
            }
            
            if (!laidOut) {
                selectedIndex = index;
            } else {
                Widget oldItem = items[selectedIndex];
                Widget newItem = items[index];
                int oldIndex = selectedIndex;
                selectedIndex = index;
                // The old and new items are measured again because their heights may depend on
                // which one is selected, and the offsets are rebuilt to match.
                if (oldIndex != index) {
                    oldItem.onLayout();
                    newItem.onLayout();
                    computeOffsets();
                }
                
                // A dirty item is centred: its midpoint becomes the view centre. If neither item
                // is dirty, scrollTarget is left unchanged.
                if (newItem.dirty) {
                    scrollTarget = itemOffsets[index] + newItem.height / 2;
                } else if (oldItem.dirty) {
                    // Puts the top of the new item at the view centre; stepping up with key 2 from
                    // the next item adds its height, so its bottom sits at the centre instead.
                    scrollTarget = itemOffsets[index];
                    if (oldIndex == index + 1 && mode == 2) {
                        scrollTarget += newItem.height;
                    }
                }
                
                // Clamps so the view never scrolls past either end of the content. With
                // itemsHeight 200 and contentHeight 500 the target stays within 100..400.
                if (scrollTarget > contentHeight - itemsHeight / 2) {
                    scrollTarget = contentHeight - itemsHeight / 2;
                }
                
                if (scrollTarget < itemsHeight / 2) {
                    scrollTarget = itemsHeight / 2;
                }
                
                // The view will move, so the cached text block is stale.
                textCacheValid = false;
            }
        }
    }

    /**
     * The item's isFocusable result serves as the handled flag for the key or tap that triggered
     * it.
     */
    private boolean activateItem(int i) {
        return items[i].isFocusable();
    }

    /**
     * Called once per tick. A fling from handleDrag takes priority: scrollPos moves by the
     * velocity and is clamped, and the target follows it. Otherwise scrollPos closes half the
     * remaining gap to scrollTarget, and the arrow flags are recomputed.
     */
    public final void update() {
        // a drag fling decays; otherwise the view eases toward the target
        if (scrollVelocity != 0) {
            scrollPos += scrollVelocity;
            // Integer 8/10 decay, which truncates toward zero for both directions. A fling of 30
            // runs 24, 19, 15, 12, 9, 7, 5, 4, 3, 2, 1, 0.
            scrollVelocity = (scrollVelocity << 3) / 10;
            if (scrollPos > contentHeight - itemsHeight / 2) {
                scrollPos = contentHeight - itemsHeight / 2;
            }
            
            if (scrollPos < itemsHeight / 2) {
                scrollPos = itemsHeight / 2;
            }
            
            // The target follows the fling, so easing resumes from where the fling stops.
            scrollTarget = scrollPos;
            textCacheValid = false;
            return;
        }
        
        int target = scrollTarget;
        // Integer halving of a gap of 1 gives 0, so the last pixel is stepped here. From 0 toward
        // 10 the positions are 5, 7, 8, 9, then 10 by this step.
        if (scrollPos - target == 1) {
            scrollPos--;
        }
        
        if (scrollPos - target == -1) {
            scrollPos++;
        }
        
        scrollPos += (target - scrollPos) / 2;
        scrolling = scrollPos != scrollTarget;
        if (scrolling) {
            textCacheValid = false;
        }
        
        // The up arrow turns off at the top limit; the down arrow turns off at the bottom limit,
        // or whenever the content is shorter than the area.
        canScrollUp = true;
        canScrollDown = true;
        if (scrollPos <= itemsHeight / 2) {
            canScrollUp = false;
        }
        
        if (scrollPos >= contentHeight - itemsHeight / 2 || itemsHeight > contentHeight) {
            canScrollDown = false;
        }
    }

    /**
     * Rebuilds the prefix sums from the current item heights. Heights 20, 30 and 10 give offsets
     * 0, 20, 50 and a final 60, which becomes contentHeight.
     */
    private void computeOffsets() {
        contentHeight = 0;
        
        for (int i = 0; i < itemCount; i++) {
            Widget item = items[i];
            if (item != null) {
                itemOffsets[i] = contentHeight;
                contentHeight += item.height;
            }
        }
        
        itemOffsets[itemCount] = contentHeight;
    }

    /**
     * The selected widget gets the key first. If it does not consume it, code 2 moves toward the
     * start of the list, 5 toward the end, 6 fires the bottom command or activates the item, 7
     * fires the left command, and 8 fires the right command or goes back. quiet limits the moves
     * to scrolling inside the current item and makes 6 do nothing. Returns whether anything
     * consumed the key.
     */
    public final boolean handleKey(int key, boolean quiet) {
        // Indexes with selectedIndex before any other check, so layout must have chosen a valid
        // selection first.
        boolean handled = items[selectedIndex].handleKey(key);
        
        if (!handled) {
            switch (key) {
                // Short or dirty items jump to the previous stop, wrapping past the first stop to
                // the last item. Tall items scroll by 16 pixels until the view passes their top,
                // then select the previous item.
                case 2:
                    textCacheValid = false;
                    if (itemCount != 0) {
                        if (items[selectedIndex].dirty) {
                            if (!quiet) {
                                // Searches back for the nearest stop; if none is found, the item
                                // just above is used anyway.
                                int prev = selectedIndex - 1;
                                if (prev >= 0) {
                                    int start = prev;
                                    MenuScreen menu = this;
                                    int j = start;
                                    
                                    int found;
                                    while (true) {
                                        if (j >= 0) {
                                            if (!menu.canSelect(j)) {
                                                --j;
                                                continue;
                                            }
                                            found = j;
                                            break;
                                        }
                                        
                                        found = start;
                                        break;
                                    }
                                    
                                    prev = found;
                                }
                                
                                // Wrapping targets itemCount - 1, which selectIndex then clamps to
                                // the last stop.
                                if (prev < 0 || prev < this.firstSelectable()) {
                                    prev = itemCount - 1;
                                }
                                
                                selectIndex(prev, 2);
                            }
                        } else {
                            // For a tall item, 16 pixels per key press.
                            scrollTarget -= 16;
                            if (scrollTarget < itemOffsets[selectedIndex] || scrollTarget < itemsHeight / 2) {
                                // At the first stop, a normal press wraps to the end, while a
                                // quiet one pins the view to the top limit.
                                if (selectedIndex <= 0 || selectedIndex <= this.firstSelectable()) {
                                    if (!quiet) {
                                        this.selectIndex(itemCount - 1, 2);
                                        return true;
                                    }
                                    
                                    scrollTarget = itemsHeight / 2;
                                } else {
                                    selectIndex(selectedIndex - 1, 2);
                                }
                            }
                        }
                    }
                    break;
                // Mirror of case 2: the search runs forward, wrapping goes to index 0 (which
                // selectIndex raises to the first stop), and tall items scroll down by 16.
                case 5:
                    textCacheValid = false;
                    if (itemCount != 0) {
                        if (items[selectedIndex].dirty) {
                            if (!quiet) {
                                int next = selectedIndex + 1;
                                if (next < itemCount) {
                                    int start = next;
                                    MenuScreen menu = this;
                                    int j = start;
                                    
                                    int found;
                                    while (true) {
                                        if (j < menu.itemCount) {
                                            if (!menu.canSelect(j)) {
                                                ++j;
                                                continue;
                                            }
                                            found = j;
                                            break;
                                        }
                                        
                                        found = start;
                                        break;
                                    }
                                    
                                    next = found;
                                }
                                
                                if (next >= itemCount) {
                                    next = 0;
                                }
                                
                                selectIndex(next, 5);
                            }
                        } else {
                            scrollTarget += 16;
                            // itemOffsets[selectedIndex + 1] is the bottom of the current item, so
                            // scrolling past it moves to the next item.
                            if (scrollTarget >= itemOffsets[selectedIndex + 1] || scrollTarget > contentHeight - itemsHeight / 2) {
                                if (selectedIndex >= itemCount - 1) {
                                    if (!quiet) {
                                        selectIndex(0, 5);
                                        return true;
                                    }
                                    
                                    // Quiet at the last item pins the view to the bottom limit,
                                    // but not above the top limit when the content is short.
                                    scrollTarget = contentHeight - itemsHeight / 2;
                                    if (scrollTarget < itemsHeight / 2) {
                                        scrollTarget = itemsHeight / 2;
                                    }
                                } else {
                                    selectIndex(selectedIndex + 1, 5);
                                }
                            }
                        }
                    }
                    break;
                // A bottom command takes priority over activating the selected item.
                case 6:
                    if (bottomCommand != -1 && !quiet) {
                        HG.handleCommand(bottomCommand, bottomArg);
                        handled = true;
                    } else if (itemCount != 0 && !quiet) {
                        handled = activateItem(selectedIndex);
                    }
                    break;
                // The left command and activation are tried in turn, and the left command runs
                // even in quiet mode.
                case 7:
                    if (leftCommand != -1) {
                        HG.handleCommand(leftCommand, leftArg);
                        handled = true;
                    }
                    
                    if (!handled) {
                        handled = activateItem(selectedIndex);
                    }
                    break;
                // With no right command and no history the key stays unhandled, leaving it to the
                // caller.
                case 8:
                    if (this.rightCommand != -1) {
                        HG.handleCommand(this.rightCommand, rightArg);
                        handled = true;
                    }
                    
                    if (!handled && hasHistory()) {
                        handled = true;
                        goBack();
                    }
                    break;
            }
        }
        
        if (!handled) {
            handled = false;
        }
        
        return handled;
    }

    /**
     * Maps a screen tap to an item, selects it, and passes the tap to it in content coordinates.
     * commit marks a confirming tap: a second commit on an item that was already selected
     * activates it. If no item takes it, a commit fires the bottom command. Taps outside the frame
     * return false.
     */
    public final boolean handlePointer(int x, int y, boolean commit) {
        boolean hit = false;
        int prevSelected = selectedIndex;
        
        if (x > leftMargin && x < itemsRight && y > titleHeight && y < itemsBottom) {
            // Converts screen y to content y: the screen row itemsTop + itemsHeight/2 shows
            // content y scrollPos. With itemsTop 40, itemsHeight 200 and scrollPos 100, screen y
            // 90 maps to 90 + (100 - 100 - 40) = 50.
            int localY = y + (scrollPos - itemsHeight / 2 - itemsTop);
            int index = -1;
            
            for (int j = 0; j < itemCount; j++) {
                Widget item = items[j];
                int top = itemOffsets[j];
                // Both ends are inclusive, so a y on a boundary goes to the upper item, which is
                // found first.
                if (localY >= top && localY <= top + item.height) {
                    index = j;
                    break;
                }
            }
            
            if (index != -1) {
                selectIndex(index, -1);
                hit = items[index].handleDrag(x, localY, commit);
                // Freezes the target at the current position, so the selection made by the tap
                // does not start a scroll.
                scrollTarget = scrollPos;
                // prevSelected is taken before selectIndex, so only a tap on the item that was
                // already focused activates it.
                if (!hit && commit && prevSelected == index) {
                    hit = activateItem(index);
                }
            }
            
            if (!hit && commit && bottomCommand != -1) {
                HG.handleCommand(bottomCommand, bottomArg);
                hit = true;
            }
            
            return hit;
        } else {
            return hit;
        }
    }

    /**
     * Sends the drag's horizontal start and end to the selected item when the drag ends inside the
     * frame. When the drag is more vertical than horizontal, the vertical distance becomes the
     * fling velocity for update. Always returns false.
     */
    public final boolean handleDrag(int startX, int startY, int endX, int endY) {
        int dx = Math.abs(endX - startX);
        int dy = Math.abs(endY - startY);
        
        if (endX > leftMargin && endX < itemsRight && endY > titleHeight && endY < itemsBottom) {
            items[selectedIndex].handleTap(startX, endX);
        }
        
        // A drag from y 100 to y 160 gives dx smaller than 60 in most cases and a velocity of +60
        // pixels per tick, which update then decays.
        if (dy > dx) {
            scrollVelocity = endY - startY;
            textCacheValid = false;
        }
        
        return false;
    }

    /**
     * Draws an item's text inside the current cell, inset by half the width of sprite 8 on each
     * side. The cached multi-line path is used only when flag is set, the view is not scrolling
     * and this screen is on top. Otherwise a single line is drawn at the cell's middle, clipped to
     * the frame column.
     */
    public final void drawText(Graphics graphics, String text, int ignored, int align, int style, int color, int outlineColor, boolean flag) {
        drawX += GameAssets.getSpriteWidth(8) / 2;
        drawWidth -= GameAssets.getSpriteWidth(8);
        
        if (flag && !scrolling && HG.topScreen() == this) {
            // The block is built once per invalidation at the current cell rectangle and then
            // reused across frames.
            if (!textCacheValid) {
                textCacheValid = true;
                textCache = GameAssets.createTextBlock(textCache, text, drawX, drawY, drawWidth, drawHeight, align, style, color, outlineColor);
            }
            
            GameAssets.drawTextBlock(graphics, textCache, text, 0);
            GameAssets.resetClip(graphics);
        } else {
            // Clipped to the full height of the items area, not to the cell.
            graphics.setClip(drawX, itemsTop, drawWidth, itemsHeight);
            int x = drawX;
            int y = drawMidY;
            // Alignment bit 4 keeps the left edge. If the text fits, bit 8 moves x to the right
            // edge and bit 1 to the centre.
            if ((align & 4) != 0) {
            } else if (GameAssets.measureString(text, GameAssets.getFont(0)) < drawWidth) {
                if ((align & 8) != 0) {
                    x += drawWidth;
                } else if ((align & 1) != 0) {
                    x += drawWidth / 2;
                }
            } else {
                // -10 clears bits 1 and 8 and then bit 4 is set, so text wider than the cell is
                // drawn from the left edge instead of being centred or right-aligned.
                align = align & -10 | 4;
            }
            
            GameAssets.drawText(graphics, x, y, text, 0, align, style, color, outlineColor);
        }
    }

    /**
     * Draws one line of text centred on the items area at y; the two int parameters after text are
     * not read.
     */
    public final void drawCenteredLine(Graphics graphics, String text, int unused, int unused1, int style, int color, int outlineColor, int y) {
        String[] lines = new String[] { text };
        int yBase = y;
        int outline = outlineColor;
        int textColor = color;
        int textStyle = style;
        String[] arr = lines;
        Graphics g = graphics;
        MenuScreen menu = this;
        int font0Height = GameAssets.getFontHeight(0);
        // The midpoint between itemsLeft and itemsRight; the anchor value 17 is passed through
        // unchanged to GameAssets.drawText.
        int centerX = (menu.itemsLeft + menu.itemsRight) / 2;
        
        for (int i = 0; i < arr.length; i++) {
            GameAssets.drawText(g, centerX, yBase + i * GameAssets.getFontHeight(0), arr[i], 0, 17, textStyle, textColor, outline);
        }
    }

    public final void drawStrings(Graphics graphics, String[] strings, int font, int align, int style, int color, int outlineColor) {
        drawStringRange(graphics, strings, 0, strings.length, font, align, style, color, outlineColor);
    }

    /**
     * Draws up to count strings from index start, one font line apart, starting at the current
     * cell's top. Lines entirely above the frame are skipped, and drawing stops once a line starts
     * below the frame.
     */
    public final void drawStringRange(Graphics graphics, String[] strings, int start, int count, int font, int align, int style, int color, int outlineColor) {
        int lineHeight = GameAssets.getFontHeight(font);
        int end = start + count;
        int x = drawX;
        int y = drawY;
        // Bit 1 centres x in the cell and bit 8 moves it to the right edge; bit 1 is checked
        // first.
        if ((align & 1) != 0) {
            x += drawWidth / 2;
        } else if ((align & 8) != 0) {
            x += drawWidth;
        }
        
        // A count running past the array end is cut to the strings that exist.
        if (end > strings.length) {
            end = strings.length;
        }
        
        // Keeps the caller's horizontal clip and limits the vertical clip to the items area.
        graphics.setClip(graphics.getClipX(), this.itemsTop, graphics.getClipWidth(), itemsHeight);
        
        for (; start < end; start++) {
            // A line is skipped only if it ends at or above itemsTop.
            if (y + lineHeight > this.itemsTop) {
                GameAssets.drawText(graphics, x, y, strings[start], font, align, style, color, outlineColor);
            }
            
            y += lineHeight;
            if (y > itemsBottom) {
                break;
            }
        }
    }

    /**
     * Each record is a type byte, one byte that is read and discarded, and then type-specific
     * big-endian ints. Types 1 to 3 set the title and the left or right soft keys; types 101 to
     * 113 create widgets that are appended in order.
     */
    private static void readItems(MenuScreen menu, DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        
        for (int i = 0; i < count; i++) {
            byte type = stream.readByte();
            stream.readByte();
            Widget item = null;
            
            switch (type) {
                case 1:
                    menu.setTitle(GameAssets.getString(stream.readInt()));
                    break;
                case 2:
                    menu.leftKind = stream.readInt();
                    menu.leftCommand = stream.readInt();
                    menu.leftArg = stream.readInt();
                    break;
                case 3:
                    menu.rightKind = stream.readInt();
                    menu.rightCommand = stream.readInt();
                    menu.rightArg = stream.readInt();
                    break;
                case 101:
                    int a1 = stream.readInt();
                    int a2 = stream.readInt();
                    int a3 = stream.readInt();
                    item = new BaseItem(a1, a2, a3);
                    break;
                case 105:
                    a1 = stream.readInt();
                    // Fields read as ints and stored as byte or short keep only their low 8 or 16
                    // bits.
                    byte b1 = (byte) stream.readInt();
                    byte b2 = (byte) stream.readInt();
                    byte b3 = (byte) stream.readInt();
                    item = new RgbItem(a1, b1, b2, b3);
                    break;
                case 107:
                    a1 = stream.readInt();
                    short s = (short) stream.readInt();
                    short s1 = (short) stream.readInt();
                    item = new IconMessageItem(a1, s, s1);
                    break;
                case 110:
                    b1 = (byte) stream.readInt();
                    a1 = stream.readInt();
                    a2 = stream.readInt();
                    a3 = stream.readInt();
                    int a4 = stream.readInt();
                    item = new ListItem(b1, a1, a2, a3, a4);
                    break;
                case 111:
                    b1 = (byte) stream.readInt();
                    item = new Spacer(b1);
                    break;
                case 112:
                    a1 = stream.readInt();
                    b1 = (byte) stream.readInt();
                    b2 = (byte) stream.readInt();
                    item = new TextLabel(a1, b1, b2);
                    break;
                case 113:
                    a1 = stream.readInt();
                    item = new LabelItem(a1);
                    break;
            }
            
            // Records that set page properties produce no widget and add nothing to the list.
            if (item != null) {
                menu.addItem(item);
            }
        }
    }

    /**
     * Adds computed items and page-specific settings after the page data is decoded and before
     * layout. Page 0 can first receive the more-games button when that menu loaded with a usable
     * link or game list. Then a switch on the page number inserts items, sets soft keys or calls
     * into HG.
     */
    private static void enterState(MenuScreen menu, int state) {
        if (moreGames != null) {
            if (menu != null && moreGames.cursor != -1 && (moreGames.title != null || moreGames.count != 0)) {
                switch (menu.currentPage) {
                    case 0:
                        // The button goes at index 1, or at 0 on an empty page. cursor 0 gives id
                        // 24577, any other non -1 value gives 24578.
                        int index = menu.itemCount;
                        if (index > 0) {
                            index = 1;
                        }
                        
                        if (moreGames.cursor == 0) {
                            menu.insertItem(new IconButton(moreGames.state, 24577), index);
                        } else {
                            menu.insertItem(new IconButton(moreGames.state, 24578), index);
                        }
                        break;
                }
            }
        }
        
        int i2;
        // In openPage, state always equals currentPage, so both switches here test the same page.
        switch (state) {
            case 0:
                // Reaching page 0 empties the back stack, so goBack from it pops the screen.
                if (menu.history != null) {
                    menu.history.removeAllElements();
                }
                
                // When HG.soundOn is false the scene is set to 1; otherwise the flag is only
                // cleared.
                if (!HG.soundOn) {
                    GameAssets.setScene(1);
                } else {
                    HG.soundOn = false;
                }
                break;
            case 1:
                menu.insertItem(new Spacer(15), 0);
                if (GameAssets.recordExists(1)) {
                    menu.insertItem(new BaseItem(126, 13, HG.currentLevel), 1);
                    menu.insertItem(new BaseItem(128, 4), 2);
                } else {
                    menu.insertItem(new BaseItem(128, 3), 1);
                }
                break;
            case 2:
                // Counts levels whose first state value is non-zero and stores the share in
                // hundredths of a percent. With 7 of 30 levels, 7 * 10000 / 30 = 2333, displayed
                // as "23.33 %".
                i2 = 0;
                
                for (int i = 0; i < HG.levelStates.length; i++) {
                    if (HG.levelStates[i][0] != 0) {
                        ++i2;
                    }
                }
                
                i2 = i2 * 10000 / HG.levelStates.length;
                menu.insertItem(new Spacer(10), 0);
                menu.insertItem(new TextLabel(GameAssets.getString(107), 1), 1);
                menu.insertItem(new TextLabel("" + HG.bestScore, 1), 2);
                menu.insertItem(new Spacer(10), 3);
                menu.insertItem(new TextLabel(GameAssets.getString(135), 1), 4);
                menu.insertItem(new TextLabel("" + i2 / 100 + "." + i2 % 100 + " %", 1), 5);
                // The left soft key gets command 21 only when there is a best score; handleCommand
                // then opens page 3.
                if (HG.bestScore > 0) {
                    menu.leftCommand = 21;
                    menu.leftKind = 3;
                }
                break;
            case 4:
                // Seven entries whose second argument steps by 8; the third is 1 while
                // progressLevel is below that entry's position, and 0 for the first entry.
                menu.insertItem(new CheckItem(37, 0, 0), 0);
                menu.insertItem(new CheckItem(38, 8, HG.progressLevel < 1 ? 1 : 0), 1);
                menu.insertItem(new CheckItem(39, 16, HG.progressLevel < 2 ? 1 : 0), 2);
                menu.insertItem(new CheckItem(40, 24, HG.progressLevel < 3 ? 1 : 0), 3);
                menu.insertItem(new CheckItem(41, 32, HG.progressLevel < 4 ? 1 : 0), 4);
                menu.insertItem(new CheckItem(42, 40, HG.progressLevel < 5 ? 1 : 0), 5);
                menu.insertItem(new CheckItem(43, 48, HG.progressLevel < 6 ? 1 : 0), 6);
                // Runs before layout, so it only stores pageArg as the initial selection; layout
                // keeps it and clamps it.
                menu.selectIndex(menu.pageArg, -1);
                break;
            case 6:
                // pageArg / 8 picks the string and becomes rightArg, so a pageArg of 16 gives
                // string 39 and rightArg 2. Command 14 then reopens page 4 with that arg, which
                // selects entry 2.
                menu.setTitle(GameAssets.getString(37 + menu.pageArg / 8));
                menu.insertItem(new ResetItem(menu.pageArg), 0);
                menu.rightCommand = 14;
                menu.rightKind = 4;
                menu.rightArg = menu.pageArg / 8;
                menu.leftCommand = 1;
                menu.leftKind = 1;
                GameAssets.playRandomEntry(1);
                break;
            case 9:
                break;
            case 10:
                HG.backupSaveData();
                break;
            case 16:
                // the year is cut out of the build timestamp
                menu.insertItem(new TextLabel("(c) " + "12-04-2010 12:03:28".substring(6, 10)), 0);
                // The version comes from the standard MIDlet-Version application property.
                menu.insertItem(new TextLabel(((MIDlet)HG.instance).getAppProperty("MIDlet-Version")), 3);
                break;
            case 17:
                // pageArg 5, passed only by command 7, gives a different label and left command 9;
                // any other value gives left command 10.
                if (menu.pageArg == 5) {
                    menu.insertItem(new TextLabel(99, (byte)0), 0);
                    menu.leftCommand = 9;
                    menu.leftKind = 1;
                } else {
                    menu.insertItem(new TextLabel(109, (byte)0), 0);
                    menu.leftCommand = 10;
                    menu.leftKind = 1;
                }
                break;
            case 18:
                if (menu.pageArg == 5) {
                    menu.insertItem(new TextLabel(100, (byte)0), 0);
                    menu.leftCommand = 9;
                    menu.leftKind = 1;
                } else {
                    menu.insertItem(new TextLabel(110, (byte)0), 0);
                    menu.leftCommand = 10;
                    menu.leftKind = 1;
                }
        }
    }

    /**
     * Runs menu commands by number; numbers not listed are ignored. Several commands push a new
     * MenuScreen and rely on the constructor to open the page and lay it out.
     */
    public static void handleCommand(MenuScreen menu, int command, int arg) {
        switch (command) {
            case 4:
                HG.pushScreen(new MenuScreen(5));
                return;
            case 7:
                // Commands 7 and 8 choose between confirmation page 18 (moves made on a level with
                // a non-zero state), page 17 (moves made) and an immediate loader start. Command 7
                // passes 5 to the page, which selects left command 9 there.
                if (HG.board.moveCount >= 1 && HG.levelStates[HG.currentLevel][0] > 0) {
                    HG.pushScreen(new MenuScreen(18, 5));
                } else if (HG.board.moveCount >= 1) {
                    HG.pushScreen(new MenuScreen(17, 5));
                } else {
                    HG.startLoader(3, 0, 20480);
                }
                return;
            case 8:
                if (HG.board.moveCount >= 1 && HG.levelStates[HG.currentLevel][0] > 0) {
                    HG.pushScreen(new MenuScreen(18));
                } else if (HG.board.moveCount >= 1) {
                    HG.pushScreen(new MenuScreen(17));
                } else {
                    HG.startLoader(3, HG.currentLevel, 20486);
                }
                break;
            case 13:
                // Clears HG.busy before either branch; with no screen on the stack, the loader
                // starts directly with arg.
                HG.busy = false;
                if (HG.hasScreen()) {
                    HG.pushScreen(new MenuScreen(6, arg));
                } else {
                    HG.startLoader(3, arg, 20486);
                }
                return;
            case 14:
                // Used by page 6's right soft key, whose rightArg is pageArg / 8, so page 4 opens
                // with that entry selected.
                HG.pushScreen(new MenuScreen(4, arg));
                return;
            case 20:
                // The cleared score is saved before goBack leaves the page.
                HG.bestScore = 0;
                HG.saveProgress();
                menu.goBack();
                return;
            case 21:
                // Reached from page 2's left soft key; leftArg is -1 there after reset.
                HG.pushScreen(new MenuScreen(3, arg));
                return;
        }
    }

    /**
     * Paints the backdrop and the frame around the items area. Two palette colours fill the top
     * and bottom halves, and sprite 0 is tiled along the middle. Rows of sprite 10 then cover the
     * area between the margins, with side pieces at each margin and corner and edge pieces along
     * itemsBottom.
     */
    public static void drawBackground(Graphics graphics, MenuScreen menu) {
        int i;
        graphics.setColor(GameAssets.getPaletteColor(10));
        graphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight / 2);
        graphics.setColor(GameAssets.getPaletteColor(11));
        graphics.fillRect(0, GameAssets.screenHeight / 2, GameAssets.screenWidth, GameAssets.screenHeight);
        
        // Runs until (i - 1) * width passes the screen width, drawing one tile beyond the right
        // edge so the strip always reaches it.
        for (i = 0; (i - 1) * GameAssets.getSpriteWidth(0) <= GameAssets.screenWidth; i++) {
            GameAssets.drawImageAt(graphics, i * GameAssets.getSpriteWidth(0), GameAssets.screenHeight / 2, 0);
        }
        
        int tileWidth = GameAssets.getSpriteWidth(10);
        int tileHeight = GameAssets.getSpriteHeight(10);
        
        // Rows stop once a row would start below itemsBottom minus half a tile.
        for (i = 0; i * tileHeight < menu.itemsBottom - tileHeight / 2; i++) {
            graphics.setClip(0, 0, menu.itemsRight, menu.itemsBottom);
            
            for (int i1 = 0; i1 * tileWidth + menu.leftMargin < menu.itemsRight; i1++) {
                GameAssets.drawSpriteFrame(graphics, i1 * tileWidth + menu.leftMargin, i * tileHeight, 10, 1, 20);
            }
            
            // The side pieces are clipped to stop half a tile above the bottom margin, leaving
            // room for the corner pieces.
            graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight - menu.bottomMargin - tileHeight / 2);
            GameAssets.drawSpriteFrame(graphics, menu.leftMargin, i * tileHeight, 10, 0, 17);
            GameAssets.drawSpriteFrame(graphics, GameAssets.screenWidth - menu.rightMargin, i * tileHeight, 10, 2, 17);
        }
        
        graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        GameAssets.drawSpriteFrame(graphics, menu.leftMargin, menu.itemsBottom, 10, 16, 3);
        GameAssets.drawSpriteFrame(graphics, GameAssets.screenWidth - menu.rightMargin, menu.itemsBottom, 10, 18, 3);
        // Clips the bottom edge to the span between the corners, so edge tiles do not overdraw
        // them.
        graphics.setClip(menu.leftMargin + tileWidth / 2, 0, menu.itemsWidth - tileWidth + 2 + 2, GameAssets.screenHeight);
        
        for (i = 0; i * tileWidth + menu.leftMargin < menu.itemsRight - tileWidth; i++) {
            GameAssets.drawSpriteFrame(graphics, i * tileWidth + menu.leftMargin + tileWidth / 2, menu.itemsBottom, 10, 17, 6);
        }
        
        graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
    }

    /**
     * Draws the title block, the layout decoration and every visible item for the current scroll
     * position. Before each item's paint it sets the static draw rectangle and clips to the items
     * area, and it restores the full-screen clip at the end.
     */
    public static void drawItems(Graphics graphics, MenuScreen menu) {
        String title = menu.title;
        // While HG.vibrationOn is set, the title is set again, which drops the cached title lines,
        // and the flag is cleared.
        if (HG.vibrationOn) {
            menu.setTitle(title);
            HG.vibrationOn = false;
        }
        
        if (title != null && !title.equals("")) {
            int i = 0;
            int lineHeight = GameAssets.getSpriteHeight(20);
            // The title block is as wide as the items area and centred on the screen; the block is
            // built only when titleLines is null.
            int x = (GameAssets.screenWidth - menu.itemsWidth) / 2;
            int width = menu.itemsWidth;
            int top = GameAssets.getFontHeight(0) + 10;
            int b1 = GameAssets.getPaletteColor(12);
            int b2 = GameAssets.getPaletteColor(13);
            if (menu.title != null) {
                if (menu.titleLines == null) {
                    menu.titleLines = GameAssets.createTextBlock(menu.titleLines, menu.title, x, lineHeight, width, top, 3, 1, b1, b2);
                }
                
                GameAssets.drawTextBlock(graphics, menu.titleLines, menu.title, 0);
                GameAssets.resetClip(graphics);
            }
        }
        
        // Layout 3 gets a framed box around the items area; all other layouts draw image 20 at the
        // top centre instead.
        switch (menu.layoutType) {
            case 3:
                GameAssets.drawFrame(graphics, menu.itemsLeft, menu.itemsTop, menu.itemsWidth, menu.itemsHeight, 7);
                break;
            default:
                GameAssets.drawImageAt(graphics, GameAssets.screenWidth / 2, 0, 20);
                break;
        }
        
        // Screen y of the first item, chosen so that content y scrollPos lands on the centre of
        // the area. With itemsTop 40, itemsHeight 200 and scrollPos 100, the first item starts at
        // 40.
        int y = menu.itemsTop + menu.itemsHeight / 2 - menu.scrollPos;
        
        for (int i1 = 0; i1 < menu.itemCount; i1++) {
            Widget item = menu.items[i1];
            int height = item.height;
            // Items that end above the title band are skipped, but their heights still advance y.
            if (y + height > menu.titleHeight) {
                drawX = menu.itemsLeft;
                drawY = y;
                drawMidY = y + height / 2;
                drawWidth = menu.itemsWidth;
                drawHeight = height;
                graphics.setClip(drawX, y < menu.itemsTop ? menu.itemsTop : y, drawWidth, drawHeight);
                // setClip replaces the clip, so this keeps the x and width from the line above and
                // sets the vertical extent to the full items area.
                graphics.setClip(graphics.getClipX(), menu.itemsTop, graphics.getClipWidth(), menu.itemsHeight);
                item.paint(graphics);
            }
            
            y += height;
            // Stops once the next item would start below the area.
            if (y > menu.itemsBottom) {
                break;
            }
        }
        
        graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
    }

    /**
     * Draws the scroll arrows and soft-key icons along the bottom edge. The left icon is leftKind
     * when a left command is set, else frame 1 when the selected item is dirty. The right icon is
     * rightKind when a right command is set, else frame 4 when there is history to go back to.
     */
    public static void drawScrollArrows(Graphics graphics, MenuScreen menu) {
        GameAssets.resetClip(graphics);
        Widget item = menu.getSelected();
        int leftIcon = menu.leftCommand != -1 ? menu.leftKind : (item.dirty ? 1 : -1);
        int rightIcon = menu.rightCommand != -1 ? menu.rightKind : (menu.hasHistory() ? 4 : -1);
        // The down arrow sits just right of the screen centre, and the up arrow is mirrored to its
        // left.
        if (menu.canScrollDown) {
            GameAssets.drawSprite(graphics, GameAssets.screenWidth / 2 + 2, GameAssets.screenHeight, 6, 6);
        }
        
        if (menu.canScrollUp) {
            GameAssets.drawSprite(graphics, GameAssets.screenWidth / 2 - 2 - GameAssets.getSpriteWidth(6), GameAssets.screenHeight, 6, 5);
        }
        
        if (leftIcon != -1) {
            GameAssets.drawSpriteFrame(graphics, 4, GameAssets.screenHeight, 2, 0, 36);
            GameAssets.drawSpriteFrame(graphics, 4 + GameAssets.getSpriteWidth(2) / 2, GameAssets.screenHeight - GameAssets.getSpriteHeight(2) / 2, 6, leftIcon, 3);
        }
        
        if (rightIcon != -1) {
            GameAssets.drawImageAt(graphics, GameAssets.screenWidth - 4, GameAssets.screenHeight, 2);
            GameAssets.drawSpriteFrame(graphics, GameAssets.screenWidth - 4 - GameAssets.getSpriteWidth(2) / 2, GameAssets.screenHeight - GameAssets.getSpriteHeight(2) / 2, 6, rightIcon, 3);
        }
    }

    /**
     * Returns a new 9-byte array with index 8 set to -1, indexes 1 and 6 set to 1, and every other
     * byte 0.
     */
    public static byte[] makeKeyRecord() {
        byte[] record = new byte[9];
        record[8] = -1;
        record[6] = 1;
        record[7] = 0;
        record[1] = 1;
        record[2] = 0;
        record[0] = 0;
        return record;
    }

    /**
     * Always false while no more-games menu is loaded, whatever the flag holds.
     */
    public static boolean isMoreGamesActive() {
        return moreGames != null ? moreGamesActive : false;
    }

    public static void clearMoreGamesActive() {
        moreGamesActive = false;
    }

    /**
     * Creates MoreGamesMenu by class name and configures it from its own string table. Any
     * Throwable, such as a missing class or a bad hex colour, is swallowed and stops the setup
     * where it happened. cursor marks the outcome: -1 when the strings fail to load, 0 for a
     * single link, and 2 for a full game list. enterState reads it to choose the button.
     */
    public static void initMoreGames() {
        try {
            moreGames = (MoreGamesMenu) Class.forName("MoreGamesMenu").newInstance();
            if (moreGames != null) {
                MoreGamesMenu games = moreGames;
                games.strings = new Hashtable();
                // Without strings the button is suppressed by the cursor check in enterState.
                if (!games.loadStrings()) {
                    games.cursor = -1;
                    return;
                }

                // The display name is registered as a new string and its id kept in state, which
                // enterState gives to the button; without a name, string 111 is used.
                String name = games.getString("moregames.name");
                if (name != null) {
                    games.state = GameAssets.addString(name, false);
                } else {
                    games.state = 111;
                }

                // The link is read from the application property named by the table; the table's
                // own URL is the fallback.
                games.title = GameAssets.getAppProperty(games.getString("moregames.url.jad.key"));
                if (games.title == null) {
                    games.title = games.getString("moregames.url");
                }

                if (games.title != null) {
                    // An http link, or wrap turned off, selects single-link mode.
                    if (MoreGamesMenu.isHttpUrl(games.title) || !games.wrap) {
                        games.cursor = 0;
                        return;
                    }
                } else {
                    if (games.getString("moregames.hook.images.and.link") != null
                            && games.getString("moregames.hook.images.and.link").equals("true")) {
                        games.wrap = true;
                    }

                    int i = 0;
                    int i1 = 0;
                    // Games are numbered from 1 and counted until the first missing name.
                    while (games.getString("moregames.game." + ++i + ".name") != null) {
                        String linkKey = games.getString(games.getString("moregames.game." + i + ".link.jad.key"));
                        if (games.wrap && !MoreGamesMenu.isHttpUrl(linkKey)
                                && !MoreGamesMenu.isHttpUrl(games.getString("moregames.game." + i + ".link"))) {
                            i1++;
                        }
                        games.count++;
                    }

                    // Under wrap, a list where no game has an http link leaves count at 0, which
                    // hides the button.
                    if (i1 == games.count && games.wrap) {
                        games.count = 0;
                        return;
                    }

                    // An operator entry counts as one extra slot after the games, at index count.
                    if (games.getString("moregames.operator.name") != null) {
                        games.count++;
                    }

                    if (games.getString("moregames.text.visit") != null) {
                        games.downloadUrl = games.getString("moregames.text.visit");
                    }

                    if (games.getString("moregames.text.back") != null) {
                        games.operatorText = games.getString("moregames.text.back");
                    }

                    if (games.getString("moregames.device.platformrequest") != null) {
                        games.browserAvailable = games.getString("moregames.device.platformrequest").equals("true");
                    }

                    if (games.getString("moregames.text.exitapp") != null) {
                        games.exitMode = true;
                    }

                    // Moves gameIndex forward to the first entry that has a link.
                    if (games.wrap) {
                        while (games.getLink(games.gameIndex) == null) {
                            games.gameIndex++;
                        }
                    }

                    // Each colour is parsed as hex, and the defaults are 0 for backgrounds and
                    // 16777215 (0xFFFFFF) for text.
                    String gameBg = games.getString("moregames.color.game.bg");
                    if (gameBg != null) {
                        games.colors[0] = Integer.parseInt(gameBg, 16);
                    } else {
                        games.colors[0] = 0;
                    }

                    String gameDesc = games.getString("moregames.color.game.desc");
                    if (gameDesc != null) {
                        games.colors[1] = Integer.parseInt(gameDesc, 16);
                    } else {
                        games.colors[1] = 16777215;
                    }

                    String opBg = games.getString("moregames.color.operator.bg");
                    if (opBg != null) {
                        games.colors[2] = Integer.parseInt(opBg, 16);
                    } else {
                        games.colors[2] = 0;
                    }

                    String opDesc = games.getString("moregames.color.operator.desc");
                    if (opDesc != null) {
                        games.colors[3] = Integer.parseInt(opDesc, 16);
                    } else {
                        games.colors[3] = 16777215;
                    }

                    String naBg = games.getString("moregames.color.na.bg");
                    if (naBg != null) {
                        games.colors[4] = Integer.parseInt(naBg, 16);
                    } else {
                        games.colors[4] = 0;
                    }

                    String naDesc = games.getString("moregames.color.na.desc");
                    if (naDesc != null) {
                        games.colors[5] = Integer.parseInt(naDesc, 16);
                    } else {
                        games.colors[5] = 16777215;
                    }

                    // Set only after every step above succeeded.
                    games.cursor = 2;
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Code 1 opens the stored link when it is non-empty and deactivates the menu; any other code
     * calls layout on the menu and marks it active.
     */
    public static void moreGamesKey(int key) {
        if (moreGames != null) {
            MoreGamesMenu games = moreGames;
            boolean active;
            switch (key) {
                case 1:
                    if (games.title != null && games.title.length() != 0) {
                        GameAssets.openUrl(games.title);
                    }
                    active = false;
                    break;
                default:
                    games.layout();
                    active = true;
                    break;
            }
            moreGamesActive = active;
        }
    }

    /**
     * Calls layout on the loaded menu without changing the active flag.
     */
    public static void stopMoreGames() {
        if (moreGames != null) {
            moreGames.layout();
        }
    }

    /**
     * While there are no lines or the delay is positive, the delay drops by 30 per tick. After
     * that the text advances one pixel per tick while it is taller than the visible height textY.
     */
    public static void tickMoreGames() {
        if (moreGames != null) {
            MoreGamesMenu games = moreGames;
            if (games.lines == null || games.scrollDelay > 0) {
                games.scrollDelay -= 30;
                return;
            }

            if (games.lines.length * GameAssets.getFontHeight(1) > games.textY) {
                games.scrollOffset++;
            }
        }
    }

    /**
     * Fills the screen with the background colour and draws the current entry's icon, the looping
     * description, the browse arrows and the two bottom soft keys. The operator entry at index
     * count has its own colour pair, chosen by browserAvailable.
     */
    public static void drawMoreGames(Graphics graphics) {
        if (moreGames != null) {
            MoreGamesMenu games = moreGames;
            GameAssets.resetClip(graphics);
            GameAssets.fillScreen(graphics, games.colors[0]);
            graphics.setColor(games.colors[1]);

            if (!games.inDescription) {
                if (games.getString("moregames.operator.name") != null && games.gameIndex == games.count) {
                    if (games.browserAvailable) {
                        GameAssets.fillScreen(graphics, games.colors[2]);
                        graphics.setColor(games.colors[3]);
                    } else {
                        GameAssets.fillScreen(graphics, games.colors[4]);
                        graphics.setColor(games.colors[5]);
                    }
                    if (games.gameIcon != null) {
                        graphics.drawImage(games.gameIcon, GameAssets.screenWidth, GameAssets.screenHeight - games.iconHeight, 40);
                    }
                } else if (games.gameIcon != null) {
                    // Anchor 17 is TOP|HCENTER, so the icon hangs centred 5 pixels below the top.
                    graphics.drawImage(games.gameIcon, GameAssets.screenWidth >> 1, 5, 17);
                }
            }

            // description text scrolls in a loop with two blank lines between passes
            if (games.lines != null && games.lines.length > 1) {
                int lineHeight = GameAssets.getFontHeight(1);
                int rows = games.lines.length + 2;
                int y = games.gap - games.scrollOffset % lineHeight;
                int line = games.scrollOffset / lineHeight % rows;
                graphics.setClip(games.margin, games.gap, games.textWidth, games.textY);
                graphics.setFont(GameAssets.getFont(1));

                for (int row = 0; row < rows; row++) {
                    if (line < games.lines.length) {
                        GameAssets.drawText(graphics, GameAssets.screenWidth >> 1, y, games.lines[line], 1, 17, 0, games.colors[1], 0);
                    }

                    y += lineHeight;
                    // Rows past the last line stay blank and the index wraps to 0, which keeps the
                    // loop continuous.
                    if (++line >= rows) {
                        line = 0;
                    }
                }
            }

            // i marks whether the current entry has a link to open, either directly or through a
            // link key. For the operator entry, browserAvailable decides instead, and in
            // description mode with no browser it is turned off.
            int i = 0;
            if (games.getString("moregames.game." + games.gameIndex + ".link") != null) {
                i = 1;
            }

            String s = games.getString("moregames.game." + games.gameIndex + ".link.jad.key");
            if (s != null && games.getString(s) != null) {
                i = 1;
            }

            if (games.getString("moregames.operator.link") != null && games.gameIndex == games.count) {
                if (games.browserAvailable) {
                    i = 1;
                } else {
                    i = 0;
                }
            }

            if (games.inDescription && !games.browserAvailable) {
                i = 0;
            }

            // Under wrap only entries with a link count; the browse arrows need more than one such
            // entry.
            int c = games.count;
            if (games.wrap) {
                c = 0;

                for (int i1 = 0; i1 <= games.count; i1++) {
                    if (games.getLink(i1) != null) {
                        c++;
                    }
                }
            }

            if (games.softkeyIcon != null && c > 1 && games.count > 1 && !games.inDescription) {
                graphics.setClip(0, 0, games.iconWidth, GameAssets.screenHeight);
                // softkeyIcon is a strip of cells iconWidth wide. Offsetting the image by -5 *
                // iconWidth inside a one-cell clip shows cell 5 on the left, and the right arrow
                // shows cell 4 the same way.
                graphics.drawImage(games.softkeyIcon, -(5 * games.iconWidth), (GameAssets.screenHeight >> 1) - (games.iconHeight >> 1), 20);
                graphics.setClip(GameAssets.screenWidth - games.iconWidth, 0, games.iconWidth, GameAssets.screenHeight);
                graphics.drawImage(games.softkeyIcon, GameAssets.screenWidth - games.iconWidth - 4 * games.iconWidth, (GameAssets.screenHeight >> 1) - (games.iconHeight >> 1), 20);
            }

            // Bottom-left shows cell 0 when there is a link; with no icon strip, the visit text is
            // drawn with anchor 36 (BOTTOM|LEFT).
            if (i != 0 && games.softkeyIcon != null) {
                graphics.setClip(0, GameAssets.screenHeight - games.iconHeight, games.iconWidth, games.iconHeight);
                graphics.drawImage(games.softkeyIcon, 0 * games.iconWidth, GameAssets.screenHeight - games.iconHeight, 20);
            } else if (i != 0 && games.softkeyIcon == null && games.downloadUrl != null) {
                graphics.setClip(0, GameAssets.screenHeight - games.iconHeight, GameAssets.screenWidth, games.iconHeight);
                graphics.drawString(games.downloadUrl, 0, GameAssets.screenHeight, 36);
            }

            // Bottom-right shows cell 1 whenever the strip exists; the text fallback uses anchor
            // 40 (BOTTOM|RIGHT).
            if (games.softkeyIcon != null) {
                graphics.setClip(GameAssets.screenWidth - games.iconWidth, GameAssets.screenHeight - games.iconHeight, games.iconWidth, games.iconHeight);
                graphics.drawImage(games.softkeyIcon, GameAssets.screenWidth - games.iconWidth - 1 * games.iconWidth, GameAssets.screenHeight - games.iconHeight, 20);
            } else if (i != 0 && games.softkeyIcon == null && games.downloadUrl != null) {
                graphics.setClip(0, GameAssets.screenHeight - games.iconHeight, GameAssets.screenWidth, games.iconHeight);
                graphics.drawString(games.operatorText, GameAssets.screenWidth, GameAssets.screenHeight, 40);
            }
        }
    }

    /**
     * The loaded menu gets the key first. If it leaves code 8 unhandled while the menu is active,
     * code 8 closes it and counts as handled.
     */
    public static boolean routeMoreGamesKey(int key) {
        if (moreGames == null) {
            return false;
        } else {
            boolean handled = moreGames.handleKey(key);
            if (!handled && moreGames != null && key == 8 && moreGamesActive) {
                moreGamesActive = false;
                handled = true;
            }

            return handled;
        }
    }

    /**
     * Maps taps to key codes through four hot zones, each twice the icon size: left middle gives
     * 3, right middle 4, bottom-left 7 and bottom-right 8. The middle zones are tested first, so
     * where zones overlap they win. With iconWidth 20 the left zones span x 0..40.
     */
    public static boolean handleMoreGamesPointer(int x, int y) {
        if (moreGames == null) {
            return false;
        } else {
            MoreGamesMenu games = moreGames;
            int py = y;
            int px = x;
            if (px >= 0 && px <= games.iconWidth << 1 && py >= (GameAssets.screenHeight >> 1) - games.iconHeight && py <= (GameAssets.screenHeight >> 1) + games.iconHeight) {
                return games.handleKey(3);
            } else if (px >= GameAssets.screenWidth - (games.iconWidth << 1) && px <= GameAssets.screenWidth
                    && py >= (GameAssets.screenHeight >> 1) - games.iconHeight && py <= (GameAssets.screenHeight >> 1) + games.iconHeight) {
                return games.handleKey(4);
            } else if (px >= 0 && px <= games.iconWidth << 1 && py >= GameAssets.screenHeight - (games.iconHeight << 1) && py <= GameAssets.screenHeight) {
                return games.handleKey(7);
            } else {
                return px >= GameAssets.screenWidth - (games.iconWidth << 1) && px <= GameAssets.screenWidth
                        && py >= GameAssets.screenHeight - (games.iconHeight << 1) && py <= GameAssets.screenHeight ? games.handleKey(8) : false;
            }
        }
    }
}
