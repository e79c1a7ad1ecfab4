import javax.microedition.lcdui.Graphics;

/**
 * The ball. offsetY is its height above the court; activeIndex is the player holding it and
 * leadIndex the last one who did, -1 for none.
 */
public class Board extends Entity {

    public Board(int spriteSetIndex, int animId) {
        super(spriteSetIndex, animId);
    }

    public void update() {
        // behaviour: issue "Play a match"
    }

    /**
     * Drawn before every sprite, on the court under the ball at any height.
     */
    public void drawShadow(Graphics g) {
        if (isOnScreen()) {
            g.setColor(0);
            g.fillArc(toScreenX(posX) - 4, toScreenY(posY) - 2, 8, 4, 0, 360);
        }
    }

    /**
     * Callers clear with 0, then set 1 (taken), 2 (passed), 4 (shot) or 18 (the pass of action
     * 14).
     */
    public void clearSlot(int state) {
        stateFlags = state;
        // behaviour: issue "Play a match"
    }

    /**
     * The receiver of a pass; kind is 2 when the passer plays animation 134, otherwise 0.
     */
    public void setSlot(int unitIndex, int kind) {
        // behaviour: issue "Play a match"
    }

    /**
     * Takes the shooter's getSpriteId() when a shot is released.
     */
    public void setSpriteId(int spriteId) {
        // behaviour: issue "Play a match"
    }

    public boolean hasSelection() {
        return activeIndex != -1;
    }

    public boolean isOpen() {
        // behaviour: issue "Play a match"
        return false;
    }

    public boolean isCursorOn() {
        // behaviour: issue "Play a match"
        return false;
    }

    public boolean isFinished() {
        // behaviour: issue "Play a match"
        return false;
    }

    public int activeIndex;
    public int leadIndex;
    public int speed;
    public int moveCount;

    // A player index 0-9.
    static int focusSlot;
    static int countdown;
    static boolean showBars;
}
