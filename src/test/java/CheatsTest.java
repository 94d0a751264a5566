/*
 * Types two letter combos on level 2's pause screen and checks the flags each sets, that the hero
 * keeps 80 health through a soldier's attack, and that after 'u' the soldier's x and state hold
 * for 20 frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatsTest {
    @Test
    public void thePauseMenuCombosKeepTheHeroUnhurtAndFreezeTheOthers() {
        Game.startLevel("GloftPP10.jad", 2);
        Game.passHint();
        Game.press(Game.LEFT_SOFT);
        Game.until(() -> GameCanvas.screenState == 14);
        Game.type("vfmn");
        assertTrue(Sprite2.cheatToggle);
        Game.type("hvyu");
        assertTrue(GameCanvas.debugKeysOn);
        Game.press(Game.RIGHT_SOFT);
        Game.until(() -> GameCanvas.screenState == 8);

        Sprite2 soldier = Game.actor(18);
        Game.walkRightUntil(() -> soldier.state == 3 || soldier.state == 4);
        // Waiting for state 1 after state 3 or 4 lets the attack run its course before health is
        // read.
        Game.until(() -> soldier.state == 1);
        assertEquals("the soldier's blows do no harm", 80, Game.hero().health);

        Game.press('u');
        assertTrue(Sprite2.allowInput);
        int x = soldier.x;
        int state = soldier.state;
        Game.frames(20);
        assertEquals(x, soldier.x);
        assertEquals(state, soldier.state);
    }
}
