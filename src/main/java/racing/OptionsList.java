/*
 * Builds an implicit menu whose first two rows switch sound and vibration through GameUtils.sound,
 * plus a quit row only when a race session is given. refreshLabels rewrites both row texts from
 * the current settings and copies the flags into the GameScreen; it runs after construction and
 * after each toggle. The select command acts on the selected row index. Back returns to the
 * previous screen and restarts any held session.
 */
package racing;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The options menu with the sound and vibration switches.
 */
public class OptionsList extends List implements CommandListener {

    /**
     * Row positions set in the constructor; -1 marks a row that was never added.
     */
    private int soundIndex, vibrationIndex, quitIndex;
    private Command backCommand, selectCommand;
    private Displayable previous;
    private RaceSession callback;
    private GameScreen texts;

    /**
     * Each label is getString(11) or getString(13), a space, then getString(14) when the setting
     * is on or getString(15) when off.
     */
    private void refreshLabels() {
        StringBuffer buffer;
        String state;

        state = GameUtils.sound.isSoundEnabled() ? texts.getString(
            14) : texts.getString(15);
        buffer = new StringBuffer().append(texts.getString(11));
        buffer.append(" ").append(state);
        set(soundIndex, buffer.toString(), null);
        // Keeps the screen's copy of the flag in step with the setting.
        texts.soundEnabled = GameUtils.sound.isSoundEnabled();

        state =
            GameUtils.sound.isVibrationEnabled() ? texts.getString(14) : texts.getString(15);
        buffer =
            new StringBuffer().append(texts.getString(13));
        buffer.append(" ").append(state);
        set(vibrationIndex, buffer.toString(), null);
        texts.vibrationEnabled = GameUtils.sound.isVibrationEnabled();
    }

    /**
     * Create the options list.
     *
     * @param previous The screen to return to.
     * @param callback The race to resume, or null.
     * @param resources The screen that supplies the texts.
     */
    public OptionsList(Displayable previous, RaceSession callback, GameScreen resources) {
        super(resources.getString(3), Choice.IMPLICIT);

        this.previous = previous;
        this.callback = callback;
        this.texts = resources;

        soundIndex = -1;
        vibrationIndex = -1;
        quitIndex = -1;

        backCommand =
            new Command(texts.getString(66),
            Command.BACK, 1);
        selectCommand =
            new Command(texts.getString(67),
            Command.ITEM, 1);

        addCommand(backCommand);
        addCommand(selectCommand);

        int i = 0;
        // Rows are appended blank first so refreshLabels can fill them by index: sound is row 0,
        // vibration row 1.
        append("", null);
        soundIndex = i++;
        append("", null);
        vibrationIndex = i++;
        refreshLabels();

        // With a session, the quit row becomes row 2.
        if (callback != null) {
            append(texts.getString(16), null);
            quitIndex = i++;
        }

        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (d == this && c == selectCommand) {
            int selected = getSelectedIndex();
            if (selected == soundIndex) {
                boolean enabled = GameUtils.sound.isSoundEnabled();
                GameUtils.sound.setSoundEnabled(!enabled);
                refreshLabels();
            } else if (selected == vibrationIndex) {
                boolean enabled = GameUtils.sound.isVibrationEnabled();
                GameUtils.sound.setVibrationEnabled(!enabled);
                refreshLabels();
            } else if (selected == quitIndex) {
                // Stops the session before dropping it, then clears both references so they can be
                // collected by the gc call below.
                callback.stopAndWait();
                callback = null;
                previous = null;

                Thread.yield();
                System.gc();

                GameUtils.midlet.getDisplay().setCurrent(texts);
                texts.resume();
            }
        } else if (c == backCommand) {
            Display.getDisplay(GameUtils.midlet).setCurrent(previous);
            if (callback != null) {
                callback.start();
            }
        }
    }
}
