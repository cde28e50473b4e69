/**
 * Loads the current stage's map, then the demo configuration or that stage's enemy info, then
 * every sprite and image set; any exception is printed, and loading is cleared either way.
 */
public final class Preloader
implements Runnable {
    /**
     * Volatile, so other threads see the value that run clears.
     */
    static volatile boolean loading;
    static int pendingState;

    public void run() {
        try {
            MapScene.loadMap(FightCanvas.stage);
            if (FightCanvas.demoRunning) {
                DemoScript.applyConfig();
            } else {
                Enemy.loadInfo(FightCanvas.stage);
            }
            FightCanvas.loadAllSprites();
            Animal.loadImages();
            Actor.loadImages();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            loading = false;
        }
    }
}
