/*
 * Runs the play of one level: the player's state machine, the room's entities, collisions against
 * solid rectangles, a blast, and a view mode in which a camera craft flies between targets shown
 * on a minimap. Each update stores the previous position, then steps either the player
 * (updatePlayer) or the camera (coolDown and updateCamera). It then ticks every entity row and
 * sweeps the player box through the solid rectangles. Entity rows built by loadRoom hold state,
 * position, size and animation, and setEntityState builds the per-state scratch data in
 * entityExtra that updateEntities reads. Player state lives in static fields and mostly changes
 * through setPlayerState, which applies release delays, transition guards and turns. Entity work
 * is skipped until loadRoom has set a room, and the draw methods turn world positions to screen by
 * subtracting the camera.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene extends SpriteData {
    // Per entity type: values below 2 let the entity be drawn behind the player
    public static final byte[] drawLayer = {6, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set to 30 on each damaging probe hit in checkTargetHit and counted down once per drawOverlay
     * call; -1 keeps the gauge shown without counting, and 0 hides it.
     */
    public static byte targetLockTimer = 0;
    /**
     * Entity index whose health gauge drawOverlay draws above it; -1 means none.
     */
    public static int lockedTarget = -1;
    /**
     * Rebuilt on every updatePlayer by probeVertical from the two upper cornerLadder probes; it
     * gates the up key and ends a climb up when it goes false.
     */
    public static boolean ladderAbove = false;
    /**
     * Rebuilt the same way from the two lower probes; it gates the down key and ends a climb down
     * when it goes false.
     */
    public static boolean ladderBelow = false;
    /**
     * Set on each updatePlayer from the tile at the player's feet; while it holds, walking states
     * 3 and 4 become the slide state 9.
     */
    public static boolean onIce = false;
    /**
     * Side probes from probeSides for tile type 4; either being set decides swimming versus
     * standing on landing and at a ladder's end.
     */
    public static boolean waterLeft = false;
    public static boolean waterRight = false;
    /**
     * Set during updateEntities when a type 6 entity is in reach; while set, the up key cannot
     * start a climb.
     */
    public static boolean enemyAhead = false;
    /**
     * While falling it grows as fallSpeed * 650 >> 8 and is capped at 64: from 1 it runs 2, 5, 12,
     * 30, then 76 clamped to 64, and is added to playerY each tick.
     */
    public static int fallSpeed = 0;
    /**
     * Ladder tiles at the player's top-left, top-right, bottom-left and bottom-right probe points,
     * in that order; snapToLadder reads them to pick the ladder column.
     */
    public static boolean[] cornerLadder = new boolean[4];
    /**
     * Facing stored when the player snaps onto a ladder, restored when the climb ends on a floor
     * or in water.
     */
    public static byte savedDirection = 0;
    /**
     * Set with turnTimer = 4 when the player leaves an ice tile; resolveCollisions counts
     * turnTimer down once per solid hit and clears this flag once it drops below zero.
     */
    public static boolean turnPending = false;
    public static byte turnTimer = 0;
    /**
     * True when the last solid rectangle hit in resolveCollisions pushed the player sideways;
     * updatePlayer treats such a contact as not standing unless stoppedAtWall is also set.
     */
    public static boolean hitWall = false;
    /**
     * Cleared on every resolveCollisions run and set when a walk or swim into a wall stopped the
     * player.
     */
    public static boolean stoppedAtWall = false;
    /**
     * While positive, resolveCollisions only counts it down and returns false, so onGround stays
     * false; updatePlayer sets it to 4 when a fall starts.
     */
    public static int stunTimer = 0;
    /**
     * Created once by createMinimapImage; marker dots and the cursor are later painted into it.
     */
    public static Image minimapImage = null;
    /**
     * One row per target: minimap x, minimap y (read back with & 0xff), entity index, status.
     * Status 0 is fresh, 1 means destroyed by the probe and waiting for the camera, 2 means
     * visited.
     */
    public static byte[][] minimapMarkers = null;
    /**
     * Radius of the pulsing circle round the minimap cursor: set to 0 when the final approach
     * starts, grown by 16 per draw and reset to 0 after passing 64; -1 means it never started.
     */
    public static int flashFrame = -1;
    /**
     * Minimap position of the last entity row, computed once by buildMinimap; -1 until then.
     */
    public static int minimapCursorX = -1;
    public static int minimapCursorY = -1;
    // Pairs of (height, width) in 1/256 units describing the minimap skyline
    public static byte[] terrainBars = {0, 15, -116, 40, -92, 12, -72, 11, 86, 51, -84, 22, -114, 36, 37, 53, 97, 15};
    /**
     * Set once no marker has status 1; the camera then heads for the last entity row, and arriving
     * there finishes the level.
     */
    public static boolean finalApproach = false;
    /**
     * 3 sends the camera toward larger x and 2 toward smaller x; drawCameraCraft picks its
     * animation from it.
     */
    public static byte cameraDirection = 0;
    /**
     * World position of the camera craft in view mode 1, moved by updateCamera.
     */
    public static int cameraX2 = 0;
    public static int cameraY2 = 0;
    /**
     * Start point of the current camera leg; y is interpolated on the line from here to the goal.
     */
    public static int cameraPrevX = 0;
    public static int cameraPrevY = 0;
    /**
     * Entity the current leg ends at: -1 for a detour leg or none, -2 for the final leg to the
     * last entity row.
     */
    public static int cameraTargetIndex = -1;
    /**
     * Goal of the current leg; cameraGoalY of -1 means no leg is in progress, and mode 1 then goes
     * straight to planning.
     */
    public static int cameraGoalX = -1;
    public static int cameraGoalY = -1;
    /**
     * Target picked while a detour leg is flown; the next plan takes it first and resets this to
     * -1.
     */
    public static int queuedTarget = -1;
    /**
     * World point drawn as a small square on the minimap, set to the target of each planned leg.
     */
    public static int markerX = -1;
    public static int markerY = -1;
    /**
     * Blast centre x, blast centre y and a growing size; size 0 means no blast. updateExplosion
     * grows the size and kills the player inside half of it.
     */
    public static int[] explosion = new int[3];
    /**
     * interactTarget remembered when the last row is armed; when its countdown ends, that entity
     * goes to state 2 if it is type 10, else to state 4.
     */
    public static int lastTargetIndex = 0;
    /**
     * Asks update to call the engine's refreshScreen once at the end of the tick.
     */
    public static boolean needsRefresh = false;
    /**
     * Makes checkTargetHit test probeX/probeY instead of centerX/centerY; only then does a hit do
     * damage.
     */
    public static boolean probeFired = false;
    /**
     * First-hit flag for the probe test, cleared at the start of each updateEntities.
     */
    public static boolean targetHit = false;
    /**
     * Modulus for the random probe offset; the offset lies strictly between -jitterRange and
     * jitterRange, so at 1 the probe lands exactly on the centre.
     */
    public static byte jitterRange = 1;
    public static int probeX = 0;
    public static int probeY = 0;
    /**
     * Ring buffer of recorded probe points as (x << 16) + y; the head wraps at 80.
     */
    public static int[] recentTiles = new int[80];
    public static int recentTileHead = 0;
    /**
     * Counts updateProbe calls; only every third call records or changes a tile.
     */
    public static int tickCounter = 0;
    /**
     * Aim point in world coordinates, used by the probe, by the minimap cross and, without
     * probeFired, by the hit test.
     */
    public static int centerX = 0;
    public static int centerY = 0;
    /**
     * 1 after a recorded hit on a type 1 tile, 2 for a type 2 tile; it is never reset between
     * probes.
     */
    public static byte probeResult = 0;
    /**
     * Rises 3 per probe and falls 1 per coolDown, kept within 0 to 64; reaching the top sets
     * overheated, which clears only when coolDown runs with the level already at 0.
     */
    public static int heatLevel = 0;
    public static boolean overheated = false;
    /**
     * Room whose entities are ticked and drawn; enterLevel sets -1 for none, and every room loop
     * checks it against roomEntityData.length first.
     */
    public static int roomIndex = -1;
    /**
     * Ticks since loadRoom, counted by updateEntities even when no room is loaded.
     */
    public static int roomTicks = 0;
    /**
     * Nearest entity in reach that the action key works on; -1 when none, rebuilt by each
     * updateEntities.
     */
    public static int interactTarget = -1;
    /**
     * World size in pixels, map tiles times 16; used for bounds, the probe range and minimap
     * scaling.
     */
    public static int worldWidth = 0;
    public static int worldHeight = 0;
    /**
     * The player position is the bottom centre of a 16 by 50 box (x - 8 to x + 8, y - 50 to y); -1
     * until placed, and drawPlayer skips drawing while either coordinate is -1.
     */
    public static int playerX = -1;
    public static int playerY = -1;
    /**
     * Position at the start of update; resolveCollisions sweeps its box from here to the new
     * position.
     */
    public static int prevX = 0;
    public static int prevY = 0;
    /**
     * playerY when the current fall began; landing more than 50 px lower kills the player.
     */
    public static int fallStartY = -1;
    /**
     * Ticks in the current player state, reset by setPlayerState on each change.
     */
    public static int stateTicks = 0;
    /**
     * Ticks shown on the current animation frame of sprite 0.
     */
    public static int frameTick = 0;
    /**
     * Current player state; setPlayerState applies guards, release delays and turns before writing
     * it.
     */
    public static byte playerState = 0;
    /**
     * 2 is left, 3 right, 0 up and 1 down, as the movement in updatePlayer shows; setAnimation
     * adds 1 to the animation for 3 and 1.
     */
    public static byte facing = 0;
    /**
     * Direction of the last move; pushPlayerOut uses it to put the player back on the side they
     * came from.
     */
    public static byte moveDirection = 0;
    /**
     * Animation of sprite 0 for the player, set through setAnimation.
     */
    public static byte animIndex = 0;
    public static byte animFrame = 0;
    /**
     * Countdown for a key release: -1 is idle, and two release calls in a row are needed before a
     * resting state is chosen.
     */
    public static byte releaseDelay = -1;
    /**
     * True from the first airborne tick until landing; it stops the sideways collision push and
     * blocks the left and right keys.
     */
    public static boolean falling = false;
    /**
     * Once set, updatePlayer ends the level with code 5 after the state has run more than 8 ticks.
     */
    public static boolean playerDead = false;
    /**
     * Rebuilt from the state on each updatePlayer; while set, resolveCollisions uses a wider,
     * shorter box.
     */
    public static boolean swimming = false;
    public static boolean climbing = false;
    public static boolean onGround = false;
    /**
     * When false, the animation holds its last frame instead of wrapping.
     */
    public static boolean animLoops = true;

    /**
     * Ticks every entity of the current room once: animation frames first, then the behaviour for
     * its state. interactTarget, targetHit and enemyAhead are rebuilt from scratch each tick. A
     * failure in one entity is caught, so the rest still update.
     */
    public final void updateEntities() {
        interactTarget = -1;
        targetHit = false;
        enemyAhead = false;
        // If roomIndex is -1 or beyond the room table, or there are no entity rows, all entity
        // work is skipped but roomTicks still counts.
        if (roomIndex < roomEntityData.length && roomIndex != -1 && entities != null) {
            // The bound comes from the room data that loadRoom used to size entities, so the two
            // stay the same length.
            for (int index = 0; index < roomEntityData[roomIndex].length; index++) {
                try {
                    int animWrapped = 0;
                    // State 5 rows are skipped entirely, neither animated nor updated; states 3
                    // and 4 end in it.
                    if (entities[index][1] != 5) {
                        // State 0 rows and rows whose sprite or animation is 255 don't animate.
                        if (entities[index][1] != 0 && entities[index][8] != 255 && entities[index][9] != 255) {
                            entities[index][7]++;
                            // frameDelays is indexed by sprite, animation and frame. The frame
                            // advances once its tick count reaches that duration.
                            if (entities[index][7] >= frameDelays[entities[index][8]][entities[index][9]][entities[index][6]]) {
                                entities[index][6]++;
                                entities[index][7] = 0;
                            }
                            // animHeaders[..][0] is the frame count. With 4 frames, stepping past
                            // frame 3 gives 4, which wraps to 0 and sets animWrapped, so the state
                            // code below can react to a finished cycle in the same tick.
                            if (entities[index][6] >= animHeaders[entities[index][8]][entities[index][9]][0]) {
                                animWrapped = 1;
                                entities[index][6] = 0;
                            }
                        }
                        // Flag bit 3 makes the entity solid to the player in any non-zero state.
                        if (entities[index][1] != 0 && entityFlags[index][3]) {
                            pushPlayerOut(index);
                        }
                        // Column 11 picks the state 0 behaviour: 1 activates on the next tick, 2
                        // counts down the ticks setEntityState loaded and activates at 0, and any
                        // other value waits.
                        if (entities[index][1] == 0) {
                            if (entities[index][11] == 1) {
                                setEntityState(index, (byte) 1);
                            } else if (entities[index][11] == 2) {
                                entityExtra[index][0]--;
                                if (entityExtra[index][0] < 1) {
                                    setEntityState(index, (byte) 1);
                                }
                            }
                        } else if (entities[index][1] == 1) {
                            // Column 12 picks the state 1 behaviour: 1 moves on to state 2 at
                            // once, 2 is a countdown, 4 makes the entity interactable, 3 is a
                            // trigger zone.
                            if (entities[index][12] == 1) {
                                setEntityState(index, (byte) 2);
                            }
                            if (entities[index][12] == 2) {
                                // Type 7 is the row drawBombTimer shows. When its count runs out
                                // it starts the blast at its position with size 1 and goes to
                                // state 4, and the entity it was placed on changes state too.
                                if (entities[index][0] == 7) {
                                    entityExtra[index][0]--;
                                    if (entityExtra[index][0] < 1) {
                                        GameScreen.effectId = 6;
                                        LexMIDlet.engine.changeState((byte) 7, (byte) 1, false);
                                        explosion[0] = entities[index][2];
                                        explosion[1] = entities[index][3];
                                        explosion[2] = 1;
                                        setEntityState(index, (byte) 4);
                                        if (entities[lastTargetIndex][0] == 10) {
                                            setEntityState(lastTargetIndex, (byte) 2);
                                        } else {
                                            setEntityState(lastTargetIndex, (byte) 4);
                                        }
                                    }
                                } else {
                                    entityExtra[index][0]--;
                                    // Other countdowns just move on to state 2 at 0;
                                    // setEntityState loaded the count as 10 ticks per parameter
                                    // unit.
                                    if (entities[index][0] == 9) {
                                        // Type 9 publishes its remaining ticks to GameScreen.timerValue
                                        // every tick.
                                        GameScreen.timerValue = entityExtra[index][0];
                                    }
                                    if (entityExtra[index][0] < 1) {
                                        setEntityState(index, (byte) 2);
                                    }
                                }
                            } else if (entities[index][12] == 4) {
                                // Falling or dead players can't interact, and canInteract also
                                // needs the player facing the entity.
                                if (!falling && !playerDead && canInteract(index)) {
                                    if (entities[index][0] == 1) {
                                        int halfW = entities[index][4] >> 1;
                                        int halfH = entities[index][5] >> 1;
                                        // Type 1 only counts when an ice tile lies at its
                                        // bottom edge on the side the player faces. The continue
                                        // also skips the hit test below for this entity this tick.
                                        if (!isIceAt(entities[index][2] + (facing == 3 ? halfW : -halfW), entities[index][3] + halfH)) {
                                            continue;
                                        }
                                    } else if (entities[index][0] == 6) {
                                        enemyAhead = true;
                                    }
                                    // Among several in reach, the one nearest the player in x
                                    // wins; on a tie the earlier row stays.
                                    if (interactTarget != -1) {
                                        if (Math.abs(playerX - entities[index][2]) < Math.abs(playerX - entities[interactTarget][2])) {
                                            interactTarget = index;
                                        }
                                    } else {
                                        interactTarget = index;
                                    }
                                }
                            } else if (entities[index][12] == 3 && inTriggerZone(index)) {
                                setEntityState(index, (byte) 2);
                            }
                            // Only the first entity under the probe counts each tick; once
                            // targetHit is set, later entities aren't tested.
                            if (GameScreen.viewMode == 1 && !targetHit) {
                                targetHit = checkTargetHit(index, probeFired);
                            }
                        } else if (entities[index][1] == 2) {
                            // Column 13 picks the state 2 behaviour: 2 is a pushed block, 5 a
                            // blinking beam, 1 a path follower, 0 waits for a finished animation
                            // on type 8, and 4 is a countdown.
                            if (entities[index][13] == 2) {
                                updatePushable(index);
                                // Column 16 stays 1 while the block moves, which stops
                                // pushPlayerOut from resetting the player's state.
                                entities[index][16] = 1;
                                // Both velocities at zero means the block has stopped: type 2 then
                                // tests whether it crushes the player, and other types return to
                                // state 1.
                                if (entityExtra[index][0] == 0 && entityExtra[index][1] == 0) {
                                    if (entities[index][0] == 2) {
                                        checkCrush(index);
                                    } else {
                                        setEntityState(index, (byte) 1);
                                    }
                                    entities[index][16] = 0;
                                }
                            } else if (entities[index][13] == 5) {
                                // entityExtra here holds an on flag, a duration index, a tick
                                // count and then the durations. When the ticks pass the current
                                // duration the beam toggles and the index moves on, wrapping from
                                // the end back to slot 3, so the durations cycle for ever.
                                entityExtra[index][2]++;
                                if (entityExtra[index][2] > entityExtra[index][entityExtra[index][1]]) {
                                    entityExtra[index][0] = entityExtra[index][0] == 0 ? 1 : 0;
                                    entityExtra[index][2] = 0;
                                    entityExtra[index][1]++;
                                    if (entityExtra[index][1] == entityExtra[index].length) {
                                        entityExtra[index][1] = 3;
                                    }
                                }
                                // Touching the beam while it is on ends the level with code 6.
                                if (touchesBeam(index)) {
                                    LexMIDlet.engine.finishLevel(currentLevel, 6);
                                }
                            } else if (entities[index][13] == 1) {
                                // entityExtra holds path id, speed, next waypoint, 8.8 x and y,
                                // 8.8 velocity per tick, and ticks left on the segment. When the
                                // ticks run out the waypoint advances and a new step is computed;
                                // after the last waypoint a type 10 closes its rectangle and the
                                // row goes to state 4.
                                if (entityExtra[index][2] < paths[entityExtra[index][0]].length) {
                                    if (entityExtra[index][7] == 0) {
                                        entityExtra[index][2]++;
                                        if (entityExtra[index][2] == paths[entityExtra[index][0]].length) {
                                            if (entities[index][0] == 10) {
                                                rectOpen[activeParams[roomIndex][index][0]] = false;
                                            }
                                            setEntityState(index, (byte) 4);
                                            // continue skips the move below, so the row stays
                                            // where the last segment left it.
                                            continue;
                                        }
                                        computePathStep(index);
                                    }
                                    // Positions build up in 8.8 fixed point and >> 8 gives whole
                                    // pixels, so speeds below one pixel per tick still move the
                                    // entity.
                                    entityExtra[index][3] += entityExtra[index][5];
                                    entities[index][2] = entityExtra[index][3] >> 8;
                                    entityExtra[index][4] += entityExtra[index][6];
                                    entities[index][3] = entityExtra[index][4] >> 8;
                                    entityExtra[index][7]--;
                                }
                            } else if (entities[index][13] == 0) {
                                if (entities[index][0] == 8 && animWrapped != 0) {
                                    setEntityState(index, (byte) 4);
                                }
                            } else if (entities[index][13] == 4) {
                                // Counts down the first loaded value. At exactly 0 a type 8 opens
                                // the rectangle whose index is in entityExtra[1]; on the next
                                // tick, below 0, the row goes to state 4.
                                entityExtra[index][0]--;
                                if (entityExtra[index][0] == 0) {
                                    if (entities[index][0] == 8) {
                                        rectOpen[entityExtra[index][1]] = true;
                                    }
                                } else if (entityExtra[index][0] < 0) {
                                    setEntityState(index, (byte) 4);
                                }
                                // A finished animation hides type 8 by setting its animation to
                                // 255, which also stops it animating.
                                if (entities[index][0] == 8 && animWrapped != 0) {
                                    entities[index][9] = 255;
                                }
                            }
                        } else if (entities[index][1] == 4) {
                            // State 4 plays once and ends in state 5 unless flag bit 1 keeps it
                            // looping.
                            if (animWrapped != 0 && !entityFlags[index][1]) {
                                setEntityState(index, (byte) 5);
                            }
                        } else if (entities[index][1] == 3 && animWrapped != 0 && !entityFlags[index][2]) {
                            setEntityState(index, (byte) 5);
                        }
                    }
                } catch (Exception ignored) {}
            }
        }
        roomTicks++;
    }

    /**
     * key is a single code: 1 left, 2 right, 4 up, 8 down, 16 action, 256 and 512 open menus, -1
     * is a release. It returns false only for unknown codes; a swallowed or ignored key still
     * returns true.
     */
    public final boolean handleKey(int key) {
        boolean handled = true;
        // A pending skipKey swallows exactly this one key.
        if (GameScreen.skipKey) {
            GameScreen.skipKey = false;
        } else if (GameScreen.lastKey != -1 && SoundCanvas.currentTime - GameScreen.keyTime > 350L) {
            GameScreen.lastKey = -1;
        } else {
            switch (key) {
                case -1:
                    setPlayerState((byte) 0);
                    break;
                case 1:
                    // From standing, idle or walking states the left key asks for state 3, which
                    // setPlayerState turns into a turn when facing right. Swimming left goes on
                    // swimming (13), and swimming right turns in the water (18).
                    if (!falling) {
                        if (playerState != 1 && playerState != 2 && playerState != 3 && playerState != 4 && playerState != 26) {
                            if (swimming && facing == 2) {
                                setPlayerState((byte) 13);
                                break;
                            }
                            if (swimming && facing == 3) {
                                setPlayerState((byte) 18);
                            }
                            break;
                        }
                        setPlayerState((byte) 3);
                    }
                    break;
                case 2:
                    // Mirror of the left key: state 4 on land, 14 when swimming right, 18 to turn
                    // when swimming left.
                    if (!falling) {
                        if (playerState != 1 && playerState != 2 && playerState != 4 && playerState != 3 && playerState != 26) {
                            if (swimming && facing == 3) {
                                setPlayerState((byte) 14);
                                break;
                            }
                            if (swimming && facing == 2) {
                                setPlayerState((byte) 18);
                            }
                            break;
                        }
                        setPlayerState((byte) 4);
                    }
                    break;
                case 4:
                    // Up starts climbing only with a ladder tile above and no enemy ahead. From
                    // state 7 it resumes climbing.
                    if (ladderAbove && !enemyAhead) {
                        if (playerState != 1 && playerState != 2 && playerState != 7 && playerState != 26) {
                            if (swimming) {
                                setPlayerState((byte) 19);
                            }
                            break;
                        }
                        setPlayerState((byte) 5);
                        break;
                    }
                    // Without a usable ladder above, only a paused climb (7) resumes upward.
                    if (playerState == 7) {
                        setPlayerState((byte) 5);
                    }
                    break;
                case 8:
                    // Down needs a ladder tile below. It enters 8 from states 1, 2 and 26, or 20
                    // when swimming; from 7 it climbs down.
                    if (ladderBelow) {
                        if (playerState != 1 && playerState != 2 && playerState != 26) {
                            if (swimming) {
                                setPlayerState((byte) 20);
                            }
                        } else {
                            setPlayerState((byte) 8);
                        }
                    }
                    // A paused climb (7) goes down whether or not a ladder lies below, since state
                    // 7 never takes the branch above.
                    if (playerState == 7) {
                        setPlayerState((byte) 6);
                    }
                    break;
                case 16:
                    // Actions need a target in reach and the player standing, idle or treading
                    // water.
                    if (interactTarget > -1 && (playerState == 1 || playerState == 2 || playerState == 26 || playerState == 15)) {
                        if (entities[interactTarget][13] == 2) {
                            // setEntityState builds entityExtra from the move parameters first,
                            // then its velocity slot is overwritten with 6 px per tick in the
                            // facing direction; in the other order the push would be lost.
                            setPlayerState((byte) 10);
                            setEntityState(interactTarget, (byte) 2);
                            entityExtra[interactTarget][0] = facing == 3 ? 6 : -6;
                            break;
                        }
                        // Types 3 and 10 arm the last row, type 5 opens a dialog naming this
                        // entity as its source, and type 6 goes to state 5 while the player plays
                        // state 21.
                        switch (entities[interactTarget][0]) {
                            case 3:
                            case 10:
                                placeBomb();
                                break;
                            case 5:
                                GameScreen.dialogType = 3;
                                GameScreen.dialogPage = 2;
                                LexMIDlet.engine.openMenu(5, 16);
                                GameScreen.dialogSource = (byte) interactTarget;
                                LexMIDlet.engine.changeState((byte) 5, (byte) 0, false);
                                break;
                            case 6:
                                setEntityState(interactTarget, (byte) 5);
                                setPlayerState((byte) 21);
                                break;
                            default:
                                break;
                        }
                        // Keys are cleared after a non-push action, so it doesn't fire again on
                        // the next tick.
                        LexMIDlet.engine.clearKeys();
                    }
                    break;
                // These two codes are accepted but do nothing here.
                case 64:
                case 128:
                    break;
                case 256:
                    if (GameScreen.helpAvailable) {
                        LexMIDlet.engine.openMenu(6, 46);
                    }
                    break;
                case 512:
                    LexMIDlet.engine.openMenu(6, 40);
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    public final void enterLevel(byte type) {
        levelType = type;
        // With no room set, entity updates and drawing are skipped until loadRoom runs.
        roomIndex = -1;
        // Map tiles are 16 px, so a 100-tile map is 1600 px wide.
        worldWidth = GameScreen.mapWidth * 16;
        worldHeight = GameScreen.mapHeight * 16;
        prepareLevel();
    }

    /**
     * State 0 is a key release: the first call arms releaseDelay at 1 and counts it to 0, and the
     * second picks the resting state for the current one. Example: walking in 3 gives 1 after two
     * releases, climbing in 5 gives 7, swimming in 13 gives 15. A release in any other state
     * changes nothing.
     */
    public final void setPlayerState(byte state) {
        int allowed = 1;
        if (state == 0) {
            // Key released: fall back to a resting state after a short delay
            if (releaseDelay == -1) {
                releaseDelay = 1;
            }
            if (releaseDelay == 0) {
                switch (playerState) {
                    case 1:
                    case 3:
                    case 4:
                        state = 1;
                        break;
                    case 5:
                    case 6:
                        state = 7;
                        break;
                    case 13:
                    case 14:
                        state = 15;
                        break;
                    default:
                        break;
                }
                releaseDelay = -1;
            } else {
                releaseDelay--;
            }
        } else {
            // Any real state cancels a pending release.
            releaseDelay = -1;
        }
        // An unresolved release, or one from a state with no resting form, stops here.
        if (state == 0) {
            return;
        }
        // Some states accept only their own exit: 11 goes only to 1, 16 only to 15, 18 only to 13
        // or 14, 19 only to 5, 21 only to 19; any other request is dropped.
        switch (playerState) {
            case 11:
                allowed = state == 1 ? 1 : 0;
                break;
            case 16:
                allowed = state == 15 ? 1 : 0;
                break;
            case 18:
                allowed = state != 13 && state != 14 ? 0 : 1;
                break;
            case 19:
                allowed = state == 5 ? 1 : 0;
                break;
            case 21:
                allowed = state == 19 ? 1 : 0;
                break;
            default:
                break;
        }
        if (allowed != 0) {
            switch (state) {
                // Walking against the facing turns in place first: pressing left while facing
                // right sets facing left and stands (1), so a second press is needed to walk.
                case 3:
                    if (facing == 3) {
                        facing = 2;
                        state = 1;
                    }
                    break;
                case 4:
                    if (facing == 2) {
                        facing = 3;
                        state = 1;
                    }
                    break;
                default:
                    break;
            }
            if (state != playerState) {
                // onStateChange runs before playerState is written, so it still sees the old
                // state.
                onStateChange(state);
                stateTicks = 0;
                playerState = state;
                // Climbing and swimming states keep animFrame and frameTick, so switching among
                // them doesn't restart the cycle; other new states start at frame 0.
                if (state != 7 && state != 5 && state != 6 && state != 15 && state != 13 && state != 14) {
                    frameTick = 0;
                    animFrame = 0;
                }
            }
        }
    }

    /**
     * Side effects of entering a state, decided from the old playerState. In level type 2,
     * entering a ladder from the floor sets climbing, leaving it at the foot clears it, and both
     * ask for a screen refresh.
     */
    private final void onStateChange(byte newState) {
        switch (newState) {
            case 1:
                // Leaving a downward climb onto the floor restores the facing saved on the ladder.
                if (playerState == 6) {
                    facing = savedDirection;
                    if (levelType == 2) {
                        climbing = false;
                        needsRefresh = true;
                        return;
                    }
                }
                break;
            case 5:
            case 19:
                // Resuming from a pause (7) keeps the current column; any other entry snaps x to
                // the ladder.
                if (playerState != 7) {
                    snapToLadder();
                    if (levelType == 2 && (playerState == 2 || playerState == 21 || playerState == 1 || playerState == 26)) {
                        climbing = true;
                        needsRefresh = true;
                        return;
                    }
                }
                break;
            case 8:
            case 20:
                snapToLadder();
                return;
            case 11:
            case 16:
                // Both states are entered at a ladder's top in updatePlayer; the player is raised
                // 23 px and faces the saved direction again.
                playerY -= 23;
                facing = savedDirection;
                break;
            default:
                break;
        }
    }

    /**
     * Aligns playerX to a 16 px tile column. A ladder only on the left (above or below) moves x
     * back 8 before rounding down, one only on the right moves it 24 ahead, otherwise 8. Example
     * at x 37: left only gives 29, rounded to 16; right only gives 61, rounded to 48; otherwise
     * 45, rounded to 32.
     */
    private final void snapToLadder() {
        int x = playerX;
        if (cornerLadder[0] && !cornerLadder[1] || cornerLadder[2] && !cornerLadder[3]) {
            x -= 8;
        } else if (!cornerLadder[0] && cornerLadder[1] || !cornerLadder[2] && cornerLadder[3]) {
            x += 24;
        } else {
            x += 8;
        }
        playerX = x >> 4 << 4;
        // The facing is saved so the end of the climb can restore it.
        savedDirection = facing;
    }

    /**
     * Returns true when a closed solid rectangle was touched this tick; update stores the result
     * as onGround.
     */
    public final boolean resolveCollisions() {
        if (stunTimer > 0) {
            stunTimer--;
            return false;
        }
        boolean collided = false;
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        int pushX = 0;
        int pushY = 0;
        stoppedAtWall = false;
        int marginX;
        int height;
        // Swimming uses a box 40 wide and 22 tall; on land it is 16 wide and 50 tall, narrowed to
        // zero width while falling or in states 15 and 16.
        if (swimming) {
            marginX = 20;
            height = 22;
        } else {
            marginX = playerState != 15 && playerState != 16 && !falling ? 8 : 0;
            height = 50;
        }
        // The box spans both the previous and the current position, so the whole move is tested.
        // Example: prevX 100, playerX 109, margin 8 give left 92 and right 117.
        if (playerX <= prevX) {
            left = playerX - marginX;
            right = prevX + marginX;
        } else if (playerX > prevX) {
            left = prevX - marginX;
            right = playerX + marginX;
        }
        if (playerY <= prevY) {
            top = playerY - height;
            bottom = prevY;
        } else if (playerY > prevY) {
            top = prevY - height;
            bottom = playerY;
        }
        // The two slots hold rectangle indices, -1 when empty; rectOpen marks rectangles that
        // currently don't block.
        int[] hits = findSolidRects(left, top, right, bottom);
        byte hitCount = 0;
        for (int n = 0; n < 2; n++) {
            if (hits[n] != -1) {
                hitCount++;
            }
        }
        for (int n = 0; n < 2; n++) {
            if (hits[n] != -1 && !rectOpen[hits[n]]) {
                collided = true;
                // With two rectangles touched at once, neither a sideways push nor a wall stop is
                // made; only vertical correction applies.
                if (hitCount != 2) {
                    // Pushes are the overlap plus one. Example: right 117 against a rectangle
                    // starting at 110 gives pushX 8, and playerX -= 8 moves the box one pixel
                    // clear.
                    if (right > solidRects[levelType][hits[n]][0] && left < solidRects[levelType][hits[n]][0]) {
                        pushX = right - solidRects[levelType][hits[n]][0] + 1;
                    } else if (left < solidRects[levelType][hits[n]][2] && right > solidRects[levelType][hits[n]][2]) {
                        pushX = left - solidRects[levelType][hits[n]][2] - 1;
                    }
                }
                // A bottom edge past the rectangle's top pushes up; a top edge past its bottom
                // pushes down.
                if (bottom > solidRects[levelType][hits[n]][1] && top < solidRects[levelType][hits[n]][1]) {
                    pushY = bottom - solidRects[levelType][hits[n]][1] - 1;
                } else if (top < solidRects[levelType][hits[n]][3] && bottom > solidRects[levelType][hits[n]][3]) {
                    pushY = top - solidRects[levelType][hits[n]][3] + 1;
                }
                // Walking or swimming into a wall stops the player and clears the keys: state 15
                // in water, else 25 on an ice tile, or 1. stoppedAtWall is set for this
                // stop too.
                if (playerState != 12 && hitCount != 2) {
                    boolean edge = isIceAt(prevX, prevY);
                    // Right-moving states (4, 14) whose box reaches past the rectangle's right
                    // edge take the second branch; left-moving states (3, 13) whose box starts
                    // left of its left edge take the first. Either way the player stops and keys
                    // are cleared.
                    if (playerState != 4 && playerState != 14 || right <= solidRects[levelType][hits[n]][2]) {
                        if ((playerState == 3 || playerState == 13) && left < solidRects[levelType][hits[n]][0]) {
                            pushX = left - solidRects[levelType][hits[n]][0] - 1;
                            if (swimming) {
                                setPlayerState((byte) 15);
                            } else {
                                setPlayerState(edge ? (byte) 25 : (byte) 1);
                            }
                            LexMIDlet.engine.clearKeys();
                            stoppedAtWall = true;
                        }
                    } else {
                        pushX = right - solidRects[levelType][hits[n]][2] + 1;
                        if (swimming) {
                            setPlayerState((byte) 15);
                        } else {
                            setPlayerState(edge ? (byte) 25 : (byte) 1);
                        }
                        LexMIDlet.engine.clearKeys();
                        stoppedAtWall = true;
                    }
                }
                // Each touched rectangle counts the turn delay after ice down by one.
                if (turnPending) {
                    turnTimer--;
                    if (turnTimer < 0) {
                        turnPending = false;
                    }
                }
                // A push against the direction of travel is dropped. Example: moving left by 9
                // with pushX 8 gives opposite signs, so no push; with no movement any push is
                // kept.
                if (!sameDirection(pushX, playerX - prevX)) {
                    pushX = 0;
                }
                if (!sameDirection(pushY, playerY - prevY)) {
                    pushY = 0;
                }
                // While falling only the vertical correction is applied.
                if (!falling) {
                    playerX -= pushX;
                }
                playerY -= pushY;
                // Only the last touched rectangle decides hitWall.
                hitWall = pushX != 0;
            }
        }
        // At the world edges the box is pulled back inside and the player is set to stand.
        if (left < 0) {
            playerX += Math.abs(left);
            setPlayerState((byte) 1);
        } else if (right > worldWidth) {
            playerX -= right - worldWidth;
            setPlayerState((byte) 1);
        }
        // playerY can't go below 50, the box height, so the box top never goes above y 0; falling
        // past the world bottom kills.
        if (playerY < 50) {
            playerY = 50;
        } else if (playerY > worldHeight) {
            playerDead = true;
        }
        return collided;
    }

    /**
     * One game tick. skipPlayer freezes the player and camera unless force is set; entities and
     * collisions still run.
     */
    public final void update(boolean skipPlayer, boolean force) {
        // Stored first so resolveCollisions sweeps exactly this tick's movement.
        prevX = playerX;
        prevY = playerY;
        if (!skipPlayer || force) {
            // View mode 1 drives the camera craft instead of the player and cools the heat gauge
            // by one each tick.
            if (GameScreen.viewMode == 1) {
                coolDown();
                updateCamera((byte) 1);
            } else {
                updatePlayer(false);
            }
            if (levelType == 3) {
                updateExplosion();
            }
        }
        updateEntities();
        // Ladder states 5, 6, 7, 11 and 16 skip collisions and keep the last onGround; only the
        // top clamp applies, and keys are cleared when it hits.
        if (playerState != 5 && playerState != 6 && playerState != 7 && playerState != 11 && playerState != 16) {
            onGround = resolveCollisions();
        } else if (playerY < 50) {
            playerY = 50;
            LexMIDlet.engine.clearKeys();
        }
        if (needsRefresh) {
            LexMIDlet.engine.refreshScreen();
            needsRefresh = false;
        }
    }

    public final void drawEntities(Graphics graphics) {
        // The player is drawn right after the last row that may lie behind them; with no such row,
        // the player is drawn first, under every row.
        int playerLayer = -1;
        if (roomIndex < roomEntityData.length && roomIndex != -1 && entities != null) {
            for (int index = 0; index < roomEntityData[roomIndex].length; index++) {
                if (drawsBehindPlayer(roomEntityData[roomIndex][index][0], playerState, entities[index][1])) {
                    playerLayer = index;
                }
            }
            try {
                if (playerLayer == -1) {
                    drawPlayer(graphics);
                }
                for (int index = 0; index < roomEntityData[roomIndex].length; index++) {
                    int visible = 1;
                    // State 5 rows are never drawn, and state 0 rows only when they are type 2.
                    if (entities[index][1] != 5 && (entities[index][1] != 0 || entities[index][0] == 2)) {
                        int sprite = entities[index][8];
                        int anim = entities[index][9];
                        int frame = entities[index][6];
                        if (entityFlags[index][0] || sprite == 255 || anim == 255) {
                            visible = 0;
                        }
                        if (entities[index][0] == 2 && entities[index][1] == 0) {
                            // An idle type 2 uses animation 6 in level type 3 and 3 elsewhere,
                            // with the sprite set at load.
                            anim = levelType == 3 ? 6 : 3;
                        }
                        if (entities[index][0] == 6 && (swimming || climbing)) {
                            visible = 0;
                        }
                        // Culling tests a box a quarter of the screen wide and high on each side
                        // of the entity centre against the screen.
                        int marginX = screenWidth >> 2;
                        int marginY = screenHeight >> 2;
                        if (!rectsOverlap(entities[index][2] - marginX, entities[index][3] - marginY, entities[index][2] + marginX, entities[index][3] + marginY, cameraX, cameraY, cameraX + screenWidth, cameraY + screenHeight)) {
                            visible = 0;
                        }
                        if (visible != 0) {
                            // Beam rows (column 13 = 5) are drawn as lines by drawBeam instead of
                            // from a sprite.
                            if (entities[index][13] != 5) {
                                drawAnimFrame(graphics, sprite, anim, entities[index][2] - cameraX, entities[index][3] - cameraY, frame);
                            } else {
                                drawBeam(graphics, index);
                            }
                            // An armed type 7 row shows its countdown over the sprite.
                            if (entities[index][0] == 7 && entities[index][1] == 1) {
                                drawBombTimer(graphics);
                            }
                        }
                    }
                    // The loop visits every index, so the player is drawn once, right after the
                    // chosen row.
                    if (index == playerLayer) {
                        drawPlayer(graphics);
                    }
                }
                return;
            } catch (Exception ignored) {
                return;
            }
        }
        // With no room or no entity rows the player is still drawn.
        drawPlayer(graphics);
    }

    /**
     * Only beams in state 2 are drawn. A width above 1 gives a horizontal beam of that width
     * centred on x; otherwise a vertical beam of the entity's height centred on y. Both end posts
     * are always drawn, but the line only while entityExtra[0] is 1, tinted by the tick count in
     * entityExtra[2].
     */
    private final void drawBeam(Graphics graphics, int index) {
        SoundCanvas.resetClip(graphics);
        if (entities[index][1] == 2) {
            if (entities[index][4] > 1) {
                // Horizontal beam
                int worldX = entities[index][2] - (entities[index][4] >> 1);
                int worldY = entities[index][3];
                if (rectsOverlap(worldX, worldY, worldX + entities[index][4], worldY + 1, cameraX, cameraY, cameraX + screenWidth, cameraY + screenHeight)) {
                    int screenX = worldX - cameraX;
                    int screenY = worldY - cameraY;
                    graphics.setColor(0);
                    graphics.fillRect(screenX - 1, screenY - 1, 2, 4);
                    graphics.fillRect(screenX + entities[index][4] - 1, screenY - 1, 2, 4);
                    if (entityExtra[index][0] == 1) {
                        LexMIDlet.engine.setPulseColor(graphics, 10031377, 13373713, entityExtra[index][2], 1);
                        graphics.drawLine(screenX, screenY, screenX + entities[index][4], screenY);
                    }
                }
                return;
            }
            // Vertical beam
            int worldX = entities[index][2];
            int worldY = entities[index][3] - (entities[index][5] >> 1);
            if (rectsOverlap(worldX, worldY, worldX + 1, worldY + entities[index][5], cameraX, cameraY, cameraX + screenWidth, cameraY + screenHeight)) {
                int screenX = worldX - cameraX;
                int screenY = worldY - cameraY;
                graphics.setColor(0);
                graphics.fillRect(screenX - 1, screenY - 1, 3, 3);
                graphics.fillRect(screenX - 1, screenY + entities[index][5] - 1, 3, 3);
                if (entityExtra[index][0] == 1) {
                    LexMIDlet.engine.setPulseColor(graphics, 10031377, 13373713, entityExtra[index][2], 1);
                    graphics.drawLine(screenX, screenY, screenX, screenY + entities[index][5]);
                }
            }
        }
    }

    /**
     * Draws the health gauge over the locked target, the action prompt over interactTarget and, in
     * view mode 1, the minimap; nothing is drawn while paused.
     */
    public final void drawOverlay(Graphics graphics) {
        if (paused) {
            return;
        }
        if (roomIndex < roomEntityData.length && roomIndex != -1) {
            try {
                if (entities != null) {
                    if (lockedTarget != -1 && (targetLockTimer > 0 || targetLockTimer == -1)) {
                        int x = entities[lockedTarget][2] - cameraX;
                        int y = entities[lockedTarget][3] - 40 - cameraY;
                        // The gauge length scales health out of 128 to healthBar[3], so health 64
                        // fills half.
                        LexMIDlet.engine.drawGauge(graphics, GameScreen.healthBar, x, y, entities[lockedTarget][10] * GameScreen.healthBar[3] >> 7);
                        // Counts down once per draw; at 0 the gauge stops showing.
                        if (targetLockTimer != -1) {
                            targetLockTimer--;
                        }
                    }
                    if (interactTarget > -1) {
                        // The prompt sits the entity's height plus 5 above its centre.
                        int offsetY = entities[interactTarget][5] + 5;
                        drawPrompt(graphics, entities[interactTarget][2], entities[interactTarget][3] - offsetY, false);
                    }
                }
                if (GameScreen.viewMode == 1) {
                    drawMinimap(graphics);
                }
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    /**
     * Draws the current frame of the player's animation from sprite 0 at a screen position; level
     * types 1 and 4 draw no player.
     */
    public final void drawPlayerAt(Graphics graphics, int x, int y) {
        try {
            if (levelType != 4 && levelType != 1) {
                drawAnimFrame(graphics, 0, animIndex, x, y, animFrame);
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Draws only when viewMode is -1 and both coordinates are set, turning world into screen by
     * subtracting the camera.
     */
    public final void drawPlayer(Graphics graphics) {
        if (GameScreen.viewMode == -1 && playerX != -1 && playerY != -1) {
            drawPlayerAt(graphics, playerX - cameraX, playerY - cameraY);
        }
    }

    /**
     * Called from updatePlayer when an animation passes its last frame; chains states that play
     * once into the next state and its animation.
     */
    private final void onAnimationEnd() {
        switch (playerState) {
            case 2:
            case 26:
                setPlayerState((byte) 1);
                setAnimation((byte) 2);
                break;
            case 8:
            case 20:
                // The lead-in to a descent moves the player 36 px down and carries on as climbing
                // down.
                playerY += 36;
                setPlayerState((byte) 6);
                setAnimation((byte) 4);
                return;
            case 10:
            case 11:
            case 25:
                setPlayerState((byte) 1);
                setAnimation((byte) 2);
                return;
            case 16:
                setPlayerState((byte) 15);
                setAnimation((byte) 32);
                return;
            case 18:
                // A turn in water flips the facing and swims on the new way.
                if (facing == 3) {
                    facing = 2;
                    setPlayerState((byte) 13);
                } else {
                    facing = 3;
                    setPlayerState((byte) 14);
                }
                setAnimation((byte) 32);
                return;
            case 19:
                setPlayerState((byte) 5);
                setAnimation((byte) 4);
                return;
            case 21:
                setPlayerState((byte) 19);
                setAnimation((byte) 24);
                return;
            default:
                break;
        }
    }

    /**
     * Moves an entity out of solid rectangles and other entities overlapping the given box,
     * reading its velocity from entityExtra[0] and [1] and keeping a contact flag in [3]. A push
     * on an axis zeroes the velocity on that axis.
     */
    public final boolean moveEntityWithCollision(int index, int left, int top, int right, int bottom) {
        boolean blocked = false;
        int[] hits = findSolidRects(left, top, right, bottom);
        int pushX = 0;
        int pushY = 0;
        int halfW = entities[index][4] >> 1;
        int halfH = entities[index][5] >> 1;
        for (int n = 0; n < 2; n++) {
            if (hits[n] != -1) {
                entityExtra[index][3] = 1;
                short rectLeft = solidRects[levelType][hits[n]][0];
                short rectRight = solidRects[levelType][hits[n]][2];
                short rectTop = solidRects[levelType][hits[n]][1];
                short rectBottom = solidRects[levelType][hits[n]][3];
                // Horizontal push is only worked out while moving horizontally, vertical push only
                // while moving vertically.
                if (entityExtra[index][0] != 0) {
                    if (right > rectLeft && left < rectLeft) {
                        pushX = right - rectLeft + 1;
                    } else if (left < rectRight && right > rectRight) {
                        pushX = left - rectRight - 1;
                    }
                    // blocked is set when the point at the bottom corner on the side of travel
                    // lies outside this rectangle.
                    if (!pointInRect(entities[index][2] + (entityExtra[index][0] > 0 ? halfW : -halfW), entities[index][3] + halfH, rectLeft, rectTop, rectRight, rectBottom)) {
                        blocked = true;
                    }
                }
                if (entityExtra[index][1] != 0) {
                    if (bottom > rectTop && top < rectTop) {
                        pushY = bottom - rectTop - 1;
                    } else if (top < rectBottom && bottom > rectBottom) {
                        pushY = top - rectBottom + 1;
                    }
                }
                // As for the player, pushes against the velocity are dropped.
                if (!sameDirection(pushX, entityExtra[index][0])) {
                    pushX = 0;
                }
                if (!sameDirection(pushY, entityExtra[index][1])) {
                    pushY = 0;
                }
                if (pushX != 0) {
                    entityExtra[index][0] = 0;
                }
                if (pushY != 0) {
                    entityExtra[index][1] = 0;
                }
                entities[index][2] -= pushX;
                entities[index][3] -= pushY;
            }
        }
        // With no rectangle touched the entity has no contact, so updatePushable applies gravity.
        if (hits[0] == -1 && hits[1] == -1) {
            blocked = false;
            entityExtra[index][3] = 0;
        }
        // Other entities are tested using this entity's own half sizes and pushed by the bare
        // overlap, without the extra pixel.
        int[] entityHits = findEntityHits(index, left, top, right, bottom);
        for (int n = 0; n < 2; n++) {
            if (entityHits[n] != -1) {
                entityExtra[index][3] = 1;
                int otherLeft = entities[entityHits[n]][2] - halfW;
                int otherRight = entities[entityHits[n]][2] + halfW;
                int otherTop = entities[entityHits[n]][3] - halfH;
                int otherBottom = entities[entityHits[n]][3] + halfH;
                if (entityExtra[index][0] != 0) {
                    if (right > otherLeft && left < otherLeft) {
                        pushX = right - otherLeft;
                    } else if (left < otherRight && right > otherRight) {
                        pushX = left - otherRight;
                    }
                    if (pushX != 0) {
                        entityExtra[index][0] = 0;
                    }
                }
                if (entityExtra[index][1] != 0) {
                    if (bottom > otherTop && top < otherTop) {
                        pushY = bottom - otherTop;
                    } else if (top < otherBottom && bottom > otherBottom) {
                        pushY = top - otherBottom;
                    }
                    if (pushY != 0) {
                        entityExtra[index][1] = 0;
                    }
                }
                entities[index][2] -= pushX;
                entities[index][3] -= pushY;
            }
        }
        return blocked;
    }

    /**
     * False only when push and movement have strictly opposite signs. Examples: (8, -9) gives
     * false, (8, 0) true, (-3, -5) true.
     */
    public final boolean sameDirection(int push, int movement) {
        boolean same = true;
        if (push > 0 && movement < 0) {
            same = false;
        } else if (push < 0 && movement > 0) {
            same = false;
        }
        return same;
    }

    /**
     * When the 16 by 50 player box overlaps the entity, the player is put one pixel clear on the
     * side they came from. Example: an entity at x 100 with half width 16, player moving right,
     * gives playerX 75, so the box's right edge 83 sits clear of 84.
     */
    public final void pushPlayerOut(int index) {
        int halfW = entities[index][4] >> 1;
        int halfH = entities[index][5] >> 1;
        if (rectsOverlap(playerX - 8, playerY - 50, playerX + 8, playerY, entities[index][2] - halfW, entities[index][3] - halfH, entities[index][2] + halfW, entities[index][3] + halfH)) {
            if (moveDirection == 3) {
                playerX = entities[index][2] - halfW - 8 - 1;
            } else if (moveDirection == 2) {
                playerX = entities[index][2] + halfW + 8 + 1;
            }
            // While the entity moves (column 16), or the player climbs, falls, tops a ladder or is
            // in state 17, the player's state is left alone; otherwise the player stands (1), or
            // treads water (15) when swimming.
            if (entities[index][16] == 0 && playerState != 8 && playerState != 11 && playerState != 7 && playerState != 5 && playerState != 6 && playerState != 12 && playerState != 17) {
                if (!swimming) {
                    setPlayerState((byte) 1);
                    setAnimation((byte) 2);
                    return;
                }
                setPlayerState((byte) 15);
            }
        }
    }

    /**
     * Returns true whenever the test point lies inside the entity's box, even when no damage is
     * done. Damage needs view mode 1 and probeFired: each hit takes 6 from health 128, so 22 hits
     * destroy it (128 - 6 * 22 = -4). An entity whose animation is 255 is destroyed at once,
     * without a blast.
     */
    public final boolean checkTargetHit(int entity, boolean useProbe) {
        int halfW = entities[entity][4] >> 1;
        int halfH = entities[entity][5] >> 1;
        if (pointInRect(useProbe ? probeX : centerX, useProbe ? probeY : centerY, entities[entity][2] - halfW, entities[entity][3] - halfH, entities[entity][2] + halfW, entities[entity][3] + halfH)) {
            if (GameScreen.viewMode == 1) {
                if (useProbe) {
                    if (entities[entity][9] != 255) {
                        lockedTarget = entity;
                        targetLockTimer = 30;
                        entities[entity][10] -= 6;
                    } else {
                        entities[entity][10] = 0;
                    }
                    if (entities[entity][10] < 1) {
                        if (entities[entity][9] != 255) {
                            explodeAt(entities[entity][2], entities[entity][3], true);
                        }
                        setEntityState(entity, (byte) 2);
                        targetLockTimer = 0;
                        // The destroyed target's marker gets status 1 and is repainted in the
                        // minimap image, so the camera plans a visit to it.
                        for (int marker = 0; marker < minimapMarkers.length; marker++) {
                            if (minimapMarkers[marker][2] == entity) {
                                minimapMarkers[marker][3] = 1;
                                Graphics graphics = minimapImage.getGraphics();
                                graphics.setColor(16716049);
                                graphics.fillRect((minimapMarkers[marker][0] & 0xff) - 1, (minimapMarkers[marker][1] & 0xff) - 1, 3, 3);
                                break;
                            }
                        }
                        // The camera replans at once: mode 4 on the final approach, else mode 2.
                        if (finalApproach) {
                            updateCamera((byte) 4);
                            return true;
                        }
                        updateCamera((byte) 2);
                        return true;
                    }
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Called when a type 2 block stops: if the player's box is under it, the player goes to state
     * 17 and the block to state 3; otherwise the block settles in state 4. Either way flag bit 3
     * is cleared, so it no longer pushes the player.
     */
    private final void checkCrush(int index) {
        int halfW = entities[index][4] >> 1;
        int halfH = entities[index][5] >> 1;
        if (rectsOverlap(playerX - 8, playerY - 50, playerX + 8, playerY, entities[index][2] - halfW, entities[index][3] - halfH, entities[index][2] + halfW, entities[index][3] + halfH)) {
            setPlayerState((byte) 17);
            setEntityState(index, (byte) 3);
        } else {
            setEntityState(index, (byte) 4);
        }
        entityFlags[index][3] = false;
    }

    /**
     * One probe shot: it jitters around the centre and, inside the world, on every third call a
     * type 1 tile is recorded, probeResult set and a type 6 tile advanced. Heat rises 3 per call,
     * so 22 calls from 0 reach the cap when nothing cools it.
     */
    public final void updateProbe() {
        // random.nextInt() % jitterRange keeps the sign of the random value, so offsets run from
        // -(jitterRange - 1) to jitterRange - 1.
        probeX = centerX + random.nextInt() % jitterRange;
        probeY = centerY + random.nextInt() % jitterRange;
        if (pointInRect(probeX, probeY, 0, 0, worldWidth, worldHeight)) {
            if (GameScreen.isTile(probeX, probeY, (byte) 1) && tickCounter % 3 == 0) {
                recentTiles[recentTileHead] = (probeX << 16) + probeY;
                recentTileHead = (recentTileHead + 1) % 80;
                probeResult = 1;
                if (GameScreen.isTile(probeX, probeY, (byte) 6)) {
                    byte[] tile = GameScreen.getTile(probeX, probeY);
                    if (tile[1] > 9 && tile[1] < 18) {
                        // A tile value from 10 to 17 also advances the tile 16 px below or above;
                        // bit 1 of value - 10 picks the side. Example: 10 and 11 go down, 12 and
                        // 13 up, 14 and 15 down, 16 and 17 up.
                        int otherY = probeY + ((tile[1] - 10 >> 1 & 1) == 0 ? 16 : -16);
                        byte[] otherTile = GameScreen.getTile(probeX, otherY);
                        otherTile[1]++;
                        // Tiles are written back as one byte with tile[0] in bit 7 and tile[1] in
                        // the low bits.
                        LexMIDlet.engine.setTile(probeX, otherY, (byte) (otherTile[0] << 7 | otherTile[1]));
                    }
                    tile[1]++;
                    LexMIDlet.engine.setTile(probeX, probeY, (byte) (tile[0] << 7 | tile[1]));
                }
            } else if (GameScreen.isTile(probeX, probeY, (byte) 2)) {
                probeResult = 2;
            }
        }
        heatLevel += 3;
        if (heatLevel > 64) {
            overheated = true;
            heatLevel = 64;
        }
        tickCounter++;
    }

    /**
     * Runs once per update in view mode 1; overheated clears only when it is called with heat
     * already at 0.
     */
    public final void coolDown() {
        heatLevel--;
        if (heatLevel < 0) {
            heatLevel = 0;
            overheated = false;
        }
    }

    /**
     * Fills minimapMarkers with every state 1 entity of positive width, paints each as a dot and
     * puts an X at the last entity row. minimapImage must exist first.
     */
    public final void buildMinimap() {
        // Ticking first lets state 0 rows in mode 1 reach state 1, so they count as targets.
        updateEntities();
        int count = 0;
        int marker = 0;
        // First pass counts the targets, second pass fills the markers
        for (int pass = 0; pass < 2; pass++) {
            for (int index = 0; index < entities.length; index++) {
                if (entities[index][1] == 1 && entities[index][4] > 0) {
                    if (pass == 0) {
                        count++;
                    } else {
                        // World coordinates scale to image size: x 800 in a 1600 px world on a 176
                        // px image gives 88. The value is stored as a byte and read back with &
                        // 0xff, so values up to 255 keep.
                        minimapMarkers[marker][0] = (byte) (entities[index][2] * minimapImage.getWidth() / worldWidth);
                        minimapMarkers[marker][1] = (byte) (entities[index][3] * minimapImage.getHeight() / worldHeight);
                        minimapMarkers[marker][2] = (byte) index;
                        minimapMarkers[marker][3] = 0;
                        marker++;
                    }
                }
            }
            if (pass == 0) {
                minimapMarkers = new byte[count][4];
            }
        }
        Graphics graphics = minimapImage.getGraphics();
        for (int n = 0; n < minimapMarkers.length; n++) {
            graphics.setColor(10676924);
            graphics.fillRect((minimapMarkers[n][0] & 0xff) - 1, (minimapMarkers[n][1] & 0xff) - 1, 3, 3);
        }
        // The cursor is placed only once; later calls keep the old position.
        if (minimapCursorX == -1) {
            minimapCursorX = entities[entities.length - 1][2] * minimapImage.getWidth() / worldWidth;
            minimapCursorY = entities[entities.length - 1][3] * minimapImage.getHeight() / worldHeight;
        }
        // The X is clipped to the top 32 rows of the image.
        SoundCanvas.setClipRegion(graphics, 0, 0, screenWidth, 32);
        graphics.setColor(7778559);
        graphics.drawLine(minimapCursorX - 3, minimapCursorY - 3, minimapCursorX + 3, minimapCursorY + 3);
        graphics.drawLine(minimapCursorX + 3, minimapCursorY - 3, minimapCursorX - 3, minimapCursorY + 3);
    }

    /**
     * Draws the minimap at the top left with the camera craft on it, blinking between two colours
     * on alternate frames; off the map to the left or right it is drawn as an arrow at that edge.
     */
    public final void drawMinimap(Graphics graphics) {
        SoundCanvas.resetClip(graphics);
        graphics.drawImage(minimapImage, 0, 0, 0);
        graphics.setColor((frameCounter & 1) > 0 ? 5812424 : 16716049);
        int mapX = cameraX2 * minimapImage.getWidth() / worldWidth;
        int mapY = cameraY2 * minimapImage.getHeight() / worldHeight;
        if (mapX < 0) {
            graphics.drawLine(0, mapY, 3, mapY - 3);
            graphics.drawLine(0, mapY, 3, mapY + 3);
        } else if (mapX > screenWidth) {
            graphics.drawLine(screenWidth, mapY, screenWidth - 3, mapY - 3);
            graphics.drawLine(screenWidth, mapY, screenWidth - 3, mapY + 3);
        } else {
            graphics.fillRect(mapX - 1, mapY - 1, 3, 3);
        }
        graphics.setColor(16776960);
        // A square marks the planned target and a small cross the aim point.
        graphics.drawRect(markerX * minimapImage.getWidth() / worldWidth - 2, markerY * minimapImage.getHeight() / worldHeight - 2, 4, 4);
        graphics.setColor(16776960);
        int crossX = centerX * minimapImage.getWidth() / worldWidth;
        int crossY = centerY * minimapImage.getHeight() / worldHeight;
        graphics.drawLine(crossX - 1, crossY, crossX + 1, crossY);
        graphics.drawLine(crossX, crossY - 1, crossX, crossY + 1);
        // On the final approach the circle round the cursor grows 0, 16, 32, 48, 64; the next draw
        // resets it to 0 without drawing, so it pulses.
        if (finalApproach && flashFrame != -1) {
            if (flashFrame > 64) {
                flashFrame = 0;
                return;
            }
            SoundCanvas.setClipRegion(graphics, 0, 0, screenWidth, minimapImage.getHeight());
            GameScreen.drawCircle(graphics, minimapCursorX, minimapCursorY, flashFrame, 13373713);
            flashFrame += 16;
        }
    }

    /**
     * Mode 1 flies the current leg and replans only on arrival; other modes replan at once.
     * Targets are markers with status 1.
     */
    public final void updateCamera(byte mode) {
        int remaining = 0;
        int behind = 0;
        int arrived = 0;
        if (mode == 1 && cameraGoalY != -1) {
            // A leg moves 27 px per tick in x, with y on the straight line from the leg start.
            // Example: start (0, 100), goal (270, 200): after one tick x is 27 and y is 100 + 100
            // * 27 / 270 = 110.
            cameraX2 += cameraPrevX < cameraGoalX ? 27 : -27;
            cameraY2 = cameraPrevY + (cameraGoalY - cameraPrevY) * (cameraX2 - cameraPrevX) / (cameraGoalX - cameraPrevX);
            // Arrival means reaching or passing the goal x in the direction of travel.
            if (cameraPrevX < cameraGoalX ? cameraX2 >= cameraGoalX : cameraX2 <= cameraGoalX) {
                cameraGoalY = -1;
                cameraGoalX = -1;
                arrived = 1;
                // Arriving at a target marks its marker visited (status 2, repainted) and puts the
                // entity in state 4.
                if (cameraTargetIndex > -1) {
                    for (int n = 0; n < minimapMarkers.length; n++) {
                        if (minimapMarkers[n][2] == cameraTargetIndex) {
                            minimapMarkers[n][3] = 2;
                            Graphics graphics = minimapImage.getGraphics();
                            graphics.setColor(29238);
                            graphics.fillRect((minimapMarkers[n][0] & 0xff) - 1, (minimapMarkers[n][1] & 0xff) - 1, 3, 3);
                        }
                    }
                    setEntityState(cameraTargetIndex, (byte) 4);
                    cameraTargetIndex = -1;
                } else {
                    // At the end of the final leg the level finishes with code 7; at the end of a
                    // detour, the next leg is planned as in mode 4.
                    if (finalApproach && cameraTargetIndex == -2) {
                        LexMIDlet.engine.finishLevel(currentLevel, 7);
                        return;
                    }
                    mode = 4;
                }
            }
            if (arrived == 0) {
                return;
            }
        }
        // Counts targets still waiting and how many of them lie at smaller x than the camera.
        for (int n = 0; n < minimapMarkers.length; n++) {
            if (minimapMarkers[n][3] == 1) {
                remaining++;
                if (entities[minimapMarkers[n][2]][2] < cameraX2) {
                    behind++;
                }
            }
        }
        // With none left, the camera heads for the last entity row: straight when the line is flat
        // enough, else by a detour.
        if (remaining == 0) {
            cameraDirection = entities[entities.length - 1][2] > cameraX2 ? (byte) 3 : (byte) 2;
            markerX = entities[entities.length - 1][2];
            markerY = entities[entities.length - 1][3];
            if (!finalApproach) {
                flashFrame = 0;
            }
            finalApproach = true;
            if (hasClearLine(entities[entities.length - 1][2], entities[entities.length - 1][3])) {
                cameraGoalX = entities[entities.length - 1][2];
                cameraGoalY = entities[entities.length - 1][3];
                cameraTargetIndex = -2;
            } else {
                planDetour(entities[entities.length - 1][2], entities[entities.length - 1][3]);
                cameraTargetIndex = -1;
            }
        } else {
            finalApproach = false;
            // The camera turns toward the side with more waiting targets; in mode 2 it only does
            // so when all of them lie on one side. Example: 5 waiting, 1 behind: 1 < 4 gives
            // direction 3. A tie keeps the old direction.
            if (mode != 2 || behind == 0 || behind == remaining) {
                if (behind < remaining - behind) {
                    cameraDirection = 3;
                } else if (behind > remaining - behind) {
                    cameraDirection = 2;
                }
            }
            int target;
            if (queuedTarget != -1) {
                target = queuedTarget;
                queuedTarget = -1;
            } else {
                target = findNearestTarget(true, cameraDirection == 3, cameraX2);
            }
            // In mode 2, with no target ahead on a flat line, the current leg carries on
            // unchanged.
            if (mode == 2 && target == -1) {
                return;
            }
            // With no target ahead on a flat line, the waiting target furthest in the travel
            // direction is taken, measured from that world edge; it is queued and a detour is
            // flown toward it first.
            if (target == -1) {
                target = findNearestTarget(false, cameraDirection != 3, cameraDirection == 3 ? worldWidth : 0);
                cameraGoalX = entities[target][2];
                cameraGoalY = entities[target][3];
                queuedTarget = target;
                planDetour(cameraGoalX, cameraGoalY);
            } else {
                cameraTargetIndex = target;
                cameraGoalX = entities[cameraTargetIndex][2];
                cameraGoalY = entities[cameraTargetIndex][3];
            }
            markerX = entities[target][2];
            markerY = entities[target][3];
        }
        // The next leg starts where the camera now is.
        cameraPrevX = cameraX2;
        cameraPrevY = cameraY2;
    }

    /**
     * Sets a goal halfway toward the target in y and well past it in x, so the following leg back
     * is shallow. Example: camera y 300, target y 100 give goal y 200, and the x offset is
     * max(100, 200) * 5 = 1000 past the target in the travel direction.
     */
    private void planDetour(int targetX, int targetY) {
        cameraGoalY = cameraY2 - (cameraY2 - targetY >> 1);
        if (cameraDirection == 3) {
            cameraGoalX = targetX + Math.max(Math.abs(targetY - cameraGoalY), 200) * 5;
            return;
        }
        cameraGoalX = targetX - Math.max(Math.abs(targetY - cameraGoalY), 200) * 5;
    }

    /**
     * True when the y distance is 0, or when the x distance divided by it in integers is at least
     * 5. Example: dx 600 and dy 150 give 4, false; dx 750 gives 5, true.
     */
    private boolean hasClearLine(int targetX, int targetY) {
        int distX = Math.abs(cameraX2 - targetX);
        int distY = Math.abs(cameraY2 - targetY);
        if (distY == 0) {
            return true;
        }
        if (Math.abs(distX / distY) >= 5) {
            return true;
        }
        return false;
    }

    /**
     * Among waiting markers, optionally only those on a flat line, it takes the smallest positive
     * x offset from fromX when ahead, else the smallest negative one; a target exactly at fromX is
     * never picked. Returns -1 when none fits.
     */
    private int findNearestTarget(boolean requireClearLine, boolean ahead, int fromX) {
        int bestDistance = 99999;
        byte best = -1;
        for (int n = 0; n < minimapMarkers.length; n++) {
            if (minimapMarkers[n][3] == 1 && (!requireClearLine || hasClearLine(entities[minimapMarkers[n][2]][2], entities[minimapMarkers[n][2]][3]))) {
                int offset = entities[minimapMarkers[n][2]][2] - fromX;
                if (ahead) {
                    if (offset > 0 && offset < bestDistance) {
                        bestDistance = offset;
                        best = minimapMarkers[n][2];
                    }
                } else if (offset < 0 && -offset < bestDistance) {
                    bestDistance = -offset;
                    best = minimapMarkers[n][2];
                }
            }
        }
        return best;
    }

    public final void drawCameraCraft(Graphics graphics) {
        // Animation 10 of sprite 7 is used when heading to smaller x, 11 otherwise.
        drawAnimTick(graphics, 7, cameraDirection == 2 ? 10 : 11, cameraX2 - cameraX, cameraY2 - cameraY);
    }

    /**
     * Arms the last entity row in state 1, 16 px in front of the player at foot level; does
     * nothing while it is already armed. The target in reach is kept for when the countdown ends.
     */
    public final void placeBomb() {
        int bomb = entities.length - 1;
        if (entities[bomb][1] == 1) {
            return;
        }
        lastTargetIndex = interactTarget;
        entities[bomb][2] = playerX + (facing == 2 ? -16 : 16);
        entities[bomb][3] = playerY;
        setEntityState(bomb, (byte) 1);
    }

    /**
     * Aims the entity from its current position at waypoint entityExtra[2] of path entityExtra[0],
     * at entityExtra[1] px per tick. The distance is an 8.8 value (>> 8 gives pixels), and each
     * velocity is the speed scaled by that axis's share, signed toward the waypoint. Example: 30
     * px across and 40 down at speed 2 give distance 50, velocities 1.2 and 1.6 px per tick, and
     * 25 ticks.
     */
    public final void computePathStep(int index) {
        int distX = Math.abs(entities[index][2] - paths[entityExtra[index][0]][entityExtra[index][2]][0]);
        int distY = Math.abs(entities[index][3] - paths[entityExtra[index][0]][entityExtra[index][2]][1]);
        int distance = BitmapText.fixedSqrt((distX * distX << 8) + (distY * distY << 8));
        // The fixed-point position restarts from the whole-pixel position, dropping any fraction
        // built up on the last segment.
        entityExtra[index][3] = entities[index][2] << 8;
        entityExtra[index][4] = entities[index][3] << 8;
        entityExtra[index][5] = BitmapText.fixedDivide(BitmapText.fixedMultiply(distX << 8, entityExtra[index][1] << 8), distance);
        if (entities[index][2] > paths[entityExtra[index][0]][entityExtra[index][2]][0]) {
            entityExtra[index][5] = -entityExtra[index][5];
        }
        entityExtra[index][6] = BitmapText.fixedDivide(BitmapText.fixedMultiply(distY << 8, entityExtra[index][1] << 8), distance);
        if (entities[index][3] > paths[entityExtra[index][0]][entityExtra[index][2]][1]) {
            entityExtra[index][6] = -entityExtra[index][6];
        }
        entityExtra[index][7] = (distance >> 8) / entityExtra[index][1];
        // A segment shorter than one tick's travel still takes one tick.
        if (entityExtra[index][7] == 0) {
            entityExtra[index][7] = 1;
        }
    }

    /**
     * Shows the last row's countdown in tens of ticks, rounded up, as two digits counted from
     * character '0' (48). Example: 95 ticks give 10, drawn as 1 and 0.
     */
    public final void drawBombTimer(Graphics graphics) {
        int bomb = entities.length - 1;
        int x = entities[bomb][2] - cameraX;
        int y = entities[bomb][3] - cameraY;
        BitmapText.drawLine(graphics, (byte) 2, 0, BitmapText.encodeText((byte) 2, new byte[]{(byte) ((entityExtra[bomb][0] + 9) / 10 / 10 + 48)}), x - 3, y - 3,
                (byte) 1);
        BitmapText.drawLine(graphics, (byte) 2, 0, BitmapText.encodeText((byte) 2, new byte[]{(byte) ((entityExtra[bomb][0] + 9) / 10 % 10 + 48)}), x + 1, y - 3,
                (byte) 1);
    }

    /**
     * The size starts at 1 and grows 16 per tick, 1, 17 and so on up to 113; the next step, 129,
     * resets it to 0. The player dies while both axis distances are below half the size, within 32
     * px at size 65.
     */
    public final void updateExplosion() {
        if (explosion[2] > 0 && explosion[2] <= 128) {
            explosion[2] += 16;
            if (explosion[2] > 128) {
                explosion[2] = 0;
            }
        }
        if (Math.max(Math.abs(explosion[0] - playerX), Math.abs(explosion[1] - playerY)) < explosion[2] >> 1) {
            setPlayerState((byte) 17);
            playerDead = true;
        }
    }

    /**
     * Draws four circles whose radius is half of the size less 0, 4, 8 and 12; red and green fall
     * as the blast grows, clamped at 0.
     */
    public final void drawExplosion(Graphics graphics) {
        SoundCanvas.resetClip(graphics);
        if (explosion[2] > 0) {
            int color = ((Math.max(0, 152 - explosion[2]) & 0xff) << 16) + ((Math.max(0, 93 - explosion[2]) & 0xff) << 8);
            for (int ring = 0; ring < 4; ring++) {
                GameScreen.drawCircle(graphics, explosion[0] - cameraX, explosion[1] - cameraY, Math.max(0, explosion[2] - (ring << 2) >> 1), color);
            }
        }
    }

    /**
     * Per-tick player step. climbing, swimming and animLoops are rebuilt from the state, then come
     * tile probes, ground and fall handling, animation, ladder ends, ice, and water, in that
     * order. silent keeps a death from finishing the level.
     */
    private final void updatePlayer(boolean silent) {
        climbing = false;
        swimming = false;
        animLoops = true;
        switch (playerState) {
            case 1:
                setAnimation((byte) 2);
                // After 40 ticks standing, a coin flip starts idle state 2 or 26; both return to 1
                // when their animation ends.
                if (stateTicks > 40) {
                    if (Math.abs(random.nextInt() % 2) == 0) {
                        setPlayerState((byte) 2);
                        setAnimation((byte) 6);
                        break;
                    }
                    setPlayerState((byte) 26);
                    setAnimation((byte) 36);
                }
                break;
            case 2:
                setAnimation((byte) 6);
                break;
            case 3:
                facing = 2;
                moveDirection = 2;
                setAnimation((byte) 0);
                // Walking moves 9 px per tick, sliding 12, swimming 4 and climbing 5.
                playerX -= 9;
                break;
            case 4:
                facing = 3;
                moveDirection = 3;
                setAnimation((byte) 0);
                playerX += 9;
                break;
            case 5:
                facing = 0;
                moveDirection = 0;
                setAnimation((byte) 4);
                playerY -= 5;
                climbing = true;
                break;
            case 6:
                facing = 1;
                moveDirection = 1;
                setAnimation((byte) 4);
                playerY += 5;
                climbing = true;
                break;
            case 7:
                setAnimation((byte) 4);
                climbing = true;
                break;
            case 8:
                moveDirection = 1;
                setAnimation((byte) 16);
                playerY += 5;
                climbing = true;
                break;
            case 9:
                if (facing == 3) {
                    playerX += 12;
                } else {
                    playerX -= 12;
                }
                setAnimation((byte) 8);
                break;
            case 10:
                setAnimation((byte) 10);
                break;
            case 11:
                setAnimation((byte) 14);
                climbing = true;
                break;
            case 12:
                setAnimation((byte) 12);
                moveDirection = 1;
                break;
            case 13:
                facing = 2;
                moveDirection = 2;
                setAnimation((byte) 32);
                playerX -= 4;
                swimming = true;
                break;
            case 14:
                facing = 3;
                moveDirection = 3;
                setAnimation((byte) 32);
                playerX += 4;
                swimming = true;
                break;
            case 15:
                setAnimation((byte) 32);
                swimming = true;
                break;
            case 16:
                setAnimation((byte) 30);
                climbing = true;
                break;
            case 17:
                setAnimation((byte) 18);
                playerDead = true;
                animLoops = false;
                stunTimer = 0;
                break;
            case 18:
                setAnimation((byte) 34);
                swimming = true;
                break;
            case 19:
                setAnimation((byte) 24);
                climbing = true;
                break;
            case 20:
                moveDirection = 1;
                setAnimation((byte) 28);
                playerY += 5;
                climbing = true;
                break;
            case 21:
                setAnimation((byte) 20);
                break;
            case 25:
                setAnimation((byte) 38);
                animLoops = false;
                break;
            case 26:
                setAnimation((byte) 36);
                break;
            default:
                break;
        }
        probeVertical(playerX, playerY);
        probeSides(playerX, playerY);
        onIce = isIceAt(playerX, playerY);
        // Standing means a collision this tick that wasn't a sideways wall push, unless the walk
        // was stopped at the wall, or being in any ladder state.
        if (onGround && (!hitWall || stoppedAtWall) || playerState == 5 || playerState == 7 || playerState == 6 || playerState == 11 || playerState == 16) {
            if (falling) {
                falling = false;
                // Landing more than 50 px below the fall start kills: a fall from y 100 to 160 is
                // 60. Otherwise the player stands, or swims facing the same way when water lies at
                // a side.
                if (playerY - fallStartY > 50) {
                    setPlayerState((byte) 17);
                    playerDead = true;
                } else if (!waterLeft && !waterRight) {
                    setPlayerState((byte) 1);
                } else {
                    setPlayerState(facing == 3 ? (byte) 14 : (byte) 13);
                }
            }
            fallSpeed = 1;
        } else {
            // A fall starts in state 12, and stunTimer 4 makes the next four collision checks
            // skip, keeping onGround false for those ticks.
            if (!falling) {
                falling = true;
                fallStartY = playerY;
                setPlayerState((byte) 12);
                stunTimer = 4;
            }
            fallSpeed = fallSpeed * 650 >> 8;
            if (fallSpeed > 64) {
                fallSpeed = 64;
            }
            playerY += fallSpeed;
        }
        // Death finishes the level with code 5 once the state has run more than 8 ticks.
        if (playerDead && stateTicks > 8 && !silent) {
            LexMIDlet.engine.finishLevel(currentLevel, 5);
        }
        frameTick++;
        try {
            // States 7 and 15 freeze the frame. The indexes are range-checked, and the frame
            // advances when its tick count reaches that frame's delay in sprite 0.
            if (playerState != 7 && playerState != 15 && animIndex > -1 && animIndex < frameDelays[0].length && animFrame > -1 && animFrame < frameDelays[0][animIndex].length
                    && (frameTick & 0xff) >= frameDelays[0][animIndex][animFrame]) {
                animFrame++;
                frameTick = 0;
                if (animFrame >= animHeaders[0][animIndex][0]) {
                    // Past the last frame a looping animation restarts and others hold the last
                    // frame; onAnimationEnd then moves to the next state.
                    animFrame = animLoops ? (byte) 0 : (byte) (animHeaders[0][animIndex][0] - 1);
                    onAnimationEnd();
                }
            }
        } catch (Exception ignored) {}
        // At a ladder's end the player steps off. With no water there they land on the floor
        // in state 1. Otherwise they enter water: 15 going down, 16 going up.
        if (playerState == 6 && !ladderBelow) {
            if (!waterLeft && !waterRight) {
                setPlayerState((byte) 1);
                // Ending a climb on a floor also sets every type 6 row to state 1 again.
                setStateForType((byte) 6, (byte) 1);
            } else {
                facing = savedDirection;
                setPlayerState((byte) 15);
                playerY += 16;
                resolveCollisions();
            }
        } else if (playerState == 5 && !ladderAbove) {
            if (!waterLeft && !waterRight) {
                setPlayerState((byte) 11);
                setAnimation((byte) 14);
                setStateForType((byte) 6, (byte) 1);
            } else {
                facing = savedDirection;
                setPlayerState((byte) 16);
                setAnimation((byte) 30);
            }
        }
        // Walking onto an ice tile switches to 9. Leaving it resumes walking the same way
        // with a short turn delay.
        if (onIce && (playerState == 3 || playerState == 4)) {
            setPlayerState((byte) 9);
        } else if (!onIce && playerState == 9) {
            if (facing == 3) {
                setPlayerState((byte) 4);
            } else {
                setPlayerState((byte) 3);
            }
            turnPending = true;
            turnTimer = 4;
        }
        if (levelType == 3 && !playerDead) {
            // In level type 3, water at the sides forces swimming; leaving them while swimming returns to
            // standing.
            if (!waterLeft && !waterRight || swimming || climbing) {
                if (!waterLeft && !waterRight && swimming) {
                    setPlayerState((byte) 1);
                }
            } else {
                setPlayerState((byte) 15);
            }
        }
        stateTicks++;
    }

    /**
     * Tile type 3 at a world point; the comments and updatePushable treat it as ice.
     */
    private final boolean isIceAt(int x, int y) {
        return GameScreen.isTile(x, y, (byte) 3);
    }

    /**
     * Compares the player box with the beam's box, and only while the beam is on.
     */
    private final boolean touchesBeam(int index) {
        if (entityExtra[index][0] == 1) {
            int left = entities[index][2] - (entities[index][4] >> 1);
            int top = entities[index][3] - (entities[index][5] >> 1);
            return rectsOverlap(playerX - 8, playerY - 50, playerX + 8, playerY, left, top, left + entities[index][4], top + entities[index][5]);
        }
        return false;
    }

    /**
     * Tests four type 0 tiles at x ± 8, reach px above and below a height that depends on the
     * state: 13 px up while climbing up, 28 on the ladder, 11 with reach 32 in water.
     */
    private final void probeVertical(int x, int y) {
        ladderAbove = false;
        ladderBelow = false;
        int reach = 16;
        // State 9 leaves cornerLadder as last set and both flags false.
        if (playerState == 9) {
            return;
        }
        switch (playerState) {
            case 5:
                y -= 13;
                break;
            case 6:
            case 7:
                y -= 28;
                break;
            case 13:
            case 14:
            case 15:
                y -= 11;
                reach = 32;
                break;
            case 19:
                y -= 22;
                break;
            default:
                break;
        }
        cornerLadder[0] = GameScreen.isTile(x - 8, y - reach, (byte) 0);
        cornerLadder[1] = GameScreen.isTile(x + 8, y - reach, (byte) 0);
        cornerLadder[2] = GameScreen.isTile(x - 8, y + reach, (byte) 0);
        cornerLadder[3] = GameScreen.isTile(x + 8, y + reach, (byte) 0);
        ladderAbove = cornerLadder[0] || cornerLadder[1];
        ladderBelow = cornerLadder[2] || cornerLadder[3];
    }

    /**
     * Tests tile type 4 offsetX to each side, offsetY above the feet. Level type 3 uses 16 by 16,
     * or 50 high when climbing up; swimming states use 20 by 11.
     */
    private void probeSides(int x, int y) {
        waterLeft = false;
        waterRight = false;
        int offsetX = 8;
        int offsetY = 12;
        if (levelType == 3) {
            offsetY = 16;
            offsetX = 16;
            if (playerState == 5) {
                offsetY = 50;
            }
        } else {
            switch (playerState) {
                case 5:
                    offsetY = 29;
                    offsetX = 8;
                    break;
                case 6:
                case 7:
                    offsetX = 8;
                    break;
                case 13:
                case 14:
                case 15:
                case 18:
                    offsetX = 20;
                    offsetY = 11;
                    break;
                default:
                    break;
            }
        }
        waterLeft = GameScreen.isTile(x - offsetX, y - offsetY, (byte) 4);
        waterRight = GameScreen.isTile(x + offsetX, y - offsetY, (byte) 4);
    }

    /**
     * Sets every row of the given type to the given state. The type is written into the state
     * column first, so setEntityState's same-state check compares against it, and a row already in
     * the target state is set up again unless type equals state.
     */
    public final void setStateForType(byte type, byte state) {
        for (int index = 0; index < entities.length; index++) {
            if (entities[index][0] == type) {
                entities[index][1] = type;
                setEntityState(index, state);
            }
        }
    }

    /**
     * Every row state change passes through here: it clears entityExtra, loads the state's
     * animation, cascades to linked rows, then builds the entityExtra the new state's behaviour
     * reads. Asking for the current state does nothing, and an exception leaves whatever was set
     * up so far.
     */
    public final void setEntityState(int index, byte state) {
        try {
            if (entities == null || entities[index][1] == state) {
                return;
            }
            entityExtra[index] = null;
            entities[index][1] = state;
            setEntityAnimation(index, state);
            // Propagate to linked entities when the trigger state is reached
            if (linkedEntities[roomIndex][index] != null && entities[index][14] == state) {
                for (int n = 0; n < linkedEntities[roomIndex][index].length; n++) {
                    setEntityState(linkedEntities[roomIndex][index][n], (byte) entities[index][15]);
                }
            }
            if (state == 0) {
                if (entities[index][11] == 1) {
                    entityExtra[index] = null;
                } else if (entities[index][11] == 2) {
                    entityExtra[index] = new int[1];
                    // Idle countdown: the parameter times 10 ticks.
                    entityExtra[index][0] = idleParams[roomIndex][index][0] * 10;
                }
            } else if (state == 1) {
                if (entities[index][0] == 10) {
                    // Activating a type 10 opens its solid rectangle; finishing its path in state
                    // 2 closes it again.
                    rectOpen[activeParams[roomIndex][index][0]] = true;
                }
                if (entities[index][12] == 2) {
                    entityExtra[index] = new int[1];
                    // Countdown length: code 250 gives 3000 ticks, 251 gives 1200, any other value
                    // times 10, so 30 gives 300.
                    if ((activeParams[roomIndex][index][0] & 0xff) == 250) {
                        entityExtra[index][0] = 3000;
                    } else if ((activeParams[roomIndex][index][0] & 0xff) == 251) {
                        entityExtra[index][0] = 1200;
                    } else {
                        entityExtra[index][0] = (activeParams[roomIndex][index][0] & 0xff) * 10;
                    }
                } else if (entities[index][12] == 3) {
                    entityExtra[index] = new int[2];
                    for (int n = 0; n < activeParams[roomIndex][index].length; n++) {
                        entityExtra[index][n] = activeParams[roomIndex][index][n];
                    }
                }
            } else if (state == 2) {
                if (entities[index][13] == 2) {
                    // Pushed block: x velocity, y velocity and a friction index come from the
                    // parameters; slot 3, the contact flag, starts at 0.
                    entityExtra[index] = new int[4];
                    for (int n = 0; n < 3; n++) {
                        entityExtra[index][n] = movingParams[roomIndex][index][n];
                    }
                } else if (entities[index][13] == 5) {
                    // Beam durations fill slot 3 onward; the beam starts on, at the first
                    // duration, with the tick count at 0.
                    entityExtra[index] = new int[movingParams[roomIndex][index].length + 3];
                    for (int n = 3; n < entityExtra[index].length; n++) {
                        entityExtra[index][n] = movingParams[roomIndex][index][n - 3];
                    }
                    entityExtra[index][0] = 1;
                    entityExtra[index][1] = 3;
                    entityExtra[index][2] = 0;
                } else if (entities[index][13] == 1) {
                    entityExtra[index] = new int[movingParams[roomIndex][index].length + 6];
                    for (int n = 0; n < movingParams[roomIndex][index].length; n++) {
                        entityExtra[index][n] = movingParams[roomIndex][index][n];
                    }
                    // The follower starts on the first point of its path and heads for the second.
                    entities[index][2] = paths[entityExtra[index][0]][0][0];
                    entities[index][3] = paths[entityExtra[index][0]][0][1];
                    entityExtra[index][2] = 1;
                    computePathStep(index);
                } else if (entities[index][13] == 4) {
                    // Countdown length and rectangle index for the state 2 countdown.
                    entityExtra[index] = new int[2];
                    for (int n = 0; n < 2; n++) {
                        entityExtra[index][n] = movingParams[roomIndex][index][n];
                    }
                }
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * The entity box is grown by 6 px each way, and the player must face it: facing right (3) from
     * its left or at its x, facing left (2) from its right or at its x.
     */
    private final boolean canInteract(int index) {
        int reachX = (entities[index][4] >> 1) + 6;
        int reachY = (entities[index][5] >> 1) + 6;
        boolean inReach = false;
        if (rectsOverlap(playerX - 8, playerY - 50, playerX + 8, playerY, entities[index][2] - reachX, entities[index][3] - reachY, entities[index][2] + reachX, entities[index][3] + reachY)
                && (playerX <= entities[index][2] && facing == 3 || playerX >= entities[index][2] && facing == 2)) {
            inReach = true;
        }
        return inReach;
    }

    /**
     * The zone's width and height come from entityExtra[0] and [1], centred on the entity.
     */
    private final boolean inTriggerZone(int index) {
        int halfW = entityExtra[index][0] >> 1;
        int halfH = entityExtra[index][1] >> 1;
        return rectsOverlap(playerX - 8, playerY - 50, playerX + 8, playerY, entities[index][2] - halfW, entities[index][3] - halfH, entities[index][2] + halfW, entities[index][3] + halfH);
    }

    /**
     * Draws animation 1 of sprite 2 when highlighted, else animation 0, at the world point turned
     * to screen.
     */
    private final void drawPrompt(Graphics graphics, int x, int y, boolean highlighted) {
        if (highlighted) {
            drawAnimTick(graphics, 2, 1, x - cameraX, y - cameraY);
            return;
        }
        drawAnimTick(graphics, 2, 0, x - cameraX, y - cameraY);
    }

    /**
     * Takes the sprite and animation bytes for the state from room data columns 9-10 (state 1),
     * 11-12 (2), 13-14 (3) or 15-16 (4) and restarts at frame 0. Any other state keeps its current
     * animation.
     */
    private final void setEntityAnimation(int index, int state) {
        int column;
        if (state == 1) {
            column = 9;
        } else if (state == 2) {
            column = 11;
        } else if (state == 3) {
            column = 13;
        } else {
            if (state != 4) {
                return;
            }
            column = 15;
        }
        entities[index][8] = roomEntityData[roomIndex][index][column] & 0xff;
        entities[index][9] = roomEntityData[roomIndex][index][column + 1] & 0xff;
        entities[index][6] = 0;
        entities[index][7] = 0;
    }

    /**
     * True when the entity type's layer is below 2 and the player is in state 1, 2, 3, 4, 9, 12,
     * 17 or 26.
     */
    private final boolean drawsBehindPlayer(byte type, int state, int entityState) {
        byte layer = drawLayer[type];
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
            case 12:
            case 17:
            case 26:
                if (layer < 2) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Spawns as many slotIds as the pool holds, each within 19 px of the point. withEffect also
     * sets effect 6.
     */
    public final void explodeAt(int x, int y, boolean withEffect) {
        for (int n = 0; n < slotIds.length; n++) {
            spawnParticle((byte) 3, (byte) 0, x + random.nextInt() % 20, y + random.nextInt() % 20);
        }
        if (withEffect) {
            GameScreen.effectId = 6;
        }
        // The engine state change happens on every call, with or without the effect.
        LexMIDlet.engine.changeState((byte) 7, (byte) 1, false);
    }

    /**
     * Without entity rows, the update and draw loops skip the room.
     */
    public final void clearEntities() {
        entities = null;
    }

    public final void setAnimation(byte anim) {
        // Right- and down-facing variants follow their base animation
        if (facing == 3 || facing == 1) {
            anim++;
        }
        // Only a different animation restarts at frame 0; setting the same one every tick keeps it
        // running.
        if (anim != animIndex) {
            animFrame = 0;
            frameTick = 0;
        }
        animIndex = anim;
    }

    /**
     * Puts the player standing, alive and still; fall speed restarts at 1, so the first fall tick
     * gives 2.
     */
    public final void resetPhysics() {
        onGround = true;
        hitWall = false;
        stoppedAtWall = false;
        falling = false;
        swimming = false;
        climbing = false;
        playerDead = false;
        fallStartY = -1;
        fallSpeed = 1;
        stunTimer = 0;
    }

    public final void setPlayerPosition(int x, int y) {
        playerX = x;
        playerY = y;
        // Fall speed is reset so a fall after placement starts slow.
        fallSpeed = 1;
    }

    /**
     * Writes the state directly, bypassing setPlayerState's guards, then runs one silent
     * updatePlayer to set animation and probes; this also applies one tick of the state's
     * movement.
     */
    public final void initPlayerState(byte state, byte direction) {
        playerState = state;
        facing = direction;
        moveDirection = direction;
        updatePlayer(true);
    }

    /**
     * Moves the block by its velocity, resolves it against rectangles and entities, then applies
     * friction and gravity; it does nothing while entityExtra is unset.
     */
    private final void updatePushable(int index) {
        if (entityExtra[index] != null) {
            int halfW = entities[index][4] >> 1;
            int halfH = entities[index][5] >> 1;
            int oldX = entities[index][2];
            int oldY = entities[index][3];
            // A falling block loses its sideways speed.
            if (entityExtra[index][1] > 0) {
                entityExtra[index][0] = 0;
            }
            entities[index][2] += entityExtra[index][0];
            entities[index][3] += entityExtra[index][1];
            int bottomY = entityExtra[index][1] < 0 ? oldY : entities[index][3];
            if (entityExtra[index][0] < 0) {
                oldX = entities[index][2];
            }
            if (entityExtra[index][1] < 0) {
                oldY = entities[index][3];
            }
            boolean blocked = moveEntityWithCollision(index, oldX - halfW, oldY - halfH, oldX + halfW, bottomY + halfH);
            int surface = entityExtra[index][2];
            // Friction slows the block while it has contact, isn't blocked, and its leading bottom
            // corner isn't over an ice tile. The friction table is indexed by entityExtra[2].
            if (!isIceAt(entities[index][2] + (entityExtra[index][0] > 0 ? halfW - 1 : -(halfW - 1)), entities[index][3] + halfH) && !blocked && entityExtra[index][3] == 1
                    && entityExtra[index][0] != 0) {
                int oldSpeed = entityExtra[index][0];
                // Friction example: speed 6 with friction value 2 goes 4, 2, 0.
                entityExtra[index][0] += entityExtra[index][0] > 0 ? -friction[surface] : friction[surface];
                // Stop instead of reversing direction
                if ((oldSpeed & 0x80000000) != (entityExtra[index][0] & 0x80000000)) {
                    entityExtra[index][0] = 0;
                }
            }
            // Without contact, gravity grows the fall speed like the player's: 0 to 1, then 2, 5,
            // 12, 30, capped at 64.
            if (entityExtra[index][3] == 0) {
                if (entityExtra[index][1] == 0) {
                    entityExtra[index][1] = 1;
                } else {
                    entityExtra[index][1] = entityExtra[index][1] * 650 >> 8;
                }
                if (entityExtra[index][1] > 64) {
                    entityExtra[index][1] = 64;
                }
            }
        }
    }

    /**
     * Builds the minimap background once: a vertical green gradient, a skyline of bars from
     * terrainBars laid side by side, and three lines along the bottom.
     */
    public final void createMinimapImage() {
        if (minimapImage != null) {
            return;
        }
        minimapImage = Image.createImage(screenWidth, 35);
        Graphics graphics = minimapImage.getGraphics();
        int width = minimapImage.getWidth();
        int groundY = minimapImage.getHeight() - 3;
        for (int row = 0; row < groundY; row++) {
            // (row << 7) / groundY runs from 0 to just under 128 and is shifted into the green
            // channel.
            graphics.setColor((row << 7) / groundY << 8);
            graphics.fillRect(0, row, width, 1);
        }
        int position = 0;
        for (int n = 0; n < terrainBars.length; n += 2) {
            graphics.setColor(0);
            // Bar x and width are fractions of the image width in 1/256 units; a width byte of 64
            // on a 176 px image gives 44 px. Each bar starts where the previous one ended.
            int barX = width * position >> 8;
            int barTop = groundY * (terrainBars[n] & 0xff) >> 8;
            int barWidth = width * (terrainBars[n + 1] & 0xff) >> 8;
            graphics.fillRect(barX, barTop, barWidth + 1, groundY - barTop);
            graphics.setColor(13568);
            for (int row = barTop; row < groundY; row++) {
                if ((row & 1) == 0) {
                    graphics.fillRect(barX, row, barWidth + 1, 1);
                }
            }
            graphics.setColor(38912);
            graphics.fillRect(barX, barTop, barWidth + 1, 1);
            if (n != 0) {
                // A vertical edge joins this bar's top to the previous bar's top.
                graphics.drawLine(barX, barTop, barX, barTop + ((groundY * (terrainBars[n - 2] & 0xff) >> 8) - barTop));
            }
            position += terrainBars[n + 1] & 0xff;
        }
        graphics.setColor(10206159);
        graphics.fillRect(0, groundY, width, 1);
        graphics.setColor(7308711);
        graphics.fillRect(0, groundY + 1, width, 1);
        graphics.setColor(1120816);
        graphics.fillRect(0, groundY + 2, width, 1);
    }

    /**
     * Reads the "/pf4" tables and sizes every per-sprite array at half the entry count. An
     * exception stops loading and leaves later sprites unset.
     */
    public final void loadSprites() {
        byte[][][] resources = BitmapText.readResourceTables("/pf4");
        partTable = new byte[resources.length >> 1][][];
        animFrames = new byte[resources.length >> 1][][][][];
        animHeaders = new byte[resources.length >> 1][][];
        frameDelays = new byte[resources.length >> 1][][];
        animFrameIndex = new byte[resources.length >> 1][];
        animTickCounter = new byte[resources.length >> 1][];
        images = new Image[resources.length >> 1];
        int entry = 0;
        int sprite = 0;
        try {
            // Resources come in pairs: sprite data followed by its image
            for (; sprite < resources.length >> 1; sprite++) {
                loadSpriteData(sprite, resources[entry++][1]);
                images[sprite] = Image.createImage(resources[entry][1], 0, resources[entry++][1].length);
                GameScreen.loadProgress++;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    public final void loadRoom(int room) {
        roomIndex = room;
        roomTicks = 0;
        try {
            if (roomIndex != -1 && roomIndex < roomEntityData.length) {
                // Each row has 17 ints: type, state, x, y, width, height, frame, frame ticks,
                // sprite, animation, health, the behaviour codes for states 0, 1 and 2, the state
                // that fires links, the state given to linked rows, and the moving flag.
                entities = new int[roomEntityData[roomIndex].length][17];
                entityExtra = new int[roomEntityData[roomIndex].length][];
                for (int index = 0; index < entities.length; index++) {
                    entities[index][0] = roomEntityData[roomIndex][index][0] & 0xff;
                    // Positions and sizes are 16-bit big-endian pairs: bytes 1 and 44 give 300.
                    entities[index][2] = ((roomEntityData[roomIndex][index][1] & 0xff) << 8) + (roomEntityData[roomIndex][index][2] & 0xff);
                    entities[index][3] = ((roomEntityData[roomIndex][index][3] & 0xff) << 8) + (roomEntityData[roomIndex][index][4] & 0xff);
                    entities[index][4] = ((roomEntityData[roomIndex][index][5] & 0xff) << 8) + (roomEntityData[roomIndex][index][6] & 0xff);
                    entities[index][5] = ((roomEntityData[roomIndex][index][7] & 0xff) << 8) + (roomEntityData[roomIndex][index][8] & 0xff);
                    entities[index][6] = 0;
                    entities[index][7] = 0;
                    entities[index][8] = roomEntityData[roomIndex][index][9] & 0xff;
                    entities[index][9] = roomEntityData[roomIndex][index][10] & 0xff;
                    // Every entity starts with health 128, which damaging probe hits reduce.
                    entities[index][10] = 128;
                    entities[index][14] = roomEntityData[roomIndex][index][18] & 0xff;
                    entities[index][15] = roomEntityData[roomIndex][index][19] & 0xff;
                    entities[index][11] = roomEntityData[roomIndex][index][20] & 0xff;
                    entities[index][12] = roomEntityData[roomIndex][index][21] & 0xff;
                    entities[index][13] = roomEntityData[roomIndex][index][22] & 0xff;
                    entities[index][16] = 0;
                    // A new row already reads state 0, which setEntityState would skip; -1 lets it
                    // set state 0 up, so a state-0 countdown gets its count.
                    entities[index][1] = -1;
                    setEntityState(index, (byte) 0);
                }
                // Flags are built after the state setup loop, from bits 0 to 3 of data byte 17.
                entityFlags = new boolean[roomEntityData[roomIndex].length][4];
                for (int index = 0; index < entityFlags.length; index++) {
                    for (int bit = 0; bit < 4; bit++) {
                        // Bit 0 hides the entity, bit 1 keeps state 4 looping, bit 2 keeps state 3
                        // looping, and bit 3 makes it solid to the player.
                        entityFlags[index][bit] = (roomEntityData[roomIndex][index][17] & 1 << bit) != 0;
                    }
                }
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }
}
