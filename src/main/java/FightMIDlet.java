/*
 * Shows one FightCanvas, made on the first startApp and reused on each later resume. destroyApp
 * sets the static destroyed flag, and quit checks it, so repeated quit calls return early.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class FightMIDlet
extends MIDlet {
    static MIDlet midlet;
    static boolean destroyed;
    private FightCanvas canvas;

    public FightMIDlet() {
        FightMIDlet.midlet = this;
    }

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new FightCanvas();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
        if (this.canvas != null) {
            this.canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        this.canvas = null;
    }

    public synchronized void quit() {
        if (destroyed) {
            return;
        }
        // destroyApp runs first, so destroyed is already true before the platform is told the
        // MIDlet has ended.
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
