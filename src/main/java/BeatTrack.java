import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Hashtable;

/////////////////////////////
// The track along the top of the QVS window which shows beat numbers
////
public class BeatTrack extends Track implements Runnable
{
/////////////////////////////
// Constants
////
	public static int BEATtrackheight = 21;
//////////////////////
// Variables
////
	public int playposition=-1;	// -1 for no show, otherwise what to show
	private volatile boolean playpaused=false;
	private volatile boolean pausestate=false;	// if paused
	private volatile Thread flashthread;
	private Hashtable htable;	// for beatcoordinates
//////////////////////
// Initialization
////
	public BeatTrack(IMPSSong song)
	{
		super(song);
	}

	/**
	 * While paused, this toggles pausestate every 500 ms so paint blinks the play marker. It ends
	 * once playpaused is cleared, or once a later pause has started another blink thread.
	 */
	public void run()
	{
		pausestate=true;
		repaint(); // at least one refresh
		while(playpaused && flashthread==Thread.currentThread()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			pausestate = ! pausestate;
			repaint();
		}
		if (flashthread==Thread.currentThread())
			flashthread=null;
	}

/////////////////////////////
// Use
////
	public String beatToString(int n)
	{
		if (Options.beatsasbars) {
			// Four beats per bar: 0-based beat 9 gives "bar 3, beat 2".
			return "bar "+(1+n/4)+", beat "+(1+n%4);
		} else {
			return "beat "+(n+1);
		}
	}

	public String beatToSTRING(int n)
	{
		if (Options.beatsasbars) {
			return "Bar "+(1+n/4)+", beat "+(1+n%4);
		} else {
			return "Beat "+(n+1);
		}
	}

	/**
	 * Always the 1-based beat, whatever beatsasbars says.
	 */
	public String beatToShortString(int n)	// 1 based
	{
		return Integer.toString(beatToInt(n));
	}

	public int beatToIntBeat(int n)
	{
		return (1+n%4);
	}

	public int beatToIntBar(int n)
	{
		return (1+n/4);
	}

	public int barToBeat(int n)
	{
		// Gives a bar's first 0-based beat: bar 3 gives 8.
		return 4*(n-1);
	}

	public int beatToINT(int n)	// 1-based bar number if beats as bars is enabled
	{
		if (Options.beatsasbars) {
			return 1+n/4;
		} else {
			return 1+n;
		}
	}

	public int beatToInt(int n)	// 1-based
	{
		return (1+n);
	}

	public int intToBeat(int n)	// beat number to array pos
	{
		return n-1;
	}

	public int stringToBeat(String s)
		throws NumberFormatException
	{
		return Integer.parseInt(s)-1;
	}


	/**
	 * Every beat is 35 pixels wide, the same width getBeatXCoord and paint use.
	 */
	public final int getBeatLength(int n)
	{
		return BEATwidth;
	}

	public int getBeatXCoord(int n)	// assumes standard beatlengths
	{
		// Includes the 5-pixel left margin: beat 2 starts at x=75.
		return TRACKxmargin+n*BEATwidth;
	}

	public void resetBeatCoordinates()
	{
		if (htable==null)
			htable=new Hashtable(5);
		else
			htable.clear();
	}

	public void updateBigHelp()
	{
		repaint();
	}

	public Insets getInsets()
	{
		return new Insets(0,0,0,0);
	}

	public Dimension getaSize()
	{
		// Leaves room for one slot past the end: 10 beats give a width of 5+35*11=390.
		return new Dimension(TRACKxmargin+BEATwidth*(super.song.getNumberOfBeats()+1),BEATtrackheight);
	}

	public void pauseIs(boolean b)
	{
		playpaused=b; pausestate=false;
		if (b) {
			flashthread = new Thread (this);
			flashthread.start();
		}
		repaint();
	}
/////////////////////////////
// Interface
////
	public void paint (Graphics g)
	{
		Rectangle clip= g.getClipBounds();

		g.setColor(Color.white);
		g.fillRect(clip.x,clip.y,clip.width,clip.height);

		g.setColor(Editor.deepBlue);
		g.fillRect(clip.x,0,clip.width,BEATtrackheight-1);
		// Snaps the clip start down to a multiple of 35: x=80 becomes 70, and the width grows by
		// 10.
		clip.width+=clip.x%BEATwidth; clip.x-=clip.x%BEATwidth;
		g.setColor(Color.white);
		int x;
		for (int bn = 0; bn <= super.song.getNumberOfBeats(); bn++) {
			x = TRACKxmargin+bn*BEATwidth;
			// Labels every fourth beat, but not at the end position.
			if ((bn%4)==0 && bn != super.song.getNumberOfBeats()) {
				// Moves the label left 2 px per threshold passed, as labels get wider.
				x -= (bn==0) ? 0 : 2;
				x -= (bn>9) ? 2 : 0;
				x -= (bn>99) ? 2 : 0;
				x -= (bn>999) ? 2 : 0;
				g.drawString(Integer.toString(beatToINT(bn)),x,13);
			}
		}
		g.setColor(Color.black);
		g.drawLine(clip.x,BEATtrackheight-1,clip.x+clip.width,BEATtrackheight-1);
		g.setColor(Color.white);
		// The marker shows while playing, or in the "on" half of the pause blink.
		if (playposition != -1 && (pausestate || !playpaused)) {
			// 17 is the middle of a 35-pixel beat.
			x = TRACKxmargin+playposition*BEATwidth+17;	// 17=midpoint
			g.drawLine(x-4,BEATtrackheight-8,x+4,BEATtrackheight-8);
			g.drawLine(x-4,BEATtrackheight-8,x,BEATtrackheight-1);
			g.drawLine(x+4,BEATtrackheight-8,x,BEATtrackheight-1);
		}
	}
}
