/*
 * Finishes championship races quickly: cars are moved with moveItem while the race is paused, and
 * then the race resumes to its end. Methods run in name order: first the unqualified race with no
 * unlocked record, then all four tracks qualified in one championship, then a slow race that
 * leaves the best time as it was. race() waits for the intro, starts the race and pauses it.
 * drive() moves a car forward, and finish() resumes the race, enters a name when one is asked for
 * and returns the results text.
 */
package racing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Championship results: the race is paused from its menu, the cars are set near the finish line,
 * and the race goes on to its end.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest {

    @Test
    public void aNotQualifiedKeepsTheNextTrackLocked() throws Exception {
        Phone.championship(0);
        RaceSession race = race(0);
        // The four other cars reach 200 short of twice the track length, the player only 600
        // short, so all of them stay ahead of it.
        for (int i = 1; i < 5; i++) {
            drive(race, race.cars[i], 2 * race.getTrackLength() - 200);
        }
        drive(race, race.getPlayer(), 2 * race.getTrackLength() - 600);

        // With the player last, the results say not qualified and no unlocked record is written.
        assertTrue(finish("AB").startsWith("Results\nNot qualified. Try again!\n"));
        assertNull(GameUtils.readRecord("unlocked"));
        Phone.press("SOFT2");
        Phone.awaitMenu(7);
    }

    @Test
    public void bQualifiedOnEveryTrackWinsTheChampionship() throws Exception {
        Phone.championship(0);
        // Each qualified track leads to the next, so one championship covers all four in a row.
        for (int track = 1; track <= 4; track++) {
            RaceSession race = race(0);
            assertEquals(track, race.getTrack());
            // Only the player is moved, to 300 short of twice the track length, ahead of every
            // other car.
            drive(race, race.getPlayer(), 2 * race.getTrackLength() - 300);
            String results = finish("CD");
            if (track < 4) {
                assertTrue(results, results.startsWith("Results\nQualified! The next track is unlocked.\n"));
                assertEquals(track + 1, GameUtils.readRecord("unlocked")[0]);
                Phone.press("SOFT2");
            } else {
                assertTrue(results, results.startsWith("Results\nQualified! You have won the championship!\n"));
            }
        }
        // SOFT2 on the last results goes back to the main menu.
        Phone.press("SOFT2");
        Phone.awaitMenu(7);
    }

    @Test
    public void cSlowerThanTheBestTimeAsksNoName() throws Exception {
        // Track 1's saved record, kept to compare after the race.
        byte[] best = GameUtils.readRecord("highscore1");
        Phone.championship(0);
        // The race first runs to race time 6000, so the finish is too slow for a record; no name
        // is asked and highscore1 stays as it was.
        RaceSession race = race(6000);
        drive(race, race.getPlayer(), 2 * race.getTrackLength() - 300);
        // SOFT1 leaves the pause menu, and the race runs on to its end.
        Phone.press("SOFT1");

        Form results = (Form) Phone.await(Form.class, 20);
        assertEquals("Results", results.getTitle());
        assertArrayEquals(best, GameUtils.readRecord("highscore1"));
    }

    /** From the track's intro into its race, paused after the given race time. */
    private static RaceSession race(int time) throws Exception {
        Phone.await(ResultScreen.class, 10);
        Phone.press("SOFT2");
        RaceSession race = Phone.race();
        // Polls until the race clock reaches the given time; 0 pauses at once.
        while (race.getRaceTime() < time) {
            Thread.sleep(20);
        }
        Phone.press("SOFT1");
        Phone.await(OptionsList.class, 5);
        // The 300 ms let the pause take hold before the cars are moved.
        Thread.sleep(300);
        return race;
    }

    private static void drive(RaceSession race, Vehicle car, int distance) {
        int length = race.getTrackLength();
        while (car.getDistance() < distance) {
            // Positions wrap modulo the track length, so a full lap would land where it started;
            // steps of at most a third of a lap keep adding distance.
            int step = Math.min(length / 3, distance - car.getDistance());
            race.moveItem(car.getSegment(), (short) ((car.getPosition() + step) % length), car.getCenter());
        }
    }

    /** Back to the race, to its end; the name, where the time asks for one; the results. */
    private static String finish(String name) throws Exception {
        Phone.press("SOFT1");
        Form form = (Form) Phone.await(Form.class, 20);
        // Only a time fast enough for a record shows the name field first; otherwise this form
        // already holds the results.
        if (form.size() > 0 && form.get(0) instanceof TextField) {
            Phone.type(name);
            Phone.press("SOFT2");
            long end = System.currentTimeMillis() + 10000;
            // After the name is confirmed, the screen is polled by its title for up to 10 s until
            // the results appear.
            while (!"Results".equals(Phone.screen().getTitle()) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            form = (Form) Phone.screen();
        }
        return Phone.text(form);
    }
}
