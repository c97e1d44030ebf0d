import static org.junit.jupiter.api.Assertions.*;

import java.applet.AudioClip;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * Jobs 16 and 17: the editor's Play menu and Simulate modem; then the sequencing that they and
 * the web player rest on, through H6Player and IMPSPlayer with a host of recording clips.
 */
public class PlaybackTest
{
	/** What the clips, listeners and hosts did, in order. */
	static final Vector log = new Vector();

	/** An AudioClip that records its plays and stops (a stop repeated at once is logged once). */
	static class Rec implements AudioClip
	{
		String name;

		Rec(String name)
		{
			this.name = name;
		}

		public void play()
		{
			log.addElement("play " + name);
		}

		public void loop()
		{
		}

		public synchronized void stop()
		{
			if (log.isEmpty() || !log.lastElement().equals("stop " + name))
				log.addElement("stop " + name);
		}
	}

	/** The applet's part for the player: clips A, B, C... that record; stop() logs "end". */
	static class Base implements H6Base
	{
		H6Clip[] clips;

		Base(int n)
		{
			clips = new H6Clip[n];
			for (int i = 0; i < n; i++)
				clips[i] = new H6Clip(new Rec("" + (char)('A' + i)));
		}

		public AudioClip getAudioClip(URL url) { return null; }
		public H6Clip getClip(int n) { return n < clips.length ? clips[n] : null; }
		public void stop() { log.addElement("end"); }
		public int getWord(byte[] a, int i) { return IMPSSong.word(a, i); }
		public int getToUnsigned(byte b) { return IMPSSong.toUnsigned(b); }
		public boolean threadedLoad() { return false; }
		public boolean otherNetscape() { return false; }
	}

	/** Logs the positions and pauses; in the editor also what the ruler marker, timer and progress show. */
	static class Positions implements IMPSPlayListener
	{
		IMPSSong song;
		Vector shown = new Vector();

		public void playPositionIs(int beat)
		{
			log.addElement("beat " + beat);
			if (song != null)
				shown.addElement(beat + " " + song.getBeatTrack().playposition + " " + get(Editor.tb_timer, "bar") + "."
					+ get(Editor.tb_timer, "beat") + " " + Editor.infobar.progress);
		}

		public void pauseIs(boolean paused)
		{
			log.addElement(paused ? "pause" : "resume");
		}
	}

	static Object get(Object o, String name)
	{
		try {
			return field(o, name).get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Field field(Object o, String name) throws Exception
	{
		for (Class c = o.getClass(); ; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	static byte[] bytes(int... b)
	{
		byte[] a = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			a[i] = (byte)b[i];
		return a;
	}

	/** Waits for an entry of the log at from or after, and gives its index. */
	static int await(String entry, int from) throws Exception
	{
		for (int t = 0; t < 2000; t++) {
			for (int i = from; i < log.size(); i++)
				if (log.elementAt(i).equals(entry))
					return i;
			Thread.sleep(5);
		}
		throw new AssertionError("no " + entry + " in " + log);
	}

	static int count(String entry)
	{
		int n = 0;
		for (int i = 0; i < log.size(); i++)
			if (log.elementAt(i).equals(entry))
				n++;
		return n;
	}

	/** The log from index from on, without the entries that start with leave. */
	static String list(int from, String leave)
	{
		String s = "";
		for (int i = from; i < log.size(); i++)
			if (leave == null || !((String)log.elementAt(i)).startsWith(leave))
				s += (s.length() > 0 ? "," : "") + log.elementAt(i);
		return s;
	}

	/** Double-clicks a blank beat of a track: a Play there, or a Loopback on the system track. */
	static void click(final Track t, final int beat) throws Exception
	{
		EditorFixture.onEdt(new Runnable() {
			public void run()
			{
				IMPSMultiEvent m = t.returnEventAt(beat);
				m.processMouseEvent(new MouseEvent(m, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
			}
		});
	}

	/** Chooses an item of a beat's popup menu, with that beat selected. */
	static void popup(final Track t, final int beat, final String label) throws Exception
	{
		EditorFixture.onEdt(new Runnable() {
			public void run()
			{
				IMPSMultiEvent m = t.returnEventAt(beat);
				t.getSong().clearSelection();
				t.getSong().addEventSelection(m);
				m.actionPerformed(new ActionEvent(m, ActionEvent.ACTION_PERFORMED, label));
			}
		});
	}

	/** Hands the first n tracks clips that record, A, B..., in place of their sound. */
	static void recordClips(IMPSSong song, int n) throws Exception
	{
		for (int i = 0; i < n; i++)
			field(song.getTrack(i), "clip").set(song.getTrack(i), new H6Clip(new Rec("" + (char)('A' + i))));
	}

	/** Chooses Play (or another item that starts play) and listens to the song's player. */
	static Positions play(IMPSSong song, java.awt.MenuItem item) throws Exception
	{
		EditorFixture.choose(item);
		Positions p = new Positions();
		p.song = song;
		((IMPSPlayer)get(song, "player")).addPlayListener(p);
		return p;
	}

	static void press(final ToolbarCheckbox tb) throws Exception
	{
		EditorFixture.onEdt(new Runnable() {
			public void run()
			{
				tb.dispatchEvent(new MouseEvent(tb, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 5, 5, 1, false));
			}
		});
	}

	static void awaitStopped(IMPSSong song) throws Exception
	{
		for (int t = 0; t < 400 && (get(song, "player") != null || Editor.infobar.currentstatus != InfoBar.STATUS_EDITING); t++)
			Thread.sleep(10);
		assertFalse(song.getPlaying());
		assertEquals(InfoBar.STATUS_EDITING, Editor.infobar.currentstatus);
	}

	@Test
	public void playMenuPlaysPausesJumpsStopsFreezesAndPlaysFromSelection() throws Exception
	{
		IMPSSong song = EditorFixture.newSong();
		Track a = EditorFixture.insertTrack(song, 0, EditorFixture.writeAu(new File("play16/a.au"), 250));
		Track b = EditorFixture.insertTrack(song, 1, EditorFixture.writeAu(new File("play16/b.au"), 250));
		for (int i = 0; i < 10; i += 4) {
			click(a, i);
			click(b, i + 1);
		}
		recordClips(song, 2);
		log.removeAllElements();
		Positions p = play(song, Editor.play_play);
		await("play B", 0);
		EditorFixture.choose(Editor.play_pause);
		int changes = 0;
		boolean was = true;
		for (int t = 0; t < 24; t++) {
			Thread.sleep(50);
			boolean blink = ((Boolean)get(song.getBeatTrack(), "pausestate")).booleanValue();
			if (blink != was)
				changes++;
			was = blink;
		}
		assertTrue(changes >= 2, "the marker blinks while paused");
		EditorFixture.choose(Editor.play_play);
		await("beat 2", 0);
		EditorFixture.choose(Editor.play_ff);
		int ff = await("beat 5", await("beat 4", 0));
		EditorFixture.choose(Editor.play_rw);
		await("play A", ff);
		EditorFixture.choose(Editor.play_stop);
		awaitStopped(song);
		assertEquals("beat 0,play A,beat 1,play B,stop A,stop B,pause,resume,beat 2,beat 4,play A,beat 5,play B,"
			+ "beat 4,play A,stop A,stop B", list(0, null));
		assertEquals("0 0 1.1 0.1", p.shown.elementAt(0));
		assertEquals("1 1 1.2 0.2", p.shown.elementAt(1));
		assertEquals("4 4 2.1 0.5", p.shown.elementAt(3));
		assertFalse(song.getPlaying());
		assertEquals(-1, song.getBeatTrack().playposition);
		assertEquals(0.0, Editor.infobar.progress);

		// Play, Pause, Stop, then Play again: a first Play's Fast forward, then Freeze
		recordClips(song, 2);
		play(song, Editor.play_play);
		EditorFixture.choose(Editor.play_pause);
		EditorFixture.choose(Editor.play_stop);
		awaitStopped(song);
		assertEquals(Boolean.FALSE, get(song.getBeatTrack(), "playpaused"));
		recordClips(song, 2);
		log.removeAllElements();
		play(song, Editor.play_play);
		assertTrue(song.getPlaying());
		await("beat 0", 0);
		EditorFixture.choose(Editor.play_ff);
		await("beat 4", 0);
		assertEquals(0, count("beat 1"), "Fast forward moved on");
		EditorFixture.choose(Editor.play_freeze);
		awaitStopped(song);
		int frozen = log.size();
		Thread.sleep(400);
		assertEquals(frozen, log.size());

		recordClips(song, 2);
		log.removeAllElements();
		song.addEventSelection(a.returnEventAt(8));
		play(song, Editor.play_from);
		await("stop B", 0);
		awaitStopped(song);
		assertEquals("beat 8,play A,beat 9,play B,stop A,stop B", list(0, null));
		assertEquals(-1, song.getBeatTrack().playposition);
		song.clearSelection();
	}

	@Test
	public void simulateModemDownloadsClipsNotPreloadedAndNeededByLoopsBack() throws Exception
	{
		IMPSSong song = EditorFixture.newSong();
		Track a = EditorFixture.insertTrack(song, 0, EditorFixture.writeAu(new File("play17/a.au"), 200));
		Track b = EditorFixture.insertTrack(song, 1, EditorFixture.writeAu(new File("play17/b.au"), 200));
		a.setPreload(true);
		click(a, 0);
		click(b, 0);
		click(song.getSystemTrack(), 1);
		popup(b, 2, "Needed By");
		click(b, 3);
		press(Editor.tb_play_test);
		assertTrue(Editor.tb_play_test.getState());
		double speed = Options.modemspeed;
		Options.modemspeed = 9.6;
		try {
			recordClips(song, 2);
			log.removeAllElements();
			play(song, Editor.play_play);
			press(Editor.tb_play_test);
			assertTrue(Editor.tb_play_test.getState(), "the toggle stays while playing");
			String seen = null;
			for (int t = 0; t < 400 && seen == null; t++) {
				Window[] w = Window.getWindows();
				// The window shows before the loader names the clip it loads.
				for (int i = 0; i < w.length; i++)
					if (w[i] instanceof ModemSimulator && w[i].isShowing()
						&& ((Label)((ModemSimulator)w[i]).getComponent(0)).getText().length() > 0)
						seen = ((Label)((ModemSimulator)w[i]).getComponent(0)).getText() + " "
							+ ((Label)((ModemSimulator)w[i]).getComponent(2)).getText();
				Thread.sleep(10);
			}
			assertEquals("b.au Line speed: 100% of 9k6", seen);
			await("stop B", 0);
			awaitStopped(song);
		} finally {
			Options.modemspeed = speed;
			// Stopped first, so that a failure leaves neither the song playing nor the toggle on.
			EditorFixture.choose(Editor.play_stop);
			press(Editor.tb_play_test);
		}
		assertFalse(Editor.tb_play_test.getState());
		assertTrue(list(0, null).startsWith("stop B,beat 0,play A,beat 1,beat 2,beat 1,beat 2,beat 1,"), list(0, null));
		assertTrue(list(0, null).endsWith(",beat 2,beat 3,play B,stop A,stop B"), list(0, null));
		assertEquals(1, count("play A"));
		assertEquals(1, count("play B"));
	}

	@Test
	public void playerPlaysInOrderPlaysOnceOnFirstPassAndLoopsBackUntilTheNeededClipLoads() throws Exception
	{
		Base base = new Base(3);
		base.clips[2].setUnloaded(true);
		log.removeAllElements();
		// beat 0: length 20 ms, loopback, play B, play A once; 1: C needed; 2: play C, stop B; 3: end
		byte[] song = bytes(0, 0x80, 20, 0, 0, 0, 2, 67, 1, 72, 0, 0, 71, 2, 0, 67, 2, 68, 1, 0, 1);
		new H6Player(base, song, 0, 3, 3);
		while (count("play B") < 4)
			Thread.sleep(2);
		base.clips[2].setUnloaded(false);
		await("end", 0);
		String s = list(0, null);
		assertTrue(s.startsWith("play B,play A,play B,play B,play B,"), s);
		assertTrue(s.endsWith(",play B,play C,stop B,stop A,stop B,stop C,end"), s);
		assertEquals("play A,play C,stop B,stop A,stop B,stop C,end", list(0, "play B"));
		assertEquals(73, song[9]);
	}

	@Test
	public void neededByWithNoLoopbackWaitsAtItsBeat() throws Exception
	{
		Base base = new Base(2);
		base.clips[1].setUnloaded(true);
		log.removeAllElements();
		new H6Player(base, bytes(0, 0x80, 20, 0, 0, 0, 67, 0, 0, 71, 1, 67, 1, 0, 1), 0, 2, 2);
		await("play A", 0);
		Thread.sleep(200);
		assertEquals("play A", list(0, null));
		base.clips[1].setUnloaded(false);
		await("end", 0);
		assertEquals("play A,play B,stop A,stop B,end", list(0, null));
	}

	@Test
	public void editorPlayerTellsPositionsPausesMovesToABeatAndStopsAtTheEnd() throws Exception
	{
		log.removeAllElements();
		// beats 0 to 5 play A and B in turn; 30 ms beats, 60 ms from beat 3
		final byte[] song = bytes(0, 0x80, 30, 0, 0, 0, 67, 0, 0, 67, 1, 0, 67, 0, 0, 0x80, 60, 0, 0, 0, 67, 1, 0, 67, 0,
			0, 67, 1, 0, 1);
		IMPSSong.beatOffset = new int[] {0, 8, 11, 14, 22, 25, 28};
		final IMPSPlayer player = new IMPSPlayer(new Base(2), song, 0, 2, 6);
		player.addPlayListener(new Positions() {
			public void playPositionIs(int beat)
			{
				super.playPositionIs(beat);
				if (beat == 4 && count("pause") == 0)
					player.setPaused(true);
			}
		});
		int paused = await("pause", 0);
		assertEquals(60, player.getBeatLength());
		Thread.sleep(200);
		assertEquals(paused + 1, log.size());
		player.setPlayPos(1);
		assertEquals(30, player.getBeatLength());
		player.setPaused(false);
		await("end", 0);
		assertEquals("beat 0,play A,beat 1,play B,beat 2,play A,beat 3,play B,beat 4,stop A,stop B,pause,resume,"
			+ "beat 1,play B,beat 2,play A,beat 3,play B,beat 4,play A,beat 5,play B,stop A,stop B,end", list(0, null));
	}
}
