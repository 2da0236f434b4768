/*
 * Loads all 19 clips from sound.bin and checks that playSound(id, 1) starts that clip and stops
 * the one playing before. With sfx at 0 nothing starts and curSound stays the same. 400 is
 * Player.STARTED in the mobile media API, and playerState reads each player's state reflectively.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest extends Phone {
    static int playerState(int id) throws Exception {
        return (Integer) call(((Object[]) get("GameMain", "sounds"))[id], "getState");
    }

    @Test
    public void soundsFromSoundBinPlayOneAtATimeAndNoneWhileOff() throws Exception {
        startToMenu();
        assertEquals(19, num("GameMain", "numSounds"));
        for (Object sound : (Object[]) get("GameMain", "sounds")) {
            assertNotNull(sound);
        }
        call("GameMain", "playSound", 8, 1);
        assertEquals(8, num("GameMain", "curSound"));
        assertEquals(400, playerState(8));
        call("GameMain", "playSound", 12, 1);
        assertEquals(12, num("GameMain", "curSound"));
        assertTrue(playerState(8) != 400);
        set("GameMain", "sfx", (byte) 0);
        call("GameMain", "playSound", 5, 1);
        assertEquals(12, num("GameMain", "curSound"));
        assertTrue(playerState(5) != 400);
    }
}
