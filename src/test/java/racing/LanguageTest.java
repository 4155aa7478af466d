/*
 * Runs the game with the phone's locale set to Japanese, for which no language pack exists, and
 * checks how the language is chosen. Methods run in name order, so the language menu test, which
 * loads a pack, comes before the detection test.
 */
package racing;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(EmulatorRunner.class)
@EmulatorRunner.Locale("ja")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {

    /** Job 2: no pack for the locale, so the language menu comes first; its choice loads that pack. */
    @Test
    public void aLanguageMenuWhenNoPackMatches() throws Exception {
        // State 8 is the language menu; six presses down select entry 6.
        GameScreen menu = Phone.awaitMenu(8);
        Phone.press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");

        Phone.awaitMenu(7);
        assertEquals(6, GameScreen.languageIndex);
        // Item 1 of the main menu now shows the chosen pack's text.
        assertEquals("Carrera simple", menu.getString(1));
    }

    @Test
    public void bLocaleChoosesThePack() throws Exception {
        GameScreen menu = Phone.awaitMenu(7);
        Locale.setDefault(new Locale("pt"));
        menu.detectLanguage();
        assertEquals(3, GameScreen.languageIndex);
        Locale.setDefault(new Locale("en"));
        menu.detectLanguage();
        assertEquals(0, GameScreen.languageIndex);
        Locale.setDefault(new Locale("ja"));
        menu.detectLanguage();
        // A locale with no pack gives -1.
        assertEquals(-1, GameScreen.languageIndex);
    }
}
