/*
 * Toolbar panel laying its children left to right without gaps, sized to their total width and
 * tallest height plus insets. Insets and painting depend on Options.toolbar_style,
 * Options.toolbar_blue and whether floating_container is set: docked in the new style it draws a
 * two-strip grip at the left, and docked with blue it draws a blue stripe across the top. Closing
 * the floating dialog disposes it and reattaches the toolbar to Editor.tcontainer.
 */
import javax.swing.JPanel;

import java.awt.event.WindowListener;

public class Toolbar extends JPanel implements WindowListener {

	private static int DOUBLE_DELAY = 400;
	private static int DOUBLE_CANCEL = 32;
	protected boolean dragging = false;
	private java.awt.Window dragging_container;
	private java.awt.Dialog floating_container;
	private int last_x;
	private int last_y;
	private String name;
	private java.util.Date last_mouseup_t;
	private java.awt.Point last_mouseup_p;

	public Toolbar(String name) {
		super();
		setOpaque(true);
		setBackground(java.awt.Color.lightGray);
		this.name = name;
		setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
		enableEvents(java.awt.AWTEvent.MOUSE_EVENT_MASK);
	}

	public java.awt.Insets getInsets() {
		java.awt.Insets ret;

		if (Options.toolbar_style == Options.TSTYLE_NEW) {
			// A docked new-style toolbar gets a 10-pixel left inset to clear its grip.
			if (floating_container == null) {
				ret = new java.awt.Insets(3, 10, 3, 2);
			} else {
				ret = new java.awt.Insets(3, 4, 3, 2);
			}
		} else {
			ret = new java.awt.Insets(3, 4, 3, 2);
		}
			
		if (Options.toolbar_blue && floating_container == null) {
			// Room for the 6-pixel blue stripe painted at y 4.
			ret.top += 10;
		}

		return ret;
	}

	public void update(java.awt.Graphics gc) {
		paint(gc);
	}

	public void paint(java.awt.Graphics gc) {
		super.paint(gc);

		gc.setColor(java.awt.Color.lightGray);
		gc.draw3DRect(0, 0, getSize().width-1, getSize().height-1, true);
		if (Options.toolbar_style == Options.TSTYLE_NEW && floating_container == null) {
			gc.fill3DRect(4, 2, 3, getSize().height-4, true);
			gc.fill3DRect(7, 2, 3, getSize().height-4, true);
		}
		if (Options.toolbar_blue && floating_container == null) {
			int xoffset = 0;

			if (Options.toolbar_style == Options.TSTYLE_NEW) {
				xoffset = 6;
			}

			gc.setColor(java.awt.Color.blue);
			gc.fillRect(xoffset+6,4,getSize().width-10-xoffset,6);
		}
	}

	public void refresh() {
		setSize(getPreferredSize());
		doLayout();
	}

	public void setEnabled(boolean value) {
		for (int i = 0; i < this.getComponentCount(); i++) {
			// Every child that is not a ToolbarDivider must be a ToolbarObject, or the cast fails.
			if (!(this.getComponent(i) instanceof ToolbarDivider)) {
				((ToolbarObject)this.getComponent(i)).setEnabled(value);
			}
		}
	}

	public void windowClosing(java.awt.event.WindowEvent event) {
		// floating_container must be set when this runs; clearing it before reattaching makes the
		// docked insets and painting apply.
		floating_container.setVisible(false);
		floating_container.dispose();
		floating_container = null;
		Editor.tcontainer.attachToolbar(this);
		Editor.tcontainer.refresh();
	}

	public void windowOpened(java.awt.event.WindowEvent event) {
	}

	public void windowClosed(java.awt.event.WindowEvent event) {
	}

	public void windowIconified(java.awt.event.WindowEvent event) {
	}

	public void windowDeiconified(java.awt.event.WindowEvent event) {
	}

	public void windowActivated(java.awt.event.WindowEvent event) {
	}

	public void windowDeactivated(java.awt.event.WindowEvent event) {
	}

	public void processMouseEvent(java.awt.event.MouseEvent event) {
	}

	public java.awt.Dimension getMaximumSize() {
		return this.getPreferredSize();
	}

	public java.awt.Dimension getPreferredSize() {
		int width = 0;
		int height = 0;

		for (int i = 0; i < this.getComponentCount(); i++) {
			java.awt.Dimension dim = this.getComponent(i).getPreferredSize();
			width += dim.width;

			if (dim.height > height) {
				height = dim.height;
			}
		}

		// Two children of 24 by 22 and 30 by 20, docked in the new style without blue, give 54+12
		// by 22+6, that is 66 by 28.
		return new java.awt.Dimension(width+getInsets().left+getInsets().right,height+getInsets().top+getInsets().bottom);
	}

}
