/*
 * Opens item 8 of the main menu, checks that the right soft key leaves the confirm box closed,
 * then reopens it with FIRE and accepts with the left soft key, waiting until MicroEmulator drops
 * the MIDlet's context.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksFirstThenEndsTheMidlet() {
        Game.startToMenu();
        Game.choose(8);
        Game.press(Game.RIGHT_SOFT);
        assertFalse("right soft key cancels", (Boolean) Game.get("confirmOpen"));
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        // Screen state 11 must be set as soon as the key is handled, before the context is gone.
        assertEquals(11, GameCanvas.screenState);
        Game.until(() -> MIDletBridge.getMIDletContext(GloftPP10.instance) == null);
        assertNull(MIDletBridge.getMIDletContext(GloftPP10.instance));
    }
}
