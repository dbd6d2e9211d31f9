public final class ViewSet {
    /**
     * Each of the six flag sets is created along with the ViewSet.
     */
    PlaybackFlags primary = new PlaybackFlags();
    public PlaybackFlags secondary = new PlaybackFlags();
    PlaybackFlags tertiary = new PlaybackFlags();
    PlaybackFlags quaternary = new PlaybackFlags();
    public PlaybackFlags panel = new PlaybackFlags();
    PlaybackFlags overlay = new PlaybackFlags();
}
