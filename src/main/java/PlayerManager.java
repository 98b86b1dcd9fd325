/*
 * Wraps every created player in a PlayerWrapper and lists registered wrappers without duplicates;
 * GameScreen's hideNotify walks the list to pause started ones, and resumeSound resumes each.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Keeps the started players so they can be resumed after the MIDlet was hidden or paused.
 */
public final class PlayerManager {
    public static boolean paused = false;
    private static Vector players = new Vector();

    public static final Player createPlayer(InputStream stream, String contentType) throws java.io.IOException, MediaException {
        return new PlayerWrapper(Manager.createPlayer(stream, contentType));
    }

    public static final void register(PlayerWrapper player) {
        if (!players.contains(player)) {
            players.addElement(player);
        }
    }

    public static final void release(PlayerWrapper player) {
        players.removeElement(player);
    }

    public static final Vector getPlayers() {
        return players;
    }

    /**
     * Goes in list order; an exception from one wrapper ends the loop and reaches the caller.
     */
    public static final void resumeSound() throws MediaException {
        for (int i = 0; i < players.size(); i++) {
            ((PlayerWrapper) players.elementAt(i)).resume();
        }
    }
}
