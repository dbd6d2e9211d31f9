import java.io.DataInputStream;
import java.io.IOException;

/**
 * Cell-based board data for a level.
 * Stores the tile grid, start values, walls, slides, pushes, targets, and triples.
 * Provides utility methods to query tile types and set individual tiles.
 */
public final class Level {
  public int moveLimit;
  public int winRule;

  /** Cell grid dimensions */
  private Tile[] tiles;
  public GridSize size;

  /** Target locations on the board */
  public Target[] targets;
  public int targetCount;

  /** Layout slots and counts */
  public LayoutSlot[] walls;
  public LayoutSlot[] slides;
  public LayoutSlot[] pushes;
  public int wallCount;
  public int slideCount;
  public int pushCount;

  /** Multi-cell item triples */
  public PositionTriple[] triples;
  public int tripleCount;

  /**
   * Creates a new level with the given dimensions and start values.
   *
   * @param size Cell grid dimensions (dx, dy)
   * @param moveLimit Move allowance from the level header
   * @param winRule Win rule from the level header
   */
  private Level(GridSize size, int moveLimit, int winRule) {
    // All item arrays are fixed at 20 entries. A 21st wall, slide, push, target or triple throws
    // ArrayIndexOutOfBoundsException.
    tiles = new Tile[size.dx * size.dy];
    targets = new Target[20];
    targetCount = 0;
    walls = new LayoutSlot[20];
    slides = new LayoutSlot[20];
    pushes = new LayoutSlot[20];
    wallCount = 0;
    slideCount = 0;
    pushCount = 0;
    triples = new PositionTriple[20];
    this.size = size;
    wallCount = 0;
    slideCount = 0;
    pushCount = 0;
    tripleCount = 0;
    this.winRule = winRule;
    this.moveLimit = moveLimit;
  }

  /**
   * Converts grid coordinates to a flat tile index.
   * Rows are stored from bottom to top internally.
   */
  public final int toIndex(int x, int y) {
    // This flips rows, so y = 0 maps to the last stored row. getTile and setTile do not flip, so
    // do not mix the two indexings.
    return (size.dy - y - 1) * size.dx + x;
  }

  /**
   * Gets the tile data at the given grid coordinates.
   */
  public final Tile getTile(int x, int y) {
    return tiles[y * size.dx + x];
  }

  /**
   * Sets the tile data at the given grid coordinates.
   */
  public final void setTile(int x, int y, int type, int value) {
    tiles[y * size.dx + x] = new Tile(type, value);
  }

  /**
   * Adds a wall layout slot to the level.
   */
  private void addWall(Cell gridPosition, int screenLeft, int screenTop, boolean isRef) {
    walls[wallCount] = new LayoutSlot(gridPosition, screenLeft, screenTop, isRef);
    // These reassign the same values the constructor received.
    walls[wallCount].layout = gridPosition;
    walls[wallCount].left = screenLeft;
    walls[wallCount].top = screenTop;
    walls[wallCount].visible = isRef;
    wallCount++;
  }

  /**
   * Reads a level from a data stream.
   *
   * Format:
   * - 2 bytes: width
   * - 2 bytes: height
   * - 1 byte: move limit
   * - 1 byte: win rule
   * - 1 byte: unused
   * - 3 x 4 bytes: unused
   * - 1 byte: item count
   * - Per item: 1 byte x, 1 byte y, 2 value bytes, 1 byte type
   * - 1 byte: target count
   * - Per target: 1 byte x, 1 byte y, 1 unused byte
   * - 1 byte: triple count
   * - Per triple: three pairs of x and y bytes
   * - Per tile: one byte, from the last row to the first
   *
   * Y values are stored flipped (5 - y).
   *
   * @param dataStream Data stream positioned at start of level data
   * @return The level read so far, or null if the header could not be read
   */
  public static Level readLevel(DataInputStream dataStream) {
    GridSize dimensions = new GridSize();
    Level level = null;
    try {
      dimensions.dx = dataStream.readShort();
      dimensions.dy = dataStream.readShort();
      // Bytes are signed, so values above 127 read as negative.
      byte moveLimit = dataStream.readByte();
      byte winRule = dataStream.readByte();
      // The format comment lists the item value fields in a different order from the reads; the
      // code takes orientation, then value, then type.
      dataStream.readByte();
      dataStream.readInt(); // unused
      dataStream.readInt(); // unused
      dataStream.readInt(); // unused
      level = new Level(dimensions, moveLimit, winRule);

      // Read items
      int itemCount = dataStream.readByte();
      for (int i = 0; i < itemCount; i++) {
        int itemX = dataStream.readByte();
        // The flip uses 5 - y, which assumes 6 rows whatever height the header gives.
        int itemY = 5 - dataStream.readByte();
        int itemOrientation = dataStream.readByte();
        int itemVarId = dataStream.readByte();
        int itemType = dataStream.readByte();
        // Types other than 0 to 3 are read and ignored.
        switch (itemType) {
          case 0:
          {
            // The layout values are stored as the file byte minus one, so 0 becomes -1.
            level.addWall(new Cell(itemX, itemY), itemOrientation - 1, itemVarId - 1, false);
            break;
          }
          case 1:
          {
            level.addWall(new Cell(itemX, itemY), itemOrientation - 1, itemVarId - 1, true);
            break;
          }
          case 2:
          {
            Cell position = new Cell(itemX, itemY);
            int tile = itemVarId - 1;
            int dir = itemOrientation - 1;
            Cell pos2 = position;
            int dir2 = dir;
            int tile2 = tile;
            Level self = level;
            self.slides[self.slideCount] =
                new LayoutSlot(pos2, dir2, tile2, false);
            self.slides[self.slideCount].layout = pos2;
            self.slides[self.slideCount].left = dir2;
            self.slides[self.slideCount].top = tile2;
            self.slideCount++;
            break;
          }
          case 3:
          {
            Cell position = new Cell(itemX, itemY);
            int tile = itemVarId - 1;
            int dir = itemOrientation - 1;
            Cell pos2 = position;
            int dir2 = dir;
            int tile2 = tile;
            Level self = level;
            self.pushes[self.pushCount] =
                new LayoutSlot(pos2, dir2, tile2, false);
            self.pushes[self.pushCount].layout = pos2;
            self.pushes[self.pushCount].left = dir2;
            self.pushes[self.pushCount].top = tile2;
            self.pushCount++;
            break;
          }
        }
      }

      // Read targets
      int targetCount = dataStream.readByte();
      for (int i = 0; i < targetCount; i++) {
        int tx = dataStream.readByte();
        int ty = 5 - dataStream.readByte();
        dataStream.readByte();
        Cell pos = new Cell(tx, ty);
        level.targets[level.targetCount] = new Target(pos);
        level.targets[level.targetCount].position = pos;
        level.targetCount++;
      }

      // Read multi-cell triples
      int tripleCount = dataStream.readByte();
      for (int i = 0; i < tripleCount; i++) {
        int c1x = dataStream.readByte();
        int c1y = 5 - dataStream.readByte();
        int c2x = dataStream.readByte();
        int c2y = 5 - dataStream.readByte();
        int c3x = dataStream.readByte();
        int c3y = 5 - dataStream.readByte();
        Cell pos1 = new Cell(c1x, c1y);
        Cell pos2 = new Cell(c2x, c2y);
        Cell pos3 = new Cell(c3x, c3y);
        Cell p2 = pos2;
        Cell p1 = pos1;
        Level self = level;
        self.triples[self.tripleCount] =
            new PositionTriple(p1, p2, pos3);
        self.triples[self.tripleCount].start = p1;
        self.triples[self.tripleCount].middle = p2;
        self.triples[self.tripleCount].end = pos3;
        self.tripleCount++;
      }

      // Read board tiles, from the last row to the first
      for (int row = dimensions.dy - 1; row >= 0; row--) {
        for (int col = 0; col < dimensions.dx; col++) {
          int tileVal = dataStream.readByte();
          // Negative bytes mark type 1 and keep their raw value. Non-negative bytes are replaced
          // by toIndex(col, row), so the stored byte value itself is discarded.
          if (tileVal >= 0)
            tileVal = (dimensions.dy - row - 1) * dimensions.dx + col;
          level.setTile(col, row, tileVal < 0 ? 1 : 0, tileVal);
        }
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    // On an IOException, a partially filled level is returned, or null if the failure came before
    // construction.
    return level;
  }
}
