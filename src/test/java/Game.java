import java.awt.Graphics2D;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

// The test harness: one FightMIDlet per JVM (surefire forks a JVM per test class), hosted by
// MicroEmulator's headless device with the 240x320 large skin; it paints, so the game runs as on a phone.
final class Game {
    /**
     * Soft keys use the negative codes of the device's key mapping; the others are the codes of
     * the number keys 5, 2, 4, 6 and 8.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56;
    static MIDlet midlet;
    static Displayable canvas;
    private static DisplayAccess display;

    /**
     * Every test calls this, so only the first call in a JVM starts the game. Later calls return
     * at once and keep the running MIDlet and its state.
     */
    static synchronized void start() {
        if (midlet != null) {
            return;
        }
        // Set before MicroEmulator touches AWT, so no window or display is needed.
        System.setProperty("java.awt.headless", "true");
        // Headless.main adds "--rms memory" (no save survives the JVM), starts the MIDlet and returns
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "FightMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The canvas is set after the MIDlet starts, so it may still be null here. Every later
        // lookup goes through it.
        waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = Display.getDisplay(midlet).getCurrent();
    }

    // a FightCanvas field, static or of the canvas
    static Object get(String name) {
        return get(canvas, name);
    }

    // a field of owner (a Class for a static field), declared in its class or a superclass
    static Object get(Object owner, String name) {
        try {
            // A class name means a static field, hence the null receiver. A Class owner is passed
            // as the receiver, which Field.get ignores for a static field.
            return field(owner, name).get(owner instanceof String ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            // Same rule as get: a String owner means a static field.
            field(owner, name).set(owner instanceof String ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // a game object, a Class, or the name of a game class, whose static members are meant
    private static Class<?> classOf(Object owner) {
        // A String is always taken as a class name, never as the object whose field is meant.
        return owner instanceof String ? type((String) owner) : owner instanceof Class ? (Class<?>) owner : owner.getClass();
    }

    /**
     * Searches up from the class, so a field declared lower hides one of the same name higher up.
     */
    private static Field field(Object owner, String name) throws NoSuchFieldException {
        for (Class<?> c = classOf(owner); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // The superclass is null only at Object, so the last lookup's exception is
                // rethrown.
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    // a class of the MIDlet (its class loader is MicroEmulator's)
    static Class<?> type(String name) {
        try {
            // The MIDlet's own loader is needed. The test class path could load a class of the
            // same name that its instances are not of. This needs start() to have set the canvas.
            return canvas.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // a method of owner (a Class for a static method) by its name and number of arguments; through a MethodHandle,
    // as Method.invoke, called often, makes an accessor class that MicroEmulator's class loader cannot load
    static Object call(Object owner, String method, Object... args) {
        // The first method in that class or a superclass with this name and argument count is
        // called. The name and the count must pick one method.
        for (Class<?> c = classOf(owner); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        MethodHandle h = MethodHandles.lookup().unreflect(m);
                        // Static handles take the arguments as they are; instance handles are
                        // bound to owner first. invokeWithArguments unboxes, so an Integer reaches
                        // an int parameter.
                        return Modifier.isStatic(m.getModifiers()) ? h.invokeWithArguments(args) : h.bindTo(owner).invokeWithArguments(args);
                    } catch (Throwable e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    static int num(String name) {
        // The cast fails for a field that is not an int.
        return (Integer) get(name);
    }

    static boolean flag(String name) {
        return (Boolean) get(name);
    }

    static int num(Object owner, String name) {
        return (Integer) get(owner, name);
    }

    // "on" or "off" when the game's flag and MMAPI's player agree
    static String music() {
        boolean flag = ((boolean[]) get("playing"))[0];
        boolean started = ((Player[]) get("players"))[0].getState() == Player.STARTED;
        // On disagreement both values are named. An interrupted game reads "flag true, player
        // started false".
        return flag == started ? (flag ? "on" : "off") : "flag " + flag + ", player started " + started;
    }

    static void call(String method) {
        call(canvas, method);
    }

    // press through the device's key handling, hold over two frames (80 ms each) or until the game
    // takes the key, release
    static void press(int key) {
        display.keyPressed(key);
        // 200 ms covers two 80 ms frames, so a frame sees the key down.
        sleep(200);
        // A non-zero justPressed means the game has not yet taken the press. This waits up to 100
        // × 20 ms.
        for (int i = 0; i < 100 && num("justPressed") != 0; i++) { // up to 2 s on a loaded machine
            sleep(20);
        }
        display.keyReleased(key);
        // Gives the game time to see the release before the next key.
        sleep(100);
    }

    // hold a key (walking, charging) until up(key)
    static void down(int key) {
        display.keyPressed(key);
    }

    static void up(int key) {
        display.keyReleased(key);
    }

    // hold a key down (walking) until the condition holds, then release it
    static void hold(int key, String what, BooleanSupplier until) {
        display.keyPressed(key);
        try {
            waitFor(what, until);
        } finally {
            // Released even on a timeout, so the key is not left held for the next test on the
            // same MIDlet.
            display.keyReleased(key);
            sleep(100);
        }
    }

    static void press(int key, String what, BooleanSupplier then) {
        press(key);
        waitFor(what, then);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The condition is polled every 20 ms for up to 15 s, from the test thread while the game
        // runs.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // the strings the canvas draws when it paints the current screen
    static String screenText() {
        return paint(false);
    }

    // every call of the canvas's paint, a line each: clip x y w h, image x y, region sx sy w h x y, rect x y w h, text s
    static String paintLog() {
        return paint(true);
    }

    // where the current screen draws an image (drawRegion, as the markers and icons are): {centre x, bottom y} of each copy
    static List<int[]> drawn(Object image) {
        // The matches are collected by the drawRegion override below. watched is cleared
        // afterwards so later paints record nothing.
        watched = image;
        copies = new ArrayList<>();
        paint(false);
        watched = null;
        return copies;
    }

    private static Object watched;
    private static List<int[]> copies;

    private static String paint(final boolean all) {
        final StringBuilder log = new StringBuilder();
        // Paints into an off-screen image the size of the skin's screen, not onto the device
        // display.
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, 240, 320);
        // Only these five calls are intercepted; all other drawing goes through unlogged.
        Graphics g = new J2SEDisplayGraphics(awt, image) {
            private void log(String call, int... args) {
                if (all) {
                    log.append(call);
                    for (int a : args) {
                        log.append(' ').append(a);
                    }
                    log.append('\n');
                }
            }

            public void drawString(String s, int x, int y, int anchor) {
                // Strings are logged in both modes, with the "text" prefix only in the full log.
                log.append(all ? "text " : "").append(s).append('\n');
                super.drawString(s, x, y, anchor);
            }

            public void setClip(int x, int y, int w, int h) {
                log("clip", x, y, w, h);
                super.setClip(x, y, w, h);
            }

            public void drawImage(Image img, int x, int y, int anchor) {
                log("image", x, y);
                super.drawImage(img, x, y, anchor);
            }

            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
                log("region", sx, sy, w, h, x, y);
                if (img == watched) {
                    // Uses x and y as passed, without applying the anchor. A region of w 16, h 20
                    // at 100, 50 gives {108, 70}.
                    copies.add(new int[] {x + w / 2, y + h});
                }
                super.drawRegion(img, sx, sy, w, h, t, x, y, anchor);
            }

            public void fillRect(int x, int y, int w, int h) {
                log("rect", x, y, w, h);
                super.fillRect(x, y, w, h);
            }
        };
        // Painting is called directly, so the result does not wait on the display's repaint.
        call(canvas, "paint", g);
        return log.toString();
    }

    // from the tutorial (or its loading screen): 5 pages its dialogs until it fades to the camp's loading,
    // then the camp with the hero walked in
    static void throughTutorial() {
        // State 4 is the running level. State 7 is the loading screen the tutorial ends in.
        waitFor("the tutorial", () -> num("state") == 4);
        long end = System.currentTimeMillis() + 60000;
        while (num("state") != 7) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the tutorial does not end");
            }
            // FIRE pages only while a dialog shows.
            if (flag("dialogVisible")) {
                press(FIRE);
            }
            sleep(100);
        }
        // The camp is state 4 as well, so also wait for the hero to finish walking in.
        waitFor("the camp", () -> num("state") == 4 && !(Boolean) get(get("player"), "entering"));
    }

    // from the start (music on) or any title menu screen to the title menu, cursor on entry 0
    static void toTitleMenu() {
        start();
        waitFor("the music prompt or later", () -> num("state") != 0);
        // State 1 is the music prompt; the left soft key answers it with music on.
        if (num("state") == 1) {
            press(LEFT_SOFT);
            waitFor("the intro", () -> num("state") == -1);
        }
        // The right soft key leaves the intro or the pause screen for the title menu.
        if (num("state") == -1 || num("state") == 8) { // the intro, or a pause
            press(RIGHT_SOFT);
        }
        waitFor("the title menu", () -> num("state") == 3);
        // A non-zero subState means a title screen is open; the right soft key backs out of it.
        if (num("subState") != 0) {
            press(RIGHT_SOFT);
        }
        waitFor("the title menu's entries", () -> num("subState") == 0);
        select(0);
    }

    // scroll the title menu to entry (0-5; 6 is the wrap-around copy of 0) the short way round
    static void select(int entry) {
        // At most 7 presses. menuCursor runs 0 to 6, and % 6 folds 6 onto 0.
        for (int i = 0; i < 7 && num("menuCursor") % 6 != entry; i++) {
            // LEFT raises the cursor. The expression counts LEFT presses to the entry, and ties go
            // left. From 0, entry 5 counts 5, so one RIGHT press; entry 3 counts 3, so LEFT.
            press((entry - num("menuCursor") % 6 + 6) % 6 <= 3 ? LEFT : RIGHT);
            waitScrolled();
        }
        if (num("menuCursor") % 6 != entry) {
            throw new AssertionError("the title menu does not reach entry " + entry);
        }
    }

    static void waitScrolled() {
        // The scroll has ended when both direction flags are clear.
        waitFor("the title menu's scroll", () -> !flag("scrollLeft") && !flag("scrollRight"));
    }
}
