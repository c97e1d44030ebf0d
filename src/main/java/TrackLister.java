import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

	/**
	 * Row header beside the track list: draws track numbers and names, handles selection by mouse
	 * and builds the track popup menu.
	 */
	public class TrackLister extends JPanel implements ChangeListener, ActionListener {
		private TrackList tracklist;
		private int trackindex; // trackindex is the track which the popup menu is currently on
		public int numwidth=40; // width of the number column down the left
		private int oldminbarwidth;
		public static ImageIcon systemimg=null;
		public static ImageIcon crossimg=null;
		public static ImageIcon backimg=null;
		public TrackLister(TrackList t, JScrollPane s) {
			super(false);
			this.setBackground(Color.lightGray);
			// The icons are static and loaded by the first instance only, then shared by every
			// lister.
			if (systemimg==null) {
				systemimg=new ImageIcon(Editor.resourcepath+File.separator+"system.gif");
				crossimg=new ImageIcon(Editor.resourcepath+File.separator+"cross.gif");
				backimg=new ImageIcon(Editor.resourcepath+File.separator+"back.gif");
			}
			tracklist=t;
			s.getViewport().addChangeListener(this);
			// Needed so processMouseEvent and processMouseMotionEvent receive events with no
			// listeners registered.
			enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK+AWTEvent.MOUSE_EVENT_MASK);
		}
		public IMPSSong getSong() {
			return tracklist.getBeatTrack().getSong();
		}
		public void processMouseMotionEvent(MouseEvent e) {
			// do not select tracks in the rangeTrackSelection when sound is playing
			if (IMPSSong.isPlaying()) return;
			// do not allow selection while a file operation is being performed
			if (Editor.performingFileOp) return;
			// range selection of multiple tracks
			if (e.getID()==MouseEvent.MOUSE_DRAGGED) {
				// find track under mouse pointer
				Track t=null;
				for (int n=0; n<tracklist.getNumberOfTracks(); n++) {
					Track l=tracklist.getTrack(n);
					Rectangle r=l.getBounds();
					// Both edges are inclusive, so a y on the border between two rows matches the
					// upper track, since the loop stops at the first match.
					if (e.getY()>=r.y && e.getY()<=r.y+r.height) {
						t=l;
						break;
					}
				}
				// Without Ctrl, dragging replaces the selection instead of extending it.
				if (!e.isControlDown()) getSong().clearSelection();
				if (t!=null) getSong().rangeTrackSelection(t);
			}
		}
	public void processMouseEvent(MouseEvent e) {
		// do not allow selection while a file operation is being performed
		if (Editor.performingFileOp) return;
		// these are unused events
		if (e.getID()==MouseEvent.MOUSE_CLICKED
		|| 	e.getID()==MouseEvent.MOUSE_ENTERED
		|| 	e.getID()==MouseEvent.MOUSE_EXITED) return;
		// a mouse release only matters when it triggers the popup menu
		if (!Editor.isPopupTrigger(e) && e.getID()==MouseEvent.MOUSE_RELEASED) {
			return;
		}
		// find track at mouse pointer.
		Track t=null;
		trackindex=-1;	// reset, to ensure that we don't have a valid number when we should not
		for (int n=0; n<tracklist.getNumberOfTracks(); n++) {
			Track l=tracklist.getTrack(n);
			Rectangle r=l.getBounds();
			// Any track whose top edge is below the pointer sets the index to 0, so it stays -1
			// only when the pointer is below every track.
			if (e.getY()<r.y) trackindex=0; // this should mean that if you click above the first track, we get the insert track option on the menu
			if (e.getY()>=r.y && e.getY()<=r.y+r.height) {
				t=l;
				trackindex=n;
				break;
			}
		}
		// During playback, presses on a blank track skip selection; presses on other rows or empty
		// space still select.
		if (e.getID()==MouseEvent.MOUSE_PRESSED
		&& (!IMPSSong.isPlaying() || !(t instanceof BlankTrack))
		) {
			if (e.getClickCount()==2 && !e.isMetaDown() && !e.isAltDown() && !IMPSSong.isPlaying()) {
				// double click on existing track
				if (t!=null) {
					t.edit();
				// double click where there is no track
				} else {
					getSong().clearSelection();
					insertNewTrack(trackindex);
				}
				return;
			} else if (t==null) {
				getSong().clearSelection();
				return;
			}
			// select track under cursor
			if (e.getClickCount()==1 && !e.isAltDown()) {
				if (e.isShiftDown()) {
					if (!e.isControlDown()) {
						t.getSong().clearSelection();
					}
					t.getSong().rangeTrackSelection(t);
					return;
				} else if (e.isControlDown()) {
					t.getSong().toggleTrackSelection(t);
					return;
				} else {
					// do not call clear selection when
					// the track is already selected, as it
					// might be part of a multiple selection
					if (!e.isMetaDown() || !t.getSelected()) {
						t.getSong().clearSelection();
					}
					t.getSong().addTrackSelection(t);
					return;
				}
			}
		}
		// activate the menu
		if (t==null && !Editor.isPopupTrigger(e) && !IMPSSong.isPlaying()) {
			if (!e.isControlDown()) getSong().clearSelection();
			return;
		// do not allow menu to activate when blank track and IMPS song is playing
		} else if (IMPSSong.isPlaying() && (t==null || t instanceof BlankTrack)) {
			return;
		}
		// Only one popup per song is kept in the work area; the previous one is removed before the
		// new one is added.
		if (Editor.isPopupTrigger(e)) {
			if (getSong().popup!=null) {
				Editor.workarea.remove(getSong().popup);
			}
			PopupMenu pop=new PopupMenu();
			getSong().popup=pop;
			Editor.workarea.add(pop);
			MenuItem menu;
			Vector selection=getSong().getSelection();
			// create appropriate menu depending on track selection
			if (t==null) {
				pop.add(menu=new MenuItem("Insert Track"));
				menu.addActionListener(this);
				pop.show(this, e.getX(), e.getY());
				return;
			} else if (t instanceof BlankTrack) {
				pop.add(menu=new MenuItem("Move Track Up"));
				menu.addActionListener(this);
				// The first track cannot move up, so the item is disabled for it.
				if (tracklist.getTrack(0)==t) menu.setEnabled(false);
				pop.add(menu=new MenuItem("Move Track Down"));
				menu.addActionListener(this);
				if (tracklist.getTrack(TrackList.MAXTRACKS-1)==t) menu.setEnabled(false);
				pop.addSeparator();
				pop.add(menu=new MenuItem("Insert Track"));
				menu.addActionListener(this);
				pop.show(this, e.getX(), e.getY());
				return;
			} else {
				if (selection.size()==1) {
					if (!IMPSSong.isPlaying()) {
						pop.add(menu=new MenuItem("Play"));
						menu.addActionListener(this);
						pop.add(menu=new MenuItem("Edit Clip"));
						menu.addActionListener(this);
						pop.add(menu=new MenuItem("Move Track Up"));
						menu.addActionListener(this);
						if (tracklist.getTrack(0)==t) menu.setEnabled(false);
						pop.add(menu=new MenuItem("Move Track Down"));
						menu.addActionListener(this);
						if (tracklist.getTrack(tracklist.getNumberOfTracks()-1)==t) menu.setEnabled(false);
					}
					pop.add(menu=new MenuItem("Set unloaded"));
					menu.addActionListener(this);
					menu.setEnabled(!t.getUnloaded());
					pop.add(menu=new MenuItem("Set loaded"));
					menu.setEnabled(t.getUnloaded());
					if (!IMPSSong.isPlaying()) {
						menu.addActionListener(this);
						pop.addSeparator();
						pop.add(menu=new MenuItem("Insert Track"));
						menu.addActionListener(this);
						pop.addSeparator();
						pop.add(menu=new MenuItem("Delete Track"));
					}
				} else {
					if (!IMPSSong.isPlaying()) {
						pop.add(menu=new MenuItem("Play"));
						menu.addActionListener(this);
						pop.add(menu=new MenuItem("Move Tracks Up"));
						menu.addActionListener(this);
						if (tracklist.getTrack(0).getSelected()) menu.setEnabled(false);
						pop.add(menu=new MenuItem("Move Tracks Down"));
						menu.addActionListener(this);
						if (tracklist.getTrack(tracklist.getNumberOfTracks()-1).getSelected()) menu.setEnabled(false);
					}
					pop.add(menu=new MenuItem("Set unloaded"));
					menu.addActionListener(this);
					pop.add(menu=new MenuItem("Set loaded"));
					if (!IMPSSong.isPlaying()) {
						menu.addActionListener(this);
						pop.addSeparator();
						pop.add(menu=new MenuItem("Delete Tracks"));
					}
				}
				// This attaches the listener to whichever item was added last: "Delete Track" or
				// "Delete Tracks" when not playing, otherwise "Set loaded", which only gets a
				// listener here during playback.
				menu.addActionListener(this);
				// add properties item when single selection only.
				if (selection.size()==1 && !IMPSSong.isPlaying()) {
					pop.addSeparator();
					pop.add(menu=new MenuItem("Properties"));
					menu.addActionListener(this);
				}
				pop.show(this, e.getX(), e.getY());
			}
		}
	}
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Properties")) {
			// Properties is offered only for a single selection, so element 0 is that track.
			new TrackProperties(Editor.editor, (Track)getSong().getSelection().elementAt(0));
		} else if (e.getActionCommand().equals("Play")) {
			// play all selected tracks
			Vector selection=getSong().getSelection();
			for (int n=0; n<selection.size(); n++)
				if (selection.elementAt(n) instanceof Track)
					((Track)selection.elementAt(n)).play();
		} else if (e.getActionCommand().equals("Edit Clip")) {
			((Track)getSong().getSelection().elementAt(0)).edit();
		// delete the selected tracks
		} else if (e.getActionCommand().equals("Delete Track") || e.getActionCommand().equals("Delete Tracks")) {
			// pass the request on to the Delete menu item
			Editor.edit_delete.dispatchEvent(new ActionEvent(Editor.edit_delete, ActionEvent.ACTION_PERFORMED, "Delete"));
			// move tracks up by one. Start at 1 (2nd track) and end at the last track
		} else if (e.getActionCommand().equals("Move Track Up") || e.getActionCommand().equals("Move Tracks Up")) {
			for (int n=1; n<tracklist.getNumberOfTracks(); n++) {
				if (tracklist.getTrack(n).getSelected()) tracklist.moveTrackDown(n-1);
			}
			this.repaint();
			// move tracks down by one. Start at the end
		} else if (e.getActionCommand().equals("Move Track Down") || e.getActionCommand().equals("Move Tracks Down")) {
			// Walking from the bottom means a track just moved down is not visited again in the
			// same pass.
			for (int n=tracklist.getNumberOfTracks()-1; n>=0; n--) {
				if (tracklist.getTrack(n).getSelected()) tracklist.moveTrackDown(n);
			}
			this.repaint();
		// mark all selected tracks as unloaded
		} else if (e.getActionCommand().equals("Set unloaded")) {
			Vector selection=getSong().getSelection();
			for (int n=0; n<selection.size(); n++)
				((Track)selection.elementAt(n)).setUnloaded(true);
			this.repaint();
		// mark all selected tracks as loaded
		} else if (e.getActionCommand().equals("Set loaded")) {
			Vector selection=getSong().getSelection();
			for (int n=0; n<selection.size(); n++)
				((Track)selection.elementAt(n)).setUnloaded(false);
			this.repaint();
		// insert a new track
		} else if (e.getActionCommand().equals("Insert Track")) {
			getSong().clearSelection();
			insertNewTrack(trackindex);
		}
	}
	/**
	 * Asks for an audio clip and inserts it as a new track at the given index,
	 * taking the place of a blank track.
	 */
	public void insertNewTrack(int trackindex) {
		Track audiotrack=null;
		FileDialog fd=new FileDialog(Editor.editor, "Select clip to insert", FileDialog.LOAD);
		fd.setDirectory(Options.audioDirIs());
		fd.show();
		String fl=fd.getFile();
		// A null file means the dialog was cancelled: nothing is inserted and the directory is not
		// remembered.
		if (fl==null) return;
		String s=fd.getDirectory();
		Options.audioDirWas(fd.getDirectory());
		IMPSSong song=getSong();
		AtomicMultiEdit amedit=new AtomicMultiEdit(song);
		int n=TrackList.MAXTRACKS;	// maximum number of tracks
		try {
			Track track=new Track(song, s+File.separatorChar+fl, fl);
			if (audiotrack==null) audiotrack=track;
			// find a blank track to use to replace with new audio track
			while (n>=trackindex) {
				n--;
				if (song.getTrack(n) instanceof BlankTrack) break;
			}
			if (n<trackindex) {
				Vector v=new Vector(1);
				v.addElement("Okay");
				new ResponseDialog("You cannot have more than "+TrackList.MAXTRACKS+" tracks. If you have blank tracks further up the list, you may use these and then rearrange the order as you like.", v, 0).show();
				return;
			}
			// The blank track is destroyed and the new one created at trackindex inside one
			// AtomicMultiEdit, so amedit.run() applies them together as a single edit.
			amedit.edits.addElement(new DestroyTrackEdit(song.getTrack(n)));
			amedit.edits.addElement(new CreateTrackEdit(track, trackindex));
		} catch (IOException e) {
			new ResponseDialog("Error while reading the clip: "+e.getMessage()).show();
		} // catch
		if (amedit.edits.size()>0) {
			// take the beat length from the new clip if none exists yet
			if (!tracklist.getSystemTrack().returnEventAt(0).isExistingBLen()) {
				// audiotrack is set whenever edits exist, because the track is built before any
				// edit is added.
				IMPSBLenEvent ble=new IMPSBLenEvent(0, audiotrack.getLength(), true);
				Vector v=new Vector(1);
				v.addElement(ble);
				amedit.edits.addElement(new AddEdit(audiotrack.getSong().getSystemTrack(), v));
			}
			amedit.run();
		}
		getSong().getTrackList().doCompleteLayout();
	}
	/**
	 * Skips the default clear, since paint fills the background itself.
	 */
	public void update(Graphics g) {
		paint(g);
	}
		public void addNotify() {
			super.addNotify();
			measure();
		}
	public void measure() {
		FontMetrics f=this.getFontMetrics(this.getFont());
		if (f==null) {
			return;
		}
		// width of the track number column
		numwidth=f.stringWidth(new Integer(TrackList.MAXTRACKS).toString())+5;
		if (crossimg!=null)
			if (crossimg.getIconWidth()>numwidth) numwidth=crossimg.getIconWidth();
		// column of track names
		int base=10+numwidth;
		int w=base+f.stringWidth("System Track");
		for (int n=0; n<tracklist.getNumberOfTracks(); n++) {
			int nw=base+f.stringWidth(tracklist.getName(n));
			if (nw>w) w=nw;
		}
		// Layout is redone only when the name column width changes, and not at all while the song
		// is loading.
		if (oldminbarwidth!=w) {
			oldminbarwidth=w;
			getSong().setXConstraints(1, w+10, 100, 100);
			if (!IMPSSong.isLoading()) {
				getSong().doLayout();
				getSong().repaint();
			}
		}
	}
	/**
	 * Paints only the rows within the clip bounds
	 */
	public void paint(Graphics g) {
		super.paint(g);
		if (tracklist==null) return;
		g.setColor(Color.white);
		g.fillRect(0, 0, this.getSize().width-1, this.getSize().height-1); // to clear background
		g.setColor(Color.black);
		// see which rows are in the clip rectangle
		Rectangle clip=g.getClipBounds();
		// Rows are 17 pixels high. A clip with y 40 and height 30 gives rows 2 to 5; indices past
		// the last track are skipped in the loop.
		int start=(clip.y/Track.TRACKheight);
		int finish=(clip.y+clip.height)/Track.TRACKheight+1;
		for (int n=start;n<=finish;n++) {
			if (n>=tracklist.getNumberOfTracks()) continue;
			int yp=tracklist.getTrack(n).getYPos();
			if (tracklist.getTrack(n) instanceof BlankTrack) {
				g.setColor(Editor.lighterGray);
				g.fillRect(0, yp, this.getSize().width, Track.TRACKheight-1);
				// width sep line
				g.setColor(Color.black);
				g.drawLine(numwidth, yp, numwidth, yp+Track.TRACKheight-1);
			}
			if (tracklist.getTrack(n).getSelected()) {
				g.setColor(Color.black);
				g.fillRect(0, yp, this.getSize().width, Track.TRACKheight-1);
				g.setPaintMode();
				// width sep line
				g.setColor(Color.lightGray);
				g.drawLine(numwidth, yp, numwidth, yp+Track.TRACKheight-1);
			} else {
				// width sep line
				g.setColor(Color.black);
				g.drawLine(numwidth, yp, numwidth, yp+Track.TRACKheight-1);
			}
			if (tracklist.getTrack(n).getSelected()) {
				g.setColor(Color.white);
			} else g.setColor(Color.blue);
			String s=new Integer(n+1).toString();
			// centring of track no.
			int mnw=this.getFontMetrics(this.getFont()).stringWidth(s);
			// The text baseline sits 13 pixels below the top of the row.
			g.drawString(s, (numwidth-mnw)/2, 11+yp+2);	// draw track number
			// colour of the track name
			if (tracklist.getTrack(n).getSelected()) {
				g.setColor(Color.white);
			} else if (tracklist.getTrack(n).getPreload()) {
				if (tracklist.getTrack(n).found()) {
					g.setColor(Color.blue);
				} else {
					g.setColor(Color.gray);
				}
			} else {
				if (tracklist.getTrack(n).found()) {
					g.setColor(Color.black);
				} else {
					g.setColor(Color.gray);
				}
			}
			// draw track name: not for blank tracks
			if (!(tracklist.getTrack(n) instanceof BlankTrack))
				g.drawString(tracklist.getName(n), numwidth+4, 11+yp+2);
			// red cross over numbers for tracks to be unloaded
			if (tracklist.getTrack(n).getUnloaded()
			&& !(tracklist.getTrack(n) instanceof BlankTrack)
			) {
				// draw the cross by hand when there is no cross image
				if (crossimg==null) {
					g.setColor(Color.red);
					FontMetrics f=this.getFontMetrics(this.getFont());
					int w=numwidth;
					// Without font metrics the cross spans the whole number column.
					if (f!=null) w=f.stringWidth(new Integer(n+1).toString());
					g.drawLine(0, 5+yp+2, w, 11+yp+2);
					g.drawLine(0, 11+yp+2, w, 5+yp+2);
				} else {
					// Centres the icon in the number column and within the 17-pixel row.
					crossimg.paintIcon(this, g, (numwidth-crossimg.getIconWidth())/2, yp+(Track.TRACKheight-crossimg.getIconHeight())/2);
				}
			}
			// track separation, a grey line below the track unless the next track is also selected
			if (n+1==tracklist.getNumberOfTracks() || !tracklist.getTrack(n+1).getSelected() || !tracklist.getTrack(n).getSelected()) {
				g.setColor(Color.lightGray);
				g.drawLine(0, yp+Track.TRACKheight-1, this.getSize().width-1, yp+Track.TRACKheight-1);
			}
		}
	}
		public void stateChanged(ChangeEvent e) {
			JViewport j=(JViewport)tracklist.getParent();
			// always scroll horizontally to zero
			((JViewport)this.getParent()).setViewPosition(new Point(0, j.getViewPosition().y));
		}
		public Dimension getPreferredSize() {
			// use the system track position when there are no tracks yet
			int y=tracklist.getSystemTrack().getYPos();
			if (tracklist.getNumberOfTracks()!=0) y=tracklist.getTrack(tracklist.getNumberOfTracks()-1).getYPos();
			// Adds 51 pixels, three 17-pixel rows, below the top of the last track. The height
			// never drops below 1000, and the width is fixed at 1600.
			y=y+3*Track.TRACKheight;
			if (y<1000) y=1000;
			return new Dimension(1600, (y));
		}
	}
