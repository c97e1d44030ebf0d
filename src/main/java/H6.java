/*
 * Applet that reads a song file, resolves the file's audio clips against a base URL and hands the
 * song bytes to an H6Player. init checks the page and the VM, reads the colour, audio base and
 * song file parameters, and builds the URLs, setting dieOnInit on any fatal condition. start runs
 * loadFile once to fill the new* fields, copies them into the live fields, starts a thread that
 * loads the remaining clips and creates the player. stop and destroy release the player and the
 * loader but keep the song bytes.
 */
import java.applet.Applet;
import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public class H6
extends Applet
implements Runnable, H6Base
{
	
	static final int MAJOR_VERSION =	3;
	static final int MINOR_VERSION =	00;
	
	/**
	 * Static, so it is shared by every instance in the VM: only the first clip preloaded in
	 * loadFile gets the play, stop and one-second pause.
	 */
	static boolean soundSystemStarted;
	
	private Vector clip;
	private Vector newClip;
	private H6Player audioPlayer;
	private Thread audioLoader;
	private boolean dieOnInit = false;
	private URL resourceBaseURL;
	private URL infsSong;
	private URL oldInfsSong;
	private byte[] songFileBytes;
	private byte[] newSongFileBytes;
	private int infEventList;
	private int n_clips;
	private int n_beats;
	private int newInfEventList;
	private int newN_clips;
	private int newN_beats;
	
	private boolean threadedLoad = false;
	private boolean otherNetscape = false;
	
	public
	boolean threadedLoad()
	{
		return threadedLoad;
	}
	
	public
	boolean otherNetscape()
	{
		return otherNetscape;
	}
	
	/**
	 * Reads a little-endian 16-bit value, so bytes 0x34, 0x12 give 0x1234.
	 */
	private static
	int halfWord( byte[] a, int offset )
	{
		return toUnsigned( a[offset] ) +
			(toUnsigned( a[offset+1] ) << 8);
	}

	/**
	 * Rounds up to a multiple of four: 37 gives 40, and 40 stays 40.
	 */
	private static
	int roundWord( int offset )
	{
		return ( offset + 3 ) & ~3;
	}

	/**
	 * Reads a little-endian 32-bit value. A last byte of 0x80 or more makes the result negative.
	 */
	private static
	int word( byte[] a, int offset )
	{
		return toUnsigned( a[offset] ) +
			(toUnsigned( a[offset+1] ) << 8) +
			(toUnsigned( a[offset+2] ) << 16) +
			(toUnsigned( a[offset+3] ) << 24);
	}

	/**
	 * Maps a signed byte into 0 to 255, so -1 becomes 255.
	 */
	public static
	int toUnsigned( byte b )
	{
		int i = b;
		if( b < 0 ) i += 256;
		return i;
	}

	public
	int getWord( byte[] a, int offset )
	{
		return word( a, offset );
	}

	public
	int getToUnsigned( byte b )
	{
		return toUnsigned( b );
	}
	

	public
	String getAppletInfo()
	{
		return new StringBuffer()
			.append( "Hyperceive v3.03lw" )
			.append( '\n' )
			.append( "(c) Copyright Example Audio Ltd 1996-1999." )
			.append( ' ' )
			.append( "All Rights Reserved." )
			.append( ' ' )
			.append( "International patents pending." )
			.toString();
	}
	
	/**
	 * Each early return leaves dieOnInit true, which makes start call stop instead of loading.
	 */
	public
	void init()
	{
		/* There shall be only one */
		Enumeration list = getAppletContext().getApplets();
		while( list.hasMoreElements() ) {
			Applet a = (Applet)list.nextElement();
			// An instance that finds another H6 on the page sets dieOnInit, and start then
			// stops it.
			if ( a instanceof H6 ) if ( a != this ) {
				dieOnInit = true;
				return;
			}
		}
		
		String audioURL = getParameter( "audiobase" ) + "/";
		
		String infurl;
		infurl = getParameter( "songfile" );
		
		String colourSpec = getParameter( "colour" );
		
		songFileBytes = null;
		audioPlayer = null;
		audioLoader = null;
		clip = null;
		dieOnInit = false;
		
		/* Parse colour spec. if present */
		try {
			// The expected form is "red,green,blue" in decimal. A missing parameter, a missing
			// comma, a non-number or a component outside 0 to 255 falls back to white.
			int i = colourSpec.indexOf( ',' );
			// For example, "255,128,0" splits at index 3, giving red 255 and leaving "128,0", then
			// green 128 and blue 0.
			int red = Integer.parseInt( colourSpec.substring( 0, i ) );
				colourSpec = colourSpec.substring( ++i );
			int i2 = colourSpec.indexOf( ',' );
			int green = Integer.parseInt( colourSpec.substring( 0, i2 ) );
				colourSpec = colourSpec.substring( ++i2 );
			int blue = Integer.parseInt( colourSpec.substring( 0, colourSpec.length() ) );
			setBackground( new Color( red, green, blue ) );
		}
		catch( NumberFormatException nfe ) {
			setBackground( Color.white );
		}
		catch( IllegalArgumentException iae ) {
			setBackground( Color.white );
		}
		catch( StringIndexOutOfBoundsException sioobe ) {
			setBackground( Color.white );
		}
		catch( NullPointerException npe ) {
			setBackground( Color.white );
		}
		
		/* Refuse to run on Mac OS with the Microsoft VM */
		
		if(
			System.getProperty( "os.name" ).equals( "Mac OS" ) ||
			System.getProperty( "os.name" ).equals( "MacOS" )
		)
			if( System.getProperty( "java.vendor" )
				.startsWith( "Microsoft" ) )
			{
				dieOnInit = true;
				return;
			}
		
		/* Netscape VMs are handled according to their Java version */
		
		if( System.getProperty( "java.vendor" )
			.startsWith( "Netscape" ) )
		{
			if( System.getProperty( "java.version" )
				.startsWith( "1.1" ) )
			{
				// threadedLoad makes each H6Clip fetch its audio on a thread of its own.
				threadedLoad = true;
			}
			else {
				otherNetscape = true;
			}
		}
		
		try
		{
			// A failure here leaves resourceBaseURL null, which moves on to the next base. Only a
			// failure of the final "audio/" fallback ends init.
			resourceBaseURL = new URL( getDocumentBase(), audioURL );
		}
		catch ( MalformedURLException e )
		{
		}
		if ( resourceBaseURL == null ) {
			try
			{
				resourceBaseURL = new URL( getCodeBase(), audioURL );
			}
			catch ( MalformedURLException e )
			{
			}
			if ( resourceBaseURL == null ) {
				try
				{
					resourceBaseURL = new URL( getDocumentBase(), "audio/" );
				}
				catch ( MalformedURLException e )
				{
					dieOnInit = true;
					return;
				}
			}
		}
		
		/* Set-up remaining URLs */
		if ( ! dieOnInit ) {
			infsSong = getSongURL( infurl );
		}
		
		return;
		
	}
	
	/**
	 * Uses the same fallback order as init's audio base: the document base, then the code base,
	 * then "song.hyp" under the document base. Returns null and sets dieOnInit only if that last
	 * URL fails.
	 */
	public
	URL getSongURL( String songURL )
	{
		URL _infsSong = null;
		try {
			_infsSong = new URL( getDocumentBase(), songURL );
		}
		catch ( MalformedURLException e )
		{
		}
		if ( _infsSong == null ) {
			try
			{
				_infsSong = new URL( getCodeBase(), songURL );
			}
			catch ( MalformedURLException e )
			{
			}
			if ( _infsSong == null ) {
				try
				{
					_infsSong = new URL( getDocumentBase(), "song.hyp" );
				}
				catch ( MalformedURLException e )
				{
					dieOnInit = true;
					return null;
				}
			}
		}
		return _infsSong;
	}
	
	/**
	 * Parses the header and the clip table into the new* fields. Any failed check or caught
	 * exception sets dieOnInit instead.
	 */
	private
	void loadFile()
	{
		InputStream s = null;
		try
		{
			s = infsSong.openStream();
			// The length comes from a second connection. An unknown length is -1 and is rejected,
			// like any file shorter than the 20 header bytes read below.
			int l = infsSong.openConnection().getContentLength();
			if ( l < 20 )
			{
				dieOnInit = true;
				return;
			}
			newSongFileBytes = new byte[l];
			int got = 0;
			// read can return fewer bytes than requested, so this loops until l bytes arrive or
			// the stream ends early.
			while ( got < l ) {
				int r = s.read( newSongFileBytes, got, l - got );
				if ( r < 0 ) break;
				got += r;
			}
			if ( got != l )
			{
				dieOnInit = true;
				return;
			}

			int offset = 0;
			int flags = 0;

			// This String constructor, with a high byte of 0, maps each byte to one char, so the
			// first four bytes must spell INFS.
			if ( ! new String( newSongFileBytes, 0, 0, 4 ).equals( "INFS" ) ) {
				dieOnInit = true;
				return;
			}
			if ( toUnsigned( newSongFileBytes[5] ) != MAJOR_VERSION) {
				dieOnInit = true;
				return;
			}
			// In the header, the flags are in bytes 6 and 7, the clip count is at 8, the beat
			// count is at 12, and two 16-bit lengths are at 16 and 18.
			flags =
				toUnsigned( newSongFileBytes[6] )
				+ ( toUnsigned( newSongFileBytes[7] ) << 8 );

			newN_clips = word( newSongFileBytes, 8 );
			newN_beats = word( newSongFileBytes, 12 );
			if ( newN_clips < 0 || newN_clips > l ) {
				dieOnInit = true;
				return;
			}
			// The clip table starts after a 36-byte header plus both lengths, rounded up to a
			// word. For example, lengths 10 and 5 give 51, which rounds to 52.
			offset =
				36 + ( toUnsigned( newSongFileBytes[16] )
					 + ( toUnsigned( newSongFileBytes[17] ) << 8 ) );
			offset =
				offset
				+ ( toUnsigned( newSongFileBytes[18] )
				+ ( toUnsigned( newSongFileBytes[19] ) << 8 ) );
			offset = roundWord( offset );


			/*
	Load in the information about the audio files.
	*/

			int ns = 0;
			int nc = 0;
			int clipFlags = 0;

			newClip = new Vector( newN_clips );
			for ( int i = 0; i < newN_clips; i++ ) {
				// Each entry holds 4 flag bytes, then a zero-terminated string that is skipped
				// when header flag bit 0 is set, then a 4-byte name count, then that many
				// zero-terminated names.
				clipFlags = word( newSongFileBytes, offset );
				H6Clip nclip = null;
				offset += 4;

				if ( ( flags & 0x01 ) == 1 ) {
					for ( ns = 0; newSongFileBytes[offset + ns] != 0; ns++ );
					offset += ( ns + 1 );
				}
				
				nc = word( newSongFileBytes, offset );
				offset += 4;
				// Bounding nc by the bytes left rejects a corrupt count before the Vector is
				// sized.
				if ( nc < 0 || nc > l - offset ) {
					dieOnInit = true;
					return;
				}
				Vector vnames = new Vector( nc );
				for ( int a = 0; a < nc; a++ ) {
					for ( ns = 0; newSongFileBytes[offset + ns] != 0; ns++ );
					String name = new String( newSongFileBytes, 0, offset, ns );
					vnames.addElement( name );
					offset += ns;
					offset++;
				}

				// Only type 0 in the low flag byte yields a clip. Other entries are still parsed
				// but add nothing, so newClip can be shorter than newN_clips.
				switch ( clipFlags & 0xff ) {
					case 0: { // AU file
						nclip = new H6Clip( resourceBaseURL, vnames );
					} break;
					case 1: { // Wave file
					} break;
				}

				if ( nclip != null ) newClip.addElement( nclip );
				// Bit 0x200 loads the clip right away, polling getLoaded every 100 ms on this
				// thread.
				if ( nclip != null && ( clipFlags & 0x200 ) != 0 ) {
					nclip.load( this );
					while ( ! nclip.getLoaded() ) {
						try { Thread.currentThread().sleep( 100 ); }
						catch ( InterruptedException e ) { }
					}
					if ( soundSystemStarted == false ) {
						nclip.play( 0 );
						nclip.stop();
						try { Thread.currentThread().sleep( 1000 ); }
						catch ( InterruptedException e ) { }
						soundSystemStarted = true;
					}
				}
			}
			
			// The event list starts at the first word boundary after the clip table.
			newInfEventList = roundWord( offset );
			
			return;
		}
		catch( IOException ioe )
		{
		}
		catch( ArrayIndexOutOfBoundsException aioobe )
		{
		}
		catch( StringIndexOutOfBoundsException sioobe )
		{
		}
		finally
		{
			try { if ( s != null ) s.close(); }
			catch( IOException ioe ) { }
		}
		// Reached only after a caught exception, because the success path returns above.
		dieOnInit = true;
		return;
	}
	
	/**
	 * The first call after init loads and installs the song. A later call, with songFileBytes kept
	 * by stop, changes the first byte of each event from 'I' to 'H' along the event list before it
	 * builds a fresh player.
	 */
	public
	void start() {
		
		if( dieOnInit ) {
			stop();
			return;
		}
		
		if ( songFileBytes == null ) {
			loadFile();
			if ( dieOnInit ) {
				infsSong = null;
				return;
			}
		}
		
		if ( songFileBytes == null ) {
			clip = newClip;
			songFileBytes = newSongFileBytes;
			infEventList = newInfEventList;
			n_clips = newN_clips;
			n_beats = newN_beats;
			if( audioLoader == null ) {
				audioLoader = new Thread( this );
				audioLoader.start();
			}
			audioPlayer = new H6Player( this, songFileBytes, infEventList, n_clips, n_beats );
		}
		else {
			if( audioLoader == null ) {
				audioLoader = new Thread( this );
				audioLoader.start();
			}
			for ( int offset = infEventList; offset < songFileBytes.length; offset = H6Player.skipEvent( songFileBytes, offset ) ) {
				if ( songFileBytes[offset] == 'I' )
						songFileBytes[offset] = 'H';
			}
			audioPlayer = new H6Player( this, songFileBytes, infEventList, n_clips, n_beats );
		}
		
	}
	
	/**
	 * songFileBytes is kept, so the next start skips loadFile and takes the second branch.
	 */
	public
	void stop()
	{
		if ( audioPlayer != null ) {
			audioPlayer.stop();
			audioPlayer = null;
		}
		stopLoader();
	}
	
	public
	void startPlaying()
	{
		start();
	}
	
	public
	void stopPlaying()
	{
		stop();
	}
	
	public
	void destroy()
	{
		if ( audioPlayer != null ) {
			audioPlayer.stop();
			audioPlayer = null;
		}
		stopLoader();
	}
	
	/**
	 * Loader thread body: loads each clip not yet loaded, in order. Between checks it waits one
	 * beat length of the player, but never less than 1000 ms.
	 */
	public void run()
	{
		for ( int i = 0; i < clip.size(); i++ ) {
			int sleepTime = 1000;
			if ( audioPlayer != null ) {
				sleepTime = audioPlayer.getBeatLength();
				if ( sleepTime < 1000 ) sleepTime = 1000;
			}
			H6Clip nclip = (H6Clip)clip.elementAt( i );
			if ( nclip.getLoaded() == false ) {
				nclip.load( this );
				while ( nclip.getLoaded() == false ) {
					try { Thread.currentThread().sleep( sleepTime ); }
					catch ( InterruptedException e ) { }
				}
			}
		}
	}
	
	/**
	 * Returns null when no clips are installed, for numbers of 6 or more, and for a negative
	 * number, whose failed lookup is caught.
	 */
	public
	H6Clip getClip( int number )
	{
		if ( clip != null ) {
			if ( number < 6 ) {
				try {
					return (H6Clip)clip.elementAt( number );
				}
				catch ( ArrayIndexOutOfBoundsException e ) {
				}
			}
		}
		return null;
	}
	
	private
	void startLoader()
	{
		if( audioLoader == null ) {
			audioLoader = new Thread( this );
			audioLoader.start();
		}
	}
	
	/**
	 * The reference is always cleared, so the next start creates a new loader thread.
	 */
	private
	void stopLoader()
	{
		if( audioLoader != null ) {
			if ( audioLoader.isAlive() ) audioLoader.stop();
		}
		audioLoader = null;
	}
	
}
