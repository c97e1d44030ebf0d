/**
 * Plays a song's event stream on its own thread, which the constructor starts.
 * Each 0 byte starts the next beat, one beat length after the one before; 1 ends the song.
 */
public
class H6Player
extends Thread
{
	
	H6Base applet;
	byte[] song;
	/** Offset of the first event. */
	int start;
	private int nClips;
	int nBeats;
	/** Offset of the next event. */
	int offset;
	/** The beat playing, counted from 0; -1 before the first. */
	int beat = -1;
	/** When the current beat started, in ms. The first beat starts one beat length after the player. */
	long beatTime;
	boolean paused;
	/** Offset of the last loopback passed, or -1, and the beat it was in. */
	private int loopback = -1;
	private int loopbackBeat;
	int beatLength = Track.DEFAULTBLen;
	/** Plays of each clip so far, handed to H6Clip.play. */
	private int[] plays;
	
	public
	H6Player( H6Base applet, byte[] song, int start, int nClips, int nBeats )
	{
		this.applet = applet;
		this.song = song;
		this.nClips = nClips;
		this.nBeats = nBeats;
		this.start = offset = start;
		plays = new int[nClips];
		beatTime = System.currentTimeMillis();
		start();
	}
	
	/**
	 * Returns the offset of the event after the one at offset: below 0x40 one byte, 0x40-0x5f two,
	 * 0x60-0x6f three, 0x70-0x7f four, 0x80-0x9f five, 0xa0-0xbf six, 0xc0-0xdf seven, and from
	 * 0xe0 on up to and including the next 0.
	 */
	public static
	int skipEvent( byte[] a, int offset )
	{
		int c = a[offset] & 0xff;
		if ( c < 0x40 ) return offset + 1;
		if ( c < 0x60 ) return offset + 2;
		if ( c < 0x70 ) return offset + 3;
		if ( c < 0x80 ) return offset + 4;
		if ( c < 0xa0 ) return offset + 5;
		if ( c < 0xc0 ) return offset + 6;
		if ( c < 0xe0 ) return offset + 7;
		while ( a[++offset] != 0 );
		return offset + 1;
	}
	
	/**
	 * The beat length in ms: Track.DEFAULTBLen until a beat length event sets it.
	 */
	public
	int getBeatLength()
	{
		return beatLength;
	}
	
	public
	void run()
	{
		int b;
		while ( ( b = nextEvent() ) != -2 ) {
			if ( b >= 0 ) beatStarted( b );
		}
		stopMusic();
		applet.stop();
	}
	
	/**
	 * Acts on the event at offset and steps past it, or waits a while and leaves it to be read
	 * again. Returns the beat when one starts, -2 at the end of the song and -1 otherwise.
	 */
	private synchronized
	int nextEvent()
	{
		if ( paused ) {
			try { wait(); }
			catch ( InterruptedException e ) { }
			return -1;
		}
		int code = applet.getToUnsigned( song[offset] );
		int result = -1;
		int n;
		H6Clip c;
		switch ( code ) {
			case 0: {
				// Timed from the start of the last beat, so waits do not add up to drift.
				long left = beatTime + beatLength - System.currentTimeMillis();
				if ( left > 0 ) {
					try { wait( left ); }
					catch ( InterruptedException e ) { }
					return -1;
				}
				beatTime += beatLength;
				result = ++beat;
			} break;
			case 1:
				return -2;
			case 2:
				loopback = offset;
				loopbackBeat = beat;
				break;
			case 72:
				// Played once: 73 plays nothing on later passes.
				song[offset] = 73;
			case 67:
				n = applet.getToUnsigned( song[offset+1] );
				c = applet.getClip( n );
				if ( c != null ) c.play( plays[n]++ );
				break;
			case 68:
				c = applet.getClip( applet.getToUnsigned( song[offset+1] ) );
				if ( c != null ) c.stop();
				break;
			case 71:
				c = applet.getClip( applet.getToUnsigned( song[offset+1] ) );
				if ( c != null && ! c.getLoaded() ) {
					if ( loopback >= 0 ) {
						offset = skipEvent( song, loopback );
						beat = loopbackBeat;
						return beat;
					}
					// Waits at this beat, which starts again once the clip has loaded.
					beatTime = System.currentTimeMillis();
					try { wait( 100 ); }
					catch ( InterruptedException e ) { }
					return -1;
				}
				break;
			case 0x80:
				beatLength = applet.getWord( song, offset + 1 );
				break;
		}
		offset = skipEvent( song, offset );
		return result;
	}
	
	/**
	 * Called as each beat starts, and when a needed clip sends play back to a loopback.
	 */
	void beatStarted( int pos )
	{
	}
	
	/**
	 * Stops every clip at once.
	 */
	public
	void stopMusic()
	{
		for ( int i = 0; i < nClips; i++ ) {
			H6Clip c = applet.getClip( i );
			if ( c != null ) c.stop();
		}
	}
	
}
