/**
 * Undo task that swaps its two copied cells through the controller, then pops the history so the
 * next task runs.
 */
public final class MoveStep extends Task {
    private Cell from;
    private Cell to;

    public MoveStep(UndoHistory history, Cell from, Cell to) {
        super(history);
        this.to = to.copy();
        this.from = from.copy();
    }

    public final void execute() {
        this.history.owner.swapCells(this.from, this.to);
        this.history.pop();
    }
}
