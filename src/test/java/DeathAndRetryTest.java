/*
 * Dies in level 2 by walking until the hero reaches state 39 and screen 12 shows; the left soft
 * key must resume at the checkpoint with the counters set, and after a second death the right soft
 * key must reach screen 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathAndRetryTest {
    @Test
    public void theDeadlyTileLeadsToRetryWhichResumesAtTheCheckpointOrQuits() {
        Game.startLevel("GloftPP10.jad", 2);
        Game.passHint();
        Game.walkRightUntil(() -> Game.hero().x > Game.CHECKPOINT + 20);
        Game.defeatSoldier();
        Game.walkRightUntil(() -> Game.hero().state == 39);
        Game.until(() -> GameCanvas.screenState == 12);

        Game.press(Game.LEFT_SOFT);
        Game.until(() -> GameCanvas.screenState == 8);
        assertEquals("back at the checkpoint", Game.CHECKPOINT, Game.hero().x);
        assertEquals(3, GameCanvas.statCounters[3]);
        assertEquals("one retry", 1, GameCanvas.statCounters[1]);

        // After the retry the soldier has to be defeated again before the hero can walk on.
        Game.defeatSoldier();
        Game.walkRightUntil(() -> Game.hero().state == 39);
        Game.until(() -> GameCanvas.screenState == 12);
        Game.press(Game.RIGHT_SOFT);
        Game.until(() -> GameCanvas.screenState == 2);
    }
}
