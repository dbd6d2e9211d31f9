/**
 * Moves the player on the board grid in response to direction codes.
 * Keeps track of the player's current position on the grid.
 */
public final class PlayerMover {
  /** Current position of the player on the grid */
  public Cell position = null;

  /** Piece associated with this mover */
  public Piece piece = null;
  
  /**
   * Starts at the top-left cell (0, 0); piece is left null and is never read here.
   */
  public PlayerMover() {
    position = new Cell(0, 0);    
  }

  /**
   * Attempts to move the player in the given direction (if the target cell
   * is on the board). Updates the position on success.
   * 
   * @param direction Direction code: 2 and 5 move along rows (row - 1, row + 1),
   *                  3 and 4 move along columns (column - 1, column + 1)
   */
  public final void move(int direction) {
    // Any code other than 2 to 5 is ignored. A move that would leave the grid leaves the position
    // unchanged.
    switch (direction) {
      case 4:
        if (isOnBoard(new Cell(position.row + 1, position.col)))
          position.row++;
        break;
      case 5:
        if (isOnBoard(new Cell(position.row, position.col + 1)))
          position.col++;
        break;
      case 3:
        if (isOnBoard(new Cell(position.row - 1, position.col)))
          position.row--;
        break;
      case 2:
        if (isOnBoard(new Cell(position.row, position.col - 1)))
          position.col--;
        break;
    }
  }

  /**
   * Checks if a cell is within the bounds of the 8 x 6 board grid.
   * 
   * @param target Cell to check
   * @return true if the cell is valid and on the board
   */
  private static boolean isOnBoard(Cell target) {
    // Bounds are fixed at 8 columns by 6 rows; the piece field is not consulted.
    return target.row >= 0 && target.row < 8
        && target.col >= 0 && target.col < 6;
  }
}
