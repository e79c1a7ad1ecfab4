/*
 * Holds one animated sprite's state: a position with 8 fractional bits, a hit box and the current
 * animation, plus static helpers for screen mapping, distance, clamping and random numbers. The
 * constructor and setAnim/setAnimPath pick an animation, and draw renders it through
 * GameCanvas.sprites2 and then calls update, which advances frames through advanceFrame and steps
 * through a queued animation path. Most calls read shared GameCanvas state such as scroll, cursor
 * and game state, so they expect that state to be set first.
 */
import javax.microedition.lcdui.Graphics;

public class RandomUtil {
    public RandomUtil(int spriteIndex, int animId) {
        // animId starts at -1 so the setAnim call below sees a change and resets the frame
        // counters.
        this.animId = -1;
        this.loops = true;
        this.paletteIndex = 0;
        this.transform = -1;
        this.bounds = new int[4];
        this.hitBox = new int[2];
        this.spriteIndex = spriteIndex;
        this.setAnim(animId, 0);
    }

    public final void playSound(final int n, final int n2) {
        // A zero n2 dispatches the sound at once; any other value passes n2 on to
        // GameCanvas.queueEvent.
        if (n2 == 0) {
            GameCanvas.dispatch(this.soundId, n);
            return;
        }
        GameCanvas.queueEvent(this.soundId, n, n2);
    }

    public final boolean hasFlag(final int n) {
        return (this.flagBits & n) != 0x0;
    }

    public static int toScreenX(final int n) {
        // Drops the 8 fractional bits, then shifts by the scroll and cursor offsets to get a pixel
        // coordinate.
        return (n >> 8) - GameCanvas.scrollX + GameCanvas.cursorX;
    }

    public static int toScreenY(final int n) {
        return (n >> 8) - GameCanvas.cameraY + GameCanvas.cursorY2;
    }

    public static int distanceSquared(final int n, final int n2, final int n3, final int n4) {
        // Both deltas are shifted to whole pixels before squaring, which keeps the products small;
        // the result is in pixels squared.
        final int n5 = n - n3 >> 8;
        final int n6 = n2 - n4 >> 8;
        return n5 * n5 + n6 * n6;
    }

    /**
     * bounds holds left, top, right and bottom offsets from the position, and edges that touch
     * count as overlapping. A null array tests with this object's own bounds.
     */
    public final boolean overlaps(int[] array, final RandomUtil randomUtil) {
        if (array == null) {
            array = this.bounds;
        }
        return (this.posX + array[0] <= randomUtil.posX + randomUtil.bounds[2]) && this.posX + array[2] >= randomUtil.posX + randomUtil.bounds[0] && this.posY + array[1] <= randomUtil.posY + randomUtil.bounds[3] && this.posY + array[3] >= randomUtil.posY + randomUtil.bounds[1];
    }

    /**
     * n and n2 are the left and right ends of a horizontal span at height n3; true when that span
     * meets the box horizontally and n3 lies within its vertical range.
     */
    public static boolean containsPoint(final int n, final int n2, final int n3, final RandomUtil randomUtil) {
        return n <= randomUtil.posX + randomUtil.bounds[2] && n2 >= randomUtil.posX + randomUtil.bounds[0] && n3 <= randomUtil.posY + randomUtil.bounds[3] && n3 >= randomUtil.posY + randomUtil.bounds[1];
    }

    public final boolean overlapsBox(final RandomUtil randomUtil) {
        // Both objects are tested with the shared HitBoxes.defaultBox rather than their own
        // bounds.
        return (this.posX + HitBoxes.defaultBox[0] <= randomUtil.posX + HitBoxes.defaultBox[2]) && this.posX + HitBoxes.defaultBox[2] >= randomUtil.posX + HitBoxes.defaultBox[0] && this.posY + HitBoxes.defaultBox[1] <= randomUtil.posY + HitBoxes.defaultBox[3] && this.posY + HitBoxes.defaultBox[3] >= randomUtil.posY + HitBoxes.defaultBox[1];
    }

    public final boolean isOnScreen() {
        // hitBox[0] and hitBox[1] are the left and right pixel extents; the test is horizontal
        // only, against a 240-pixel-wide view.
        return (this.posX >> 8) + this.hitBox[1] >= GameCanvas.scrollX && (this.posX >> 8) + this.hitBox[0] <= GameCanvas.scrollX + 240;
    }

    public final boolean isInView() {
        // True only in game states 5 or 41 with the panel shown and the sprite inside a
        // 60-pixel-wide window that starts at cursorX2 past the scroll position.
        return (GameCanvas.gameState == 5 || GameCanvas.gameState == 41) && GameCanvas.panelVisible && (this.posX >> 8) + this.hitBox[1] >= GameCanvas.cursorX2 + GameCanvas.scrollX && (this.posX >> 8) + this.hitBox[0] <= GameCanvas.cursorX2 + GameCanvas.scrollX + 60;
    }

    public final void clampPosition() {
        final int[] clampToBounds = clampToBounds(this.posX, this.posY);
        this.posX = clampToBounds[0];
        this.posY = clampToBounds[1];
    }

    public final void clampTarget() {
        final int[] clampToBounds = clampToBounds(this.targetX, this.targetY);
        this.targetX = clampToBounds[0];
        this.targetY = clampToBounds[1];
    }

    // Clamps y to a fixed range and x to slanted left and right edges that depend on y.
    public static int[] clampToBounds(final int n, final int n2) {
        // y is clamped first because both slanted edges are computed from the clamped y.
        final int[] array = {n, n2};
        if (n2 < 45312) {
            array[1] = 45312;
        } else if (n2 > 88064) {
            array[1] = 88064;
        }
        final int edge;
        if (n < 30208) {
            // The left edge runs from 30208 at the top y down to 17408 at the bottom y. For
            // example, x = 10000 at y = 88064 gives an edge of 30208 - 12800 = 17408, so x becomes
            // 17408.
            if ((edge = 30208 - 12800 * (array[1] - 45312) / 42752) <= n) {
                return array;
            }
        } else {
            // Any x from 30208 to 156928 is inside at every y.
            if (n <= 156928) {
                return array;
            }
            // The right edge widens from 156928 at the top y to 169728 at the bottom y.
            if ((edge = 156928 + 12800 * (array[1] - 45312) / 42752) >= n) {
                return array;
            }
        }
        array[0] = edge;
        return array;
    }

    public final void setAnim(final int n, final int flags) {
        // When the sprite set is not loaded, only the id is recorded, so the animation starts from
        // frame 0 once the sprite is drawn.
        if (GameCanvas.sprites2[this.spriteIndex] == null) {
            this.animId = n;
            return;
        }
        this.flags = flags;
        this.path = null;
        // Asking for the current animation or -1 keeps the frame position, but the flags are still
        // updated and any queued path is dropped.
        if (n == this.animId || n == -1) {
            return;
        }
        this.animId = n;
        this.frameIndex = 0;
        this.frameTime = 0;
        this.elapsed = 0;
        this.animEnded = false;
    }

    /**
     * Queues three animations to play one after another: update moves to the next entry each time
     * the current one ends.
     */
    public final void setAnimPath(final int n, final int n2, final int n3) {
        if (GameCanvas.sprites2[this.spriteIndex] == null) {
            this.animId = n;
            return;
        }
        this.pathStep = 0;
        (this.path = new int[3])[0] = n;
        this.path[1] = n2;
        this.path[2] = n3;
        this.animId = n;
        this.frameIndex = 0;
        this.frameTime = 0;
        this.elapsed = 0;
        this.animEnded = false;
    }

    public static int randomRange(final int n, final int n2) {
        if (n >= n2) {
            return n;
        }
        // The mask keeps the random value non-negative, so the result lies in [n, n2). An empty or
        // reversed range returns n.
        return n + (GameCanvas.random.nextInt() & 0xFFFFFF) % (n2 - n);
    }

    public void draw(final Graphics graphics, final boolean b) {
        if (GameCanvas.sprites2[this.spriteIndex] == null) {
            return;
        }
        if (this.isOnScreen()) {
            GameCanvas.sprites2[this.spriteIndex].draw(graphics, this.animId, this.frameIndex, toScreenX(this.posX), toScreenY(this.posY - this.offsetY), this.flags, 0, 0, this.paletteIndex, this.transform);
            if (this.isInView()) {
                // A second copy is drawn into GameCanvas.spriteGraphics, offset by cursorX2 and
                // cursorY3 and 3 pixels higher.
                GameCanvas.sprites2[this.spriteIndex].draw(GameCanvas.spriteGraphics, this.animId, this.frameIndex, toScreenX(this.posX) - GameCanvas.cursorX2 - 0, toScreenY(this.posY - this.offsetY) - GameCanvas.cursorY3 - 3, this.flags, 0, 0, this.paletteIndex, this.transform);
            }
        }
        // The animation advances after drawing, so a frame is shown before it is replaced.
        this.update(b);
    }

    public final void update(final boolean b) {
        if (!b) {
            return;
        }
        this.advanceFrame();
        // loops is reset after every advance, so setting it to false affects only the next
        // advance.
        this.loops = true;
        if (this.path != null && this.animEnded && this.pathStep < 2) {
            ++this.pathStep;
            // A -1 entry leaves the current animation running instead of switching.
            if (this.path[this.pathStep] == -1) {
                return;
            }
            this.animId = this.path[this.pathStep];
            this.frameIndex = 0;
            this.frameTime = 0;
            this.elapsed = 0;
            this.animEnded = false;
        }
    }

    public final void advanceFrame() {
        // A negative frameTime freezes the animation; elapsed counts only the calls that are not
        // frozen.
        if (this.frameTime < 0) {
            return;
        }
        ++this.elapsed;
        this.animEnded = false;
        final int a;
        // A frame duration of 0 holds the frame indefinitely.
        if ((a = GameCanvas.sprites2[this.spriteIndex].getFrameDuration(this.animId, this.frameIndex)) == 0) {
            return;
        }
        ++this.frameTime;
        // With a duration of 3, the frame changes on the third call.
        if (a > this.frameTime) {
            return;
        }
        this.frameTime = 0;
        if (++this.frameIndex >= GameCanvas.sprites2[this.spriteIndex].getFrameCount(this.animId)) {
            // Past the last frame, a looping animation wraps to 0 and a non-looping one stays on
            // its last frame; animEnded is true only until the next advance.
            this.frameIndex = (this.loops ? 0 : (this.frameIndex - 1));
            this.animEnded = true;
        }
    }

    // Approximates the length of the vector (n, n2) without a square root.
    public static int approxDistance(int n, int n2) {
        if (n < 0) {
            n = -n;
        }
        if (n2 < 0) {
            n2 = -n2;
        }
        if (n2 >= n) {
            final int n3 = n2;
            n2 = n;
            n = n3;
        }
        if (n == 0) {
            return 0;
        }
        if (n2 < 4400) {
            // The result is max + 110 * min² / (256 * max), about max + 0.43 * min² / max. For
            // (400, 300) this gives 400 + 96 = 496, where the true length is 500. At min = 4400,
            // min² * 110 is about 2.13e9, just under the int limit, so larger values are shifted
            // to pixels before squaring.
            return n + (n2 * n2 * 110 / n >> 8);
        }
        return n + (n2 >> 8) * (n2 >> 8) * 110 / (n >> 8);
    }

    /**
     * Moves at most n3 toward (n, n2) and records the move in stepX and stepY; returns true once
     * the target is reached.
     */
    public final boolean moveToward(final int n, final int n2, final int n3) {
        if (n3 <= 0) {
            return false;
        }
        final int n4 = n2 - this.posY;
        final int n5;
        if ((n5 = approxDistance(n - this.posX, n4)) == 0) {
            return true;
        }
        if (n5 <= n3) {
            this.stepX = n - this.posX;
            this.stepY = n4;
            this.posX += this.stepX;
            this.posY += this.stepY;
            return true;
        }
        // Scales the delta by speed / distance. For example, a distance of 1000 at speed 250 moves
        // a quarter of dx and dy.
        this.stepX = (n - this.posX) * n3 / n5;
        this.stepY = n4 * n3 / n5;
        this.posX += this.stepX;
        this.posY += this.stepY;
        return false;
    }

    // Returns the index of the closest other member of one team; with b2, those on the wrong side count as farther away.
    public final int findNearest(final boolean b, final int n, final boolean b2) {
        int n2 = Integer.MAX_VALUE;
        int n3 = 0;
        // Indices 0–4 are one team and 5–9 the other; index n is skipped, and 0 is returned when
        // no distance beats the starting maximum.
        final int n4 = b ? 0 : 5;
        final int n5 = b ? 4 : 9;
        final int dir = b == this.facingLeft ? 1 : -1;
        for (int i = n4; i <= n5; ++i) {
            if (i != n) {
                // y is doubled, so vertical separation weighs four times as much in the squared
                // distance.
                int n6 = distanceSquared(this.posX, this.posY << 1, GameCanvas.pool[i].posX, GameCanvas.pool[i].posY << 1);
                if (b2 && (GameCanvas.pool[i].reversed ? GameCanvas.pool[i].posX * dir < this.posX * dir : GameCanvas.pool[i].posX * dir > this.posX * dir)) {
                    // Multiplying by 4 doubles the effective distance. Which side counts as wrong
                    // depends on dir and the candidate's reversed flag.
                    n6 <<= 2;
                }
                if (n2 > n6) {
                    n2 = n6;
                    n3 = i;
                }
            }
        }
        return n3;
    }

    public int   spriteIndex;
    public int   animId;
    public int   posX;
    public int   posY;
    public int   offsetY;
    public int   targetX;
    public int   targetY;
    public int   flags;
    public int   stepX;
    public int   stepY;
    public int   soundId;
    public int   frameIndex;
    public int[] hitBox;
    public int   frameTime;
    public int   elapsed;
    public int[] path;
    public int   pathStep;
    public int   state;
    public int   flagBits;
    public int   extraFlags;
    public int   extra;
    public boolean facingLeft;
    public boolean unusedFlag;
    public boolean animEnded;
    public boolean loops;
    public int   paletteIndex;
    public int   transform;
    public int[] bounds;
    static int   instanceCount;
}
