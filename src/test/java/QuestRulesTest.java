import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

// QuestEngine's rules through their callers (Enemy's death, Pickup's pick-up, the play frame's checkTimer), run on
// the test thread while the game idles on the title menu, which touches none of this state
public class QuestRulesTest {
    @Before
    public void titleMenu() {
        Game.toTitleMenu();
        // Kills during the tutorial never count, as the first test checks.
        Game.set("FightCanvas", "demoRunning", false); // not the tutorial
    }

    private static Object quests() {
        return Game.get("quests");
    }

    private static int progress() {
        return (Integer) Game.get(quests(), "progress");
    }

    private static int[] states() {
        return (int[]) Game.get("QuestEngine", "nodeStates");
    }

    private static int hero(String field) {
        return (Integer) Game.get(Game.get("player"), field);
    }

    // quest q taken at the camp (as FightCanvas does at Charles) and its stage loaded (as Preloader and loadLevel do)
    private static void take(int q, int stage) {
        // Clears the previous quest's progress before taking the next one.
        Game.call(quests(), "resetState");
        Game.call("QuestEngine", "setCurrentNode", q);
        Game.call(quests(), "activateNode", q, 0);
        Game.set("FightCanvas", "stage", stage);
        Game.call("Enemy", "loadInfo", stage);
        Game.call("FightCanvas", "loadLevel");
    }

    // an enemy of the type dies at the hero's feet
    private static void kill(int type, boolean confined) {
        // Enemy 0 is reused for every kill; setState 2 is the death that feeds the quest.
        Object e = ((Object[]) Game.get("enemies"))[0];
        Game.set(e, "type", type);
        Game.set(e, "confined", confined);
        Game.set(e, "posX", hero("posX"));
        Game.set(e, "posZ", hero("posZ"));
        Game.call(e, "setState", 2);
    }

    // the kinds of what lies on the ground; after pickUp() the hero has walked over it
    private static String drops() {
        StringBuilder kinds = new StringBuilder();
        for (Object t : (Object[]) Game.get("pickups")) {
            // State -1 marks a pickup that is gone.
            if ((Integer) Game.get(t, "state") != -1) {
                kinds.append(Game.get(t, "type"));
            }
        }
        return kinds.toString();
    }

    private static void pickUp() {
        // 30 updates give every pickup time to reach the hero and be taken.
        for (int i = 0; i < 30; i++) {
            for (Object t : (Object[]) Game.get("pickups")) {
                if ((Integer) Game.get(t, "state") != -1) {
                    Game.call(t, "update");
                }
            }
        }
    }

    // play frames (checkTimer) for ms milliseconds, 40 ms apart
    private static void play(long ms) {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so play(0) still runs exactly one frame.
        do {
            Game.call(quests(), "checkTimer", 8, -1);
            Game.sleep(40);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void killsItemsAndBossesCountOnlyForTheTakenQuest() {
        take(0, 1); // kill 15 goblins (type 2)
        kill(1, false);
        assertEquals(0, progress());
        kill(2, false);
        assertEquals(1, progress());
        Game.set("FightCanvas", "demoRunning", true); // the tutorial's goblins
        kill(2, false);
        Game.set("FightCanvas", "demoRunning", false);
        assertEquals(1, progress());
        // 13 plus one kill is 14 of 15, not done yet. Two more kills leave progress at 15, not 16.
        Game.set(quests(), "progress", 13); // setup: 13 killed
        kill(2, false);
        assertEquals("14 of 15", 1, states()[0]);
        int gold = (Integer) Game.call(Game.get("player"), "score");
        kill(2, false);
        kill(2, false);
        assertEquals(2, states()[0]);
        assertEquals(15, progress());
        assertEquals(1, Game.get(quests(), "completedCount"));
        assertEquals("金币 500", Game.get("QuestEngine", "rewardType") + " " + Game.get("QuestEngine", "rewardAmount"));
        assertEquals(gold + 500, Game.call(Game.get("player"), "score"));

        take(1, 3); // 17 green crystals (Pickup kind 2), which the crystal droppers (type 5) leave
        // Clears the earlier drops so drops() sees only the next kill's.
        pickUp();
        kill(5, false);
        assertEquals("2", drops());
        assertEquals(0, progress());
        pickUp();
        assertEquals(1, progress());
        kill(4, false); // a mushroom dropper leaves no quest item for this quest
        // Neither quest item kind 2 nor 3 may appear.
        assertTrue(drops(), !drops().matches(".*[23].*"));
        pickUp();
        assertEquals(1, progress());

        take(2, 6); // the rock half-orc (type 10), a boss
        // A confined goblin isn't the boss, so quest 2 stays taken.
        kill(2, true); // a goblin confined after a lost life
        assertEquals(1, states()[2]);
        kill(10, true);
        assertEquals(2, states()[2]);
    }

    @Test
    public void holdingOutCountsTheSecondsPlayedOnTheQuestsLastStage() {
        take(8, 16); // hold the mountaintop 90 s: on stage 17 only
        // Quest 8 counts on stage 17 only, so stage 16 gives nothing.
        play(1100);
        assertEquals(0, progress());
        take(3, 7); // hold the pass 60 s, its only stage
        play(1100);
        assertEquals(1, progress());
        // Seconds come from frames, not the wall clock, so this pause adds nothing.
        Game.sleep(1500); // no frames: the game paused
        play(0);
        assertEquals(1, progress());
        // 59 plus one second reaches the 60 the quest needs.
        Game.set(quests(), "progress", 59); // setup: 59 s held
        play(1100);
        assertEquals(2, states()[3]);
    }

    @Test
    public void reachingTheLevelsEndFindsTheRanger() {
        take(4, 9);
        Game.call("MapScene", "loadMap", 9);
        int end = (Integer) Game.call("MapScene", "getMapLength");
        Game.set("FightCanvas", "scrollFree", true);
        // Here 41 short of the end doesn't count; 40 short counts only while the scroll is free.
        Game.set(Game.get("player"), "posX", end - 41);
        play(0);
        Game.set("FightCanvas", "scrollFree", false); // enemies hold the screen
        Game.set(Game.get("player"), "posX", end - 40);
        play(0);
        assertEquals(1, states()[4]);
        Game.set("FightCanvas", "scrollFree", true);
        play(0);
        assertEquals(2, states()[4]);
        assertTrue(Game.flag("dialogVisible"));
        assertTrue(Game.get("dialogCurrent").toString().startsWith("人类？"));
    }

    @Test
    public void reportsAtTheCampGiveTheMainQuestsInOrderAndOpenTheSideQuests() {
        take(0, 0);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            int q = (Integer) Game.call("QuestEngine", "getMainQuest");
            states()[q] = 1; // taken
            play(0);
            order.append(Game.call("QuestEngine", "getMainQuest")).append('>');
            states()[q] = 2; // done
            play(0);
            order.append(Game.call("QuestEngine", "getMainQuest")).append('/')
                .append(Game.call("QuestEngine", "getSelectedNode")).append(' ');
        }
        // Main quests skip 1 and 8; 9 is last and stays selected.
        assertEquals("0>2/2 2>3/3 3>4/4 4>5/5 5>6/6 6>7/7 7>9/9 9>9/9 ", order.toString());
        // Side quests 1 and 8 are left open, state 1.
        assertEquals("[2, 1, 2, 2, 2, 2, 2, 2, 1, 2]", Arrays.toString(states()));
        assertEquals("[1, 8]", Arrays.toString((int[]) Game.call("QuestEngine", "getActiveNodeIds")));
    }
}
