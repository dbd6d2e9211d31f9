import javax.microedition.lcdui.Graphics;

/**
 * Level picker of menu page 6: the 8 levels of one block in two rows of four, finished levels
 * marked. Keys move the choice; fire, the left soft key or a tap on a level starts it.
 */
public final class ResetItem extends Widget {
    private int firstLevel;
    private int choice;

    /**
     * Shows the block holding level, with level chosen; -1, the continue level once every level is
     * solved, shows the first block.
     */
    public ResetItem(int level) {
        this.dirty = true;
        // Example: level 13 gives first level 8 and choice 5. Java division truncates, so -1 gives
        // 0.
        this.firstLevel = level / 8 * 8;
        this.choice = level < 0 ? 0 : level % 8;
    }

    public final void onLayout() {
        this.height = 4 * GameAssets.getFontHeight(0);
    }

    /**
     * Keys 3 and 4 step the choice left and right, 2 and 5 switch the row; 6 and 7 start the
     * chosen level.
     */
    public final boolean handleKey(int key) {
        switch (key) {
            case 2:
            case 5:
                // Adding 4 mod 8 switches the row and keeps the column, so 1 becomes 5.
                choice = (choice + 4) % 8;
                return true;
            case 3:
                // Adding 7 mod 8 steps back one, so 0 wraps to 7.
                choice = (choice + 7) % 8;
                return true;
            case 4:
                choice = (choice + 1) % 8;
                return true;
            case 6:
            case 7:
                HG.handleCommand(2, firstLevel + choice);
                return true;
        }
        return false;
    }

    /**
     * y is measured from the top of the item, which is the page's first. A press chooses the level
     * under it and the release starts it.
     */
    public final boolean handleDrag(int x, int y, boolean end) {
        // Division truncates toward zero, so points just left of itemsLeft or above the item still
        // map to column or row 0.
        int column = (x - owner.itemsLeft) * 4 / owner.itemsWidth;
        int row = y * 2 / height;
        if (column < 0 || column > 3 || row < 0 || row > 1) {
            return false;
        }
        choice = row * 4 + column;
        if (end) {
            HG.handleCommand(2, firstLevel + choice);
        }
        return true;
    }

    public final void paint(Graphics g) {
        int cellWidth = owner.itemsWidth / 4;
        int cellHeight = height / 2;
        for (int i = 0; i < 8; i++) {
            int x = owner.itemsLeft + (i % 4) * cellWidth;
            int y = MenuScreen.drawY + (i / 4) * cellHeight;
            if (i == choice) {
                g.setColor(GameAssets.getPaletteColor(19));
                g.drawRect(x + 1, y + 1, cellWidth - 3, cellHeight - 3);
            }
            // levelStates must have at least firstLevel + 8 rows.
            if (HG.levelStates[firstLevel + i][0] != 0) {
                GameAssets.drawSpriteFrame(g, x + cellWidth - 2, y + 2, 16, 1, 8);
            }
            GameAssets.drawText(g, x + cellWidth / 2, y + cellHeight / 2, String.valueOf(firstLevel + i + 1), 0, 3, 1,
                    GameAssets.getPaletteColor(i == choice ? 19 : 16), GameAssets.getPaletteColor(i == choice ? 20 : 17));
        }
    }
}
