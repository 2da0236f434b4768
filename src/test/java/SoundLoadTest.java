import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * The suite jar with the first clip of sound.bin marked WAV, which this host has no player for.
 * The host starts one suite a JVM, so this stands apart from SoundTest.
 */
public class SoundLoadTest extends Phone {
    @Test
    public void aSoundThatFailsToLoadIsSkippedAndTheRestPlay() throws Exception {
        Path jar = Files.createTempFile("pop2", ".jar");
        jar.toFile().deleteOnExit();
        Files.copy(Paths.get(System.getProperty("suite.jar")), jar, StandardCopyOption.REPLACE_EXISTING);
        // Edits sound.bin in a temporary copy of the jar. Setting byte 2 to 1 marks the first clip
        // as WAV.
        try (FileSystem zip = FileSystems.newFileSystem(jar, (ClassLoader) null)) {
            Path bin = zip.getPath("/sound.bin");
            byte[] data = Files.readAllBytes(bin);
            data[2] = 1;
            Files.write(bin, data);
        }
        // Later starts in this JVM run the edited copy.
        System.setProperty("suite.jar", jar.toString());
        startToMenu();
        Object[] sounds = (Object[]) get("GameMain", "sounds");
        // The clip that failed to load is left null while the rest load.
        assertNull(sounds[0]);
        assertNotNull(sounds[18]);
        // Asking for the null clip does nothing, and clip 8 still plays. 400 is Player.STARTED.
        call("GameMain", "playSound", 0, 1);
        call("GameMain", "playSound", 8, 1);
        assertEquals(8, num("GameMain", "curSound"));
        assertEquals(400, SoundTest.playerState(8));
    }
}
