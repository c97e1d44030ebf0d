/*
 * A small stand-in for the JDK-internal class sun.audio.AudioStream, which JDKs no longer ship,
 * written for this project. It holds only what Track.getClip uses.
 */
package sun.audio;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the header of a Sun .au file and leaves the stream at the first sample, so that read
 * returns the samples.
 */
public class AudioStream extends FilterInputStream
{
	private int length;

	public AudioStream(InputStream in) throws IOException
	{
		super(in);
		// The header is big-endian words: ".snd", header size, data size, encoding, rate and
		// channels, then any annotation up to the header size.
		DataInputStream din = new DataInputStream(in);
		if (din.readInt() != 0x2e736e64)
			throw new IOException("Not a Sun audio file");
		int headersize = din.readInt();
		length = din.readInt();
		din.readInt();	// encoding
		din.readInt();	// sample rate
		din.readInt();	// channels
		din.skipBytes(headersize - 24);
	}

	/**
	 * The size of the audio data in bytes, as the header gives it.
	 */
	public int getLength()
	{
		return length;
	}
}
