/*
 * Drives the one running editor as a user would and checks what it shows. EditorFixture.start
 * launches the editor at most once per run, newSong picks File > New, and choose and onEdt run
 * menu actions and layout calls on the event thread and wait for them. The first test reads the
 * menu bar and a fresh song, the second resizes the song panel and puts it back, and the third
 * opens Help's first item and looks for the splash among all windows.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.MenuBar;
import java.awt.Window;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.Test;

/** Jobs 1, 2 and 18: the editor starts, File > New, Help > About. */
public class EditorStartTest
{
	@Test
	public void startsWithItsMenusAndANewSongHasSixBlankTracksAnd48Beats() throws Exception
	{
		EditorFixture.start();
		assertTrue(Editor.editor.isShowing());
		MenuBar bar = Editor.editor.getMenuBar();
		// Each label is followed by a space, so the expected string ends in one too.
		String labels = "";
		for (int i = 0; i < bar.getMenuCount(); i++)
			labels += bar.getMenu(i).getLabel() + " ";
		assertEquals("File Edit Play Window Help ", labels);

		IMPSSong song = EditorFixture.newSong();
		assertNotNull(song.getSystemTrack());
		assertEquals(6, song.getNumberOfTracks());
		for (int i = 0; i < 6; i++)
			assertTrue(song.getTrack(i) instanceof BlankTrack);
		assertEquals(48, song.getNumberOfBeats());
	}

	@Test
	public void theSongPanelGivesItsSizesAndKeepsTheListerWidthWhenNarrowed() throws Exception
	{
		final IMPSSong song = EditorFixture.newSong();
		EditorFixture.onEdt(() -> {
			assertEquals(song.getSize(), song.getPreferredSize());
			// The expected minimum width is 2 × (100 + 4) = 208 pixels.
			assertEquals(2 * (100 + 4), song.getMinimumSize().width);
			java.awt.Dimension size = song.getSize();
			int bar = song.xbar[1];
			song.setSize(bar - 20, size.height);
			song.doLayout();
			// Two layout passes before the check show that a repeated layout does not move xbar[1]
			// either.
			song.doLayout();
			assertEquals(bar, song.xbar[1]);
			// The old size is restored because later tests use the same editor window.
			song.setSize(size);
			song.doLayout();
		});
	}

	@Test
	public void aboutShowsTheSplashAndAClickHidesIt() throws Exception
	{
		EditorFixture.start();
		EditorFixture.choose(Editor.editor.getMenuBar().getHelpMenu().getItem(0));
		IMPSSplash splash = null;
		Window[] w = Window.getWindows();
		for (int i = 0; i < w.length; i++)
			if (w[i] instanceof IMPSSplash)
				splash = (IMPSSplash)w[i];
		assertTrue(splash.isShowing());
		final IMPSSplash s = splash;
		// A single click at (10, 10); onEdt waits for it to be handled, so the next line sees the
		// splash already hidden.
		EditorFixture.onEdt(() -> s.dispatchEvent(new MouseEvent(s, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false)));
		assertFalse(splash.isShowing());
	}
}
