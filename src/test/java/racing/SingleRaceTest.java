/*
 * Sets the stored unlock record to 2 and drives the emulated phone through the menus to
 * single-race track selection. It checks that locked tracks are drawn struck through and can't be
 * reached, then finishes a race and checks the result.
 */
package racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class SingleRaceTest {

    /** Job 5: locked tracks struck through and out of reach; one lap on an unlocked one, then the menu. */
    @Test
    public void singleRaceOnAnUnlockedTrack() throws Exception {
        GameUtils.writeRecord("unlocked", new byte[] {2});
        GameScreen menu = Phone.awaitMenu(7);
        Phone.choose(1);
        Phone.awaitMenu(1);
        Phone.choose(0);
        Phone.awaitMenu(33);
        int struck = 0;
        // Polls up to 50 frames because drawing can lag; resetting struck each pass means only one
        // frame with exactly four red pixels in column 88 ends the loop.
        for (int i = 0; i < 50 && struck != 4; i++) {
            int[] column = Phone.column(88);
            struck = 0;
            for (int y = 0; y < column.length; y++) {
                if (column[y] == 0xff0000) {
                    struck++;
                }
            }
        }
        assertEquals("two lines across each of two locked tracks", 4, struck);
        Phone.press("DOWN", "DOWN", "DOWN");
        // After three DOWN presses the cursor is still at 1, so it never lands on a locked track.
        assertEquals(1, menu.levelCursor);

        Phone.press("SELECT");
        RaceSession race = Phone.race();
        assertEquals(2, race.getTrack());
        Phone.press("8");
        Phone.await(GameScreen.class, 60);
        Phone.awaitMenu(7);
        int distance = race.getPlayer().getDistance();
        // The distance must be at least one lap and under two.
        assertTrue(distance >= race.getTrackLength() && distance < 2 * race.getTrackLength());
    }
}
