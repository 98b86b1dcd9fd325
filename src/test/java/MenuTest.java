/*
 * Tests the start of the MIDlet and its menu: the language list on first start, sound and volume
 * kept over a restart, paged help, exit, the licence refusal, the OK and Cancel commands, and
 * which music plays when. toMenu is also how the level tests reach the menu, ending in menu state
 * 2. Menu text is checked as glyph bytes: the expected words go through BitmapText.encodeText with
 * font set 0 and are compared with the stored menu lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    /**
     * Starts with an empty record store and picks the language at that place in the list.
     */
    static void toMenu(int language) throws Exception {
        Emulator.start(null);
        Emulator.waitForState(1);
        for (int i = 0; i < language; i++) {
            // Each DOWN moves one entry, so language is the entry's index in the list, and 0 takes
            // the first entry with no moves.
            Emulator.tap(Emulator.DOWN);
        }
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(2);
    }

    private static byte[] menuLine(int line) throws Exception {
        // Returns one line of menu text from the lines0 table as glyph bytes.
        return ((byte[][]) Emulator.get("BitmapText", "lines0"))[line];
    }

    private static byte[] text(String text) throws Exception {
        return (byte[]) Emulator.call("BitmapText", "encodeText", 0, text.getBytes());
    }

    @Test
    public void firstStartListsTheLanguagesAndShowsTheMenuInTheChosenOne() throws Exception {
        Emulator.start(null);
        Emulator.waitForState(1);
        assertArrayEquals(text("ITALIANO"), menuLine(9));
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(2);
        assertEquals(1, Emulator.num("BitmapText", "fontSet"));
        assertArrayEquals(text("SPIELEN"), menuLine(0));
    }

    @Test
    public void soundAndVolumeAreSetInTheMenuAndKeptWithTheLanguageAfterARestart() throws Exception {
        // With the third language chosen, DOWN and fire on the second menu item turn the sound
        // off. The three side taps that follow leave the volume at 90.
        toMenu(2);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("sound off", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !((Boolean) Emulator.get("SoundCanvas", "soundEnabled"));
            }
        });
        Emulator.tap(Emulator.LEFT);
        Emulator.tap(Emulator.LEFT);
        Emulator.tap(Emulator.RIGHT);
        assertEquals(90, Emulator.num("SoundCanvas", "volume"));
        Emulator.restart();
        // The restart goes straight to menu state 2 with no language list, and the language, sound
        // and volume all come back.
        Emulator.waitForState(2);
        assertEquals(2, Emulator.num("BitmapText", "fontSet"));
        assertFalse((Boolean) Emulator.get("SoundCanvas", "soundEnabled"));
        assertEquals(90, Emulator.num("SoundCanvas", "volume"));
        assertArrayEquals(text("JOUER"), menuLine(0));
    }

    @Test
    public void helpShowsItsTextInPagesThatUpAndDownTurn() throws Exception {
        toMenu(0);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(6);
        assertEquals(46, Emulator.num(Emulator.engine(), "pageLine"));
        // A wrapped line ends at each mark and before the glyph that passes the width: none is lost.
        byte[] text = (byte[]) Emulator.call("BitmapText", "encodeText", 2, "X\\WWWW\\Y".getBytes());
        byte[][] sizes = ((byte[][][]) Emulator.get("BitmapText", "glyphTable"))[2];
        int spacing = ((byte[][]) Emulator.get("BitmapText", "glyphMetrics"))[2][1];
        // A glyph's width is the high nibble of byte 2 of its glyphTable entry plus the font's
        // spacing. For example, a nibble of 5 with spacing 1 gives maxWidth 3 * 6 + 1 = 19, room
        // for three such glyphs.
        int maxWidth = 3 * (((sizes[text[2]][2] & 0xF0) >> 4) + spacing) + 1;
        int glyphs = 0;
        // Every wrapped line must fit within maxWidth. The glyph total over all lines must be 6,
        // the letters X, four W and Y, so the wrap dropped none.
        for (byte[] line : (byte[][]) Emulator.call("BitmapText", "wrapText", 2, text, maxWidth)) {
            int width = 0;
            for (byte glyph : line) {
                glyphs++;
                width += ((sizes[glyph][2] & 0xF0) >> 4) + spacing;
            }
            assertTrue(width <= maxWidth);
        }
        assertEquals(6, glyphs);
        // The first help page has a next page and no previous one. DOWN turns forward, UP turns
        // back, and fire returns to the menu.
        waitForFlag("hasNextPage", true);
        assertFalse((Boolean) Emulator.get("BitmapText", "hasPrevPage"));
        Emulator.tap(Emulator.DOWN);
        waitForFlag("hasPrevPage", true);
        Emulator.tap(Emulator.UP);
        waitForFlag("hasPrevPage", false);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(2);
    }

    static void waitForFlag(final String name, final boolean value) throws Exception {
        Emulator.waitFor(name, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The field's value is compared with equals against the boxed flag, so a Boolean
                // matches only the same truth value.
                return Emulator.get("BitmapText", name).equals(value);
            }
        });
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMenu(0);
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        // UP and then fire from the first menu entry exits. The wait ends when the bridge no
        // longer holds this MIDlet, and its engine has stopped running.
        Emulator.tap(Emulator.UP);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        assertFalse((Boolean) Emulator.get(Emulator.get(midlet, "engine"), "running"));
    }

    @Test
    public void withTheLicenceCheckOnTheRefusalIsShownAndItsExitEndsTheMidlet() throws Exception {
        // Starting from the licence descriptor shows an alert instead of the language list, and
        // the engine is in state -1.
        Emulator.start("lex-mrc.jad");
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.waitFor("the alert", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.display().getCurrent() instanceof Alert;
            }
        });
        Alert alert = (Alert) Emulator.display().getCurrent();
        assertEquals("License Validation ", alert.getTitle());
        assertEquals("License Cancelled", alert.getString());
        Thread.sleep(300);
        assertEquals(-1, Emulator.num(Emulator.engine(), "state"));
        // The alert's own exitCommand is fired directly, and the MIDlet is gone at once, with no
        // wait.
        Emulator.display().commandAction((Command) Emulator.get(alert, "exitCommand"), alert);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void theOkAndCancelCommandsPressTheRightAndLeftSoftKeys() throws Exception {
        toMenu(0);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(3);
        Object canvas = Emulator.display().getCurrent();
        assertSame(Emulator.engine(), canvas);
        Emulator.display().commandAction((Command) Emulator.get("AppState", "okCommand"), Emulator.display().getCurrent());
        Emulator.waitForState(6);
        assertEquals(40, Emulator.num(Emulator.engine(), "pageLine"));
        Emulator.display().commandAction((Command) Emulator.get("AppState", "cancelCommand"), Emulator.display().getCurrent());
        Emulator.waitForState(3);
    }

    @Test
    public void menuMusicLoopsAndOnlyTheMusicPlayingWhenHiddenResumesWhenShownOrStartedAgain() throws Exception {
        toMenu(0);
        // Player 0 plays on the menu with loopCount -1, and player 1 starts for play. The title
        // player then stops but stays in PlayerManager's list.
        Player[] players = (Player[]) Emulator.get("SoundCanvas", "players");
        final Player title = players[0];
        final Player music = players[1];
        waitForStarted(title);
        assertEquals(-1, Emulator.num(title, "loopCount"));
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(3);
        waitForStarted(music);
        assertTrue(title.getState() != Player.STARTED);
        assertTrue(((Vector<?>) Emulator.call("PlayerManager", "getPlayers")).contains(title));
        // hideNotify pauses PlayerManager and the music. showNotify restarts only the music, not
        // the title.
        Emulator.call(Emulator.engine(), "hideNotify");
        assertTrue((Boolean) Emulator.get("PlayerManager", "paused"));
        assertTrue(music.getState() != Player.STARTED);
        Emulator.call(Emulator.engine(), "showNotify");
        assertFalse((Boolean) Emulator.get("PlayerManager", "paused"));
        waitForStarted(music);
        assertTrue(title.getState() != Player.STARTED);
        // The system pauses the MIDlet and later resumes it by calling startApp again.
        Emulator.call(Emulator.engine(), "hideNotify");
        // After hiding, startApp alone clears the pause, and the music is already STARTED when
        // checked, without any wait.
        Emulator.call(MIDletBridge.getCurrentMIDlet(), "startApp");
        assertFalse((Boolean) Emulator.get("PlayerManager", "paused"));
        assertEquals(Player.STARTED, music.getState());
    }

    static void waitForStarted(final Player player) throws Exception {
        Emulator.waitFor("the music", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return player.getState() == Player.STARTED;
            }
        });
    }
}
