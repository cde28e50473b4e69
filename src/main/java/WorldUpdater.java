public final class WorldUpdater {
    // a dead enemy (state 2) gives its slot back to FightCanvas.findFreeSlot (state -1)
    static void update(FightCanvas canvas) {
        Enemy[] enemies = FightCanvas.enemies;
        int i = 0;
        while (i < enemies.length) {
            if (enemies[i] != null && enemies[i].state == 2) {
                enemies[i].state = -1;
            }
            ++i;
        }
    }
}
