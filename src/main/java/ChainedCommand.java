public final class ChainedCommand extends Task {

    private Piece from;
    Piece to;

    public ChainedCommand(UndoHistory context, Piece from, Piece to) {
        super(context);
        this.from = from;
        this.to = to;
    }

    /**
     * If either piece is kind 2, from starts a StartReturnAction first; otherwise to returns at
     * once, and each path ends by popping the history.
     */
    public final void execute() {
        if (to.kind == 2
                || from.kind == 2) {
            from.start(new StartReturnAction(this));
        } else {
            to.startReturn(new PopHistoryAction(this));
        }
    }
}
