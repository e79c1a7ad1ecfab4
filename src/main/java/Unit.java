/**
 * A player actor. players 0-4 are one team and 5-9 the other; the same class holds the 20-entry
 * roster (GameCanvas.units, 0-9 and 10-19 by team) and the portrait of the player screens
 * (GameCanvas.dialog). For a drawn unit, flags is the palette (team 0/1 plus depth) and layer
 * the roster column 0-9 whose head frames it wears.
 */
public class Unit extends Entity {

    public Unit(int spriteSetIndex, int animId) {
        super(spriteSetIndex, animId);
        // -1 means no cell and no linked unit.
        cell = -1;
        linkFront = -1;
        linkLead = -1;
        linkPartner = -1;
        linkRear = -1;
    }

    /**
     * Reads a 14-byte player record: byte 1 is the palette base and byte 2 the head row in sprite
     * sheet 1. The record is kept for its ratings, bytes 5 to 13. The caller sets flags and layer.
     */
    public void setAttributes(byte[] record) {
        attributes = record;
        depth = record[1];
        skinIndex = record[2];
    }

    /**
     * A substitution: this court unit takes over roster entry rosterIndex of GameCanvas.units,
     * with its record, palette, roster column and stamina.
     */
    public void assignSlot(byte rosterIndex) {
        Unit entry = GameCanvas.units[rosterIndex];
        setAttributes(entry.attributes);
        flags = entry.flags;
        layer = entry.layer;
        stamina = entry.stamina;
    }

    /**
     * Keeps the current facing.
     */
    public void setAnim(int animId) {
        setAnim(animId, variant);
    }

    /**
     * The timer restarts; callers that want to keep it save and restore elapsedTicks around the
     * call.
     */
    public void setState(int state) {
        menuLocked = state;
        elapsedTicks = 0;
        // behaviour: issue "Play a match"
    }

    public void update() {
        // behaviour: issue "Play a match"
    }

    public void setPhase(int phase) {
        // behaviour: issue "Play a match"
    }

    public void refresh() {
        // behaviour: issue "Play a match"
    }

    public void reset() {
        // behaviour: issue "Play a match"
    }

    public void resetPosition() {
        // behaviour: issue "Play a match"
    }

    public void activate() {
        // behaviour: issue "Play a match"
    }

    public int getSpriteId() {
        // behaviour: issue "Play a match"
        return 0;
    }

    /**
     * Only a score above 0 makes this unit a pass target.
     */
    public int scoreFor(int votes) {
        // behaviour: issue "Play a match"
        return 0;
    }

    /**
     * Called once targetX and targetY are set.
     */
    public void applyMove() {
        moved = true;
        // behaviour: issue "Play a match"
    }

    /**
     * Another unit is taking this unit's cell.
     */
    public void leaveCell() {
        cell = -1;
        // behaviour: issue "Play a match"
    }

    // The state set by setState, and its sub-state or script step.
    public int menuLocked;
    public int selectedSlot;
    // Two 16-bit halves: the low one is set while the unit's team attacks, the high one while it
    // defends (action 12 swaps them). 4 is a plain player and 2 the controlled one.
    public int statValues;
    // Holds the ball.
    public boolean active;
    // Plays for the team of units 0-4.
    public boolean savedX;
    public int targetIndex;
    public int markTarget;
    public int cell;
    public int homeCell;
    // The formation slot 0-4.
    public int slot;
    public int linkFront;
    public int linkLead;
    public int linkPartner;
    public int linkRear;
    public boolean moved;
    public long timeout;
    public int role;
    public int canContinue;
    public int allowBonus;
    public int redrawNeeded;
    public int autoMode;
    public int paletteMode;
    public int overlayIndex;
    // Set once the walk of state 19 reaches targetX, targetY.
    public boolean difficulty;
    public int stamina;
    public int morale;
    public int turnRate;
    public int homePosition;
    public int depth;
    public int skinIndex;
    public int speed;
    // Read by Entity.findNearestIndex.
    public boolean reversed;
    public byte[] attributes;

    // Left, top, right, bottom offsets (8.8) that Entity.overlaps gives every entity. Values
    // unknown: zero.
    static final int[] collisionBox = new int[4];
    static int maxStamina;
    // maxStamina for each GameCanvas.level 0-3. Values unknown: zero.
    static final int[] staminaLevels = new int[4];
    // Percentages for the CPU side's ratings. Values unknown: zero. By GameCanvas.difficulty 0-2.
    static final int[] difficultyScale = new int[3];
    // Player ids: the contest list (mode 16) and the training list (mode 8). The first ten make
    // the team when teams are not custom; entries from 5 on are unlocked one by one. Values
    // unknown: zero.
    static final int[] penaltyLineup = new int[15];
    static final int[] trainingLineup = new int[15];
    // Contest scores: totals in 0-1, side A per round in 2-6, side B in 7-11.
    static final int[] periodScores = new int[12];
    // Training target score of each level 0-7. Values unknown: zero.
    static final int[] targets = new int[8];
    // Entries 12-15 are shown on the info panel.
    static final int[] stats = new int[16];
    static byte[] attemptResults;
    static int attemptIndex;
    static int attemptsLeft;
    static int attemptsScored;
    static int shotCount;
    static boolean attemptDone;
    static int stageIndex;
    static boolean extraMode;
    static int matchPhase;
    static int selectedUnit;
    static int controlledUnit;
    static int passTarget;
    static int shotTaker;
    static int actionCounter;
    static int comboCount;
    static int tackleCount;
    static int foulCount;
    static boolean foulPending;
    static boolean freeKickPending;
    static boolean controlsLocked;
    // The hint over the controlled player shows while hintStep is 0-4.
    static int hintStep = -1;
    static int hintTime;
    // Drawn for one frame, then cleared by the canvas.
    static boolean showMarker;
    static boolean showPointer;
    static int pointerDir;
    static int revealHeight;
    static int timeLeft;
    // Tutorial restriction bits.
    static int flagBits;
    static int frame;
    static int category;
    static int flag;
    static boolean resetPending;
    // Set by tutorial step 7 once its scripted players are in place.
    static boolean tutorialCue;
    // A pass target forced on its own team; -1 for none.
    static int pickIndex = -1;
    static int selectedBars;
    static boolean teamAlert;
    static int rowCounts;
    static int animOffset;
    static int iconIds;
    static int promoState;
    // Cleared by GameCanvas.setComboMode(0).
    static boolean comboActive;
    static boolean frameStarted;
}
