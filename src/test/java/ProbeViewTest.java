/*
 * Tests level 1, played through a view with a crosshair and a minimap. It covers targets hit with
 * fire, a probe that changes tiles and overheats, and a camera that visits fallen targets before
 * the final one ends the level. aim writes the crosshair centre straight into LevelScene.
 * markerPixel reads the minimap colour at a marker's stored position, so a marker can be seen to
 * change colour when its target falls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class ProbeViewTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    static int scene(String name) throws Exception {
        return LevelZeroTest.scene(name);
    }

    /**
     * The second write after 100 ms puts the centre back in case a frame changed it in between, so
     * a fire that follows uses x and y.
     */
    static void aim(int x, int y) throws Exception {
        Emulator.set("LevelScene", "centerX", x);
        Emulator.set("LevelScene", "centerY", y);
        Thread.sleep(100);
        Emulator.set("LevelScene", "centerX", x);
        Emulator.set("LevelScene", "centerY", y);
    }

    static byte[][] markers() throws Exception {
        return (byte[][]) Emulator.get("LevelScene", "minimapMarkers");
    }

    /**
     * Bytes 0 and 1 of a marker are its minimap coordinates, masked to 0..255, so a byte of -56
     * gives 200. In these tests byte 2 is the marker's index and byte 3 its state.
     */
    static int markerPixel(int marker) throws Exception {
        int[] rgb = new int[1];
        byte[] m = markers()[marker];
        ((Image) Emulator.get("LevelScene", "minimapImage")).getRGB(rgb, 0, 1, m[0] & 0xff, m[1] & 0xff, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static byte[] tile(int x, int y) throws Exception {
        // Returns the tile bytes at a level position; the tests compare them as two-byte arrays.
        return (byte[]) Emulator.call("GameScreen", "getTile", x, y);
    }

    @Test
    public void theMinimapShowsTheTargetsAndTheGoalAndFlashesAtTheFinalTarget() throws Exception {
        LevelZeroTest.playLevel(1);
        // View mode 1 shows five markers, each holding its own index and, at first, the same
        // colour 10676924.
        assertEquals(1, Emulator.num("GameScreen", "viewMode"));
        assertEquals(5, markers().length);
        for (int i = 0; i < 5; i++) {
            assertEquals(i, markers()[i][2]);
            assertEquals(10676924, markerPixel(i));
        }
        assertTrue((Boolean) Emulator.get("LevelScene", "finalApproach"));
        // From the start the final approach is set, with the marker at (600, 178), and the flash
        // counter rises above 0.
        assertEquals(600, scene("markerX"));
        assertEquals(178, scene("markerY"));
        Emulator.waitFor("the flash", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return scene("flashFrame") > 0;
            }
        });
        assertTrue(scene("cameraX2") > 100);
    }

    @Test
    public void theArrowsAimAtATargetThatTwentyTwoHitsBringDownWhileTheViewKeepsTheCrosshair() throws Exception {
        LevelZeroTest.playLevel(1);
        // The arrows move the crosshair onto target 0, inside 289..311 by 165..187. Fire is then
        // held, and each hit counts in tickCounter.
        LevelZeroTest.holdUntil(Emulator.RIGHT, "centerX", 289, 311);
        LevelZeroTest.holdUntil(Emulator.DOWN, "centerY", 165, 187);
        int first = scene("tickCounter");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("hits", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return scene("tickCounter") > 3;
            }
        });
        // Target 0 is locked with its lock timer running while hits land. The wait then runs until
        // marker 0's state is 1, and on release the engine is in state 7.
        assertEquals(0, scene("lockedTarget"));
        assertTrue(scene("targetLockTimer") > 0);
        Emulator.waitFor("the target down", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return markers()[0][3] == 1;
            }
        });
        Emulator.release(Emulator.FIRE);
        assertEquals(7, Emulator.num(Emulator.engine(), "state"));
        // The camera's second x ends more than 176 away from the crosshair, yet the crosshair
        // stays on screen: centerX - cameraX lies within 0..175 and centerY - cameraY within
        // 0..219.
        assertTrue(Math.abs(scene("cameraX2") - scene("centerX")) > 176);
        int x = scene("centerX") - scene("cameraX");
        int y = scene("centerY") - scene("cameraY");
        assertTrue(x >= 0 && x < 176 && y >= 0 && y < 220);
        // Exactly 22 hits are counted from the first reading, and marker 0's pixel turns to
        // 16716049.
        assertEquals(22, scene("tickCounter") - first);
        assertEquals(2, LevelZeroTest.entity(0, 1));
        assertTrue(((byte[]) Emulator.get("LevelScene", "slotIds"))[0] == 3);
        assertEquals(1, markers()[0][3]);
        assertEquals(16716049, markerPixel(0));
        Emulator.waitForState(3);
    }

    @Test
    public void aTargetWithNoAnimationFallsAtTheFirstHit() throws Exception {
        LevelZeroTest.playLevel(1);
        aim(520, 180);
        Emulator.tap(Emulator.FIRE);
        // A single tap brings target 1 down at once, leaving entity 1 in state 2, without leaving
        // play state 3.
        assertEquals(2, LevelZeroTest.entity(1, 1));
        assertEquals(3, Emulator.num(Emulator.engine(), "state"));
        assertEquals(1, markers()[1][3]);
    }

    @Test
    public void theProbeMarksGroundStepsBreakableTilesAndStopsWhileOverheated() throws Exception {
        LevelZeroTest.playLevel(1);
        aim(600, 200);
        Emulator.tap(Emulator.FIRE);
        // Probing at (600, 200) gives result 2 and leaves the tiles at (200, 184) and (200, 200)
        // at values 10 and 16.
        assertEquals(2, scene("probeResult"));
        assertArrayEquals(new byte[] {0, 10}, tile(200, 184));
        assertArrayEquals(new byte[] {0, 16}, tile(200, 200));
        aim(200, 184);
        Emulator.press(Emulator.FIRE);
        // Holding fire on (200, 184) probes until the probe overheats. tickCounter then stays
        // still for 400 ms, so no probe runs while it is hot.
        Emulator.waitFor("overheating", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) Emulator.get("LevelScene", "overheated");
            }
        });
        int probes = scene("tickCounter");
        Thread.sleep(400);
        assertEquals(probes, scene("tickCounter"));
        Emulator.release(Emulator.FIRE);
        // The held probes give result 1, change the two tiles to 12 and 18, leave (200, 168) at 0,
        // and record the hit in recentTiles.
        assertEquals(1, scene("probeResult"));
        assertArrayEquals(new byte[] {0, 12}, tile(200, 184));
        assertArrayEquals(new byte[] {0, 18}, tile(200, 200));
        assertArrayEquals(new byte[] {0, 0}, tile(200, 168));
        boolean marked = false;
        for (int hit : (int[]) Emulator.get("LevelScene", "recentTiles")) {
            // Positions are packed with x in the high 16 bits plus y, so (200, 184) is 200 * 65536
            // + 184 = 13107384.
            marked |= hit == (200 << 16) + 184;
        }
        assertTrue(marked);
        // Heat drops below 60 while overheated is still set, so the flag stays on as the probe
        // cools.
        Emulator.waitFor("cooling down", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return scene("heatLevel") < 60;
            }
        });
        assertTrue((Boolean) Emulator.get("LevelScene", "overheated"));
    }

    @Test
    public void theCraftVisitsAFallenTargetThenReachesTheFinalTargetAndTheLevelIsDone() throws Exception {
        LevelZeroTest.playLevel(1);
        aim(520, 180);
        Emulator.tap(Emulator.FIRE);
        // After the hit the camera is heading to target 1 or has it queued. The final approach
        // stays off until the visit ends, when cameraTargetIndex becomes -2.
        assertTrue(scene("cameraTargetIndex") == 1 || scene("queuedTarget") == 1);
        assertFalse((Boolean) Emulator.get("LevelScene", "finalApproach"));
        Emulator.waitFor("the visit, then the final approach", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return scene("cameraTargetIndex") == -2;
            }
        });
        // The visit leaves marker 1 at state 2 and entity 1 at state 4. The level then ends with
        // code 7 and levelReached 2, and level 2 plays with viewMode -1.
        assertEquals(2, markers()[1][3]);
        assertEquals(4, LevelZeroTest.entity(1, 1));
        Emulator.waitForState(4);
        assertEquals(7, Emulator.num(Emulator.engine(), "resultCode"));
        assertEquals(2, Emulator.num(Emulator.engine(), "levelReached"));
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(3);
        assertEquals(2, scene("currentLevel"));
        assertEquals(-1, Emulator.num("GameScreen", "viewMode"));
    }
}
