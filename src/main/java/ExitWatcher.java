import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// watchdog: if the game loop has died (no frame painted for 15 s while the
// game is on screen), end the MIDlet instead of leaving a frozen screen
public final class ExitWatcher
implements Runnable {
    static ExitWatcher instance;
    private MIDlet midlet;

    public ExitWatcher(MIDlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        int lastFrame = -1;
        int stillSeconds = 0;
        while (!FightMIDlet.destroyed) {
            int frame = FightCanvas.getFrameCount();
            Displayable current = Display.getDisplay(this.midlet).getCurrent();
            if (current != null && current.isShown() && frame == lastFrame) {
                if (++stillSeconds >= 15) {
                    System.out.println("ExitWatcher: the game loop stopped, ending the MIDlet");
                    ((FightMIDlet)this.midlet).quit();
                    return;
                }
            } else {
                stillSeconds = 0;
            }
            lastFrame = frame;
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }
}
