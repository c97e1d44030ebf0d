/*
 * A small stand-in for the JDK-internal class sun.applet.AppletAudioClip, which JDKs no longer
 * ship, written for this project. It holds only what Track.getClip uses.
 */
package sun.applet;

import java.applet.AudioClip;
import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * Plays samples held in memory as 8-bit mu-law, 8000 Hz, mono. Where no audio line can be had,
 * play and loop do nothing.
 */
public class AppletAudioClip implements AudioClip
{
	private byte[] samples;
	private Clip clip;

	public AppletAudioClip(byte[] samples)
	{
		this.samples = samples;
	}

	public synchronized void play()
	{
		if (getLine() == null) return;
		clip.stop();
		clip.setFramePosition(0);
		clip.start();
	}

	public synchronized void loop()
	{
		if (getLine() == null) return;
		clip.stop();
		clip.setFramePosition(0);
		clip.loop(Clip.LOOP_CONTINUOUSLY);
	}

	public synchronized void stop()
	{
		if (clip != null) clip.stop();
	}

	/**
	 * Opens the line on first use and keeps it. After a failure it stays null, so the next call
	 * tries again.
	 */
	private Clip getLine()
	{
		if (clip == null) {
			AudioFormat ulaw = new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false);
			AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(samples), ulaw, samples.length);
			try {
				// The device lines take PCM, so the mu-law bytes are decoded on the way in.
				Clip c = AudioSystem.getClip();
				c.open(AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, in));
				clip = c;
			} catch (Exception e) {
				// No sound device, or no line free: stay silent.
			}
		}
		return clip;
	}
}
