/*
 * Plays the opening of a new game in order. The test methods run alphabetically by their t1 to t6
 * prefixes, and only t1 goes to the title menu; each later test continues from the screen and game
 * state the previous one left. Progress is watched by polling game fields by name until a
 * condition holds. The tutorial's frames are sampled in a loop, while the player is acted out with
 * key presses and holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// 开始游戏 played through in order: the loading screen, the tutorial ambush, the camp, its shop, the pause menu, the tent
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    /**
     * Looked up again on every call rather than kept.
     */
    private static Object player() {
        return Game.get("player");
    }

    private static int hero(String field) {
        return Game.num(player(), field);
    }

    private static boolean shows(String text) {
        // Newlines are removed so that a phrase broken by line wrapping still matches.
        return Game.screenText().replace("\n", "").contains(text);
    }

    // the loading screen, its tip set (FightCanvas.enterScene sets the state first)
    private static boolean loading() {
        return Game.num("state") == 7 && Game.get("splashLines") != null;
    }

    @Test
    public void t1_loadingScreenShowsNameTipAndProgressThenTheLevel() {
        Game.toTitleMenu();
        Game.press(Game.FIRE, "the loading screen", NewGameTest::loading);
        // Stage 18 is the stage fire on the first entry leads to.
        assertEquals(18, Game.num("stage"));
        assertTrue("the stage's name", shows("魔龙宫殿")); // drawSplash's name of stage 18
        String[] tips = (String[]) Game.get("tips");
        // The tip shown is the one splashIndex picks from tips.
        assertTrue("a tip", shows(tips[Game.num("splashIndex")]));
        List<Integer> bar = new ArrayList<>();
        // Records each change of fadeAlpha, the bar's fill, until the level starts. For example,
        // samples 0, 0, 50, 50, 200 give [0, 50, 200]; that list reaches 200 but has only three
        // steps, so it would fail.
        Game.waitFor("the level", () -> {
            int fill = Game.num("fadeAlpha");
            // The Integer unboxes against the int, so the values compare by number.
            if (bar.isEmpty() || bar.get(bar.size() - 1) != fill) {
                bar.add(fill);
            }
            return Game.num("state") == 4;
        });
        assertTrue("the bar grows to full: " + bar, bar.size() > 3 && bar.contains(200));
        assertFalse((Boolean) Game.get(Game.type("Preloader"), "loading"));
        // The level's map must be longer than 240 to count as loaded.
        assertTrue("the level's map is loaded", (Integer) Game.call(Game.type("MapScene"), "getMapLength") > 240);
    }

    @Test
    public void t2_tutorialAmbushPlaysItsStepsThenFadesToTheCamp() {
        Class<?> demo = Game.type("DemoScript");
        Set<Integer> states = new TreeSet<>();
        List<Integer> dialogSteps = new ArrayList<>();
        List<Integer> portraits = new ArrayList<>();
        int enemyStep = -1;
        int goblins = 0;
        int lastRole = 0;
        int minY = 0;
        int maxScroll = 0;
        boolean dialog = false;
        Object line = null;
        // The tutorial gets 90 seconds before the loop fails.
        long end = System.currentTimeMillis() + 90000;
        // Sampling stops once the demo ends or the stage changes.
        while (Game.flag("demoRunning") && Game.num("stage") == 18) {
            assertTrue("the demo ends in time", System.currentTimeMillis() < end);
            boolean opened = Game.flag("dialogVisible");
            int active = 0;
            for (Object e : (Object[]) Game.get("enemies")) {
                // Counts live enemies of type 2; state -1 marks an unused slot.
                active += Game.num(e, "state") != -1 && Game.num(e, "type") == 2 ? 1 : 0;
            }
            int step = Game.num(demo, "stepCounter"); // read after what the step's frame shows
            goblins = Math.max(goblins, active);
            // Keeps only the step at which the first goblin appeared.
            enemyStep = enemyStep < 0 && active > 0 ? step : enemyStep;
            // Only a dialog opening records its step, so a dialog that stays open across many
            // samples is counted once.
            if (opened != dialog) {
                dialog = opened;
                if (dialog) {
                    dialogSteps.add(step);
                }
            }
            states.add(hero("state"));
            // minY starts at 0, so only a jump above 0 registers.
            minY = Math.min(minY, hero("posY"));
            maxScroll = Math.max(maxScroll, Game.num("scrollX"));
            lastRole = Math.max(lastRole, Game.num(demo, "roleIndex"));
            // as a player: wait for the line to be typed out, then 5 pages on
            if (dialog && Game.flag("pageDone")) {
                // A reference comparison: a new line object means a new line, whose portrait is
                // then recorded.
                if (Game.get("dialogCurrent") != line) {
                    line = Game.get("dialogCurrent");
                    portraits.add(Game.num("dialogIcon"));
                    assertTrue("the line is shown: " + line, shows(((String) line).substring(0, 2)));
                }
                Game.press(Game.FIRE);
            }
            Game.sleep(10);
        }
        assertTrue("every scripted move: " + states, states.containsAll(Arrays.asList(0, 1, 6, 7, 8, 9, 10, 11, 17, 18, 28, 29)));
        assertTrue("the air slash jumps", minY < 0);
        assertEquals("the last step", 20, lastRole);
        assertEquals("the goblins drop in at step", 30, enemyStep);
        assertEquals("goblins", 3, goblins);
        assertEquals("dialog steps", Arrays.asList(15, 50, 82, 133), dialogSteps);
        assertEquals("portraits (0 the hero, 2 a goblin)", Arrays.asList(1, 1, 2, 1, 2, 2, 1, 1), portraits);
        assertTrue("the screen scrolls", maxScroll > 100);
        Game.waitFor("the camp's loading screen", NewGameTest::loading);
        assertEquals(0, Game.num("stage"));
        assertTrue(shows("佣兵营地"));
        Game.waitFor("the camp", () -> Game.num("state") == 4);
        assertFalse(Game.flag("demoRunning"));
    }

    @Test
    public void t3_campHeroWalksInThenTalksToTheQuestGiverAndTheShopkeeper() {
        // The hero walks in by himself; play starts when entering clears.
        Game.waitFor("the hero to walk in", () -> !(Boolean) Game.get(player(), "entering"));
        assertTrue("he stops entering past x 30: " + hero("posX"), hero("posX") > 30 && hero("posX") < 60);
        assertFalse("nobody to talk to at the gate", Game.flag("nearQuestGiver") || Game.flag("nearShopkeeper"));
        // Holds right until the hero reaches x 135, near the quest giver.
        Game.hold(Game.RIGHT, "the hero walking to the quest giver", () -> hero("posX") >= 135);
        Game.waitFor("the quest giver's offer", () -> Game.flag("nearQuestGiver"));
        // The array is read before the press, so the later check sees the taken quest only through
        // this same array.
        int[] quests = (int[]) Game.get(Game.type("QuestEngine"), "nodeStates");
        assertEquals(0, quests[0]);
        Game.press(Game.FIRE, "the quest's dialog", () -> Game.flag("dialogVisible"));
        assertEquals("the first quest is taken", 1, quests[0]);
        assertEquals("Charles speaks", 0, Game.num("dialogIcon"));
        Game.waitFor("the line typed out", () -> Game.flag("pageDone"));
        assertTrue(shows("莱恩哈特"));
        // At most 20 presses; the loop stops as soon as the dialog closes.
        for (int i = 0; i < 20 && Game.flag("dialogVisible"); i++) {
            Game.press(Game.FIRE);
        }
        assertFalse("5 pages to the dialog's end", Game.flag("dialogVisible"));
        Game.hold(Game.RIGHT, "the hero walking to the shopkeeper", () -> hero("posX") >= 315);
        Game.waitFor("the shopkeeper's offer", () -> Game.flag("nearShopkeeper"));
        Game.press(Game.FIRE, "the shop", () -> Game.flag("shopVisible"));
    }

    private static int shop(String field) {
        // Going through Number works whatever numeric type the field has.
        return ((Number) Game.get(field)).intValue();
    }

    private static void shopKey(int key, String field, int value) {
        // Presses the key and waits for the shop field to reach the value.
        Game.press(key, field + " " + value, () -> shop(field) == value);
    }

    @Test
    public void t4_shopTabsScrollAndBuying() {
        shopKey(Game.RIGHT, "shopTab", 1);
        shopKey(Game.LEFT, "shopTab", 0);
        // setup: late in the quest line all nine items are on sale (one a tab with the first quest)
        Game.call(Game.type("QuestEngine"), "setSelectedNode", 8);
        Game.waitFor("nine items", () -> shop("shopItemCount") == 9);
        for (int i = 1; i <= 4; i++) {
            shopKey(Game.DOWN, "shopItem", i);
        }
        // After four moves the list has shifted up by 18 pixels.
        assertEquals("four rows, then the list scrolls", -18, shop("shopScrollPixel"));
        for (int i = 3; i >= 0; i--) {
            shopKey(Game.UP, "shopItem", i);
        }
        assertEquals(0, shop("shopScrollPixel"));
        // The first fire opens the confirmation and the second answers it; with no gold, the
        // purchase is refused.
        shopKey(Game.FIRE, "shopConfirmOpen", 1);
        assertTrue(shows("确定购买"));
        shopKey(Game.FIRE, "shopConfirmOpen", 0);
        assertTrue(shows("金币不足"));
        assertEquals(0, Game.call(player(), "power"));
        // This sets the gold the purchase is paid from.
        Game.call(player(), "setScore", 3000); // setup: the hero's gold
        shopKey(Game.FIRE, "shopConfirmOpen", 1);
        shopKey(Game.FIRE, "shopConfirmOpen", 0);
        assertEquals("the weapon's power", 5, Game.call(player(), "power"));
        // 3000 minus 1000 leaves 2000, so the weapon costs 1000.
        assertEquals("gold left", 2000, Game.call(player(), "score"));
        assertEquals("marked as owned", 0, ((int[][]) Game.get("ownedFlags"))[0][0]);
        shopKey(Game.FIRE, "shopConfirmOpen", 1);
        shopKey(Game.FIRE, "shopConfirmOpen", 0);
        // Buying the equipped item again shows a message and takes no gold.
        assertTrue(shows("已经装备该物品"));
        assertEquals(2000, Game.call(player(), "score"));
        shopKey(Game.RIGHT, "shopTab", 1);
        shopKey(Game.FIRE, "shopConfirmOpen", 1);
        shopKey(Game.FIRE, "shopConfirmOpen", 0);
        assertEquals("the armour's bonus", 10, Game.call(player(), "bonusHp"));
        // A bonus of 10 on 100 gives 110.
        assertEquals("max HP with the armour", 110, Game.call(player(), "maxHp"));
        shopKey(Game.DOWN, "shopItem", 1);
        shopKey(Game.FIRE, "shopConfirmOpen", 1);
        shopKey(Game.FIRE, "shopConfirmOpen", 0);
        // 120, not 130, so the second armour's bonus replaces the first. The gold goes from 2000
        // to 100, so the two armours cost 1900 together.
        assertEquals("the better armour replaces the first", 120, Game.call(player(), "maxHp"));
        assertEquals(100, Game.call(player(), "score"));
        // Sets the quest node back to 0 before the shop closes.
        Game.call(Game.type("QuestEngine"), "setSelectedNode", 0);
        Game.press(Game.RIGHT_SOFT, "the shop to close", () -> !Game.flag("shopVisible"));
    }

    @Test
    public void t5_pauseMenuOpensWithTheLeftSoftKeyAndResumes() {
        // The left soft key opens the pause menu in camp, with its cursor on the first entry.
        Game.press(Game.LEFT_SOFT, "the pause menu", () -> Game.num("menuState") == 2);
        assertEquals(0, Game.num("helpState"));
        assertEquals(0, Game.num("menuCursor"));
        assertTrue(shows("继续"));
        // Fire on the first entry returns to play, menuState 0.
        Game.press(Game.FIRE, "the camp again", () -> Game.num("menuState") == 0);
    }

    @Test
    public void t6_tentLeadsToTheWorldMap() {
        // Walking right past x 440, the camp's right end, opens the world map, menuState 1.
        Game.hold(Game.RIGHT, "the world map", () -> Game.num("menuState") == 1);
        assertTrue("at the camp's right end: " + hero("posX"), hero("posX") > 440);
    }
}
