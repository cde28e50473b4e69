/*
 * Loads images and tolerates their absence, returns bounded random ints, draws sprite regions
 * clipped to the screen, draws numbers from a strip of digit cells, draws outlined text and blends
 * colours. drawNumber pads a value to a digit string, and drawNumberText turns each digit into a
 * cell of the strip drawn through drawRegion. drawRegion saves the caller's clip and restores it
 * afterwards, so callers keep their own clip.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameUtil {
    // the title menu; 6 is the wrap-around copy of 0
    static String[] titleMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u97f3\u4e50\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa", "\u5f00\u59cb\u6e38\u620f"};
    // the pause menu: resume, task, help, music, quit
    static String[] menuItems = new String[]{"\u7ee7\u7eed", "\u4efb\u52a1", "\u5e2e\u52a9", "\u97f3\u4e50", "\u9000\u51fa"};
    private static Random random = new Random();

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        }
        catch (Exception e) {
            // On failure it logs and returns null; imageWidth, imageHeight and drawRegion all
            // accept a null image.
            System.out.println(new StringBuffer().append("GameUtil.loadImage: cannot load ").append(path).append(": ").append(e).toString());
            return null;
        }
    }

    public static int randomInt(int n) {
        // Random.nextInt throws on a bound of zero or less, so such bounds give 0 instead.
        if (n <= 0) {
            return 0;
        }
        return random.nextInt(n);
    }

    public static void drawRegion(Graphics g, int sx, int sy, int w, int h, int dx, int dy, int transform, Image img) {
        // Graphics.drawRegion throws when the source rectangle leaves the image, so such regions
        // are dropped silently.
        if (img == null || w <= 0 || h <= 0 || sx < 0 || sy < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
            return;
        }
        // Regions wholly off screen are skipped before any clip work.
        if (dx >= FightCanvas.screenWidth || dy >= FightCanvas.screenHeight || dx + w <= 0 || dy + h <= 0) {
            return;
        }
        int trans;
        // Transform 1 mirrors horizontally, 2 turns the image upside down, and any other value
        // draws it unchanged.
        switch (transform) {
            case 1: {
                trans = Sprite.TRANS_MIRROR;
                break;
            }
            case 2: {
                trans = Sprite.TRANS_MIRROR_ROT180;
                break;
            }
            default: {
                trans = Sprite.TRANS_NONE;
            }
        }
        // The clip is narrowed to the screen only for this draw and then put back as the caller
        // had it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(0, 0, FightCanvas.screenWidth, FightCanvas.screenHeight);
        // Anchor 20 is TOP | LEFT, so dx, dy is the top-left corner.
        g.drawRegion(img, sx, sy, w, h, trans, dx, dy, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // value in decimal, zero-padded to at least `digits` digits
    public static void drawNumber(Graphics g, Image img, int x, int y, int digitW, int digitH, int value, int digits) {
        // Negative values print as 0; value 7 with 3 digits gives "007".
        StringBuffer sb = new StringBuffer().append(value < 0 ? 0 : value);
        while (sb.length() < digits) {
            sb.insert(0, '0');
        }
        GameUtil.drawNumberText(g, sb.toString(), digitW, digitH, x, y, img);
    }

    public static void drawNumberText(Graphics g, String text, int digitW, int digitH, int x, int y, Image img) {
        int i = 0;
        while (i < text.length()) {
            // Digit d is cut from x = d * digitW of the strip; any other character draws nothing
            // but still takes a cell's width.
            int digit = text.charAt(i) - '0';
            if (digit >= 0 && digit <= 9) {
                GameUtil.drawRegion(g, digit * digitW, 0, digitW, digitH, x + i * digitW, y, 0, img);
            }
            ++i;
        }
    }

    public static void drawText(String text, int x, int y, int color, int outlineColor, Graphics g) {
        g.setClip(0, 0, FightCanvas.screenWidth, FightCanvas.screenHeight);
        g.setFont(FightCanvas.font);
        g.setColor(outlineColor);
        // Four copies offset by one pixel form the outline, and the main colour is drawn over them
        // last.
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    public static int textWidth(String text) {
        return FightCanvas.font.stringWidth(text);
    }

    public static int imageWidth(Image img) {
        return img == null ? 0 : img.getWidth();
    }

    public static int imageHeight(Image img) {
        return img == null ? 0 : img.getHeight();
    }

    // c1 at step 0, c2 at step == steps
    public static int blendColor(int c1, int c2, int step, int steps) {
        // Alpha bits are dropped in every result.
        if (steps <= 0 || step >= steps) {
            return c2 & 0xFFFFFF;
        }
        if (step <= 0) {
            return c1 & 0xFFFFFF;
        }
        // Each channel is interpolated with integer division; red 0x00 to 0xFF at step 1 of 4
        // gives 63, and 0xFF to 0x00 gives 192, because division truncates toward zero.
        int r = (c1 >> 16 & 0xFF) + ((c2 >> 16 & 0xFF) - (c1 >> 16 & 0xFF)) * step / steps;
        int gr = (c1 >> 8 & 0xFF) + ((c2 >> 8 & 0xFF) - (c1 >> 8 & 0xFF)) * step / steps;
        int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * step / steps;
        return r << 16 | gr << 8 | b;
    }
}
