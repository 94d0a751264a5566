/*
 * Finishes level 2, returns to the main menu, checks it opens on page 3, and picks item 2, which
 * must start level index 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueOnTheMainMenuOpensTheSavedLevel() {
        Game.startLevel("GloftPP10.jad", 2);
        Game.playToResults();
        Game.frames(10);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.LEFT_SOFT);
        Game.until(() -> GameCanvas.screenState == 2);
        assertEquals("the menu with Continue", 3, Game.menuPage());
        Game.choose(2);
        Game.until(() -> GameCanvas.screenState == 9);
        assertEquals(3, GameCanvas.currentLevelIdx);
    }
}
