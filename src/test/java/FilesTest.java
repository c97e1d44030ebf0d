/*
 * Drives the editor through its File menu, track popup, dialogs and autosave, with songs saved in
 * one temporary folder that the tests share. start readies the editor through EditorFixture and
 * points its save and load folders at that folder. Each test builds a song, acts through helpers
 * such as save, open, popup and tick, then checks the song, window title, menus and files on disk.
 * File operations can finish later than the call that starts them, so save and load poll with
 * waitFor until the file name, modified flag and Editor.performingFileOp agree.
 * EditorFixture.answer and nextFile supply the replies to message boxes and the file dialog, and
 * reset clears answer after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Jobs 10, 11, 12, 14 and 15: the track popup, files, autosave, song info and preferences. */
public class FilesTest
{
	/**
	 * Temporary folder holding the saved songs, their backups and the Audio subfolder of clips;
	 * clean deletes it after the last test.
	 */
	static File dir;

	@BeforeAll
	static void start() throws Exception
	{
		EditorFixture.start();
		dir = Files.createTempDirectory("files").toFile();
		// With both folders set here, a leaf given to EditorFixture.nextFile resolves inside dir,
		// which is where save and open expect their paths.
		Options.saveDirWas(dir.getAbsolutePath() + File.separator);
		Options.loadDirWas(dir.getAbsolutePath() + File.separator);
	}

	@AfterAll
	static void clean() throws Exception
	{
		// Files.walk lists a folder before its contents, so reverse order deletes children first
		// and each folder is empty when its own delete runs.
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	@AfterEach
	void reset()
	{
		// Cleared so that a reply set by one test cannot answer a dialog in the next.
		EditorFixture.answer = null;
	}

	static File clip(String leaf) throws Exception
	{
		File f = new File(dir, "Audio" + File.separator + leaf);
		// clip("a.au") gives dir/Audio/a.au; it is written only when missing, so later tests reuse
		// the same file.
		return f.exists() ? f : EditorFixture.writeAu(f, 500);
	}

	static void waitFor(BooleanSupplier done) throws Exception
	{
		// Polls at most 200 times with 50 ms sleeps, about ten seconds; the final check also
		// passes a condition that turned true just after the last sleep.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean(), "timed out");
	}

	/** File > Save, answering the save dialog with leaf in the temp folder: the saved file's path. */
	static String save(final IMPSSong song, String leaf) throws Exception
	{
		final String path = new File(dir, leaf).getAbsolutePath();
		EditorFixture.nextFile = leaf;
		EditorFixture.choose(Editor.file_save);
		// Waiting on all three together matters: the name can change before the flag clears or the
		// operation ends.
		waitFor(() -> path.equals(song.getFileName()) && !song.getModified() && !Editor.performingFileOp);
		return path;
	}

	/** Chooses a menu item and waits for the song it makes current. */
	static IMPSSong load(MenuItem item, final String path) throws Exception
	{
		EditorFixture.choose(item);
		// A null current song means no song is open yet, so it is tested before its file name is
		// read.
		waitFor(() -> Editor.getCurrentSong() != null && path.equals(Editor.getCurrentSong().getFileName()) && !Editor.performingFileOp);
		return Editor.getCurrentSong();
	}

	static IMPSSong open(String path) throws Exception
	{
		// Only the leaf is passed because the dialog resolves it in the load folder, so path must
		// lie directly in dir.
		EditorFixture.nextFile = new File(path).getName();
		return load(Editor.file_open, path);
	}

	/** A track popup item, chosen on the selected tracks. */
	static void popup(final IMPSSong song, final String label) throws Exception
	{
		// Sends the item's label as the action command straight to the track lister on the event
		// thread, without showing the popup; it acts on whatever tracks are selected.
		EditorFixture.onEdt(() -> song.getTrackLister().actionPerformed(
			new ActionEvent(song.getTrackLister(), ActionEvent.ACTION_PERFORMED, label)));
	}

	static void select(IMPSSong song, Track t)
	{
		// Clearing first leaves t as the only selected track.
		song.clearSelection();
		song.addTrackSelection(t);
	}

	static MenuItem item(Menu menu, String label)
	{
		// Returns the first item whose label matches exactly, or null when none does; a PopupMenu
		// works here because it is a Menu.
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i).getLabel().equals(label))
				return menu.getItem(i);
		return null;
	}

	/**
	 * Depth first: a container's children are searched before its later siblings. A null label
	 * matches any component of the type; otherwise only Buttons and Checkboxes are compared by
	 * label, so a label never matches other kinds.
	 */
	static Component find(Container c, Class type, String label)
	{
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (type.isInstance(k) && (label == null
					|| (k instanceof Button && ((Button)k).getLabel().equals(label))
					|| (k instanceof Checkbox && ((Checkbox)k).getLabel().equals(label))))
				return k;
			if (k instanceof Container && (k = find((Container)k, type, label)) != null)
				return k;
		}
		return null;
	}

	static void click(final Dialog d, String label) throws Exception
	{
		final Button b = (Button)find(d, Button.class, label);
		// Calls the dialog's own actionPerformed with the button as source, which needs the dialog
		// itself to be an ActionListener.
		EditorFixture.onEdt(() -> ((java.awt.event.ActionListener)d).actionPerformed(
			new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
	}

	static String leafOf(Track t)
	{
		return new File(t.getFileName()).getName();
	}

	@Test
	public void saveOpenRevertCloseRecentFilesAndTheWindowMenu() throws Exception
	{
		final IMPSSong song = EditorFixture.newSong();
		// The title is the program name, a dash and the file leaf, with " *" added once the song
		// is modified.
		assertEquals(Editor.program + " - " + song.getFileLeaf(), Editor.editor.getTitle());
		assertFalse(Editor.file_save.isEnabled());
		EditorFixture.insertTrack(song, 0, clip("a.au"));
		assertEquals(Editor.program + " - " + song.getFileLeaf() + " *", Editor.editor.getTitle());
		assertTrue(Editor.file_save.isEnabled());

		String path = save(song, "round.hyp");
		assertEquals(Editor.program + " - round.hyp", Editor.editor.getTitle());
		assertFalse(Editor.file_save.isEnabled());
		// Item 12 of the File menu holds the most recent file after a save.
		assertEquals(path, Editor.file.getItem(12).getLabel());

		EditorFixture.insertTrack(song, 1, clip("b.au"));
		// Revert replaces the song with a new object read from disk, so the wait is for the
		// current song to change.
		EditorFixture.answer = "Revert";
		EditorFixture.choose(Editor.file_revert);
		waitFor(() -> Editor.getCurrentSong() != song && !Editor.performingFileOp);
		final IMPSSong reverted = Editor.getCurrentSong();
		assertEquals(path, reverted.getFileName());
		assertFalse(reverted.getModified());
		assertEquals("a.au", leafOf(reverted.getTrack(0)));
		assertTrue(reverted.getTrack(1) instanceof BlankTrack);

		EditorFixture.insertTrack(reverted, 1, clip("b.au"));
		// Cancel keeps the song open; the question names the file leaf.
		EditorFixture.answer = "Cancel";
		EditorFixture.choose(Editor.file_close);
		assertSame(reverted, Editor.getCurrentSong());
		assertTrue(EditorFixture.messages.contains("Do you want to save the changes you made to round.hyp?"));
		EditorFixture.answer = "No";
		EditorFixture.choose(Editor.file_close);
		assertNotSame(reverted, Editor.getCurrentSong());

		// Reopens through the recent-file item rather than the Open dialog.
		IMPSSong reopened = load(Editor.file.getItem(12), path);
		assertTrue(reopened.getTrack(1) instanceof BlankTrack);
		final IMPSSong other = EditorFixture.newSong();
		final SongMenuItem mi = reopened.getSongMenuItem();
		assertSame(mi, item(Editor.window, SongMenuItem.getName(reopened)));
		// Selecting a song's Window menu item makes it current, ticks that item and unticks the
		// other song's.
		EditorFixture.onEdt(() -> mi.dispatchEvent(new ItemEvent(mi, ItemEvent.ITEM_STATE_CHANGED, mi, ItemEvent.SELECTED)));
		assertSame(reopened, Editor.getCurrentSong());
		assertTrue(mi.getState());
		assertFalse(other.getSongMenuItem().getState());
		assertEquals(Editor.program + " - round.hyp", Editor.editor.getTitle());
	}

	@Test
	public void aSaveThatThrowsLetsTheNextSaveRun() throws Exception
	{
		final IMPSSong song = EditorFixture.newSong();
		EditorFixture.insertTrack(song, 0, clip("a.au"));
		// A folder that does not exist makes save throw EditorFileException.
		assertThrows(EditorFileException.class, () -> song.save(new File(dir, "none" + File.separator + "x.hyp").getPath()));
		// a folder in the way of the new file is not taken for the saved song
		final File folder = new File(dir, "folder.hyp");
		// A folder already named folder.hyp, with content, stands where the song file would go.
		new File(folder, "inside").mkdirs();
		assertThrows(EditorFileException.class, () -> song.save(folder.getPath()));
		assertNotEquals(folder.getPath(), song.getFileName());
		// A menu save must still complete after the two failed ones.
		save(song, "after.hyp");
	}

	/** Runs a change on the saved song, which must mark it modified, then saves it again. */
	static void changeAndSave(IMPSSong song, Executable change) throws Throwable
	{
		change.execute();
		assertTrue(song.getModified());
		assertTrue(Editor.file_save.isEnabled());
		// Saving under the same leaf keeps the path unchanged, so save's wait only passes once the
		// modified flag clears.
		save(song, new File(song.getFileName()).getName());
	}

	/** Opens a dialog of class c by the action on l, and answers it with its box set and OK. */
	static void tick(Class c, final java.awt.event.ActionListener l, String action, final String box) throws Exception
	{
		// EditorFixture answers the next dialog of class c with this handler: the named checkbox
		// is ticked, then OK is clicked.
		EditorFixture.dialogClass = c;
		EditorFixture.dialogHandler = d -> {
			((Checkbox)find(d, Checkbox.class, box)).setState(true);
			click(d, "OK");
		};
		EditorFixture.onEdt(() -> l.actionPerformed(new ActionEvent(l, ActionEvent.ACTION_PERFORMED, action)));
	}

	@Test
	public void songInfoMovesPreloadAndPlayTypeMarkTheSongModifiedAndAreSaved() throws Throwable
	{
		final IMPSSong song = EditorFixture.newSong();
		final Track a = EditorFixture.insertTrack(song, 0, clip("a.au"));
		EditorFixture.insertTrack(song, 1, clip("b.au"));
		// Double-clicking beat 0 of a creates the Play event that p refers to.
		PlaybackTest.click(a, 0);
		final IMPSPlayEvent p = (IMPSPlayEvent)a.returnEventAt(0).getEvents().elementAt(0);
		String path = save(song, "marked.hyp");
		changeAndSave(song, () -> songInfo("Marked", "", ""));
		changeAndSave(song, () -> {
			select(song, a);
			popup(song, "Move Track Down");
		});
		changeAndSave(song, () -> {
			select(song, a);
			tick(TrackProperties.class, song.getTrackLister(), "Properties", "Preload");
		});
		// "First time only" should store the play type as C_ONCE, checked after reopening.
		changeAndSave(song, () -> tick(PlayProperties.class, p, "Properties", "First time only"));
		EditorFixture.choose(Editor.file_close);
		IMPSSong read = open(path);
		assertEquals("Marked", read.getTitle());
		// Track a moved down, so b is read at row 0 and a's preload and play type are found at row
		// 1.
		assertEquals("b.au", leafOf(read.getTrack(0)));
		assertTrue(read.getTrack(1).getPreload());
		assertEquals(IMPSPlayEvent.C_ONCE, ((IMPSPlayEvent)read.getTrack(1).returnEventAt(0).getEvents().elementAt(0)).type);
	}

	@Test
	public void trackPopupMovesPlaysEditsAndMarksUnloaded() throws Exception
	{
		IMPSSong song = EditorFixture.newSong();
		Track a = EditorFixture.insertTrack(song, 0, clip("a.au"));
		Track b = EditorFixture.insertTrack(song, 1, clip("b.au"));
		select(song, a);
		popup(song, "Move Track Down");
		assertSame(b, song.getTrack(0));
		assertSame(a, song.getTrack(1));
		String path = save(song, "moved.hyp");
		EditorFixture.choose(Editor.file_close);
		IMPSSong saved = open(path);
		assertEquals("b.au", leafOf(saved.getTrack(0)));
		assertEquals("a.au", leafOf(saved.getTrack(1)));

		b = saved.getTrack(0);
		select(saved, b);
		// Set unloaded and Set loaded toggle the flag on the selected track.
		popup(saved, "Set unloaded");
		assertTrue(b.getUnloaded());
		popup(saved, "Set loaded");
		assertFalse(b.getUnloaded());
		popup(saved, "Play");
		assertNotNull(b.getClip());

		// An empty editor setting and a path that does not exist each give their own message
		// instead of running anything.
		Options.editor = "";
		popup(saved, "Edit Clip");
		assertTrue(EditorFixture.messages.lastElement().toString().startsWith("You have not defined an audio editor"));
		Options.editor = new File(dir, "missing").getPath();
		popup(saved, "Edit Clip");
		assertTrue(EditorFixture.messages.lastElement().toString().startsWith("The audio editor set in preferences cannot be found"));
		File script = new File(dir, "editor.sh");
		final File edited = new File(dir, "edited.txt");
		FileOutputStream out = new FileOutputStream(script);
		// The script writes its first argument into edited.txt, so the test can see which file the
		// editor was given; it needs /bin/sh.
		out.write(("#!/bin/sh\necho \"$1\" > " + edited + "\n").getBytes());
		out.close();
		script.setExecutable(true);
		Options.editor = script.getPath();
		popup(saved, "Edit Clip");
		// Reset before waiting, so a timeout leaves no script set as the editor for later tests.
		Options.editor = "";
		// The editor runs as a separate process, so the file appears some time after the popup
		// action returns.
		waitFor(() -> edited.length() > 0);
		assertEquals(b.getFileName(), new String(Files.readAllBytes(edited.toPath())).trim());
	}

	/** The popup a right click on the track's row opens. */
	static PopupMenu rightClick(final IMPSSong song, Track t) throws Exception
	{
		final TrackLister l = song.getTrackLister();
		// Two pixels into the track's row, so the click lands on that row.
		final int y = t.getBounds().y + 2;
		EditorFixture.onEdt(() -> {
			// Press and release both carry button 3 and the popup-trigger flag.
			l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, y, 1, true, MouseEvent.BUTTON3));
			l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, y, 1, true, MouseEvent.BUTTON3));
		});
		// The lister's right-click handling fills song.popup, which is returned for its item
		// states to be read.
		return song.popup;
	}

	@Test
	public void oneTrackCanBeSetUnloadedAndTheLastRowMovesUp() throws Exception
	{
		IMPSSong song = EditorFixture.newSong();
		Track a = EditorFixture.insertTrack(song, 5, clip("a.au"));
		song.clearSelection();
		PopupMenu pop = rightClick(song, a);
		// Right-clicking an unselected track selects it.
		assertTrue(a.getSelected());
		assertTrue(item(pop, "Set unloaded").isEnabled());
		assertFalse(item(pop, "Set loaded").isEnabled());
		popup(song, "Set unloaded");
		assertTrue(item(rightClick(song, a), "Set loaded").isEnabled());

		assertTrue(item(pop, "Move Track Up").isEnabled());
		popup(song, "Move Track Up");
		// From row 5, Move Track Up leaves a at row 4.
		assertSame(a, song.getTrack(4));
	}

	@Test
	public void autosaveWritesBackupsThatCanBeRestored() throws Exception
	{
		// A short autosave interval so backups appear within waitFor's time; finally puts back
		// 600.
		Options.autosavetime = 1;
		try {
			final IMPSSong fresh = EditorFixture.newSong();
			EditorFixture.insertTrack(fresh, 0, clip("a.au"));
			final File bak = IMPSSong.getBackupFile(fresh.getFileName());
			// An unsaved song's backup lies in the editor's bak folder under the song's file name.
			assertEquals(new File(Editor.editorpath, "bak" + File.separator + fresh.getFileName()), bak);
			// Equal last_autosave and undo_position mean the latest change has reached the backup.
			waitFor(() -> bak.exists() && fresh.last_autosave == fresh.undo_position);
			byte[] copy = Files.readAllBytes(bak.toPath());
			EditorFixture.answer = "No";
			EditorFixture.choose(Editor.file_close);
			// Closing without saving deletes the backup, so the copy is written back to leave one
			// behind.
			assertFalse(bak.exists());
			Files.write(bak.toPath(), copy);
			Field f = Editor.class.getDeclaredField("preloadfiles");
			f.setAccessible(true);
			// preloadfiles is private, so reflection sets it; run then opens the backup as if
			// named at start-up.
			f.set(Editor.editor, new String[] {bak.getName()});
			Editor.editor.run();
			IMPSSong restored = Editor.getCurrentSong();
			assertEquals(bak.getName(), restored.getFileName());
			// A song restored from a backup starts modified, and saving it deletes the backup.
			assertTrue(restored.getModified());
			assertEquals("a.au", leafOf(restored.getTrack(0)));
			assertTrue(restored.getTrack(0).found(), "the backup names its clip in full");
			save(restored, "restored.hyp");
			assertFalse(bak.exists());

			final IMPSSong song = EditorFixture.newSong();
			EditorFixture.insertTrack(song, 0, clip("a.au"));
			String path = save(song, "auto.hyp");
			EditorFixture.insertTrack(song, 1, clip("b.au"));
			final File beside = IMPSSong.getBackupFile(path);
			// A saved song's backup lies beside its file in dir.
			assertEquals(dir, beside.getParentFile());
			waitFor(() -> beside.exists() && song.last_autosave == song.undo_position);
			copy = Files.readAllBytes(beside.toPath());
			EditorFixture.choose(Editor.file_close);
			Files.write(beside.toPath(), copy);
			// Opening a file that has a backup asks first; this answer reads the backup instead,
			// so the unsaved second track returns.
			EditorFixture.answer = "Restore from backup";
			IMPSSong opened = open(path);
			assertTrue(EditorFixture.messages.lastElement().toString().startsWith("Backup file found"));
			assertTrue(opened.getModified());
			assertEquals("b.au", leafOf(opened.getTrack(1)));
			save(opened, "auto.hyp");
			assertFalse(beside.exists());
		} finally {
			Options.autosavetime = 600;
		}
	}

	/** File > Song info, filled in and answered with OK. */
	static void songInfo(final String title, final String author, final String copyright) throws Exception
	{
		EditorFixture.dialogClass = SongInfo.class;
		EditorFixture.dialogHandler = d -> {
			SongInfo info = (SongInfo)d;
			// The handler fills the three text fields and presses OK.
			info.title.setText(title);
			info.author.setText(author);
			info.copyright.setText(copyright);
			click(d, "OK");
		};
		EditorFixture.choose(Editor.file_info);
	}

	/** Saves the current song under leaf, closes it and opens it again. */
	static IMPSSong saveAndReopen(String leaf) throws Exception
	{
		String path = save(Editor.getCurrentSong(), leaf);
		EditorFixture.choose(Editor.file_close);
		return open(path);
	}

	@Test
	public void songInfoIsKeptInTheFile() throws Exception
	{
		IMPSSong song = EditorFixture.newSong();
		EditorFixture.insertTrack(song, 0, clip("a.au"));
		songInfo("Title", "Author", "Copyright");
		assertEquals("Author", song.getAuthor());
		IMPSSong read = saveAndReopen("info.hyp");
		assertEquals("Title", read.getTitle());
		assertEquals("Author", read.getAuthor());
		assertEquals("Copyright", read.getCopyright());
	}

	@Test
	public void songInfoWithEmptyFieldsIsSavedAndReadBack() throws Exception
	{
		IMPSSong song = EditorFixture.newSong();
		EditorFixture.insertTrack(song, 0, clip("a.au"));
		songInfo("", "Author", "");
		IMPSSong read = saveAndReopen("empty.hyp");
		assertEquals("", read.getTitle());
		assertEquals("Author", read.getAuthor());
		assertEquals("", read.getCopyright());
	}

	@Test
	public void preferencesAreAppliedAndKeptInTheIniFile() throws Exception
	{
		File ini = new File(Editor.editorpath, Editor.program + ".ini");
		// An array so the dialog handler's lambda can record whether the path field sits inside
		// the dialog.
		final boolean[] onTab = new boolean[1];
		EditorFixture.dialogClass = Options.class;
		EditorFixture.dialogHandler = d -> {
			((Checkbox)find(d, Checkbox.class, "Query revert to saved")).setState(false);
			TextField path = (TextField)PlaybackTest.get(d, "_audiopath");
			onTab[0] = SwingUtilities.isDescendingFrom(path, d);
			path.setText(dir.getPath());
			click(d, "OK");
		};
		EditorFixture.choose(item(Editor.file, "Preferences ..."));
		assertFalse(Options.queryrevert);
		assertTrue(onTab[0], "the search path is on a tab");
		// Kept to check that Options.load restores the save folder and recent-file list written by
		// save.
		String saveDir = Options.saveDirIs();
		String[] recent = (String[])Options.file_prev.clone();
		try {
			Options.save();
			assertTrue(ini.exists());
			Options.queryrevert = true;
			Options.audiopath = "";
			// Changed after saving, so load must bring back the stored values.
			Options.saveDirWas("elsewhere");
			Options.load();
			assertFalse(Options.queryrevert);
			assertEquals(dir.getPath(), Options.audiopath);
			assertEquals(saveDir, Options.saveDirIs());
			assertArrayEquals(recent, Options.file_prev);
		} finally {
			Options.queryrevert = true;
			Options.audiopath = "";
			// Reset and the ini file removed, so later tests start from the default preferences.
			ini.delete();
		}
	}
}
