/*
 * Displays a bar and beat counter as bitmap glyphs: three bar digits, a colon and two beat digits,
 * or dashes when no position is set. The constructor starts loading ten digit images, a colon and
 * a dash, with this object as observer. imageUpdate records the glyph width and height. Once all
 * twelve images have finished, it sizes the component to six glyphs plus a 5-pixel margin on each
 * side. setCounter stores the values and repaints only on a change, and paint draws the glyphs at
 * fixed multiples of the glyph width.
 */
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

// ======================================
// Timer
// ======================================
public class ToolbarTimer extends ToolbarObject {
	private boolean state = false;
	private boolean unselectable = false;
	private Image[] digit;
	private Image colon;
	private Image dash;
	/**
	 * Count of images not yet fully loaded, starting at twelve.
	 */
	private int images;
	/**
	 * Glyph size as last reported by any image; used both for placing glyphs and for sizing the
	 * component.
	 */
	private int imgw, imgh;
	
	/**
	 * -1 means no position, which paint shows as dashes.
	 */
	private int bar = -1;
	private int beat = -1;
	
	// --------------------------------------
	// Constructor
	// --------------------------------------
	public ToolbarTimer(String help, String longhelp) {
		setHelp(help);
		setBigHelp(longhelp);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		setBackground(Color.black);
		// Starting size until all glyphs have loaded.
		setSize(64,22);
		digit = new Image[10];
		for (int i=0; i<10; i++) {
			digit[i] = getToolkit().getImage("Resources/Timer/timer0"+i+".gif");
			digit[i].getWidth(this);
			digit[i].getHeight(this);
		}
		colon = getToolkit().getImage("Resources/Timer/timercolon.gif");
		colon.getWidth(this);
		colon.getHeight(this);
		dash = getToolkit().getImage("Resources/Timer/timerdash.gif");
		dash.getWidth(this);
		dash.getHeight(this);
		images = 12;
	}
	
	// --------------------------------------
	// Image isn't loaded yet
	// --------------------------------------
	public boolean imageUpdate(Image img, int info, int x, int y, int width, int height) {
		// Image information is a width
		if ((info&WIDTH)!=0) {
			// Width and height come from whichever image reported them, so all glyphs are treated
			// as one common size.
			imgw = width;
		}
		
		// Image information is a height
		if ((info&HEIGHT)!=0) {
			imgh = height;
		}
		
		// Finished loading: each of the twelve glyphs counts down once when it is complete
		if ((info&ALLBITS)!=0) {
			images--;
		}
		if (images==0) {
			// Six slots hold three bar digits, the colon and two beat digits; with 8-pixel glyphs
			// 12 pixels high this gives 58 by 22.
			setSize(6*imgw+10, imgh+10);
		}
		
		// Pass on the image update
		return super.imageUpdate(img,info,x,y,width,height);
	}
	
	// --------------------------------------
	// Set counter
	// --------------------------------------
	public void setCounter(int b, int c) {
		// Repaints only when bar or beat actually changes.
		if (bar!=b || beat!=c) {
			bar = b;
			beat = c;
			repaint();
		}
	}
	
	// --------------------------------------
	// Paint - no flicker
	// --------------------------------------
	public void update(Graphics g) { paint(g); }
	
	// --------------------------------------
	// Paint
	// --------------------------------------
	public void paint(Graphics g) {
		g.setColor(Color.black);
		g.fillRect(0,0,getSize().width,getSize().height);
		g.setColor(Color.lightGray);
		g.draw3DRect(0,0,getSize().width-1,getSize().height-1,false);
		if (bar!=-1) {
			// Slots 0 to 2 hold the bar's hundreds, tens and units, and slots 4 and 5 hold the
			// beat's tens and units; bar 12 and beat 3 draw 012:03.
			g.drawImage(digit[bar/100],5,5,this);
			g.drawImage(digit[(bar/10)%10],5+imgw,5,this);
			g.drawImage(digit[bar%10],5+2*imgw,5,this);
			g.drawImage(digit[beat/10],5+4*imgw,5,this);
			g.drawImage(digit[beat%10],5+5*imgw,5,this);
		} else {
			g.drawImage(dash,5,5,this);
			g.drawImage(dash,5+imgw,5,this);
			g.drawImage(dash,5+2*imgw,5,this);
			g.drawImage(dash,5+4*imgw,5,this);
			g.drawImage(dash,5+5*imgw,5,this);
		}	
		// The colon always occupies slot 3, between the two groups.
		g.drawImage(colon,5+3*imgw,5,this);
		return;
	}
}
