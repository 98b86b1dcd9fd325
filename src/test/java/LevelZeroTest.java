/*
 * Holds the helpers the other level tests share for reaching a level and steering the player, and
 * tests level 0. Its tests cover the route to the exit, turning and idling, ladders, a guard, ice,
 * pushed blocks, the help and pause pages, and how finishLevel chooses between a retry and the
 * next level. play goes through MenuTest.toMenu(0) and fire to engine state 3. playLevel then
 * calls finishLevel with code 7 once for each earlier level. Player and entity values are read
 * from LevelScene by name and waited on as inclusive ranges.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

public class LevelZeroTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    /**
     * Starts the MIDlet, picks English and plays the level reached.
     */
    static Object play() throws Exception {
        MenuTest.toMenu(0);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(3);
        Thread.sleep(300);
        // Returns the engine's scene, the object that callers pass to place.
        return Emulator.get(Emulator.engine(), "scene");
    }

    /**
     * Plays on to the level through each earlier level's mission done.
     */
    static Object playLevel(int level) throws Exception {
        Object scene = play();
        // For level 2 this loop finishes levels 0 and 1 with code 7, the code that moves on. Each
        // fire tap leaves the result screen for the next level's play state 3.
        for (int l = 0; l < level; l++) {
            Emulator.call(Emulator.engine(), "finishLevel", l, 7);
            Emulator.tap(Emulator.FIRE);
            Emulator.waitForState(3);
        }
        Thread.sleep(300);
        return scene;
    }

    static int scene(String name) throws Exception {
        return Emulator.num("LevelScene", name);
    }

    static int entity(int index, int column) throws Exception {
        // Column 1 is read as the entity's state throughout these tests; the other columns are
        // only compared as numbers.
        return ((int[][]) Emulator.get("LevelScene", "entities"))[index][column];
    }

    /**
     * Both ends are inclusive, so passing the same value as min and max waits for that exact
     * value, as the state waits do.
     */
    static void waitForScene(final String name, final int min, final int max) throws Exception {
        Emulator.waitFor(name + " in " + min + ".." + max, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int v = scene(name);
                return v >= min && v <= max;
            }
        });
    }

    /**
     * Holds the key until the scene's value is in the range, then lets the player come to rest.
     */
    static void holdUntil(int key, String name, int min, int max) throws Exception {
        // The key is released in finally, so it is let go even when the wait throws. The pause
        // then runs only after a wait that succeeded.
        Emulator.press(key);
        try {
            waitForScene(name, min, max);
        } finally {
            Emulator.release(key);
        }
        Thread.sleep(400);
    }

    /**
     * Taps the key until the scene's value is reached.
     */
    static void stepUntil(int key, String name, int value) throws Exception {
        // Makes at most 20 taps and checks the value before each one, so no tap is made when the
        // value already holds. The assert names the field if the value is never reached.
        for (int i = 0; i < 20 && scene(name) != value; i++) {
            Emulator.tap(key);
        }
        assertEquals(name, value, scene(name));
    }

    static void place(Object scene, int x, int y) throws Exception {
        // The 400 ms pause gives the game time to act on the new position before the caller reads
        // or presses anything.
        Emulator.call(scene, "setPlayerPosition", x, y);
        Thread.sleep(400);
    }

    @Test
    public void theRouteFromTheStartLeadsUpTheLadderPastTheTalkAndTheTrapdoorToTheExit() throws Exception {
        play();
        holdUntil(Emulator.RIGHT, "playerX", 96, 118);
        // UP is held until state 11 at the top of the ladder. The player then stands in state 1 on
        // the upper floor at y 113.
        holdUntil(Emulator.UP, "playerState", 11, 11);
        waitForScene("playerState", 1, 1);
        assertEquals(113, scene("playerY"));
        holdUntil(Emulator.RIGHT, "playerX", 250, 265);
        stepUntil(Emulator.RIGHT, "interactTarget", 0);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(5);
        assertEquals(16, Emulator.num(Emulator.engine(), "dialogLine"));
        Emulator.tap(Emulator.FIRE);
        assertEquals(17, Emulator.num(Emulator.engine(), "dialogLine"));
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(3);
        // Ending the talk leaves entity 0 in state 2 and entity 2 in state 1.
        assertEquals(2, entity(0, 1));
        assertEquals(1, entity(2, 1));
        holdUntil(Emulator.RIGHT, "playerX", 440, 463);
        assertEquals(113, scene("playerY"));
        // Past x 464 the player ends at y 161, and rect 0 is open before the final walk right.
        holdUntil(Emulator.RIGHT, "playerX", 464, 530);
        waitForScene("playerY", 161, 161);
        assertTrue(((boolean[]) Emulator.get("LevelScene", "rectOpen"))[0]);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitForState(4);
        Emulator.release(Emulator.RIGHT);
        // Code 7 raises levelReached to 1. After the restart, which goes straight to menu state 2,
        // it is still 1, so the value was stored.
        assertEquals(7, Emulator.num(Emulator.engine(), "resultCode"));
        assertEquals(1, Emulator.num(Emulator.engine(), "levelReached"));
        Emulator.restart();
        Emulator.waitForState(2);
        assertEquals(1, Emulator.num(Emulator.engine(), "levelReached"));
    }

    @Test
    public void thePlayerTurnsBeforeWalkingAndIdlesWhenLeftStanding() throws Exception {
        play();
        assertEquals(3, scene("facing"));
        Emulator.press(Emulator.LEFT);
        // Busy-waits in 2 ms steps so that facing is seen to flip to 2 while x is still 64: the
        // turn comes before the first step.
        while (scene("facing") != 2) {
            Thread.sleep(2);
        }
        assertEquals(64, scene("playerX"));
        waitForScene("playerState", 3, 3);
        waitForScene("playerX", 0, 60);
        Emulator.release(Emulator.LEFT);
        waitForScene("playerState", 1, 1);
        // After walking in state 3 and stopping in state 1, a player left standing moves on to
        // idle state 2 or 26.
        waitForScene("playerState", 2, 26);
        assertTrue(scene("playerState") == 2 || scene("playerState") == 26);
    }

    @Test
    public void climbingDownTheLadderFromTheTopEndsStandingOnTheGround() throws Exception {
        Object scene = play();
        place(scene, 112, 113);
        Emulator.press(Emulator.DOWN);
        // DOWN from the top of the ladder passes through one of states 6 to 8 before state 1 at
        // ground height 209.
        waitForScene("playerState", 6, 8);
        waitForScene("playerState", 1, 1);
        Emulator.release(Emulator.DOWN);
        Thread.sleep(300);
        assertEquals(209, scene("playerY"));
    }

    @Test
    public void theGuardAtTheLadderBlocksClimbingUntilFireKnocksHimOut() throws Exception {
        Object scene = play();
        place(scene, 128, 209);
        // With the guard in the way, UP leaves the player standing in state 1 with the guard as
        // interaction target 1.
        Emulator.tap(Emulator.UP);
        assertEquals(1, scene("playerState"));
        assertEquals(1, scene("interactTarget"));
        Emulator.tap(Emulator.FIRE);
        // Fire puts the guard, entity 1, in state 5. The player then climbs in state 5 at x 112,
        // although it was placed at 128.
        assertEquals(5, entity(1, 1));
        waitForScene("playerState", 5, 5);
        assertEquals(112, scene("playerX"));
    }

    @Test
    public void slidingOnIceOffTheUpperFloorKillsAndTheLevelIsPlayedAgain() throws Exception {
        Object scene = play();
        // Placed on the upper floor at y 113, the player starts the slide, state 9, as soon as it
        // moves left.
        place(scene, 120, 113);
        Emulator.press(Emulator.LEFT);
        waitForScene("playerState", 9, 9);
        Emulator.release(Emulator.LEFT);
        Emulator.waitForState(4);
        assertTrue((Boolean) Emulator.get("LevelScene", "playerDead"));
        assertEquals(5, Emulator.num(Emulator.engine(), "resultCode"));
        // Code 5 leaves levelReached at 0. Fire then replays level 0 with the player back at the
        // start x 64 and alive.
        assertEquals(0, Emulator.num(Emulator.engine(), "levelReached"));
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(3);
        assertEquals(64, scene("playerX"));
        assertFalse((Boolean) Emulator.get("LevelScene", "playerDead"));
    }

    @Test
    public void aBlockOnSurfaceZeroStopsAfterEachPush() throws Exception {
        play();
        // The first tap turns the player to face left before the steps toward block 5.
        Emulator.tap(Emulator.LEFT);
        stepUntil(Emulator.LEFT, "interactTarget", 5);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the block to rest", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return entity(5, 1) == 1;
            }
        });
        // After the single push the block is back in state 1 with column 2 at 18.
        assertEquals(18, entity(5, 2));
    }

    @Test
    public void aBlockOnASlidingSurfaceSlidesToTheWall() throws Exception {
        Object scene = play();
        place(scene, 170, 209);
        stepUntil(Emulator.RIGHT, "interactTarget", 4);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the block at the wall", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Requiring column 2 above 220 as well as state 1 keeps the wait from ending on
                // the block's state before the push. The block must then end between 400 and 432.
                return entity(4, 1) == 1 && entity(4, 2) > 220;
            }
        });
        assertTrue(entity(4, 2) > 400 && entity(4, 2) < 432);
    }

    @Test
    public void helpAndPauseShowTheirPagesAndPauseQuitsToTheMenu() throws Exception {
        play();
        Emulator.tap(Emulator.SOFT_LEFT);
        Emulator.waitForState(6);
        assertEquals(46, Emulator.num(Emulator.engine(), "pageLine"));
        assertTrue((Boolean) Emulator.get("LevelScene", "paused"));
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForState(3);
        assertFalse((Boolean) Emulator.get("LevelScene", "paused"));
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitForState(6);
        assertEquals(40, Emulator.num(Emulator.engine(), "pageLine"));
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitForState(2);
        assertEquals(0, Emulator.num("SoundCanvas", "currentPlayer"));
    }

    @Test
    public void finishLevelRetriesOnCodesFiveAndSixAndGoesOnOnSeven() throws Exception {
        play();
        Object engine = Emulator.engine();
        // Codes 6 and 5 both retry. A second finishLevel with 7 while the result shows leaves
        // resultCode as it was, and fire replays level 0.
        for (int code : new int[] {6, 5}) {
            Emulator.call(engine, "finishLevel", 0, code);
            Emulator.waitForState(4);
            Emulator.call(engine, "finishLevel", 0, 7);
            assertEquals(code, Emulator.num(engine, "resultCode"));
            Emulator.tap(Emulator.FIRE);
            Emulator.waitForState(3);
            assertEquals(0, scene("currentLevel"));
        }
        // levelReached rises only on code 7. Saved record 0, read back as ints, then equals {0, 1,
        // 1, 100}.
        assertEquals(0, Emulator.num(engine, "levelReached"));
        Emulator.call(engine, "finishLevel", 0, 7);
        assertEquals(1, Emulator.num(engine, "levelReached"));
        assertArrayEquals(new int[] {0, 1, 1, 100}, (int[]) Emulator.call("BitmapText", "bytesToInts", Emulator.call("BitmapText", "loadRecord", 0)));
    }
}
