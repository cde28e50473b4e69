/*
 * Drives the title menu through the shared Game helper. Each test moves the cursor or opens an
 * entry's screen with key presses, then checks game fields, read by name, and the text drawn on
 * screen. Opening a screen and going back are both confirmed by subState, where 0 is the menu's
 * entry list. That lets a test chain screens and still end on the menu the next test starts from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;

// the title menu and its screens; each test starts on the title menu's first entry, music on
public class MenuTest {
    @Before
    public void toTitleMenu() {
        Game.toTitleMenu();
    }

    /**
     * Selects the entry, then presses fire until subState reaches the screen's number, for example
     * entry 2 opening screen 3.
     */
    private static void open(int entry, int subState) {
        Game.select(entry);
        Game.press(Game.FIRE, "screen " + subState, () -> Game.num("subState") == subState);
    }

    private static void back() {
        // The right soft key leaves a screen; subState 0 confirms the entry list is back.
        Game.press(Game.RIGHT_SOFT, "the title menu's entries", () -> Game.num("subState") == 0);
    }

    private static boolean shows(String text) {
        return Game.screenText().contains(text);
    }

    // one entry a press, the shown entry (scrollDiffX) follows the cursor; 6 is 0 again
    private static void scroll(int key, int... cursors) {
        for (int cursor : cursors) {
            Game.press(key);
            Game.waitScrolled();
            assertEquals(cursor, Game.num("menuCursor"));
            // Each entry is 240 pixels wide, so cursor 3 expects scrollDiffX -720.
            assertEquals(-240 * cursor, Game.num("scrollDiffX"));
        }
    }

    @Test
    public void leftAndRightScrollThroughAllSevenEntriesWrappingRound() {
        // From entry 0, left walks 1 to 5, then 6, which counts as 0 again, and the next left
        // lands on 1.
        scroll(Game.LEFT, 1, 2, 3, 4, 5, 6, 1);
        // Going right from 1 reaches 0, then wraps to 5.
        scroll(Game.RIGHT, 0, 5, 4, 3, 2, 1, 0);
    }

    @Test
    public void aTapShorterThanAFrameStillMovesTheCursor() {
        // The key goes down and up before a frame reads it, so the move must come from a latched
        // press.
        Game.down(Game.LEFT); // released at once, within the frame
        Game.up(Game.LEFT);
        Game.waitFor("the cursor on entry 1", () -> Game.num("menuCursor") == 1);
        Game.waitScrolled();
        // The latched press is consumed once it has moved the cursor.
        assertEquals(0, Game.num("justPressed"));
    }

    @Test
    public void musicSettingsSwitchTheMusicOffAndOn() {
        open(2, 3);
        assertEquals("on", Game.music());
        assertTrue(shows("开启"));
        Game.press(Game.RIGHT, "关闭", () -> Game.num("musicChoice") == 1 && Game.music().equals("off"));
        assertFalse(shows("开启"));
        Game.press(Game.LEFT, "开启", () -> Game.num("musicChoice") == 0 && Game.music().equals("on"));
        assertTrue(shows("开启"));
        back();
    }

    @Test
    public void helpScrollsAndAboutShowsThenBack() {
        open(3, 4);
        assertTrue(shows("游戏简介"));
        Game.press(Game.DOWN, "help's second page", () -> Game.num("helpCursor") == 1);
        assertTrue(shows("火柱：7键"));
        Game.press(Game.UP, "help's first page", () -> Game.num("helpCursor") == 0);
        back();
        open(4, 5);
        assertTrue(shows("祝您玩的愉快"));
        back();
    }

    @Test
    public void continueWithNoSavedGameShowsNoRecord() throws Exception {
        try {
            // Removes the saved game; a not-found exception means none existed.
            RecordStore.deleteRecordStore("3win");
        } catch (RecordStoreNotFoundException e) {
            // no save, as wanted
        }
        Game.select(1);
        Game.press(Game.FIRE, "无记录！", () -> !Game.flag("hasRecord"));
        assertTrue(shows("无记录！"));
        // Half a second later the game is still in state 3 with subState 0, so the message never
        // left the menu.
        Game.sleep(500);
        assertEquals(3, Game.num("state"));
        assertEquals(0, Game.num("subState"));
    }

    @Test
    public void interruptionPausesAndRightSoftKeyResumes() {
        open(2, 3);
        // Makes sure the music is on before the interruption.
        Game.press(Game.LEFT, "the music on", () -> Game.music().equals("on"));
        Game.call("hideNotify");
        assertEquals(8, Game.num("state"));
        assertTrue(shows("游戏暂停"));
        // The flag stays true while the player is stopped, so resuming knows to restart it.
        assertEquals("flag true, player started false", Game.music()); // stopped, to resume
        Game.press(Game.RIGHT_SOFT, "the game to resume", () -> Game.num("state") == 3);
        assertEquals(3, Game.num("subState"));
        assertEquals("on", Game.music());
        back();
    }
}
