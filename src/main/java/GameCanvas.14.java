import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, and the season logic reads and writes the flat saveData array.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] palette;
    public static GloftKBPB midlet;
    public static Graphics graphics;
    public static boolean running;
    public static int screenMode;
    public static int keysPressed;
    public static int keysHeld;
    public static int keyRepeatCount;
    public static SpriteSheet[] sprites;
    public static SpriteSheet activeSprite;
    static int menuStep;
    public static int difficulty;
    public static int quarterLength;
    public static int selectedTeam;
    static byte[][][] teamPlayerStats;
    static String[] teamNames;
    static boolean isPaused;
    static boolean isLoaded;
    static int loadingTarget;
    static int loadingStep;
    static int loadingCount;
    static boolean loadingDone;
    static boolean bonusRound;
    static final String[] statusTexts;
    static String statusMessage;
    static int fadeLevel;
    public static String[] strings;
    static int[][][] layoutOffsets;
    static int panelY;
    static int panelSelection;
    static int panelSlideDir;
    static int animOffset;
    static int panelScroll;
    static int panelBottom;
    static boolean exitRequested;
    static int pendingMenuItem;
    static RecordStore recordStore;
    /**
     * Layout as used here: 1 difficulty, 13 quarter length, 40 chosen team, 41 season type (0-2,
     * an index into seasonLengths), 46 and 47 season progress, 48-77 games played per team, 78-977
     * the 30x30 schedule matrix. It continues with 978-1007 and 1158-1187 pairing lists, 1488-1517
     * and 1518-1547 team order lists, 1558 a row count, and from 1592 two shorts per row.
     */
    static byte[] saveData;
    static final int[] seasonLengths;
    static int menuCursor;

    /**
     * This is the season hub. The cursor runs over items 0-5, skipping some depending on progress
     * saveData[46] and state saveData[47].
     */
    private static void updateSeasonMenu() {
        drawScreen(27, true);
        drawBackground(graphics, 0, 0, 176, 204);
        int iconIndex;
        // Cursor values 10 and 11 share item 0's icon.
        if ((iconIndex = menuCursor) == 10 || iconIndex == 11) {
            iconIndex = 0;
        }
        drawElement(43 + iconIndex, 27, 6, false);
        if (saveData[47] == 2) {
            sprites[11].drawFrame(graphics, 63, 89, 165, 0, 0, 0, 0, 0);
        }
        if (saveData[46] == 0) {
            sprites[11].drawFrame(graphics, 62, 89, 165, 0, 0, 0, 0, 0);
            sprites[11].drawFrame(graphics, 66, 89, 165, 0, 0, 0, 0, 0);
        }
        if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2) {
            sprites[11].drawFrame(graphics, 62, 89, 165, 0, 0, 0, 0, 0);
        }
        // The window runs from half the season length to half plus two; a season length of 20
        // gives progress 10 to 12.
        if (saveData[46] >= seasonLengths[saveData[41]] / 2 && saveData[46] <= seasonLengths[saveData[41]] / 2 + 2) {
            sprites[11].drawFrame(graphics, 63, 89, 165, 0, 0, 0, 0, 0);
        }
        // Once an exit is requested, no input or action is handled.
        if (exitRequested) {
            return;
        }
        // A pending item 6 resets the panel and runs before the cursor is read again.
        if (pendingMenuItem == 6) {
            menuCursor = 0;
            panelScroll = 0;
            panelSelection = -1;
            panelY = 84;
            panelBottom = panelY + 15;
            runSeasonAction(6);
            return;
        }
        pendingMenuItem = menuCursor;
        if (menuCursor == 0) {
            int item;
            // At half plus one or half plus two, item 0 runs action 10 or 11 instead. With a
            // season length of 20 that means progress 11 or 12.
            if (saveData[46] == seasonLengths[saveData[41]] / 2 + 1) {
                item = 10;
                pendingMenuItem = item;
            } else if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2) {
                item = 11;
                pendingMenuItem = item;
            }
        }
        // A true return means the action used up this frame.
        if (runSeasonAction(pendingMenuItem)) {
            return;
        }
        setText(menuCursor > 0 ? strings[276 + menuCursor]
                : new StringBuffer().append("|0").append(strings[276]).append(" ").append(strings[399]).append(" ").append(getRemainingGames())
                .toString(), 27, 18, false);
        setText(null, 27, 19, false);
        setText(null, 27, 20, false);
        drawHighlight(-1, -1, 27, 24);
        drawHighlight(-1, -1, 27, 23);
        if (isKeyPressed(2105360)) {
            panelSelection = -1;
            if (menuCursor == 0) {
                if (saveData[46] == seasonLengths[saveData[41]] / 2 + 1) {
                    panelY = 84;
                    panelBottom = panelY + 15;
                } else if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2) {
                    panelY = 84;
                    panelBottom = panelY + 15;
                } else if (saveData[47] == 2) {
                    menuCursor = 0;
                    panelScroll = 0;
                    panelSelection = -1;
                    panelY = 84;
                    panelBottom = panelY + 15;
                    pendingMenuItem = 6;
                } else {
                    panelSlideDir = 1;
                    animOffset = -60;
                }
            }
            panelScroll = 0;
            if (menuCursor == 1 || menuCursor == 2) {
                showSeasonPanel(menuCursor);
            }
            Effects.play(10);
            return;
        }
        if (isKeyPressed(4100)) {
            // Adding 5 modulo 6 steps back by one without going negative. Item 2 is skipped while
            // saveData[47] is 2.
            menuCursor = (menuCursor + 5) % 6;
            if (menuCursor == 2 && saveData[47] == 2) {
                menuCursor = (menuCursor + 5) % 6;
            }
            // At progress 0, items 1 and 5 are skipped.
            if (saveData[46] == 0) {
                int item;
                if (menuCursor == 1) {
                    item = 0;
                    menuCursor = item;
                } else if (menuCursor == 5) {
                    item = 4;
                    menuCursor = item;
                }
            }
            if (saveData[46] >= seasonLengths[saveData[41]] / 2 && saveData[46] <= seasonLengths[saveData[41]] / 2 + 2 && menuCursor == 2) {
                menuCursor = 1;
            }
            // At half plus two, item 1 is skipped as well.
            if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2 && menuCursor == 1) {
                menuCursor = 0;
                return;
            }
        } else if (isKeyPressed(16392)) {
            // The forward direction applies the same skips in a different order, so both
            // directions must be changed together.
            menuCursor = (menuCursor + 1) % 6;
            if (saveData[46] == 0) {
                int item;
                if (menuCursor == 1) {
                    item = 2;
                    menuCursor = item;
                } else if (menuCursor == 5) {
                    item = 0;
                    menuCursor = item;
                }
            }
            if (menuCursor == 2 && saveData[47] == 2) {
                menuCursor = (menuCursor + 1) % 6;
            }
            if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2 && menuCursor == 1) {
                menuCursor = 2;
            }
            if (saveData[46] >= seasonLengths[saveData[41]] / 2 && saveData[46] <= seasonLengths[saveData[41]] / 2 + 2 && menuCursor == 2) {
                menuCursor = 3;
                return;
            }
        } else if (isKeyPressed(1048576)) {
            exitRequested = true;
            clearKeys();
        }
    }

    private static void initSeasonPanel() {
        screenMode = 37;
        panelY = 164;
        panelSlideDir = 0;
        animOffset = -60;
    }

    private static void showSeasonPanel(int item) {
        initSeasonPanel();
        panelSelection = -1;
        menuCursor = item;
        panelScroll = 0;
        // A zero at 1558 sizes the panel from the two pairing lists. Otherwise the rows come from
        // the count at 1558 and the shorts at 1592.
        if (saveData[1558] == 0) {
            for (int list = 0; list < 2; list++) {
                int base = list == 0 ? 978 : 1158;
                int count = 0;
                for (int team = 0; team < 30; team++) {
                    // Only the home entry of a pairing carries 0x40, so this counts games, not
                    // teams.
                    if ((saveData[base + team] & 0x40) != 0) {
                        count++;
                    }
                }
                // At half the season length plus one the panel always shows a single row.
                if (saveData[46] == seasonLengths[saveData[41]] / 2 + 1) {
                    count = 1;
                }
                // panel height: 45 per row plus 5 between rows
                layoutOffsets[list + 1][0][2] = count * 45 + 5 * (count - 1) + 0;
            }
        } else {
            byte rounds;
            // Three rows give 3 * 45 + 5 * 2 = 145.
            int height = (rounds = saveData[1558]) * 45 + 5 * (rounds - 1);
            layoutOffsets[9][0][2] = height;
            int count = 0;
            for (int round = 0; round < saveData[1558]; round++) {
                // A row counts when either of its two shorts is non-zero.
                if (readShort(saveData, 1592 + round * 4) != 0 || readShort(saveData, 1592 + round * 4 + 2) != 0) {
                    count++;
                }
            }
            layoutOffsets[8][0][2] = count * 45 + 5 * (count - 1);
        }
    }

    // Returns {score of first team, score of second team, best player of the winner}.
    private static byte[] simulateMatch(int teamA, int teamB) {
        // Both scores start at 40, and index 2 later receives the chosen player of the winning
        // side.
        byte[] result = {40, 40, 0};
        loadMatchRosters(teamA, teamB, true);
        int offenseA = 0;
        int offenseB = 0;
        for (int player = 0; player < 10; player++) {
            // Offense sums stats 5, 7, 8 and 10 over all ten players. Dividing by 100 turns the
            // sum into a small rating.
            offenseA += teamPlayerStats[0][player][5] + teamPlayerStats[0][player][8] + teamPlayerStats[0][player][10] + teamPlayerStats[0][player][7];
            offenseB += teamPlayerStats[1][player][5] + teamPlayerStats[1][player][8] + teamPlayerStats[1][player][10] + teamPlayerStats[1][player][7];
        }
        int ratingA = offenseA / 100;
        int ratingB = offenseB / 100;
        byte[] target;
        int index;
        byte current;
        int low;
        // The stronger side's lower bound is raised by the rating gap. With ratings 12 and 9, the
        // first team adds Util.random(13, 22) and the second Util.random(10, 19).
        if (ratingA > ratingB) {
            result[0] += Util.random(10 + ratingA - ratingB, 10 + ratingA);
            target = result;
            index = 1;
            current = target[index];
            low = 10;
        } else {
            result[0] += Util.random(10, 10 + ratingA);
            target = result;
            index = 1;
            current = target[index];
            low = 10 + ratingB - ratingA;
        }
        target[index] = (byte) (current + Util.random(low, 10 + ratingB));
        int defenseA = 0;
        int defenseB = 0;
        for (int player = 0; player < 10; player++) {
            // Defense repeats the step with stats 7, 9, 11 and 12, adding a second increment to
            // both scores.
            defenseA += teamPlayerStats[0][player][9] + teamPlayerStats[0][player][11] + teamPlayerStats[0][player][12] + teamPlayerStats[0][player][7];
            defenseB += teamPlayerStats[1][player][9] + teamPlayerStats[1][player][11] + teamPlayerStats[1][player][12] + teamPlayerStats[1][player][7];
        }
        int defRatingA = defenseA / 100;
        int defRatingB = defenseB / 100;
        byte[] target2;
        int index2;
        byte current2;
        int low2;
        if (defRatingA > defRatingB) {
            result[0] += Util.random(10 + defRatingA - defRatingB, 10 + defRatingA);
            target2 = result;
            index2 = 1;
            current2 = target2[index2];
            low2 = 10;
        } else {
            result[0] += Util.random(10, 10 + defRatingA);
            target2 = result;
            index2 = 1;
            current2 = target2[index2];
            low2 = 10 + defRatingB - defRatingA;
        }
        int high2 = 10 + defRatingB;
        // on a tie, nudge the first score until the teams differ
        while (true) {
            target2[index2] = (byte) (current2 + Util.random(low2, high2));
            if (result[0] != result[1]) {
                break;
            }
            // Each later pass reads the first score afresh, so the nudges build on one another.
            // The loop ends only when the scores differ.
            target2 = result;
            index2 = 0;
            current2 = target2[index2];
            low2 = -3;
            high2 = 3;
        }
        result[0] &= 0xff;
        result[1] &= 0xff;
        int winner = result[0] > result[1] ? 0 : 1;
        int[] totals = new int[10];
        byte[] order = new byte[10];
        for (int player = 0; player < 10; player++) {
            // Every stat from index 5 to the end of the player's row counts toward the ranking.
            for (int stat = 5; stat < teamPlayerStats[winner][player].length; stat++) {
                totals[player] += teamPlayerStats[winner][player][stat];
            }
            order[player] = (byte) player;
        }
        // This bubble sort puts totals in descending order. order is swapped in step with totals,
        // so it ends up holding player indices from best to worst.
        for (int pass = 9; pass > 0; pass--) {
            for (int n = 0; n < pass; n++) {
                if (totals[n] < totals[n + 1]) {
                    swapBytes(order, n, n + 1);
                    int tmp = totals[n];
                    totals[n] = totals[n + 1];
                    totals[n + 1] = tmp;
                }
            }
        }
        int roll;
        byte[] bestTarget;
        int bestIndex;
        byte best;
        // A roll below 30 picks the top-ranked player, and 30-59 picks the second.
        if ((roll = Util.random(0, 100)) < 60) {
            bestTarget = result;
            bestIndex = 2;
            best = order[roll < 30 ? 0 : 1];
        } else {
            byte[] source;
            int base;
            int offset;
            int divisor;
            // Rolls 60-89 pick ranks 2-4 in bands of ten, and rolls from 90 up pick rank 5 onward
            // in bands of two. For example, roll 75 gives order[3] and roll 97 gives order[8].
            if (roll < 90) {
                bestTarget = result;
                bestIndex = 2;
                source = order;
                base = 2;
                offset = roll - 60;
                divisor = 10;
            } else {
                bestTarget = result;
                bestIndex = 2;
                source = order;
                base = 5;
                offset = roll - 90;
                divisor = 2;
            }
            best = source[base + offset / divisor];
        }
        bestTarget[bestIndex] = best;
        return result;
    }

    private static void updateNewSeasonMenu() {
        // Steps: 0 chooses between continuing and a new season, 1 confirms the reset, 2 picks a
        // team, 3 sets the season options.
        switch (menuStep) {
            case 0:
                {
                    drawScreen(30, true);
                    drawString(strings[102], 50, 80, 4096 + (menuCursor == 0 ? 1 : 0));
                    drawString(strings[103], 50, 130, 4096 + (menuCursor == 1 ? 1 : 0));
                    if (isKeyPressed(2105360)) {
                        if (menuCursor == 0) {
                            // Continuing reuses the team stored in the save.
                            selectedTeam = saveData[40];
                            initSeasonPanel();
                            panelSelection = 0;
                        } else {
                            menuStep = 1;
                        }
                        menuCursor = 0;
                        Effects.play(10);
                        return;
                    }
                    if (isKeyPressed(65538)) {
                        menuCursor = (menuCursor + 1) % 2;
                        return;
                    }
                    if (isKeyPressed(1025)) {
                        menuCursor = (menuCursor - 1 + 2) % 2;
                        return;
                    }
                    if (isKeyPressed(1048576)) {
                        setScreen(28, 0);
                        return;
                    }
                    return;
                }
            case 1:
                drawScreen(32, true);
                if (isKeyPressed(2097152)) {
                    menuStep = 2;
                    selectedTeam = 0;
                    // The reset runs before difficulty and quarter length are reloaded, so both
                    // come back as 0.
                    resetSeason(true);
                    persistSaveData(true);
                    initStandings(1);
                    difficulty = saveData[1];
                    quarterLength = saveData[13];
                    Effects.play(10);
                    return;
                }
                if (isKeyPressed(1048576)) {
                    menuStep = 0;
                    return;
                }
                return;
            case 2:
                drawScreen(13, true);
                setText(teamNames[selectedTeam * 3], 13, 13, false);
                for (int stat = 0; stat < 7; stat++) {
                    drawStatBar(getTeamData(selectedTeam)[12 + stat], 13, 28 + stat);
                    if (stat < 5) {
                        // Five icons are centred on the selection, and adding 30 keeps the index
                        // positive. Team 0 shows 28, 29, 0, 1, 2.
                        drawElement((selectedTeam - 2 + stat + 30) % 30, 13, 8 + stat, false);
                    }
                    setText(new StringBuffer().append("").append(getTeamData(selectedTeam)[12 + stat]).toString(), 13, 41 + stat, false);
                }
                drawHighlight(-1, -1, 13, 40);
                drawHighlight(-1, -1, 13, 39);
                if (isKeyPressed(2105360)) {
                    menuStep = 3;
                    menuCursor = 0;
                    Effects.play(10);
                    break;
                }
                // A held key repeats on every third tick of keyRepeatCount.
                if (!isKeyPressed(4100) && (!isKeyHeld(4100) || keyRepeatCount <= 0 || keyRepeatCount % 3 != 0)) {
                    if (!isKeyPressed(16392) && (!isKeyHeld(16392) || keyRepeatCount <= 0 || keyRepeatCount % 3 != 0)) {
                        if (isKeyPressed(1048576)) {
                            setScreen(28, 0);
                            return;
                        }
                        return;
                    }
                    selectedTeam = (selectedTeam + 1) % 30;
                    return;
                }
                selectedTeam = (selectedTeam - 1 + 30) % 30;
                return;
            case 3:
                drawScreen(2, true);
                setText(strings[55 + difficulty], 2, 20, false);
                setText(saveData[2] == 1 ? null : strings[53], 2, 21, false);
                setText(strings[58 + quarterLength], 2, 22, false);
                setText(strings[164 + saveData[41]], 2, 23, false);
                setText(saveData[42] == 1 ? null : strings[53], 2, 24, false);
                if (menuCursor < 5) {
                    drawHighlight(-1, -1, 2, 25 + menuCursor * 2);
                    drawHighlight(-1, -1, 2, 25 + menuCursor * 2 + 1);
                }
                if (isKeyPressed(2097152)) {
                    // The settings go into saveData first because startSeason persists the save.
                    saveData[1] = (byte) difficulty;
                    saveData[13] = (byte) quarterLength;
                    startSeason();
                    initSeasonPanel();
                    panelSelection = 0;
                    menuCursor = 0;
                    Effects.play(10);
                } else if (isKeyHeld(4100)) {
                    if (menuCursor == 0) {
                        difficulty = (difficulty - 1 + 3) % 3;
                    } else if (menuCursor == 1) {
                        saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
                    } else if (menuCursor == 2) {
                        quarterLength = (quarterLength - 1 + 4) % 4;
                    } else if (menuCursor == 3) {
                        saveData[41] = (byte) ((saveData[41] - 1 + 3) % 3);
                    } else if (menuCursor == 4) {
                        saveData[42] = (byte) (saveData[42] == 1 ? 0 : 1);
                    }
                } else if (isKeyHeld(24600)) {
                    if (menuCursor == 0) {
                        difficulty = (difficulty + 1) % 3;
                    } else if (menuCursor == 1) {
                        saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
                    } else if (menuCursor == 2) {
                        quarterLength = (quarterLength + 1) % 4;
                    } else if (menuCursor == 3) {
                        saveData[41] = (byte) ((saveData[41] + 1) % 3);
                    } else if (menuCursor == 4) {
                        saveData[42] = (byte) (saveData[42] == 1 ? 0 : 1);
                    } else if (menuCursor == 5 && isKeyPressed(8208)) {
                        saveData[1] = (byte) difficulty;
                        saveData[13] = (byte) quarterLength;
                        persistSaveData(true);
                        setScreen(8, 0);
                    }
                } else if (isKeyPressed(1048576)) {
                    saveData[1] = (byte) difficulty;
                    saveData[13] = (byte) quarterLength;
                    persistSaveData(true);
                    menuStep = 2;
                    menuCursor = 0;
                } else {
                    handleIdleInput();
                }
                // When any key is held, keys are cleared after the switch, so a held key changes a
                // setting once rather than on every frame.
                if (keysHeld != 0) {
                    break;
                }
                return;
            default:
                return;
        }
        clearKeys();
    }

    private static void resetSaveData() {
        // 1664 bytes matches the 1000 + 664 split written by persistSaveData.
        saveData = new byte[1664];
        saveData[11] = 1;
        saveData[6] = 0;
        saveData[0] = 0;
        saveData[2] = 1;
        resetSeason(true);
    }

    private static void resetSeason(boolean fullReset) {
        if (fullReset) {
            saveData[1] = 0;
            saveData[13] = 0;
            for (int n = 31; n <= 39; n++) {
                saveData[n] = 0;
            }
            // 30 lies outside the team range 0-29.
            saveData[40] = 30;
            saveData[41] = 0;
            saveData[42] = 1;
            saveData[43] = 0;
        }
        // Progress and everything from 48 onward are cleared even on a partial reset, so the
        // schedule and standings must be rebuilt afterward.
        saveData[46] = 0;
        saveData[47] = 0;
        for (int n = 48; n < 1664; n++) {
            saveData[n] = 0;
        }
        // Both order lists restart as 0-29 in index order.
        for (int team = 0; team < 30; team++) {
            saveData[1488 + team] = (byte) team;
            saveData[1518 + team] = (byte) team;
        }
    }

    private static void startSeason() {
        // The team choice is stored before the schedule is rebuilt and saved.
        saveData[40] = (byte) selectedTeam;
        saveData[46] = 0;
        // -1 builds the full matrix first; the pairings are then drawn from it.
        updateSchedule(-1, -1, false, -1);
        generatePairings();
        persistSaveData(true);
    }

    // teamA == -1 builds the schedule matrix; otherwise records a game between teamA and teamB.
    private static void updateSchedule(int teamA, int teamB, boolean firstWon, int round) {
        // Games per pair for season types 0/1/2: different halves (index / 15) 2/2/1, same group
        // of five (index / 5) 3/2/1, same half but a different five 4/2/1. Both entries of a pair
        // get the same count. For example, teams 3 and 7 share a half but not a five, so they meet
        // 4 times in type 0.
        if (teamA == -1) {
            for (int first = 0; first < 30; first++) {
                for (int second = first + 1; second < 30; second++) {
                    byte[] dest;
                    int destIndex;
                    byte value;
                    assign: {
                        byte[] src;
                        if (first / 15 != second / 15) {
                            if (saveData[41] == 0 || saveData[41] == 1) {
                                saveData[78 + first * 30 + second] = 2;
                                dest = saveData;
                                destIndex = 78 + second * 30 + first;
                                value = 2;
                                break assign;
                            }
                            src = saveData;
                        } else if (first / 5 == second / 5) {
                            if (saveData[41] == 0) {
                                saveData[78 + first * 30 + second] = 3;
                                dest = saveData;
                                destIndex = 78 + second * 30 + first;
                                value = 3;
                                break assign;
                            }
                            if (saveData[41] == 1) {
                                saveData[78 + first * 30 + second] = 2;
                                dest = saveData;
                                destIndex = 78 + second * 30 + first;
                                value = 2;
                                break assign;
                            }
                            src = saveData;
                        } else {
                            if (saveData[41] == 0) {
                                saveData[78 + first * 30 + second] = 4;
                                dest = saveData;
                                destIndex = 78 + second * 30 + first;
                                value = 4;
                                break assign;
                            }
                            if (saveData[41] == 1) {
                                saveData[78 + first * 30 + second] = 2;
                                dest = saveData;
                                destIndex = 78 + second * 30 + first;
                                value = 2;
                                break assign;
                            }
                            src = saveData;
                        }
                        src[78 + first * 30 + second] = 1;
                        dest = saveData;
                        destIndex = 78 + second * 30 + first;
                        value = 1;
                    }
                    dest[destIndex] = value;
                }
                // The diagonal stays 0, so a team never has games owed against itself.
                saveData[78 + first * 30 + first] = 0;
            }
        } else {
            // Bits 0-2 of a schedule entry count the games still owed between the pair, so each
            // side loses one here. Only record a pair whose count is above zero, or the
            // subtraction borrows from the higher bits.
            saveData[78 + teamA * 30 + teamB] = (byte) ((saveData[78 + teamA * 30 + teamB] & 0xff) - 1);
            // Bit 3 is set on the first team's entry and cleared on the second's. pairTeams reads
            // it from the lower-numbered team's row to choose the home side for their next
            // meeting.
            saveData[78 + teamA * 30 + teamB] = (byte) (saveData[78 + teamA * 30 + teamB] & 0xff | 8);
            if (saveData[48 + teamA] < seasonLengths[saveData[41]]) {
                saveData[48 + teamA]++;
            }
            saveData[78 + teamB * 30 + teamA] = (byte) ((saveData[78 + teamB * 30 + teamA] & 0xff) - 1);
            // Masking with 0xe7 clears bits 3 and 4 of the second team's entry.
            saveData[78 + teamB * 30 + teamA] = (byte) (saveData[78 + teamB * 30 + teamA] & 0xff & 0xe7);
            if (saveData[48 + teamB] < seasonLengths[saveData[41]]) {
                saveData[48 + teamB]++;
            }
            byte[] dest;
            int destIndex;
            byte[] src;
            int srcBase;
            int srcOffset;
            if (firstWon) {
                dest = saveData;
                destIndex = 78 + teamA * 30 + teamB;
                src = saveData;
                srcBase = 78 + teamA * 30;
                srcOffset = teamB;
            } else {
                dest = saveData;
                destIndex = 78 + teamB * 30 + teamA;
                src = saveData;
                srcBase = 78 + teamB * 30;
                srcOffset = teamA;
            }
            // Bits 5-7 count wins against that opponent, and adding 32 raises the count by one.
            // With at most four games per pair the count cannot wrap.
            dest[destIndex] = (byte) ((src[srcBase + srcOffset] & 0xff) + 32 & 0xff);
            saveData[1188 + round]++;
        }
    }

    private static boolean generatePairings() {
        byte[] matrix = new byte[900];
        byte[] gamesPlayed = new byte[30];
        // pairTeams works on copies, so the stored matrix is not altered. Only the 30 new pairings
        // are written back at 1158.
        System.arraycopy(saveData, 78, matrix, 0, 900);
        System.arraycopy(saveData, 48, gamesPlayed, 0, 30);
        if (hasGamesLeft(gamesPlayed)) {
            System.arraycopy(pairTeams(matrix), 0, saveData, 1158, 30);
            return true;
        }
        return false;
    }

    private static int getConferenceRank() {
        // Teams 0-14 are ranked in the first half of the order list at 1518, and teams 15-29 in
        // the second. The result is a 1-based rank, or 0 when the team is not found.
        int conferenceStart = saveData[40] < 15 ? 0 : 15;
        for (int rank = 0; rank < 15; rank++) {
            if (saveData[1518 + conferenceStart + rank] == saveData[40]) {
                return rank + 1;
            }
        }
        return 0;
    }

    private static int getRemainingGames() {
        int remaining;
        return remaining = seasonLengths[saveData[41]] - saveData[48 + saveData[40]];
    }

    private static boolean hasGamesLeft(byte[] gamesPlayed) {
        for (int team = 0; team < 30; team++) {
            if (gamesPlayed[team] < seasonLengths[saveData[41]]) {
                return true;
            }
        }
        // As a side effect, saveData[47] becomes 1 once every team has reached the season length.
        saveData[47] = 1;
        return false;
    }

    // Pairs every team with an opponent it still has games against; 30 marks no opponent, 0x40 the home side.
    private static byte[] pairTeams(byte[] matrix) {
        byte[] pairs = new byte[30];
        byte[] used = new byte[30];
        int team = 0;
        while (team < 30) {
            if (used[team] == 1) {
                team++;
                continue;
            }
            // The team is marked before the search so it cannot pair with itself. Every lower
            // index is already used, so any partner found has a higher index.
            used[team] = 1;
            int partner;
            // Probing starts at a random team and walks forward with wraparound. It takes the
            // first unused team that still has games owed (low three bits of the entry).
            int start = partner = Util.random(team + 1, 30) % 30;
            while (used[partner] == 1 || (matrix[team * 30 + partner] & 0xff & 7) == 0) {
                partner = (partner + 1) % 30;
                // A full circle without a match leaves the team idle this round, stored as 30.
                // team is not advanced on this path, but its used mark makes the next pass skip
                // it.
                if (start == partner) {
                    pairs[team] = 30;
                    break;
                }
            }
            if (pairs[team] != 30) {
                used[partner] = 1;
                pairs[team] = (byte) partner;
                pairs[partner] = (byte) team;
                // When bit 3 of the lower team's entry is set, the partner hosts. In season type 2
                // the home side is a random pick instead.
                int firstHome = (matrix[team * 30 + partner] & 0xff & 8) >> 3;
                if (saveData[41] == 2) {
                    firstHome = Util.random(0, 2);
                }
                byte[] dest;
                int destIndex;
                byte[] src;
                int srcIndex;
                if (firstHome == 0) {
                    dest = pairs;
                    destIndex = team;
                    src = pairs;
                    srcIndex = team;
                } else {
                    dest = pairs;
                    destIndex = partner;
                    src = pairs;
                    srcIndex = partner;
                }
                // The home side's entry is its opponent's index plus 0x40, so readers must mask
                // that bit off to get the index.
                dest[destIndex] = (byte) (src[srcIndex] | 0x40);
                team++;
            }
        }
        return pairs;
    }

    // The save data is split over two record stores: 1000 bytes in "NBA", the remaining 664 in "NBA2".
    static void persistSaveData(boolean save) {
        try {
            stopSounds();
            // The two part sizes must add up to the 1664 bytes of saveData.
            byte[] part1 = new byte[1000];
            byte[] part2 = new byte[664];
            if (save) {
                System.arraycopy(saveData, 0, part1, 0, 1000);
                System.arraycopy(saveData, 1000, part2, 0, 664);
                // setRecord needs record 1 to exist, and only the load branch creates it with
                // addRecord. A load must therefore run before the first save on a fresh store.
                recordStore = RecordStore.openRecordStore("NBA", true);
                recordStore.setRecord(1, part1, 0, part1.length);
                recordStore.closeRecordStore();
                recordStore = null;
                // The two stores are written one after the other. If the second write throws, the
                // first half has already been stored.
                recordStore = RecordStore.openRecordStore("NBA2", true);
                recordStore.setRecord(1, part2, 0, part2.length);
            } else {
                recordStore = RecordStore.openRecordStore("NBA", true);
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, part1, 0);
                    System.arraycopy(part1, 0, saveData, 0, part1.length);
                } else {
                    // A missing first store resets every field to its default and writes that out.
                    resetSaveData();
                    System.arraycopy(saveData, 0, part1, 0, 1000);
                    recordStore.addRecord(part1, 0, part1.length);
                }
                recordStore.closeRecordStore();
                recordStore = null;
                recordStore = RecordStore.openRecordStore("NBA2", true);
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, part2, 0);
                    System.arraycopy(part2, 0, saveData, 1000, 664);
                } else {
                    // A missing second store is seeded from the tail of the current saveData.
                    System.arraycopy(saveData, 1000, part2, 0, 664);
                    recordStore.addRecord(part2, 0, part2.length);
                }
            }
            recordStore.closeRecordStore();
            recordStore = null;
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            recordStore = null;
            return;
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return;
        }
    }

    private static void updateInfoScreen() {
        drawScreen(19, true);
        if (isKeyPressed(1048576)) {
            setScreen(28, 0);
        }
    }

    private static void updateModeMenu() {
        drawScreen(21, true);
        if (isKeyPressed(1048576)) {
            setScreen(28, 0);
            return;
        }
        if (isKeyPressed(2105360)) {
            if (menuCursor == 0) {
                setScreen(20, 0);
                return;
            }
            if (menuCursor == 1) {
                setScreen(41, 0);
                return;
            }
        } else {
            handleIdleInput();
        }
    }
}
