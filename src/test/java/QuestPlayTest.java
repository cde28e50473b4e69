import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// issue 4 played in order in one game: the world map, the pause menu's task page, a quest's stages and results,
// the camp's report, save and continue, the victory. Reflection is only setup, marked so.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestPlayTest {
    /**
     * The hero object is fetched again on every call, never cached.
     */
    private static Object player() {
        return Game.get("player");
    }

    private static int[] states() {
        return (int[]) Game.get("QuestEngine", "nodeStates");
    }

    private static Object quest(String method) {
        return Game.call("QuestEngine", method);
    }

    private static boolean shows(String text) {
        return Game.screenText().contains(text);
    }

    private static void playing(int stage) {
        // Play counts only in state 4 with menuState 0, on the wanted stage, with no fade running
        // and the preloader done. Keys pressed or setup done earlier would land in a transition
        // rather than in the stage.
        Game.waitFor("stage " + stage, () -> Game.num("state") == 4 && Game.num("menuState") == 0
            && (Integer) Game.get("stage") == stage && !Game.flag("fadingIn") && !Game.flag("fadingOut")
            && !(Boolean) Game.get("Preloader", "loading"));
    }

    // pause, set up what play would take minutes to reach, go on
    private static void paused(Runnable setup, String then, int menuState) {
        // Setup runs between the two soft keys, while menuState is 2. The right soft key then
        // waits for the given menuState, e.g. 0 for play or 6 for the results.
        Game.press(Game.LEFT_SOFT, "the pause menu", () -> Game.num("menuState") == 2);
        setup.run();
        Game.press(Game.RIGHT_SOFT, then, () -> Game.num("menuState") == menuState);
    }

    // the nodes nearest to where the map draws mapImages[image] (6 the main quest's marker, 7 the side quests' star)
    private static String marked(int image) {
        // nodePos holds flat x,y pairs, so node n sits at indexes 2n and 2n+1.
        int[] pos = (int[]) Game.get("nodePos");
        TreeSet<Integer> nodes = new TreeSet<>();
        // Each drawn position is turned back into map coordinates by adding the scroll offsets,
        // with y also shifted by 40.
        for (int[] c : Game.drawn(((Object[]) Game.get("mapImages"))[image])) {
            int x = c[0] + Game.num("mapOffsetX");
            int y = c[1] + Game.num("mapOffsetY") - 40;
            int best = 0;
            for (int n = 0; n < pos.length; n += 2) {
                // Manhattan distance; on a tie the lower node wins. For example, best = 4 names
                // node 2.
                if (Math.abs(x - pos[n]) + Math.abs(y - pos[n + 1]) < Math.abs(x - pos[best]) + Math.abs(y - pos[best + 1])) {
                    best = n;
                }
            }
            // The TreeSet sorts and merges markers on one node, e.g. "[1]". If the image isn't
            // drawn, the result is "[]".
            nodes.add(best / 2);
        }
        return nodes.toString();
    }

    // the map's cursor onto a linked node, the view scrolled to it
    private static void select(int node) {
        // At most 5 right presses to cycle the cursor onto the node, after which the assert fails.
        for (int i = 0; i < 5 && Game.num("selectedNode") != node; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(node, Game.num("selectedNode"));
        // Waits until mapOffsetX reads the same twice, 200 ms apart, i.e. the scroll has stopped.
        // The -1 start forces at least one read.
        for (int x = -1; x != Game.num("mapOffsetX"); Game.sleep(200)) {
            x = Game.num("mapOffsetX");
        }
    }

    private static void talkToCharles() {
        Game.hold(Game.RIGHT, "Charles", () -> Game.flag("nearQuestGiver"));
        Game.press(Game.FIRE, "the dialog", () -> Game.flag("dialogVisible"));
        // Up to 40 presses page through the whole dialog; the assert then demands it closed.
        for (int i = 0; i < 40 && Game.flag("dialogVisible"); i++) {
            Game.press(Game.FIRE);
        }
        assertFalse(Game.flag("dialogVisible"));
    }

    @Test
    public void t1_worldMapMovesTheHeroAndOpensTheBriefs() {
        Game.toTitleMenu();
        Game.press(Game.FIRE, "the tutorial", () -> (Integer) Game.get("stage") == 18);
        Game.throughTutorial();
        playing(0);
        talkToCharles();
        // State 1 means the quest is taken.
        assertEquals(1, states()[0]);
        Game.hold(Game.RIGHT, "the world map", () -> Game.num("menuState") == 1);
        // Only the camp and node 1 are linked.
        assertEquals("[0, 1]", Game.get("pathList").toString());
        assertEquals("[1]", marked(6));
        assertTrue(shows("佣兵营地"));
        Game.press(Game.RIGHT, "node 1", () -> Game.num("selectedNode") == 1);
        assertTrue(shows("遗忘森林"));
        Game.press(Game.LEFT, "node 0", () -> Game.num("selectedNode") == 0);
        Game.press(Game.FIRE, "the camp's brief", () -> Game.flag("pathDialog"));
        assertTrue(shows("营地可以领取新的任务"));
        Game.press(Game.RIGHT_SOFT, "取消", () -> !Game.flag("pathDialog"));
        // Moves the cursor to node 1, so the next FIRE walks the hero there.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE, "the hero on node 1", () -> Game.num("currentNode") == 1);
        Game.press(Game.FIRE, "node 1's brief", () -> Game.flag("pathDialog"));
        assertTrue(shows("皇家卫队希望有人能剿灭"));
        Game.press(Game.FIRE);
        playing(1);
    }

    @Test
    public void t2_pauseMenuTaskPageShowsWhatIsStillNeeded() {
        Game.press(Game.LEFT_SOFT, "the pause menu", () -> Game.num("menuState") == 2);
        // 15 goblins less this one leaves the 14 the page must show.
        Game.call(Game.get("quests"), "add", 2, 2); // setup: a goblin killed
        Game.press(Game.DOWN);
        Game.press(Game.FIRE, "任务", () -> Game.num("helpState") == 1);
        String page = Game.screenText();
        assertTrue(page, page.contains("剿灭遗忘森林的地精") && page.contains("还需要消灭14只地精"));
        Game.press(Game.RIGHT_SOFT, "the pause menu", () -> Game.num("helpState") == 0);
        Game.press(Game.RIGHT_SOFT, "play", () -> Game.num("menuState") == 0);
    }

    @Test
    public void t3_stagesInOrderThenResultsThenTheRewardOnTheMap() {
        paused(() -> { // setup: stage 1's enemies gone, the hero in its last segment (stageBounds), past the fights
            Game.set("Enemy", "infoData", new short[0]);
            int[] bounds = ((int[][]) Game.get("stageBounds"))[1];
            // The second-to-last entry of the stage's bounds is where the view is put, and the
            // hero stands 100 past it.
            Game.set("FightCanvas", "scrollX", bounds[bounds.length - 2]);
            Game.set(player(), "posX", bounds[bounds.length - 2] + 100);
        }, "play", 0);
        Game.hold(Game.RIGHT, "stage 1's exit to stage 2", () -> (Integer) Game.get("stage") == 2);
        playing(2);
        int[] gold = new int[1];
        paused(() -> { // setup: stage 2's enemies gone (the arena's first ones may be in already and have struck),
            Game.set("Enemy", "infoData", new short[0]); // the hero's HP full, the 15th goblin killed
            Game.call(player(), "setHp", Game.call(player(), "maxHp"));
            Game.call(player(), "setHit", false); // and no blow left for the next frame to take
            for (Object e : (Object[]) Game.get("enemies")) {
                Game.set(e, "state", -1);
            }
            // 14 plus the add below makes 15, the last goblin the quest needs.
            Game.set(Game.get("quests"), "progress", 14);
            Game.call(Game.get("quests"), "add", 2, 2);
            // Gold read before the results, so the bonus can be checked as a difference.
            gold[0] = (Integer) Game.call(player(), "score");
        }, "the results", 6);
        Game.waitFor("the results' lines", () -> Game.num("winTick") >= 10);
        // Eight reads, 50 ms apart, so lines that flashed once and vanished would fail.
        for (int i = 0; i < 8; i++, Game.sleep(50)) { // they stay on the screen
            String results = Game.screenText();
            // HP 100 x2 plus combo 0 x5 gives the 200 total.
            assertTrue(results, results.matches("(?s).*剩余生命\n：\n100\nx2\n最大连击\n：\n0\nx5\n分数汇总\n：\n200\n.*"));
        }
        assertEquals(gold[0] + 200, Game.call(player(), "score")); // the bonus: full HP x2, no combo
        Game.press(Game.FIRE, "the map", () -> Game.num("menuState") == 1);
        assertTrue(Game.flag("showingResult"));
        assertTrue(shows("任务完成") && shows("金币+500"));
        Game.press(Game.FIRE, "确定", () -> !Game.flag("showingResult"));
        // The reward is cleared once confirmed, so the banner can't show again.
        assertNull(Game.get("QuestEngine", "rewardType"));
        assertFalse(shows("任务完成"));
        select(0);
        assertEquals("[0]", marked(6)); // the quest waits to be reported at the camp
    }

    @Test
    public void t4_campReportsTheQuestThenCharlesGivesTheNextAndReopensSideQuests() {
        Game.press(Game.FIRE, "the hero at the camp's node", () -> Game.num("currentNode") == 0);
        Game.press(Game.FIRE, "the camp's brief", () -> Game.flag("pathDialog"));
        Game.press(Game.FIRE);
        playing(0);
        // After the report the main quest moves from 0 to 2.
        Game.waitFor("the report", () -> (Integer) quest("getMainQuest") == 2);
        assertEquals(2, quest("getSelectedNode"));
        // Quest 0 is now state 2, done.
        assertEquals("[2, 1, 0, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(states())); // side quest 1 opens
        assertEquals("[1]", Arrays.toString((int[]) quest("getActiveNodeIds")));
        states()[1] = 2; // setup: side quest 1 done, 2 quests done
        Game.set(Game.get("quests"), "completedCount", 2);
        talkToCharles();
        assertEquals("[2, 2, 1, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(states())); // quest 2 taken
        Game.set(Game.get("quests"), "completedCount", 3); // setup: 3 done, side quest 1's period
        talkToCharles();
        assertEquals("[2, 1, 1, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(states())); // side quest 1 again
    }

    private static String snapshot() {
        StringBuilder s = new StringBuilder(Arrays.toString(states()));
        for (String m : "getMainQuest getSelectedNode getCurrentNode getActiveNodeIds".split(" ")) {
            // Wrapping in an array lets deepToString print int[] contents and null alike.
            s.append(' ').append(m).append(Arrays.deepToString(new Object[] {quest(m)}));
        }
        for (String f : "completedCount nodeUnlocked currentNode lives".split(" ")) {
            // completedCount lives on the quests object; the other fields are static on
            // FightCanvas.
            Object owner = f.equals("completedCount") ? Game.get("quests") : "FightCanvas";
            s.append(' ').append(f).append(Arrays.deepToString(new Object[] {Game.get(owner, f)}));
        }
        for (String m : "score power bonusHp maxHp hp maxEnergy energy".split(" ")) {
            s.append(' ').append(m).append(Game.call(player(), m));
        }
        return s.toString();
    }

    private static void stats(int power, int armour, int maxHp, int maxEnergy) {
        Game.call(player(), "setPower", power);
        Game.call(player(), "setBonusHp", armour);
        Game.call(player(), "setMaxHp", maxHp);
        Game.call(player(), "setMaxEnergy", maxEnergy);
    }

    @Test
    public void t5_theMapSavesAndContinueRestoresIt() {
        // Values unlike the defaults restored below, so only a real restore can match.
        stats(2, 3, 120, 250); // setup: what the shop and the rewards give
        Game.set("FightCanvas", "lives", 2);
        Game.hold(Game.RIGHT, "the world map", () -> Game.num("menuState") == 1);
        select(2);
        assertEquals("[3]", marked(6)); // quest 2
        assertEquals("[2]", marked(7)); // side quest 1
        String saved = snapshot();
        Game.press(Game.RIGHT_SOFT, "the hero's node", () -> Game.num("selectedNode") == 0);
        Game.press(Game.RIGHT_SOFT, "返回主菜单", () -> Game.flag("mapConfirm"));
        assertTrue(shows("返回主菜单"));
        Game.press(Game.FIRE, "the title menu", () -> Game.num("state") == 3);
        // Together with the next lines, this wipes the state, so the snapshot can only match if
        // continue loads it back.
        Game.call("FightCanvas", "resetGame"); // setup: nothing of the game left in memory
        Game.call(player(), "setScore", 0);
        stats(0, 0, 100, 200);
        // Entry 1 of the title menu is taken as continue.
        Game.select(1);
        Game.press(Game.FIRE, "the world map", () -> Game.num("state") == 4 && Game.num("menuState") == 1);
        assertEquals(saved, snapshot());
    }

    @Test
    public void t6_theLastQuestEndsInTheVictoryThenTheTitle() {
        // Every quest is done except 9, which is taken. The hero and cursor sit on node 10.
        Arrays.fill(states(), 2); // setup on the map: the last quest taken, the hero on its node
        states()[9] = 1;
        Game.call("QuestEngine", "setMainQuest", 9);
        Game.set("FightCanvas", "currentNode", 10);
        Game.set("FightCanvas", "selectedNode", 10);
        Game.press(Game.FIRE, "the brief", () -> Game.flag("pathDialog"));
        Game.press(Game.FIRE);
        playing(19);
        paused(() -> { // setup: no enemies, the black dragon beaten
            Game.set("Enemy", "infoData", new short[0]);
            Game.call(Game.get("quests"), "add", 2, 12);
        }, "the results", 6);
        Game.waitFor("the results' lines", () -> Game.num("winTick") >= 10);
        Game.press(Game.FIRE, "the victory", () -> Game.num("menuState") == 3);
        assertTrue(shows("游戏胜利"));
        int y = Game.num("resultScroll");
        // The story scrolls upward, so resultScroll must fall.
        Game.waitFor("the story to scroll", () -> Game.num("resultScroll") < y);
        Game.set("FightCanvas", "resultSpeed", 40); // setup: the story's end sooner
        Game.sleep(5000);
        Game.waitFor("the title menu", () -> Game.num("state") == 3);
    }
}
