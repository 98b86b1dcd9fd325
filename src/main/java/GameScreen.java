/*
 * Drives the game from one loop thread: run calls tick, then repaints and waits for the paint,
 * about every 80 ms. tick takes the key pressed since the last frame and acts on the current
 * state, and paint draws that same state. Within this class the state only moves through
 * changeState, which clears the selection and pending key, loads a level when asked and picks the
 * music by the move made. The level's map sits in static fields: map bytes index tileFlags for
 * isTile and the tileset for the cached mapImage, which setTile and refreshScreen keep in step
 * with the map. Settings are four ints that saveSettings writes and load reads back.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Command;

/**
 * The game canvas and engine: runs the loop thread, the states (0 loading, 1 language list, 2
 * main menu, 3 playing, 4 level result, 5 dialog, 6 text pages, 7 effect), the level's map and the
 * settings kept in record slot 0 (language, level reached, sound on, volume).
 */
public final class GameScreen extends SoundCanvas implements Runnable {

    public static String[] alertTexts = new String[5];
    /**
     * -1 for the normal view, 1 for the probe view of level types 1 and 4.
     */
    public static int viewMode = -1;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    /**
     * Each step widens the loading bar by 16 px, up to the width of its frame.
     */
    public static int loadProgress = 0;
    /**
     * Sound index played once on entering state 7.
     */
    public static int effectId = 0;
    /**
     * Shown as (timerValue + 9) / 10 while above 0, and reset to 0 on each level load.
     */
    public static int timerValue = 0;
    /**
     * Type 3 puts the dialog box near the bottom of the screen; any other type centres it.
     */
    public static int dialogType = 0;
    /**
     * Number of lines a dialog steps through before play resumes.
     */
    public static int dialogPage = 1;
    /**
     * Entity set to state 2 when its dialog ends.
     */
    public static byte dialogSource = -1;
    public static boolean helpAvailable = false;
    /**
     * Gauge colours (frame, empty, fill), then its full width and height.
     */
    public static int[] healthBar = {0xffffff, 0x400000, 0xff2020, 24, 4};
    /**
     * Set to true when play resumes from a dialog, and from a text page opened during play.
     */
    public static boolean skipKey = false;
    /**
     * Key and time of the latest press, kept by keyPressed.
     */
    public static int lastKey = -1;
    public static long keyTime = -1L;

    /**
     * One byte a 16 px tile, row by row: bit 7 marks a wall front, the low 7 bits are the tile
     * value, which indexes tileFlags and the tileset.
     */
    public static byte[] map = null;
    public static byte[] tileFlags = null;
    public static Image tileset = null;
    public static Image mapImage = null;
    /**
     * The climbing flag the map image was drawn for.
     */
    public static boolean mapClimbing = false;

    public LevelScene scene;
    /**
     * Stays -1 until startGame moves to state 0.
     */
    public byte state = -1;
    /**
     * In state 7 it counts the ticks of the effect: white flash while below 3, back to play once
     * it passes 8.
     */
    public int stateStep = 0;
    /**
     * A press not yet handled; tick takes it and clears it, so each press is acted on by one tick
     * only.
     */
    public int pressedKey = -1;
    public int selection = 0;
    /**
     * -1 means no language chosen yet, which makes load open the language list.
     */
    public int language = -1;
    public int levelReached = 0;
    /**
     * Count of /pf2 tables less the four shared ones in front of the levels.
     */
    public int levelCount = 0;
    public int resultCode = 0;
    /**
     * In a dialog, the line now shown; pageLine is then the line just past the last one.
     */
    public int dialogLine = 0;
    public int pageLine = 0;
    /**
     * State a text page returns to, saved when the page opens.
     */
    public byte pageReturnState = 2;
    /**
     * Exit rectangle x1, y1, x2, y2 in pixels, from the level data.
     */
    public int[] exitZone = new int[4];
    public boolean running = false;

    public GameScreen() {
        scene = new LevelScene();
    }

    public final void startGame() {
        AppState.canvas = this;
        if (AppState.okCommand == null) {
            AppState.okCommand = new Command("OK", Command.OK, 1);
            AppState.cancelCommand = new Command("Cancel", Command.BACK, 1);
        }
        // The two commands are built once and shared through AppState, so a restart adds the same
        // objects again.
        addCommand(AppState.okCommand);
        addCommand(AppState.cancelCommand);
        setCommandListener(new MainMenu());
        Display.getDisplay(LexMIDlet.instance).setCurrent(this);
        // State 0 is set before running is true and the thread starts, so the first tick runs
        // load.
        changeState((byte) 0, (byte) 0, false);
        running = true;
        new Thread(this).start();
    }

    public final void stopRunning() {
        running = false;
        stopPlaying();
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // Each frame takes one timestamp, which keyPressed copies into keyTime.
            currentTime = start;
            LevelScene.frameCounter++;
            try {
                tick();
            } catch (Exception e) {
                // An exception in one tick is printed and the loop goes on to repaint and the next
                // frame.
                e.printStackTrace();
            }
            repaint();
            // Blocks until the pending paint is done, so drawing and the next tick never overlap
            // and the paint counts toward the frame time.
            serviceRepaints();
            // Frame budget of 80 ms with at least 10 ms of sleep: a frame of 30 ms sleeps 50, one
            // of 75 ms sleeps 10.
            long wait = 80L - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10L ? wait : 10L);
            } catch (InterruptedException e) {
            }
        }
    }

    public void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // Copies the value keyState holds after the superclass handled the press, so pressedKey
        // keeps a press even if the key is let go before the next tick.
        lastKey = keyState;
        keyTime = currentTime;
        pressedKey = keyState;
    }

    public final void clearKeys() {
        keyState = -1;
        lastKeyState = -1;
        pressedKey = -1;
    }

    public void hideNotify() {
        Vector players = PlayerManager.getPlayers();
        for (int i = 0; i < players.size(); i++) {
            PlayerWrapper player = (PlayerWrapper) players.elementAt(i);
            try {
                // Only what is playing: pause marks a player started, so showNotify resumes it.
                if (player.started) {
                    player.pause();
                }
            } catch (Exception e) {
            }
        }
        // Tells showNotify that sound was paused and must be resumed.
        PlayerManager.paused = true;
        super.hideNotify();
    }

    public void showNotify() {
        super.showNotify();
        if (PlayerManager.paused) {
            // Cleared before the task is scheduled, so a second showNotify in those 100 ms
            // schedules no second task.
            PlayerManager.paused = false;
            new Timer().schedule(new SoundUpdateTask(), 100L);
        }
    }

    /**
     * load is true when the level currentLevel must be loaded on entering state 3.
     */
    public final void changeState(byte newState, byte step, boolean load) {
        byte oldState = state;
        state = newState;
        stateStep = step;
        selection = 0;
        // Drops any key from before the change so the new state does not act on it.
        pressedKey = -1;
        if (load) {
            loadLevel();
        }
        // Title music (sound 0, looping) starts when the language list or menu is entered from any
        // other state. Coming back from a page opened outside play, such as Help from the menu,
        // keeps it, but a page opened during play (pageReturnState 3) that exits to the menu
        // starts it again.
        if ((newState == 1 || newState == 2) && oldState != 1 && oldState != 2 && (oldState != 6 || pageReturnState == 3)) {
            playSound(0, true);
        } else if (newState == 3 && (load || oldState == 7)) {
            playSound(1, true);
        } else if (newState == 7) {
            playSound(effectId, false);
        }
    }

    public final void playSound(int index, boolean loop) {
        try {
            // An exception from play is swallowed, so a failing sound does not stop the game
            // logic.
            play((byte) index, (byte) 0, loop);
        } catch (Exception e) {
        }
    }

    /**
     * Code 7 is a mission done: the next level counts as reached and is saved. Codes 5 and 6 are
     * lost; the level is played again.
     */
    public final void finishLevel(int level, int code) {
        // A level already in state 4 keeps its first result; a later call, such as a loss after
        // the exit was reached, is ignored.
        if (state == 4) {
            return;
        }
        resultCode = code;
        // Only raises levelReached: with 3 reached, a win on level 1 gives 2, which is not above
        // 3, so nothing is saved.
        if (code == 7 && level + 1 > levelReached) {
            levelReached = level + 1;
            saveSettings();
        }
        changeState((byte) 4, (byte) 0, false);
        // Sound 2 for a win, 3 for any other code, played once.
        playSound(code == 7 ? 2 : 3, false);
    }

    /**
     * Type 5 is a dialog of dialogPage lines from line on; type 6 text pages of line.
     */
    public final void openMenu(int type, int line) {
        if (type == 5) {
            dialogLine = line;
            pageLine = line + dialogPage;
        } else {
            pageLine = line;
            // Saved before changeState so the page returns to the state it was opened from.
            pageReturnState = state;
            // Lays the text out into pages 10 px narrower and 50 px shorter than the screen.
            BitmapText.setPageFromLines(line, screenWidth - 10, screenHeight - 50, (byte) 2);
            LevelScene.paused = true;
            changeState((byte) 6, (byte) 0, false);
        }
    }

    private final void tick() {
        // The key is read once and cleared at once, so a press made while this tick runs waits for
        // the next one.
        int key = pressedKey;
        pressedKey = -1;
        switch (state) {
            case 0:
                load();
                break;
            case 1:
                // moveSelection is true for any key, so only key 16 picks one of the five
                // languages.
                if (moveSelection(key, 5) && key == 16) {
                    language = selection;
                    BitmapText.selectFontSet((byte) language);
                    saveSettings();
                    changeState((byte) 2, (byte) 0, false);
                }
                break;
            case 2:
                menuKey(key);
                break;
            case 3:
                // A press since the last tick wins over the held key, so a tap shorter than a
                // frame still reaches playTick.
                playTick(key != -1 ? key : lastKeyState);
                break;
            case 4:
                if (key == 16) {
                    // A loss replays the same level; a win loads the next, or returns to the menu
                    // after the last: with 10 levels, a win on level 9 gives 10, not below 10, so
                    // the menu.
                    if (resultCode != 7) {
                        changeState((byte) 3, (byte) 0, true);
                    } else if (LevelScene.currentLevel + 1 < levelCount) {
                        LevelScene.currentLevel++;
                        changeState((byte) 3, (byte) 0, true);
                    } else {
                        changeState((byte) 2, (byte) 0, false);
                    }
                }
                break;
            case 5:
                if (key == 16 && ++dialogLine >= pageLine) {
                    skipKey = true;
                    changeState((byte) 3, (byte) 0, false);
                    // The entity that opened the dialog is told to move on only after play has
                    // resumed.
                    scene.setEntityState(dialogSource, (byte) 2);
                }
                break;
            case 6:
                // Keys 4 and 8 page back and forward; keys 16, 256 and 512 close the page.
                if (key == 4 || key == 8) {
                    BitmapText.turnPage((byte) (key == 4 ? 0 : 1));
                } else if (key == 16 || key == 256 || key == 512) {
                    LevelScene.paused = false;
                    if (key == 512 && pageLine == 40) {
                        changeState((byte) 2, (byte) 0, false);
                    } else if (key != 512 || pageLine != 46) {
                        skipKey = pageReturnState == 3;
                        changeState(pageReturnState, (byte) 0, false);
                    }
                }
                break;
            case 7:
                // The scene keeps moving and the camera follows during the effect, with both
                // update flags false.
                scene.update(false, false);
                updateCamera();
                // state is checked again because the update just made may have left state 7.
                if (++stateStep > 8 && state == 7) {
                    changeState((byte) 3, (byte) 0, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the selection with up and down; returns true for a key that the list takes.
     */
    private final boolean moveSelection(int key, int count) {
        if (key == 4) {
            // Adding count - 1 keeps the value non-negative: with 4 items, up from 0 gives 3.
            selection = (selection + count - 1) % count;
        } else if (key == 8) {
            selection = (selection + 1) % count;
        }
        return key != -1;
    }

    /**
     * Main menu: 0 Play, 1 Sound, 2 Help, 3 Exit.
     */
    private final void menuKey(int key) {
        moveSelection(key, 4);
        if (key == 16) {
            switch (selection) {
                case 0:
                    // Play starts at the highest level reached, or at level 0 once all are done:
                    // with 10 levels and 10 reached, level 0.
                    LevelScene.currentLevel = (byte) (levelReached < levelCount ? levelReached : 0);
                    changeState((byte) 3, (byte) 0, true);
                    break;
                case 1:
                    setSoundEnabled(!isSoundEnabled());
                    if (isSoundEnabled()) {
                        playSound(0, true);
                    } else {
                        stopPlaying();
                    }
                    saveSettings();
                    break;
                case 2:
                    openMenu(6, 46);
                    // changeState inside openMenu reset selection to 0; this sets it back to 2.
                    selection = 2;
                    break;
                default:
                    LexMIDlet.instance.destroyApp(true);
                    LexMIDlet.instance.notifyDestroyed();
                    break;
            }
        } else if (selection == 1 && (key == 1 || key == 2)) {
            if (key == 1) {
                decreaseVolume();
            } else {
                increaseVolume();
            }
            saveSettings();
        }
    }

    /**
     * Fonts, settings, sounds and sprites; then the language list, or the menu when a language
     * was saved.
     */
    private final void load() {
        BitmapText.loadMenu();
        byte[] record = BitmapText.loadRecord(0);
        // With no saved record, sound is on and language stays -1, so the language list comes
        // next.
        if (record != null) {
            // The four ints come back in the order saveSettings writes them: language, level
            // reached, sound flag, volume.
            int[] settings = BitmapText.bytesToInts(record);
            language = settings[0];
            levelReached = settings[1];
            setSoundEnabled(settings[2] != 0);
            volume = (short) settings[3];
            BitmapText.selectFontSet((byte) language);
        } else {
            setSoundEnabled(true);
        }
        byte[][][] sounds = BitmapText.readResourceTables("/pf3");
        allocatePlayers(sounds.length);
        for (int i = 0; i < sounds.length; i++) {
            loadPlayer(sounds[i][1], i, sounds[i][0][0]);
        }
        byte[] tiles = BitmapText.readResourceEntry(0, "/pf5");
        // The tileset is the first entry of /pf5, decoded once and kept for every level.
        tileset = Image.createImage(tiles, 0, tiles.length);
        repaint();
        scene.loadSprites();
        // With 14 tables in /pf2, this gives 10 levels.
        levelCount = BitmapText.readResourceTables("/pf2").length - 4;
        changeState((byte) (language == -1 ? 1 : 2), (byte) 0, false);
    }

    public final void saveSettings() {
        // Sound is stored as 1 or 0 so it fits the int array.
        BitmapText.saveRecord(BitmapText.intsToBytes(new int[] {language, levelReached, isSoundEnabled() ? 1 : 0, volume}), 0);
    }

    /**
     * Loads level currentLevel from /pf2: table 0 the rooms, 1 the solid rects, 2 the paths, 3 the
     * tile flags, then one table a level: map width and height in tiles, view mode, help flag,
     * player start x and y (16 bits each, high byte first), start state and facing, the exit zone
     * x1, y1, x2, y2 (16 bits each), then the map bytes row by row.
     */
    public final void loadLevel() {
        int level = LevelScene.currentLevel;
        byte[][][] tables = BitmapText.readResourceTables("/pf2");
        // The four shared tables are read again on each load.
        LevelScene.loadObjectData(tables[0][1]);
        LevelScene.loadMapRects(tables[1][1]);
        LevelScene.loadMapPoints(tables[2][1]);
        tileFlags = tables[3][1];
        // Level n is table 4 + n.
        byte[] data = tables[4 + level][1];
        // Width and height are read unsigned, 0 to 255 tiles.
        mapWidth = data[0] & 0xff;
        mapHeight = data[1] & 0xff;
        // Read signed, so a stored 0xff gives the normal view -1.
        viewMode = data[2];
        helpAvailable = data[3] != 0;
        for (int i = 0; i < 4; i++) {
            // Bytes 10 to 17 hold the exit zone, two bytes a value.
            exitZone[i] = word(data, 10 + i * 2);
        }
        map = new byte[mapWidth * mapHeight];
        // The map starts at byte 18: a 20 by 15 map is 300 bytes, bytes 18 to 317.
        System.arraycopy(data, 18, map, 0, map.length);
        timerValue = 0;
        LevelScene.explosion[2] = 0;
        LevelScene.lockedTarget = -1;
        LevelScene.paused = false;
        scene.enterLevel((byte) level);
        // One flag a solid rect of this level, all false.
        LevelScene.rectOpen = new boolean[LevelScene.solidRects[level].length];
        scene.loadRoom(level);
        scene.setPlayerPosition(word(data, 4), word(data, 6));
        scene.resetPhysics();
        scene.initPlayerState(data[8], data[9]);
        // Probe view setup: the camera and crosshair start on the player start, targets and the 80
        // hit marks are cleared, heat is 0, and the minimap is rebuilt.
        if (viewMode == 1) {
            LevelScene.cameraX2 = word(data, 4);
            LevelScene.cameraY2 = word(data, 6);
            LevelScene.cameraGoalX = -1;
            LevelScene.cameraGoalY = -1;
            LevelScene.cameraTargetIndex = -1;
            LevelScene.queuedTarget = -1;
            LevelScene.finalApproach = false;
            LevelScene.flashFrame = -1;
            LevelScene.minimapCursorX = -1;
            LevelScene.heatLevel = 0;
            LevelScene.overheated = false;
            LevelScene.recentTiles = new int[80];
            LevelScene.minimapImage = null;
            scene.createMinimapImage();
            scene.buildMinimap();
            LevelScene.centerX = word(data, 4);
            LevelScene.centerY = word(data, 6);
        }
        // Runs after the map and player setup, so the image is drawn from the new map and the
        // climbing flag that setup left.
        refreshScreen();
        updateCamera();
    }

    private static final int word(byte[] data, int at) {
        // Unsigned 16 bits, high byte first, as Pack writes an h token: bytes 0x01 0x2c give 300.
        return ((data[at] & 0xff) << 8) + (data[at + 1] & 0xff);
    }

    /**
     * key is the key held, or one pressed and already released since the last tick.
     */
    private final void playTick(int key) {
        // Keys 256 and 512 still go to handleKey in the probe view.
        if (viewMode == 1 && key != 256 && key != 512) {
            // Probe view: the arrows move the crosshair over the world, fire probes unless
            // overheated.
            LevelScene.centerX = Math.max(0, Math.min(LevelScene.worldWidth, LevelScene.centerX + (key == 1 ? -12 : key == 2 ? 12 : 0)));
            LevelScene.centerY = Math.max(0, Math.min(LevelScene.worldHeight, LevelScene.centerY + (key == 4 ? -12 : key == 8 ? 12 : 0)));
            // Reset on every probe-view tick, so it is true only on a tick with key 16 while not
            // overheated.
            LevelScene.probeFired = key == 16 && !LevelScene.overheated;
            if (LevelScene.probeFired) {
                scene.updateProbe();
            }
        } else {
            scene.handleKey(key);
        }
        // If state is no longer 3 once the key is handled, the scene is not updated this frame.
        if (state != 3) {
            return;
        }
        scene.update(false, false);
        // A change in climbing since the image was drawn means the wall fronts must be hidden or
        // shown again.
        if (LevelScene.levelType == 2 && mapClimbing != LevelScene.climbing) {
            // Getting off at a ladder's top asks for no refresh; the wall fronts come back here.
            refreshScreen();
        }
        updateCamera();
        // Only the normal view ends a level at the exit, and only while the update has left state
        // 3.
        if (viewMode == -1 && state == 3 && SpriteData.pointInRect(LevelScene.playerX, LevelScene.playerY, exitZone[0], exitZone[1], exitZone[2], exitZone[3])) {
            finishLevel(LevelScene.currentLevel, 7);
        }
    }

    /**
     * Centres the view on the player, or on the crosshair in the probe view, kept inside the world.
     */
    private final void updateCamera() {
        int x = viewMode == 1 ? LevelScene.centerX : LevelScene.playerX;
        // Aims 25 px above playerY.
        int y = viewMode == 1 ? LevelScene.centerY : LevelScene.playerY - 25;
        // Clamped so the view never passes the world's right or bottom edge; a world smaller than
        // the screen gives a negative bound, which max turns into 0. With world width 320, screen
        // width 176 and halfWidth 88, a player at x 300 gives 212, cut to 144.
        LevelScene.cameraX = Math.max(0, Math.min(LevelScene.worldWidth - screenWidth, x - halfWidth));
        LevelScene.cameraY = Math.max(0, Math.min(LevelScene.worldHeight - screenHeight, y - halfHeight));
    }

    public static final boolean isTile(int x, int y, byte kind) {
        // Pixels outside the map count as having no flag.
        if (x < 0 || y < 0 || (x >> 4) >= mapWidth || (y >> 4) >= mapHeight) {
            return false;
        }
        // kind is a bit index into the flags of the tile value; bit 7 of the map byte is masked
        // off. Pixel (40, 20) reads tile (2, 1).
        return (tileFlags[map[(y >> 4) * mapWidth + (x >> 4)] & 0x7f] >> kind & 1) != 0;
    }

    /**
     * Returns bit 7 and the low 7 bits of the map byte under the pixel.
     */
    public static final byte[] getTile(int x, int y) {
        int value = 0;
        // Pixels outside the map read as value 0 with bit 7 clear.
        if (x >= 0 && y >= 0 && (x >> 4) < mapWidth && (y >> 4) < mapHeight) {
            value = map[(y >> 4) * mapWidth + (x >> 4)];
        }
        // The byte is sign-extended, so a map byte 0x85 is -123: shifting by 7 and masking gives
        // 1, and the low bits give 5.
        return new byte[] {(byte) (value >> 7 & 1), (byte) (value & 0x7f)};
    }

    public final void setTile(int x, int y, byte packed) {
        // Writes outside the map are ignored; inside, only that one tile of mapImage is redrawn,
        // so mapImage must already exist.
        if (x >= 0 && y >= 0 && (x >> 4) < mapWidth && (y >> 4) < mapHeight) {
            map[(y >> 4) * mapWidth + (x >> 4)] = packed;
            drawTile(mapImage.getGraphics(), x >> 4, y >> 4);
        }
    }

    /**
     * Redraws the whole map image from the tileset.
     */
    public final void refreshScreen() {
        // The image is reused while its size matches the map: 20 by 15 tiles need 320 by 240 px.
        if (mapImage == null || mapImage.getWidth() != mapWidth << 4 || mapImage.getHeight() != mapHeight << 4) {
            mapImage = Image.createImage(mapWidth << 4, mapHeight << 4);
        }
        Graphics g = mapImage.getGraphics();
        // Recorded before drawing so playTick can tell when climbing changes.
        mapClimbing = LevelScene.climbing;
        for (int ty = 0; ty < mapHeight; ty++) {
            for (int tx = 0; tx < mapWidth; tx++) {
                drawTile(g, tx, ty);
            }
        }
    }

    /**
     * Tile value v is the 16 px cell v of the tileset, 8 cells a row. A wall front (bit 7) is left
     * out while climbing in level type 2.
     */
    private final void drawTile(Graphics g, int tx, int ty) {
        int value = map[ty * mapWidth + tx];
        // The clip keeps the shifted tileset to this one 16 px cell.
        g.setClip(tx << 4, ty << 4, 16, 16);
        // A negative byte is a tile with bit 7 set.
        if (value < 0 && LevelScene.climbing && LevelScene.levelType == 2) {
            value = 0;
        }
        value &= 0x7f;
        // Value 13 is column 5, row 1 of the tileset, drawn 80 px left and 16 px up from the cell.
        g.drawImage(tileset, (tx << 4) - ((value & 7) << 4), (ty << 4) - ((value >> 3) << 4), Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawCircle(Graphics g, int x, int y, int radius, int colour) {
        g.setColor(colour);
        // The bounding box is twice the radius wide and high, corner at the centre less the
        // radius.
        g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
    }

    /**
     * Sets a colour that swings from one colour to the other and back, 16 steps each way at speed
     * 1.
     */
    public final void setPulseColor(Graphics g, int from, int to, int tick, int speed) {
        // Phase runs 0 to 16 and back over 32 steps: tick 20 at speed 1 gives 20, mirrored to 12.
        int phase = tick * speed & 31;
        if (phase > 16) {
            phase = 32 - phase;
        }
        int colour = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >> shift & 0xff;
            int b = to >> shift & 0xff;
            // Each channel moves phase / 16 of the way: red from 0 to 255 at phase 8 gives 127.
            colour |= (a + (b - a) * phase / 16) << shift;
        }
        g.setColor(colour);
    }

    /**
     * Draws the gauge bar centred on x, filled fill pixels from the left.
     */
    public final void drawGauge(Graphics g, int[] bar, int x, int y, int fill) {
        resetClip(g);
        int left = x - (bar[3] >> 1);
        g.setColor(bar[1]);
        g.fillRect(left, y, bar[3], bar[4]);
        g.setColor(bar[2]);
        // Fill is clamped to the bar: with the 24 px health bar, 30 fills 24 and -3 fills nothing.
        g.fillRect(left, y, Math.max(0, Math.min(fill, bar[3])), bar[4]);
        g.setColor(bar[0]);
        // The frame sits 1 px outside the bar, since drawRect covers one pixel more than its width
        // and height.
        g.drawRect(left - 1, y - 1, bar[3] + 1, bar[4] + 1);
    }

    public void paint(Graphics g) {
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        try {
            switch (state) {
                case 0:
                    g.setColor(0x20a040);
                    // The fill grows 16 px a load step up to the frame's width of screenWidth -
                    // 40.
                    g.fillRect(20, halfHeight, Math.min(screenWidth - 40, loadProgress * 16), 6);
                    g.setColor(0xffffff);
                    g.drawRect(20, halfHeight, screenWidth - 40, 6);
                    break;
                case 1:
                    for (int i = 0; i < 5; i++) {
                        drawItem(g, 5 + i, 50 + i * 24, i == selection);
                    }
                    break;
                case 2:
                    BitmapText.drawLinesByFont(g, (byte) 1, 0, halfWidth, 20, (byte) 1);
                    drawItem(g, 0, 70, selection == 0);
                    drawItem(g, isSoundEnabled() ? 1 : 2, 94, selection == 1);
                    // Volume gauge under the sound item: 50 px wide, filled volume >> 1, so 60
                    // fills 30.
                    drawGauge(g, new int[] {0xffffff, 0x202020, 0x20a040, 50, 3}, halfWidth, 110, volume >> 1);
                    drawItem(g, 3, 124, selection == 2);
                    drawItem(g, 4, 148, selection == 3);
                    break;
                case 4:
                    drawLevel(g);
                    BitmapText.drawWrappedText(g, (byte) 2, resultCode == 7 ? 0 : 1, halfWidth, halfHeight - 10, (byte) 1);
                    break;
                case 5:
                    drawLevel(g);
                    int top = dialogType == 3 ? screenHeight - 70 : halfHeight - 30;
                    g.setColor(0x102040);
                    g.fillRect(4, top, screenWidth - 8, 60);
                    g.setColor(0xffffff);
                    // One pixel smaller than the fill so the outline lands on the filled 60 px
                    // box.
                    g.drawRect(4, top, screenWidth - 9, 59);
                    BitmapText.drawWrappedText(g, (byte) 2, dialogLine, halfWidth, top + 6, (byte) 1);
                    break;
                case 6:
                    // The level shows behind a page only when the page was opened during play.
                    if (pageReturnState == 3) {
                        drawLevel(g);
                    }
                    g.setColor(0x102040);
                    g.fillRect(0, 20, screenWidth, screenHeight - 40);
                    BitmapText.drawPage(g, 5, 25, (byte) 2, (byte) 0);
                    g.setColor(0xffffff);
                    // Arrows above and below show when there is a page before or after this one.
                    if (BitmapText.hasPrevPage) {
                        g.fillTriangle(halfWidth - 5, 16, halfWidth + 5, 16, halfWidth, 10);
                    }
                    if (BitmapText.hasNextPage) {
                        g.fillTriangle(halfWidth - 5, screenHeight - 16, halfWidth + 5, screenHeight - 16, halfWidth, screenHeight - 10);
                    }
                    break;
                case 7:
                    drawLevel(g);
                    // The first three ticks of the effect, stateStep 0 to 2, cover the view in
                    // white.
                    if (stateStep < 3) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    break;
                default:
                    drawLevel(g);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void drawItem(Graphics g, int line, int y, boolean selected) {
        if (selected) {
            int width = BitmapText.measureLineAt(line, (byte) 0);
            g.setColor(0x3050a0);
            // The highlight reaches 4 px past each side of the line and 3 px above and below it.
            g.fillRect(halfWidth - (width >> 1) - 4, y - 3, width + 8, BitmapText.getLineHeight((byte) 0) + 6);
        }
        BitmapText.drawLineInRange(g, (byte) 0, line, halfWidth, y, (byte) 1, 0, 0, screenWidth, screenHeight);
    }

    /**
     * The map, entities, particles and explosion, the probe view's craft, crosshair, heat and
     * hits, then the overlay and the timer.
     */
    private final void drawLevel(Graphics g) {
        // Nothing of the level is drawn until a map image has been built.
        if (mapImage == null) {
            return;
        }
        int camX = LevelScene.cameraX;
        int camY = LevelScene.cameraY;
        g.drawImage(mapImage, -camX, -camY, Graphics.TOP | Graphics.LEFT);
        scene.drawEntities(g);
        resetClip(g);
        LevelScene.drawSlots(g);
        scene.drawExplosion(g);
        if (viewMode == 1) {
            scene.drawCameraCraft(g);
            resetClip(g);
            g.setColor(0xff4040);
            // Each non-zero hit packs x into the high 16 bits and y into the low 16; (100 << 16) |
            // 60 puts a 2 px dot around world point (100, 60).
            for (int i = 0; i < LevelScene.recentTiles.length; i++) {
                int hit = LevelScene.recentTiles[i];
                if (hit != 0) {
                    g.fillRect((hit >> 16) - camX - 1, (hit & 0xffff) - camY - 1, 2, 2);
                }
            }
            // The crosshair turns red while overheated.
            g.setColor(LevelScene.overheated ? 0xff0000 : 0xffff00);
            int x = LevelScene.centerX - camX;
            int y = LevelScene.centerY - camY;
            g.drawLine(x - 6, y, x + 6, y);
            g.drawLine(x, y - 6, x, y + 6);
            drawGauge(g, new int[] {0xffffff, 0x202020, 0xff8000, 64, 3}, halfWidth, screenHeight - 8, LevelScene.heatLevel);
        }
        scene.drawOverlay(g);
        resetClip(g);
        if (timerValue > 0) {
            // Shows tenths rounded up: 41 shows 5, 40 shows 4, 1 shows 1.
            BitmapText.drawLine(g, (byte) 2, 0, BitmapText.encodeText((byte) 2, String.valueOf((timerValue + 9) / 10).getBytes()), screenWidth - 4, 40, (byte) 2);
        }
    }
}
