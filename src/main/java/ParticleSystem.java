/*
 * Keeps four fixed spark slots that share one base position. spawn fills a free slot, and draw
 * paints each live slot and then ticks its timer, so a spark shows for four draws.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A few short-lived sparks (0 a hit, 1 a fire hit, 2 a heavy hit) that follow the one they belong to.
 */
public final class ParticleSystem {
    private final int[] types = new int[4];
    private final int[] offsetX = new int[4];
    private final int[] offsetY = new int[4];
    private final int[] timers = new int[4];
    private int baseX;
    private int baseY;
    private int baseZ;

    /**
     * If all four timers are running, the new spark is dropped. Its follow call moves every live
     * spark to the new base.
     */
    public final void spawn(int type, int x, int y, int z, int dir, int offset) {
        for (int i = 0; i < timers.length; ++i) {
            if (timers[i] <= 0) {
                types[i] = type;
                // A dir of 1 puts the spark 10 pixels left of the base. Any other value puts it 10
                // pixels right.
                offsetX[i] = dir == 1 ? -10 : 10;
                offsetY[i] = offset;
                timers[i] = 4;
                follow(x, y, z);
                return;
            }
        }
    }

    public final void follow(int x, int y, int z) {
        baseX = x;
        baseY = y;
        baseZ = z;
    }

    public final void update() {
        for (int i = 0; i < timers.length; ++i) {
            if (timers[i] > 0) {
                --timers[i];
            }
        }
    }

    public final void clear() {
        for (int i = 0; i < timers.length; ++i) {
            timers[i] = 0;
        }
    }

    public final void draw(Graphics g) {
        for (int i = 0; i < timers.length; ++i) {
            if (timers[i] > 0) {
                g.setClip(0, 0, FightCanvas.screenWidth, FightCanvas.screenHeight);
                // The tile column is (8 + type) * 32, so type 2 reads from x = 256. The minus 16
                // centres the 32-pixel tile on the point.
                GameUtil.drawRegion(g, (8 + types[i]) * 32, 0, 32, 32, baseX + offsetX[i] - FightCanvas.scrollX - 16, baseZ + baseY + offsetY[i] - 16 - FightCanvas.shakeOffset, 0, Actor.images[3]);
            }
        }
        update();
    }
}
