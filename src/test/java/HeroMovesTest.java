/*
 * Checks the hero's basic moves on the level at index 2 by holding keys on the canvas and waiting
 * on the hero's state, position and speed. The class setup passes the first hint and waits for
 * state 0, so each move starts from standing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hero's moves on the third level, which does not scroll. */
public class HeroMovesTest {
    @BeforeClass
    public static void play() {
        Game.startLevel("GloftPP10.jad", 2);
        Game.passHint();
        Game.until(() -> Game.hero().state == 0);
    }

    @Test
    public void runsJumpsCrouchesStrikesAndGuards() {
        Sprite2 hero = Game.hero();
        int x = hero.x;
        Game.canvas.keyPressed(Game.RIGHT);
        Game.until(() -> hero.state == 1);
        Game.frames(3);
        assertTrue("runs", hero.x > x);
        int ground = hero.y;
        Game.holdUntil(Game.UP, () -> hero.y < ground);
        // The jump keeps the speedX that the run had reached, 2560.
        assertEquals("a jump from a run keeps its speed", 2560, hero.speedX);
        Game.until(() -> hero.y < ground - 24);
        Game.canvas.keyReleased(Game.RIGHT);
        Game.until(() -> hero.state == 0);
        // The keypad overlay letters act as moves: r jumps left, and m, held below, gives state 60
        // with no horizontal speed.
        Game.holdUntil('r', () -> hero.y < ground);
        assertTrue("r jumps to the left", hero.facingLeft && hero.speedX < 0);
        Game.until(() -> hero.state == 0);

        Game.holdUntil(Game.DOWN, () -> hero.state == 12);
        Game.holdUntil(Game.UP, () -> hero.state != 12);
        Game.until(() -> hero.state == 0);

        Game.holdUntil(Game.FIRE, () -> hero.state >= 53 && hero.state <= 56);
        // A strike in states 53 to 56 must set hitBox so that entries 0 and 2 differ.
        assertFalse("a strike has a blow box", hero.hitBox[0] == hero.hitBox[2]);
        Game.until(() -> hero.state == 0);
        Game.holdUntil('m', () -> hero.state == 60);
        assertEquals(0, hero.speedX);
    }
}
