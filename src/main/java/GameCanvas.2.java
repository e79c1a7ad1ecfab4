import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * All game state is held in static fields. Each update method below handles one screen for one
 * frame: it draws through the menu helpers, then reacts to at most one key action, usually
 * returning right after it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] valueTable;
    public static GloftKBPB midlet;
    public static Display display;
    public static Graphics graphics;
    public static boolean running;
    public static int gameState;
    public static long currentTime;
    public static long frameCounter;
    public static Random random;
    public static boolean paused;
    public static int keysPressed;
    public static int keysHeld;
    public static int keysReleased;
    public static int lastKeys;
    public static int keyRepeatFrames;
    public static int digitTens;
    public static int digitOnes;
    static int trackX;
    static int trackY;
    static Player[] fieldPlayers;
    static Player[] squad;
    static MatchController controller;
    static int stateTimer;
    static int subState;
    public static int difficulty;
    public static int timeOption;
    public static int homeTeam;
    public static int awayTeam;
    public static boolean showHome;
    static boolean selectingHome;
    static int swapSlot;
    static int toggleCooldown;
    static int auxState;
    static short[] shortData;
    static byte[][] dataTables;
    public static int scrollX;
    public static int scrollY;
    static byte[][][] playerStats;
    /**
     * Slots 0-4 are on the field and 5-9 on the bench. The stamina loop also reads slots 15-19, so
     * the array needs at least 20 entries.
     */
    static byte[] lineup;
    static byte[] substituted;
    static String[] playerNames;
    static String[] teamNames;
    static boolean transitionActive;
    static boolean transitionOut;
    static int transitionScreen;
    static int transitionParam;
    static int gameMode;
    static boolean menuInitialized;
    static int menuParam;
    static boolean hasSavedGame;
    static long tickCount;
    static int setPiecePhase;
    /**
     * Holds x,y pairs for 50 ring-buffer entries, so it needs at least 100 shorts.
     */
    public static short[] replayPositions;
    public static boolean recording;
    public static int replayStart;
    public static int replayEnd;
    public static boolean replaying;
    public static int replayCursor;
    public static boolean pauseLocked;
    public static long resumeTime;
    public static int eventTarget;
    public static int eventSource;
    public static byte[] ruleFlags;
    public static long eventTime;
    static int statPage;
    static int tacticFlags;
    static boolean resetPending;
    public static int textOffsetX;
    public static boolean highlightText;
    public static int fadeSpeed;
    public static String[] strings;
    public static String[] igpStrings;
    public static boolean soundEnabled;
    static byte[] settings;
    static int currentMenu;
    static int menuIndex;
    static int menuItemCount;
    static int menuDelay;
    static boolean menuDirty;
    static int drawOffsetX;
    static int drawStyle;
    static int barColor;
    static int menuOriginX;
    static int menuOriginY;
    static boolean inMatchLineup;
    static boolean skipAllowed;

    private static void updateMatch() {
        for (int slot = 0; slot < 10; slot++) {
            // Modes 1, 2 and 4 update all ten field players. Mode 16 updates slots 0 and 5, modes
            // 8 and 64 only slot 0, and mode 32 slots 0, 1, 5 and 6.
            if (gameMode == 2 || gameMode == 1 || gameMode == 4 || gameMode == 16 && (slot == 0 || slot == 5) || (gameMode == 8 || gameMode == 64) && slot == 0
                    || gameMode == 32 && (slot == 0 || slot == 1 || slot == 5 || slot == 6)) {
                fieldPlayers[slot].update();
            }
        }
        // players outside the active slots recover stamina every 12 frames
        if (!replaying && frameCounter % 12L == 0L) {
            // Lineup slots 5-9 and 15-19 gain one stamina point per tick and are capped at
            // Player.maxStamina.
            for (int slot = 5; slot < 10; slot++) {
                squad[lineup[slot]].stamina++;
                if (squad[lineup[slot]].stamina > Player.maxStamina) {
                    squad[lineup[slot]].stamina = Player.maxStamina;
                }
            }
            for (int slot = 15; slot < 20; slot++) {
                squad[lineup[slot]].stamina++;
                if (squad[lineup[slot]].stamina > Player.maxStamina) {
                    squad[lineup[slot]].stamina = Player.maxStamina;
                }
            }
        }
        // Contacts are resolved after the player updates, again after the event target step and
        // again after the controller update. Each later phase therefore starts from resolved
        // positions.
        resolveContacts();
        // tickMatch clears eventTarget every tick, so at most one lookup runs per frame, and only
        // while eventTime is non-negative.
        if (eventTime >= 0L && eventTarget == -1) {
            eventTarget = findEventTarget();
            if (eventTarget >= 0 && eventSource >= 0) {
                fieldPlayers[eventSource].setState(30, 1);
            }
        }
        resolveContacts();
        controller.update();
        resolveContacts();
        // replay positions are kept in a ring buffer of 50 entries
        if (recording) {
            // Entry n uses index 2n for x and 2n+1 for y. The position is stored before
            // stepSimulation moves anything this frame.
            replayPositions[replayEnd << 1] = (short) trackX;
            replayPositions[(replayEnd << 1) + 1] = (short) trackY;
        }
        // Passes false only when key 2097152 is pressed, skipping is allowed and gameState is 5.
        stepSimulation(!isKeyPressed(2097152) || !skipAllowed || gameState != 5);
        if (recording) {
            // Adding 50 before the modulo has no effect here: 49 wraps to 0.
            replayEnd = (replayEnd + 50 + 1) % 50;
            // When the end catches the start, the oldest entry is dropped. The buffer therefore
            // keeps at most 49 frames, e.g. start 0 becomes 1 once end reaches 0 again.
            if (replayEnd == replayStart) {
                replayStart = (replayStart + 50 + 1) % 50;
            }
        }
        if (replaying) {
            // With replayEnd 0 the test position is 49 and the cursor is moved to 48. The jump is
            // skipped when the cursor already sits on the last recorded entry.
            if (isKeyPressed(1048576) && replayCursor != (replayEnd - 1 + 50) % 50) {
                replayCursor = (replayEnd - 1 - 1 + 50) % 50;
            }
            updateReplay();
            invalidateScreen(true);
        }
        updateCamera();
        updateHud();
    }

    private static void tickMatch() {
        tickCount += 1L;
        int track;
        if (gameMode == 16 && fieldPlayers[0].animState != 117 && fieldPlayers[0].animState != 112) {
            track = 0;
            Sound.playMusic(track, true);
        } else if (gameMode == 8 && fieldPlayers[0].animState != 105 && fieldPlayers[0].animState != 104) {
            track = 1;
            Sound.playMusic(track, true);
        }
        if (resetPending) {
            resetMatch(false);
        }
        // These per-frame flags are set before prepareFrame and the update, after any pending
        // reset.
        Player.frameStarted = true;
        eventTarget = -1;
        prepareFrame();
        // && binds tighter: mode 32 always runs the set-piece step, and mode 16 only while
        // setPiecePhase is non-zero.
        if (gameMode == 32 || gameMode == 16 && setPiecePhase != 0) {
            updateSetPiece();
        }
        updateMatch();
    }

    private static void updateMainMenu() {
        if (!Sound.introPlayed && (currentMenu == 28 || currentMenu == 29)) {
            Sound.playMusic(7, false);
            Sound.introPlayed = true;
        }
        // without a saved game the "continue" entry is missing, so later entries shift up by one
        int itemShift = -1;
        int menuId;
        // With a save, entries 5-8 keep their index. Without one they sit one lower, so index 4
        // falls through to the branch that opens menu 31.
        if (hasSavedGame) {
            itemShift = 0;
            menuId = 28;
        } else {
            menuId = 29;
        }
        prepareMenu(menuId, true);
        if (currentMenu != 28) {
            prepareMenu(currentMenu, true);
            drawMenuItem(-1, -1, 28, 2);
        } else if (settings[11] == 1 && hasSavedGame) {
            highlightText = false;
            drawMenuText(null, 28, 21, false);
            highlightText = true;
            drawSprite(11, 5, frameCounter, menuOriginX + textOffsetX + 5, menuOriginY + 0, 0, 0);
        }
        if (isKeyPressed(2105360)) {
            // In menu 3 only key 2097152 within the confirm mask stops the run loop. The other
            // confirm keys do nothing there.
            if (currentMenu == 3) {
                if (isKeyPressed(2097152)) {
                    running = false;
                }
                return;
            }
            Sound.stopMusic();
            Sound.playSound(10);
            if (menuIndex == 0) {
                gameMode = 2;
                setupMode(0);
                difficulty = settings[0];
                timeOption = settings[12];
                homeTeam = Util.randomInt(0, 30);
                awayTeam = Util.randomInt(0, 30);
                openMenu(settings[7] == 0 ? 18 : 26, 0);
            } else if (menuIndex == 1) {
                menuIndex = 0;
                gameMode = 1;
                gameState = 17;
                homeTeam = 0;
                awayTeam = 1;
                selectingHome = true;
                setupMode(0);
                difficulty = settings[0];
                timeOption = settings[12];
            } else if (menuIndex == 2) {
                gameMode = 4;
                gameState = 6;
                // Below 30 the screen starts at subState 0. Otherwise a new season starts for team
                // 0 and the settings are stored at once.
                if (settings[40] < 30) {
                    subState = 0;
                } else {
                    subState = 2;
                    homeTeam = 0;
                    startSeason(false);
                    saveSettings(true);
                }
                menuIndex = 0;
                setupMode(1);
                difficulty = settings[1];
                timeOption = settings[13];
            } else if (menuIndex == 3) {
                menuInitialized = false;
                openMenu(10, 0);
            } else if (menuIndex == 4 && hasSavedGame) {
                resumeSavedGame();
                if (settings[11] == 1) {
                    settings[11] = 0;
                    saveSettings(true);
                }
            } else if (menuIndex == 5 + itemShift + 0) {
                openMenu(31, 0);
            } else if (menuIndex == 6 + itemShift + 0) {
                openMenu(21, 0);
            } else if (menuIndex == 7 + itemShift + 0) {
                openMenu(0, 0);
            } else if (menuIndex == 8 + itemShift + 0) {
                openMenu(3, 8 + itemShift + 0);
                menuDelay = 10;
            }
            // Reached by every confirm except the menu 3 path, which returns early.
            showHome = true;
            stateTimer = 0;
            return;
        }
        if (isKeyPressed(1048576)) {
            if (currentMenu == 3) {
                openMenu(28, 0);
                return;
            }
        } else if (currentMenu == 28 && isKeyPressed(66563)) {
            menuDelay = 0;
            handleMenuNavigation();
        }
    }

    private static void updateTeamSelect() {
        int teamCount;
        // e.g. settings[21] of 5 gives 35 teams, and 12 or more gives the cap of 38.
        if ((teamCount = 30 + settings[21]) > 38) {
            teamCount = 38;
        }
        prepareMenu(16, true);
        drawGauge(-1, 16, 15);
        drawGauge(-1, 16, 5);
        drawMenuText(selectingHome ? null : strings[129], 16, 4, false);
        // teamNames holds three strings per team, and the first one is the displayed name.
        drawMenuText(teamNames[homeTeam * 3], 16, 29, false);
        for (int stat = 0; stat < 7; stat++) {
            drawGauge(-1, 16, 30 + stat);
            // Team stats 12-18 are the seven values shown as gauges.
            drawStatGauge(getTeamStats(homeTeam)[12 + stat], 16, 37 + stat, 1);
            drawMenuText(new StringBuffer().append("").append(getTeamStats(homeTeam)[12 + stat]).toString(), 16, 74 + stat, false);
            if (stat < 5) {
                // Five icons centred on the current team wrap around the list: team 0 of 30 shows
                // 28, 29, 0, 1, 2.
                drawMenuIcon((homeTeam - 2 + stat + teamCount) % teamCount, 16, 17 + stat, false);
            }
        }
        if (selectingHome) {
            drawMenuItem(-1, -1, 16, 68);
            drawMenuItem(-1, -1, 16, 69);
        }
        for (int row = 0; row < 5; row++) {
            drawMenuIcon((awayTeam - 2 + row + teamCount) % teamCount, 16, 7 + row, false);
        }
        drawMenuText(teamNames[awayTeam * 3], 16, 67, false);
        for (int stat = 0; stat < 7; stat++) {
            drawGauge(-1, 16, 46 + stat);
            // The away stat gauges use item ids 60-66 while the home side is being chosen and
            // 53-59 otherwise.
            drawGauge(getTeamStats(awayTeam)[12 + stat], 16, (selectingHome ? 60 : 53) + stat);
            drawMenuText(new StringBuffer().append("").append(getTeamStats(awayTeam)[12 + stat]).toString(), 16, 81 + stat, false);
        }
        if (!selectingHome) {
            drawMenuItem(-1, -1, 16, 70);
            drawMenuItem(-1, -1, 16, 71);
        }
        if (isKeyPressed(2105360)) {
            if (selectingHome) {
                selectingHome = false;
            } else {
                openMenu(14, 0);
            }
            Sound.playSound(10);
        } else {
            // Swaps the side being edited without confirming either team.
            if (isKeyPressed(66563)) {
                selectingHome = !selectingHome;
                return;
            }
            // held keys repeat every third frame
            if (isKeyPressed(16392) || isKeyHeld(16392) && keyRepeatFrames > 0 && keyRepeatFrames % 3 == 0) {
                if (selectingHome) {
                    homeTeam = (homeTeam + 1) % teamCount;
                    return;
                }
                awayTeam = (awayTeam + 1) % teamCount;
                return;
            }
            if (isKeyPressed(4100) || isKeyHeld(4100) && keyRepeatFrames > 0 && keyRepeatFrames % 3 == 0) {
                if (selectingHome) {
                    // Adding teamCount keeps the result non-negative, since Java's % keeps the
                    // sign of a negative operand.
                    homeTeam = (homeTeam - 1 + teamCount) % teamCount;
                    return;
                }
                awayTeam = (awayTeam - 1 + teamCount) % teamCount;
                return;
            }
            if (!isKeyPressed(1048576)) {
                return;
            }
            // Back from the home side returns to the main menu. From the away side it only returns
            // to the home side.
            if (selectingHome) {
                openMenu(28, 0);
            } else {
                selectingHome = true;
            }
        }
        // Reached only after a confirm or a back press, because every other branch returns early.
        requestRepaint();
    }

    private static void updateMatchSetup() {
        prepareMenu(14, true);
        drawMenuText(strings[55 + difficulty], 14, 18, false);
        drawMenuText(settings[2] == 1 ? null : strings[53], 14, 19, false);
        drawMenuText(strings[58 + timeOption], 14, 20, false);
        drawMenuText(showHome ? null : strings[170], 14, 32, false);
        drawMenuItem(-1, -1, 14, 23 + menuIndex * 2);
        drawMenuItem(-1, -1, 14, 23 + menuIndex * 2 + 1);
        drawGauge(-1, 14, 17);
        setClip(graphics, 0, 0, 176, 204);
        // Teams 30-38 are shown with tens 1 and ones 10-18, e.g. team 34 gives 1 and 14.
        digitTens = (showHome ? homeTeam : awayTeam) / 10;
        digitOnes = (showHome ? homeTeam : awayTeam) % 10;
        if (digitTens >= 3) {
            digitTens = 1;
            digitOnes += 10;
        }
        drawMenuIcon(digitTens, 14, 22, false);
        // Difficulty and time option live only in fields until one of these exits writes them to
        // settings.
        if (isKeyPressed(2097152)) {
            settings[0] = (byte) difficulty;
            settings[12] = (byte) timeOption;
            saveSettings(true);
            openMenu(settings[8] == 0 ? 18 : 26, 0);
            Sound.playSound(10);
        } else if (isKeyHeld(4100)) {
            if (menuIndex == 0) {
                // Adding 3 avoids a negative result: 0 steps back to 2.
                difficulty = (difficulty - 1 + 3) % 3;
            } else if (menuIndex == 1) {
                // settings[2] is toggled in place and reaches storage only with the next
                // saveSettings.
                settings[2] = (byte) (settings[2] == 1 ? 0 : 1);
            } else if (menuIndex == 2) {
                timeOption = (timeOption - 1 + 4) % 4;
            } else if (menuIndex == 3) {
                showHome = !showHome;
            }
        } else if (isKeyHeld(24600)) {
            if (menuIndex == 0) {
                difficulty = (difficulty + 1) % 3;
            } else if (menuIndex == 1) {
                settings[2] = (byte) (settings[2] == 1 ? 0 : 1);
            } else if (menuIndex == 2) {
                timeOption = (timeOption + 1) % 4;
            } else if (menuIndex == 3) {
                showHome = !showHome;
            } else if (menuIndex == 4 && isKeyPressed(8208)) {
                settings[0] = (byte) difficulty;
                settings[12] = (byte) timeOption;
                saveSettings(true);
                openMenu(8, 0);
            }
        } else if (isKeyPressed(1048576)) {
            settings[0] = (byte) difficulty;
            settings[12] = (byte) timeOption;
            saveSettings(true);
            gameState = 17;
        } else {
            handleMenuNavigation();
        }
        if (keysHeld != 0) {
            requestRepaint();
        }
    }

    private static void updateRulesMenu() {
        prepareMenu(8, true);
        // Only eight rules are shown, but nine bytes are copied below, so ruleFlags needs at least
        // nine entries.
        for (int rule = 0; rule < 8; rule++) {
            drawMenuText(ruleFlags[rule] == 0 ? null : strings[53], 8, 23 + rule, false);
        }
        drawMenuItem(-1, -1, 8, 31 + menuIndex * 2);
        drawMenuItem(-1, -1, 8, 31 + menuIndex * 2 + 1);
        if (isKeyHeld(4100)) {
            ruleFlags[menuIndex] = (byte) (ruleFlags[menuIndex] == 1 ? 0 : 1);
        } else if (isKeyHeld(16392)) {
            ruleFlags[menuIndex] = (byte) (ruleFlags[menuIndex] == 1 ? 0 : 1);
        } else if (isKeyPressed(1048576)) {
            if (gameMode == 4) {
                gameState = 6;
                subState = 3;
                // Mode 4 stores the rules in settings 31-39 and other modes in 22-30, so the two
                // blocks sit side by side.
                System.arraycopy(ruleFlags, 0, settings, 31, 9);
                menuIndex = 5;
            } else {
                System.arraycopy(ruleFlags, 0, settings, 22, 9);
                openMenu(14, 4);
            }
            saveSettings(true);
        } else if (isKeyPressed(1025)) {
            menuIndex = (menuIndex - 1 + 8) % 8;
        } else if (isKeyPressed(65538)) {
            menuIndex = (menuIndex + 1 + 8) % 8;
        } else if (!isKeyPressed(2105360)) {
            handleMenuNavigation();
        }
        if (keysHeld != 0) {
            requestRepaint();
        }
    }

    private static void updateInfoMenu() {
        prepareMenu(currentMenu, true);
        int pageCount = 0;
        int itemX;
        int itemY;
        int menuId;
        int itemId;
        if (currentMenu == 25) {
            int textId;
            int pages;
            // Mode 8 has one page (strings 314-315). Modes 9-16 have three pages from 305 and all
            // others six from 293. Each page uses two strings, e.g. page 2 of the six is 297 and
            // 298.
            if (gameMode >= 8 && gameMode <= 16) {
                if (gameMode == 8) {
                    textId = 314;
                    pages = 1;
                } else {
                    textId = 305 + (menuIndex << 1);
                    pages = 3;
                }
            } else {
                textId = 293 + (menuIndex << 1);
                pages = 6;
            }
            pageCount = pages;
            drawMenuText(strings[textId], 25, 4, false);
            drawMenuText(strings[textId + 1], 25, 7, false);
            // pageCount stays 0 outside menu 25. The modulo uses below are reached only in menu
            // 25, so they never divide by zero.
            if (pageCount > 1) {
                drawMenuText(new StringBuffer().append(menuIndex + 1).append("/").append(pageCount).toString(), 25, 11, false);
                drawMenuText(null, 25, 9, false);
                drawMenuItem(-1, -1, 25, 13);
                itemX = -1;
                itemY = -1;
                menuId = 25;
                itemId = 14;
                drawMenuItem(itemX, itemY, menuId, itemId);
            }
        } else if (currentMenu == 3) {
            itemX = -1;
            itemY = -1;
            menuId = 3;
            itemId = 2;
            drawMenuItem(itemX, itemY, menuId, itemId);
        }
        if (menuDirty) {
            requestRepaint();
        }
        if (isKeyPressed(2105360)) {
            if (currentMenu == 22) {
                // Pause menu 22: index 0 resumes with a 50-frame menu delay. Indices 1-6 open
                // menus 40, 9 (in-match lineup), 25, 5, 17 and 3.
                if (menuIndex == 0) {
                    gameState = 5;
                    resumeTime = currentTime;
                    menuDelay = 50;
                    invalidateScreen(true);
                } else if (menuIndex + 1 != 1 || !pauseLocked) {
                    int target;
                    if (menuIndex + 1 == 7) {
                        target = 3;
                        openMenu(target, 0);
                    } else if (menuIndex + 1 == 6) {
                        target = 17;
                        openMenu(target, 0);
                    } else if (menuIndex + 1 == 2) {
                        target = 40;
                        openMenu(target, 0);
                    } else if (menuIndex + 1 == 3) {
                        openMenu(9, 0);
                        inMatchLineup = true;
                    } else if (menuIndex + 1 == 5) {
                        target = 5;
                        openMenu(target, 0);
                    } else if (menuIndex + 1 == 4) {
                        target = 25;
                        openMenu(target, 0);
                    }
                }
                Sound.playSound(10);
            } else if (currentMenu == 23) {
                if (menuIndex == 0) {
                    gameState = 5;
                    resumeTime = currentTime;
                    menuDelay = 50;
                    invalidateScreen(true);
                } else {
                    openMenu(menuIndex == 4 ? 3 : menuIndex == 3 ? 17 : menuIndex == 2 ? 5 : 25, 0);
                }
                Sound.playSound(10);
            } else if (currentMenu == 17 && isKeyPressed(2097152)) {
                fadeSpeed = 5;
                if (gameMode != 8 && gameMode != 16) {
                    transitionActive = true;
                    transitionOut = true;
                    transitionScreen = 28;
                    transitionParam = -1;
                    gameState = 8;
                    if (gameMode == 4) {}
                    menuIndex = 0;
                } else {
                    transitionActive = true;
                    transitionOut = true;
                    transitionScreen = 28;
                    transitionParam = -1;
                    gameState = 8;
                }
                Sound.playSound(10);
            } else if (currentMenu == 3 && isKeyPressed(2097152)) {
                running = false;
            } else if (currentMenu == 25 && isKeyPressed(2097152)) {
                menuIndex = (menuIndex + 1) % pageCount;
            }
            requestRepaint();
            return;
        }
        // Back from a submenu returns to the pause menu for the current mode. Back from the pause
        // menu itself resumes play.
        if (isKeyPressed(1048576)) {
            if (currentMenu != 22 && currentMenu != 23) {
                openMenu(gameMode >= 8 && gameMode <= 64 ? 23 : 22, 0);
                return;
            }
            gameState = 5;
            resumeTime = currentTime;
            menuDelay = 50;
            invalidateScreen(true);
            return;
        }
        if (currentMenu == 25) {
            if (isKeyPressed(4100)) {
                menuIndex = (menuIndex + pageCount - 1) % pageCount;
                requestRepaint();
                return;
            }
            if (isKeyPressed(16392)) {
                menuIndex = (menuIndex + 1) % pageCount;
                requestRepaint();
                return;
            }
        } else {
            handleMenuNavigation();
        }
    }

    private static void updateTacticsMenu() {
        prepareMenu(40, true);
        // Six flag bits, one per tactic icon.
        drawMenuIcon(-1, 40, 8, (tacticFlags & 1) != 0);
        drawMenuIcon(-1, 40, 9, (tacticFlags & 2) != 0);
        drawMenuIcon(-1, 40, 10, (tacticFlags & 4) != 0);
        drawMenuIcon(-1, 40, 11, (tacticFlags & 8) != 0);
        drawMenuIcon(-1, 40, 12, (tacticFlags & 0x10) != 0);
        drawMenuIcon(-1, 40, 13, (tacticFlags & 0x20) != 0);
        drawMenuText(teamNames[homeTeam * 3], 40, 25, false);
        drawMenuText(strings[283 + menuIndex], 40, 28, false);
        if (isKeyPressed(2105360)) {
            int flags;
            int bit;
            // Indices 2-5 each flip a single bit, 4 through 32.
            if (menuIndex != 0 && menuIndex != 1) {
                if (menuIndex == 2) {
                    flags = tacticFlags;
                    bit = 4;
                    tacticFlags = flags ^ bit;
                } else if (menuIndex == 3) {
                    flags = tacticFlags;
                    bit = 8;
                    tacticFlags = flags ^ bit;
                } else if (menuIndex == 4) {
                    flags = tacticFlags;
                    bit = 16;
                    tacticFlags = flags ^ bit;
                } else if (menuIndex == 5) {
                    flags = tacticFlags;
                    bit = 32;
                    tacticFlags = flags ^ bit;
                }
            } else {
                // the first two entries toggle both of the first two flags together
                tacticFlags ^= 1;
                flags = tacticFlags;
                bit = 2;
                tacticFlags = flags ^ bit;
            }
            Sound.playSound(10);
            return;
        }
        if (isKeyPressed(1048576)) {
            openMenu(22, 0);
            return;
        }
        handleMenuNavigation();
    }

    private static void updateLineupMenu() {
        if (!inMatchLineup) {
            drawGauge(-1, 9, 0);
        }
        prepareMenu(9, true);
        menuItemCount = 10;
        // Field slots add their position plus one to statPage*6, and bench slots leave the base.
        // e.g. page 1 with slot 3 gives frame 10.
        int cursorFrame = 0 + statPage * 6;
        for (int slot = 0; slot < 10; slot++) {
            // Each player's name index is a 16-bit value at offset 12 + 2*player in the first data
            // table.
            int nameId = readShort(dataTables[0], 12 + lineup[slot] * 2);
            // The selected row and the row marked for swapping are drawn 4 pixels to the left.
            drawOffsetX = menuIndex != slot && swapSlot != slot ? 0 : -4;
            if (slot < 5 && menuIndex == slot) {
                cursorFrame += slot + 1;
            }
            drawMenuIcon(-1, 9, 5 + slot, menuIndex == slot || swapSlot == slot);
            if (swapSlot == slot) {
                drawStyle = 2;
            }
            drawMenuText(playerNames[nameId], 9, 28 + slot, slot < 5);
            drawStyle = 0;
            // Unsubstituted players show an icon from their first stat byte plus 28. Substituted
            // ones show 43 on the bench or 44 on the field.
            drawMenuIcon(substituted[slot] == 0 ? playerStats[0][lineup[slot]][0] + 28 : slot >= 5 ? 43 : 44, 9, 38 + slot, false);
        }
        drawOffsetX = 0;
        drawMenuItem(cursorFrame, -1, 9, 4);
        for (int page = 0; page < 3; page++) {
            drawMenuIcon(-1, 9, 25 + page, statPage == page);
            drawMenuText(null, 9, 71 + page, false);
        }
        // menuIndex is -1 while the resume entry is selected, and no stats are shown then.
        if (menuIndex >= 0) {
            int row = 0;
            for (int stat = 0; stat < 7; stat++) {
                byte value = playerStats[0][lineup[menuIndex]][5 + stat];
                if (swapSlot == -1) {
                    drawGauge(-1, 9, 48 + stat);
                    drawGauge(value, 9, 55 + stat);
                    drawMenuText(new StringBuffer().append("").append(value).toString(), 9, 80 + stat, false);
                } else {
                    byte otherValue = playerStats[0][lineup[swapSlot]][5 + stat];
                    drawMenuText(new StringBuffer().append("").append(otherValue).toString(), 9, 94 + stat, otherValue > value);
                    drawMenuText(new StringBuffer().append("").append(value).toString(), 9, 80 + stat, value > otherValue);
                    drawGauge(-1, 9, 87 + stat);
                    // comparison gauge: 50 is equal, moving towards the better player
                    int barValue;
                    if (otherValue != value) {
                        byte high;
                        byte low;
                        if (otherValue - value < 0) {
                            high = value;
                            low = otherValue;
                        } else {
                            high = otherValue;
                            low = value;
                        }
                        int diff = high - low;
                        int sign = otherValue - value > 0 ? 1 : -1;
                        // Up to 10 points of difference moves 2 per point. From 11 to 30 it moves
                        // 20 plus the excess over 10, and beyond that it is capped at 40. e.g. 70
                        // against 55 gives 75, and 55 against 70 gives 25, so values stay within
                        // 10-90.
                        barValue = diff <= 10 ? 50 + diff * sign * 2 : diff <= 30 ? 50 + (20 + (diff - 10)) * sign : 50 + 40 * sign;
                    } else {
                        barValue = 50;
                    }
                    int gaugeValue = barValue;
                    // The colour applies to this one comparison gauge and is reset to 0 right
                    // after.
                    barColor = 587294;
                    drawGauge(gaugeValue, 9, 87 + stat);
                    barColor = 0;
                }
            }
        }
        drawMenuText(teamNames[homeTeam * 3], 9, 101, false);
        drawMenuText(null, 9, inMatchLineup ? 77 : 76, false);
        drawMenuText(new StringBuffer().append(strings[289]).append("    ").append(strings[290]).toString(), 9, 102, false);
        if (isKeyPressed(8208)) {
            if (menuIndex == -1) {
                gameState = 5;
                resumeTime = currentTime;
                Sound.playSound(10);
                return;
            }
            if (swapSlot == -1) {
                // Players already substituted cannot be picked.
                if (substituted[menuIndex] == 0) {
                    swapSlot = menuIndex;
                    Sound.playSound(10);
                    return;
                }
            } else {
                // Picking the marked slot again cancels the selection.
                if (menuIndex == swapSlot) {
                    swapSlot = -1;
                    return;
                }
                if (substituted[menuIndex] == 0) {
                    byte first = (byte) menuIndex;
                    byte second = (byte) swapSlot;
                    // At least one of the two must be on the field. Two bench players only clear
                    // the selection below.
                    if (first < 5 || second < 5) {
                        byte[] target;
                        int targetIndex;
                        byte newValue;
                        if (first < 5 && second < 5) {
                            // both on the field: swap their positions
                            int firstField = squad[lineup[menuIndex]].fieldIndex;
                            int secondField = squad[lineup[swapSlot]].fieldIndex;
                            fieldPlayers[firstField].slotIndex = swapSlot;
                            fieldPlayers[secondField].slotIndex = menuIndex;
                            byte temp = lineup[menuIndex];
                            lineup[menuIndex] = lineup[swapSlot];
                            target = lineup;
                            targetIndex = swapSlot;
                            newValue = temp;
                            target[targetIndex] = newValue;
                        } else {
                            int benchSlot;
                            int fieldSlot;
                            if (first < 5) {
                                benchSlot = swapSlot;
                                fieldSlot = menuIndex;
                            } else {
                                fieldSlot = swapSlot;
                                benchSlot = menuIndex;
                            }
                            // During a match the change is queued as command 2 and both slots are
                            // marked substituted. The lineup itself is not touched here.
                            if (inMatchLineup) {
                                queueCommand(2, fieldSlot, benchSlot);
                                if (first != second) {
                                    substituted[benchSlot] = 1;
                                    target = substituted;
                                    targetIndex = fieldSlot;
                                    newValue = 1;
                                    target[targetIndex] = newValue;
                                }
                            } else {
                                // The outgoing player keeps the field player's stamina and gets
                                // field index 100. The incoming player takes over the freed field
                                // player object.
                                int fieldIndex = squad[lineup[fieldSlot]].fieldIndex;
                                squad[lineup[fieldSlot]].stamina = fieldPlayers[fieldIndex].stamina;
                                squad[lineup[fieldSlot]].fieldIndex = 100;
                                squad[lineup[benchSlot]].fieldIndex = fieldIndex;
                                fieldPlayers[fieldIndex].assignRosterSlot(lineup[benchSlot]);
                                byte temp = lineup[menuIndex];
                                lineup[menuIndex] = lineup[swapSlot];
                                target = lineup;
                                targetIndex = swapSlot;
                                newValue = temp;
                                target[targetIndex] = newValue;
                            }
                        }
                    }
                    swapSlot = -1;
                    Sound.playSound(10);
                    return;
                }
            }
        } else {
            if (inMatchLineup && isKeyPressed(1048576)) {
                openMenu(22, 0);
                return;
            }
            if (!inMatchLineup && isKeyPressed(2097152)) {
                gameState = 5;
                resumeTime = currentTime;
                return;
            }
            if (isKeyPressed(4100)) {
                // Adding 2 steps back one page without going negative.
                statPage = (statPage + 2) % 3;
                return;
            }
            if (isKeyPressed(16392)) {
                statPage = (statPage + 1) % 3;
                return;
            }
            if (isKeyPressed(65538)) {
                // Moving down from -1 lands on slot 0.
                menuIndex = (menuIndex + 1 + menuItemCount) % menuItemCount;
                requestRepaint();
            }
            if (isKeyPressed(1025)) {
                // Moving up from -1 first treats it as 0, so the cursor wraps to the last slot.
                if (menuIndex == -1) {
                    menuIndex = 0;
                }
                menuIndex = (menuIndex - 1 + menuItemCount) % menuItemCount;
                requestRepaint();
            }
        }
    }

    private static void updateOptionsMenu() {
        int menuId = 31;
        int optionItem = 8;
        int soundItem = 10;
        int vibrationItem = 12;
        // Counts down every frame. After a sound or vibration toggle sets it to 10, the next
        // toggle needs 11 frames, because it must drop below 0.
        toggleCooldown--;
        if (currentMenu == 5) {
            menuId = 5;
            optionItem = 7;
            soundItem = 15;
            vibrationItem = 17;
        }
        prepareMenu(currentMenu, true);
        // Option values are drawn only when the menu is not already marked dirty.
        if (!menuDirty) {
            drawMenuText(settings[2] == 1 ? null : strings[53], menuId, optionItem, false);
            drawMenuText(soundEnabled ? null : strings[53], menuId, soundItem, false);
            drawMenuText(settings[5] == 1 ? null : strings[53], menuId, vibrationItem, false);
        }
        if (isKeyPressed(2105360) && toggleCooldown < 0) {
            if (menuIndex == 0) {
                settings[2] = (byte) (settings[2] == 1 ? 0 : 1);
            } else if (menuIndex == 1) {
                soundEnabled = !soundEnabled;
                toggleCooldown = 10;
                if (!soundEnabled) {
                    Sound.stopAll();
                }
            } else if (menuIndex == 2) {
                settings[5] = (byte) (settings[5] == 1 ? 0 : 1);
                toggleCooldown = 10;
                if (settings[5] == 1) {
                    vibrate();
                }
            } else if (menuIndex == 3) {
                // Cycles through 0-6. Both string tables are reloaded right after the change.
                settings[6] = (byte) ((settings[6] + 1) % 7);
                strings = loadStrings("/0str.bin", 0);
                igpStrings = loadStrings("/IGP0.bin", 1);
            }
            // The click is played after the new sound state is set, so it is heard only when sound
            // was just turned on.
            if (menuIndex == 1) {
                Sound.playSound(10);
            }
        } else if (isKeyPressed(1048576)) {
            int target;
            int selection;
            if (currentMenu == 5) {
                target = gameMode >= 8 && gameMode <= 64 ? 23 : 22;
                selection = 0;
            } else {
                target = 28;
                selection = 0;
            }
            openMenu(target, selection);
            // Options are written to storage only when leaving this menu.
            saveSettings(true);
        } else if (isKeyPressed(65538)) {
            menuIndex = (menuIndex + 1 + 3) % 3;
            requestRepaint();
        }
        if (isKeyPressed(1025)) {
            menuIndex = (menuIndex - 1 + 3) % 3;
            requestRepaint();
        }
    }
}
