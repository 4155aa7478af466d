/*
 * Plays races through key presses and screen pixels in the emulator. Methods run in name order.
 * bPauseMenu reuses the race that aKeysAndHud leaves on screen and starts a new one only when none
 * is there. Colours are read from a fresh paint of the canvas through Phone.column.
 */
package racing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    /**
     * HUD colours as 0xRRGGBB, the form Phone.pixel returns with alpha masked off.
     */
    private static final int WHITE = 0xffffff, YELLOW = 0xffe600, LOW_GEAR = 0x00a000, HIGH_GEAR = 0xe60000;

    /** Job 6: the HUD, gear, the pick-up collected and used, steering. */
    @Test
    public void aKeysAndHud() throws Exception {
        RaceSession race = startRace();
        PlayerCar player = race.getPlayer();
        // Each HUD mark is awaited for up to 5 s at a fixed pixel while the race gets under way.
        Phone.awaitPixel(170, 4, YELLOW, 5);
        Phone.awaitPixel(2, 2, WHITE, 5);
        Phone.awaitPixel(150, 171, WHITE, 5);
        Phone.awaitPixel(5, 170, LOW_GEAR, 5);
        // Key 8 changes gear, and the indicator turns from the low to the high gear colour.
        Phone.press("8");
        Phone.awaitPixel(5, 170, HIGH_GEAR, 5);
        assertEquals(1, player.getGear());

        long end = System.currentTimeMillis() + 15000;
        // Up to 15 s of driving to collect a pick-up, which here must be either type 12 or type
        // 15.
        while (player.getPickup() == -1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        boolean boost = player.getPickup() == 12;
        assertTrue(boost || player.getPickup() == 15);
        Phone.awaitPixel(88, 168, boost ? 0xff8c00 : 0xdc0000, 5);
        // Key 2 uses the pick-up: type 12 sets isBoosting, type 15 puts a Rocket in slot 5.
        Phone.press("2");
        Thread.sleep(300);
        assertTrue(boost ? player.isBoosting() : race.cars[5] instanceof Rocket);

        short lane = player.getCenter();
        // Holding 6 for 600 ms must leave the car at a larger center.
        Phone.press("+6");
        Thread.sleep(600);
        Phone.press("-6");
        assertTrue(player.getCenter() > lane);
    }

    /** Job 7: the pause menu stops the race, switches sound and vibration, goes back, quits. */
    @Test
    public void bPauseMenu() throws Exception {
        RaceSession race = Phone.screen() instanceof RaceCanvas ? Phone.race() : startRace();
        Phone.press("SOFT1");
        List pause = (List) Phone.await(OptionsList.class, 5);
        // The race time is read with the pause menu up, and it must not change while paused.
        int time = race.getRaceTime();
        // SOFT2 toggles the highlighted entry, first sound and then vibration, so both end off and
        // are saved as {0, 0}.
        Phone.press("SOFT2", "DOWN", "SOFT2");
        assertEquals("Sound off", pause.getString(0));
        assertEquals("Vibration off", pause.getString(1));
        assertArrayEquals(new byte[] {0, 0}, GameUtils.readRecord("sound_vibra"));
        assertEquals(time, race.getRaceTime());

        // SOFT1 resumes the race; 500 ms later the race time must have grown.
        Phone.press("SOFT1");
        Phone.await(RaceCanvas.class, 5);
        Thread.sleep(500);
        assertTrue(race.getRaceTime() > time);

        Phone.press("SOFT1");
        Phone.await(OptionsList.class, 5);
        // The third entry quits to the main menu.
        Phone.press("DOWN", "DOWN", "SOFT2");
        Phone.awaitMenu(7);
    }

    /** The host closes the MIDlet in a race: the race ends once and lets Main go of it. */
    @Test
    public void cClosedInARace() throws Exception {
        RaceSession race = startRace();
        Thread.sleep(500);
        // After the host closes the MIDlet, Main's components must no longer hold the race.
        GameUtils.midlet.destroyApp(true);
        assertFalse(Arrays.asList((Object[]) Phone.field(GameUtils.midlet, "components")).contains(race));
    }

    private static RaceSession startRace() throws Exception {
        // Starts a championship with driver 0; SOFT2 then leaves the intro for the race.
        Phone.championship(0);
        Phone.press("SOFT2");
        return Phone.race();
    }
}
