/*
 * Marks a track as needed at one beat: the event registers itself with its track at that beat,
 * keeps a help text in step with its beat, draws a selected or unselected icon and saves itself as
 * two bytes. Both icons are held in shared static fields, loaded together by whichever constructor
 * runs first. The loading constructor maps a stored clip byte through clipinbin to a track of
 * IMPSSong.tmppointer before adding itself.
 */
import javax.swing.ImageIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Marks a track as needed by a beat.
 */
public class IMPSNeededEvent extends IMPSEvent {
	// the beat this event is on.
	private int beat;

	// image representing an unselected needed.
	public static ImageIcon img = null;

	// image representing selected needed.
	public static ImageIcon selimg = null;

	public IMPSNeededEvent(int beat) {
		this.beat = beat;
		if (img == null) {
			img = new ImageIcon(Editor.resourcepath + File.separator + "Events" + File.separator + "needed.gif");
			selimg = new ImageIcon(Editor.resourcepath + File.separator + "Events" + File.separator + "s_needed.gif");
		}
	}

	// Constructor for loading a needed event from a song file
	public IMPSNeededEvent(int beat, byte clipno) {
		this.beat = beat;
		
		// De-reference clip
		int cno = IMPSSong.toUnsigned(clipno);

		// The unsigned byte, 0 to 255, indexes clipinbin; a slot holding -1 is rejected below.
		cno = clipinbin[cno];
		Track cli = IMPSSong.tmppointer.getTrack(cno);
		
		if(img == null) {
			img = new ImageIcon(Editor.resourcepath + File.separator + "Events" + File.separator + "needed.gif");
			selimg = new ImageIcon(Editor.resourcepath + File.separator + "Events" + File.separator + "s_needed.gif");
		}
		
		if (cno == -1) {
			throw new IllegalArgumentException("Attempt to dereference unassigned clip bin.");
		}

		// add assigns track, which updateBigHelp and every later method read.
		add(cli);
	}

	public void add(Track cli) {
		setSelected(false);
		cli.addEvent(beat, this);
		this.track = cli;
		// Needs track set on the line above, since the help text uses its name.
		updateBigHelp();
	}

	public void updateBigHelp() {
		setBigHelp("Track " + track.getName() + " needed by " + getBeatTrack().beatToString(beat) + ".");
	}

	public void remove() {
		track.removeEvent(beat, this);
	}

	public int getBeat() {
		return beat;
	}
	
	/**
	 * oldBeat is not checked; the beat is always replaced and the help text rebuilt.
	 */
	public void changeBeat(int oldBeat, int newBeat) {
		this.beat = newBeat;
		updateBigHelp();
	}
	
	public void processMouseEvent(MouseEvent e) {
		// remove
		if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2) {
			// A double click removes the event through RemoveEdit; other mouse events go to the
			// superclass.
			new RemoveEdit(this).run();
		} else {
			super.processMouseEvent(e);
		}
	}

	public void save(int beatno, OutputStream ostr) throws IOException {
		// write flag
		ostr.write(71);
		// write clip number
		ostr.write((byte) track.getTrackNumber());
		// tmpoffset advances by the two bytes just written, matching layoutSave.
		IMPSSong.tmpoffset += 2;
	}

	public int layoutSave(int beatno) {
		// Must equal the byte count written by save.
		return 2;
	}

	public void preSave(int beatno, OutputStream ostr) throws IOException {
	}

	public int layoutPreSave(int beatno) {
		return 0;
	}

	public void postSave(int beatno, OutputStream ostr) throws IOException {
	}

	public int layoutPostSave(int beatno) {
		return 0;
	}

	public void paint(Graphics g, int beatno) {
		int beatx = track.getSong().getBeatTrack().getBeatXCoord(beatno);
		Dimension size = getSize();

		// draw a blank background behind the icon
		if (getSelected()) {
			g.setColor(Color.black);
		} else {
			g.setColor(Color.white);
		}
		// The background is half the component width, starting one pixel right of the beat's x
		// coordinate.
		g.fillRect(beatx + 1, 0, size.width / 2, size.height - 1);

		if (getSelected()) {
			selimg.paintIcon(this, g, beatx + 1, getVOffset());
		} else {
			img.paintIcon(this, g, beatx + 1, getVOffset());
		}
	}
}
