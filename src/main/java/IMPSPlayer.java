import java.util.Vector;

/**
 * The editor's player: tells its listeners the play position and pause state, and can be paused
 * and moved to a beat.
 */
public
class IMPSPlayer
extends H6Player
{
	
	private Vector listeners = new Vector();
	
	/**
	 * nBeats is the beat after which the song was marked to end.
	 */
	public
	IMPSPlayer( H6Base applet, byte[] song, int start, int nClips, int nBeats )
	{
		super( applet, song, start, nClips, nBeats );
	}
	
	public
	void addPlayListener( IMPSPlayListener l )
	{
		listeners.addElement( l );
	}
	
	/**
	 * Carries on from the start of a beat, at the next beat's time, using IMPSSong.beatOffset.
	 * Beats before the first go to the first, and beats past the end to the end.
	 */
	public synchronized
	void setPlayPos( int pos )
	{
		if ( pos < 0 ) pos = 0;
		if ( pos > nBeats ) pos = nBeats;
		offset = IMPSSong.beatOffset[pos];
		beat = pos - 1;
		// The beat length there is the one the last beat length event before it set.
		beatLength = Track.DEFAULTBLen;
		for ( int i = start; i < offset; i = skipEvent( song, i ) )
			if ( applet.getToUnsigned( song[i] ) == 0x80 ) beatLength = applet.getWord( song, i + 1 );
	}
	
	/**
	 * Holds play where it is with the clips stopped, or resumes it; the held beat then lasts a
	 * beat length from the resume.
	 */
	public
	void setPaused( boolean paused )
	{
		synchronized ( this ) {
			// Play > Pause also runs through its toolbar button, so it comes twice: the second
			// changes nothing and tells no one.
			if ( this.paused == paused ) return;
			this.paused = paused;
			if ( ! paused ) beatTime = System.currentTimeMillis();
			notify();
		}
		if ( paused ) stopMusic();
		for ( int i = 0; i < listeners.size(); i++ )
			((IMPSPlayListener)listeners.elementAt( i )).pauseIs( paused );
	}
	
	/**
	 * Tells the listeners each beat of the song as it starts, but not the end mark's.
	 */
	void beatStarted( int pos )
	{
		if ( pos >= nBeats ) return;
		for ( int i = 0; i < listeners.size(); i++ )
			((IMPSPlayListener)listeners.elementAt( i )).playPositionIs( pos );
	}
	
}
