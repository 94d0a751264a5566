/*
 * Starts the game without startToMenu so that each step to the main menu is checked. These are
 * splash state 1, then the sound prompt 23, which only the left soft key answers, then the title
 * 18, which only fire leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void splashLoadingAndSoundPromptLeadToTitleAndMainMenu() {
        Game.start("GloftPP10.jad");
        Game.until(() -> GameCanvas.screenState == 1);
        Game.until(() -> GameCanvas.screenState == 23);
        Game.press(Game.FIRE);
        assertEquals("fire does not answer the sound prompt", 23, GameCanvas.screenState);
        Game.press(Game.LEFT_SOFT);
        Game.until(() -> GameCanvas.screenState == 18);
        assertTrue("left soft key turns sound on", GameCanvas.musicOn);
        Game.press(Game.LEFT_SOFT);
        assertEquals("soft keys do not leave the title", 18, GameCanvas.screenState);
        Game.press(Game.FIRE);
        Game.until(() -> GameCanvas.screenState == 2);
        assertEquals(0, Game.menuPage());
    }
}
