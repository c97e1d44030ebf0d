/*
 * Header panel for the current song's system track: a deep blue band one beat-track height tall
 * above a light grey band, with "System Track" placed by the track's y position. A click clears
 * the current song's selection. Its preferred height is one beat-track height plus that height
 * times the track's multiple, and two heights when no song is open.
 */
import javax.swing.JPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

public class SystemLabel extends JPanel {

	public SystemLabel() {
		setBackground(Color.lightGray);
		this.enableEvents( AWTEvent.MOUSE_EVENT_MASK );
	}

	public void processMouseEvent( MouseEvent event ) {
		if( event.getID() == MouseEvent.MOUSE_CLICKED ) {
			// Other mouse events are not passed on, so only clicks have an effect.
			Editor.getCurrentSong().clearSelection();
		} 
	}

	public void update(Graphics gc) {
		paint(gc);
	}

	public void paint(Graphics gc) {
		super.paint(gc);

		Dimension size = getSize();
	
		gc.setColor(Color.lightGray);
		gc.fillRect(0,BeatTrack.BEATtrackheight,size.width-1,BeatTrack.BEATtrackheight-1);
		gc.setColor(Editor.deepBlue);
		gc.fillRect(0,0,size.width-1,BeatTrack.BEATtrackheight-1);

		gc.setColor(Color.black);
		gc.drawLine(0,size.height-1,size.width-1,size.height-1);
		gc.drawLine(0,BeatTrack.BEATtrackheight-1,size.width-1,BeatTrack.BEATtrackheight-1);

		TrackLister tlister = Editor.getCurrentSong().getTrackLister();
		// Divider aligned with the track lister's number column.
		gc.drawLine(tlister.numwidth,BeatTrack.BEATtrackheight,tlister.numwidth,size.height-1);

		int ypos = Editor.getCurrentSong().getTrackList().getSystemTrack().getYPos();
		gc.drawString("System Track",tlister.numwidth+4,(2*BeatTrack.BEATtrackheight)/3 + ypos);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public Dimension getPreferredSize() {
		IMPSSong song = Editor.getCurrentSong();
		if (song == null) {
			return new Dimension(1600,BeatTrack.BEATtrackheight*2);
		}
		return new Dimension(1600,BeatTrack.BEATtrackheight*(1 + song.getTrackList().getSystemTrack().getMultiple()));
	}
}
