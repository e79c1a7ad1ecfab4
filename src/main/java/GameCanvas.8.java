import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] palette;

    private static final int SCR_W = 176;
    private static final int SCR_H = 204;

    public static final int KEY_FORWARD_SOFT = 32;
    public static final int KEY_CONFIRM = 8208;
    public static final int KEY_UP_ROT_CW = 4096;
    public static final int KEY_DOWN_ROT_CCW = 256;
    public static final int KEY_LEFT_SLIDE_L = 1048576;
    public static final int SCR_HIGHSCORE = 21;
    public static final int SCR_WARNING_DIALOG = 24;

    public static GloftKBPB midlet;
    public static Display display;
    public static Graphics graphics;
    public static int screenId;
    public static long frameTime;
    public static boolean paused = false;

    public static SpriteSheet[] sprites;

    static int cameraX;
    static int cameraY;
    static int offsetX2;
    static Unit[] players;
    static Entity[] bars;
    static Entity menuBox;
    static Entity[] items;
    static Board board;
    public static int leftCursor;
    public static int opponent;
    static int cursorX;
    static int cursorY;
    public static boolean flagSwap;
    static int levelIndex;
    static int lastEvent;
    static short[] scores;
    static int bonusCount2;
    static short[] bonusTable;
    static int bonusLimit;
    static final int frameCount;
    static byte[][] nameBytes;
    public static int dropMode;
    public static int difficulty2;
    static final int[] boardOrder;
    static String[] nameTable;
    static String[] menuLabels;
    static int gameMode;
    static String lastMessage;
    static String[][] helpText;

    static int panelWidth;
    static boolean flag;
    static long animTime;
    static int selectedItem;
    static int panelX;
    static int panelY;
    static boolean hidden;
    static int panelRow;
    static int comboIndex;
    static int bgmTrack;
    static final int[] leftBounds;
    static int bonusTurns;
    static boolean shaking;
    static boolean ready;
    static int bonusTimer;
    static int inputLock;
    static int flickerLevel;
    public static int delay;
    static int[] barHeights;
    static final int LINE_HEIGHT;
    static int hitCount;
    static boolean soundOn;
    public static int hoverIndex;
    public static boolean autoPlay;
    public static int bonusScore;
    public static int[] order;
    public static int[] priority;
    static byte[] eventQueue;
    static int eventCount;
    public static boolean cleared;
    public static int attackerIndex;
    public static long nextSpawnTime;
    public static boolean compactScreen;
    public static boolean drawingBars;
    public static boolean scrolling;
    public static int msgX;
    public static int lastMenu;
    public static boolean confirmed;
    public static String[] stringTable;
    static int messageTimer;
    static boolean transitioning;
    static boolean alarmOn;
    /**
     * hitCount holds a pending command, and 0 means none. Command 4 is turned into command 5 and
     * returns without clearing, so 5 runs on the next call.
     */
    private static void processCommand() {
        if(hitCount == 0) {
            return;
        }

        if(hitCount == 4) {
            requestCommand(5);
            return;
        }

        if(hitCount == 3) {
            // Only when the low 16 bits of statValues are set does the unit flip compactScreen and
            // get event 12.
            if ((players[attackerIndex].statValues & 0xFFFF) != 0) {
                compactScreen = !players[attackerIndex].flipped;
                players[attackerIndex].postEvent(12 + 1 - 1, 1);
            }

            players[attackerIndex].postEvent(9 + 1, 1);
        } else if(hitCount == 1) {
            setScreen(34, 0);
        } else if(hitCount == 2) {
            board.postEvent(29 + 2, 1);
        } else if (hitCount == 5) {
            soundOn = false;
            if (gameMode != 8 && gameMode != 16) {
                setupMode();
            }

            resetMessage();
        } else if (hitCount == 6) {
            board.postEvent(16 + 1, 1);
        }

        // Every handled command clears itself and sets alarmOn again, undoing requestCommand.
        hitCount = 0;
        alarmOn = true;
    }

    /**
     * This is a step machine over bonusTurns. Each step sets advance to move on through nextStage,
     * or calls setStage itself. Steps 8 and 11 have no handling here.
     */
    private static void updateStage() {
        cleared = false;
        boolean advance = false;

        if(bonusTurns == 0) {
            if (board.moveCount != 0) {
                shaking = true;
                setStage(1, 0);
            }
        } else if (bonusTurns == 1) {
            if (!ready && wasPressed(KEY_CONFIRM)) {
                advance = true;
            } else if (ready) {
                if(players[1].menuLocked == 0 && players[1].animDone) {
                    setStage(2, 1);
                }
            }
        } else if(bonusTurns == 2) {
            players[1].savedY = false;

            if (!ready) {
                if (players[1].gameMode > 59392) {
                    advance = true;
                }
            } else {
                setStage(3, 1);
            }
        } else if(bonusTurns == 3) {
            if(!ready && wasPressed(KEY_CONFIRM)) {
                advance = true;
            } else if(ready) {
                if(players[0].menuLocked == 0 && players[0].animDone) {
                    setStage(4, 0);
                }
            }
        } else if(bonusTurns == 4) {
            if(!ready && board.hasFlag(36)) {
                advance = true;
                shaking = false;
            } else if(ready) {
                if(players[5].menuLocked == 0 && players[5].animDone && players[5].gameMode < 46784) {
                    shaking = true;
                    setStage(5, 5);
                }
            }
        } else if(bonusTurns == 5) {
            if(!ready && players[0].titleState == 155) {
                players[0].targetId = -1;
                ready = true;
            }

            if(ready) {
                setStage(6, 0);
            }
        } else if(bonusTurns == 6) {
            if(!ready) {
                if(wasPressed(KEY_CONFIRM)) {
                    players[0].savedY = false;
                }

                if(players[0].animDone) {
                    advance = true;
                    shaking = false;
                }
            } else if(ready) {
                if(players[0].animDone && players[0].menuLocked == 0) {
                    players[0].setAction(15 + 4);
                    players[0].baseIcon = 101944;
                    players[0].targetY = 38912;
                    players[0].difficulty = false;
                } else if(players[0].menuLocked == 15 + 4 && players[0].difficulty) {
                    shaking = true;
                    setStage(7, 0);
                    players[0].setAction(0);
                }
            }
        } else if(bonusTurns == 7) {
            if(!ready && isHeld(KEY_DOWN_ROT_CCW)) {
                players[0].savedY = false;
                board.savedY = false;
            }

            if(board.isFinished()) {
                ready = true;
                shaking = false;
            }

            if(ready) {
                if(board.hasFlag(1 << 12)) {
                    players[5].savedY = false;
                    players[6].savedY = false;
                }

                if(players[6].gameMode < 59392) {
                    players[6].savedY = true;
                    players[6].playAnim(0, players[6].ticksLeft);
                }

                if(players[5].gameMode < 46784 && players[5].animDone && players[5].menuLocked == 0) {
                    players[5].savedY = true;
                    players[6].savedY = true;
                    players[5].playAnim(1, players[5].ticksLeft);
                    players[6].playAnim(0, players[6].ticksLeft);
                    players[0].targetId = -1;
                    Unit.scripted = true;

                    if(players[0].titleState == 155) {
                        shaking = true;
                        setStage(9, 0);
                    }
                }
            }
        } else if(bonusTurns == 9) {
            if(!ready) {
                players[5].redrawNeeded = 1;

                if(wasPressed(KEY_CONFIRM)) {
                    players[0].savedY = false;
                    players[5].savedY = false;
                    board.savedY = false;

                    ready = true;
                    shaking = false;
                }
            } else {
                if(players[0].animDone && players[0].menuLocked == 0) {
                    players[1].savedY = false;

                    players[5].savedY = true;
                    players[5].playAnim(0, players[5].ticksLeft);

                    players[0].setAction(15 + 4);
                    players[0].baseIcon = 79880;
                    players[0].targetY = 32968;
                    players[0].difficulty = false;

                    players[1].setAction(15 + 4);
                    players[1].baseIcon = 105628;
                    players[1].targetY = 37488;
                    players[1].difficulty = false;
                } else if(players[0].difficulty && players[1].difficulty) {
                    shaking = true;
                    setStage(10, 0);
                }
            }
        } else if(bonusTurns == 10) {
            if(!ready && wasPressed(KEY_CONFIRM)) {
                // Confirm only counts while Unit.frame is in 5..6 or 14..15.
                if (((Unit.frame >= 5 && Unit.frame <= 6) || (Unit.frame >= 14 && Unit.frame <= 15))) {
                    ready = true;
                    players[0].savedY = false;
                    Unit.flags |= (1 << 0);
                    players[0].activate();
                }
            }

            if(players[1].menuLocked == 15) {
                players[1].savedY = false;
            }

            if(ready) {
                if(board.hasFlag(1 << 12) && players[1].menuLocked == 0) {
                    setStage(11, 0);
                    setScreen(SCR_WARNING_DIALOG, 0);
                }
            }
        } else if(bonusTurns == 12) {
            shaking = true;

            if(players[0].selectedSlot == 97 + 12 || players[0].selectedSlot == 97 + 13) {
                if(players[0].gameMode < 94976) {
                    ready = false;

                    if(Unit.comboCount >= 30) {
                        ready = true;

                        if(players[0].gameMode > 85760) {
                            setStage(13, 0);
                            messageTimer = 100;
                        }
                    }
                } else {
                    ready = true;
                }
            }
        } else if(bonusTurns == 13) {
            shaking = true;

            if(!ready && isHeld(KEY_DOWN_ROT_CCW)) {
                players[0].savedY = false;
            }

            if(board.isFinished()) {
                ready = true;
                shaking = false;
            } else if(board.hasFlag((1 << 12) + (1 << 3))) {
                shaking = false;
            }

            if(ready) {
                if(board.hasFlag(KEY_UP_ROT_CW)) {
                    if (players[0].menuLocked == 33) {
                        setStage(11, 0);
                        setScreen(SCR_WARNING_DIALOG, 0);
                    }
                }
            }
        }

        // move on to the next step
        if(advance) {
            nextStage();
        }

        // The left key jumps to the high-score screen, except when bonusTimer is -1, during step
        // 11, or while a command is pending.
        if(bonusTimer != -1 && bonusTurns != 11 && hitCount == 0 && wasPressed(KEY_LEFT_SLIDE_L)) {
            screenId = SCR_HIGHSCORE;
        }
    }

    private static void drawHud() {
        // clear top panel
        if(gameMode == 32 && bonusTurns == 0 && hitCount == 0) {
            setClipRect(graphics, 0, 0, SCR_W, SCR_H);
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCR_W, 24);
        }

        // draw hud text
        if((gameMode == 32 || gameMode == 16 && bonusTurns != 0) && hitCount == 0) {
            setClipRect(graphics, 0, 0, SCR_W, SCR_H);
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCR_W, 45);

            if(shaking && bonusTurns != 11) {
                transitioning = false;
                triggerEntryDefault(-1, 24, 2);

                messageTimer++;
                // The hint index is 184 + bonusTurns. For example, step 1 gives 185. The next
                // string is used for the alternate hint.
                int textIndex = 80 + 96 + 9 + bonusTurns - 1;
                if(((bonusTurns == 7 || bonusTurns == 13) && panelRow >= 1) || (bonusTurns == 12 && Unit.comboCount >= 30 && players[0].gameMode < 94976)) {
                    textIndex++;
                }

                // draw hint text
                if (!transitioning) {
                    playText(stringTable[textIndex], 24, 3, false);
                    if(bonusTurns == 2) {
                        drawSprite(11, 3, animTime, 159, 102, 0, 0);
                        drawSprite(11, 3, animTime, 159, 132, 0, 0);
                        drawSprite(11, 3, animTime, 159, 162, 0, 0);
                    }
                }

                transitioning = false;
            } else if(bonusTurns == 11 && showPrompt(-1)) {
                screenId = SCR_HIGHSCORE;
            }

            if(bonusTimer != -1 && bonusTurns != 11) {
                triggerEntryDefault(-1, 24, 1);
                playText(null, 24, 4, false);
            }
        }

        if(gameMode == 64 && (players[0].selectedSlot == 91 || players[0].selectedSlot == 92 || players[0].selectedSlot == 93)) {
            // Slots 91, 92 and 93 map to prompts 258, 259 and 260.
            showPrompt(players[0].selectedSlot == 91 ? 4 + 3 + 251 : players[0].selectedSlot == 92 ? 4 + 3 + 252 : 4 + 3 + 253);
        } else if(gameMode == 8) {
            if(players[0].selectedSlot == 0 && hitCount == 0) {
                showPrompt(261);
            } else if(players[0].selectedSlot == 104 && players[0].savedState == 0 && (board.savedState > 30 || (board.hasFlag(0x1) && !board.hasFlag(0x4) && !board.hasFlag(KEY_FORWARD_SOFT)))) {
                // Prompt 262 shows when the score reaches the level target, otherwise 263.
                showPrompt(scores[0] >= Unit.targetScores[levelIndex] ? 262 : 263);
            } else if(players[0].selectedSlot == 99) {
                runSequence(43, true);
                // If runSequence started a transition, the rest of the HUD is skipped this frame.
                if (transitioning) {
                    return;
                }

                playText(stringTable[238 + levelIndex], 43, 4, false);
            }
        } else if(gameMode == 16) {
            if(players[5].selectedSlot == 0 && hitCount == 0) {
                showPrompt(264);
            } else if(players[0].selectedSlot == 112 && players[0].savedState == 60) {
                showPrompt(Unit.points[0] > Unit.points[1] ? 265 : 266);
            } else if(players[5].selectedSlot == 108) {
                runSequence(43, true);
                if (transitioning) {
                    return;
                }

                playText(null, 43, 3, false);
                playText(nameTable[cursorX], 43, 2, false);
                playText(nameTable[cursorY], 43, 1, false);
            }
        } else if(gameMode <= 4) {
            if(players[0].selectedSlot == 305) {
                runSequence(43, true);
                if (transitioning) {
                    return;
                }

                playText(null, 43, 3, false);
                // Labels come three per entry, and offset 2 is the one drawn. flagSwap exchanges
                // which side appears on rows 2 and 1.
                playText(menuLabels[(flagSwap ? leftCursor : opponent) * 3 + 2], 43, 2, false);
                playText(menuLabels[(flagSwap ? opponent : leftCursor) * 3 + 2], 43, 1, false);
            }
        }
    }

    /**
     * Returns true only on a confirm press that comes after confirmed is already set. An earlier
     * press only copies lastMenu into msgX.
     */
    private static boolean showPrompt(int promptIndex) {
        int tmp = messageTimer;
        // The text is drawn only while messageTimer exceeds 5. messageTimer is restored right
        // after, so this call does not change it.
        messageTimer -= 5;
        if(messageTimer > 0) {
            triggerEntryDefault(-1, 24, 0);
            if (!transitioning) {
                scrolling = true;
                // A promptIndex of -1 passes null text instead of expanding a template.
                playText(promptIndex == -1 ? null : expandTemplate(promptIndex), 24, 5, false);
                scrolling = false;
            }
        }

        messageTimer = tmp;

        runSequence(24, true);
        boolean cancel = false;
        if(wasPressed(KEY_CONFIRM)) {
            if(!confirmed) {
                msgX = lastMenu;
            } else {
                cancel = true;
            }
        }
        return cancel;
    }

    static void resetMessage() {
        msgX = 0;
        lastMenu = 0;
        confirmed = false;
        messageTimer = 0;
    }

    /**
     * barHeights holds [height, shade] pairs. When random is false, the last random layout is
     * redrawn exactly. Bars stop once the screen height is filled or the pairs run out.
     */
    private static void drawBars(boolean random) {
        drawingBars = true;
        setClipRect(graphics, 0, 0, SCR_W, SCR_H);

        int pos = 0;
        for(int i = 0; pos < SCR_H && i * 2 + 1 < barHeights.length; i++) {
            // pick a new height and shade for this bar
            int height;
            int color;
            if (random) {
                int dim;
                dim = Entity.random(-3, 3);
                // The step is never zero, so the shade always moves, by 1 to 3 either way, before
                // clamping.
                dim = dim == 0 ? 1 : dim;

                flickerLevel += dim;
                if(flickerLevel < 0) {
                    flickerLevel = 0;
                } else if(flickerLevel > 14) {
                    flickerLevel = 14;
                }

                color = flickerLevel;
                height = Entity.random(10, 22);

                barHeights[i * 2] = height;
                barHeights[i * 2 + 1] = color;
            } else {
                height = barHeights[i * 2];
                color = barHeights[i * 2 + 1];
            }

            // The bar that would pass the bottom edge is cut to fit. The cut height is stored, so
            // a non-random redraw also ends at SCR_H.
            if (pos + height > SCR_H) {
                height = SCR_H - pos;
                barHeights[i * 2] = height;
            }

            final int[] step;
            // delay selects the palette: 1 uses low, 2 uses mid, and any other value uses high.
            if (delay == 1) {
                step = Palette.low;
            } else if (delay == 2) {
                step = Palette.mid;
            } else {
                step = Palette.high;
            }

            // A negative stored shade is clamped to entry 0.
            int r = step[color < 0 ? 0 : color];

            graphics.setColor(r);
            fillRectAt(0, pos, SCR_W, height);
            pos += height;
        }
    }

    static void requestCommand(int command) {
        hitCount = command;
        alarmOn = false;
        // Command 4 and game modes 8 and 16 give no effect call.
        if (command != 4 && gameMode != 8 && gameMode != 16) {
            Effects.play(-1, false);
        }
    }

    private static void drawScrollBanner() {
        final int height = 26;
        final int margin = 10;

        drawPanel(0, -1, 0, 0, SCR_W, height);
        drawPanel(0, -1, 0, SCR_H - height, SCR_W, height);

        layoutText(stringTable[269], 15, margin, 0x1000);
        layoutText(stringTable[69], 9, SCR_H - margin, 0x1000);

        int rand = Entity.random(0, 100);
        // height / 4 + 1 is 7, so i runs from 2 to 6. The lines at depth i show when rand is
        // divisible by 2i. For example, rand 12 draws i = 2, 3 and 6, and rand 0 draws all of
        // them.
        for(int i = 2; i < height / 4 + 1; i++) {
            if(rand % (i * 2) == 0) {
                drawLine(0, height + i - 1, SCR_W, height + i - 1);
                drawLine(0, SCR_H - height - i + 1, SCR_W, SCR_H - height - i + 1);
            }
        }

        // bonusScore steps up by 1 modulo 50 until it reaches one below hoverIndex, wrapping
        // around. For example, hoverIndex 0 gives a target of 49.
        if (bonusScore != (hoverIndex - 1 + 50) % 50) {
            bonusScore = (bonusScore + 50 + 1) % 50;
        } else {
            if(nextSpawnTime > 0) {
                alarmOn = true;
                applyAction(board.actionCode, 6);
                selectedItem = -1;
            } else {
                alarmOn = true;
                selectDefault();
            }
        }
    }

    private static void drawScene() {
        setClipRect(graphics, 0, 0, SCR_W, SCR_H);

        if(gameMode == 32) {
            return;
        }

        // Sprites are drawn inverted on screen 41, and on screen 5 unless command 4 is pending.
        boolean invertSprites = (screenId == 5 && hitCount != 4) || screenId == 41;

        if(menuBox != null) {
            // A non-zero savedState acts as a frame delay. The box is hidden and counts down until
            // it reaches 0.
            if(menuBox.savedState == 0) {
                menuBox.paint(graphics, invertSprites);
            } else {
                menuBox.savedState--;
            }
        }

        if(gameMode == 8) {
            for(int i = 0; i < items.length; i++) {
                items[i].barValues = false;
                items[i].paint(graphics, invertSprites);
            }
        }

        if(gameMode == 16 || gameMode == 64) {
            if(gameMode == 16) {
                if(players[0].selectedSlot != 97 + 16) {
                    drawSprite(16, 12, frameTime, 347 - cameraX, boardOrder[Unit.stageIndex] - cameraY, 0, 0);
                }
            }
        }
    }

    public static void drawSprite(int spriteIndex, int animationId, long s, int x, int y, int shadowType, int shine) {
        if(sprites[spriteIndex] != null) {
            // draw frame
            int frameOrder = (int)(s % sprites[spriteIndex].getFrameCount(animationId));
            int id = sprites[spriteIndex].getFrame(animationId, frameOrder);
            sprites[spriteIndex].paint(
                    graphics, animationId, id,
                    x,
                    y,
                    shine, 0, 0, shadowType, -1);
        }
    }

    /**
     * Builds order as a draw order sorted by ascending depth. Indices below 10 read players, 10
     * and 11 read bars, and anything from 12 up reads board. order.length must not exceed
     * priority.length.
     */
    private static void sortDrawOrder() {
        for(int i = 0; i < order.length; i++) {
            order[i] = i;
            priority[i] = (i < 10 ? players[i] : i < 12 ? bars[i - 10] : board).depth;
        }

        // This is a selection sort over the indices. The >= comparison also swaps equal depths, so
        // entries with the same depth keep no fixed relative order.
        for(int i = 0; i < order.length - 1; i++) {
            int lowest = priority[order[i]];
            for(int j = i + 1; j < order.length; j++) {
                if(lowest >= priority[order[j]]) {
                    // swap without a temporary
                    order[i] = order[i] + order[j];
                    order[j] = order[i] - order[j];
                    order[i] = order[i] - order[j];
                    lowest = priority[order[i]];
                }
            }
        }
    }

    /**
     * Each slot is three bytes: id, param, timer. A timer of 0 or less marks the slot free. id,
     * param and timer are cut to a byte, so each must fit in -128..127. A timer of 0 or less is
     * stored but never fires, and the slot stays free.
     */
    public static void queueEvent(int id, int param, int timer) {
        // The scan starts at eventCount and moves eventCount past every busy slot. A free slot
        // must exist at or after eventCount.
        int i = eventCount * 3;
        while(eventQueue[i + 2] > 0) {
            eventCount++;
            i += 3;
        }

        eventQueue[i + 0] = (byte)id;
        eventQueue[i + 1] = (byte)param;
        eventQueue[i + 2] = (byte)timer;
    }

    /**
     * Runs over the first 10 slots, so eventQueue needs at least 30 bytes. A slot queued with
     * timer n fires on the nth pass, unless autoPlay holds it. For example, timer 3 counts down to
     * 2, then to 1, and fires on the third call.
     */
    private static void processEvents() {
        for(int i = 0; i < 10; i++) {
            int j = i * 3;
            if(eventQueue[j + 2] == 1) {
                // The slot is freed before applyAction runs, so the action can queue a new event
                // into the same slot.
                eventQueue[j + 2] = 0;

                applyAction(eventQueue[j + 0], eventQueue[j + 1]);
            } else if(eventQueue[j + 2] > 1) {
                // While autoPlay is set, pending timers are frozen rather than counted down.
                if (!autoPlay) {
                    eventQueue[j + 2]--;
                }
            }
        }

        // reset queue
        eventCount = 0;
    }

}
