/*
 * Runs one puzzle board. The constructor turns the level's walls, slides and pushes into three
 * piece lists (kinds 1, 2 and 3) and its triples into markers, and later calls keep those lists,
 * the undo history and the busy flag in step. Multi-step actions hand an Action built on this
 * controller to LevelController, a piece or the history. ApplySelectionAction and
 * ResetPendingAction show the pattern: their run calls back into applySelection and resetPending,
 * and busy stays set meanwhile so select is ignored. After a piece is released, findConnections
 * looks for a follow-on link, slide or drag, and only when none starts does checkSolved decide a
 * win or loss.
 */
import java.util.Vector;

public final class Controller {
    /**
     * Set while a multi-step action is running; select and flushHistory do nothing while it is
     * set.
     */
    private boolean busy;
    /**
     * Counts releases of kind-1 pieces; win rule 6 compares it with level.moveLimit.
     */
    public int moveCount;
    public Level level;
    private LevelController dispatcher;
    /**
     * pieces holds kind 1 (from level.walls), sources kind 2 (level.slides) and sinks kind 3
     * (level.pushes); the detach methods shrink these lists and returnToList refills them.
     */
    public Vector pieces;
    public Vector sources;
    public Vector sinks;
    /**
     * Pieces taken out of their list by a detach; returnToList moves them back.
     */
    private Vector released;
    /**
     * Markers built from level.triples; a kind-1 piece released on a marker's start swaps the
     * tiles at its end and barrier.
     */
    public Vector segments;
    public UndoHistory history;
    /**
     * Pair stored by beginConnect and findConnections and read by the later detach and connect
     * steps of the same chain.
     */
    private Piece linkFrom;
    private Piece linkTo;
    /**
     * Frozen piece picked by findConnections or selectForDrag; beginDrag and endDrag act on it.
     */
    private Piece dragged;
    /**
     * Piece from the last accepted select; applySelection makes it the selection.
     */
    private Piece pendingPiece;
    /**
     * Queue of Bindings that processFlow works through from the front; connectTo clears it.
     */
    private Vector pendingMoves;
    /**
     * Last Binding from checkPending; onPieceDone resumes processFlow only while it is set, and
     * onPieceReleased clears it.
     */
    private Binding pending;
    public Piece selected;
    public PlayerMover selection;
    // trail frame, indexed by [incoming direction][outgoing direction]
    private static int[][] routeTable = new int[][]{{1, -1, 4, 6}, {-1, 1, 3, 5}, {5, 6, 2, -1}, {3, 4, -1, 2}};

    public Controller(Level level) {
        this.level = level;
        this.pieces = new Vector();
        this.sources = new Vector();
        this.sinks = new Vector();
        this.released = new Vector();
        this.segments = new Vector();
        this.history = new UndoHistory(this);
        this.dispatcher = new LevelController();
        this.selection = new PlayerMover();

        // Wall slots become kind-1 pieces, and a visible slot starts frozen.
        int i;
        for(i = 0; i < this.level.wallCount; ++i) {
            LayoutSlot slot = this.level.walls[i];
            Piece piece = new Piece(this, 1, slot.left, slot.top);
            piece.frozen = slot.visible;
            piece.position = slot.layout;
            this.pieces.addElement(piece);
        }

        for(i = 0; i < this.level.slideCount; ++i) {
            LayoutSlot slot = this.level.slides[i];
            Piece piece = new Piece(this, 2, slot.left, slot.top);
            piece.position = slot.layout;
            this.sources.addElement(piece);
        }

        for(i = 0; i < this.level.pushCount; ++i) {
            LayoutSlot slot = this.level.pushes[i];
            Piece piece = new Piece(this, 3, slot.left, slot.top);
            piece.position = slot.layout;
            this.sinks.addElement(piece);
        }

        // Runs only after all three lists are filled, so every piece is already placed when moves
        // are prepared.
        short j;
        for(j = 0; j < this.sources.size(); ++j) {
            ((Piece)this.sources.elementAt(j)).prepareMoves();
        }

        for(j = 0; j < this.sinks.size(); ++j) {
            ((Piece)this.sinks.elementAt(j)).prepareMoves();
        }

        // Each level triple becomes a marker, checked when a kind-1 piece is released.
        for(i = 0; i < this.level.tripleCount; ++i) {
            PositionTriple tuple = this.level.triples[i];
            Marker marker = new Marker(tuple);
            this.segments.addElement(marker);
        }

        this.pendingMoves = new Vector();
        this.moveCount = 0;
    }

    /**
     * A cell is free only if it is inside the grid, its tile type is not 1, and no piece sits on
     * it. Cells outside the grid count as occupied.
     */
    final boolean isCellFree(Cell cell, boolean exclude, int checkMode) {
        // row is bounded by size.dx and col by size.dy.
        if (cell.row >= 0 && cell.col >= 0 && cell.row < this.level.size.dx && cell.col < this.level.size.dy) {
            if (this.level.getTile(cell.row, cell.col).type == 1) {
                return false;
            } else {
                short j;
                // checkMode 2 with exclude skips kind-1 pieces, and checkMode 1 with exclude skips
                // sources, while sinks below are always checked. For example, with exclude true
                // and checkMode 2, a cell holding only a kind-1 piece counts as free.
                if (checkMode != 2 || !exclude) {
                    for(j = 0; j < this.pieces.size(); ++j) {
                        Cell pos = ((Piece)this.pieces.elementAt(j)).position;
                        if (pos.row == cell.row && pos.col == cell.col) {
                            return false;
                        }
                    }
                }

                if (checkMode != 1 || !exclude) {
                    for(j = 0; j < this.sources.size(); ++j) {
                        Cell pos = ((Piece)this.sources.elementAt(j)).position;
                        if (pos.row == cell.row && pos.col == cell.col) {
                            return false;
                        }
                    }
                }

                for(j = 0; j < this.sinks.size(); ++j) {
                    Cell pos = ((Piece)this.sinks.elementAt(j)).position;
                    if (pos.row == cell.row && pos.col == cell.col) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Starts piece along the path from piece.pathTo and sets busy. A null or empty path returns
     * false and changes nothing, which lets processFlow fall back to tryMoveTo.
     */
    private boolean extendPath(int col, int row, Piece piece) {
        Vector pathTo = piece.pathTo(col, row);
        if (pathTo == null) {
            return false;
        } else if (pathTo.size() > 0) {
            this.busy = true;
            piece.applyPath(pathTo);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the pair for detachSelected and connectSelected, then starts a swap through
     * LevelController with a DetachSelectedAction as its follow-up.
     */
    private void beginConnect(Piece from, Piece to) {
        this.busy = true;
        this.linkFrom = from;
        this.linkTo = to;
        LevelController.beginSwap(from, to, new DetachSelectedAction(this));
    }

    /**
     * Moves linkTo into released and out of pieces (kind 1) or sources (kind 2); a kind-3 piece
     * stays in sinks. The piece then starts a drag whose follow-up is a ConnectSelectedAction.
     */
    public final void detachSelected() {
        this.released.addElement(this.linkTo);
        switch(this.linkTo.kind) {
        case 1:
            this.pieces.removeElement(this.linkTo);
            break;
        case 2:
            this.sources.removeElement(this.linkTo);
        }

        this.linkTo.beginDrag(new ConnectSelectedAction(this));
    }

    /**
     * Records the link in the current undo group, then moves linkFrom along a one-point path onto
     * linkTo's cell.
     */
    public final void connectSelected() {
        LevelController.detachPiece(this.linkTo);
        this.history.push(new ChainedCommand(this.history, this.linkFrom, this.linkTo));
        Cell pos = this.linkTo.position;
        Vector through = new Vector();
        through.addElement(new Offset(pos.row, pos.col));
        this.linkFrom.applyPath(through);
    }

    /**
     * Like detachSelected, but it detaches linkTo before moving it and removes it from pieces
     * (kind 1) or sinks (kind 3), leaving a kind-2 piece in sources.
     */
    public final void detachToEnd() {
        LevelController.detachPiece(this.linkTo);
        this.released.addElement(this.linkTo);
        switch(this.linkTo.kind) {
        case 1:
            this.pieces.removeElement(this.linkTo);
            break;
        case 3:
            this.sinks.removeElement(this.linkTo);
        }

        this.linkTo.beginDrag(new RefreshAction(this));
    }

    /**
     * Refreshes sources and sinks, then looks for a follow-on; the win check runs only when none
     * starts.
     */
    public final void refresh() {
        this.updateAll();
        if (!this.findConnections()) {
            if (this.checkSolved()) {
                return;
            }
        }

    }

    /**
     * Replaces the dragged piece, then lets it settle with an EndDragAction as the follow-up.
     */
    public final void beginDrag() {
        LevelController.replacePiece(this.dragged);
        this.dragged.startSettle(new EndDragAction(this));
    }

    /**
     * Unfreezes the dragged piece, records a DragStep in the current group and re-enables input
     * before looking for further links and checking the win.
     */
    public final void endDrag() {
        this.dragged.frozen = false;
        this.history.push(new DragStep(this.history, this.dragged));
        this.busy = false;
        HG.inputEnabled = true;
        HG.dragging = false;
        this.findConnections();
        this.checkSolved();
    }

    /**
     * Freezes piece as the drag target and sets busy, which endDrag clears.
     */
    public final void selectForDrag(Piece piece) {
        this.busy = true;
        this.dragged = piece;
        piece.frozen = true;
        LevelController.refreshPiece(piece);
    }

    /**
     * Inverse of the detach methods: the piece goes back to the list for its kind.
     */
    public final void returnToList(Piece piece) {
        switch(piece.kind) {
        case 1:
            this.pieces.addElement(piece);
            break;
        case 2:
            this.sources.addElement(piece);
            break;
        case 3:
            this.sinks.addElement(piece);
        }

        // A kind outside 1 to 3 joins no list but is still removed from released.
        this.released.removeElement(piece);
        LevelController.attachPiece(piece);
    }

    /**
     * Clears busy first, because flushHistory does nothing while it is set, then undoes the newest
     * group.
     */
    final void resetPending() {
        this.busy = false;
        this.flushHistory();
    }

    /**
     * Win rule by level.winRule: 0 or 1, every target has a piece on it; 2, no piece is frozen;
     * 3, no sinks are left; 4, no sources are left; 5, neither sinks nor sources are left; 6,
     * targets are covered within level.moveLimit moves.
     */
    private boolean checkSolved() {
        boolean success = false;
        int i;
        switch(this.level.winRule) {
        case 0:
        case 1: {
            boolean matchesTarget = true;

            // With targetCount 0 the loop never runs, so this case succeeds at once.
            for(i = 0; i < this.level.targetCount; ++i) {
                Cell targetPos = this.level.targets[i].position;
                boolean found = false;

                for(short j = 0; j < this.pieces.size(); ++j) {
                    Cell pos = ((Piece)this.pieces.elementAt(j)).position;
                    if (pos.row == targetPos.row && pos.col == targetPos.col) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    matchesTarget = false;
                    break;
                }
            }

            success = matchesTarget;
            break;
        }
        // With no kind-1 pieces this case succeeds.
        case 2: {
            boolean noneFrozen = true;

            for(short j = 0; j < this.pieces.size(); ++j) {
                if (((Piece)this.pieces.elementAt(j)).frozen) {
                    noneFrozen = false;
                    break;
                }
            }

            success = noneFrozen;
            break;
        }
        case 3:
            success = this.sinks.size() == 0;
            break;
        case 4:
            success = this.sources.size() == 0;
            break;
        case 5:
            success = this.sinks.size() == 0 && this.sources.size() == 0;
            break;
        case 6: {
            boolean matchesTarget = true;

            for(i = 0; i < this.level.targetCount; ++i) {
                Cell targetPos = this.level.targets[i].position;
                boolean found = false;

                for(byte j = 0; j < this.pieces.size(); ++j) {
                    Cell pos = ((Piece)this.pieces.elementAt(j)).position;
                    if (pos.row == targetPos.row && pos.col == targetPos.col) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    matchesTarget = false;
                    break;
                }
            }

            // For example, with moveLimit 12, covering the targets on move 12 wins but doing so on
            // move 13 does not.
            if (matchesTarget && this.moveCount <= this.level.moveLimit) {
                success = true;
            }
        }
        }

        // On a win the results are shown and every kind-1 piece is deselected.
        if (success) {
            if (this.dispatcher != null) {
                LevelController.showResults(true);

                for(i = 0; i < this.pieces.size(); ++i) {
                    ((Piece)this.pieces.elementAt(i)).setSelected(false);
                }

                return true;
            }
        } else if (!((this.level.winRule != 0 && this.level.winRule != 6 || this.pieces.size() >= this.level.targetCount) && (this.level.winRule != 6 || this.moveCount <= this.level.moveLimit)) || this.allFrozen()) {
            // the level can no longer be solved
            if (this.dispatcher != null) {
                LevelController.showResults(false);
            }

            // Failure is reported when, in modes 0 or 6, fewer pieces remain than targets, or in
            // mode 6 the move count is past level.moveLimit. It is also reported when every piece
            // is frozen, which is true even with no pieces. Busy stays set until ResetPendingAction
            // runs.
            this.busy = true;
            LevelController.finish(new ResetPendingAction(this));
        }

        // Returns false both for a loss and for an undecided board; only a win reported while
        // dispatcher is set returns true.
        return false;
    }

    /**
     * True when every kind-1 piece is frozen, including when the list is empty.
     */
    private boolean allFrozen() {
        boolean locked = true;

        for(byte i = 0; i < this.pieces.size(); ++i) {
            if (!((Piece)this.pieces.elementAt(i)).frozen) {
                locked = false;
                break;
            }
        }

        return locked;
    }

    /**
     * Recomputes moves for all sources and sinks. If a piece is pending, it then becomes the
     * selection and a new undo group is opened for it.
     */
    public final void applySelection() {
        byte i;
        for(i = 0; i < this.sources.size(); ++i) {
            ((Piece)this.sources.elementAt(i)).prepareMoves();
        }

        for(i = 0; i < this.sinks.size(); ++i) {
            ((Piece)this.sinks.elementAt(i)).prepareMoves();
        }

        if (this.pendingPiece != null) {
            this.selected = this.pendingPiece;
            this.selected.prepareMoves();
            // keep at most 49 steps, then open a new one
            while(this.history.stack.size() > 49) {
                this.history.stack.removeElement(this.history.stack.firstElement());
            }

            // With 49 older groups kept plus this one, this path leaves at most 50 groups; the
            // SelectStep starts the group, and later pushes land in it.
            this.history.stack.addElement(new Vector());
            this.history.push(new SelectStep(this.history, this.selected));
            this.busy = false;
        }

    }

    /**
     * Ignored while busy, for a frozen piece, or when piece.checkDeadlock is true. Otherwise the
     * piece becomes pending and input stays disabled until endDrag, resetBoard or onPieceReleased
     * re-enables it.
     */
    public final void select(Piece piece) {
        if (!piece.frozen && !this.busy) {
            if (piece.checkDeadlock()) {
                return;
            }

            this.pendingPiece = piece;
            GameAssets.playEntry(12);
            HG.inputEnabled = false;
            HG.dragging = true;
            HG.board.selection.piece = piece;
            HG.board.selection.position.row = piece.position.row;
            HG.board.selection.position.col = piece.position.col;
            // An existing selection is undone first. ApplySelectionAction then calls applySelection
            // once the unwind finishes.
            if (this.selected != null) {
                this.busy = true;
                this.selected = null;
                this.history.unwind(new ApplySelectionAction(this));
                return;
            }

            this.applySelection();
        }
    }

    /**
     * Acts only when idle and at least one undo group exists. Busy stays set until
     * ResetBoardAction runs.
     */
    public final void flushHistory() {
        if (!this.busy && this.history.stack.size() > 0) {
            if (this.selected == null) {
                GameAssets.playEntry(14);
            }

            this.busy = true;
            this.history.unwind(new ResetBoardAction(this));
        }

    }

    /**
     * Clears the selection and busy, re-enables input, highlights pieces that checkDeadlock flags
     * and locks the gate under each piece standing on a target.
     */
    public final void resetBoard() {
        this.selected = null;
        this.busy = false;
        HG.inputEnabled = true;
        HG.dragging = false;

        for(int i = 0; i < this.pieces.size(); ++i) {
            Piece piece = (Piece)this.pieces.elementAt(i);
            piece.setSelected(piece.checkDeadlock());

            for(int j = 0; j < this.level.targetCount; ++j) {
                Target tgt = this.level.targets[j];
                if (piece.position.row == tgt.position.row && piece.position.col == tgt.position.col) {
                    LevelController.lockGate(piece.position);
                }
            }
        }

    }

    /**
     * The sound plays before the tile check, so it plays even when false is returned. On success
     * LevelController.relocatePiece gets the type-1 cell first and the type-0 cell second, the
     * tiles are rewritten, and sources and sinks are refreshed.
     */
    public final boolean swapCells(Cell from, Cell to) {
        GameAssets.playEntry(9);
        Tile fromTile = this.level.getTile(from.row, from.col);
        Tile toTile = this.level.getTile(to.row, to.col);
        if (fromTile.type == 1 && toTile.type == 0) {
            LevelController.relocatePiece(from, to);
        } else {
            // Only a pair with one tile of type 1 and the other of type 0 is swapped. Any other
            // pair returns false and leaves the map unchanged.
            if (toTile.type != 1 || fromTile.type != 0) {
                return false;
            }

            LevelController.relocatePiece(to, from);
        }

        Level map = this.level;
        Cell pB = to;
        Cell pA = to;
        Tile tileA = map.getTile(pA.row, pA.col);
        Tile tileB = map.getTile(pB.row, pB.col);
        Tile origA = tileA;
        if (tileB.type == 1) {
            tileA = tileB;
        } else {
            tileA.value = map.toIndex(pA.row, pA.col);
            tileA.type = tileB.type;
        }

        if (tileA.type == 1) {
            tileB = origA;
        } else {
            tileB.value = map.toIndex(pB.row, pB.col);
            tileB.type = origA.type;
        }

        map.setTile(pA.row, pA.col, tileA.type, tileA.value);
        map.setTile(pB.row, pB.col, tileB.type, tileB.value);
        this.updateAll();
        return true;
    }

    /**
     * Clears queued moves, then looks for a partner on to: a source for a kind-1 piece, or a
     * kind-1 piece for a source. Finding one starts a connection and returns false; true means
     * nothing started, which is also the result for kind 3.
     */
    public final boolean connectTo(Piece from, Cell to) {
        Piece targetPiece = null;
        this.pendingMoves.removeAllElements();
        int i;
        switch(from.kind) {
        case 1:
            for(i = 0; i < this.sources.size(); ++i) {
                Piece src = (Piece)this.sources.elementAt(i);
                if (src.position.row == to.row && src.position.col == to.col) {
                    targetPiece = src;

                    this.busy = true;
                    this.beginConnect(from, targetPiece);
                    return false;
                }
            }
            break;
        case 2:
            for(i = 0; i < this.pieces.size(); ++i) {
                Piece piece = (Piece)this.pieces.elementAt(i);
                if (piece.position.row == to.row && piece.position.col == to.col) {
                    targetPiece = piece;
                    this.busy = true;
                    this.beginConnect(from, targetPiece);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Undoes the last LevelController move, then unlocks the gate on the cell on the opposite side
     * of piece from direction if that cell is a target.
     */
    public final void highlightTarget(Piece piece, int direction) {
        LevelController.undoMove();
        Cell oppositePos = Piece.neighbor(piece.position, Piece.oppositeDir(direction));

        for(int i = 0; i < this.level.targetCount; ++i) {
            Target tgt = this.level.targets[i];
            if (tgt.position.row == oppositePos.row && tgt.position.col == oppositePos.col) {
                LevelController.unlockGate(oppositePos);
            }
        }

    }

    /**
     * Only kind-1 pieces clear busy here; with a Binding pending, the queue in pendingMoves
     * continues.
     */
    public final void onPieceDone(Piece piece) {
        if (piece.kind == 1) {
            this.busy = false;
            if (this.pending != null) {
                this.processFlow();
            }

        }
    }

    /**
     * Only a kind-1 release counts as a move, and the first counted move bumps the current level's
     * attempt count.
     */
    public final void onPieceReleased(Piece piece) {
        if (piece.kind == 1) {
            ++this.moveCount;
            if (this.moveCount == 1) {
                HG.bumpAttempts(HG.currentLevel);
            }
        }

        // Selection and pending binding are cleared and input re-enabled before any follow-on,
        // which may set busy again.
        this.selected = null;
        this.pending = null;
        HG.inputEnabled = true;
        HG.dragging = false;
        this.updateAll();
        int i;
        Marker marker;
        Cell end;
        switch(piece.kind) {
        case 1:
            for(i = 0; i < this.segments.size(); ++i) {
                end = piece.position;
                marker = (Marker)this.segments.elementAt(i);
                Cell start = marker.start;
                // A kind-1 piece on a marker's start swaps the tiles at the marker's end and
                // barrier; only a swap that returns true is recorded as a MoveStep for undo.
                if (end.row == start.row && end.col == start.col && this.swapCells(marker.end, marker.barrier)) {
                    this.history.push(new MoveStep(this.history, marker.end, marker.barrier));
                }
            }
        }

        boolean isTarget = false;

        for(i = 0; i < this.level.targetCount; ++i) {
            Target tgt = this.level.targets[i];
            if (piece.position.row == tgt.position.row && piece.position.col == tgt.position.col && piece.kind == 1) {
                isTarget = true;
                LevelController.lockGate(piece.position);
            }
        }

        // When findConnections starts a follow-on, this release skips the win check and the target
        // sound.
        if (this.findConnections()) {
            return;
        }

        if (this.checkSolved()) {
            for(i = 0; i < this.pieces.size(); ++i) {
                ((Piece)this.pieces.elementAt(i)).setSelected(false);
            }

            return;
        }

        if (isTarget) {
            GameAssets.playEntry(15);
        }

        System.gc();
    }

    /**
     * Refreshes sources and sinks only; kind-1 pieces are not touched.
     */
    private void updateAll() {
        byte i;
        for(i = 0; i < this.sources.size(); ++i) {
            ((Piece)this.sources.elementAt(i)).refresh();
        }

        for(i = 0; i < this.sinks.size(); ++i) {
            ((Piece)this.sinks.elementAt(i)).refresh();
        }

    }

    /**
     * Works on the front Binding: extendPath first, then tryMoveTo, which sets busy here if it
     * moves. If neither moves, the entry is dropped and the next one is tried at once, so a run of
     * failed entries recurses once per entry. An entry that moved stays at the front and is
     * retried on the next call.
     */
    private void processFlow() {
        if (this.pendingMoves.size() <= 0) {
            return;
        }
        Binding item = (Binding)this.pendingMoves.elementAt(0);
        Cell cell = item.layout;
        boolean moved;
        if (!(moved = this.extendPath(cell.row, cell.col, item.view)) && (moved = item.view.tryMoveTo(cell.row, cell.col))) {
            this.busy = true;
        }

        if (!moved) {
            this.pendingMoves.removeElementAt(0);
            this.processFlow();
        }

    }

    /**
     * Queues a Binding for each reachable offset and each latest move that lands on to, so one
     * target can be queued more than once. An Offset's column is matched with a cell's row and its
     * row with the cell's col, the same pairing findConnections uses.
     */
    public final void checkPending(Piece from, Cell to) {
        int i;
        Offset o;
        for(i = 0; i < from.reachable.size(); ++i) {
            o = (Offset)from.reachable.elementAt(i);
            if (o.column == to.row && o.row == to.col) {
                this.pendingMoves.addElement(Binding.of(from, to));
            }
        }

        Move mv;
        for(i = 0; i < from.latestMoves().size(); ++i) {
            mv = (Move)from.latestMoves().elementAt(i);
            if (mv.cell.row == to.row && mv.cell.col == to.col) {
                this.pendingMoves.addElement(Binding.of(from, to));
            }
        }

        // Processing starts now only when idle; otherwise onPieceDone resumes it after the running
        // kind-1 piece finishes.
        this.pending = new Binding(from, to);
        if (!this.busy) {
            this.processFlow();
        }

    }

    /**
     * Checks each unfrozen kind-1 piece in list order and starts the first follow-on found: an
     * adjacent sink, a source route ending on the piece, or an adjacent frozen piece on the same
     * panel level. Returning true leaves that chain running.
     */
    private boolean findConnections() {
        for(int i = 0; i < this.pieces.size(); ++i) {
            Piece piece = (Piece)this.pieces.elementAt(i);
            int j;
            int row;
            if (!piece.frozen) {
                for(j = 0; j < this.sinks.size(); ++j) {
                    Piece sink = (Piece)this.sinks.elementAt(j);
                    row = sink.position.row - piece.position.row;
                    int col = sink.position.col - piece.position.col;
                    // Adjacency is a Manhattan distance of 1: a sink at (3,4) is next to a piece
                    // at (3,5), while (4,5) gives 2, so diagonals never count.
                    if (Math.abs(row) + Math.abs(col) == 1) {
                        Piece from = sink;
                        Piece to = piece;
                        this.busy = true;
                        // The piece on the higher panel level becomes linkFrom, and on a tie the
                        // sink stays linkFrom; the swap below gets the piece first and the sink
                        // second either way.
                        if (to.layout.panel.level > from.layout.panel.level) {
                            this.linkFrom = to;
                            this.linkTo = from;
                        } else {
                            this.linkFrom = from;
                            this.linkTo = to;
                        }

                        this.history.push(new ChainedCommand(this.history, this.linkFrom, this.linkTo));
                        LevelController.beginSwap(to, from, new DetachToEndAction(this));
                        return true;
                    }
                }

                for(j = 0; j < this.sources.size(); ++j) {
                    Piece src = (Piece)this.sources.elementAt(j);

                    for(int r = 0; r < src.routes.size(); ++r) {
                        Vector route = (Vector)src.routes.elementAt(r);
                        Offset lastPt = null;
                        lastPt = (Offset)route.lastElement();
                        // A route's last Offset is matched column to row and row to col against
                        // the piece's cell.
                        if (lastPt.column == piece.position.row && lastPt.row == piece.position.col) {
                            this.extendPath(lastPt.column, lastPt.row, src);
                            this.history.push(new SelectStep(this.history, src));
                            return true;
                        }
                    }
                }

                for(j = 0; j < this.pieces.size(); ++j) {
                    Piece other = (Piece)this.pieces.elementAt(j);
                    if (other.frozen) {
                        row = other.position.row - piece.position.row;
                        int col = other.position.col - piece.position.col;
                        if (Math.abs(row) + Math.abs(col) == 1 && other.layout.panel.level == piece.layout.panel.level) {
                            GameAssets.playEntry(10);
                            this.dragged = other;
                            this.busy = true;
                            LevelController.setPendingAction(this.dragged, new BeginDragAction(this));
                            return true;
                        }
                    }
                }
            }
        }

        // No follow-on was found: every piece's highlight is set from checkDeadlock and busy
        // clears.
        for(int i = 0; i < this.pieces.size(); ++i) {
            Piece piece = (Piece)this.pieces.elementAt(i);
            piece.setSelected(piece.checkDeadlock());
        }

        this.busy = false;
        return false;
    }

    static void lockPiece(Piece piece) {
        LevelController.releasePiece(piece);
    }

    /**
     * True when a sink is orthogonally next to cell or a source sits exactly on it; a sink on the
     * cell itself is at distance 0 and does not match.
     */
    public final boolean isAdjacentToEnd(Cell cell) {
        for(int i = 0; i < this.sinks.size(); ++i) {
            Piece sink = (Piece)this.sinks.elementAt(i);
            int row = sink.position.row - cell.row;
            int col = sink.position.col - cell.col;
            if (Math.abs(row) + Math.abs(col) == 1) {
                return true;
            }
        }

        for(int i = 0; i < this.sources.size(); ++i) {
            Piece src = (Piece)this.sources.elementAt(i);
            if (src.position.row == cell.row && src.position.col == cell.col) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds from.trail from the latest moves. Only the first GridPoint is kept, then each move
     * adds one point whose frame comes from routeTable, using the directions into and out of that
     * move's cell. The last move's outgoing direction points at the piece's current position.
     */
    public static void buildPath(Piece from) {
        if (from != null) {
            if (from.latestMoves() != null) {
                Vector moves = from.latestMoves();
                if (moves.size() <= 0) {
                    return;
                }

                // previous starts as the first move's own cell, so that move's incoming direction
                // is measured from a cell to itself.
                Cell previous = ((Move)moves.elementAt(0)).cell;
                previous = new Cell(previous.row, previous.col);
                // trail must hold at least one point, since Vector.firstElement throws on an empty
                // list.
                GridPoint origin = (GridPoint)from.trail.firstElement();
                from.trail.removeAllElements();
                from.trail.addElement(origin);

                for(int i = 0; i < moves.size(); ++i) {
                    Move current = (Move)moves.elementAt(i);
                    Cell nextPos;
                    if (i >= moves.size() - 1) {
                        nextPos = new Cell(from.position.row, from.position.col);
                    } else {
                        nextPos = ((Move)moves.elementAt(i + 1)).cell;
                    }

                    Cell currentPos = new Cell(current.cell.row, current.cell.col);
                    int prevDir = Piece.directionBetween(previous, currentPos);
                    int nextDir = Piece.directionBetween(currentPos, nextPos);
                    // A negative direction on either side adds no point. Directions must lie in 0
                    // to 3 to index the 4 by 4 table: for example, incoming 0 and outgoing 2 give
                    // frame 4, while incoming 0 and outgoing 1 give -1, which is still stored.
                    if (prevDir >= 0 && nextDir >= 0) {
                        int dirSum = routeTable[prevDir][nextDir];
                        GridPoint next = new GridPoint(currentPos, dirSum);
                        from.trail.addElement(next);
                    }

                    previous = new Cell(currentPos.row, currentPos.col);
                }

            }
        }
    }

    /**
     * Sources and sinks removed so far: for example, 2 slides and 3 pushes with 1 source and 2
     * sinks left give 5 - 3 = 2.
     */
    public final int remainingCount() {
        return this.level.slideCount + this.level.pushCount - (this.sinks.size() + this.sources.size());
    }

    /**
     * Visible wall slots, which start frozen, minus the kind-1 pieces frozen now; for example, 3
     * visible slots with 1 piece still frozen give 2.
     */
    public final int spareCount() {
        int mini = 0;

        for(int i = 0; i < this.level.wallCount; ++i) {
            if (this.level.walls[i].visible) {
                ++mini;
            }
        }

        for(int i = 0; i < this.pieces.size(); ++i) {
            if (((Piece)this.pieces.elementAt(i)).frozen) {
                --mini;
            }
        }

        return mini;
    }
}
