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
import java.util.Vector;

/**
 * A play covers a run of beats from its start until the track's length is covered, another play
 * begins, or a set length is reached.
 */
public class IMPSPlayEvent extends IMPSEvent implements ActionListener {
	
	/**
	 * Normal play.
	 */
	public static final int C_PLAY = 0;
	/**
	 * Play the first time only.
	 */
	public static final int C_ONCE = 1;
	/**
	 * Play every time.
	 */
	public static final int C_EVERY = 2;
	
	/**
	 * The beat this play is on.
	 */
	protected int beat;
	
	/**
	 * What type of play it is. (play, once, every)
	 */
	public int type;
	
	/**
	 * List of beats that this play occupies.
	 */
	private Vector beats;
	
	/**
	 * How many beats long this is. 
	 */
	protected int length;
	
	/**
	 * How much of the last beat of the event is taken up when the play covers the whole track. (0.0f when shortened.) -1.0f indicates an invalid length that should not be represented in the GUI
	 */
	private float overhangLength;
	
	/**
	 * True if this length was set by the user, so it is kept when the events are updated. 
	 */
	protected boolean userAdjusted = false;
	
	/**
	 * True if this play stops before covering the whole track.
	 */
	protected boolean shortened = false;
	
	/**
	 * Only used in the popup menu.
	 */
	protected int cropbeat = -1;
	
	/**
	 * Name for this instance, taken from the creation time in milliseconds. It is not guaranteed
	 * unique: two plays created in the same millisecond get the same name.
	 */
	private String uniqueName;

	// ******************************************************************************
	// INITIALIZATION
	// ******************************************************************************
	public IMPSPlayEvent(Track cli, int beat) {
		this(cli, beat, C_PLAY);
	}
	
	public IMPSPlayEvent(Track cli, int beat, int type) {
		this.track = cli;
		this.beat = beat;
		this.type = type;
		// -1 until updateEvents or add gives the real length.
		length = -1;
		beats = new Vector(5,5);
		
		// add the starting beat
		beats.addElement(cli.returnEventAt(beat));

		// Two plays created in the same millisecond get the same name, which toString appends.
		uniqueName = Long.toString(System.currentTimeMillis());
	}

	// Constructor for loading plays
	public IMPSPlayEvent(int beat, byte clipno) {
		this(beat, clipno, C_PLAY);
	}
	
	// Constructor for loading plays
	public IMPSPlayEvent(int beat, byte clipno, int type) {
		this.type = type;
		this.beat = beat;
		
		// De-reference clip
		int cno = IMPSSong.toUnsigned(clipno);

		cno = clipinbin[cno];
		Track cli = IMPSSong.tmppointer.getTrack(cno);
		// length is set in updateEvents()
		length = -1;

		uniqueName = Long.toString(System.currentTimeMillis());

		if (cno == -1) {
			throw new IllegalArgumentException("Attempt to dereference unassigned clip bin.");
		}

		// add to clip, bin + events
		add(cli);
	}
	
	public void add(Track cli) {
		setSelected(false);
		this.track = cli;
		beats = new Vector(5,5);
		
		// add to track,beats, change events
		beats.addElement(this.track.returnEventAt(beat));
		this.track.addEvent(beat, this);
		// An empty track skips the system track walk and gets one beat.
		if(this.track.getLength() != 0) {
			updateEvents(false);
		} else {
			length = 1;
			updateBigHelp();
		}
	}

	public void updateBigHelp() {
		String bighelp = "Play track " + track.getName();
		if(shortened) {
			bighelp += " for " + length + " beat" + (length == 1 ? "" : "s");
		}
		bighelp += (type == C_ONCE ? " the first time only" : "") + ".";
		setBigHelp(bighelp);
	}
	
	public void setMulti(IMPSMultiEvent multi) {
		// Only the multi event at the starting beat is taken.
		if(multi.getBeat() != beat) return;
		super.setMulti(multi);
	}
	public void remove() {
		// remove from beats, change events, track
		for (int a = 0; a < beats.size(); a++) {
			((IMPSMultiEvent) beats.elementAt(a)).removeEvent(this);
		}
		getTrack().returnEventAt(beat);

		// A play ending just before this beat may now extend into the freed beats; beat 0 has no
		// predecessor.
		if (beat != 0) {
			IMPSMultiEvent multiEvent = getTrack().returnEventAt(beat - 1);
			for (int a = 0; a < multiEvent.getEvents().size(); a++) {
				if (multiEvent.getEvents().elementAt(a) instanceof IMPSPlayEvent) {
					((IMPSPlayEvent) multiEvent.getEvents().elementAt(a)).updateEvents(false);
				}
			}
		}
	}

	public int getBeat() {
		return beat;
	}

	public void changeBeat(int oldBeat, int newBeat) {
		if(beat == oldBeat)
			beat = newBeat;
	}

	public int getLength() {
		return length;
	}
	
	// ******************************************************************************
	// EDITING METHODS
	// ******************************************************************************

	/**
	 * Looks at the system track, and changes length to the correct value.
	 */
	public void updateEvents() {
		updateEvents(true,-1);
	}
	
	public void updateEvents(boolean forceLength) {
		updateEvents(forceLength,-1);
	}
	
	/**
	 * Begins at the systemtrack at the beat of this play, finding the length of the play.
	 * @param forceLength if false and the length was set by the user, that length is kept.
	 * @param setLength the length at which to stop, or -1 for none.
	 */
	public void updateEvents(boolean forceLength, int setLength) {
		IMPSPlayEvent otherPlay = null;
		// Detach from every beat first so beats dropped by the new length no longer hold this
		// play.
		for(int i = 0; i < beats.size(); i++) {
			((IMPSMultiEvent)beats.elementAt(i)).removeEvent(this);
		}
		// If this event was adjusted by the user, cap its length at length.
		if(!forceLength && userAdjusted) setLength = length;
		IMPSMultiEvent startEvent = getTrack().returnEventAt(beat);
		// A play already at the start beat is re-run after this one, since its reach depends on
		// where this one ends.
		if(startEvent.isExistingPlay())
			otherPlay = ((IMPSPlayEvent)startEvent.getEvents().elementAt(0));

		// Place at track,beats, events!
		beats = new Vector();
		beats.addElement(track.returnEventAt(beat));
		track.returnEventAt(beat).addEvent(this);

		// Lengthen as far as permitted.
		// First, find out how long the area to cover is:
		int len = track.getLength();
		// If this track is empty, don't give it zero length!
		if(len == 0) len = 100;
		// len is the track length, or 100 for an empty track; blen counts system track beat
		// lengths in the same units.
		Track systemtrack = track.getSong().getSystemTrack();
		// Length covered up to the end of the current beat.
		int blen = systemtrack.getBLen(beat);
		// Current beat we're looking at.
		int i = beat+1;
		length = 1;
		while(true) {
			// The whole area is covered: work out how much of the last beat is used.
			if(blen >= len) {
				// Fraction of the last covered beat that is used. With a last beat of 100, blen
				// 250 and len 200, it is (100 - 250 + 200) / 100 = 0.5.
				overhangLength = (float)(systemtrack.getBLen(i-1) - blen + len) / systemtrack.getBLen(i-1);
				refresh();
				if(otherPlay != null) {
					otherPlay.updateEvents(false);
				}
				shortened = false;
				userAdjusted = false;
				updateBigHelp();
				return;
			}
			
			// If we're at the end of the song, add more beats.
			if(track.getSong().getNumberOfBeats() == i) {
				// Grow the song to the next multiple of four beats, e.g. 8 or 10 beats both become
				// 12.
				track.getSong().setNumberOfBeats((i/4+1)*4);
			}
			// Find the current beat that we're looking at for updating.
			IMPSMultiEvent multiEvent = track.returnEventAt(i);
			
			// If the current beat is controlled by an existing play, or the requested length is reached, stop looking.
			if(multiEvent.isExistingPlay() || setLength == length) break;

			length ++;
			beats.addElement(track.returnEventAt(i));
			multiEvent.addEvent(this);
			blen += systemtrack.getBLen(i);
			// i: new beat to be looking at.
			i++;						
		}
		// The length counts as user-set only when the loop stopped on the requested length, not on
		// another play.
		userAdjusted = setLength == length;
		shortened = true;
		// A shortened play always ends on a whole beat, so there is no overhang.
		overhangLength = 0.0f;
		refresh();
		if(otherPlay != null) {
			otherPlay.updateEvents(false);
		}
		updateBigHelp();
	}

	public void setLength(int length) {
		setLength(null, length);
	}

	public void setLength(AtomicMultiEdit ame, int length) {
		setLength(ame, length, false);
	}

	public void setLength(int length, boolean makepermanent) {
		setLength(null, length, makepermanent);
	}
	
	/**
	 * Unless makepermanent is set, the change is wrapped in a ModifyEdit holding the new and old
	 * length, then run now or queued in ame. Only the permanent path changes the length directly.
	 */
	public void setLength(AtomicMultiEdit ame, int length, boolean makepermanent) {
		//Make sure we are not negative
		if(length < 0) {
			return;
		}
		
		//ModifyEdit.
		if(!makepermanent) {
			ModifyEdit modEdit = new ModifyEdit(track.getSong(), this, 2, length, this.length);
			if(ame == null) {
				modEdit.run();
			} else {
				ame.edits.addElement(modEdit);
			}
			return;
		}
		
		this.length = length;
		updateEvents(false, length);
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public void shorten() {
		shorten(null);
	}
	
	public void shorten(AtomicMultiEdit ame) {
		// A play never gets shorter than one beat
		if(beats.size() == 1) return;
		setLength(ame, beats.size()-1);
	}
	
	public void lengthen() {
		lengthen(null);
	}
	
	public void lengthen(AtomicMultiEdit ame) {
		// Only a shortened play can be lengthened.
		if(!shortened) return;
		setLength(ame, beats.size()+1);
	}

	// ******************************************************************************
	// DISPLAY METHODS
	// ******************************************************************************

	/**
	 * Updates the graphical display of the event
	 */
	public void refresh() {
		for(int i = 0; i < beats.size(); i++) {
			((IMPSMultiEvent)beats.elementAt(i)).repaint();
		}
	}


	public int layoutPreSave(int beatno) {
		return 0;
	}

	public void preSave(int beatno, OutputStream ostr) throws IOException {
	}

	public int layoutSave(int beatno) {
		// Bytes are written only at the start beat and must match save.
		if (beatno == beat) {
			return 2;
		}
		return 0;
	}

	/**
	 * Saves the whole event to the outputstream.
	 */
	public void save(int beatno, OutputStream ostr) throws IOException {
		// 67 marks C_PLAY; C_ONCE and C_EVERY both write 72.
		if (beatno == beat) {
			// write flag
			if(type == C_PLAY)
				ostr.write(67);
			else
				ostr.write(72);
			// write clip number
			ostr.write((byte) track.getTrackNumber());
			IMPSSong.tmpoffset += 2;
		}
	}

	public int layoutPostSave(int beatno) {
		// The end marker is written only at the last covered beat of a shortened play, and only
		// when the next beat does not start a play. This test must match postSave.
		if(track.returnEventAt(beatno) == (IMPSMultiEvent)beats.lastElement() && !(track.returnEventAt(beatno+1).isExistingPlay()) && shortened) {
			return 2;
		}
		return 0;
	}
	
	public void postSave(int beatno, OutputStream ostr) throws IOException {
		if(track.returnEventAt(beatno) == (IMPSMultiEvent)beats.lastElement() && !(track.returnEventAt(beatno+1).isExistingPlay()) && shortened) {
			// write flag
			ostr.write(68);
			// write clip number
			ostr.write((byte) track.getTrackNumber());
			IMPSSong.tmpoffset += 2;
		}
	}
	
	public boolean getSelected(int beatno) {
		// The last beat of a play with nonzero length never reports selected.
		if(length != 0 && track.returnEventAt(beatno) == (IMPSMultiEvent)beats.lastElement()) {
			return false;
		} else {
			return getSelected();
		}
	}
	
	public Rectangle getActiveArea(int beatno) {
		Dimension size = getSize();
		Rectangle ret;
		// -1 marks a length that is not shown, so nothing is clickable.
		if(overhangLength == -1.0f) {
			ret = new Rectangle(0,0,0,0);
		} else if(beatno == beat){
			ret = new Rectangle(0,0,size.width-1,size.height);
		} else if (track.returnEventAt(beatno) == (IMPSMultiEvent)beats.lastElement() && overhangLength > 0.0f) {
			// The partial last beat is clickable only over its used part, e.g. 0.5 of a 40 pixel
			// cell gives 20.
			ret = new Rectangle(0,0,(int)(overhangLength*size.width),size.height);
		} else  {
			ret = new Rectangle(0,0,size.width-1,size.height);
		}
		return ret;
	}
	
	public void paint(Graphics g, int beatno) {
		int beatx = track.getSong().getBeatTrack().getBeatXCoord(beatno);
		Dimension size = getSize();
		if(overhangLength == -1.0f) {
			return;
		}
		if(getSelected()) {
			g.setColor(Color.black);
		} else {
			g.setColor(Color.white);
		}


		if(track.returnEventAt(beatno) == (IMPSMultiEvent)beats.lastElement() && overhangLength > 0.0f) {
			g.fillRect(beatx+1,0,(int)(overhangLength*size.width)-1,size.height-1);
		} else {
			g.fillRect(beatx+1,0,size.width-1,size.height-1);
		}
	
		// Main hunk 
		if(type == C_PLAY) {
			g.setColor(Color.blue);
		} else if(type == C_EVERY) {
			g.setColor(new Color(195,0,255));
		} else {
			g.setColor(Color.cyan);
		}

		if(track.returnEventAt(beatno) == (IMPSMultiEvent)beats.lastElement()) {		
			if(overhangLength > 0.0f) {
				g.fillRect(beatx,size.height/3,(int)(overhangLength*size.width),size.height/3);
			} else {
				// On the start beat the bar starts one pixel in, matching the background inset.
				if(this.beat == beatno) {
					beatx++;
				}
				g.fillRect(beatx,size.height/3,size.width,size.height/3);
				// The red bar marks the right edge of a play that ends on a whole beat.
				if(length != 0) {
					g.setColor(Color.red);
					g.drawRect(beatx+size.width-2,size.height/3,1,size.height/3-1);
				}
			}
		} else {
			if(this.beat == beatno) {
				beatx++;
			}
			g.fillRect(beatx,size.height/3,size.width,size.height/3);
		}
	}
	
	public void processMouseEvent(MouseEvent e) {
		// remove
		if(e.getID() == MouseEvent.MOUSE_CLICKED && (!e.isMetaDown() && !e.isAltDown()) && e.getClickCount() == 2) {
			track.getSong().clearSelection();
			Vector temp = new Vector(1);
			temp.addElement(this);
			new RemoveEdit(track, temp).run();
			if(beat != 0) {
				IMPSMultiEvent multiEvent = getTrack().returnEventAt(beat - 1);
				if(multiEvent.isExistingPlay()) {
					((IMPSPlayEvent)multiEvent.getEvents().elementAt(0)).updateEvents(false);
				}
			}
		} else {
			super.processMouseEvent(e);
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals("Properties")) {
			new PlayProperties(Editor.editor, this);
			return;
		} else if(e.getActionCommand().equals("Lengthen")) {
			// lengthen every selected play
			Vector v = getTrack().getSong().getSelection();
			// All selected plays change in one AtomicMultiEdit, which is run once.
			AtomicMultiEdit ame = new AtomicMultiEdit(track.getSong());

			for(int a = 0; a < v.size(); a++) {
				if(v.elementAt(a) instanceof IMPSPlayEvent) {
					((IMPSPlayEvent)v.elementAt(a)).lengthen(ame);
				}
			}
			ame.run();
			
			getTrack().getSong().clearSelection();
		} else if(e.getActionCommand().equals("Shorten")) {
			// shorten every selected play
			Vector v = getTrack().getSong().getSelection();
			AtomicMultiEdit ame = new AtomicMultiEdit(track.getSong());
			for(int a = 0; a < v.size(); a++) {
				if(v.elementAt(a) instanceof IMPSPlayEvent) {
					((IMPSPlayEvent)v.elementAt(a)).shorten(ame);
				}
			}
			ame.run();
			
			getTrack().getSong().clearSelection();
		} else if(e.getActionCommand().equals("Crop to here")) {
			// The new length spans the start beat through the clicked beat, e.g. beat 4 to 7 gives
			// 4.
			int newlength = cropbeat-beat;
			setLength(null, newlength+1);
		}
	}

	public void addToPopupStart(PopupMenu p, int beat) {
		MenuItem mi;
		// Crop is offered only when the selection holds exactly two elements.
		if(getTrack().getSong().getSelection().size() == 2) {
			p.add(mi = new MenuItem("Crop to here"));
			mi.addActionListener(this);
			
			// Disabled for a one-beat play or when the click is on its last beat.
			if(length != 1 && beat != ((IMPSMultiEvent)beats.lastElement()).getBeat()) {
				mi.setEnabled(true);
			} else {
				mi.setEnabled(false);
			}
			// The clicked beat is remembered for the Crop to here action.
			cropbeat = beat;
		}
		
		// We want to enable these if possible.
		boolean canShorten = false;
		boolean canLengthen = false;
		
		// The scan stops once both actions are known to be possible.
		for(int a = 0; a < getTrack().getSong().getSelection().size() && (!canShorten || !canLengthen); a++) {
			if(getTrack().getSong().getSelection().elementAt(a) instanceof IMPSPlayEvent) {
				IMPSPlayEvent ipe = ((IMPSPlayEvent)getTrack().getSong().getSelection().elementAt(a));
				// A play can be lengthened only if it is shortened and the beat after its end does
				// not start a play.
				if(ipe.shortened && !ipe.getTrack().returnEventAt(ipe.getBeat()+ipe.getLength()).isExistingPlay()) {
					canLengthen = true;
				}
				if(ipe.getLength() != 1) {
					canShorten = true;
				}
			}
		}

		p.add(mi = new MenuItem("Shorten"));
		mi.addActionListener(this);
		mi.setEnabled(canShorten);
		
		p.add(mi = new MenuItem("Lengthen"));
		mi.addActionListener(this);
		mi.setEnabled(canLengthen);

		p.addSeparator();
	}
	
	public void addToPopupEnd(PopupMenu p) {
		MenuItem mi;
		if(track.getSong().getSelection().size() == 2) {
			p.addSeparator();
			p.add(mi = new MenuItem("Properties"));
			mi.addActionListener(this);
		}
	}

	public String toString() {
		return super.toString()+uniqueName;
	}
}
