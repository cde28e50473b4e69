import javax.microedition.lcdui.Graphics;

/**
 * Moving attacks and effects: 0 the hero's sword wave, 1 an enemy's wave, 2 an arrow, 3 fire, 4 a burst bullet,
 * 5 the light that falls on the place where the hero comes back after a lost life, 6 the hero's fire pillar.
 */
public final class Missile extends Actor {
    // x, y, z triples of the bursts an enemy throws up in its state 14
    static final int[][] offsets = {{-30, -70, 0, 0, -80, 0, 30, -70, 0}, {-20, -70, -10, 20, -70, 10}, {0, -90, -12, 0, -90, 0, 0, -90, 12}};
    /**
     * Damage per kind; 5, the light, deals none.
     */
    private static final int[] damages = {20, 8, 6, 8, 6, 0, 16};
    private int kind;
    private int owner;
    private int timer;

    public final void spawn(int slot, int kind, int state, int x, int y, int z, int vx, int vy, int vz, int facing, int owner) {
        this.slot = slot;
        this.kind = kind;
        this.state = state;
        this.owner = owner;
        posX = x;
        // An enemy's waves, arrows and fire start 30 higher, as up is negative.
        posY = owner == 1 && kind < 4 ? y - 30 : y;
        posZ = z;
        timer = 0;
        setFacing(facing, true);
        setSpeed(vx, vy, vz);
    }

    public final void update() {
        posX += speedX;
        posY += speedY;
        posZ += speedZ;
        ++timer;
        switch (kind) {
            case 3:
            case 4:
            case 5: {
                // Only the light falls under gravity 1. Kinds 3 and 4 keep the speed given to
                // them, and all three end on the ground.
                if (kind == 5) {
                    ++speedY;
                }
                if (posY >= 0) {
                    posY = 0;
                    state = -1;
                    if (kind == 5) {
                        // The transition starts where the light lands.
                        FightCanvas.startLevelTransition(posX, 0, posZ);
                    }
                }
                break;
            }
            case 6: {
                // The pillar lasts 12 frames and hits only on its third (below).
                if (timer > 12) {
                    state = -1;
                }
                break;
            }
            default: {
                // Removed 40 past either side of the view.
                if (posX < Actor.viewLeft - 40 || posX > Actor.viewRight + 40) {
                    state = -1;
                }
            }
        }
        if (owner == 1) {
            PlayerData p = FightCanvas.player;
            // Tested against the hero's body, 30 above his feet. Hit type 1 knocks him down.
            if (p.isVulnerable() && Math.abs(p.posX - posX) < 20 && Math.abs(p.posZ - posZ) < 15 && Math.abs(p.posY - 30 - posY) < 40) {
                p.hitBy(posX, damages[kind], 1, 0, 0);
                state = -1;
            }
        } else if (kind == 0 || kind == 6 && timer == 3) {
            for (int i = 0; i < FightCanvas.enemies.length; ++i) {
                Enemy e = FightCanvas.enemies[i];
                if (e.isActive() && e.isVisible() && e.isVulnerable() && Math.abs(e.posX - posX) < 40 && Math.abs(e.posZ - posZ) < 20) {
                    FightCanvas.player.hitEnemy(e, damages[kind], kind == 0 ? 1 : 2);
                    // The wave stops at the first enemy; the pillar hits every enemy in reach.
                    if (kind == 0) {
                        state = -1;
                        return;
                    }
                }
            }
        }
    }

    /** The light of a lost life is running: the screen holds still meanwhile. */
    public final boolean isRunning() {
        return state != -1 && kind == 5;
    }

    public final void reset() {
        state = -1;
    }

    final void draw(Graphics g) {
        drawFrame(g, 3, kind);
    }
}
