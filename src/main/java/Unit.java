/**
 * A player actor. players 0-4 are one team and 5-9 the other; the same class holds the 20-entry
 * roster (GameCanvas.units, 0-9 and 10-19 by team) and the portrait of the player screens
 * (GameCanvas.previewPlayer). For a drawn unit, palette is the palette (team 0/1 plus
 * paletteBase) and rosterColumn the roster column 0-9 whose head frames it wears.
 *
 * On court, attacksRight means the unit's team attacks toward +x, so its target basket is
 * GameCanvas.hoops[1] and the one it defends hoops[0]; variant is the sprite's own facing (0 right,
 * 1 left). The team of players 0-4 is the user's: its unit whose controlBits is 2 (attack) or
 * 131072 (defence) moves with the keys, every other unit plays by itself.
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
        markTarget = -1;
        overlayIndex = -1;
    }

    /**
     * Reads a 14-byte player record: byte 0 is the position 0-4, byte 1 the palette base and
     * byte 2 the head row in sprite sheet 1. The record is kept for its ratings, bytes 5 to 13.
     * The caller sets palette and rosterColumn.
     */
    public void setAttributes(byte[] record) {
        attributes = record;
        paletteBase = record[1];
        skinIndex = record[2];
        role = record[0] % 5;
        if (role < 0) {
            role = -role;
        }
        refreshSpeed();
    }

    /**
     * A substitution: this court unit takes over roster entry rosterIndex of GameCanvas.units,
     * with its record, palette, roster column and stamina.
     */
    public void assignSlot(byte rosterIndex) {
        Unit entry = GameCanvas.units[rosterIndex];
        setAttributes(entry.attributes);
        palette = entry.palette;
        rosterColumn = entry.rosterColumn;
        stamina = entry.stamina;
        refreshSpeed();
    }

    /**
     * Keeps the current facing.
     */
    public void setAnim(int animId) {
        setAnim(animId, variant);
    }

    /**
     * The timer restarts; callers that want to keep it save and restore elapsedTicks around the
     * call. A jump in progress is cut short, except for a shot, which only the shooter ends.
     */
    public void setState(int newState) {
        state = newState;
        elapsedTicks = 0;
        stateTime = 0;
        decideTime = 0;
        fireTime = 0;
        if (newState != 27 && newState != 5 && newState != 12 && newState != 15) {
            jumpLength = 0;
            offsetY = 0;
        }
        if (newState == 19 || newState == 35 || newState == 36) {
            atTarget = false;
            if (newState != 19) {
                overlayIndex = -1;
            }
        } else if (newState == 11 || newState == 15) {
            setAnim(ANIM_CATCH);
        } else if (newState == -1 && overlayIndex <= 0) {
            setAnim(hasBall ? ANIM_HOLD : ANIM_IDLE);
        }
    }

    public void update() {
        Unit[] p = GameCanvas.players;
        if (GameCanvas.replaying) {
            replay();
            return;
        }
        stateTime++;
        if (scripted) {
            // Held by the tutorial script, which also chose the pose.
            moveDx = 0;
            moveDy = 0;
            record();
            return;
        }
        int oldX = posX;
        int oldY = posY;
        moveDx = 0;
        moveDy = 0;
        updateJump();
        if (subState >= 91 && subState <= 93) {
            updateFreeThrow();
            record();
            return;
        }
        if (GameCanvas.gameMode <= 4 && (GameCanvas.selectedItem == 7 || GameCanvas.selectedItem == 8)) {
            // The final whistle: everyone stops, with a reaction (action 27).
            if (overlayIndex > 0) {
                setAnim(overlayIndex);
                looping = false;
            } else {
                stand();
            }
            record();
            return;
        }
        reversed = variant != (attacksRight ? 0 : 1);
        switch (state) {
            case -1:
                stand();
                break;
            case 3:
                updatePass();
                break;
            case 5:
                updateDefenceJump();
                break;
            case 10:
                updateInbound();
                break;
            case 11:
            case 15:
                updateReceive();
                break;
            case 12:
                updateRebound();
                break;
            case 19:
            case 35:
            case 36:
                updateWalk();
                break;
            case 27:
                updateShot();
                break;
            case 32:
                updateTraining();
                break;
            case 33:
                updateContest();
                break;
            default:
                // 0, 7 and the tutorial's 28: normal play.
                updatePlay();
                break;
        }
        if (overlayIndex > 0 && !hasBall && state != 27) {
            // A reaction after a basket or at the final whistle: stand and play it.
            posX = oldX;
            posY = oldY;
            moveDx = 0;
            moveDy = 0;
            setAnim(overlayIndex);
            looping = false;
        }
        if (state == 0 || state == 7 || state == 12 || state == 28) {
            separate(p);
        }
        if (GameCanvas.gameMode <= 4) {
            countInKey();
        }
        updateStamina();
        record();
    }

    /**
     * An AI mode after losing the ball (GameCanvas action 1): 1 after a drive (state 25), 2
     * usually, 3 after a special move (allowBonus above 0); 4 sends a defender out of the key
     * (action 7). Phases 1-3 stop the unit for a moment; phase 4 moves it out of the key, except
     * the user's own player, who stays under the keys.
     */
    public void setPhase(int phase) {
        if (phase == 4 && isUser()) {
            return;
        }
        aiPhase = phase;
        if (phase == 4) {
            phaseTime = 40;
        } else {
            phaseTime = phase == 3 ? 14 : phase == 1 ? 10 : 6;
        }
    }

    /**
     * After a teleport or a change of the team gauge: speed from the ratings, the stamina and
     * the full gauge, and a plain pose in the current facing.
     */
    public void refresh() {
        refreshSpeed();
        if (state != 27 && state != 3 && state != 5 && jumpLength == 0
                && overlayIndex <= 0) {
            setAnim(hasBall ? ANIM_HOLD : ANIM_IDLE, variant);
        }
    }

    /**
     * The former ball handler after a pass or a turnover (actions 5 and 14) goes back to play,
     * stepping onto the court if it threw the ball in from outside.
     */
    public void reset() {
        if (state != -1 && state != 28) {
            setState(0);
        }
        offsetY = 0;
        jumpLength = 0;
        int[] pt = Entity.clampToPlayfield(posX, posY);
        targetX = pt[0] + (attacksRight ? 2560 : -2560);
        targetY = pt[1];
        clampTarget();
    }

    /**
     * Back to the spot this unit started the match on (setupMatchScene), standing.
     */
    public void resetPosition() {
        int i = GameCanvas.userTeamHome ? channel : channel < 5 ? channel + 5 : channel - 5;
        if (i >= 0 && i < 10) {
            posX = GameCanvas.positionTable[i << 1];
            posY = GameCanvas.positionTable[(i << 1) + 1];
        }
        targetX = posX;
        targetY = posY;
        offsetY = 0;
        jumpLength = 0;
        setState(0);
        setAnim(hasBall ? ANIM_HOLD : ANIM_IDLE, attacksRight ? 0 : 1);
    }

    /**
     * The key of the timed move was pressed in its window (the tutorial's alley-oop): the ball
     * goes up as a lob to the teammate this unit passes to.
     */
    public void activate() {
        targetIndex = GameCanvas.findTarget(channel, true);
        faceToward(GameCanvas.players[targetIndex].posX);
        setState(3);
        setAnim(ANIM_LOB);
    }

    /**
     * The kind of shot in hand, handed to the ball when it is released: ANIM_DUNK for a dunk or
     * lay-up, ANIM_SHOOT for a jump shot.
     */
    public int getShotKind() {
        return shotKind;
    }

    /**
     * How much this unit is worth as the receiver of a pass from a teammate; votes counts how
     * many teammates it is nearer to the passer than. Only a score above 0 makes this unit a pass
     * target.
     */
    public int scoreFor(int votes) {
        if (scripted || hasBall || (state != 0 && state != 7 && state != 19
                && state != 28) || jumpLength > 0 || overlayIndex > 0) {
            return 0;
        }
        int open = nearestOpponentDistance();
        if (open < 2048) {
            return 0;
        }
        if (open > 12800) {
            open = 12800;
        }
        int rim = rimDistance();
        int score = 1 + votes * 6 + open / 400 + Entity.randomRange(0, 6);
        if (rim < 40000) {
            score += (40000 - rim) / 2000;
        }
        int tactics = teamTactics();
        if ((tactics & 16) != 0 && rim < CLOSE_RANGE) {
            score += 10;
        }
        if ((tactics & 32) != 0 && rim >= THREE_PT && rim < THREE_PT + 8000) {
            score += 8;
        }
        return score + rating(R_SHOOT) / 10;
    }

    /**
     * Called once targetX and targetY are set.
     */
    public void applyMove() {
        moved = true;
        clampTarget();
        atTarget = false;
    }

    /**
     * Another unit is taking this unit's cell: it moves a little away from there.
     */
    public void leaveCell() {
        cell = -1;
        int away = (attacksRight ? -1 : 1) * Entity.randomRange(10, 30);
        targetX = posX + (away << 8);
        targetY = posY + (Entity.randomRange(-20, 20) << 8);
        clampTarget();
    }

    // ---------------------------------------------------------------------------------------
    // Once per frame, before the units move (GameCanvas.prepareFrame).

    /**
     * Picks the player the keys move (GameCanvas.activeUnit), shows its marker, and runs the
     * walk to the start positions: the presentation, the jump ball or the inbound of a period.
     */
    static void beginFrame() {
        Unit[] p = GameCanvas.players;
        frameStarted = false;
        if (p == null || GameCanvas.replaying) {
            return;
        }
        if (!inMatch()) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            if (p[i].isUser()) {
                GameCanvas.activeUnit = i;
            }
        }
        Unit user = p[GameCanvas.activeUnit];
        showMarker = user.state != -1 && user.state != 35 && user.state != 36;
        // The dribble beat: the ball is in the hand at 5-6 and 14-15.
        dribbleBeat = (int) (GameCanvas.frameTime % 18);
        if (GameCanvas.gameMode <= 4) {
            startPlay(p);
        }
    }

    // All ten walk to their places in state 36; subState says what comes next: 301 the
    // presentation (305) and the jump ball, 302 the jump ball (overtime), 303 an inbound by the
    // unit holding the ball. 304 waits for the tossed ball.
    private static void startPlay(Unit[] p) {
        int waiting = 0;
        int arrived = 0;
        for (int i = 0; i < 10; i++) {
            if (p[i].state == 36) {
                waiting++;
                if (p[i].atTarget) {
                    arrived++;
                }
            }
        }
        if (waiting < 10) {
            flowTime = 0;
            return;
        }
        flowTime++;
        int step = p[0].subState;
        if (step == 304) {
            return;
        }
        if (arrived < 10) {
            if (flowTime < 150) {
                return;
            }
            // Stragglers are put on their spots after six seconds.
            for (int i = 0; i < 10; i++) {
                p[i].posX = p[i].targetX;
                p[i].posY = p[i].targetY;
                p[i].atTarget = true;
            }
        }
        if (step == 301) {
            for (int i = 0; i < 10; i++) {
                p[i].subState = 305;
            }
            flowTime = 0;
        } else if (step == 305) {
            if (flowTime > 50 || GameCanvas.wasPressed(2105360)) {
                startTip(p);
            }
        } else if (step == 302) {
            startTip(p);
        } else if (step == 303 && GameCanvas.board.holderIndex >= 0) {
            GameCanvas.applyAction(GameCanvas.board.holderIndex, 13);
        }
    }

    private static void startTip(Unit[] p) {
        for (int i = 0; i < 10; i++) {
            p[i].subState = 304;
            p[i].variant = p[i].attacksRight ? 0 : 1;
        }
        GameCanvas.board.toss(CENTRE_X, (p[0].posY + p[5].posY) >> 1);
    }

    // ---------------------------------------------------------------------------------------
    // States.

    // 0, 7 and 28: play, with or without the ball, in attack or defence.
    private void updatePlay() {
        if (reactionDelay > 0) {
            // The reaction delay after a change of possession.
            reactionDelay--;
            stand();
            return;
        }
        if (phaseTime > 0) {
            phaseTime--;
            if (aiPhase == 4) {
                // Out of the key, toward the sideline nearer to the unit.
                int[] rim = defendedRim();
                step(rim[0] + (attacksRight ? 16000 : -16000), posY < rim[1] ? 28000 : 52000,
                        speed);
                return;
            }
            if (!hasBall) {
                stand();
                return;
            }
        }
        if (hasBall && subState == 60) {
            // A lob caught (GameCanvas marks its receiver 60): straight up for a dunk when near
            // the basket.
            subState = 0;
            if (rimDistance() < DUNK_RANGE + 3000) {
                startShot(false);
                return;
            }
        }
        if (jumpLength > 0) {
            stand();
            return;
        }
        boolean user = isUser();
        if (hasBall) {
            if (user) {
                userWithBall();
            } else {
                cpuWithBall();
            }
        } else if (GameCanvas.board.isLoose() && !GameCanvas.board.hasFlag(0x2000)
                && nearestOfTeamToBall() == channel) {
            // A loose ball nobody of this team goes for yet.
            if (user && moveByKeys(speed)) {
                setAnim(ANIM_RUN);
                return;
            }
            chaseBall();
        } else if (user) {
            userWithoutBall();
        } else if (attacking()) {
            cpuAttack();
        } else {
            cpuDefend();
        }
    }

    // 3: the pass leaves the hand on the third frame.
    private void updatePass() {
        stand();
        if (stateTime == 3 && hasBall) {
            postAction(2, 0);
        }
        if (stateTime >= 7) {
            setState(0);
        }
    }

    // 5: a jump to block a shot or to reach for the ball.
    private void updateDefenceJump() {
        stand();
        Board ball = GameCanvas.board;
        if (stateTime == 3 && ball.hasHolder() && !ball.hasFlag(4)) {
            Unit holder = GameCanvas.players[ball.holderIndex];
            if (holder.firstTeam != firstTeam && near(holder, 2816, 1536) && holder.state != 10) {
                if (holder.state != 27) {
                    trySteal(holder);
                } else if (Entity.randomRange(0, 100) < FOUL_ON_SHOT) {
                    // The hand meets the shooter's arm before the ball leaves it.
                    foul(4, holder);
                }
            }
        }
        if (jumpLength == 0 && stateTime > 3) {
            setState(0);
        }
    }

    // 10: holds the ball out of bounds and throws it in (action 14) once the others are in
    // place, or when the user presses the pass key.
    private void updateInbound() {
        stand();
        setAnim(ANIM_INBOUND);
        Unit[] p = GameCanvas.players;
        if (!hasBall || stateTime < 20) {
            return;
        }
        int ready = 0;
        int from = firstTeam ? 0 : 5;
        for (int i = from; i < from + 5; i++) {
            if (i != channel && (p[i].state != 19 || p[i].atTarget)) {
                ready++;
            }
        }
        boolean go;
        if (isUser()) {
            go = GameCanvas.wasPressed(KEY_FIRE) || stateTime > 110;
        } else {
            go = ready >= 3 && stateTime > 24 || stateTime > 60;
        }
        if (!go) {
            return;
        }
        int target = isUser() ? pickPassByKeys() : -1;
        if (target < 0) {
            target = GameCanvas.findTarget(channel, true);
        }
        if (target < 0 || target == channel || p[target].firstTeam != firstTeam) {
            target = findNearestIndex(firstTeam, channel, false);
        }
        targetIndex = target;
        setAnim(ANIM_PASS);
        postAction(14, 0);
    }

    // 11 and 15: waits for a pass, facing the ball; 15 (a lob) jumps for it on the spot.
    private void updateReceive() {
        Board ball = GameCanvas.board;
        faceToward(ball.posX);
        if (hasBall) {
            if (stateTime > 2 || state == 11) {
                // Back to play in state 0, either side: the tutorial waits for its computer
                // player there once he has the ball.
                setState(0);
            }
            stand();
            return;
        }
        if (!ball.isPassing()) {
            // The pass went elsewhere.
            setState(firstTeam ? 0 : 7);
            return;
        }
        if (state == 15 && jumpLength == 0 && ball.flightLeft() <= 6) {
            startJump(ANIM_JUMP, 8192, 12);
        }
        // A step toward the ball keeps a defender from cutting in; a lob is awaited on the spot.
        int dx = ball.posX - posX;
        if (state == 11 && (dx > 2560 || dx < -2560)) {
            step(posX + (dx > 0 ? 1024 : -1024), posY, speed >> 1);
        } else {
            stand();
        }
        setAnim(ANIM_CATCH);
    }

    // 12: goes for a rebound: under the basket while the shot flies, then after the ball.
    private void updateRebound() {
        Board ball = GameCanvas.board;
        if (ball.hasFlag(1) || ball.hasFlag(2) || ball.hasFlag(0x20) || ball.hasFlag(0x2000)) {
            setState(hasBall ? (firstTeam ? 0 : 7) : 0);
            return;
        }
        if (isUser() && moveByKeys(speed)) {
            setAnim(ANIM_RUN);
            return;
        }
        if (ball.hasFlag(4)) {
            int[] rim = ball.shotRim();
            int side = rim[0] < CENTRE_X ? 1 : -1;
            step(rim[0] + side * (5120 + (channel % 5) * 512),
                    rim[1] + ((channel % 3) - 1) * 2560, speed);
            faceToward(rim[0]);
            return;
        }
        chaseBall();
    }

    // 19, 35 and 36: walks to targetX, targetY; atTarget marks the arrival.
    private void updateWalk() {
        if (atTarget) {
            stand();
            Board ball = GameCanvas.board;
            if (ball.posX > 0) {
                faceToward(ball.posX);
            } else {
                variant = attacksRight ? 0 : 1;
            }
            setAnim(hasBall ? ANIM_HOLD : ANIM_IDLE);
            return;
        }
        if (step(targetX, targetY, speed)) {
            atTarget = true;
        }
        setAnim(hasBall ? ANIM_DRIBBLE : ANIM_RUN);
    }

    // 27: a shot. The unit jumps; a dunk carries it to the rim. The ball leaves the hand at the
    // release (action 4); the state ends on landing.
    private void updateShot() {
        if (!hasBall && !released) {
            // Lost the ball in the air (blocked or stripped).
            released = true;
        }
        if (shotKind == ANIM_DUNK && !released) {
            int[] rim = attackedRim();
            step(rim[0] + (attacksRight ? -1536 : 1536), rim[1], speed + 256);
        }
        setAnim(shotKind);
        looping = false;
        if (!released) {
            boolean user = isUser();
            if (user && shotKind != ANIM_DUNK) {
                if (!GameCanvas.isHeld(KEY_FIRE | KEY_SHOOT) || jumpTime >= jumpLength - 3) {
                    // The best moment is the top of the jump.
                    int off = jumpTime - (jumpLength >> 1);
                    if (off < 0) {
                        off = -off;
                    }
                    quality = off <= 1 ? 12 : off == 2 ? 4 : -5 * off;
                    releaseShot();
                }
            } else if (jumpTime >= (shotKind == ANIM_DUNK ? jumpLength - 4 : jumpLength >> 1)) {
                releaseShot();
            }
        }
        if (jumpLength == 0) {
            setState(hasBall ? (firstTeam ? 0 : 7) : 0);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Play with the ball.

    private void userWithBall() {
        int spd = dribbleSpeed();
        if (moveByKeys(spd)) {
            setAnim(ANIM_DRIBBLE);
        } else {
            setAnim(ANIM_HOLD);
        }
        if (GameCanvas.wasPressed(KEY_SHOOT) && allows(2)) {
            startShot(true);
            return;
        }
        if (GameCanvas.wasPressed(KEY_FIRE)) {
            fireTime = 1;
        } else if (fireTime > 0 && GameCanvas.isHeld(KEY_FIRE)) {
            fireTime++;
        }
        if (fireTime > 0 && !GameCanvas.isHeld(KEY_FIRE)) {
            // A tap passes, to the teammate the direction keys point at if any.
            fireTime = 0;
            if (!allows(1)) {
                return;
            }
            int target = pickPassByKeys();
            if (target < 0) {
                target = GameCanvas.findTarget(channel, true);
            }
            if (target < 0 || target == channel) {
                target = findNearestIndex(firstTeam, channel, false);
            }
            startPass(target);
        } else if (fireTime >= 5) {
            // Holding the key jumps for a shot, released with the key.
            fireTime = 0;
            if (allows(2)) {
                startShot(true);
            }
        }
    }

    // The computer's ball handler: brings the ball up, then drives, passes or shoots. It decides
    // every few frames; the harder the game, the quicker.
    private void cpuWithBall() {
        int[] rim = attackedRim();
        int dist = rimDistance();
        boolean front = inFrontCourt();
        int clock = GameCanvas.shotClock;
        if (decideTime > 0) {
            decideTime--;
        } else {
            decideTime = 4 + Entity.randomRange(0, 10 - difficultyLevel() * 3)
                    + (70 - rating(R_HANDLE)) / 10;
            int chance = shotChance(dist);
            int tactics = teamTactics();
            boolean outside = (tactics & 32) != 0;
            if (front && (dist < DUNK_RANGE + 2048 || clock <= 3 && GameCanvas.shotClockRunning)) {
                startShot(false);
                return;
            }
            if (front && stateTime > 8) {
                // The better the chance, the likelier the shot; the shot clock and a long hold
                // push for one.
                int want = (chance - 24) * 2 + difficultyLevel() * 4;
                if (outside && dist >= THREE_PT && dist < THREE_PT + 6000) {
                    want += 10;
                }
                if (clock <= 8) {
                    want += 30;
                }
                if (stateTime > 100) {
                    want += 20;
                }
                if (Entity.randomRange(0, 100) < want) {
                    startShot(false);
                    return;
                }
            }
            int passWish = 18 + rating(R_PASS) / 5;
            if (!front && stateTime < 40) {
                passWish = 6;
            }
            if (stateTime > 90) {
                passWish += 30;
            }
            if (stateTime > 8 && Entity.randomRange(0, 100) < passWish) {
                int target = GameCanvas.findTarget(channel, false);
                if (target >= 0 && target != channel && GameCanvas.players[target].firstTeam == firstTeam) {
                    startPass(target);
                    return;
                }
            }
            // Where to dribble: up the court, then toward the basket, away from the nearest
            // defender.
            int side = attacksRight ? 1 : -1;
            if (!front) {
                driveX = CENTRE_X + side * Entity.randomRange(8000, 20000);
                driveY = posY + (Entity.randomRange(-20, 20) << 8);
            } else {
                // Toward the basket, to a spot inside the arc, or out to the arc when the
                // team shoots from outside.
                int depth = outside && Entity.randomRange(0, 100) < 40
                        ? Entity.randomRange(THREE_PT - 2000, THREE_PT + 3000)
                        : Entity.randomRange(3000, dist > 16000 ? 12000 : 7000);
                driveX = rim[0] - side * depth;
                driveY = rim[1] + (Entity.randomRange(-30, 30) << 8);
                Unit def = nearestOpponent();
                if (def != null && approxDistance(def.posX - posX, def.posY - posY) < 4096) {
                    driveY += def.posY < posY ? 3840 : -3840;
                }
            }
            int[] pt = Entity.clampToPlayfield(driveX, driveY);
            driveX = pt[0];
            driveY = pt[1];
        }
        if (step(driveX, driveY, dribbleSpeed())) {
            setAnim(ANIM_HOLD);
            faceToward(rim[0]);
        } else {
            setAnim(ANIM_DRIBBLE);
        }
        keepIn();
    }

    private void startPass(int target) {
        if (target < 0 || target == channel) {
            return;
        }
        targetIndex = target;
        Unit r = GameCanvas.players[target];
        // A lob to a teammate near the basket when the passer is good enough.
        boolean lob = r.rimDistance() < DUNK_RANGE + 4000 && rating(R_PASS) > 55
                && Entity.randomRange(0, 100) < 40;
        faceToward(r.posX);
        setState(3);
        setAnim(lob ? ANIM_LOB : ANIM_PASS);
    }

    // Jump for a shot: a dunk or a lay-up near the basket, a jump shot elsewhere.
    private void startShot(boolean user) {
        int dist = rimDistance();
        shotKind = dist < DUNK_RANGE ? ANIM_DUNK : ANIM_SHOOT;
        released = false;
        quality = user ? 0 : Entity.randomRange(-8, 8) + (rating(R_SHOOT) - 60) / 5;
        int[] rim = attackedRim();
        faceToward(rim[0]);
        setState(27);
        if (shotKind == ANIM_DUNK) {
            startJump(ANIM_DUNK, 10240, 12);
        } else {
            startJump(ANIM_SHOOT, 6144, 14);
        }
        // A defender close enough may jump with the shooter.
        Unit def = nearestOpponent();
        if (def != null && !def.isUser() && def.jumpLength == 0 && near(def, 3584, 2048)
                && (def.state == 0 || def.state == 7)
                && Entity.randomRange(0, 100) < 25 + def.rating(R_BLOCK) / 3 + difficultyLevel() * 8
                        - 8) {
            def.setState(5);
            def.startJump(ANIM_JUMP, 9216, 12);
        }
    }

    private void releaseShot() {
        released = true;
        if (hasBall) {
            postAction(4, 0);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Play without the ball.

    private void userWithoutBall() {
        if (fireTime < 0) {
            // Control came over from a teammate on this key press.
            fireTime = 0;
            return;
        }
        if (moveByKeys(speed)) {
            setAnim(ANIM_RUN);
        } else {
            setAnim(attacking() ? ANIM_IDLE : ANIM_DEFEND);
            faceToward(GameCanvas.board.posX);
        }
        keepIn();
        if (attacking()) {
            return;
        }
        Unit[] p = GameCanvas.players;
        Board ball = GameCanvas.board;
        if (GameCanvas.wasPressed(KEY_FIRE)) {
            // Control goes to the teammate nearest the ball; the nearest one reaches for it.
            int best = nearestOfTeamToBall();
            if (best != channel && best >= 0 && GameCanvas.gameMode != 32) {
                controlBits = 262144;
                p[best].controlBits = 131072;
                p[best].fireTime = best > channel ? -1 : 0;
                GameCanvas.activeUnit = best;
                return;
            }
            if (ball.hasHolder() && !ball.hasFlag(4)) {
                Unit holder = p[ball.holderIndex];
                if (holder.firstTeam != firstTeam && near(holder, 2816, 1536) && holder.state != 10) {
                    trySteal(holder);
                    // After the catch pose of a won ball: the tutorial looks for the reach.
                    setAnim(ANIM_STEAL);
                    phaseTime = 8;
                    aiPhase = 2;
                }
            }
        } else if (GameCanvas.wasPressed(KEY_SHOOT) && jumpLength == 0) {
            setState(5);
            startJump(ANIM_JUMP, 9216, 12);
        }
    }

    // Attack without the ball: to the formation spot (targetX, targetY, set by GameCanvas),
    // with a cut to the basket now and then.
    private void cpuAttack() {
        Board ball = GameCanvas.board;
        if (decideTime > 0) {
            decideTime--;
        } else {
            decideTime = Entity.randomRange(50, 120);
            int r = Entity.randomRange(0, 100);
            if (r < 25 && ball.hasHolder() && GameCanvas.players[ball.holderIndex].inFrontCourt()) {
                int[] rim = attackedRim();
                targetX = rim[0] + (attacksRight ? -1 : 1) * Entity.randomRange(4000, 9000);
                targetY = rim[1] + (Entity.randomRange(-30, 30) << 8);
                clampTarget();
            } else if (r < 70) {
                GameCanvas.moveUnit(channel, -10, 10, -5, 5);
            }
        }
        int spd = speed;
        if ((teamTactics() & 8) != 0 && !inFrontCourt()) {
            // Fast break.
            spd += 256;
        }
        if (step(targetX, targetY, spd)) {
            setAnim(ANIM_IDLE);
            faceToward(ball.posX);
        } else {
            setAnim(ANIM_RUN);
        }
        keepIn();
    }

    // Defence: man to man, between the man and the basket; in a zone, on the spot GameCanvas
    // gives (targetX, targetY), stepping out to the ball handler when he comes near.
    private void cpuDefend() {
        Unit[] p = GameCanvas.players;
        Board ball = GameCanvas.board;
        if (markTarget < 0 || markTarget > 9 || p[markTarget].firstTeam == firstTeam) {
            markTarget = channel < 5 ? channel + 5 : channel - 5;
        }
        Unit man = p[markTarget];
        int[] rim = defendedRim();
        int tactics = teamTactics();
        int destX;
        int destY;
        Unit holder = ball.hasHolder() ? p[ball.holderIndex] : null;
        if (holder != null && holder.firstTeam == firstTeam) {
            holder = null;
        }
        if ((tactics & 2) != 0 && (tactics & 1) == 0) {
            destX = targetX;
            destY = targetY;
            if (holder != null && approxDistance(holder.posX - targetX, holder.posY - targetY) < 9000) {
                destX = holder.posX + (rim[0] - holder.posX) / 5;
                destY = holder.posY + (rim[1] - holder.posY) / 5;
            }
        } else {
            int share = man.hasBall ? 5 : 3;
            destX = man.posX + (rim[0] - man.posX) * share / 16;
            destY = man.posY + (rim[1] - man.posY) * share / 16;
            if ((tactics & 4) == 0) {
                // Without the press, the defence waits in its own half.
                int line = CENTRE_X + (rim[0] < CENTRE_X ? 4096 : -4096);
                if (rim[0] < CENTRE_X ? destX > line : destX < line) {
                    destX = line;
                }
            }
        }
        // Defenders react a little late on the easy level.
        int spd = speed - (2 - difficultyLevel()) * 96;
        if (man.hasBall) {
            spd += 128;
        }
        if (step(destX, destY, spd)) {
            setAnim(ANIM_DEFEND);
        } else {
            setAnim(ANIM_RUN);
        }
        faceToward(man.posX);
        keepIn();
        // A reach for the ball.
        if (holder != null && holder == man && near(holder, 2560, 1280) && holder.state != 27
                && holder.state != 10 && !holder.scripted) {
            if (stealTime > 0) {
                stealTime--;
            } else {
                stealTime = 24 - difficultyLevel() * 4;
                if (Entity.randomRange(0, 100) < 12) {
                    setAnim(ANIM_STEAL);
                    trySteal(holder);
                }
            }
        }
    }

    private void chaseBall() {
        Board ball = GameCanvas.board;
        step(ball.posX, ball.posY, speed + 128);
        setAnim(ANIM_RUN);
        // A jump for a high ball.
        if (jumpLength == 0 && ball.offsetY > 9000 && ball.offsetY < 20000 && near(ball, 2560, 1536)) {
            startJump(ANIM_JUMP, 7680, 12);
        }
    }

    // The ball is taken from holder by chance: the defender's steal rating against the holder's
    // ball handling, and the difficulty for the computer's side.
    private void trySteal(Unit holder) {
        int chance = 9 + (rating(R_STEAL) - holder.rating(R_HANDLE)) / 4;
        if (holder.scripted) {
            // The tutorial holds the holder still for the user to take the ball.
            chance = 100;
        }
        if (!firstTeam) {
            chance += (difficultyLevel() - 1) * 5;
        }
        if (chance < 3) {
            chance = 3;
        }
        int roll = Entity.randomRange(0, 100);
        if (roll < chance) {
            GameCanvas.addStat(channel, 7, 1);
            GameCanvas.addStat(holder.channel, 10, 1);
            GameCanvas.adjustCounter(firstTeam, 8);
            GameCanvas.applyAction(channel, 1);
        } else if (roll >= 100 - FOUL_ON_REACH) {
            // The reach finds the holder instead of the ball.
            foul(holder.inFrontCourt() ? 6 : 5, holder);
        }
    }

    /**
     * A foul by this unit on victim, called by event 30 as the frame ends (GameCanvas.callCode
     * holds its code, so updateClockAndRules waits this frame): 4 on a shooter, 5 on a holder in his back
     * court, 6 in his front court. Free throws, where the rules give them, go to the first player
     * of the victim's side: two, three for a shot from beyond the arc. Only in a match, and not
     * while the code's rule is off.
     */
    private void foul(int code, Unit victim) {
        if (GameCanvas.gameMode > 4 || GameCanvas.rulesOff[code] == 1) {
            return;
        }
        GameCanvas.callCode = code;
        GameCanvas.freeThrowShooter = victim.firstTeam ? 0 : 5;
        freeThrowCount = code == 4 && victim.shotKind != ANIM_DUNK && victim.rimDistance() >= THREE_PT ? 3 : 2;
        postAction(30, 1);
    }

    /**
     * The defenders' three seconds: while the shot clock runs and the other side has the ball,
     * timeout counts down by GameCanvas.elapsed as long as this unit stands in the key it defends
     * (zone 1 or 17), and updateClockAndRules calls code 0 once it is below 0, with one free throw in the
     * bonus. Anywhere else, and after its call, it starts again at 7000 (3.5 seconds of the
     * clock). Halfway, action 7 warns the defenders in that key.
     */
    private void countInKey() {
        long left = timeout;
        if (left < 0 || !GameCanvas.clockRunning || !GameCanvas.shotClockRunning || attacking()
                || zone != (attacksRight ? 1 : 17)) {
            timeout = 7000L;
            return;
        }
        timeout -= GameCanvas.elapsed;
        if (timeout < 0) {
            freeThrowCount = 1;
        } else if (left >= 3500 && timeout < 3500) {
            GameCanvas.applyAction(firstTeam ? 5 : 0, 7);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Keys.

    private boolean isUser() {
        if (!firstTeam || GameCanvas.replaying) {
            return false;
        }
        if (GameCanvas.gameMode == 8 || GameCanvas.gameMode == 16
                || GameCanvas.gameMode == 32 && !attacking()) {
            // The tutorial's lessons on defence are player 0's.
            return channel == 0;
        }
        return controlBits == 2 || controlBits == 131072;
    }

    // Moves with the direction keys; y moves slower, as the court is seen at a slant.
    private boolean moveByKeys(int spd) {
        int dx = 0;
        int dy = 0;
        if (GameCanvas.isHeld(KEY_LEFT)) {
            dx--;
        }
        if (GameCanvas.isHeld(KEY_RIGHT)) {
            dx++;
        }
        if (GameCanvas.isHeld(KEY_UP)) {
            dy--;
        }
        if (GameCanvas.isHeld(KEY_DOWN)) {
            dy++;
        }
        if (dx == 0 && dy == 0) {
            return false;
        }
        if (dx != 0 && dy != 0) {
            spd = spd * 181 >> 8;
        }
        moveDx = dx * spd;
        moveDy = dy * spd * 5 >> 3;
        posX += moveDx;
        posY += moveDy;
        if (dx != 0) {
            variant = dx > 0 ? 0 : 1;
        }
        keepIn();
        return true;
    }

    // Back onto the court, a step at a time, for a unit outside it (after an inbound).
    private void keepIn() {
        int[] pt = Entity.clampToPlayfield(posX, posY);
        int dx = pt[0] - posX;
        int dy = pt[1] - posY;
        if (dx > -1024 && dx < 1024 && dy > -1024 && dy < 1024) {
            posX = pt[0];
            posY = pt[1];
        } else {
            posX += dx > 1024 ? 1024 : dx < -1024 ? -1024 : dx;
            posY += dy > 1024 ? 1024 : dy < -1024 ? -1024 : dy;
        }
    }

    // The teammate in the direction held, or -1 when no direction key is held.
    private int pickPassByKeys() {
        int dx = 0;
        int dy = 0;
        if (GameCanvas.isHeld(KEY_LEFT)) {
            dx = -1;
        } else if (GameCanvas.isHeld(KEY_RIGHT)) {
            dx = 1;
        }
        if (GameCanvas.isHeld(KEY_UP)) {
            dy = -1;
        } else if (GameCanvas.isHeld(KEY_DOWN)) {
            dy = 1;
        }
        if (dx == 0 && dy == 0) {
            return -1;
        }
        Unit[] p = GameCanvas.players;
        int best = -1;
        int bestScore = Integer.MIN_VALUE;
        int from = firstTeam ? 0 : 5;
        for (int i = from; i < from + 5; i++) {
            if (i == channel) {
                continue;
            }
            int ox = (p[i].posX - posX) >> 8;
            int oy = ((p[i].posY - posY) >> 8) * 2;
            int along = ox * dx + oy * dy;
            int across = dx == 0 ? ox : dy == 0 ? oy : (ox * dy - oy * dx);
            if (across < 0) {
                across = -across;
            }
            int score = along - across * 2;
            if (along > 0 && score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------------------------------
    // Movement and geometry.

    // One step toward the point; true on arrival. Sets the facing from the step.
    private boolean step(int destX, int destY, int spd) {
        boolean there = moveToward(destX, destY, spd);
        if (moveDx > 128) {
            variant = 0;
        } else if (moveDx < -128) {
            variant = 1;
        }
        return there;
    }

    private void stand() {
        moveDx = 0;
        moveDy = 0;
        if (jumpLength == 0 && overlayIndex <= 0 && state != 10 && state != 3
                && state != 11 && state != 15) {
            setAnim(hasBall ? ANIM_HOLD : ANIM_IDLE);
        }
    }

    private void faceToward(int x) {
        if (x > posX + 512) {
            variant = 0;
        } else if (x < posX - 512) {
            variant = 1;
        }
    }

    // Units keep apart: two closer than a body's width push each other away.
    private void separate(Unit[] p) {
        for (int i = 0; i < 10; i++) {
            Unit o = p[i];
            if (o == this || o.state == -1 || o.state == 10) {
                continue;
            }
            int dx = posX - o.posX;
            int dy = posY - o.posY;
            if (dx > -1536 && dx < 1536 && dy > -768 && dy < 768) {
                if (dx == 0) {
                    dx = channel < i ? -1 : 1;
                }
                posX += dx > 0 ? 192 : -192;
                if (o.hasBall) {
                    posY += dy >= 0 ? 128 : -128;
                }
            }
        }
        if (state != 10) {
            keepIn();
        }
    }

    // The jump of the two players at a jump ball.
    void tipJump() {
        startJump(ANIM_JUMP, 9216, 12);
    }

    // A jump: offsetY follows an arc of the given height over length frames.
    private void startJump(int anim, int height, int length) {
        jumpHeight = height;
        jumpLength = length;
        jumpTime = 0;
        setAnim(anim);
    }

    private void updateJump() {
        if (jumpLength == 0) {
            return;
        }
        jumpTime++;
        if (jumpTime >= jumpLength) {
            jumpLength = 0;
            offsetY = 0;
            return;
        }
        offsetY = jumpHeight * 4 * jumpTime / jumpLength * (jumpLength - jumpTime) / jumpLength;
        looping = false;
    }

    private boolean near(Entity e, int dx, int dy) {
        int x = e.posX - posX;
        int y = e.posY - posY;
        return x > -dx && x < dx && y > -dy && y < dy;
    }

    boolean attacking() {
        return (controlBits & 0xFFFF) != 0;
    }

    boolean inFrontCourt() {
        return attacksRight ? posX > CENTRE_X : posX < CENTRE_X;
    }

    // The basket this unit's team attacks: x, y and the rim height.
    int[] attackedRim() {
        return rimOf(attacksRight);
    }

    int[] defendedRim() {
        return rimOf(!attacksRight);
    }

    static int[] rimOf(boolean right) {
        Entity hoop = GameCanvas.hoops[right ? 1 : 0];
        return new int[] {hoop.posX, hoop.posY, hoop.offsetY};
    }

    // Distance to the attacked basket; y counts double, as the court is seen at a slant.
    int rimDistance() {
        int[] rim = attackedRim();
        return approxDistance(rim[0] - posX, (rim[1] - posY) << 1);
    }

    private Unit nearestOpponent() {
        Unit[] p = GameCanvas.players;
        Unit best = null;
        int bestDist = Integer.MAX_VALUE;
        int from = firstTeam ? 5 : 0;
        for (int i = from; i < from + 5; i++) {
            if (p[i].state == -1 && inMatch()) {
                continue;
            }
            int d = approxDistance(p[i].posX - posX, (p[i].posY - posY) << 1);
            if (d < bestDist) {
                bestDist = d;
                best = p[i];
            }
        }
        return best;
    }

    private int nearestOpponentDistance() {
        Unit o = nearestOpponent();
        return o == null ? 65536 : approxDistance(o.posX - posX, (o.posY - posY) << 1);
    }

    // The unit of this team nearest the ball.
    private int nearestOfTeamToBall() {
        Unit[] p = GameCanvas.players;
        Board ball = GameCanvas.board;
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        int from = firstTeam ? 0 : 5;
        for (int i = from; i < from + 5; i++) {
            if (p[i].state == -1 || p[i].state == 27) {
                continue;
            }
            if (p[i].state == 12 && i != channel) {
                // A teammate already goes for it.
                return i;
            }
            int d = approxDistance(p[i].posX - ball.posX, (p[i].posY - ball.posY) << 1);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------------------------------
    // Ratings, speed and stamina.

    // Rating 0-99 of the record; which is the offset from byte 5 (R_ constants).
    int rating(int which) {
        if (attributes == null || attributes.length <= 5 + which) {
            return 50;
        }
        int r = attributes[5 + which] & 0xFF;
        return r > 99 ? 99 : r;
    }

    // The tutorial (mode 32) lets the user pass only while bit 0 of tutorialBits is set and shoot
    // only while bit 1 is.
    private static boolean allows(int bit) {
        return GameCanvas.gameMode != 32 || (tutorialBits & bit) != 0;
    }

    // A match or the tutorial, rather than a contest. The free throws are played as a contest
    // is: the ball goes to nobody, and Board counts a basket as one point.
    static boolean inMatch() {
        return (GameCanvas.gameMode <= 4 || GameCanvas.gameMode == 32) && !takingFreeThrows;
    }

    static int difficultyLevel() {
        int d = GameCanvas.difficulty;
        return d < 0 ? 0 : d > 2 ? 2 : d;
    }

    // The tactic bits of this unit's team (GameCanvas.userTactics for the user's team).
    int teamTactics() {
        return firstTeam ? GameCanvas.userTactics : GameCanvas.cpuTactics;
    }

    private void refreshSpeed() {
        int base = 960 + rating(R_SPEED) * 7;
        if (maxStamina > 0) {
            base = base * (80 + 20 * stamina / maxStamina) / 100;
        }
        if (GameCanvas.gaugeFull != null && GameCanvas.gaugeFull[firstTeam ? 0 : 1]) {
            base += 128;
        }
        speed = base;
    }

    private int dribbleSpeed() {
        int spd = speed * (80 + rating(R_HANDLE) / 5) / 100;
        // A defender right in front slows the ball handler down.
        Unit def = nearestOpponent();
        if (def != null && near(def, 2048, 1024) && (def.posX > posX) == (variant == 0)) {
            spd = spd * 5 >> 3;
        }
        return spd;
    }

    private void updateStamina() {
        if (maxStamina <= 0 || GameCanvas.gameMode > 4) {
            return;
        }
        boolean running = moveDx > 512 || moveDx < -512 || moveDy > 512 || moveDy < -512;
        if (running) {
            if ((stateTime & 3) == 0) {
                stamina--;
            }
        } else if ((stateTime & 7) == 0) {
            stamina++;
        }
        if (stamina < 0) {
            stamina = 0;
        } else if (stamina > maxStamina) {
            stamina = maxStamina;
        }
        if ((stateTime & 31) == 0) {
            refreshSpeed();
        }
    }

    /**
     * The chance in percent that a shot from dist (as rimDistance) goes in: the distance, the
     * shooter's rating, the nearest defender, the release timing (quality), stamina, a full team
     * gauge and, for the computer's side, the difficulty.
     */
    int shotChance(int dist) {
        int chance;
        if (dist < DUNK_RANGE) {
            chance = 70 + rating(R_INSIDE) / 4;
        } else {
            chance = 72 - (dist - DUNK_RANGE) * 45 / 26000 + (rating(R_SHOOT) - 60) / 2;
            if (dist >= THREE_PT) {
                chance -= 4;
            }
        }
        int open = nearestOpponentDistance();
        if (open < 2560) {
            chance -= 18;
        } else if (open < 5120) {
            chance -= 8;
        }
        chance += quality;
        if (maxStamina > 0 && stamina < maxStamina >> 2) {
            chance -= 8;
        }
        if (GameCanvas.gaugeFull != null && GameCanvas.gaugeFull[firstTeam ? 0 : 1]) {
            chance += 12;
        }
        if (!firstTeam) {
            chance += (difficultyLevel() - 1) * 6;
        }
        return chance < 3 ? 3 : chance > 95 ? 95 : chance;
    }

    // ---------------------------------------------------------------------------------------
    // Replays: while GameCanvas.recording records, each frame's pose goes into the ring of 50
    // frames (replayUnitFrames, five shorts per unit), and replaying plays it back.

    private void record() {
        if (!GameCanvas.recording || channel < 0 || channel > 9) {
            return;
        }
        int at = GameCanvas.replayEnd * 50 + channel * 5;
        short[] buf = GameCanvas.replayUnitFrames;
        buf[at] = (short) (posX >> 4);
        buf[at + 1] = (short) (posY >> 4);
        buf[at + 2] = (short) (offsetY >> 4);
        buf[at + 3] = (short) (animId << 8 | frameIndex & 0xFF);
        buf[at + 4] = (short) variant;
    }

    private void replay() {
        if (channel < 0 || channel > 9) {
            return;
        }
        int at = GameCanvas.replayCursor * 50 + channel * 5;
        short[] buf = GameCanvas.replayUnitFrames;
        if (buf[at] == 0 && buf[at + 1] == 0) {
            // A frame that was never recorded.
            return;
        }
        posX = buf[at] << 4;
        posY = buf[at + 1] << 4;
        offsetY = buf[at + 2] << 4;
        animId = buf[at + 3] >> 8 & 0xFF;
        frameIndex = buf[at + 3] & 0xFF;
        variant = buf[at + 4];
    }

    // ---------------------------------------------------------------------------------------
    // Contests.

    // 32, the shooting contest (mode 8): 25 balls from the five spots of GameCanvas.items;
    // every basket counts one point toward the level's target, before the time runs out.
    // Sub-states: 0 the opening prompt, 1 aiming with the ball, 2 waiting for the ball, 104 the
    // result prompt, 105 leaving.
    private void updateTraining() {
        Board ball = GameCanvas.board;
        if (subState == 0) {
            stand();
            if (GameCanvas.wasPressed(KEY_FIRE)) {
                subState = 1;
                GameCanvas.clockRunning = true;
                GameCanvas.lastClockTime = GameCanvas.startTime;
                GameCanvas.resetMessage();
                placeAtSpot();
            }
            return;
        }
        if (subState == 104 || subState == 105) {
            stand();
            // The result prompt shows while elapsedTicks stays 0: the pose is held.
            frameTick = -1;
            if (subState == 104 && stateTime > 10 && GameCanvas.wasPressed(KEY_FIRE)) {
                subState = 105;
                GameCanvas.showAnnouncement(GameCanvas.teamStats[0] >= targets[GameCanvas.levelIndex] ? 7 : 8);
            }
            return;
        }
        if (subState == 1) {
            if (!hasBall) {
                subState = 2;
                return;
            }
            if (jumpLength == 0 && (GameCanvas.wasPressed(KEY_FIRE) || GameCanvas.wasPressed(KEY_SHOOT))) {
                shotKind = ANIM_SHOOT;
                released = false;
                quality = 0;
                startJump(ANIM_SHOOT, 6144, 14);
            }
            if (jumpLength > 0 && !released) {
                if (!GameCanvas.isHeld(KEY_FIRE | KEY_SHOOT) || jumpTime >= jumpLength - 3) {
                    int off = jumpTime - 7;
                    if (off < 0) {
                        off = -off;
                    }
                    quality = off <= 1 ? 14 : off == 2 ? 4 : -6 * off;
                    released = true;
                    // A set shot with nobody guarding: easier than in a match.
                    ball.throwAtRim(channel, shotChance(rimDistance()) + 20);
                    hasBall = false;
                    attemptsLeft--;
                }
            } else if (jumpLength == 0) {
                stand();
            }
            return;
        }
        // 2: the ball comes back after the shot.
        stand();
        if (ball.isFinished() || ball.isLoose() && ball.offsetY == 0) {
            if (attemptsLeft <= 0 || GameCanvas.gameClock <= 0) {
                GameCanvas.clockRunning = false;
                GameCanvas.bannerCode = 9;
                GameCanvas.stepCount = 0;
                subState = 100;
                return;
            }
            attemptIndex = (25 - attemptsLeft) / 5;
            placeAtSpot();
            subState = 1;
        }
    }

    // 91-93, subState 90 + the attempt: the free throws, freeThrowCount of them, from the spot the
    // line-up of GameCanvas event 10 gives the shooter. The user's (mode 64): 0 held, and let go
    // with the marker in the middle (GameCanvas.hitState 1); the computer's, in the match, after a
    // moment, at its shooting rating. A made one counts a point (Board) and stat 9. After the
    // last one a made throw gives the ball to the other side, as a basket does (action 6), and a
    // missed one is a rebound.
    private void updateFreeThrow() {
        Board ball = GameCanvas.board;
        stand();
        if (hasBall) {
            posX = GameCanvas.attackingRight ? 118784 - GameCanvas.spawnTable[0] : GameCanvas.spawnTable[0];
            posY = GameCanvas.spawnTable[1];
            faceToward(attackedRim()[0]);
            int chance;
            if (firstTeam) {
                GameCanvas.activeUnit = channel;
                if (GameCanvas.comboMode != 3) {
                    if (GameCanvas.wasPressed(KEY_SHOOT)) {
                        GameCanvas.setComboMode(3);
                    }
                    return;
                }
                if (GameCanvas.hitState == 0) {
                    // The marker climbs while 0 is held; GameCanvas judges it when 0 is let go.
                    if (GameCanvas.comboBarLevel < 15) {
                        GameCanvas.comboBarLevel++;
                    }
                    return;
                }
                chance = GameCanvas.hitState == 1 ? 95 : 25;
                GameCanvas.setComboMode(0);
            } else if (stateTime < 25) {
                return;
            } else {
                chance = 40 + rating(R_SHOOT) / 2;
            }
            startJump(ANIM_SHOOT, 6144, 14);
            ball.throwAtRim(channel, chance);
            hasBall = false;
            return;
        }
        if (!ball.isFinished() && !(ball.isLoose() && ball.offsetY == 0)) {
            return;
        }
        boolean made = ball.lastShotMade();
        if (made) {
            GameCanvas.addStat(channel, 9, 1);
        }
        if (subState - 90 < freeThrowCount) {
            subState++;
            stateTime = 0;
            GameCanvas.resetMessage();
            ball.giveTo(channel);
            return;
        }
        // Back to the match: its mode (kept in savedGameMode by screen 41), and the next line-up
        // starts from event 10 again.
        subState = 0;
        takingFreeThrows = false;
        lineupStep = 1;
        if (GameCanvas.gameMode == 64) {
            GameCanvas.gameMode = GameCanvas.savedGameMode;
        }
        if (made) {
            Board.focusSlot = channel;
            GameCanvas.applyAction(ball.channel, 6);
        } else {
            GameCanvas.shotClock = 24;
            for (int i = 0; i < 10; i++) {
                GameCanvas.players[i].setState(12);
            }
        }
    }

    private void placeAtSpot() {
        int spot = attemptIndex % 5;
        posX = GameCanvas.trainingSpots[spot << 1] + (attacksRight ? -2048 : 2048);
        posY = GameCanvas.trainingSpots[(spot << 1) + 1] + 2048;
        attacksRight = true;
        variant = 0;
        hasBall = true;
        GameCanvas.board.giveTo(channel);
        setAnim(ANIM_HOLD);
    }

    // 33, the head-to-head contest (mode 16): players 0 and 5 take turns of five shots from the
    // spots of GameCanvas.contestSpots; the taker's subState is 1 while aiming and 2 while the
    // ball flies, the other's 113. After five rounds (or a tie, an extra round) the totals
    // decide; sub-state 112 shows the result prompt.
    private void updateContest() {
        Unit[] p = GameCanvas.players;
        Board ball = GameCanvas.board;
        if (GameCanvas.tutorialStep == 12 || GameCanvas.tutorialStep == 13) {
            updateDunkPractice(ball);
            return;
        }
        stand();
        if (channel != 0) {
            // The opponent's turn is played from player 0's update.
            return;
        }
        Unit other = p[5];
        Unit taker = other.subState == 113 ? this : other;
        if (subState == 112 || subState == 117) {
            // The result prompt shows once elapsedTicks is 60; the pose is held so that only
            // this count moves it.
            frameTick = -1;
            if (subState == 112 && elapsedTicks < 60) {
                elapsedTicks++;
            } else if (subState == 112 && GameCanvas.wasPressed(KEY_FIRE)) {
                subState = 117;
                GameCanvas.showAnnouncement(contestScores[0] > contestScores[1] ? 7 : 8);
            }
            return;
        }
        if (other.subState == 0) {
            // The opening prompt.
            if (GameCanvas.wasPressed(KEY_FIRE)) {
                GameCanvas.resetMessage();
                other.subState = 113;
                subState = 1;
                giveContestBall(this);
            }
            return;
        }
        Unit shooter = taker == this ? this : other;
        int side = shooter == this ? 0 : 1;
        if (shooter.subState == 1) {
            boolean user = shooter == this;
            if (user) {
                if (shooter.jumpLength == 0 && (GameCanvas.wasPressed(KEY_FIRE) || GameCanvas.wasPressed(KEY_SHOOT))) {
                    shooter.startJump(ANIM_SHOOT, 6144, 14);
                    shooter.released = false;
                }
            } else if (shooter.jumpLength == 0 && shooter.stateTime > 25) {
                shooter.startJump(ANIM_SHOOT, 6144, 14);
                shooter.released = false;
            }
            if (shooter.jumpLength > 0 && !shooter.released
                    && (user ? !GameCanvas.isHeld(KEY_FIRE | KEY_SHOOT) || shooter.jumpTime >= 11
                            : shooter.jumpTime >= 6 + Entity.randomRange(0, 3))) {
                int off = shooter.jumpTime - 7;
                if (off < 0) {
                    off = -off;
                }
                shooter.quality = off <= 1 ? 12 : -6 * off;
                shooter.released = true;
                ball.throwAtRim(shooter.channel, shooter.shotChance(shooter.rimDistance()) + 20);
                shooter.hasBall = false;
                shooter.subState = 2;
                shotCount++;
            }
            return;
        }
        if (shooter.subState == 2 && (ball.isFinished() || ball.isLoose() && ball.offsetY == 0)) {
            boolean made = ball.lastShotMade();
            int round = attemptIndex;
            if (made) {
                contestScores[side]++;
                contestScores[2 + side * 5 + (round < 5 ? round : 4)]++;
                attemptsScored++;
            }
            if (shotCount < 5 * (round + 1)) {
                giveContestBall(shooter);
                shooter.subState = 1;
                return;
            }
            // The turn ends: the other side shoots, or the round ends.
            shooter.subState = 113;
            Unit next = shooter == this ? other : this;
            if (next == other) {
                next.subState = 1;
                shotCount = 5 * round;
                giveContestBall(next);
                return;
            }
            attemptIndex++;
            matchPhase = attemptIndex < 5 ? attemptIndex : 4;
            stageIndex = attemptIndex % 5;
            boolean decided = attemptIndex >= 5 && contestScores[0] != contestScores[1]
                    || attemptIndex >= 8;
            if (decided) {
                subState = 112;
                elapsedTicks = 0;
                other.subState = 113;
                return;
            }
            extraMode = attemptIndex >= 5;
            subState = 1;
            giveContestBall(this);
        }
    }

    // Contest practice (tutorial steps 12 and 13): a run-up to the basket, subState 109 on
    // the way and 110 in the air. Each press of 5 on the way adds to comboCount, which wears
    // off; from 30 on, 0 held takes off for the dunk. A run-up that reaches the basket without
    // it starts again.
    private void updateDunkPractice(Board ball) {
        int[] rim = attackedRim();
        if (subState == 110) {
            if (jumpLength > 0) {
                step(rim[0] - 1536, rim[1], 1024);
                if (hasBall && jumpTime >= jumpLength - 4) {
                    hasBall = false;
                    ball.throwAtRim(channel, 100);
                }
            } else if (ball.isFinished() && stateTime > 60) {
                subState = 0;
            }
            return;
        }
        if (subState != 109) {
            posX = GameCanvas.contestSpots[0];
            posY = rim[1];
            attacksRight = true;
            variant = 0;
            comboCount = 0;
            subState = 109;
            ball.giveTo(channel);
            setAnim(ANIM_HOLD);
            return;
        }
        if (GameCanvas.wasPressed(KEY_FIRE)) {
            comboCount += 4;
        } else if (comboCount > 0 && stateTime % 3 == 0) {
            comboCount--;
        }
        if (comboCount >= 30 && GameCanvas.isHeld(KEY_SHOOT)) {
            subState = 110;
            stateTime = 0;
            startJump(ANIM_DUNK, 10240, 12);
            return;
        }
        if (comboCount > 0) {
            posX += 128 + comboCount * 12;
            setAnim(ANIM_DRIBBLE);
        }
        if (posX >= rim[0] - 2048) {
            subState = 0;
        }
    }

    private void giveContestBall(Unit u) {
        int spot = attemptIndex % 5;
        u.posX = GameCanvas.contestSpots[spot << 1];
        u.posY = GameCanvas.contestSpots[(spot << 1) + 1];
        u.attacksRight = true;
        u.variant = 0;
        u.hasBall = true;
        u.stateTime = 0;
        u.jumpLength = 0;
        u.offsetY = 0;
        GameCanvas.board.giveTo(u.channel);
    }

    // ---------------------------------------------------------------------------------------

    static final int CENTRE_X = 59392;
    // Distances as rimDistance gives them: beyond THREE_PT a basket counts 3; inside DUNK_RANGE
    // the unit dunks or lays the ball up; inside CLOSE_RANGE it is "near the basket".
    static final int THREE_PT = 29000;
    static final int DUNK_RANGE = 7000;
    static final int CLOSE_RANGE = 12000;
    // Chances in percent: that a block jump which reaches a shooter before the release fouls him,
    // and that a reach for the ball which misses it fouls the holder.
    static final int FOUL_ON_SHOT = 30;
    static final int FOUL_ON_REACH = 15;

    // FIRE or '5' passes (a tap) or shoots (held); '0' shoots.
    static final int KEY_FIRE = 8208;
    static final int KEY_SHOOT = 256;
    static final int KEY_UP = 1025;
    static final int KEY_DOWN = 65538;
    static final int KEY_LEFT = 4100;
    static final int KEY_RIGHT = 16392;

    // Animations of the player sheet: 1 is the stance with the ball and 4 the catch (GameCanvas
    // action 1), 46 the inbound (action 13), 134 the lob pass (action 2), 155 the steal, 9 the
    // dunk, 167-173 the reactions (overlayIndex).
    static final int ANIM_IDLE = 0;
    static final int ANIM_HOLD = 1;
    static final int ANIM_RUN = 2;
    static final int ANIM_DRIBBLE = 3;
    static final int ANIM_CATCH = 4;
    static final int ANIM_PASS = 5;
    static final int ANIM_SHOOT = 6;
    static final int ANIM_DEFEND = 7;
    static final int ANIM_JUMP = 8;
    static final int ANIM_STEAL = 155;
    static final int ANIM_INBOUND = 46;
    static final int ANIM_LOB = 134;
    static final int ANIM_DUNK = 9;

    // Ratings: record byte 5 + R_x.
    static final int R_PASS = 0;
    static final int R_SHOOT = 1;
    static final int R_SPEED = 2;
    static final int R_INSIDE = 3;
    static final int R_REBOUND = 4;
    static final int R_HANDLE = 5;
    static final int R_STEAL = 6;
    static final int R_BLOCK = 7;

    // The state set by setState, and its sub-state or script step.
    public int state;
    public int subState;
    // Two 16-bit halves: the low one is set while the unit's team attacks, the high one while it
    // defends (action 12 swaps them). 4 is a plain player and 2 the controlled one.
    public int controlBits;
    // Holds the ball.
    public boolean hasBall;
    // Plays for the team of units 0-4.
    public boolean firstTeam;
    public int targetIndex;
    public int markTarget;
    public int cell;
    public int zone;
    // The formation slot 0-4.
    public int slot;
    public int linkFront;
    public int linkLead;
    public int linkPartner;
    public int linkRear;
    public boolean moved;
    public long timeout;
    public int role;
    public int reactionDelay;
    public int allowBonus;
    public int redrawNeeded;
    public int autoMode;
    public int paletteMode;
    public int overlayIndex;
    // Set once the walk of state 19 reaches targetX, targetY.
    public boolean atTarget;
    public int stamina;
    public int morale;
    public int turnRate;
    public int homePosition;
    public int paletteBase;
    public int skinIndex;
    public int speed;
    // Read by Entity.findNearestIndex: the unit faces away from the basket it attacks.
    public boolean reversed;
    public byte[] attributes;

    // Frames since setState.
    int stateTime;
    // Frames until the computer's next decision, and its dribble goal.
    int decideTime;
    int driveX;
    int driveY;
    // Frames the pass key has been held.
    int fireTime;
    int stealTime;
    // The jump in progress: frame, length (0 = on the ground) and height.
    int jumpTime;
    int jumpLength;
    int jumpHeight;
    // The shot in hand: its animation (getShotKind), whether it has left the hand, and the
    // timing bonus in percent.
    int shotKind = ANIM_SHOOT;
    boolean released;
    int quality;
    // setPhase's mode and the frames it has left.
    int aiPhase;
    int phaseTime;

    // Frames the ten units have been in state 36 together.
    static int flowTime;

    // Left, top, right, bottom offsets (8.8) that Entity.overlaps gives every entity.
    static final int[] collisionBox = new int[] {-1536, -768, 1536, 768};
    static int maxStamina;
    // maxStamina for each GameCanvas.quarterLength 0-3 (quarter length).
    static final int[] staminaLevels = new int[] {600, 1800, 3600, 4300};
    // Percentages for the CPU side's ratings, by GameCanvas.difficulty 0-2.
    static final int[] difficultyScale = new int[] {80, 95, 110};
    // Player ids (team * 10 + slot): the contest list (mode 16) and the training list (mode 8).
    // The first ten make the team when teams are not custom; entries from 5 on are unlocked one
    // by one; in mode 16 entries 2k and 2k+1 are the opponents of tier k. Chosen values: one
    // player each from the even teams (mode 16) and the odd teams (mode 8).
    static final int[] contestLineup = new int[] {2, 22, 42, 62, 82, 102, 122, 142, 162, 182, 202, 222, 242, 262, 282};
    static final int[] trainingLineup = new int[] {11, 31, 51, 71, 91, 111, 131, 151, 171, 191, 211, 231, 251, 271, 291};
    // Contest scores: totals in 0-1, side A per round in 2-6, side B in 7-11; new for each contest.
    static int[] contestScores = new int[12];
    // Training target score of each level 0-7.
    static final int[] targets = new int[] {8, 10, 11, 12, 13, 14, 15, 16};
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
    // The free throws the last foul gives, and whether they are being taken (GameCanvas.lineUpFreeThrows
    // to updateFreeThrow).
    static int freeThrowCount;
    static boolean foulPending;
    static boolean takingFreeThrows;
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
    static int tutorialBits;
    // The dribble beat, 0-17 (beginFrame).
    static int dribbleBeat;
    static int category;
    static int flag;
    static boolean resetPending;
    // Set by tutorial step 7 once its scripted players are in place.
    static boolean tutorialCue;
    // A pass target forced on its own team; -1 for none.
    static int pickIndex = -1;
    // The free throws' line-up (GameCanvas event 10 and lineUpFreeThrows): 0 while it waits, -1 to lay
    // it out, then 2, and 1 once the throws are taken or a period starts; any other value than 0
    // leaves the players be.
    static int lineupStep = 1;
    static boolean teamAlert;
    static int rowCounts;
    static int animOffset;
    static int iconIds;
    static int promoState;
    // Cleared by GameCanvas.setComboMode(0).
    static boolean comboActive;
    static boolean frameStarted;
}
