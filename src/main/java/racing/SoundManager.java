package racing;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Класс для звуков и вибрации в игре. Настройки хранятся в RMS.
 */
public class SoundManager implements PlayerListener
{
	
	private int playState;

	
	/**
	 * The array index is the sound number given to playSound. The 11 entries match the 11 player
	 * slots.
	 */
	private static String[] soundFiles = 
	{
		"/sound/COLLISION_OBSTACLE.mid",
		"/sound/COLLISION_MISSILE.mid",
		"/sound/COLLISION_BOUNDARY.mid",
		"/sound/COLLISION_OPPONENT.mid",
		"/sound/COUNTDOWN.mid",
		"/sound/GOAL.mid",
		"/sound/HIGHSCORE.mid",
		"/sound/POWERUP_COLLECT.mid",
		"/sound/POWERUP_ACTIVATE.mid",
		
		"/sound/melody.mid",
		
		"/sound/QUALIFIED.mid",
	};
	
	/** имя настройки звука */
	private static String settingsKey = "sound_vibra";	
	/** плееры звуков */
	private static Player[] players;
	/** номер текущего трека */
	private static int currentTrack = 0;	
	/** инстанс класса SoundManager */
	private static SoundManager instance = null;
	/** флаг - включен ли звук */
	private static boolean soundEnabled = true;
	/** флаг - включена ли вибра */
	private static boolean vibrationEnabled = true;
	
	/**
	 * Constructor - loads settings and prepares the player slots.
	 */
	protected SoundManager() 
	{
		// Try loading settings first
		try {
				// Record layout: byte 0 is sound and byte 1 is vibration, with 1 meaning on. No
				// record keeps both on. Any exception, including a record shorter than two bytes,
				// leaves the flags not yet read at their defaults.
				byte[] data = GameUtils.readRecord(settingsKey);

				if(data!=null)	
				{
					// extract data from the settings record
					SoundManager.soundEnabled = (data[0])==(byte)1;
					SoundManager.vibrationEnabled = (data[1])==(byte)1;				
				}	
				System.out.println("Settings Loaded");
		}
		catch (Exception e) 
		{
				System.out.println("*** RMS broken! : " + e + " ***"); 
		}


	
		// Try initializing Players for all Sound tracks
		playState = 0;
		
		try {
				// Slots start empty, and loadPlayers fills them.
				players = new Player[11];
				for (int i = 0; i < 11; i++)
				{
					players[i] = null;
				}
			    // Report availability of sound 
			    System.out.println("Sound support available");
		} catch (Exception e) 
		{
				// report un-availability of sound 
		}
	}
	
	/**
	 * Retrieves the instance of the SoundManager
	 */
	public static SoundManager getInstance() {
		// create the instance of SoundManager, if needed
		if(instance==null) 
		{
			instance = new SoundManager();
		}
		
		return instance;
	}
	
	
	/** play the sound */
	public void playSound(int soundNum, boolean resuming) 
	{
        // nothing is played if sound is off, for sound 9 or while track 4 is current
		if (!soundEnabled || soundNum == 9 || currentTrack == 4) return;
        
		try 
		{
			// A slot that was never loaded, or an index out of range, throws here and the sound is
			// skipped.
			players[soundNum].start();
		} 
		catch (Exception e)
		{
	        // do nothing because it is not critical part
		}
	}
	
	/**
	 * Turns sound on and off
	 * @param soundEnabled Sound status
	 */
	public void setSoundEnabled(boolean soundEnabled) 
	{
		// Both flags are always written, in the layout the constructor reads.
		SoundManager.soundEnabled = soundEnabled;

		// save the settings
		byte[] data = { (byte)(SoundManager.soundEnabled ? 1 : 0), (byte)(SoundManager.vibrationEnabled ? 1 : 0) };		
		
		System.out.println("Saving settings...");
		
		GameUtils.writeRecord(settingsKey, data);
	}
	
	/**
	 * Turns vibration on and off
	 * @param vibration Вибра (вкл/выкл)
	 */
	public void setVibrationEnabled(boolean vibration) {
		SoundManager.vibrationEnabled = vibration;

		// save the settings
		byte[] data = { (byte)(soundEnabled ? 1 : 0), (byte)(SoundManager.vibrationEnabled ? 1 : 0) };

		
		System.out.println("Saving settings...");
		
		GameUtils.writeRecord(settingsKey, data);

		
		// stop any vibration that is currently running
		stopVibration();
	}

	public void vibrate( int target )
	{
		
		if( !vibrationEnabled) return;
		
		Display d = Display.getDisplay(GameUtils.midlet);
		
		// Targets 0 and 2 vibrate for 1200 ms, and all others for 600 ms.
		switch( target ) 
		{
		case 0: 
			d.vibrate(1200);
			break;
		case 2:
			d.vibrate(1200);
			break;
		case 3:
			d.vibrate(600);
			break;
		default :
			d.vibrate(600);
			break;
		}
	}	
	
	
	/** @return true if sound is enabled, false otherwise */
	public boolean isSoundEnabled() 
	{
		return soundEnabled;
	}
	
	/** @return true if vibration is enabled, false otherwise */
	public boolean isVibrationEnabled() {
		return vibrationEnabled;
	}
	
	/** ends vibration */
	public void stopVibration() {
		// A duration of 0 switches off any running vibration.
		Display.getDisplay(GameUtils.midlet).vibrate(0);
	}

	public void pause() {
		
	}

	public void playerUpdate(Player player, String event, Object eventData) 
	{
		// Frees the player's resources when a sound ends. start prefetches again on the next play.
		if (event == PlayerListener.END_OF_MEDIA)
		{
			// release resources
			player.deallocate();
		}
	}

	public void loadPlayers()
	{
		for (int i = 0; i < 11; i++)
		{
			try {
				if (players[i] == null) {
					// Only empty slots are created. A missing file gives a null stream, which
					// createPlayer rejects with IllegalArgumentException, and a failed slot stays
					// null.
					InputStream is = getClass().getResourceAsStream(soundFiles[i]);							
					players[i] = Manager.createPlayer(is, "audio/midi");
					players[i].addPlayerListener(this);
				}
			} catch (IllegalArgumentException iae) 
			{
				System.out.println("Exception!!! Code 1");			
			} catch (MediaException me)
			{
				System.out.println("Exception!!! Code 2");				
			} catch (IOException ioe) 
			{
				System.out.println("Exception!!! Code 3");
			} catch (SecurityException se)
			{
				System.out.println("Exception!!! Code 4");				
			}
		}
	}

	public void releasePlayers()
	{
		for (int i = 0; i < 11; i++)
		{
			if (players[i] != null) {
				// Closed slots are set to null so loadPlayers can create them again.
				players[i].close();
				players[i] = null;
			}
		}
		System.gc();
	}
}
