/*
 * Draws a momentary toolbar button and turns a left click into the action of its menu item. A left
 * press sets the pressed flag and repaints the button sunken. The matching left release clears the
 * flag, dispatches an ACTION_PERFORMED event to the menu item when one is given, and hides bubble
 * help. Other mouse events, and every event while disabled or unselectable, go to the superclass
 * handler. paint picks a flat or 3D look from the pressed, hover, enabled and unselectable flags
 * and the global toolbar style.
 */
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

// ======================================
// Standard toolbar button
// ======================================
public class ToolbarButton extends ToolbarObject {
	private MenuItem item;
	/**
	 * True between a left press and its release; paint draws the button sunken while it is set.
	 */
	private boolean state = false;
	/**
	 * When set, presses and releases pass straight to the superclass handler and the alternate
	 * image is drawn.
	 */
	private boolean unselectable = false;
	
	// --------------------------------------
	// Constructor
	// --------------------------------------
	public ToolbarButton(String name, String image, MenuItem item, String help) {
		// Uses the short help text as the long help as well.
		this(name,image,item,help,help);
	}
	
	// --------------------------------------
	// Constructor
	// --------------------------------------
	public ToolbarButton(String name, String image, MenuItem item, String help, String longhelp) {
		super(name,image);
		this.item = item;
		setHelp(help);
		setBigHelp(longhelp);
		
		// Needed so processMouseEvent receives press and release events without a registered
		// listener.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}
	
	// --------------------------------------
	// Button down
	// --------------------------------------
	public void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED && enabled && !unselectable) {
			// Button 1?
			int b = e.getModifiers();
			// Right only when BUTTON3 alone of the two masks is set, middle when BUTTON2 alone is
			// set; anything else, including both or neither, counts as left.
			int button = (b&(MouseEvent.BUTTON2_MASK|MouseEvent.BUTTON3_MASK))==MouseEvent.BUTTON3_MASK ? Editor.MBUTTON_RIGHT : ((b&(MouseEvent.BUTTON2_MASK|MouseEvent.BUTTON3_MASK))==MouseEvent.BUTTON2_MASK ? Editor.MBUTTON_MIDDLE : Editor.MBUTTON_LEFT);
			if (button == Editor.MBUTTON_LEFT) {
				state = true;
				repaint();
				return;
			}
		}
		
		// Button released?
		else if (e.getID() == MouseEvent.MOUSE_RELEASED && enabled && !unselectable) {
			// Button 1?
			int b = e.getModifiers();
			int button = (b&(MouseEvent.BUTTON2_MASK|MouseEvent.BUTTON3_MASK))==MouseEvent.BUTTON3_MASK ? Editor.MBUTTON_RIGHT : ((b&(MouseEvent.BUTTON2_MASK|MouseEvent.BUTTON3_MASK))==MouseEvent.BUTTON2_MASK ? Editor.MBUTTON_MIDDLE : Editor.MBUTTON_LEFT);
			if (button == Editor.MBUTTON_LEFT) {
				state = false;
				repaint();
				if (item!=null) {
					// The event is sent to the menu item itself, so whatever handles that item
					// runs as if the menu entry had been chosen.
					item.dispatchEvent(new ActionEvent(item,ActionEvent.ACTION_PERFORMED,item.getActionCommand()));
				}
				BubbleHelpObject.hidehelp();
				return;
			}
		}
		
		// Old method
		super.processMouseEvent(e);
	}
	
	// --------------------------------------
	// Set unselectable status
	// --------------------------------------
	public void setUnselectable(boolean b) {
		if (b==unselectable) {
			return;
		}
		unselectable = b;
		repaint();
		return;
	}

	// --------------------------------------
	// Paint - no flicker
	// --------------------------------------
	public void update(Graphics g) { paint(g); }
	
	// --------------------------------------
	// Paint
	// --------------------------------------
	public void paint(Graphics g) {
		// Buttons
		g.setColor(Color.lightGray);
		// Drawn flat when unselectable (except in style 0), or in style 1 unless hovered while
		// enabled, or held down.
		if ((unselectable && Options.toolbar_style!=Options.TSTYLE_OLD) || (Options.toolbar_style==Options.TSTYLE_NEW && ((!enabled||!mouseover) && !state))) {
			g.fillRect(0,0,getSize().width,getSize().height);
		}
		else {
			// Inset
			g.fill3DRect(0,0,getSize().width,getSize().height,state&&!unselectable?false:true);
			// Refills the inside one pixel in from the edge, leaving only the 3D border visible.
			g.fillRect(1,1,getSize().width-2,getSize().height-2);
			
		}
		// A false argument asks for the alternate image, so an unselectable button shows that
		// image.
		g.drawImage(getImage(!unselectable),3,3,this);
		return;
	}
}
