/*
 * Keeps one MMAPI Player for each entry of the shared GameAssets.entries table, where each entry
 * spans 11 ints. createPlayer builds, realizes and prefetches a player and registers this object
 * as its listener. startPlayer applies the saved volume, starts the player and marks the entry
 * state 0. closePlayer marks it 1, stops the player and releases it unless flag bit 2 is set.
 * prepareAll and startAll are meant as a pair: the first stops every entry in state 0 and marks it
 * 3, and the second replays the entries in state 3. The constructor must run before any static
 * method, because it is what fills slots and players.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {

    // Each sound entry occupies 11 ints: [0] state, [1] flags, [2] format, [7] volume setting index, [9] preload mode
    private static int[] slots = null;
    private static Player[] players = null;

    /**
     * Sizes players at one slot per 11-int entry, so a 33-int table gives 3 players.
     */
    public SoundPlayer() {
        slots = GameAssets.entries;
        players = new Player[slots.length / 11];
    }

    /**
     * Does nothing when a player already exists or the entry's flags are -1. Failures to realize
     * or prefetch are swallowed, so the stored player may be left in a lower state, which
     * startPlayer then prefetches again.
     */
    public final void createPlayer(int pIndex) {
        try {
            int s = pIndex * 11;
            int sFlags = slots[s + 1];
            Player pTuneContainer = players[pIndex];
            String mimeType = null;

            if (pTuneContainer == null && sFlags != -1) {
                // The format code picks the MIME type, and any other code leaves it null.
                switch (slots[s + 2]) {
                    case 1:
                        mimeType = "audio/midi";
                        break;
                    case 2:
                        mimeType = "audio/amr";
                        break;
                    case 4:
                        mimeType = "audio/mmf";
                        break;
                    case 6:
                        mimeType = "audio/x-wav";
                        break;
                    case 7:
                        mimeType = "audio/mpeg";
                        break;
                }

                pTuneContainer = Manager.createPlayer(GameAssets.openSoundStream(pIndex), mimeType);
                // The player is stored before realizing, so a later call reuses it even if
                // realizing fails.
                players[pIndex] = pTuneContainer;
                if (pTuneContainer == null) return;
                try {
                    pTuneContainer.realize();
                } catch (Throwable e) {
                }
                try {
                    pTuneContainer.prefetch();
                } catch (Throwable e) {
                }
                pTuneContainer.addPlayerListener(this);
            }
        } catch (Throwable pT) {
            pT.printStackTrace();
        }
    }

    public static void startPlayer(int pIndex) {
        try {
            Player p = players[pIndex];
            int sSnd_State = 0;
            if (p != null) sSnd_State = p.getState();
            else return;
            // Prefetches unless the player is already prefetched or is closed; in MMAPI, state 0
            // is Player.CLOSED.
            if (sSnd_State != Player.PREFETCHED && sSnd_State != 0) {
                p.prefetch();
            }
            if (slots[pIndex * 11 + 7] != -1) {
                int vol = 0;
                // When both bits of 0x30 are set, the louder of save bytes 4 and 5 is used, so 40
                // and 70 give 70. Otherwise the save byte indexed by field 7 is used.
                if ((slots[pIndex * 11 + 1] & 0x30) == 0x30) {
                    vol = Math.max(HG.getSaveByte(4), HG.getSaveByte(5));
                } else vol = HG.getSaveByte(slots[pIndex * 11 + 7]);
                ((VolumeControl) p.getControl("VolumeControl")).setLevel(vol);
            }
            p.start();
            // State 0 marks the entry as playing, which prepareAll, playWithVolume, resumePlayback
            // and releaseUnused all test.
            slots[pIndex * 11] = 0;
        } catch (Throwable pxx) {
            pxx.printStackTrace();
        }
    }

    public final void closePlayer(int pIndex) {
        try {
            int sPlayerIndex = pIndex * 11;
            Player pTuneContainer = players[pIndex];
            // The state is set to 1 before the null check, so an entry without a player also stops
            // counting as playing.
            slots[sPlayerIndex] = 1;
            if (pTuneContainer == null || pTuneContainer.getState() == 0) return;
            if (pTuneContainer.getState() == Player.STARTED) {
                try {
                    pTuneContainer.stop();
                } catch (Throwable e) {
                }
            }
            // When flag bit 2 is set, the stopped player stays cached for reuse instead of being
            // released.
            if ((slots[sPlayerIndex + 1] & 2) != 0) return;
            try {
                pTuneContainer.removePlayerListener(this);
                // Deallocating takes a prefetched player back to realized, so the next check
                // closes it as well.
                if (pTuneContainer.getState() == Player.PREFETCHED) {
                    pTuneContainer.deallocate();
                }
                if (pTuneContainer.getState() == Player.REALIZED ||
                        pTuneContainer.getState() == Player.UNREALIZED) {
                    pTuneContainer.close();
                }
                players[pIndex] = null;
            } catch (Throwable pxx) {
            }
        } catch (Throwable pT) {
        }
    }

    /**
     * Call this before startAll, so that exactly the entries stopped here are the ones restarted.
     */
    public static void prepareAll() {
        for (int i = 0; i < GameAssets.entryCount; i++) {
            if (slots[i * 11] == 0) {
                GameAssets.stopEntry(i);
                slots[i * 11] = 3;
            }
        }
    }

    public static void startAll() {
        for (int i = 0; i < GameAssets.entryCount; i++) {
            if (slots[i * 11] == 3) GameAssets.playEntry(i);
        }
    }

    /**
     * Finds the entry by player identity and passes its index to GameAssets.triggerEntry at end of
     * media. Unknown players and other events are ignored.
     */
    public final void playerUpdate(Player pPlayer, String pEvent, Object pData) {
        try {
            int sPlayerIndex = -1;
            for (int i = 0; i < GameAssets.entryCount; i++) {
                if (players[i] == pPlayer) {
                    sPlayerIndex = i;
                    break;
                }
            }
            if (sPlayerIndex != -1 && pEvent.equals(PlayerListener.END_OF_MEDIA))
                GameAssets.triggerEntry(sPlayerIndex);
        } catch (Throwable pT) {
        }
    }

    /**
     * Only type 4 looks for a playing entry that has flag 0x10. If one is found, only its volume
     * is refreshed and cId is not played; if none is found, cId plays.
     */
    public static void playWithVolume(int type, int cId) {
        if (type != 4) {
            GameAssets.playEntry(cId);
            return;
        }
        int pIndex = -1;
        for (int i = 0; i < players.length; i++) {
            if (slots[i * 11] == 0 && (slots[i * 11 + 1] & 0x10) != 0) {
                pIndex = i;
                break;
            }
        }
        if (pIndex != -1) {
            if (slots[pIndex * 11 + 7] != -1) {
                ((VolumeControl) players[pIndex].getControl("VolumeControl")).setLevel(HG.getSaveByte(slots[pIndex * 11 + 7]));
            }
        } else {
            GameAssets.playEntry(cId);
        }
    }

    public final void releaseUnused() {
        for (int t = 0; t < players.length; t++) {
            int i = t * 11;
            // Preload mode 0 closes and drops the player, while mode 1 creates it when it is
            // missing. Any other mode is left untouched.
            if (slots[i + 9] == 0) {
                if (players[t] != null)
                    players[t].close();
                players[t] = null;
                // A closed entry no longer counts as playing.
                if (slots[i] == 0)
                    slots[i] = 1;
            } else if (slots[i + 9] == 1 && players[t] == null)
                createPlayer(t);
        }
    }

    public static void resumePlayback() {
        // Runs only when save byte 4 is positive. It refreshes the volume of a playing 0x10 entry,
        // and then always plays a random entry for the current scene.
        if (HG.getSaveByte(4) > 0) {
            int pIndex = -1;
            for (int i3 = 0; i3 < players.length; i3++) {
                if (slots[i3 * 11] == 0 && (slots[i3 * 11 + 1] & 0x10) != 0) {
                    pIndex = i3;
                    break;
                }
            }
            if (pIndex != -1) {
                int sb = pIndex;
                if (slots[sb * 11 + 7] != -1) {
                    ((VolumeControl) players[sb].getControl("VolumeControl")).setLevel(HG.getSaveByte(slots[sb * 11 + 7]));
                }
            }
            GameAssets.playRandomEntry(GameAssets.getScene());
        }
    }
}
