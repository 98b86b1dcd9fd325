/*
 * Wraps a Player and forwards almost every call to it, while keeping its own loop count and
 * started flag. start registers the wrapper with PlayerManager before the player starts, and close
 * releases it once the player reports CLOSED. pause and resume use the stored flags, so resume
 * restarts playback only for a wrapper set to loop forever (-1) that was started or paused before.
 * stop clears the started flag, so a later resume does nothing until start is called again.
 */
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlayerWrapper
    implements Player
{
    /**
     * Mirrors the last value passed to setLoopCount; resume treats -1 as looping forever.
     */
    public int loopCount = 1;

    public Player player;

    public StateHolder state = new StateHolder();

    /**
     * start and pause set this to true and stop sets it to false; resume reads it.
     */
    public boolean started;

    public PlayerWrapper(Player player) {
        this.player = player;
    }

    public final void addPlayerListener(PlayerListener playerListener) {
        this.player.addPlayerListener(playerListener);
    }

    public final void close()
    {
        this.player.close();

        // Releases the wrapper from PlayerManager only once the player has reached CLOSED.
        if (this.player.getState() == CLOSED)
            PlayerManager.release(this);
    }

    public final void deallocate()
    {
        this.player.deallocate();
    }

    public final String getContentType()
    {
        return this.player.getContentType();
    }

    public final Control getControl(String controlType)
    {
        return this.player.getControl(controlType);
    }

    public final Control[] getControls()
    {
        return this.player.getControls();
    }

    public final long getDuration()
    {
        return this.player.getDuration();
    }

    public final long getMediaTime()
    {
        return this.player.getMediaTime();
    }

    public final int getState()
    {
        return this.player.getState();
    }

    public final void pause() throws MediaException {
        this.player.stop();
        this.started = true;
    }

    public final void prefetch() throws MediaException {
        this.player.prefetch();
    }

    public final void realize() throws MediaException {
        this.player.realize();
    }

    public final void removePlayerListener(PlayerListener playerListener) {
        this.player.removePlayerListener(playerListener);
    }

    /**
     * For example, after setLoopCount(-1), start and pause, resume starts the player again; with a
     * loop count of 1 it does nothing.
     */
    public final void resume() throws MediaException {
        if ((this.loopCount == -1) && (this.started))
            this.player.start();
    }

    public final void setLoopCount(int count)
    {
        this.loopCount = count;
        this.player.setLoopCount(count);
    }

    public final long setMediaTime(long now) throws MediaException {
        return this.player.setMediaTime(now);
    }

    public final void start() throws MediaException {
        // Registers before starting, so the wrapper is known to PlayerManager by the time playback
        // begins.
        PlayerManager.register(this);
        this.player.start();
        this.started = true;
    }

    public final void stop() throws MediaException {
        this.player.stop();
        this.started = false;
    }
}
