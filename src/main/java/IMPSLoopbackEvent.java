/*
 * A loopback marker event: it draws an icon at its beat, keeps its beat as the key in the track's
 * event store, and writes a one-byte marker on save. Saving also records the beat number in the
 * static lastLoopback and advances IMPSSong.tmpoffset. The two icons are static, so every instance
 * shares them.
 */
import javax.swing.ImageIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class IMPSLoopbackEvent extends IMPSEvent
{
	private int beat;
	public static int lastLoopback;
	/**
	 * Both icons are loaded together by the first instance built; each constructor checks only
	 * img, so selimg is assumed to be loaded whenever img is.
	 */
	public static ImageIcon img=null;
	public static ImageIcon selimg=null;

	public IMPSLoopbackEvent(int beat)
	{
		this.beat=beat;
		if (img==null)
		{
			img=new ImageIcon(Editor.resourcepath+File.separator+
				"Events"+File.separator+"loopback.gif");
			selimg=new ImageIcon(Editor.resourcepath+File.separator+
				"Events"+File.separator+"s_loopback.gif");
		}

		// IMPSSong.tmppointer must already point at a song, because this constructor inserts the
		// event into that song's system track right away.
		add(IMPSSong.tmppointer.getSystemTrack());
	}

	/**
	 * The boolean is ignored. This form does not insert the event, so track stays unset until a
	 * caller runs add(track).
	 */
	public IMPSLoopbackEvent(int beat,boolean unused)
	{
		this.beat=beat;
		if (img==null)
		{
			img=new ImageIcon(Editor.resourcepath+File.separator+
				"Events"+File.separator+"loopback.gif");
			selimg=new ImageIcon(Editor.resourcepath+File.separator+
				"Events"+File.separator+"s_loopback.gif");
		}
	}

	public void add(Track track)
	{
		super.setSelected(false);

		track.addEvent(beat,this);
		this.track=track;
		this.track.getSong().getBeatTrack().resetBeatCoordinates();
		this.updateBigHelp();
	}

	public void updateBigHelp()
	{
		super.setBigHelp("Loopback at "+this.getBeatTrack()
						 .beatToString(beat)+".");
	}

	public void remove()
	{
		// Removal is keyed by the beat field, which is the value changeBeat last stored.
		track.removeEvent(beat,this);
	}

	public int getBeat()
	{
		return beat;
	}

	public void changeBeat(int oldbeat,int newbeat)
	{
		this.beat=newbeat;
		updateBigHelp();
	}

	public void processMouseEvent(MouseEvent evt)
	{
		if (evt.getID()==MouseEvent.MOUSE_CLICKED && evt.getClickCount()==2)
		{
			new RemoveEdit(this).run();
		}
		else
		{
			super.processMouseEvent(evt);
		}
	}

	public void save(int beatno,OutputStream file)throws
		IOException
	{
		// Writes the single byte 2 as the marker. This matches the 1 that layoutSave reports, and
		// tmpoffset moves on by that same one byte.
		file.write(2);
		lastLoopback=beatno;
		IMPSSong.tmpoffset++;
	}

	public int layoutSave(int beatno)
	{
		return 1;
	}

	public int layoutPreSave(int beatno)
	{
		// No bytes are written before or after the marker, so both of these counts are zero.
		return 0;
	}

	public int layoutPostSave(int beatno)
	{
		return 0;
	}

	public void preSave(int beatno,OutputStream file)throws
		IOException
	{
	}

	public void postSave(int beatno,OutputStream file)throws
		IOException
	{
	}

	public void paint(Graphics g,int beatno)
	{
		int beat_x_coord=track.getSong().getBeatTrack().
				   getBeatXCoord(beatno);

		Dimension d = getSize();
		if (getSelected())
			g.setColor(Color.black);
		else
			g.setColor(Color.lightGray);
		// Fills the left half of the component, 16 pixels high, at the event's vertical offset,
		// then paints the icon over that same corner.
		g.fillRect(beat_x_coord+1,this.getVOffset(),d.width/2,16);

		if (this.getSelected())
			selimg.paintIcon(this,g,beat_x_coord+1,this.getVOffset());
		else
			img.paintIcon(this,g,beat_x_coord+1,this.getVOffset());
	}

	public Rectangle getActiveArea()
	{
		Dimension d = getSize();
		// Covers x from 0 to half the width minus one. IMPSMultiEvent.addEvent therefore files
		// this event in its left column: with a width of 40, r.x is 0 and r.width is 19, which is
		// not above 20.
		return new Rectangle(0,getVOffset(),d.width/2-1,16);
	}
}
