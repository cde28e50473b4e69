/*
 * Starts the game, answers the music prompt with the left soft key to turn music on, then lets the
 * intro advance before the right soft key skips to the title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartYesTest {
    @Test
    public void t1_musicPromptLeftSoftKeyAnswersYes() {
        Game.start();
        Game.waitFor("the music prompt", () -> Game.num("state") == 1);
        assertTrue(Game.screenText().contains("是否开启音乐"));
        assertEquals("off", Game.music());
        Game.press(Game.LEFT_SOFT, "the intro", () -> Game.num("state") == -1);
        assertEquals("on", Game.music());
        assertEquals(0, Game.num("musicChoice"));
    }

    @Test
    public void t2_introPlaysAndRightSoftKeySkipsIt() {
        Game.start();
        // Unless state is already -1, t2 answers the prompt through t1, so it also runs alone.
        if (Game.num("state") != -1) {
            t1_musicPromptLeftSoftKeyAnswersYes();
        }
        Game.waitFor("the intro's first slide", () -> Game.num("slideX1") > 0);
        int slide = Game.num("slideX1");
        // Waiting for slideX1 to exceed its captured value shows the intro is advancing before the
        // skip.
        Game.waitFor("the slide to move on", () -> Game.num("slideX1") > slide);
        Game.press(Game.RIGHT_SOFT, "the title menu", () -> Game.num("state") == 3);
        assertEquals(0, Game.num("subState"));
        assertTrue(Game.screenText().contains("开始游戏"));
    }
}
