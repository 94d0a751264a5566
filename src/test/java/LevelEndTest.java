/*
 * Plays the level at index 2 to its results and checks the progress stored in saveBlob and in the
 * pop.sav record store. It then continues with the left soft key to the load screen of level 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelEndTest {
    /**
     * Reads a little-endian 16-bit value. The low byte is masked to 0 to 255 and the high byte
     * keeps its sign, so bytes 0x8A, 0x02 give 650.
     */
    static int shortAt(byte[] data, int offset) {
        return (data[offset] & 0xff) | data[offset + 1] << 8;
    }

    @Test
    public void theExitShowsResultsSavesProgressAndContinuesToTheNextLevel() throws Exception {
        Game.startLevel("GloftPP10.jad", 2);
        Game.playToResults();
        assertEquals("stars found", 5, GameCanvas.statCounters[3]);
        assertEquals(5, Sprite2.spawnCount);
        Game.frames(40);

        byte[] save = GameCanvas.saveBlob;
        assertEquals("a save exists", 1, save[3]);
        assertEquals("next level of the first character", 3, save[11]);
        assertEquals("furthest level", 3, save[8]);
        // 200 base, 50 for the soldier, 50 a star, 150 for under three minutes
        assertEquals("best score of level 3", 650, shortAt(save, 38 + 2 * 2));
        assertEquals("best found count", 5, shortAt(save, 94 + 2 * 2));
        assertEquals("stars on the level", 5, shortAt(save, 80 + 2 * 2));
        RecordStore store = RecordStore.openRecordStore("pop.sav", false);
        assertArrayEquals("the record store holds the save", save, store.getRecord(1));
        store.closeRecordStore();

        Game.press(Game.LEFT_SOFT);
        Game.until(() -> GameCanvas.screenState == 9);
        assertEquals(3, GameCanvas.currentLevelIdx);
    }
}
