/*
 * Runs a side-scrolling brawler on a MIDP Canvas. One background thread, started by the
 * constructor, loops about every 80 ms: it reads the key bit masks filled by keyPressed and
 * keyReleased, advances whatever screen state and menuState select, then repaints synchronously.
 * Nearly all data is static and shared between that loop, paint and the static entry points such
 * as enterScene, enterLevelState, showDialog, loseLife and startShake. Level play spawns enemies,
 * rocks, animals and NPCs from tables as the camera scrolls, updates fixed object pools and locks
 * the camera between stage bounds while fights last. It then hands over to the world map, results,
 * victory or failure screens, with asset-heavy scene changes routed through a Preloader thread and
 * a loading splash. Progress, shop ownership and player stats are written to a record store each
 * time the world map opens, and only the title menu's continue entry reads them back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas for drawing and key events and implements Runnable for the game loop. The
 * constructor starts the thread itself, so creating the canvas starts the game; setting running to
 * false ends the loop, which then asks the MIDlet to quit.
 */
public final class FightCanvas
extends Canvas
implements Runnable {
    /**
     * Top-level screen. paint and run handle -1 (intro), 0 (startup), 1 (music prompt), 3 (title,
     * page in subState), 4 (in game, screen in menuState), 7 (loading splash) and 8 (interrupted
     * by hideNotify); paint also draws a plain text for 6.
     */
    private static int state;
    /**
     * Title page within state 3: 0 is the scrolling item strip, 3 music, 4 help, 5 info. It is
     * changed only through setMenuScreen, which prepares the page's text first.
     */
    private static int subState;
    /**
     * Screen within state 4, set through enterLevelState: 0 play, 1 world map, 2 in-game menu
     * (page in helpState), 3 victory story scroll, 4 failure, 6 stage results.
     */
    private static int menuState;
    /**
     * In-game menu page: 0 the list, 1 task, 3 music, 4 help, 6 quit confirmation; set through
     * setHelpState.
     */
    private static int helpState;
    /**
     * Current stage index into stageBounds, the Rock, Animal and Npc spawn tables and the splash's
     * name table. Stage 0 is the hub: no results screen opens there and its exit leads to the
     * world map.
     */
    public static int stage = 0;
    /**
     * While set, the play loop runs DemoScript and skips wave spawning and player input handling.
     * The title's new-game entry sets it and continue clears it.
     */
    public static boolean demoRunning = true;
    /**
     * Remaining lives. The HUD draws one icon per life, and the game ends only once this is below
     * 0 while the player is inactive.
     */
    public static int lives = 3;
    /**
     * False until the first loadLevel of a run, which then gives the player starting stats.
     * Continue sets it true before loading, so the saved stats are not overwritten.
     */
    private static boolean levelStarted;
    static GameUtil assets = new GameUtil();
    static PlayerData player = new PlayerData();
    /**
     * Fixed-size object pools. loadLevel refills them with new objects, spawns reuse entries
     * through findFreeSlot, and the pool index is passed to each object as its slot.
     */
    static Enemy[] enemies = new Enemy[20];
    static Npc[] npcs = new Npc[2];
    static Rock[] rocks = new Rock[20];
    static Pickup[] pickups = new Pickup[10];
    static Animal[] animals = new Animal[20];
    static Missile[] explosions = new Missile[20];
    /**
     * Exit zone placed at the map's end once a stage is clear; touching it calls advanceStage(0).
     */
    static LevelExit levelExit = new LevelExit();
    static QuestEngine quests = new QuestEngine();
    /**
     * Touch overlay that receives every raw key code in keyPressed and draws on top of every
     * frame.
     */
    private TouchOverlay overlay;
    private static ParticleSystem particles = new ParticleSystem();
    /**
     * Bit of the most recent key press, from mapKeyToBits. consumeKey clears it, and so does a key
     * release.
     */
    private static int justPressed;
    /**
     * Bits of keys currently down.
     */
    private static int heldKeys;
    /**
     * Bits pressed since the current loop pass began; run clears it at the start of each pass.
     */
    private static int pressedKeys;
    /**
     * Bits released while their press was still fresh. They are removed from heldKeys at the end
     * of the pass, so the press is seen for at least one frame.
     */
    private static int releasedKeys;
    /**
     * Cursor shared by the title strip, the in-game menu list and the world-map path list.
     */
    private static int menuCursor;
    /**
     * World x of the view's left edge. The play loop clamps it to the current stage limits and to
     * the map length.
     */
    public static int scrollX;
    /**
     * Jitter offset alternated by tickVibrate around shakeBase and restored after the camera
     * update.
     */
    public static int shakeOffset;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Pixels the camera moved this frame, 0 when a clamp applied. The wave trigger test adds its
     * absolute value so waves start slightly ahead of a moving view.
     */
    public static int scrollDelta;
    private static boolean running;
    public static Font font;
    private static Font largeFont;
    /**
     * Time of the last relevant state change, used by the victory, failure and end-game waits.
     */
    private static long stateStartTime;
    private static int frameCounter;
    /**
     * Screen flash state: active flag, flash period and tick counter, driven by startShake and
     * tickShake.
     */
    private static boolean shaking;
    private static int shakePeriod;
    private static int shakeTick;
    /**
     * Jitter state: active flag, current step (+2 or -2), frames left, and the offset to return
     * to.
     */
    private static boolean vibrating;
    private static int vibrateStep;
    private static int vibrateCount;
    private static int shakeBase;
    /**
     * Loading bar value from 0 to 200 and the amount it changes per frame.
     */
    private static int fadeAlpha;
    private static int fadeStep;
    /**
     * Stage icon, wrapped tip lines and index of the tip shown on the loading splash.
     */
    private static Image splashIcon;
    private static String[] splashLines;
    private static int splashIndex;
    private static String[] tips;
    /**
     * Camera limits in world x. The view's left edge stays between scrollMin and scrollMax minus
     * screenWidth.
     */
    public static int scrollMin;
    public static int scrollMax;
    private static int rangeStart;
    /**
     * Set by isInView to MapScene.getMapWidth plus MapScene.getMapHeight.
     */
    public static int rangeEnd;
    /**
     * True when no fight holds the camera and the whole map length can be scrolled.
     */
    public static boolean scrollFree;
    /**
     * Camera lock boundaries per stage in world x; each consecutive pair bounds one fight segment.
     */
    private static final int[][] stageBounds;
    /**
     * Four enemy-wave slots of five ints each: status (-1 free, 0 running), spawn mode, enemies
     * left, Enemy.infoData row, and pool index of the latest enemy spawned.
     */
    private static int[][] nodeStatus;
    /**
     * One flag per Enemy.infoData row, set to 1 once the row has been given a wave slot in this
     * level, so each row starts at most one wave.
     */
    private static int[] enemyClaimed;
    /**
     * Number of active enemies counted after this frame's updates.
     */
    private static int activeEnemies;
    /**
     * Parallel draw lists filled by drawSprites: pool index, type code and depth per sprite.
     * drawCount is the working count for the sort and drawTotal the final number of entries.
     */
    private static int[] drawIndex;
    private static int[] drawType;
    private static int[] drawDepth;
    private static int drawCount;
    private static int drawTotal;
    private static Image[] statusIcons;
    /**
     * Copy of the running combo count, 0 to 50. It fills the combo bar and is turned into a reward
     * when the combo ends.
     */
    private static int comboGauge;
    /**
     * Frame index for the reward burst and flight animation.
     */
    private static int animFrame;
    /**
     * flyingA is the burst phase and flyingB the flight phase of the combo reward icon.
     */
    private static boolean flyingA;
    private static boolean flyingB;
    /**
     * Reward kind (0 score, 1 energy, 2 HP), frames in its icon strip, amount, and current screen
     * position.
     */
    private static int flyKind;
    private static int flyFrames;
    private static int flyReward;
    private static int flyX;
    private static int flyY;
    /**
     * Horizontal slide of the combo bar from -width (hidden) to 0, moved barSpeed pixels per
     * frame.
     */
    private static int barOffset;
    private static int barSpeed;
    /**
     * Dialog frame, portrait strip and corner marker images, loaded by loadDialogImages.
     */
    static Image[] dialogImages;
    private static Image resultTitle;
    /**
     * Victory story scroll: total travel distance, start y, current y and pixels moved per frame.
     */
    private static int resultScrollMax;
    private static int resultScrollBase;
    private static int resultScroll;
    private static int resultSpeed;
    /**
     * Victory story, wrapped into storyLines when menuState 3 starts.
     */
    private static String storyText;
    private static String[] storyLines;
    /**
     * Failure and results images, loaded lazily when their screens open.
     */
    private static Image failImage;
    private static Image finishImage;
    /**
     * World map images: base map, border tiles, node and path strips, and marker animations.
     */
    private static Image[] mapImages;
    /**
     * Map animation counter, 0 to 100.
     */
    private static int animTick;
    /**
     * Node ids, as decimal strings, that the map selection cycles through: the current node first,
     * then its unlocked neighbours.
     */
    private static Vector pathList;
    /**
     * Set when the node description is confirmed; the map update starts the stage on the next
     * frame and clears it.
     */
    private static boolean pathPending;
    /**
     * Open map panels: pathDialog is the node description, mapConfirm the return-to-title
     * question, showingResult the quest-complete panel.
     */
    private static boolean pathDialog;
    private static boolean mapConfirm;
    static boolean showingResult;
    /**
     * Map node under the selection marker, and the node where the player cursor stands.
     */
    private static int selectedNode;
    private static int currentNode;
    /**
     * Height in pixels of the black bands above and below the map.
     */
    private static int mapMargin;
    /**
     * Distance the view keeps between the selected node and its edges.
     */
    private static int mapPadding;
    /**
     * Map scroll offset in map pixels.
     */
    private static int mapOffsetX;
    private static int mapOffsetY;
    /**
     * Size of the map view: the full width, and the height between the bands.
     */
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Size of the base map image, taken by prepareWorldMap.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Name and description per map node, indexed by node.
     */
    private static String[] nodeNames;
    private static String[] nodeDescs;
    /**
     * Node description wrapped to 115 pixels for the dialog panel.
     */
    private static String[] pathDescLines;
    /**
     * Per map node: 0 hidden, positive unlocked, -1 unlocked and connected to the current node. It
     * is saved with progress.
     */
    private static int[] nodeUnlocked;
    /**
     * Per pathEdges entry: 0 hidden, 1 shown, -1 touching the current node.
     */
    private static int[] pathState;
    /**
     * x,y of each map node, two ints per node.
     */
    private static int[] nodePos;
    /**
     * Pairs of node indices joined by a path; pathPoints holds the dots drawn along each one.
     */
    private static int[][] pathEdges;
    private static int[][] pathPoints;
    /**
     * Shop artwork, loaded by loadShopImages; entry 9 is also the digit strip for the score on the
     * HUD.
     */
    public static Image[] shopImages;
    /**
     * Shop tab (0 power items, 1 HP items), selected item, highlighted visible row (0 to 3),
     * prompt answer, and whether the purchase prompt is open.
     */
    private int shopTab;
    private int shopItem;
    private int shopRow;
    private int shopConfirmCol;
    private int shopConfirmOpen;
    /**
     * Four rows fit in the shop list; shopItemCount is how many items are offered.
     */
    private int shopVisibleRows;
    private int shopItemCount;
    /**
     * Pixel shift of the shop labels, 18 per row scrolled.
     */
    private short shopScrollPixel;
    /**
     * Message shown under the shop list; every key press clears it.
     */
    private String shopMessage;
    /**
     * [tab][item] flags: ownedFlags becomes 0 when an item is bought, equippedFlags is 0 only for
     * the item equipped in each tab, and -1 means neither.
     */
    private static int[][] ownedFlags;
    private static int[][] equippedFlags;
    /**
     * Shop tables indexed [tab][item]: label text, stat granted, and price in score.
     */
    private String[][] bonusLabels;
    private int[][] shopBonus;
    private int[][] shopPrice;
    /**
     * Frame and panel images used by the splash and the world map.
     */
    private static Image[] mapIcons;
    /**
     * Scroll counter on the title page that cycles from 0 down to -screenWidth.
     */
    private int titleScroll;
    /**
     * In-game menu panel, row marker and scroll hint images.
     */
    private static Image[] menuImages;
    private static Image taskIcon;
    /**
     * Wrapped help lines and info lines shown by the menu pages.
     */
    private static String helpLines[];
    private static String infoLines[];
    /**
     * First help line shown in game, or help page on the title; helpRows is how many lines appear
     * at once.
     */
    private int helpCursor;
    private int helpRows;
    /**
     * Index of the first item visible in the shop list.
     */
    private int shopFirstItem;
    /**
     * Counter shared by every blinking element; see isBlinkOn.
     */
    private static int blinkTick;
    /**
     * Strip offset that centres each title item (-i*screenWidth), and the strip's current offset.
     */
    private static int[] menuItemScrollX;
    private static int scrollDiffX;
    /**
     * True while the title strip animates toward the selected item; left, right and fire wait
     * until both are false.
     */
    private boolean scrollLeft;
    private boolean scrollRight;
    /**
     * False after continue finds no save; the title then shows a notice.
     */
    private boolean hasRecord;
    /**
     * Whether tickVibrate also vibrates the device.
     */
    private static boolean vibrationEnabled;
    private int menuSub;
    /**
     * Music setting: 0 on, 1 off.
     */
    private int musicChoice;
    private String[] helpTexts;
    /**
     * Results animation: height of the closing bands, number of lines revealed, and frames since
     * all lines were shown.
     */
    private static int winSlide;
    private static int winLine;
    private static int winTick;
    /**
     * Results text: rows of label, colon, value and multiplier; prepareResults fills slots 2, 3, 6
     * and 10.
     */
    private static String[] resultLines;
    /**
     * Frames since the menu background was reset; values under 5 draw the translucent overlay.
     */
    private static int menuTick;
    /**
     * Answer index on the quit confirmation.
     */
    private int menuIndex;
    /**
     * State restored when the interrupted screen is left.
     */
    private static int prevState;
    /**
     * Background music players and their playing flags; both arrays have one entry.
     */
    private static Player[] players;
    private static boolean[] playing;
    /**
     * Added to the depth of every spawned enemy, rock and animal.
     */
    private static int depthOffset;
    /**
     * Frames since the stage became clear with its quest complete.
     */
    private static int stageTimer;
    /**
     * Next row to use in the rock, animal and NPC spawn tables.
     */
    private static byte rockCursor;
    private static byte animalCursor;
    /**
     * Extra animals spawned in this level.
     */
    static byte extraSpawns;
    private static byte npcCursor;
    /**
     * Dialog text still to show (segments separated by '\f') and the segment being typed.
     */
    private static String dialogRaw;
    private static String dialogCurrent;
    /**
     * Dialog paging and typing: lines per page, current page, line and character being typed,
     * whether the page is fully shown, wrapped line count, and the wrapped lines.
     */
    private static int linesPerPage;
    private static int pageIndex;
    private static int lineCursor;
    private static int charCursor;
    private static boolean pageDone;
    private static int lineCount;
    private static String[] lineBuffer;
    /**
     * Portrait frame for the current dialog segment.
     */
    private static int dialogIcon;
    /**
     * Checked by the play loop: fire near the quest giver or shopkeeper opens the dialog or the
     * shop, and while one is open the exit and the results screen wait.
     */
    static boolean nearQuestGiver;
    static boolean nearShopkeeper;
    static boolean dialogVisible;
    static boolean shopVisible;
    /**
     * Wipe progress: bar offset in pixels, and a frame counter used for the hold before opening.
     */
    private int wipeOffset;
    private int wipeCounter;
    /**
     * fadingOut runs the closing wipe before a stage switch; fadingIn runs the opening wipe after
     * a preload.
     */
    private static boolean fadingOut;
    private static boolean fadingIn;
    /**
     * Translucent overlay pixels made by captureScreen.
     */
    private static int[] captureBuffer;
    /**
     * Intro and title artwork, owned by this instance and released or loaded as the intro ends.
     */
    private Image headImage;
    private Image[] roleFrames;
    private Image[] coverFrames;
    /**
     * Intro animation: stage (0 slides, 1 reveal), flash tick and first-flash flag, phase 0 to 3,
     * hold counter, reveal height, and the four slide positions.
     */
    private int introStage;
    private int introTick;
    private boolean introFirst;
    private int introPhase;
    private int phaseTick;
    private int slideY;
    private int slideX1;
    private int slideX2;
    private int slideX3;
    private int slideX4;

    /**
     * Fills the per-instance shop tables and help text, requests full-screen mode and prepares the
     * looping background MIDI once, swallowing any exception. It then enters state 0 and starts
     * the loop thread before loading the intro images.
     */
    public FightCanvas() {
        this.bonusLabels = new String[][]{{"+  5   ", "+  8  ", "+  12", "+  21", "+  25", "+  30", "+  40", "+  49", "+  55"}, {"+  3   ", "+  5  ", "+  8", "+  12", "+  16", "+  22", "+  28", "+  35", "+  41"}};
        // shopBonus[0] is the power set by a tab-0 purchase and shopBonus[1] the extra max HP from
        // tab 1; shopPrice is the matching cost in score. For example, tab 0 item 2 costs 1700 and
        // sets power 12.
        this.shopBonus = new int[][]{{5, 8, 12, 21, 25, 30, 40, 49, 55}, {10, 20, 30, 40, 50, 60, 70, 80, 90}};
        this.shopPrice = new int[][]{{1000, 1300, 1700, 2400, 3100, 3800, 4600, 5200, 5800}, {800, 1100, 1400, 1900, 2400, 2800, 3200, 3600, 4000}};
        this.helpTexts = new String[]{"\u6e38\u620f\u7b80\u4ecb\uff1a", "\u4e00\u6b3e\u6e05\u7248\u6253\u6597\u6e38\u620f\u5177\u6709\u8fc7", "\u763e\u7684\u8fde\u7eed\u6280\uff0c\u4e0d\u53d7\u4efb\u4f55\u8981", "\u7d20\u9650\u5236\uff0c\u968f\u5fc3\u6240\u6b32\u5730\u4f7f\u7528", "\u534e\u4e3d\u7684\u8fde\u51fb\u6765\u6d88\u706d\u654c\u4eba\u5427\u3002", "\u64cd\u4f5c\u8bf4\u660e\uff1a", "\u884c\u8d70\uff1a\u65b9\u5411\u952e", "\u653b\u51fb\uff1a\u4e2d\u95f4\u952e", "\u8df3\u8dc3\uff1a1/3\u952e", "\u8dd1\u52a8\uff1a\u8fde\u63092\u6b21\u65b9\u5411\u5de6\u952e\u6216", "\u65b9\u5411\u53f3\u952e", "\u5200\u6ce2\uff1a\u6309\u4f4f5\u952e\u84c4\u529b", "\u706b\u67f1\uff1a7\u952e", "\u7a7a\u65a9\uff1a9\u952e", "\u83dc\u5355\uff1a\u5de6\u8f6f\u952e", "\u53d6\u6d88\uff1a\u53f3\u8f6f\u952e"};
        this.headImage = null;
        this.roleFrames = new Image[5];
        this.coverFrames = new Image[2];
        this.introStage = 0;
        this.introTick = 0;
        this.introFirst = true;
        this.introPhase = 0;
        this.phaseTick = 0;
        this.slideY = 0;
        this.slideX1 = 0;
        this.slideX2 = 0;
        this.slideX3 = 0;
        this.slideX4 = 0;
        // The overlay gets a reference to this canvas; keyPressed forwards every raw code to it
        // before mapping.
        this.overlay = new TouchOverlay(this);
        this.shopTab = 0;
        this.shopItem = 0;
        this.shopRow = 0;
        this.shopConfirmCol = 0;
        this.shopConfirmOpen = 0;
        this.shopVisibleRows = 4;
        this.shopItemCount = 9;
        this.shopScrollPixel = 0;
        this.shopMessage = "";
        this.titleScroll = 0;
        this.helpCursor = 0;
        this.shopFirstItem = 0;
        this.hasRecord = true;
        this.menuSub = 0;
        this.musicChoice = 0;
        this.menuIndex = 0;
        this.wipeOffset = 0;
        this.wipeCounter = 0;
        // Full-screen mode hands the whole display to the canvas; the code draws its own soft-key
        // labels.
        this.setFullScreenMode(true);
        try {
            // players and playing are created with one slot each in the static initializer, and
            // startMusic always uses index 0.
            if (players[0] == null) {
                players[0] = Manager.createPlayer(this.getClass().getResourceAsStream("/res/game.mid"), "audio/midi");
                players[0].realize();
                players[0].getControl("VolumeControl");
                players[0].prefetch();
                // A loop count of -1 makes the MMAPI player repeat the track indefinitely.
                players[0].setLoopCount(-1);
            }
        }
        catch (Exception e) {
        }
        // Pooled objects read the shared GameUtil through this static, which is set before any
        // pool object is created in loadLevel.
        PooledObject.assets = assets;
        // Scene 0 bypasses the preloader: initState loads the two map icons, and the first paint
        // moves on to the music prompt.
        FightCanvas.enterScene(0);
        running = true;
        new Thread(this).start();
        // The layout assumes a 240x320 screen; several drawing offsets elsewhere, such as the
        // intro's 240 and the shop's row positions, are literal pixels tied to this size.
        screenWidth = 240;
        screenHeight = 320;
        this.loadIntroImages();
    }

    /**
     * Switches the top-level state. Scenes 2 and 4 need assets, so they start a Preloader thread,
     * store the target in Preloader.pendingState and show the loading splash (state 7); the loop's
     * state-7 branch calls initState with that target once loading ends. Other scenes go straight
     * to initState. Requests are ignored while the closing wipe runs, and a second scene 2 or 4
     * request during a preload is dropped.
     */
    public static void enterScene(int scene) {
        try {
            if (fadingOut) {
                return;
            }
            switch (scene) {
                case 2: 
                case 4: {
                    if (demoRunning) {
                        // DemoScript.computeTotals runs ahead of the preload only when demoRunning
                        // is set.
                        DemoScript.computeTotals();
                    }
                    if (!Preloader.loading) {
                        Preloader preloader = new Preloader();
                        Preloader.pendingState = scene;
                        Preloader.loading = true;
                        new Thread(preloader).start();
                        state = 7;
                        // The splash picks a random tip and wraps it to the screen width less 10
                        // pixels on each side. The icon path comes from the current stage's map
                        // group, so stage must already hold the stage being loaded.
                        splashIndex = GameUtil.randomInt(tips.length);
                        splashLines = FightCanvas.wrapText(tips[splashIndex], font, screenWidth - 20);
                        splashIcon = GameUtil.loadImage(new StringBuffer().append("/icons/").append(MapScene.mapGroup[stage]).append(".png").toString());
                        return;
                    }
                    return;
                }
            }
            FightCanvas.initState(scene);
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Records the entry time and sets state directly, then does per-state setup. State 0 loads the
     * two map icons that the splash and world map reuse, state 3 builds the translucent strip for
     * the title, and state 4 resets the title cursor and builds the level. Any other value only
     * changes state.
     */
    private static void initState(int newState) {
        stateStartTime = System.currentTimeMillis();
        state = newState;
        switch (state) {
            case 0: {
                int i = 0;
                while (i < mapIcons.length) {
                    if (mapIcons[i] == null) {
                        FightCanvas.mapIcons[i] = GameUtil.loadImage(new StringBuffer().append("/other/").append(i).append(".png").toString());
                    }
                    ++i;
                }
                break;
            }
            case 3: {
                FightCanvas.menuCursor = 0;
                // captureScreen masks black 0xFF000000 with 0x88FFFFFF, giving 0x88000000: a
                // half-transparent black strip 22 pixels high that the title draws behind its item
                // text.
                FightCanvas.captureScreen(screenWidth, 22, -1996488705);
                break;
            }
            case 4: {
                FightCanvas.menuCursor = 0;
                // menuItemScrollX[0] is 0 once paint has filled the array, so the strip is centred
                // on item 0 for the next visit to the title.
                scrollDiffX = menuItemScrollX[FightCanvas.menuCursor];
                // Pools and spawn cursors are rebuilt here, after the preloader finished, so each
                // stage starts from fresh objects.
                FightCanvas.loadLevel();
            }
        }
    }

    /**
     * Changes the title page after preparing its text. Page 4 wraps the key list into helpLines
     * with nine visible rows, and page 5 wraps the info line; pages 0 and 3 need no setup.
     */
    private void setMenuScreen(int screen) {
        switch (screen) {
            case 4: {
                this.helpCursor = 0;
                this.helpRows = 9;
                helpLines = FightCanvas.wrapText("\u884c\u8d70\uff1a\u65b9\u5411\u952e\n\u653b\u51fb\uff1a\u4e2d\u95f4\u952e\n\u8df3\u8dc3\uff1a1/3\u952e\n\u8dd1\u52a8\uff1a\u8fde\u63092\u6b21\n\u65b9\u5411\u5de6\u952e\u6216\u53f3\u952e\n\u5200\u6ce2\uff1a\u6309\u4f4f\u4e2d\u95f4\n\u952e\u84c4\u529b\n\u706b\u67f1\uff1a7\u952e\n\u7a7a\u65a9\uff1a9\u952e\n\u83dc\u5355\uff1a\u5de6\u8f6f\u952e\n\u53d6\u6d88\uff1a\u53f3\u8f6f\u952e", font, screenWidth - 20);
                break;
            }
            case 5: {
                FightCanvas.infoLines = FightCanvas.wrapText("\u795d\u60a8\u73a9\u7684\u6109\u5feb", font, screenWidth - 20);
            }
        }
        subState = screen;
    }

    /**
     * Changes menuState after per-screen setup. It is ignored while the closing wipe runs, which
     * is how advanceStage defers the switch to drawWipe. Entering 0 frees the map images and the
     * capture buffer; 1 resets combo and reward state, loads the map, refreshes quests, lays out
     * paths and saves; 2, 4 and 6 capture a translucent overlay; 3 prepares the victory story.
     */
    public static void enterLevelState(int newState) {
        if (fadingOut) {
            return;
        }
        switch (newState) {
            case 0: {
                try {
                    int i = 0;
                    while (i < mapImages.length) {
                        FightCanvas.mapImages[i] = null;
                        ++i;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Dropping the capture buffer and collecting garbage frees memory before play
                // resumes. menuTick 0 makes the next menu open with five frames of overlay before
                // its black background.
                captureBuffer = null;
                System.gc();
                menuTick = 0;
                break;
            }
            case 1: {
                // Reaching the world map refills HP and clears energy, combo and any reward in
                // flight, so the next stage starts clean.
                FightCanvas.player.setHp(FightCanvas.player.maxHp());
                FightCanvas.player.setEnergy(0);
                FightCanvas.player.comboRunning = false;
                FightCanvas.player.comboCount = 0;
                FightCanvas.player.comboTimer = 0;
                flyingB = false;
                flyReward = 0;
                animFrame = 0;
                flyingA = false;
                particles.clear();
                int i = 0;
                try {
                    while (i < mapImages.length) {
                        if (mapImages[i] == null) {
                            FightCanvas.mapImages[i] = GameUtil.loadImage(new StringBuffer().append("/worldmap/").append(i).append(".png").toString());
                        }
                        ++i;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                QuestEngine.refreshState();
                FightCanvas.prepareWorldMap();
                // Saving comes after the layout, so nodeUnlocked may contain -1 entries;
                // layoutMapPaths turns those back to positive on the next layout after loading.
                FightCanvas.saveProgress();
                break;
            }
            case 2: {
                // Masking black with 0x33FFFFFF leaves 0x33000000, a faint black veil that the
                // menu pages lay over the frozen game view.
                FightCanvas.captureScreen(screenWidth, screenHeight, 872415231);
                break;
            }
            case 3: {
                Font f = font;
                stateStartTime = System.currentTimeMillis();
                FightCanvas.storyLines = FightCanvas.wrapText(storyText, f, screenWidth - 20);
                // The story starts 20 pixels above the bottom and moves up by resultSpeed each
                // frame.
                FightCanvas.resultScrollBase = FightCanvas.resultScroll = screenHeight - 20;
                // resultScrollMax is how far the text must travel: two font heights per line plus
                // three extra lines. With a 16-pixel font and 10 lines it is 32*13 = 416 pixels,
                // or 416 frames at 1 pixel per frame.
                FightCanvas.resultScrollMax = (f.getHeight() << 1) * (FightCanvas.storyLines.length + 3);
                try {
                    if (resultTitle == null) {
                        FightCanvas.resultTitle = GameUtil.loadImage("/win/0.png");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 4: {
                FightCanvas.captureScreen(screenWidth, screenHeight, 872415231);
                stateStartTime = System.currentTimeMillis();
                try {
                    if (failImage == null) {
                        FightCanvas.failImage = GameUtil.loadImage("/fail/0.png");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 6: {
                FightCanvas.captureScreen(screenWidth, screenHeight, 872415231);
                // prepareResults computes the bonus and adds it to the score at once; the tally
                // animation only displays it.
                FightCanvas.prepareResults();
            }
        }
        menuState = newState;
    }

    /**
     * Switches the in-game menu page. Page 1 loads the task icon for the quest being described,
     * and page 4 wraps the key list into helpLines with five rows visible. helpCursor is not reset
     * here, so the help page reopens at its last scroll position.
     */
    private void setHelpState(int hs) {
        switch (hs) {
            case 1: {
                FightCanvas.loadTaskIcon();
                break;
            }
            case 4: {
                this.helpRows = 5;
                helpLines = FightCanvas.wrapText("\u884c\u8d70\uff1a\u65b9\u5411\u952e\n\u653b\u51fb\uff1a\u4e2d\u95f4\u952e\n\u8df3\u8dc3\uff1a1/3\u952e\n\u8dd1\u52a8\uff1a\u8fde\u63092\u6b21\n\u65b9\u5411\u5de6\u952e\u6216\u53f3\u952e\n\u5200\u6ce2\uff1a\u6309\u4f4f\u4e2d\u95f4\n\u952e\u84c4\u529b\n\u706b\u67f1\uff1a7\u952e\n\u7a7a\u65a9\uff1a9\u952e\n\u83dc\u5355\uff1a\u5de6\u8f6f\u952e\n\u53d6\u6d88\uff1a\u53f3\u8f6f\u952e", font, screenWidth - 20);
            }
        }
        helpState = hs;
    }

    /**
     * Paints the loading screen for state 7: the stage's node name in the title frame, the stage
     * icon in the centre, the wrapped tip below it, and a progress bar along the bottom whose
     * length and colour follow fadeAlpha out of 200.
     */
    private static void drawSplash(Graphics g) {
        // Maps each of the 21 stage indices to a nodeNames entry; for example stages 3 and 4 both
        // show nodeNames[2].
        short[] stageNode = new short[]{0, 1, 1, 2, 2, 3, 3, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 10};
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(mapIcons[0], screenWidth >> 1, 5, 17);
        g.drawImage(mapIcons[1], screenWidth >> 1, (screenHeight - GameUtil.imageHeight(mapIcons[1])) / 2 - 10, 17);
        g.drawImage(splashIcon, screenWidth >> 1, (screenHeight - GameUtil.imageHeight(splashIcon)) / 2 - 10, 17);
        g.setFont(font);
        g.setColor(13154400);
        // Anchor 17 is TOP|HCENTER, so the name is centred on x.
        g.drawString(nodeNames[stageNode[stage]], screenWidth >> 1, 7, 17);
        for (int i = 0; i < splashLines.length; ++i) {
            // Tip lines start 4 pixels below the midpoint of screen height plus icon height, one
            // font height apart; anchor 20 is TOP|LEFT.
            g.drawString(splashLines[i], 10, (screenHeight + splashIcon.getHeight() >> 1) + 4 + i * font.getHeight(), 20);
        }
        g.setColor(4869448);
        g.drawRect(0, screenHeight - 4, screenWidth, 4);
        g.setColor(GameUtil.blendColor(25343, 14083839, fadeAlpha, 200));
        // Multiplying by 1000 first keeps integer precision: for a 240-wide screen and fadeAlpha
        // 100, 240*1000/200 = 1200, then 1200*100/1000 = 120, half the width.
        int barWidth = screenWidth * 1000 / 200 * fadeAlpha / 1000;
        g.fillRect(0, screenHeight - 3, barWidth, 3);
    }

    /**
     * Moves a menu value one step with clamping. Directions 2 and 8 (the down and right bits)
     * raise it up to maxVal; 1 and 4 (up and left) lower it but not below 0; other values leave it
     * unchanged. stepTowards(1, 0, 1, 8) stays 1 and stepTowards(0, 0, 1, 4) stays 0.
     */
    private static int stepTowards(int value, int unused, int maxVal, int dir) {
        switch (dir) {
            case 2: 
            case 8: {
                value = value >= maxVal ? maxVal : ++value;
                break;
            }
            case 1: 
            case 4: {
                value = value <= 0 ? 0 : --value;
            }
        }
        return value;
    }

    /**
     * Draws the shop over the level: the panel from one image plus a copy beside it drawn with
     * transform 1, the two tab headers with the active one highlighted, the visible rows,
     * indicators comparing the selection with the player's stat, the prompt and any message. It
     * shares shopRow, shopItem, shopFirstItem and shopScrollPixel with the key handling in run,
     * which moves them together.
     */
    private void drawShop(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        // originX is the width left after two panel halves, so originX/2 is the left edge of the
        // centred panel; a 100-pixel half on a 240 screen gives originX 40 and a left edge at 20.
        int originX = screenWidth - (shopImages[0].getWidth() << 1);
        int originY = (screenHeight - shopImages[0].getHeight()) / 2;
        g.drawImage(shopImages[0], originX / 2, (screenHeight - shopImages[0].getHeight()) / 2, 20);
        GameUtil.drawRegion(g, 0, 0, shopImages[0].getWidth(), shopImages[0].getHeight(), originX / 2 + shopImages[0].getWidth() - 2, (screenHeight - shopImages[0].getHeight()) / 2, 1, shopImages[0]);
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(shopImages[13], screenWidth >> 1, originY + 2, 17);
        for (int i = 0; i < 2; ++i) {
            GameUtil.drawRegion(g, i * shopImages[6].getWidth() / 2, 0, shopImages[6].getWidth() / 2, shopImages[6].getHeight(), originX / 2 + 30 + i * 65, originY + 25, 0, shopImages[6]);
        }
        GameUtil.drawRegion(g, this.shopTab * shopImages[5].getWidth() / 2, 0, shopImages[5].getWidth() / 2, shopImages[5].getHeight(), originX / 2 + 30 + this.shopTab * 65, originY + 25, 0, shopImages[5]);
        GameUtil.drawRegion(g, 0, 0, shopImages[7].getWidth(), shopImages[7].getHeight(), originX / 2 + 23 + this.shopTab * 65, originY + 20, 0, shopImages[7]);
        // Scroll hints blink on a 6-tick cycle: the lower one while more than four items exist and
        // the selection is not index 8, the upper one once the selection is past index 3.
        if (FightCanvas.isBlinkOn(3)) {
            if (this.shopItemCount > 4 && this.shopItem != 8) {
                GameUtil.drawRegion(g, 0, 0, shopImages[2].getWidth(), shopImages[2].getHeight(), originX + 62, 210, 0, shopImages[2]);
            }
            if (this.shopItem > 3) {
                GameUtil.drawRegion(g, 0, 0, shopImages[2].getWidth(), shopImages[2].getHeight(), originX + 62, 136, 2, shopImages[2]);
            }
        }
        // The highlight bar follows shopRow, the visible row 0 to 3, spaced 18 pixels.
        GameUtil.drawRegion(g, 0, 0, shopImages[8].getWidth(), shopImages[8].getHeight(), originX / 2 + 9, 141 + this.shopRow * 18, 0, shopImages[8]);
        for (int i2 = 0; i2 < this.shopItemCount; ++i2) {
            // Every label is drawn at its position in the full list shifted by shopScrollPixel,
            // and the 72-pixel clip (four 18-pixel rows) hides those scrolled out of the window.
            g.setClip(originX / 2 + 2, 135, 150, 72);
            if (this.shopTab == 0) {
                g.drawImage(shopImages[15], originX / 2 + 39, 142 + i2 * 18, 20);
            } else {
                g.drawImage(shopImages[14], originX / 2 + 39, 142 + i2 * 18, 20);
            }
            g.drawString(this.bonusLabels[this.shopTab][i2], originX / 2 + 52 + 10, 138 + i2 * 18 + this.shopScrollPixel, 20);
        }
        // Tab 1 compares the selected item's HP bonus with the player's bonusHp and tab 0 compares
        // power. One of two indicator images is drawn on the highlighted row depending on which
        // value is larger; nothing is drawn when they are equal.
        if (this.shopTab == 1) {
            if (player.bonusHp() > this.shopBonus[this.shopTab][this.shopItem]) {
                g.drawImage(shopImages[12], originX / 2 + 104 - 3, 142 + this.shopRow * 18, 20);
            } else if (player.bonusHp() < this.shopBonus[this.shopTab][this.shopItem]) {
                g.drawImage(shopImages[11], originX / 2 + 104 - 3, 142 + this.shopRow * 18, 20);
            }
        } else if (player.power() > this.shopBonus[this.shopTab][this.shopItem]) {
            g.drawImage(shopImages[12], originX / 2 + 104, 142 + this.shopRow * 18, 20);
        } else if (player.power() < this.shopBonus[this.shopTab][this.shopItem]) {
            g.drawImage(shopImages[11], originX / 2 + 104, 142 + this.shopRow * 18, 20);
        }
        int n = this.shopFirstItem;
        int row = 0;
        int rowEnd = 0;
        // Chooses the items to list. While the selection is in the first three positions (shopItem
        // < 3), the list runs from shopFirstItem to shopItemCount when fewer than four items
        // exist, otherwise to shopItem+4; after that it runs from shopFirstItem to
        // shopFirstItem+4. The row < 4 test caps it at four rows, so shopItem 5 with shopFirstItem
        // 2 lists items 2 to 5.
        rowEnd = this.shopItem < this.shopVisibleRows - 1 ? (this.shopItemCount < 4 ? this.shopItemCount : this.shopItem + 4) : (n = this.shopFirstItem) + 4;
        while (n < rowEnd & row < 4) {
            // equippedFlags 0 marks the item equipped in this tab; -1 means not equipped.
            if (equippedFlags[this.shopTab][n] != -1) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(shopImages[10], originX / 2 + 33 + 58 + 5, 143 + row * 18, 20);
            }
            // Item icons come from a 16x16 grid in shopImages[3]: the column is the tab and the
            // row the item index.
            GameUtil.drawRegion(g, this.shopTab << 4, n << 4, 16, 16, originX / 2 + 10, 140 + row * 18, 0, shopImages[3]);
            // Prices are drawn as 3-digit-padded numbers from the 7-pixel-wide digit strip in
            // shopImages[9].
            GameUtil.drawNumber(g, shopImages[9], originX / 2 + 136, 145 + row * 18, 7, shopImages[9].getHeight(), this.shopPrice[this.shopTab][n], 3);
            ++n;
            ++row;
        }
        // With the prompt open, a blinking cursor sits under the answer in shopConfirmCol, the two
        // answers being 25 pixels apart; otherwise one label is drawn at the bottom.
        if (this.shopConfirmOpen == 1) {
            GameUtil.drawText("\u786e\u5b9a\u8d2d\u4e70", originX - 28, 216, 9604712, 0, g);
            GameUtil.drawText("\u662f", 130, 216, 9604712, 0, g);
            GameUtil.drawText("\u5426", 155, 216, 9604712, 0, g);
            if (FightCanvas.isBlinkOn(3)) {
                GameUtil.drawRegion(g, 0, 0, 4, 7, 122 + this.shopConfirmCol * 25, 221, 1, shopImages[1]);
            }
        } else {
            GameUtil.drawText("\u8fd4\u56de", originX + 75, 216, 9604712, 0, g);
        }
        String[] message = new String[]{"\u91d1\u5e01\u4e0d\u8db3", "\u5df2\u7ecf\u88c5\u5907\u8be5\u7269\u54c1"};
        if (player.score() < this.shopPrice[this.shopTab][this.shopItem]) {
            GameUtil.drawText(this.shopMessage, (screenWidth - font.stringWidth(this.shopMessage)) / 2, 214, 268431368, 0, g);
        }
        if (this.shopMessage.length() == message[1].length()) {
            GameUtil.drawText(this.shopMessage, (screenWidth - font.stringWidth(this.shopMessage)) / 2, 214, 268431368, 0, g);
        }
        // blinkTick advances once per shop frame and drives isBlinkOn for the hints and the
        // cursor.
        ++blinkTick;
    }

    /**
     * Returns true for the first freq ticks of each 2*freq cycle of blinkTick, wrapping blinkTick
     * to 0 when it reaches 2*freq: with freq 3, ticks 0 to 2 are on and 3 to 5 off. It only reads
     * the counter; each screen that blinks increments blinkTick itself, and because the counter is
     * shared, everything blinking on one screen shares the same phase.
     */
    private static boolean isBlinkOn(int freq) {
        if (blinkTick >= 2 * freq) {
            blinkTick = 0;
        }
        if (blinkTick / freq % 2 == 0) {
            return true;
        }
        return false;
    }

    /**
     * Prepares the world map after its images load: takes the map size from the base image,
     * recentres the bands when the map fits, unlocks one node per started quest, centres the view
     * on the main quest's node and rebuilds the path highlighting. It needs mapImages[0], which
     * enterLevelState(1) loads just before calling it.
     */
    private static void prepareWorldMap() {
        FightCanvas.mapWidth = mapImages[0].getWidth();
        FightCanvas.mapHeight = mapImages[0].getHeight();
        // When the map is shorter than the space between the bands, the band grows so the map is
        // centred: a 320 screen and a 200-high map give (320-200)>>1 = 60. The new margin persists
        // for later visits.
        if (screenHeight - (mapMargin << 1) >= mapHeight) {
            mapMargin = screenHeight - mapHeight >> 1;
        }
        // Quest index i corresponds to map node i+1; node 0 has no quest entry and is unlocked
        // from the start.
        for (int i = 0; i < QuestEngine.nodeStates.length; ++i) {
            if (QuestEngine.nodeStates[i] <= 0) continue;
            nodeUnlocked[i + 1] = 1;
        }
        selectedNode = currentNode;
        // nodePos stores x,y pairs, so node n's x is at 2n and its y at 2n+1. Subtracting
        // mapPadding puts that node padding pixels inside the view's top-left; the map update
        // later clamps the offset to the map.
        mapOffsetX = nodePos[QuestEngine.getMainQuest() + 1 << 1] - mapPadding;
        mapOffsetY = nodePos[(QuestEngine.getMainQuest() + 1 << 1) + 1] - mapPadding;
        viewWidth = screenWidth;
        viewHeight = screenHeight - (mapMargin << 1);
        FightCanvas.layoutMapPaths();
    }

    /**
     * Rebuilds which nodes and paths are highlighted around currentNode. pathList receives
     * currentNode first and then each unlocked neighbour as decimal strings, and menuCursor
     * returns to 0 so the selection starts on the current node.
     */
    private static void layoutMapPaths() {
        menuCursor = 0;
        pathList.removeAllElements();
        pathList.addElement(new StringBuffer().append(currentNode).toString());
        int i = 0;
        // Clears the previous highlight: every -1 entry becomes 1 again before new neighbours are
        // marked.
        while (i < nodeUnlocked.length) {
            if (nodeUnlocked[i] < 0) {
                FightCanvas.nodeUnlocked[i] = -nodeUnlocked[i];
            }
            ++i;
        }
        for (int i2 = 0; i2 < pathEdges.length; ++i2) {
            // An edge is shown once both ends are unlocked; abs lets nodes already marked -1 in
            // this pass still count.
            if (Math.abs(nodeUnlocked[pathEdges[i2][0]]) > 0 && Math.abs(nodeUnlocked[pathEdges[i2][1]]) > 0) {
                FightCanvas.pathState[i2] = 1;
            }
            for (int j = 0; j < pathEdges[i2].length; ++j) {
                if (pathEdges[i2][j] != currentNode) continue;
                // other is the opposite end of the edge: j 0 gives 1 and j 1 gives 0. For edge
                // {0,1} with currentNode 0 and node 1 unlocked, "1" is added to pathList, both
                // nodes become -1 and the edge becomes -1.
                int other = (j + 1) % 2;
                if (!(Math.abs(nodeUnlocked[pathEdges[i2][other]]) > 0)) continue;
                pathList.addElement(new StringBuffer().append(pathEdges[i2][other]).toString());
                FightCanvas.nodeUnlocked[pathEdges[i2][other]] = -1;
                FightCanvas.nodeUnlocked[pathEdges[i2][j]] = -1;
                FightCanvas.pathState[i2] = -1;
            }
        }
    }

    /**
     * Draws the world map: the base image scrolled by mapOffsetX/Y inside the bands, node and path
     * sprites in their highlighted or normal frame, a marker on selectedNode, quest markers, the
     * player cursor on currentNode facing the selection, the bands with border tiles, the selected
     * node's name, and one panel. Panels are checked in the order mapConfirm, pathDialog,
     * showingResult; with none open the normal soft keys are drawn.
     */
    private void drawWorldMap(Graphics g) {
        int i;
        int lineH = font.getHeight();
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The map is clipped to the band between the margins only when it is taller than that
        // band.
        if (screenHeight - (mapMargin << 1) < mapHeight) {
            g.setClip(0, mapMargin, screenWidth, screenHeight - (mapMargin << 1));
        }
        g.drawImage(mapImages[0], - mapOffsetX, mapMargin - mapOffsetY, 20);
        int nodeSX = 0;
        int nodeW = mapImages[3].getWidth() >> 1;
        int nodeH = mapImages[3].getHeight();
        i = 0;
        while (i < nodeUnlocked.length) {
            if (nodeUnlocked[i] != 0) {
                // Node sprites are two frames side by side: a -1 node uses the left frame and a
                // positive one the right. The clip shows one frame, and shifting the image left by
                // nodeSX selects it.
                if (nodeUnlocked[i] < 0) {
                    nodeSX = 0;
                } else if (nodeUnlocked[i] > 0) {
                    nodeSX = nodeW;
                }
                int nodeDX = nodePos[i << 1] - mapOffsetX - (nodeW >> 1);
                // Every map sprite is drawn 40 pixels lower than its nodePos or pathPoints
                // coordinate.
                int nodeDY = nodePos[(i << 1) + 1] + 40 - mapOffsetY - (nodeH >> 1);
                g.setClip(nodeDX, nodeDY, nodeW, nodeH);
                g.drawImage(mapImages[3], nodeDX - nodeSX, nodeDY, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            ++i;
        }
        int pathSX = 0;
        int pathW = mapImages[4].getWidth() >> 1;
        int pathH = mapImages[4].getHeight();
        i = 0;
        while (i < pathState.length) {
            if (pathState[i] != 0) {
                if (pathState[i] < 0) {
                    pathSX = 0;
                } else if (pathState[i] > 0) {
                    pathSX = pathW;
                }
                int j = 0;
                // pathPoints[i] holds x,y pairs of dots along edge i; each dot is one frame of
                // mapImages[4], chosen the same way as node frames.
                while (j < pathPoints[i].length >> 1) {
                    int pathDX = pathPoints[i][j << 1] - mapOffsetX - (pathW >> 1);
                    int pathDY = pathPoints[i][(j << 1) + 1] + 40 - mapOffsetY - (pathH >> 1);
                    g.setClip(pathDX, pathDY, pathW, pathH);
                    g.drawImage(mapImages[4], pathDX - pathSX, pathDY, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    ++j;
                }
            }
            ++i;
        }
        int cloudW = mapImages[5].getWidth() / 2;
        int cloudH = mapImages[5].getHeight();
        // The selection marker alternates between its two frames with animTick.
        GameUtil.drawRegion(g, animTick % 2 * cloudW, 0, cloudW, cloudH, nodePos[selectedNode << 1] - (cloudW >> 1) - mapOffsetX, nodePos[(selectedNode << 1) + 1] - (cloudH >> 1) + 40 - mapOffsetY, 0, mapImages[5]);
        // While the main quest is active (state 1) its marker bobs over the quest's node; once
        // complete (state 2) the marker moves to node 0. animTick%4 picks the frame and lifts the
        // sprite 0 to 3 pixels.
        if (QuestEngine.nodeStates[QuestEngine.getMainQuest()] == 1) {
            int numW = mapImages[6].getWidth() / 4;
            int numH = mapImages[6].getHeight();
            GameUtil.drawRegion(g, animTick % 4 * numW, 0, numW, numH, nodePos[QuestEngine.getMainQuest() + 1 << 1] - (numW >> 1) - mapOffsetX, nodePos[(QuestEngine.getMainQuest() + 1 << 1) + 1] - numH + 40 - mapOffsetY - animTick % 4, 0, mapImages[6]);
        } else if (QuestEngine.nodeStates[QuestEngine.getMainQuest()] == 2) {
            int numW = mapImages[6].getWidth() / 4;
            int numH = mapImages[6].getHeight();
            GameUtil.drawRegion(g, animTick % 4 * numW, 0, numW, numH, nodePos[0] - (numW >> 1) - mapOffsetX, nodePos[1] - numH + 40 - mapOffsetY - animTick % 4, 0, mapImages[6]);
        }
        int goalW = mapImages[7].getWidth() / 4;
        int goalH = mapImages[7].getHeight();
        int goalSX = animTick % 4 * goalW;
        // Each active quest in state 1 gets its own marker; the ids are quest indexes, so the node
        // drawn is id+1.
        int[] activeIds = QuestEngine.getActiveNodeIds();
        int i3 = 0;
        while (i3 < activeIds.length) {
            if (QuestEngine.nodeStates[activeIds[i3]] == 1) {
                GameUtil.drawRegion(g, goalSX, 0, goalW, goalH, nodePos[activeIds[i3] + 1 << 1] - (goalW >> 1) - mapOffsetX, nodePos[(activeIds[i3] + 1 << 1) + 1] - goalH + 40 - mapOffsetY - animTick % 4, 0, mapImages[7]);
            }
            ++i3;
        }
        int cursorW = mapImages[8].getWidth() / 3;
        int cursorH = mapImages[8].getHeight();
        int cursorSX = animTick % 3 * cursorW;
        int cursorX = nodePos[currentNode << 1] - (cursorW >> 1) - mapOffsetX;
        int cursorY = nodePos[(currentNode << 1) + 1] - cursorH + 40 - mapOffsetY;
        // The cursor turns toward the selection: transform 1 when the selected node lies left of
        // the current one, 0 otherwise.
        if (nodePos[selectedNode << 1] < nodePos[currentNode << 1]) {
            GameUtil.drawRegion(g, cursorSX, 0, cursorW, cursorH, cursorX, cursorY, 1, mapImages[8]);
        } else {
            GameUtil.drawRegion(g, cursorSX, 0, cursorW, cursorH, cursorX, cursorY, 0, mapImages[8]);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // The black bands are painted after the map sprites, covering anything drawn past them.
        // Tiles are repeated enough to span the width, rounding up: a 50-pixel tile on 240 gives 4
        // with remainder 40, so 5 tiles.
        g.fillRect(0, 0, screenWidth, mapMargin);
        g.fillRect(0, screenHeight - mapMargin, screenWidth, mapMargin);
        int barW = mapImages[1].getWidth();
        int barCount = screenWidth / barW;
        if (screenWidth % barW != 0) {
            barCount = screenWidth / barW + 1;
        }
        for (int j3 = 0; j3 < barCount; ++j3) {
            // Anchor 36 is BOTTOM|LEFT, so the top border sits just above the map area, while the
            // bottom border hangs below it with TOP|LEFT.
            g.drawImage(mapImages[1], j3 * barW, mapMargin, 36);
            g.drawImage(mapImages[2], j3 * barW, screenHeight - mapMargin, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(13154400);
        int titleX = screenWidth - mapIcons[0].getWidth() >> 1;
        g.drawImage(mapIcons[0], titleX, 5, 20);
        g.drawString(nodeNames[selectedNode], screenWidth >> 1, 7, 17);
        if (mapConfirm) {
            int panelX = screenWidth - mapIcons[1].getWidth() >> 1;
            int panelY = screenHeight - mapIcons[1].getHeight() >> 1;
            g.drawImage(mapIcons[1], panelX, panelY, 20);
            g.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", screenWidth >> 1, panelY + 5 + lineH + 5, 17);
            FightCanvas.drawSoftKeys(g, "\u786e\u5b9a", "\u53d6\u6d88", 13154400);
        } else if (pathDialog) {
            int panelX = screenWidth - mapIcons[1].getWidth() >> 1;
            int panelY = screenHeight - mapIcons[1].getHeight() >> 1;
            g.drawImage(mapIcons[1], panelX, panelY, 20);
            int ll = 0;
            while (ll < pathDescLines.length) {
                // Description lines start 13 pixels inside the panel, one font height apart.
                g.drawString(pathDescLines[ll], panelX + 13, panelY - 10 + lineH + ll * lineH + 2, 20);
                ++ll;
            }
            FightCanvas.drawSoftKeys(g, "\u8fdb\u5165", "\u53d6\u6d88", 13154400);
        } else if (showingResult) {
            int panelX = screenWidth - mapIcons[1].getWidth() >> 1;
            int panelY = screenHeight - mapIcons[1].getHeight() >> 1;
            g.drawImage(mapIcons[1], panelX, panelY, 20);
            g.drawString("\u4efb\u52a1\u5b8c\u6210", screenWidth >> 1, panelY + 8, 17);
            g.drawLine(panelX + 10, panelY + 9 + lineH, panelX + mapIcons[1].getWidth() - 10, panelY + 9 + lineH);
            // While a quest reward is pending, its line alternates between white and red on every
            // other paint.
            if (QuestEngine.rewardType != null) {
                if (frameCounter % 2 == 0) {
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0xFF0000);
                }
                g.drawString(new StringBuffer(String.valueOf(QuestEngine.rewardType)).append("+").append(QuestEngine.rewardAmount).toString(), screenWidth >> 1, panelY - 15 + lineH * 3, 17);
            }
            FightCanvas.drawSoftKeys(g, "\u786e\u5b9a", null, 13154400);
        } else {
            FightCanvas.drawSoftKeys(g, "\u9009\u62e9", "\u53d6\u6d88", 13154400);
        }
    }

    /**
     * Draws soft-key labels in the bottom corners, each first in black one pixel down and right as
     * a shadow, then in the given colour. A null label is skipped, so a screen can show one side
     * only. Anchor 36 is BOTTOM|LEFT and 40 BOTTOM|RIGHT.
     */
    private static void drawSoftKeys(Graphics g, String left, String right, int color) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (left != null) {
            g.setColor(0);
            g.drawString(left, 6, screenHeight - 5 + 1, 36);
            g.setColor(color);
            g.drawString(left, 5, screenHeight - 5, 36);
        }
        if (right != null) {
            g.setColor(0);
            g.drawString(right, screenWidth - 5 + 1, screenHeight - 5 + 1, 40);
            g.setColor(color);
            g.drawString(right, screenWidth - 5, screenHeight - 5, 40);
        }
    }

    /**
     * Animates the combo reward in two phases. The burst phase (flyingA) counts animFrame to 6
     * while paint shows a burst at the gauge; the flight phase then moves the reward icon each
     * frame until it reaches its target, where awardReward applies flyReward and both phases end.
     * Kind 0 moves down and left toward the score at the bottom, kinds 1 and 2 up and right toward
     * the bars at the top.
     */
    private void updateFlyAnim() {
        if (flyingA && ++animFrame > 5) {
            animFrame = 0;
            flyingA = false;
            flyingB = true;
        }
        if (flyingB) {
            switch (flyKind) {
                case 0: {
                    // animFrame loops through the icon's flyFrames frames while it moves.
                    if (++animFrame >= flyFrames) {
                        animFrame = 0;
                    }
                    // Kind 0 moves 1 pixel left and 6 down per frame: from y 60 it reaches
                    // screenHeight-5 = 315 after 43 frames, with x held at 15 or more.
                    --flyX;
                    flyY += 6;
                    if (flyX <= 15) {
                        flyX = 15;
                    }
                    if (flyY >= screenHeight - 5) {
                        flyY = screenHeight - 5;
                        flyingB = false;
                        FightCanvas.awardReward(flyReward);
                        flyReward = 0;
                        animFrame = 0;
                    }
                    break;
                }
                case 1: {
                    if (++animFrame >= flyFrames) {
                        animFrame = 0;
                    }
                    // Kinds 1 and 2 move 1 pixel right and 5 up per frame: from y 60, kind 1 stops
                    // at 20 after 8 frames and kind 2 at 0 after 12, with x held at screenWidth-40
                    // or less.
                    ++flyX;
                    flyY -= 5;
                    if (flyX >= screenWidth - 40) {
                        flyX = screenWidth - 40;
                    }
                    if (flyY <= 20) {
                        flyY = 20;
                        flyingB = false;
                        FightCanvas.awardReward(flyReward);
                        flyReward = 0;
                        animFrame = 0;
                    }
                    break;
                }
                case 2: {
                    if (++animFrame >= flyFrames) {
                        animFrame = 0;
                    }
                    ++flyX;
                    flyY -= 5;
                    if (flyX >= screenWidth - 40) {
                        flyX = screenWidth - 40;
                    }
                    if (flyY > 0) break;
                    flyY = 0;
                    flyingB = false;
                    FightCanvas.awardReward(flyReward);
                    flyReward = 0;
                    animFrame = 0;
                }
            }
        }
    }

    /**
     * Applies a landed reward to the stat chosen by flyKind: 0 adds to score, 1 to energy, 2 to
     * HP. It is called only from updateFlyAnim, when the icon arrives.
     */
    private static void awardReward(int amount) {
        switch (flyKind) {
            case 0: {
                player.setScore(player.score() + amount);
                break;
            }
            case 1: {
                player.setEnergy(player.energy() + amount);
                break;
            }
            case 2: {
                player.setHp(player.hp() + amount);
            }
        }
    }

    /**
     * Writes one sprite into the parallel draw lists at slot: its pool index, a type code (0
     * player, 1 enemy, 2 missile, 3 rock, 4 pickup, 5 animal, 6 NPC) and the depth used for
     * sorting.
     */
    private static void addDrawEntry(int slot, int entityIndex, int entityType, int depth) {
        FightCanvas.drawIndex[slot] = entityIndex;
        FightCanvas.drawType[slot] = entityType;
        FightCanvas.drawDepth[slot] = depth;
    }

    /**
     * Draws the active sprites back to front. It collects the player and every active pooled
     * object into the draw lists, bubble sorts them by depth ascending and dispatches each entry
     * to its pool's draw method, so larger depths are drawn later and appear in front. An
     * exception during drawing is printed and ends the pass, leaving the remaining sprites undrawn
     * for that frame.
     */
    private void drawSprites(Graphics g) {
        drawCount = 0;
        FightCanvas.addDrawEntry(0, player.slot, 0, player.posZ);
        ++drawCount;
        int i = 0;
        while (i < enemies.length) {
            if (enemies[i].isActive()) {
                FightCanvas.addDrawEntry(drawCount, enemies[i].slot, 1, enemies[i].posZ);
                ++drawCount;
            }
            ++i;
        }
        i = 0;
        while (i < explosions.length) {
            if (explosions[i].isActive()) {
                FightCanvas.addDrawEntry(drawCount, explosions[i].slot, 2, explosions[i].posZ);
                ++drawCount;
            }
            ++i;
        }
        i = 0;
        while (i < rocks.length) {
            if (rocks[i].isActive()) {
                FightCanvas.addDrawEntry(drawCount, rocks[i].slot, 3, rocks[i].posZ);
                ++drawCount;
            }
            ++i;
        }
        i = 0;
        while (i < pickups.length) {
            if (pickups[i].isActive()) {
                FightCanvas.addDrawEntry(drawCount, pickups[i].slot, 4, pickups[i].posZ);
                ++drawCount;
            }
            ++i;
        }
        i = 0;
        while (i < animals.length) {
            if (animals[i].isActive()) {
                // Animals sort by posY, the other pools by posZ.
                FightCanvas.addDrawEntry(drawCount, animals[i].slot, 5, animals[i].posY);
                ++drawCount;
            }
            ++i;
        }
        i = 0;
        while (i < npcs.length) {
            if (npcs[i].isActive()) {
                FightCanvas.addDrawEntry(drawCount, npcs[i].slot, 6, npcs[i].posZ);
                ++drawCount;
            }
            ++i;
        }
        // drawTotal keeps the count because the sort loop counts drawCount down to 0.
        drawTotal = drawCount;
        // bubble sort by depth so nearer sprites are drawn last
        while (--drawCount != 0) {
            int j = 0;
            while (j < drawCount) {
                // The >= test also swaps equal depths, so ties are not kept in collection order.
                // With only the player listed, drawCount is 1, the predecrement gives 0 and the
                // sort is skipped.
                if (drawDepth[j] >= drawDepth[j + 1]) {
                    int tmpType;
                    int tmpIndex;
                    int tmpDepth;
                    tmpType = drawType[j];
                    FightCanvas.drawType[j] = drawType[j + 1];
                    FightCanvas.drawType[j + 1] = tmpType;
                    tmpIndex = drawIndex[j];
                    FightCanvas.drawIndex[j] = drawIndex[j + 1];
                    FightCanvas.drawIndex[j + 1] = tmpIndex;
                    tmpDepth = drawDepth[j];
                    FightCanvas.drawDepth[j] = drawDepth[j + 1];
                    FightCanvas.drawDepth[j + 1] = tmpDepth;
                }
                ++j;
            }
        }
        try {
            int k = 0;
            while (k < drawTotal) {
                switch (drawType[k]) {
                    case 0: {
                        // The player entry ignores drawIndex because there is a single player.
                        player.draw(g);
                        break;
                    }
                    case 1: {
                        enemies[drawIndex[k]].render(g);
                        break;
                    }
                    case 2: {
                        explosions[drawIndex[k]].draw(g);
                        break;
                    }
                    case 3: {
                        rocks[drawIndex[k]].draw(g);
                        break;
                    }
                    case 4: {
                        pickups[drawIndex[k]].draw(g);
                        break;
                    }
                    case 5: {
                        animals[drawIndex[k]].paint(g);
                        break;
                    }
                    case 6: {
                        npcs[drawIndex[k]].draw(g);
                    }
                }
                ++k;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the victory screen for menuState 3: a heading, the victory image, and the story lines
     * inside a three-line window near the bottom. Lines are two font heights apart and move up as
     * the loop lowers resultScroll.
     */
    private void drawVictory(Graphics g) {
        Font f = font;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(f);
        g.setColor(0xFFFFFF);
        g.drawString("\u6e38\u620f\u80dc\u5229", screenWidth >> 1, 3, 17);
        g.drawImage(resultTitle, screenWidth >> 1, f.getHeight() + 6, 17);
        g.setClip(0, screenHeight - f.getHeight() * 3 - 20, screenWidth, f.getHeight() * 3);
        g.setColor(0xFFFFFF);
        int i = 0;
        while (i < storyLines.length) {
            g.drawString(storyLines[i], 10, resultScroll + i * (f.getHeight() << 1), 20);
            ++i;
        }
        FightCanvas.drawSoftKeys(g, null, "\u8fd4\u56de", 0xFFFFFF);
    }

    /**
     * Drops the victory image and story lines when leaving the victory screen; enterLevelState(3)
     * reloads the image only when it is null.
     */
    private static void releaseResults() {
        FightCanvas.resultTitle = null;
        FightCanvas.storyLines = null;
        System.gc();
    }

    /**
     * Draws the stage results (menuState 6): black bars closing from top and bottom by winSlide,
     * the translucent capture for two frames, then the result image and the first winLine of the
     * eleven resultLines. The text flashes once the last lines are reached, and the continue
     * prompt blinks after winTick reaches 10.
     */
    private static void drawResults(Graphics g) {
        // Top-left of each resultLines entry, laid out as label, colon, value and multiplier on
        // three rows.
        int[][] positions = new int[][]{{30, 92}, {122, 92}, {134, 92}, {163, 92}, {30, 118}, {122, 118}, {134, 118}, {163, 118}, {30, 142}, {122, 142}, {134, 142}};
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, winSlide);
        g.fillRect(0, screenHeight - winSlide, screenWidth, winSlide);
        // winSlide grows 8 per frame (8, 16, 24, 32, 40, then clamped to 44), so the capture is
        // drawn only on the 32 and 40 frames and the result image from 44 on.
        if (30 < winSlide && winSlide < 43) {
            FightCanvas.drawCapture(g, screenWidth, screenHeight, 0, 0);
        }
        if (winSlide >= 44) {
            g.drawImage(finishImage, screenWidth >> 1, 0, 17);
        }
        g.setColor(16765955);
        // Once winLine reaches the last entries the text colour alternates with winTick; from
        // winTick 10 the colour is set after the prompt is drawn.
        if (winLine >= resultLines.length - 1) {
            if (winTick % 2 == 0) {
                g.setColor(65459);
            } else {
                g.setColor(16765955);
            }
        }
        if (winTick >= 10) {
            g.setColor(0xFFFFFF);
            if (FightCanvas.isBlinkOn(3)) {
                g.drawString("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed\u6e38\u620f", screenWidth >> 1, screenHeight - 30, 17);
            }
            g.setColor(65459);
            ++blinkTick;
        }
        int i = 0;
        while (i < winLine) {
            g.drawString(resultLines[i], positions[i][0], positions[i][1], 20);
            ++i;
        }
    }

    /**
     * Computes the stage bonus and writes it into resultLines before the tally starts. HP counts
     * double when full and single otherwise, and each hit of the best combo adds 5: at 100 of 100
     * HP with maxCombo 12 the bonus is 200 + 60 = 260, shown in slot 10 and added to the score at
     * once. maxCombo is then cleared for the next stage.
     */
    private static void prepareResults() {
        try {
            if (finishImage == null) {
                FightCanvas.finishImage = GameUtil.loadImage("/finish/0.png");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        FightCanvas.winSlide = 0;
        FightCanvas.winLine = 0;
        FightCanvas.winTick = 0;
        int bonus = 0;
        resultLines[2] = String.valueOf(player.hp());
        if (player.hp() == player.maxHp()) {
            resultLines[3] = "x2";
            bonus = player.hp() << 1;
        } else if (player.hp() < player.maxHp()) {
            resultLines[3] = "x1";
            bonus = player.hp();
        }
        resultLines[6] = String.valueOf(player.maxCombo);
        bonus += player.maxCombo * 5;
        resultLines[10] = String.valueOf(bonus);
        player.setScore(player.score() + bonus);
        player.maxCombo = 0;
    }

    /**
     * Paints the background shared by the in-game menu pages. For the first five frames after
     * menuTick is reset it layers the translucent capture over the screen; from then on it pins
     * menuTick at 10 and fills black each frame. It then draws the centred panel (anchor 3 is
     * VCENTER|HCENTER), and for buttons 0 only the right label, for 1 both labels.
     */
    private static void drawMenuBackground(Graphics g, int buttons) {
        if (menuTick < 5) {
            FightCanvas.drawCapture(g, screenWidth, screenHeight, 0, 0);
        } else {
            menuTick = 10;
        }
        if (menuTick == 10) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        ++menuTick;
        g.drawImage(menuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        if (buttons == 0) {
            g.setColor(13943916);
            g.drawString("\u8fd4\u56de", screenWidth - 10, screenHeight - 9, 40);
            return;
        }
        if (buttons == 1) {
            g.setColor(13943916);
            g.drawString("\u786e\u5b9a", 10, screenHeight - 9, 36);
            g.drawString("\u8fd4\u56de", screenWidth - 10, screenHeight - 9, 40);
        }
    }

    /**
     * Draws the in-game menu list: each GameUtil.menuItems entry 20 pixels apart from y 105, the
     * selected one highlighted, the best combo at the bottom, and markers on both sides of the
     * selected row, the right one drawn with transform 1.
     */
    private void drawPauseMenu(Graphics graphics) {
        FightCanvas.drawMenuBackground(graphics, 1);
        graphics.setFont(font);
        int i = 0;
        while (i < GameUtil.menuItems.length) {
            if (menuCursor == i) {
                graphics.setColor(13943916);
            } else {
                graphics.setColor(5590571);
            }
            graphics.drawString(GameUtil.menuItems[i], screenWidth >> 1, 105 + i * 20, 17);
            ++i;
        }
        graphics.setColor(13943916);
        // The label is centred and moved 5 pixels left; the number starts right after the label's
        // right end.
        graphics.drawString("\u5f53\u524d\u6700\u5927\u8fde\u51fb\u6570", (screenWidth - GameUtil.textWidth("\u5f53\u524d\u6700\u5927\u8fde\u51fb\u6570")) / 2 - 5, 216, 20);
        graphics.drawString(new StringBuffer(" ").append(player.maxCombo).toString(), screenWidth - (screenWidth - GameUtil.textWidth("\u5f53\u524d\u6700\u5927\u8fde\u51fb\u6570")) / 2 + 1 - 5, 216, 20);
        graphics.drawImage(menuImages[1], 55, 105 + menuCursor * 20, 20);
        GameUtil.drawRegion(graphics, 0, 0, GameUtil.imageWidth(menuImages[1]), GameUtil.imageHeight(menuImages[1]), screenWidth - 68, 105 + menuCursor * 20, 1, menuImages[1]);
    }

    /**
     * Draws a small blinking three-line triangle at x,y. Direction 0 widens downward from its tip
     * (points up), 1 widens upward (points down), 2 widens to the right (points left) and 3 to the
     * left (points right). During the off half of the blink nothing is drawn, though the clip and
     * colour are still set.
     */
    private static void drawArrow(Graphics graphics, int x, int y, int direction, int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        if (!FightCanvas.isBlinkOn(3)) {
            return;
        }
        switch (direction) {
            case 0: {
                int i = 0;
                while (i < 3) {
                    graphics.drawLine(x - i, y + i, x + i, y + i);
                    ++i;
                }
                break;
            }
            case 1: {
                int i = 0;
                while (i < 3) {
                    graphics.drawLine(x - i, y - i, x + i, y - i);
                    ++i;
                }
                break;
            }
            case 2: {
                int i = 0;
                while (i < 3) {
                    graphics.drawLine(x + i, y - i, x + i, y + i);
                    ++i;
                }
                break;
            }
            case 3: {
                int i = 0;
                while (i < 3) {
                    graphics.drawLine(x - i, y - i, x - i, y + i);
                    ++i;
                }
            }
        }
    }

    /**
     * Draws helpRows lines of helpLines starting at helpCursor, 20 pixels apart, plus blinking
     * hints when lines exist above or below. helpLines must hold at least helpCursor+helpRows
     * entries; setHelpState(4) wraps the key list before this page opens.
     */
    private void drawHelpMenu(Graphics graphics) {
        FightCanvas.drawMenuBackground(graphics, 0);
        graphics.setFont(font);
        graphics.setColor(13943916);
        int i = 0;
        while (i < this.helpRows) {
            graphics.drawString(helpLines[i + this.helpCursor], 56, 106 + i * 20, 20);
            ++i;
        }
        graphics.drawString("\u53f3\u8f6f\u952e\u8fd4\u56de\u83dc\u5355", screenWidth >> 1, 216, 17);
        if (FightCanvas.isBlinkOn(3)) {
            if (this.helpCursor > 0) {
                GameUtil.drawRegion(graphics, 0, 0, GameUtil.imageWidth(menuImages[2]), GameUtil.imageHeight(menuImages[2]) / 2, 124, 100, 0, menuImages[2]);
            }
            // The lower hint disappears once helpCursor reaches helpLines.length - helpRows, the
            // same limit run passes to stepTowards.
            if (this.helpCursor != helpLines.length - this.helpRows) {
                GameUtil.drawRegion(graphics, 0, GameUtil.imageHeight(menuImages[2]) / 2, GameUtil.imageWidth(menuImages[2]), GameUtil.imageHeight(menuImages[2]) / 2, 124, 104, 0, menuImages[2]);
            }
        }
        ++blinkTick;
    }

    /**
     * Draws the two music options 28 pixels apart, with musicChoice highlighted and flanked by
     * markers; run starts the music when musicChoice becomes 0 and stops it at 1.
     */
    private void drawSoundMenu(Graphics graphics) {
        FightCanvas.drawMenuBackground(graphics, 0);
        String[] opts = new String[]{"\u5f00\u542f\u97f3\u4e50", "\u5173\u95ed\u97f3\u4e50"};
        graphics.setFont(font);
        int i = 0;
        while (i < 2) {
            if (this.musicChoice == i) {
                graphics.setColor(13943916);
            } else {
                graphics.setColor(5590571);
            }
            graphics.drawString(opts[i], screenWidth >> 1, 125 + i * 28, 17);
            ++i;
        }
        graphics.drawImage(menuImages[1], 55, 125 + this.musicChoice * 28, 20);
        GameUtil.drawRegion(graphics, 0, 0, GameUtil.imageWidth(menuImages[1]), GameUtil.imageHeight(menuImages[1]), screenWidth - 68, 125 + this.musicChoice * 28, 1, menuImages[1]);
    }

    /**
     * Draws the quit confirmation with two answers and a marker at menuIndex; in run, confirming 0
     * returns to the title and 1 returns to the menu list.
     */
    private void drawConfirmMenu(Graphics graphics) {
        FightCanvas.drawMenuBackground(graphics, 1);
        String[] answers = new String[]{"\u662f", "\u5426"};
        graphics.setFont(font);
        graphics.setColor(5590571);
        graphics.drawString("\u7ed3\u675f\u5f53\u524d\u4efb\u52a1?", screenWidth >> 1, 100, 17);
        int i = 0;
        while (i < answers.length) {
            graphics.drawString(answers[i], screenWidth >> 1, 144 + i * 20, 17);
            ++i;
        }
        graphics.drawImage(menuImages[1], 55, 144 + this.menuIndex * 20, 20);
        graphics.drawString("\u53f3\u8f6f\u952e\u8fd4\u56de\u83dc\u5355", screenWidth >> 1, 216, 17);
    }

    /**
     * Called by MIDP when the canvas leaves the screen. It stores the current state, switches to
     * state 8 (the interrupted screen) and stops every playing track. stopMusic gets active false
     * so the playing flags stay true, which lets the state-8 handler in run restart music when
     * play resumes.
     */
    protected final void hideNotify() {
        if (state != 8) {
            prevState = state;
            state = 8;
            int i = 0;
            while (i < playing.length) {
                if (playing[i]) {
                    FightCanvas.stopMusic(i, false);
                }
                ++i;
            }
            if (state == 4 && menuState == 0) {
                FightCanvas.enterLevelState(5);
            }
        }
    }

    /**
     * Called when the canvas returns. In state 8 nothing happens here, so the game stays on the
     * interrupted screen until key 8192 is pressed; in other states the music restarts if flagged.
     */
    protected final void showNotify() {
        if (state != 8) {
            if (playing[0]) {
                FightCanvas.startMusic(0);
            }
            if (state == 4 && menuState == 5) {
                FightCanvas.enterLevelState(0);
            }
        }
    }

    /**
     * Returns true and clears justPressed when the latest press maps exactly to key. Since the
     * press is cleared, only the first successful check for it in a frame sees it; any later check
     * returns false, even for the same key. justPressed holds a single key's bit, so one check
     * never matches two keys at once.
     */
    public static boolean consumeKey(int key) {
        if (justPressed == key) {
            justPressed = 0;
            return true;
        }
        return false;
    }

    /**
     * Tests heldKeys, which stays set from press to release, so it reports a key on every frame it
     * is down.
     */
    public static boolean isKeyHeld(int key) {
        if ((heldKeys & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True while a press is waiting to be consumed.
     */
    public static boolean hasKeyPressed() {
        if (justPressed != 0) {
            return true;
        }
        return false;
    }

    /**
     * Passes the raw code to the touch overlay, then records the key as the latest press, as
     * pressed during this frame and as held, and cancels any pending release for it. Exceptions
     * are swallowed, so input handling never propagates an error to the platform.
     */
    protected final void keyPressed(int keyCode) {
        try {
            overlay.onKey(keyCode);
            int bits;
            FightCanvas.justPressed = bits = this.mapKeyToBits(keyCode);
            FightCanvas.pressedKeys |= bits;
            FightCanvas.heldKeys |= bits;
            FightCanvas.releasedKeys &= ~ bits;
        }
        catch (Exception exception) {
        }
    }

    /**
     * Releases take effect at once unless the key went down during the current frame; in that case
     * the justPressed reset below is skipped too, and the loop applies both at the end of the
     * pass. An immediate release drops any press still waiting, whichever key it was.
     */
    protected final void keyReleased(int keyCode) {
        try {
            int bits = this.mapKeyToBits(keyCode);
            if ((FightCanvas.pressedKeys & bits) != 0) {
                FightCanvas.releasedKeys |= bits; // pressed after this frame began: let go once a frame has seen it
                return;
            }
            FightCanvas.heldKeys &= ~ bits;
            FightCanvas.justPressed = 0;
        }
        catch (Exception exception) {
        }
    }

    /**
     * Maps a key code to one input bit. ASCII digit codes follow the keypad: '2' up 1, '8' down 2,
     * '4' left 4, '6' right 8, '5' fire 16, '0' 32, '1' 64, '3' 128, '7' 256, '9' 512, '*' 1024,
     * '#' 2048. Codes -6 and -7 give 4096 and 8192, which the menus treat as confirm and back.
     * Other codes fall back to getGameAction, where UP, DOWN, LEFT, RIGHT and FIRE give the same
     * bits as the keypad; anything else gives 0.
     */
    private int mapKeyToBits(int keyCode) {
        if (keyCode == 53) {
            return 16;
        }
        if (keyCode == 48) {
            return 32;
        }
        if (keyCode == -6) {
            return 4096;
        }
        if (keyCode == -7) {
            return 8192;
        }
        if (keyCode == 50) {
            return 1;
        }
        if (keyCode == 56) {
            return 2;
        }
        if (keyCode == 52) {
            return 4;
        }
        if (keyCode == 54) {
            return 8;
        }
        if (keyCode == 49) {
            return 64;
        }
        if (keyCode == 51) {
            return 128;
        }
        if (keyCode == 55) {
            return 256;
        }
        if (keyCode == 57) {
            return 512;
        }
        if (keyCode == 42) {
            return 1024;
        }
        if (keyCode == 35) {
            return 2048;
        }
        switch (this.getGameAction(keyCode)) {
            case 6: {
                return 2;
            }
            case 1: {
                return 1;
            }
            case 5: {
                return 8;
            }
            case 2: {
                return 4;
            }
            case 8: {
                return 16;
            }
        }
        return 0;
    }

    /**
     * Draws the screen for state and, inside state 4, for menuState. Some states also advance
     * here, such as the intro slides and state 0's move to the music prompt, so they progress once
     * per repaint. After the state drawing it advances frameCounter, draws the touch overlay and
     * any wipe; a closing wipe can switch stages from inside paint.
     */
    protected final void paint(Graphics g) {
        switch (state) {
            case 1: {
                g.setFont(font);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(13154400);
                // State 1 is the startup music question; run maps 4096 to starting the music and
                // 8192 to declining, and both continue to the intro (-1).
                g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", screenWidth >> 1, screenHeight / 3, 17);
                g.drawString("\u662f", 20, screenHeight - 20, 36);
                g.drawString("\u5426", screenWidth - 20, screenHeight - 20, 40);
                break;
            }
            case -1: {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Intro stage 0 shows a head strip above the centre band and a copy below it
                // rotated 180 degrees (Sprite transform 3), then slides four role images in turn;
                // stage 1 reveals a full image by opening a clip from the centre.
                switch (this.introStage) {
                    case 0: {
                        g.drawImage(this.headImage, 0, (screenHeight - this.roleFrames[0].getHeight() >> 1) - this.headImage.getHeight(), 0);
                        g.drawRegion(this.headImage, 0, 0, this.headImage.getWidth(), this.headImage.getHeight(), 3, 0, (screenHeight - this.roleFrames[0].getHeight() >> 1) + this.roleFrames[0].getHeight(), 0);
                        // Before each phase the band flashes white on every second tick for six
                        // ticks; then introFirst is cleared and the sliding image is drawn.
                        if (this.introFirst) {
                            ++this.introTick;
                            if (this.introTick % 2 == 0) {
                                g.setColor(-1);
                                g.fillRect(0, screenHeight - this.roleFrames[0].getHeight() >> 1, screenWidth, this.roleFrames[0].getHeight());
                            }
                            if (this.introTick >= 6) {
                                this.introTick = 0;
                                this.introFirst = false;
                            }
                            break;
                        }
                        if (this.introPhase == 0) {
                            // Anchor 24 is TOP|RIGHT, so roleFrames[0] and [2] slide in from the
                            // left with their right edge at slideX; [1] and [3] use TOP|LEFT at
                            // 240-slideX and slide in from the right.
                            g.drawImage(this.roleFrames[0], this.slideX1, screenHeight - this.roleFrames[0].getHeight() >> 1, 24);
                        }
                        if (this.introPhase == 1) {
                            g.drawImage(this.roleFrames[1], 240 - this.slideX2, screenHeight - this.roleFrames[1].getHeight() >> 1, 20);
                        }
                        if (this.introPhase == 2) {
                            g.drawImage(this.roleFrames[2], this.slideX3, screenHeight - this.roleFrames[2].getHeight() >> 1, 24);
                        }
                        if (this.introPhase != 3) break;
                        g.drawImage(this.roleFrames[3], 240 - this.slideX4, screenHeight - this.roleFrames[3].getHeight() >> 1, 20);
                        break;
                    }
                    case 1: {
                        g.setClip(0, (screenHeight >> 1) - this.slideY, 240, this.slideY << 1);
                        g.drawImage(this.roleFrames[4], 0, 0, 0);
                    }
                }
                // The intro's timing lives in paint, one step per repaint. Phase 0 adds 8 until
                // slideX1 reaches 150 (19 steps, ending at 152), then holds for 16 frames; phase 1
                // does the same from the right; phases 2 and 3 move 15 and 14 per frame and
                // continue at once.
                if (this.introStage == 0) {
                    if (this.introPhase == 0) {
                        if (this.slideX1 < 150) {
                            this.slideX1 += 8;
                        } else {
                            ++this.phaseTick;
                            if (this.phaseTick > 15) {
                                this.introPhase = 1;
                                this.phaseTick = 0;
                                this.introFirst = true;
                            }
                        }
                    } else if (this.introPhase == 1) {
                        if (this.slideX2 < 150) {
                            this.slideX2 += 8;
                        } else {
                            ++this.phaseTick;
                            if (this.phaseTick > 15) {
                                this.introPhase = 2;
                                this.phaseTick = 0;
                                this.introFirst = true;
                            }
                        }
                    } else if (this.introPhase == 2) {
                        if (this.slideX3 < 370) {
                            this.slideX3 += 15;
                        } else {
                            this.introPhase = 3;
                            this.introFirst = true;
                        }
                    } else if (this.introPhase == 3) {
                        if (this.slideX4 < 350) {
                            this.slideX4 += 14;
                        } else {
                            this.introStage = 1;
                        }
                    }
                } else if (this.introStage == 1) {
                    // The clip grows 5 pixels each side per frame, so slideY reaches 200 after 40
                    // frames, a 400-pixel window taller than the screen.
                    if (this.slideY < 200) {
                        this.slideY += 5;
                    } else {
                        FightCanvas.enterScene(3);
                        this.releaseIntroImages();
                        this.loadTitleFrames();
                    }
                }
                // Key 8192 skips the rest of the intro with the same steps as its natural end.
                if (!FightCanvas.consumeKey(8192)) break;
                FightCanvas.enterScene(3);
                this.releaseIntroImages();
                this.loadTitleFrames();
                break;
            }
            // State 0 lasts one paint: enterScene(1) sets state 1 with no extra setup, showing the
            // music prompt.
            case 0: {
                FightCanvas.enterScene(1);
                break;
            }
            case 6: {
                g.setColor(16773120);
                g.drawString("PAUSE", screenWidth >> 1, screenHeight >> 1, 17);
                break;
            }
            case 7: {
                FightCanvas.drawSplash(g);
                break;
            }
            // State 8 is the interrupted screen from hideNotify; the loop leaves it only on key
            // 8192.
            case 8: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString("\u6e38\u620f\u6682\u505c", screenWidth >> 1, 80, 17);
                g.drawString("\u8fd4\u56de", screenWidth - 50, screenHeight - 30, 20);
                break;
            }
            case 3: {
                switch (subState) {
                    case 0: {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(this.coverFrames[0], screenWidth >> 1, 0, 17);
                        g.drawImage(this.coverFrames[1], screenWidth >> 1, 130, 17);
                        g.setFont(font);
                        g.setColor(13157223);
                        // Title items lie on a horizontal strip one screen width apart, each
                        // centred like item 0 and shifted by scrollDiffX, so only the selected
                        // item shows in the band. menuItemScrollX[i] = -i*screenWidth is the strip
                        // offset that centres item i.
                        int xOffset = (screenWidth - font.stringWidth(GameUtil.titleMenuItems[0])) / 2;
                        int yOffset = screenHeight - 27;
                        // The translucent 20-pixel strip from initState(3) darkens the band behind
                        // the items.
                        FightCanvas.drawCapture(g, screenWidth, 20, 0, yOffset - 1);
                        g.drawLine(0, yOffset - 2, screenWidth, yOffset - 2);
                        g.drawLine(0, yOffset + 19, screenWidth, yOffset + 19);
                        int i = 0;
                        while (i < GameUtil.titleMenuItems.length) {
                            menuItemScrollX[i] = - i * screenWidth;
                            g.drawString(GameUtil.titleMenuItems[i], xOffset + i * screenWidth + scrollDiffX, yOffset, 20);
                            ++i;
                        }
                        // After continue finds no save, a notice appears near the right edge until
                        // the cursor moves.
                        if (!this.hasRecord) {
                            g.drawString("\u65e0\u8bb0\u5f55\uff01", screenWidth - 50, yOffset, 20);
                        }
                        // The blinking arrows beside the item appear only while the strip is at
                        // rest.
                        if (!this.scrollRight && !this.scrollLeft) {
                            FightCanvas.drawArrow(g, xOffset - 7, screenHeight - 27 + 8, 2, 16643894);
                            FightCanvas.drawArrow(g, xOffset + GameUtil.textWidth(GameUtil.titleMenuItems[0]) + 5, screenHeight - 27 + 8, 3, 16643894);
                        }
                        ++blinkTick;
                        break;
                    }
                    case 3: {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(0xFFFFFF);
                        g.setFont(largeFont);
                        g.drawString("\u80cc\u666f\u97f3\u4e50", screenWidth >> 1, 124, 17);
                        if (this.musicChoice == 0) {
                            g.drawString("\u5f00\u542f", screenWidth >> 1, 153, 17);
                        } else {
                            g.drawString("\u5173\u95ed", screenWidth >> 1, 153, 17);
                        }
                        g.setFont(font);
                        g.setColor(0xFFFFFF);
                        g.drawString("\u5173\u95ed", screenWidth - 25, screenHeight - 9, 40);
                        if (this.menuSub != 0) break;
                        g.fillTriangle(57, 168, 63, 162, 63, 174);
                        g.fillTriangle(183, 168, 177, 162, 177, 174);
                        break;
                    }
                    case 4: {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setFont(font);
                        g.setColor(13943916);
                        g.drawString("\u5e2e\u52a9", screenWidth >> 1, 10, 17);
                        int i = this.helpCursor * 11;
                        while (i < (11 * (this.helpCursor + 1) >= this.helpTexts.length ? this.helpTexts.length : 11 * (this.helpCursor + 1))) {
                            g.drawString(this.helpTexts[i], 20, 35 + (i - this.helpCursor * 11) * 23, 20);
                            ++i;
                        }
                        g.drawString("\u5173\u95ed", screenWidth - 25, screenHeight - 9, 40);
                        ++blinkTick;
                        break;
                    }
                    case 5: {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setFont(font);
                        g.setColor(13943916);
                        int i = 0;
                        while (i < infoLines.length) {
                            g.drawString(infoLines[i], 120, 33 + i * font.getHeight() + 90, 17);
                            ++i;
                        }
                        g.drawString("\u5173\u95ed", screenWidth - 25, screenHeight - 9, 40);
                    }
                }
                break;
            }
            case 4: {
                // ExitWatcher is created and started once, the first time a state-4 screen is
                // painted.
                MIDlet midlet = FightMIDlet.midlet;
                if (ExitWatcher.instance == null) {
                    ExitWatcher.instance = new ExitWatcher(midlet);
                    new Thread(ExitWatcher.instance).start();
                }
                switch (menuState) {
                    case 0: {
                        // During the closing wipe the scene is not redrawn; only the wipe bars are
                        // drawn at the end of paint.
                        if (fadingOut) break;
                        try {
                            MapScene.paint(g);
                            // A shake flashes the whole view white on frames where shakeTick is a
                            // multiple of shakePeriod, before the sprites are drawn over it.
                            if (shaking && shakeTick % shakePeriod == 0) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.setColor(0xFFFFFF);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                            }
                            this.drawSprites(g);
                            particles.draw(g);
                            MapScene.paintForeground(g);
                            int i = 0;
                            while (i < enemies.length) {
                                // A confined enemy gets a boss panel at the bottom right; types 10
                                // and 12 also get a portrait and an HP fill.
                                if (enemies[i].confined) {
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    int hpX = screenWidth - GameUtil.imageWidth(statusIcons[18]);
                                    int hpY = screenHeight - GameUtil.imageHeight(statusIcons[18]);
                                    g.drawImage(statusIcons[18], hpX, hpY, 20);
                                    if (enemies[i].type == 10) {
                                        g.drawImage(statusIcons[15], hpX + 99, hpY + 4, 20);
                                    } else if (enemies[i].type == 12) {
                                        g.drawImage(statusIcons[16], hpX + 99, hpY + 4, 20);
                                    }
                                    if (enemies[i].type == 10 || enemies[i].type == 12) {
                                        // The HP fill is clipped from the right: its visible width
                                        // is hp*width/maxHp and it starts that far left of the
                                        // bar's end. At 30 of 120 HP with a 100-pixel image, the
                                        // clip is 25 wide starting 75 pixels in.
                                        g.setClip(hpX + 4 + GameUtil.imageWidth(statusIcons[17]) - enemies[i].getHp() * GameUtil.imageWidth(statusIcons[17]) / enemies[i].getMaxHp(), hpY + 18, enemies[i].getHp() * GameUtil.imageWidth(statusIcons[17]) / enemies[i].getMaxHp(), GameUtil.imageHeight(statusIcons[17]));
                                        g.drawImage(statusIcons[17], hpX + 4, hpY + 18, 20);
                                    }
                                }
                                ++i;
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(statusIcons[0], 0, 0, 20);
                            // The HP and energy bars are images clipped to hp*113/maxHp and
                            // energy*113/maxEnergy pixels; 50 of 100 HP shows 56 pixels. maxHp and
                            // maxEnergy must be non-zero for these divisions.
                            g.setClip(25, 2, player.hp() * 113 / player.maxHp(), 5);
                            g.drawImage(statusIcons[1], 25, 2, 20);
                            g.setClip(24, 12, player.energy() * 113 / player.maxEnergy(), 2);
                            g.drawImage(statusIcons[2], 24, 12, 20);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            i = 0;
                            // One icon per remaining life, 15 pixels apart; none are drawn at 0 or
                            // fewer lives.
                            while (i < lives) {
                                g.drawImage(statusIcons[14], 24 + i * 15, 18, 20);
                                ++i;
                            }
                            int[] buttonPos = new int[]{142, 4, 160, 4};
                            i = 0;
                            while (i < 2) {
                                GameUtil.drawRegion(g, i * 15, 0, 15, 16, buttonPos[i << 1], buttonPos[(i << 1) + 1], 0, statusIcons[3]);
                                ++i;
                            }
                            // The coin is the last of the four frames in statusIcons[11], the same
                            // strip the score reward flies with.
                            int coinSX = statusIcons[11].getWidth() * 3 / 4;
                            int coinW = statusIcons[11].getWidth() / 4;
                            int coinH = statusIcons[11].getHeight();
                            int scoreY = screenHeight - 17;
                            GameUtil.drawRegion(g, coinSX, 0, coinW, coinH, 10, scoreY, 0, statusIcons[11]);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setFont(font);
                            // Score digits come from shopImages[9], the digit strip the shop uses
                            // for prices, so the shop images must be loaded before play is
                            // painted.
                            GameUtil.drawNumberText(g, new StringBuffer().append(player.score()).toString(), 7, 8, coinW + 10 + 4 + 2, scoreY + 2, shopImages[9]);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            int barFill = statusIcons[6].getWidth();
                            // The combo bar slides in while the gauge is above 1 and out
                            // otherwise, barSpeed pixels per frame, clamped between fully hidden
                            // (-width) and 0; it stays put while the gauge is 50 or more.
                            if (comboGauge < 50) {
                                if (comboGauge > 1) {
                                    barOffset += barSpeed;
                                } else {
                                    barOffset -= barSpeed;
                                }
                                if (barOffset < - statusIcons[6].getWidth()) {
                                    barOffset = - statusIcons[6].getWidth();
                                } else if (barOffset >= 0) {
                                    barOffset = 0;
                                }
                            }
                            g.drawImage(statusIcons[6], barOffset, 60, 20);
                            // Outside fury, the part right of comboGauge*width/50 is blacked out,
                            // so a gauge of 25 on a 100-pixel bar shows 50 pixels. In fury the bar
                            // shows furyValue out of 350, using one of three images chosen by
                            // frameCounter.
                            if (!player.isFurious()) {
                                g.setColor(0);
                                g.fillRect(comboGauge * barFill / 50 + barOffset, 62, barFill - comboGauge * barFill / 50 - 2, 3);
                            } else {
                                int fillSX = barOffset;
                                int fillSW = player.furyValue() * barFill / 350;
                                g.setColor(0);
                                g.fillRect(fillSX, 61, barFill - 2, 5);
                                g.setClip(fillSX, 61, fillSW, 5);
                                g.drawImage(statusIcons[7 + frameCounter % 3], fillSX, 61, 20);
                            }
                            if (player.comboCount > 1) {
                                int comboX = 4;
                                // From a combo of 2 the count is printed with the ten-digit strip
                                // statusIcons[4], 4 pixels further right when the count exceeds
                                // the gauge.
                                if (comboGauge < player.comboCount) {
                                    comboX = 8;
                                }
                                int comboNumW = statusIcons[4].getWidth() / 10;
                                int comboNumH = statusIcons[4].getHeight();
                                String comboStr = new StringBuffer().append(player.comboCount).toString();
                                GameUtil.drawNumberText(g, comboStr, comboNumW, comboNumH, comboX, 60 - statusIcons[4].getHeight() - 2, statusIcons[4]);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.drawImage(statusIcons[5], comboStr.length() * comboNumW + 2 + comboX, 60 - statusIcons[5].getHeight(), 20);
                            }
                            // While a combo runs the gauge copies comboCount and turns on fury
                            // once it reaches 50. When the combo ends with gauge left and no fury,
                            // the gauge becomes one flying reward and is reset to 0, so each
                            // finished combo pays out once.
                            if (player.comboRunning) {
                                if ((comboGauge = player.comboCount) >= 50 && !player.isFurious()) {
                                    player.setFurious(true);
                                }
                            } else if (!player.isFurious() && comboGauge > 0) {
                                int fillW;
                                if ((fillW = comboGauge * barFill / 50) > 50) {
                                    fillW = 50;
                                }
                                int level = comboGauge;
                                FightCanvas.flyingA = true;
                                // The burst starts at the gauge's fill end, capped at x 50.
                                FightCanvas.flyX = fillW;
                                FightCanvas.flyY = 60;
                                // stageLimits splits the gauge into three reward bands: up to 23
                                // pays level*2 score (kind 0), up to 39 pays (level-23)*20 energy
                                // (kind 1), above that (level-39)*10 HP (kind 2). A gauge of 10
                                // gives 20 score, 30 gives 140 energy, 45 gives 60 HP.
                                int[] stageLimits = new int[]{23, 39, 50};
                                if (level <= stageLimits[0]) {
                                    FightCanvas.flyReward = level << 1;
                                    FightCanvas.flyKind = 0;
                                } else if (level <= stageLimits[1]) {
                                    FightCanvas.flyReward = (level - stageLimits[0]) * 20;
                                    FightCanvas.flyKind = 1;
                                } else {
                                    FightCanvas.flyReward = (level - stageLimits[1]) * 10;
                                    FightCanvas.flyKind = 2;
                                }
                                // The score and energy icons have 4 frames, the HP icon 1.
                                int[] frameArray = new int[]{4, 4, 1};
                                FightCanvas.flyFrames = frameArray[flyKind];
                                FightCanvas.comboGauge = 0;
                            }
                            if (flyingA) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                int iconW = statusIcons[10].getWidth() / 5;
                                int iconH = statusIcons[10].getHeight();
                                // The burst phase shows frame animFrame of a five-frame strip at
                                // the reward position.
                                GameUtil.drawRegion(g, animFrame * iconW, 0, iconW, iconH, flyX - (iconW >> 1), flyY + 4 - (iconH >> 1), 0, statusIcons[10]);
                            }
                            if (flyingB) {
                                int iconW = statusIcons[11 + flyKind].getWidth() / flyFrames;
                                int iconH = statusIcons[11 + flyKind].getHeight();
                                GameUtil.drawRegion(g, animFrame * iconW, 0, iconW, iconH, flyX - (iconW >> 1), flyY - 4 - (iconH >> 1), 0, statusIcons[11 + flyKind]);
                            }
                            // Only one of the dialog and the shop is drawn, the dialog taking
                            // priority.
                            if (dialogVisible) {
                                if (dialogVisible) {
                                    g.setFont(font);
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    g.drawImage(dialogImages[0], 0, screenHeight, 36);
                                    // drawWrappedText also advances the typing effect, so the text
                                    // reveals one character per paint.
                                    FightCanvas.drawWrappedText(g, dialogCurrent, 19, screenHeight - font.getHeight() * 3, 3, screenWidth - 25, 0, 0, 16773120);
                                    g.drawImage(dialogImages[2], screenWidth - 11, screenHeight - 11, 20);
                                    Image icon = dialogImages[1];
                                    // dialogIcon selects one of the first five portrait frames;
                                    // icon 1 is drawn at the left edge and the others at the right
                                    // edge, just above the dialog frame.
                                    switch (dialogIcon) {
                                        case 0: {
                                            GameUtil.drawRegion(g, GameUtil.imageWidth(icon) / 5, 0, GameUtil.imageWidth(icon) / 5, GameUtil.imageHeight(icon), screenWidth - GameUtil.imageWidth(icon) / 5, screenHeight - GameUtil.imageHeight(dialogImages[0]) - GameUtil.imageHeight(icon), 0, icon);
                                            break;
                                        }
                                        case 1: {
                                            GameUtil.drawRegion(g, 0, 0, GameUtil.imageWidth(icon) / 5, GameUtil.imageHeight(icon), 0, screenHeight - GameUtil.imageHeight(dialogImages[0]) - GameUtil.imageHeight(icon), 0, icon);
                                            break;
                                        }
                                        case 2: {
                                            GameUtil.drawRegion(g, GameUtil.imageWidth(icon) / 5 << 1, 0, GameUtil.imageWidth(icon) / 5, GameUtil.imageHeight(icon), screenWidth - GameUtil.imageWidth(icon) / 5, screenHeight - GameUtil.imageHeight(dialogImages[0]) - GameUtil.imageHeight(icon), 0, icon);
                                            break;
                                        }
                                        case 3: {
                                            GameUtil.drawRegion(g, GameUtil.imageWidth(icon) / 5 * 3, 0, GameUtil.imageWidth(icon) / 5, GameUtil.imageHeight(icon), screenWidth - GameUtil.imageWidth(icon) / 5, screenHeight - GameUtil.imageHeight(dialogImages[0]) - GameUtil.imageHeight(icon), 0, icon);
                                            break;
                                        }
                                        case 4: {
                                            GameUtil.drawRegion(g, GameUtil.imageWidth(icon) / 5 << 2, 0, GameUtil.imageWidth(icon) / 5, GameUtil.imageHeight(icon), screenWidth - GameUtil.imageWidth(icon) / 5, screenHeight - GameUtil.imageHeight(dialogImages[0]) - GameUtil.imageHeight(icon), 0, icon);
                                        }
                                    }
                                }
                            } else if (shopVisible) {
                                this.drawShop(g);
                            }
                        }
                        catch (RuntimeException r) {
                            r.printStackTrace();
                        }
                        break;
                    }
                    case 1: {
                        this.drawWorldMap(g);
                        break;
                    }
                    case 2: {
                        switch (helpState) {
                            case 0: {
                                this.drawPauseMenu(g);
                                break;
                            }
                            case 6: {
                                this.drawConfirmMenu(g);
                                break;
                            }
                            case 3: {
                                this.drawSoundMenu(g);
                                break;
                            }
                            case 4: {
                                this.drawHelpMenu(g);
                                break;
                            }
                            // The task page shows the objective of the quest and how much is left:
                            // gap = goal - progress, floored at 0, so a goal of 17 with progress 5
                            // shows 12. In the hub it describes the quest chosen at the quest
                            // giver; elsewhere, the current one.
                            case 1: {
                                FightCanvas.drawMenuBackground(g, 0);
                                g.setFont(font);
                                g.setColor(13943916);
                                if (stage == 0) {
                                    int selected = QuestEngine.getSelectedNode();
                                    // A quest not yet taken (state 0) shows a fixed hint instead
                                    // of an objective.
                                    if (QuestEngine.nodeStates[selected] == 0) {
                                        g.drawString("\u53bb\u67e5\u5c14\u65af\u90a3\u770b\u770b", screenWidth >> 1, 103, 17);
                                        break;
                                    }
                                    if (QuestEngine.nodeStates[selected] != 1) break;
                                    g.drawString(QuestEngine.objectiveTexts[selected], screenWidth >> 1, 103, 17);
                                    int goal = QuestEngine.getEventValue(selected);
                                    int progress = quests.progress;
                                    int gap;
                                    if (goal > progress) {
                                        gap = goal - progress;
                                    } else {
                                        gap = 0;
                                    }
                                    g.drawString(new StringBuffer("\u8fd8\u9700\u8981").append(QuestEngine.objectiveText[selected][0]).append(gap).append(QuestEngine.objectiveText[selected][1]).toString(), screenWidth >> 1, 216, 17);
                                    g.drawImage(taskIcon, screenWidth >> 1, (screenHeight - GameUtil.imageHeight(taskIcon)) / 2 + 8, 17);
                                    break;
                                }
                                int currentStage = QuestEngine.getCurrentNode();
                                if (QuestEngine.nodeStates[currentStage] == 1) {
                                    g.drawString(QuestEngine.objectiveTexts[currentStage], screenWidth >> 1, 103, 17);
                                    int goal = QuestEngine.getEventValue(currentStage);
                                    int progress = quests.progress;
                                    int gap;
                                    if (goal > progress) {
                                        gap = goal - progress;
                                    } else {
                                        gap = 0;
                                    }
                                    g.drawString(new StringBuffer("\u8fd8\u9700\u8981").append(QuestEngine.objectiveText[currentStage][0]).append(gap).append(QuestEngine.objectiveText[currentStage][1]).toString(), screenWidth >> 1, 216, 17);
                                    g.drawImage(taskIcon, screenWidth >> 1, (screenHeight - GameUtil.imageHeight(taskIcon)) / 2 + 8, 17);
                                    break;
                                }
                                if (QuestEngine.nodeStates[currentStage] != 2) break;
                                g.drawString("\u606d\u559c\uff0c\u4efb\u52a1\u5b8c\u6210\uff01", screenWidth >> 1, 103, 17);
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        this.drawVictory(g);
                        break;
                    }
                    case 4: {
                        // The failure screen shows the translucent capture with the failure image
                        // centred; the loop returns to the title after 3 seconds.
                        FightCanvas.drawCapture(g, screenWidth, screenHeight, 0, 0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(failImage, screenWidth >> 1, screenHeight >> 1, 3);
                        break;
                    }
                    case 6: {
                        FightCanvas.drawResults(g);
                    }
                }
            }
        }
        // frameCounter counts paints and wraps to 0 after passing 1000; the flashing effects use
        // it modulo 2 or 3.
        if (++frameCounter > 1000) {
            frameCounter = 0;
        }
        this.overlay.drawOverlay(g);
        // A closing wipe ends by switching stages inside drawWipe; fadingIn is set by the splash
        // branch in run after the following preload and opens the view again.
        if (fadingOut) {
            this.drawWipe(g, false, 330);
        }
        if (fadingIn) {
            this.drawWipe(g, true, 330);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(65535);
    }

    public static int getFrameCount() {
        return frameCounter;
    }

    /**
     * Tells whether moving from position by delta stays inside the camera limits: a positive delta
     * may not pass scrollMax, a negative one may not go below scrollMin, and 0 is always allowed.
     * With scrollMin 250 and scrollMax 600, canScroll(590, 20) is false.
     */
    public static boolean canScroll(int position, int delta) {
        if (delta > 0) {
            if (position + delta > scrollMax) {
                return false;
            }
        } else if (delta < 0 && position + delta < scrollMin) {
            return false;
        }
        return true;
    }

    /**
     * Sets rangeStart from MapScene.getMapWidth and rangeEnd to that plus MapScene.getMapHeight,
     * then reports whether worldX lies in that inclusive range; the public rangeEnd is updated on
     * every call.
     */
    public static boolean isInView(int worldX) {
        rangeStart = MapScene.getMapWidth();
        rangeEnd = rangeStart + MapScene.getMapHeight();
        if (worldX >= rangeStart && worldX <= rangeEnd) {
            return true;
        }
        return false;
    }

    /**
     * Steps an index back with wrap-around: prevIndex(0, 3) is 2 and prevIndex(2, 3) is 1. A max
     * of 0 or less returns the index unchanged, so an empty list leaves the cursor where it is.
     */
    private static int prevIndex(int index, int max) {
        if (max <= 0) {
            return index;
        }
        return --index < 0 ? max - 1 : index % max;
    }

    /**
     * Steps forward with wrap-around: nextIndex(2, 3) is 0; a max of 0 or less returns the index
     * unchanged.
     */
    private static int nextIndex(int index, int max) {
        if (max <= 0) {
            return index;
        }
        return (index + 1) % max;
    }

    /**
     * Prefetches and starts players[0] and marks it playing. The flag is set after start, so a
     * MediaException leaves it unchanged.
     */
    private static void startMusic(int index) {
        try {
            FightCanvas.players[0].prefetch();
            FightCanvas.players[0].start();
            FightCanvas.playing[0] = true;
        }
        catch (MediaException e) {
        }
    }

    /**
     * Stops players[index]; the playing flag is cleared only when active is true. hideNotify
     * passes false so the flag keeps the music to resume, while the music menus pass true to turn
     * it off.
     */
    private static void stopMusic(int index, boolean active) {
        try {
            FightCanvas.players[index].prefetch();
            FightCanvas.players[index].stop();
            if (!active) {
                return;
            }
            FightCanvas.playing[index] = false;
        }
        catch (MediaException e) {
        }
    }

    /**
     * The game loop. Each pass clears pressedKeys, handles input for the current state, advances
     * timers and the world for that state, repaints synchronously, applies deferred key releases
     * and sleeps to hold about 80 ms per pass. An exception inside a pass is printed and the loop
     * carries on; once running is false the loop ends and asks the MIDlet to quit.
     */
    public final void run() {
        while (FightCanvas.running) {
            try {
                long t = System.currentTimeMillis();
                // Clearing pressedKeys marks the start of a frame, so keyReleased can tell a press
                // from this frame from an older one.
                FightCanvas.pressedKeys = 0;
                switch (FightCanvas.state) {
                    case 1: {
                        if (FightCanvas.consumeKey(4096)) {
                            FightCanvas.startMusic(0);
                            FightCanvas.enterScene(-1);
                            break;
                        }
                        if (!FightCanvas.consumeKey(8192)) break;
                        this.musicChoice = 1;
                        FightCanvas.enterScene(-1);
                        break;
                    }
                    case 3: {
                        switch (FightCanvas.subState) {
                            case 0: {
                                // Bit 8 moves the title strip one item back and bit 4 one item
                                // forward, ignored while a scroll is in flight. Index 6 is treated
                                // like 0 on confirm: moving back from 0 first jumps the strip to
                                // item 6's offset without animating and then steps to 5, so the
                                // strip appears to wrap; moving forward from 6 jumps to 0 first.
                                if (FightCanvas.consumeKey(8) && !this.scrollRight && !this.scrollLeft) {
                                    if (FightCanvas.menuCursor == 0) {
                                        FightCanvas.menuCursor = 6;
                                        FightCanvas.scrollDiffX = FightCanvas.menuItemScrollX[FightCanvas.menuCursor];
                                    }
                                    FightCanvas.menuCursor = FightCanvas.prevIndex(FightCanvas.menuCursor, GameUtil.titleMenuItems.length);
                                    this.scrollRight = true;
                                    // Moving clears the no-save notice.
                                    this.hasRecord = true;
                                    break;
                                }
                                if (FightCanvas.consumeKey(4) && !this.scrollRight && !this.scrollLeft) {
                                    if (FightCanvas.menuCursor == 6) {
                                        FightCanvas.menuCursor = 0;
                                        FightCanvas.scrollDiffX = FightCanvas.menuItemScrollX[FightCanvas.menuCursor];
                                    }
                                    FightCanvas.menuCursor = FightCanvas.nextIndex(FightCanvas.menuCursor, GameUtil.titleMenuItems.length);
                                    this.scrollLeft = true;
                                    this.hasRecord = true;
                                    break;
                                }
                                // Confirm is 4096, or 16 while the strip is at rest. Because of
                                // short-circuiting, 16 is tested and consumed only when 4096 was
                                // not pressed.
                                if (!FightCanvas.consumeKey(4096) && (!FightCanvas.consumeKey(16) || this.scrollRight || this.scrollLeft)) break;
                                switch (FightCanvas.menuCursor) {
                                    case 0: 
                                    case 6: {
                                        // A new game resets progress, starts a stage preload and
                                        // sets the level to play state right away.
                                        FightCanvas.demoRunning = true;
                                        FightCanvas.resetGame();
                                        FightCanvas.enterScene(4);
                                        FightCanvas.enterLevelState(0);
                                        break;
                                    }
                                    case 1: {
                                        FightCanvas.showingResult = false;
                                        FightCanvas.levelStarted = true;
                                        FightCanvas.demoRunning = false;
                                        // Continue loads the save; if that fails, hasRecord false
                                        // shows the notice and the title stays. A save made with 0
                                        // lives restarts with 3.
                                        this.hasRecord = FightCanvas.loadProgress();
                                        if (!this.hasRecord) break;
                                        if (FightCanvas.lives == 0) {
                                            FightCanvas.lives = 3;
                                        }
                                        FightCanvas.enterScene(4);
                                        // Continue leads to the world map once the stage preload
                                        // finishes.
                                        FightCanvas.enterLevelState(1);
                                        break;
                                    }
                                    case 2: {
                                        this.setMenuScreen(3);
                                        break;
                                    }
                                    case 3: {
                                        this.setMenuScreen(4);
                                        break;
                                    }
                                    case 4: {
                                        this.setMenuScreen(5);
                                        break;
                                    }
                                    case 5: {
                                        // Clearing running ends the loop after this pass, and run
                                        // then calls quit.
                                        FightCanvas.running = false;
                                    }
                                }
                                break;
                            }
                            case 3: {
                                if (FightCanvas.consumeKey(8192)) {
                                    this.setMenuScreen(0);
                                    break;
                                }
                                if (FightCanvas.consumeKey(1)) {
                                    // menuSub's maximum is 0, so it stays 0.
                                    this.menuSub = FightCanvas.stepTowards(this.menuSub, 0, 0, 1);
                                    break;
                                }
                                if (FightCanvas.consumeKey(2)) {
                                    this.menuSub = FightCanvas.stepTowards(this.menuSub, 0, 0, 2);
                                    break;
                                }
                                if (FightCanvas.consumeKey(4)) {
                                    // Left moves musicChoice toward 0 and starts the music; right
                                    // moves it toward 1 and stops the music, clearing its flag.
                                    this.musicChoice = FightCanvas.stepTowards(this.musicChoice, 0, 1, 4);
                                    if (this.musicChoice == 0) {
                                        FightCanvas.startMusic(0);
                                        break;
                                    }
                                    FightCanvas.stopMusic(0, true);
                                    break;
                                }
                                if (!FightCanvas.consumeKey(8)) break;
                                this.musicChoice = FightCanvas.stepTowards(this.musicChoice, 0, 1, 8);
                                if (this.musicChoice == 0) {
                                    FightCanvas.startMusic(0);
                                    break;
                                }
                                FightCanvas.stopMusic(0, true);
                                break;
                            }
                            case 4: {
                                if (FightCanvas.consumeKey(1)) {
                                    // The title help has two pages, so helpCursor is clamped to 0
                                    // or 1.
                                    this.helpCursor = FightCanvas.stepTowards(this.helpCursor, 0, 1, 1);
                                    break;
                                }
                                if (FightCanvas.consumeKey(2)) {
                                    this.helpCursor = FightCanvas.stepTowards(this.helpCursor, 0, 1, 2);
                                    break;
                                }
                                if (!FightCanvas.consumeKey(8192)) break;
                                this.setMenuScreen(0);
                                break;
                            }
                            case 5: {
                                if (!FightCanvas.consumeKey(8192)) break;
                                this.setMenuScreen(0);
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        switch (FightCanvas.menuState) {
                            case 0: {
                                // In play, fire near the shopkeeper opens the shop. Near the quest
                                // giver it hands out the selected node's quest if not yet taken
                                // (state 0) or reminds about it if active (state 1), then opens
                                // the dialog and puts the player in state 0.
                                if (FightCanvas.nearShopkeeper) {
                                    if (FightCanvas.consumeKey(16)) {
                                        FightCanvas.shopVisible = true;
                                        FightCanvas.nearShopkeeper = false;
                                    }
                                } else if (FightCanvas.nearQuestGiver && FightCanvas.consumeKey(16)) {
                                    if (QuestEngine.nodeStates[QuestEngine.getSelectedNode()] == 0) {
                                        QuestEngine.setCurrentNode(QuestEngine.getSelectedNode());
                                        FightCanvas.quests.activateNode(QuestEngine.getSelectedNode(), 0);
                                        FightCanvas.quests.giveQuest();
                                        FightCanvas.quests.applyReward();
                                    } else if (QuestEngine.nodeStates[QuestEngine.getSelectedNode()] == 1) {
                                        FightCanvas.quests.remindQuest();
                                    }
                                    int j = 0;
                                    // sideQuestPeriods holds node,period pairs: a side quest whose
                                    // node is below the selected one restarts whenever the
                                    // completed count is a positive multiple of its period, so
                                    // period 3 restarts at 3, 6, 9 completions.
                                    while (j < QuestEngine.sideQuestPeriods.length >> 1) {
                                        int limitNode = QuestEngine.sideQuestPeriods[j << 1];
                                        int limitPeriod = QuestEngine.sideQuestPeriods[(j << 1) + 1];
                                        int completed;
                                        if (limitNode < QuestEngine.getSelectedNode() && (completed = FightCanvas.quests.getCompletedCount()) > 0 && completed % limitPeriod == 0) {
                                            QuestEngine.restartNode(limitNode, 0);
                                        }
                                        ++j;
                                    }
                                    FightCanvas.dialogVisible = true;
                                    FightCanvas.nearQuestGiver = false;
                                    FightCanvas.player.setState(0);
                                }
                                if (FightCanvas.dialogVisible) {
                                    // Fire in a dialog either finishes typing the current page or,
                                    // once the page is done, turns to the next page; on the last
                                    // line it loads the next segment, or closes the dialog when no
                                    // text is left.
                                    if (FightCanvas.consumeKey(16) && FightCanvas.dialogVisible) {
                                        if (FightCanvas.pageDone) {
                                            // A page holds linesPerPage lines: with 7 lines and 3
                                            // per page, pages 0 to 2 exist, so pageIndex advances
                                            // while it is below 7/3 = 2.
                                            if (FightCanvas.lineCount != -1 && FightCanvas.pageIndex < FightCanvas.lineCount / FightCanvas.linesPerPage) {
                                                ++FightCanvas.pageIndex;
                                                FightCanvas.pageDone = false;
                                            }
                                            if (FightCanvas.lineCursor == FightCanvas.lineCount - 1) {
                                                if (FightCanvas.dialogRaw.equals("")) {
                                                    FightCanvas.dialogVisible = false;
                                                } else if (Integer.parseInt((FightCanvas.dialogCurrent = FightCanvas.popDialogLine()).substring(0, 1)) == 0) {
                                                    FightCanvas.dialogIcon = 1;
                                                    FightCanvas.dialogCurrent = FightCanvas.dialogCurrent.substring(1);
                                                } else if (Integer.parseInt(FightCanvas.dialogCurrent.substring(0, 1)) == 1) {
                                                    FightCanvas.dialogIcon = 0;
                                                    FightCanvas.dialogCurrent = FightCanvas.dialogCurrent.substring(1);
                                                } else if (Integer.parseInt(FightCanvas.dialogCurrent.substring(0, 1)) == 2) {
                                                    FightCanvas.dialogIcon = 2;
                                                    FightCanvas.dialogCurrent = FightCanvas.dialogCurrent.substring(1);
                                                } else if (Integer.parseInt(FightCanvas.dialogCurrent.substring(0, 1)) == 3) {
                                                    FightCanvas.dialogIcon = 3;
                                                    FightCanvas.dialogCurrent = FightCanvas.dialogCurrent.substring(1);
                                                } else if (Integer.parseInt(FightCanvas.dialogCurrent.substring(0, 1)) == 4) {
                                                    FightCanvas.dialogIcon = 4;
                                                    FightCanvas.dialogCurrent = FightCanvas.dialogCurrent.substring(1);
                                                }
                                                // The wrap state is cleared so drawWrappedText wraps
                                                // the new segment on its next paint; it wraps only
                                                // while lineCount is 0.
                                                FightCanvas.linesPerPage = 0;
                                                FightCanvas.pageIndex = 0;
                                                FightCanvas.lineCursor = 0;
                                                FightCanvas.charCursor = 0;
                                                FightCanvas.pageDone = false;
                                                FightCanvas.lineCount = 0;
                                                FightCanvas.lineBuffer = null;
                                                FightCanvas.lineBuffer = new String[20];
                                                System.gc();
                                            }
                                        } else {
                                            // skip the typing effect and show the rest of the page
                                            if (FightCanvas.lineCount <= FightCanvas.linesPerPage * (FightCanvas.pageIndex + 1)) {
                                                FightCanvas.lineCursor = FightCanvas.lineCount - 1;
                                            } else {
                                                FightCanvas.lineCursor = (FightCanvas.pageIndex + 1) * FightCanvas.linesPerPage - 1;
                                            }
                                            FightCanvas.charCursor = FightCanvas.lineBuffer[FightCanvas.lineCursor].length();
                                        }
                                    }
                                } else if (FightCanvas.shopVisible) {
                                    // Left and right switch between the two tabs, or between the
                                    // two answers while the purchase prompt is open; every key
                                    // clears the message.
                                    if (FightCanvas.consumeKey(4)) {
                                        this.shopMessage = "";
                                        if (this.shopConfirmOpen == 0) {
                                            this.shopTab = FightCanvas.stepTowards(this.shopTab, 0, 1, 4);
                                        } else {
                                            this.shopConfirmCol = FightCanvas.stepTowards(this.shopConfirmCol, 0, 1, 4);
                                        }
                                    } else if (FightCanvas.consumeKey(8)) {
                                        this.shopMessage = "";
                                        if (this.shopConfirmOpen == 0) {
                                            this.shopTab = FightCanvas.stepTowards(this.shopTab, 0, 1, 8);
                                        } else {
                                            this.shopConfirmCol = FightCanvas.stepTowards(this.shopConfirmCol, 0, 1, 8);
                                        }
                                    } else if (FightCanvas.consumeKey(1)) {
                                        this.shopMessage = "";
                                        if (this.shopConfirmOpen == 0) {
                                            // Up moves the highlight within the four visible rows;
                                            // at the top row it scrolls the list back by one row
                                            // (shopScrollPixel +18, shopFirstItem -1) when items
                                            // lie above.
                                            if (this.shopRow > 0) {
                                                --this.shopRow;
                                            } else {
                                                this.shopRow = 0;
                                                if (this.shopItem > 0) {
                                                    this.shopScrollPixel = (short)(this.shopScrollPixel + 18);
                                                    --this.shopFirstItem;
                                                }
                                            }
                                            if (this.shopItem > 0) {
                                                --this.shopItem;
                                            } else {
                                                this.shopItem = 0;
                                            }
                                        }
                                    } else if (FightCanvas.consumeKey(2)) {
                                        this.shopMessage = "";
                                        if (this.shopConfirmOpen == 0) {
                                            // Down with more than three items moves the highlight
                                            // down to row 3 and then scrolls (shopScrollPixel -18,
                                            // shopFirstItem +1) until the last item; with three or
                                            // fewer, the row simply follows the item index.
                                            if (this.shopItemCount > 3) {
                                                if (this.shopRow < 3) {
                                                    ++this.shopRow;
                                                } else {
                                                    this.shopRow = 3;
                                                    if (this.shopItem != this.shopItemCount - 1) {
                                                        this.shopScrollPixel = (short)(this.shopScrollPixel - 18);
                                                        ++this.shopFirstItem;
                                                    }
                                                }
                                                if (this.shopItem < this.shopItemCount - 1) {
                                                    ++this.shopItem;
                                                } else {
                                                    this.shopItem = this.shopItemCount - 1;
                                                }
                                            } else {
                                                if (this.shopItem < this.shopItemCount - 1) {
                                                    ++this.shopItem;
                                                } else {
                                                    this.shopItem = this.shopItemCount - 1;
                                                }
                                                this.shopRow = this.shopItem;
                                            }
                                        }
                                    } else if (!FightCanvas.consumeKey(16) && !FightCanvas.consumeKey(4096)) {
                                        if (FightCanvas.consumeKey(8192)) {
                                            this.shopMessage = "";
                                            FightCanvas.shopVisible = false;
                                            FightCanvas.nearShopkeeper = false;
                                            this.shopConfirmOpen = 0;
                                        }
                                    } else {
                                        this.shopMessage = "";
                                        if (this.shopConfirmOpen == 1) {
                                            if (this.shopConfirmCol == 0) {
                                                // A purchase needs the item not yet owned
                                                // (ownedFlags -1) and enough score. It unequips
                                                // every item in the tab, marks this one equipped and
                                                // owned, applies its bonus and deducts the price.
                                                if (FightCanvas.ownedFlags[this.shopTab][this.shopItem] == -1) {
                                                    if (FightCanvas.player.score() >= this.shopPrice[this.shopTab][this.shopItem]) {
                                                        this.shopMessage = "";
                                                        int i = 0;
                                                        while (i < FightCanvas.equippedFlags[this.shopTab].length) {
                                                            FightCanvas.equippedFlags[this.shopTab][i] = -1;
                                                            ++i;
                                                        }
                                                        FightCanvas.equippedFlags[this.shopTab][this.shopItem] = 0;
                                                        FightCanvas.ownedFlags[this.shopTab][this.shopItem] = 0;
                                                        if (FightCanvas.player.score() >= this.shopPrice[this.shopTab][this.shopItem]) {
                                                            int value = this.shopBonus[this.shopTab][this.shopItem];
                                                            switch (this.shopTab) {
                                                                case 0: {
                                                                    FightCanvas.player.setPower(value);
                                                                    break;
                                                                }
                                                                case 1: {
                                                                    // The HP tab replaces the old bonus instead of
                                                                    // stacking: maxHp first loses the current bonusHp,
                                                                    // then gains the new one. From maxHp 110 with bonus
                                                                    // 10, buying the 30 item gives 110 - 10 + 30 = 130.
                                                                    FightCanvas.player.setMaxHp(FightCanvas.player.maxHp() - FightCanvas.player.bonusHp());
                                                                    FightCanvas.player.setBonusHp(value);
                                                                    FightCanvas.player.setMaxHp(FightCanvas.player.maxHp() + FightCanvas.player.bonusHp());
                                                                    break;
                                                                }
                                                                case 2: {
                                                                    if (this.shopItem != 9) {
                                                                        if (this.shopItem % 2 == 0) {
                                                                            FightCanvas.player.setEnergy(FightCanvas.player.energy() + value);
                                                                            break;
                                                                        }
                                                                        FightCanvas.player.setHp(FightCanvas.player.hp() + value);
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                            FightCanvas.player.setScore(FightCanvas.player.score() - this.shopPrice[this.shopTab][this.shopItem]);
                                                        }
                                                    } else {
                                                        this.shopMessage = "\u91d1\u5e01\u4e0d\u8db3";
                                                    }
                                                } else {
                                                    this.shopMessage = "\u5df2\u7ecf\u88c5\u5907\u8be5\u7269\u54c1";
                                                }
                                            }
                                            // Any answer closes the prompt; the second answer does
                                            // nothing else.
                                            this.shopConfirmOpen = 0;
                                        } else {
                                            this.shopConfirmOpen = 1;
                                        }
                                    }
                                    // The shop offers one more item than the selected quest index,
                                    // up to all nine.
                                    this.shopItemCount = QuestEngine.getSelectedNode() + 1 < 9 ? QuestEngine.getSelectedNode() + 1 : 9;
                                } else if (!FightCanvas.demoRunning) {
                                    // Outside demo mode, a player still entering walks right at
                                    // speed 4 until more than 30 pixels past scrollMin; after that
                                    // the idle update runs.
                                    if (FightCanvas.player.entering) {
                                        PlayerData pdata = FightCanvas.player;
                                        pdata.setFacing(1, true);
                                        pdata.setSpeed(4, 0, 0);
                                        pdata.setState(1);
                                        if (pdata.posX > FightCanvas.scrollMin + 30) {
                                            pdata.entering = false;
                                        }
                                    } else {
                                        FightCanvas.player.updateIdle();
                                    }
                                }
                                // Outside demo mode 4096 opens the in-game menu.
                                if (!FightCanvas.demoRunning && FightCanvas.consumeKey(4096)) {
                                    FightCanvas.enterLevelState(2);
                                    this.setHelpState(0);
                                }
                                break;
                            }
                            case 1: {
                                // On the map, up or left and down or right cycle selectedNode
                                // through pathList (the current node, then its neighbours), but
                                // not while a panel is open.
                                if (FightCanvas.consumeKey(1) || FightCanvas.consumeKey(4)) {
                                    if (FightCanvas.pathDialog || FightCanvas.showingResult || FightCanvas.mapConfirm) break;
                                    FightCanvas.menuCursor = FightCanvas.prevIndex(FightCanvas.menuCursor, FightCanvas.pathList.size());
                                    FightCanvas.selectedNode = Integer.parseInt(FightCanvas.pathList.elementAt(FightCanvas.menuCursor).toString());
                                    break;
                                }
                                if (FightCanvas.consumeKey(2) || FightCanvas.consumeKey(8)) {
                                    if (FightCanvas.pathDialog || FightCanvas.showingResult || FightCanvas.mapConfirm) break;
                                    FightCanvas.menuCursor = FightCanvas.nextIndex(FightCanvas.menuCursor, FightCanvas.pathList.size());
                                    FightCanvas.selectedNode = Integer.parseInt(FightCanvas.pathList.elementAt(FightCanvas.menuCursor).toString());
                                    break;
                                }
                                // Confirm closes the open panel in the order mapConfirm,
                                // showingResult, pathDialog. With none open it shows the
                                // description dialog when the selection is the current node and
                                // enterable (node 0, or a node whose quest is active), then moves
                                // currentNode to the selection and lays the paths out again.
                                if (FightCanvas.consumeKey(16) || FightCanvas.consumeKey(4096)) {
                                    if (FightCanvas.mapConfirm) {
                                        FightCanvas.enterScene(3);
                                        this.setMenuScreen(0);
                                        FightCanvas.mapConfirm = false;
                                        break;
                                    }
                                    if (FightCanvas.showingResult) {
                                        quests.clearReward();
                                        FightCanvas.showingResult = false;
                                        break;
                                    }
                                    if (FightCanvas.pathDialog) {
                                        // Confirming the description only sets pathPending; the
                                        // map update starts the stage on the following frame.
                                        FightCanvas.pathPending = true;
                                        FightCanvas.pathDialog = false;
                                        FightCanvas.stateStartTime = System.currentTimeMillis();
                                        break;
                                    }
                                    if (!FightCanvas.pathPending) {
                                        if (FightCanvas.currentNode == 0 && FightCanvas.selectedNode == FightCanvas.currentNode) {
                                            FightCanvas.pathDialog = true;
                                            FightCanvas.pathDescLines = FightCanvas.wrapText(nodeDescs[FightCanvas.currentNode], font, 115);
                                        } else if (FightCanvas.currentNode > 0 && QuestEngine.nodeStates[FightCanvas.currentNode - 1] == 1 && FightCanvas.selectedNode == FightCanvas.currentNode) {
                                            FightCanvas.pathDialog = true;
                                            FightCanvas.pathDescLines = FightCanvas.wrapText(nodeDescs[FightCanvas.currentNode], font, 115);
                                        }
                                        FightCanvas.currentNode = FightCanvas.selectedNode;
                                        FightCanvas.layoutMapPaths();
                                        break;
                                    }
                                    break;
                                }
                                if (!FightCanvas.consumeKey(8192)) break;
                                if (FightCanvas.mapConfirm) {
                                    FightCanvas.mapConfirm = false;
                                    break;
                                }
                                if (FightCanvas.pathDialog) {
                                    FightCanvas.pathDialog = false;
                                    break;
                                }
                                // Back on the current node asks whether to return to the title; on
                                // another node it snaps the selection back.
                                if (FightCanvas.selectedNode == FightCanvas.currentNode) {
                                    FightCanvas.mapConfirm = true;
                                    break;
                                }
                                FightCanvas.selectedNode = FightCanvas.currentNode;
                                break;
                            }
                            case 2: {
                                switch (FightCanvas.helpState) {
                                    case 0: {
                                        if (FightCanvas.consumeKey(1)) {
                                            // The menu list has five entries, 0 to 4.
                                            FightCanvas.menuCursor = FightCanvas.stepTowards(FightCanvas.menuCursor, 0, 4, 1);
                                            break;
                                        }
                                        if (FightCanvas.consumeKey(2)) {
                                            FightCanvas.menuCursor = FightCanvas.stepTowards(FightCanvas.menuCursor, 0, 4, 2);
                                            break;
                                        }
                                        if (!FightCanvas.consumeKey(16) && !FightCanvas.consumeKey(4096)) {
                                            if (FightCanvas.consumeKey(8192)) {
                                                FightCanvas.enterLevelState(0);
                                            }
                                            break;
                                        }
                                        // Entries: 0 resumes play, 1 shows the task, 2 help, 3
                                        // music, 4 the quit confirmation.
                                        switch (FightCanvas.menuCursor) {
                                            case 0: {
                                                FightCanvas.enterLevelState(0);
                                                break;
                                            }
                                            case 1: {
                                                this.setHelpState(1);
                                                break;
                                            }
                                            case 2: {
                                                this.setHelpState(4);
                                                break;
                                            }
                                            case 3: {
                                                this.setHelpState(3);
                                                break;
                                            }
                                            case 4: {
                                                this.setHelpState(6);
                                            }
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (!FightCanvas.consumeKey(8192)) break;
                                        this.setHelpState(0);
                                        break;
                                    }
                                    case 3: {
                                        if (FightCanvas.consumeKey(1)) {
                                            this.musicChoice = FightCanvas.stepTowards(this.musicChoice, 0, 1, 1);
                                            if (this.musicChoice == 0) {
                                                FightCanvas.startMusic(0);
                                                break;
                                            }
                                            FightCanvas.stopMusic(0, true);
                                            break;
                                        }
                                        if (FightCanvas.consumeKey(2)) {
                                            this.musicChoice = FightCanvas.stepTowards(this.musicChoice, 0, 1, 2);
                                            if (this.musicChoice == 0) {
                                                FightCanvas.startMusic(0);
                                                break;
                                            }
                                            FightCanvas.stopMusic(0, true);
                                            break;
                                        }
                                        // Confirm keys are consumed and ignored here; only 8192
                                        // returns to the list.
                                        if (!FightCanvas.consumeKey(16) && !FightCanvas.consumeKey(4096) && FightCanvas.consumeKey(8192)) {
                                            this.setHelpState(0);
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (FightCanvas.consumeKey(1)) {
                                            // helpCursor is clamped so the last help line ends on
                                            // the last visible row.
                                            this.helpCursor = FightCanvas.stepTowards(this.helpCursor, 0, FightCanvas.helpLines.length - this.helpRows, 1);
                                            break;
                                        }
                                        if (FightCanvas.consumeKey(2)) {
                                            this.helpCursor = FightCanvas.stepTowards(this.helpCursor, 0, FightCanvas.helpLines.length - this.helpRows, 2);
                                            break;
                                        }
                                        if (!FightCanvas.consumeKey(8192)) break;
                                        this.setHelpState(0);
                                        break;
                                    }
                                    case 6: {
                                        if (FightCanvas.consumeKey(1)) {
                                            this.menuIndex = FightCanvas.stepTowards(this.menuIndex, 0, 1, 1);
                                            break;
                                        }
                                        if (FightCanvas.consumeKey(2)) {
                                            this.menuIndex = FightCanvas.stepTowards(this.menuIndex, 0, 1, 2);
                                            break;
                                        }
                                        if (!FightCanvas.consumeKey(16) && !FightCanvas.consumeKey(4096)) {
                                            if (FightCanvas.consumeKey(8192)) {
                                                this.setHelpState(0);
                                            }
                                            break;
                                        }
                                        if (this.menuIndex == 0) {
                                            // Quitting clears the level flags and returns to the
                                            // title; nothing is saved on this path.
                                            FightCanvas.resetFlags();
                                            this.setMenuScreen(0);
                                            FightCanvas.enterScene(3);
                                            break;
                                        }
                                        this.setHelpState(0);
                                    }
                                }
                                break;
                            }
                            case 3: {
                                // Key 8192 leaves the victory scroll early.
                                if (!FightCanvas.consumeKey(8192)) break;
                                FightCanvas.enterScene(3);
                                this.setMenuScreen(0);
                                FightCanvas.releaseResults();
                                break;
                            }
                            case 6: {
                                // Results continue only after the tally finishes (winTick 10): to
                                // the victory story when the last main quest is complete,
                                // otherwise to the world map.
                                if (FightCanvas.winTick >= 10 && (FightCanvas.consumeKey(4096) || FightCanvas.consumeKey(16))) {
                                    if (QuestEngine.getMainQuest() == QuestEngine.nodeStates.length - 1 && QuestEngine.nodeStates[QuestEngine.getMainQuest()] == 2) {
                                        FightCanvas.enterLevelState(3);
                                    } else {
                                        FightCanvas.enterLevelState(1);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 8: {
                        if (!FightCanvas.consumeKey(8192)) break;
                        // Leaving the interrupted screen restores the stored state and restarts
                        // the music if its flag is still set.
                        FightCanvas.state = prevState;
                        if (!FightCanvas.playing[0]) break;
                        FightCanvas.startMusic(0);
                        break;
                    }
                }
                switch (FightCanvas.state) {
                    case 3: {
                        switch (FightCanvas.subState) {
                            case 0: {
                                // titleScroll cycles 4 pixels per frame over one screen width.
                                this.titleScroll -= 4;
                                if (this.titleScroll <= - FightCanvas.screenWidth) {
                                    this.titleScroll = 0;
                                }
                                // The strip moves 15 pixels per frame toward the selected item's
                                // offset and snaps on arrival; from 0 to -240 that takes 16
                                // frames.
                                if (this.scrollLeft && (FightCanvas.scrollDiffX -= 15) <= FightCanvas.menuItemScrollX[FightCanvas.menuCursor]) {
                                    FightCanvas.scrollDiffX = FightCanvas.menuItemScrollX[FightCanvas.menuCursor];
                                    this.scrollLeft = false;
                                }
                                if (this.scrollRight && (FightCanvas.scrollDiffX += 15) >= FightCanvas.menuItemScrollX[FightCanvas.menuCursor]) {
                                    FightCanvas.scrollDiffX = FightCanvas.menuItemScrollX[FightCanvas.menuCursor];
                                    this.scrollRight = false;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        switch (FightCanvas.menuState) {
                            case 0: {
                                if (FightCanvas.fadingOut) break;
                                // In demo mode there is no wave spawning or camera code here: only
                                // the world, map, actors, DemoScript, the reward flight, effects,
                                // missiles and pickups update.
                                if (FightCanvas.demoRunning) {
                                    WorldUpdater.update(this);
                                    MapScene.tick();
                                    Actor.updateAll();
                                    DemoScript.update();
                                    this.updateFlyAnim();
                                    FightCanvas.tickShake();
                                    FightCanvas.tickVibrate();
                                    int i = 0;
                                    while (i < explosions.length) {
                                        if (explosions[i].isActive()) {
                                            explosions[i].update();
                                        }
                                        ++i;
                                    }
                                    i = 0;
                                    while (i < pickups.length) {
                                        if (pickups[i].isActive()) {
                                            pickups[i].update();
                                        }
                                        ++i;
                                    }
                                    break;
                                }
                                try {
                                    // Waves are claimed from Enemy.infoData rows once the view's
                                    // right edge, plus this frame's scroll, reaches the row's
                                    // trigger x (column 9), but not after the current quest is
                                    // complete. A claimed row takes a free nodeStatus slot with
                                    // its mode (column 2) and count (column 3); enemyClaimed stops
                                    // a second claim, and a row finding no free slot is retried on
                                    // the next frame.
                                    if (QuestEngine.nodeStates[QuestEngine.getCurrentNode()] != 2) {
                                        int i = 0;
                                        while (i < Enemy.infoData.length / Enemy.rowLength) {
                                            if (FightCanvas.scrollX + FightCanvas.screenWidth + Math.abs(FightCanvas.scrollDelta) >= Enemy.infoData[i * Enemy.rowLength + 9] && FightCanvas.enemyClaimed[i] == 0) {
                                                boolean assigned = false;
                                                int k = 0;
                                                while (k < FightCanvas.nodeStatus.length) {
                                                    if (FightCanvas.nodeStatus[k][3] == i) {
                                                        assigned = true;
                                                        break;
                                                    }
                                                    ++k;
                                                }
                                                if (!assigned) {
                                                    k = 0;
                                                    while (k < FightCanvas.nodeStatus.length) {
                                                        if (FightCanvas.nodeStatus[k][0] == -1) {
                                                            FightCanvas.enemyClaimed[i] = 1;
                                                            FightCanvas.nodeStatus[k][3] = i;
                                                            FightCanvas.nodeStatus[k][1] = Enemy.infoData[i * Enemy.rowLength + 2];
                                                            FightCanvas.nodeStatus[k][2] = Enemy.infoData[i * Enemy.rowLength + 3];
                                                            FightCanvas.nodeStatus[k][0] = 0;
                                                            break;
                                                        }
                                                        ++k;
                                                    }
                                                }
                                            }
                                            ++i;
                                        }
                                    }
                                    int i = 0;
                                    while (i < FightCanvas.nodeStatus.length) {
                                        if (FightCanvas.nodeStatus[i][0] == 0) {
                                            int k;
                                            // Mode 1 spawns one enemy at a time, each after the
                                            // previous one is gone, until the count runs out, then
                                            // frees the slot. Mode 2 replaces its enemy whenever
                                            // it is gone and never frees the slot itself. A full
                                            // pool just postpones the spawn to a later frame.
                                            switch (FightCanvas.nodeStatus[i][1]) {
                                                case 1: {
                                                    if (FightCanvas.nodeStatus[i][2] > 0) {
                                                        if (FightCanvas.nodeStatus[i][4] < 0) {
                                                            if ((k = FightCanvas.findFreeSlot(FightCanvas.enemies)) >= 0) {
                                                                FightCanvas.nodeStatus[i][4] = k;
                                                                FightCanvas.spawnEnemy(k, FightCanvas.nodeStatus[i][3]);
                                                                --FightCanvas.nodeStatus[i][2];
                                                            }
                                                            break;
                                                        }
                                                        if (!FightCanvas.enemies[FightCanvas.nodeStatus[i][4]].isActive() && (k = FightCanvas.findFreeSlot(FightCanvas.enemies)) >= 0) {
                                                            FightCanvas.nodeStatus[i][4] = k;
                                                            FightCanvas.spawnEnemy(k, FightCanvas.nodeStatus[i][3]);
                                                            --FightCanvas.nodeStatus[i][2];
                                                        }
                                                        break;
                                                    }
                                                    FightCanvas.nodeStatus[i][0] = -1;
                                                    break;
                                                }
                                                case 2: {
                                                    if (FightCanvas.nodeStatus[i][4] < 0) {
                                                        if ((k = FightCanvas.findFreeSlot(FightCanvas.enemies)) >= 0) {
                                                            FightCanvas.nodeStatus[i][4] = k;
                                                            FightCanvas.spawnEnemy(k, FightCanvas.nodeStatus[i][3]);
                                                            --FightCanvas.nodeStatus[i][2];
                                                        }
                                                        break;
                                                    }
                                                    if (FightCanvas.enemies[FightCanvas.nodeStatus[i][4]].isActive() || (k = FightCanvas.findFreeSlot(FightCanvas.enemies)) < 0) break;
                                                    FightCanvas.nodeStatus[i][4] = k;
                                                    FightCanvas.spawnEnemy(k, FightCanvas.nodeStatus[i][3]);
                                                }
                                            }
                                        }
                                        ++i;
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                WorldUpdater.update(this);
                                MapScene.tick();
                                FightCanvas.player.updatePhysics();
                                if (FightCanvas.stage != -1) {
                                    // Rock.spawnTable[stage] holds rows of five: x, y, z, pattern,
                                    // variant. Every row whose x the view's right edge has reached
                                    // spawns the pattern's pieces, given as x,y,z offset triples,
                                    // at that base with depth shifted by depthOffset. Pieces that
                                    // find no free slot are dropped, and the row is used up
                                    // anyway.
                                    int groupCount = Rock.spawnTable[FightCanvas.stage].length / 5;
                                    if (FightCanvas.rockCursor < groupCount) {
                                        while (FightCanvas.scrollX + FightCanvas.screenWidth >= Rock.spawnTable[FightCanvas.stage][FightCanvas.rockCursor * 5]) {
                                            short pattern = Rock.spawnTable[FightCanvas.stage][FightCanvas.rockCursor * 5 + 3];
                                            short variant = Rock.spawnTable[FightCanvas.stage][FightCanvas.rockCursor * 5 + 4];
                                            int slot;
                                            for (int j = 0; j < Rock.patterns[pattern][variant].length / 3 && (slot = FightCanvas.findFreeSlot(FightCanvas.rocks)) != -1; ++j) {
                                                int bx = Rock.spawnTable[FightCanvas.stage][FightCanvas.rockCursor * 5] + Rock.patterns[pattern][variant][j * 3];
                                                int by = Rock.spawnTable[FightCanvas.stage][FightCanvas.rockCursor * 5 + 1] + Rock.patterns[pattern][variant][j * 3 + 1];
                                                int bz = Rock.spawnTable[FightCanvas.stage][FightCanvas.rockCursor * 5 + 2] + Rock.patterns[pattern][variant][j * 3 + 2] + FightCanvas.depthOffset;
                                                FightCanvas.rocks[slot].spawn(slot, pattern, 0, bx, by, bz, 4);
                                            }
                                            if (++FightCanvas.rockCursor >= groupCount) break;
                                        }
                                    }
                                }
                                if (FightCanvas.stage != -1 && Animal.spawnTable[FightCanvas.stage] != null) {
                                    int length = Animal.spawnTable[FightCanvas.stage].length;
                                    if (FightCanvas.animalCursor < length) {
                                        // Animal rows are int arrays: kind, x, height, depth,
                                        // speed, height speed, depth speed, trigger x, start
                                        // state, flipped. A row is used up when reached, even if
                                        // the pool was full.
                                        while (FightCanvas.scrollX + FightCanvas.screenWidth >= Animal.spawnTable[FightCanvas.stage][FightCanvas.animalCursor][7]) {
                                            int slot;
                                            if ((slot = FightCanvas.findFreeSlot(FightCanvas.animals)) != -1) {
                                                int[] entry = Animal.spawnTable[FightCanvas.stage][FightCanvas.animalCursor];
                                                int kind = entry[0];
                                                int x = entry[1];
                                                int height = entry[2];
                                                int depth = entry[3] + FightCanvas.depthOffset;
                                                int speed = entry[4];
                                                int heightSpeed = entry[5];
                                                int depthSpeed = entry[6];
                                                int startState = entry[8];
                                                int flipped = entry[9];
                                                FightCanvas.animals[slot].spawn(slot, kind, startState, x, height, depth, speed, heightSpeed, depthSpeed, flipped);
                                            }
                                            if (++FightCanvas.animalCursor >= length) break;
                                        }
                                    }
                                }
                                // NPC rows are groups of four ints: kind, x, y, z. The whole table
                                // is walked every frame and the cursor reset to 0, so NPCs fill
                                // the free slots at once, and a slot that becomes free is filled
                                // again on a later frame.
                                if (Npc.tableIndex[FightCanvas.stage] != -1) {
                                    int count = Npc.spawnTable[Npc.tableIndex[FightCanvas.stage]].length / 4;
                                    if (FightCanvas.npcCursor < count) {
                                        do {
                                            int slot;
                                            if ((slot = FightCanvas.findFreeSlot(FightCanvas.npcs)) != -1) {
                                                int[] table = Npc.spawnTable[Npc.tableIndex[FightCanvas.stage]];
                                                int kind = table[FightCanvas.npcCursor << 2];
                                                int px = table[(FightCanvas.npcCursor << 2) + 1];
                                                int py = table[(FightCanvas.npcCursor << 2) + 2];
                                                int pz = table[(FightCanvas.npcCursor << 2) + 3];
                                                FightCanvas.npcs[slot].spawn(slot, kind, 0, px, py, pz);
                                            }
                                        } while (++FightCanvas.npcCursor < count);
                                        FightCanvas.npcCursor = 0;
                                    }
                                }
                                int i = 0;
                                while (i < enemies.length) {
                                    if (enemies[i].isActive()) {
                                        enemies[i].update();
                                    }
                                    ++i;
                                }
                                i = 0;
                                while (i < npcs.length) {
                                    if (npcs[i].isActive()) {
                                        npcs[i].update();
                                    }
                                    ++i;
                                }
                                i = 0;
                                while (i < explosions.length) {
                                    if (explosions[i].isActive()) {
                                        explosions[i].update();
                                    }
                                    ++i;
                                }
                                i = 0;
                                while (i < rocks.length) {
                                    if (rocks[i].isActive()) {
                                        rocks[i].update();
                                    }
                                    ++i;
                                }
                                i = 0;
                                while (i < pickups.length) {
                                    if (pickups[i].isActive()) {
                                        pickups[i].update();
                                    }
                                    ++i;
                                }
                                i = 0;
                                while (i < animals.length) {
                                    if (animals[i].isActive()) {
                                        animals[i].update();
                                    }
                                    ++i;
                                }
                                this.updateFlyAnim();
                                // activeEnemies counts the enemies still active after this frame's
                                // updates; the camera lock, exit and results checks below read it.
                                int alive = 0;
                                i = 0;
                                while (i < enemies.length) {
                                    if (enemies[i].isActive()) {
                                        ++alive;
                                    }
                                    ++i;
                                }
                                FightCanvas.activeEnemies = alive;
                                Actor.updateAll();
                                int speed = FightCanvas.player.moveSpeed;
                                int newScrollX = FightCanvas.scrollX;
                                int savedShake = FightCanvas.shakeOffset;
                                FightCanvas.scrollDelta = 0;
                                // While enemies or waves are active, the camera is held in the
                                // stageBounds segment containing scrollX: with bounds {0, 250,
                                // 600, ...} and scrollX 300, the limits are 250 and 600, so
                                // scrollX stays between 250 and 360 on a 240 screen. For stage 0
                                // the row is empty and the limits keep their previous values. With
                                // the area clear, the whole map opens.
                                if (FightCanvas.activeEnemies > 0 || FightCanvas.hasActiveSpawn()) {
                                    int j = 0;
                                    while (j < stageBounds[FightCanvas.stage].length) {
                                        if (j + 1 < stageBounds[FightCanvas.stage].length && FightCanvas.scrollX >= stageBounds[FightCanvas.stage][j] && FightCanvas.scrollX < stageBounds[FightCanvas.stage][j + 1]) {
                                            FightCanvas.scrollMin = stageBounds[FightCanvas.stage][j];
                                            FightCanvas.scrollMax = stageBounds[FightCanvas.stage][j + 1];
                                        }
                                        ++j;
                                    }
                                    FightCanvas.scrollFree = false;
                                } else {
                                    FightCanvas.scrollMin = 0;
                                    FightCanvas.scrollMax = MapScene.getMapLength();
                                    FightCanvas.scrollFree = true;
                                }
                                // When walking, the camera moves by moveSpeed: for facing 0 once
                                // the player's screen x is under half the width, otherwise once
                                // the player is within half a width of the right edge. When
                                // dashing it moves 4 pixels per frame, backward for direction 0
                                // once the player's screen x is under 5/8 of the width (150 on
                                // 240), otherwise forward once the player is that close to the
                                // right edge.
                                if (!FightCanvas.player.isDashing()) {
                                    if (FightCanvas.player.facing == 0) {
                                        if (FightCanvas.player.posX - FightCanvas.scrollX < FightCanvas.screenWidth >> 1) {
                                            FightCanvas.scrollDelta = speed;
                                            newScrollX += speed;
                                        }
                                    } else if (FightCanvas.scrollX + FightCanvas.screenWidth - FightCanvas.player.posX < FightCanvas.screenWidth >> 1) {
                                        FightCanvas.scrollDelta = speed;
                                        newScrollX += speed;
                                    }
                                } else if (FightCanvas.player.direction == 0) {
                                    if (FightCanvas.player.posX - FightCanvas.scrollX < (FightCanvas.screenWidth >> 3) * 5) {
                                        FightCanvas.scrollDelta = -4;
                                        newScrollX -= 4;
                                    }
                                } else if (FightCanvas.scrollX + FightCanvas.screenWidth - FightCanvas.player.posX < (FightCanvas.screenWidth >> 3) * 5) {
                                    FightCanvas.scrollDelta = 4;
                                    newScrollX += 4;
                                }
                                // The new position is clamped to the locked segment (scrollMin to
                                // scrollMax - screenWidth) and then to the map, and scrollDelta is
                                // zeroed whenever a clamp applies.
                                if (newScrollX <= FightCanvas.scrollMin) {
                                    newScrollX = FightCanvas.scrollMin;
                                    FightCanvas.scrollDelta = 0;
                                } else if (newScrollX >= FightCanvas.scrollMax - FightCanvas.screenWidth) {
                                    newScrollX = FightCanvas.scrollMax - FightCanvas.screenWidth;
                                    FightCanvas.scrollDelta = 0;
                                }
                                FightCanvas.scrollX = newScrollX;
                                // shakeOffset is put back to its value from before the camera
                                // code.
                                FightCanvas.shakeOffset = savedShake;
                                if (FightCanvas.scrollX < 0) {
                                    FightCanvas.scrollX = 0;
                                    FightCanvas.scrollDelta = 0;
                                } else if (FightCanvas.scrollX + FightCanvas.screenWidth > MapScene.getMapLength()) {
                                    FightCanvas.scrollX = MapScene.getMapLength() - FightCanvas.screenWidth;
                                    FightCanvas.scrollDelta = 0;
                                }
                                // Except on the last stage of the node's group, an exit 6 pixels
                                // wide and screen high is placed at the map's end once the view
                                // reaches it and the area is clear.
                                if (FightCanvas.stage != QuestEngine.nodeGroups[QuestEngine.getCurrentNode()][QuestEngine.nodeGroups[QuestEngine.getCurrentNode()].length - 1]) {
                                    int exitX = MapScene.getMapLength() - 6;
                                    if (FightCanvas.scrollX + FightCanvas.screenWidth >= exitX && FightCanvas.activeEnemies <= 0 && !FightCanvas.hasActiveSpawn() && !FightCanvas.levelExit.isActive()) {
                                        FightCanvas.levelExit.place(exitX, 0, 6, FightCanvas.screenHeight);
                                    }
                                }
                                // Outside the hub, once the current quest is complete and no
                                // enemies remain, stageTimer counts frames; after 20 (about 1.6
                                // seconds at 80 ms) the results open, waiting for any dialog to
                                // close.
                                if (FightCanvas.stage != 0 && QuestEngine.nodeStates[QuestEngine.getCurrentNode()] == 2 && FightCanvas.activeEnemies <= 0 && !FightCanvas.hasActiveSpawn()) {
                                    if (FightCanvas.stageTimer >= 20 && !FightCanvas.dialogVisible) {
                                        FightCanvas.enterLevelState(6);
                                    }
                                    ++FightCanvas.stageTimer;
                                }
                                // The exit fires only while no shop or dialog is open, and is
                                // reset right after so it fires once.
                                if (FightCanvas.levelExit.isTriggered() && !FightCanvas.shopVisible && !FightCanvas.dialogVisible) {
                                    FightCanvas.advanceStage(0);
                                    FightCanvas.levelExit.reset();
                                }
                                FightCanvas.tickShake();
                                FightCanvas.tickVibrate();
                                // stateStartTime is refreshed each frame until the last main quest
                                // is complete, so the 5-second wait before the victory story
                                // starts counting from that moment.
                                if (QuestEngine.getMainQuest() == QuestEngine.nodeStates.length - 1 && QuestEngine.nodeStates[QuestEngine.getMainQuest()] == 2) {
                                    if (System.currentTimeMillis() - FightCanvas.stateStartTime > 5000L) {
                                        FightCanvas.enterLevelState(3);
                                    }
                                } else {
                                    FightCanvas.stateStartTime = System.currentTimeMillis();
                                }
                                // The game ends only with the player inactive and lives below 0:
                                // loseLife takes lives from 3 down to -1, so the fourth loss ends
                                // the game.
                                if (!FightCanvas.player.isActive() && FightCanvas.lives < 0) {
                                    FightCanvas.enterLevelState(4);
                                }
                                FightCanvas.quests.checkTimer(8, -1);
                                int slot;
                                // Once the camera is free, one extra animal of kind 4 spawns per
                                // level; loadLevel resets extraSpawns.
                                if (FightCanvas.scrollFree && FightCanvas.extraSpawns < 1 && (slot = FightCanvas.findFreeSlot(FightCanvas.animals)) >= 0) {
                                    FightCanvas.animals[slot].spawn(slot, 4, 0, FightCanvas.scrollX, -60, 0, 8, 0, 160, 1);
                                    ++FightCanvas.extraSpawns;
                                }
                                break;
                            }
                            case 1: {
                                // animTick drives the map animations and wraps after 100.
                                if (++FightCanvas.animTick > 100) {
                                    FightCanvas.animTick = 0;
                                }
                                // The view follows selectedNode 2 pixels per axis per frame,
                                // keeping it mapPadding inside the view edges, then clamps to the
                                // map.
                                if (FightCanvas.nodePos[FightCanvas.selectedNode << 1] < FightCanvas.mapOffsetX + FightCanvas.mapPadding) {
                                    FightCanvas.mapOffsetX -= 2;
                                } else if (FightCanvas.nodePos[FightCanvas.selectedNode << 1] > FightCanvas.mapOffsetX + FightCanvas.viewWidth - FightCanvas.mapPadding) {
                                    FightCanvas.mapOffsetX += 2;
                                }
                                if (FightCanvas.nodePos[(FightCanvas.selectedNode << 1) + 1] < FightCanvas.mapOffsetY + FightCanvas.mapPadding) {
                                    FightCanvas.mapOffsetY -= 2;
                                } else if (FightCanvas.nodePos[(FightCanvas.selectedNode << 1) + 1] > FightCanvas.mapOffsetY + FightCanvas.viewHeight - FightCanvas.mapPadding) {
                                    FightCanvas.mapOffsetY += 2;
                                }
                                if (FightCanvas.mapOffsetX <= 0) {
                                    FightCanvas.mapOffsetX = 0;
                                } else if (FightCanvas.mapOffsetX + FightCanvas.viewWidth >= FightCanvas.mapWidth) {
                                    FightCanvas.mapOffsetX = FightCanvas.mapWidth - FightCanvas.viewWidth;
                                }
                                if (FightCanvas.mapOffsetY <= 0) {
                                    FightCanvas.mapOffsetY = 0;
                                } else if (FightCanvas.mapOffsetY + FightCanvas.viewHeight >= FightCanvas.mapHeight) {
                                    FightCanvas.mapOffsetY = FightCanvas.mapHeight - FightCanvas.viewHeight;
                                }
                                // A pending entry starts a stage: on a quest node whose quest is
                                // active, that quest becomes current and advanceStage(1) loads its
                                // first stage; on node 0, advanceStage(2) loads the hub. On other
                                // nodes the request is dropped.
                                if (FightCanvas.currentNode > 0) {
                                    if (!FightCanvas.pathPending) break;
                                    if (QuestEngine.nodeStates[FightCanvas.currentNode - 1] == 1) {
                                        QuestEngine.setCurrentNode(FightCanvas.currentNode - 1);
                                        FightCanvas.advanceStage(1);
                                        FightCanvas.pathPending = false;
                                        break;
                                    }
                                    FightCanvas.pathPending = false;
                                    break;
                                }
                                if (!FightCanvas.pathPending) break;
                                FightCanvas.advanceStage(2);
                                FightCanvas.pathPending = false;
                                break;
                            }
                            case 3: {
                                // The story scrolls 1 pixel per frame and returns to the title
                                // only when it has travelled resultScrollMax and at least 10
                                // seconds have passed.
                                FightCanvas.resultScroll -= resultSpeed;
                                if (resultScrollBase - FightCanvas.resultScroll >= resultScrollMax && System.currentTimeMillis() - FightCanvas.stateStartTime > 10000L) {
                                    FightCanvas.enterScene(3);
                                    this.setMenuScreen(0);
                                    FightCanvas.releaseResults();
                                }
                                break;
                            }
                            case 4: {
                                // The failure screen holds for 3 seconds, then returns to the
                                // title with lives back at 3 and the failure image released.
                                if (System.currentTimeMillis() - FightCanvas.stateStartTime <= 3000L) break;
                                FightCanvas.enterScene(3);
                                this.setMenuScreen(0);
                                lives = 3;
                                failImage = null;
                                System.gc();
                                break;
                            }
                            case 6: {
                                // The tally: the bars close 8 pixels per frame up to 44, then one
                                // line is revealed per frame until all eleven show, then winTick
                                // counts to 10 and continuing becomes possible.
                                if ((FightCanvas.winSlide += 8) > 44) {
                                    FightCanvas.winSlide = 44;
                                }
                                if (FightCanvas.winSlide == 44) {
                                    ++FightCanvas.winLine;
                                }
                                if (FightCanvas.winLine > resultLines.length) {
                                    FightCanvas.winLine = resultLines.length;
                                }
                                if (FightCanvas.winLine == resultLines.length) {
                                    ++FightCanvas.winTick;
                                }
                                if (FightCanvas.winTick > 10) {
                                    FightCanvas.winTick = 10;
                                }
                            }
                        }
                        break;
                    }
                    case 7: {
                        // Loading splash: fadeAlpha rises by fadeStep each frame. While the
                        // Preloader is busy it bounces just under 200 (clamped to 200, then minus
                        // fadeStep); once loading ends, fadeStep grows by 2 per frame, and at 200
                        // the full bar stays up for 500 ms before initState enters the pending
                        // scene. Every target except the title (3) then opens with the wipe.
                        System.gc();
                        fadeAlpha += fadeStep;
                        if (!Preloader.loading) {
                            fadeStep += 2;
                        }
                        if (fadeAlpha < 200) break;
                        fadeAlpha = 200;
                        if (!Preloader.loading) {
                            this.repaint();
                            this.serviceRepaints();
                            try {
                                Thread.sleep(500L);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                FightCanvas.initState(Preloader.pendingState);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (Preloader.pendingState != 3) {
                                fadingIn = true;
                            }
                            FightCanvas.splashLines = null;
                            fadeAlpha = 0;
                            // The splash values return to their start for the next load.
                            fadeStep = 10;
                            break;
                        }
                        fadeAlpha -= fadeStep;
                    }
                }
                this.repaint();
                this.serviceRepaints();
                // Releases that came while their press was fresh take effect now, after this
                // frame's handlers have seen the press; a release also drops that key's press if
                // it was never consumed.
                FightCanvas.heldKeys &= ~ FightCanvas.releasedKeys;
                if ((FightCanvas.justPressed & FightCanvas.releasedKeys) != 0) {
                    FightCanvas.justPressed = 0;
                }
                FightCanvas.releasedKeys = 0;
                long elapsed = System.currentTimeMillis() - t;
                Thread.yield();
                // Frame pacing: sleep for the rest of 80 ms, or 1 ms when the pass overran; a 30
                // ms pass sleeps 50 ms.
                if (elapsed < 80L) {
                    Thread.sleep(80L - elapsed);
                    continue;
                }
                Thread.sleep(1L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        ((FightMIDlet)FightMIDlet.midlet).quit();
    }

    /**
     * Clears the interaction flags and the pending quest reward and puts the level back in play
     * state by setting menuState directly, so none of enterLevelState's setup runs.
     */
    private static void resetFlags() {
        nearQuestGiver = false;
        nearShopkeeper = false;
        dialogVisible = false;
        shopVisible = false;
        quests.clearReward();
        menuState = 0;
    }

    /**
     * Starts a fresh run: hub stage, 3 lives, quest state reset, current node 0, and a new map
     * state with only node 0 unlocked and no paths shown. levelStarted false makes the next
     * loadLevel give the player starting stats.
     */
    public static void resetGame() {
        levelStarted = false;
        stage = 0;
        lives = 3;
        quests.resetState();
        currentNode = 0;
        pathDescLines = null;
        nodeUnlocked = new int[11];
        nodeUnlocked[0] = 1;
        pathState = new int[13];
        FightCanvas.resetFlags();
    }

    /**
     * Starts a screen flash of the given period; paint flashes on ticks that are multiples of it.
     */
    public static void startShake(int period) {
        shaking = true;
        shakePeriod = period;
        shakeTick = 0;
    }

    private static void tickShake() {
        // shakeTick counts up each frame and the flash ends once it passes 2*period: period 3
        // lasts 7 ticks, with flashes on ticks 0, 3 and 6.
        if (shaking && ++shakeTick > shakePeriod << 1) {
            shakeTick = 0;
            shaking = false;
        }
    }

    /**
     * Begins a jitter of count frames. shakeOffset is first put back to shakeBase, ending any
     * jitter already running, and that value is kept as the base to return to.
     */
    public static final void startVibrate(int unused, int count) {
        vibrating = false;
        shakeOffset = shakeBase;
        vibrateStep = 2;
        vibrateCount = count;
        vibrating = true;
        shakeBase = shakeOffset;
    }

    /**
     * Each frame while jittering, the device vibrates for 50 ms if enabled, and shakeOffset
     * alternates between base+2 and base for count frames before returning to shakeBase;
     * startVibrate(2, 10) jitters for 10 frames.
     */
    private static void tickVibrate() {
        if (vibrating) {
            if (vibrationEnabled) {
                Display.getDisplay(FightMIDlet.midlet).vibrate(50);
            }
            if (vibrateCount > 0) {
                --vibrateCount;
                shakeOffset += vibrateStep;
                vibrateStep = -vibrateStep;
            } else {
                vibrating = false;
                shakeOffset = shakeBase;
            }
        }
    }

    /**
     * Stops every enemy wave by marking all wave slots free; enemies already spawned stay active.
     */
    static void clearMapStates() {
        int i = 0;
        while (i < nodeStatus.length) {
            if (nodeStatus[i][0] >= 0) {
                FightCanvas.nodeStatus[i][0] = -1;
            }
            ++i;
        }
    }

    /** A confined enemy (a boss) is beaten: the screen flashes and shakes. */
    static void setCleared(boolean cleared) {
        // startShake(3) flashes for 7 ticks and startVibrate jitters for 10 frames.
        if (cleared) {
            FightCanvas.startShake(3);
            FightCanvas.startVibrate(2, 10);
        }
    }

    /**
     * Puts every active enemy into state 4 after giving it the player's data as hit info and
     * confining it; with forceRespawn its HP is set to 0 first. startLevelTransition calls it with
     * false.
     */
    static void refreshEnemies(boolean forceRespawn) {
        int i = 0;
        while (i < enemies.length) {
            if (enemies[i].isActive()) {
                if (forceRespawn) {
                    enemies[i].setHp(0);
                }
                // The hit info is laid out as the player's x, y, z, direction and lane, followed
                // by 1, 0, 0.
                int[] playerData = new int[]{player.posX, player.posY, player.posZ, player.direction, player.lane, 1, 0, 0};
                enemies[i].setHitInfo(playerData);
                enemies[i].setConfined(true);
                enemies[i].setState(4);
            }
            ++i;
        }
    }

    /**
     * True while any wave slot is running (status 0), including mode-2 waves that do not end by
     * themselves; this keeps the camera locked and holds back the exit and the results.
     */
    private static boolean hasActiveSpawn() {
        int i = 0;
        while (i < nodeStatus.length) {
            if (nodeStatus[i][0] == 0) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Returns the first pool index whose object has state -1 (free), or -1 when all are in use;
     * callers check for -1 before spawning.
     */
    static int findFreeSlot(PooledObject[] pool) {
        int i = 0;
        while (i < pool.length) {
            if (pool[i].state == -1) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Resets pool entry enemyIdx from infoData row typeIdx. Column 1 picks the entry: 0 just off
     * the view's left, 1 just off its right, 2 at a fixed x from column 4, dropping from y -200.
     * Columns 5 and 6 give y and depth, 7 max HP, 8 the confinement marker (0 or more means
     * confined). Speeds come from Actor.speedTable by type, depth is shifted by depthOffset, and
     * the enemy starts in state 20.
     */
    static void spawnEnemy(int enemyIdx, int typeIdx) {
        int inc = Enemy.rowLength;
        int startX = 0;
        short startY = 0;
        short startDepth = 0;
        int dir = 0;
        // dir is 1 when this pool entry's current posX is left of the player.
        if (enemies[enemyIdx].posX < player.posX) {
            dir = 1;
        }
        switch (Enemy.infoData[typeIdx * inc + 1]) {
            case 0: {
                startX = FightCanvas.scrollX - enemies[enemyIdx].speedX;
                startY = Enemy.infoData[typeIdx * inc + 5];
                startDepth = Enemy.infoData[typeIdx * inc + 6];
                break;
            }
            case 1: {
                startX = FightCanvas.scrollX + FightCanvas.screenWidth + enemies[enemyIdx].speedX;
                startY = Enemy.infoData[typeIdx * inc + 5];
                startDepth = Enemy.infoData[typeIdx * inc + 6];
                break;
            }
            case 2: {
                startX = Enemy.infoData[typeIdx * inc + 4];
                startY = -200;
                startDepth = Enemy.infoData[typeIdx * inc + 6];
                break;
            }
        }
        Enemy e = enemies[enemyIdx];
        short ekind = Enemy.infoData[typeIdx * inc];
        int depth = startDepth + FightCanvas.depthOffset;
        short maxHp = Enemy.infoData[typeIdx * inc + 7];
        short confined = Enemy.infoData[typeIdx * inc + 8];
        e.state = 0;
        e.slot = enemyIdx;
        e.type = ekind;
        e.counter = 0;
        e.setFacing(dir, true);
        e.posX = startX;
        e.posY = startY;
        e.posZ = depth;
        e.speedX = Actor.speedTable[e.type << 1];
        e.speedY = Actor.speedTable[(e.type << 1) + 1];
        e.setMaxHp(maxHp);
        e.setHp(maxHp);
        e.setVelX(0);
        e.setVelY(0);
        e.setVisible(true);
        e.confined = confined >= 0;
        e.animSpeed = 5;
        // Confined enemies get animSpeed 10 instead of 5.
        if (e.confined) {
            e.animSpeed = 10;
        }
        e.jumpTimer = 0;
        e.visible = true;
        e.hitRange = 10;
        e.setState(20);
    }

    /**
     * Moves between stages. Mode 0 is the exit: from the hub it opens the world map; otherwise it
     * finds the stage in the current node's group and either queues the next stage behind a
     * closing wipe or, after the group's last stage, opens the world map. Mode 1 loads the first
     * stage of the current quest node's group, and mode 2 loads the hub.
     */
    private static void advanceStage(int mode) {
        switch (mode) {
            case 0: {
                if (FightCanvas.stage == 0) {
                    FightCanvas.enterLevelState(1);
                    return;
                }
                int i = 0;
                while (i < QuestEngine.nodeGroups[QuestEngine.getCurrentNode()].length) {
                    if (FightCanvas.stage == QuestEngine.nodeGroups[QuestEngine.getCurrentNode()][i]) {
                        if (i < QuestEngine.nodeGroups[QuestEngine.getCurrentNode()].length - 1) {
                            FightCanvas.stage = QuestEngine.nodeGroups[QuestEngine.getCurrentNode()][i + 1];
                            // With fadingOut set, the next two calls return at once; drawWipe
                            // repeats them when the closing wipe covers the screen, and the stage
                            // changes then.
                            FightCanvas.fadingOut = true;
                            FightCanvas.enterLevelState(0);
                            FightCanvas.enterScene(4);
                            return;
                        }
                        // After the group's last stage the world map opens.
                        FightCanvas.enterLevelState(1);
                    }
                    ++i;
                }
                return;
            }
            case 1: {
                // Map node n is quest n-1, so its stage list is nodeGroups[currentNode-1]; the
                // first stage of that list is loaded.
                FightCanvas.stage = QuestEngine.nodeGroups[currentNode - 1][0];
                FightCanvas.enterScene(4);
                FightCanvas.enterLevelState(0);
                return;
            }
            case 2: {
                FightCanvas.stage = 0;
                FightCanvas.enterScene(4);
                FightCanvas.enterLevelState(0);
                return;
            }
        }
    }

    /**
     * Takes a life while lives is 0 or more, resets every active missile, spawns missile 0 at the
     * screen's centre x, y -200 and the player's depth, and updates the particles once. Lives can
     * reach -1, at which point the loop ends the game once the player is inactive.
     */
    public static void loseLife() {
        if (FightCanvas.lives >= 0) {
            --FightCanvas.lives;
            int i = 0;
            while (i < explosions.length) {
                if (explosions[i].isActive()) {
                    explosions[i].reset();
                }
                ++i;
            }
            explosions[0].spawn(0, 5, 0, FightCanvas.scrollX + (FightCanvas.screenWidth >> 1), -200, player.posZ, 0, 2, 0, 1, 0);
            particles.update();
        }
    }

    /**
     * Refills HP, clears energy, places the player with newX and newY passed to place, and re-aims
     * every active enemy at the player without changing its HP.
     */
    public static void startLevelTransition(int newX, int unused, int newY) {
        player.setHp(player.maxHp());
        player.setEnergy(0);
        player.place(0, 0, 20, newX, 0, newY, 1);
        FightCanvas.refreshEnemies(false);
    }

    /**
     * Builds a stage: resets spawn cursors, interaction flags, scroll and wave state, gives the
     * player starting stats on the first level of a run, places the player to walk in from the
     * left, replaces every pool with new objects and sets timed quest mode for the last stage of a
     * node's group.
     */
    private static void loadLevel() {
        rockCursor = 0;
        animalCursor = 0;
        FightCanvas.extraSpawns = 0;
        FightCanvas.npcCursor = 0;
        FightCanvas.nearQuestGiver = false;
        FightCanvas.nearShopkeeper = false;
        FightCanvas.dialogVisible = false;
        FightCanvas.shopVisible = false;
        FightCanvas.scrollX = 0;
        FightCanvas.shakeOffset = 0;
        // One entry per infoData row, all 0 (unclaimed).
        enemyClaimed = new int[Enemy.infoData.length / Enemy.rowLength];
        int i = 0;
        // Every wave slot cell, including status and last-enemy index, becomes -1.
        while (i < nodeStatus.length) {
            int j = 0;
            while (j < nodeStatus[i].length) {
                FightCanvas.nodeStatus[i][j] = -1;
                ++j;
            }
            ++i;
        }
        // The first level of a run starts at 100 HP, 200 max energy, and no power, bonus HP or
        // score.
        if (!FightCanvas.levelStarted) {
            FightCanvas.levelStarted = true;
            player.setMaxHp(100);
            player.setHp(FightCanvas.player.maxHp());
            player.setMaxEnergy(200);
            player.setEnergy(0);
            player.setPower(0);
            player.setBonusHp(0);
            player.setScore(0);
            FightCanvas.player.maxCombo = 0;
        }
        // The player starts 28 pixels left of the map start at depth 265 with entering set, so the
        // play loop walks it in.
        player.place(0, 0, 0, -28, 0, 265, 1);
        FightCanvas.player.entering = true;
        i = 0;
        while (i < enemies.length) {
            enemies[i] = new Enemy();
            ++i;
        }
        i = 0;
        while (i < explosions.length) {
            explosions[i] = new Missile();
            ++i;
        }
        i = 0;
        while (i < npcs.length) {
            npcs[i] = new Npc();
            ++i;
        }
        i = 0;
        while (i < rocks.length) {
            rocks[i] = new Rock();
            ++i;
        }
        i = 0;
        while (i < pickups.length) {
            pickups[i] = new Pickup();
            ++i;
        }
        i = 0;
        while (i < animals.length) {
            animals[i] = new Animal();
            ++i;
        }
        i = 0;
        while (i < npcs.length) {
            npcs[i] = new Npc();
            ++i;
        }
        // The last stage in the current node's group runs in timed quest mode.
        if (FightCanvas.stage == QuestEngine.nodeGroups[QuestEngine.getCurrentNode()][QuestEngine.nodeGroups[QuestEngine.getCurrentNode()].length - 1]) {
            QuestEngine.setTimedMode(true);
        } else {
            QuestEngine.setTimedMode(false);
        }
        stageTimer = 0;
        System.gc();
    }

    /**
     * Loads every HUD, shop, dialog and menu image not yet loaded; images already present are
     * kept.
     */
    public static void loadAllSprites() {
        int i = 0;
        while (i < statusIcons.length) {
            if (statusIcons[i] == null) {
                FightCanvas.statusIcons[i] = GameUtil.loadImage(new StringBuffer().append("/statebar/S").append(i).append(".png").toString());
            }
            ++i;
        }
        FightCanvas.loadShopImages();
        FightCanvas.loadDialogImages();
        FightCanvas.loadMenuImages();
    }

    /**
     * Each loader fills only null slots, so calling it again costs nothing for images already
     * loaded.
     */
    private static void loadDialogImages() {
        int i = 0;
        while (i < dialogImages.length) {
            if (dialogImages[i] == null) {
                FightCanvas.dialogImages[i] = GameUtil.loadImage(new StringBuffer().append("/dialog/D").append(i).append(".png").toString());
            }
            ++i;
        }
    }

    private static void loadShopImages() {
        int i = 0;
        while (i < shopImages.length) {
            if (shopImages[i] == null) {
                FightCanvas.shopImages[i] = GameUtil.loadImage(new StringBuffer().append("/shop/S").append(i).append(".png").toString());
            }
            ++i;
        }
    }

    private static void loadMenuImages() {
        int i = 0;
        while (i < menuImages.length) {
            if (menuImages[i] == null) {
                FightCanvas.menuImages[i] = GameUtil.loadImage(new StringBuffer().append("/gamemenu/G").append(i).append(".png").toString());
            }
            ++i;
        }
    }

    /**
     * Loads the task icon for the quest shown on the task page: in the hub the selected quest,
     * elsewhere the current one, and only while that quest is active (state 1); otherwise taskIcon
     * stays null.
     */
    private static void loadTaskIcon() {
        // Maps quest index to icon file; index 8 reuses icon 3.
        int[] stageIcons = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 3, 8};
        if (taskIcon != null) {
            taskIcon = null;
        }
        if (stage == 0) {
            int selected = QuestEngine.getSelectedNode();
            if (QuestEngine.nodeStates[selected] != 0 && QuestEngine.nodeStates[selected] == 1) {
                try {
                    FightCanvas.taskIcon = GameUtil.loadImage(new StringBuffer().append("/taskicons/").append(stageIcons[selected]).append(".png").toString());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            int current = QuestEngine.getCurrentNode();
            if (QuestEngine.nodeStates[current] == 1) {
                try {
                    FightCanvas.taskIcon = GameUtil.loadImage(new StringBuffer().append("/taskicons/").append(stageIcons[current]).append(".png").toString());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens a dialog from raw text made of segments separated by '\f', each starting with a
     * portrait digit. It resets paging and typing state, takes the first segment and strips its
     * digit. A segment starting with a non-digit throws NumberFormatException from here.
     */
    public static void showDialog(int unused, String rawText) {
        dialogVisible = true;
        lineCount = 0;
        pageIndex = 0;
        lineCursor = 0;
        charCursor = 0;
        pageDone = false;
        dialogRaw = rawText;
        dialogCurrent = FightCanvas.popDialogLine();
        if (Integer.parseInt(dialogCurrent.substring(0, 1)) == 0) {
            dialogIcon = 1;
            dialogCurrent = dialogCurrent.substring(1);
        } else if (Integer.parseInt(dialogCurrent.substring(0, 1)) == 1) {
            dialogIcon = 0;
            dialogCurrent = dialogCurrent.substring(1);
        } else if (Integer.parseInt(dialogCurrent.substring(0, 1)) == 2) {
            dialogIcon = 2;
            dialogCurrent = dialogCurrent.substring(1);
        } else if (Integer.parseInt(dialogCurrent.substring(0, 1)) == 3) {
            dialogIcon = 3;
            dialogCurrent = dialogCurrent.substring(1);
        } else if (Integer.parseInt(dialogCurrent.substring(0, 1)) == 4) {
            dialogIcon = 4;
            dialogCurrent = dialogCurrent.substring(1);
        }
    }

    /**
     * Removes and returns the text before the first '\f' in dialogRaw, keeping the rest; without
     * one it returns everything and empties dialogRaw. For "0Hi\f1Yo" it returns "0Hi" and leaves
     * "1Yo". An empty dialogRaw returns "".
     */
    private static String popDialogLine() {
        int i = 0;
        while (i < dialogRaw.length()) {
            String segment;
            if (dialogRaw.charAt(i) == '\f') {
                segment = dialogRaw.substring(0, i);
                dialogRaw = dialogRaw.substring(i + 1);
                return segment;
            }
            if (i == dialogRaw.length() - 1) {
                segment = dialogRaw.substring(0);
                dialogRaw = "";
                return segment;
            }
            ++i;
        }
        return dialogRaw;
    }

    /**
     * Wraps the dialog segment into lineBuffer on the first call for it (while lineCount is 0),
     * then advances the typing by one step per call and draws the current page: finished lines in
     * full and the typing line up to charCursor, each with a one-pixel black shadow. Pages are
     * three lines, and since it runs from paint the text types one character per repaint.
     * lineBuffer holds 20 lines.
     */
    private static void drawWrappedText(Graphics g, String rawText, int textX, int textY, int anchor, int maxWidth, int maxLines, int lineHeight, int textColor) {
        linesPerPage = 3;
        // This wrap uses the same search as wrapText, but stores lines into lineBuffer and counts
        // them in lineCount.
        if (lineCount == 0) {
            int width;
            int end;
            int lineEnd;
            Font f = font;
            width = maxWidth;
            String remaining = rawText;
            end = 1;
            try {
                while (!remaining.equals("")) {
                    lineEnd = remaining.indexOf("\n");
                    if (lineEnd > 0 && f.stringWidth(remaining.substring(0, lineEnd - 1)) >= width) {
                        lineEnd = -1;
                    }
                    if (lineEnd == -1) {
                        if (end > remaining.length()) {
                            lineEnd = remaining.length();
                        } else {
                            byte up;
                            lineEnd = end;
                            if (f.stringWidth(remaining.substring(0, lineEnd)) <= width) {
                                up = 1;
                            } else {
                                up = -1;
                            }
                            if (lineEnd < remaining.length()) {
                                // step until the longest prefix that still fits is found
                                while ((f.stringWidth(remaining.substring(0, lineEnd)) > width || f.stringWidth(remaining.substring(0, lineEnd + 1)) <= width) && (lineEnd += up) != remaining.length()) {
                                }
                            }
                        }
                    }
                    end = lineEnd;
                    ++lineCount;
                    lineBuffer[lineCount - 1] = remaining.substring(0, lineEnd);
                    if (lineEnd == remaining.length()) {
                        remaining = "";
                        continue;
                    }
                    remaining = remaining.substring(lineEnd);
                    if (!remaining.substring(0, 1).equals("\n")) continue;
                    remaining = remaining.substring(1);
                }
            }
            catch (Exception exception) {}
        }
        // When the typing line is complete, the cursor moves to the next line of the page, or
        // marks the page done on its last line; passing the final wrapped line pins the cursor to
        // its end and marks the page done. Otherwise one more character shows.
        if (charCursor >= lineBuffer[lineCursor].length()) {
            if (lineCursor < linesPerPage - 1 + pageIndex * linesPerPage) {
                ++lineCursor;
                charCursor = 0;
            } else {
                pageDone = true;
            }
            if (lineCursor >= lineCount) {
                lineCursor = lineCount - 1;
                charCursor = lineBuffer[lineCursor].length();
                pageDone = true;
            }
        } else {
            ++charCursor;
        }
        String visible = lineBuffer[lineCursor].substring(0, charCursor);
        // completedLines is the typing line's position within its page; the page's earlier lines
        // are drawn in full, each with a black shadow one pixel up and left.
        int completedLines = lineCursor % linesPerPage;
        int j = 0;
        while (j < completedLines) {
            g.setColor(0);
            g.drawString(lineBuffer[j + pageIndex * linesPerPage], 18, textY + j * font.getHeight() - 1, 20);
            g.setColor(textColor);
            g.drawString(lineBuffer[j + pageIndex * linesPerPage], 19, textY + j * font.getHeight(), 20);
            ++j;
        }
        g.setColor(0);
        g.drawString(visible, 18, textY + completedLines * font.getHeight() - 1, 20);
        g.setColor(textColor);
        g.drawString(visible, 19, textY + completedLines * font.getHeight(), 20);
    }

    /**
     * Splits text into lines no wider than maxWidth in the given font and returns them as an
     * array. Each line is the longest prefix that fits, found by stepping from the previous line's
     * length; a newline ends a line early when the text before it fits, and is then skipped. An
     * exception is printed and the lines found so far are returned.
     */
    private static String[] wrapText(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        String remaining = text;
        int end = 1;
        try {
            while (!remaining.equals("")) {
                int lineEnd = remaining.indexOf("\n");
                // A newline at index 1 or later is honoured only when the text before it, less its
                // last character, is narrower than maxWidth; otherwise the line is wrapped by
                // width.
                if (lineEnd > 0 && font.stringWidth(remaining.substring(0, lineEnd - 1)) >= maxWidth) {
                    lineEnd = -1;
                }
                if (lineEnd == -1) {
                    if (end > remaining.length()) {
                        lineEnd = remaining.length();
                    } else {
                        byte up;
                        // The search starts from the previous line's length: it steps up while the
                        // next character still fits, or down while the prefix is too wide.
                        lineEnd = end;
                        if (font.stringWidth(remaining.substring(0, lineEnd)) <= maxWidth) {
                            up = 1;
                        } else {
                            up = -1;
                        }
                        if (lineEnd < remaining.length()) {
                            // step until the longest prefix that still fits is found
                            while ((font.stringWidth(remaining.substring(0, lineEnd)) > maxWidth || font.stringWidth(remaining.substring(0, lineEnd + 1)) <= maxWidth) && (lineEnd += up) != remaining.length()) {
                            }
                        }
                    }
                }
                end = lineEnd;
                // For "ab\ncd" with ample width, the newline at 2 gives "ab", the leading newline
                // of "\ncd" is skipped, and "cd" fits whole, so the result is {"ab", "cd"}. Text
                // starting with a newline yields an empty first line.
                lines.addElement(remaining.substring(0, lineEnd));
                if (lineEnd == remaining.length()) {
                    remaining = "";
                    continue;
                }
                remaining = remaining.substring(lineEnd);
                if (!remaining.substring(0, 1).equals("\n")) continue;
                remaining = remaining.substring(1);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Saves progress as a flat list of ints: currentNode, 18 owned flags, 18 equipped flags, 11
     * unlock values, every quest node state, the current, main and selected quest, the completed
     * count, the active quest ids preceded by their count, lives, then power, bonus HP, score, max
     * HP, HP, max energy and energy. Any exception returns false. loadProgress reads the same
     * order, so a change to one must be mirrored in the other.
     */
    private static boolean saveProgress() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(currentNode);
            int i = 0;
            while (i < ownedFlags.length) {
                int j = 0;
                while (j < ownedFlags[i].length) {
                    dos.writeInt(ownedFlags[i][j]);
                    ++j;
                }
                ++i;
            }
            i = 0;
            while (i < equippedFlags.length) {
                int j = 0;
                while (j < equippedFlags[i].length) {
                    dos.writeInt(equippedFlags[i][j]);
                    ++j;
                }
                ++i;
            }
            i = 0;
            while (i < nodeUnlocked.length) {
                dos.writeInt(nodeUnlocked[i]);
                ++i;
            }
            i = 0;
            while (i < QuestEngine.nodeStates.length) {
                dos.writeInt(QuestEngine.nodeStates[i]);
                ++i;
            }
            dos.writeInt(QuestEngine.getCurrentNode());
            dos.writeInt(QuestEngine.getMainQuest());
            dos.writeInt(QuestEngine.getSelectedNode());
            dos.writeInt(quests.getCompletedCount());
            dos.writeInt(QuestEngine.getActiveNodeIds().length);
            i = 0;
            while (i < QuestEngine.getActiveNodeIds().length) {
                dos.writeInt(QuestEngine.getActiveNodeIds()[i]);
                ++i;
            }
            dos.writeInt(lives);
            dos.writeInt(player.power());
            dos.writeInt(player.bonusHp());
            dos.writeInt(player.score());
            dos.writeInt(player.maxHp());
            dos.writeInt(player.hp());
            dos.writeInt(player.maxEnergy());
            dos.writeInt(player.energy());
            byte[] data = bos.toByteArray();
            bos.close();
            dos.close();
            // Record store "3win" is created if needed; the first save adds record 1 and later
            // saves overwrite it.
            RecordStore store = RecordStore.openRecordStore("3win", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Reads record 1 of "3win" in the order saveProgress wrote it, filling the arrays in place and
     * restoring quest state through QuestEngine and stats through the PlayerData setters. It
     * returns true only when every value was read; on any exception it logs and returns false, and
     * values read before the failure stay applied.
     */
    private static boolean loadProgress() {
        int debug = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("3win", false);
            if (store == null) {
                return false;
            }
            // Without a store, openRecordStore with createIfNecessary false throws
            // RecordStoreNotFoundException, which ends in the catch with false.
            ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            // debug becomes 1 once the record has been fetched, so the log separates a missing or
            // unreadable record (0) from a short or mismatched one (1).
            debug = 1;
            currentNode = dis.readInt();
            int i = 0;
            while (i < ownedFlags.length) {
                int j = 0;
                while (j < ownedFlags[i].length) {
                    FightCanvas.ownedFlags[i][j] = dis.readInt();
                    ++j;
                }
                ++i;
            }
            i = 0;
            while (i < equippedFlags.length) {
                int j = 0;
                while (j < equippedFlags[i].length) {
                    FightCanvas.equippedFlags[i][j] = dis.readInt();
                    ++j;
                }
                ++i;
            }
            i = 0;
            while (i < nodeUnlocked.length) {
                FightCanvas.nodeUnlocked[i] = dis.readInt();
                ++i;
            }
            i = 0;
            while (i < QuestEngine.nodeStates.length) {
                QuestEngine.nodeStates[i] = dis.readInt();
                ++i;
            }
            QuestEngine.setCurrentNode(dis.readInt());
            QuestEngine.setMainQuest(dis.readInt());
            QuestEngine.setSelectedNode(dis.readInt());
            quests.completedCount = dis.readInt();
            int activeCount = dis.readInt();
            int i3 = 0;
            while (i3 < activeCount) {
                QuestEngine.addActiveNode(dis.readInt());
                ++i3;
            }
            lives = dis.readInt();
            player.setPower(dis.readInt());
            player.setBonusHp(dis.readInt());
            player.setScore(dis.readInt());
            player.setMaxHp(dis.readInt());
            player.setHp(dis.readInt());
            player.setMaxEnergy(dis.readInt());
            player.setEnergy(dis.readInt());
            bais.close();
            dis.close();
            store.closeRecordStore();
            return true;
        }
        catch (Exception e) {
            System.err.println(new StringBuffer().append("E: ").append(e).append(" debug=").append(debug).toString());
            return false;
        }
    }

    /**
     * Starts the closing wipe; paint runs it and switches stages when it ends.
     */
    public static void beginFadeOut() {
        fadingOut = true;
    }

    /**
     * Draws the wipe as black bars in the height given by threshold. Opening (fadingIn): bars
     * spread from the centre after two held frames, 8 pixels per frame, with black filling beyond
     * them, until they pass half the width. Closing (fadingOut): bars move in from the edges 8
     * pixels per frame until they meet, then the screen goes black and the pending stage switch is
     * made.
     */
    private void drawWipe(Graphics g, boolean opening, int threshold) {
        if (opening) {
            int startX = 0;
            int halfW = FightCanvas.screenWidth >> 1;
            g.setClip(0, startX, FightCanvas.screenWidth, threshold);
            g.setColor(0);
            // Three pairs of bars, 1, 4 and 5 pixels wide, sit symmetrically around the centre
            // with gaps between them, all pushed out by wipeOffset.
            g.fillRect(halfW - 1 - 1 - wipeOffset, startX, 1, threshold);
            g.fillRect(halfW + 1 + wipeOffset, startX, 1, threshold);
            g.fillRect(halfW - 10 - 4 - wipeOffset, startX, 4, threshold);
            g.fillRect(halfW + 10 + wipeOffset, startX, 4, threshold);
            g.fillRect(halfW - 19 - 5 - wipeOffset, startX, 5, threshold);
            g.fillRect(halfW + 19 + wipeOffset, startX, 5, threshold);
            int rx = halfW - 27 - wipeOffset;
            g.fillRect(startX, startX, rx, threshold);
            g.fillRect(halfW + 27 + wipeOffset, startX, rx, threshold);
            if (wipeCounter > 1) {
                wipeOffset += 8;
            } else {
                ++wipeCounter;
            }
            // On a 240 screen half the width is 120: after two held frames the offset grows 8 per
            // frame and reaches 120 after 15 more, which ends fadingIn and resets both counters.
            if (wipeOffset >= halfW) {
                fadingIn = false;
                wipeCounter = 0;
                wipeOffset = 0;
            }
        } else {
            int startX = 0;
            int halfW = FightCanvas.screenWidth >> 1;
            g.setClip(0, startX, FightCanvas.screenWidth, threshold);
            g.setColor(0);
            // The bars meet once wipeOffset reaches halfW-4 (116 on 240). One frame later the
            // screen is filled black, fadingOut is cleared and the switch runs; setting -1 and -8
            // just before the increments below leaves both counters at 0 for the opening wipe.
            if (wipeOffset >= halfW - 4) {
                if (wipeCounter >= 1) {
                    g.fillRect(startX, startX, FightCanvas.screenWidth, threshold);
                    fadingOut = false;
                    FightCanvas.enterLevelState(0);
                    FightCanvas.enterScene(4);
                    wipeCounter = -1;
                    wipeOffset = -8;
                }
                ++wipeCounter;
            }
            g.fillRect(0 + wipeOffset, startX, 1, threshold);
            g.fillRect(FightCanvas.screenWidth - wipeOffset, startX, 1, threshold);
            g.fillRect(-10 + wipeOffset, startX, 4, threshold);
            g.fillRect(FightCanvas.screenWidth + 10 - wipeOffset, startX, 4, threshold);
            g.fillRect(-19 + wipeOffset, startX, 5, threshold);
            g.fillRect(FightCanvas.screenWidth + 19 - wipeOffset, startX, 5, threshold);
            int rx = -27 + wipeOffset;
            g.fillRect(startX, startX, rx, threshold);
            g.fillRect(FightCanvas.screenWidth + 27 - wipeOffset, startX, rx, threshold);
            wipeOffset += 8;
        }
    }

    /**
     * Builds a w*h ARGB overlay: a new mutable image is opaque, so after filling it black getRGB
     * yields 0xFF000000 for every pixel, and ANDing with colorMask leaves black with the mask's
     * alpha byte. Each call allocates a fresh buffer.
     */
    private static void captureScreen(int w, int h, int colorMask) {
        captureBuffer = new int[w * h];
        Image snapshot = Image.createImage(w, h);
        Graphics snapGraphics = snapshot.getGraphics();
        snapGraphics.setColor(0);
        snapGraphics.fillRect(0, 0, w, h);
        snapshot.getRGB(captureBuffer, 0, w, 0, 0, w, h);
        int i = 0;
        while (i < captureBuffer.length) {
            FightCanvas.captureBuffer[i] = captureBuffer[i] & colorMask;
            ++i;
        }
    }

    /**
     * Blends the overlay over the screen at (0, y) using its alpha (processAlpha true); w and h
     * must not exceed the size last captured.
     */
    private static void drawCapture(Graphics g, int w, int h, int unused, int y) {
        g.drawRGB(captureBuffer, 0, w, 0, y, w, h, true);
    }

    /**
     * Loads the head strip and the five role images for the intro; a failure is swallowed and
     * leaves the remaining images null.
     */
    private void loadIntroImages() {
        try {
            this.headImage = Image.createImage("/res/donghua/tou1.png");
            int i = 0;
            while (i < this.roleFrames.length) {
                this.roleFrames[i] = Image.createImage(new StringBuffer().append("/res/donghua/renwu").append(i).append(".png").toString());
                ++i;
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Drops the intro images once the intro ends and requests garbage collection.
     */
    private void releaseIntroImages() {
        this.headImage = null;
        int i = 0;
        while (i < this.roleFrames.length) {
            this.roleFrames[i] = null;
            ++i;
        }
        System.gc();
    }

    /**
     * Loads the two title images drawn on the title page; a failure is swallowed.
     */
    private void loadTitleFrames() {
        try {
            int i = 0;
            while (i < this.coverFrames.length) {
                this.coverFrames[i] = Image.createImage(new StringBuffer().append("/res/donghua/fengmian").append(i).append(".png").toString());
                ++i;
            }
        }
        catch (Exception ex) {
        }
    }

    static {
        // Font.getFont(64, 0, 8) is a proportional, plain, small font; the large font uses size
        // 16.
        FightCanvas.font = Font.getFont(64, 0, 8);
        largeFont = Font.getFont(64, 0, 16);
        FightCanvas.fadeStep = 10;
        tips = new String[]{"\u8fde\u51fb\u69fd\u5206\u4e3a\u9ec4\u3001\u7eff\u3001\u7ea2\u3001\u6ee1\u503c\u56db\u4e2a\u9636\u6bb5\u3002", "\u5728\u5730\u56fe\u4e0a\u6807\u793a\u661f\u53f7\u7684\u662f\u652f\u7ebf\u4efb\u52a1\u3002", "\u8ba9\u8fde\u51fb\u69fd\u8fbe\u5230\u9ec4\u8272\u9636\u6bb5\u4f1a\u5f97\u5230\u4e00\u4e9b\u91d1\u5e01\u3002", "\u8ba9\u8fde\u51fb\u69fd\u8fbe\u5230\u7eff\u8272\u9636\u6bb5\u4f1a\u6062\u590d\u5927\u91cf\u6012\u6c14\u3002", "\u8ba9\u8fde\u51fb\u69fd\u8fbe\u5230\u7ea2\u8272\u9636\u6bb5\u4f1a\u6062\u590d\u5c11\u91cf\u751f\u547d\u3002", "\u8fde\u51fb\u69fd\u6ee1\u65f6\u4f1a\u8fdb\u5165\u6b66\u5668\u9644\u706b\u7684\u72c2\u66b4\u72b6\u6001\u3002", "\u6012\u6c14\u4e0d\u8db3\u65f6\u4f7f\u7528\u7edd\u6280\u4f1a\u635f\u5931\u751f\u547d\u503c\u3002", "\u9ad8\u7b49\u7ea7\u94e0\u7532\u53ef\u4ee5\u4ee4\u53d7\u5230\u7684\u4f24\u5bb3\u5927\u5e45\u964d\u4f4e\u3002", "\u6012\u6c14\u4e0d\u8db3\u65f6\u4f7f\u7528\u7edd\u6280\u4f1a\u635f\u5931\u751f\u547d\u503c\u3002", "\u8dd1\u52a8\u4e2d\u63099\u952e\u53ef\u4ee5\u65bd\u5c55\u6ed1\u884c\u7a7a\u65a9\u3002"};
        // Row 0 (hub) is empty, so the hub never locks the camera; each other stage has five fight
        // segments, 0-250, 250-600, 600-900, 900-1200 and 1200-1530.
        stageBounds = new int[][]{{}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}, {0, 250, 600, 900, 1200, 1530}};
        // Four wave slots of five columns; loadLevel sets every cell to -1 before use.
        nodeStatus = new int[4][5];
        activeEnemies = 0;
        // The draw lists hold 50 entries.
        FightCanvas.drawIndex = new int[50];
        FightCanvas.drawType = new int[50];
        FightCanvas.drawDepth = new int[50];
        FightCanvas.statusIcons = new Image[19];
        FightCanvas.barSpeed = 10;
        FightCanvas.dialogImages = new Image[4];
        resultSpeed = 1;
        storyText = "\u9ed1\u9f99\u88ab\u6d88\u706d\u4e86\uff0c\u83b1\u6069\u54c8\u7279\u548c\u67e5\u5c14\u65af\u56de\u5230\u4e86\u963f\u745e\u7279\u6751\uff0c\u5728\u63a5\u53d7\u963f\u745e\u7279\u6751\u6c11\u70ed\u60c5\u7684\u6b3e\u5f85\u540e\u4ed6\u4eec\u51b3\u5b9a\u5728\u8fd9\u91cc\u751f\u6d3b\u4e0b\u53bb\uff0c\u4f46\u662f\u4e00\u65e6\u4e16\u754c\u518d\u6b21\u51fa\u73b0\u602a\u7269\u7684\u65f6\u5019\uff0c\u4ed6\u4eec\u4f1a\u6beb\u4e0d\u72b9\u8c6b\u5730\u633a\u8eab\u800c\u51fa\u3002";
        FightCanvas.mapImages = new Image[9];
        FightCanvas.pathList = new Vector();
        mapMargin = 40;
        mapPadding = 50;
        nodeNames = new String[]{"\u4f63\u5175\u8425\u5730", "\u9057\u5fd8\u68ee\u6797", "\u5730\u7cbe\u8981\u585e", "\u6df1\u6e0a\u9b54\u5bab", "\u963f\u745e\u7279\u5c71", "\u6bd2\u6cbc\u5730\u7a74", "\u9057\u5fd8\u68ee\u6797", "\u517d\u4eba\u5730\u6d1e", "\u5ca9\u77f3\u8981\u585e", "\u963f\u745e\u7279\u5c71", "\u9b54\u9f99\u5bab\u6bbf"};
        nodeDescs = new String[]{"\u8425\u5730\u53ef\u4ee5\u9886\u53d6\u65b0\u7684\u4efb\u52a1\uff0c\u4e5f\u53ef\u4ee5\u4e3a\u88c5\u5907\u5347\u7ea7\u3002", "\u7687\u5bb6\u536b\u961f\u5e0c\u671b\u6709\u4eba\u80fd\u527f\u706d\u9057\u5fd8\u68ee\u6797\u91cc\u7684\u5730\u7cbe\u3002", "\u6536\u96c6\u5e0c\u7d22\u516c\u7235\u9700\u8981\u7684\u5341\u4e03\u4e2a\u7eff\u8272\u7ed3\u6676\u3002", "\u527f\u706d\u6df1\u6e0a\u9b54\u5bab\u91cc\u9762\u76d8\u8e1e\u7684\u602a\u517d\u201c\u5ca9\u77f3\u534a\u517d\u4eba\u201d\u3002", "\u5728\u63f4\u519b\u8d76\u6765\u524d\u62b5\u6321\u963f\u745e\u7279\u5c71\u8109\u4e0a\u7684\u5730\u7cbe\u5927\u961f\u3002", "\u5bfb\u627e\u6bd2\u6cbc\u5730\u7a74\u91cc\u4e0e\u65cf\u4eba\u5931\u6563\u7684\u7cbe\u7075\u65cf\u6e38\u4fa0\u3002", "\u9a71\u6563\u9057\u5fd8\u68ee\u6797\u91cc\u51fa\u73b0\u7684\u51f6\u6b8b\u7684\u7ea2\u9f99\u3002", "\u5728\u6df1\u6e0a\u9b54\u5bab\u5bfb\u627e\u5927\u6cd5\u5e08\u4ea8\u5fb7\u65af\u9700\u8981\u7684\u767d\u6591\u6bd2\u8611\u3002", "\u628a\u767d\u6591\u6bd2\u8611\u9001\u5230\u5ca9\u77f3\u8981\u585e\u7684\u5927\u6cd5\u5e08\u4ea8\u5fb7\u65af\u90a3\u91cc\u3002", "\u524d\u5f80\u518d\u5ea6\u9677\u5165\u9669\u5883\u7684\u963f\u745e\u7279\u5c71\u9876\u62b5\u6321\u602a\u517d\u3002", "\u527f\u706d\u652f\u914d\u9b54\u9f99\u5bab\u6bbf\u602a\u517d\u201c\u9ed1\u9f99\u201d\u3002"};
        nodeUnlocked = new int[11];
        nodeUnlocked[0] = 1;
        FightCanvas.pathState = new int[13];
        // Eleven x,y pairs, one per map node; node 0 is at (58, 148).
        FightCanvas.nodePos = new int[]{58, 148, 117, 142, 61, 174, 104, 67, 62, 111, 25, 87, 12, 145, 162, 164, 210, 50, 142, 102, 82, 24};
        // Thirteen edges between node indices, matched by index with pathPoints and pathState.
        FightCanvas.pathEdges = new int[][]{{0, 1}, {0, 2}, {0, 4}, {1, 3}, {1, 7}, {3, 4}, {3, 5}, {3, 8}, {4, 5}, {5, 6}, {5, 10}, {8, 9}, {8, 10}};
        // Dot positions along each edge, as x,y pairs in map pixels.
        FightCanvas.pathPoints = new int[][]{{69, 147, 78, 145, 87, 144, 96, 143, 106, 142}, {59, 158, 60, 166}, {59, 140, 60, 131, 61, 121}, {115, 133, 114, 125, 112, 116, 111, 106, 109, 97, 108, 88, 106, 79}, {126, 147, 134, 152, 143, 156, 151, 160}, {95, 76, 87, 84, 79, 93, 71, 102}, {92, 70, 81, 73, 69, 76, 58, 79, 47, 82, 37, 84}, {117, 65, 127, 64, 138, 62, 149, 60, 160, 58, 172, 56, 184, 55, 196, 53}, {52, 105, 44, 100, 36, 94}, {22, 100, 20, 111, 18, 122, 15, 133}, {33, 77, 40, 70, 47, 62, 54, 54, 62, 46, 69, 38, 75, 32}, {203, 58, 195, 65, 188, 70, 179, 77, 170, 84, 162, 89, 152, 95}, {196, 47, 184, 46, 172, 44, 162, 42, 152, 40, 142, 38, 132, 36, 123, 34, 113, 32, 104, 30, 94, 27}};
        shopImages = new Image[16];
        // Two tabs of nine items, none owned or equipped at start.
        ownedFlags = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1}};
        equippedFlags = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1}};
        mapIcons = new Image[2];
        menuImages = new Image[3];
        taskIcon = null;
        helpLines = null;
        infoLines = null;
        scrollDiffX = 0;
        vibrationEnabled = true;
        // Three rows of label, colon, value and multiplier; the multiplier of the combo row is
        // fixed at x5 because each combo hit adds 5.
        resultLines = new String[]{"\u5269\u4f59\u751f\u547d", "\uff1a", "", "", "\u6700\u5927\u8fde\u51fb", "\uff1a", "", "x5", "\u5206\u6570\u6c47\u603b", "\uff1a", ""};
        menuTick = 0;
        prevState = -1;
        FightCanvas.players = new Player[1];
        FightCanvas.playing = new boolean[1];
        // Added to the spawn depth of enemies, rocks and animals.
        depthOffset = 90;
        stageTimer = 0;
        extraSpawns = 0;
        lineCursor = 0;
        charCursor = 0;
        // The dialog wraps into at most 20 lines.
        FightCanvas.lineBuffer = new String[20];
        dialogIcon = -1;
        // One strip offset per title item, filled in by paint.
        FightCanvas.menuItemScrollX = new int[GameUtil.titleMenuItems.length];
    }
}
