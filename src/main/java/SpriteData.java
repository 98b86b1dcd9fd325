/*
 * Static store and routines for level data and sprite animation. The load methods parse byte
 * buffers into map rectangles, map points, object records and per-animation frame tables, and the
 * draw methods render those frames and step their timers. prepareLevel must free the three effect
 * slots before spawnParticle can fill them. Collision queries read solidRects for the map chosen
 * by levelType, along with rectOpen and the entity arrays. Most methods swallow their exceptions,
 * so bad data leaves partial tables or short result arrays instead of errors.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared static state for sprite animation, map rectangles and points, entities and the three
 * effect slots. Animation tables are indexed first by animation index, then by group.
 */
public class SpriteData {

    public static final byte[] friction = {
        6, 0, 0, 0, 0};

    public static byte[][][] partTable = null;
    public static byte[][][] animHeaders = null;
    public static byte[][][][][] animFrames = null;
    public static byte[][][] frameDelays = null;

    public static Image[] images = null;
    public static byte currentStage = 0;
    public static byte currentLevel = 0;
    public static byte[][] animFrameIndex = null;
    public static byte[][] animTickCounter = null;
    public static byte lastHitIndex = -1;
    public static byte lastCollisionIndex = -1;
    public static byte lastState = 2;
    public static byte defaultState = 2;
    public static int pendingAnimId = -1;
    public static int pendingPosX = -1;
    public static int pendingPosY = -1;
    public static int pendingTargetId = -1;
    public static int frameCounter = 0;
    public static int focusIndex = -1;

    public static boolean soundEnabled = true;
    public static int hitBoxIndex = -1;
    public static int hitTargetIndex = -1;
    public static boolean paused = false;
    public static boolean gameOver = false;
    public static boolean inputLocked = false;
    public static boolean needsRedraw = false;
    public static boolean debugMode = false;

    // Entity slots
    public static byte[] slotIds = new byte[3];
    /**
     * Parallel to slotIds: index i across all six slot arrays describes one effect, and a slotIds
     * value of -1 marks that slot free.
     */
    public static byte[] slotTypes = new byte[3];
    public static int[] slotX = new int[3];
    public static int[] slotY = new int[3];
    public static byte[] slotFrame = new byte[3];
    public static short[] slotTicks = new short[3];

    // Viewport
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int cameraTargetX = 0;
    public static int cameraTargetY = 0;

    // Map object data
    public static byte levelType = 0;
    public static byte[][][] roomEntityData = null;
    public static byte[][][] idleParams = null;
    public static byte[][][] activeParams = null;
    public static byte[][][] movingParams = null;
    public static byte[][][] linkedEntities = null;

    public static int[][] entities = null;
    public static int[][] entityExtra = null;
    public static boolean[][] entityFlags = null;

    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;

    // Map collision rectangles [mapIndex][rectIndex][4: x1,y1,x2,y2]
    public static short[][][] solidRects = null;
    /**
     * Indexed by rectangle index alone, not by map. A true entry hides that rectangle from
     * findSolidRects.
     */
    public static boolean[] rectOpen = null;
    // Map points
    public static short[][][] paths = null;

    public static Random random = null;

    /**
     * Copies the screen size from GameScreen as it is at construction, and replaces the shared
     * Random.
     */
    public SpriteData() {
        screenWidth = GameScreen.screenWidth;
        screenHeight = GameScreen.screenHeight;
        random = new Random();
    }

    /**
     * Layout: a signed group count, then per group an unsigned object count, then per object 23
     * fixed bytes followed by four lists (idle, active, moving, linked). Each list is a signed
     * length byte and that many bytes. For example, 1, 1, 23 record bytes, 0, 2, a, b, 0, 1, c
     * gives one object with an empty idle list, active list {a, b}, an empty moving list and
     * linked list {c}.
     */
    public static final void loadObjectData(byte[] buffer) {
        int index = 0;
        // A buffer that ends early throws here and parsing stops, keeping what was read and
        // leaving later rows null or zero-filled.
        try {
            // Read as a signed byte, so a value above 127 is negative. Array creation then throws
            // before any table is replaced.
            byte outerCount = buffer[index++];
            roomEntityData = new byte[outerCount][][];
            idleParams = new byte[outerCount][][];
            activeParams = new byte[outerCount][][];
            movingParams = new byte[outerCount][][];
            linkedEntities = new byte[outerCount][][];
            int i = 0;

            while (i < outerCount) {
                // Header: object count of this group
                int objectCount = buffer[index++] & 0xFF;
                roomEntityData[i] = new byte[objectCount][23];
                idleParams[i] = new byte[objectCount][];
                activeParams[i] = new byte[objectCount][];
                movingParams[i] = new byte[objectCount][];
                linkedEntities[i] = new byte[objectCount][];
                int j = 0;

                while (j < roomEntityData[i].length) {
                    int k = 0;
                    while (k < 23) {
                        roomEntityData[i][j][k] = buffer[index++];
                        k++;
                    }

                    // idle params
                    byte idleLength = buffer[index++];
                    idleParams[i][j] = new byte[idleLength];
                    k = 0;
                    while (k < idleLength) {
                        idleParams[i][j][k] = buffer[index++];
                        k++;
                    }

                    // active params
                    byte activeLength = buffer[index++];
                    activeParams[i][j] = new byte[activeLength];
                    k = 0;
                    while (k < activeLength) {
                        activeParams[i][j][k] = buffer[index++];
                        k++;
                    }

                    // moving params
                    byte movingLength = buffer[index++];
                    movingParams[i][j] = new byte[movingLength];
                    k = 0;
                    while (k < movingLength) {
                        movingParams[i][j][k] = buffer[index++];
                        k++;
                    }

                    // linked entities
                    byte linkLength = buffer[index++];
                    linkedEntities[i][j] = new byte[linkLength];
                    k = 0;
                    while (k < linkLength) {
                        linkedEntities[i][j][k] = buffer[index++];
                        k++;
                    }
                    j++;
                }
                i++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Layout: a signed map count, then per map a signed rectangle count and four little-endian
     * 16-bit values per rectangle, so each rectangle takes 8 bytes.
     */
    public static final void loadMapRects(byte[] buffer) {
        int index = 0;
        try {
            byte totalMaps = buffer[index++];
            solidRects = new short[totalMaps][][];
            int i = 0;
            while (i < totalMaps) {
                byte rectCount = buffer[index++];
                solidRects[i] = new short[rectCount][4];
                int j = 0;
                while (j < rectCount) {
                    int k = 0;
                    while (k < 4) {
                        // Java evaluates the left operand first, so the first byte is the low one:
                        // 0x34, 0x12 gives 4660. The short cast turns values from 32768 up
                        // negative; for example, 0xFF, 0xFF gives -1.
                        int val = (buffer[index++] & 0xFF) | ((buffer[index++] & 0xFF) << 8);
                        solidRects[i][j][k] = (short) val;
                        k++;
                    }
                    j++;
                }
                i++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same layout as loadMapRects, but with two 16-bit values per point, so each point takes 4
     * bytes.
     */
    public static final void loadMapPoints(byte[] buffer) {
        int index = 0;
        try {
            byte totalGroups = buffer[index++];
            paths = new short[totalGroups][][];
            int i = 0;
            while (i < totalGroups) {
                byte pointCount = buffer[index++];
                paths[i] = new short[pointCount][2];
                int j = 0;
                while (j < pointCount) {
                    int k = 0;
                    while (k < 2) {
                        int val = (buffer[index++] & 0xFF) | ((buffer[index++] & 0xFF) << 8);
                        paths[i][j][k] = (short) val;
                        k++;
                    }
                    j++;
                }
                i++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills the first free slot, marked -1. When all three are busy, the spawn is dropped. slotIds
     * starts as zeros, so prepareLevel must run first or no slot is ever free.
     */
    public static final void spawnParticle(byte animId, byte group, int posX, int posY) {
        int i = 0;
        while (i < slotIds.length) {
            if (slotIds[i] == -1) {
                slotIds[i] = animId;
                slotTypes[i] = group;
                slotFrame[i] = 0;
                slotTicks[i] = 0;
                slotX[i] = posX;
                slotY[i] = posY;
                return;
            }
            i++;
        }
    }

    /**
     * Marks every effect slot free with -1, the value spawnParticle and drawSlots test. Calling it
     * mid-level drops effects still playing.
     */
    public static final void prepareLevel() {
        int i = 0;
        while (i < slotIds.length) {
            slotIds[i] = -1;
            i++;
        }
    }

    /**
     * With x2 and y2 both -1, (x1, y1) is tested as a point. Otherwise they are the corners of a
     * rectangle. Returns up to three matching rectangle indexes of the current map,
     * padded with -1.
     */
    public static final int[] findSolidRects(int x1, int y1, int x2, int y2) {
        int matchCount = 0;
        int[] results = {-1, -1, -1};
        try {
            if (x2 == -1 && y2 == -1) {
                // Point containment test
                int i = 0;
                // A null table or an out-of-range levelType throws, and the caught exception
                // returns the indexes found so far.
                while (i < solidRects[levelType].length) {
                    if (!rectOpen[i]
                            && pointInRect(x1, y1,
                                    solidRects[levelType][i][0],
                                    solidRects[levelType][i][1],
                                    solidRects[levelType][i][2],
                                    solidRects[levelType][i][3])) {
                        // Matches fill the slots in order, so a fourth match reaches results[3],
                        // which throws; the catch then returns the first three. For example, hits
                        // at rectangles 2, 5, 7 and 9 return {2, 5, 7}.
                        if (results[matchCount] != -1) return results;
                        results[matchCount++] = i;
                    }
                    i++;
                }
            } else {
                // Rectangle overlap test
                int i = 0;
                while (i < solidRects[levelType].length) {
                    if (!rectOpen[i]
                            && rectsOverlap(x1, y1, x2, y2,
                                    solidRects[levelType][i][0],
                                    solidRects[levelType][i][1],
                                    solidRects[levelType][i][2],
                                    solidRects[levelType][i][3])) {
                        if (results[matchCount] != -1) return results;
                        results[matchCount++] = i;
                    }
                    i++;
                }
            }
        } catch (Exception e) {
        }
        return results;
    }

    /**
     * Uses columns 2 and 3 of an entity row as its centre and columns 4 and 5 as its full width
     * and height. Returns up to two entity indexes, padded with -1. The row at excludeIndex is
     * skipped; -1 tests every row.
     */
    public static final int[] findEntityHits(int excludeIndex, int x1, int y1, int x2, int y2) {
        int matchCount = 0;
        int[] results = {-1, -1};
        try {
            int i = 0;
            while (i < entities.length) {
                if (i != excludeIndex) {
                    // Halves round down. An entity at (100, 50) sized 20 by 10 covers 90..110 by
                    // 45..55, and a width of 21 gives the same box.
                    int halfW = entities[i][4] >> 1;
                    int halfH = entities[i][5] >> 1;
                    // Skips entities whose flag 3 is false, whose flag 0 is true, or whose column
                    // 1 is 0 or 5.
                    if (entityFlags[i][3] && !entityFlags[i][0]
                            && entities[i][1] != 0 && entities[i][1] != 5
                            && rectsOverlap(x1, y1, x2, y2,
                                    entities[i][2] - halfW, entities[i][3] - halfH,
                                    entities[i][2] + halfW, entities[i][3] + halfH)) {
                        // A third hit indexes past the two slots, and the caught exception returns
                        // the first two.
                        if (results[matchCount] != -1) return results;
                        results[matchCount++] = i;
                    }
                }
                i++;
            }
        } catch (Exception e) {
        }
        return results;
    }

    /**
     * Edges are inclusive: (10, 5) lies inside (0, 0, 10, 5).
     */
    public static final boolean pointInRect(int px, int py, int x1, int y1, int x2, int y2) {
        return (px >= x1 && px <= x2 && py >= y1 && py <= y2);
    }

    /**
     * Each rectangle is given by its corners: left, top, right, bottom. Touching edges count as
     * overlap.
     */
    public static final boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // For example, (0, 0, 10, 10) and (10, 10, 20, 20) share only a corner and still overlap.
        return (right1 >= left2 && right2 >= left1 && bottom1 >= top2 && bottom2 >= top1);
    }

    /**
     * Fills the tables at animIndex. animFrames, animHeaders, frameDelays, animFrameIndex,
     * animTickCounter and partTable must already be arrays long enough; if one is null, the
     * exception stops the load. Layout: an unsigned group count, then per group its two-byte
     * header and frames, then a count-prefixed part table.
     */
    public static final void loadSpriteData(int animIndex, byte[] buffer) {
        int index = 0;
        try {
            int groupCount = buffer[index++] & 0xFF;
            animFrames[animIndex] = new byte[groupCount][][][];
            animHeaders[animIndex] = new byte[groupCount][2];
            frameDelays[animIndex] = new byte[groupCount][];
            animFrameIndex[animIndex] = new byte[groupCount];
            animTickCounter[animIndex] = new byte[groupCount];
            int i = 0;

            while (i < groupCount) {
                // Header per group: [frameCount, flags | partCount]
                animHeaders[animIndex][i][0] = buffer[index++];
                animHeaders[animIndex][i][1] = buffer[index++];
                // The low six bits give up to 63 parts. Bit 64 makes each part four bytes (flip
                // byte, index, x offset, y offset) instead of three. Bit 128 drops the per-frame
                // delay byte and gives every frame a delay of 1. For example, header 2, 0x43 means
                // two frames, each a delay byte plus three four-byte parts: 13 bytes per frame.
                int partCount = animHeaders[animIndex][i][1] & 63;
                frameDelays[animIndex][i] = new byte[animHeaders[animIndex][i][0]];
                animFrames[animIndex][i] = new byte[animHeaders[animIndex][i][0]][partCount][];
                int j = 0;

                while (j < animHeaders[animIndex][i][0]) {
                    if ((animHeaders[animIndex][i][1] & 128) == 0) {
                        frameDelays[animIndex][i][j] = buffer[index++];
                    } else {
                        frameDelays[animIndex][i][j] = 1;
                    }

                    int k = 0;
                    while (k < partCount) {
                        if ((animHeaders[animIndex][i][1] & 64) == 64) {
                            animFrames[animIndex][i][j][k] = new byte[4];
                            int b = 0;
                            while (b < 4) { animFrames[animIndex][i][j][k][b] = buffer[index++]; b++; }
                        } else {
                            animFrames[animIndex][i][j][k] = new byte[3];
                            int b = 0;
                            while (b < 3) { animFrames[animIndex][i][j][k][b] = buffer[index++]; b++; }
                        }
                        k++;
                    }
                    j++;
                }
                i++;
            }

            // Part table
            int tableSize = buffer[index++] & 0xFF;
            // Each entry is six bytes: source x and source y as unsigned little-endian 16-bit
            // values, then width and height from 0 to 255.
            partTable[animIndex] = new byte[tableSize][6];
            int i2 = 0;
            while (i2 < tableSize) {
                int j2 = 0;
                while (j2 < 6) { partTable[animIndex][i2][j2] = buffer[index++]; j2++; }
                i2++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws each part of one frame from images[animIndex] at the given position minus the part's
     * signed offsets. A part index past the end of partTable is skipped, and any exception
     * abandons the remaining parts.
     */
    public static final void drawAnimFrame(Graphics g, int animIndex, int groupIndex, int posX, int posY, int frameIndex) {
        try {
            int partCount = animHeaders[animIndex][groupIndex][1] & 63;
            boolean hasExtras = (animHeaders[animIndex][groupIndex][1] & 64) == 64;
            int i = 0;

            while (i < partCount) {
                int dataIndex = 0;
                boolean flipH = false;
                boolean flipV = false;

                if (hasExtras) {
                    // Both flip flags live in the leading byte
                    if ((animFrames[animIndex][groupIndex][frameIndex][i][0] & 1) == 1) {
                        flipH = true;
                    }
                    byte[] part = animFrames[animIndex][groupIndex][frameIndex][i];
                    // Skips the flip byte so the index and the offsets sit at 1, 2 and 3; without
                    // extras they sit at 0, 1 and 2.
                    dataIndex++;
                    if ((part[0] & 2) == 2) {
                        flipV = true;
                    }
                }

                // Part definition index
                int partIdx = animFrames[animIndex][groupIndex][frameIndex][i][dataIndex++] & 255;
                if (partIdx <= partTable[animIndex].length - 1) {
                    byte offsetX = animFrames[animIndex][groupIndex][frameIndex][i][dataIndex++];
                    byte offsetY = animFrames[animIndex][groupIndex][frameIndex][i][dataIndex];

                    // Source rectangle from part table
                    int srcX = (partTable[animIndex][partIdx][0] & 255) + ((partTable[animIndex][partIdx][1] & 255) << 8);
                    int srcY = (partTable[animIndex][partIdx][2] & 255) + ((partTable[animIndex][partIdx][3] & 255) << 8);
                    int srcW = partTable[animIndex][partIdx][4] & 255;
                    int srcH = partTable[animIndex][partIdx][5] & 255;

                    // For example, the entry 0x10, 0x01, 0, 0, 8, 8 takes the 8 by 8 area at (272,
                    // 0); an offset of -4 places the part 4 pixels right of posX.
                    SoundCanvas.drawClipped(g, images[animIndex],
                            (posX - offsetX), (posY - offsetY),
                            srcX, srcY, srcW, srcH, flipH, flipV);
                }
                i++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws each busy slot at its world position minus the camera, then advances it. For example,
     * with two frames of delay 2, a slot shows frames 0, 0, 1, 1 and is free on the fifth call.
     * This method has no catch, so lookup errors reach the caller.
     */
    public static final void drawSlots(Graphics g) {
        int i = 0;
        while (i < slotIds.length) {
            if (slotIds[i] != -1) {
                drawAnimFrame(g, slotIds[i], slotTypes[i],
                        slotX[i] - cameraX, slotY[i] - cameraY, slotFrame[i]);
                slotTicks[i]++;
                // Uses >= so that a delay of 0 or less still advances after one draw.
                if (slotTicks[i] >= frameDelays[slotIds[i]][slotTypes[i]][slotFrame[i]]) {
                    slotFrame[i]++;
                    slotTicks[i] = 0;
                    if (slotFrame[i] >= animHeaders[slotIds[i]][slotTypes[i]][0]) {
                        slotIds[i] = -1;
                    }
                }
            }
            i++;
        }
    }

    /**
     * The counters belong to the animation and group, not to the drawn object, so every draw of a
     * group advances one shared timer. With delays 3, 3 a group shows frame 0 for three calls,
     * then frame 1 for three, then wraps to frame 0.
     */
    public static final void drawAnimTick(Graphics g, int animIndex, int groupIndex, int posX, int posY) {
        try {
            drawAnimFrame(g, animIndex, groupIndex, posX, posY, animFrameIndex[animIndex][groupIndex]);
            animTickCounter[animIndex][groupIndex]++;
            if (animTickCounter[animIndex][groupIndex] == frameDelays[animIndex][groupIndex][animFrameIndex[animIndex][groupIndex]]) {
                animFrameIndex[animIndex][groupIndex]++;
                animTickCounter[animIndex][groupIndex] = 0;
                if (animFrameIndex[animIndex][groupIndex] == animHeaders[animIndex][groupIndex][0]) {
                    animFrameIndex[animIndex][groupIndex] = 0;
                }
            }
        } catch (Exception e) {
        }
    }
}
