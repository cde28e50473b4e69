import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class ExitTest {
    private static boolean gameLoopRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("FightCanvas") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void exitEndsTheMidlet() {
        Game.toTitleMenu();
        assertTrue(gameLoopRuns());
        Game.select(5);
        Game.press(Game.FIRE);
        Game.waitFor("the game loop to end", () -> !gameLoopRuns());
        assertFalse(Game.flag("running"));
        assertTrue((Boolean) Game.get(Game.midlet, "destroyed"));
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
