/*
 * Works through the pause menu on the level at index 2. The pause helper opens it with the left
 * soft key and checks for state 14 on menu page 1. The steps then resume, restart, toggle sound,
 * visit help and quit, ending on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    static void pause() {
        Game.press(Game.LEFT_SOFT);
        Game.until(() -> GameCanvas.screenState == 14);
        assertEquals(1, Game.menuPage());
    }

    @Test
    public void thePauseMenuResumesRestartsTogglesSoundHelpsAndQuits() {
        Game.startLevel("GloftPP10.jad", 2);
        // The hero walks 40 px past the start first, so the restart check can see it put back on
        // START.
        Game.walkRightUntil(() -> Game.hero().x > Game.START + 40);
        pause();
        Game.press(Game.RIGHT_SOFT);
        Game.until(() -> GameCanvas.screenState == 8);
        pause();
        Game.choose(13);
        Game.until(() -> GameCanvas.screenState == 8);

        pause();
        Game.choose(25);
        assertFalse(GameCanvas.musicOn);
        Game.choose(6);
        Game.choose(45);
        assertEquals(5, GameCanvas.screenState);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(14, GameCanvas.screenState);
        assertEquals(1, Game.menuPage());

        Game.choose(14);
        Game.press(Game.LEFT_SOFT);
        Game.playing();
        assertEquals("the level starts over", Game.START, Game.hero().x);

        pause();
        Game.choose(0);
        assertTrue((Boolean) Game.get("confirmOpen"));
        Game.press(Game.LEFT_SOFT);
        Game.until(() -> GameCanvas.screenState == 2);
    }
}
