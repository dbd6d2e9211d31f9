/**
 * Empty widget whose height can be set at construction.
 */
public final class Spacer extends Widget {

    /**
     * Without an argument, height keeps Widget's default.
     */
    public Spacer() {
    }

    public Spacer(int height) {
        this.height = height;
    }
}
