/**
 * Holds a delay and a target Level, both filled by the constructor.
 */
public final class ScriptEntry {
    public ScriptEntry(int delay, Level target) {
        this.delay = delay;
        this.target = target;
    }

    int delay;
    Level target;
}
