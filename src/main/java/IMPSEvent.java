import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The base of every event. IMPSMultiEvents are the components a track lays out, one per beat;
 * the other events live inside them, and paint and measure with the size of their beat cell.
 */
public abstract class IMPSEvent extends BubbleHelpObject
{
	/**
	 * While a song loads, maps a clip number in the file to a track number, -1 for none.
	 */
	public static int[] clipinbin;

	protected Track track;
	protected boolean selected=false;
	private IMPSMultiEvent multi;
	private int voffset=0;

	/**
	 * Builds the event at offset in a song file. The beat is the last one that IMPSSong.beatOffset
	 * places at or before IMPSSong.tmpoffset. Beat starts and the end make no event.
	 */
	public static IMPSEvent getEvent(byte[] file,int offset)
	{
		if (clipinbin==null)
		{
			// The file's tracks are 0 to its track count - 1; higher clip numbers are unassigned.
			int tracks=IMPSSong.word(file,8);
			clipinbin=new int[256];
			for (int i=0;i<256;i++)
				clipinbin[i]=(i<tracks) ? i : -1;
		}
		int beat=0;
		for (int i=0;i<=IMPSSong.beatNumber;i++)
		{
			if (IMPSSong.beatOffset[i]<=IMPSSong.tmpoffset)
				beat=i;
		}

		int code=IMPSSong.toUnsigned(file[offset]);
		switch (code)
		{
		case 0:
		case 1:
			return null;
		case 2:
			return new IMPSLoopbackEvent(beat);
		case 67:
			return new IMPSPlayEvent(beat,file[offset+1]);
		case 72:
			return new IMPSPlayEvent(beat,file[offset+1],IMPSPlayEvent.C_ONCE);
		case 71:
			return new IMPSNeededEvent(beat,file[offset+1]);
		case 0x80:
			return new IMPSBLenEvent(beat,IMPSSong.word(file,offset+1));
		case 68:
			// Ends the play that covers the previous beat on that track.
			int cno=clipinbin[IMPSSong.toUnsigned(file[offset+1])];
			if (cno==-1)
				throw new IllegalArgumentException("Attempt to dereference unassigned clip bin.");
			IMPSMultiEvent last=IMPSSong.tmppointer.getTrack(cno).returnEventAt(beat-1);
			for (int i=0;i<last.getNumberOfEvents();i++)
			{
				if (last.elementAt(i) instanceof IMPSPlayEvent)
				{
					IMPSPlayEvent play=(IMPSPlayEvent)last.elementAt(i);
					play.setLength(beat-play.getBeat(),true);
				}
			}
			return null;
		default:
			throw new IllegalArgumentException("Unknown event code "+code+".");
		}
	}

	public Track getTrack()
	{
		return track;
	}

	public BeatTrack getBeatTrack()
	{
		return track.getSong().getBeatTrack();
	}

	public boolean getSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		if (this.selected==selected)
			return;
		this.selected=selected;
		refresh();
	}

	/**
	 * Repaints what the event is drawn in: the multi-event that holds it. Called when the selection
	 * changes.
	 */
	public void refresh()
	{
		if (multi!=null)
			multi.repaint();
	}

	public IMPSMultiEvent getMulti()
	{
		return multi;
	}

	public void setMulti(IMPSMultiEvent multi)
	{
		this.multi=multi;
	}

	/**
	 * The row offset of the event on the system track, where events stack.
	 */
	public int getVOffset()
	{
		return voffset;
	}

	public int getVOffset(int beat)
	{
		return voffset;
	}

	public void setVOffset(int beat,int offset)
	{
		voffset=offset;
	}

	/**
	 * An event that is not a component has the size of its beat cell, one beat wide before it
	 * is in one.
	 */
	public Dimension getSize()
	{
		if (multi!=null)
			return multi.getSize();
		if (getParent()==null)
			return new Dimension(Track.BEATwidth,Track.TRACKheight);
		return super.getSize();
	}

	public Point getLocationOnScreen()
	{
		if (multi!=null)
			return multi.getLocationOnScreen();
		return super.getLocationOnScreen();
	}

	/**
	 * One beat wide, as high as the track's rows.
	 */
	public Dimension getPreferredSize()
	{
		return new Dimension(Track.BEATwidth,track.getaSize().height);
	}

	/**
	 * The clickable part of the beat cell: all of it.
	 */
	public Rectangle getActiveArea()
	{
		Dimension d=getSize();
		return new Rectangle(0,0,d.width,d.height);
	}

	public Rectangle getActiveArea(int beat)
	{
		return getActiveArea();
	}

	/**
	 * Draws the beat's grid line, black at the first beat of a bar.
	 */
	public void paint(Graphics g,int beat)
	{
		int x=getBeatTrack().getBeatXCoord(beat);
		if ((beat%4)==0)
			g.setColor(Color.black);
		else
			g.setColor(Color.lightGray);
		g.drawLine(x,0,x,getSize().height);
	}

	public void processMouseEvent(MouseEvent e,int beat)
	{
		processMouseEvent(e);
	}

	/**
	 * A press selects the event: Shift selects a range, Ctrl toggles, and without Ctrl the
	 * selection is cleared first.
	 */
	public void processMouseEvent(MouseEvent e)
	{
		if (e.getID()==MouseEvent.MOUSE_PRESSED)
		{
			IMPSSong song=track.getSong();
			if (!e.isControlDown())
				song.clearSelection();
			if (e.isShiftDown())
				song.rangeEventSelection(this);
			else if (e.isControlDown())
				song.toggleEventSelection(this);
			else
				song.addEventSelection(this);
		}
		super.processMouseEvent(e);
	}

	public void addToPopupStart(PopupMenu p,int beat)
	{
		addToPopupStart(p);
	}

	public void addToPopupStart(PopupMenu p)
	{
	}

	public void addToPopupEnd(PopupMenu p)
	{
	}

	public abstract void updateBigHelp();
	public abstract int getBeat();
	public abstract void changeBeat(int oldbeat,int newbeat);
	public abstract void add(Track track);
	public abstract void remove();

	public abstract void save(int beat,OutputStream file) throws IOException;
	public abstract void preSave(int beat,OutputStream file) throws IOException;
	public abstract void postSave(int beat,OutputStream file) throws IOException;
	public abstract int layoutSave(int beat);
	public abstract int layoutPreSave(int beat);
	public abstract int layoutPostSave(int beat);
}
