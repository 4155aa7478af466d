package racing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class ExitTest {

    /** Job 11: Exit destroys the MIDlet; the host takes the screen and the menu loop stands still. */
    @Test
    public void exit() throws Exception {
        GameScreen menu = Phone.awaitMenu(7);
        Phone.press("SOFT1", "SELECT");
        Phone.awaitMenu(6);
        // An unchanged tickCount after 500 ms shows that the menu loop has stopped.
        Object ticks = Phone.field(menu, "tickCount");
        Thread.sleep(500);
        assertEquals(ticks, Phone.field(menu, "tickCount"));
    }
}
