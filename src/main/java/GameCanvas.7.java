import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] SLOT_OFFSETS = {172, 120, 74, 36, 10, 47, 162};
    public static final int[] palette;
    public static GloftKBPB midlet;
    public static Graphics graphics;
    public static int screenMode;
    public static long frameTime;
    public static Random random;
    public static int frameTick;
    public static SpriteSheet[] sprites;
    public static int layoutY;
    static Unit[] players;
    static Board board;
    public static int leftCursor;
    public static int opponent;
    static int nameIndexA;
    static int nameIndexB;
    public static boolean flipped;
    static boolean editingRight;
    static int bonusCount;
    static int cooldown;
    static int matchMode;
    static int matchPhase;
    static short[] scores;
    static int winnerIndex;
    static byte[][] nameBytes;
    public static int difficulty;
    static byte[] slotOrder;
    static String[] nameTable;
    static String[] menuLabels;
    static int gameMode;
    static boolean allowInput;
    static boolean gaugeActive;
    static int fadeLevel;
    static int animTick;
    public static String timeText;
    static int lastCount;
    static int[] rowCache;
    static int selectedItem;
    static int cursor;
    static int focusPanel;
    static int panelX;
    static int panelY;
    static boolean redrawNeeded;
    static byte[] commandQueue;
    static boolean[] flags;
    static int[] counters;
    static int hitState;
    static int panelRow;
    static int blinkCounter;
    static int comboIndex;
    static int lastPhase;
    static boolean busy;
    static int bgmTrack;
    static final int[] rightBounds;
    static int bonusTurns;
    static boolean ready;
    static int savedGameMode;
    static int savedLeftCursor;
    static int savedOpponent;
    static boolean savedFlip;
    public static int delay;
    public static boolean cleared;
    public static int attackCooldown;
    public static int attackerIndex;
    public static int leaderIndex;
    public static int stepCount;
    public static int stageCode;
    public static byte[] cooldownFlags;
    static int formationX;
    static int formationSideA;
    public static boolean compactScreen;
    public static int textWidth;
    public static String[] stringTable;
    public static byte[] imageDataA;
    public static byte[] imageDataB;
    static byte[] saveData;
    static final int[] difficultyLimits;
    static int difficulty2;
    static int messageTimer;
    static boolean transitioning;

    private static void updateOverlays() {
        if (GameCanvas.panelX >= 0) {
            int next;
            // panelX counts frames. Values 0..24 and 800..824 animate, and every other value stops
            // the overlay by setting -1.
            if (GameCanvas.panelX > 24 && GameCanvas.panelX < 800 || GameCanvas.panelX > 824) {
                next = -1;
            } else {
                // blinks: shown for five frames out of every eight
                if (GameCanvas.panelX % 8 < 5) {
                    int frameOffset;
                    int frameBase;
                    // Below 800 the frame is picked from formationSideA. From 800 up it comes from
                    // formationX % 3, one of frames 27..29.
                    if (GameCanvas.panelX < 800) {
                        frameOffset = GameCanvas.formationSideA / 3 - 1;
                        frameBase = 24;
                    } else {
                        frameOffset = GameCanvas.formationX % 3;
                        frameBase = 27;
                    }
                    GameCanvas.drawSprite(10, frameOffset + frameBase, GameCanvas.frameTime, 151, 162, 0, 0);
                }
                next = GameCanvas.panelX + 1;
            }
            GameCanvas.panelX = next;
        }
        if (GameCanvas.stageCode >= 0) {
            // Items 7 and 8 survive a stage animation. Any other selected item is dropped so the
            // two animations don't share stepCount.
            if (GameCanvas.selectedItem != 7 && GameCanvas.selectedItem != 8) {
                GameCanvas.selectedItem = -1;
            }
            // saveData[6] selects one block of ten stage frames.
            GameCanvas.drawSprite(7, 16 + (GameCanvas.stageCode + (GameCanvas.saveData[6] * 10)), GameCanvas.stepCount, 88, 102, 0, 0);
            GameCanvas.stepCount++;
            if (GameCanvas.stepCount >= GameCanvas.sprites[7].frameCount(16 + (GameCanvas.stageCode + (GameCanvas.saveData[6] * 10)))) {
                // 16 + stageCode == 25 means stageCode 9. While it plays, selectItem accepts only
                // items 7 and 8.
                if (16 + GameCanvas.stageCode == 25) {
                    if (GameCanvas.gameMode <= 4) {
                        GameCanvas.setScreen(34, 0);
                    } else if (GameCanvas.gameMode == 8) {
                        GameCanvas.players[0].startAnimation(32);
                        GameCanvas.players[0].eventId = 104;
                        GameCanvas.resetMessage();
                    }
                } else if ((16 + GameCanvas.stageCode < 20 || 16 + GameCanvas.stageCode > 22) && 16 + GameCanvas.stageCode != 16 || (GameCanvas.scores[14 + GameCanvas.difficulty + (GameCanvas.players[GameCanvas.attackerIndex].awaySide ? 0 : 19)] < (GameCanvas.difficulty < 4 ? 5 : 4) && 16 + GameCanvas.stageCode != 20)) {
                    GameCanvas.applyAction(GameCanvas.attackerIndex, 3);
                } else {
                    GameCanvas.requestCommand(3);
                    if (16 + GameCanvas.stageCode == 16) {
                        GameCanvas.leaderIndex = GameCanvas.players[GameCanvas.attackerIndex].awaySide ? 5 : 0;
                    }
                }
                // stageCode -1 ends this overlay. stepCount is reset so the next animation starts
                // at frame 0.
                GameCanvas.stepCount = 0;
                GameCanvas.stageCode = -1;
            }
        } else if (GameCanvas.selectedItem >= 0) {
            // In mode 32, or in mode 16 with bonusTurns pending, only item 14 may play.
            // resetInputs selects it.
            if (GameCanvas.selectedItem != 14 && (GameCanvas.gameMode == 32 || GameCanvas.gameMode == 16 && GameCanvas.bonusTurns != 0)) {
                GameCanvas.selectedItem = -1;
            } else {
                GameCanvas.drawSprite(7, GameCanvas.selectedItem + (GameCanvas.saveData[6] * 16), GameCanvas.stepCount, 88, 89, 0, 0);
                GameCanvas.stepCount++;
                if (GameCanvas.stepCount >= GameCanvas.sprites[7].frameCount(GameCanvas.selectedItem + (GameCanvas.saveData[6] * 16))) {
                    if (GameCanvas.selectedItem == 7 || GameCanvas.selectedItem == 8) {
                        if (GameCanvas.gameMode == 4) {
                            GameCanvas.screenMode = 9;
                            // The result is recorded only when saveData[46] equals half the limit
                            // for the stored difficulty. saveData[46] is then incremented, so this
                            // branch runs once per limit.
                            if (GameCanvas.saveData[46] == GameCanvas.difficultyLimits[GameCanvas.saveData[41]] / 2) {
                                // winnerIndex -1 means the stats have not been adjusted yet. The
                                // adjustStat calls therefore run only once per result.
                                if (GameCanvas.winnerIndex == -1) {
                                    GameCanvas.adjustStat(1, 2, true);
                                    GameCanvas.adjustStat(12, 13, true);
                                    GameCanvas.adjustStat(20, 21, true);
                                    GameCanvas.adjustStat(31, 32, true);
                                    GameCanvas.winnerIndex = GameCanvas.pickWinner();
                                }
                                int num = GameCanvas.winnerIndex % 10;
                                GameCanvas.writeShortBE(GameCanvas.saveData, 1656, GameCanvas.scores[0]);
                                GameCanvas.writeShortBE(GameCanvas.saveData, 1658, GameCanvas.scores[19]);
                                // On a tied score, the name comes from nameBytes[1]. Each name
                                // index is an unsigned big-endian short at byte 12 + 2 * slot.
                                GameCanvas.writeShortBE(GameCanvas.saveData, 1660, GameCanvas.readUShortBE(GameCanvas.scores[0] > GameCanvas.scores[19] ? GameCanvas.nameBytes[0] : GameCanvas.nameBytes[1], 12 + (num * 2)));
                                byte[] bArr = GameCanvas.saveData;
                                bArr[46] = (byte) (bArr[46] + 1);
                                GameCanvas.loadOrSaveRecords(true);
                            } else {
                                // If either image is missing, both are reloaded.
                                if (GameCanvas.imageDataB == null || GameCanvas.imageDataA == null) {
                                    GameCanvas.imageDataA = GameCanvas.loadImage(GameCanvas.openResource(GameCanvas.stringTable[11]), 0);
                                    GameCanvas.imageDataB = GameCanvas.loadImage(GameCanvas.openResource(GameCanvas.stringTable[10]), 0);
                                }
                                GameCanvas.evaluateTurn(true);
                                GameCanvas.buildTileSet(GameCanvas.leftCursor, GameCanvas.opponent, false);
                            }
                        } else if (GameCanvas.gameMode == 16 || GameCanvas.gameMode == 8) {
                            if (!GameCanvas.allowInput && GameCanvas.selectedItem == 8) {
                                GameCanvas.setScreen(1, 0);
                            } else {
                                GameCanvas.setScreen(10, 0);
                            }
                        } else {
                            GameCanvas.screenMode = 9;
                            if (GameCanvas.winnerIndex == -1) {
                                GameCanvas.adjustStat(1, 2, true);
                                GameCanvas.adjustStat(12, 13, true);
                                GameCanvas.adjustStat(20, 21, true);
                                GameCanvas.adjustStat(31, 32, true);
                                GameCanvas.winnerIndex = GameCanvas.pickWinner();
                            }
                            // If pickWinner finds no winner, player 0 is used so winnerIndex is
                            // always a valid index.
                            if (GameCanvas.winnerIndex == -1) {
                                GameCanvas.winnerIndex = 0;
                            }
                        }
                    }
                    GameCanvas.selectedItem = -1;
                    GameCanvas.stepCount = 0;
                }
            }
        }
        SpriteSheet spriteSheet = GameCanvas.sprites[12];
        if (GameCanvas.screenMode == 5 && GameCanvas.gameMode <= 4) {
            int minutes = GameCanvas.clockPart(0);
            int seconds = GameCanvas.clockPart(1);
            int remaining = GameCanvas.attackCooldown;
            // In the last 15 seconds, the first frame of each new second draws the flash frame 12.
            // Later frames of that second draw two digits. Digit d is frame 15 + d, so 13 seconds
            // gives frames 16 and 18.
            if (minutes == 0 && seconds <= 15) {
                GameCanvas.drawPanelFrame(0, -1, 6, 158, 32, 21);
                if (seconds != GameCanvas.lastCount) {
                    spriteSheet.drawFrame(GameCanvas.graphics, 12, 18, 162, 0, 0, 0, 0, -1);
                    GameCanvas.lastCount = seconds;
                } else {
                    spriteSheet.drawFrame(GameCanvas.graphics, 15 + seconds / 10, 12, 162, 0, 0, 0, 0, -1);
                    spriteSheet.drawFrame(GameCanvas.graphics, 15 + seconds % 10, 24, 162, 0, 0, 0, 0, -1);
                }
            } else if (remaining <= 8 && GameCanvas.cooldownFlags[2] == 0) {
                GameCanvas.drawPanelFrame(0, -1, 6, 158, 32, 21);
                if (remaining != GameCanvas.lastCount) {
                    spriteSheet.drawFrame(GameCanvas.graphics, 12, 22, 162, 0, 0, 0, 0, -1);
                    GameCanvas.lastCount = remaining;
                } else {
                    spriteSheet.drawFrame(GameCanvas.graphics, 15 + remaining % 10, 22, 162, 0, 0, 0, 0, -1);
                }
            }
        }
        GameCanvas.redrawNeeded = true;
        if (GameCanvas.gameMode < 8 && GameCanvas.cursor >= 0) {
            int slot;
            // A queued command 4 takes precedence over command 1. With neither queued, the ticker
            // plays its hide animation and then parks the cursor at -1.
            if ((slot = GameCanvas.findCommandSlot(4)) == -1) {
                slot = GameCanvas.findCommandSlot(1);
            }
            byte command = 0;
            int showFrames = GameCanvas.sprites[10].frameCount(18);
            int hideFrames = GameCanvas.sprites[10].frameCount(19);
            int offsetX = 0;
            if (slot == -1) {
                GameCanvas.drawSprite(10, 19, GameCanvas.cursor, 88, 181, 0, 0);
                GameCanvas.cursor++;
                if (GameCanvas.cursor >= hideFrames) {
                    GameCanvas.cursor = -1;
                }
            } else {
                // A queue slot is three bytes: the command, then two arguments. While a command-4
                // slot is being shown, redrawNeeded is left false; any other command keeps it
                // true.
                GameCanvas.redrawNeeded = (command = GameCanvas.commandQueue[(slot * 3) + 0]) != 4;
                // Cursor values 4..8 slide the text in from SLOT_OFFSETS[0..4] (172 down to 10).
                // From 9 on it holds at SLOT_OFFSETS[4]. Values 0..3 leave offsetX at 0, so no
                // text is drawn.
                if (GameCanvas.cursor >= 4 && GameCanvas.cursor <= 8) {
                    offsetX = SLOT_OFFSETS[GameCanvas.cursor - 4];
                } else if (GameCanvas.cursor > 8) {
                    offsetX = SLOT_OFFSETS[4];
                }
                GameCanvas.drawSprite(10, 18, GameCanvas.cursor, 88, 181, 0, 0);
                // On the last frame, the slot's command byte is zeroed and the cursor restarts at
                // 0, so the next queued slot is shown from the beginning.
                if (GameCanvas.cursor >= showFrames) {
                    offsetX = 0;
                    GameCanvas.cursor = 0;
                    GameCanvas.commandQueue[(slot * 3) + 0] = 0;
                } else {
                    GameCanvas.cursor++;
                }
            }
            if (offsetX != 0) {
                if (command == 1) {
                    int firstTeam = GameCanvas.flipped ? GameCanvas.leftCursor : GameCanvas.opponent;
                    int secondTeam = GameCanvas.flipped ? GameCanvas.opponent : GameCanvas.leftCursor;
                    int firstScore = GameCanvas.flipped ? 0 : 19;
                    int secondScore = GameCanvas.flipped ? 19 : 0;
                    GameCanvas.layoutText(GameCanvas.menuLabels[(firstTeam * 3) + 1], offsetX, 185, 4096);
                    // layoutText leaves the width of the text it just laid out in textWidth. It
                    // must be read before the next layoutText call overwrites it.
                    int firstWidth = GameCanvas.textWidth;
                    GameCanvas.drawSprite(10, 20, GameCanvas.frameTime, offsetX + firstWidth + 20, 185, 0, 0);
                    GameCanvas.layoutText(new StringBuffer().append("").append(GameCanvas.scores[firstScore]).toString(), offsetX + firstWidth + 20, 185, 4112);
                    GameCanvas.layoutText(GameCanvas.menuLabels[(secondTeam * 3) + 1], offsetX + firstWidth + 40, 185, 4096);
                    int secondWidth = GameCanvas.textWidth;
                    GameCanvas.drawSprite(10, 20, GameCanvas.frameTime, offsetX + firstWidth + 40 + secondWidth + 20, 185, 0, 0);
                    GameCanvas.layoutText(new StringBuffer().append("").append(GameCanvas.scores[secondScore]).toString(), offsetX + firstWidth + 40 + secondWidth + 20, 185, 4112);
                    GameCanvas.layoutText(GameCanvas.stringTable[365 + GameCanvas.difficulty], offsetX + firstWidth + 40 + secondWidth + 50, 185, 4096);
                } else if (command == 4) {
                    byte firstSlot = GameCanvas.slotOrder[GameCanvas.commandQueue[(slot * 3) + 1]];
                    byte secondSlot = GameCanvas.slotOrder[GameCanvas.commandQueue[(slot * 3) + 2]];
                    GameCanvas.drawSprite(10, 22, GameCanvas.frameTime, offsetX, 185, 0, 0);
                    GameCanvas.drawSprite(10, 23, GameCanvas.frameTime, offsetX + 155, 185, 0, 0);
                    GameCanvas.layoutText(GameCanvas.nameTable[GameCanvas.readUShortBE(GameCanvas.nameBytes[0], 12 + (firstSlot * 2))], offsetX + 10, 185, 4096);
                    GameCanvas.layoutText(GameCanvas.nameTable[GameCanvas.readUShortBE(GameCanvas.nameBytes[0], 12 + (secondSlot * 2))], offsetX + 145, 185, 4128);
                }
            }
        }
        // Below 1000, focusPanel plays the opening animation and then the info panel. From 1000 up
        // it plays the closing animation and then ends at -1. It waits while an item animation or
        // bonus turn is active.
        if (GameCanvas.focusPanel >= 0 && GameCanvas.selectedItem == -1 && GameCanvas.bonusTurns == 0) {
            int next;
            if (GameCanvas.focusPanel < 1000) {
                if (GameCanvas.focusPanel >= GameCanvas.sprites[13].frameCount(13)) {
                    GameCanvas.triggerSprite(14, 0, 33, 0);
                    GameCanvas.drawTextPanel(33, false);
                    GameCanvas.playText(GameCanvas.players[0].eventId != 113 ? GameCanvas.nameTable[GameCanvas.nameIndexA] : GameCanvas.nameTable[GameCanvas.nameIndexB], 33, 7, false);
                    // The thresholds 15..30 compare against focusPanel itself. If the opening
                    // animation is longer than a threshold, that field appears as soon as the
                    // panel opens.
                    if (GameCanvas.focusPanel >= 30) {
                        // Two digits at 145 and 153 for 10 or more; otherwise a single digit at
                        // 147.
                        if (Unit.timeLeft >= 10) {
                            GameCanvas.sprites[12].drawFrame(GameCanvas.graphics, (15 + (Unit.timeLeft / 10)), 145, 172, 0, 0, 0, 0, 0);
                            GameCanvas.sprites[12].drawFrame(GameCanvas.graphics, (15 + (Unit.timeLeft % 10)), 153, 172, 0, 0, 0, 0, 0);
                        } else {
                            GameCanvas.sprites[12].drawFrame(GameCanvas.graphics, (15 + (Unit.timeLeft % 10)), 147, 172, 0, 0, 0, 0, 0);
                        }
                    }
                    if (GameCanvas.focusPanel >= 15) {
                        GameCanvas.playText(new StringBuffer().append("").append(Unit.stats[12] + Unit.stats[15]).toString(), 33, 1, false);
                    }
                    if (GameCanvas.focusPanel >= 20) {
                        GameCanvas.playText(new StringBuffer().append("").append(Unit.stats[13]).toString(), 33, 4, false);
                    }
                    if (GameCanvas.focusPanel >= 25) {
                        GameCanvas.playText(new StringBuffer().append("").append(Unit.stats[14]).toString(), 33, 6, false);
                    }
                } else {
                    GameCanvas.triggerSprite(13, GameCanvas.focusPanel, 33, 0);
                }
                next = GameCanvas.focusPanel + 1;
            } else if (GameCanvas.focusPanel - 1000 < GameCanvas.sprites[13].frameCount(15)) {
                GameCanvas.triggerSprite(15, GameCanvas.focusPanel - 1000, 33, 0);
                next = GameCanvas.focusPanel + 1;
            } else {
                next = -1;
            }
            GameCanvas.focusPanel = next;
        }
        GameCanvas.drawRankBanner();
    }

    private static void drawRankBanner() {
        if (GameCanvas.panelY >= 0) {
            GameCanvas.drawTextPanel(42, true);
            // While transitioning, only the empty panel is drawn.
            if (!GameCanvas.transitioning) {
                String str = GameCanvas.stringTable[321];
                int i = 322;
                // panelY ranges: 11..20 read rankIds[5..14], 31..40 read ranks[5..14], and 41..60
                // read menuLabels rows 20..39. Other values keep the default text. Above 60, the
                // line 322 text is kept.
                if (GameCanvas.panelY < 10) {
                    i = 323;
                } else if (GameCanvas.panelY <= 20) {
                    str = GameCanvas.nameTable[Unit.rankIds[(GameCanvas.panelY - 11) + 5]];
                    i = 323;
                } else if (GameCanvas.panelY < 30) {
                    i = 324;
                } else if (GameCanvas.panelY <= 40) {
                    str = GameCanvas.nameTable[Unit.ranks[(GameCanvas.panelY - 31) + 5]];
                    i = 324;
                } else if (GameCanvas.panelY <= 60) {
                    str = GameCanvas.menuLabels[(((GameCanvas.panelY - 51) + 30) * 3) + 2];
                }
                GameCanvas.playText(GameCanvas.stringTable[316], 42, 4, false);
                GameCanvas.playText(str, 42, 3, false);
                GameCanvas.playText(GameCanvas.stringTable[i], 42, 2, false);
            }
        }
    }

    /**
     * -1 always clears. Once 7 or 8 is selected, other items are ignored until it is cleared. A
     * new item restarts its animation at step 0.
     */
    public static void selectItem(int i) {
        if (i == -1) {
            GameCanvas.selectedItem = i;
        } else if (GameCanvas.selectedItem != 7 && GameCanvas.selectedItem != 8) {
            if (GameCanvas.stageCode != 9 || i == 7 || i == 8) {
                GameCanvas.selectedItem = i;
                GameCanvas.stepCount = 0;
            }
        }
    }

    /**
     * The side whose player 0 is home is always drawn first.
     */
    private static void drawCounters(int offset) {
        int first = 0;
        int second = 1;
        if (!GameCanvas.players[0].isHome) {
            first = 1;
            second = 0;
        }
        // A 0..100 counter maps to a 0..20 pixel bar by integer division, so 55 gives 11.
        int firstHeight = (GameCanvas.counters[first] * 20) / 100;
        long phase = GameCanvas.frameTime % 3L;
        // A full gauge drains by one every third frame.
        if (GameCanvas.flags[first] && phase == 0L) {
            GameCanvas.adjustCounter(first == 0, -1);
        }
        // rowCache[5] and [6] hold the last drawn heights, and -1 forces a redraw. The first side
        // records its height only when not full.
        if (GameCanvas.rowCache[5] == -1 || GameCanvas.rowCache[5] != firstHeight) {
            GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 2, 88, 0, 0, 0, 0, 0, -1);
            if (GameCanvas.flags[first]) {
                GameCanvas.drawProgressBar(GameCanvas.graphics, 0, 22 - firstHeight, 176, firstHeight);
                GameCanvas.drawSprite(4, 3, GameCanvas.frameTime, 88 - offset, 0, 0, 0);
            } else {
                GameCanvas.drawProgressBar(GameCanvas.graphics, 0, 22 - firstHeight, 176, firstHeight);
                GameCanvas.drawSprite(4, 1, GameCanvas.frameTime, 88 - offset, 0, 0, 0);
                GameCanvas.rowCache[5] = firstHeight;
            }
        }
        int secondHeight = (GameCanvas.counters[second] * 20) / 100;
        if (GameCanvas.flags[second] && phase == 0L) {
            GameCanvas.adjustCounter(second == 0, -1);
        }
        if (GameCanvas.rowCache[6] == -1 || GameCanvas.rowCache[6] != secondHeight) {
            GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 3, 88, 0, 0, 0, 0, 0, -1);
            if (GameCanvas.flags[second]) {
                GameCanvas.drawProgressBar(GameCanvas.graphics, 0, 22 - secondHeight, 176, secondHeight);
                GameCanvas.drawSprite(4, 2, GameCanvas.frameTime, 88 - offset, 0, 0, 0);
            } else {
                GameCanvas.drawProgressBar(GameCanvas.graphics, 0, 22 - secondHeight, 176, secondHeight);
                GameCanvas.drawSprite(4, 0, GameCanvas.frameTime, 88 - offset, 0, 0, 0);
            }
            GameCanvas.rowCache[6] = secondHeight;
        }
        GameCanvas.drawProgressBar(GameCanvas.graphics, 0, 0, 176, 204);
    }

    /**
     * Changes apply only while the gauge is active on screen 5, and decreases only once cleared is
     * set. Side 0 owns players 0..4 and side 1 owns players 5..9.
     */
    static void adjustCounter(boolean firstSide, int amount) {
        if (!GameCanvas.gaugeActive || GameCanvas.screenMode != 5 || (!GameCanvas.cleared && amount < 0)) {
            return;
        }
        int side = firstSide ? 0 : 1;
        int from = firstSide ? 0 : 5;
        int to = firstSide ? 4 : 9;
        if (!GameCanvas.flags[side]) {
            GameCanvas.counters[side] = GameCanvas.counters[side] + amount;
            // Filling clamps at 100, so 95 + 10 gives 100. It then marks the side full and
            // refreshes its five players.
            if (GameCanvas.counters[side] >= 100) {
                GameCanvas.counters[side] = 100;
                GameCanvas.flags[side] = true;
                for (int index = from; index <= to; index++) {
                    GameCanvas.players[index].refresh();
                }
                return;
            }
            if (GameCanvas.counters[side] < 0) {
                GameCanvas.counters[side] = 0;
                return;
            }
            return;
        }
        // Once full, increases are ignored. Draining to 0 clears the full flag and refreshes the
        // players again.
        if (amount < 0) {
            GameCanvas.counters[side] = GameCanvas.counters[side] + amount;
            if (GameCanvas.counters[side] < 0) {
                GameCanvas.counters[side] = 0;
                GameCanvas.flags[side] = false;
                for (int index = from; index <= to; index++) {
                    GameCanvas.players[index].refresh();
                }
            }
        }
    }

    /**
     * Mode 0 deactivates Unit. Every other mode sets lastPhase to 15 or above, because
     * updateComboBar indexes rightBounds with lastPhase - 15.
     */
    static void setComboMode(int mode) {
        GameCanvas.comboIndex = mode;
        GameCanvas.hitState = 0;
        GameCanvas.panelRow = 0;
        GameCanvas.animTick = 0;
        GameCanvas.blinkCounter = 0;
        if (GameCanvas.comboIndex != 0) {
            if (GameCanvas.comboIndex == 3) {
                if (GameCanvas.gameMode != 64) {
                    GameCanvas.lastPhase = Unit.promoState == 1 && GameCanvas.busy ? 15 : 17;
                    return;
                } else {
                    GameCanvas.lastPhase = 21;
                    return;
                }
            }
            GameCanvas.lastPhase = 15 + GameCanvas.bgmTrack;
            return;
        }
        Unit.active = false;
    }

    /**
     * Holding key 256 advances panelRow one per frame. Reaching 16 ends the bar at row 15 with
     * hitState 2.
     */
    private static void updateComboBar() {
        if (GameCanvas.comboIndex == 1 || GameCanvas.comboIndex == 2) {
            // On release, the row steps back by one. Rows 6 or below, or at or beyond this phase's
            // bound, end with hitState 2 and a delay of 3; other rows give hitState 1.
            if (!GameCanvas.isHeld(256) && GameCanvas.hitState == 0) {
                if (GameCanvas.panelRow > 0) {
                    GameCanvas.panelRow--;
                }
                GameCanvas.hitState = 1;
                if (GameCanvas.panelRow <= 6 || GameCanvas.panelRow >= rightBounds[GameCanvas.lastPhase - 15]) {
                    GameCanvas.delay = 3;
                    GameCanvas.hitState = 2;
                }
                GameCanvas.blinkCounter = 4;
            }
            // With blinkCounter at 4, the bar is drawn on counts 4, 2 and 0 and hidden on 3 and 1.
            if (GameCanvas.blinkCounter % 2 == 0) {
                GameCanvas.drawSprite(16, GameCanvas.lastPhase, GameCanvas.panelRow, 102 + ((compactScreen ? 1 : -1) * 23), 51, 0, 0);
            }
            if (GameCanvas.isHeld(256)) {
                if (GameCanvas.hitState == 0) {
                    GameCanvas.panelRow++;
                }
                if (GameCanvas.panelRow >= 16) {
                    GameCanvas.delay = 3;
                    GameCanvas.hitState = 2;
                    GameCanvas.blinkCounter = 4;
                    GameCanvas.panelRow = 15;
                }
            }
            if (GameCanvas.blinkCounter > 0) {
                GameCanvas.blinkCounter--;
            }
        }
    }

    private static void handleTitleInput() {
        GameCanvas.drawTextPanel(41, true);
        if (GameCanvas.wasPressed(1048576)) {
            GameCanvas.setScreen(21, 0);
            return;
        }
        if (GameCanvas.wasPressed(2105360)) {
            // -1 marks that there are no saved match settings to return to.
            GameCanvas.savedGameMode = -1;
            // gameMode is set here first, so any difficulty2 other than 0 or 1 still gets mode 16,
            // without bonusTurns or teams.
            GameCanvas.gameMode = GameCanvas.difficulty2 == 0 ? 32 : 16;
            if (GameCanvas.difficulty2 == 0) {
                GameCanvas.gameMode = 32;
                GameCanvas.leftCursor = 0;
                GameCanvas.opponent = 1;
            } else if (GameCanvas.difficulty2 == 1) {
                GameCanvas.gameMode = 16;
                GameCanvas.bonusTurns = 12;
                GameCanvas.nameIndexA = Unit.ranks[0];
                GameCanvas.leftCursor = 31;
                GameCanvas.opponent = 30;
            }
            GameCanvas.setScreen(26, 0);
            return;
        }
        GameCanvas.handleCursorKeys();
    }

    private static void handleResultInput() {
        GameCanvas.drawTextPanel(18, true);
        // Confirming marks this mode's completion byte in saveData and writes the records before
        // changing screen.
        if (GameCanvas.wasPressed(3153936)) {
            if (GameCanvas.gameMode == 16) {
                GameCanvas.saveData[10] = 1;
            } else if (GameCanvas.gameMode == 2) {
                GameCanvas.saveData[7] = 1;
            } else if (GameCanvas.gameMode == 1) {
                GameCanvas.saveData[8] = 1;
            } else {
                GameCanvas.saveData[9] = 1;
            }
            GameCanvas.loadOrSaveRecords(true);
            // With this key also held, the current match settings are saved. Play then switches to
            // mode 32 with teams 0 and 1 flipped, or mode 16 restarts with 12 bonus turns.
            if (GameCanvas.wasPressed(2105360)) {
                GameCanvas.savedLeftCursor = GameCanvas.leftCursor;
                GameCanvas.savedOpponent = GameCanvas.opponent;
                GameCanvas.savedGameMode = GameCanvas.gameMode;
                GameCanvas.savedFlip = GameCanvas.flipped;
                if (GameCanvas.gameMode != 16) {
                    GameCanvas.gameMode = 32;
                    GameCanvas.leftCursor = 0;
                    GameCanvas.opponent = 1;
                    GameCanvas.flipped = true;
                } else {
                    GameCanvas.bonusTurns = 12;
                }
            }
            GameCanvas.setScreen(26, 0);
        }
    }

    /**
     * The command number becomes bonusTurns. Commands without a branch here only reset the timer
     * and clear ready.
     */
    private static void applyCommand(int command, int target) {
        GameCanvas.messageTimer = 0;
        GameCanvas.bonusTurns = command;
        boolean others = false;
        boolean everyone = false;
        boolean single = false;
        GameCanvas.ready = false;
        if (GameCanvas.bonusTurns == 1) {
            everyone = true;
        } else if (GameCanvas.bonusTurns == 2) {
            single = true;
            // These masks clear single bits: -2 clears bit 0, -3 bit 1, -9 bit 3 and -33 bit 5.
            Unit.flagBits &= -2;
            Unit.flagBits &= -3;
        } else if (GameCanvas.bonusTurns == 3) {
            single = true;
            Unit.flagBits |= 1;
        } else if (GameCanvas.bonusTurns == 4) {
            others = true;
            Unit.flagBits &= -2;
            Unit.flagBits |= 2;
            Unit.flagBits &= -9;
            Unit.flagBits &= -33;
        } else if (GameCanvas.bonusTurns == 5) {
            single = true;
            Unit.flagBits |= 8;
        } else if (GameCanvas.bonusTurns == 6) {
            // others skips the target, so the target is marked scripted here without resetting its
            // action.
            GameCanvas.players[target].scripted = true;
            others = true;
            Unit.flagBits |= 32;
            Unit.flagBits &= -9;
        } else if (GameCanvas.bonusTurns == 7) {
            others = true;
            Unit.flagBits &= -33;
        } else if (GameCanvas.bonusTurns == 9) {
            everyone = true;
            GameCanvas.players[5].resetPosition();
        } else if (GameCanvas.bonusTurns == 10) {
            GameCanvas.players[1].setAction(147, GameCanvas.players[1].direction);
            Unit.category = 1;
            Unit.flag = 0;
            Unit.resetPending = false;
            others = true;
        } else if (GameCanvas.bonusTurns == 11) {
            // Setting both single and others resets all ten players.
            single = true;
            others = true;
        } else if (GameCanvas.bonusTurns == 13) {
            single = true;
        }
        if (everyone) {
            for (int index = 0; index <= 9; index++) {
                GameCanvas.players[index].scripted = true;
            }
            GameCanvas.board.scripted = true;
        }
        if (single) {
            GameCanvas.players[target].scripted = true;
            // Enabled players get action 1, others action 0, and the facing direction is kept.
            GameCanvas.players[target].setAction(GameCanvas.players[target].enabled ? 1 : 0, GameCanvas.players[target].direction);
        }
        if (others) {
            for (int index = 0; index <= 9; index++) {
                if (index != target) {
                    GameCanvas.players[index].scripted = true;
                    GameCanvas.players[index].setAction(GameCanvas.players[index].enabled ? 1 : 0, GameCanvas.players[index].direction);
                }
            }
        }
    }

    /**
     * This undoes applyCommand's scripting on all ten players and the board. It selects item 14,
     * the item still allowed while bonusTurns is set.
     */
    private static void resetInputs() {
        GameCanvas.ready = true;
        for (int i = 0; i <= 9; i++) {
            GameCanvas.players[i].scripted = false;
        }
        GameCanvas.board.scripted = false;
        GameCanvas.selectItem(14);
    }
}
