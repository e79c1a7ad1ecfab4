import javax.microedition.lcdui.Graphics;

/**
 * The ball. offsetY is its height above the court; holderIndex is the player holding it and
 * lastHolderIndex the last one who did, -1 for none.
 *
 * stateFlags: 1 held, 2 passed, 4 shot, 8 loose (a rebound or a block), 16 with 2 the inbound
 * pass of action 14, 0x20 a basket going through the net, 0x1000 the last shot has reached the
 * basket, 0x2000 out of bounds, 0x4000 a jump ball. A pass, a shot or a loose ball has no
 * holder (holderIndex -1); each outcome is raised through GameCanvas.applyAction.
 */
public class Board extends Entity {

    public Board(int spriteSetIndex, int animId) {
        super(spriteSetIndex, animId);
        receiver = -1;
        passer = -1;
    }

    public void update() {
        if (GameCanvas.replaying) {
            replay();
            return;
        }
        if (scripted) {
            // Held by the tutorial script.
            moveDx = 0;
            record();
            return;
        }
        int oldX = posX;
        ticks++;
        if (assistTime > 0) {
            assistTime--;
        }
        if (hasFlag(0x4000)) {
            updateTip();
        } else if (hasFlag(1) && holderIndex != -1) {
            updateHeld();
        } else if (hasFlag(2)) {
            updatePass();
        } else if (hasFlag(4)) {
            updateShot();
        } else if (hasFlag(0x20)) {
            updateBasket();
        } else if (hasFlag(8) || hasFlag(0x2000)) {
            updateLoose();
        }
        moveDx = posX - oldX;
        if (moveDx != 0) {
            moveCount++;
        }
        record();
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
     * 14). Once the ball leaves the hand it has no holder; lastHolderIndex keeps who threw it.
     */
    public void setStateFlags(int state) {
        stateFlags = state;
        elapsedTicks = 0;
        flightTime = 0;
        if ((state & 6) != 0) {
            if (holderIndex != -1) {
                lastHolderIndex = holderIndex;
            }
            holderIndex = -1;
            startX = posX;
            startY = posY;
            startZ = offsetY;
        }
    }

    /**
     * The receiver of a pass; kind is 2 when the passer plays animation 134 (a lob), otherwise
     * 0. The flight takes longer the farther it goes.
     */
    public void setReceiver(int unitIndex, int kind) {
        receiver = unitIndex;
        passer = lastHolderIndex;
        passKind = kind;
        interceptTried = 0;
        Unit r = GameCanvas.players[unitIndex];
        int dist = approxDistance(r.posX - posX, r.posY - posY);
        flightLength = 5 + dist / 2560;
        if (kind == 2) {
            flightLength += 6;
        }
        if (flightLength > 24) {
            flightLength = 24;
        }
        Unit.passTarget = unitIndex;
    }

    /**
     * Takes the shooter's getShotKind() when a shot is released (action 4): decides at once
     * whether it is blocked or goes in, counts the attempt and sends the ball to the rim. The
     * players go for the rebound under the basket (action 18).
     */
    public void shoot(int spriteId) {
        Unit[] p = GameCanvas.players;
        int shooter = lastHolderIndex;
        if (shooter < 0) {
            return;
        }
        Unit s = p[shooter];
        shotKind = spriteId;
        int[] rim = Unit.rimOf(s.attacksRight);
        rimX = rim[0];
        rimY = rim[1];
        rimZ = rim[2];
        int dist = s.rimDistance();
        shotPoints = spriteId != Unit.ANIM_DUNK && dist >= Unit.THREE_PT ? 3 : 2;
        GameCanvas.addStat(shooter, 1, 1);
        if (shotPoints == 3) {
            GameCanvas.addStat(shooter, 12, 1);
        }
        Unit.shotTaker = shooter;
        // A defender in the air next to the shooter may block it.
        int from = s.firstTeam ? 5 : 0;
        for (int i = from; i < from + 5; i++) {
            Unit d = p[i];
            int dx = d.posX - s.posX;
            int dy = d.posY - s.posY;
            if (d.offsetY > 2048 && dx > -3328 && dx < 3328 && dy > -1792 && dy < 1792) {
                int chance = 18 + (d.rating(Unit.R_BLOCK) - s.rating(Unit.R_INSIDE)) / 3;
                if (spriteId == Unit.ANIM_SHOOT) {
                    chance -= 4;
                }
                if (!d.firstTeam) {
                    chance += (Unit.difficultyLevel() - 1) * 5;
                }
                if (Entity.randomRange(0, 100) < chance) {
                    GameCanvas.addStat(i, 8, 1);
                    GameCanvas.adjustCounter(d.firstTeam, 8);
                    stateFlags = 8;
                    shotMade = false;
                    looseFrom(s.attacksRight ? -1 : 1, 1);
                    lastHolderIndex = i;
                    GameCanvas.applyAction(channel, 18);
                    return;
                }
            }
        }
        shotMade = Entity.randomRange(0, 100) < s.shotChance(dist);
        startFlight(dist, spriteId == Unit.ANIM_DUNK);
        GameCanvas.applyAction(channel, 18);
    }

    public boolean hasHolder() {
        return holderIndex != -1;
    }

    /**
     * Loose: a rebound, a blocked shot, or a ball rolling out.
     */
    public boolean isLoose() {
        return hasFlag(8);
    }

    /**
     * In a pass.
     */
    public boolean isPassing() {
        return hasFlag(2);
    }

    /**
     * The last shot has reached the basket and the ball is back on the court, or in a hand.
     */
    public boolean isFinished() {
        return hasFlag(0x1000) && !hasFlag(4) && (offsetY == 0 || hasFlag(1));
    }

    // ---------------------------------------------------------------------------------------
    // For Unit: the jump ball and the contests.

    /**
     * A jump ball at x, y: the ball goes up between the two players nearest it.
     */
    void toss(int x, int y) {
        setStateFlags(0x4000);
        holderIndex = -1;
        lastHolderIndex = -1;
        posX = x;
        posY = y;
        offsetY = 0;
        tipTime = 0;
    }

    /**
     * The contests hand the ball to a shooter at once.
     */
    void giveTo(int unitIndex) {
        Unit[] p = GameCanvas.players;
        for (int i = 0; i < 10; i++) {
            p[i].hasBall = i == unitIndex;
        }
        setStateFlags(1);
        holderIndex = unitIndex;
        lastHolderIndex = unitIndex;
        updateHeld();
    }

    /**
     * A contest shot or a free throw by unitIndex with the given chance in percent; a basket
     * counts one point in the shooting contest (mode 8) and for a free throw.
     */
    void throwAtRim(int unitIndex, int chance) {
        Unit s = GameCanvas.players[unitIndex];
        int[] rim = Unit.rimOf(s.attacksRight);
        rimX = rim[0];
        rimY = rim[1];
        rimZ = rim[2];
        shotKind = Unit.ANIM_SHOOT;
        shotPoints = GameCanvas.gameMode == 8 || Unit.takingFreeThrows ? 1 : 0;
        setStateFlags(4);
        lastHolderIndex = unitIndex;
        shotMade = Entity.randomRange(0, 100) < chance;
        startFlight(s.rimDistance(), false);
    }

    boolean lastShotMade() {
        return shotMade;
    }

    /**
     * Frames left before a pass arrives.
     */
    int flightLeft() {
        return flightLength - flightTime;
    }

    /**
     * The basket of the shot in the air: x, y.
     */
    int[] shotRim() {
        return new int[] {rimX, rimY};
    }

    // ---------------------------------------------------------------------------------------
    // Each state of the ball.

    // In a hand: in front of the holder, bounced while he moves, high in a shot or an inbound.
    private void updateHeld() {
        Unit h = GameCanvas.players[holderIndex];
        int dir = h.variant == 0 ? 1 : -1;
        posX = h.posX + dir * 1280;
        posY = h.posY + 256;
        int st = h.state;
        if (st == 27 || st == 10 || st == 3 || st == 15 || h.offsetY > 0) {
            offsetY = h.offsetY + 12288;
        } else if (h.moveDx != 0 || h.moveDy != 0) {
            int phase = ticks & 7;
            offsetY = 1024 + (phase < 4 ? phase : 8 - phase) * 1536;
        } else {
            offsetY = 6144;
        }
    }

    // A pass homes on the receiver's hands; defenders near its path may cut it off. It ends in
    // action 1 for whoever catches it.
    private void updatePass() {
        Unit[] p = GameCanvas.players;
        if (receiver < 0) {
            stateFlags = 8;
            return;
        }
        Unit r = p[receiver];
        flightTime++;
        int destX = r.posX + (r.variant == 0 ? 1024 : -1024);
        int destY = r.posY + 256;
        int destZ = 6144 + r.offsetY;
        int arc = passKind == 2 ? 12800 : passKind == 1 ? 6400 : 1536;
        place(destX, destY, destZ, arc);
        if (flightTime >= flightLength) {
            if (passer >= 0 && p[passer].firstTeam == r.firstTeam && !hasFlag(16)) {
                assistFrom = passer;
                assistTime = 90;
            } else {
                assistFrom = -1;
            }
            GameCanvas.applyAction(receiver, 1);
            return;
        }
        if (flightTime < 2 || flightTime > flightLength - 2 || offsetY > 10240 || passer < 0
                || !Unit.inMatch()) {
            return;
        }
        int from = p[passer].firstTeam ? 5 : 0;
        for (int i = from; i < from + 5; i++) {
            Unit d = p[i];
            int dx = d.posX - posX;
            int dy = d.posY - posY;
            if ((interceptTried & 1 << i) != 0 || d.state == -1 || d.scripted
                    || dx < -1792 || dx > 1792 || dy < -1280 || dy > 1280) {
                continue;
            }
            interceptTried |= 1 << i;
            int chance = 10 + (d.rating(Unit.R_STEAL) - p[passer].rating(Unit.R_PASS)) / 3;
            if (!d.firstTeam) {
                chance += (Unit.difficultyLevel() - 1) * 6;
            }
            if (Entity.randomRange(0, 100) < chance) {
                GameCanvas.addStat(i, 7, 1);
                GameCanvas.addStat(passer, 10, 1);
                GameCanvas.adjustCounter(d.firstTeam, 8);
                assistFrom = -1;
                GameCanvas.applyAction(i, 1);
                return;
            }
        }
    }

    // A shot on its arc to the rim. On arrival it drops through (a basket) or bounces off.
    private void updateShot() {
        flightTime++;
        place(rimX, rimY, rimZ, shotArc);
        if (flightTime < flightLength) {
            return;
        }
        Unit[] p = GameCanvas.players;
        int shooter = lastHolderIndex;
        if (shotMade) {
            stateFlags = 0x20 | 0x1000;
            flightTime = 0;
            // The replay starts thirty frames before this one.
            GameCanvas.replayMark = GameCanvas.replayEnd;
            if (shooter < 0 || !Unit.inMatch()) {
                if (shooter >= 0 && shotPoints > 0) {
                    GameCanvas.addStat(shooter, 0, shotPoints);
                }
                return;
            }
            Unit s = p[shooter];
            // The shot clock stops; the ball goes to the other side (action 11, then 6).
            GameCanvas.shotClockRunning = false;
            GameCanvas.addStat(shooter, 0, shotPoints);
            GameCanvas.addStat(shooter, 2, 1);
            if (shotPoints == 3) {
                GameCanvas.addStat(shooter, 3, 1);
                GameCanvas.addStat(shooter, 13, 1);
            }
            if (shotKind == Unit.ANIM_DUNK) {
                GameCanvas.addStat(shooter, 6, 1);
            }
            if (assistFrom >= 0 && assistTime > 0 && assistFrom != shooter
                    && p[assistFrom].firstTeam == s.firstTeam) {
                GameCanvas.addStat(assistFrom, 5, 1);
            }
            assistFrom = -1;
            GameCanvas.adjustCounter(s.firstTeam, shotPoints == 3 || shotKind == Unit.ANIM_DUNK ? 15 : 10);
            Board.focusSlot = shooter;
            GameCanvas.applyAction(shooter, 26);
            for (int i = 0; i < 10; i++) {
                if (p[i].state == 12) {
                    p[i].setState(0);
                }
            }
        } else {
            stateFlags = 8 | 0x1000;
            // Off the rim, back toward the court.
            looseFrom(rimX < Unit.CENTRE_X ? 1 : -1, 2);
            if (Unit.inMatch()) {
                // The ball touched the rim: a new 24 seconds.
                GameCanvas.shotClock = 24;
                GameCanvas.applyAction(channel, 18);
            }
        }
    }

    // Through the net, then on the floor under the basket until action 11 hands the ball over.
    private void updateBasket() {
        flightTime++;
        if (flightTime <= 10) {
            posX = rimX + (rimX < Unit.CENTRE_X ? 512 : -512);
            posY = rimY + 512;
            offsetY = rimZ - rimZ * flightTime / 10;
        } else {
            offsetY = 0;
            if (!Unit.inMatch()) {
                // The contests count the basket themselves.
                stateFlags = 0x1000;
            }
        }
        if (flightTime == 22) {
            postAction(11, 0);
        }
    }

    // Free: bounces and rolls; the first player to reach it takes it (action 1), and a ball that
    // leaves the court goes to the other side (action 3).
    private void updateLoose() {
        posX += velX;
        posY += velY;
        velZ -= 160;
        offsetY += velZ;
        if (offsetY <= 0) {
            offsetY = 0;
            if (velZ < -640) {
                velZ = -velZ * 9 / 16;
            } else {
                velZ = 0;
            }
            velX = velX * 3 / 4;
            velY = velY * 3 / 4;
        }
        Unit[] p = GameCanvas.players;
        if (hasFlag(0x2000)) {
            flightTime++;
            if (flightTime == 16 && Unit.inMatch() && GameCanvas.gameClock > 0) {
                GameCanvas.applyAction(lastHolderIndex >= 0 ? lastHolderIndex : 0, 3);
            }
            return;
        }
        int[] inside = Entity.clampToPlayfield(posX, posY);
        int ox = inside[0] - posX;
        int oy = inside[1] - posY;
        if (Unit.inMatch() && offsetY < 4096
                && (ox > 1280 || ox < -1280 || oy > 1280 || oy < -1280)) {
            stateFlags = 0x2000 | stateFlags & 0x1000;
            flightTime = 0;
            return;
        }
        if (!Unit.inMatch()) {
            return;
        }
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < 10; i++) {
            Unit u = p[i];
            if (u.state == -1 || u.state == 27 || u.scripted
                    || offsetY > 8192 + u.offsetY) {
                continue;
            }
            int dx = u.posX - posX;
            int dy = u.posY - posY;
            if (dx > -2304 && dx < 2304 && dy > -1280 && dy < 1280) {
                // The better rebounder wins a close call.
                int d = approxDistance(dx, dy << 1) - u.rating(Unit.R_REBOUND) * 16;
                if (d < bestDist) {
                    bestDist = d;
                    best = i;
                }
            }
        }
        if (best >= 0) {
            if (hasFlag(0x1000) || lastHolderIndex >= 0 && p[lastHolderIndex].firstTeam != p[best].firstTeam) {
                GameCanvas.addStat(best, 4, 1);
            }
            GameCanvas.applyAction(best, 1);
        }
    }

    // The jump ball: up between the two players nearest it, who jump; at the top the better
    // jumper taps it to a teammate and play starts (action 0).
    private void updateTip() {
        tipTime++;
        Unit[] p = GameCanvas.players;
        if (tipTime < 6) {
            offsetY = 8192;
            return;
        }
        int t = tipTime - 6;
        offsetY = 8192 + t * (28 - t) * 88;
        int a = findNearestIndex(true, -1, false);
        int b = findNearestIndex(false, -1, false);
        if (t == 9) {
            p[a].tipJump();
            p[b].tipJump();
        }
        if (t < 14) {
            return;
        }
        int sa = p[a].rating(Unit.R_INSIDE) + p[a].rating(Unit.R_REBOUND) + Entity.randomRange(0, 60);
        int sb = p[b].rating(Unit.R_INSIDE) + p[b].rating(Unit.R_REBOUND) + Entity.randomRange(0, 60);
        // The tutorial's script wants the first team to win it.
        int winner = sa >= sb || GameCanvas.gameMode == 32 ? a : b;
        int to = p[winner].findNearestIndex(p[winner].firstTeam, winner, false);
        GameCanvas.applyAction(winner, 0);
        stateFlags = 0;
        lastHolderIndex = winner;
        setStateFlags(2);
        setReceiver(to, 1);
        passer = -1;
        flightLength = 10;
        p[to].setState(11);
    }

    // ---------------------------------------------------------------------------------------

    // Moves along the flight from the start point toward dest: straight on the court, with an arc
    // of the given height on top of the straight line in height.
    private void place(int destX, int destY, int destZ, int arc) {
        int t = flightTime;
        int n = flightLength;
        if (t > n) {
            t = n;
        }
        posX = startX + (destX - startX) / n * t;
        posY = startY + (destY - startY) / n * t;
        offsetY = startZ + (destZ - startZ) / n * t + arc / n * 4 * t / n * (n - t);
        if (t == n) {
            posX = destX;
            posY = destY;
            offsetY = destZ;
        }
    }

    // A shot's flight: longer and higher from farther out; a dunk is pushed down at once.
    private void startFlight(int dist, boolean dunk) {
        flightTime = 0;
        if (dunk) {
            flightLength = 3;
            shotArc = 0;
        } else {
            flightLength = 13 + dist / 2600;
            shotArc = 7680 + dist / 3;
        }
        startX = posX;
        startY = posY;
        startZ = offsetY;
    }

    // Off the rim or off a blocking hand: away along x (dir), some to either side, upward.
    private void looseFrom(int dir, int strength) {
        velX = dir * Entity.randomRange(256, 384 + strength * 192);
        velY = Entity.randomRange(-384, 385);
        velZ = Entity.randomRange(320, 640 + strength * 128);
        flightTime = 0;
    }

    // Replays: ball x, y, height in replayBallFrames, three shorts a frame.
    private void record() {
        if (GameCanvas.recording) {
            int at = GameCanvas.replayEnd * 6;
            GameCanvas.replayBallFrames[at] = (short) (posX >> 4);
            GameCanvas.replayBallFrames[at + 1] = (short) (posY >> 4);
            GameCanvas.replayBallFrames[at + 2] = (short) (offsetY >> 4);
        }
    }

    private void replay() {
        int at = GameCanvas.replayCursor * 6;
        if (GameCanvas.replayBallFrames[at] == 0 && GameCanvas.replayBallFrames[at + 1] == 0) {
            return;
        }
        posX = GameCanvas.replayBallFrames[at] << 4;
        posY = GameCanvas.replayBallFrames[at + 1] << 4;
        offsetY = GameCanvas.replayBallFrames[at + 2] << 4;
    }

    public int holderIndex;
    public int lastHolderIndex;
    public int speed;
    public int moveCount;

    // Frames since the last update began.
    int ticks;
    // A pass: receiver, thrower and kind (0 straight, 1 tap, 2 lob); bit i of interceptTried is
    // set once player i has had its chance to cut it off.
    int receiver;
    int passer;
    int passKind;
    int interceptTried;
    // The flight of a pass or shot: frame, length in frames, start point and the shot's arc.
    int flightTime;
    int flightLength;
    int startX;
    int startY;
    int startZ;
    int shotArc;
    // The shot: its basket, kind (the shooter's getShotKind), points and outcome.
    int rimX;
    int rimY;
    int rimZ;
    int shotKind;
    int shotPoints;
    boolean shotMade;
    // The last pass between teammates, for an assist.
    int assistFrom = -1;
    int assistTime;
    // A loose ball's speed per frame.
    int velX;
    int velY;
    int velZ;
    int tipTime;

    // A player index 0-9.
    static int focusSlot;
    static int countdown;
    static boolean showBars;
}
