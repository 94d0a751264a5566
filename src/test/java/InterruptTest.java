import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** hideNotify sits behind the trial check, which answers that the trial is over. */
public class InterruptTest {
    @Test
    public void anInterruptionDoesNotPauseBehindTheTrialCheck() {
        Game.startLevel("GloftPP10.jad", 2);
        GloftPP10.instance.pauseApp();
        assertFalse(GameCanvas.paused);
        Game.canvas.showNotify();
        int frame = GameCanvas.stateTimer;
        Game.frames(5);
        assertEquals("play goes on, no pause menu", 8, GameCanvas.screenState);
        assertTrue(GameCanvas.stateTimer > frame);
    }
}
