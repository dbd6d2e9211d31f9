/**
 * Holds a level value and a mute flag.
 */
public final class PlaybackFlags {

    public int level;
    public boolean muted;
}
