/*
 * Exercises the event model with the inputs the editor receives: mouse presses, double-clicks,
 * moves and drags dispatched to IMPSMultiEvent cells, popup commands sent to those cells, and menu
 * items chosen through EditorFixture. describe flattens a song into one line per event, giving
 * track index, start beat, class and the fields that matter. This lets each test compare the whole
 * model with one expected string, and selected does the same for the selection. answerBLen
 * arranges for the fixture's watcher to fill in and close the next BLenProperties dialog. The last
 * tests save songs, read them back through the IMPSSong constructor, and compare the events and
 * the saved bytes.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** Jobs 3, 4, 6, 9 and the event part of 11: the event model as the editor drives it. */
public class EventsTest
{
	/**
	 * Clips for these tests are written under dir/Audio.
	 */
	static final File dir = new File("events").getAbsoluteFile();

	/** A new song with a clip of ms milliseconds inserted as track 0. */
	static Track songWithClip(String name, int ms) throws Exception
	{
		IMPSSong song = EditorFixture.newSong();
		return EditorFixture.insertTrack(song, 0, EditorFixture.writeAu(new File(dir, "Audio/" + name), ms));
	}

	static void mouse(final IMPSMultiEvent m, final int id, final int mods, final int x, final int y, final int clicks) throws Exception
	{
		EditorFixture.onEdt(new Runnable() {
			public void run()
			{
				// The event is built at (x, y) inside the cell, and onEdt waits until the cell has
				// handled it.
				m.dispatchEvent(new MouseEvent(m, id, System.currentTimeMillis(), mods, x, y, clicks, false));
			}
		});
	}

	static void press(IMPSMultiEvent m, int mods) throws Exception
	{
		// A single press at (4, 4), inside the cell.
		mouse(m, MouseEvent.MOUSE_PRESSED, mods, 4, 4, 1);
	}

	static void doubleClick(IMPSMultiEvent m) throws Exception
	{
		mouse(m, MouseEvent.MOUSE_CLICKED, 0, 4, 4, 2);
	}

	/** Chooses a beat popup item, with the selection the popup acts on already made. */
	static void popup(final IMPSMultiEvent m, final String label) throws Exception
	{
		EditorFixture.onEdt(new Runnable() {
			public void run()
			{
				m.actionPerformed(new ActionEvent(m, ActionEvent.ACTION_PERFORMED, label));
			}
		});
	}

	/** The events starting at each beat of every non-blank track, one line each. */
	static String describe(IMPSSong s)
	{
		StringBuffer b = new StringBuffer();
		// Index -1 is included. The expected strings list system events, such as the beat length
		// event, under track -1.
		for (int t = -1; t < s.getNumberOfTracks(); t++) {
			Track tr = s.getTrack(t);
			if (tr instanceof BlankTrack)
				continue;
			for (int i = 0; i < s.getNumberOfBeats(); i++) {
				IMPSMultiEvent m = tr.returnEventAt(i);
				for (int j = 0; j < m.getNumberOfEvents(); j++) {
					IMPSEvent e = m.elementAt(j);
					// A play spanning several beats appears in every cell it covers, so only the
					// cell at its start beat lists it, and each event gives one line.
					if (e.getBeat() != i)
						continue;
					b.append(t + " " + i + " " + e.getClass().getName());
					if (e instanceof IMPSPlayEvent)
						b.append(" length " + ((IMPSPlayEvent)e).getLength() + " type " + ((IMPSPlayEvent)e).type);
					if (e instanceof IMPSBLenEvent)
						b.append(" blen " + ((IMPSBLenEvent)e).getBLen());
					b.append('\n');
				}
			}
		}
		return b.toString();
	}

	static IMPSEvent first(Track t, int beat)
	{
		return t.returnEventAt(beat).elementAt(0);
	}

	static TextField lastTextField(Container c)
	{
		// Searches depth-first; a later match replaces an earlier one, so the last TextField in
		// component order is returned, or null when there is none.
		TextField found = null;
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof TextField)
				found = (TextField)cs[i];
			else if (cs[i] instanceof Container && lastTextField((Container)cs[i]) != null)
				found = lastTextField((Container)cs[i]);
		}
		return found;
	}

	/** Answers the next BLenProperties: with a length and OK, or Cancel when length is null. */
	static void answerBLen(final String length)
	{
		// The handler is set before dialogClass, because the fixture reads the class first and
		// then takes the handler.
		EditorFixture.dialogHandler = new EditorFixture.DialogHandler() {
			public void handle(java.awt.Dialog d) throws Exception
			{
				final BLenProperties p = (BLenProperties)d;
				if (length != null)
					lastTextField(p).setText(length);
				// The button's action is posted to the event thread instead of being run here. The
				// watcher returns to its loop and can answer a message the OK raises, such as the
				// zero-length refusal.
				java.awt.EventQueue.invokeLater(new Runnable() {
					public void run()
					{
						p.actionPerformed(new ActionEvent(p, ActionEvent.ACTION_PERFORMED, length == null ? "Cancel" : "OK"));
					}
				});
			}
		};
		EditorFixture.dialogClass = BLenProperties.class;
	}

	@Test
	public void job3InsertingAClipNamesTheTrackAndTheFirstSetsTheBeatLength() throws Exception
	{
		Track a = songWithClip("first.au", 1200);
		IMPSSong song = a.getSong();
		assertEquals("first.au", a.getName());
		assertEquals(1200, a.getLength());
		Track b = EditorFixture.insertTrack(song, 1, EditorFixture.writeAu(new File(dir, "Audio/second.au"), 700));
		assertEquals("second.au", b.getName());
		// Only the first clip adds a beat length event. The second clip adds no event, and the
		// length at beat 30 is still 1200.
		assertEquals("-1 0 IMPSBLenEvent blen 1200\n", describe(song));
		assertEquals(1200, song.getSystemTrack().getBLen(30));
	}

	@Test
	public void job4AddsEachKindOfEventFromDoubleClickAndThePopups() throws Exception
	{
		IMPSSong song = EditorFixture.newSong();
		Track sys = song.getSystemTrack();
		// Beat Length Event: Cancel takes it out again, OK keeps the length typed
		answerBLen(null);
		popup(sys.returnEventAt(0), "Beat Length Event");
		// Cancel leaves no event behind.
		assertEquals("", describe(song));
		answerBLen("750");
		popup(sys.returnEventAt(0), "Beat Length Event");
		assertEquals("-1 0 IMPSBLenEvent blen 750\n", describe(song));

		Track t = EditorFixture.insertTrack(song, 0, EditorFixture.writeAu(new File(dir, "Audio/two.au"), 2000));
		// 2000 ms at 750 ms a beat covers three beats
		doubleClick(t.returnEventAt(4));
		press(t.returnEventAt(10), 0);
		popup(t.returnEventAt(10), "Play Once");
		press(t.returnEventAt(20), 0);
		popup(t.returnEventAt(20), "Play");
		press(t.returnEventAt(14), 0);
		popup(t.returnEventAt(14), "Needed By");
		press(sys.returnEventAt(8), 0);
		popup(sys.returnEventAt(8), "Loopback");
		assertEquals("-1 0 IMPSBLenEvent blen 750\n-1 8 IMPSLoopbackEvent\n"
			+ "0 4 IMPSPlayEvent length 3 type 0\n0 10 IMPSPlayEvent length 3 type 1\n"
			+ "0 14 IMPSNeededEvent\n0 20 IMPSPlayEvent length 3 type 0\n", describe(song));
		// The play at beat 4 covers beats 4, 5 and 6, so cell 6 holds it and cell 7 does not.
		assertTrue(t.returnEventAt(6).getEvents().contains(first(t, 4)));
		assertFalse(t.returnEventAt(7).isExistingPlay());
		assertEquals(0, song.getSelection().size());
		// The Play Once event's help names the track and says "first time only"; it is type 1,
		// while Play and a double-click give type 0.
		assertEquals("Play track two.au the first time only.", first(t, 10).getBigHelp());
		// moving over the beat length event shows its help in the info bar
		mouse(sys.returnEventAt(0), MouseEvent.MOUSE_MOVED, 0, Track.BEATwidth - 4, 4, 0);
		assertEquals("Beat length of 750 ms from " + song.getBeatTrack().beatToString(0) + ".", Editor.infobar.info);
	}

	@Test
	public void job6DeletesEventsByTheEditMenuTheDeleteKeyAndTheBeatPopup() throws Exception
	{
		final Track t = songWithClip("del.au", 1000);
		IMPSSong song = t.getSong();
		Track sys = song.getSystemTrack();
		doubleClick(t.returnEventAt(0));
		doubleClick(t.returnEventAt(4));
		doubleClick(t.returnEventAt(8));
		// A double-click on a system cell adds a loopback, as the expected string shows.
		doubleClick(sys.returnEventAt(8));
		press(t.returnEventAt(0), 0);
		EditorFixture.choose(Editor.edit_delete);
		assertEquals("-1 0 IMPSBLenEvent blen 1000\n-1 8 IMPSLoopbackEvent\n"
			+ "0 4 IMPSPlayEvent length 1 type 0\n0 8 IMPSPlayEvent length 1 type 0\n", describe(song));
		// the beat ruler selects beat 8 on every track: the Delete key takes the loopback and the play
		press(song.getBeatTrack().returnEventAt(8), 0);
		EditorFixture.onEdt(new Runnable() {
			public void run()
			{
				// The key is passed straight to the editor's keyPressed, as if typed with track t
				// in focus.
				Editor.editor.keyPressed(new KeyEvent(t, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			}
		});
		assertEquals("-1 0 IMPSBLenEvent blen 1000\n0 4 IMPSPlayEvent length 1 type 0\n", describe(song));
		press(t.returnEventAt(4), 0);
		popup(t.returnEventAt(4), "Delete events");
		assertEquals("-1 0 IMPSBLenEvent blen 1000\n", describe(song));
		assertEquals(0, song.getSelection().size());
	}

	/** The selected cells as track:beat, and the other selected events by class. */
	static String selected(IMPSSong song)
	{
		// A TreeSet sorts the entries, so the result does not depend on the selection's order.
		java.util.TreeSet s = new java.util.TreeSet();
		Vector v = song.getSelection();
		for (int i = 0; i < v.size(); i++) {
			IMPSEvent e = (IMPSEvent)v.elementAt(i);
			if (e instanceof IMPSMultiEvent)
				s.add(e.getTrack().getTrackNumber() + ":" + e.getBeat());
			else
				s.add(e.getClass().getName() + "@" + e.getBeat());
		}
		return s.toString();
	}

	@Test
	public void job9SelectsByClickShiftCtrlDragMenusAndTheBeatRuler() throws Exception
	{
		Track t = songWithClip("sel.au", 1000);
		IMPSSong song = t.getSong();
		doubleClick(t.returnEventAt(2));
		press(t.returnEventAt(2), 0);
		assertTrue(first(t, 2).getSelected());
		assertTrue(song.getSelection().contains(first(t, 2)));
		// A plain press replaces the selection. A shift-press then extends it from 6 to 9, and a
		// ctrl-press takes 7 out again.
		press(t.returnEventAt(6), 0);
		assertFalse(first(t, 2).getSelected());
		assertEquals("[0:6]", selected(song));
		press(t.returnEventAt(9), InputEvent.SHIFT_MASK);
		assertEquals("[0:6, 0:7, 0:8, 0:9]", selected(song));
		press(t.returnEventAt(7), InputEvent.CTRL_MASK);
		assertEquals("[0:6, 0:8, 0:9]", selected(song));
		// a drag from beat 10 to the cell two beats on
		press(t.returnEventAt(10), 0);
		// The drag ends at x = 2 × BEATwidth + 4 relative to beat 10, inside the cell two beats
		// on, so beats 10 to 12 are selected.
		mouse(t.returnEventAt(10), MouseEvent.MOUSE_DRAGGED, 0, 2 * Track.BEATwidth + 4, 4, 0);
		assertEquals("[0:10, 0:11, 0:12]", selected(song));

		EditorFixture.choose(Editor.edit_selectall);
		// With 48 beats this expects 2 × 48 + 2 = 98 selected entries.
		assertEquals(2 * song.getNumberOfBeats() + 2, song.getSelection().size());
		EditorFixture.choose(Editor.edit_selectnone);
		assertEquals(0, song.getSelection().size());
		assertFalse(t.returnEventAt(10).getSelected());

		press(song.getBeatTrack().returnEventAt(1), 0);
		press(song.getBeatTrack().returnEventAt(3), InputEvent.SHIFT_MASK);
		// Pressing ruler beats 1 to 3 selects those cells on the system row and on track 0, plus
		// the play that starts at beat 2.
		assertEquals("[-1:1, -1:2, -1:3, 0:1, 0:2, 0:3, IMPSPlayEvent@2]", selected(song));
		// Ctrl and Shift on the ruler extend the beats already selected
		press(song.getBeatTrack().returnEventAt(4), InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK);
		assertEquals("[-1:1, -1:2, -1:3, -1:4, 0:1, 0:2, 0:3, 0:4, IMPSPlayEvent@2]", selected(song));
		// Shift from a system track cell to a track cell takes both rows
		press(song.getSystemTrack().returnEventAt(5), 0);
		press(t.returnEventAt(6), InputEvent.SHIFT_MASK);
		assertEquals("[-1:5, -1:6, 0:5, 0:6]", selected(song));
	}

	/** Loads a song file as the editor's open path does. */
	static IMPSSong load(final File f) throws Exception
	{
		final IMPSSong[] s = new IMPSSong[1];
		final Exception[] ex = new Exception[1];
		// The constructor runs on the event thread. Its exception is kept in an array and thrown
		// again on the test thread, since the Runnable cannot throw it.
		EditorFixture.onEdt(new Runnable() {
			public void run()
			{
				try {
					s[0] = new IMPSSong(f.getPath());
				} catch (Exception e) {
					ex[0] = e;
				}
			}
		});
		if (ex[0] != null)
			throw ex[0];
		return s[0];
	}

	/**
	 * A song with an author and clips on tracks 0 and 2, the blank track between, holding every kind
	 * of event, one play shortened, saved as f.
	 */
	static IMPSSong saveFullSong(File f) throws Exception
	{
		Track a = songWithClip("one.au", 1000);
		IMPSSong song = a.getSong();
		song.setAuthor("Author");
		Track b = EditorFixture.insertTrack(song, 2, EditorFixture.writeAu(new File(dir, "Audio/three.au"), 2500));
		Track sys = song.getSystemTrack();
		doubleClick(a.returnEventAt(0));
		doubleClick(b.returnEventAt(2));
		doubleClick(b.returnEventAt(6));
		((IMPSPlayEvent)first(b, 6)).setLength(2);
		press(a.returnEventAt(9), 0);
		popup(a.returnEventAt(9), "Play Once");
		press(b.returnEventAt(12), 0);
		popup(b.returnEventAt(12), "Needed By");
		doubleClick(sys.returnEventAt(16));
		assertTrue(song.save(f.getPath()));
		return song;
	}

	@Test
	public void job11SaveThenLoadGivesBackTheSameEventsByteForByte() throws Exception
	{
		File f = new File(dir, "full.hyp");
		IMPSSong song = saveFullSong(f);
		assertEquals("-1 0 IMPSBLenEvent blen 1000\n-1 16 IMPSLoopbackEvent\n"
			+ "0 0 IMPSPlayEvent length 1 type 0\n0 9 IMPSPlayEvent length 1 type 1\n"
			+ "2 2 IMPSPlayEvent length 3 type 0\n2 6 IMPSPlayEvent length 2 type 0\n2 12 IMPSNeededEvent\n",
			describe(song));
		IMPSSong loaded = load(f);
		// The loaded song must give the same events, keep track 1 blank and keep the author.
		assertEquals(describe(song), describe(loaded));
		assertTrue(loaded.getTrack(1) instanceof BlankTrack);
		assertEquals("Author", loaded.getAuthor());
		File g = new File(dir, "again.hyp");
		// Saving the loaded song again must give a file equal byte for byte to the first.
		assertTrue(loaded.save(g.getPath(), false));
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(g.toPath()));
	}

	/** Index of the first occurrence of part in b. */
	static int find(byte[] b, byte[] part)
	{
		// Tries each start index in turn, stopping a comparison at the first differing byte; -1
		// when part does not occur.
		for (int i = 0; i + part.length <= b.length; i++) {
			int j = 0;
			while (j < part.length && b[i + j] == part[j])
				j++;
			if (j == part.length)
				return i;
		}
		return -1;
	}

	@Test
	public void theLoaderRefusesUnknownEventCodesAndClipsPastTheFilesTracks() throws Exception
	{
		Track t = songWithClip("bad.au", 1000);
		doubleClick(t.returnEventAt(0));
		File f = new File(dir, "one.hyp");
		assertTrue(t.getSong().save(f.getPath()));
		byte[] good = Files.readAllBytes(f.toPath());
		// beat 0: the beat length 1000, then play clip 0
		int at = find(good, new byte[] {0, (byte)0x80, (byte)0xe8, 3, 0, 0, 67, 0}) + 6;
		// A missing pattern gives find −1 and so at = 5, which fails this check.
		assertTrue(at > 6);

		byte[] bad = good.clone();
		bad[at] = 0x41;
		Files.write(f.toPath(), bad);
		// With the byte at at set to 0x41, the loader refuses the file and reports event code 65.
		EditorFileException e = assertThrows(EditorFileException.class, () -> load(f));
		assertEquals("Unknown event code 65.", e.getMessage());

		bad = good.clone();
		bad[at + 1] = 1;
		Files.write(f.toPath(), bad);
		e = assertThrows(EditorFileException.class, () -> load(f));
		assertEquals("Attempt to dereference unassigned clip bin.", e.getMessage());
		// After a refused file the song is no longer marked as loading.
		assertFalse(IMPSSong.isLoading());

		// a later file with more tracks loads its last track's events
		File full = new File(dir, "full2.hyp");
		IMPSSong song = saveFullSong(full);
		assertEquals(describe(song), describe(load(full)));
	}

	@Test
	public void beatLengthPropertiesRefuseZeroAndPlaysFollowANewLength() throws Exception
	{
		Track t = songWithClip("len.au", 2000);
		IMPSSong song = t.getSong();
		IMPSMultiEvent cell = song.getSystemTrack().returnEventAt(0);
		doubleClick(t.returnEventAt(1));
		assertEquals(1, ((IMPSPlayEvent)first(t, 1)).getLength());
		EditorFixture.messages.clear();
		answerBLen("0");
		mouse(cell, MouseEvent.MOUSE_CLICKED, 0, Track.BEATwidth - 4, 4, 2);
		// Zero is refused with a message, and the beat length stays at the first clip's 2000 ms.
		assertEquals("You cannot have a beat length of zero!", EditorFixture.messages.lastElement());
		assertEquals(2000, song.getSystemTrack().getBLen(0));
		answerBLen("800");
		mouse(cell, MouseEvent.MOUSE_CLICKED, 0, Track.BEATwidth - 4, 4, 2);
		// At 800 ms a beat the 2000 ms play needs 2.5 beats, so its length becomes 3.
		assertEquals("-1 0 IMPSBLenEvent blen 800\n0 1 IMPSPlayEvent length 3 type 0\n", describe(song));
		// The cell still holds one event: OK changed the existing beat length event instead of
		// adding another.
		assertEquals(1, cell.getNumberOfEvents());
		// 1650 ms at 800 ms a beat runs 50 ms into a third beat
		Track b = EditorFixture.insertTrack(song, 1, EditorFixture.writeAu(new File(dir, "Audio/over.au"), 1650));
		doubleClick(b.returnEventAt(8));
		assertEquals(3, ((IMPSPlayEvent)first(b, 8)).getLength());
	}
}
