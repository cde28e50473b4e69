import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// issue 5, fighting, in quest 0's stage 1 (goblins) reached once as a player; the tests run in order in it.
// Reflection sets up only what a player's path would take too long for, and says so.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    /**
     * MIDP key codes: the characters '1', '3', '7' and '9'.
     */
    static final int KEY1 = 49, KEY3 = 51, KEY7 = 55, KEY9 = 57;
    /**
     * This is static, so it outlives each test's instance, and later tests take 继续游戏 instead of
     * the tutorial.
     */
    static boolean saved; // the world map has saved the game: 继续游戏 leads back

    static Object hero() {
        return Game.get("player");
    }

    static int hero(String field) {
        return (Integer) Game.get(hero(), field);
    }

    static Object act(String method, Object... args) {
        return Game.call(hero(), method, args);
    }

    static int of(Object o, String field) {
        return (Integer) Game.get(o, field);
    }

    static Object[] pool(String name) {
        return (Object[]) Game.get(name);
    }

    static Object find(String pool, String kindField, int kind) { // an active one of that kind in the pool
        for (Object o : pool(pool)) {
            if (of(o, "state") != -1 && of(o, kindField) == kind) {
                return o;
            }
        }
        return null;
    }

    static boolean out(String pool, String kindField, int kind) {
        return find(pool, kindField, kind) != null;
    }

    /**
     * |posX - scrollX - 120| < 110 keeps it on the 240 px screen, at screen x 11 to 229.
     */
    static Object enemy() { // a goblin on its feet on the screen, open to a blow
        for (Object e : pool("enemies")) {
            if (of(e, "state") >= 0 && of(e, "state") <= 1 && (Boolean) Game.get(e, "visible") && of(e, "hp") > 0
                    && (Boolean) Game.call(e, "isVulnerable") && Math.abs(of(e, "posX") - Game.num("scrollX") - 120) < 110) {
                return e;
            }
        }
        return null;
    }

    static Object waitEnemy() {
        Game.waitFor("a goblin", () -> enemy() != null);
        return enemy();
    }

    static void key(int key, int state) {
        Game.press(key, "hero state " + state, () -> hero("state") == state);
    }

    // step 30 px before the enemy, at its depth, facing it (the walk there is not under test)
    static void standBy(Object e) {
        // An enemy on the left half gets the hero 30 px to its right, facing left (0); otherwise
        // the hero stands 30 px to its left, facing right (1).
        int side = of(e, "posX") - Game.num("scrollX") < 120 ? 1 : -1;
        Game.set(hero(), "posX", of(e, "posX") + 30 * side);
        Game.set(hero(), "posZ", of(e, "posZ"));
        act("setFacing", side < 0 ? 1 : 0, true);
    }

    // strike the enemy with key until a blow lands; the damage
    static int strike(Object e, int key) {
        int hp = of(e, "hp");
        long end = System.currentTimeMillis() + 10000;
        while (of(e, "hp") == hp) {
            assertTrue("a blow lands", System.currentTimeMillis() < end);
            // A new blow starts only while the hero is in state 0 or 1.
            if (hero("state") <= 1) {
                standBy(e);
                Game.down(key);
                Game.waitFor("the blow", () -> hero("state") > 1);
                Game.up(key);
                // The wait ends on a landed blow or on a miss (the hero free again, the enemy
                // neither hit nor shaking), and a miss makes the loop try again.
                Game.waitFor("the blow", () -> of(e, "hp") != hp
                        || hero("state") <= 1 && !(Boolean) Game.get(e, "hit") && of(e, "shakeTimer") == 0);
            }
            Game.sleep(20);
        }
        return hp - of(e, "hp");
    }

    static void waitBlow() { // stand by goblins until one strikes the hero
        int hp = hero("hp");
        long end = System.currentTimeMillis() + 20000;
        while (hero("hp") == hp) {
            assertTrue("a goblin's blow", System.currentTimeMillis() < end);
            Object e = enemy();
            if (e != null && hero("state") <= 1) {
                standBy(e);
            }
            // The hero stands by again every half second (25 x 20 ms) so a goblin stays in reach.
            for (int i = 0; i < 25 && hero("hp") == hp; i++) {
                Game.sleep(20);
            }
        }
    }

    static void hitHard(Object e) { // a blow an enemy does not get up from (clearing a wave: not under test)
        Game.call(e, "hitBy", of(e, "posX") - 20, 1000, 1, 0, 0);
    }

    static void killAll() {
        // The loop goes on while a table row can still send an enemy, not only while enemies are
        // up.
        while (Game.num("activeEnemies") > 0 || (Boolean) Game.call(Game.canvas, "hasActiveSpawn")) {
            for (Object e : pool("enemies")) {
                if (of(e, "state") >= 0 && of(e, "state") != 2 && of(e, "hp") > 0) {
                    hitHard(e);
                }
            }
            Game.sleep(200);
        }
    }

    static Object ofRow(int row) { // the enemy of a running table row (nodeStatus: state, mode, count, row, slot)
        for (int[] n : (int[][]) Game.get("nodeStatus")) {
            if (n[0] == 0 && n[3] == row && n[4] >= 0) {
                return pool("enemies")[n[4]];
            }
        }
        return null;
    }

    static Set<Boolean> blinkUntilGone(Object o) { // visible while lying (state 5) before the slot frees
        Set<Boolean> seen = new HashSet<>();
        while (of(o, "state") != -1) {
            if (of(o, "state") == 5) {
                seen.add((Boolean) Game.get(o, "visible"));
            }
            Game.sleep(10);
        }
        return seen;
    }

    @Before
    public void toStage1() {
        Game.start();
        // If stage 1 is still running with the hero alive from the previous test, the long path is
        // skipped.
        if (Game.num("state") == 4 && Game.num("menuState") == 0 && Game.num("stage") == 1 && hero("state") >= 0) {
            return;
        }
        Game.toTitleMenu();
        // Item 1 (继续游戏) is taken once the game is saved, otherwise item 0 and the tutorial.
        Game.select(saved ? 1 : 0);
        Game.press(Game.FIRE, "the game", () -> Game.num("state") != 3);
        if (!saved) { // the tutorial plays itself, 5 pages its dialogs; then the camp loads
            Game.throughTutorial();
            Game.press(Game.RIGHT); // a double tap: run
            Game.down(Game.RIGHT);
            Game.waitFor("the quest giver", () -> hero("posX") >= 140);
            Game.up(Game.RIGHT);
            Game.press(Game.FIRE, "quest 0's dialog", () -> Game.flag("dialogVisible"));
            // Each page of the dialog takes its own FIRE.
            while (Game.flag("dialogVisible")) {
                Game.press(Game.FIRE);
            }
            Game.press(Game.RIGHT);
            Game.down(Game.RIGHT);
            Game.waitFor("the tent: the world map", () -> Game.num("menuState") == 1);
            Game.up(Game.RIGHT);
            saved = true;
        }
        Game.waitFor("the world map", () -> Game.num("state") == 4 && Game.num("menuState") == 1);
        // Node 1 is quest 0, since quest q is node q + 1.
        while (Game.num("selectedNode") != 1) {
            Game.press(Game.RIGHT);
        }
        while (Game.num("state") != 7) { // to node 1, its brief, 进入
            Game.press(Game.FIRE);
        }
        // The wait lasts until the hero's entering walk is over.
        Game.waitFor("stage 1", () -> Game.num("state") == 4 && Game.num("stage") == 1 && !(Boolean) Game.get(hero(), "entering"));
    }

    @After
    public void releaseKeys() { // a failed test leaves no key held, no hero untouchable
        for (int key : new int[] {Game.FIRE, Game.LEFT, Game.RIGHT, Game.UP, Game.DOWN}) {
            Game.up(key);
        }
        // Otherwise a later test waiting for a goblin's blow would wait on an untouchable hero.
        Game.set(hero(), "invincibleTimer", 0);
    }

    @Test
    public void a_theStageStartsWithItsAnimalsAndTheGoArrow() {
        assertTrue(out("animals", "animalType", 3)); // Animal.spawnTable[1]'s first, at x 80
        assertTrue(out("animals", "animalType", 4)); // the arrow of a free screen
        assertTrue(Game.flag("scrollFree"));
        assertEquals(0, Game.num("activeEnemies"));
    }

    @Test
    public void b_specialsCostEnergyThenLife() {
        act("setEnergy", 200); // as if gathered
        key(KEY7, 17);
        assertTrue(out("explosions", "kind", 6)); // the fire pillar
        // Costs as the energy falls: pillar 50 (200 to 150), air slash 30, sword wave 40, slide
        // 30.
        assertEquals(150, hero("energy"));
        key(KEY9, 18);
        Game.waitFor("the air slash up", () -> hero("posY") < 0);
        assertEquals(120, hero("energy"));
        Game.waitFor("the landing", () -> hero("state") == 0);
        Game.down(Game.FIRE); // holding 5 gathers strength as long as it is held
        Game.waitFor("gathering", () -> hero("state") == 28);
        // Held for 1 s (40 x 25 ms), the state must not change on its own.
        for (int i = 0; i < 40; i++) {
            Game.sleep(25);
            assertEquals("still gathering", 28, hero("state"));
        }
        Game.up(Game.FIRE);
        Game.waitFor("the sword wave", () -> hero("state") == 29 && out("explosions", "kind", 0));
        assertEquals(80, hero("energy"));
        Game.down(Game.RIGHT);
        Game.waitFor("x 100", () -> hero("posX") >= 100);
        Game.up(Game.RIGHT);
        Game.press(Game.LEFT); // a double tap runs
        Game.down(Game.LEFT);
        Game.waitFor("the run", () -> hero("state") == 10 && hero("moveSpeed") == -8);
        Game.press(KEY9, "the slide", () -> hero("state") == 11);
        Game.up(Game.LEFT);
        assertEquals(50, hero("energy"));
        Game.waitFor("the slide's end", () -> hero("state") == 0);
        act("setEnergy", 0);
        key(KEY7, 17);
        assertEquals(75, hero("hp")); // half the cost in life
        Game.waitFor("the pillar's end", () -> hero("state") == 0);
        act("setHp", 25);
        Game.press(KEY7);
        Game.sleep(200);
        assertEquals(0, hero("state"));
        // With life equal to the cost (25), the pillar is refused.
        assertEquals(25, hero("hp")); // not enough for it
        act("setHp", 100);
    }

    static void chain() { // 5 again at the middle of each blow chains the next: 6, 7, 8, 9
        Game.waitFor("the hero free", () -> hero("state") <= 1);
        Game.down(Game.FIRE);
        for (int s = 6; s < 9; s++) {
            int state = s;
            Game.waitFor("blow " + s, () -> hero("state") == state);
            Game.up(Game.FIRE);
            Game.waitFor("the middle of blow " + s, () -> hero("state") == state && hero("frame") >= 2);
            // Pressed again once the blow reaches frame 2, its middle.
            Game.down(Game.FIRE);
        }
        Game.waitFor("blow 9", () -> hero("state") == 9);
        Game.up(Game.FIRE);
    }

    @Test
    public void c_heroWalksInTheBandJumpsAndChainsTheCombo() {
        int x = hero("posX"), z = hero("posZ");
        Game.down(Game.UP);
        Game.down(Game.RIGHT);
        Game.sleep(600);
        Game.up(Game.RIGHT);
        // UP lowers posZ, and RIGHT turns facing to 1.
        assertTrue(hero("posX") > x && hero("posZ") < z && hero("facing") == 1);
        Game.waitFor("the band's top", () -> hero("posZ") <= 212);
        Game.sleep(300);
        Game.up(Game.UP);
        assertTrue(hero("posZ") >= 210); // FightCanvas.isInView: 210..320
        Game.down(Game.LEFT);
        Game.sleep(2000);
        Game.up(Game.LEFT);
        assertEquals(0, hero("facing"));
        assertTrue(hero("posX") >= 16 && hero("posX") <= 24); // the screen's left edge
        // KEY3 jumps right (facing 1) and KEY1 jumps left (facing 0), both as state 12.
        key(KEY3, 12);
        assertEquals(1, hero("facing"));
        Game.waitFor("the jump up", () -> hero("posY") < -30);
        Game.waitFor("the landing", () -> hero("state") == 0 && hero("posY") == 0);
        key(KEY1, 12);
        assertEquals(0, hero("facing"));
        Game.waitFor("the landing", () -> hero("state") == 0);
        act("setFacing", 1, true);
        chain();
        Game.waitFor("the blows to reach the animal at x 80", () -> !out("animals", "animalType", 3));
    }

    @Test
    public void d_tableRowsComeAtTheirTriggerOneAtATimeAndLockTheScreen() {
        short[] table = (short[]) Game.get(Game.type("Enemy"), "infoData");
        table[10 + 2] = 2; // stage 1's row 1 (a goblin from the left, once) made endless, as stage 2's last rows are
        Game.press(Game.RIGHT);
        Game.down(Game.RIGHT);
        // Row 0's first goblin and row 1's arrive at once.
        Game.waitFor("the first wave (trigger x 250)", () -> Game.num("activeEnemies") == 2);
        assertTrue(Game.num("scrollX") >= 6 && Game.num("scrollX") <= 10); // its right edge at x 250 (+ the scroll's step)
        Game.waitFor("the screen's edge", () -> hero("posX") >= 225);
        Game.sleep(500);
        Game.up(Game.RIGHT);
        assertEquals(10, Game.num("scrollX")); // locked to stageBounds 0..250
        // 10 + 240 - 16 = 234: the hero stays 16 px inside the locked screen's right edge.
        assertTrue(hero("posX") <= 234);
        // In round 0 both are beaten, then row 0 sends its second and row 1 another, so 2 are up.
        // In round 1 row 0 is spent and only row 1's comes, so 1 is up.
        for (int r = 0; r < 2; r++) { // row 0 sends 2, one at a time; row 1 without end
            int round = r;
            // The goblin is taken before the kill, so the wait follows it and not the row's next
            // one.
            Object endless = ofRow(1);
            for (Object e : pool("enemies")) {
                if (of(e, "state") >= 0) {
                    hitHard(e);
                }
            }
            Game.waitFor("the wave's end", () -> of(endless, "state") == -1);
            Game.waitFor("the next", () -> Game.num("activeEnemies") == 2 - round);
        }
        Game.sleep(500);
        assertEquals(1, Game.num("activeEnemies"));
        // The endless row keeps the screen locked.
        assertFalse(Game.flag("scrollFree"));
    }

    @Test
    public void e_bladesHitWithTheWeaponsPowerAndArmourLowersTheBlowsTaken() {
        act("setPower", 5); // a weapon of power 5, as bought in the shop
        Object e = waitEnemy();
        assertEquals(8 + 5, strike(e, Game.FIRE)); // the combo's first blow: 8
        int[] hit = (int[]) Game.get(e, "hitInfo");
        assertEquals(13, hit[4]);
        assertEquals(0, hit[5]);
        assertEquals(3, of(e, "state")); // hurt
        assertTrue(Arrays.stream((int[]) Game.get(Game.get(e, "effects"), "timers")).sum() > 0); // sparks
        act("setPower", 0);
        act("setEnergy", 200);
        Object f = waitEnemy();
        strike(f, KEY9); // the air slash launches
        assertEquals(2, ((int[]) Game.get(f, "hitInfo"))[5]);
        Game.waitFor("the goblin in the air", () -> of(f, "posY") < -20);
        act("setBonusHp", 30); // armour of 30, as bought in the shop: a blow loses 3
        Game.waitFor("the landing", () -> hero("state") == 0);
        act("setHp", 100);
        waitBlow();
        // A goblin's blow of 5, less the armour's 3.
        assertEquals(100 - (5 - 3), hero("hp"));
        assertEquals(3, hero("state"));
        assertTrue(hero("invincibleTimer") > 0 && !(Boolean) act("isVulnerable")); // blinking, untouchable a while
        act("setBonusHp", 0);
    }

    static void quiet() { // no combo going on, no reward flying
        Game.waitFor("no combo", () -> hero("comboCount") == 0 && Game.num("comboGauge") == 0
                && !Game.flag("flyingA") && !Game.flag("flyingB"));
    }

    static void sturdy(Object e) { // more life than a goblin's: the combos go on
        Game.call(e, "setMaxHp", 500);
        Game.call(e, "setHp", 500);
    }

    // a combo of n hits (the n - 1 before this one set) on a goblin
    static Object combo(int n) {
        quiet();
        Object e = waitEnemy();
        sturdy(e);
        // This sets the count so that only the last of the n hits is struck.
        Game.set(hero(), "comboCount", n - 1);
        strike(e, Game.FIRE);
        assertEquals(n, hero("comboCount"));
        assertTrue(hero("comboTimer") > 20 && (Boolean) Game.get(hero(), "comboRunning"));
        return e;
    }

    static void comboEnds() { // the rest of its 25 frames cut short, then the reward's flight to its counter
        Game.set(hero(), "comboTimer", 1);
        Game.waitFor("the reward", () -> !Game.flag("flyingA") && !Game.flag("flyingB") && Game.num("comboGauge") == 0);
    }

    @Test
    public void f_comboCountsEndsAndPaysGoldEnergyOrLifeAndAt50TheFury() {
        Game.set(hero(), "invincibleTimer", 1000000); // the goblins' blows kept off: hp counts the reward only
        quiet();
        Object g = waitEnemy();
        sturdy(g);
        int gold = hero("score");
        standBy(g);
        chain();
        // The chain's blows take 8 + 8 + 10 + 14 = 40 off 500.
        Game.waitFor("the 4 blows", () -> of(g, "hp") == 500 - 8 - 8 - 10 - 14);
        assertEquals(4, hero("comboCount"));
        Game.waitFor("the combo's end (25 frames)", () -> hero("comboCount") == 0);
        comboEnds();
        assertEquals("gold 2 a hit", gold + 8, hero("score"));
        act("setEnergy", 0);
        combo(30);
        comboEnds();
        // (30 - 23) x 20 = 140, starting from 0.
        assertEquals("energy 20 a hit over 23", 140, hero("energy"));
        assertEquals(30, hero("maxCombo"));
        act("setHp", 30);
        combo(45);
        comboEnds();
        // (45 - 39) x 10 = 60 on top of 30 gives 90.
        assertEquals("life 10 a hit over 39", 90, hero("hp"));
        Object e = combo(50);
        // 50 hits set off the fury.
        Game.waitFor("the fury", () -> (Boolean) act("isFurious"));
        Game.waitFor("the fury draining", () -> (Integer) act("furyValue") < 350);
        assertTrue(Game.paintLog().contains("\nclip " + Game.num("barOffset") + " 61 ")); // the fury bar burning
        assertEquals(2 * 8, strike(e, Game.FIRE)); // doubled
        assertEquals(1, ((int[]) Game.get(e, "hitInfo"))[6]); // the burning weapon's sparks
        Game.set(hero(), "comboTimer", 1);
        Game.waitFor("the combo's end", () -> hero("comboCount") == 0);
        act("setFurious", false); // not waiting 28 s for it to burn out
    }

    @Test
    public void g_aDeadGoblinBlinksAwayFreesItsSlotAndLeavesGoldPickedUpByWalkingOverIt() {
        Object e = waitEnemy();
        ((int[][]) Game.get(e, "drops"))[2] = new int[] {0, 0}; // its drops (gold, life, energy, a bag or, mostly, none): gold
        act("setPower", 1000);
        strike(e, Game.FIRE);
        act("setPower", 0);
        // True and false were both seen while lying, so it blinked.
        assertEquals(2, blinkUntilGone(e).size());
        Object gold = find("pickups", "type", 0);
        // The gold drops within 5 px of where the goblin died.
        assertTrue(gold != null && Math.abs(of(gold, "posX") - of(e, "posX")) < 5);
        int score = hero("score");
        Game.set(hero(), "posX", of(gold, "posX") - 40);
        Game.set(hero(), "posZ", of(gold, "posZ"));
        Game.down(Game.RIGHT);
        Game.waitFor("the gold picked up", () -> of(gold, "state") == -1);
        Game.up(Game.RIGHT);
        // A gold pickup is worth 20.
        assertEquals(score + 20, hero("score"));
    }

    @Test
    public void h_aLostLifeBringsTheHeroBackInTheLight() {
        assertEquals(3, Game.num("lives"));
        act("setHp", 1); // one blow from the end
        waitBlow();
        Game.waitFor("knocked down, the screen shaking", () -> hero("state") == 4 && Game.flag("shaking") && Game.flag("vibrating"));
        // The hero blinks too before he comes back.
        assertEquals(2, blinkUntilGone(hero()).size());
        // Lives count the ones left: 3 before, 2 after.
        assertEquals(2, Game.num("lives"));
        assertTrue(out("explosions", "kind", 5)); // the light falling where he comes back
        Game.waitFor("the hero back", () -> hero("state") >= 0);
        assertEquals(100, hero("hp"));
        assertTrue((Boolean) Game.get(hero(), "visible"));
    }

    /**
     * Each matching region line's first number over w gives one digit, in drawing order: 21 over 7
     * is 3.
     */
    static String digits(String log, int w, int h, int y) { // a number drawn in w x h digit images at y
        StringBuilder n = new StringBuilder();
        for (String line : log.split("\n")) {
            String[] a = line.split(" ");
            if (a[0].equals("region") && a[3].equals("" + w) && a[4].equals("" + h) && a[6].equals("" + y)) {
                n.append(Integer.parseInt(a[1]) / w);
            }
        }
        return n.toString();
    }

    @Test
    public void i_theHudShowsLifeEnergyLivesGoldAndTheCombo() {
        Game.waitFor("the hero up", () -> hero("state") == 0);
        act("setHp", 64);
        act("setEnergy", 100);
        act("setScore", 1234);
        Game.set(hero(), "comboCount", 12); // a combo of 12 going on
        Game.set(hero(), "comboTimer", 1000);
        Game.set(hero(), "comboRunning", true);
        Game.waitFor("the combo bar in", () -> Game.num("comboGauge") == 12 && Game.num("barOffset") == 0);
        String log = Game.paintLog();
        // 64 of 100 life over a 113 px bar gives 72 px.
        assertTrue(log.contains("clip 25 2 " + 64 * 113 / 100 + " 5\n")); // the HP bar
        // Energy is measured against 200, so 100 fills 56 px.
        assertTrue(log.contains("clip 24 12 " + 100 * 113 / 200 + " 2\n")); // energy
        for (int i = 0; i < 3; i++) {
            // Life icons sit at x 24, 39 and 54, 15 apart, and two are drawn for two lives.
            assertEquals("life icon " + i, i < 2, log.contains("image " + (24 + i * 15) + " 18\n")); // 2 lives left
        }
        // y 305 is 17 up from the 320 px bottom, plus 2.
        assertEquals("1234", digits(log, 7, 8, 320 - 17 + 2)); // gold by the coin
        Image[] icons = (Image[]) Game.get("statusIcons");
        // The digit image holds ten digits side by side, so one digit is a tenth of its width.
        int w = icons[4].getWidth() / 10, h = icons[4].getHeight(), bar = icons[6].getWidth();
        assertEquals("12", digits(log, w, h, 60 - h - 2)); // the combo counter
        assertTrue(log.contains("rect " + 12 * bar / 50 + " 62 " + (bar - 12 * bar / 50 - 2) + " 3\n")); // the bar 12/50 lit
        Game.set(hero(), "comboTimer", 1);
        act("setHp", 100);
    }

    @Test
    public void j_theClearedScreenScrollsOnToTheNextWaveAndTheRockTakesTheLastLife() {
        Game.call(Game.canvas, "clearMapStates"); // what the quest's end does to endless rows
        killAll();
        Game.waitFor("the screen free, the go arrow", () -> Game.flag("scrollFree") && out("animals", "animalType", 4));
        Game.press(Game.RIGHT);
        Game.down(Game.RIGHT);
        Game.waitFor("the second wave (trigger x 540)", () -> Game.num("scrollX") >= 300 && Game.num("activeEnemies") > 0);
        Game.up(Game.RIGHT);
        // Screen x stays at most 224, so the run is held 16 px inside the right edge.
        assertTrue(hero("posX") - Game.num("scrollX") <= 240 - 16); // the run stays on the screen
        Game.waitFor("a goblin dropping in from the sky", () -> Arrays.stream(pool("enemies")).anyMatch(e -> of(e, "state") == 20 && of(e, "posY") < -50));
        assertTrue(Game.num("scrollX") <= 360); // stageBounds 250..600
        killAll();
        Game.down(Game.UP);
        Game.waitFor("the band's top", () -> hero("posZ") <= 212);
        Game.up(Game.UP);
        // With no lives left and 1 hp, the next blow ends the game.
        Game.set(Game.canvas, "lives", 0); // the last life
        act("setHp", 1);
        Game.press(Game.RIGHT);
        Game.down(Game.RIGHT);
        // the rock rolling in at x 700, depth 210, knocks him down: the screen shakes, the phone vibrates
        Game.waitFor("the rock's blow", () -> hero("state") == 4 && Game.flag("shaking") && Game.flag("vibrating"));
        Game.up(Game.RIGHT);
        assertEquals(0, Game.num("activeEnemies"));
        Game.waitFor("the game over screen", () -> Game.num("menuState") == 4);
        Game.waitFor("the title menu", () -> Game.num("state") == 3);
    }

    static boolean shows(String text) {
        return Game.screenText().contains(text);
    }

    static void menu(int key, String what, int helpState) {
        Game.press(key, what, () -> Game.num("menuState") == 2 && Game.num("helpState") == helpState);
    }

    @Test
    public void k_thePauseMenuResumesHelpsSwitchesTheMusicAndQuits() { // (back in stage 1 through 继续游戏)
        menu(Game.LEFT_SOFT, "the pause menu", 0);
        assertTrue(shows("继续\n任务\n帮助\n音乐\n退出\n"));
        Game.press(Game.FIRE, "继续", () -> Game.num("menuState") == 0);
        menu(Game.LEFT_SOFT, "the pause menu", 0);
        // Two steps down from 继续 reach 帮助.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        menu(Game.FIRE, "帮助", 4);
        assertTrue(shows("行走：方向键"));
        Game.press(Game.DOWN, "help scrolled", () -> !shows("行走：方向键"));
        menu(Game.RIGHT_SOFT, "the pause menu", 0);
        // The cursor stays on 帮助 after help, so one step down reaches 音乐.
        Game.press(Game.DOWN);
        menu(Game.FIRE, "音乐", 3);
        assertEquals("on", Game.music());
        Game.press(Game.DOWN, "the music off", () -> Game.music().equals("off"));
        Game.press(Game.UP, "the music on", () -> Game.music().equals("on"));
        menu(Game.RIGHT_SOFT, "the pause menu", 0);
        // One more step reaches 退出.
        Game.press(Game.DOWN);
        menu(Game.FIRE, "退出", 6);
        assertTrue(shows("是\n否\n"));
        // 是 comes first, so DOWN picks 否.
        Game.press(Game.DOWN);
        menu(Game.FIRE, "否", 0);
        assertEquals(4, Game.num("state"));
        // After 否 the cursor is still on 退出.
        menu(Game.FIRE, "退出", 6);
        Game.press(Game.UP);
        Game.press(Game.FIRE, "是: the title menu", () -> Game.num("state") == 3);
    }

    @Test
    public void l_theDragonFliesAndShootsFromTheGround() { // a flyer hit off the ground would never land
        Game.hold(Game.RIGHT, "a goblin", () -> enemy() != null); // the first wave, back in stage 1
        Object e = enemy();
        Game.set(e, "type", 12); // a goblin made the dragon: its shooting patterns, as Enemy's AI picks them
        int group = ((int[]) Game.get("Actor", "patternGroups"))[12];
        int[] kinds = ((int[][]) Game.get("Actor", "patternKinds"))[group];
        int[] counts = ((int[][]) Game.get("Actor", "patternCounts"))[group];
        for (int i = 0; i < kinds.length; i++) {
            Game.set(e, "attackPattern", kinds[i]);
            Game.set(e, "patternCount", counts[i]);
            Game.set(e, "patternStep", 0);
            Game.set(e, "patternDone", false);
            long end = System.currentTimeMillis() + 10000;
            while (!(Boolean) Game.get(e, "patternDone")) {
                assertEquals("pattern " + kinds[i] + " keeps the dragon on the ground", 0, of(e, "posY"));
                assertTrue("pattern " + kinds[i] + " ends", System.currentTimeMillis() < end);
                Game.sleep(5);
            }
        }
    }

    @Test
    public void m_atTheLockedScreensEdgeTheHeroWalksOnOnceItsWaveIsBeaten() { // (by the first wave, back in stage 1)
        Game.down(Game.RIGHT);
        Game.waitFor("the locked screen's right edge", () -> !Game.flag("scrollFree") && hero("posX") >= Game.num("scrollX") + 240 - 20);
        // x is 16 px inside the locked screen's right edge.
        int scroll = Game.num("scrollX"), x = scroll + 240 - 16;
        Game.set(hero(), "posX", x); // right at the edge, as a walk of other steps ends (not under test)
        Game.set(hero(), "invincibleTimer", 1000); // no blow stops the walk (not under test)
        Game.call(Game.canvas, "clearMapStates"); // test d's endless row ends too
        killAll();
        // Both the screen and the hero move on at least 40 px, so the edge no longer holds him.
        Game.waitFor("the screen scrolling on, the hero walking on", () -> Game.num("scrollX") >= scroll + 40 && hero("posX") >= x + 40);
        Game.up(Game.RIGHT);
    }
}
