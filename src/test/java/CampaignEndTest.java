/*
 * Plays level 6 to its results and follows the screens after it, checking two save bytes, that the
 * right soft key opens no confirm box, and that character 1 can then be picked and started.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CampaignEndTest {
    @Test
    public void theLastLevelEndsInTheCreditsAndUnlocksTheNextCharacter() {
        Game.startLevel("GloftPP10.jad", 6);
        Game.playToResults();
        Game.frames(10);
        assertEquals("the second character unlocks", 1, GameCanvas.saveBlob[6]);
        assertEquals(0, GameCanvas.saveBlob[7]);
        Game.press(Game.RIGHT_SOFT);
        assertEquals("no quit box after the last level", false, Game.get("confirmOpen"));
        Game.press(Game.LEFT_SOFT);
        Game.until(() -> GameCanvas.screenState == 24);
        Game.press(Game.FIRE);
        Game.until(() -> GameCanvas.screenState == 2);

        // Item 1, one DOWN and FIRE must reach screen state 9 with currentCharacter 1.
        Game.choose(1);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.until(() -> GameCanvas.screenState == 9);
        assertEquals(1, GameCanvas.currentCharacter);
    }
}
