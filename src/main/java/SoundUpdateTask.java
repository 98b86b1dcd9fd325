/*
 * A timer task that calls resume on each non-null PlayerWrapper listed by PlayerManager. A
 * MediaException from one player is ignored, so the remaining players are still resumed.
 */
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.MediaException;

public final class SoundUpdateTask extends TimerTask {

    public final void run() {
        Vector players = PlayerManager.getPlayers();
        for (int i = 0; i < players.size(); i++) {
            PlayerWrapper p = (PlayerWrapper) players.elementAt(i);
            if (p != null) {
                try {
                    p.resume();
                } catch (MediaException ex) {
                }
            }
        }
    }
}
