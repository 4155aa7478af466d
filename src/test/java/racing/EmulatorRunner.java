package racing;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts the game in MicroEmulator without a window (RMS in memory), as the host starts it,
 * and runs the test class as the MIDlet's class loader loads it, beside the game's classes.
 * That loader also makes its own copies of JUnit and MicroEmulator classes, so the test methods
 * are found on this side and the keys are handed in to {@link Phone} as a plain Consumer.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {

    /** The phone's language (microedition.locale); English when not given. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Locale {
        String value();
    }

    private final Class game;

    public EmulatorRunner(Class test) throws Exception {
        super(test);
        Locale locale = (Locale) test.getAnnotation(Locale.class);
        // Set before the emulator starts, so the MIDlet starts with this language.
        java.util.Locale.setDefault(new java.util.Locale(locale == null ? "en" : locale.value()));
        // MicroEmulator's EventDispatcher.put reads scheduledPaintEvent twice while its thread clears it
        // under another lock: a repaint can then throw a NullPointerException that ends the game's loop.
        // Paced paint events, as MicroEmulator's applet offers, leave a queued event in place meanwhile.
        EventDispatcher.maxFps = 30;
        // Test classes go on the MIDlet's classpath, so its loader can load the test class and
        // Phone.
        Headless.main(new String[] {"--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes",
            "--appclassloader", "delegating", "--propertiesjad", "target/racing.jad", "racing.Main"});
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // the accessors that reflection generates after a few calls extend this JDK class
        loader.disableClassPreporcessing("jdk.internal.reflect.MethodAccessorImpl");
        // The MIDlet loader's Phone is a different class from this side's Phone, so its field is
        // set through reflection. Consumer is a JDK class, so both sides share it.
        Class.forName("racing.Phone", true, loader).getField("keypad").set(null, new Keypad());
        // createTest instantiates this copy, the one loaded beside the game.
        game = Class.forName(test.getName(), true, loader);
    }

    protected Object createTest() throws Exception {
        return game.newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // The method is looked up by name on the reloaded class, because the
                    // FrameworkMethod belongs to this side's copy. Unwrapping lets assertion
                    // failures report as themselves.
                    game.getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }

    /** Presses and releases a button of the phone ("SOFT1", "UP", "5"), or types a character ("J"); "+5" only presses, "-5" only releases. */
    static class Keypad implements Consumer<String> {
        public void accept(String name) {
            // "+" clears up and "-" clears down; either prefix is stripped.
            boolean down = !name.startsWith("-"), up = !name.startsWith("+");
            if (!down || !up) {
                name = name.substring(1);
            }
            Device device = DeviceFactory.getDevice();
            J2SEInputMethod input = (J2SEInputMethod) device.getInputMethod();
            J2SEButton button = null;
            char c = '\0';
            // A button matched by name comes first. If several match, the last one wins.
            for (int i = 0; i < device.getButtons().size(); i++) {
                J2SEButton b = (J2SEButton) device.getButtons().elementAt(i);
                if (b.getName().equals(name)) {
                    button = b;
                }
            }
            // Otherwise, the button that types the character in the current input mode is used,
            // and the character is passed along.
            for (int i = 0; button == null && i < device.getButtons().size(); i++) {
                J2SEButton b = (J2SEButton) device.getButtons().elementAt(i);
                if (b.isChar(name.charAt(0), input.getInputMode())) {
                    button = b;
                    c = name.charAt(0);
                }
            }
            if (down) {
                input.buttonPressed(button, c);
            }
            if (up) {
                input.buttonReleased(button, c);
            }
        }
    }
}
