/** Interface for things that listen for play events. */
public interface IMPSPlayListener {
	/**
	 * Called with the current play position.
	 * @param beat the play position.
	 */
	public void playPositionIs(int beat);
	
	/**
	 * Called when the pause state changes.
	 * @param paused true when pausing, and false when unpausing.
	 */
	public void pauseIs(boolean paused);
}
