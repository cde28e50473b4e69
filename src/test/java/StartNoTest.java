/*
 * Checks that the right soft key declines the startup music prompt, moving state from 1 to -1,
 * recording choice 1 and leaving music off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartNoTest {
    @Test
    public void musicPromptRightSoftKeyAnswersNo() {
        Game.start();
        Game.waitFor("the music prompt", () -> Game.num("state") == 1);
        assertTrue(Game.screenText().contains("是否开启音乐"));
        Game.press(Game.RIGHT_SOFT, "the intro", () -> Game.num("state") == -1);
        assertEquals(1, Game.num("musicChoice"));
        assertEquals("off", Game.music());
    }
}
