/*
 * saveOptions stores upgrades, finished flags, scores and the sound setting in the record store.
 * After the test changes them in memory, loadOptions must restore each one. Record 1 is then
 * overwritten with 35 zero bytes, and a load must leave memory as it is.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends Phone {
    @Test
    public void theRecordIsReadBackAndOneOfAnotherLengthIsIgnored() throws Exception {
        startToMenu();
        byte[] upgrades = (byte[]) get("Hero", "upgrades");
        byte[] open = (byte[]) get("GameMain", "open");
        short[] score = (short[]) get("GameMain", "score");
        upgrades[2] = 1;
        open[1] = 1;
        score[1] = 321;
        set("GameMain", "sfx", (byte) 0);
        call("GameMain", "saveOptions");
        upgrades[2] = 0;
        open[1] = 0;
        score[1] = 0;
        set("GameMain", "sfx", (byte) 1);
        call("GameMain", "loadOptions");
        assertEquals(1, upgrades[2]);
        assertEquals(1, open[1]);
        assertEquals(321, score[1]);
        assertEquals(0, num("GameMain", "sfx"));

        RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);
        // A record of another length is ignored, so upgrades[2] keeps the 5 set below.
        store.setRecord(1, new byte[35], 0, 35);
        store.closeRecordStore();
        upgrades[2] = 5;
        call("GameMain", "loadOptions");
        assertEquals(5, upgrades[2]);
        assertEquals(1, open[1]);
    }
}
