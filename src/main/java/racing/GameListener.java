package racing;

/** listener for entering and leaving a RaceLoop */
public interface GameListener
{
	/**
	 * Both callbacks receive the loop that is being entered or left.
	 */
	public void onEnter(RaceLoop loop);	
	public void onExit(RaceLoop loop);		
}
