import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// on a touch phone (its virtual keypad sends key events) a small mark in the
// top-right corner flashes after each key press, so the player sees it registered
public final class TouchOverlay {
    private Canvas canvas;
    private int lastKey;
    private long lastKeyTime;

    public TouchOverlay(Canvas canvas) {
        this.canvas = canvas;
    }

    public void onKey(int keyCode) {
        this.lastKey = keyCode;
        this.lastKeyTime = System.currentTimeMillis();
    }

    public void drawOverlay(Graphics g) {
        if (this.lastKey == 0 || !this.canvas.hasPointerEvents() || System.currentTimeMillis() - this.lastKeyTime > 200L) {
            return;
        }
        int w = this.canvas.getWidth();
        g.setClip(0, 0, w, this.canvas.getHeight());
        g.setColor(0xFFFFFF);
        g.fillRect(w - 6, 2, 4, 4);
    }
}
