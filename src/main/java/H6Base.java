/*
 * Host services H6 provides: audio fetching, clip lookup, little-endian decoding and VM flags.
 */
import java.applet.AudioClip;
import java.net.URL;

public interface H6Base {
	AudioClip getAudioClip( URL url );
	H6Clip getClip( int number );
	void stop();
	int getWord( byte[] a, int i );
	int getToUnsigned( byte b );
	boolean threadedLoad();
	boolean otherNetscape();
}
