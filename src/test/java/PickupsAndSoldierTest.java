/*
 * Walks the first stretch of the level at index 2 and counts the stars in statCounters[3]. It lets
 * the actor of type 18 hurt the hero, then defeats it and waits until it leaves the actor list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupsAndSoldierTest {
    @Test
    public void starsCountAndTheSoldierHurtsAndFalls() {
        Game.startLevel("GloftPP10.jad", 2);
        assertEquals(0, GameCanvas.statCounters[3]);
        Game.passHint();
        Game.walkRightUntil(() -> Game.hero().x > 440);
        assertEquals("three stars on the way", 3, GameCanvas.statCounters[3]);

        // Farther than 95 but within reach, the soldier takes aim and attacks from range.
        Game.walkRightUntil(() -> Game.actor(18).x - Game.hero().x < 150);
        Game.until(() -> Game.actor(18).state == 6 || Game.actor(18).state == 7);

        // Right is held into the attack until health drops below 80, which proves the soldier
        // landed a hit.
        Game.canvas.keyPressed(Game.RIGHT);
        Game.until(() -> Game.hero().health < 80);
        Game.canvas.keyReleased(Game.RIGHT);
        Game.defeatSoldier();
        assertEquals("one soldier defeated", 1, GameCanvas.statCounters[0]);
        assertNotNull("the blood splat sprite is loaded", GameCanvas.sprites[46]);
        Game.until(() -> Game.actor(18) == null);
        assertTrue(Game.hero().health > 0);
    }
}
