import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Jobs 13 and 19: File > Publish, and the web player H6 run on what it wrote by the host's part. */
public class WebPlayerTest
{
	/** The folder published to, once this run has published. */
	static File web;

	/**
	 * Makes an untitled song with an author from clips a.au and b.au on tracks 0 and 2 (100 ms
	 * beats): beat 0 plays a; beat 1 is the Loopback and plays a once; at beat 2 b is Needed By; beat
	 * 3 plays b. Saves it, then publishes it as web/Web.hyp, copying the clips and the files of
	 * Applet/.
	 */
	static synchronized File publish() throws Exception
	{
		if (web != null)
			return web;
		IMPSSong song = EditorFixture.newSong();
		File dir = new File("web13").getAbsoluteFile();
		Track a = EditorFixture.insertTrack(song, 0, EditorFixture.writeAu(new File(dir, "clips/a.au"), 100));
		Track b = EditorFixture.insertTrack(song, 2, EditorFixture.writeAu(new File(dir, "clips/b.au"), 100));
		song.setAuthor("Author");
		PlaybackTest.click(a, 0);
		PlaybackTest.click(song.getSystemTrack(), 1);
		PlaybackTest.popup(a, 1, "Play Once");
		PlaybackTest.popup(b, 2, "Needed By");
		PlaybackTest.click(b, 3);
		new File("Applet").mkdirs();
		FileOutputStream out = new FileOutputStream("Applet/player.jar");
		out.write("the player".getBytes());
		out.close();
		EditorFixture.answer = "Copy all";
		try {
			new File(dir, "edit").mkdirs();
			Options.saveDirWas(new File(dir, "edit").getPath() + File.separator);
			EditorFixture.nextFile = "Song.hyp";
			EditorFixture.choose(Editor.file_saveas);
			((Thread)PlaybackTest.get(Editor.editor, "thread")).join(10000);
			assertTrue(song.getSaved());
			new File(dir, "web").mkdirs();
			// Publish keeps an example page that an earlier run wrote.
			new File(dir, "web/Example.html").delete();
			Options.saveDirWas(new File(dir, "web").getPath() + File.separator);
			EditorFixture.nextFile = "Web.hyp";
			EditorFixture.choose(Editor.file_publish);
			((Thread)PlaybackTest.get(Editor.editor, "thread")).join(10000);
		} finally {
			EditorFixture.answer = null;
		}
		assertTrue(song.getFileName().endsWith("Song.hyp"));
		web = new File(dir, "web");
		return web;
	}

	/** The host's part: the page's PARAMs, its folder as document and code base, clips that record. */
	static class Host implements AppletStub, AppletContext
	{
		URL base;
		Hashtable params = new Hashtable();
		Vector applets = new Vector();
		/** A clip whose fetch waits until it is set to null. */
		volatile String hold;

		Host(File page) throws Exception
		{
			base = page.getParentFile().toURI().toURL();
			Matcher m = Pattern.compile("<PARAM NAME=\"(\\w+)\" VALUE=\"([^\"]*)\">").matcher(new String(Files.readAllBytes(page.toPath())));
			while (m.find())
				params.put(m.group(1), m.group(2));
		}

		/** Starts H6 as a host does; its stop() is logged. */
		H6 start() throws Exception
		{
			H6 h6 = new H6() {
				public void stop()
				{
					PlaybackTest.log.addElement("H6.stop");
					super.stop();
				}
			};
			applets.addElement(h6);
			h6.setStub(this);
			h6.init();
			h6.start();
			return h6;
		}

		public boolean isActive() { return true; }
		public URL getDocumentBase() { return base; }
		public URL getCodeBase() { return base; }
		public String getParameter(String name) { return (String)params.get(name); }
		public AppletContext getAppletContext() { return this; }
		public void appletResize(int width, int height) { }

		public AudioClip getAudioClip(URL url)
		{
			String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
			PlaybackTest.log.addElement("load " + name);
			while (name.equals(hold))
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			return new PlaybackTest.Rec(name);
		}

		public Image getImage(URL url) { return null; }
		public Applet getApplet(String name) { return null; }
		public Enumeration getApplets() { return applets.elements(); }
		public void showDocument(URL url) { }
		public void showDocument(URL url, String target) { }
		public void showStatus(String status) { }
		public void setStream(String key, InputStream stream) { }
		public InputStream getStream(String key) { return null; }
		public Iterator getStreamKeys() { return null; }
	}

	@Test
	public void publishWritesTheSongForTheWebItsClipsTheExamplePageAndTheAppletFiles() throws Exception
	{
		File dir = publish();
		byte[] song = Files.readAllBytes(new File(dir, "Web.hyp").toPath());
		assertEquals("INFS", new String(song, 0, 4));
		assertEquals(3, song[5]);
		assertEquals(0, song[6], "no clip names");
		assertEquals(3, IMPSSong.word(song, 8));
		assertTrue(new File(dir, "Audio/a.au").isFile());
		assertTrue(new File(dir, "Audio/b.au").isFile());
		assertEquals("the player", new String(Files.readAllBytes(new File(dir, "player.jar").toPath())));
		String page = new String(Files.readAllBytes(new File(dir, "Example.html").toPath()));
		assertTrue(page.contains("<TITLE>IMPS Song</TITLE>"), page);
		assertTrue(page.contains("<APPLET CODE=\"H6.class\" ARCHIVE=\"player.jar\" WIDTH=2 HEIGHT=2>\r\n"
			+ "      <PARAM NAME=\"audiobase\" VALUE=\"Audio\">\r\n"), page);
		assertTrue(page.contains("      <PARAM NAME=\"songfile\" VALUE=\"Web.hyp\">\r\n"
			+ "      <PARAM NAME=\"colour\" VALUE=\"0,0,0\">\r\n    </APPLET>"), page);
	}

	@Test
	public void h6PlaysThePublishedSongFromItsPageAndStopsAtTheEnd() throws Exception
	{
		Host host = new Host(new File(publish(), "Example.html"));
		host.hold = "b.au";
		PlaybackTest.log.removeAllElements();
		host.start();
		int first = PlaybackTest.await("play a.au", 0);
		long t = System.currentTimeMillis();
		PlaybackTest.await("play a.au", first + 1);
		assertTrue(System.currentTimeMillis() - t < 300, "100 ms beats");
		Thread.sleep(600);
		PlaybackTest.log.addElement("loaded");
		host.hold = null;
		PlaybackTest.await("H6.stop", 0);
		assertEquals("load a.au,load ,load b.au,play a.au,play a.au,loaded,play b.au,stop a.au,stop ,stop b.au,H6.stop",
			PlaybackTest.list(0, null));
	}

	@Test
	public void aPageWhoseSongfileNamesNoFilePlaysNothing() throws Exception
	{
		Host host = new Host(new File(publish(), "Example.html"));
		host.params.put("songfile", "none.hyp");
		PlaybackTest.log.removeAllElements();
		host.start();
		Thread.sleep(700);
		assertEquals("", PlaybackTest.list(0, null));
	}
}
