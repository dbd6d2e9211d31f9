/*
 * Keeps undo groups: stack holds Vectors of Tasks, newest group last. unwind runs the newest task
 * of the newest group, and a task such as MoveStep calls pop when done, which drops it and runs
 * the next newest, so a group is undone newest first. When the group empties it is removed and the
 * stored callback runs.
 */
import java.util.Vector;

public final class UndoHistory {
    public Vector stack;
    public Controller owner;
    private Action callback;

    public UndoHistory(Controller owner) {
        this.owner = owner;
        this.stack = new Vector(50);
    }

    /**
     * Adds to the newest group, so at least one group must exist; on an empty stack elementAt(-1)
     * throws.
     */
    public final void push(Task task) {
        ((Vector)this.stack.elementAt(this.stack.size() - 1)).addElement(task);
    }

    /**
     * With no groups, the callback runs at once.
     */
    public final void unwind(Action callback) {
        this.callback = callback;
        Vector st = this.stack.isEmpty() ? null : (Vector)this.stack.lastElement();
        if (st != null) {
            this.runNewest(st);
        } else {
            this.callback.run();
        }

    }

    /**
     * Removes the finished task from the newest group and runs the next newest, or ends the unwind
     * when the group is empty.
     */
    public final void pop() {
        Vector st = (Vector)this.stack.lastElement();
        if (st != null) {
            st.removeElement(st.lastElement());
            this.runNewest(st);
        }

    }

    /**
     * Runs the group's newest task; an empty group is dropped and the callback runs.
     */
    private void runNewest(Vector st) {
        if (st.size() > 0) {
            ((Task)st.lastElement()).execute();
        } else {
            this.stack.removeElementAt(this.stack.size() - 1);
            this.callback.run();
        }
    }
}
