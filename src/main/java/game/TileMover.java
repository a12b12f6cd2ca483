/*
 * Moves a sprite through a tile grid once per frame, using positions and velocities in fixed point
 * with 10 fractional bits, so ">> 10" gives whole pixels. update() copies the frame's velocity
 * into prevVelX and prevVelY and counts how many tile columns and rows the hitbox edges will
 * cross. It then runs that many sub-steps, and in each one a trySweep method decides how far the
 * edge may go before the distance is applied. The sweeps share the crossing counts, steps-left
 * counters and end offsets kept in fields, so they depend on update() or simulateMove having set
 * those first. simulateMove repeats the stepping on a separate cursor, savedX and savedY, to
 * report how far a velocity would get without moving the sprite, but it overwrites the same shared
 * fields.
 */
package game;

public class TileMover extends Sprite {

    /**
     * Number of tile columns the leading horizontal edge touches from the start to the end of this
     * frame's move, inclusive; this is also the number of horizontal sub-steps, and it is 0 when
     * there is no horizontal move.
     */
    public int xCrossings;
    public int yCrossings;
    /**
     * Horizontal sub-steps still to run. A free step decrements it and a tile hit zeroes it, which
     * ends horizontal movement for the rest of the frame.
     */
    public int xStepsLeft;
    public int yStepsLeft;
    /**
     * Fixed-point distance from the last crossed tile boundary to the final edge position. Only
     * the last sub-step reads it, and only when two or more tiles are crossed; it is negative when
     * moving left or up.
     */
    public int xOffset;
    public int yOffset;

    /**
     * Simulation cursor for simulateMove and the sweepHorizontal and sweepVertical methods, in the
     * same fixed point as xPos and yPos, which those methods leave untouched.
     */
    int savedX;
    int savedY;

    public TileMover(int type, SpriteData data) {
        super(type, data);
    }

    /**
     * Animation runs first and physics after it. The physics part is skipped unless hasFlag(1)
     * holds, so such a sprite still animates but is never moved here.
     */
    public void update() {
        // ========== ANIMATION ==========
        // kind 20 defers entirely to the parent update()
        Player player = null;
        // Only kind 0 is treated as a Player, and every later player-specific step in update() is
        // guarded by this reference being non-null.
        if (kind == 0) {
            player = (Player) this;
        }
        
        if (kind == 20) {
            super.update();
            return; // Exit early - super.update() will handle everything
        }
   
        else if (player != null && state == 52) {
            // In state 52 the player's frames advance only while Player.grabReleased is set;
            // otherwise the animation holds on its current frame.
            if (Player.grabReleased == true) {
                advanceFrame();
            }
        } else {
            advanceFrame();
        }

        // ========== PHYSICS ==========
            int totalMove = 0;


            if (hasFlag(1) == false) {
                return;
            }

            // prevVelX and prevVelY hold the movement still to apply this frame, and the sweeps
            // later overwrite them with per-step distances. velX and velY keep the velocity used
            // for direction tests and for the next frame, until a hit zeroes them.
            prevVelX = velX;
            prevVelY = velY;


            if (player != null) {

                // carry the player along with the platform it hangs on
                if (player.hangingOnBar == true && player.target != null) {
                    // Adding the target's dx and dy moves the hanging player along with it this
                    // frame without changing its own velX or velY.
                    prevVelX += player.target.dx;
                    prevVelY += player.target.dy;

                    if (velY >= 0) {
                        velY = (10 << 10);
                    }
                }
                // The collider is looked up again every frame, so whatever findCollider returns
                // now drives the side response at the end of update().
                player.target = Engine.getInstance().findCollider(this);

                // limit vertical travel measured from lastTurnY
                if (frameIndex == 11 && player.airbornePending == true) {

                    int maxDrop;

                    if (player.justLeapt == false) {
                        maxDrop = (64 << 10);
                    } else {
                        maxDrop = (32 << 10);
                    }

                    // Example: lastTurnY 100 px, yPos 150 px and velY 20 px with justLeapt false
                    // give a totalMove of 70 px. That reaches the 64 px limit, so velY becomes 64
                    // - 150 + 100 = 14 px and yPos + velY ends exactly at lastTurnY + 64.
                    totalMove = velY + yPos - player.lastTurnY;
                    if (totalMove >= maxDrop) {
                        velY = maxDrop - yPos + player.lastTurnY;
                        player.turning = true;
                    }
                }
            }

            // Columns are counted from the tile under the right edge now to the tile under it
            // after the move, plus one. Example: tileWidth 16, hitRight 8, xPos 10 px and prevVelX
            // 40 px put the edge at 18 (column 1) and then 58 (column 3), so xCrossings is 3 and
            // xOffset is 58 % 16 = 10 px.
            if (prevVelX > 0) {
                // moving right
                xCrossings =
                    ((xPos + prevVelX >> 10) + hitRight) / tileMap.tileWidth - ((xPos >> 10) + hitRight) / tileMap.tileWidth + 1;

                // xOffset is recomputed only when two or more columns are crossed. With a single
                // crossing the sweep probes the destination directly, and xOffset keeps its old
                // value unread.
                if (xCrossings >= 2) {
                    xOffset = (((xPos + prevVelX >> 10) + hitRight) %
                        tileMap.tileWidth) << 10;
                }
            } else if (prevVelX < 0) {
                // moving left
                xCrossings = ((xPos >> 10) + hitLeft) / tileMap.tileWidth - ((xPos + prevVelX >> 10) + hitLeft) / tileMap.tileWidth + 1;

                if (xCrossings >= 2) {
                    // Moving left, the offset is the distance from the right boundary of the final
                    // column back to the destination. Example: tileWidth 16, hitLeft 0 and an edge
                    // at 40 moving -30 px end at 10 in column 0, so xCrossings is 2 - 0 + 1 = 3
                    // and xOffset is -(16 - 10) = -6 px.
                    xOffset = -(tileMap.tileWidth -
                        ((xPos + prevVelX >> 10) + hitLeft) %
                        tileMap.tileWidth) << 10;
                }
            } else {
                // With no horizontal movement no horizontal sweep is needed.
                xStepsLeft = 0;
                xCrossings = 0;
            }

            // Both vertical branches compare an end row with a start row that is never past it, so
            // yCrossings is always at least 1 and the sub-step loop always runs at least once.
            if (prevVelY >= 0) {
                // moving down
                yCrossings = ((yPos + prevVelY >> 10) + hitBottom) / tileMap.tileHeight - ((yPos >> 10) + hitBottom) / tileMap.tileHeight + 1;

                if (yCrossings >= 2) {
                    yOffset = (((yPos + prevVelY >> 10) + hitBottom) %
                        tileMap.tileHeight) << 10;
                }
            } else {
                // moving up
                yCrossings = ((yPos >> 10) + hitTop) / tileMap.tileHeight - ((yPos + prevVelY >> 10) + hitTop) / tileMap.tileHeight + 1;
                // Mirror of the leftward count for the top edge: the offset is negative, measured
                // from the lower boundary of the final row.
                if (yCrossings >= 2) {
                    yOffset = -(tileMap.tileHeight -
                        (((yPos + prevVelY >> 10) + hitTop) %
                         tileMap.tileHeight) << 10);
                }
            }

           

            // compute the number of steps on x and y
            int steps;
            // The loop runs as many sub-steps as the axis with more crossings. The other axis
            // stops moving once its counter reaches zero, because its pending distance is left at
            // zero.
            if (yCrossings >= xCrossings) {
                steps = yCrossings;
            } else {
                steps = xCrossings;
            }

            xStepsLeft = xCrossings;
            yStepsLeft = yCrossings;

          


            // holdStill is cleared every frame and set again only when a rightward sweep returns
            // true during this frame's sub-steps.
            if (player != null) {
                player.holdStill = false;
            }

            for (int i = 0; i < steps; i++) {

                // Vertical runs before horizontal in each sub-step, so a landing or ceiling hit is
                // resolved before the sideways probe reads yPos. The direction comes from velY,
                // not from the pending prevVelY.
                if (yStepsLeft != 0) {
                    if (velY < 0) {
                        if (trySweepUp(tileMap, hitLeft, hitRight, hitTop) ==
                            true) {

                        }
                    } else if (velY >= 0) {
                        trySweepDown(tileMap, hitLeft, hitRight, hitBottom);
                    }
                }

                // Applying the distance and then zeroing it makes each sweep's result a one-step
                // distance. On any later sub-step where no vertical sweep runs, nothing moves
                // vertically.
                yPos += prevVelY;
                prevVelY = 0;

                if (xStepsLeft != 0) {

                    // The left sweep runs when velX is not positive. The exception is a player
                    // hanging on a bar with a target whose carried step is rightward, or zero with
                    // facingLeft false; then the right sweep runs. With velX zero and no hang, no
                    // sweep runs and only prevVelX is applied.
                    if (velX <= 0 &&
                        (player == null || player.hangingOnBar == false ||
                         player.target == null ||
                         prevVelX <= 0 && (prevVelX != 0 || facingLeft == true))) {
                        if (velX < 0 ||
                            player != null && player.hangingOnBar == true &&
                            player.target != null &&
                            (prevVelX < 0 ||
                             (prevVelX == 0 && facingLeft == true))) {
                            trySweepLeft(tileMap, hitTop, hitBottom);
                        }
                    } else if (trySweepRight(tileMap, hitTop, hitBottom) ==
                               true && player != null) {
                        // holdStill records that the rightward sweep returned true, either from a
                        // tile hit or from blocksEntity.
                        player.holdStill = true;
                    }
                }
                // Same apply-then-zero pattern as the vertical axis, after the vertical step of
                // this sub-step has already moved yPos.
                xPos += prevVelX;
                prevVelX = 0;

                 // Creature resolves sprite collisions after every sub-step, not once per
                 // frame.
                 if(this instanceof Creature){
                    
                        this.resolveCollisions();
                    
                }

                if (xStepsLeft == 0) {
                    prevVelX = 0;
                }
                if (yStepsLeft == 0) {
                    prevVelY = 0;
                }

            }

            // Acceleration is added only after all movement, so it affects the next frame.
            // player.phase receives velX before the cap below.
            velX += accelX;
            if(player != null){
                player.phase = velX;
            }
            
            // Each cap applies only in the direction of the acceleration. Example: maxVelX 8 px,
            // velX 7 px and accelX 2 px give 9 px, capped to 8; with accelX at 0 a faster velX is
            // left as is.
            if (accelX > 0 && velX > maxVelX) {
                velX = maxVelX;
            }
            if (accelX < 0 && velX < -maxVelX) {
                velX = -maxVelX;
            }
            velY += accelY;
            if (accelY > 0 && velY > maxVelY) {
                velY = maxVelY;
            }
            if (accelY < 0 && velY < -maxVelY) {
                velY = -maxVelY;
            }

            // previousY records the position after movement but before the side-response calls
            // below.
            if (player != null) {
                player.previousY = yPos;
            }

            if (player != null) {

                if (player.target != null) {
                    // The position from before the side response is handed to stepBoxes after it.
                    int restoreX = xPos;
                    int restoreY = yPos;

                    // Any side value other than 1 to 4 runs no response, but stepBoxes still runs.
                    switch (player.target.getSide()) {
                    case 1:
                        player.landOn(player.target);
                        break;

                    case 2:
                        player.hitHead(player.target);
                        break;

                    case 3:
                        player.pushOutLeft(player.target);
                        break;

                    case 4:
                        player.pushOutRight(player.target);
                        break;
                    }

                     player.stepBoxes(restoreX, restoreY);
                } else {
                    player.clearHangFlags();
                }
            }
        }


    // check whether we can move left and if so perform the move
    public final boolean trySweepLeft(Controller m, int yTop, int yBottom) {
       

        // Picks the column to probe for this sub-step and tests the left edge at that column from
        // the top row down. It either stops against a solid tile or sets prevVelX so the left edge
        // reaches the probed column. The first step goes to the left boundary of the current tile,
        // middle steps move one full tile, and the last step applies xOffset. It returns true on a
        // tile hit or when collidesWith accepts the overlapping sprite.
        int collTopLeftX;
        int collTopLeftY;

       
        // A single crossing probes the destination directly, since the whole move stays within one
        // column. Java's % keeps the sign, so -5 px gives -5 % 16 = -5.
        if (xStepsLeft == xCrossings) {
            

            if (xCrossings == 1) {
                collTopLeftX = (xPos >> 10) + (prevVelX >> 10) % m.tileWidth + hitLeft;
            } else {
                int mod = (xPos >> 10) + hitLeft;
                mod = mod % m.tileWidth;

                // Edge minus mod is the left boundary of the current tile: an edge at 40 with
                // tileWidth 16 gives mod 8 and a probe at 32. Continuing the -30 px example, the
                // steps probe 32, then 16, then 16 - 6 = 10, the destination.
                collTopLeftX = (xPos >> 10) + hitLeft - mod;

                // secure xOffset setting
                if (mod == 0 && xOffset == 0) {
                    if (xCrossings >= 2) {
                        xOffset = -(m.tileWidth) << 10;
                    }
                }

            }
        } else if (xStepsLeft == 1) {
            if (xCrossings >= 2) {
               
                // xOffset is negative here, so this probe lies between the current boundary and
                // one tile to the left.
                collTopLeftX = ((xPos + xOffset) >> 10) + hitLeft;
            } else {
               
                collTopLeftX = (xPos >> 10) - m.tileWidth + hitLeft;
            }
        } else {
           
            collTopLeftX = (xPos >> 10) - m.tileWidth + hitLeft;
        }

        collTopLeftY = (yPos >> 10) + yTop;
      

        int collBottomLeftX = 0;
        int collBottomLeftY = 0;

        

        // When velY is not positive, the lowest probe is one tile above the bottom edge, so the
        // row level with the bottom edge is tested only while falling.
        if ((velY <= 0)) {
            collBottomLeftY = (yPos >> 10) + yBottom - m.tileHeight;
        } else {
            collBottomLeftY = (yPos >> 10) + yBottom;
        }

        Sprite overlap = null;

        // sprite overlapping the leading edge
         overlap = findOverlap(collTopLeftX, (yPos >> 10));

 

        // The probe advances a full tile while at least that much remains, then by the remainder,
        // so the last probe lands exactly on the bottom. A zero remainder gives a zero step, so
        // the equality break is what ends the loop. Example: top 0 and bottom 40 with tileHeight
        // 16 probe 0, 16, 32 and 40; if the bottom lies above the top, nothing is probed and the
        // step is free.
        int x = collTopLeftX;
        for (int y = collTopLeftY; y <= collBottomLeftY;
             y += (collBottomLeftY - y >= m.tileHeight) ? m.tileHeight : (collBottomLeftY - y)) {


            // Only a tile value of 1 blocks; any other value lets the edge pass.
            int collPoint = m.tileAt(x, y);

            if (collPoint == 1) {
                velX = 0;
                xStepsLeft = 0;

                if (x >= 0) {
                    // The left edge is placed one pixel right of the blocking tile's right
                    // boundary, so x 20 with tileWidth 16 gives (1 + 1) * 16 + 1 = 33. Negative x
                    // takes the other formula because Java integer division truncates toward zero.
                    prevVelX = (((x / m.tileWidth + 1) * m.tileWidth + 1) - hitLeft << 10) -
                            xPos;
                } else {
                    prevVelX = ((x / m.tileWidth * m.tileWidth + 1) - hitLeft << 10) - xPos;
                }
                pushing = false;
                // Zeroing velX and xStepsLeft means no further horizontal sub-step runs this
                // frame. handleStop is called only for tile hits, never for sprite stops.
                handleStop();
                return true;
                
            }

            // The same overlap sprite is offered to collidesWith once per probed row until it
            // returns true. That return leaves prevVelX and xStepsLeft as they were.
            if (overlap != null) {
            
                if (collidesWith(overlap) == true) {
                      return true;
                }
            }

            if (collBottomLeftY == y){
                     break;
            }
        }

        // xPos + prevVelX becomes exactly (x - hitLeft) << 10, so a free step also drops any
        // fractional part of xPos and leaves the edge on a whole pixel.
        prevVelX = ((x - hitLeft) << 10) - xPos;

        if (xStepsLeft > 0) {
            xStepsLeft--;
        }

       return false;
    }


    // check whether we can move right and if so perform the move
    public final boolean trySweepRight(Controller m, int yTop, int yBottom) {

        // Mirror of trySweepLeft for the right edge. A tile hit sets pushing, a free step clears
        // it, and blocksEntity is the sprite hook.
        int collTopRightX;
        // The right edge uses the mirrored scheme: the first step goes to the next boundary on the
        // right, middle steps move a full tile, and the last step adds xOffset to the last
        // boundary.
        int collTopRightY;

       

        if (xStepsLeft == xCrossings) {
          

            if (xCrossings == 1) {
                collTopRightX = (xPos + prevVelX >> 10) + hitRight;
            } else {

                int mod = (xPos >> 10) + hitRight;
                mod = mod % m.tileWidth;

                if (mod == 0) {
                    collTopRightX = (xPos >> 10) + hitRight;
                } else {
                    // Example: tileWidth 16, hitRight 0 and an edge at 18 moving 40 px to 58 give
                    // mod 2, so the first probe is 18 + 16 - 2 = 32, then 48, then 48 + 10 = 58.
                    collTopRightX = (xPos >> 10) + hitRight + m.tileWidth - mod;
                }

                // secure xOffset setting: a start on a boundary spends this step in place, so the
                // last step reaches one tile past the remainder.
                if (mod == 0 && xCrossings >= 2) {
                    // Example: an edge at 32 moving 40 px to 72 starts with xOffset 72 % 16 = 8.
                    // The first probe stays at 32 and xOffset becomes 24, then the probes go to 48
                    // and 48 + 24 = 72.
                    if (xOffset < m.tileWidth << 10) {
                        xOffset += (m.tileWidth) << 10;
                    }
                }
            }
        } else if (xStepsLeft == 1) {
            if (xCrossings >= 2) {
             
                collTopRightX = ((xPos + xOffset) >> 10) + hitRight;

               
            } else {
                
                collTopRightX = (xPos >> 10) + (m.tileWidth) + hitRight;
            }
        } else {
            
            // Middle steps probe one full tile to the right of the current edge.
            collTopRightX = (xPos >> 10) + (m.tileWidth) + hitRight;
        }

        collTopRightY = (yPos >> 10) + yTop;

        
        int collBottomRightX = 0;
        int collBottomRightY = 0;

        collBottomRightX = collTopRightX;

        // As in the left sweep, the row at the bottom edge is tested only while velY is positive.
        if ((velY <= 0)) {
            collBottomRightY = (yPos >> 10) + yBottom - m.tileHeight;
        } else {
            collBottomRightY = (yPos >> 10) + yBottom;
        }

        

        int x = collBottomRightX;
        
          Sprite overlap = null;

        // sprite overlapping the leading edge
        overlap = findOverlap(collTopRightX, (yPos >> 10));
        for (int y = collTopRightY; y <= collBottomRightY;
             y += collBottomRightY - y >= m.tileHeight ? m.tileHeight : collBottomRightY - y) {

            int collPoint = m.tileAt(x, y);

             if (collPoint == 1) {
                
                velX = 0;
                xStepsLeft = 0;
                // The right edge stops one pixel left of the blocking tile, so x 50 with tileWidth
                // 16 gives 48 - 1 = 47.
                prevVelX = ((x / m.tileWidth * m.tileWidth - 1) - hitRight << 10) - xPos;
                // pushing stays true after a hit until a later free rightward step clears it,
                // while a leftward tile hit sets it false.
                pushing = true;
                handleStop();
                return true;
            }
            if (overlap != null) {
                
                // A true from blocksEntity ends the step with prevVelX and xStepsLeft unchanged
                // and pushing untouched.
                if (blocksEntity(overlap) == true) {
                      return true;
                }
            }

            if (collBottomRightY == y) {
                break;
            }
        }



        // A free step also snaps the position to a whole pixel, because xPos + prevVelX equals (x
        // - hitRight) << 10.
        prevVelX = (x - hitRight << 10) - xPos;

        if (xStepsLeft > 0) {
            xStepsLeft--;
        }
        pushing = false;

       return false;
    }

    // try moving straight up
    public final boolean trySweepUp(Controller m, int xLeft, int xRight,
                              int yTop) {

        // Works on rows like the horizontal sweeps work on columns, testing the top edge from the
        // left to the right side of the hitbox. It has no sprite hook, so only tiles stop it.
        int collTopLeftX = 0;
        int collTopLeftY = 0;


        if (yStepsLeft == yCrossings) {
            
            if (yCrossings == 1) {
                collTopLeftY = (yPos + prevVelY >> 10) + hitTop;
            } else {

                int mod = (yPos >> 10) + hitTop;
                mod = mod % tileMap.tileHeight;
                // Example: tileHeight 16, hitTop 0 and a top edge at 40 moving -30 px to 10 probe
                // 32, then 16, then 16 + yOffset, where yOffset is -(16 - 10) = -6, giving 10.
                collTopLeftY = (yPos >> 10) + hitTop - mod;

                // secure yOffset setting
                if (mod == 0 && yCrossings >= 2) {
                    if (yOffset == 0) {
                        yOffset = -(m.tileHeight) << 10;
                    }
                }
            }
        } else if (yStepsLeft == 1) {
            if (yCrossings >= 2) {
                
                collTopLeftY = ((yPos + yOffset) >> 10) + hitTop;
                
            } else {
                
                collTopLeftY = (yPos >> 10) + hitTop - m.tileHeight;
            }
        } else {
           
            collTopLeftY = (yPos >> 10) + hitTop - m.tileHeight;
        }

        collTopLeftX = (xPos >> 10) + xLeft;



        int collTopRightX = 0;
        int collTopRightY = 0;

       
        collTopRightX = (xPos >> 10) + xRight;

 
        int y = collTopLeftY;
        // Columns are stepped with the same full-tile-then-remainder rule as the horizontal
        // sweeps, so the rightmost point is always probed.
        for (int x = collTopLeftX; x <= collTopRightX;
             x += (collTopRightX - x >= m.tileWidth) ? m.tileWidth : (collTopRightX - x)) {

            int collPoint = m.tileAt(x, y);

            if (collPoint == 1) {
                
                yStepsLeft = 0;
                velY = 0;

                if (y >= 0) {
                    // The top edge is placed one pixel below the blocking row's lower boundary, so
                    // y 20 with tileHeight 16 gives 33. The hit uses the yTop argument while the
                    // free step uses hitTop; update() passes hitTop for both.
                    prevVelY = (((y / m.tileHeight + 1) * m.tileHeight + 1) - yTop << 10) -
                               yPos;
                } else {
                    prevVelY = ((y / m.tileHeight * m.tileHeight + 1) - yTop << 10) - yPos;
                }
                
                // onGround is cleared on both outcomes of an upward step.
                onGround = false;
                handleStop();

                return true;
            }
            if (collTopRightX == x) {
                break;
            }
        }

        prevVelY = (y - hitTop << 10) - yPos;

        if (yStepsLeft > 0) {
            yStepsLeft--;
        }

        // kind 5 gets no gravity, everything else falls

        if (kind == 5) {
            // accelY is reset on every free upward step, replacing any value set before the move.
            accelY = (0 << 10);
        } else {
            accelY = (3 << 10);
        }
        onGround = false;

        return false;
    }

    // try moving straight down
    public final boolean trySweepDown(Controller m, int xLeft, int xRight,
                                int yBottom) {

        // Probes the row under the bottom edge from the left to the right side of the hitbox. A
        // solid tile lands the sprite on it and sets onGround, and pushesEntity can also stop the
        // step. Otherwise the step is free and gravity is reset.
        int collBottomLeftY = 0;

        if (yStepsLeft == yCrossings) {

            if (yCrossings == 1) {
                collBottomLeftY = (yPos + prevVelY >> 10) + hitBottom;
            } else {

                int mod = (yPos >> 10) + hitBottom;
                mod = mod % tileMap.tileHeight;

                // Example: tileHeight 16, hitBottom 0 and a bottom at 32 falling 40 px to 72 start
                // with yOffset 8; the first probe stays at 32 and yOffset becomes 24, then 48,
                // then 72. From 18 to 58 the probes are 32, 48 and 48 + 10 = 58.
                if (mod == 0) {
                    collBottomLeftY = (yPos >> 10) + hitBottom;

                    // secure yOffset setting: this step stays in place, so the last one reaches a
                    // tile past the remainder
                    if (yOffset < tileMap.tileHeight << 10 && yCrossings >= 2) {
                        yOffset += (tileMap.tileHeight) << 10;
                    }
                } else {
                    collBottomLeftY = (yPos >> 10) + hitBottom + tileMap.tileHeight - mod;
                }
            }
        } else if (yStepsLeft == 1 && yCrossings >= 2) {
            collBottomLeftY = ((yPos + yOffset) >> 10) + hitBottom;
        } else {
            // Middle steps, and any later step of a single crossing, probe one full tile below.
            collBottomLeftY = (yPos >> 10) + m.tileHeight + hitBottom;
        }

        int collBottomLeftX = (xPos >> 10) + xLeft;
        int collBottomRightX = (xPos >> 10) + xRight;

        // The sprite lookup uses the origin the sprite would have with its bottom on the probe
        // row, at its current x pixel.
        Sprite overlap = null;

        // sprite standing below
        overlap = findOverlap(xPos >> 10, collBottomLeftY - hitBottom);

        int y = collBottomLeftY;
        for (int x = collBottomLeftX; x <= collBottomRightX;
             x += (collBottomRightX - x >= m.tileWidth) ? m.tileWidth : (collBottomRightX - x)) {

            int collPoint = m.tileAt(x, y);

            if (collPoint == 1) {

                velY = 0;
                yStepsLeft = 0;
                // The bottom edge is set exactly on the top boundary of the blocking row, not a
                // pixel above it. Example: y 70 with tileHeight 16 and hitBottom 20 puts yPos at
                // 64 - 20 = 44 px.
                prevVelY = ((y / m.tileHeight * m.tileHeight) - yBottom << 10) - yPos;

                // Landing clears airbornePending only for kind 0.
                if (kind == 0) {
                    ((Player) this).airbornePending = false;
                }

                // remember a safe landing spot next to solid ground
                if (stage.mode != 9 && kind == 0 && state != 8 && hp != 0) {
                    // The saved spot is the position after this landing step. If the left-edge
                    // point on the spot's own row reads 0, savedX moves one tile right; otherwise,
                    // if the right-edge point reads 0, it moves one tile left. groupFlags is
                    // stored with it.
                    stage.savedX = xPos + prevVelX;
                    stage.savedY = yPos + prevVelY;
                    int tileX = stage.savedX >> 10;
                    int tileY = stage.savedY >> 10;
                    if (m.tileAt(tileX + hitLeft, tileY) == 0) {
                        stage.savedX += m.tileWidth << 10;
                    } else if (m.tileAt(tileX + hitRight, tileY) == 0) {
                        stage.savedX += -m.tileWidth << 10;
                    }
                    stage.savedFlag = groupFlags;
                }

                // onGround becomes true only on a tile landing; a stop by pushesEntity leaves it
                // unchanged.
                onGround = true;
                handleStop();
                return true;
            }

            if (overlap != null) {

                // pushesEntity gets the same overlap sprite once per probed column. A true return
                // leaves prevVelY and yStepsLeft unchanged.
                if (pushesEntity(overlap) == true) {
                    return true;
                }
            }

            if (collBottomRightX == x) {
                break;
            }
        }

        prevVelY = (y - hitBottom << 10) - yPos;

        if (yStepsLeft > 0) {
            yStepsLeft--;
        }

        // After a free downward step, accelY is 3 << 10 for every kind except 4, 5, 8 and 13,
        // which get 0. A sprite with no floor under its probe therefore gains downward speed at
        // the end of this frame.
        if (kind != 5 && kind != 4 && kind != 8 && kind != 13) {
            accelY = (3 << 10);
        } else {
            accelY = (0 << 10);
        }
        onGround = false;

        return false;
    }

    // hook for sprites met while moving left; return true to stop
    public boolean collidesWith(Sprite s) {
        // Returns false here, so in this class a leftward step stops only at tiles. It is called
        // once per probed row for the sprite found at the leading edge.
        return false;
    }

    // hook for sprites met while moving right; return true to stop
    public boolean blocksEntity(Sprite s) {
        // Returns false here, so in this class a rightward step stops only at tiles. A true return
        // would also set the player's holdStill in update().
        return false;
    }
    
      // hook for sprites met while moving down; return true to stop
    public boolean pushesEntity(Sprite s) {
        // Returns false here; a true return would stop a downward step without setting onGround.
        return false;
    }
      
      
     // Simulate movement by resolving collisions without applying them
    // returns array containing {hvx, hvy} - the resolved velocity that occurred
    public final int[] simulateMove(int velX, int velY) {
        // Runs update()'s sub-step scheme from the current position with the given velocities, but
        // moves the savedX and savedY cursor and adds each applied step into hvx and hvy. Unlike
        // update(), each sub-step does horizontal before vertical, and these sweeps change no
        // velocity, onGround, pushing or acceleration and call no hooks. It does overwrite the
        // crossing counts, offsets, counters and prevVelX and prevVelY, which it leaves at 0.
        int hvx = 0;
        int hvy = 0;

        // Set velocities and start from the current position
        prevVelX = velX;
        prevVelY = velY;
        savedX = xPos;
        savedY = yPos;

        // Calculate crossings with simulated velocity
        if (prevVelX > 0) {
            xCrossings = ((xPos + prevVelX >> 10) + hitRight) / tileMap.tileWidth - ((xPos >> 10) + hitRight) / tileMap.tileWidth + 1;
            if (xCrossings >= 2) {
                xOffset = (((xPos + prevVelX >> 10) + hitRight) % tileMap.tileWidth) << 10;
            }
        } else if (prevVelX < 0) {
            xCrossings = ((xPos >> 10) + hitLeft) / tileMap.tileWidth - ((xPos + prevVelX >> 10) + hitLeft) / tileMap.tileWidth + 1;
            if (xCrossings >= 2) {
                xOffset = -(tileMap.tileWidth - ((xPos + prevVelX >> 10) + hitLeft) % tileMap.tileWidth) << 10;
            }
        } else {
            xStepsLeft = 0;
            xCrossings = 0;
        }

        if (prevVelY >= 0) {
            yCrossings = ((yPos + prevVelY >> 10) + hitBottom) / tileMap.tileHeight - ((yPos >> 10) + hitBottom) / tileMap.tileHeight + 1;
            if (yCrossings >= 2) {
                yOffset = (((yPos + prevVelY >> 10) + hitBottom) % tileMap.tileHeight) << 10;
            }
        } else {
            yCrossings = ((yPos >> 10) + hitTop) / tileMap.tileHeight - ((yPos + prevVelY >> 10) + hitTop) / tileMap.tileHeight + 1;
            if (yCrossings >= 2) {
                yOffset = -(tileMap.tileHeight - ((yPos + prevVelY >> 10) + hitTop) % tileMap.tileHeight) << 10;
            }
        }

        // Compute number of steps
        int steps;
        if (yCrossings >= xCrossings) {
            steps = yCrossings;
        } else {
            steps = xCrossings;
        }

        xStepsLeft = xCrossings;
        yStepsLeft = yCrossings;

        // Simulate collision resolution without actually moving
        for (int i = 0; i < steps; i++) {
            // Horizontal collision handling (simulate)
            if (xStepsLeft != 0) {
                // The parameters shadow the velX and velY fields, so directions here come from the
                // arguments. A zero argument skips that axis's sweep.
                if (velX > 0) {
                    // Moving right - simulate
                    sweepHorizontalRight(tileMap, hitTop, hitBottom, velX, velY);
                } else if (velX < 0) {
                    // Moving left - simulate
                    sweepHorizontalLeft(tileMap, hitTop, hitBottom, velX, velY);
                }
            }

            // Apply horizontal to simulated position
            savedX += prevVelX;
            hvx += prevVelX;
            prevVelX = 0;

            // Vertical collision handling (simulate)
            if (yStepsLeft != 0) {
                if (velY < 0) {
                    // Moving up - simulate
                    sweepVerticalUp(tileMap, hitLeft, hitRight, hitTop, velX, velY);
                } else if (velY >= 0) {
                    // Moving down - simulate
                    sweepVerticalDown(tileMap, hitLeft, hitRight, hitBottom, velX, velY);
                }
            }

            // Apply vertical to simulated position
            savedY += prevVelY;
            hvy += prevVelY;
            prevVelY = 0;

            if (xStepsLeft == 0) {
                prevVelX = 0;
            }
            if (yStepsLeft == 0) {
                prevVelY = 0;
            }
        }

        return new int[]{hvx, hvy};
    }

    // Simulate horizontal left movement (collision detection only)
    public final void sweepHorizontalLeft(Controller m, int yTop, int yBottom, int velX, int velY) {
        // Mirrors trySweepLeft's probe choice and stop position on the cursor. A hit zeroes only
        // xStepsLeft and sets prevVelX, with no sprite check and no handleStop.
        int collTopLeftX, collTopLeftY, collBottomLeftY;

        if (xStepsLeft == xCrossings) {
            if (xCrossings == 1) {
                collTopLeftX = (savedX >> 10) + (prevVelX >> 10) % m.tileWidth + hitLeft;
            } else {
                int mod = (savedX >> 10) + hitLeft;
                mod = mod % m.tileWidth;
                collTopLeftX = (savedX >> 10) + hitLeft - mod;

                if (mod == 0 && xOffset == 0) {
                    if (xCrossings >= 2) {
                        xOffset = -(m.tileWidth << 10);
                    }
                }
            }
        } else if (xStepsLeft == 1) {
            if (xCrossings >= 2) {
                collTopLeftX = ((savedX + xOffset) >> 10) + hitLeft;
            } else {
                collTopLeftX = (savedX >> 10) - m.tileWidth + hitLeft;
            }
        } else {
            collTopLeftX = (savedX >> 10) - m.tileWidth + hitLeft;
        }

        collTopLeftY = (savedY >> 10) + yTop;

        if ((velY <= 0)) {
            collBottomLeftY = (savedY >> 10) + yBottom - m.tileHeight;
        } else {
            collBottomLeftY = (savedY >> 10) + yBottom;
        }

        // Check collision - if collision, calculate stopping position
        int x = collTopLeftX;
        for (int y = collTopLeftY; y <= collBottomLeftY;
             y += (collBottomLeftY - y >= m.tileHeight) ? m.tileHeight : (collBottomLeftY - y)) {

            int collPoint = m.tileAt(x, y);
            if (collPoint == 1) {
                // Collision detected - stop at tile boundary
                xStepsLeft = 0;
                if (x >= 0) {
                    prevVelX = (((x / m.tileWidth + 1) * m.tileWidth + 1) - hitLeft << 10) - savedX;
                } else {
                    prevVelX = ((x / m.tileWidth * m.tileWidth + 1) - hitLeft << 10) - savedX;
                }
                return;
            }

            if (collBottomLeftY == y){
                break;
            }
        }

        // No collision - apply full movement
        prevVelX = (x - hitLeft << 10) - savedX;  
        if (xStepsLeft > 0) {
            xStepsLeft--;
        }
    }

    // Simulate horizontal right movement (collision detection only)
    public final void sweepHorizontalRight(Controller m, int yTop, int yBottom, int velX, int velY) {
        // Mirrors trySweepRight on the cursor, without pushing, the blocksEntity hook or
        // handleStop.
        int collTopRightX, collTopRightY, collBottomRightY;

        if (xStepsLeft == xCrossings) {
            if (xCrossings == 1) {
                collTopRightX = (savedX + prevVelX >> 10) + hitRight;
            } else {
                int mod = (savedX >> 10) + hitRight;
                mod = mod % m.tileWidth;

                if (mod == 0) {
                    collTopRightX = (savedX >> 10) + hitRight;
                } else {
                    collTopRightX = (savedX >> 10) + hitRight + m.tileWidth - mod;
                }

                if (mod == 0 && xCrossings >= 2) {
                    if (xOffset < m.tileWidth << 10) {
                        xOffset += (m.tileWidth) << 10;
                    }
                }
            }
        } else if (xStepsLeft == 1) {
            if (xCrossings >= 2) {
                collTopRightX = ((savedX + xOffset) >> 10) + hitRight;
            } else {
                collTopRightX = (savedX >> 10) + (m.tileWidth) + hitRight;
            }
        } else {
            collTopRightX = (savedX >> 10) + m.tileWidth + hitRight;
        }

        collTopRightY = (savedY >> 10) + yTop;

        if ((velY <= 0)) {
            collBottomRightY = (savedY >> 10) + yBottom - m.tileHeight;
        } else {
            collBottomRightY = (savedY >> 10) + yBottom;
        }

        // Check collision
        int x = collTopRightX;
        for (int y = collTopRightY; y <= collBottomRightY;
             y += collBottomRightY - y >= m.tileHeight ? m.tileHeight : collBottomRightY - y) {

            int collPoint = m.tileAt(x, y);

            if (collPoint == 1) {
                // Collision detected
                xStepsLeft = 0;
                prevVelX = (((x / m.tileWidth) * m.tileWidth - 1) - hitRight << 10) - savedX;
                return;
            }

            if (collBottomRightY == y) {
                break;
            }
        }

        // No collision
        prevVelX = (x - hitRight << 10) - savedX;
        if (xStepsLeft > 0) {
            xStepsLeft--;
        }
    }

    // Simulate vertical up movement (collision detection only)
    public final void sweepVerticalUp(Controller m, int xLeft, int xRight, int yTop, int velX, int velY) {
        // Mirrors trySweepUp on the cursor; a hit changes only yStepsLeft and prevVelY, and a free
        // step leaves accelY and onGround alone.
        int collTopLeftX = 0;
        int collTopLeftY = 0;

        if (yStepsLeft == yCrossings) {
            if (yCrossings == 1) {
                collTopLeftY = (savedY + prevVelY >> 10) + hitTop;
            } else {
                int mod = (savedY >> 10) + hitTop;
                mod = mod % tileMap.tileHeight;
                collTopLeftY = (savedY >> 10) + hitTop - mod;

                if (mod == 0 && yCrossings >= 2) {
                    if (yOffset == 0) {
                        yOffset = -(m.tileHeight) << 10;
                    }
                } else if (yCrossings >= 2) {
                    if (yOffset != 0) {
                        collTopLeftY = (savedY >> 10) + hitTop - mod;
                    }
                }
            }
        } else if (yStepsLeft == 1) {
            if (yCrossings >= 2) {
                collTopLeftY = ((savedY + yOffset) >> 10) + hitTop;
            } else {
                collTopLeftY = (savedY >> 10) + hitTop - m.tileHeight;
            }
        } else {
            collTopLeftY = (savedY >> 10) + hitTop - m.tileHeight;
        }

        collTopLeftX = (savedX >> 10) + xLeft;
        int collTopRightX = (savedX >> 10) + xRight;

        // Check collision
        int y = collTopLeftY;
        for (int x = collTopLeftX; x <= collTopRightX;
             x += (collTopRightX - x >= m.tileWidth) ? m.tileWidth : (collTopRightX - x)) {
            int collPoint = m.tileAt(x, y);
            if (collPoint == 1) {
                // Collision detected
                yStepsLeft = 0;
                if (y >= 0) {
                    prevVelY = (((y / m.tileHeight + 1) * m.tileHeight + 1) - yTop << 10) - savedY;
                } else {
                    prevVelY = ((y / m.tileHeight * m.tileHeight + 1) - yTop << 10) - savedY;
                }
                return;
            }
            if (collTopRightX == x) {
                break;
            }
        }

        // No collision
        prevVelY = (y - hitTop << 10) - savedY;
        if (yStepsLeft > 0) {
            yStepsLeft--;
        }
    }

    // Simulate vertical down movement (collision detection only)
    public final void sweepVerticalDown(Controller m, int xLeft, int xRight, int yBottom, int velX, int velY) {
        int collBottomLeftX = 0;
        int collBottomLeftY = 0;

        if (yStepsLeft == yCrossings) {
            if (yCrossings == 1) {
                collBottomLeftY = (savedY + prevVelY >> 10) + hitBottom;
            } else {
                int mod = (savedY >> 10) + hitBottom;
                mod = mod % tileMap.tileHeight;
                if (mod == 0) {
                    collBottomLeftY = (savedY >> 10) + hitBottom;
                    // From a boundary start, this differs from trySweepDown. A zero yOffset
                    // becomes one tile and the first step stays in place, but a non-zero yOffset
                    // makes the first step probe a full tile below.
                    if (yOffset == 0 && yCrossings >= 2) {
                        yOffset = (tileMap.tileHeight) << 10;
                    } else if (yOffset != 0 && yCrossings >= 2) {
                        collBottomLeftY = (savedY >> 10) + hitBottom + tileMap.tileHeight - mod;
                    }
                } else {
                    collBottomLeftY = (savedY >> 10) + hitBottom + tileMap.tileHeight - mod;
                }
            }
        } else if (yStepsLeft == 1) {
            if (yCrossings >= 2) {
                collBottomLeftY = ((savedY + yOffset) >> 10) + hitBottom;
            } else {
                collBottomLeftY = (savedY >> 10) + m.tileHeight + hitBottom;
            }
        } else {
            collBottomLeftY = (savedY >> 10) + m.tileHeight + hitBottom;
        }

        collBottomLeftX = (savedX >> 10) + xLeft;
        int collBottomRightX = (savedX >> 10) + xRight;

        // Check collision
        int y = collBottomLeftY;
        for (int x = collBottomLeftX; x <= collBottomRightX;
             x += (collBottomRightX - x >= m.tileWidth) ? m.tileWidth : (collBottomRightX - x)) {
            int collPoint = m.tileAt(x, y);

            if (collPoint == 1) {
                // Collision detected
                yStepsLeft = 0;
                // The same landing placement as trySweepDown, with the bottom edge on the blocking
                // row's top boundary, but without the saved-spot bookkeeping.
                prevVelY = ((y / m.tileHeight * m.tileHeight) - yBottom << 10) - savedY;
                return;
            }

            if (collBottomRightX == x) {
                break;
            }
        }

        // No collision
        prevVelY = (y - hitBottom << 10) - savedY;
        if (yStepsLeft > 0) {
            yStepsLeft--;
        }
    }
    
     /**
      * Runs after every tile hit in the trySweep methods. Only kinds 8 and 13 do anything here,
      * passing null to canCollideWith.
      */
     public final void handleStop(){
        
          if (kind == 8 || kind == 13){
              
              canCollideWith(null);
              
          } 
    }
    
}
