/*
 * Loads the layered backdrop for one of 21 maps and paints it against the viewport that
 * FightCanvas describes. loadMap drops the previous map's images and picks a loader by map index,
 * which fills only the layers that map uses. It then lays out randomly chosen middle slices, which
 * fixes mapLength, and on fire maps it scatters fire sprites over that length. All state is static
 * and shared, so loadMap must run before paint, paintForeground or getMapLength. tick advances the
 * frame counter that drives the back-image swap and the fire animation; paint draws the rear
 * layers, and paintForeground draws the close layer and the fires marked as foreground.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene {

    /**
     * Asset folder number for each map index; several maps share a folder, so maps 1 and 2 both
     * load from /map/1/.
     */
    static short[] mapGroup = {
        0, 1, 1, 2, 2, 3, 3, 4,
        5, 5, 1, 1, 3, 3, 2, 2,
        4, 4, 5, 5, 5,};

    /**
     * 每张地图中景图片的数量
     */
    private static short[] tileCounts = {1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,};

    /**
     * 中景层的重复显示针对每张地图其数量
     */
    private static short[] midLayerCounts = {1, 6, 1, 6, 6, 6, 1, 1,
    6, 1, 6, 6, 6, 6, 6, 1, 6, 1, 6, 6, 1,};
    /**
     * 地图的逻辑尺寸
     */
    private static short[] mapSizes = {210, 110, 210, 110, 210, 110,
    210, 110, 210, 110, 210, 100, 210, 100, 177, 110, 210, 110,
    210, 110, 210, 110, 210, 110, 210, 100, 210, 100, 210, 110,
    210, 110, 177, 110, 177, 110, 210, 110, 210, 110, 210, 110,};
    /**
     * Middle-layer slices; every loader fills this, and paint places them through midLayerIndex
     * and midLayerPos.
     */
    private static Image[] midImages;
    private static Image[] farImages;
    private static Image[] backImages;
    private static Image groundImage;
    private static Image tentImage;
    private static Image closeImage;
    private static Image[] cloudImages;
    /**
     * Fire sprite sheets, each holding three animation frames stacked vertically; non-null only on
     * fire maps.
     */
    private static Image[] fireImages;
    private static int[] fireImageIndex;
    /**
     * World x of each fire; a negative value means the fire at that absolute x is drawn by
     * paintForeground instead of paint.
     */
    private static int[] firePos;
    private static int[] midLayerIndex;
    /**
     * World x of each middle slice in left-to-right order; the last slice ends at mapLength.
     */
    private static int[] midLayerPos;
    /**
     * Accumulated far-layer scroll, held at zero or above; only its remainder modulo the far image
     * width affects drawing.
     */
    private static int farOffset;
    /**
     * Distance each cloud has travelled leftward from the right screen edge.
     */
    private static int[] cloudPos;
    /**
     * Pixel width of the laid-out middle layer, which is the sum of the chosen slice widths.
     */
    private static int mapLength;
    private static int mapIndex;
    /**
     * Animation counter shared by the back-image swap and the fire frames; tick keeps it in 0 to
     * 1000.
     */
    private static int frame;

    public static int getMapLength() {
        return mapLength;
    }

    /**
     * mapIndex_ must lie in 0 to 20, the range that every per-map table covers.
     */
    public static void loadMap(int mapIndex_) {
        mapIndex = mapIndex_;
        mapLength = 0;
        midLayerIndex = null;
        midLayerPos = null;
        farOffset = 0;

        //Release
        midImages = null;
        farImages = null;
        backImages = null;
        groundImage = null;
        tentImage = null;
        closeImage = null;
        cloudImages = null;
        fireImages = null;
        fireImageIndex = null;
        firePos = null;
        // Every image is nulled first, so the old map's images can be reclaimed before the new
        // map's images are loaded.
        System.gc();

        //Load
        switch (mapIndex) {
            // Map 0 is the only map with a tent, which paint stands at the right end of the map.
            case 0:
                midImages = new Image[tileCounts[mapIndex]];
                for (int i = 0; i < midImages.length; i++) {
                    midImages[i] =
                            GameUtil.loadImage("/map/" + mapGroup[mapIndex] +
                            "/" + i + ".png");
                }
                groundImage = GameUtil.loadImage("/map/" +
                        mapGroup[mapIndex] + "/ground.png");
                farImages = new Image[1];
                farImages[0] = GameUtil.loadImage("/map/" +
                        mapGroup[mapIndex] + "/far0.png");
                tentImage = GameUtil.loadImage("/map/" +
                        mapGroup[mapIndex] + "/tent.png");
                break;
            // Maps with two alternating back images.
            case 1:
            case 2:
            case 10:
            case 11:
                loadBackStage();
                break;
            // Maps with only middle slices and ground.
            case 3:
            case 4:
            case 14:
            case 15:
                loadGroundStage();
                break;
            // Maps that add a close layer, painted by paintForeground.
            case 5:
            case 6:
            case 12:
            case 13:
                loadCloseStage();
                break;
            // Maps with a far layer and three drifting clouds.
            case 7:
            case 16:
            case 17:
                loadCloudStage();
                break;
            // Maps with a far layer and fire sprites.
            case 8:
            case 9:
            case 18:
            case 19:
            case 20:
                loadFireStage();
                break;
        }
        // Layout must follow loading because slice widths come from the loaded images, and
        // setupFires comes last because it spreads fires over mapLength.
        setupMidLayers();
        setupFires();
    }

    /**
     * Fills midLayerCounts[mapIndex] slots, drawing a random slice for each slot independently,
     * and butts the slices end to end. For example, six picks of widths 120, 80, 120, 120, 80 and
     * 80 give positions 0, 120, 200, 320, 440 and 520, and mapLength becomes 600.
     */
    private static void setupMidLayers() {
        if (midImages.length > 0) {
            midLayerIndex = new int[midLayerCounts[mapIndex]];
            midLayerPos = new int[midLayerCounts[mapIndex]];
            for (int i = 0; i < midLayerIndex.length; i++) {
                midLayerIndex[i] = GameUtil.randomInt(midImages.length);
                // mapLength is the running total here, which is why loadMap resets it to zero
                // first.
                midLayerPos[i] = mapLength;
                mapLength += midImages[midLayerIndex[i]].getWidth();
                System.out.println("midLayerImageIndex[" + i + "]:" +
                        midLayerIndex[i] +
                        "    midLayerImagePos[" + i + "]:" +
                        midLayerPos[i]);
            }
            System.out.println("mapLen:" + mapLength);
        }

    }

    private static void setupFires() {
        if (fireImages != null) {
            // With the two loaded sheets the loop body runs once and keeps the wider of the two
            // widths.
            int maxWidth = 0;
            for (int i = 0; i < fireImages.length; i++) {
                if ((i + 1) < fireImages.length) {
                    maxWidth = Math.max(fireImages[i].getWidth(),
                            fireImages[i + 1].getWidth());
                }
            }
            // Gives at least five fires; longer maps can get more, bounded by how many of the
            // widest sprite fit in mapLength. For example, mapLength 600 with a widest sprite of
            // 40 passes 15 to randomInt.
            int len = Math.max(5, GameUtil.randomInt(mapLength / maxWidth));
            firePos = new int[len];
            fireImageIndex = new int[len];
            int x = 0;
            //负数位置的火画在前景层
            for (int i = 0; i < fireImageIndex.length; i++) {
                fireImageIndex[i] = GameUtil.randomInt(
                        fireImages.length);
                // A coin flip sends each fire to the background (x kept) or the foreground (x
                // negated); the first fire sits at x 0, and negating zero keeps it in the
                // background pass.
                if (GameUtil.randomInt(100) < 50) {
                    firePos[i] = x;
                } else {
                    firePos[i] = -x;
                }
                // The next fire starts 1 + randomInt(3) widths of this sprite further right.
                x += fireImages[fireImageIndex[i]].getWidth() * (1 +
                        GameUtil.randomInt(3));
                System.out.println("fireImageIndex[" + i + "]=" +
                        fireImageIndex[i] +
                        ",fireImagePos[" + i + "]=" + firePos[i]);
            }
        }

    }

    /**
     * 加载带后景的地图
     */
    private static void loadBackStage() {
        midImages = new Image[tileCounts[mapIndex]];
        for (int i = 0; i < midImages.length; i++) {
            midImages[i] = GameUtil.loadImage("/map/" + mapGroup[mapIndex] +
                    "/" + i + ".png");
        }
        groundImage = GameUtil.loadImage("/map/" +
                mapGroup[mapIndex] + "/ground.png");
        // paint shows back0 and back1 in turn, chosen by frame modulo 2.
        backImages = new Image[2];
        backImages[0] = GameUtil.loadImage("/map/" +
                mapGroup[mapIndex] + "/back0.png");
        backImages[1] = GameUtil.loadImage("/map/" +
                mapGroup[mapIndex] + "/back1.png");
    }

    /**
     * Loads only middle slices and the ground tile, which is the minimum a map needs because paint
     * draws the ground without a null check.
     */
    private static void loadGroundStage() {
        midImages = new Image[tileCounts[mapIndex]];
        for (int i = 0; i < midImages.length; i++) {
            midImages[i] = GameUtil.loadImage("/map/" +
                    mapGroup[mapIndex] + "/" + i + ".png");
        }
        groundImage = GameUtil.loadImage("/map/" +
                mapGroup[mapIndex] + "/ground.png");
    }

    /**
     * The close image is tiled across the screen by paintForeground.
     */
    private static void loadCloseStage() {
        midImages = new Image[tileCounts[mapIndex]];
        for (int i = 0; i < midImages.length; i++) {
            midImages[i] = GameUtil.loadImage("/map/" +
                    mapGroup[mapIndex] + "/" + i + ".png");
        }
        groundImage = GameUtil.loadImage("/map/" +
                mapGroup[mapIndex] + "/ground.png");
        closeImage = GameUtil.loadImage("/map/" +
                mapGroup[mapIndex] + "/close.png");
    }

    private static void loadCloudStage() {
        midImages = new Image[tileCounts[mapIndex]];
        for (int i = 0; i < midImages.length; i++) {
            midImages[i] = GameUtil.loadImage("/map/" +
                    mapGroup[mapIndex] + "/" + i + ".png");
        }
        groundImage = GameUtil.loadImage("/map/" +
                mapGroup[mapIndex] + "/ground.png");
        farImages = new Image[1];
        farImages[0] = GameUtil.loadImage("/map/" +
                mapGroup[mapIndex] + "/far0.png");
        cloudImages = new Image[3];
        // A fresh array starts at zero, so each cloud map begins with every cloud at the right
        // screen edge.
        cloudPos = new int[cloudImages.length];
        for (int i = 0; i < cloudImages.length; i++) {
            cloudImages[i] =
                    GameUtil.loadImage("/map/" + mapGroup[mapIndex] +
                    "/cloud" + i + ".png");
        }

    }

    /**
     * Loads the far layer and fire0 and fire1 besides the middle and ground layers; setupFires
     * reads these two sheets.
     */
    private static void loadFireStage() {
        midImages = new Image[tileCounts[mapIndex]];
        for (int i = 0; i < midImages.length; i++) {
            midImages[i] = GameUtil.loadImage("/map/" +
                    mapGroup[mapIndex] + "/" + i + ".png");
        }
        groundImage = GameUtil.loadImage("/map/" +
                mapGroup[mapIndex] + "/ground.png");
        farImages = new Image[1];
        farImages[0] = GameUtil.loadImage("/map/" +
                mapGroup[mapIndex] + "/far0.png");
        fireImages = new Image[2];
        for (int i = 0; i < fireImages.length; i++) {
            fireImages[i] = GameUtil.loadImage("/map/" +
                    mapGroup[mapIndex] + "/fire" + i + ".png");
        }
    }

    /**
     * Wrapping keeps the counter small, while the modulo 2 and modulo 3 uses in paint keep
     * cycling.
     */
    public static void tick() {
        frame++;
        if (frame > 1000) {
            frame = 0;
        }
    }

    /**
     * Draws the rear layers from back to front, so later layers overwrite earlier ones. debug
     * records the stage reached: a runtime exception prints that stage and skips the rest of the
     * frame.
     */
    public static void paint(Graphics g) {
        int debug = 0;
        try {
            //背景
            if (backImages != null) {
                // frame alternates between even and odd, so the two back images swap every frame.
                int index = frame % backImages.length;
                g.setClip(0, 0, FightCanvas.screenWidth,
                        FightCanvas.screenHeight);
                g.
                        drawImage(backImages[index],
                        FightCanvas.screenWidth >> 1, 0,
                        Graphics.TOP | Graphics.HCENTER);
            }
            //远景
            debug = 1;
            if (farImages != null) {
                g.setClip(0, 0, FightCanvas.screenWidth,
                        FightCanvas.screenHeight);
                int w = farImages[0].getWidth();
                // Enough tiles to cover the screen at any offset. For example, screen 240 and tile
                // 100 give 3, and 300 - 240 = 60 < 100 adds a fourth. Screen 200 gives exactly 3
                // tiles, which still covers 200 even when shifted by 99.
                int for_time = FightCanvas.screenWidth / w + 1;
                if (for_time * w - FightCanvas.screenWidth < w) {
                    for_time++;
                }
                int ofsx = 0;
                //控制移动的速度
                int spdt = 0;
                if (FightCanvas.scrollDelta > 0) {
                    spdt = 2;
                } else if (FightCanvas.scrollDelta < 0) {
                    spdt = -2;
                }
                // The far layer moves 2 px per frame in the scroll direction, apart from scrollX,
                // and stops at offset 0 when scrolling back past the start.
                if ((farOffset += spdt) <= 0) {
                    farOffset = 0;
                }
                ofsx = farOffset % w;
                for (int i = for_time - 1; i >= 0; --i) {
                    g.drawImage(farImages[0], i * w - ofsx, 0,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
            //漂云
            if (cloudImages != null) {
                for (int i = 0; i < cloudImages.length; i++) {
                    int w = cloudImages[i].getWidth();
                    int spd = i + 1;
                    int offSetDelta = 0;
                    if (FightCanvas.scrollDelta > 0) {
                        offSetDelta = 2;
                    } else if (FightCanvas.scrollDelta < 0) {
                        offSetDelta = -2;
                    }
                    // Each cloud drifts left at 1, 2 or 3 px per frame according to its index,
                    // plus or minus 2 while the view scrolls. Once fully past the left edge, it
                    // restarts at the right edge.
                    cloudPos[i] = cloudPos[i] + spd + offSetDelta;
                    if (cloudPos[i] > FightCanvas.screenWidth + w) {
                        cloudPos[i] = 0;
                    }
                    //视口右边
                    int x = FightCanvas.scrollX +
                            FightCanvas.screenWidth + w -
                            cloudPos[i];
                    // Clouds sit on rows at y 20, 40 and 60.
                    int y = 20 + (20 * i);
                    g.drawImage(cloudImages[i], x - w -
                            FightCanvas.scrollX,
                            y,
                            Graphics.LEFT | Graphics.TOP);
                }
            }

            //中景
            debug = 2;
            g.setClip(0, 0, FightCanvas.screenWidth,
                    FightCanvas.screenHeight);
            if (midImages != null) {
                // Slices are tested in world coordinates and shifted by scrollX when drawn; a
                // positive shakeOffset moves the layer up.
                for (int i = 0; i < midLayerIndex.length; i++) {
                    int mix = midLayerPos[i];
                    if (isVisible(mix, 0, midImages[midLayerIndex[i]].
                            getWidth(),
                            midImages[midLayerIndex[i]].getHeight())) {

                        g.drawImage(midImages[midLayerIndex[i]],
                                mix -
                                FightCanvas.scrollX,
                                0 -
                                FightCanvas.shakeOffset,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
            }


            //地面
            debug = 3;
            g.setClip(0, 0, FightCanvas.screenWidth,
                    FightCanvas.screenHeight);
            int groundImageWidth = groundImage.getWidth();
            int groundImageHeight = groundImage.getHeight();
            // Same tile count rule as the far layer.
            int for_time = FightCanvas.screenWidth / groundImageWidth + 1;
            if (for_time * groundImageWidth - FightCanvas.screenWidth <
                    groundImageWidth) {
                for_time++;
            }

            // The ground repeats at scrollX modulo its width, so it scrolls one to one with the
            // view, unlike the far layer.
            int x = FightCanvas.scrollX % groundImageWidth;
            for (int i = for_time - 1; i >= 0; --i) {
                g.drawImage(groundImage,
                        i * groundImageWidth - x,
                        FightCanvas.screenHeight -
                        FightCanvas.shakeOffset,
                        Graphics.LEFT | Graphics.BOTTOM);
            }

            //Tent
            if (tentImage != null) {
                int w = tentImage.getWidth();
                int h = tentImage.getHeight();
                // The tent stands at the right end of the laid-out map, with its bottom on the top
                // edge of the ground tile.
                int tx = mapLength - w;
                int ty = FightCanvas.screenHeight -
                        groundImageHeight -
                        h;
                if (isVisible(tx, ty, w, h)) {
                    // The clip is narrowed to the tent and then restored to the full screen, so
                    // later layers are not clipped.
                    g.setClip(tx - FightCanvas.scrollX,
                            ty - FightCanvas.shakeOffset, w, h);
                    g.
                            drawImage(tentImage,
                            tx - FightCanvas.scrollX,
                            ty - FightCanvas.shakeOffset,
                            Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, FightCanvas.screenWidth,
                            FightCanvas.screenHeight);
                }
            }


            //Fire
            if (fireImages != null) {
                for (int i = 0; i < fireImageIndex.length; i++) {
                    if (firePos[i] >= 0) {
                        int index = fireImageIndex[i];
                        int w = fireImages[index].getWidth();
                        // Each sheet holds three frames stacked vertically, so one frame is a
                        // third of its height.
                        int h = fireImages[index].getHeight() / 3;
                        int fx = firePos[i];
                        // Background fires sit 5 px above the top of the ground.
                        int fy = FightCanvas.screenHeight -
                                groundImageHeight - h - 5;
                        if (isVisible(fx, fy, w, h)) {
                            g.setClip(fx - FightCanvas.scrollX,
                                    fy - FightCanvas.shakeOffset, w, h);
                            // Shifting the sheet up by (frame % 3) frame heights inside the
                            // one-frame clip shows frame 0, 1 or 2 in turn.
                            g.drawImage(fireImages[index],
                                    fx - FightCanvas.scrollX,
                                    fy -
                                    (frame % 3) * h -
                                    FightCanvas.shakeOffset,
                                    Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, FightCanvas.screenWidth,
                                    FightCanvas.screenHeight);
                        }
                    }
                }
            }
        } catch (RuntimeException exc) {
            System.out.println("debug:" + debug);
            exc.printStackTrace();
        }
    }

    /**
     * Draws the front layers: the close image tiled from the top, scrolling one to one with
     * scrollX, then the fires stored with negative positions.
     */
    public static void paintForeground(Graphics g) {
        g.setClip(0, 0, FightCanvas.screenWidth,
                FightCanvas.screenHeight);
        //视口前方的近景
        if (closeImage != null) {
            int w = closeImage.getWidth();
            int for_time = FightCanvas.screenWidth / w + 1;
            if (for_time * w - FightCanvas.screenWidth < w) {
                for_time++;
            }
            int x = FightCanvas.scrollX % w;
            for (int i = for_time - 1; i >= 0; --i) {
                g.drawImage(closeImage, i * w - x, 0,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        //Fire
        if (fireImages != null) {
            for (int i = 0; i < fireImageIndex.length; i++) {
                if (firePos[i] < 0) {
                    int index = fireImageIndex[i];
                    int w = fireImages[index].getWidth();
                    int h = fireImages[index].getHeight() / 3;
                    // The sign only selects the pass; the absolute value is the world x.
                    int fx = Math.abs(firePos[i]);
                    // The bottoms of foreground fires sit 5 px below the screen bottom, which
                    // places them lower than background fires.
                    int fy = FightCanvas.screenHeight - h + 5;

                    if (isVisible(fx, fy, w, h)) {
                        g.setClip(fx - FightCanvas.scrollX,
                                fy - FightCanvas.shakeOffset, w, h);
                        g.drawImage(fireImages[index], fx -
                                FightCanvas.scrollX,
                                fy -
                                (frame % 3) * h -
                                FightCanvas.shakeOffset,
                                Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, FightCanvas.screenWidth,
                                FightCanvas.screenHeight);
                    }
                }
            }
        }
    }

    /**
     * mapSizes holds a width and height pair per map, so map 5 reads entries 10 and 11 and gets
     * 210 and 100; these values come from the table, not from mapLength.
     */
    public static int getMapWidth() {
        return mapSizes[(mapIndex << 1)];
    }

    public static int getMapHeight() {
        return mapSizes[(mapIndex << 1) + 1];
    }

    /**
     * Treats the viewport as the screen-sized box at (scrollX, shakeOffset) in world coordinates;
     * a rectangle counts as hidden only when it lies wholly left, right, above or below it, so
     * touching edges count as visible. For example, x 500 with scrollX 0 and screen 240 is hidden.
     */
    private static boolean isVisible(int x, int y, int width, int height) {
        if (!(x + width < FightCanvas.scrollX ||
                y + height < FightCanvas.shakeOffset ||
                x > FightCanvas.scrollX + FightCanvas.screenWidth ||
                y > FightCanvas.shakeOffset +
                FightCanvas.screenHeight)) {
            return true;
        }
        return false;
    }
}
