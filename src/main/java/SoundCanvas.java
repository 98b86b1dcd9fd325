/*
 * Canvas base that turns key presses into bit-flag key states, detects a double tap of the same
 * key within a short window, and draws clipped or mirrored parts of images. It also keeps a static
 * table of audio players. A player is loaded from bytes and a content type, then started with the
 * shared volume, and only one sound counts as current at a time. Key, tap and sound state are
 * static, so every instance shares them.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundCanvas extends ScreenCanvas {
    /**
     * Indexed by the formatType argument of loadPlayer, so 0 selects MIDI and 3 a tone sequence.
     */
    public static final String[] contentTypes = {"audio/midi", "audio/wav", "audio/mp3", "audio/x-tone-seq"};
    /**
     * -1 means no current sound; play sets it and stopPlaying clears it.
     */
    public static byte currentPlayer = -1;
    public static boolean soundEnabled = false;
    public static short volume = 60;
    public static Player[] players = null;
    public static VolumeControl volumeControl = null;
    /**
     * Flags: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 key 7, 64 star, 128 key 0, 256 code -6,
     * 512 code -7, 1024 pound; -1 means none.
     */
    public static int keyState = -1;
    public static int lastKeyState = -1;
    public static int lastKeyCode = -1;
    /**
     * Time source for tap detection; the 350 and 300 windows are in its units.
     */
    public static long currentTime = -1L;
    public static long firstTapTime = -1L;
    public static long secondTapTime = -1L;
    public static int firstTapKey = -1;
    public static int secondTapKey = -1;
    public static boolean doubleTapDetected = false;
    public static long doubleTapTime = -1L;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int halfWidth = 0;
    public static int halfHeight = 0;

    public void paint(Graphics g) {
    }

    /**
     * With full screen on, this gives 176 by 220, so halfWidth is 88 and halfHeight 110; volume
     * 100 replaces the initial 60.
     */
    public SoundCanvas() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = (int)(screenWidth * 0.5F);
        halfHeight = (int)(screenHeight * 0.5F);
        volume = 100;
    }

    /**
     * The debug flag is raised only while this press is handled, and mapKey reads it.
     */
    public void keyPressed(int keyCode) {
        int mappedKey = mapKey(keyCode);
        AppState.debugFlag = true;
        this.processKey(mappedKey);
        AppState.debugFlag = false;
    }

    // Translates the key into a key state and tracks repeated presses of the same key for double-tap detection.
    private void processKey(int keyCode)
    {
        // Game actions map to the same flags as keypad 2, 8, 6, 4 and 5.
        switch (ImageCache.getGameAction(this, keyCode))
        {
        case UP:
            keyState = 4;
            break;
        case DOWN:
            keyState = 8;
            break;
        case RIGHT:
            keyState = 2;
            break;
        case LEFT:
            keyState = 1;
            break;
        case FIRE:
            keyState = 16;
        }

        // Runs second, so a keypad code overrides the game-action result. A key that matches
        // neither switch leaves keyState at its previous value.
        switch (keyCode)
        {
        case KEY_NUM2:
            keyState = 4;
            break;
        case KEY_NUM5:
            keyState = 16;
            break;
        case KEY_NUM4:
            keyState = 1;
            break;
        case KEY_POUND:
            keyState = 1024;
            break;
        case KEY_NUM8:
            keyState = 8;
            break;
        case KEY_STAR:
            keyState = 64;
            break;
        case KEY_NUM6:
            keyState = 2;
            break;
        case KEY_NUM0:
            keyState = 128;
            break;
        case KEY_NUM7:
            keyState = 32;
            break;
        case -7:
            keyState = 512;
            break;
        case -6:
            keyState = 256;
            break;
        case KEY_NUM1:
        case KEY_NUM3:
        case KEY_NUM9:
            keyState = -1;
        }

        lastKeyState = keyState;
        lastKeyCode = keyCode;

        // A first tap older than 350 is discarded, together with any second tap.
        if ((firstTapTime != -1L) && (currentTime - firstTapTime > 350L))
        {
            firstTapTime = -1L;
            secondTapTime = -1L;
        }

        // Within 300 of a detected double tap, another press of the second key is swallowed and
        // both states become 0. For example, with a double tap at 1000, the same key at 1200 is
        // swallowed, while at 1400 the window is cleared and the press starts a new first tap.
        if (doubleTapTime != -1L)
        {
            if (currentTime - doubleTapTime > 300L)
            {
                firstTapTime = -1L;
                secondTapTime = -1L;
                doubleTapTime = -1L;
            }
            else if (keyState == secondTapKey)
            {
                keyState = 0;
                lastKeyState = 0;
                return;
            }

        }

        // A press after a pending first tap becomes the second tap, and a later press overwrites
        // it.
        if (firstTapTime != -1L)
        {
            secondTapKey = keyState;
            secondTapTime = currentTime;
        }
        else
        {
            firstTapKey = keyState;
            firstTapTime = currentTime;
        }

        // Example: the same key at 100 and then 300 gives a gap of 200, which is under 350, so
        // doubleTapTime becomes 300 and the pending taps are cleared.
        if (!doubleTapDetected && secondTapTime != -1L && firstTapTime != -1L && secondTapKey == firstTapKey && secondTapTime - firstTapTime < 350L)
        {
            doubleTapDetected = true;
            doubleTapTime = secondTapTime;
            firstTapTime = -1L;
            secondTapTime = -1L;
        }
    }

    /**
     * Draws the source rectangle (left, top, width, height) of img at (x, y), mirrored when hFlip
     * or vFlip is set.
     */
    public static final void drawClipped(Graphics g, Image img, int x, int y, int left, int top, int width, int height, boolean hFlip, boolean vFlip)
    {
        if ((!hFlip) && (!vFlip))
        {
            setClipRegion(g, x, y, width, height);
            // Offsetting by (left, top) places the source rectangle at (x, y), and the clip hides
            // the rest of the image.
            g.drawImage(img, x - left, y - top, Graphics.TOP | Graphics.LEFT);
            return;
        }

        setClipRegion(g, x, y, width, height);

        SpriteDrawer drawer = PainterFactory.createDrawer(g);
        int flipType = 0;

        // Mirroring moves the source rectangle, so left is measured from the right edge: with an
        // image 100 wide, left 10 and width 20, left becomes 70.
        if (hFlip)
        {
            flipType = 8192;
            left = img.getWidth() - (width + left);
        }

        if (vFlip)
        {
            // With both flips the two flag values are combined with OR.
            flipType |= 16384;
            top = img.getHeight() - (height + top);
        }

        drawer.drawImageTransformed(img, x - left, y - top, Graphics.TOP | Graphics.LEFT, flipType);
    }

    /**
     * Only lastKeyState is reset to -1; keyState keeps its value.
     */
    public void keyReleased(int keyCode)
    {
        resetKeyState(mapKey(keyCode));
    }

    public final void keyRepeated(int keyCode)
    {
        AppState.debugFlag = true;
        AppState.debugFlag = false;
    }

    private void resetKeyState(int keyCode)
    {
        lastKeyState = -1;
    }

    /**
     * Returns the key unchanged whether or not the debug flag is set.
     */
    public int mapKey(int key)
    {
        if (AppState.debugFlag)
        {
            return key;
        }

        return key;
    }

    /**
     * The requested clip is intersected with the screen bounds, so drawing never leaves the
     * screen.
     */
    public static final void setClipRegion(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.clipRect(0, 0, screenWidth, screenHeight);
    }

    public static final void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
    }

    public final void allocatePlayers(int size)
    {
        players = new Player[size];
    }

    /**
     * Any failure is swallowed and the slot is left as it was; allocatePlayers must run first.
     */
    public final void loadPlayer(byte[] audioData, int index, byte formatType)
    {
        try
        {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(audioData);
            players[index] = PlayerManager.createPlayer(inputStream, contentTypes[formatType]);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns quietly when sound is off or the index is past the table; any current sound is
     * stopped first.
     */
    public final void play(byte index, byte formatType, boolean loop) throws MediaException
    {
        if ((!soundEnabled) || (index >= players.length)) return;

        stopPlaying();
        currentPlayer = index;

        // Each step runs only if the player has not yet passed it.
        if (players[index].getState() <= Player.REALIZED) {
            players[index].realize();
        }
        if (players[index].getState() <= Player.PREFETCHED) {
            players[index].prefetch();
        }

        // The shared volume is applied on every play, so the level carries over between sounds.
        volumeControl = (VolumeControl)players[index].getControl("VolumeControl");
        volumeControl.setLevel(volume);

        // When loop is set, the sound loops forever (-1). Otherwise it plays once.
        if (loop)
            players[index].setLoopCount(-1);
        else {
            players[index].setLoopCount(1);
        }

        players[index].start();
    }

    public final void stopPlaying()
    {
        try {
            // currentPlayer is cleared only after stop succeeds; exceptions are ignored.
            if ((currentPlayer != -1) && (players[currentPlayer] != null)) {
                players[currentPlayer].stop();
                currentPlayer = -1;
            }
        }
        catch (Exception e)
        {
        }
    }

    public final byte getCurrentPlayer()
    {
        return currentPlayer;
    }

    public final void increaseVolume()
    {
        // Volume moves in steps of 10 between 10 and 100, for example 60 to 70, and it stays at
        // 100 after the constructor until it is decreased.
        if (volume != 100) {
            volume = (short)(volume + 10);
            applyVolume();
        }
    }

    /**
     * Fetches the control of the current player again and applies the new level; it does nothing
     * when no sound is current.
     */
    private final void applyVolume() {
        if ((currentPlayer != -1) && (players[currentPlayer] != null)) {
            volumeControl = (VolumeControl)players[currentPlayer].getControl("VolumeControl");
            volumeControl.setLevel(volume);
        }
    }

    public final void decreaseVolume()
    {
        if (volume != 10) {
            volume = (short)(volume - 10);
            applyVolume();
        }
    }

    public final void setSoundEnabled(boolean e)
    {
        soundEnabled = e;
    }

    public final boolean isSoundEnabled()
    {
        return soundEnabled;
    }
}
