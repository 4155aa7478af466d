package racing;

import java.lang.reflect.Field;
import java.util.function.Consumer;


import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * What a user does with the phone: presses its keys and looks at its screen.
 */
public class Phone {

    /** Set by {@link EmulatorRunner}: presses a button of the emulated phone. */
    public static Consumer<String> keypad;

    /** Presses and releases each button in turn ("SOFT1", "UP", "SELECT", "2"); "+6" holds 6 down, "-6" lets it go. */
    public static void press(String... buttons) throws InterruptedException {
        for (int i = 0; i < buttons.length; i++) {
            keypad.accept(buttons[i]);
            // Each button is followed by a 100 ms pause.
            Thread.sleep(100);
        }
    }

    /** Chooses an item of the menu on screen: up to its top, down to the item, select. */
    public static void choose(int item) throws InterruptedException {
        // Six UPs reach the top from any item up to 6.
        press("UP", "UP", "UP", "UP", "UP", "UP");
        for (int i = 0; i < item; i++) {
            press("DOWN");
        }
        press("SELECT");
    }

    /** From the main menu into a championship with the driver: the first track's intro. */
    public static ResultScreen championship(int driver) throws InterruptedException {
        awaitMenu(7);
        choose(0);
        awaitMenu(0);
        choose(driver);
        return (ResultScreen) await(ResultScreen.class, 10);
    }

    /** Types a text, a key a character. */
    public static void type(String text) throws InterruptedException {
        for (int i = 0; i < text.length(); i++) {
            press(text.substring(i, i + 1));
        }
    }

    public static Displayable screen() {
        return GameUtils.midlet.getDisplay().getCurrent();
    }

    /** Waits until the screen is of the given class, and returns it. */
    public static Displayable await(Class screen, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Polls every 20 ms. The check after the loop still accepts a match made at the deadline.
        while (!screen.isInstance(screen()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (!screen.isInstance(screen())) {
            throw new AssertionError("no " + screen.getName() + " within " + seconds + " s, but " + screen());
        }
        return screen();
    }

    /** Waits until the menu loop shows the given state (the main menu is 7). */
    public static GameScreen awaitMenu(int state) throws InterruptedException {
        GameScreen menu = (GameScreen) await(GameScreen.class, 10);
        long end = System.currentTimeMillis() + 5000;
        // The menu state is static, so it is read without the screen instance.
        while (GameScreen.currentState != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (GameScreen.currentState != state) {
            throw new AssertionError("menu state " + GameScreen.currentState + ", not " + state);
        }
        // Waits a further 200 ms after the state is reached.
        Thread.sleep(200);
        return menu;
    }

    /** The texts of a form, one line an item. */
    public static String text(Form form) {
        // The title comes first. Only StringItems add lines; text fields and other items are
        // skipped.
        StringBuffer text = new StringBuffer(form.getTitle()).append('\n');
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** The colours (0xRRGGBB) of a column of the canvas on screen, as the canvas paints it. */
    public static int[] column(int x) {
        // Paints a fresh 176x176 image instead of reading the display. Alpha is masked off below.
        Image shot = Image.createImage(176, 176);
        ((GameCanvas) screen()).paint(shot.getGraphics());
        int[] rgb = new int[176];
        shot.getRGB(rgb, 0, 1, x, 0, 1, 176);
        for (int y = 0; y < rgb.length; y++) {
            rgb[y] &= 0xffffff;
        }
        return rgb;
    }

    /** The colour (0xRRGGBB) of a pixel of the canvas on screen. */
    public static int pixel(int x, int y) {
        return column(x)[y];
    }

    /** Waits until a pixel of the canvas on screen has the colour. */
    public static void awaitPixel(int x, int y, int rgb, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (pixel(x, y) != rgb && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (pixel(x, y) != rgb) {
            throw new AssertionError("pixel " + x + "," + y + " is " + Integer.toHexString(pixel(x, y)));
        }
    }

    /** The race on screen. */
    public static RaceSession race() throws Exception {
        // Reads the canvas's private game field.
        return (RaceSession) field(await(RaceCanvas.class, 10), "game");
    }

    /** A field of the game's that no member hands out. */
    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the owner's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
