import javax.microedition.lcdui.Graphics;

/**
 * What a dead enemy leaves: 0 gold, 1 life, 2 and 3 quest items, 4 energy, 5 a bag of gold.
 * It hops out, lies a while, blinks and is gone; the hero picks it up by walking over it.
 */
public final class Pickup extends Actor {
    private int timer;

    public final void init(int slot, int kind, int x, int y, int z) {
        this.slot = slot;
        type = kind;
        state = 0;
        posX = x;
        posY = y;
        posZ = z;
        speedY = -6;
        // Quest items last 600 frames, the rest 200.
        timer = kind == 2 || kind == 3 ? 600 : 200;
        visible = true;
    }

    /** A beaten boss leaves a bag of gold and a life. */
    public static void spawn(int x, int y, int z) {
        // Runs for kind 5 then 1. The bag lands 20 to one side, the life 20 to the other, and
        // nothing appears if the pool is full.
        for (int kind = 5; kind >= 1; kind -= 4) {
            int i = FightCanvas.findFreeSlot(FightCanvas.pickups);
            if (i >= 0) {
                FightCanvas.pickups[i].init(i, kind, x + (kind == 5 ? 20 : -20), y, z);
            }
        }
    }

    public final void update() {
        // Starts at speed -6, peaks 21 up, and is back on the ground after about 13 frames.
        if (posY < 0 || speedY < 0) {
            posY += speedY;
            ++speedY;
            if (posY >= 0) {
                posY = 0;
                speedY = 0;
            }
        }
        if (--timer <= 0) {
            state = -1;
            return;
        }
        // Blinks for the last 40 frames.
        visible = timer > 40 || timer % 2 == 0;
        PlayerData p = FightCanvas.player;
        // Both the pickup and the hero must be on the ground.
        if (posY == 0 && p.isActive() && p.isOnGround() && Math.abs(p.posX - posX) < 20 && Math.abs(p.posZ - posZ) < 12) {
            switch (type) {
                case 0: {
                    p.setScore(p.score() + 20);
                    break;
                }
                case 1: {
                    p.setHp(p.hp() + 20);
                    break;
                }
                case 4: {
                    p.setEnergy(p.energy() + 40);
                    break;
                }
                case 5: {
                    p.setScore(p.score() + 100);
                    break;
                }
                default: {
                    // Kinds 2 and 3 go to the quests.
                    FightCanvas.quests.add(3, type);
                }
            }
            state = -1;
        }
    }

    final void draw(Graphics g) {
        if (visible) {
            drawFrame(g, 4, type);
        }
    }
}
