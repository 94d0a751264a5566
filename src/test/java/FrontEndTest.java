/*
 * Drives the menus of one running game through Game's key helpers. Each test reaches a page by
 * choosing an item id, checks the cursor, page, screen state or a private field read by
 * reflection, and backs out with the right soft key. The @After check then needs screen state 2 on
 * menu page 0. A test that does not return there fails even if its own assertions passed, because
 * every test in the class shares the game's static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu jobs, each starting and ending on the main menu. */
public class FrontEndTest {
    /**
     * This runs once per class, since each call to Game.startToMenu starts another host thread.
     */
    @BeforeClass
    public static void startGame() {
        Game.startToMenu();
    }

    @After
    public void backOnMainMenu() {
        assertEquals(2, GameCanvas.screenState);
        assertEquals(0, Game.menuPage());
    }

    @Test
    public void menuCursorWrapsAndBackLeavesASubPage() {
        while (Game.menuCursor() != 0) {
            Game.press(Game.UP);
        }
        // Up from row 0 wraps to row 6, and down from row 6 wraps back to 0.
        Game.press(Game.UP);
        assertEquals(6, Game.menuCursor());
        Game.press(Game.DOWN);
        assertEquals(0, Game.menuCursor());
        Game.choose(6);
        assertEquals(6, Game.menuPage());
        // Back restores the cursor to row 4, the row where item 6 sat when it was chosen.
        Game.press(Game.RIGHT_SOFT);
        assertEquals("back returns to the chosen row", 4, Game.menuCursor());
    }

    @Test
    public void newGameOffersTheCharactersAndALockedOneDoesNothing() {
        Game.choose(1);
        assertEquals(4, Game.menuPage());
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(4, Game.menuPage());
        assertFalse((Boolean) Game.get("confirmOpen"));
        assertEquals(2, GameCanvas.screenState);
        // Two downs from row 1 would reach row 3, but the cursor stops at 2, so this page clamps
        // where the main menu wraps.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals("the character page stops at its end", 2, Game.menuCursor());
        Game.press(Game.RIGHT_SOFT);
    }

    @Test
    public void chapterSelectListsReachedChaptersUnlessTheHiddenComboListsAll() {
        Game.choose(3);
        Game.press(Game.FIRE);
        assertEquals(2, Game.menuPage());
        assertEquals(1, Game.get("chapterCount"));
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Game.type("rmmh");
        Game.choose(3);
        Game.press(Game.FIRE);
        assertEquals(7, Game.get("chapterCount"));
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        // The combo is entered again before the @After check, because the other tests in this
        // class share the game's static state.
        Game.type("rmmh");
    }

    @Test
    public void bestScoresTurnThroughThreeCharacterPages() {
        Game.choose(5);
        assertEquals(4, GameCanvas.screenState);
        // scorePage wraps both ways: two rights from 0 reach 2, a third gives 0, and a left from 0
        // gives 2.
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals(2, Game.get("scorePage"));
        Game.press(Game.RIGHT);
        assertEquals(0, Game.get("scorePage"));
        Game.press(Game.LEFT);
        assertEquals(2, Game.get("scorePage"));
        Game.press(Game.RIGHT_SOFT);
    }

    @Test
    public void soundToggleFlipsTheSound() {
        Game.choose(4);
        assertEquals(5, Game.menuPage());
        // startToMenu answered the prompt with sound on, so the first fire turns musicOn off and
        // the second turns it back on.
        Game.press(Game.FIRE);
        assertFalse(GameCanvas.musicOn);
        Game.press(Game.FIRE);
        assertTrue(GameCanvas.musicOn);
        Game.press(Game.RIGHT_SOFT);
    }

    @Test
    public void eraseIsOfferedOnlyAfterASave() {
        Game.choose(4);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertFalse("nothing saved yet", (Boolean) Game.get("confirmOpen"));
        GameCanvas.saveGame(true);
        Game.press(Game.FIRE);
        assertTrue((Boolean) Game.get("confirmOpen"));
        // Left soft confirms the erase, which clears byte 3 of saveBlob, the save-exists flag in
        // LevelEndTest. It also opens an info box that a second left soft closes.
        Game.press(Game.LEFT_SOFT);
        assertTrue("the erased message shows", (Boolean) Game.get("infoOpen"));
        assertEquals(0, GameCanvas.saveBlob[3]);
        Game.press(Game.LEFT_SOFT);
        assertFalse((Boolean) Game.get("infoOpen"));
        Game.press(Game.FIRE);
        assertFalse("erase is not offered again", (Boolean) Game.get("confirmOpen"));
        Game.press(Game.RIGHT_SOFT);
    }

    @Test
    public void helpPagesThroughItsTopics() {
        Game.choose(6);
        Game.choose(45);
        assertEquals(5, GameCanvas.screenState);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals(2, Game.menuCursor());
        // Three lefts from 2 go 1, 0, then wrap to 10, the last help page.
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals("pages wrap", 10, Game.menuCursor());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(6, Game.menuPage());
        Game.press(Game.RIGHT_SOFT);
    }

    @Test
    public void creditsShowTheVersionFromTheDescriptor() {
        Game.choose(7);
        assertEquals(6, GameCanvas.screenState);
        // The credits text sits in entry 0 of row 1 of stringTable.
        String credits = ((String[][]) Game.get("stringTable"))[1][0];
        assertTrue(credits, credits.contains("1.0.0") && !credits.contains("X.X.X"));
        Game.press(Game.RIGHT_SOFT);
    }
}
