/*
 * Runnable race loop contract: start it, stop and wait, and add listeners.
 */
package racing;

public interface RaceLoop extends Runnable {

	public abstract void start();

	public abstract void stopAndWait();

	public abstract void addListener(GameListener listener);

}
