/*
 * Models a board piece with six faces whose levels roll as it steps one cell in one of four
 * directions, opposite faces summing to 5. prepareMoves opens a new history turn and computes
 * routes from the panel face level through Offset rays filtered by the Controller; move then
 * records a forward step (mode 0) or unwinds one (mode 1), rolling faces and position, and
 * advanceStep counts reach down or back up. tryMoveTo and undoStep replay recorded steps backwards
 * through the PathWalker view, and dropPiece closes the turn and notifies the Controller. One
 * callback field holds the action for whichever animation step was started last.
 */
import java.util.Vector;

public final class Piece {
   private Controller level;
   public Faces layout;
   public int kind;
   public boolean frozen;
   public boolean selected;
   public Cell position;
   /**
    * Steps left this turn: set to panel level plus one, lowered by forward steps and raised by
    * undone ones; at 1, move asks the Controller to approve the step.
    */
   private int reach;
   /**
    * Vector of rays, each a Vector of Offset cells.
    */
   public Vector routes;
   public Vector reachable;
   /**
    * Stack of turns, each a Vector of Move, kept at 50 entries or fewer by prepareMoves.
    */
   private Vector history;
   public Vector trail;
   public PathWalker view;
   /**
    * cancelPending and hasPending tell dropPiece to pop the current turn.
    */
   private boolean cancelPending;
   private boolean hasPending;
   private Action callback;
   private boolean ready;
   /**
    * 0 for forward steps started by applyPath, 1 for backward replay started by tryMoveTo; move
    * and advanceStep branch on it.
    */
   private int mode;
   /**
    * Given the panel and tertiary levels, gives the secondary level; -1 where the two are equal or
    * opposite, as at [0][0] and [0][5].
    */
   private static int[][] transitions = new int[][]{{-1, 2, 4, 1, 3, -1}, {3, -1, 0, 5, -1, 2}, {1, 5, -1, -1, 0, 4}, {4, 0, -1, -1, 5, 1}, {2, -1, 5, 0, -1, 3}, {-1, 3, 1, 4, 2, -1}};
   private static boolean[][] transitionFlags = new boolean[][]{{false, false, false, false, false, false}, {true, false, false, false, false, true}, {true, false, false, false, false, true}, {false, false, false, false, false, false}, {false, false, false, false, false, false}, {false, true, false, false, true, false}};

   public Piece(Controller level, int kind, int panelLevel, int tertiaryLevel) {
      this.kind = kind;
      this.level = level;
      this.history = new Vector(50);
      this.trail = new Vector();
      this.layout = new Faces();
      this.view = new PathWalker(this);
      // opposite faces always sum to 5
      this.layout.panel.level = panelLevel;
      this.layout.overlay.level = 5 - panelLevel;
      this.layout.tertiary.level = tertiaryLevel;
      this.layout.quaternary.level = 5 - tertiaryLevel;
      this.layout.secondary.level = transitions[panelLevel][tertiaryLevel];
      this.layout.primary.level = 5 - transitions[panelLevel][tertiaryLevel];
      this.layout.panel.muted = transitionFlags[this.layout.panel.level][this.layout.tertiary.level];
      this.layout.overlay.muted = transitionFlags[this.layout.overlay.level][this.layout.quaternary.level];
      this.layout.tertiary.muted = transitionFlags[this.layout.tertiary.level][this.layout.overlay.level];
      this.layout.quaternary.muted = transitionFlags[this.layout.quaternary.level][this.layout.panel.level];
      this.layout.primary.muted = transitionFlags[this.layout.primary.level][this.layout.tertiary.level];
      this.layout.secondary.muted = transitionFlags[this.layout.secondary.level][this.layout.tertiary.level];
   }

   /**
    * Null unless the piece is ready; otherwise the current turn's Move list.
    */
   public final Vector latestMoves() {
      Vector moves = null;
      if(this.ready) {
         moves = (Vector)this.history.lastElement();
      }

      return moves;
   }

   /**
    * Direction 0 is row + 1, 1 is row - 1, 2 is col + 1 and 3 is col - 1, as in neighbor: the four
    * faces around the axis rotate one place, the two faces on the axis flip muted, and the
    * selection position follows when this kind 1 piece is the selected one. Any other direction
    * changes nothing.
    */
   private void rotateBoard(int direction) {
      Face swap;
      switch(direction) {
      case 0:
         swap = this.layout.panel;
         this.layout.panel = this.layout.tertiary;
         this.layout.tertiary = this.layout.overlay;
         this.layout.overlay = this.layout.quaternary;
         this.layout.quaternary = swap;
         this.layout.primary.muted = !this.layout.primary.muted;
         this.layout.secondary.muted = !this.layout.secondary.muted;
         ++this.position.row;
         if(this.kind == 1 && this == this.level.selection.piece) {
            ++this.level.selection.position.row;
         }
         break;
      case 1:
         swap = this.layout.panel;
         this.layout.panel = this.layout.quaternary;
         this.layout.quaternary = this.layout.overlay;
         this.layout.overlay = this.layout.tertiary;
         this.layout.tertiary = swap;
         this.layout.primary.muted = !this.layout.primary.muted;
         this.layout.secondary.muted = !this.layout.secondary.muted;
         --this.position.row;
         if(this.kind == 1 && this == this.level.selection.piece) {
            --this.level.selection.position.row;
            return;
         }
         break;
      case 2:
         swap = this.layout.panel;
         this.layout.panel = this.layout.primary;
         this.layout.primary = this.layout.overlay;
         this.layout.overlay = this.layout.secondary;
         this.layout.secondary = swap;
         this.layout.tertiary.muted = !this.layout.tertiary.muted;
         this.layout.quaternary.muted = !this.layout.quaternary.muted;
         ++this.position.col;
         if(this.kind == 1 && this == this.level.selection.piece) {
            ++this.level.selection.position.col;
            return;
         }
         break;
      case 3:
         swap = this.layout.panel;
         this.layout.panel = this.layout.secondary;
         this.layout.secondary = this.layout.overlay;
         this.layout.overlay = this.layout.primary;
         this.layout.primary = swap;
         this.layout.tertiary.muted = !this.layout.tertiary.muted;
         this.layout.quaternary.muted = !this.layout.quaternary.muted;
         --this.position.col;
         if(this.kind == 1 && this == this.level.selection.piece) {
            --this.level.selection.position.col;
            return;
         }
      }

   }

   /**
    * Flattens all routes, keeping the first Offset seen for each row and column.
    */
   private void rebuildReachable() {
      this.reachable = null;
      Vector unique = new Vector();

      for(short i = 0; i < this.routes.size(); ++i) {
         Vector route = (Vector)this.routes.elementAt(i);

         for(short j = 0; j < route.size(); ++j) {
            if(!containsMove((Offset)route.elementAt(j), unique)) {
               unique.addElement(route.elementAt(j));
            }
         }
      }

      this.reachable = unique;
   }

   /**
    * Matches by column and row, not by object identity.
    */
   private static boolean containsMove(Offset move, Vector moves) {
      for(short i = 0; i < moves.size(); ++i) {
         Offset other = (Offset)moves.elementAt(i);
         if(other.column == move.column && other.row == move.row) {
            return true;
         }
      }

      return false;
   }

   /**
    * Frozen pieces skip everything and keep their current ready state.
    */
   public final void prepareMoves() {
      if(!this.frozen) {
         this.trail.removeAllElements();
         this.trail.addElement(new GridPoint(this.position, 7));

         // Trimming to 49 before the new turn is added keeps the history at 50 turns at most.
         while(this.history.size() > 49) {
            this.history.removeElement(this.history.firstElement());
         }

         this.history.addElement(new Vector(6));
         this.reach = this.layout.panel.level + 1;
         // Rays are requested with the panel level, one less than reach: panel level 2 gives reach
         // 3 and getRays(2, ...).
         this.routes = Offset.getRays(this.reach - 1, this.position.row, this.position.col);
         this.routes = Offset.filterValid(this.routes, this.level, this.kind);
         this.rebuildReachable();
         this.ready = true;
      }
   }

   /**
    * Returns the steps of the first route that contains the cell, from the route's start up to and
    * including it; the list is cleared after each route without a match, so no match gives null.
    */
   public final Vector pathTo(int column, int row) {
      boolean found = false;
      Vector path = new Vector();

      for(int i = 0; i < this.routes.size(); ++i) {
         Vector route = (Vector)this.routes.elementAt(i);

         for(int j = 0; j < route.size(); ++j) {
            Offset step = (Offset)route.elementAt(j);
            path.addElement(step);
            if(step.column == column && step.row == row) {
               found = true;
               break;
            }
         }

         if(found) {
            break;
         }

         path.removeAllElements();
      }

      if(path.size() == 0) {
         path = null;
      }

      return path;
   }

   public final void applyPath(Vector path) {
      this.mode = 0;
      // A null or empty path leaves the view untouched, though mode is still set to 0.
      if(path != null && path.size() > 0) {
         if(this.view != null) {
            this.view.setPath(path);
         }
      }
   }

   /**
    * Mode stays 1 even when the cell is not found or there is no view.
    */
   public final boolean tryMoveTo(int row, int col) {
      if(!this.ready) {
         return false;
      }

      this.mode = 1;
      Vector moves = (Vector)this.history.lastElement();
      Vector path = new Vector();
      boolean found = false;

      // walk the recorded moves backwards until the requested cell
      for(int i = moves.size() - 1; i >= 0; --i) {
         Cell cell = ((Move)moves.elementAt(i)).cell;
         // Recorded cells A, B, C with target A give the path C, B, A.
         path.addElement(new Offset(cell.row, cell.col));
         if(cell.row == row && cell.col == col) {
            found = true;
            break;
         }
      }

      if(found && this.view != null) {
         this.view.setPath(path);
         return true;
      }

      return false;
   }

   /**
    * With turns already recorded the callback runs at once; otherwise hasPending stays set so
    * dropPiece pops the turn and runs it later.
    */
   public final void start(Action callback) {
      this.ready = true;
      this.callback = callback;
      this.hasPending = true;
      if(this.history.size() > 0) {
         this.hasPending = false;
         this.callback.run();
      }

   }

   /**
    * Clears ready, so latestMoves returns null afterwards; hasPending is left as it is.
    */
   private void popHistory() {
      this.ready = false;
      this.cancelPending = false;
      if(this.history.size() > 0) {
         this.history.removeElementAt(this.history.size() - 1);
      }

      this.callback.run();
   }

   /**
    * cancelPending makes the later dropPiece pop the turn; a turn with no moves is popped at once.
    */
   public final void undoStep(Action callback) {
      this.callback = callback;
      this.ready = true;
      this.cancelPending = true;
      Vector moves = (Vector)this.history.lastElement();
      if(moves != null && moves.size() > 0) {
         Cell first = ((Move)moves.elementAt(0)).cell;
         if(this.kind == 1) {
            HG.board.selection.piece = this;
            this.level.selection.position.row = this.position.row;
            this.level.selection.position.col = this.position.col;
         }

         // Replays the whole turn back to the cell of its first recorded step.
         this.tryMoveTo(first.row, first.col);
      } else {
         this.popHistory();
      }

   }

   /**
    * beginDrag, startReturn and startSettle each store the callback and start a view action; the
    * notify methods run whichever callback was stored last.
    */
   public final void beginDrag(Action callback) {
      this.callback = callback;
      this.view.start();
   }

   public final void notifyFinished() {
      this.callback.run();
   }

   public final void notifyCancelled() {
      this.callback.run();
   }

   public final void startReturn(Action callback) {
      this.callback = callback;
      this.view.openOptions();
   }

   public final void startSettle(Action callback) {
      this.callback = callback;
      this.view.pauseTurn();
   }

   public final void notifyReset() {
      this.callback.run();
   }

   // true when no legal move is left from the current position
   public final boolean checkDeadlock() {
      // Uses the panel level directly, the same value prepareMoves passes as reach - 1, and sets
      // selected even on a frozen piece, unlike setSelected.
      Vector rays = Offset.getRays(this.layout.panel.level, this.position.row, this.position.col);
      this.selected = Offset.filterValid(rays, this.level, this.kind).size() <= 0;
      return this.selected;
   }

   public final boolean move(Cell target) {
      boolean allowed = true;
      // Only the last step of a turn needs the Controller's approval through connectTo.
      if(this.reach == 1) {
         allowed = this.level.connectTo(this, target);
      }

      if(allowed) {
         // A non-adjacent target gives -1, and rotateBoard then leaves faces and position
         // unchanged.
         int direction = directionBetween(this.position, target);
         switch(this.mode) {
         case 0:
            // The start cell and current routes are saved before rolling, so mode 1 can restore
            // them.
            Move step = new Move(new Cell(this.position.row, this.position.col), this.routes);
            ((Vector)this.history.lastElement()).addElement(step);
            GameAssets.playRandomEntry(6);
            this.rotateBoard(direction);
            if(this.reach <= 0) {
               this.routes = null;
               this.routes = new Vector();
            } else {
               // Routes are cut down from the new position onward.
               this.routes = Offset.truncateAfter(this.routes, this.position.row, this.position.col);
               this.rebuildReachable();
            }
            break;
         case 1:
            // The step sound is skipped while entry 14 is active.
            if(GameAssets.getActiveEntry() != 14) {
               GameAssets.playRandomEntry(6);
            }

            this.rotateBoard(direction);
            // Restores the routes saved with the last Move, then drops that Move.
            if(this.history.size() > 0) {
               Vector moves = (Vector)this.history.lastElement();
               this.routes = ((Move)moves.lastElement()).path;
               this.rebuildReachable();
               moves.removeElement(moves.lastElement());
            }
         }

         // Publishes the piece and direction to HG and locks the piece in the Controller.
         HG.menuOpen = true;
         HG.dialogPiece = this;
         HG.dialogType = direction;
         Controller.lockPiece(this);
      }

      return allowed;
   }

   public final void advanceStep(int direction) {
      switch(this.mode) {
      case 0:
         --this.reach;
         break;
      case 1:
         ++this.reach;
      }

      // Reaching zero clears ready, which ends the turn for tryMoveTo and latestMoves.
      if(this.reach == 0) {
         this.ready = false;
      }

      this.level.highlightTarget(this, direction);
   }

   public final void dropPiece() {
      if(this.cancelPending) {
         this.popHistory();
      } else if(this.hasPending) {
         this.popHistory();
      }

      this.level.onPieceDone(this);
      // The Controller is told the piece is released only once reach is used up.
      if(this.reach <= 0) {
         this.level.onPieceReleased(this);
      }

   }

   /**
    * Same route computation as prepareMoves without touching history, trail or ready.
    */
   public final void refresh() {
      if(!this.frozen) {
         this.reach = this.layout.panel.level + 1;
         this.routes = Offset.getRays(this.reach - 1, this.position.row, this.position.col);
         this.routes = Offset.filterValid(this.routes, this.level, this.kind);
         this.rebuildReachable();
      }
   }

   public static int oppositeDir(int direction) {
      byte opposite = -1;
      switch(direction) {
      case 0:
         opposite = 1;
         break;
      case 1:
         opposite = 0;
         break;
      case 2:
         opposite = 3;
         break;
      case 3:
         opposite = 2;
      }

      // -1 for any direction outside 0..3.
      return opposite;
   }

   /**
    * From (2,3) to (3,3) gives 0; diagonal or distant cells give -1.
    */
   public static int directionBetween(Cell from, Cell to) {
      int rowDelta = to.row - from.row;
      int colDelta = to.col - from.col;
      byte direction = -1;
      if(rowDelta == 1 && colDelta == 0) {
         direction = 0;
      } else if(rowDelta == -1 && colDelta == 0) {
         direction = 1;
      } else if(colDelta == 1 && rowDelta == 0) {
         direction = 2;
      } else if(colDelta == -1 && rowDelta == 0) {
         direction = 3;
      }

      return direction;
   }

   /**
    * Returns a new Cell and leaves the input unchanged; an unknown direction gives a copy.
    */
   static Cell neighbor(Cell cell, int direction) {
      Cell result = new Cell(cell.row, cell.col);
      switch(direction) {
      case 0:
         ++result.row;
         break;
      case 1:
         --result.row;
         break;
      case 2:
         ++result.col;
         break;
      case 3:
         --result.col;
      }

      return result;
   }

   final void setSelected(boolean selected) {
      // Frozen pieces keep their selected flag.
      if(!this.frozen) {
         this.selected = selected;
      }

   }
}
