import javax.microedition.lcdui.Graphics;

/**
 * Rocks that roll in from the right along a level, in groups placed by the stage's table; they knock the hero down.
 */
public final class Rock extends Actor {
    // per stage, rows of x, y, z, pattern, variant
    static final short[][] spawnTable = {{}, {700, 0, 120, 0, 0}, {500, 0, 150, 0, 1}, {}, {800, 0, 140, 0, 1}, {}, {600, 0, 130, 1, 0},
        {}, {900, 0, 150, 0, 0}, {}, {700, 0, 120, 0, 1}, {}, {600, 0, 140, 1, 0}, {}, {800, 0, 130, 0, 0}, {}, {700, 0, 150, 1, 0},
        {}, {}, {}, {600, 0, 140, 0, 1}};
    // per pattern and variant, x, y, z triples of each rock of the group
    static final int[][][] patterns = {{{0, 0, 0}, {0, 0, -30, 40, 0, 0, 80, 0, 30}}, {{0, 0, -20, 0, 0, 20}}};

    public final void spawn(int slot, int pattern, int state, int x, int y, int z, int speed) {
        this.slot = slot;
        this.state = state;
        type = pattern;
        posX = x;
        posY = y;
        posZ = z;
        setFacing(0, true);
        setSpeed(speed, 0, 0);
    }

    public final void update() {
        posX += speedX;
        // The rock is freed 40 px past the view's left edge.
        if (posX < Actor.viewLeft - 40) {
            state = -1;
            return;
        }
        PlayerData p = FightCanvas.player;
        // Only a vulnerable hero on the ground is hit, within 20 px in x and 12 in depth, so a
        // jump clears the rock.
        if (p.isVulnerable() && p.isOnGround() && Math.abs(p.posX - posX) < 20 && Math.abs(p.posZ - posZ) < 12) {
            p.hitBy(posX, 8, 1, 0, 0);
            // Each rock strikes once, then frees its slot.
            state = -1;
        }
    }

    final void draw(Graphics g) {
        drawFrame(g, 3, 7);
    }
}
