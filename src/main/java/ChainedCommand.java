public final class ChainedCommand extends Task {

    private Board primaryQueue;
    Board fallbackQueue;

    public ChainedCommand(Context context, Board pBoard1, Board pBoard2) {
        super(context);
        primaryQueue = pBoard1;
        fallbackQueue = pBoard2;
    }

    /**
     * If either board has state 2, a hint is pushed to the primary board; otherwise a back action
     * goes first in the fallback queue.
     */
    public final void execute() {
        if (fallbackQueue.kind == 2
                || primaryQueue.kind == 2) {
            primaryQueue.start(new ShowHintAction(this));
        } else {
            fallbackQueue.startReturn(new BackAction2(this));
        }
    }
}
