import javax.microedition.lcdui.Canvas;

/**
 * All game state lives in static fields shared by the whole class. players holds 10 units, and the
 * actions treat indices 0 to 4 and 5 to 9 as two groups.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GloftKBPB midlet;
    public static int heldBits;
    public static int allBits;
    public static int menuIndex;
    static int imageWidth;
    static int cameraX;
    static Unit[] players;
    static Entity[] bars;
    static Board sideMenu;
    static int nameIndexB;
    public static boolean flipped;
    static short[] statValues;
    public static int dropMode;
    public static int difficulty;
    static final int[] positionTable;
    static final int[] spawnTable;
    static int screenState;
    static int scrollCursor;
    static boolean[] barFull;
    static boolean allowBonus;
    public static int shakeAmount;
    public static boolean gameOver;
    public static int selectedIndex;
    public static int hoverIndex;
    public static int rotation;
    public static boolean autoPlay;
    public static int bonusScore;
    public static boolean locked;
    public static int lastAction;
    public static boolean cleared;
    public static boolean facingRight;
    public static boolean attackMode;
    public static int attackCooldown;
    public static int chosenSlot;
    public static int attackerIndex;
    public static int leaderIndex;
    public static int stepCount;
    public static int stageCode;
    public static byte[] cooldownFlags;
    public static long nextSpawnTime;
    static byte[] cellOccupant;
    static int flagBits;
    static int enemyMask;
    public static boolean compactScreen;
    public static int animPhase;
    static boolean menuOpen;
    static byte[] saveData;
    static boolean alarmOn;

    /**
     * Runs one numbered action for a unit. Actions 6, 12, 13, 15, 27 and 32 are reached again from
     * other cases, so the order of steps inside each case matters. Unlisted codes do nothing.
     */
    public static void applyAction(int unitIndex, int action) {
        int soundCode;
        switch (action) {
            case 0: {
                // dropMode is 0 for a savedX unit, 1 otherwise.
                dropMode = players[unitIndex].savedX ? 0 : 1;
                for (int i = 0; i < 10; i++) {
                    // Units in state 28 keep it.
                    if (players[i].menuLocked != 28) {
                        players[i].setState(0);
                    }
                    players[i].textTable = -1;
                }
                setLayout(0);
                locked = true;
                menuOpen = true;
                gameOver = true;
                selectedIndex = 0;
                hoverIndex = 0;
                return;
            }
            case 1: {
                for (int i = 0; i < 10; i++) {
                    if (i != unitIndex && players[i].active) {
                        players[i].active = false;
                        Unit unit;
                        int state;
                        if (players[i].menuLocked == 25) {
                            unit = players[i];
                            state = 1;
                        } else {
                            players[i].setState(0);
                            unit = players[i];
                            state = players[i].allowBonus > 0 ? 3 : 2;
                        }
                        unit.setPhase(state);
                    }
                }
                players[unitIndex].setAnim(4);
                players[unitIndex].paletteMode = sideMenu.isOpen() ? 3 : 0;
                // The countdown is set to 10 only when the cursor is on and the active unit shares
                // this unit's savedX side.
                if (sideMenu.isCursorOn()
                        && sideMenu.activeIndex != -1
                        && players[sideMenu.activeIndex].savedX == players[unitIndex].savedX) {
                    Board.countdown = 10;
                }
                sideMenu.clearSlot(0);
                sideMenu.clearSlot(1);
                Board board = sideMenu;
                sideMenu.leadIndex = unitIndex;
                board.activeIndex = unitIndex;
                players[unitIndex].active = true;
                // A pending spawn with no chosen slot turns on attack mode.
                if (chosenSlot == -1 && nextSpawnTime > 0L) {
                    attackMode = true;
                    cleared = true;
                }
                compactScreen = players[unitIndex].mirrored;
                // A zero low half means this unit's value sits in the high half. Action 12 swaps
                // every unit's halves first, which moves this unit's value down into the low half.
                if ((players[unitIndex].statValues & 0xFFFF) == 0) {
                    applyAction(unitIndex, 12);
                    if (chosenSlot == -1) {
                        attackCooldown = 24;
                        facingRight = players[unitIndex].mirrored
                                ? players[unitIndex].gameMode > 59392
                                : players[unitIndex].gameMode < 59392;
                    }
                    if (!players[unitIndex].savedX) {
                        for (int i = 0; i < 10; i++) {
                            // Any earlier 131072 marker is demoted to 262144 before it is
                            // reassigned, so no other unit keeps 131072.
                            if (players[i].statValues == 131072) {
                                players[i].statValues <<= 1;
                            }
                        }
                        players[players[unitIndex].findSlot(true, -1, true)].statValues = 131072;
                    }
                }
                players[unitIndex].canContinue = -1;
                Unit.rowCounts = 0;
                if (players[unitIndex].savedX) {
                    for (int i = 0; i < 10; i++) {
                        // Only savedX units are demoted here; a 2 held by a unit without savedX
                        // stays.
                        if (players[i].savedX && players[i].statValues == 2) {
                            players[i].statValues = 4;
                        }
                    }
                    players[unitIndex].statValues = 2;
                    Unit.animOffset = 0;
                    // Units in states -1, 4, 11, 5, 3, 27, 25 or 28 keep their state. Any other
                    // state is reset to 0 here, or set to 7 in the branch below.
                    if (players[unitIndex].menuLocked != -1
                            && players[unitIndex].menuLocked != 4
                            && players[unitIndex].menuLocked != 11
                            && players[unitIndex].menuLocked != 5
                            && players[unitIndex].menuLocked != 3
                            && players[unitIndex].menuLocked != 27
                            && players[unitIndex].menuLocked != 25
                            && players[unitIndex].menuLocked != 28) {
                        players[unitIndex].setState(0);
                    }
                    players[unitIndex].targetIndex = findTarget(unitIndex, true);
                    placeUnit(unitIndex, true);
                } else if (players[unitIndex].menuLocked != -1
                        && players[unitIndex].menuLocked != 4
                        && players[unitIndex].menuLocked != 11
                        && players[unitIndex].menuLocked != 5
                        && players[unitIndex].menuLocked != 3
                        && players[unitIndex].menuLocked != 27
                        && players[unitIndex].menuLocked != 25
                        && players[unitIndex].menuLocked != 28) {
                    players[unitIndex].setState(7);
                }
                return;
            }
            case 2: {
                if (!players[unitIndex].active || (players[unitIndex].statValues & 0xFFFF) == 0) {
                    return;
                }
                players[unitIndex].active = false;
                sideMenu.clearSlot(0);
                sideMenu.clearSlot(2);
                int saved;
                // The target's savedState is read before setState and written back after it, so
                // the target keeps that value through the state change.
                if (players[unitIndex].titleState == 134) {
                    sideMenu.setSlot(players[unitIndex].targetIndex, 2);
                    saved = players[players[unitIndex].targetIndex].savedState;
                    players[players[unitIndex].targetIndex].setState(15);
                    players[players[unitIndex].targetIndex].selectedSlot = 60;
                } else {
                    sideMenu.setSlot(players[unitIndex].targetIndex, 0);
                    saved = players[players[unitIndex].targetIndex].savedState;
                    players[players[unitIndex].targetIndex].setState(11);
                }
                players[players[unitIndex].targetIndex].savedState = saved;
                players[players[unitIndex].targetIndex].timeout = 7000L;
                Unit.iconIds = 0;
                return;
            }
            case 3: {
                lastAction = -1;
                // The cooldown is reset to 24 unless stageCode is 4 or 6 and the unit is either
                // mirrored with gameMode below 59392 or unmirrored above it. In that case it is
                // only raised to at least 14.
                if (stageCode != 4
                        && stageCode != 6
                        || (players[unitIndex].mirrored
                        ? players[unitIndex].gameMode >= 59392
                        : players[unitIndex].gameMode <= 59392)) {
                    attackCooldown = 24;
                } else if (attackCooldown < 14) {
                    attackCooldown = 14;
                }
                attackMode = false;
                cleared = false;
                shakeAmount = 0;
                setTimer(0);
                int sideOffset = 0;
                if (players[unitIndex].mirrored
                        ? players[unitIndex].gameMode > 27872
                        : players[unitIndex].gameMode < 90912) {
                    sideOffset = 1;
                }
                // The picked unit is always in the other group. Units 0 to 4 pick 8 or 9, and
                // units 5 to 9 pick 3 or 4, with sideOffset adding 1.
                int unitSlot = (unitIndex <= 4 ? 8 : 3) + sideOffset;
                scrollCursor = 0;
                processCommands();
                if ((players[unitSlot].statValues & 0x7FFF0000) != 0) {
                    compactScreen = players[unitSlot].mirrored;
                    applyAction(unitIndex, 12);
                }
                players[unitSlot].gameMode = players[unitIndex].gameMode;
                players[unitSlot].barIcon = 23808;
                applyAction(unitSlot, 13);
                return;
            }
            case 4: {
                if (!players[unitIndex].active || (players[unitIndex].statValues & 0xFFFF) == 0) {
                    return;
                }
                players[unitIndex].active = false;
                sideMenu.clearSlot(0);
                sideMenu.clearSlot(4);
                sideMenu.setSpriteId(players[unitIndex].getSpriteId());
                // barFull index 0 serves savedX units, index 1 the rest.
                Board.showBars = barFull[players[unitIndex].savedX ? 0 : 1];
                return;
            }
            case 5: {
                if ((players[unitIndex].statValues & 0xFFFF) == 0) {
                    return;
                }
                players[unitIndex].statValues = 4;
                if (players[unitIndex].menuLocked != 28
                        && players[unitIndex].menuLocked != 19
                        && players[unitIndex].menuLocked != 27) {
                    players[unitIndex].setState(7);
                }
                // The target gets 2 when this unit is savedX, otherwise 4. Its board cell is freed
                // only for savedX.
                players[players[unitIndex].targetIndex].statValues = players[unitIndex].savedX ? 2 : 4;
                if (players[unitIndex].savedX && players[players[unitIndex].targetIndex].cellIndex != -1) {
                    cellOccupant[players[players[unitIndex].targetIndex].cellIndex] = -1;
                }
                players[unitIndex].reset();
                return;
            }
            case 6: {
                lastAction = -1;
                // Unit 8 or 3 is picked from the focus group, overridden to 3 on screenState 256
                // and to 6 on screenState 32.
                int slot = Board.focusSlot <= 4 ? 8 : 3;
                int mode;
                if (screenState == 256) {
                    mode = 3;
                    slot = mode;
                } else if (screenState == 32) {
                    mode = 6;
                    slot = mode;
                }
                // Only the turn owner flushes queued commands and enqueues command 1.
                if (unitIndex == sideMenu.turnOwner) {
                    scrollCursor = 0;
                    processCommands();
                    enqueueCommand(1, 0, 0);
                }
                if ((players[slot].statValues & 0x7FFF0000) != 0) {
                    compactScreen = players[slot].mirrored;
                    applyAction(unitIndex, 12);
                }
                players[slot].gameMode = players[slot].mirrored ? 1536 : 118016;
                players[slot].barIcon = 39296;
                applyAction(slot, 13);
                attackCooldown = 24;
                gameOver = true;
                autoPlay = false;
                menuIndex = 80;
                return;
            }
            case 7: {
                int sprite = players[unitIndex].mirrored ? 17 : 1;
                int from = players[unitIndex].savedX ? 5 : 0;
                int to = players[unitIndex].savedX ? 9 : 4;
                // savedX units scan units 5 to 9, others 0 to 4, for kind 17 when mirrored or 1 if
                // not. Units in state 27 are skipped.
                for (int j = from; j <= to; j++) {
                    if (players[j].kind == sprite && players[j].menuLocked != 27) {
                        Unit.teamAlert = true;
                        players[j].setPhase(4);
                    }
                }
                return;
            }
            // Unit.selectedBars steps: -1 goes to 2 and flushes commands, and 2 goes to 1. Both
            // then fall through to the layout below. Any other value becomes 2 on screenState 64,
            // or 0 with every other unit reset, and returns without laying out.
            case 10: {
                if (Unit.selectedBars == -1) {
                    allowBonus = false;
                    Unit.selectedBars = 2;
                    lastAction = -1;
                    scrollCursor = 0;
                    processCommands();
                } else {
                    if (Unit.selectedBars != 2) {
                        if (screenState == 64) {
                            Unit.selectedBars = 2;
                        } else {
                            Unit.selectedBars = 0;
                            menuOpen = true;
                            for (int i = 0; i < 10; i++) {
                                if (i != unitIndex) {
                                    players[i].setState(0);
                                }
                            }
                        }
                        return;
                    }
                    Unit.selectedBars = 1;
                }
                menuOpen = false;
                if (screenState == 64) {
                    leaderIndex = 0;
                    players[0].statValues = 2;
                    players[0].active = true;
                    Board board = sideMenu;
                    sideMenu.leadIndex = 0;
                    board.activeIndex = 0;
                    players[0].gameMode = 59392;
                    players[0].barIcon = 39296;
                    players[0].autoMode = compactScreen ? 1 : 3;
                    players[0].ticksLeft = compactScreen ? 0 : 1;
                    players[0].refresh();
                    players[0].selectedSlot = 91;
                    startCountdown(24, 0);
                    menuOpen = true;
                } else {
                    for (int i = 0; i < 10; i++) {
                        if (i == leaderIndex) {
                            players[i].active = true;
                            Board board = sideMenu;
                            sideMenu.leadIndex = i;
                            board.activeIndex = i;
                        } else {
                            players[i].active = false;
                        }
                        players[i].autoMode = compactScreen ? 1 : 3;
                        players[i].ticksLeft = compactScreen ? 0 : 1;
                        players[i].setState(0);
                        Unit unit;
                        int state;
                        if ((players[i].statValues & 0xFFFF) != 0) {
                            int slotIdx = i;
                            // When the leader is not unit 0 or 5, it takes slot 0 or 5. Both
                            // reduce to pair 0 after % 5, and units 0 and 5 take the leader's
                            // pair. With leader 3, unit 3 spawns at pair 0 and units 0 and 5 at
                            // pair 3.
                            if (leaderIndex != 0 && leaderIndex != 5) {
                                int slotIdx2;
                                if (i != 0 && i != 5) {
                                    if (i == leaderIndex) {
                                        slotIdx2 = players[leaderIndex].savedX ? 0 : 5;
                                        slotIdx = slotIdx2;
                                    }
                                } else {
                                    slotIdx2 = leaderIndex;
                                    slotIdx = slotIdx2;
                                }
                            }
                            // Spawn entries come in pairs, gameMode then barIcon, at (slotIdx % 5)
                            // * 2, because % binds before <<. With compactScreen the first value
                            // is mirrored as 118784 - v, a reflection about 59392, which is half
                            // of 118784. v = 51712 gives 67072.
                            players[i].gameMode = !compactScreen
                                    ? spawnTable[slotIdx % 5 << 1]
                                    : 118784 - spawnTable[slotIdx % 5 << 1];
                            players[i].barIcon = spawnTable[(slotIdx % 5 << 1) + 1];
                            unit = players[i];
                            state = 4;
                        } else {
                            // Units whose low half is zero use pairs 5 to 9 instead, so unit 7
                            // reads entries 14 and 15. spawnTable needs at least 20 entries.
                            players[i].gameMode = !compactScreen
                                    ? spawnTable[i % 5 + 5 << 1]
                                    : 118784 - spawnTable[i % 5 + 5 << 1];
                            players[i].barIcon = spawnTable[(i % 5 + 5 << 1) + 1];
                            unit = players[i];
                            // 262144 is 4 << 16, the plain value held in the high half.
                            state = 262144;
                        }
                        unit.statValues = state;
                        players[i].refresh();
                    }
                    Unit unit;
                    Unit[] units;
                    int leaderSlot;
                    // Halving turns the plain 4 into the marker 2, or 262144 into 131072. A leader
                    // above 4 leaves unit 0 with the marker instead.
                    if (leaderIndex <= 4) {
                        unit = players[leaderIndex];
                        units = players;
                        leaderSlot = leaderIndex;
                    } else {
                        unit = players[0];
                        units = players;
                        leaderSlot = 0;
                    }
                    unit.statValues = units[leaderSlot].statValues >> 1;
                }
                sideMenu.clearSlot(0);
                sideMenu.clearSlot(1);
                updateCamera(true);
                return;
            }
            case 11: {
                animPhase = 0;
                cleared = false;
                gameOver = false;
                locked = false;
                // A roll below 10 from randomInRange(0, 100) requests command 6 instead of passing
                // the turn owner to action 17.
                if (Entity.randomInRange(0, 100) < 10) {
                    requestCommand(6);
                } else {
                    applyAction(sideMenu.turnOwner, 17);
                }
                return;
            }
            // Flips every unit's statValues between its low and high 16-bit halves. A value with a
            // nonzero low half is shifted up 16, any other is shifted down 16. The marker 2
            // becomes 2 << 16 = 131072 and back, and the plain 4 becomes 262144, so the checks
            // against 2 or 131072 elsewhere test the same marker in either half.
            case 12: {
                for (int i = 0; i < 10; i++) {
                    int value;
                    if ((players[i].statValues & 0xFFFF) != 0) {
                        players[i].statValues <<= 16;
                        if (players[i].role == 0) {
                            value = Entity.randomInRange(0, 0);
                        } else if (players[i].role == 4 || players[i].role == 3) {
                            value = Entity.randomInRange(0, 0);
                        } else {
                            value = Entity.randomInRange(0, 0);
                        }
                    } else {
                        // The side mask is flagBits for savedX units and enemyMask for the rest.
                        // Bit 16 of it forces a zero roll for roles other than 0, 3 and 4.
                        int flagsOf = players[i].savedX ? flagBits : enemyMask;
                        players[i].statValues >>= 16;
                        if (players[i].role == 0) {
                            value = Entity.randomInRange(5, 15);
                        } else if (players[i].role == 4 || players[i].role == 3) {
                            value = Entity.randomInRange(0, 10);
                        } else if ((flagsOf & 16) != 0) {
                            value = 0;
                        } else {
                            value = Entity.randomInRange(0, 5);
                        }
                    }
                    players[i].canContinue = value;
                    // After the shift, a unit holding the marker always gets canContinue 0,
                    // whatever was rolled above.
                    if (players[i].statValues == 2 || players[i].statValues == 131072) {
                        players[i].canContinue = 0;
                    }
                }
                Unit.iconIds = 0;
                setLayout(3);
                clearHeldBits();
                return;
            }
            case 13: {
                // Mirrored units face right above 59392, others below it.
                facingRight = players[unitIndex].mirrored
                        ? players[unitIndex].gameMode > 59392
                        : players[unitIndex].gameMode < 59392;
                for (int i = 0; i < 10; i++) {
                    players[i].active = false;
                    players[i].allowBonus = 0;
                    players[i].setState(19);
                    players[i].overlayIndex = -1;
                }
                players[unitIndex].active = true;
                players[unitIndex].setFrame(46, players[unitIndex].mirrored ? 0 : 1);
                sideMenu.clearSlot(0);
                sideMenu.clearSlot(1);
                Board board = sideMenu;
                sideMenu.activeIndex = unitIndex;
                board.leadIndex = unitIndex;
                setLayout(2);
                players[unitIndex].setState(10);
                // After all markers are demoted, a savedX unit takes 2 itself. Otherwise the found
                // slot takes 131072, or unit 0 does on screenState 32.
                for (int i = 0; i < 10; i++) {
                    if (players[i].statValues == 2 || players[i].statValues == 131072) {
                        players[i].statValues <<= 1;
                    }
                }
                Unit unit;
                int state;
                if (players[unitIndex].savedX) {
                    unit = players[unitIndex];
                    state = 2;
                } else {
                    Unit[] units;
                    int slot;
                    if (screenState != 32) {
                        units = players;
                        slot = players[unitIndex].findSlot(true, -1, false);
                    } else {
                        units = players;
                        slot = 0;
                    }
                    unit = units[slot];
                    state = 131072;
                }
                unit.statValues = state;
                updateCamera(true);
                return;
            }
            case 14: {
                players[unitIndex].active = false;
                setLayout(3);
                for (int i = 0; i < 10; i++) {
                    if (i != unitIndex) {
                        players[i].setState(0);
                    }
                }
                if (players[unitIndex].savedX) {
                    players[unitIndex].statValues = 4;
                    players[players[unitIndex].targetIndex].statValues = 2;
                }
                sideMenu.clearSlot(0);
                sideMenu.clearSlot(18);
                sideMenu.setSlot(players[unitIndex].targetIndex, 0);
                int state = players[players[unitIndex].targetIndex].savedState;
                players[players[unitIndex].targetIndex].setState(11);
                players[players[unitIndex].targetIndex].savedState = state;
                if (players[unitIndex].savedX && players[players[unitIndex].targetIndex].cellIndex != -1) {
                    cellOccupant[players[players[unitIndex].targetIndex].cellIndex] = -1;
                }
                players[unitIndex].reset();
                facingRight = players[unitIndex].mirrored
                        ? players[unitIndex].gameMode > 59392
                        : players[unitIndex].gameMode < 59392;
                locked = true;
                if (differ(flipped, players[unitIndex].savedX)) {
                    int i = 0;
                    int j = 0;
                    int k = 0;
                    int m = 0;
                    if (difficulty >= 3) {
                        return;
                    }
                }
                return;
            }
            // Puts every unit in state -1 and demotes markers 2 and 131072 to 4 and 262144.
            case 15: {
                for (int i = 0; i < 10; i++) {
                    players[i].setState(-1);
                    if (players[i].statValues == 2 || players[i].statValues == 131072) {
                        players[i].statValues <<= 1;
                    }
                }
                return;
            }
            case 17: {
                if (saveData[2] == 1) {
                    autoPlay = true;
                    alarmOn = false;
                    menuIndex = 120;
                    // bonusScore wraps modulo 50 on the low 16 bits of rotation. With rotation 40
                    // and selectedIndex 45: 45 + 30 = 75 < 90, so the result is (40 + 20) % 50 =
                    // 10. selectedIndex 5 with the same rotation gives 35 < 40, also 10. When the
                    // inner test fails, selectedIndex is kept.
                    bonusScore = selectedIndex > (rotation & 0xFFFF)
                            ? (selectedIndex + 30 < 50 + (rotation & 0xFFFF)
                            ? ((rotation & 0xFFFF) + 50 - 30) % 50
                            : selectedIndex)
                            : (selectedIndex + 30 < (rotation & 0xFFFF)
                            ? ((rotation & 0xFFFF) + 50 - 30) % 50
                            : selectedIndex);
                    soundCode = -1;
                    break;
                }
                // Outcome order: a pending spawn resumes play through action 6. From difficulty 3
                // up, differing entries 0 and 19 of the class's short array statValues end the
                // match through action 27; that array is not the Unit field of the same name.
                // Otherwise action 32 runs.
                if (nextSpawnTime > 0L) {
                    applyAction(sideMenu.turnOwner, 6);
                    return;
                } else if (difficulty >= 3 && statValues[0] != statValues[19]) {
                    applyAction(0, 27);
                    return;
                } else {
                    applyAction(sideMenu.turnOwner, 32);
                    return;
                }
            }
            case 18: {
                // Does nothing unless slot 12 is pending and a spawn time is set.
                if (!sideMenu.isPending(12) || nextSpawnTime <= 0L) {
                    return;
                }
                Entity entity;
                // The slot search runs on sideMenu while it is open, otherwise on bars[1] in
                // compactScreen and on bars[0] if not. The second search below uses the same
                // entity.
                int first = (entity = sideMenu.isOpen() ? sideMenu : bars[compactScreen ? 1 : 0])
                        .findSlot(true, -1, false);
                if (players[first].menuLocked != 27
                        && players[first].menuLocked != 12
                        && players[first].menuLocked != 15
                        && players[first].menuLocked != 25
                        && players[first].menuLocked != 4
                        && players[first].menuLocked != -1) {
                    players[first].setState(12);
                    players[first].selectedSlot = 50;
                }
                // If the first unit does not hold the marker, all markers are demoted and its
                // value halved, turning 4 into 2 or 262144 into 131072.
                if (players[first].statValues != 2
                        && players[first].statValues != 131072) {
                    for (int i = 0; i < 10; i++) {
                        if (players[i].statValues == 2 || players[i].statValues == 131072) {
                            players[i].statValues <<= 1;
                        }
                    }
                    players[first].statValues >>= 1;
                }
                int second = entity.findSlot(false, -1, false);
                if (players[second].menuLocked != 27
                        && players[second].menuLocked != 12
                        && players[second].menuLocked != 15
                        && players[second].menuLocked != 25
                        && players[second].menuLocked != 4
                        && players[second].menuLocked != -1) {
                    players[second].setState(12);
                    players[second].selectedSlot = 50;
                }
                // Only the first and second units remain in state 12.
                for (int i = 0; i < 10; i++) {
                    if (i != first && i != second && players[i].menuLocked == 12) {
                        players[i].setState(0);
                    }
                }
                return;
            }
            case 26: {
                int i = 0;
                while (i <= 9) {
                    Unit unit;
                    int overlay;
                    if (players[i].savedX != players[Board.focusSlot].savedX
                            && players[i].markTarget == Board.focusSlot) {
                        unit = players[i];
                        overlay = 170 + Entity.randomInRange(0, 3);
                    } else {
                        unit = players[i];
                        overlay = 0;
                    }
                    unit.overlayIndex = overlay;
                    i++;
                }
                // This is set after the loop so the focus unit's overlay replaces the value the
                // loop gave it.
                players[Board.focusSlot].overlayIndex = 167 + Entity.randomInRange(0, 5);
                return;
            }
            case 27: {
                attackCooldown = 24;
                attackMode = false;
                cleared = false;
                shakeAmount = 0;
                setTimer(0);
                gameOver = true;
                autoPlay = false;
                applyMode(statValues[0] > statValues[19] ? 7 : 8);
                // A tie counts as false here, which picks mode 8 and sound 3.
                boolean leftWins = statValues[0] > statValues[19];
                for (int k = 0; k <= 9; k++) {
                    Unit unit;
                    int overlay;
                    // Units whose savedX differs from leftWins get overlay 170; the rest get 167
                    // plus a roll of 0 to 5.
                    if (players[k].savedX != leftWins) {
                        unit = players[k];
                        overlay = 170;
                    } else {
                        unit = players[k];
                        overlay = 167 + Entity.randomInRange(0, 5);
                    }
                    unit.overlayIndex = overlay;
                    if (players[k].active) {
                        players[k].setState(0);
                        players[k].allowBonus = 0;
                    }
                }
                soundCode = leftWins ? 4 : 3;
                break;
            }
            case 30: {
                // Runs only for a chosenSlot inside cooldownFlags whose flag is not 1, and never
                // on screenState 32.
                if (chosenSlot < cooldownFlags.length
                        && cooldownFlags[chosenSlot] != 1
                        && screenState != 32) {
                    attackerIndex = unitIndex;
                    stepCount = 0;
                    stageCode = chosenSlot;
                    lastAction = -1;
                    attackMode = false;
                    cleared = false;
                    shakeAmount = 0;
                    setTimer(0);
                    applyAction(unitIndex, 15);
                    // Slots 0, 4, 5 and 6 add to stats 11 and 14 + difficulty.
                    if (chosenSlot >= 4 && chosenSlot <= 6 || chosenSlot == 0) {
                        addStat(attackerIndex, 11, 1);
                        addStat(attackerIndex, 14 + difficulty, 1);
                    }
                    if (chosenSlot == 2) {
                        Effects.playEffect(-1);
                    } else {
                        Effects.playEffect(9);
                    }
                }
                return;
            }
            case 31: {
                lastAction = -1;

                // Difficulty 0 and 1 focus unit 0 when dropMode is 0; difficulty 2 does the
                // reverse. Higher difficulties keep the current focusSlot.
                if ((difficulty == 0 || difficulty == 1)) {
                    Board.focusSlot = (dropMode == 0) ? 0 : 5;

                } else if (difficulty == 2) {
                    Board.focusSlot = (dropMode == 0) ? 5 : 0;
                }

                // A focus in group 0 to 4 picks unit 8, otherwise unit 3.
                int slot = Board.focusSlot <= 4 ? 8 : 3;
                resetLevel();
                scrollCursor = 0;
                processCommands();
                enqueueCommand(1, 0, 0);
                if (difficulty < 4) {
                    if (slot <= 4 && players[0].mirrored || slot > 4 && players[5].mirrored) {
                        cameraX = 10;
                    } else {
                        // For example, imageWidth 40 gives 320 - 10 - 176 = 134.
                        cameraX = imageWidth * 8 - 10 - 176;
                    }
                    for (int i = 0; i < 10; i++) {
                        players[i].setFrame(0, players[i].ticksLeft);
                        players[i].setState(36);
                        // When flipped, units 0 to 4 start below 59392; when not flipped, units 6
                        // to 9 do. All others start above it. The offset is a roll of 30 to 150
                        // shifted left 8, from 7680 to 38400.
                        players[i].gameMode = flipped && i < 5 || !flipped && i > 5
                                ? 59392 - (Entity.randomInRange(30, 150) << 8)
                                : 59392 + (Entity.randomInRange(30, 150) << 8);
                        // barIcon steps by 60 << 8 = 15360 per position in the group, so unit 7
                        // gets 55296 + 30720 = 86016.
                        players[i].barIcon = 55296 + (i % 5 * 60 << 8);
                        players[i].selectedSlot = 303;
                        players[i].active = false;
                    }
                    // 2147418112 is 0x7FFF0000, the same high-half test used in cases 3 and 6. Bit
                    // 31 is not included.
                    if ((players[slot].statValues & 2147418112) != 0) {
                        applyAction(slot, 12);
                    }

                    setLayout(4);
                    players[slot].baseIcon = players[slot].mirrored ? 1536 : 118016;
                    Unit unit = players[slot];
                    unit.baseY = 39296;
                    players[slot].active = true;
                    sideMenu.clearSlot(0);
                    sideMenu.clearSlot(1);
                    Board board = sideMenu;
                    sideMenu.activeIndex = slot;
                    board.leadIndex = slot;
                    menuOpen = false;
                } else {
                    if ((players[0].statValues & 2147418112) != 0) {
                        applyAction(0, 12);
                    }

                    cameraX = 144;

                    for (int i = 0; i < 10; ++i) {
                        players[i].setFrame(0, players[i].ticksLeft);
                        players[i].setState(36);
                        Entity entity = players[i];
                        int[] table;
                        int index;
                        if (flipped) {
                            table = positionTable;
                            index = i;
                        } else {
                            table = positionTable;
                            // Without flipped, the two groups swap table rows: unit 2 reads row 7
                            // and unit 8 reads row 3. Each row is a pair, base icon at index * 2
                            // and base Y at index * 2 + 1, so positionTable needs 20 entries.
                            index = i < 5 ? i + 5 : i - 5;
                        }

                        entity.baseIcon = table[index << 1];
                        entity = players[i];
                        int[] table2;
                        int index2;
                        if (flipped) {
                            table2 = positionTable;
                            index2 = i;
                        } else {
                            table2 = positionTable;
                            index2 = i < 5 ? i + 5 : i - 5;
                        }

                        entity.baseY = table2[(index2 << 1) + 1];
                        players[i].gameMode = flipped && i < 5 || !flipped && i > 5
                                ? 59392 - (Entity.randomInRange(30, 150) << 8)
                                : 59392 + (Entity.randomInRange(30, 150) << 8);
                        Unit unit = players[i];
                        unit.barIcon = 55296 + (i % 5 * 60 << 8);
                        players[i].selectedSlot = 302;
                        players[i].active = false;
                    }

                    sideMenu.clearSlot(0);
                    sideMenu.gameMode = -25600;
                    menuOpen = false;
                }
                return;
            }
            case 32: {
                applyAction(unitIndex, 15);
                attackCooldown = 24;
                attackMode = false;
                cleared = false;
                shakeAmount = 0;
                setTimer(0);
                stageCode = 9;
                Effects.playEffect(-1);
                gameOver = true;
                autoPlay = false;
                stepCount = 0;
                return;
            }
            default:
                return;
        }

        // Reached only from case 27 and the saveData branch of case 17; every other case returns
        // before this.
        Effects.playEffect(soundCode, false);
    }

    //copiar las 9 banderas de la ranura desde los datos guardados
    private static void loadSlotHeader(int slot) {
        byte[] data;
        int offset;
        // Slot 0 reads saveData bytes 22 to 30 and any other slot bytes 31 to 39. cooldownFlags
        // needs at least 9 entries.
        if (slot == 0) {
            data = saveData;
            offset = 22;
        } else {
            data = saveData;
            offset = 31;
        }
        System.arraycopy(data, offset, cooldownFlags, 0, 9);
    }


}
