/*
 * Two persistence tests. In the first, a match reached through the menus is saved to bytes, loaded
 * into a fresh MatchSession and compared with the original. In the second, RecordStorage is used
 * directly to check which store each index reaches and that a write replaces the record. Each test
 * starts its own phone, and the after step ends it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A match written to bytes and read back, and the record stores that keep them. */
public class SavedStateTest {

    private GameMidlet midlet;

    @After
    public void closeTheGame() throws Exception {
        Phone.stop(midlet);
    }

    @Test
    public void aMatchSavedAndLoadedIsTheSameMatch() throws Exception {
        midlet = Phone.start();
        MatchSession match = Phone.friendly(midlet);
        Phone.kickOff(midlet, match);
        Phone.takeBall(match);
        // The save is taken once a man holds the ball, so the bytes carry a live play state and
        // not just a kick-off.
        byte[] saved = match.saveState();

        MatchSession copy = new MatchSession();
        // The copy is initialised against the same midlet and canvas before loading. Saving it
        // again must give identical bytes, so loading keeps everything that saving writes.
        copy.init(midlet, Phone.canvas(midlet), 1);
        copy.loadState(saved);
        assertEquals("England", copy.getPlayerTeam().getName());
        assertEquals("Scotland", copy.getOpponentTeam().getName());
        assertTrue(copy.getPlayerTeam().selectedUnit().isHoldingBall());
        assertArrayEquals(saved, copy.saveState());
    }

    @Test
    public void eachStoreKeepsOneRecordTheLastWritten() throws Exception {
        midlet = Phone.start();
        RecordStorage storage = new RecordStorage();
        storage.writeRecord(1, new byte[] {1});
        storage.writeRecord(1, new byte[] {2, 3});
        storage.writeRecord(2, new byte[] {4});
        assertArrayEquals(new byte[] {2, 3}, storage.readRecord(1));
        assertArrayEquals(new byte[] {4}, storage.readRecord(2));
        // Any other index is the third store.
        assertArrayEquals(new byte[] {4}, storage.readRecord(7));
        assertNull(storage.readRecord(0));
        assertFalse(storage.hasRecords(0));
        // Deleting store 1 empties only that store; store 2 still has its record.
        storage.deleteStore(1);
        assertNull(storage.readRecord(1));
        assertFalse(storage.hasRecords(1));
        assertTrue(storage.hasRecords(2));
    }
}
