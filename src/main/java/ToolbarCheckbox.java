/*
 * Draws a toggle toolbar button whose on state can be shared with other buttons through a group. A
 * left press flips the state through setState. Without a group the new state is applied directly;
 * with a group, the group decides and calls setStateInternal back on the affected buttons. Turning
 * a button on dispatches its menu item's action, and turning it off does not. Release events are
 * not handled here, so the toggle happens on the press.
 */
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

// ======================================
// Toolbar checkbox button
// ======================================
public class ToolbarCheckbox extends ToolbarObject {
	private MenuItem item;
	private boolean state = false;
	private boolean unselectable = false;
	/**
	 * Public so the group can check membership and its constructor can assign itself.
	 */
	public ToolbarCheckboxGroup group;
	
	// --------------------------------------
	// Constructor
	// --------------------------------------
	public ToolbarCheckbox(String name, String image, MenuItem item, ToolbarCheckboxGroup group, String help) {
		this(name,image,item,group,help,help);
	}
	
	// --------------------------------------
	// Constructor
	// --------------------------------------
	public ToolbarCheckbox(String name, String image, MenuItem item, ToolbarCheckboxGroup group, String help, String longhelp) {
		super(name,image);
		this.item = item;
		this.group = group;
		setHelp(help);
		setBigHelp(longhelp);
		
		// Lets processMouseEvent see presses without a registered listener.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}
	
	// --------------------------------------
	// Button down
	// --------------------------------------
	public void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED && enabled && !unselectable) {
			// Button 1?
			int b = e.getModifiers();
			// Same decoding as in ToolbarButton: right or middle only when exactly that one of the
			// two masks is set, otherwise left.
			int button = (b&(MouseEvent.BUTTON2_MASK|MouseEvent.BUTTON3_MASK))==MouseEvent.BUTTON3_MASK ? Editor.MBUTTON_RIGHT : ((b&(MouseEvent.BUTTON2_MASK|MouseEvent.BUTTON3_MASK))==MouseEvent.BUTTON2_MASK ? Editor.MBUTTON_MIDDLE : Editor.MBUTTON_LEFT);
			if (button == Editor.MBUTTON_LEFT) {
				setState(!state);
				return;
			}
		}
		
		// Old method
		super.processMouseEvent(e);
	}
	
	// --------------------------------------
	// Set state
	// --------------------------------------
	public void setState(boolean newstate) {
		// Asking for the current state again does nothing, so no second action is fired.
		if (newstate==state) {
			return;
		}
		if (group==null) {
			setStateInternal(newstate);
		}
		else if (newstate) {
			group.setSelectedToolbarCheckbox(this);
		}
		else {
			// If the group forbids an empty selection this call is ignored, so clicking the
			// selected checkbox leaves it on.
			group.setSelectedToolbarCheckbox(null);
		}
	}
	
	// --------------------------------------
	// Internal set state
	// --------------------------------------
	protected void setStateInternal(boolean b) {
		// Called by setState or by the group; it neither checks the group nor compares against the
		// old state.
		state = b;
		repaint();
		
		// Only a change to on runs the menu item's action.
		if (item!=null && b) {
			item.dispatchEvent(new ActionEvent(item,ActionEvent.ACTION_PERFORMED,item.getActionCommand()));
		}
	}
	
	// --------------------------------------
	// Get state
	// --------------------------------------
	public boolean getState() {
		return state;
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
	// Paint
	// --------------------------------------
	public void paint(Graphics g) {
		// Buttons
		g.setColor(Color.lightGray);
		g.fillRect(0,0,getSize().width,getSize().height);
		// An unselectable checkbox stays flat unless the old style is in use.
		if (!unselectable || Options.toolbar_style==Options.TSTYLE_OLD) {
			// In the new style the 3D frame appears only when the checkbox is hovered while
			// enabled, or when it is on; other styles always draw the frame.
			if (Options.toolbar_style!=Options.TSTYLE_NEW || ((enabled&&mouseover) || state)) {
				// Button
				g.fill3DRect(0,0,getSize().width,getSize().height,state&&!unselectable?false:true);
				
				// Inset
				if (state && Options.toolbar_style==Options.TSTYLE_NEW) {
					if (mouseover) {
						g.setColor(Color.lightGray);
					}
					else {
						// In the new style an on checkbox is filled with a grey lighter than
						// lightGray while the mouse is away.
						g.setColor(new Color(0xd0d0d0));
					}
				}
				g.fillRect(1,1,getSize().width-2,getSize().height-2);
			}
		}
		g.drawImage(getImage(!unselectable),3,3,this);
		return;
	}
}
