package racing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class MenuTest {

    /** Job 3: the main menu holds strings 0-6 and leads to the chosen screen. */
    @Test
    public void mainMenu() throws Exception {
        GameScreen menu = Phone.awaitMenu(7);
        assertArrayEquals(new String[] {"Championship", "Single race", "Best times", "Options", "Info", "Help", "Exit"},
            (String[]) Phone.field(menu, "menuItems"));
        // Each main menu item leads to the menu state with the same number.
        Phone.choose(4);
        Phone.awaitMenu(4);
        Phone.press("SOFT1");
        Phone.awaitMenu(7);
    }

    /** Job 8: one entry per track, the saved record where there is one, else the track's own. */
    @Test
    public void bestTimes() throws Exception {
        // Record layout: name as UTF, time in ms as int, then a byte. Record 2 is the second
        // track, so 30100 shows as 0:30:1.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeUTF("JO");
        out.writeInt(30100);
        out.writeByte(1);
        GameUtils.writeRecord("highscore2", record.toByteArray());

        GameScreen menu = Phone.awaitMenu(7);
        Phone.choose(2);
        Phone.awaitMenu(2);
        // Three lines per track: the name, the holder with the time, and a blank.
        assertArrayEquals(new String[] {"Green Valley", "ACE : 0:36:0", "", "Blue Lagoon", "JO : 0:30:1", "",
            "Forest Trail", "ACE : 0:45:0", "", "Desert Canyon", "ACE : 0:52:0", ""},
            (String[]) Phone.field(menu, "highscoreLines"));
        Phone.press("SOFT1");
        Phone.awaitMenu(7);
    }

    /** Job 9: the sound and vibration switches, kept in RMS when leaving the options. */
    @Test
    public void options() throws Exception {
        Phone.awaitMenu(7);
        Phone.choose(3);
        Phone.awaitMenu(3);
        // DOWN moves to vibration, SELECT toggles it, and SOFT1 leaves and saves.
        Phone.press("DOWN", "SELECT", "SOFT1");
        Phone.awaitMenu(7);
        // Sound stays on; vibration is off.
        assertArrayEquals(new byte[] {1, 0}, GameUtils.readRecord("sound_vibra"));
        assertFalse(GameUtils.sound.isVibrationEnabled());
    }

    /** Job 10: the info text, and the help text that ends with the version. */
    @Test
    public void infoAndHelp() throws Exception {
        GameScreen menu = Phone.awaitMenu(7);
        Phone.choose(4);
        Phone.awaitMenu(4);
        assertEquals("Kart racing on your phone.", ((String[]) Phone.field(menu, "menuItems"))[0]);
        Phone.press("SOFT1");
        Phone.awaitMenu(7);
        Phone.choose(5);
        Phone.awaitMenu(5);
        String[] help = (String[]) Phone.field(menu, "menuItems");
        // The help text's last line is the version.
        assertEquals("Version 1.0.0", help[help.length - 1]);
        Phone.press("SOFT1");
        Phone.awaitMenu(7);
    }
}
