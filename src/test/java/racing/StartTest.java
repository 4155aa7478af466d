package racing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
@EmulatorRunner.Locale("de")
public class StartTest {

    /** Job 1: two slides, then the main menu in the language of the phone's locale. */
    @Test
    public void splashThenMainMenuInThePhonesLanguage() throws Exception {
        // The first slide is checked by its logo color at the center.
        Phone.await(SplashCanvas.class, 10);
        assertEquals("ms_logo", 0xc82828, Phone.pixel(88, 88));
        // The second slide's color at the bottom.
        Phone.awaitPixel(88, 170, 0x2828aa, 5);
        assertEquals("menubackground behind psrcr3d_logo", 0x467850, Phone.pixel(88, 20));

        GameScreen menu = Phone.awaitMenu(7);
        // The German title under the de locale.
        assertEquals("Meisterschaft", menu.getString(0));
    }
}
