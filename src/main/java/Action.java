/**
 * Callback with no arguments that BoardRenderer's effect methods run when their animation
 * finishes.
 */
public interface Action {
    void run();
}
