/*
 * Holds the attached toolbars in a left-aligned flow row and paints a sunken grey frame with a
 * logo image at its right edge. Added or attached toolbars become child components. Unattached
 * ones are kept in a separate list so refresh still reaches them. The empty flag is cleared when a
 * toolbar is added and set again when the last one is removed; it decides whether the panel has a
 * one-pixel border and whether it paints anything. Attaching and detaching relayout both this
 * panel and the editor, and hide bubble help.
 */
import javax.swing.ImageIcon;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.io.File;
import java.util.Vector;

// ******************************************************
// Toolbar container panel
// ******************************************************
public class ToolbarContainer extends Panel {
	/**
	 * Shared by every container and loaded by the first one constructed.
	 */
	public static ImageIcon img = null;
	
	/**
	 * Toolbars taken out of the panel; they are not children but still get refreshed.
	 */
	private Vector unattached = new Vector();
	private boolean empty = true;
	
	// --------------------------------------
	// Constructor
	// --------------------------------------
	public ToolbarContainer() {
		// Zero gaps let the toolbars sit edge to edge.
		setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		if (img==null) {
			img = new ImageIcon(Editor.resourcepath+File.separator+"toollogo.gif");
		}
	}
	
	// --------------------------------------
	// Get insets
	// --------------------------------------
	public Insets getInsets() {
		if (empty) {
			// No border while empty, so the panel takes no room around its children.
			return new Insets(0,0,0,0);
		}
		return new Insets(1,1,1,1);
	}
	
	// --------------------------------------
	// Paint - no flicker
	// --------------------------------------
	public void update(Graphics g) { paint(g); }
	
	// --------------------------------------
	// Paint
	// --------------------------------------
	public void paint(Graphics g) {
		if (empty) {
			return;
		}
		g.setColor(Color.lightGray);
		g.fill3DRect(0,0,getSize().width,getSize().height,false);
		g.fillRect(1,1,getSize().width-2,getSize().height-2);
		if (img!=null) {
			// The logo is right-aligned and moved 2 pixels in when there is room; for a 300-pixel
			// panel and a 40-pixel logo, x is 260 and then 258.
			int x = getSize().width-img.getIconWidth();
			if (x>=0) {
				if (x>4) {
					x -= 2;
				}
				// Centred vertically; the logo is skipped when it is wider or taller than the
				// panel.
				int y = (getSize().height-img.getIconHeight())/2;
				if (y>=0) {
					img.paintIcon(this,g,x,y);
				}
			}
		}
		// Called last so the toolbars are drawn over the background and the logo.
		super.paint(g);
		return;
	}
	
	// --------------------------------------
	// Refresh
	// --------------------------------------
	public void refresh() {
		// Every child is cast to Toolbar, so only Toolbar components may be added to this panel.
		for (int i=0; i<getComponentCount(); i++) {
			((Toolbar)getComponent(i)).refresh();
		}
		for (int i=0; i<unattached.size(); i++) {
			((Toolbar)unattached.elementAt(i)).refresh();
		}
		doLayout();
		repaint();
	}

	// --------------------------------------
	// Add toolbar
	// --------------------------------------
	public void addToolbar(Toolbar tb) {
		add(tb);
		empty = false;
	}
	
	// --------------------------------------
	// Attach toolbar from unattached list
	// --------------------------------------
	public void attachToolbar(Toolbar tb) {
		add(tb);
		unattached.removeElement(tb);
		empty = false;
		doLayout();
		// The editor relayouts too, since the container's preferred size may have changed.
		Editor.editor.doLayout();
		BubbleHelpObject.hidehelp();
	}
	
	// --------------------------------------
	// Take toolbar from attached to unattached
	// --------------------------------------
	public void unattachToolbar(Toolbar tb) {
		remove(tb);
		unattached.addElement(tb);
		// The panel counts as empty only when no attached toolbar remains.
		if (getComponentCount()==0) {
			empty = true;
		}
		doLayout();
		Editor.editor.doLayout();
		BubbleHelpObject.hidehelp();
	}

	// --------------------------------------
	// Layout
	// --------------------------------------
	public void doLayout() {
		super.doLayout();
	}
}
