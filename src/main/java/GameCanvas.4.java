import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose state is all static; these methods load and release match data and place
 * teams, ball and goals for each game mode.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] configValues;
    public static GloftKBPB midlet;
    public static Graphics graphics;
    public static boolean running;
    public static int state;
    public static long lastTick;
    public static SpriteSheet[] sprites;
    public static SpriteSheet sprite;
    public static int roundTimer;
    public static int frame;
    static int mapWidth;
    static int mapHeight;
    static byte[] mapData;
    static int viewX;
    static int viewY;
    static int viewOffsetX;
    static int viewOffsetY;
    static Unit[] players;
    static Unit[] squad;
    static Entity[] goals;
    static Entity teamBadge;
    static Entity[] trainingObjects;
    static Board ball;
    static int loadingStep;
    public static int difficulty;
    public static int matchLength;
    public static int homeTeam;
    public static int awayTeam;
    static int homeStarPlayer;
    static int awayStarPlayer;
    public static boolean playerIsHome;
    static int trainingLevel;
    static short[] teamValues;
    static int selectedTeam;
    static short[] playerValues;
    static final int soundCount;
    static byte[][] teamData;
    public static int period;
    static final int[] formationPositions;
    static final int[] tunnelPositions;
    static final int[] trainingStart;
    static final int[] conePositions;
    static final int[] penaltySpots;
    static final int[] penaltyGoal;
    static byte[][][] playerData;
    static byte[] playerOrder;
    static byte[] substitutions;
    static String[] textLines;
    static boolean releaseMatchData;
    static boolean loadMatchGraphics;
    static int nextMenu;
    static int nextState;
    static int gameMode;
    static boolean customTeams;
    static boolean sceneActive;
    static int menuLevel;
    static int eventCount;
    static int lastPasser;
    static int lastShooter;
    static int lastScorer;
    static int lastAssist;
    static int lastFouler;
    static byte[] matchStats;
    static boolean[] shootoutFlags;
    static int[] shootoutScores;
    static int highlight;
    static int kickoffTeam;
    static boolean halfTimeShown;
    static int duelTeamA;
    static int duelTeamB;
    public static int messageTimer;
    static int cameraMode;
    static int cameraStep;
    static boolean walkOut;
    static int cursorX;
    static int cursorY;
    static Unit referee;
    public static boolean eventActive;
    public static int eventTimer;
    public static int eventTimerPrev;
    public static int eventStep;
    public static boolean replayActive;
    public static int replayFrame;
    public static boolean pauseRequested;
    public static int focusPlayer;
    static byte[] eventLog;
    public static long periodStart;
    public static boolean periodOver;
    public static boolean timeUp;
    public static int clockOffset;
    public static final int[] periodDurations;
    public static int lastTouchTeam;
    public static long periodLength;
    static byte[] teamState;
    static final byte[] defaultTeamState;
    static byte[][] homeTactics;
    static byte[][] awayTactics;
    static int homeFormation;
    static int awayFormation;
    static int homeTactic;
    static int awayTactic;
    static int homeSettings;
    static int awaySettings;
    public static boolean clockRunning;
    public static int clockTicks;
    static boolean scrolling;
    static boolean followBall;
    static int scrollLimit;
    public static Image bufferImage;
    public static Image overlayImage;
    static Image backgroundImage;
    public static Graphics backgroundGraphics;
    public static String[] resourceNames;
    public static String[] menuTexts;
    public static byte[] largeFontData;
    public static byte[] smallFontData;
    static boolean needsRedraw;

    /**
     * Builds both teams' records for the match; fullStrength false scales the away team's stats by
     * difficulty.
     */
    private static void loadTeams(int homeId, int awayId, boolean fullStrength) {
        teamData = new byte[2][32];
        playerData = new byte[2][10][14];
        // Ids outside 0 to 38 leave this side's team and player records all zero.
        if (homeId >= 0 && homeId <= 38) {
            System.arraycopy(getTeamData(homeId), 0, teamData[0], 0, 12);
            for (int slot = 0; slot < 10; slot++) {
                // Outside modes 16 and 8, or with custom teams, a team's players are the ten
                // consecutive ids from team id times 10, so team 3 uses ids 30 to 39.
                int playerId = gameMode == 16 && !customTeams ? Unit.penaltyLineup[slot] : gameMode == 8 && !customTeams ? Unit.trainingLineup[slot] : homeId * 10 + slot;
                playerData[0][slot] = getPlayerData(playerId);
                // Each player id is stored as a short after the 12 copied team bytes, filling
                // offsets 12 to 31 of the 32-byte record.
                putShort(teamData[0], 12 + slot * 2, playerId);
            }
        }
        if (awayId >= 0 && awayId <= 38) {
            System.arraycopy(getTeamData(awayId), 0, teamData[1], 0, 12);
            for (int slot = 0; slot < 10; slot++) {
                int playerId = gameMode == 16 && !customTeams ? Unit.penaltyLineup[slot] : gameMode == 8 && !customTeams ? Unit.trainingLineup[slot] : awayId * 10 + slot;
                playerData[1][slot] = getPlayerData(playerId);
                putShort(teamData[1], 12 + slot * 2, playerId);
            }
            // These overrides sit inside the away branch, so they apply only when the away id is
            // valid, and their returns skip the difficulty scaling.
            if (gameMode == 16) {
                playerData[0][0] = getPlayerData(homeStarPlayer);
                playerData[1][0] = getPlayerData(awayStarPlayer);
                return;
            }
            if (gameMode == 8) {
                playerData[0][0] = getPlayerData(homeStarPlayer);
                return;
            }
            if (!fullStrength) {
                // scale the opponent's skill values by the difficulty percentage
                for (int slot = 0; slot < 10; slot++) {
                    for (int stat = 5; stat <= 12; stat++) {
                        // Integer arithmetic truncates, so a stat of 80 with a scale of 75 becomes
                        // 60.
                        playerData[1][slot][stat] = (byte) (playerData[1][slot][stat] * Unit.difficultyScale[difficulty] / 100);
                    }
                }
            }
        }
    }

    private static void initMatch() {
        viewX = 144;
        viewY = 20;
        scrolling = false;
        followBall = true;
        // Rightmost scroll position: map width times 8 minus 176, the width also used to centre
        // the progress bar; a width of 58 gives 288.
        scrollLimit = mapWidth * 8 - 176;
        sprites[0].paletteIndex = 4;
        sprites[3].paletteIndex = 6;
        // startPeriod increments this, so the first period is 0.
        period = -1;
        selectedTeam = -1;
        highlight = 0;
        shootoutScores = new int[2];
        shootoutFlags = new boolean[2];
        teamValues = new short[38];
        playerValues = new short[380];
        if (gameMode == 2 || gameMode == 4 || gameMode == 1) {
            cursorX = playerIsHome ? 0 : 5;
            cursorY = 24;
        }
        Unit.selectedUnit = -1;
        Unit.controlledUnit = -1;
        halfTimeShown = false;
        matchStats = new byte[45];
        substitutions = new byte[10];
        homeFormation = 0;
        homeTactic = 3;
        homeSettings = 33;
        int awayStyle = Entity.random(0, 4);
        awayFormation = 0;
        awayTactic = 3;
        awaySettings = 34;
        // Styles 0 to 2 pick formation 0 to 2 and tactic 3, 6 or 9; any other style keeps the
        // defaults and sets bit 4 of the settings.
        if (awayStyle < 3) {
            awayFormation = 0 + awayStyle;
            awayTactic = 3 + awayStyle * 3;
        } else {
            awaySettings |= 4;
        }
        Unit.maxStamina = Unit.staminaLevels[matchLength];
    }

    private static void startPeriod() {
        clockTicks = 0;
        cameraMode = 0;
        lastTouchTeam = -1;
        lastPasser = -1;
        lastShooter = -1;
        lastScorer = -1;
        lastAssist = -1;
        lastFouler = -1;
        messageTimer = 0;
        clockRunning = true;
        eventLog = new byte[30];
        Unit.actionCounter = 0;
        Unit.passTarget = -1;
        Entity.selected = -1;
        Unit.shotTaker = -1;
        Unit.comboCount = 0;
        Unit.tackleCount = 0;
        Unit.foulCount = 0;
        Unit.foulPending = false;
        Unit.freeKickPending = false;
        eventCount = 0;
        // teamState must already hold at least 33 bytes, since the defaults are copied into it
        // rather than replacing it.
        System.arraycopy(defaultTeamState, 0, teamState, 0, 33);
        clockOffset = 24;
        timeUp = false;
        // Period time is counted from the current tick, not from zero.
        periodStart = lastTick;
        periodOver = false;
        roundTimer = 80;
        Unit.controlsLocked = false;
        // period starts at -1 after initMatch, so the first call makes it 0.
        period++;
        if (period < 4) {
            periodLength = periodDurations[matchLength];
            if (period == 2) {
                shootoutScores = new int[2];
                shootoutFlags = new boolean[2];
            }
        } else {
            period = 4;
            periodLength = periodDurations[4 + matchLength];
        }
        // Teams change ends in periods 2 and 3.
        boolean homeOnLeft = resolveSide(playerIsHome, period == 2 || period == 3);
        for (int index = 0; index < 10; index++) {
            if (period < 4) {
                players[index].leftSide = index < 5 ? homeOnLeft : !homeOnLeft;
            } else {
                // In period 4 the sides depend only on whether the user is home, not on
                // resolveSide.
                players[index].leftSide = index < 5 ? playerIsHome : !playerIsHome;
            }
            players[index].direction = players[index].leftSide ? 0 : 1;
            players[index].setAnimation(0, players[index].direction);
            // Stamina recovers by a tenth of the maximum each period and is capped; with a maximum
            // of 1000 it rises by 100.
            players[index].stamina += Unit.maxStamina / 10;
            if (players[index].stamina > Unit.maxStamina) {
                players[index].stamina = Unit.maxStamina;
            }
            players[index].morale = 100;
            // Indices 0 to 4 are home and 5 to 9 away; only the first five of the ten loaded
            // records per team are used here.
            players[index].setAttributes(playerData[index / 5][index % 5]);
            players[index].actionTime = 7000L;
            players[index].markedUnit = -1;
        }
        eventActive = false;
        eventTimer = 0;
        eventTimerPrev = eventTimer;
        eventStep = 0;
        replayActive = false;
        replayFrame = 0;
        pauseRequested = false;
        needsRedraw = true;
    }

    private static void createPlayers() {
        // Starts as the identity order 0 to 19.
        playerOrder = new byte[20];
        for (int index = 0; index < 20; index++) {
            playerOrder[index] = (byte) index;
        }
        players = new Unit[10];
        for (int index = 0; index < 10; index++) {
            players[index] = new Unit(0, 0);
            int position;
            if (index < 5) {
                players[index].sortOrder = 0;
                players[index].flags = 4;
                players[index].isHome = true;
                position = index;
            } else {
                players[index].sortOrder = 1;
                players[index].flags = 262144;
                players[index].isHome = false;
                position = index - 5;
            }
            players[index].id = index;
            players[index].turnRate = 128;
            players[index].bounds = new int[]{-2560, -1536, 2560, 1536};
            players[index].stamina = Unit.maxStamina;
            players[index].position = position;
            players[index].slot = position;
            players[index].setAttributes(playerData[index / 5][position]);
            players[index].homePosition = position;
            players[index].status = 0;
            players[index].sortOrder += players[index].depth;
            players[index].range = new int[]{-25, 25};
        }
        squad = new Unit[20];
        for (int index = 0; index < 20; index++) {
            squad[index] = new Unit(0, 0);
            int offset;
            if (index < 10) {
                squad[index].sortOrder = 0;
                squad[index].flags = 4;
                squad[index].isHome = true;
                offset = 0;
                squad[index].slot = index;
                // The first five squad entries of each side share ids 0 to 9 with players; the
                // rest all get 100 (home) or 200 (away).
                squad[index].id = index < 5 ? index : 100;
            } else {
                squad[index].sortOrder = 1;
                squad[index].flags = 262144;
                squad[index].isHome = false;
                offset = 10;
                squad[index].slot = index - 10;
                squad[index].id = index < 15 ? index - 5 : 200;
            }
            squad[index].turnRate = 128;
            squad[index].stamina = Unit.maxStamina;
            squad[index].morale = 100;
            squad[index].position = index - offset;
            // Unlike players, the squad uses all ten loaded records per team.
            squad[index].setAttributes(playerData[index / 10][index - offset]);
            squad[index].status = 0;
            squad[index].sortOrder += squad[index].depth;
            registerLineup(squad[index].isHome, squad[index].status, squad[index].slot, squad[index].shirtNumber, squad[index].depth);
        }
        loadSprite(1);
        sprites[0].buildFrames();
    }

    private static void createBallAndGoals() {
        ball = new Board(2, 0);
        // The ball starts at 232 << 8, the same point used for the badge and as the centre line
        // for player start positions.
        ball.x = 59392;
        ball.y = 39296;
        ball.ballState = 0;
        ball.speed = 0;
        // -1 means no player owns or last touched the ball.
        ball.owner = ball.lastOwner = -1;
        ball.id = 12;
        ball.bounds = new int[]{-768, -768, 768, 768};
        goals = new Entity[2];
        goals[0] = new Entity(3, 0);
        goals[0].x = 7936;
        goals[0].y = 38912;
        goals[0].z = 19456;
        goals[0].direction = 1;
        goals[0].id = 10;
        goals[0].range = new int[]{-47, 47};
        goals[1] = new Entity(3, 0);
        goals[1].x = 111104;
        goals[1].y = 38912;
        goals[1].z = 19456;
        goals[1].direction = 0;
        goals[1].id = 11;
        goals[1].range = new int[]{-47, 47};
        // Custom teams in modes 8 and 16 always show badge 30.
        int badgeTeam = customTeams && (gameMode == 8 || gameMode == 16) ? 30 : playerIsHome ? homeTeam : awayTeam;
        teamBadge = new Entity(8, badgeTeam);
        teamBadge.x = 59392;
        teamBadge.y = 39296;
        // Half the badge frame width plus one, so a 40-wide frame gives a range of -21 to 21.
        int halfWidth = (sprites[8].getFrameWidth(badgeTeam) >> 1) + 1;
        teamBadge.range = new int[]{-halfWidth, halfWidth};
    }

    /**
     * Performs one step of a ten-step load, 0 to 9, and repaints so progress shows between steps.
     */
    private static void performLoadingStep(boolean releaseData, boolean loadGraphics) {
        switch (loadingStep) {
            case 0:
                Unit.controlsLocked = false;
                SoundManager.stopAll();
                SoundManager.freeAll();
                // Sounds are stopped and freed before the collection so their memory can be
                // reclaimed in this step.
                collectGarbage();
                if (sprites[5] != null) {
                    sprites[5].release();
                    sprites[5] = null;
                }
                if (textLines != null) {
                    textLines = null;
                }
                break;
            case 1:
                if (releaseData) {
                    loadSprite(0);
                    playerData = null;
                    teamData = null;
                    teamValues = null;
                    playerValues = null;
                }
                break;
            case 2:
                if (loadGraphics) {
                    loadSprite(11);
                }
                loadSprite(2);
                loadSprite(3);
                loadSprite(4);
                loadSprite(16);
                loadSprite(6);
                loadSprite(8);
                loadSprite(13);
                break;
            // All match objects are dropped here, so nothing may use them until the match is set
            // up again.
            case 3:
                backgroundImage = null;
                backgroundGraphics = null;
                bufferImage = null;
                overlayImage = null;
                players = null;
                squad = null;
                referee = null;
                ball = null;
                goals = null;
                teamBadge = null;
                trainingObjects = null;
                playerOrder = null;
                substitutions = null;
                homeTactics = null;
                awayTactics = null;
                eventLog = null;
                matchStats = null;
                shootoutScores = null;
                shootoutFlags = null;
                mapData = null;
                releaseSprites(true);
                break;
            case 4:
                if (loadGraphics) {
                    sprites[15] = new SpriteSheet(readResource(openResource(resourceNames[47]), 0));
                    sprites[15].cacheFrames(0, 0, -1, -1, true);
                    sprites[11] = new SpriteSheet(readResource(openResource(resourceNames[48]), 0));
                    sprites[11].cacheFrames(0, 0, -1, -1, true);
                }
                break;
            case 5:
                // The fonts are loaded only once and kept across later loads.
                if (largeFontData == null) {
                    largeFontData = readResource(openResource(resourceNames[11]), 0);
                }
                break;
            case 6:
                if (loadGraphics) {
                    for (int index = 0; index < soundCount; index++) {
                        loadSound(SoundManager.soundIds[index]);
                    }
                }
                break;
            case 7:
                textLines = loadStrings(resourceNames[51], 2);
                break;
            case 8:
                if (smallFontData == null) {
                    smallFontData = readResource(openResource(resourceNames[10]), 0);
                }
                break;
            case 9:
                sprites[5] = new SpriteSheet(readResource(openResource(resourceNames[40]), 0));
                sprites[5].loadModules(resourceNames[40], 3);
                sprites[5].buildFrames();
                break;
            default:
                break;
        }
        refresh();
    }

    private static void releaseMenuResources() {
        // keep only the frames of the teams taking part
        for (int index = 0; index < sprites[11].frameImages.length; index++) {
            // Frame images are indexed by team id; in mode 32 the two duel teams are kept,
            // otherwise home and away.
            if (gameMode == 32 ? index != duelTeamA && index != duelTeamB : index != homeTeam && index != awayTeam) {
                sprites[11].frameImages[index] = null;
            }
        }
        loadSprite(15);
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
        if (menuTexts != null) {
            menuTexts = null;
        }
        collectGarbage();
    }

    /**
     * Advances loading by one step every sixth frame and switches to the requested state or menu
     * after the last step.
     */
    private static void updateLoading() {
        frame++;
        // The counter wraps before 65534; the reset to 0 also triggers a step, since 0 is a
        // multiple of 6.
        if (frame >= 65534) {
            frame = 0;
        }
        // one loading step every sixth frame
        if (frame % 6 != 0) {
            refresh();
            return;
        }
        enterState(26, true);
        if (loadingStep <= 9) {
            // A negative step draws as 0% and performs nothing until it counts up to 0.
            int step = loadingStep >= 0 ? loadingStep : 0;
            drawProgress(-1, 26, 5);
            // Step 9 is the last, so the bar reads step * 100 / 9 percent; step 3 shows 33.
            drawProgress(step * 100 / 9, 26, 7);
        }
        performLoadingStep(releaseMatchData, loadMatchGraphics);
        // Step 9 has just run, so loading is finished: nextState wins over nextMenu, and both
        // flags and targets are reset so the next load starts clean.
        if (loadingStep >= 9) {
            if (nextState >= 0) {
                state = nextState;
            } else if (nextMenu >= 0) {
                openMenu(nextMenu, 0);
            }
            releaseMatchData = false;
            loadMatchGraphics = false;
            nextMenu = -1;
            nextState = -1;
            loadingStep = 0;
        } else {
            loadingStep++;
        }
    }

    /**
     * Places units, ball and camera for the current game mode before play starts.
     */
    private static void setupMatchScene() {
        sceneActive = false;
        needsRedraw = true;
        if (gameMode <= 4) {
            sceneActive = true;
            if (walkOut) {
                referee = new Unit(0, 0);
                referee.x = tunnelPositions[0];
                referee.y = tunnelPositions[1];
                referee.speed = 1536;
                for (int index = 0; index < 10; index++) {
                    players[index].setBehaviour(35);
                    int mirrored = playerIsHome ? index : index < 5 ? index + 5 : index - 5;
                    players[index].targetX = tunnelPositions[mirrored << 1];
                    players[index].targetY = tunnelPositions[(mirrored << 1) + 1];
                    players[index].x = playerIsHome && index < 5 || !playerIsHome && index > 5 ? 59392 - (Entity.random(30, 150) << 8) : 59392 + (Entity.random(30, 150) << 8);
                    players[index].y = 55296 + (index % 5 * 60 << 8);
                }
                focusPlayer = -1;
                setCameraMode(4);
                cameraStep = 0;
                // Positions are in 1/256 units, as the << 8 conversions show, so -25600 keeps the
                // ball 100 units left of the pitch until kick-off.
                ball.x = -25600;
                ball.ballState = 0;
                viewX = 56;
            } else {
                referee = null;
                viewX = 144;
                for (int index = 0; index < 10; index++) {
                    players[index].setAnimation(0, players[index].direction);
                    players[index].setBehaviour(36);
                    // When the user is away, the two halves of the index swap, so the user's team
                    // always reads the first five pairs of the table; index 2 reads pair 7.
                    int mirrored = playerIsHome ? index : index < 5 ? index + 5 : index - 5;
                    players[index].targetX = formationPositions[mirrored << 1];
                    players[index].targetY = formationPositions[(mirrored << 1) + 1];
                    players[index].x = playerIsHome && index < 5 || !playerIsHome && index > 5 ? 59392 - (Entity.random(30, 150) << 8) : 59392 + (Entity.random(30, 150) << 8);
                    // Precedence makes this ((index % 5) * 60) << 8, so index 7 starts 120 << 8
                    // below 55296.
                    players[index].y = 55296 + (index % 5 * 60 << 8);
                    players[index].task = 301;
                }
                ball.x = -25600;
            }
        } else {
            if (gameMode == 64) {
                sceneActive = true;
                shootoutScores = new int[2];
                shootoutFlags = new boolean[2];
                startSequence(0, 10);
                return;
            }
            if (gameMode == 8) {
                setCameraMode(5);
                startSequence(0, 0);
                for (int index = 0; index < 10; index++) {
                    players[index].setBehaviour(-1);
                    // Players not used in this mode are parked far off the pitch rather than
                    // removed, so loops over all ten stay valid.
                    players[index].x = -128000;
                    players[index].y = -128000;
                }
                players[0].flags = 2;
                players[0].setBehaviour(32);
                players[0].task = 0;
                players[0].x = trainingStart[0];
                players[0].y = trainingStart[1];
                players[0].hasBall = true;
                players[0].setAnimation(0, players[0].direction);
                ball.ballState = 1;
                ball.owner = ball.lastOwner = 0;
                trainingObjects = new Entity[5];
                for (int index = 0; index < 5; index++) {
                    trainingObjects[index] = new Entity(2, 6);
                    trainingObjects[index].x = conePositions[index << 1];
                    trainingObjects[index].y = conePositions[(index << 1) + 1];
                    trainingObjects[index].range = new int[]{-20, 20};
                }
                trainingObjects[0].direction = 1;
                trainingObjects[1].direction = 1;
                trainingObjects[2].direction = 1;
                updateCamera(true);
                Unit.attemptsLeft = 25;
                Unit.attemptIndex = 0;
                // The training time is shorter from level 4 on.
                periodLength = trainingLevel >= 4 ? 110000L : 120000L;
            } else {
                if (gameMode == 16) {
                    setCameraMode(5);
                    startSequence(0, 0);
                    Unit.attemptIndex = 0;
                    Unit.attemptsScored = 0;
                    Unit.attemptResults = new byte[16];
                    Unit.shotCount = 0;
                    for (int index = 0; index < 10; index++) {
                        players[index].setBehaviour(-1);
                        players[index].x = -128000;
                        players[index].y = -128000;
                    }
                    players[0].flags = 2;
                    players[0].setBehaviour(33);
                    players[0].role = 1;
                    players[5].setBehaviour(33);
                    players[5].leftSide = true;
                    players[5].direction = 0;
                    players[5].role = 1;
                    ball.ballState = 1;
                    int taker;
                    // With kickoffTeam 0 the away player at index 5 takes the kick; otherwise the
                    // home player at index 0 does.
                    if (kickoffTeam == 0) {
                        taker = 5;
                        players[0].task = 113;
                        players[5].task = 0;
                    } else {
                        taker = 0;
                        players[5].task = 113;
                        players[0].task = 114;
                    }
                    // attemptIndex was reset to 0 above, so the first kick always uses the first
                    // pair of penaltySpots.
                    players[taker].x = penaltySpots[Unit.attemptIndex << 1];
                    players[taker].y = penaltySpots[(Unit.attemptIndex << 1) + 1];
                    players[taker].hasBall = true;
                    players[taker].setAnimation(1, players[taker].direction);
                    ball.owner = ball.lastOwner = taker;
                    trainingObjects = new Entity[1];
                    trainingObjects[0] = new Entity(13, Entity.random(0, 2) == 0 ? 17 : 18);
                    trainingObjects[0].x = 96000;
                    // The subtraction binds tighter than the shift, giving (penaltyGoal[0] - 10)
                    // << 8.
                    trainingObjects[0].y = penaltyGoal[0] - 10 << 8;
                    trainingObjects[0].range = new int[]{-20, 20};
                    Unit.attemptsLeft = 5;
                    Unit.attemptDone = false;
                    difficulty = 0;
                    updateCamera(true);
                    // This return, like the one for mode 64, skips the kickoffTeam reset, so the
                    // shootout keeps the side chosen before the scene.
                    return;
                }
                if (gameMode != 32) {
                    return;
                }
                for (int index = 0; index < 10; index++) {
                    players[index].setBehaviour(-1);
                    players[index].x = -128000;
                    players[index].y = -128000;
                }
                players[0].flags = 2;
                players[0].setBehaviour(28);
                players[5].setBehaviour(28);
                // Only the first two players of each side are placed; players 1 and 6 stay idle at
                // their formation spots.
                ball.x = 59392;
                ball.ballState = 16384;
                players[0].x = formationPositions[0];
                players[0].y = formationPositions[1];
                players[5].x = formationPositions[10];
                players[5].y = formationPositions[11];
                players[1].x = formationPositions[2];
                players[1].y = formationPositions[3];
                players[6].x = formationPositions[12];
                players[6].y = formationPositions[13];
            }
        }
        kickoffTeam = 0;
    }

    private static void drawGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor) {
        // Colours are 0xRRGGBB; red is taken without a mask, so bits above 23 must be clear.
        int startRed = topColor >> 16;
        int startGreen = topColor >> 8 & 0xff;
        int startBlue = topColor & 0xff;
        int endRed = bottomColor >> 16;
        int endGreen = bottomColor >> 8 & 0xff;
        int endBlue = bottomColor & 0xff;
        int deltaRed = endRed - startRed;
        int deltaGreen = endGreen - startGreen;
        int deltaBlue = endBlue - startBlue;
        int red = startRed;
        int green = startGreen;
        int blue = startBlue;
        int halfHeight = height >> 1;
        int halfWidth = width >> 1;
        // bands of 6 pixels, the last one in the end colour
        for (int row = y; row < y + halfHeight; row += 6) {
            int offset;
            if (row >= halfHeight - 6) {
                red = endRed;
                green = endGreen;
                blue = endBlue;
                offset = 0;
            } else {
                offset = row;
            }
            g.setColor(red + deltaRed * offset / halfHeight, green + deltaGreen * offset / halfHeight, blue + deltaBlue * offset / halfHeight);
            g.fillRect(x, row, x + halfWidth, 6);
        }
    }

    private static void drawProgressBar(int y, int width, int value, int max) {
        // Values above max are clamped so the fill never overruns the frame.
        if (value > max) {
            value = max;
        }
        // Centres the bar across 176 pixels.
        int left = (176 - width) / 2;
        drawBox(-1, 16777215, left, y, width + 1, 7);
        // max must not be zero; the fill is (width - 4) * value / max + 1, so width 100 at half
        // gives 49.
        drawBox(16711680, -1, left + 1 + 1, y + 1 + 1, (width - 2 - 2) * value / max + 1, 3);
    }

    private static void enterMenu() {
        resetMenu();
        menuLevel = 1;
    }

    // flags: 1 rejects empty, 2 rejects "DEL", 4 rejects "NO" and "0"
    private static boolean isValueEnabled(String value, int flags) {
        // A null value counts as enabled unless flag 1 is set.
        if (value == null) {
            if ((flags & 1) == 0) {
                return true;
            }
            return false;
        }
        String trimmed = value.trim();
        // Comparisons are on the trimmed value and ignore case.
        if ((flags & 1) != 0 && trimmed.length() == 0 || (flags & 2) != 0 && trimmed.toUpperCase().compareTo("DEL") == 0
                || (flags & 4) != 0 && (trimmed.toUpperCase().compareTo("NO") == 0 || trimmed.toUpperCase().compareTo("0") == 0)) {
            return false;
        }
        return true;
    }

    // Looks up "key=value;" in params and puts the value in place of "XXXX" in the template
    private static String formatParameter(String params, String key, String template) {
        String result = "";
        try {
            if (template != null && params != null && key != null) {
                int keyIndex = params.indexOf(key + "=");
                String trimmedTemplate = template.trim();
                if (keyIndex >= 0 && trimmedTemplate.length() > 0) {
                    int valueStart = keyIndex + (key.length() + 1);
                    int valueEnd;
                    // The value runs to the next ';' or to the end of params.
                    if ((valueEnd = params.indexOf(";", valueStart)) < 0) {
                        valueEnd = params.length();
                    }
                    // An empty value, "0" or "NO" gives an empty result.
                    if ((result = params.substring(valueStart, valueEnd).trim()).length() != 0 && result.compareTo("0") != 0
                            && result.toUpperCase().compareTo("NO") != 0) {
                        // "DEL" is returned as found, without the template.
                        if (result.toUpperCase().compareTo("DEL") != 0) {
                            int placeholder = trimmedTemplate.indexOf("XXXX");
                            // With params "a=5;b=7", key "b" and template "Size XXXX" the result
                            // is "Size 7"; a template without "XXXX" throws here and yields "".
                            result = trimmedTemplate.substring(0, placeholder) + result
                                    + trimmedTemplate.substring(placeholder + "XXXX".length());
                        }
                    } else {
                        result = "";
                    }
                }
            }
        } catch (Exception e) {
            result = "";
        }
        return result;
    }
}
