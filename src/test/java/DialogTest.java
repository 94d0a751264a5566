/*
 * Walks level 2 through its hint and then the event dialog, checking dialogType for each, that
 * FIRE steps through the event's lines while the cutscene keeps running and that the right soft
 * key ends it, then opens two key prompts directly.
 */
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
        // The second FIRE is sent only once dialogIndex reaches 1, so each press lands on its own
        // line.
        Game.until(() -> (Integer) Game.get("dialogIndex") == 1);
        Game.press(Game.FIRE);
        Game.until(() -> GameCanvas.screenState == 8);
        assertTrue("the cutscene goes on", GameCanvas.inCutscene);
        Game.press(Game.RIGHT_SOFT);
        Game.until(() -> !GameCanvas.inCutscene);
        assertFalse(GameCanvas.inCutscene);

        // Two key prompts (event 105 with kind -2: up) in a row; each waits 8 seconds for its key.
        for (int prompt = 0; prompt < 2; prompt++) {
            GameCanvas.showDialog(-2, 4, 0, 0);
            GameCanvas.setScreen(21);
            // Sleeping 4500 ms puts the check past half the 8-second wait, so a prompt that closed
            // early would already have left screen 21.
            Game.sleep(4500);
            assertEquals("prompt " + prompt + " still waits", 21, GameCanvas.screenState);
            Game.press(Game.UP);
            Game.until(() -> GameCanvas.screenState == 8);
        }
        // Both prompts answered with UP must leave the hero with health above 0.
        assertTrue(Game.hero().health > 0);
    }
}
