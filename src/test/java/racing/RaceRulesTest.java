/*
 * Checks race rules on a RaceSession built directly instead of through the menus. race() starts
 * one, stops its thread and steps it past the countdown. tick() then calls the private tick method
 * by reflection a set number of times. Tests place cars and items with moveItem, appendItem and
 * addCar, set a held pick-up by its type number, and read positions, speeds and item types back.
 * find and findType look items up by position or by type and return -1 when there is none.
 */
package racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules of a race, tick by tick: the race is started as the game starts it, its own thread is
 * stopped, and the test runs its ticks and calls what the race's keys call.
 */
@RunWith(EmulatorRunner.class)
public class RaceRulesTest {

    /**
     * Track item types; the pick-up types 12 to 16 appear as bare numbers in the tests.
     */
    private static final short OBSTACLE = 20, BUMP = 21, MINE = 19, ROCKET = 8, EXPLOSION = 9;

    @Test
    public void distanceAcrossTheLineAndPlaces() throws Exception {
        RaceSession race = race();
        PlayerCar player = race.getPlayer();
        int length = race.getTrackLength();
        assertEquals("behind the four others at the start", 5, race.getRank());

        // A player placed 100 before the end of the lap has distance -100, so it has not crossed
        // the line yet; 400 past the line gives 400.
        race.moveItem(player.getSegment(), (short) (length - 100), (short) 0);
        assertEquals(-100, player.getDistance());
        race.moveItem(player.getSegment(), (short) 400, (short) 0);
        assertEquals(400, player.getDistance());
        // Rank is the number of cars ahead plus one: two cars ahead give 3.
        assertEquals("two cars at 500 ahead", 3, race.getRank());
        // addCar puts the Rocket among the cars, yet getRank must leave it out.
        race.addCar(new Rocket(0), (short) 450, (short) 0, ROCKET);
        assertEquals("a rocket takes no place", 3, race.getRank());
    }

    @Test
    public void obstacleStopsUntilTheCarRecoversPastIt() throws Exception {
        RaceSession race = race();
        PlayerCar player = race.getPlayer();
        // After 10 ticks the car stands at 298, 2 short of the obstacle at 300, with speed 0; 10
        // more ticks let it recover and pass.
        race.appendItem((short) 300, (short) 0, OBSTACLE);
        tick(race, 10);
        assertEquals(298, player.getPosition());
        assertEquals(0, player.getSpeed());
        tick(race, 10);
        assertTrue(player.getPosition() > 300);
    }

    @Test
    public void bumpHalvesTheSpeedUntilTheCarSteersAway() throws Exception {
        RaceSession race = race();
        PlayerCar player = race.getPlayer();
        // On the bump the car stays at 400 with its speed halved to 30 until setTurn steers it
        // off, and only then does it move on.
        race.appendItem((short) 400, (short) 0, BUMP);
        tick(race, 9);
        assertEquals(400, player.getPosition());
        assertEquals(30, player.getSpeed());
        tick(race, 5);
        assertEquals(400, player.getPosition());
        player.setTurn(1);
        tick(race, 5);
        assertTrue(player.getPosition() > 400);
    }

    @Test
    public void carRunningIntoAnotherLosesHalfItsSpeed() throws Exception {
        RaceSession race = race();
        PlayerCar player = race.getPlayer();
        // toggleFast selects the high gear; 16 ticks bring the speed to 120.
        player.toggleFast();
        tick(race, 16);
        assertEquals(120, player.getSpeed());
        Vehicle ahead = race.cars[1];
        // Car 1 is put 200 ahead in the player's own lane so that the player runs into it.
        race.moveItem(ahead.getSegment(), (short) (player.getPosition() + 200), player.getCenter());
        int speed = player.getSpeed();
        // Ticks one at a time, at most 20, until the speed first drops below 120; by then it must
        // be at most half, and the player must not have passed the other car.
        for (int i = 0; i < 20 && speed >= 120; i++) {
            tick(race, 1);
            speed = player.getSpeed();
        }
        assertTrue(speed <= 60 && player.getPosition() <= ahead.getPosition());
    }

    @Test
    public void pickUpOnlyWithNoneHeld() throws Exception {
        RaceSession race = race();
        PlayerCar player = race.getPlayer();
        // Two boxes of types 12 and 13, 50 apart; the first fills the empty slot, so the second is
        // passed over.
        race.appendItem((short) 300, (short) 0, (short) 12);
        race.appendItem((short) 350, (short) 0, (short) 13);
        tick(race, 10);
        assertEquals(12, player.getPickup());
        assertEquals("taken, the box waits empty for its next pick-up", 10, race.getItemType(find(race, 300)));
        assertEquals(13, race.getItemType(find(race, 350)));

        race.removeItem(find(race, 300));
        // Enough ticks, at 150 per tick, for the box timer to run out, which would bring back a
        // box that had not been removed.
        tick(race, (Integer) Phone.field(race, "itemDuration") / 150 + 1);
        assertEquals("a removed box takes its timer along", -1, find(race, 300));
        assertEquals(13, race.getItemType(find(race, 350)));
    }

    @Test
    public void boostAndImmunity() throws Exception {
        RaceSession race = race();
        PlayerCar player = race.getPlayer();
        // Setting item directly stands in for a collected pick-up; useItem then spends it.
        player.item = 12;
        player.useItem();
        // After 19 ticks the boost still holds the speed above the gear's 120; one tick more ends
        // it and clears the slot.
        tick(race, 19);
        assertTrue(player.isBoosting() && player.getSpeed() > 120);
        tick(race, 1);
        assertEquals("a used boost is gone", -1, player.getPickup());

        race = race();
        player = race.getPlayer();
        // With type 13 in use, the car drives through an obstacle added afterwards and keeps
        // moving.
        player.item = 13;
        player.useItem();
        race.appendItem((short) 300, (short) 0, OBSTACLE);
        tick(race, 12);
        assertTrue(player.getPosition() > 300 && player.getSpeed() > 0);
    }

    @Test
    public void mineStopsTheCarBehind() throws Exception {
        RaceSession race = race();
        PlayerCar player = race.getPlayer();
        tick(race, 8);
        Vehicle behind = race.cars[1];
        // Car 1 goes 40 behind the player, where the dropped mine catches it on the next tick.
        race.moveItem(behind.getSegment(), (short) (player.getPosition() - 40), (short) 0);
        player.item = 14;
        player.useItem();
        tick(race, 1);
        assertEquals(0, behind.getSpeed());
        assertEquals("the mine went off", -1, findType(race, MINE));
        assertEquals(-1, player.getPickup());
    }

    @Test
    public void rocketHitsACarAheadOrExplodesWhenItsTimeRunsOut() throws Exception {
        RaceSession race = race();
        PlayerCar player = race.getPlayer();
        tick(race, 8);
        Vehicle ahead = race.cars[1];
        // Car 1 goes 700 ahead in lane 0 for the rocket to chase.
        race.moveItem(ahead.getSegment(), (short) (player.getPosition() + 700), (short) 0);
        player.item = 15;
        player.useItem();
        tick(race, 1);
        // The fired rocket takes slot 5, after the player and the four other cars.
        Vehicle rocket = race.cars[5];
        assertTrue(rocket instanceof Rocket);
        // Up to 20 ticks until the rocket stops the car ahead; the rocket's item then shows an
        // explosion, and 4 ticks later slot 5 is empty.
        for (int i = 0; i < 20 && ahead.getSpeed() > 0; i++) {
            tick(race, 1);
        }
        assertEquals(0, ahead.getSpeed());
        assertEquals(EXPLOSION, race.getItemType(rocket.getSegment()));
        tick(race, 4);
        assertNull(race.cars[5]);

        race = race();
        player = race.getPlayer();
        player.item = 15;
        player.useItem();
        tick(race, 1);
        rocket = race.cars[5];
        // With no car to hit, the rocket is still a rocket 65 ticks after its first tick and
        // explodes one tick later.
        tick(race, 65);
        assertEquals(ROCKET, race.getItemType(rocket.getSegment()));
        tick(race, 1);
        assertEquals(EXPLOSION, race.getItemType(rocket.getSegment()));
    }

    @Test
    public void reversedSteering() throws Exception {
        RaceSession race = race();
        PlayerCar player = race.getPlayer();
        player.item = 16;
        player.useItem();
        // After type 16, a positive turn must move the center below 0, the reverse of normal
        // steering.
        player.setTurn(1);
        tick(race, 3);
        assertTrue(player.getCenter() < 0);
    }

    /** Track 1 with Lena, after the countdown; the player starts at 100 in lane 0, the others at 300 and 500. */
    private static RaceSession race() throws Exception {
        // Waits until the game has loaded its resources before building a race.
        while (GameUtils.resources == null) {
            Thread.sleep(50);
        }
        RaceSession race = new RaceSession(1, 1, "/tracks/", "/");
        race.startRace(1, 0);
        // Stopping the race thread and waiting 300 ms leaves the test's reflective ticks as the
        // only thing that moves the race.
        race.requestStop();
        Thread.sleep(300);
        // 21 ticks bring the race past the countdown.
        tick(race, 21);
        return race;
    }

    private static void tick(RaceSession race, int ticks) throws Exception {
        // tick is private, so reflection opens it before each run of calls.
        Method tick = RaceSession.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        for (int i = 0; i < ticks; i++) {
            tick.invoke(race);
        }
    }

    /**
     * Returns the first item index at that position, or -1 when there is none.
     */
    private static int find(RaceSession race, int position) {
        for (int i = 0; i < race.getItemCount(); i++) {
            if (race.getItemPosition(i) == position) {
                return i;
            }
        }
        return -1;
    }

    private static int findType(RaceSession race, int type) {
        for (int i = 0; i < race.getItemCount(); i++) {
            if (race.getItemType(i) == type) {
                return i;
            }
        }
        return -1;
    }
}
