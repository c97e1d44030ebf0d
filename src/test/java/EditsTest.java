/*
 * Tests edits by sending the events a user's mouse, popup and menu choices would send, all on the
 * event thread, and then reading the plays, beats, track fields and the window title. Actions that
 * open a modal dialog run through invokeLater: a modal show() does not return until the dialog
 * closes, so open() and press() do not wait on it. While such an action waits, the fixture's
 * watcher answers any message it raises. open() registers a handler through
 * EditorFixture.dialogClass and waits for the dialog. The done flag turns true once the opening
 * action has returned, so waiting on it waits for the dialog to close.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

/** Jobs 5, 7, 8 and the rename and re-file part of 10: plays, beats and track names, undone and redone. */
public class EditsTest
{
	/**
	 * Clips and saved songs for these tests go under this absolute directory.
	 */
	static final File dir = new File("edits").getAbsoluteFile();
	/**
	 * Written by the watcher thread and read by the test thread, so both fields are volatile.
	 */
	static volatile Dialog shown;
	static volatile boolean done;

	/** A new song: track 0 (500 ms) sets the beat to 500 ms; track 1 (2000 ms) plays 4 beats. */
	static IMPSSong song() throws Exception
	{
		IMPSSong song = EditorFixture.newSong();
		EditorFixture.insertTrack(song, 0, EditorFixture.writeAu(new File(dir, "beat.au"), 500));
		EditorFixture.insertTrack(song, 1, EditorFixture.writeAu(new File(dir, "long.au"), 2000));
		return song;
	}

	static void mouse(Component c, int id, int modifiers, int clicks, boolean popup) throws Exception
	{
		// The event lands at (5, 5) inside the component; onEdt returns only after dispatchEvent
		// has handled it.
		EditorFixture.onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, 5, 5, clicks, popup)));
	}

	/** A play added by a double-click on the beat. */
	static IMPSPlayEvent play(Track t, int beat) throws Exception
	{
		// Two clicks in one MOUSE_CLICKED add a play, which is then the first event of that cell.
		mouse(t.returnEventAt(beat), MouseEvent.MOUSE_CLICKED, 0, 2, false);
		return (IMPSPlayEvent)t.returnEventAt(beat).getEvents().elementAt(0);
	}

	/** Selects the play by a press on its first beat, with its multi-event, as painting adds it. */
	static void select(IMPSPlayEvent p) throws Exception
	{
		mouse(p.getMulti(), MouseEvent.MOUSE_PRESSED, 0, 1, false);
		EditorFixture.onEdt(() -> p.getMulti().getSelected());
	}

	/** The popup at a beat of the play's track, then its item. */
	static void popup(IMPSPlayEvent p, int beat, String item) throws Exception
	{
		// A right-button release flagged as a popup trigger, so the song's popup is set up for
		// that beat before the play receives the item's command.
		mouse(p.getTrack().returnEventAt(beat), MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3_MASK, 1, true);
		act(p, item);
	}

	static void act(ActionListener l, String command) throws Exception
	{
		EditorFixture.onEdt(() -> l.actionPerformed(new ActionEvent(l, ActionEvent.ACTION_PERFORMED, command)));
	}

	static void waitFor(BooleanSupplier b) throws Exception
	{
		// Polls every 50 ms, at most 200 times (about 10 seconds), then asserts once more so a
		// condition that never holds fails the test.
		for (int i = 0; i < 200 && !b.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(b.getAsBoolean());
	}

	/** Runs the action that opens a modal dialog of class c, and returns the dialog once shown. */
	static Dialog open(Class c, ActionListener l, String command)
		throws Exception
	{
		shown = null;
		done = false;
		// The handler is set before dialogClass because the fixture checks dialogClass first and
		// then takes the handler, so the handler is ready as soon as the class can match.
		EditorFixture.dialogHandler = d -> shown = d;
		EditorFixture.dialogClass = c;
		// invokeLater rather than invokeAndWait, because the action shows a modal dialog and would
		// not return until it closes.
		EventQueue.invokeLater(() -> {
			l.actionPerformed(new ActionEvent(l, ActionEvent.ACTION_PERFORMED, command));
			done = true;
		});
		waitFor(() -> shown != null);
		return shown;
	}

	/** Presses a dialog's button later, so a message it shows can be answered meanwhile. */
	static void press(Dialog d, String button)
	{
		// Posted for later, so a ResponseDialog raised by this button is answered by the watcher
		// while the button's action is still running.
		EventQueue.invokeLater(() -> ((ActionListener)d).actionPerformed(new ActionEvent(d, ActionEvent.ACTION_PERFORMED, button)));
	}

	static Component find(Container c, Class k, String label)
	{
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component x = c.getComponent(i);
			// Labels are read through a Checkbox cast, so a label is only given when k is
			// Checkbox. With a null label the first component of class k, searched depth-first, is
			// returned.
			if (k.isInstance(x) && (label == null || label.equals(((Checkbox)x).getLabel())))
				return x;
			if (x instanceof Container && (x = find((Container)x, k, label)) != null)
				return x;
		}
		return null;
	}

	static void number(Dialog d, String text) throws Exception
	{
		// Sets the first IntegerTextField found depth-first in the dialog.
		EditorFixture.onEdt(() -> ((IntegerTextField)find(d, IntegerTextField.class, null)).setText(text));
	}

	static boolean starred()
	{
		// The title ends in "*" while the song has unsaved changes, as the undo test expects.
		return Editor.editor.getTitle().endsWith("*");
	}

	@Test
	public void job5PopupShortensLengthensCropsAndPropertiesSetTypeAndLength() throws Exception
	{
		IMPSSong song = song();
		IMPSPlayEvent p = play(song.getTrack(1), 4);
		assertEquals(4, p.getLength());
		select(p);
		assertEquals(2, song.getSelection().size());
		// The play starts at beat 4 and is 4 beats long: Shorten makes it 3, Lengthen makes it 4
		// again, and Crop to here at beat 5 keeps beats 4 and 5, giving 2, so beat 6 no longer
		// holds it.
		popup(p, 4, "Shorten");
		assertEquals(3, p.getLength());
		select(p);
		popup(p, 4, "Lengthen");
		assertEquals(4, p.getLength());
		select(p);
		popup(p, 5, "Crop to here");
		assertEquals(2, p.getLength());
		assertFalse(song.getTrack(1).returnEventAt(6).isExistingPlay());

		select(p);
		// The play itself is the listener that opens PlayProperties for the "Properties" command.
		Dialog d = open(PlayProperties.class, p, "Properties");
		number(d, "3");
		EditorFixture.onEdt(() -> ((Checkbox)find(d, Checkbox.class, "First time only")).setState(true));
		press(d, "OK");
		// done turns true only when the Properties action returns, which happens after OK has
		// closed the dialog.
		waitFor(() -> done);
		assertFalse(d.isShowing());
		assertEquals(3, p.getLength());
		assertEquals(IMPSPlayEvent.C_ONCE, p.type);
	}

	@Test
	public void playPropertiesRefusesZeroAndLettersAndCancelChangesNothing() throws Exception
	{
		IMPSSong song = song();
		IMPSPlayEvent p = play(song.getTrack(1), 0);
		select(p);
		Dialog d = open(PlayProperties.class, p, "Properties");
		// Only messages added after this count are checked, since the message list holds every
		// message answered during the run.
		int seen = EditorFixture.messages.size();
		number(d, "0");
		press(d, "OK");
		// A length of 0 refused on OK adds one message and leaves the dialog open.
		waitFor(() -> EditorFixture.messages.size() == seen + 1);
		number(d, "ab");
		// Letters refused on Apply add a second message.
		press(d, "Apply");
		waitFor(() -> EditorFixture.messages.size() == seen + 2);
		assertEquals("A play must be at least one beat long!", EditorFixture.messages.elementAt(seen));
		assertEquals("ab is not a valid number.", EditorFixture.messages.elementAt(seen + 1));
		assertTrue(d.isShowing());
		number(d, "2");
		// Cancel closes the dialog without applying, so the 2 typed before it is never applied and
		// the play keeps its length 4 and C_PLAY type.
		press(d, "Cancel");
		waitFor(() -> done);
		assertEquals(4, p.getLength());
		assertEquals(IMPSPlayEvent.C_PLAY, p.type);
	}

	@Test
	public void job7InsertAndDeleteBeatsMoveTheEventsAfterThem() throws Exception
	{
		IMPSSong song = song();
		Track t = song.getTrack(1);
		IMPSPlayEvent p = play(t, 4);
		// A press on the beat ruler selects beat 2 before the insert.
		mouse(song.getBeatTrack().returnEventAt(2), MouseEvent.MOUSE_PRESSED, 0, 1, false);
		Dialog d = open(InsertBeatsBox.class, t.returnEventAt(2), "Insert Beat(s)");
		number(d, "3");
		press(d, "OK");
		waitFor(() -> done);
		// Three beats inserted at beat 2: 48 + 3 = 51, and the play at beat 4 moves to 7 with its
		// length unchanged.
		assertEquals(51, song.getNumberOfBeats());
		assertEquals(7, p.getBeat());
		assertSame(p, t.returnEventAt(7).getEvents().elementAt(0));
		assertEquals(4, p.getLength());
		assertFalse(t.returnEventAt(4).isExistingPlay());

		mouse(song.getBeatTrack().returnEventAt(1), MouseEvent.MOUSE_PRESSED, 0, 1, false);
		// A press on ruler beat 1 and a shift-press on beat 5 select beats 1 to 5. Deleting them
		// gives 51 − 5 = 46 beats and moves the play from 7 to 2.
		mouse(song.getBeatTrack().returnEventAt(5), MouseEvent.MOUSE_PRESSED, MouseEvent.SHIFT_MASK, 1, false);
		act(t.returnEventAt(1), "Delete Beat(s)");
		assertEquals(46, song.getNumberOfBeats());
		assertEquals(2, p.getBeat());
		assertSame(p, t.returnEventAt(2).getEvents().elementAt(0));
		assertEquals(4, p.getLength());
		// The beat length event at beat 0 lies before the deleted beats and is kept.
		assertTrue(song.getSystemTrack().returnEventAt(0).isExistingBLen());
	}

	@Test
	public void insertBeatsCancelledOrWithoutANumberInsertsNothing() throws Exception
	{
		IMPSSong song = song();
		Track t = song.getTrack(1);
		Dialog d = open(InsertBeatsBox.class, t.returnEventAt(2), "Insert Beat(s)");
		// A field that is not a number, then Cancel, must both leave the song at 48 beats.
		number(d, "x");
		press(d, "OK");
		waitFor(() -> done);
		d = open(InsertBeatsBox.class, t.returnEventAt(2), "Insert Beat(s)");
		number(d, "2");
		press(d, "Cancel");
		waitFor(() -> done);
		assertEquals(48, song.getNumberOfBeats());
	}

	@Test
	public void job8UndoAndRedoStepEachEditAndTheStarFollowsTheSave() throws Exception
	{
		IMPSSong song = song();
		Track t = song.getTrack(1);
		IMPSPlayEvent p = play(t, 4);
		// The save goes to dir, and the watcher answers the FileDialog with undo.hyp, so the song
		// starts unmodified and the title has no star.
		Options.saveDirWas(dir.getPath() + File.separator);
		EditorFixture.nextFile = "undo.hyp";
		EditorFixture.choose(Editor.file_save);
		waitFor(() -> !song.getModified());
		assertFalse(starred());

		select(p);
		popup(p, 4, "Shorten");
		assertTrue(starred());
		select(p);
		// Crop at beat 4 on a play that starts there leaves 1 beat. Inserting 2 beats at beat 0
		// then moves the play to 6, and deleting beat 6 removes it.
		popup(p, 4, "Crop to here");
		assertEquals(1, p.getLength());
		mouse(song.getBeatTrack().returnEventAt(0), MouseEvent.MOUSE_PRESSED, 0, 1, false);
		Dialog d = open(InsertBeatsBox.class, t.returnEventAt(0), "Insert Beat(s)");
		number(d, "2");
		press(d, "OK");
		waitFor(() -> done);
		assertEquals(6, p.getBeat());
		mouse(song.getBeatTrack().returnEventAt(6), MouseEvent.MOUSE_PRESSED, 0, 1, false);
		act(t.returnEventAt(6), "Delete Beat(s)");
		assertFalse(t.returnEventAt(6).isExistingPlay());

		// Each undo reverses one edit, newest first: the delete, then the insert, then the crop,
		// then the shorten.
		EditorFixture.choose(Editor.edit_undo);
		assertSame(p, t.returnEventAt(6).getEvents().elementAt(0));
		assertEquals(1, p.getLength());
		EditorFixture.choose(Editor.edit_undo);
		assertEquals(4, p.getBeat());
		assertEquals(48, song.getNumberOfBeats());
		EditorFixture.choose(Editor.edit_undo);
		assertEquals(3, p.getLength());
		assertTrue(starred());
		EditorFixture.choose(Editor.edit_undo);
		assertEquals(4, p.getLength());
		// Undoing the last edit returns the song to its saved state, so the star goes.
		assertFalse(starred());

		EditorFixture.choose(Editor.edit_redo);
		assertEquals(3, p.getLength());
		assertTrue(starred());
		EditorFixture.choose(Editor.edit_redo);
		EditorFixture.choose(Editor.edit_redo);
		assertEquals(6, p.getBeat());
		EditorFixture.choose(Editor.edit_redo);
		assertFalse(t.returnEventAt(6).isExistingPlay());
		// After four redos nothing is left to redo, and the menu item is disabled.
		assertFalse(Editor.edit_redo.isEnabled());
	}

	@Test
	public void job10TrackPropertiesRenameAndRefileAreUndoneAndRedone() throws Exception
	{
		IMPSSong song = song();
		Track t = song.getTrack(1);
		IMPSPlayEvent p = play(t, 0);
		String file = t.getFileName();
		String other = EditorFixture.writeAu(new File(dir, "short.au"), 1000).getPath();
		// Only this track is selected, so the lister's Properties acts on it.
		song.clearSelection();
		song.addTrackSelection(t);
		// The cast gives access to the dialog's trackname and filename fields.
		TrackProperties d = (TrackProperties)open(TrackProperties.class, song.getTrackLister(), "Properties");
		EditorFixture.onEdt(() -> {
			d.trackname.setText("Drums");
			d.filename.setText(other);
		});
		press(d, "OK");
		waitFor(() -> done);
		assertEquals("Drums", t.getName());
		assertEquals(other, t.getFileName());
		// The new clip is 1000 ms at 500 ms a beat, so the play becomes 2 beats long. The old 2000
		// ms clip gave 4.
		assertEquals(2, p.getLength());

		// The rename and the re-file are separate undo steps: the first undo restores the file,
		// the second restores the name.
		EditorFixture.choose(Editor.edit_undo);
		assertEquals(file, t.getFileName());
		assertEquals(4, p.getLength());
		EditorFixture.choose(Editor.edit_undo);
		assertEquals("long.au", t.getName());
		EditorFixture.choose(Editor.edit_redo);
		EditorFixture.choose(Editor.edit_redo);
		assertEquals("Drums", t.getName());
		assertEquals(other, t.getFileName());
		assertEquals(2, p.getLength());
	}

	/**
	 * Reports whether the popup item with this label is enabled; false when there is no such item.
	 */
	static boolean offered(IMPSSong song, String label)
	{
		for (int i = 0; i < song.popup.getItemCount(); i++)
			if (song.popup.getItem(i).getLabel().equals(label))
				return song.popup.getItem(i).isEnabled();
		return false;
	}

	@Test
	public void popupOffersWhatTheSelectedPlaysAllowAndChangesThemInOneStep() throws Exception
	{
		IMPSSong song = song();
		Track t = song.getTrack(1);
		IMPSPlayEvent a = play(t, 0);
		IMPSPlayEvent b = play(t, 4);
		select(a);
		// With a selected, whose 4 beats end at beat 3, a popup at beat 3 offers Shorten only.
		mouse(t.returnEventAt(3), MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3_MASK, 1, true);
		assertTrue(offered(song, "Shorten"));
		assertFalse(offered(song, "Lengthen"));
		assertFalse(offered(song, "Crop to here"));

		// A Ctrl press on b's cell adds b to the selection, so a Shorten takes both plays from 4
		// to 3 beats.
		mouse(b.getMulti(), MouseEvent.MOUSE_PRESSED, MouseEvent.CTRL_MASK, 1, false);
		EditorFixture.onEdt(() -> b.getMulti().getSelected());
		popup(a, 2, "Shorten");
		assertEquals(3, a.getLength());
		assertEquals(3, b.getLength());
		select(a);
		mouse(t.returnEventAt(1), MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3_MASK, 1, true);
		assertTrue(offered(song, "Lengthen"));
		assertTrue(offered(song, "Crop to here"));
		// One undo restores both lengths, so the change to two plays was one step.
		EditorFixture.choose(Editor.edit_undo);
		assertEquals(4, a.getLength());
		assertEquals(4, b.getLength());
	}

	@Test
	public void refilingToAMissingClipSaysSoAndUndoingPutsTheClipBack() throws Exception
	{
		IMPSSong song = song();
		Track t = song.getTrack(1);
		IMPSPlayEvent p = play(t, 0);
		String file = t.getFileName();
		int seen = EditorFixture.messages.size();
		// Re-filing to a clip that does not exist raises a message and leaves the play 1 beat
		// long.
		EditorFixture.onEdt(() -> t.setFileName(new File(dir, "gone.au").getPath()));
		waitFor(() -> EditorFixture.messages.size() == seen + 1);
		assertTrue(((String)EditorFixture.messages.elementAt(seen)).endsWith("gone.au could not be found."));
		assertEquals(1, p.getLength());
		// the track popup's Play has no clip to play and does nothing
		FilesTest.select(song, t);
		FilesTest.popup(song, "Play");
		EditorFixture.choose(Editor.edit_undo);
		assertEquals(file, t.getFileName());
		// Undo restores the file name and, with it, the clip's 2000 ms length and the play's 4
		// beats.
		assertEquals(2000, t.getLength());
		assertEquals(4, p.getLength());
	}
}
