import java.awt.Button;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

/**
 * Starts the editor once for every test in the run (from target/run, where the build copies
 * Resources/), and answers the modal dialogs the tests open, so none blocks.
 */
public class EditorFixture
{
	/** Texts of the ResponseDialogs answered so far. */
	public static final Vector messages = new Vector();
	/** The button label the next ResponseDialogs answer with; their first button when null. */
	public static volatile String answer;
	/** The file the next FileDialog answers with, in Options' directory for it; cancelled when null. */
	public static volatile String nextFile;
	/** Run on the first visible dialog of its class, then cleared. */
	public static volatile Class dialogClass;
	public static volatile DialogHandler dialogHandler;

	public interface DialogHandler
	{
		void handle(Dialog d) throws Exception;
	}

	public static synchronized void start() throws Exception
	{
		if (Editor.editor != null)
			return;
		// A run starts as a first start does: no preferences, no backups from an earlier run.
		new File(Editor.program + ".ini").delete();
		File[] backups = new File("bak").listFiles();
		for (int i = 0; backups != null && i < backups.length; i++)
			backups[i].delete();
		Thread watcher = new Thread(new Runnable() {
			public void run()
			{
				while (true) {
					Window[] w = Window.getWindows();
					for (int i = 0; i < w.length; i++)
						if (w[i].isShowing())
							try {
								answer(w[i]);
							} catch (Exception e) {
								e.printStackTrace();
							}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		Editor.main(new String[0]);
	}

	private static void answer(final Window w) throws Exception
	{
		// A modal dialog hidden before its show() has entered the modal loop leaves the thread that
		// showed it blocked for good, so dialogs are answered only once every show() is in its loop.
		if ((w instanceof ResponseDialog || w instanceof FileDialog || dialogClass != null && dialogClass.isInstance(w))
				&& !inModalLoops())
			return;
		if (dialogClass != null && dialogClass.isInstance(w)) {
			DialogHandler h = dialogHandler;
			dialogClass = null;
			dialogHandler = null;
			Thread.sleep(200);
			h.handle((Dialog)w);
		} else if (w instanceof ResponseDialog) {
			final ResponseDialog rd = (ResponseDialog)w;
			Field f = MultiLineLabel.class.getDeclaredField("text");
			f.setAccessible(true);
			messages.addElement(f.get(rd.message));
			Button pick = (Button)rd.buttons.elementAt(0);
			for (int i = 0; i < rd.buttons.size(); i++)
				if (((Button)rd.buttons.elementAt(i)).getLabel().equals(answer))
					pick = (Button)rd.buttons.elementAt(i);
			final Button b = pick;
			EventQueue.invokeAndWait(new Runnable() {
				public void run()
				{
					rd.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
				}
			});
		} else if (w instanceof FileDialog) {
			Thread.sleep(300);
			FileDialog fd = (FileDialog)w;
			fd.setFile(nextFile);
			nextFile = null;
			fd.setVisible(false);
		}
	}

	/** True when no thread is in a Dialog.show() that has not yet entered its modal loop. */
	private static boolean inModalLoops()
	{
		for (StackTraceElement[] s : Thread.getAllStackTraces().values())
			for (int i = 0; i < s.length; i++) {
				if (s[i].getClassName().equals("java.awt.WaitDispatchSupport") && s[i].getMethodName().equals("enter"))
					break;
				if (s[i].getClassName().equals("java.awt.Dialog") && s[i].getMethodName().equals("show"))
					return false;
			}
		return true;
	}

	/** Runs r on the event thread and waits for it. */
	public static void onEdt(Runnable r) throws Exception
	{
		EventQueue.invokeAndWait(r);
	}

	/** Chooses a menu item as a click on it does. */
	public static void choose(final MenuItem item) throws Exception
	{
		onEdt(new Runnable() {
			public void run()
			{
				Editor.editor.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
			}
		});
	}

	/** File > New: the new song. */
	public static IMPSSong newSong() throws Exception
	{
		start();
		choose(Editor.file_new);
		return Editor.getCurrentSong();
	}

	/** Writes a Sun .au clip of silence: mu-law, 8000 Hz, mono, ms long. */
	public static File writeAu(File file, int ms) throws IOException
	{
		file.getParentFile().mkdirs();
		byte[] b = new byte[24 + 8 * ms];
		int[] header = {0x2e736e64, 24, 8 * ms, 1, 8000, 1};
		for (int i = 0; i < 6; i++)
			for (int j = 0; j < 4; j++)
				b[4 * i + j] = (byte)(header[i] >> (24 - 8 * j));
		for (int i = 24; i < b.length; i++)
			b[i] = (byte)0xff;
		FileOutputStream out = new FileOutputStream(file);
		out.write(b);
		out.close();
		return file;
	}

	/** Inserts the clip as a track through the track lister, as its popup's Insert Track does. */
	public static Track insertTrack(final IMPSSong song, final int row, File clip) throws Exception
	{
		Options.audioDirWas(clip.getParentFile().getAbsolutePath() + File.separator);
		nextFile = clip.getName();
		onEdt(new Runnable() {
			public void run()
			{
				song.getTrackLister().insertNewTrack(row);
			}
		});
		return song.getTrack(row);
	}
}
