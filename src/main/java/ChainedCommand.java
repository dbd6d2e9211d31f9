public final class ChainedCommand extends Task {

    private Piece from;
    Piece to;

    public ChainedCommand(Context context, Piece from, Piece to) {
        super(context);
        this.from = from;
        this.to = to;
    }

    /**
     * If either board has state 2, a hint is pushed to the primary board; otherwise a back action
     * goes first in the fallback queue.
     */
    public final void execute() {
        if (to.kind == 2
                || from.kind == 2) {
            from.start(new ShowHintAction(this));
        } else {
            to.startReturn(new BackAction2(this));
        }
    }
}
