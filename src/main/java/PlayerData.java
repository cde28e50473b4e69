/*
 * Runs the hero as a state machine. updateIdle turns the keys into states through setState, update
 * moves and times the current state each frame and applies a pending hit through takeHit, strike
 * deals the current attack's blow once, and draw advances the animation and falls back to idle
 * when it ends. These methods share the state, the frame, the struck flag and several frame
 * timers. Energy pays for the specials through useEnergy, and hitEnemy feeds the combo counters
 * that update later closes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The hero: his stats, the keys in play (updateIdle), his moves and the blows he deals and takes.
 * States: 0 idle, 1 walk, 3 hurt, 4 knocked into the air, 5 lying, 6-9 the combo, 10 run,
 * 11 sliding slash, 12 jump, 17 fire pillar, 18 air slash, 20 dropping in, 28 gathering strength, 29 sword wave.
 */
public final class PlayerData extends Actor {
    /**
     * Indexed by state 0-29, this gives the row of Actor.sequences; state 10 runs sequence 2 and
     * state 28 sequence 12.
     */
    private static final int[] animationIds = {0, 1, 5, 3, 4, 5, 6, 7, 8, 9, 2, 11, 10, 0, 0, 0, 0, 11, 10, 0, 4, 0, 0, 0, 0, 0, 0, 0, 12, 11};
    // per state: damage and hit type of the blow (hit types as Enemy reads hitInfo[5])
    private static final int[][] blows = {{6, 8, 0}, {7, 8, 0}, {8, 10, 0}, {9, 14, 1}, {11, 12, 4}, {18, 12, 2}};
    private int score;
    private int power;
    private int bonusHp;
    private int energy;
    private int maxEnergy;
    private boolean furious;
    /**
     * Counts down from 350 frames in update, and the fury ends at 0.
     */
    private int fury;
    boolean comboRunning;
    int comboCount;
    int comboTimer;
    /**
     * comboCount counts landed blows; update stores it here when comboTimer runs out.
     */
    int maxCombo;
    boolean entering;
    int moveSpeed;
    int direction;
    int lane;
    /**
     * Counts the frames key 16 has been held and goes back to 0 on release.
     */
    private int holdTimer;
    private int tapKey;
    /**
     * The last direction pressed and a 6-frame window in which the same press again starts a run.
     */
    private int tapTimer;
    /**
     * Keeps strike to one blow per state entry; setState clears it.
     */
    private boolean struck;

    final int hp() {
        return hp;
    }

    final int maxHp() {
        return getMaxHp();
    }

    final int energy() {
        return energy;
    }

    final void setEnergy(int value) {
        energy = value < 0 ? 0 : value > maxEnergy ? maxEnergy : value;
    }

    final int maxEnergy() {
        return maxEnergy;
    }

    final void setMaxEnergy(int value) {
        maxEnergy = value;
    }

    final int power() {
        return power;
    }

    final void setPower(int value) {
        power = value;
    }

    final int bonusHp() {
        return bonusHp;
    }

    final void setBonusHp(int value) {
        bonusHp = value;
    }

    /** The hero's gold. */
    final int score() {
        return score;
    }

    final void setScore(int value) {
        score = value;
    }

    final boolean isFurious() {
        return furious;
    }

    final void setFurious(boolean f) {
        furious = f;
        fury = f ? 350 : 0;
    }

    final int furyValue() {
        return fury;
    }

    final boolean isDashing() {
        return state == 10;
    }

    final boolean isOnGround() {
        return posY >= 0;
    }

    final boolean isVulnerable() {
        return invincibleTimer == 0 && state != -1 && state != 4 && state != 5 && state != 20 && !entering;
    }

    public final void place(int slot, int kind, int newState, int x, int y, int z, int dir) {
        this.slot = slot;
        type = kind;
        posX = x;
        posY = y;
        posZ = z;
        visible = true;
        setHit(false);
        setFacing(dir, true);
        setSpeed(0, 0, 0);
        // Clearing state first makes setState see a change, so the frame always restarts at 0.
        state = -1;
        setState(newState);
    }

    public final void setState(int s) {
        // Entering the state already running keeps the frame unless its animation has finished, so
        // calling setState(1) each walking frame does not restart the walk cycle.
        if (s != state || isAnimationDone()) {
            frame = 0;
        }
        state = s;
        struck = false;
        setAnimation(0, animationIds[s]);
        switch (s) {
            case 0: {
                canIdle = true;
                setSpeed(0, 0, 0);
                break;
            }
            case 1:
            case 28: {
                canIdle = true;
                break;
            }
            case 10: {
                canIdle = true;
                // The run's direction, which updateIdle compares with the held key to end the run.
                direction = facing;
                break;
            }
            case 3:
            case 12:
            case 18: {
                canIdle = false;
                break;
            }
            case 4: {
                startAirborne();
                break;
            }
            case 5: {
                canIdle = false;
                // He lies 12 frames before rising or blinking out.
                stateTimer = 12;
                setSpeed(0, 0, 0);
                break;
            }
            case 11: {
                canIdle = true;
                setSpeed(10, 0, 0);
                break;
            }
            case 17:
            case 29: {
                startAttack();
                // The fire pillar appears on the ground 50 ahead of him, and the sword wave flies
                // from chest height at speed 12 in the direction he faces.
                int i = FightCanvas.findFreeSlot(FightCanvas.explosions);
                if (i >= 0) {
                    if (s == 17) {
                        FightCanvas.explosions[i].spawn(i, 6, 0, posX + (facing == 1 ? 50 : -50), 0, posZ, 0, 0, 0, facing, 0);
                    } else {
                        FightCanvas.explosions[i].spawn(i, 0, 0, posX, posY - 30, posZ, 12, 0, 0, facing, 0);
                    }
                }
                break;
            }
            case 20: {
                canIdle = false;
                setGravity(2);
                // Dropping in grants 30 frames of invincibility, and isVulnerable also excludes
                // this state.
                invincibleTimer = 30;
                break;
            }
            default: {
                startAttack();
            }
        }
    }

    /** The keys, each frame of play while the hero is free to act. */
    final void updateIdle() {
        if (tapTimer > 0) {
            --tapTimer;
        }
        // When both direction keys are held, key 4 wins.
        int dirKey = FightCanvas.isKeyHeld(4) ? 4 : FightCanvas.isKeyHeld(8) ? 8 : 0;
        if (FightCanvas.consumeKey(4) || FightCanvas.consumeKey(8)) {
            // Two presses of the same direction within 6 frames, while idle or walking, start a
            // run that way.
            if (tapTimer > 0 && tapKey == dirKey && (state == 0 || state == 1)) {
                direction = dirKey == 8 ? 1 : 0;
                setFacing(direction, true);
                setState(10);
            }
            tapKey = dirKey;
            tapTimer = 6;
        }
        holdTimer = FightCanvas.isKeyHeld(16) ? holdTimer + 1 : 0;
        boolean free = state == 0 || state == 1 || state == 10 || state == 28;
        // Releasing the held attack key while gathering fires the wave for 40 energy, or otherwise
        // returns to idle.
        if (state == 28 && holdTimer == 0) {
            if (useEnergy(40)) {
                setState(29);
            } else {
                setState(0);
            }
        } else if (FightCanvas.consumeKey(16)) {
            if (free) {
                setState(6);
            } else if (state >= 6 && state < 9 && frame >= frames.length >> 1) {
                strike(); // this blow lands before the next starts (Actor.updateAll strikes later in the frame)
                setState(state + 1);
            }
        } else if (free && holdTimer > 6) {
            setState(28);
        } else if (free && (FightCanvas.consumeKey(64) || FightCanvas.consumeKey(128))) {
            // Facing must be set before setSpeed, which signs x by it. jumpSpeed(3, 50) sums 3, 6,
            // ... until the climb reaches 50 (63 after six steps), giving -18.
            setFacing(FightCanvas.isKeyHeld(64) ? 0 : 1, true);
            setState(12);
            setGravity(3);
            setSpeed(4, jumpSpeed(3, 50), 0);
        } else if (free && FightCanvas.consumeKey(256)) {
            // The fire pillar costs 50 energy.
            if (useEnergy(50)) {
                setState(17);
            }
        } else if (free && FightCanvas.consumeKey(512)) {
            // A run turns into the sliding slash; otherwise he leaps straight up, with
            // jumpSpeed(2, 60) giving -16.
            if (useEnergy(30)) {
                if (state == 10) {
                    setState(11);
                } else {
                    setState(18);
                    setGravity(2);
                    setSpeed(0, jumpSpeed(2, 60), 0);
                }
            }
        } else if (state == 10) {
            // The run keeps speed 8 only while the key of its direction is held.
            if (dirKey != (direction == 1 ? 8 : 4)) {
                setState(0);
            } else {
                setSpeed(8, 0, 0);
            }
        } else if (state == 0 || state == 1) {
            // Key 1 moves toward smaller depth and key 2 toward larger, at 2 a frame.
            int vz = FightCanvas.isKeyHeld(1) ? -2 : FightCanvas.isKeyHeld(2) ? 2 : 0;
            if (dirKey == 0 && vz == 0) {
                setState(0);
            } else {
                if (dirKey != 0) {
                    setFacing(dirKey == 8 ? 1 : 0, true);
                }
                setState(1);
                // Without a direction key, he moves only in depth.
                setSpeed(dirKey == 0 ? 0 : 4, 0, vz);
            }
        }
    }

    /** A special costs energy, or life when the energy is short. */
    private boolean useEnergy(int cost) {
        if (energy >= cost) {
            setEnergy(energy - cost);
            return true;
        }
        // Life pays half the cost and must exceed it, so a special never kills him; with cost 40,
        // energy 10 and hp 30, hp drops to 10.
        if (hp > cost >> 1) {
            setHp(hp - (cost >> 1));
            return true;
        }
        return false;
    }

    final void updatePhysics() {
        update();
    }

    /** Moves and times the hero's state, each frame of the demo and of play. */
    final void update() {
        if (state == -1) {
            return;
        }
        if (invincibleTimer > 0) {
            --invincibleTimer;
        }
        // takeHit sets comboTimer to 1, so a hit closes the combo on the next update.
        if (comboTimer > 0 && --comboTimer == 0) {
            if (comboCount > maxCombo) {
                maxCombo = comboCount;
            }
            comboCount = 0;
            comboRunning = false;
        }
        if (furious && --fury <= 0) {
            setFurious(false);
        }
        // A pending hit is handled before moving, so its knockback speed already applies this
        // frame.
        if (isHit()) {
            takeHit();
        }
        int oldX = posX;
        switch (state) {
            case 1:
            case 10:
            case 11: {
                move();
                break;
            }
            case 3: {
                move();
                // Once the timer runs out, draw may return him to idle at the end of the
                // animation.
                if (--stateTimer <= 0) {
                    canIdle = true;
                }
                break;
            }
            case 4:
            case 12:
            case 18:
            case 20: {
                move();
                posY += speedY;
                speedY += getGravity();
                // Landing from a knock-up leaves him lying; any other landing puts him back to
                // idle.
                if (posY >= 0) {
                    posY = 0;
                    if (state == 4) {
                        setState(5);
                    } else {
                        setState(0);
                    }
                }
                break;
            }
            case 5: {
                if (--stateTimer > 0) {
                    break;
                }
                if (hp <= 0) {
                    // When dead, he blinks for blinkTimer frames (20, set by takeDamage) and then
                    // costs a life.
                    visible = blinkTimer % 2 == 0;
                    if (--blinkTimer <= 0) {
                        state = -1;
                        FightCanvas.loseLife();
                    }
                } else {
                    // Rising grants 30 frames of invincibility.
                    invincibleTimer = 30;
                    setState(0);
                }
                break;
            }
        }
        // This is the x distance actually moved this frame, which can be less than speedX at the
        // scroll edge.
        moveSpeed = posX - oldX;
        effects.follow(posX, posY, posZ);
    }

    private void move() {
        // The point 16 ahead in the direction of motion is what canScroll tests.
        int edge = posX + (speedX > 0 ? 16 : -16);
        if (speedX != 0 && FightCanvas.canScroll(edge, speedX)) {
            posX += speedX;
            // the screen follows at most 4 a frame: a step takes the hero at most 4 past its edge (16 in),
            // where the screen brings him back; running or sliding faster, he stops there
            if (speedX > 0 && posX > FightCanvas.scrollX + FightCanvas.screenWidth - 16 + 4) {
                posX = Math.max(posX - speedX, FightCanvas.scrollX + FightCanvas.screenWidth - 16 + 4);
            } else if (speedX < 0 && posX < FightCanvas.scrollX + 16 - 4) {
                posX = Math.min(posX - speedX, FightCanvas.scrollX + 16 - 4);
            }
        }
        if (FightCanvas.isInView(posZ + speedZ)) {
            posZ += speedZ;
        }
    }

    private void takeHit() {
        setHit(false);
        // Every 10 bonusHp take 1 off the damage, with a floor of 1; a hit of 12 with bonusHp 35
        // does 9.
        int damage = hitInfo[4] - bonusHp / 10;
        takeDamage(damage < 1 ? 1 : damage);
        // He is moved away from the attacker while his sprite turns to face the blow.
        setFacing(posX < hitInfo[0] ? 0 : 1, false);
        comboTimer = 1;
        // Death or any non-zero hit type knocks him into the air; otherwise he slides back 2 a
        // frame for 4 frames.
        if (hp <= 0 || hitInfo[5] != 0) {
            setState(4);
            FightCanvas.startShake(2);
            FightCanvas.startVibrate(2, 6);
        } else {
            setState(3);
            stateTimer = 4;
            setSpeed(2, 0, 0);
        }
        invincibleTimer = 8;
        effects.spawn(hitInfo[6], posX, posY, posZ, facing, -30);
    }

    /** The blow of the current attack, once, on its middle frame: enemies and animals in reach are hit. */
    final void strike() {
        int[] blow = null;
        // The last row matching the state wins; states without a row, such as the fire pillar,
        // deal no blow here.
        for (int i = 0; i < blows.length; ++i) {
            if (blows[i][0] == state) {
                blow = blows[i];
            }
        }
        if (blow == null || struck || frame < frames.length >> 1) {
            return;
        }
        struck = true;
        for (int i = 0; i < FightCanvas.enemies.length; ++i) {
            Enemy e = FightCanvas.enemies[i];
            // The sliding slash reaches 40 and the other blows 55.
            if (e != null && e.isActive() && e.isVisible() && e.isVulnerable() && reaches(e, state == 11 ? 40 : 55)) {
                hitEnemy(e, blow[1], blow[2]);
            }
        }
        for (int i = 0; i < FightCanvas.animals.length; ++i) {
            Animal a = FightCanvas.animals[i];
            // An animal in reach is removed at once, except animalType 4. Its centre is box[0]
            // plus half of box[2], and box[4] gives its depth.
            if (a == null || !a.isActive() || a.animalType == 4) {
                continue;
            }
            int[] box = a.getBounds();
            int dx = facing == 1 ? box[0] + (box[2] >> 1) - posX : posX - box[0] - (box[2] >> 1);
            if (dx >= -10 && dx <= 55 + (box[2] >> 1) && Math.abs(box[4] - posZ) <= 20) {
                a.state = -1;
                effects.spawn(0, posX + (facing == 1 ? 30 : -30), posY, posZ, facing, -30);
            }
        }
    }

    /** A blow of the hero lands: the weapon adds its power, the fury doubles it and sets it on fire; the combo goes on. */
    final void hitEnemy(Enemy e, int damage, int hitType) {
        // With power 5, a blow of 8 does 13, or 26 in fury. Fury also sets the effect type to 1,
        // and the last argument is 1 when he is in the air.
        damage += power;
        if (furious) {
            damage <<= 1;
        }
        e.hitBy(posX, damage, hitType, furious ? 1 : 0, posY < 0 ? 1 : 0);
        ++comboCount;
        comboTimer = 25;
        comboRunning = true;
    }

    final void draw(Graphics g) {
        if (state == -1) {
            return;
        }
        drawShadow(g, 30);
        // During invincibility he is drawn only on even timer values, so he blinks.
        if (invincibleTimer == 0 || invincibleTimer % 2 == 0) {
            super.draw(g);
        }
        if (furious) {
            drawFrame(g, 3, 9);
        }
        effects.draw(g);
        // Animations advance here, one step per draw.
        nextFrame();
        if (isAnimationDone()) {
            // Idle loops; gathering loops while the key is held; a run loops while its direction
            // is held. Other finished animations return to idle only when canIdle is set, and the
            // rest hold their last frame.
            if (state == 0 || state == 28 && holdTimer > 0 || state == 10 && FightCanvas.isKeyHeld(direction == 1 ? 8 : 4)) {
                frame = 0;
            } else if (canIdle) {
                setState(0);
            }
        }
    }
}
