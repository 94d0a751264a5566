import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogTest {
    @Test
    public void theHintAndTheEventDialogShowAndCloseAndSkipEndsTheCutscene() {
        Game.startLevel("GloftPP10.jad", 2);
        Game.walkRightUntil(() -> GameCanvas.screenState == 21);
        assertEquals("the hint", 0, Game.get("dialogType"));
        Game.press(Game.FIRE);
        Game.until(() -> GameCanvas.screenState == 8);

        Game.walkRightUntil(() -> Game.hero().x > Game.CHECKPOINT + 20);
        Game.defeatSoldier();
        Game.jumpPit();
        Game.walkRightUntil(() -> GameCanvas.screenState == 21);
        assertEquals("the event's portrait dialog", 2, Game.get("dialogType"));
        assertTrue(GameCanvas.inCutscene);
        Game.press(Game.FIRE);
        Game.until(() -> (Integer) Game.get("dialogIndex") == 1);
        Game.press(Game.FIRE);
        Game.until(() -> GameCanvas.screenState == 8);
        assertTrue("the cutscene goes on", GameCanvas.inCutscene);
        Game.press(Game.RIGHT_SOFT);
        Game.until(() -> !GameCanvas.inCutscene);
        assertFalse(GameCanvas.inCutscene);
    }
}
