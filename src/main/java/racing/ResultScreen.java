/*
 * Shows the screens around a race. In mode 1 it first presents the track with its stored best
 * result and waits for continue, which starts the race. It listens to the race, and on exit runs
 * on the UI thread to return to the menu, or to prompt for a name when the best time is beaten and
 * save it, then show the outcome, unlock the next track and offer that track as a new
 * ResultScreen. The stage field picks what run does: 1 after the race ends or a name is entered, 2
 * to start the race.
 */
package racing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ResultScreen extends Form implements CommandListener,
		GameListener, Runnable {

	private Command continueCommand;

	private int mode, playerIndex;

	private RaceSession race;

	private boolean busy = false;

	private Form resultForm;

	private Form nameForm;

	private TextField nameField;
	
	/**
	 * Stays -1 if info.bin cannot be read.
	 */
	private int bestTime = -1;

	private String bestPlayer;

	private int bestDriver;

	private short trackNameId;

	private String trackName;

	private int stage;

	public GameScreen strings;

	public ResultScreen(int mode, int player, RaceSession race, GameScreen strings) {
		super(strings.getString(0));
		this.mode = mode;
		this.playerIndex = player;
		this.race = race;
		this.strings = strings;

		race.addListener(this);
		GameUtils.midlet.addComponent(race);
		continueCommand = new Command(strings.getString(67),Command.OK, 1);

		try {
			// info.bin holds a name id and the track name, then a default best name, time and
			// driver. A saved highscore record replaces the name part, and time and driver are
			// then read from whichever stream is open. Records use a UTF name, an int time and a
			// byte driver, the layout run writes.
			DataInputStream datainputstream = new DataInputStream(ResourceLoader.openResource(new StringBuffer().append("/tracks/").append(race.getTrack()).append("/info.bin").toString()));
			this.trackNameId = datainputstream.readShort();
			this.trackName = new String(ResourceLoader.readChars(datainputstream));
			byte[] record = GameUtils.readRecord(new StringBuffer().append("highscore").append(race.getTrack()).toString());
			if (record != null) {
				datainputstream.close();
				datainputstream = new DataInputStream(new ByteArrayInputStream(record));
				this.bestPlayer = datainputstream.readUTF();
			} else {
				this.bestPlayer = new String(ResourceLoader.readChars(datainputstream));
			}
			this.bestTime = datainputstream.readInt();
			this.bestDriver = datainputstream.readByte();
			datainputstream.close();
		} catch (IOException _ex) {
		}
		switch (mode) {
		default:
			break;

		case 1:
			addCommand(continueCommand);
			this.append(strings.getString(31 + race.getTrack() - 1));
			this.appendResult(this);
			// The next track exists if its settings file opens; a null stream or an IOException
			// marks this as the last track.
			String s = new StringBuffer().append("/tracks/").append(race.getTrack() + 1).append('/').append(RaceSession.settingsFile).toString();
			boolean lastTrack;
			try {
				InputStream next = ResourceLoader.openResource(s);
				lastTrack = next == null;
				if (!lastTrack) {
					next.close();
				}
			} catch (IOException ioexception) {
				lastTrack = true;
			}
			if (!lastTrack) {
				this.append(strings.getString(39));
			} else {
				this.append(strings.getString(38));
			}
			this.setCommandListener(this);
			break;

		case 2:
			// busy blocks the continue command on this form in mode 2.
			busy = true;
			break;
		}
	}

	public void onEnter(RaceLoop loop) {
	}

	public void onExit(RaceLoop loop) {
		this.stage = 1;
		GameUtils.midlet.getDisplay().callSerially(this);
	}

	private void appendResult(Form form) {
		if (bestTime != -1) {
			form.append(new StringBuffer().append(strings.getString(2)).append('\n').toString());
			form.append(new StringBuffer().append(GameUtils.formatTime(bestTime)).append('\n').toString());
			form.append(new StringBuffer().append(bestPlayer).append(": ").toString());
			form.append(new StringBuffer().append(getBestDriverName()).append("\n").toString());
		}
	}

	/**
	 * Driver indexes 0 to 3 map to strings 25, 27, 26 and 24; any other index maps to 28.
	 */
	public String getBestDriverName() {
		int i;
		if (bestDriver == 0) {
			i = 25;
		} else if (bestDriver == 1) {
			i = 27;
		} else if (bestDriver == 2) {
			i = 26;
		} else if (bestDriver == 3) {
			i = 24;
		} else {
			i = 28;
		}
		return strings.getString(i);
	}

	public void run() {
		if (stage == 2) {
			race.startRace(mode, playerIndex);
			return;
		}
		if (stage != 1) {
			throw new RuntimeException();
		}
		// A race stopped early, or mode 2, just returns to the menu screen and unpauses it.
		if (!race.isFinished() || mode == 2) {
			GameUtils.midlet.getDisplay().setCurrent(GameUtils.resources);
			GameUtils.midlet.endLoading();
			GameUtils.resources.paused = false;
			return;
		}
		// A bestTime of -1 never beats a race time. The first pass builds the name form, prefilled
		// from the lastplayer record, and returns. commandAction reruns stage 1 once a name is
		// given, and the second pass saves the record.
		if (this.race.isFinished() && this.bestTime > race.getRaceTime()) {
			if (nameField == null) {
				GameUtils.sound.playSound(6, false);
				this.nameForm = new Form(strings.getString(59));
				this.nameForm.setCommandListener(this);
				byte[] record = GameUtils.readRecord("lastplayer");
				String s = null;
				if (record != null) {
					try {
						s = new DataInputStream(new ByteArrayInputStream(record)).readUTF();
					} catch (IOException _ex) {
					}
				}
				nameField = new TextField(strings.getString(50), s, 16,TextField.ANY);
				this.nameForm.append(this.nameField);
				this.nameForm.addCommand(this.continueCommand);
				GameUtils.midlet.getDisplay().setCurrent(this.nameForm);
				GameUtils.midlet.endLoading();
				return;
			}
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			try {
				this.bestPlayer = this.nameField.getString();
				this.bestTime = race.getRaceTime();
				// The player's item type is its driver index, set when startRace added the car.
				this.bestDriver = race.getItemType(race.getPlayer().getSegment());
				dataoutputstream.writeUTF(this.bestPlayer);
				dataoutputstream.writeInt(this.bestTime);
				dataoutputstream.writeByte(this.bestDriver);
				dataoutputstream.close();
				GameUtils.writeRecord(new StringBuffer().append("highscore").append(race.getTrack()).toString(), bytearrayoutputstream.toByteArray());
			} catch (IOException _ex) {
			}
		}
		this.resultForm = new Form(this.strings.getString(56));
		RaceSession nextRace = null;
		int i = race.getTrack() + 1;
		try {
			// Loading the next track also checks that it exists, since the constructor throws when
			// its segments file is missing.
			nextRace = new RaceSession(1, i, "/tracks/", "/");
		} catch (IOException _ex) {
		}
		// A rank at or below unlockRank qualifies: unlockRank 3 accepts ranks 1 to 3.
		boolean qualified = race.getUnlockRank() >= race.getRank();
		if (qualified) {
			GameUtils.sound.playSound(10, false);
		}
		String s;
		if (nextRace != null) {
			if (qualified) {
				s = strings.getString(48);
			} else {
				s = strings.getString(49);
				GameUtils.resources.paused = false;
			}
		} else if (qualified) {
			s = strings.getString(47);
			GameUtils.resources.paused = false;
		} else {
			s = strings.getString(43);
			GameUtils.resources.paused = false;
		}
		this.resultForm.append(new StringBuffer().append(s).append("\n\n").toString());

		this.resultForm.append(new StringBuffer().append(strings.getString(59)).append('\n').toString());
		this.resultForm.append(new StringBuffer().append(GameUtils.formatTime(race.getRaceTime())).append('\n').toString());
		this.appendResult(this.resultForm);
		if (nextRace != null && qualified) {
			// The first byte of the unlocked record holds the highest track opened, and it only
			// grows.
			byte unlocked[] = GameUtils.readRecord("unlocked");
			if (unlocked == null) {
				unlocked = new byte[1];
			}
			if (unlocked[0] < i) {
				unlocked[0] = (byte) i;
				GameUtils.writeRecord("unlocked", unlocked);
			}
		}
		this.resultForm.addCommand(this.continueCommand);
		this.resultForm.setCommandListener(this);
		GameUtils.midlet.getDisplay().setCurrent(this.resultForm);
		GameUtils.midlet.endLoading();
		// Keeps the next race only when qualified, so continue on the result form can offer it.
		this.race = qualified ? nextRace : null;
	}

	public void commandAction(Command command, Displayable displayable) {
		// Continue on the result form opens a screen for the next race, or returns to the menu.
		if (displayable == resultForm && command == continueCommand) {
			if (race != null) {
				GameUtils.midlet.getDisplay().setCurrent(new ResultScreen(mode, playerIndex, race, strings));
			} else {
				GameUtils.midlet.getDisplay().setCurrent(GameUtils.resources);
			}

		} else if (displayable == this && command == continueCommand && !busy) {
			busy = true;
			GameUtils.midlet.beginLoading();
			stage = 2;
			GameUtils.midlet.getDisplay().callSerially(this);
		} else if (displayable == nameForm && command == continueCommand) {
			// An empty name shows an alert and keeps the form open.
			if (nameField.size() == 0) {
				Alert alert = new Alert(null, strings.getString(50),null, AlertType.ERROR);
				GameUtils.midlet.getDisplay().setCurrent(alert, nameForm);
				return;
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(out);
				dataoutputstream.writeUTF(nameField.getString());
				dataoutputstream.close();
				GameUtils.writeRecord("lastplayer", out.toByteArray());
			} catch (IOException ioexception) {
			}
			Display display = GameUtils.midlet.getDisplay();
			GameUtils.midlet.beginLoading();
			// After saving the name as lastplayer, this reruns stage 1 so that run stores the
			// highscore.
			display.setCurrent(this);
			stage = 1;
			display.callSerially(this);
		}
	}

}
