/*
 * A sprite-backed game object whose positions are fixed point with 8 fraction bits (pixel = value
 * >> 8), plus geometry helpers shared by all such objects. setAnim or setSequence picks an
 * animation. draw renders the current frame through GameCanvas.sprites[sheetIndex], then
 * advanceFrame steps it with updateFrame and moves on to the next animation of a three-step
 * sequence. Static helpers turn positions into screen pixels, clamp points to a slanted playfield,
 * test box overlap and estimate distance. moveToward steps an entity toward a point, and
 * findNearestIndex searches one half of GameCanvas.players.
 */
import javax.microedition.lcdui.Graphics;

public class Entity {

    public Entity(int spriteSetIndex, int animId) {
        // Setting -1 first makes setAnim see a change and reset the frame state for the first
        // animation.
        this.animId = -1;
        looping = true;
        palette = 0;
        rosterColumn = -1;
        sheetIndex = spriteSetIndex;
        setAnim(animId, 0);
    }
    
    /**
     * A delay of 0 applies the effect at once on this entity's channel; any other delay queues it
     * with that delay.
     */
    public final void postAction(int effectId, int delay) {
        if (delay == 0) {
            GameCanvas.applyAction(channel, effectId);
            
        } else {
            GameCanvas.queueEvent(channel, effectId, delay);
        }
    }

    public final boolean hasFlag(int flag) {
        return ((stateFlags & flag) != 0);
    }

    public static int toScreenX(int value) {
        // Example: posX 5120 is pixel 20, then the camera offset is subtracted and the shake
        // offset added.
        return (value >> 8) - GameCanvas.cameraX + GameCanvas.shakeX;
    }    
    
    public static int toScreenY(int value) {
        return (value >> 8) - GameCanvas.cameraY + GameCanvas.shakeY;
    }
    
    public static int distSquared(int x1, int y1, int x2, int y2) {
        // The subtraction binds tighter than the shift, so the gap is turned into pixels before
        // squaring, which keeps the squares small.
        int deltaX = x1 - x2 >> 8;
        int deltaY = y1 - y2 >> 8;
        return (deltaX * deltaX) + (deltaY * deltaY);
    }

    /**
     * bounds holds left, top, right and bottom offsets in position units. A null boundsA means
     * this entity's own bounds, and the other entity always uses its own. Edges that only touch
     * still count as overlap.
     */
    public final boolean overlapsBox(int[] boundsA, Entity other) {
        if (boundsA == null) {
            boundsA = bounds;
        }
        
        if (posX + boundsA[0] > other.posX + other.bounds[2] ||
            posX + boundsA[2] < other.posX + other.bounds[0] ||
            posY + boundsA[1] > other.posY + other.bounds[3] ||
            posY + boundsA[3] < other.posY + other.bounds[1]) {
            return false;
        }
        return true;
    }

    /**
     * True when the horizontal span from x1 to x2 at height y meets ent's box, edges included.
     */
    public static boolean containsPoint(int x1, int x2, int y, Entity ent) {
        if (x1 > ent.posX + ent.bounds[2] ||
            x2 < ent.posX + ent.bounds[0] ||
            y > ent.posY + ent.bounds[3] ||
            y < ent.posY + ent.bounds[1]) {
            return false;
        }
        return true;
    }

    /**
     * Both entities are tested with the single shared Unit.collisionBox, not their own bounds.
     */
    public final boolean overlaps(Entity other) {
        if (posX + Unit.collisionBox[0] > other.posX + Unit.collisionBox[2] ||
            posX + Unit.collisionBox[2] < other.posX + Unit.collisionBox[0] ||
            posY + Unit.collisionBox[1] > other.posY + Unit.collisionBox[3] ||
            posY + Unit.collisionBox[3] < other.posY + Unit.collisionBox[1]) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Checks only the horizontal pixel span from hitOffsets[0] to hitOffsets[1] against the
     * 176-pixel-wide view at cameraX; vertical position is not tested.
     */
    public final boolean isOnScreen() {
        if (((posX >> 8) + hitOffsets[1]) < GameCanvas.cameraX ||
            ((posX >> 8) + hitOffsets[0]) > GameCanvas.cameraX + 176) {
            return false;
        } else {
            return true;
        }
    }

    public final void clampPos() {
        int[] points = Entity.clampToPlayfield(posX, posY);
        posX = points[0];
        posY = points[1];
    }

    public final void clampTarget() {
        int[] points = Entity.clampToPlayfield(targetX, targetY);
        targetX = points[0];
        targetY = points[1];
    }

    /**
     * Returns a new array. y is clamped to the range 26368 to 55296. The left edge runs from 14336
     * at the top to 4608 at the bottom, and the right edge from 105472 to 115200. For example, x 0
     * at y 40832 (halfway down) becomes 14336 - 4864 = 9472.
     */
    public static int[] clampToPlayfield(int x, int y) {
        int[] points = new int[] {
            x, y
        };
        
        if (y < 26368) {
            points[1] = 26368;
        } else if (y > 55296) {
            points[1] = 55296;
        }
        
        // the playfield's left and right edges are slanted
        int val = 0;
        if (x < 14336) {
            val = 14336 - 9728 * (points[1] - 26368) / 28928;
            if (val <= x) {
                return points;
            }
        } else {
            if (x <= 105472) {
                return points;
            }
            
            val = 105472 + 9728 * (points[1] - 26368) / 28928;
            if (val >= x) {
                return points;
            }
        }
        points[0] = val;
        return points;
    }
    
    /**
     * With no sprite sheet loaded, only animId is recorded. Otherwise the variant is always set
     * and any sequence is cancelled, but frame state resets only on a real change. Passing -1
     * keeps the running animation and changes only the variant.
     */
    public final void setAnim(int animId, int newVariant) {
        if (GameCanvas.sprites[sheetIndex] == null) {
            this.animId = animId;
        } else {
            variant = newVariant;
            animSequence = null;
            
            if (animId != this.animId && animId != -1) {                
                this.animId = animId;
                frameIndex = 0;
                frameTick = 0;
                elapsedTicks = 0;
                animDone = false;
            }
        }
    }
    
    /**
     * Chains up to three animations, which advanceFrame plays in order. A -1 in a later slot keeps
     * the one before it playing.
     */
    public final void setSequence(int animIdA, int animIdB, int animIdC) {
        if (GameCanvas.sprites[sheetIndex] == null) {
            this.animId = animIdA;
        } else {
            sequenceStep = 0;
            animSequence = new int[3];
            animSequence[0] = animIdA;
            animSequence[1] = animIdB;
            animSequence[2] = animIdC;            
            animId = animIdA;
            frameIndex = 0;
            frameTick = 0;
            elapsedTicks = 0;
            animDone = false;
        }
    }
    
    public static int randomRange(int min, int max) {
        if (min >= max) {
            return min;
        } else {
            // The mask clears the sign bit, so the result lies in [min, max).
            return min + (GameCanvas.random.nextInt() & 0x00FFFFFF) % (max - min);
        }
    }

    public void draw(Graphics g, boolean animate) {
        if (GameCanvas.sprites[sheetIndex] != null) {            
            if (isOnScreen()) {
                GameCanvas.sprites[sheetIndex].drawFrame(g, animId, frameIndex, toScreenX(posX), 
                        toScreenY(posY - offsetY), variant, 0, 0, palette, rosterColumn);
            }
            advanceFrame(animate);
        }
    }
    
    public final void advanceFrame(boolean doUpdate) {
        if (doUpdate) {
            updateFrame();
            // looping is set back to true after each update, so a caller that wants an animation
            // to hold on its last frame must clear it again before every advanceFrame.
            looping = true;
		
            if (animSequence != null && animDone && sequenceStep < 2) {// start new frame sequence
                sequenceStep++;
                
                // A -1 slot still uses up a step, so the sequence ends while the previous
                // animation keeps running.
                if (animSequence[sequenceStep] != -1) {
                    animId = animSequence[sequenceStep];
                    frameIndex = 0;
                    frameTick = 0;
                    elapsedTicks = 0;
                    animDone = false;
                }                        
            }            
        }
    }

    public final void updateFrame() {
        // A negative frameTick freezes the animation, and elapsedTicks stops counting too.
        if (frameTick < 0) {
            return;
        }
        elapsedTicks++;
        // animDone is true only after the one call that runs past the last frame.
        animDone = false;
        
        int ticks;
        // A frame duration of 0 holds that frame for good.
        if ((ticks = GameCanvas.sprites[sheetIndex].getFrameDuration(animId, frameIndex)) == 0) {
            return;
        }
        frameTick++;
        
        // A frame of duration 3 stays up for three calls: frameTick reaches 1, then 2, and on 3
        // the frame advances. A non-looping animation then stays on its last frame.
        if (ticks > frameTick) {
            // nothing to update
        } else {
            frameTick = 0;
            frameIndex++;
                                
            if (frameIndex >= GameCanvas.sprites[sheetIndex].getFrameCount(animId)) {
                frameIndex = (looping) ? 0 : frameIndex - 1;
                animDone = true;
            }
                                
        }
    }
    
    /**
     * Estimates the length as larger + smaller² × 110 / 256 / larger. For example, 4000 and 3000
     * give 4000 + 966 = 4966, against an exact 5000.
     */
    public static int approxDistance(int deltaX, int deltaY) {
        int x = deltaX;
        if (x < 0) {
            x = -x;
        }
        
        int y = deltaY;
        if (y < 0) {
            y = -y;
        }
        
        int result;
        if (y >= x) {
            result = x;
            x = y;
            y = result;
        }
        
        if (x == 0) {
            return 0;
        }
        
        // Below 4400, y × y × 110 stays under the int limit (4400² × 110 = 2,129,600,000). Larger
        // values are shifted to pixels first, which loses the fraction bits.
        if (y < 4400) {
            return x + (y * (y * 110) / x >> 8);
        } else {
            return x + (y >> 8) * (y >> 8) * 110 / (x >> 8);
        }
    }
    
    /**
     * Returns true on arrival and snaps exactly to the target when it is within one step.
     * Otherwise the gap is scaled to about speed, and moveDx and moveDy keep the last step. A
     * speed of 0 or less returns false and does not move.
     */
    public final boolean moveToward(int destX, int destY, int speed) {
        if (speed <= 0) {
            return false;
        }
        
        int deltaY = destY - posY;
        int deltaX = destX - posX;
        
        int distance;
        if ((distance = Entity.approxDistance(deltaX, deltaY)) == 0) {
            return true;
        }
        
        if (distance <= speed) {
            moveDx = deltaX;
            moveDy = deltaY;
            posX += moveDx;
            posY += moveDy;
            return true;
        }
        
        moveDx = deltaX * speed / distance;
        moveDy = deltaY * speed / distance;
        posX += moveDx;
        posY += moveDy;
        return false;
    }
    
    /**
     * Searches indices 0 to 4 for the first team and 5 to 9 otherwise, skipping excludeIndex, and
     * returns 0 only if nothing is closer than Integer.MAX_VALUE.
     */
    public final int findNearestIndex(boolean firstTeam, int excludeIndex, boolean preferFront) {
        int closestDist = Integer.MAX_VALUE;
        int targetIndex = 0;
        
        int loopStart = 0;
        if (!firstTeam) {
            loopStart = 5;
        }
                        
        int loopEnd = 9;
        if (firstTeam) {
            loopEnd = 4;            
        }
                        
        int relationSign = 1;
        // Multiplying positions by relationSign lets one comparison serve both directions of play.
        if (firstTeam != attacksRight) {
            relationSign = -1;
        }
                        
        for (int playerIdx = loopStart; playerIdx <= loopEnd; playerIdx++) {
            if (playerIdx != excludeIndex) {
                // y is doubled before measuring, so vertical gaps count twice as much as
                // horizontal ones.
                int sqrDist = Entity.distSquared(posX, posY << 1, GameCanvas.players[playerIdx].posX, 
                        GameCanvas.players[playerIdx].posY << 1);
                
                if (preferFront) {
                    boolean match = false;
                    if (GameCanvas.players[playerIdx].reversed) {                    
                        if (GameCanvas.players[playerIdx].posX * relationSign < this.posX * relationSign) {
                            match = true;
                        }
                    } else if (GameCanvas.players[playerIdx].posX * relationSign > this.posX * relationSign) {
                        match = true;
                    }
                    
                    if (match) {
                        // Quadrupling the squared distance means a flagged player wins only if it
                        // is more than twice as close as the others.
                        sqrDist <<= 2;
                    }
                }
                
                if (closestDist > sqrDist) {
                    closestDist = sqrDist;
                    targetIndex = playerIdx;
                }
            }
        }
        
        return targetIndex;
    }
    
    public int sheetIndex;
    public int animId;
    public int variant;
    public int frameIndex;
    public int frameTick;
    public int elapsedTicks;
    public boolean animDone;
    public int palette;
    public int rosterColumn;    
    public int posX;
    public int posY;
    /**
     * Subtracted from posY when drawing, so the sprite is raised without moving its position.
     */
    public int offsetY;
    public int targetX;
    public int targetY;
    public int[] bounds = new int[4];
    public int channel;
    public int reservedA;
    /**
     * Bit set tested by hasFlag.
     */
    public int stateFlags;
    public int weight;
    public boolean attacksRight;
    public boolean scripted;
    public int[] hitOffsets = new int[2];
    public int[] animSequence;
    public int sequenceStep;
    
    static int instanceCounter;
    
    public int moveDx;
    public int moveDy;
    public boolean looping;
    public int reservedB;
}
