import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.junit.Test;

public class ExitTest {
    private static boolean gameLoopRuns() {
        // A live thread is found by a stack frame inside FightCanvas.run, so thread names don't
        // matter.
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
        // what the game's threads leave uncaught: MicroEmulator's MIDletThread logs it, a plain thread hands it on
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Logger.addAppender(event -> {
            if (event.getThrowable() != null) {
                thrown.add(event.getThrowable());
            }
        });
        // Exceptions left uncaught on a plain thread go here; both this list and the logger's feed
        // the last check.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        Game.toTitleMenu();
        // a level's first frame starts the watchdog; after the tutorial (5 pages its dialogs), in the camp,
        // the pause menu's 退出, 是 leads back to the title menu
        Game.press(Game.FIRE, "the tutorial's watchdog", () -> Game.get("ExitWatcher", "instance") != null);
        Game.throughTutorial();
        Game.press(Game.LEFT_SOFT, "the pause menu", () -> Game.num("menuState") == 2);
        // Four steps down from 继续 reach 退出, the pause menu's fifth item.
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE, "退出", () -> Game.num("helpState") == 6);
        Game.press(Game.FIRE, "是: the title menu", () -> Game.num("state") == 3);
        Game.toTitleMenu();
        // This is checked first, so the later wait shows the exit ended a loop that was running.
        assertTrue(gameLoopRuns());
        Game.select(5);
        Game.press(Game.FIRE);
        Game.waitFor("the game loop to end", () -> !gameLoopRuns());
        // The loop flag, the MIDlet's destroyed state, and the emulator's current MIDlet must all
        // show the exit.
        assertFalse(Game.flag("running"));
        assertTrue((Boolean) Game.get(Game.midlet, "destroyed"));
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
        Game.sleep(2500); // the watchdog looks once a second
        assertEquals("[]", thrown.toString());
    }
}
