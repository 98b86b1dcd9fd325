/*
 * Drives levels two and three through the emulator and checks ladders set in a wall and in a pool,
 * a beam that switches on and off, a pushed block and a timer that each bring a bridge, swimming,
 * a falling rock and a bomb. Every test reaches its level with LevelZeroTest.playLevel, which
 * starts the MIDlet and finishes each earlier level. Most tests then move the player with
 * LevelZeroTest.place before pressing keys. Checks read LevelScene, GameScreen and engine fields
 * by name through Emulator, and the waits poll those fields instead of counting frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class LevelTwoThreeTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    static int scene(String name) throws Exception {
        return LevelZeroTest.scene(name);
    }

    /**
     * Returns one row of LevelScene.entityExtra. Element 0 is read here as the beam flag and as
     * the bomb count, and the timer test writes into it.
     */
    static int[] extra(int index) throws Exception {
        return ((int[][]) Emulator.get("LevelScene", "entityExtra"))[index];
    }

    static boolean rectOpen(int index) throws Exception {
        return ((boolean[]) Emulator.get("LevelScene", "rectOpen"))[index];
    }

    /**
     * Waits until column 1 of the entity, the column these tests treat as its state, equals state.
     */
    static void waitForEntity(final int index, final int state) throws Exception {
        Emulator.waitFor("entity " + index + " in state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return LevelZeroTest.entity(index, 1) == state;
            }
        });
    }

    /**
     * The colour of the map image at a wall front of level 2.
     */
    static int wallPixel() throws Exception {
        // Samples the map image at (132, 132), since 8 * 16 + 4 = 132 on each axis. The mask drops
        // the alpha byte of getRGB's ARGB value, so the result compares with plain RGB constants.
        int[] rgb = new int[1];
        ((Image) Emulator.get("GameScreen", "mapImage")).getRGB(rgb, 0, 1, 8 * 16 + 4, 8 * 16 + 4, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void climbingTheLadderInTheWallShowsItsShaftUntilThePlayerStepsOff() throws Exception {
        Object scene = LevelZeroTest.playLevel(2);
        int wall = wallPixel();
        LevelZeroTest.place(scene, 176, 209);
        Emulator.press(Emulator.UP);
        // Waiting for state 5 and then for playerY 180 or less puts the player up the shaft before
        // UP is released.
        LevelZeroTest.waitForScene("playerState", 5, 5);
        LevelZeroTest.waitForScene("playerY", 0, 180);
        Emulator.release(Emulator.UP);
        // Gives the game time to redraw the map before the pixel is read; the same pause follows
        // the step down.
        Thread.sleep(300);
        assertEquals(0x101028, wallPixel());
        Emulator.press(Emulator.DOWN);
        LevelZeroTest.waitForScene("playerState", 1, 1);
        Emulator.release(Emulator.DOWN);
        Thread.sleep(300);
        assertEquals(wall, wallPixel());
        // Without this check, a wall already drawn in the shaft colour would let both colour
        // checks pass without showing any change.
        assertTrue(wall != 0x101028);
    }

    @Test
    public void theBeamSwitchesByItsDurationsAndTouchingItWhileOnIsLost() throws Exception {
        Object scene = LevelZeroTest.playLevel(2);
        LevelZeroTest.place(scene, 780, 209);
        // Waiting for off and then for on means the walk right starts just after the beam switches
        // on, so it is on when the player touches it.
        Emulator.waitFor("the beam off", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return extra(3)[0] == 0;
            }
        });
        Emulator.waitFor("the beam on", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return extra(3)[0] == 1;
            }
        });
        Emulator.press(Emulator.RIGHT);
        // State 4 is the state finishLevel also leads to. Code 6 here, beside 5 for the deaths in
        // these tests and 7 for a finished level, is one of the two codes finishLevel retries on,
        // so fire replays level 2.
        Emulator.waitForState(4);
        Emulator.release(Emulator.RIGHT);
        assertEquals(6, Emulator.num(Emulator.engine(), "resultCode"));
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(3);
        assertEquals(2, scene("currentLevel"));
    }

    @Test
    public void theBlockReachedOverTheIceBringsTheBridgeThatClosesTheRectItOpened() throws Exception {
        Object scene = LevelZeroTest.playLevel(2);
        assertTrue(rectOpen(0));
        LevelZeroTest.place(scene, 240, 97);
        Emulator.press(Emulator.RIGHT);
        // State 9 is the slide the ice test also waits for; the player slides right over the ice
        // until the block becomes interaction target 1.
        LevelZeroTest.waitForScene("playerState", 9, 9);
        Emulator.release(Emulator.RIGHT);
        LevelZeroTest.waitForScene("interactTarget", 1, 1);
        Emulator.tap(Emulator.FIRE);
        // Entity 2 must pass state 2 and then settle in state 4, in that order, before rect 0 and
        // its column 3 are checked.
        waitForEntity(2, 2);
        waitForEntity(2, 4);
        assertFalse(rectOpen(0));
        assertTrue(LevelZeroTest.entity(2, 3) > 200);
        LevelZeroTest.place(scene, 620, 209);
        LevelZeroTest.holdUntil(Emulator.RIGHT, "playerX", 710, 760);
        assertEquals(209, scene("playerY"));
    }

    @Test
    public void theTimerCountsDownOnScreenAndBringsTheBridgeWhenItRunsOut() throws Exception {
        LevelZeroTest.playLevel(2);
        int first = Emulator.num("GameScreen", "timerValue");
        Thread.sleep(500);
        assertTrue(Emulator.num("GameScreen", "timerValue") < first);
        // Setting entity 0's count to 3 makes the timer run out in moments. Entity 2 then moves to
        // state 2, and the timer itself ends in state 2.
        extra(0)[0] = 3;
        waitForEntity(2, 2);
        assertEquals(2, LevelZeroTest.entity(0, 1));
        // A timer that counts down in state 0 already gets its count when the room loads.
        ((byte[][][]) Emulator.get("SpriteData", "roomEntityData"))[2][0][20] = 2;
        ((byte[][][]) Emulator.get("SpriteData", "idleParams"))[2][0] = new byte[] {3};
        // loadRoom rebuilds room 2 from the patched tables, so entity 0 reaching state 1 comes
        // from the loaded data and not from the earlier write.
        Emulator.call(Emulator.get(Emulator.engine(), "scene"), "loadRoom", 2);
        waitForEntity(0, 1);
    }

    @Test
    public void waterMakesThePlayerSwimTurnAndLeaveIt() throws Exception {
        LevelZeroTest.playLevel(3);
        Emulator.press(Emulator.RIGHT);
        LevelZeroTest.waitForScene("playerState", 15, 15);
        Thread.sleep(400);
        assertEquals(14, scene("playerState"));
        Emulator.release(Emulator.RIGHT);
        LevelZeroTest.waitForScene("playerState", 15, 15);
        int x = scene("playerX");
        Emulator.press(Emulator.LEFT);
        // On turning, state 18 comes first and then 13 while swimming left. The player must reach
        // x 100 or less before leaving the water for state 1.
        LevelZeroTest.waitForScene("playerState", 18, 18);
        LevelZeroTest.waitForScene("playerState", 13, 13);
        LevelZeroTest.waitForScene("playerX", 0, 100);
        Emulator.release(Emulator.LEFT);
        LevelZeroTest.waitForScene("playerState", 1, 1);
        assertTrue(x > 100);
    }

    @Test
    public void climbingTheLadderInThePoolSurfacesThroughStateSixteen() throws Exception {
        Object scene = LevelZeroTest.playLevel(3);
        LevelZeroTest.place(scene, 208, 209);
        LevelZeroTest.waitForScene("playerState", 15, 15);
        Emulator.press(Emulator.UP);
        // Each state is waited for in turn, so the whole order is checked: 19, then climbing state
        // 5, then 16.
        LevelZeroTest.waitForScene("playerState", 19, 19);
        LevelZeroTest.waitForScene("playerState", 5, 5);
        LevelZeroTest.waitForScene("playerState", 16, 16);
        Emulator.release(Emulator.UP);
        LevelZeroTest.waitForScene("playerState", 15, 15);
        LevelZeroTest.waitForScene("playerY", 209, 209);
    }

    @Test
    public void theRockFallsOnAPlayerUnderItAndTheLevelIsPlayedAgain() throws Exception {
        Object scene = LevelZeroTest.playLevel(3);
        LevelZeroTest.place(scene, 330, 209);
        // Placing the player under the rock at x 330 is enough. Entity 1 reaches state 3, the
        // player is in state 17, and the result comes with code 5.
        waitForEntity(1, 3);
        assertEquals(17, scene("playerState"));
        Emulator.waitForState(4);
        assertEquals(5, Emulator.num(Emulator.engine(), "resultCode"));
    }

    /**
     * Walks to the boulder and places the bomb.
     */
    static Object placeBomb() throws Exception {
        // Steps right from x 460 one tap at a time until interactTarget is 2. Fire then places the
        // bomb, which shows as entity 3 in state 1, and both bomb tests go on from that point.
        Object scene = LevelZeroTest.playLevel(3);
        LevelZeroTest.place(scene, 460, 209);
        LevelZeroTest.stepUntil(Emulator.RIGHT, "interactTarget", 2);
        Emulator.tap(Emulator.FIRE);
        assertEquals(1, LevelZeroTest.entity(3, 1));
        return scene;
    }

    @Test
    public void theBombCountsDownExplodesAndSendsTheBoulderIntoTheGap() throws Exception {
        Object scene = placeBomb();
        assertTrue(extra(3)[0] > 30);
        LevelZeroTest.holdUntil(Emulator.LEFT, "playerX", 300, 400);
        Emulator.waitForState(7);
        assertEquals(6, Emulator.num("GameScreen", "effectId"));
        int[] explosion = (int[]) Emulator.get("LevelScene", "explosion");
        // The radius in element 2 of LevelScene.explosion is read once, and the wait needs a
        // larger value, so the blast is seen to grow.
        final int radius = explosion[2];
        Emulator.waitFor("the explosion to grow", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((int[]) Emulator.get("LevelScene", "explosion"))[2] > radius;
            }
        });
        // After play resumes in state 3, entity 2 settles in state 4, rect 0 is closed and the
        // player is alive. The walk from x 560 to 660..760 then has to keep y at 209.
        Emulator.waitForState(3);
        waitForEntity(2, 4);
        assertFalse(rectOpen(0));
        assertFalse((Boolean) Emulator.get("LevelScene", "playerDead"));
        LevelZeroTest.place(scene, 560, 209);
        LevelZeroTest.holdUntil(Emulator.RIGHT, "playerX", 660, 760);
        assertEquals(209, scene("playerY"));
    }

    @Test
    public void theBombKillsAPlayerStandingNearIt() throws Exception {
        // Here the player stays by the bomb. The explosion, state 7, is followed by the result,
        // state 4, with the player dead and code 5.
        placeBomb();
        Emulator.waitForState(7);
        Emulator.waitForState(4);
        assertTrue((Boolean) Emulator.get("LevelScene", "playerDead"));
        assertEquals(5, Emulator.num(Emulator.engine(), "resultCode"));
    }
}
