import javax.swing.ImageIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The length of a beat in milliseconds, from its beat on. It lives on the right-hand side of the
 * system track.
 */
public class IMPSBLenEvent extends IMPSEvent implements ActionListener
{
	private int beat;
	private int blen;
	public static ImageIcon img=null;
	public static ImageIcon selimg=null;

	/**
	 * A new event of the default length, not yet on a track.
	 */
	public IMPSBLenEvent(int beat)
	{
		this(beat,Track.DEFAULTBLen,false);
	}

	/**
	 * Takes an unused flag and, unlike the loader's constructor, does not add itself to a track.
	 */
	public IMPSBLenEvent(int beat,int blen,boolean unused)
	{
		this.beat=beat;
		this.blen=blen;
		if (img==null)
		{
			img=new ImageIcon(Editor.resourcepath+File.separator+
				"Events"+File.separator+"blen.gif");
			selimg=new ImageIcon(Editor.resourcepath+File.separator+
				"Events"+File.separator+"s_blen.gif");
		}
	}

	/**
	 * Constructor for loading: adds itself to the system track of the song being loaded.
	 */
	public IMPSBLenEvent(int beat,int blen)
	{
		this(beat,blen,false);
		add(IMPSSong.tmppointer.getSystemTrack());
	}

	/**
	 * The plays after the event follow the new beat length.
	 */
	public void add(Track track)
	{
		super.setSelected(false);

		track.addEvent(beat,this);
		this.track=track;
		this.track.getSong().updatePlayEvents(beat);
		this.updateBigHelp();
	}

	public void remove()
	{
		track.removeEvent(beat,this);
		track.getSong().updatePlayEvents(beat);
	}

	public void updateBigHelp()
	{
		super.setBigHelp("Beat length of "+blen+" ms from "+this.getBeatTrack()
						 .beatToString(beat)+".");
	}

	public int getBLen()
	{
		return blen;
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
		// A double click opens the properties. All other mouse events go to the base class.
		if (evt.getID()==MouseEvent.MOUSE_CLICKED && evt.getClickCount()==2)
		{
			new BLenProperties(Editor.editor,this);
		}
		else
		{
			super.processMouseEvent(evt);
		}
	}

	public void addToPopupEnd(PopupMenu p)
	{
		MenuItem mi;
		p.addSeparator();
		p.add(mi=new MenuItem("Properties"));
		mi.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals("Properties"))
			new BLenProperties(Editor.editor,this);
	}

	/**
	 * Five bytes: 0x80, then the length as a little-endian word.
	 */
	public void save(int beatno,OutputStream file)throws
		IOException
	{
		byte[] word=new byte[4];
		IMPSSong.writeWord(word,blen);
		file.write(0x80);
		file.write(word);
		IMPSSong.tmpoffset+=5;
	}

	public int layoutSave(int beatno)
	{
		return 5;
	}

	public int layoutPreSave(int beatno)
	{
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
		g.fillRect(beat_x_coord+d.width/2+1,this.getVOffset(),d.width/2,16);

		if (this.getSelected())
			selimg.paintIcon(this,g,beat_x_coord+d.width/2+1,this.getVOffset());
		else
			img.paintIcon(this,g,beat_x_coord+d.width/2+1,this.getVOffset());
	}

	/**
	 * The right half of the cell, 16 pixels high, at this event's vertical offset.
	 */
	public Rectangle getActiveArea()
	{
		Dimension d = getSize();
		return new Rectangle(d.width/2+1,getVOffset(),d.width/2-1,16);
	}
}
