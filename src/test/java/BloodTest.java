/*
 * Starts level 2 from a copy of the GloftPP10.jad descriptor with "Has_Blood: 1" switched to
 * "Has_Blood: 0", then checks that the switch shows in the game's flags, in sprite slot 46 and in
 * the draw list after a soldier is defeated.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class BloodTest {
    @Test
    public void withoutBloodNoSplatIsLoadedOrDrawn() throws Exception {
        File jad = File.createTempFile("noblood", ".jad");
        jad.deleteOnExit();
        String descriptor = new String(Files.readAllBytes(new File("GloftPP10.jad").toPath()), "UTF-8");
        // If the descriptor holds no "Has_Blood: 1" text, replace changes nothing and the level
        // starts with the descriptor unchanged.
        Files.write(jad.toPath(), descriptor.replace("Has_Blood: 1", "Has_Blood: 0").getBytes("UTF-8"));
        Game.startLevel(jad.getPath(), 2);
        assertTrue(Sprite2.bloodHidden);
        assertNull(GameCanvas.sprites[46]);

        Game.passHint();
        Game.walkRightUntil(() -> Game.hero().x > Game.CHECKPOINT + 20);
        Game.defeatSoldier();
        // statCounters[0] must read 1 here, so the draw-list check below runs only after the
        // defeat has been counted.
        assertEquals(1, GameCanvas.statCounters[0]);
        Sprite2[] drawn = (Sprite2[]) Game.get("drawOrder");
        for (int i = 0; i < (Integer) Game.get("drawCount"); i++) {
            assertTrue("no splat drawn", drawn[i].type != 57);
        }
    }
}
