import javax.microedition.lcdui.Graphics;

/**
 * The people who stand in a stage: at the camp 0 the quest giver and 1 the shopkeeper. Standing at one of them
 * lets 5 talk (FightCanvas.nearQuestGiver) or open the shop (FightCanvas.nearShopkeeper).
 */
public final class Npc extends Actor {
    // per stage, the row of spawnTable, -1 for none
    static final int[] tableIndex = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    // rows of kind, x, y, z
    static final int[][] spawnTable = {{0, 150, 0, 240, 1, 330, 0, 240}};

    public final void spawn(int slot, int kind, int state, int x, int y, int z) {
        this.slot = slot;
        this.state = state;
        type = kind;
        posX = x;
        posY = y;
        posZ = z;
    }

    public final void update() {
        PlayerData p = FightCanvas.player;
        // Not near while a dialog or the shop is open.
        boolean near = p.isActive() && !FightCanvas.dialogVisible && !FightCanvas.shopVisible && Math.abs(p.posX - posX) < 30 && Math.abs(p.posZ - posZ) < 30;
        // Type 0 sets the quest flag, every other type the shop flag. Two people of one kind
        // overwrite each other.
        if (type == 0) {
            FightCanvas.nearQuestGiver = near;
        } else {
            FightCanvas.nearShopkeeper = near;
        }
    }

    final void draw(Graphics g) {
        drawFrame(g, 5, type);
    }
}
