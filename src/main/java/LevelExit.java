/**
 * The exit at a level's end: reaching it leads on to the next stage, or from the camp to the world map.
 */
public final class LevelExit {
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * False until place and after reset.
     */
    private boolean active;

    public final void place(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        active = true;
    }

    public final boolean isActive() {
        return active;
    }

    /** The hero has reached it. */
    public final boolean isTriggered() {
        // Tested at 16 past the hero's x. The box reaches 32 past its width.
        int px = FightCanvas.player.posX + 16;
        return active && px >= x && px <= x + width + 32 && FightCanvas.player.posZ >= y && FightCanvas.player.posZ <= y + height;
    }

    public final void reset() {
        active = false;
    }
}
