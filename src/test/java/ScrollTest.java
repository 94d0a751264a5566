/*
 * On the level at index 1 the view scrolls from the start. A hero left standing stays at START
 * until the view catches it, which gives hero state 39 and then screen state 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScrollTest {
    @Test
    public void onTheSecondLevelTheViewScrollsFromTheStartAndCatchesAHeroWhoStands() {
        Game.startLevel("GloftPP10.jad", 1);
        assertTrue(GameCanvas.autoScroll);
        int camera = GameCanvas.cameraX;
        Game.until(() -> Game.hero().state == 39);
        assertTrue("the view moved on", GameCanvas.cameraX > camera + 50);
        assertEquals("the hero did not move", Game.START, Game.hero().x);
        Game.until(() -> GameCanvas.screenState == 12);
    }
}
