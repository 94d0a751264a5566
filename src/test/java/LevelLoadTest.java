/*
 * Follows New game to the first level's load screen. It checks that fire is ignored while loading
 * and that the loaded screen then waits for a key. It then plays past the pit to the point where
 * the view scrolls on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelLoadTest {
    @Test
    public void theLoadScreenWaitsForAKeyAndTheFirstLevelScrolls() {
        Game.startToMenu();
        Game.choose(1);
        Game.press(Game.FIRE);
        Game.until(() -> GameCanvas.screenState == 9);
        assertEquals(0, GameCanvas.currentLevelIdx);
        Game.press(Game.FIRE);
        assertEquals("fire is ignored while the level loads", 9, GameCanvas.screenState);
        Game.until(() -> GameCanvas.stateTimer > 81);
        Game.frames(3);
        assertEquals("loaded, it waits for a key", 9, GameCanvas.screenState);
        Game.press(Game.FIRE);
        Game.playing();
        int frame = GameCanvas.stateTimer;
        Game.sleep(1000);
        // At about 66 ms a frame, one second holds about 15 frames. More than 16 would mean frames
        // are not being held.
        assertTrue("each frame is held about 66 ms", GameCanvas.stateTimer - frame <= 16);
        Game.passHint();
        Game.walkRightUntil(() -> Game.hero().x > Game.CHECKPOINT + 20);
        Game.defeatSoldier();
        Game.jumpPit();
        Game.walkRightUntil(() -> GameCanvas.autoScroll);
        int camera = GameCanvas.cameraX;
        Game.frames(4);
        assertTrue("the view moves on while the hero stands", GameCanvas.cameraX > camera);
    }
}
