/*
 * Filler track drawn below the last real track. It paints an empty beat grid and offers only
 * "Insert Track", from its popup menu or from edit. Its save and play hooks do nothing and lay out
 * zero bytes, so it adds no data to a saved song. Mouse presses clear the song's selection, and
 * mouse input is ignored during playback or file operations.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.OutputStream;

/////////////////////////////
// A blank track, which occurs below the last track in the track panel
////	critical to be able to separate this instance from other track types
public class BlankTrack extends Track implements ActionListener
{
//////////////////////
// Initialization
////
	public BlankTrack(IMPSSong song)
	{
		this(song,0);
	}

	public BlankTrack(IMPSSong song, int trackno)
	{
		super(song,trackno);
		super.clipname="Blank";
	}

	public void setNumberOfBeats() {
		// Keeps the beats vector the same length as the song.
		beats.setSize(super.song.getNumberOfBeats());
	}

	public boolean found() {
		return true;
	}

/////////////////////////////
// Use
////
	public void processMouseEvent(MouseEvent eve)
	{
		if (IMPSSong.isPlaying())
			return;
		if (Editor.performingFileOp) {
			return;
		}

		if (eve.getID() == MouseEvent.MOUSE_PRESSED) {
			song.clearSelection();
		}

		if (Editor.isPopupTrigger(eve)) {
			// Each song keeps one popup: any previous popup is detached from its parent before the
			// new one is stored in song.popup.
			if (super.song.popup!=null)
				super.song.popup.getParent().remove(super.song.popup);
			PopupMenu pm = new PopupMenu();
			super.song.popup=pm;
			MenuItem mi;
			pm.add(mi=new MenuItem("Insert Track"));
			mi.addActionListener(this);
			Editor.workarea.add(pm);
			super.song.popup.show(this,eve.getX(),eve.getY());
		}
	}

	public int layoutPreSave(int n) { return 0; }
	public void preSave(int n, OutputStream s) throws IOException {}
	public int layoutPostSave(int n) { return 0; }
	public void postSave(int n, OutputStream s) throws IOException {}
	public int layoutSave(int n) { return 0; }
	public void save(int n, OutputStream s) throws IOException {}
	/**
	 * Editing the blank track inserts a new track at this track's number.
	 */
	public void edit() { super.song.getTrackLister().insertNewTrack(this.getTrackNumber()); }
	public void play() { }
	public void selectAll() { }

	public void actionPerformed(ActionEvent eve)
	{
		if (eve.getActionCommand().equals("Insert Track")) {
			super.song.clearSelection();
			super.song.getTrackLister().insertNewTrack(this.getTrackNumber());
		}
	}

	public void updatePlayEvents(int n)
	{
	}

	/**
	 * Skipping the usual clear avoids flicker; paint fills the whole clip area itself.
	 */
	public void update (Graphics g)	// paint directly, without clearing first
	{
		paint(g);
	}

	public void paint (Graphics g)
	{
		Rectangle clip= g.getClipBounds();
		Dimension size= getSize();
		g.setColor(Editor.lighterGray);
		g.fillRect(clip.x,clip.y,clip.width,clip.height);
		// The left margin is painted white, like the area after the last beat.
		if (clip.x < TRACKxmargin) {
			g.setColor(Color.white);
			g.fillRect(0,0,TRACKxmargin,clip.height);
		}
		if (clip.x < TRACKxmargin)
			clip.x=TRACKxmargin;
		// The grid and the bottom line stop at the song's end, TRACKxmargin + beats × BEATwidth;
		// any part of the clip past that point is filled white.
		int i=clip.x+clip.width;	// the boundary for the track
		if (i > super.song.getNumberOfBeats()*BEATwidth+TRACKxmargin) {
			i = super.song.getNumberOfBeats()*BEATwidth+TRACKxmargin;
			g.setColor(Color.white);
			// draw white to make clear end of track
			g.fillRect(i,0,((clip.x+clip.width)-i),TRACKheight);
		}
		g.setColor(Color.lightGray);
		g.drawLine(clip.x,size.height-1,i,size.height-1);

		// then draw grid:
		int o;
		for (int l = 0;
		     l < super.song.getNumberOfBeats(); l++) {
			o=l*BEATwidth+TRACKxmargin;
			// Every fourth beat from 0 (0, 4, 8 and so on) gets a black line marking a bar; the
			// other beats get light gray lines.
			if ((l%4)==0)
				g.setColor(Color.black);
			else
				g.setColor(Color.lightGray);
			g.drawLine(o,0,o,size.height);
		}
	}
}
