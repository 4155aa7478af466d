/*
 * Checks the game's data helpers directly: resource lookup in the packed data, time formatting,
 * word wrapping to the screen width, and the sound and vibration flags kept in RMS. Only the wrap
 * test first waits for the main menu before measuring with the default font.
 */
package racing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class DataTest {

    @Test
    public void resourcePackLookUp() throws Exception {
        // info.bin starts with a short, then a character string read through
        // ResourceLoader.readChars.
        DataInputStream info = new DataInputStream(ResourceLoader.openResource("/tracks/3/info.bin"));
        assertEquals(62, info.readShort());
        assertEquals("Track 3", new String(ResourceLoader.readChars(info)));

        InputStream items = ResourceLoader.openResource("/tracks/1/items.bin");
        int length = 0;
        while (items.read() != -1) {
            length++;
        }
        // Items are counted byte by byte up to the end of the stream: 15 entries of 6 bytes, 90 in
        // all, and no more.
        assertEquals("the entry ends where its data ends", 15 * 6, length);

        // Absent tracks and files give null, whether under a track folder or at the root.
        assertNull(ResourceLoader.openResource("/tracks/5/info.bin"));
        assertNull(ResourceLoader.openResource("/tracks/1/record.bin"));
        assertNull(ResourceLoader.openResource("/record.bin"));
    }

    @Test
    public void formatTime() {
        // 65234 ms is 1 minute, 5 seconds and 234 ms; the last field keeps only the tenths, 2, and
        // 754567 gives 12:34:5 the same way.
        assertEquals("1:05:2", GameUtils.formatTime(65234));
        assertEquals("12:34:5", GameUtils.formatTime(754567));
    }

    @Test
    public void wrapTextFillsEachLine() throws Exception {
        Phone.awaitMenu(7);
        String text = "Kart racing on your phone.\nRace four computer drivers on four tracks."
            + " Finish high enough to qualify and unlock the next track.";
        // Text narrower than a line comes back unchanged.
        assertEquals("Kart racing", GameUtils.wrapText("Kart racing"));

        String wrapped = GameUtils.wrapText(text);
        // Equal length means wrapping only turns spaces into line breaks and inserts nothing.
        assertEquals(text.length(), wrapped.length());
        Font font = Font.getDefaultFont();
        int start = 0;
        // Walks each line that ends in a break; the text after the last break is not measured.
        for (int end = wrapped.indexOf('\n'); end != -1; end = wrapped.indexOf('\n', start)) {
            String line = wrapped.substring(start, end);
            assertTrue(line, font.stringWidth(line) < GameUtils.maxTextWidth);
            // Where a break replaced a space, adding the next word must reach the maximum width,
            // so each line holds as many words as fit.
            if (text.charAt(end) == ' ') {
                int next = wrapped.indexOf(' ', end + 1);
                String longer = text.substring(start, next == -1 ? text.length() : next);
                assertTrue(line + " could hold more", font.stringWidth(longer) >= GameUtils.maxTextWidth);
            }
            start = end + 1;
        }
    }

    @Test
    public void soundAndVibrationKeptInRms() throws Exception {
        // Switching sound off writes the record at once, sound in byte 0 and vibration in byte 1.
        GameUtils.sound.setSoundEnabled(false);
        assertArrayEquals(new byte[] {0, 1}, GameUtils.readRecord("sound_vibra"));

        GameUtils.writeRecord("sound_vibra", new byte[] {1, 0});
        // A new SoundManager reads the record back, and GameUtils.sound must then report the saved
        // flags.
        new SoundManager();
        assertTrue(GameUtils.sound.isSoundEnabled());
        assertFalse(GameUtils.sound.isVibrationEnabled());
    }
}
