/*
 * Builds the per-level view objects and turns the end of a won level into a score held in shared
 * HG state. loadLevel must run first: it loads the level, installs a new Controller as HG.board,
 * and wraps each controller piece and source in a PathWalker kept in two static vectors. The
 * static helpers after it read and edit those vectors and HG.board, so they assume a level is
 * loaded. showResults scores a win from board counts and move usage, publishes each part to HG,
 * and saves progress only the first time a level is won.
 */
import java.util.Vector;

public final class LevelController {
   public Level level;
   /**
    * Walkers for the controller's pieces; findPiece searches this list, and replacePiece,
    * refreshPiece, detachPiece and attachPiece edit it by walker identity.
    */
   private static Vector pieces;
   /**
    * Walkers for the controller's sources; in this code it is filled only by loadLevel.
    */
   private static Vector blockers;
   /**
    * The 24 valid row/column pairs are numbered 0..23 in row-major order, and -1 marks the same
    * pairs that are -1 in Piece.transitions.
    */
   public static final int[][] cellIndex = new int[][]{{-1, 0, 1, 2, 3, -1}, {4, -1, 5, 6, -1, 7}, {8, 9, -1, -1, 10, 11}, {12, 13, -1, -1, 14, 15}, {16, -1, 17, 18, -1, 19}, {-1, 20, 21, 22, 23, -1}};
   /**
    * Move bonus when the move allowance is used up, indexed by how many moves over it: 0 over
    * gives 200, 3 over gives 50.
    */
   private static int[] movePenalties = new int[]{200, 150, 100, 50};

   public final void loadLevel(int levelIndex) {
      this.level = LevelLoader.getLevel(levelIndex);
      HG.inputEnabled = true;
      HG.dragging = false;
      Offset.initCache();
      Controller controller = new Controller(this.level);
      HG.board = controller;
      pieces = new Vector();
      blockers = new Vector();
      Vector list = controller.pieces;

      int i;
      Piece piece;
      PathWalker walker;
      for(i = 0; (short)i < list.size(); ++i) {
         piece = (Piece)list.elementAt((short)i);
         walker = new PathWalker(piece);
         // The walker made here replaces the one the Piece constructor made, so piece.view is the
         // same object held in pieces, which later removals by identity rely on.
         piece.view = walker;
         pieces.addElement(walker);
      }

      list = controller.sources;

      for(i = 0; (short)i < list.size(); ++i) {
         piece = (Piece)list.elementAt((short)i);
         // Source walkers are not stored in piece.view, so sources keep the view their constructor
         // made.
         walker = new PathWalker(piece);
         blockers.addElement(walker);
      }

      list = controller.sinks;

      for(i = 0; (short)i < list.size(); ++i) {
         list.elementAt((short)i);
      }

   }

   public static void reset() {
      Offset.initCache();
   }

   /**
    * Linear scan that matches point.x to the row and point.y to the column; walker is cleared
    * after every miss, so a failed search returns null.
    */
   public static PathWalker findPiece(GridPoint point) {
      int i = 0;

      PathWalker walker;
      Cell position;
      for(walker = null; (short)i < pieces.size(); ++i) {
         walker = (PathWalker)pieces.elementAt((short)i);
         position = walker.owner.position;
         if(point.x == position.row && point.y == position.col) {
            break;
         }

         walker = null;
      }

      return walker;
   }

   /**
    * No-op when the board has no selected piece.
    */
   public static void undoMove() {
      Piece selected = HG.board.selected;
      if(selected != null) {
         Controller.buildPath(selected);
      }

   }

   /**
    * Only pieces of kind 1 get their path rebuilt.
    */
   public static void releasePiece(Piece piece) {
      if(piece.kind == 1) {
         Controller.buildPath(piece);
      }

   }

   /**
    * Does nothing on a loss.
    */
   public static void showResults(boolean won) {
      if(won) {
         // 500 points per block of eight levels: currentLevel 10 gives (1 + 1) * 500 = 1000, so
         // perMove below is 100.
         int basePoints = (HG.currentLevel / 8 + 1) * 500;
         int remainingPoints = HG.board.remainingCount() * 100;
         int sparePoints = HG.board.spareCount() * 100;
         int perMove = basePoints * 10 / 100;
         // level.moveLimit acts as the move allowance here.
         int movesLeft = HG.board.level.moveLimit - HG.board.moveCount;
         int moveBonus;
         // With an allowance of 12: 14 moves gives -2 and movePenalties[2] = 100; 16 moves gives
         // 0; 9 moves gives (3 + 4) * 100 = 700 on a 1000 base.
         if(movesLeft <= 0) {
            if(movesLeft >= -3) {
               moveBonus = movePenalties[-movesLeft];
            } else {
               moveBonus = 0;
            }
         } else {
            moveBonus = (movesLeft + 4) * perMove;
         }

         // The level's second state value minus one, clamped to 0..5, becomes a 0..50 percent cut;
         // a stored 3 gives a 20 percent cut.
         int penaltySteps = HG.levelStates[HG.currentLevel][1] - 1;
         if(penaltySteps > 5) {
            penaltySteps = 5;
         } else if(penaltySteps < 0) {
            penaltySteps = 0;
         }

         int penaltyPercent = penaltySteps * 10;
         int total = basePoints + remainingPoints + sparePoints + moveBonus;
         // Integer arithmetic: a total of 2000 with a 20 percent cut gives 1600.
         int score = total - total * penaltyPercent / 100;
         // Each part is published to its HG field under the names as they stand, for use after the
         // screen change below.
         HG.stepCount = basePoints;
         HG.bonusPoints = remainingPoints;
         HG.turnCount = sparePoints;
         HG.penaltyPoints = moveBonus;
         HG.percentDone = penaltyPercent;
         HG.livesLeft = score;
         // only the first completion of a level records its score
         if(HG.levelStates[HG.currentLevel][0] <= 0) {
            HG.levelStates[HG.currentLevel][0] = score;
            int sum = 0;

            // The best score is the sum of recorded scores over all levels, and it only ever
            // rises.
            for(int level = 0; level < HG.levelStates.length; ++level) {
               sum += HG.levelStates[level][0];
            }

            if(sum > HG.bestScore) {
               HG.bestScore = sum;
            }

            HG.saveProgress();
         }

         BoardRenderer.resetReveal();
         HG.busy = true;
         HG.setScreen(1);
         GameAssets.playEntry(13);
      }

   }

   /**
    * Stores the piece and action in the HG hint fields and raises the flag that the action is
    * shown.
    */
   public static void setPendingAction(Piece piece, Action action) {
      HG.hintPiece = piece;
      HG.hintPos = action;
      HG.actionShown = true;
   }

   /**
    * The old walker is removed by identity, so piece.view must still be the tracked one; the new
    * walker goes to the end of the list.
    */
   public static void replacePiece(Piece piece) {
      pieces.removeElement(piece.view);
      PathWalker walker = new PathWalker(piece);
      pieces.addElement(walker);
      piece.view = walker;
   }

   public static void refreshPiece(Piece piece) {
      pieces.removeElement(piece.view);
      PathWalker walker = new PathWalker(piece);
      pieces.addElement(walker);
      piece.view = walker;
   }

   /**
    * Records the drag piece, target and action in HG, raises the popup flag and plays entry 7.
    */
   public static void beginSwap(Piece piece, Piece target, Action action) {
      new GridPoint(piece.position.row, piece.position.col);
      new GridPoint(target.position.row, target.position.col);
      HG.dragTargetPos = action;
      HG.dragPiece = piece;
      HG.dragTarget = target;
      HG.popupShown = true;
      GameAssets.playEntry(7);
   }

   /**
    * Only kind 1 pieces have a tracked walker; attachPiece re-adds the same view object.
    */
   public static void detachPiece(Piece piece) {
      if(piece.kind == 1) {
         pieces.removeElement(piece.view);
      }

   }

   public static void attachPiece(Piece piece) {
      if(piece.kind == 1) {
         pieces.addElement(piece.view);
      }

   }

   /**
    * Writes tile values 0,0 at to and 1,0 at from, then moves every sink, source and piece sitting
    * on from to to; they all share the same Cell object, so an in-place edit of one position (as
    * Piece.rotateBoard makes) shows on the others.
    */
   public static void relocatePiece(Cell to, Cell from) {
      HG.board.level.setTile(to.row, to.col, 0, 0);
      HG.board.level.setTile(from.row, from.col, 1, 0);

      int i;
      Piece piece;
      for(i = 0; i < HG.board.sinks.size(); ++i) {
         piece = (Piece)HG.board.sinks.elementAt(i);
         if(piece.position.row == from.row && piece.position.col == from.col) {
            piece.position = to;
         }
      }

      for(i = 0; i < HG.board.sources.size(); ++i) {
         piece = (Piece)HG.board.sources.elementAt(i);
         if(piece.position.row == from.row && piece.position.col == from.col) {
            piece.position = to;
         }
      }

      for(i = 0; i < HG.board.pieces.size(); ++i) {
         piece = (Piece)HG.board.pieces.elementAt(i);
         if(piece.position.row == from.row && piece.position.col == from.col) {
            piece.position = to;
         }
      }

   }

   public static void lockGate(Cell cell) {
      setGateState(true, cell);
   }

   /**
    * Disables hints and builds the menu screen before running the action.
    */
   public static void finish(Action action) {
      HG.hintsDisabled = true;
      MenuScreen.createFromId(46, 22, -1, 22);
      action.run();
   }

   public static void unlockGate(Cell cell) {
      setGateState(false, cell);
   }

   /**
    * Only the first targetCount entries are scanned, and every target on the cell gets the flag:
    * lockGate sets it, unlockGate clears it.
    */
   private static void setGateState(boolean reached, Cell cell) {
      for(int i = 0; i < HG.board.level.targetCount; ++i) {
         Target target = HG.board.level.targets[i];
         if(target.position.row == cell.row && target.position.col == cell.col) {
            target.reached = reached;
         }
      }

   }
}
