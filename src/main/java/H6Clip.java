/*
 * Wraps one audio clip named by the first entry of a name list and resolved against a base URL.
 * load fetches the clip once, either directly through the host's getAudioClip or, when the host
 * reports threadedLoad, on a loader thread. That thread first reads the whole stream, then
 * fetches, plays and stops the clip. getLoaded turns true only after a fetch, and only while the
 * clip is not unloaded. play does nothing while the clip is disabled, unloaded or missing.
 */
import java.applet.AudioClip;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public
class H6Clip
implements Runnable
{
	
	// Set by the loader thread and read by the host's thread.
	private volatile AudioClip clip, secondClip;
	private URL mediaURL;
	private H6Base applet;
	private volatile boolean enabled, unloaded, allowedToCheckClip;

	/**
	 * Runs on the loader thread. An I/O or security failure returns with clip still null, so
	 * getLoaded stays false.
	 */
	public
	void run()
	{
		InputStream i;
		try {
			i = mediaURL.openConnection().getInputStream();
		}
		catch( IOException ioe ) {
			return;
		}
		catch( SecurityException se ) {
			return;
		}

		try {
			while( i.available() > 0 ) {
				i.read();
			}
		}
		catch( IOException ioe ) {
			return;
		}
		catch( SecurityException se ) {
			return;
		}
		finally {
			try { i.close(); }
			catch( IOException ioe ) { }
		}

		clip = applet.getAudioClip( mediaURL );
		secondClip = clip;
		// allowedToCheckClip is set only after this play and stop, so anyone polling getLoaded
		// sees the clip as loaded only once both have run.
		clip.play();
		clip.stop();
		allowedToCheckClip = true;

		loader = null;
	}

	Thread loader;

	public
	H6Clip( AudioClip a )
	{
		enabled = true;
		unloaded = false;
		clip = a;
		secondClip = clip;
		allowedToCheckClip = true;
	}

	public
	H6Clip( URL base, Vector vnames )
	{
		enabled = true;
		unloaded =
			allowedToCheckClip =
				false;
		try {
			mediaURL = new URL( base, (String)vnames.elementAt( 0 ) );
		}
		catch ( MalformedURLException e ) {
			return;
		}
	}

	public
	void load( H6Base base )
	{
		applet = base;
		// Fetches only once. threadedLoad() selects the background-thread path.
		if ( clip == null )
			if( base.threadedLoad() )
			{
				startThread();
			}
			else
			{
				clip = applet.getAudioClip( mediaURL );
				allowedToCheckClip = true;
			}
		if ( secondClip == null )
			secondClip = clip;
	}
	
	/**
	 * Stops any earlier loader before starting a new one.
	 */
	private void startThread() {
		if( loader != null ) loader.stop();
		loader = new Thread( this );
		loader.start();
	}

	public
	void stop()
	{
		if ( clip != null )
			clip.stop();
		if ( secondClip != null )
			secondClip.stop();
	}

	public
	void play( int count )
	{
		if ( enabled == false ) return;
		if ( unloaded == true ) return;
		if ( clip == null ) return;
		// secondClip is always null or the same clip as clip.
		if ( ( ( count % 2 ) == 0 ) || ( secondClip == null ) ) clip.play();
		else secondClip.play();
	}

	public
	void setUnloaded( boolean truth )
	{
		if ( truth ) stop();
		unloaded = truth;
	}

	public
	void setEnabled( boolean truth )
	{
		if ( ! truth ) stop();
		enabled = truth;
	}

	public
	boolean getLoaded()
	{
		if ( allowedToCheckClip && clip != null && ( unloaded == false ) )
			return true;
		else
			return false;
	}

}
