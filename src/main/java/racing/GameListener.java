package racing;

/** listener for entering and leaving a RaceLoop */
public interface GameListener
{
	public void onEnter(RaceLoop calleeMode);	
	public void onExit(RaceLoop abstractGameMode);		
}
