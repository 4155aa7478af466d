/*
 * Plays one championship race with driver 1 through the emulated phone's keys and checks each
 * screen it passes in turn. The race runs in real time. The name entry is first confirmed empty,
 * which must bring up an alert, and then a name is typed. It ends by checking the saved unlock and
 * the second track's intro.
 */
package racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The runner loads this class beside the game in the emulator, so Phone's static calls reach the
 * running MIDlet.
 */
@RunWith(EmulatorRunner.class)
public class ChampionshipTest {

    /**
     * Job 4, with the loading screen (job 12): driver, track intro, a race in top gear that beats
     * the best time, the name entry with its empty-name alert, the results, the next track's intro.
     */
    @Test
    public void championshipRaceWonUnlocksTheNextTrack() throws Exception {
        String intro = Phone.text(Phone.championship(1));
        assertTrue(intro, intro.startsWith("Championship\nGreen Valley\nBest times\n\n0:36:0\n\nACE: \nMax\n"));

        Phone.press("SOFT2");
        Phone.await(MenuCanvas.class, 5);
        assertEquals(1, Phone.race().getTrack());
        // Key 8 switches to the high gear, as RaceTest checks, and is what lets this race beat the
        // 0:36:0 best time and reach the name entry.
        Phone.press("8");

        // Up to 60 seconds, since the whole race is driven in real time before the name form
        // appears.
        Form name = (Form) Phone.await(Form.class, 60);
        assertTrue(name.get(0) instanceof TextField);
        Phone.press("SOFT2");
        assertEquals("Enter your name", ((Alert) Phone.await(Alert.class, 5)).getString());
        Phone.press("SOFT2");
        Phone.await(Form.class, 5);
        Phone.type("JO");
        Phone.press("SOFT2");

        String results = Phone.text((Form) Phone.await(Form.class, 10));
        assertTrue(results, results.startsWith("Results\nQualified! The next track is unlocked.\n\n\nYour time\n"));
        assertTrue(results, results.contains("JO: \nSofia\n"));
        // The first byte of the unlocked record now names track 2.
        assertEquals(2, GameUtils.readRecord("unlocked")[0]);
        Phone.press("SOFT2");
        // The next intro is awaited as a ResultScreen, the same class as the first intro, and read
        // as a Form.
        intro = Phone.text((Form) Phone.await(ResultScreen.class, 10));
        assertTrue(intro, intro.startsWith("Championship\nBlue Lagoon\n"));
    }
}
