/*
 * Walks an owning Piece along a Vector of Offset steps and links it to HG's effect flags. setPath
 * moves the owner onto the first step, each advance call then moves it onto the next, and a
 * refused move or an exhausted path clears the path and calls dropPiece. The other methods set HG
 * flags together with follow-up action objects bound to this walker, or forward to the owner's
 * notify methods.
 */
import java.util.Vector;

public final class PathWalker {
    /**
     * A null or empty list is ignored and any current path stays; after a successful first move
     * pathIndex is 1.
     */
    final void setPath(Vector pathCells) {
        if (pathCells == null) {
        } else if (pathCells.size() == 0) {
        } else {
            this.path = pathCells;
            this.pathIndex = 0;
            Offset first = (Offset)pathCells.elementAt(this.pathIndex);
            ++this.pathIndex;
            if (this.owner.move(first.toCell())) {
            } else {
                this.path = null;
            }

        }
    }

    public final void start() {
        GameAssets.playEntry(8);
        GameAssets.vibrate(200);
        HG.infoShown = true;
        HG.confirmPiece = this.owner;
        HG.confirmPos = new RefreshWalkerAction(this);
    }

    public final void refresh() {
        this.owner.notifyFinished();
    }

    public final void openOptions() {
        HG.hintShown = true;
        HG.extraPiece = this.owner;
        HG.extraPos = new FinishTurnAction(this);
    }

    public final void finishTurn() {
        HG.board.returnToList(this.owner);
        this.owner.notifyCancelled();
    }

    public final void pauseTurn() {
        this.owner.notifyReset();
    }

    /**
     * Moves the owner, then takes the next path step; when the path runs out or a step is refused,
     * it is cleared and dropPiece is called.
     */
    public final void advance(int direction) {
        this.owner.advanceStep(direction);
        if (this.path != null) {
            if (this.pathIndex < this.path.size()) {
                Offset step = (Offset)this.path.elementAt(this.pathIndex);
                if (!this.owner.move(step.toCell())) {
                    this.path = null;
                    this.owner.dropPiece();
                }

                // pathIndex still rises after a refused step, but the path is already null by
                // then.
                ++this.pathIndex;
            } else {
                this.path = null;
                this.owner.dropPiece();
            }
        }
    }

    private Vector path;
    private int pathIndex;
    public Piece owner;
    private static final int[][] stateFrames = new int[][]{{0, 0}, {1, 2}, {3, 4}, {5, 5}, {6, 6}, {7, 8}};

    public PathWalker(Piece owner) {
        this.owner = owner;
    }
}
