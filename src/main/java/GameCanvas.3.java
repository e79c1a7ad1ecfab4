import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // --- Static fields ---
    public static GloftKBPB midlet;
    public static Display display;
    public static Graphics graphics;
    public static boolean running;
    public static int screenId;

    public static long startTime;
    public static long frameTime;

    public static int keyBits;
    public static int releasedBits;
    public static int cursorX3;
    public static int repeatCount;

    public static SpriteSheet[] sprites;
    public static SpriteSheet activeSprite;
    public static int focusIndex;
    public static int offsetX;

    public static Effects soundManager;
    public static int menuIndex;
    public static int frameCounter;

    static int imageWidth, imageHeight;
    static byte[] imageData;
    static int cameraX, offsetX2;

    static Unit[] players;
    static int loadStep;

    public static int difficulty, level;
    public static int focusX, focusY;
    static int nameIndexA, nameIndexB;

    public static boolean flipped;
    static boolean paused;
    static int menuDepth;
    static int tempCounter;
    static int lastEvent;

    static short[] statValues;
    static int selectedSlot;
    static short[] bonusTable;
    static int bonusLimit;
    static byte[][] nameBytes;

    public static int difficulty2;

    static final int[] colorPalette;

    static byte[][][] itemStats;
    static String[] nameTable, menuLabels;

    static boolean loadingDone, isLoaded;
    static int cursorX2;

    static int loadingTarget, gameMode;
    static boolean allowInput;
    static Image backBuffer;
    static int fadeLevel;
    static Unit dialog;
    static int[] rowCache;

    static int focusPanel, panelX, panelY;
    static boolean hidden;
    static int panelRow, blinkCounter, bonusTurns, bonusTimer;
    public static long deadline;
    public static boolean compactScreen;

    static int lastTileX, lastTileY, lastTileRight, lastTileBottom;

    public static short screenWidth, screenHeight;
    static short bufferRows;
    public static Image backgroundImage;
    public static Image logoImage;
    public static int faceCols, logoCols;
    static int bufferHeight;
    static Image bufferImage;
    public static Graphics bufferGraphics;

    public static int textWidth;
    public static boolean scrolling;
    public static int msgX;
    public static int lastMenu;
    public static boolean confirmed;

    public static int introStep;
    public static boolean busy2;
    public static String[] stringTable;

    public static byte[] imageDataA, imageDataB;
    static byte[] saveData;

    static final int[] difficultyLimits;

    static int currentScreen;
    static int cursor2, itemCount2, messageTimer;
    static boolean transitioning;
    static int highlightOffset, anchorX, anchorY;

    private static void drawHeader2() {
        resetRowCache(true);
        Effects.playSound(difficulty2 != 1 ? 5 : 6, true);
        runSequence(34, true);

        int rowA = focusX;
        int rowB = focusY;
        int offsetHome = 19;
        int offsetAway = 0;
        // When not flipped, the two teams swap rows and stat blocks. Offsets 0 and 19 are the two
        // halves of statValues.
        if (!flipped) {
            rowA = focusY;
            rowB = focusX;
            offsetHome = 0;
            offsetAway = 19;
        }


        switch (difficulty2) {
            case 0:
                playText(null, 34, 4, false);
                break;
            case 1:
                playText(null, 34, 24, false);
                break;
            case 2:
                playText(null, 34, 25, false);
                break;
            case 3:
                playText(null, 34, 26, false);
                break;
            case 4:
                playText(null, 34, 27, false);
        }


        playSprite(rowA, 34, 5, false);
        playSprite(rowB, 34, 6, false);
        playText(menuLabels[rowA * 3 + 2], 34, 22, false);
        playText(menuLabels[rowB * 3 + 2], 34, 23, false);

        playText(new StringBuffer().append("").append(statValues[offsetAway + 0]).toString(), 34, 12, false);
        playText(new StringBuffer().append("").append(statValues[offsetAway + 4]).toString(), 34, 13, false);
        playText(new StringBuffer().append("").append(statValues[offsetAway + 7]).toString(), 34, 14, false);
        playText(new StringBuffer().append("").append(statValues[offsetAway + 8]).toString(), 34, 15, false);
        playText(new StringBuffer().append("").append(statValues[offsetAway + 9]).toString(), 34, 16, false);
        playText(new StringBuffer().append("").append(statValues[offsetHome + 0]).toString(), 34, 17, false);
        playText(new StringBuffer().append("").append(statValues[offsetHome + 4]).toString(), 34, 18, false);
        playText(new StringBuffer().append("").append(statValues[offsetHome + 7]).toString(), 34, 19, false);
        playText(new StringBuffer().append("").append(statValues[offsetHome + 8]).toString(), 34, 20, false);
        playText(new StringBuffer().append("").append(statValues[offsetHome + 9]).toString(), 34, 21, false);


        // messageTimer is lowered by 5 only for the check and the text drawn under it, then
        // restored, so this frame leaves it unchanged. The message shows only while more than 5
        // remains.
        int saveMsg = messageTimer;
        messageTimer -= 5;
        if (messageTimer > 0 && !transitioning) {
            scrolling = true;
            playText(expandTemplate(bonusLimit), 6, 1, false);
            scrolling = false;
        }
        messageTimer = saveMsg;

        runSequence(6, false);

        if (wasPressed(2105360)) {
            if (confirmed) {
                Effects.pauseMusic();
                requestCommand(2);
                screenId = 5;
                // The random 0 or 1 is later passed to Effects.playSound as the sound to play on
                // the selection screen.
                menuDepth = (Entity.randomInt(0, 2) == 0) ? 0 : 1;
            } else {
                msgX = lastMenu;
            }
            Effects.playSound(10);
        }
    }

    // Replaces each "~N" placeholder of the string with the matching name or number
    private static String expandTemplate(int index) {
        String tmpl = stringTable[index];
        int pos = 0;
        int len = tmpl.length();
        int rowA = focusX;
        int rowB = focusY;
        if (!flipped) { rowA = focusY; rowB = focusX; }

        while (pos < len)
            if (tmpl.charAt(pos) == '~') {
                // The character after '~' must be a digit and '~' must never be the last
                // character, or charAt(pos + 1) throws. Keys 0-3, 7 and 8 have their own sources
                // and any other digit falls through to findPlayerSlot().
                int key = tmpl.charAt(pos + 1) - 48;
                String replacement;
                if (key == 0)      replacement = menuLabels[rowA * 3];
                else if (key == 1) replacement = menuLabels[rowB * 3];
                else if (key == 2) replacement = nameTable[nameIndexA];
                else if (key == 3) replacement = nameTable[nameIndexB];
                else if (key == 8) {
                    int bestVal = 0;
                    // Key 8 picks the best column-0 value among one side's ten slots (0-9 or
                    // 10-19). Ties keep the earlier slot, and the name index is read from that
                    // side's name pack at byte 12 + 2 * slot.
                    int startIdx = flipped ? 0 : 10;
                    int endIdx   = flipped ? 10 : 20;
                    int bestIdx  = startIdx;
                    for (int i = startIdx; i < endIdx; i++)
                        if (bonusTable[i * 19 + 0] > bestVal) { bestIdx = i - startIdx; bestVal = bonusTable[i * 19 + 0]; }
                    int packOffset = flipped ? 0 : 1;
                    replacement = nameTable[readUShortBE(nameBytes[packOffset], 12 + bestIdx * 2)];
                } else if (key == 7) {
                    int packedName = readUShortBE(saveData, 1548);
                    replacement = nameTable[packedName];
                } else {
                    replacement = new StringBuffer().append("").append(findPlayerSlot()).toString();
                }
                tmpl = new StringBuffer().append(tmpl.substring(0, pos)).append(replacement).append(tmpl.substring(pos + 2)).toString();
                // The scan steps back one place (clamped at 0) and continues over the inserted
                // text, so a replacement that itself holds "~N" is expanded too.
                pos--;
                // Keeps len equal to the new string length: a 5-character name replacing the
                // 2-character "~2" adds 3.
                len += replacement.length() - 2;
                if (pos < 0) pos = 0;
            } else {
                pos++;
            }
        return tmpl;
    }

    private static void drawSelectionScreen() {
        Effects.playSound(menuDepth, true);
        paintFrame(false);
        clearSelection();

        triggerEntryDefault(-1, 12, 0);
        playText(null, 12, 1, false);

        if (wasPressed(2105360)) {
            screenId = 5;
            // Keeps the previous gameMode in bonusTimer before switching to mode 64.
            bonusTimer = gameMode;
            gameMode = 64;
            // Tests bits 16-30 of the flags and ignores the sign bit.
            if ((players[0].flags & 0x7FFF0000) != 0) {
                compactScreen = players[0].facingLeft;
                applyAction(0, 12);
            }
            setupMode();
            Effects.pauseMusic();
        }
    }

    private static void drawRosterScreen() {
        // Without allowInput the team row is fixed at 31.
        byte rowIdx = allowInput ? saveData[40] : 31;
        runSequence(currentScreen, true);

        if (currentScreen == 11) {
            int[] roster = null;
            int packOffset = 0;
            int titleIndex;
            byte positionByte;

            if (allowInput) {
                roster = Unit.teamOrderA;
                itemCount2 = 10;
                packOffset = rowIdx * 10;
                titleIndex = (gameMode == 16) ? 120 : 118;
                positionByte = itemStats[0][cursor2][(gameMode == 16) ? 8 : 6];
            } else {
                if (gameMode == 16) {
                    itemCount2 = saveData[14] + 5;
                    roster = Unit.teamOrderA;
                    titleIndex = 120;
                    positionByte = itemStats[0][cursor2][8];
                } else {
                    itemCount2 = saveData[15] + 5;
                    if (itemCount2 > 10) itemCount2 = 10;
                    roster = Unit.teamOrderB;
                    titleIndex = 118;
                    positionByte = itemStats[0][cursor2][6];
                }
            }

            if (!transitioning) {
                for (int i = 0; i < 10; i++) {
                    // The cursor row is drawn 4 pixels higher. The offset is cleared after the
                    // loop so later draws are not shifted.
                    highlightOffset = (cursor2 == i) ? -4 : 0;
                    playSprite(-1, 11, 2 + i, cursor2 == i);
                    int nameIdx = allowInput ? (packOffset + i) : roster[i];
                    // Entries past itemCount2 are shown as "????" and get no sprite.
                    playText((i < itemCount2) ? nameTable[nameIdx] : "????",
                            11, 12 + i, false);
                    if (i < itemCount2)
                        playSprite(itemStats[0][i][0] + 28, 11, 23 + i, false);
                }
                highlightOffset = 0;
                playText(stringTable[titleIndex], 11, 35, false);
                triggerEntryDefault(positionByte, 11, 34);
                playText(new StringBuffer().append("").append(positionByte).toString(), 11, 46, false);

                int teamRow = allowInput ? rowIdx : (roster[cursor2] / 10);
                playText(menuLabels[teamRow * 3], 11, 42, false);

                dialog.setData(itemStats[0][cursor2]);
                dialog.animRow = dialog.baseRow;
                dialog.spriteIndex = 0;
                dialog.animCol = cursor2;
                dialog.animRow = 0;
                sprites[dialog.spriteIndex].drawFrame(graphics,
                        dialog.posX, dialog.posY, 126, 170,
                        dialog.flipMode, 0, 0, dialog.animRow, dialog.animCol);
                dialog.refresh();
            }
        } else if (currentScreen == 38) {
            if (!transitioning) {
                itemCount2 = saveData[14] + 1;
                if (itemCount2 > 5) itemCount2 = 5;
                for (int i = 0; i < 5; i++) {
                    playText(null, 38, 9 + i, i == cursor2);
                    if (i >= itemCount2)
                        drawSprite(11, 8, frameTime, 88 + textWidth / 2 + 5, anchorY, 0, 0);
                    else if (i == saveData[16])
                        drawSprite(11, 5, frameTime, 88 + textWidth / 2 + 5, anchorY, 0, 0);
                }
            }
        } else if (currentScreen == 37 && !transitioning) {
            itemCount2 = saveData[15] + 1;
            if (itemCount2 > 8) itemCount2 = 8;
            for (int i = 0; i < 8; i++) {
                playText(null, 37, 13 + i, i == cursor2);
                if (i >= itemCount2)
                    drawSprite(11, 8, frameTime, anchorX + textWidth + 5, anchorY, 0, 0);
                else if (i == saveData[17])
                    drawSprite(11, 5, frameTime, anchorX + textWidth + 5, anchorY, 0, 0);
            }
        }

        if (wasPressed(2105360) && !transitioning) {
            boolean needsSetup = false;
            if (currentScreen == 10) {
                gameMode = (cursor2 == 0) ? 8 : ((cursor2 == 1) ? 16 : gameMode);
                screenId = 19;
                loadStep = 0;
            } else if (currentScreen == 11) {
                if (gameMode == 16) {
                    nameIndexA = allowInput ? (rowIdx * 10 + cursor2) : Unit.teamOrderA[cursor2];
                    if (allowInput) {
                        needsSetup = true;
                        // Opponent tier per difficulty: pairs 0, 2 or 4 in teamOrderA for this
                        // mode, indices 0, 3 or 7 for the other.
                        tempCounter = (difficulty == 0) ? 0 : ((difficulty == 1) ? 2 : 4);
                    } else {
                        setScreen(38, 0);
                    }
                } else {
                    nameIndexA = allowInput ? (rowIdx * 10 + cursor2) : Unit.teamOrderB[cursor2];
                    if (allowInput) {
                        needsSetup = true;
                        tempCounter = (difficulty == 0) ? 0 : ((difficulty == 1) ? 3 : 7);
                    } else {
                        setScreen(37, 0);
                    }
                }
            } else {
                tempCounter = cursor2;
                needsSetup = true;
            }

            if (needsSetup) {
                resetStage();
                focusX = rowIdx;
                focusY = 30;
                bonusTurns = 0;
                loadStep = 0;

                if (gameMode == 8) {
                    setScreen(26, 0);
                    // Beating the team that saveData[17] points at marks it as 100 and writes the
                    // records.
                    if (!allowInput && saveData[17] == tempCounter) {
                        saveData[17] = 100;
                        loadOrSaveRecords(true);
                    }
                } else if (gameMode == 16) {
                    int randomSlot = Entity.randomInt(0, 2);
                    // Picks one of the two teams in the tier's pair at random. If that is the
                    // player's own team, the other team of the pair is used.
                    nameIndexB = Unit.teamOrderA[tempCounter * 2 + randomSlot];
                    if (nameIndexB == nameIndexA)
                        nameIndexB = Unit.teamOrderA[1 - randomSlot + tempCounter * 2];
                    setScreen((saveData[10] == 0) ? 18 : 26, 0);
                    if (!allowInput && saveData[16] == tempCounter) {
                        saveData[16] = 100;
                        loadOrSaveRecords(true);
                    }
                }
            }
            Effects.playSound(10);
        } else if (wasPressed(1048576)) {
            if (currentScreen == 10) {
                setScreen(28, 0);
            } else if (currentScreen == 11) {
                resetStage();
                if (allowInput) {
                    resetGameState();
                    cursor2 = 0;
                } else {
                    setScreen(10, 0);
                }
            } else if (currentScreen == 38 || currentScreen == 37) {
                if (dialog == null) {
                    screenId = 19;
                    loadStep = 0;
                } else {
                    setScreen(11, 0);
                }
            }
            clearInput();
        } else {
            handleCursorKeys();
        }
    }

    private static void drawIntroScreen() {
        runSequence(1, true);
        if (wasPressed(2097152)) {
            initRound();
            setupMode();
            screenId = 5;
            deadline = startTime;
            Effects.playSound(10);
        } else if (wasPressed(1048576)) {
            introStep = 5;
            loadingDone = true;
            isLoaded = true;
            cursorX2 = 28;
            loadingTarget = -1;
            screenId = 8;
            clearInput();
            Effects.playSound(10);
        }
    }

    private static void drawStatsScreen() {
        runSequence(7, true);
        playText(menuLabels[focusX * 3 + 2], 10, 30, 4096);
        playText(menuLabels[focusY * 3 + 2], 166, 30, 4128);

        for (int i = 0; i <= 11; i++) {
            playText(stringTable[199 + i], 88, 40 + i * 12, 4112);
            int homeStyle = 0;
            // Only the strictly greater side gets style +1, so equal values are both drawn plain.
            if (statValues[i] > statValues[19 + i]) homeStyle = 1;
            playText(new StringBuffer().append("").append(statValues[i]).toString(), 10, 40 + i * 12, 4096 + homeStyle);

            int awayStyle = 0;
            if (statValues[19 + i] > statValues[i]) awayStyle = 1;
            playText(new StringBuffer().append("").append(statValues[19 + i]).toString(), 166, 40 + i * 12, 4128 + awayStyle);
        }

        if (wasPressed(2105360)) {
            Effects.playSound(10);
            dialog = new Unit(0, 10);
            // selectedSlot / 10 gives the side, and selectedSlot % 10 the slot within it.
            dialog.setData(itemStats[selectedSlot / 10][selectedSlot % 10]);
            dialog.animRow = dialog.baseRow + ((selectedSlot < 10) ? 0 : 1);
            dialog.spriteIndex = 0;
            dialog.animCol = selectedSlot % 10;
            setScreen(4, 0);
        }
    }

    static void addStat(int statIdx, int playerIdx, int label) {
        if (statIdx == -1) return;
        // Home units add to statValues 0-18 and away units to 19-37. The same amount also goes
        // into the unit's own bonusTable row of 19 columns: seats 0-9 for home, 10-19 for away. A
        // statIdx of -1 adds nothing.
        statValues[playerIdx + (players[statIdx].home ? 0 : 19)] += label;
        bonusTable[(players[statIdx].home ? players[statIdx].seat : players[statIdx].seat + 10) * 19 + playerIdx] += label;
    }

    private static void drawMatchScreen() {
        runSequence(4, currentScreen == 4);

        int label = (selectedSlot < 10) ? focusX : focusY;
        int nameIdx = readUShortBE(nameBytes[selectedSlot / 10], 12 + selectedSlot % 10 * 2);

        playText(nameTable[nameIdx], 4, 20, false);
        playSprite(label, 4, 22, false);

        for (int i = 0; i <= 11; i++)
            playText(new StringBuffer().append("").append(bonusTable[selectedSlot * 19 + i]).toString(), 4, 23 + i, false);

        dialog.animRow = 0;
        sprites[dialog.spriteIndex].drawFrame(graphics,
                dialog.posX, dialog.posY, 139, 137,
                dialog.flipMode, 0, 0, dialog.animRow, dialog.animCol);
        dialog.refresh();

        if (currentScreen == 42) pauseMenu();

        if (wasPressed(2105360)) {
            boolean sameScreen = true;
            if (currentScreen == 4) {
                // The visit counter stops at 50. On visits 1, 5, 10, 20 and 30 it also raises
                // saveData[21] and stays on screen 42 instead of leaving. The records are saved
                // either way.
                if (saveData[18] < 50) saveData[18]++;
                if (saveData[18] == 1 || saveData[18] == 5 || saveData[18] == 10 ||
                        saveData[18] == 30 || saveData[18] == 20) {
                    saveData[21]++;
                    panelY = saveData[21] + 50;
                    sameScreen = false;
                }
                loadOrSaveRecords(true);
            }

            if (sameScreen) {
                Effects.pauseMusic();
                if (gameMode == 4)
                    computeRosterLayout(1);
                else
                    setScreen(28, 0);
                // These tables are dropped on leaving. Screens that read them need a new load
                // first.
                itemStats = null;
                nameBytes = null;
                statValues = null;
                bonusTable = null;
                resetStage();
            } else {
                Effects.playSound(2, false);
                setScreen(42, 0);
            }
        }
    }

    private static int pickWinner() {
        for (int i = 0; i < 20; i++) {
            // Rewrites column 2 as a percentage of column 1 and column 13 as a percentage of
            // column 12 for all 20 slots, in place. A second call would scale already-scaled
            // values again.
            adjustStat(i * 19 + 1, i * 19 + 2, false);
            adjustStat(i * 19 + 12, i * 19 + 13, false);
        }

        int bestScore = 0;
        // The side with the higher statValues total is searched; on a tie the away slots 10-19 are
        // used.
        int startIdx  = (statValues[0] > statValues[19]) ? 0 : 10;
        int bestIdx   = startIdx;
        for (int i = startIdx; i < startIdx + 10; i++)
            if (bonusTable[i * 19 + 0] > bestScore) {
                bestScore = bonusTable[i * 19 + 0];
                bestIdx = i;
            }

        int homeBest = bestIdx;
        bestScore = 0;
        // The runner-up search starts from homeBest's index. If no other slot has a positive
        // column 0, neutralBest ends up equal to homeBest.
        for (int i = startIdx; i < startIdx + 10; i++)
            if (i != homeBest && bonusTable[i * 19 + 0] > bestScore) {
                bestScore = bonusTable[i * 19 + 0];
                bestIdx = i;
            }

        int neutralBest = bestIdx;
        // A lead of more than 15 wins outright: 40 against 24 returns homeBest, 40 against 25 goes
        // on to the column comparison.
        if (bonusTable[homeBest * 19 + 0] > (bonusTable[neutralBest * 19 + 0] + 15))
            return homeBest;

        int scoreA = 0;
        int scoreB = 0;

        // Columns 1-6 vote into scoreA and 7-9 into scoreB. Column 10 counts inverted, so the
        // lower value wins there. scoreA decides first, then scoreB, and a full tie falls back to
        // column 0 with ties going to homeBest.
        for (int i = 1; i <= 10; i++) {
            int cmp = 0;
            if (bonusTable[homeBest * 19 + i] > bonusTable[neutralBest * 19 + i]) cmp = 1;
            else if (bonusTable[homeBest * 19 + i] < bonusTable[neutralBest * 19 + i]) cmp = -1;

            if (i <= 6) scoreA += cmp;
            else if (i <= 9) scoreB += cmp;
            else scoreB -= cmp;
        }

        if (scoreA > 0) return homeBest;
        if (scoreA < 0) return neutralBest;
        if (scoreB > 0) return homeBest;
        if (scoreB < 0) return neutralBest;
        return (bonusTable[homeBest * 19 + 0] >= bonusTable[neutralBest * 19 + 0]) ? homeBest : neutralBest;
    }

    private static void adjustStat(int srcIdx, int dstIdx, boolean usesStats) {
        short denominator;
        if (usesStats) {
            if (statValues[srcIdx] == 0) return;
            denominator = statValues[srcIdx];
            // Integer percentage, e.g. 3 of 4 gives 75. A zero denominator leaves the target
            // untouched, and results above 32767 wrap when cast to short.
            statValues[dstIdx] = (short)(statValues[dstIdx] * 100 / denominator);
        } else {
            if (bonusTable[srcIdx] == 0) return;
            denominator = bonusTable[srcIdx];
            bonusTable[dstIdx] = (short)(bonusTable[dstIdx] * 100 / denominator);
        }
    }

    private static void drawLoadingScreen() {
        runSequence(26, true);

        if (loadStep <= 25) {
            triggerEntryDefault(-1, 26, 5);
            // Progress as a percentage of 25 steps: step 10 shows 40.
            triggerEntryDefault(loadStep * 100 / 25, 26, 7);
        } else if (frameTime % 8L < 5L) {
            playText(null, 26, 8, false);
        }

        setClipRect(graphics, 0, 0, 176, 204);
        playText(stringTable[bonusLimit], 26, 6, false);

        updateLoading();

        if (loadStep > 25) {
            // Holds loadStep at 26 while waiting for the key, so it cannot grow further.
            loadStep = 26;
            if (wasPressed(8208)) {
                if (gameMode <= 4)
                    setScreen(9, -1);
                else
                    screenId = 5;

                // Every rowCache entry goes back to -1 before the next screen runs.
                for (int i = 0; i < rowCache.length; i++) rowCache[i] = -1;
                loadStep = 0;
                clearInput();
            }
        }
    }

    private static void updateLoading() {
        frameCounter++;
        // Wraps before the counter reaches 65534, so frameCounter % 4 stays meaningful.
        if (frameCounter >= 65534) frameCounter = 0;

        // Only every fourth frame performs one load step. The other frames just redraw, and
        // nothing loads unless screenId is 4 and busy2 is false.
        if (frameCounter % 4 != 0) {
            updateDisplay();
        } else if (screenId == 4 && !busy2) {
            if (loadStep == 0) {
                releaseStage();
                int totalCount = menuLabels.length;
                int rowA = focusX * 3;
                int rowB = focusY * 3;
                // Drops every menu label except the three entries of each of the two playing
                // teams. Later code may only index menuLabels with focusX or focusY rows.
                for (int i = 0; i < totalCount; i++)
                    if (i != rowA && i != rowA + 1 && i != rowA + 2 &&
                            i != rowB && i != rowB + 1 && i != rowB + 2)
                        menuLabels[i] = null;

                if (gameMode == 8 || gameMode == 16) {
                    sprites[5].subImages[2] = null;
                    if (gameMode == 8) sprites[5].subImages[1] = null;
                }
            } else if (loadStep == 24) {
                int[] musicList = (gameMode == 16) ? Effects.soundsMode16 :
                        (gameMode == 8)  ? Effects.soundsMode8  :
                                Effects.soundsDefault;
                // loadStep is 24 here, so the loop plays the whole list from index 0. A -1 entry
                // stops sounds instead of starting music.
                for (int i = loadStep - 24; i < musicList.length; i++)
                    runAction(musicList[i]);
            } else if (loadStep == 1) {
                screenWidth = 24;
                screenHeight = 180;
                // "+" binds tighter than ">>": this is ceil(screenHeight / 8), and 180 gives 187
                // >> 3 = 23 rows.
                bufferRows = (short) (screenHeight + 8 - 1 >> 3);
                // One tile row more than needed: (23 + 1) << 3 = 192 pixels high.
                bufferHeight = bufferRows + 1 << 3;
                bufferImage = Image.createImage(184, bufferHeight);
                bufferGraphics = bufferImage.getGraphics();
            } else if (loadStep == 2) {
                try {
                    if (gameMode == 32) {
                        focusIndex = 2;
                        offsetX = 0;
                    } else if (gameMode == 4 || gameMode == 2) {
                        // Background set from the team index: index / 10 selects the set, limited
                        // to 0-2, and index % 10 selects the variant. Mode 1 keeps the values from
                        // the previous load.
                        focusIndex = ((flipped ? focusX : focusY) / 10);
                        if (focusIndex >= 3) focusIndex = 0;
                        offsetX = (flipped ? focusX : focusY) % 10;
                    } else if (gameMode != 1) {
                        focusIndex = Entity.randomInt(0, 3);
                        offsetX = Entity.randomInt(0, 10);
                    }
                    DataInputStream fileIn = openResource(stringTable[1 + focusIndex * 2]);
                    // At most 6500 bytes of the resource are read into the buffer. Any exception
                    // leaves the image as it was and loading still advances.
                    byte[] buffer = new byte[6500];
                    fileIn.read(buffer, 0, buffer.length);
                    closeQuietly(fileIn);
                    backgroundImage = loadImage(buffer, 0);
                } catch (Exception e) { }
            } else if (loadStep == 3) {
                try {
                    DataInputStream fileIn = openResource(stringTable[2 + focusIndex * 2]);
                    byte[] buffer = new byte[6500];
                    fileIn.read(buffer, 0, buffer.length);
                    closeQuietly(fileIn);
                    logoImage = loadImage(buffer, offsetX);
                    // Depends on step 2 having set backgroundImage. The widths are turned into
                    // 8-pixel tile columns.
                    faceCols = backgroundImage.getWidth() / 8;
                    logoCols = logoImage.getWidth() / 8;
                    // Clears the remembered tile bounds to -1.
                    lastTileRight = lastTileX = lastTileBottom = lastTileY = -1;
                } catch (Exception e) { }
            } else if (loadStep == 4) {
                try {
                    imageData = readChunk(openResource(stringTable[7 + focusIndex]), 0);
                    // The chunk starts with big-endian width and height. The copy shifts the pixel
                    // data down over that 4-byte header, leaving the array length unchanged.
                    imageWidth = readUShortBE(imageData, 0);
                    imageHeight = readUShortBE(imageData, 2);
                    System.arraycopy(imageData, 4, imageData, 0, imageData.length - 4);
                } catch (Exception e) { }
            } else if (loadStep >= 5 && loadStep <= 11) {
                updateSprites(5, loadStep, true);
            } else if (loadStep >= 12 && loadStep <= 20) {
                createWidgets(12, loadStep);
            } else if (loadStep == 21) {
                initRound();
                if (saveData[46] != difficultyLimits[saveData[41]] / 2 || gameMode != 4) {
                    if (saveData[40] == 30) { }
                    buildTileSet(focusX, focusY, false);
                }
                // The roster and stat tables are released here. readStatRecord and
                // readRosterRecord may only run before step 21.
                imageDataB = imageDataA = null;
            } else if (loadStep == 22) {
                createActors();
                createProjectiles();
            } else if (loadStep == 23) {
                resetLevel();
                setupMode();
            }
            updateDisplay();
            loadStep++;
        }
    }

    private static void runAction(int action) {
        if (action == -1)
            Effects.stopSounds();
        else
            Effects.playMusic(action);
    }

    private static void releaseResources() {
        Effects.pauseMusic();
        Effects.resumeMusic();
        Effects.stopMusic();
    }

    private static byte[] readStatRecord(int row) {
        // Each stat record is 19 bytes at row * 19. A row past the end of imageDataB throws.
        byte[] stats = new byte[19];
        System.arraycopy(imageDataB, row * 19, stats, 0, 19);
        return stats;
    }

    private static byte[] readRosterRecord(int index) {
        // Each roster record is 14 bytes at index * 14.
        byte[] entry = new byte[14];
        System.arraycopy(imageDataA, index * 14, entry, 0, 14);
        return entry;
    }
}
