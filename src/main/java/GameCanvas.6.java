import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    public static final int[] graphicsFlags;
    public static GloftKBPB midlet;
    public static Graphics graphics;
    public static int screenId;
    
    public static long startTime;
    
    public static long frameTime;
    
    public static Random random;
    
    public static int menuSelection;
    
    public static SpriteSheet[] sprites;
    
    static int cameraX;
    static int cameraY;
    static int offsetX2;
    static int offsetY;
    
    static Unit[] players;
    
    static Unit[] units;
    
    static Entity[] items;
    
    static Entity[] bars;
    
    static Board board;
    
    static int roundStep;
    
    public static int selectedOption;
    public static int subOption;
    public static int focusX;
    public static int focusY;
    
    static int nameIndexA;
    static int nameIndexB;
    
    public static boolean flagSwap;
    
    static int bonusCount;
    
    static int levelIndex;
    
    static short[] scores;
    
    static int stageNumber;
    
    static int extraNumber;
    
    static final int positionBase;
    
    public static int difficulty2;
    
    static final int[] offsetTable;
    
    static byte[][][] itemStats;
    
    static byte[] slotOrder;
    
    static byte[] slotBuffer;
    
    static String[] nameTable;
    
    static int gameMode;
    static boolean allowInput;
    
    static int counter;
    
    static Unit dialog;
    static int animTick;
    static long animTime;
    
    public static String timeText;
    static int countdown;
    static int[] rowCache;
    static int selectedItem;
    static int focusPanel;
    
    static byte[] commandQueue;
    
    static int hitState;
    
    static int panelRow;
    
    static int blinkCounter;
    
    static int comboIndex;
    
    static int lastPhase;
    
    static final int[] leftBounds;
    
    static final int[] rightBounds;
    
    static int overlayState;
    
    static boolean ready;
    static int bonusTimer;
    public static int delay;
    static int hitCount;
    public static int hoverIndex;
    public static boolean autoPlay;
    public static int bonusScore;
    public static short[] savedStates;
    public static int[] order;
    public static int lastAction;
    public static int activeUnit;
    public static int attackCooldown;
    public static byte[] cooldownFlags;
    public static long nextSpawnTime;
    public static int animPhase;
    public static String[] stringTable;
    static byte[] saveData;
    static boolean alarmOn;
    
    // Loads the sprite sheet that belongs to the given loading step.
    private static void createWidgets(final int base, final int step) {
        // Only offsets 0-4 and 7 load anything. Any other offset returns without effect.
        if (step - base == 1) {
            GameCanvas.sprites[2] = new SpriteSheet(loadImage(openResource(GameCanvas.stringTable[18]), 0));
            GameCanvas.sprites[2].buildFrames(0, 0, -1, -1, true);
        }
        else if (step - base == 2) {
            GameCanvas.sprites[3] = new SpriteSheet(loadImage(openResource(GameCanvas.stringTable[19]), 0));
            GameCanvas.sprites[3].buildFrames(0, 0, -1, -1, true);
            GameCanvas.sprites[3].remapFrames(2, 6, 6, 7);
        }
        else if (step - base == 3) {
            GameCanvas.sprites[16] = new SpriteSheet(loadImage(openResource(GameCanvas.stringTable[36]), 0));
            GameCanvas.sprites[16].buildFrames(0, 0, -1, -1, true);
        }
        else if (step - base == 4) {
            GameCanvas.sprites[6] = new SpriteSheet(loadImage(openResource(GameCanvas.stringTable[22]), 0));
            GameCanvas.sprites[6].buildFrames(0, 0, -1, -1, true);
        }
        else {
            if (step - base == 0) {
                // Step 0 makes sprites[7] share the same sheet object as sprites[12]; nothing is
                // loaded for it.
                GameCanvas.sprites[7] = GameCanvas.sprites[12];
                // Modes 8 and 16 with input allowed always use palette 30. Otherwise flagSwap
                // decides whether focusX or focusY gives the palette.
                final int palette = (GameCanvas.allowInput && (GameCanvas.gameMode == 8 || GameCanvas.gameMode == 16)) ? 30 : (GameCanvas.flagSwap ? GameCanvas.focusX : GameCanvas.focusY);
                GameCanvas.sprites[8] = new SpriteSheet(loadImage(openResource(GameCanvas.stringTable[26]), 0));
                // Palettes from 30 upward are halved past 30. For example 34 becomes 32 and 31
                // becomes 30, while values below 30 are used as they are.
                GameCanvas.sprites[8].buildFrames(0, (palette >= 30) ? (30 + (palette - 30 >> 1)) : palette, (palette >= 30) ? (30 + (palette - 30 >> 1)) : palette, -1, true);
                return;
            }
            if (step - base == 7) {
                if (GameCanvas.gameMode == 8 || GameCanvas.gameMode == 16) {
                    GameCanvas.sprites[13] = new SpriteSheet(loadImage(openResource(GameCanvas.stringTable[34]), 0));
                    GameCanvas.sprites[13].buildFrames(0, 0, -1, -1, true);
                }
                else {
                    GameCanvas.sprites[4] = new SpriteSheet(loadImage(openResource(GameCanvas.stringTable[20]), 0));
                    GameCanvas.sprites[4].buildFrames(0, 0, -1, -1, true);
                }
            }
        }
    }
    
    private static void setWidgetText(final boolean primary, final int index) {
        // Each focus value owns a pair of palettes, 2n and 2n+1, and flagSwap decides which side
        // gets which. With focusX = 3, the primary side uses 6 when swapped and 7 when not.
        final int palette = primary ? (GameCanvas.flagSwap ? (GameCanvas.focusX * 2) : (GameCanvas.focusX * 2 + 1)) : (GameCanvas.flagSwap ? (GameCanvas.focusY * 2 + 1) : (GameCanvas.focusY * 2));
        final int side = primary ? 0 : 1;
        GameCanvas.sprites[index].loadPalette(GameCanvas.stringTable[(index == 0) ? 13 : 15], 1, palette, side, 0);
    }
    
    private static void setWidgetIcon(final boolean primary, final int index) {
        final int side = primary ? 0 : 1;
        GameCanvas.sprites[index].loadPalette(GameCanvas.stringTable[(index == 0) ? 13 : 15], 2, 0, side, 1);
    }
    
    private static void drawCell(final boolean primary, final int target, final int column, final int row, final int palette) {
        final int side = primary ? 0 : 1;
        // Sprite 1 keeps 11 frames per row for each palette, in blocks of frameCount. The row is
        // built for a palette only the first time it is needed. Row 3 in palette 0 covers frames
        // 39-49.
        if (GameCanvas.sprites[1].frames[6 + row * 11 + palette * GameCanvas.sprites[1].frameCount] == null) {
            GameCanvas.sprites[1].buildFrames(palette, 6 + row * 11, 6 + row * 11 + 11 - 1, -1, false);
        }
        // Target frames are laid out as 117 per side and 11 per column. Side 1, column 2 maps to
        // frames 145-155.
        GameCanvas.sprites[target].remapFrames(1, 6 + side * 117 + column * 11, 6 + side * 117 + column * 11 + 11 - 1, 6 + palette * GameCanvas.sprites[1].frameCount + row * 11);
    }
    
    private static void runStage() {
        // The event comes from save byte 40 only when input is allowed; otherwise it is always 31.
        final byte eventCode = GameCanvas.allowInput ? GameCanvas.saveData[40] : (byte)31;
        runSequence(26, true);
        triggerEntryDefault(-1, 26, 5);
        // Progress is shown as a percentage of 13 steps, so step 6 shows 46.
        triggerEntryDefault(GameCanvas.roundStep * 100 / 13, 26, 7);
        if (GameCanvas.roundStep == 0) {
            GameCanvas.flagSwap = true;
            queueEvent(eventCode, -1, false);
        }
        else if (GameCanvas.roundStep >= 1 && GameCanvas.roundStep <= 7) {
            updateSprites(1, GameCanvas.roundStep, false);
        }
        else if (GameCanvas.roundStep == 8) {
            int kind = 191;
            if (GameCanvas.gameMode == 16) {
                kind = 190;
            }
            final Unit dialog = new Unit(0, kind);
            GameCanvas.dialog = dialog;
            // One Unit is reused for all ten cells, filled from slot 9 down to 0. Each pass
            // overwrites the previous data before drawCell reads it.
            for (int i = 9; i >= 0; --i) {
                GameCanvas.dialog.setData(GameCanvas.itemStats[0][i]);
                GameCanvas.dialog.basePalette = GameCanvas.dialog.paletteIndex;
                GameCanvas.dialog.spriteIndex = 0;
                GameCanvas.dialog.slotIndex = i;
                GameCanvas.dialog.stamina = 100;
                drawCell(true, GameCanvas.dialog.spriteIndex, GameCanvas.dialog.slotIndex, GameCanvas.dialog.skinIndex, GameCanvas.dialog.paletteIndex);
            }
        }
        else if (GameCanvas.roundStep == 9) {
            releaseSprite(1);
        }
        else {
            // Steps 10-12 only clear input. At 13 the counter is reset and the function returns
            // before the increment, so the next run starts again at step 0.
            if (GameCanvas.roundStep >= 13) {
                GameCanvas.roundStep = 0;
                setScreen(10, 0);
                setScreen(11, 0);
                clearInput();
                return;
            }
            clearInput();
        }
        clearInput();
        ++GameCanvas.roundStep;
    }
    
    private static void resetStage() {
        GameCanvas.dialog = null;
        releaseSprite(0);
    }
    
    private static void paintFrame(boolean tick) {
        // Only hit counts 0 and 4 draw the scene; every other value just runs the pending command.
        if (GameCanvas.hitCount == 0 || GameCanvas.hitCount == 4) {
            if (GameCanvas.delay <= 0 || GameCanvas.autoPlay) {
                updateShake();
                redrawTiles(GameCanvas.cameraX + GameCanvas.offsetX2, GameCanvas.cameraY + GameCanvas.offsetY + 0);
                drawScene();
            }
            else {
                updateShake();
                drawBars(tick);
                resetRowCache(true);
            }
            setClipRect(GameCanvas.graphics, 0, 0, 176, 204);
            if (GameCanvas.gameMode == 8) {
                GameCanvas.graphics.setColor(0);
                fillRectAt(0, 0, 176, 24);
                drawInfoPanel();
            }
            else if (GameCanvas.gameMode == 16 && !Unit.extraMode && (Unit.matchPhase == 0 || Unit.matchPhase == 1 || Unit.matchPhase == 4)) {
                GameCanvas.bars[0].highlighted = false;
                GameCanvas.bars[0].draw(GameCanvas.graphics, tick);
            }
            // Each replay record is 5 shorts. Item 0's records start at 0 and item 1's at 250, so
            // the two streams stay apart only while hoverIndex and bonusScore are below 50.
            final int recordOffset = GameCanvas.hoverIndex * 5;
            final int playOffset = GameCanvas.bonusScore * 5;
            if (!GameCanvas.autoPlay) {
                // Frame goes in the low byte and anim in the high byte. Frame 7 with anim 2 is
                // stored as 0x0207 (519). Both values must fit in 8 bits or they get mixed
                // together.
                GameCanvas.savedStates[recordOffset + 0] = (short)(GameCanvas.items[0].frame | GameCanvas.items[0].anim << 8);
                GameCanvas.savedStates[250 + recordOffset + 0] = (short)(GameCanvas.items[1].frame | GameCanvas.items[1].anim << 8);
            }
            else {
                // During playback tick is forced to false, so the replayed pose is not advanced by
                // draw and the HUD block below is skipped.
                tick = false;
                GameCanvas.items[0].frame = (GameCanvas.savedStates[playOffset + 0] & 0xFF);
                GameCanvas.items[1].frame = (GameCanvas.savedStates[250 + playOffset + 0] & 0xFF);
                GameCanvas.items[0].anim = (GameCanvas.savedStates[playOffset + 0] >> 8 & 0xFF);
                GameCanvas.items[1].anim = (GameCanvas.savedStates[250 + playOffset + 0] >> 8 & 0xFF);
            }
            sortPlayers();
            if (GameCanvas.gameMode < 8 && !GameCanvas.autoPlay) {
                drawScorePanel();
            }
            GameCanvas.board.drawShadow(GameCanvas.graphics);
            // The sorted order holds 0-9 for players, 10-11 for items 0-1, and anything higher for
            // the board. The board's shadow is drawn before all of them so no sprite sits under
            // it.
            for (int i = 0; i < GameCanvas.order.length; ++i) {
                if (GameCanvas.order[i] < 10) {
                    GameCanvas.players[GameCanvas.order[i]].draw(GameCanvas.graphics, tick);
                }
                else if (GameCanvas.order[i] < 12) {
                    GameCanvas.items[GameCanvas.order[i] - 10].draw(GameCanvas.graphics, tick);
                }
                else {
                    GameCanvas.board.draw(GameCanvas.graphics, tick);
                }
            }
            if (GameCanvas.screenId != 41 && !GameCanvas.autoPlay) {
                if (GameCanvas.players[GameCanvas.activeUnit].state == 2 || GameCanvas.players[GameCanvas.activeUnit].state == 131072) {
                    final int screenX = Entity.toScreenX(GameCanvas.players[GameCanvas.activeUnit].posX);
                    final int screenY = Entity.toScreenY(GameCanvas.players[GameCanvas.activeUnit].posY);
                    if (!GameCanvas.players[GameCanvas.activeUnit].isOnScreen()) {
                        if (screenX > 176) {
                            drawSprite(16, 3, GameCanvas.animTime, 176, screenY - 20, 0, 1);
                        }
                        else if (screenX < 0) {
                            drawSprite(16, 3, GameCanvas.animTime, 0, screenY - 20, 0, 0);
                        }
                    }
                    else {
                        // The hint sprite is drawn only on even animTick values, so it blinks
                        // while animTick counts down.
                        if ((Unit.hintStep >= 0 && Unit.hintStep <= 4) || GameCanvas.animTick > 0) {
                            if (GameCanvas.animTick % 2 == 0) {
                                drawSprite(2, 3, Unit.hintTime, screenX, screenY - 69, 0, 0);
                            }
                            if (tick && GameCanvas.animTick > 0) {
                                --GameCanvas.animTick;
                            }
                        }
                        else if (Unit.showMarker) {
                            drawSprite(16, 6, GameCanvas.animTime, screenX, screenY - 69, 0, 0);
                            // Marker and pointer flags last for one drawn frame and must be set
                            // again to stay visible.
                            Unit.showMarker = false;
                        }
                        else if (Unit.showPointer) {
                            drawSprite(16, (Unit.pointerDir == -1) ? 22 : 11, GameCanvas.animTime, screenX + ((Unit.pointerDir == -1) ? 0 : (GameCanvas.flagSwap ? 32 : -32)), (Unit.pointerDir == -1) ? (screenY - 69) : (screenY - 40), 0, 0);
                            Unit.showPointer = false;
                        }
                        if (GameCanvas.comboIndex == 3 && GameCanvas.players[GameCanvas.activeUnit].hasBall) {
                            if (GameCanvas.blinkCounter % 2 == 0) {
                                drawSprite(16, GameCanvas.lastPhase, GameCanvas.panelRow, screenX, screenY - 69, 0, 0);
                            }
                            if (!isHeld(256) && GameCanvas.hitState == 0) {
                                // The result is decided once, when key 256 is no longer held. It
                                // is 1 only if panelRow is strictly between the bounds for this
                                // phase, and 2 otherwise. lastPhase must be at least 15 to index
                                // the bound tables.
                                GameCanvas.hitState = ((GameCanvas.panelRow > GameCanvas.leftBounds[GameCanvas.lastPhase - 15] && GameCanvas.panelRow < GameCanvas.rightBounds[GameCanvas.lastPhase - 15]) ? 1 : 2);
                                // Four more ticks of blinking after the result is decided. Sprites
                                // are drawn only on even values of the counter.
                                GameCanvas.blinkCounter = 4;
                            }
                            if (tick && GameCanvas.blinkCounter > 0) {
                                --GameCanvas.blinkCounter;
                            }
                        }
                    }
                }
                if (GameCanvas.lastAction != -1 && !GameCanvas.players[GameCanvas.lastAction].isOnScreen()) {
                    final int screenX = Entity.toScreenX(GameCanvas.players[GameCanvas.lastAction].posX);
                    final int screenY = Entity.toScreenY(GameCanvas.players[GameCanvas.lastAction].posY);
                    if (screenX > 176) {
                        drawSprite(16, 4, GameCanvas.animTime, 176, screenY - 20, 0, 1);
                    }
                    else if (screenX < 0) {
                        drawSprite(16, 4, GameCanvas.animTime, 0, screenY - 20, 0, 0);
                    }
                }
            }
            if (GameCanvas.animPhase >= 0) {
                // When the view is shifted, these two panels cover the edge strips it exposes.
                // offsetX2 = 6 covers x 170-176; offsetX2 = -6 covers x 0-6. offsetY does the same
                // vertically against the 204-pixel height.
                drawPanel(0, -1, (GameCanvas.offsetX2 < 0) ? 0 : (176 - GameCanvas.offsetX2), 0, (GameCanvas.offsetX2 < 0) ? (-GameCanvas.offsetX2) : GameCanvas.offsetX2, 204);
                drawPanel(0, -1, 0, (GameCanvas.offsetY < 0) ? 0 : (204 - GameCanvas.offsetY), 176, (GameCanvas.offsetY < 0) ? (-GameCanvas.offsetY) : GameCanvas.offsetY);
            }
            if (GameCanvas.gameMode < 8 && !GameCanvas.autoPlay) {
                drawScorePanel();
            }
            else if (GameCanvas.gameMode == 16) {
                GameCanvas.graphics.setColor(0);
                fillRectAt(0, 0, 176, 24);
                drawStatusPanel();
            }
            else if (GameCanvas.gameMode == 8 && GameCanvas.players[0].action == 100) {
                drawSprite(7, GameCanvas.saveData[6] * 16 + 15, GameCanvas.players[0].actionTimer, 88, 102, 0, 0);
            }
            if (tick && !GameCanvas.autoPlay) {
                drawTopBar();
                drawFooter();
                if (GameCanvas.hitCount != 0 && GameCanvas.hitCount == 4) {
                    processCommand();
                }
                drawHud();
            }
            if (tick && GameCanvas.alarmOn) {
                drawSprite(16, 23, GameCanvas.animTime, 167, 196, 0, 0);
            }
        }
        else {
            setClipRect(GameCanvas.graphics, 0, 0, 176, 204);
            processCommand();
        }
    }
    
    static void resetRowCache(final boolean force) {
        for (int i = 0; i < GameCanvas.rowCache.length; ++i) {
            // Without force, clearing stops at the first entry that is already -1, so only the
            // leading run of set entries is reset. With force, every entry becomes -1.
            if (GameCanvas.rowCache[i] == -1 && !force) {
                return;
            }
            GameCanvas.rowCache[i] = -1;
        }
    }
    
    // Redraws only the HUD values that changed since they were last drawn.
    private static void drawScorePanel() {
        // The home and away scores are stored at indices 0 and 19; homeSide decides which is drawn
        // on the left.
        final int homeIndex = GameCanvas.players[0].homeSide ? 0 : 19;
        final int awayIndex = GameCanvas.players[0].homeSide ? 19 : 0;
        final int homePalette = GameCanvas.players[0].homeSide ? GameCanvas.focusX : GameCanvas.focusY;
        final int awayPalette = GameCanvas.players[0].homeSide ? GameCanvas.focusY : GameCanvas.focusX;
        if (GameCanvas.delay > 0) {
            return;
        }
        int clearedRows = 0;
        final int ballScreenY;
        // If the ball is on or above screen row 34, or it was there last frame, the ball may have
        // drawn over the HUD. Every cached value is dropped so all of them are redrawn.
        if ((ballScreenY = Entity.toScreenY(GameCanvas.board.posY - GameCanvas.board.posZ)) <= 34 || (ballScreenY > 34 && GameCanvas.rowCache[9] <= 34)) {
            resetRowCache(true);
        }
        // Counts leading -1 entries. Only when all ten are -1 is the panel background repainted
        // from scratch.
        for (int i = 0; i < 10; ++i) {
            if (GameCanvas.rowCache[i] != -1) {
                break;
            }
            ++clearedRows;
        }
        GameCanvas.rowCache[9] = ballScreenY;
        if (clearedRows >= 10) {
            setClipRect(GameCanvas.graphics, 0, 0, 176, 204);
            GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 0, 88, 0, 0, 0, 0, 0, -1);
            GameCanvas.sprites[11].drawFrame(GameCanvas.graphics, homePalette, 7, 2, 0, 0, 0, 0, -1);
            GameCanvas.sprites[11].drawFrame(GameCanvas.graphics, awayPalette, 148, 2, 0, 0, 0, 0, -1);
        }
        // Each rowCache slot holds the value last drawn, and -1 means nothing has been drawn yet.
        // Slot 0 is the clock, 1 the cooldown, 2 difficulty + 1, 3 the home score, 4 the away
        // score, and 9 the ball's screen Y. When an old value is shown, its background frame is
        // painted first to erase it.
        if (GameCanvas.rowCache[3] == -1 || GameCanvas.rowCache[3] != GameCanvas.scores[homeIndex]) {
            if (GameCanvas.rowCache[3] != -1) {
                GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 6, 88, 0, 0, 0, 0, 0, -1);
            }
            layoutText(new StringBuffer().append("").append(GameCanvas.scores[homeIndex]).toString(), 65, 4, 8224);
            GameCanvas.rowCache[3] = GameCanvas.scores[homeIndex];
        }
        if (GameCanvas.rowCache[4] == -1 || GameCanvas.rowCache[4] != GameCanvas.scores[awayIndex]) {
            if (GameCanvas.rowCache[4] != -1) {
                GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 7, 88, 0, 0, 0, 0, 0, -1);
            }
            layoutText(new StringBuffer().append("").append(GameCanvas.scores[awayIndex]).toString(), 112, 4, 8192);
            GameCanvas.rowCache[4] = GameCanvas.scores[awayIndex];
        }
        final int clockPart = getClockPart(0);
        final int clockPart2 = getClockPart(1);
        // The clock is cached as minutes << 8 | seconds, so 5:07 is stored as 1287. A change in
        // either part forces a redraw.
        if (GameCanvas.rowCache[0] == -1 || GameCanvas.rowCache[0] != (clockPart << 8 | clockPart2)) {
            if (GameCanvas.rowCache[0] != -1) {
                GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 4, 88, 0, 0, 0, 0, 0, -1);
            }
            final String minutes = ((clockPart >= 10) ? new StringBuffer().append("") : new StringBuffer().append("0")).append(clockPart).toString();
            layoutText(minutes, 87, 14, 12320);
            GameCanvas.timeText = new StringBuffer().append(minutes).append(":").toString();
            layoutText(":", 87, 14, 12288);
            final String seconds = ((clockPart2 < 10) ? new StringBuffer().append("0") : new StringBuffer().append("")).append(clockPart2).toString();
            layoutText(seconds, 90, 14, 12288);
            GameCanvas.timeText = new StringBuffer().append(GameCanvas.timeText).append(seconds).toString();
            GameCanvas.rowCache[0] = (clockPart << 8 | clockPart2);
        }
        final int cooldown = GameCanvas.attackCooldown;
        if ((GameCanvas.rowCache[1] == -1 || GameCanvas.rowCache[1] != cooldown) && GameCanvas.cooldownFlags[2] == 0) {
            if (GameCanvas.rowCache[1] != -1) {
                GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 5, 88, 0, 0, 0, 0, 0, -1);
            }
            layoutText(new StringBuffer().append("").append(GameCanvas.attackCooldown).toString(), 91, 4, 12320);
            GameCanvas.rowCache[1] = cooldown;
        }
        if (GameCanvas.rowCache[2] == -1 || GameCanvas.rowCache[2] != GameCanvas.difficulty2 + 1) {
            if (GameCanvas.rowCache[2] != -1) {
                GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 8, 88, 0, 0, 0, 0, 0, -1);
            }
            // Difficulties outside 0-3 show a text entry instead of a number.
            if (GameCanvas.difficulty2 >= 0 && GameCanvas.difficulty2 < 4) {
                layoutText(new StringBuffer().append("").append(GameCanvas.difficulty2 + 1).toString(), 72, 14, 12320);
            }
            else {
                layoutText(GameCanvas.stringTable[369], 72, 14, 4128);
            }
            GameCanvas.rowCache[2] = GameCanvas.difficulty2 + 1;
        }
        drawStatLine(0);
    }
    
    private static void drawStatusPanel() {
        int showFirst = 0;
        int showSecond = 0;
        int frameOffset = 0;
        int unitIndex = 5;
        int fullPanel;
        if (GameCanvas.players[0].action == 113) {
            fullPanel = 0;
        }
        else {
            GameCanvas.sprites[13].drawFrame(GameCanvas.graphics, 28, 10, 130, 0, 0, 0, 0, -1);
            int frame = 29;
            // Once the reveal reaches 30 pixels, the frame alternates between 30 and 31 with
            // animTime.
            if (Unit.revealHeight >= 30) {
                frame = ((GameCanvas.animTime % 2L == 0L) ? 30 : 31);
            }
            // The clip shows only the bottom revealHeight pixels above y = 130, so the frame grows
            // upward as revealHeight rises.
            setClipRect(GameCanvas.graphics, 0, 130 - Unit.revealHeight, 176, Unit.revealHeight);
            GameCanvas.sprites[13].drawFrame(GameCanvas.graphics, frame, 10, 130, 0, 0, 0, 0, -1);
            setClipRect(GameCanvas.graphics, 0, 0, 176, 204);
            GameCanvas.sprites[13].drawFrame(GameCanvas.graphics, 32, 10, 130, 0, 0, 0, 0, -1);
            if (GameCanvas.players[0].action == 115) {
                runSequence(36, false);
                playSprite(-1, 36, 3, GameCanvas.selectedOption == 0);
                playText(null, 36, 6, false);
                playSprite(-1, 36, 4, GameCanvas.selectedOption == 1);
                playText(null, 36, 7, false);
                playSprite(-1, 36, 5, GameCanvas.selectedOption == 2);
                playText(null, 36, 8, false);
                playText(null, 36, 2, false);
                playText(null, 36, 9, false);
            }
            else if (GameCanvas.players[0].action == 116) {
                triggerEntryDefault(-1, 24, 2);
                playText(GameCanvas.stringTable[313], 24, 3, false);
            }
            fullPanel = 1;
            unitIndex = 0;
            frameOffset = 4;
        }
        if (GameCanvas.overlayState != 0) {
            return;
        }
        if (GameCanvas.players[unitIndex].actionGroup == 33 && (GameCanvas.players[unitIndex].action == 114 || GameCanvas.players[unitIndex].action == 109 || GameCanvas.players[unitIndex].action == 110)) {
            final int firstLength = GameCanvas.sprites[13].getAnimLength(3 + frameOffset);
            final int secondLength = GameCanvas.sprites[13].getAnimLength(6 + frameOffset);
            final int fullFlag = fullPanel != 0 ? 1 : 0;
            // The timeline is the first animation, then 20 ticks alternating every 2 ticks, then
            // the second animation. With lengths 10 and 8, ticks 0-9 play the first, 10-29
            // alternate and 30-37 play the second.
            if (GameCanvas.players[unitIndex].actionTimer < firstLength) {
                triggerSprite(3 + frameOffset, GameCanvas.players[unitIndex].actionTimer, 35, fullFlag);
            }
            else if (GameCanvas.players[unitIndex].actionTimer < firstLength + 20) {
                triggerSprite((GameCanvas.players[unitIndex].actionTimer % 4 < 2) ? (5 + frameOffset) : (4 + frameOffset), 0, 35, fullFlag);
                showFirst = fullPanel;
                showSecond = ((fullPanel == 0) ? 1 : 0);
            }
            else if (GameCanvas.players[unitIndex].actionTimer < firstLength + 20 + secondLength) {
                triggerSprite(6 + frameOffset, GameCanvas.players[unitIndex].actionTimer - firstLength - 20, 35, fullFlag);
            }
            else if (fullPanel == 0) {
                drawPanel(0, -1, 0, 0, 176, 26);
                drawPanel(0, -1, 0, 178, 176, 26);
            }
        }
        else if (fullPanel == 0 && (GameCanvas.players[5].actionGroup != 33 || GameCanvas.players[5].action != 111)) {
            drawPanel(0, -1, 0, 0, 176, 26);
            drawPanel(0, -1, 0, 178, 176, 26);
        }
        if (showFirst != 0) {
            playText(new StringBuffer().append("").append(Unit.periodScores[0]).toString(), 35, 4, false);
            playText(GameCanvas.nameTable[GameCanvas.nameIndexA], 35, 2, false);
        }
        if (showSecond != 0) {
            playText(new StringBuffer().append("").append(Unit.periodScores[1]).toString(), 35, 5, false);
            playText(GameCanvas.nameTable[GameCanvas.nameIndexB], 35, 3, false);
        }
        if (fullPanel != 0 && GameCanvas.focusPanel == -1 && (GameCanvas.selectedItem == -1 || GameCanvas.selectedItem == 7 || GameCanvas.selectedItem == 8) && GameCanvas.players[0].actionGroup == 33 && GameCanvas.players[0].action != 110 && GameCanvas.players[0].action != 116 && (GameCanvas.players[0].action != 112 || GameCanvas.players[0].actionTimer != 60)) {
            triggerSprite(-1, -1, 35, 6);
            playText(GameCanvas.nameTable[GameCanvas.nameIndexA], 35, 7, false);
            playText(GameCanvas.nameTable[GameCanvas.nameIndexB], 35, 8, false);
            // periodScores holds the totals in 0-1, side A per period in 2-6 and side B in 7-11.
            // Zero entries are left blank. A score is highlighted only when it is strictly greater
            // than the other side's.
            for (int i = 0; i < 5; ++i) {
                if (!Unit.extraMode) {
                    playText(new StringBuffer().append("").append(i + 1).toString(), 35, 9 + i, false);
                }
                if (Unit.periodScores[2 + i] != 0) {
                    playText(new StringBuffer().append("").append(Unit.periodScores[2 + i]).toString(), 35, 14 + i, Unit.periodScores[2 + i] > Unit.periodScores[7 + i]);
                }
                if (Unit.periodScores[7 + i] != 0) {
                    playText(new StringBuffer().append("").append(Unit.periodScores[7 + i]).toString(), 35, 19 + i, Unit.periodScores[7 + i] > Unit.periodScores[2 + i]);
                    // In extra mode the period label is drawn as "e" only where side B has a
                    // score.
                    if (Unit.extraMode) {
                        playText("e", 35, 9 + i, false);
                    }
                }
            }
            playText(new StringBuffer().append("").append(Unit.periodScores[0]).toString(), 35, 24, Unit.periodScores[0] > Unit.periodScores[1]);
            playText(new StringBuffer().append("").append(Unit.periodScores[1]).toString(), 35, 25, Unit.periodScores[1] > Unit.periodScores[0]);
        }
    }
    
    private static void drawInfoPanel() {
        runSequence(39, false);
        playText(new StringBuffer().append("").append(GameCanvas.nameTable[GameCanvas.nameIndexA]).toString(), 39, 2, false);
        playText(new StringBuffer().append("").append(GameCanvas.scores[0]).append("/").append(Unit.targets[GameCanvas.levelIndex]).toString(), 39, 3, false);
        // The cast applies before the division, so 9000 shows as 4.
        final int seconds = (int)GameCanvas.nextSpawnTime / 2000;
        layoutText(new StringBuffer().append("").append(seconds).toString(), 22, 16, 16);
    }
    
    private static void enqueueCommand(final int type, final int first, final int second) {
        int slot = 0;
        // Slots are 3 bytes wide, and type 0 marks a free slot. The search has no upper bound, so
        // a full queue runs past the array and throws ArrayIndexOutOfBoundsException.
        while (GameCanvas.commandQueue[slot * 3 + 0] != 0) {
            ++slot;
        }
        // Values are stored as bytes, so only -128..127 survive unchanged.
        GameCanvas.commandQueue[slot * 3 + 0] = (byte)type;
        GameCanvas.commandQueue[slot * 3 + 1] = (byte)first;
        GameCanvas.commandQueue[slot * 3 + 2] = (byte)second;
    }
    
    // Executes every queued swap command (type 2) and marks it as done (type 4).
    private static void processCommands() {
        // The slot buffer is replaced with ten zero bytes on every call.
        GameCanvas.slotBuffer = new byte[10];
        for (int i = 0; i < 15; ++i) {
            if (GameCanvas.commandQueue[i * 3 + 0] == 2) {
                final byte from = GameCanvas.commandQueue[i * 3 + 1];
                final byte to = GameCanvas.commandQueue[i * 3 + 2];
                // slotOrder must be read before the swap below. The leaving unit takes the
                // player's profile and playerIndex 100, the arriving unit gets the owner, and then
                // the two slot entries trade places.
                final int owner = GameCanvas.units[GameCanvas.slotOrder[from]].playerIndex;
                GameCanvas.units[GameCanvas.slotOrder[from]].profile = GameCanvas.players[owner].profile;
                GameCanvas.units[GameCanvas.slotOrder[from]].playerIndex = 100;
                GameCanvas.units[GameCanvas.slotOrder[to]].playerIndex = owner;
                GameCanvas.players[owner].assignSlot(GameCanvas.slotOrder[to]);
                final byte swap = GameCanvas.slotOrder[from];
                GameCanvas.slotOrder[from] = GameCanvas.slotOrder[to];
                GameCanvas.slotOrder[to] = swap;
                // Done commands become type 4, so a later call does not apply the same swap again.
                GameCanvas.commandQueue[i * 3 + 0] = 4;
            }
        }
    }
    
    /**
     * Returns the first slot of the given type, or -1 if there is none. Type 0 finds the first
     * free slot.
     */
    private static int findCommandSlot(final int type) {
        for (int i = 0; i < 15; ++i) {
            if (GameCanvas.commandQueue[i * 3 + 0] == type) {
                return i;
            }
        }
        return -1;
    }
}
