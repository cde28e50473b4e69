/*
 * Runs one enemy of the fight scene as a state machine over the fields it shares with Actor. Each
 * update call first lets a pending hit play out (shake, damage and a knock-back chosen from
 * hitInfo), then runs the code for the current state; state 0 holds the random AI that picks
 * walks, attacks, charges and scripted shot patterns. render draws the enemy and its effects,
 * advances the frame and drops the enemy back to state 0 once the animation is done and canIdle is
 * set, so setState and canIdle together decide how long each action lasts. Entering state 2
 * through setState hides the enemy, reports its type to FightCanvas.quests outside the demo and
 * places a drop. The static loaders read enemy data resources into fields shared by every Enemy.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor
{
    // per enemy type: ids spawned on death, picked at random; -1 spawns nothing
    private int[][] drops;
    
    
    /**
     * Row length read as the first int of enemyInfoSkip by loadInfo; static, so one value serves
     * all enemies.
     */
    static int rowLength;
    /**
     * Shorts of the entry chosen in loadEnemyData; each load replaces the array for every Enemy.
     */
    static short[] infoData;
    /**
     * Byte offsets into enemyInfo, one per entry, filled by loadInfo before loadEnemyData reads
     * them.
     */
    private static int[] infoOffsets;
    /**
     * Set through setConfined. When a confined enemy enters state 2 it calls
     * FightCanvas.setCleared(true) and spawns a Pickup instead of rolling drops. While airborne
     * with no hp left it is held inside the visible area, and it is not vulnerable in state 9.
     */
    boolean confined;
    /**
     * Distance left in a charge, set by the AI to the x gap plus 40 and worn down by update case
     * 9.
     */
    private int chargeTimer;
    
    
    /**
     * Sets up the drop table and leaves the enemy hidden and unlinked until a caller gives it a
     * type and a state.
     */
    public Enemy() {
        // Rows are indexed by type from 0 to 12. Row 0 is empty. Rows 1 to 12 start with ids 0, 1,
        // 4 and 5, and the rest of each row is -1. Rows 4 and 5 carry one more entry at the end (3
        // and 2), which the quest check in setState can force.
        this.drops = new int[][] { new int[0], new int[] { 0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, new int[] { 0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, new int[] { 0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, new int[] { 0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3 }, new int[] { 0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2 }, new int[] { 0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, new int[] { 0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, new int[] { 0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, new int[] { 0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, new int[] { 0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, new int[] { 0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, new int[] { 0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };
        // The state is assigned directly rather than through setState, so building an enemy does
        // not hide it, roll a drop, report a quest or call setCleared.
        this.state = 2;
        this.linkIndex = -1;
    }
    
    /**
     * Every state change resets frame to 0 and loads the animation for this type and the new state
     * from Actor.animationIds before the per-state setup runs. States 0, 5 and 20 overwrite the
     * speed here, so callers that want their own speed for those states set it after this call, as
     * the hit code does.
     */
    public final void setState(final int status) {
        this.frame = 0;
        this.state = status;
        this.setAnimation(Actor.animations[this.type], Actor.animationIds[this.type][this.state]);
        switch (this.state) {
            case 3:
            case 4:
            // States 3, 4 and 21 begin airborne motion through startAirborne. update then runs
            // updateAirborne for 4 and 21 and the stagger countdown for 3.
            case 21: {
                this.startAirborne();
                break;
            }
            case 5: {
                this.setSpeed(0, 0, 0);
                break;
            }
            case 0: {
                // Entering state 0 clears stateTimer and speed and sets canIdle, so render can
                // pick the next action as soon as the idle animation ends.
                this.stateTimer = 0;
                this.canIdle = true;
                this.setSpeed(0, 0, 0);
                break;
            }
            case 2: {
                if (this.confined) {
                    FightCanvas.setCleared(true);
                }
                // Quest progress is only reported outside the demo.
                if (!FightCanvas.demoRunning) {
                    FightCanvas.quests.add(2, this.type);
                }
                // The enemy is hidden and linkIndex reset before any drop is placed, for confined
                // and normal enemies alike.
                setVisible(false);
                this.linkIndex = -1;
                // A confined enemy gets a Pickup at its last position and skips the drop table
                // entirely.
                if (this.confined) {
                    Pickup.spawn(this.posX, this.posY, this.posZ);
                    break;
                }
                if (FightCanvas.pickups != null) {
                    // A slot index of -1 from findFreeSlot means the pickup pool is full, and no
                    // drop is made.
                    final int index = FightCanvas.findFreeSlot(FightCanvas.pickups);
                    if (index != -1) {
                        // The roll is bounded by the row length minus one rather than the full
                        // length. Example for type 1: the row ends in -1, so a quest node of event
                        // type 1 whose extra value is -1 forces kind -1 and nothing drops. For
                        // type 4 the row ends in 3, and a matching event with extra value 3 forces
                        // kind 3.
                        int kind = this.drops[this.type][GameUtil.randomInt(this.drops[this.type].length - 1)];
                        final int node = QuestEngine.getCurrentNode();
                        final int eventType = QuestEngine.getEventType(node);
                        final int eventExtra = QuestEngine.getEventExtra(node);
                        // a matching quest event forces the last entry of the table
                        if (eventType == 1 && eventExtra == this.drops[this.type][this.drops[this.type].length - 1]) {
                            kind = this.drops[this.type][this.drops[this.type].length - 1];
                        }
                        // A kind of -1 leaves the free slot untouched.
                        if (kind != -1) {
                            FightCanvas.pickups[index].init(index, kind, this.posX, this.posY, this.posZ);
                        }
                    }
                    break;
                }
                break;
            }
            case 20: {
                // State 20 starts a fall under gravity 2 with canIdle cleared; update case 20
                // lands it and moves on to state 26.
                this.setGravity(2);
                this.setSpeed(0, 4, 0);
                this.canIdle = false;
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9: {
                // States 6 to 9 all begin through startAttack; in update, 8 fires a projectile at
                // its last frame and 9 runs the charge.
                this.startAttack();
                break;
            }
        }
    }
    
    /**
     * Adds the current speeds to the position. x and y always move, but z only moves when
     * FightCanvas.isInView accepts the new depth, so a depth walk stops there while sideways
     * motion goes on.
     */
    private void move() {
        this.posY += this.speedY;
        this.posX += this.speedX;
        if (FightCanvas.isInView(this.posZ + this.speedZ)) {
            this.posZ += this.speedZ;
        }
    }
    
    /**
     * Advances the enemy by one step: shake or hit reaction first, then invincibility, then the
     * code for the current state, and finally the effects.
     */
    public final void update() {
        // while shaking from a hit, jitter sideways and skip the rest of the update
        int shake = 0;
        if (this.shakeTimer > 0) {
            switch (this.facing) {
                case 0: {
                    shake = ((this.shakeTimer % 2 != 0) ? -1 : 1);
                    break;
                }
                case 1: {
                    shake = ((this.shakeTimer % 2 == 0) ? -1 : 1);
                    break;
                }
            }
            this.posX += shake;
            --this.shakeTimer;
            // shake is reused as a flag here, so a jitter of -1 or +1, and also a facing outside 0
            // and 1 (jitter 0), all end up as 1. frame is stepped back once on each shaking tick,
            // while render keeps calling nextFrame.
            shake = 1;
            --this.frame;
        }
        else {
            // Resets a non-positive timer to exactly 0.
            this.shakeTimer = 0;
        }
        if (shake == 0) {
            // A pending hit is read from hitInfo: index 0 is the attacker's x, 4 the damage, 5 the
            // hit type, 6 the effect type, and 7 picks state 21 over state 4 for the knock-back.
            if (isHit()) {
                final int attackerX = this.hitInfo[0];
                final int damage = this.hitInfo[4];
                final int hitType = this.hitInfo[5];
                int effectType = this.hitInfo[6];
                final int airborneFlag = this.hitInfo[7];
                // Facing is set from the attacker's side, with false as the second argument. An
                // attacker at the same x leaves facing unchanged, and the effect direction below
                // follows whatever facing results.
                if (this.posX < attackerX) {
                    this.setFacing(0, false);
                }
                else if (this.posX > attackerX) {
                    this.setFacing(1, false);
                }
                int effectDir = this.facing;
                int effectOffset = -30;
                // A shakeTimer of 2 gives two jitter ticks on the following updates. For facing 0,
                // timer 2 moves x by +1 and timer 1 by -1, so the enemy ends where it started;
                // facing 1 mirrors this. The hit's own state change still runs in this call.
                this.shakeTimer = 2;
                // Damage is applied before the switch, so the hp tests below see the new hp.
                this.takeDamage(damage);
                // Both knock states run updateAirborne in update and both start airborne motion in
                // setState. In this class they differ only in the animation id looked up for the
                // state.
                final int knockState = (airborneFlag != 0) ? 21 : 4;
                switch (hitType) {
                    case 0: {
                        // If the hit empties hp, the enemy goes into the knock state with gravity
                        // 1. A survivor gets state 3, a stagger of 10 countdown ticks, and canIdle
                        // is cleared so render cannot end it early; case 3 in update sets canIdle
                        // again when the timer runs out.
                        if (this.hp <= 0) {
                            this.setState(knockState);
                            this.setGravity(1);
                            this.setSpeed(2, this.jumpSpeed(this.getGravity(), 5), 0);
                            this.canIdle = false;
                        }
                        else {
                            this.setState(3);
                            this.stateTimer = 10;
                            this.canIdle = false;
                        }
                        // An enemy already above ground (posY < 0) overrides either result with a
                        // side speed of 10 at gravity 2, so it is never left staggering in
                        // mid-air.
                        if (this.posY < 0) {
                            this.setState(knockState);
                            this.setGravity(2);
                            this.setSpeed(10, this.jumpSpeed(this.getGravity(), 5), 0);
                            this.canIdle = false;
                            break;
                        }
                        break;
                    }
                    // Hit types 1 and 2 differ only in their numbers: side speed 3 with
                    // jumpSpeed(2, 10), and side speed 1 with jumpSpeed(2, 40).
                    case 1: {
                        this.setState(knockState);
                        this.setGravity(2);
                        this.setSpeed(3, this.jumpSpeed(this.getGravity(), 10), 0);
                        this.canIdle = false;
                        break;
                    }
                    case 2: {
                        this.setState(knockState);
                        this.setGravity(2);
                        this.setSpeed(1, this.jumpSpeed(this.getGravity(), 40), 0);
                        this.canIdle = false;
                        break;
                    }
                    // The effect direction is a randomInt(100) < 50 coin flip rather than the
                    // facing, and the offset is -25. An airborne target gets gravity 1 with
                    // jumpSpeed(1, 20) and side speed 1; a grounded one gets gravity 2, side speed
                    // 10 and jumpSpeed(2, 5).
                    case 3: {
                        this.setState(knockState);
                        effectDir = 0;
                        if (GameUtil.randomInt(100) < 50) {
                            effectDir = 1;
                        }
                        effectOffset = -25;
                        if (this.posY < 0) {
                            this.setGravity(1);
                            this.setSpeed(1, this.jumpSpeed(this.getGravity(), 20), 0);
                        }
                        else {
                            this.setGravity(2);
                            this.setSpeed(10, this.jumpSpeed(this.getGravity(), 5), 0);
                        }
                        this.canIdle = false;
                        break;
                    }
                    case 4: {
                        // On the first branch an active enemy is sent off at side speed 50 with
                        // effect type 2, and hitInfo[5] stays 4, so updateAirborne bounces it off
                        // the view edges. An inactive enemy only has hitInfo[5] rewritten to 1 and
                        // keeps its state. The other branch is the hit type 1 knock-back, again
                        // with hitInfo[5] set to 1 so the landing takes the plain path.
                        if (GameUtil.randomInt(100) < 50) {
                            if (this.isActive()) {
                                effectType = 2;
                                effectOffset = -20;
                                this.setState(knockState);
                                this.setSpeed(50, 0, 0);
                                this.canIdle = false;
                                break;
                            }
                            this.hitInfo[5] = 1;
                            break;
                        }
                        this.setState(knockState);
                        this.setGravity(2);
                        this.setSpeed(3, this.jumpSpeed(this.getGravity(), 10), 0);
                        this.hitInfo[5] = 1;
                        this.canIdle = false;
                        break;
                    }
                    // setSpeed(15, 30, 0) is used without touching gravity. hitInfo[5] stays 5,
                    // which makes the landing in updateAirborne start a screen vibration.
                    case 5: {
                        this.setState(knockState);
                        this.setSpeed(15, 30, 0);
                        this.canIdle = false;
                        break;
                    }
                }
                // One effect spawns for every processed hit, after the state change. setHit(false)
                // then clears the pending hit so it is not read again.
                this.effects.spawn(effectType, this.posX, this.posY, this.posZ, effectDir, effectOffset);
                setHit(false);
            }
            // The countdown runs once per update that is not spent shaking. isVulnerable needs the
            // timer at exactly 0, and the clamp ensures it settles there.
            if (this.invincibleTimer > 0) {
                --this.invincibleTimer;
                if (this.invincibleTimer <= 0) {
                    this.invincibleTimer = 0;
                }
            }
            switch (this.state) {
                case 0: {
                    // The AI runs only outside the demo; in demo mode an idle enemy leaves state 0
                    // only through other code such as a hit.
                    if (!FightCanvas.demoRunning) {
                        // aiTypes maps the enemy type to one of the behaviours below. Types 0 to 2
                        // only walk and attack, 3 to 5 also play shot patterns through shoot, and
                        // any other value does nothing.
                        final int aiType = Actor.aiTypes[this.type];
                        final Enemy enemy = this;
                        final int playerX = FightCanvas.player.posX;
                        final int playerZ = FightCanvas.player.posZ;
                        // a plain break falls through to the chase, "break aiDone" skips it
                        aiDone: {
                            switch (aiType) {
                                case 0: {
                                    // isOnScreen(-20) requires the enemy to be at least 20 units
                                    // inside the view. Failing it leads to the plain break and
                                    // from there to chase.
                                    if (!enemy.isOnScreen(-20)) {
                                        break;
                                    }
                                    final int roll = GameUtil.randomInt(100);
                                    // A roll of 50 or more starts a walk. setState(1) comes first
                                    // because it resets frame and animation; facing and speed are
                                    // chosen after it. The walk lasts until render sees the
                                    // animation done and returns the enemy to state 0.
                                    if (roll >= 50) {
                                        enemy.setState(1);
                                        final int turnRoll = GameUtil.randomInt(100);
                                        // A turn roll of 20 or more gives the facing the attack
                                        // branches use for this side of the player. From 10 to 19
                                        // it gives the opposite facing, and below 10 it gives the
                                        // opposite facing again but with false as setFacing's
                                        // second argument.
                                        if (turnRoll >= 20) {
                                            if (enemy.posX < playerX) {
                                                enemy.setFacing(1, true);
                                            }
                                            else {
                                                enemy.setFacing(0, true);
                                            }
                                        }
                                        else if (turnRoll >= 10) {
                                            if (enemy.posX < playerX) {
                                                enemy.setFacing(0, true);
                                            }
                                            else {
                                                enemy.setFacing(1, true);
                                            }
                                        }
                                        else if (enemy.posX < playerX) {
                                            enemy.setFacing(0, false);
                                        }
                                        else {
                                            enemy.setFacing(1, false);
                                        }
                                        // On a move roll of 50 or more the enemy drifts in depth
                                        // at 2 toward the player's z, using -2 when the depths are
                                        // equal. Otherwise it walks sideways with setSpeed(3, 0,
                                        // 0).
                                        final int moveRoll = GameUtil.randomInt(100);
                                        if (moveRoll >= 50) {
                                            if (enemy.posZ < playerZ) {
                                                enemy.setSpeed(0, 0, 2);
                                            }
                                            else {
                                                enemy.setSpeed(0, 0, -2);
                                            }
                                        }
                                        else {
                                            enemy.setSpeed(3, 0, 0);
                                        }
                                    }
                                    else if (roll >= 40 && Math.abs(enemy.posX - playerX) <= 60 && Math.abs(enemy.posZ - playerZ) <= 15) {
                                        if (enemy.posX < playerX) {
                                            enemy.setFacing(1, true);
                                        }
                                        else {
                                            enemy.setFacing(0, true);
                                        }
                                        enemy.setState(Actor.attackStates[enemy.type][GameUtil.randomInt(Actor.attackStates[enemy.type].length)]);
                                        break aiDone;
                                    }
                                    break aiDone;
                                }
                                // Same shape as type 0 with other odds. A turn roll of 80 or more
                                // gives the attack facing, 40 to 79 the opposite, and below 40 the
                                // opposite with false. A move roll of 60 or more moves in depth at
                                // 3, and sideways walks use speed 4.
                                case 1: {
                                    if (!enemy.isOnScreen(-20)) {
                                        break;
                                    }
                                    final int roll = GameUtil.randomInt(100);
                                    if (roll >= 50) {
                                        enemy.setState(1);
                                        final int turnRoll = GameUtil.randomInt(100);
                                        if (turnRoll >= 80) {
                                            if (enemy.posX < playerX) {
                                                enemy.setFacing(1, true);
                                            }
                                            else {
                                                enemy.setFacing(0, true);
                                            }
                                        }
                                        else if (turnRoll >= 40) {
                                            if (enemy.posX < playerX) {
                                                enemy.setFacing(0, true);
                                            }
                                            else {
                                                enemy.setFacing(1, true);
                                            }
                                        }
                                        else if (enemy.posX < playerX) {
                                            enemy.setFacing(0, false);
                                        }
                                        else {
                                            enemy.setFacing(1, false);
                                        }
                                        final int moveRoll = GameUtil.randomInt(100);
                                        if (moveRoll >= 60) {
                                            if (enemy.posZ < playerZ) {
                                                enemy.setSpeed(0, 0, 3);
                                            }
                                            else {
                                                enemy.setSpeed(0, 0, -3);
                                            }
                                        }
                                        else {
                                            enemy.setSpeed(4, 0, 0);
                                        }
                                    }
                                    else if (roll >= 30 && Math.abs(enemy.posZ - playerZ) <= 15 && Math.abs(enemy.posX - playerX) >= 60) {
                                        if (enemy.posX < playerX) {
                                            enemy.setFacing(1, true);
                                        }
                                        else {
                                            enemy.setFacing(0, true);
                                        }
                                        enemy.setSpeed(7, 0, 0);
                                        // chargeTimer is the x gap plus 40. With a gap of 100 it
                                        // starts at 140, and if speedX stays at 7, case 9 wears it
                                        // down in 20 moving ticks.
                                        enemy.chargeTimer = Math.abs(enemy.posX - playerX) + 40;
                                        enemy.canIdle = false;
                                        enemy.setState(Actor.attackStates[enemy.type][GameUtil.randomInt(Actor.attackStates[enemy.type].length)]);
                                        break aiDone;
                                    }
                                    break aiDone;
                                }
                                // Walks only on rolls of 70 or more. A turn roll of 70 or more
                                // gives the attack facing, 50 to 69 the opposite, and below 50 the
                                // opposite with false; depth moves need a move roll of 70. Rolls
                                // of 50 to 69 attack a player at least 60 away on x and within 15
                                // on z, with no charge setup, so chargeTimer keeps its last value.
                                case 2: {
                                    if (!enemy.isOnScreen(-20)) {
                                        break;
                                    }
                                    final int roll = GameUtil.randomInt(100);
                                    if (roll >= 70) {
                                        enemy.setState(1);
                                        final int turnRoll = GameUtil.randomInt(100);
                                        if (turnRoll >= 70) {
                                            if (enemy.posX < playerX) {
                                                enemy.setFacing(1, true);
                                            }
                                            else {
                                                enemy.setFacing(0, true);
                                            }
                                        }
                                        else if (turnRoll >= 50) {
                                            if (enemy.posX < playerX) {
                                                enemy.setFacing(0, true);
                                            }
                                            else {
                                                enemy.setFacing(1, true);
                                            }
                                        }
                                        else if (enemy.posX < playerX) {
                                            enemy.setFacing(0, false);
                                        }
                                        else {
                                            enemy.setFacing(1, false);
                                        }
                                        final int moveRoll = GameUtil.randomInt(100);
                                        if (moveRoll >= 70) {
                                            if (enemy.posZ < playerZ) {
                                                enemy.setSpeed(0, 0, 3);
                                            }
                                            else {
                                                enemy.setSpeed(0, 0, -3);
                                            }
                                        }
                                        else {
                                            enemy.setSpeed(4, 0, 0);
                                        }
                                    }
                                    else if (roll >= 50 && Math.abs(enemy.posZ - playerZ) <= 15 && Math.abs(enemy.posX - playerX) >= 60) {
                                        if (enemy.posX < playerX) {
                                            enemy.setFacing(1, true);
                                        }
                                        else {
                                            enemy.setFacing(0, true);
                                        }
                                        enemy.setState(Actor.attackStates[enemy.type][GameUtil.randomInt(Actor.attackStates[enemy.type].length)]);
                                        break aiDone;
                                    }
                                    break aiDone;
                                }
                                case 3: {
                                    // While a shot pattern is running (patternDone false), every
                                    // idle tick hands control to shoot, which changes state
                                    // itself. The random choices below only run between patterns.
                                    if (!enemy.patternDone) {
                                        enemy.shoot(enemy.attackPattern);
                                        break aiDone;
                                    }
                                    if (!enemy.isOnScreen(-20)) {
                                        break;
                                    }
                                    final int roll = GameUtil.randomInt(100);
                                    if (roll >= 50) {
                                        enemy.setState(1);
                                        final int turnRoll = GameUtil.randomInt(100);
                                        if (turnRoll >= 20) {
                                            if (enemy.posX < playerX) {
                                                enemy.setFacing(1, true);
                                            }
                                            else {
                                                enemy.setFacing(0, true);
                                            }
                                        }
                                        else if (turnRoll >= 10) {
                                            if (enemy.posX < playerX) {
                                                enemy.setFacing(0, true);
                                            }
                                            else {
                                                enemy.setFacing(1, true);
                                            }
                                        }
                                        else if (enemy.posX < playerX) {
                                            enemy.setFacing(0, false);
                                        }
                                        else {
                                            enemy.setFacing(1, false);
                                        }
                                        final int moveRoll = GameUtil.randomInt(100);
                                        if (moveRoll >= 20) {
                                            if (enemy.posZ < playerZ) {
                                                enemy.setSpeed(0, 0, 3);
                                            }
                                            else {
                                                enemy.setSpeed(0, 0, -3);
                                            }
                                        }
                                        else {
                                            enemy.setSpeed(4, 0, 0);
                                        }
                                    }
                                    else if (roll >= 47) {
                                        final int group = Actor.patternGroups[enemy.type];
                                        final int pick = GameUtil.randomInt(Actor.patternKinds[group].length);
                                        enemy.attackPattern = Actor.patternKinds[group][pick];
                                        enemy.patternCount = Actor.patternCounts[group][pick];
                                        enemy.patternStep = 0;
                                        enemy.patternDone = false;
                                        break aiDone;
                                    }
                                    else {
                                        // Rolls of 25 to 46 use state 6 and 15 to 24 use state 7,
                                        // both only with the player within 60 on x and 15 on z.
                                        // Rolls of 10 to 14 charge with state 9 at a player at
                                        // least 60 away on x and within 15 on z, set up as for
                                        // type 1.
                                        if (roll >= 25) {
                                            if (Math.abs(enemy.posX - playerX) <= 60 && Math.abs(enemy.posZ - playerZ) <= 15) {
                                                if (enemy.posX < playerX) {
                                                    enemy.setFacing(1, true);
                                                }
                                                else {
                                                    enemy.setFacing(0, true);
                                                }
                                                enemy.setState(6);
                                                break aiDone;
                                            }
                                            break aiDone;
                                        }
                                        else if (roll >= 15) {
                                            if (Math.abs(enemy.posX - playerX) <= 60 && Math.abs(enemy.posZ - playerZ) <= 15) {
                                                if (enemy.posX < playerX) {
                                                    enemy.setFacing(1, true);
                                                }
                                                else {
                                                    enemy.setFacing(0, true);
                                                }
                                                enemy.setState(7);
                                                break aiDone;
                                            }
                                            break aiDone;
                                        }
                                        else {
                                            if (roll >= 10) {
                                                if (Math.abs(enemy.posX - playerX) >= 60 && Math.abs(enemy.posZ - playerZ) <= 15) {
                                                    if (enemy.posX < playerX) {
                                                        enemy.setFacing(1, true);
                                                    }
                                                    else {
                                                        enemy.setFacing(0, true);
                                                    }
                                                    enemy.setSpeed(7, 0, 0);
                                                    enemy.chargeTimer = Math.abs(enemy.posX - playerX) + 40;
                                                    enemy.canIdle = false;
                                                    enemy.setState(9);
                                                    break aiDone;
                                                }
                                                break aiDone;
                                            }
                                            // Rolls below 10 use state 8 at a distant player
                                            // within 15 in depth; update case 8 then spawns the
                                            // projectile set by bulletTypes for this type.
                                            if (Math.abs(enemy.posX - playerX) >= 60 && Math.abs(enemy.posZ - playerZ) <= 15) {
                                                if (enemy.posX < playerX) {
                                                    enemy.setFacing(1, true);
                                                }
                                                else {
                                                    enemy.setFacing(0, true);
                                                }
                                                enemy.setState(8);
                                                break aiDone;
                                            }
                                            break aiDone;
                                        }
                                    }
                                    break aiDone;
                                }
                                // Same branches and odds as type 3.
                                case 4: {
                                    if (!enemy.patternDone) {
                                        enemy.shoot(enemy.attackPattern);
                                        break aiDone;
                                    }
                                    if (!enemy.isOnScreen(-20)) {
                                        break;
                                    }
                                    final int roll = GameUtil.randomInt(100);
                                    if (roll >= 50) {
                                        enemy.setState(1);
                                        final int turnRoll = GameUtil.randomInt(100);
                                        if (turnRoll >= 20) {
                                            if (enemy.posX < playerX) {
                                                enemy.setFacing(1, true);
                                            }
                                            else {
                                                enemy.setFacing(0, true);
                                            }
                                        }
                                        else if (turnRoll >= 10) {
                                            if (enemy.posX < playerX) {
                                                enemy.setFacing(0, true);
                                            }
                                            else {
                                                enemy.setFacing(1, true);
                                            }
                                        }
                                        else if (enemy.posX < playerX) {
                                            enemy.setFacing(0, false);
                                        }
                                        else {
                                            enemy.setFacing(1, false);
                                        }
                                        final int moveRoll = GameUtil.randomInt(100);
                                        if (moveRoll >= 20) {
                                            if (enemy.posZ < playerZ) {
                                                enemy.setSpeed(0, 0, 3);
                                            }
                                            else {
                                                enemy.setSpeed(0, 0, -3);
                                            }
                                        }
                                        else {
                                            enemy.setSpeed(4, 0, 0);
                                        }
                                    }
                                    else if (roll >= 47) {
                                        final int group = Actor.patternGroups[enemy.type];
                                        final int pick = GameUtil.randomInt(Actor.patternKinds[group].length);
                                        enemy.attackPattern = Actor.patternKinds[group][pick];
                                        enemy.patternCount = Actor.patternCounts[group][pick];
                                        enemy.patternStep = 0;
                                        enemy.patternDone = false;
                                        break aiDone;
                                    }
                                    else {
                                        if (roll >= 25) {
                                            if (Math.abs(enemy.posX - playerX) <= 60 && Math.abs(enemy.posZ - playerZ) <= 15) {
                                                if (enemy.posX < playerX) {
                                                    enemy.setFacing(1, true);
                                                }
                                                else {
                                                    enemy.setFacing(0, true);
                                                }
                                                enemy.setState(6);
                                                break aiDone;
                                            }
                                            break aiDone;
                                        }
                                        else if (roll >= 15) {
                                            if (Math.abs(enemy.posX - playerX) <= 60 && Math.abs(enemy.posZ - playerZ) <= 15) {
                                                if (enemy.posX < playerX) {
                                                    enemy.setFacing(1, true);
                                                }
                                                else {
                                                    enemy.setFacing(0, true);
                                                }
                                                enemy.setState(7);
                                                break aiDone;
                                            }
                                            break aiDone;
                                        }
                                        else {
                                            if (roll >= 10) {
                                                if (Math.abs(enemy.posX - playerX) >= 60 && Math.abs(enemy.posZ - playerZ) <= 15) {
                                                    if (enemy.posX < playerX) {
                                                        enemy.setFacing(1, true);
                                                    }
                                                    else {
                                                        enemy.setFacing(0, true);
                                                    }
                                                    enemy.setSpeed(7, 0, 0);
                                                    enemy.chargeTimer = Math.abs(enemy.posX - playerX) + 40;
                                                    enemy.canIdle = false;
                                                    enemy.setState(9);
                                                    break aiDone;
                                                }
                                                break aiDone;
                                            }
                                            if (Math.abs(enemy.posX - playerX) >= 60 && Math.abs(enemy.posZ - playerZ) <= 15) {
                                                if (enemy.posX < playerX) {
                                                    enemy.setFacing(1, true);
                                                }
                                                else {
                                                    enemy.setFacing(0, true);
                                                }
                                                enemy.setState(8);
                                                break aiDone;
                                            }
                                            break aiDone;
                                        }
                                    }
                                    break aiDone;
                                }
                                // Same as type 3 except for rolls below 10. These use state 14
                                // whenever the player is within 60 on x, with z not tested, and
                                // update case 14 then fires through spawnBullets.
                                case 5: {
                                    if (!enemy.patternDone) {
                                        enemy.shoot(enemy.attackPattern);
                                        break aiDone;
                                    }
                                    if (!enemy.isOnScreen(-20)) {
                                        break;
                                    }
                                    final int roll = GameUtil.randomInt(100);
                                    if (roll >= 50) {
                                        enemy.setState(1);
                                        final int turnRoll = GameUtil.randomInt(100);
                                        if (turnRoll >= 20) {
                                            if (enemy.posX < playerX) {
                                                enemy.setFacing(1, true);
                                            }
                                            else {
                                                enemy.setFacing(0, true);
                                            }
                                        }
                                        else if (turnRoll >= 10) {
                                            if (enemy.posX < playerX) {
                                                enemy.setFacing(0, true);
                                            }
                                            else {
                                                enemy.setFacing(1, true);
                                            }
                                        }
                                        else if (enemy.posX < playerX) {
                                            enemy.setFacing(0, false);
                                        }
                                        else {
                                            enemy.setFacing(1, false);
                                        }
                                        final int moveRoll = GameUtil.randomInt(100);
                                        if (moveRoll >= 20) {
                                            if (enemy.posZ < playerZ) {
                                                enemy.setSpeed(0, 0, 3);
                                            }
                                            else {
                                                enemy.setSpeed(0, 0, -3);
                                            }
                                        }
                                        else {
                                            enemy.setSpeed(4, 0, 0);
                                        }
                                    }
                                    else if (roll >= 47) {
                                        final int group = Actor.patternGroups[enemy.type];
                                        final int pick = GameUtil.randomInt(Actor.patternKinds[group].length);
                                        enemy.attackPattern = Actor.patternKinds[group][pick];
                                        enemy.patternCount = Actor.patternCounts[group][pick];
                                        enemy.patternStep = 0;
                                        enemy.patternDone = false;
                                        break aiDone;
                                    }
                                    else {
                                        if (roll >= 25) {
                                            if (Math.abs(enemy.posX - playerX) <= 60 && Math.abs(enemy.posZ - playerZ) <= 15) {
                                                if (enemy.posX < playerX) {
                                                    enemy.setFacing(1, true);
                                                }
                                                else {
                                                    enemy.setFacing(0, true);
                                                }
                                                enemy.setState(6);
                                                break aiDone;
                                            }
                                            break aiDone;
                                        }
                                        else if (roll >= 15) {
                                            if (Math.abs(enemy.posX - playerX) <= 60 && Math.abs(enemy.posZ - playerZ) <= 15) {
                                                if (enemy.posX < playerX) {
                                                    enemy.setFacing(1, true);
                                                }
                                                else {
                                                    enemy.setFacing(0, true);
                                                }
                                                enemy.setState(7);
                                                break aiDone;
                                            }
                                            break aiDone;
                                        }
                                        else {
                                            if (roll >= 10) {
                                                if (Math.abs(enemy.posX - playerX) >= 60 && Math.abs(enemy.posZ - playerZ) <= 15) {
                                                    if (enemy.posX < playerX) {
                                                        enemy.setFacing(1, true);
                                                    }
                                                    else {
                                                        enemy.setFacing(0, true);
                                                    }
                                                    enemy.setSpeed(7, 0, 0);
                                                    enemy.chargeTimer = Math.abs(enemy.posX - playerX) + 40;
                                                    enemy.canIdle = false;
                                                    enemy.setState(9);
                                                    break aiDone;
                                                }
                                                break aiDone;
                                            }
                                            if (Math.abs(enemy.posX - playerX) <= 60) {
                                                if (enemy.posX < playerX) {
                                                    enemy.setFacing(1, true);
                                                }
                                                else {
                                                    enemy.setFacing(0, true);
                                                }
                                                enemy.setState(14);
                                                break aiDone;
                                            }
                                            break aiDone;
                                        }
                                    }
                                    break aiDone;
                                }
                                default: {
                                    break aiDone;
                                }
                            }
                            // Reached only through the plain breaks above, that is, by an enemy
                            // that failed isOnScreen(-20).
                            enemy.chase(playerX, playerZ);
                        }
                        break;
                    }
                    break;
                }
                case 1: {
                    // A walk only applies the speed chosen when it began; it ends through render,
                    // not here.
                    this.move();
                    break;
                }
                case 3: {
                    // Flying types cut the stagger short: stateTimer is divided by 5 before each
                    // decrement, and they are pushed sideways at 7. From 10 the timer goes 10/5 =
                    // 2, then 1; on the next tick 1/5 = 0, then -1, so the stagger ends after 2
                    // ticks instead of 10.
                    if (this.isFlying()) {
                        this.stateTimer /= 5;
                        this.setSpeed(7, 0, 0);
                        this.move();
                    }
                    --this.stateTimer;
                    if (this.stateTimer <= 0) {
                        this.stateTimer = 0;
                        this.canIdle = true;
                        break;
                    }
                    break;
                }
                case 4: {
                    this.updateAirborne();
                    break;
                }
                case 5: {
                    // posY rises by one per tick toward 0. updateAirborne sets posY to 0 before
                    // entering state 5, so the landing block below runs on the first tick after
                    // such a landing.
                    ++this.posY;
                    if (this.posY >= 0) {
                        // With no hp left the enemy blinks. blinkTimer drops by one per tick, the
                        // sprite is hidden on even values, and when the timer reaches 0
                        // setState(2) hides it and runs the drop logic.
                        if (this.hp <= 0) {
                            --this.blinkTimer;
                            this.setVisible(true);
                            if (this.blinkTimer % 2 == 0) {
                                this.setVisible(false);
                            }
                            if (this.blinkTimer <= 0) {
                                this.blinkTimer = 0;
                                this.setState(2);
                            }
                        }
                        else {
                            // A survivor gets invincibleTime ticks of invincibility, which
                            // isVulnerable checks, and canIdle lets render return it to state 0
                            // when the animation ends.
                            this.invincibleTimer = this.invincibleTime;
                            this.canIdle = true;
                        }
                        this.posY = 0;
                        break;
                    }
                    break;
                }
                case 8: {
                    // Fires once the frame is at or past the last index of frames. bulletTypes
                    // picks the projectile, and each kind passes its own parameters to spawn in a
                    // free slot of FightCanvas.explosions. A negative slot index, or a bulletTypes
                    // value outside 1 to 3, fires nothing.
                    if (this.frame >= this.frames.length - 1) {
                        switch (Actor.bulletTypes[this.type]) {
                            case 2: {
                                final int index = FightCanvas.findFreeSlot(FightCanvas.explosions);
                                if (index >= 0) {
                                    FightCanvas.explosions[index].spawn(index, 2, 0, this.posX, this.posY, this.posZ, 13, 0, 0, this.facing, 1);
                                }
                                System.out.println("arrow bullet");
                                break;
                            }
                            case 3: {
                                final int index = FightCanvas.findFreeSlot(FightCanvas.explosions);
                                if (index >= 0) {
                                    FightCanvas.explosions[index].spawn(index, 3, 0, this.posX, this.posY, this.posZ, 4, 2, 0, this.facing, 1);
                                }
                                System.out.println("fire bullet");
                                break;
                            }
                            case 1: {
                                final int index = FightCanvas.findFreeSlot(FightCanvas.explosions);
                                if (index >= 0) {
                                    FightCanvas.explosions[index].spawn(index, 1, 0, this.posX, this.posY, this.posZ, 5, 0, 0, this.facing, 1);
                                }
                                System.out.println("wave bullet=" + this.slot);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 9: {
                    // The enemy only starts moving once the state 9 animation reaches its last
                    // frame. Each moving tick subtracts the absolute x speed, and at 0 canIdle
                    // lets render end the state.
                    if (this.frame >= this.frames.length - 1) {
                        this.move();
                        this.chargeTimer -= Math.abs(this.speedX);
                        if (this.chargeTimer <= 0) {
                            this.chargeTimer = 0;
                            this.canIdle = true;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 14: {
                    // spawnBullets waits for the last animation frame itself.
                    this.spawnBullets();
                    break;
                }
                case 12: {
                    // Jump physics for the pattern jumps: the enemy moves first, then gravity is
                    // added to speedY. Landing at posY >= 0 snaps it to the ground and returns it
                    // to state 0, where the next idle tick continues the pattern through shoot.
                    this.move();
                    this.setSpeed(this.speedX, this.speedY + this.getGravity(), this.speedZ);
                    if (this.posY >= 0) {
                        this.posY = 0;
                        this.speedY = 0;
                        this.setState(0);
                        this.canIdle = true;
                        break;
                    }
                    break;
                }
                case 20: {
                    // Same arc as state 12, but the landing leads to state 26, which update has no
                    // case for. The enemy stays there until render sees the animation done, since
                    // canIdle is set on landing.
                    this.move();
                    this.setSpeed(this.speedX, this.speedY + this.getGravity(), this.speedZ);
                    if (this.posY >= 0) {
                        this.posY = 0;
                        this.speedY = 0;
                        this.setState(26);
                        this.canIdle = true;
                        break;
                    }
                    break;
                }
                case 21: {
                    this.updateAirborne();
                    break;
                }
            }
        }
        // Effects follow the enemy on every call, shaking ticks included, so spawned effects keep
        // up with the jitter.
        this.effects.follow(this.posX, this.posY, this.posZ);
    }
    
    /**
     * Draws the enemy, then its effects, then advances the frame, and only after that checks
     * whether the enemy may return to idle.
     */
    public final void render(final Graphics g) {
        if (this.isActive() && this.isVisible()) {
            // Flying types get drawShadow with 60 instead of 20.
            if (this.isFlying()) {
                this.drawShadow(g, 60);
            }
            else {
                this.drawShadow(g, 20);
            }
            this.draw(g);
        }
        // Effects are drawn and the frame advances even when the enemy itself is inactive or
        // hidden, as in state 2 or on blink ticks.
        this.effects.draw(g);
        this.nextFrame();
        // Returning to state 0 needs no shake left, a finished animation and canIdle set. States
        // entered with canIdle cleared (staggers, knock-backs, charges, pattern jumps, state 20)
        // must set it again themselves, or the enemy stays in them.
        if (this.shakeTimer <= 0 && this.isAnimationDone() && this.canIdle) {
            this.setState(0);
        }
    }
    
    /**
     * Sets state 1 and the attack facing for the target's side, then picks one axis. A target
     * within 10 in depth makes the enemy move on z at +3, flipped to -3 if that would pass
     * FightCanvas.rangeEnd; otherwise it moves sideways at 3. Example: posZ 98, target 95 and
     * rangeEnd 100 give 98 + 3 = 101, so speedZ becomes -3. Update case 1 does the moving on later
     * ticks.
     */
    private void chase(final int targetX, final int targetZ) {
        this.setState(1);
        if (this.posX < targetX) {
            this.setFacing(1, true);
        }
        else {
            this.setFacing(0, true);
        }
        if (Math.abs(this.posZ - targetZ) < 10) {
            this.setSpeed(0, 0, 3);
            if (this.posZ + this.speedZ > FightCanvas.rangeEnd) {
                this.setSpeed(0, 0, -3);
                return;
            }
        }
        else {
            this.setSpeed(3, 0, 0);
        }
    }
    
    // a negative margin shrinks the view on every side
    private boolean isOnScreen(final int margin) {
        // Example with viewLeft 0, margin -20 and width 40: posX -10 puts the right edge at 10,
        // short of the required 20, so the enemy is off screen; posX 10 gives 30 and passes. The
        // vertical test uses posY + posZ as the screen row, with height on both sides.
        return this.posX + (this.width >> 1) >= Actor.viewLeft - margin && this.posX - (this.width >> 1) <= Actor.viewRight + margin && this.posY + this.posZ + this.height >= Actor.viewTop - margin && this.posY + this.posZ - this.height <= Actor.viewBottom + margin;
    }
    
    /**
     * Advances the current shot pattern by one step from an idle tick. patternCount holds the
     * repeats left, and setting patternDone hands control back to the AI's random choices. Pattern
     * values other than 0, 1 and 2 do nothing.
     */
    private void shoot(final int pattern) {
        final int playerX = FightCanvas.player.posX;
        final int playerZ = FightCanvas.player.posZ;
        switch (pattern) {
            case 1: {
                // Pattern 1 fires with state 8 patternCount times, turning only before the first
                // shot. With patternCount 3 the three calls leave 2, 1 and 0, and the third call
                // marks the pattern done while still firing.
                --this.patternCount;
                if (this.patternCount <= 0) {
                    this.patternCount = 0;
                    this.patternDone = true;
                }
                this.setState(8);
                if (this.patternStep == 0) {
                    if (this.posX < playerX) {
                        this.setFacing(1, true);
                    }
                    else {
                        this.setFacing(0, true);
                    }
                }
                ++this.patternStep;
                return;
            }
            case 2: {
                // Pattern 2 is a jump at gravity 3 with jumpSpeed(3, 50), turned like an attack,
                // with depth drifting by 2 toward the player's z and canIdle cleared until state
                // 12 lands. Each jump uses up one count.
                this.setState(12);
                if (this.posX < playerX) {
                    this.setFacing(1, true);
                }
                else {
                    this.setFacing(0, true);
                }
                this.setGravity(3);
                final int jump = this.jumpSpeed(this.getGravity(), 50);
                int sideSpeed;
                // Facing 1 measures the distance to viewRight and facing 0 the distance to
                // viewLeft, divided by getMoveSpeed. Example: viewRight 240, posX 100 and a move
                // speed of 10 give a side speed of 14.
                if (this.facing == 1) {
                    sideSpeed = (Actor.viewRight - this.posX) / this.getMoveSpeed();
                }
                else {
                    sideSpeed = (this.posX - Actor.viewLeft) / this.getMoveSpeed();
                }
                int depthSpeed;
                if (this.posZ < playerZ) {
                    depthSpeed = 2;
                }
                else {
                    depthSpeed = -2;
                }
                this.canIdle = false;
                this.setSpeed(sideSpeed, jump, depthSpeed);
                --this.patternCount;
                if (this.patternCount <= 0) {
                    this.patternCount = 0;
                    this.patternDone = true;
                    return;
                }
                return;
            }
            case 0: {
                // Pattern 0 alternates jumps and shots. Step 0 is a jump at gravity 3 with
                // jumpSpeed(3, 50) and z speed 8; odd steps fire with state 8; even steps after
                // that spend one count and, while counts remain, hop at gravity 6 with
                // jumpSpeed(6, 20) and z speed -3. With count 2 this gives jump, shot, hop, shot,
                // then the step that ends the pattern.
                if (this.patternStep == 0) {
                    this.setState(12);
                    if (this.posX < playerX) {
                        this.setFacing(1, true);
                    }
                    else {
                        this.setFacing(0, true);
                    }
                    this.setGravity(3);
                    final int jump = this.jumpSpeed(this.getGravity(), 50);
                    this.canIdle = false;
                    this.setSpeed(0, jump, 8);
                }
                else if (this.patternStep % 2 == 0) {
                    --this.patternCount;
                    if (this.patternCount <= 0) {
                        this.patternCount = 0;
                        this.patternDone = true;
                        return;
                    }
                    this.setState(12);
                    this.setGravity(6);
                    final int jump = this.jumpSpeed(this.getGravity(), 20);
                    this.canIdle = false;
                    this.setSpeed(0, jump, -3);
                }
                else {
                    this.setState(8);
                }
                ++this.patternStep;
            }
        }
    }
    
    /**
     * Runs each tick of the knock states 4 and 21. It moves the enemy, keeps a confined enemy with
     * no hp on screen, and ends the flight in state 5 once posY reaches the ground, using the hit
     * type left in hitInfo[5].
     */
    private void updateAirborne() {
        // Flying types ignore gravity here: each tick they are set to setSpeed(7, 0, 0) and moved.
        if (this.isFlying()) {
            if (this.posY < 0) {
                this.speedY += 2;
            }
            this.setSpeed(7, 0, 0);
            this.move();
        }
        else {
            // Ground types move first and then gain gravity in speedY while posY is below 0; the
            // speeds are passed back through setSpeed.
            this.move();
            if (this.posY < 0) {
                this.speedY += this.getGravity();
            }
            this.setSpeed(this.speedX, this.speedY, this.speedZ);
        }
        // a confined enemy bounces back from the edges of the visible area
        if (this.confined && this.getHp() <= 0) {
            // With hp gone, x is clamped to scrollX through scrollX + screenWidth and the facing
            // is turned back inward at speed 7. A confined enemy therefore lands inside that
            // range, where state 2 later spawns its Pickup.
            if (this.posX > FightCanvas.scrollX + FightCanvas.screenWidth) {
                this.setFacing(0, false);
                this.setSpeed(7, this.speedY, this.speedZ);
                this.posX = FightCanvas.scrollX + FightCanvas.screenWidth;
            }
            else if (this.posX < FightCanvas.scrollX) {
                this.setFacing(1, false);
                this.setSpeed(7, this.speedY, this.speedZ);
                this.posX = FightCanvas.scrollX;
            }
        }
        // hitInfo[5] still holds the hit type that started the flight, or 1 after the hit type 4
        // rewrites. Landing at posY >= 0 snaps the enemy to the ground and enters state 5; hit
        // type 5 also starts FightCanvas.startVibrate(2, 6).
        switch (this.hitInfo[5]) {
            case 5: {
                if (this.posY >= 0) {
                    this.posY = 0;
                    FightCanvas.startVibrate(2, 6);
                    this.setState(5);
                    return;
                }
                break;
            }
            case 4: {
                // Hit type 4 bounces off a view edge at gravity 1 with jumpSpeed(1, 5). Facing and
                // side speed are reversed, x is clamped to the edge, and hitInfo[5] becomes 1, so
                // a second edge touch no longer bounces.
                if (this.posX > Actor.viewRight) {
                    this.setGravity(1);
                    this.setFacing(0, false);
                    this.setSpeed(-2, this.jumpSpeed(this.getGravity(), 5), 0);
                    this.posX = Actor.viewRight;
                    this.hitInfo[5] = 1;
                }
                else if (this.posX < Actor.viewLeft) {
                    this.setGravity(1);
                    this.setFacing(1, false);
                    this.setSpeed(2, this.jumpSpeed(this.getGravity(), 5), 0);
                    this.posX = Actor.viewLeft;
                    this.hitInfo[5] = 1;
                }
                if (this.posY >= 0) {
                    this.posY = 0;
                    this.setState(5);
                    return;
                }
                break;
            }
            case 0: {
                if (this.posY >= 0) {
                    this.posY = 0;
                    this.setState(5);
                    return;
                }
                break;
            }
            case 1: {
                if (this.posY >= 0) {
                    this.posY = 0;
                    this.setState(5);
                    return;
                }
                break;
            }
            case 2: {
                if (this.posY >= 0) {
                    this.posY = 0;
                    this.setState(5);
                    return;
                }
                break;
            }
            case 3: {
                if (this.posY >= 0) {
                    this.posY = 0;
                    this.setState(5);
                    return;
                }
                break;
            }
        }
    }
    
    /**
     * Once the state 14 animation reaches its last frame, one offset pattern is drawn at random
     * from Missile.offsets.
     */
    private void spawnBullets() {
        if (this.frame >= this.frames.length - 1) {
            final int patternIndex = GameUtil.randomInt(Missile.offsets.length);
            // each pattern holds x, y, z offsets in groups of three
            for (int i = 0; i < Missile.offsets[patternIndex].length / 3; ++i) {
                final int dx = Missile.offsets[patternIndex][i * 3];
                final int dy = Missile.offsets[patternIndex][i * 3 + 1];
                final int dz = Missile.offsets[patternIndex][i * 3 + 2];
                // Example: a pattern of 9 values spawns up to 3 projectiles of kind 4, each at the
                // enemy's position plus its own offset. Each projectile takes its own free
                // explosions slot, and a full pool skips only the projectile that found no slot.
                final int index = FightCanvas.findFreeSlot(FightCanvas.explosions);
                if (index >= 0) {
                    System.out.println("ENEMYBULLET4   id:" + index);
                    FightCanvas.explosions[index].spawn(index, 4, 0, this.posX + dx, this.posY + dy, this.posZ + dz, 0, 2, 0, this.facing, 1);
                }
            }
        }
    }
    
    /**
     * Types 3, 6, 9 and 12 count as flying. This gives them a larger shadow, a shorter stagger and
     * gravity-free knock-backs.
     */
    private boolean isFlying() {
        return this.type == 3 || this.type == 6 || this.type == 9 || this.type == 12;
    }
    
    /** Takes an 8-int hit, shaped like hitInfo, that the enemy then lives through (the blast of the hero's return). */
    final void setHitInfo(final int[] info) {
        // Copies hitInfo.length values, so info must be at least that long or System.arraycopy
        // throws IndexOutOfBoundsException. The values are copied, so the caller may reuse its
        // array; the pending-hit flag read by isHit is not changed here.
        System.arraycopy(info, 0, this.hitInfo, 0, this.hitInfo.length);
    }
    
    final void setConfined(final boolean confined) {
        this.confined = confined;
    }
    
    public final boolean isVulnerable() {
        // Hits land only with invincibility run out and outside state 5; a confined enemy is also
        // spared while in state 9.
        return this.invincibleTimer == 0 && this.state != 5 && (!this.confined || this.state != 9);
    }
    
    /**
     * Reads the offset table from enemyInfoSkip: first rowLength, then a count, then that many int
     * offsets. It then loads the entry for index from enemyInfo.
     */
    public static void loadInfo(final int index) throws IOException {
        // The resource is looked up by absolute path through Class.getResourceAsStream, which
        // returns null when it is missing, so the first readInt would then throw
        // NullPointerException.
        final DataInputStream dataInputStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/enemyInfoSkip"));
        Enemy.rowLength = dataInputStream.readInt();
        Enemy.infoOffsets = new int[dataInputStream.readInt()];
        for (int i = 0; i < Enemy.infoOffsets.length; ++i) {
            Enemy.infoOffsets[i] = dataInputStream.readInt();
        }
        dataInputStream.close();
        // loadEnemyData indexes infoOffsets, so it is only reached here, after the offsets are
        // read.
        loadEnemyData(index);
    }
    
    /**
     * Replaces infoData with the entry at infoOffsets[index] of enemyInfo; index must lie within
     * the offsets read by loadInfo.
     */
    private static void loadEnemyData(final int index) throws IOException {
        final DataInputStream dataInputStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/enemyInfo"));
        // Skips infoOffsets[index] bytes by reading them into a throwaway array. With an offset of
        // 480, 480 bytes are read and discarded, and readFully throws EOFException if the file is
        // shorter.
        dataInputStream.readFully(new byte[Enemy.infoOffsets[index]]);
        // An entry is an int count followed by that many big-endian shorts, as DataInputStream
        // reads them.
        Enemy.infoData = new short[dataInputStream.readInt()];
        for (int i = 0; i < Enemy.infoData.length; ++i) {
            Enemy.infoData[i] = dataInputStream.readShort();
        }
        dataInputStream.close();
    }
}
