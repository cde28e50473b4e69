import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the hero, the enemies and everything else that moves on the belt: posX along the level,
 * posY the height (0 on the ground, negative in the air), posZ the depth (the sprite stands at
 * screen y = posZ + posY), the current animation and the hit that was taken.
 */
public abstract class Actor extends PooledObject {
    // sprite sheets, frames in a row: 0 the hero, 1 the enemies, 2 the bosses, 3 effects, 4 items, 5 the camp's people
    static Image[] images = new Image[6];
    /**
     * Width and height of one frame per sheet. drawFrame reads frame n at source x n * width, so a
     * sheet must be at least (n + 1) * width wide. Otherwise GameUtil.drawRegion skips the draw.
     */
    static final int[][] frameSizes = {{48, 64}, {48, 64}, {96, 96}, {32, 32}, {16, 16}, {32, 64}};
    // frame sequences shared by every sheet
    static final short[][] sequences = {
        {0, 0, 1, 1},                          // 0 idle
        {2, 2, 3, 3, 4, 4},                    // 1 walk
        {2, 3, 4, 5},                          // 2 run
        {6, 6, 6},                             // 3 hurt
        {7},                                   // 4 in the air
        {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8},  // 5 lying
        {9, 9, 10, 10},                        // 6 attack
        {9, 10, 10, 11},                       // 7 attack
        {9, 10, 11, 11},                       // 8 attack, shot
        {9, 10, 11, 11, 11, 11},               // 9 heavy attack, charge
        {7, 7},                                // 10 jump
        {9, 10, 11, 10, 11, 11},               // 11 special
        {1, 0, 1, 0}};                         // 12 gathering strength
    // per enemy type 0-12
    static final int[] animations = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 2};
    /**
     * Indexed by state number; each entry is a row of sequences.
     */
    private static final int[] stateAnims = {0, 1, 5, 3, 4, 5, 6, 7, 8, 9, 0, 0, 10, 0, 11, 0, 0, 0, 0, 0, 10, 4, 0, 0, 0, 0, 0};
    /**
     * One row per enemy type 0-12, and every row is the same array. Changing an entry changes it
     * for all types.
     */
    static final int[][] animationIds = {stateAnims, stateAnims, stateAnims, stateAnims, stateAnims, stateAnims, stateAnims,
        stateAnims, stateAnims, stateAnims, stateAnims, stateAnims, stateAnims};
    static final int[] aiTypes = {0, 0, 0, 1, 2, 2, 1, 0, 2, 1, 3, 4, 5};
    /**
     * Attack states per enemy type. updateAll lands states 6 and 7 on their middle frame and state
     * 9 on its last.
     */
    static final int[][] attackStates = {{6}, {6, 7}, {6, 7}, {6}, {8}, {8}, {6, 7}, {6, 7, 9}, {8}, {6, 7}, {6}, {6}, {6}};
    static final int[] patternGroups = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2};
    // the dragon (group 2) flies (Enemy.isFlying): it only shoots, as a flyer hit in a jump would never land
    static final int[][] patternKinds = {{1, 2}, {0, 1}, {1}};
    /**
     * Same shape as patternKinds, one count per kind.
     */
    static final int[][] patternCounts = {{3, 2}, {4, 3}, {4}};
    static final int[] bulletTypes = {0, 0, 0, 0, 2, 2, 0, 0, 3, 0, 1, 3, 3};
    /**
     * Damage of an enemy's melee blow, per type, dealt in updateAll.
     */
    static final int[] attackPower = {4, 5, 5, 5, 6, 6, 7, 8, 8, 9, 12, 12, 15};
    /**
     * Two entries per type. getMoveSpeed reads only the first of each pair (index type * 2), so
     * types 10-12 get 24 and the rest 20.
     */
    static final int[] speedTable = {20, 0, 20, 0, 20, 0, 20, 0, 20, 0, 20, 0, 20, 0, 20, 0, 20, 0, 20, 0, 24, 0, 24, 0, 24, 0};
    /**
     * Set in updateAll once a frame. Missile reads them, so they hold last frame's view until
     * updateAll runs.
     */
    static int viewLeft;
    static int viewRight;
    static int viewTop;
    static int viewBottom;

    int posX;
    int posY;
    int posZ;
    int speedX;
    int speedY;
    int speedZ;
    int facing = 1;
    private int spriteDir = 1;
    private int gravity;
    int frame;
    short[] frames = sequences[0];
    private int animSet;
    int type;
    int slot;
    int width = 40;
    int height = 60;
    int hp;
    private int maxHp;
    /**
     * 0 the attacker's x, 4 damage, 5 hit type, 6 effect type, 7 whether the blow came from the
     * air.
     */
    int[] hitInfo = new int[8];
    private boolean hit;
    boolean visible = true;
    int invincibleTimer;
    int invincibleTime = 10;
    int blinkTimer;
    int shakeTimer;
    int stateTimer;
    boolean canIdle = true;
    int linkIndex;
    int attackPattern;
    int patternCount;
    int patternStep;
    boolean patternDone = true;
    ParticleSystem effects = new ParticleSystem();
    // written when an enemy is spawned
    int counter;
    int animSpeed;
    int jumpTimer;
    int hitRange;

    /**
     * Only empty slots are loaded, so a failed load stays null and is tried again on the next
     * call. drawRegion draws nothing for a null sheet.
     */
    public static void loadImages() {
        for (int i = 0; i < images.length; ++i) {
            if (images[i] == null) {
                images[i] = GameUtil.loadImage(new StringBuffer().append("/actor/").append(i).append(".png").toString());
            }
        }
    }

    /** Once a frame: the visible world rectangle, then the hits between the hero and the enemies. */
    public static void updateAll() {
        viewLeft = FightCanvas.scrollX;
        viewRight = FightCanvas.scrollX + FightCanvas.screenWidth;
        viewTop = 0;
        viewBottom = FightCanvas.screenHeight;
        PlayerData player = FightCanvas.player;
        // The hero's blow is dealt before the enemies' blows in the same frame.
        player.strike();
        for (int i = 0; i < FightCanvas.enemies.length; ++i) {
            Enemy e = FightCanvas.enemies[i];
            // A hit does not change isVulnerable until the target's update runs. Several enemies
            // may hit in one frame, and hitInfo keeps the last.
            if (e == null || !e.isActive() || !e.isVisible() || !player.isVulnerable()) {
                continue;
            }
            // Lands on the middle frame only, e.g. frame 2 of a 4-frame sequence.
            boolean blow = (e.state == 6 || e.state == 7) && e.frame == e.frames.length >> 1;
            // nextFrame stops on the last frame, so this holds every frame until the state
            // changes. Only the hero's invincibility after a hit keeps it from landing again at
            // once.
            boolean charge = e.state == 9 && e.frame >= e.frames.length - 1;
            if ((blow || charge) && e.reaches(player, 50)) {
                // A charge gives hit type 1, which knocks the hero down in PlayerData.takeHit.
                player.hitBy(e.posX, attackPower[e.type], charge ? 1 : 0, 0, 0);
            }
        }
    }

    /** Whether the target stands in front of this actor within range, on about the same depth and height. */
    final boolean reaches(Actor target, int range) {
        // Measured the way the sprite looks, not the way it moves. A target up to 10 behind still
        // counts.
        int dx = spriteDir == 1 ? target.posX - posX : posX - target.posX;
        return dx >= -10 && dx <= range && Math.abs(target.posZ - posZ) <= 15 && Math.abs(target.posY - posY) <= 50;
    }

    /**
     * Only records the blow; the target's own update applies it. A later call in the same frame
     * overwrites it.
     */
    final void hitBy(int fromX, int damage, int hitType, int effectType, int airborne) {
        hitInfo[0] = fromX;
        hitInfo[4] = damage;
        hitInfo[5] = hitType;
        hitInfo[6] = effectType;
        hitInfo[7] = airborne;
        hit = true;
    }

    public final void setAnimation(int set, int id) {
        animSet = set;
        frames = sequences[id];
    }

    final void startAirborne() {
        canIdle = false;
        setGravity(2);
        // 4 a frame along facing, rising 20 under gravity 2 (start speed -8).
        setSpeed(4, jumpSpeed(2, 20), 0);
    }

    final void startAttack() {
        canIdle = true;
        setSpeed(0, 0, 0);
    }

    /** x is a magnitude, signed by the way the actor moves. */
    public final void setSpeed(int x, int y, int z) {
        // facing 1 gives a positive speedX, any other value a negative one.
        speedX = facing == 1 ? Math.abs(x) : -Math.abs(x);
        speedY = y;
        speedZ = z;
    }

    final void setVelX(int x) {
        speedX = x;
    }

    final void setVelY(int y) {
        speedY = y;
    }

    public final void setGravity(int g) {
        gravity = g;
    }

    public final int getGravity() {
        return gravity;
    }

    /** The upward speed that reaches the given height under the given gravity. */
    public final int jumpSpeed(int g, int jumpHeight) {
        // Adds gravity until the climb covers the height. E.g. g 2, height 20: 2+4+6+8 = 20, so
        // -8, which rises 20 as speed goes -8,-6,-4,-2. With g of 0 or less, 0.
        int v = 0;
        for (int d = 0; g > 0 && d < jumpHeight; d += v) {
            v += g;
        }
        return -v;
    }

    /** dir is the way it moves; look false turns the sprite the other way (knocked back, facing the blow). */
    public final void setFacing(int dir, boolean look) {
        facing = dir;
        // Assumes dir is 0 or 1.
        spriteDir = look ? dir : 1 - dir;
    }

    final void takeDamage(int damage) {
        hp -= damage;
        if (hp <= 0) {
            hp = 0;
            // The blink PlayerData counts down in the lying state before a life is lost.
            blinkTimer = 20;
        }
    }

    final int getHp() {
        return hp;
    }

    final int getMaxHp() {
        return maxHp;
    }

    final void setHp(int value) {
        // Clamped to 0..maxHp. setMaxHp does not clamp an existing hp.
        hp = value < 0 ? 0 : value > maxHp ? maxHp : value;
    }

    final void setMaxHp(int value) {
        maxHp = value;
    }

    final int getMoveSpeed() {
        return speedTable[type << 1];
    }

    /** -1 is a free slot, 2 a dead enemy whose slot is freed next frame. */
    final boolean isActive() {
        return state >= 0 && state != 2;
    }

    final void setVisible(boolean v) {
        visible = v;
    }

    final boolean isVisible() {
        return visible;
    }

    final boolean isHit() {
        return hit;
    }

    final void setHit(boolean h) {
        hit = h;
    }

    final void nextFrame() {
        // Stops on the last frame, never wraps. Looping is done by PlayerData.draw.
        if (frame < frames.length - 1) {
            ++frame;
        }
    }

    final boolean isAnimationDone() {
        return frame >= frames.length - 1;
    }

    void draw(Graphics g) {
        if (visible) {
            drawFrame(g, animSet, frames[frame < 0 ? 0 : frame]);
        }
    }

    /** Draws frame index of sprite sheet set with its feet on the actor's place, turned the way it looks. */
    final void drawFrame(Graphics g, int set, int index) {
        int w = frameSizes[set][0];
        int h = frameSizes[set][1];
        g.setClip(0, 0, FightCanvas.screenWidth, FightCanvas.screenHeight);
        // Centred on posX, feet at posZ + posY, moved by the screen shake. Mirrored when spriteDir
        // is not 1.
        GameUtil.drawRegion(g, index * w, 0, w, h, posX - FightCanvas.scrollX - (w >> 1), posZ + posY - h - FightCanvas.shakeOffset, spriteDir == 1 ? 0 : 1, images[set]);
    }

    final void drawShadow(Graphics g, int w) {
        g.setClip(0, 0, FightCanvas.screenWidth, FightCanvas.screenHeight);
        g.setColor(0);
        // Uses posZ only, so the shadow stays on the ground while the actor is in the air. It is 6
        // high, centred on posZ.
        g.fillArc(posX - FightCanvas.scrollX - (w >> 1), posZ - FightCanvas.shakeOffset - 3, w, 6, 0, 360);
    }
}
