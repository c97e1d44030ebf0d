/*
 * A panel that is its own layout manager, placing one component in each cell of a fixed
 * column-by-row grid whose cell edges are movable bars. Components are registered by "column,row"
 * name into grid, and bar positions come from setXConstraints, setYConstraints or dragging.
 * layoutContainer turns the bar arrays into component bounds. findBar picks the bar under the
 * pointer and keeps it in xdragged and ydragged until release, and each drag moves that bar within
 * its neighbours' minimum sizes, then lays out and repaints.
 */
import javax.swing.JPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.MouseEvent;

class SegregatedLayout extends JPanel implements LayoutManager {

	/**
	 * Bar i sits just before column i; xbar[0] and xbar[columns] are the outer edges, reset on
	 * every layout, so there are columns+1 entries.
	 */
	int xbar[]; // x separation bars
	int ybar[];	// y separation bars
	Component grid[][]; // grid of components
	/**
	 * Per-column percentage used when layoutContainer redistributes width; 0 keeps the column's
	 * current width.
	 */
	int xbarstretch[]; // manage stretching for x
	int ybarstretch[]; // manage stretching for y
	int xbarmin[]; // minimum size of x column
	int ybarmin[]; // minimum size of y row
	int rows, columns;

	/**
	 * Index of the bar being dragged: -1 before one is chosen, columns (or rows for ydragged) when
	 * the pointer hit no bar.
	 */
	int xdragged = -1;
	int ydragged = -1;

	/**
	 * Bar thickness in pixels; each cell's component starts this far past its bar.
	 */
	private static int BARwidth = 4;

	public SegregatedLayout(int rows, int columns) {	
		this.rows = rows;
		this.columns = columns;

		xbar = new int[columns+1];
		ybar = new int[rows+1];

		xbarstretch = new int[columns];
		ybarstretch = new int[rows];

		xbarmin = new int[columns];
		ybarmin = new int[rows];

		grid = new Component[columns][rows];

		for (int i = 0; i < columns; i++) {
			xbar[i] = 0;
			xbarstretch[i] = 0;
			xbarmin[i] = 10;
		}
		for (int i = 0; i < rows; i++) {
			ybar[i] = 0;
			ybarstretch[i] = 0;
			ybarmin[i] = 10;
		}

		// Installing itself as layout manager makes layoutContainer run on each validation, and
		// enabling events lets processMouseEvent and processMouseMotionEvent receive mouse input
		// without listeners.
		this.setLayout(this);
		this.enableEvents(AWTEvent.MOUSE_EVENT_MASK |
			AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	// name is "column,row"
	public void addLayoutComponent(String name, Component comp) {
		// For example "2,1" stores comp at grid[2][1]; every cell must hold a component before
		// layout, since layoutContainer calls setBounds on each.
		grid[
			Integer.parseInt(name.substring(0,name.indexOf(',')))
			][
			Integer.parseInt(name.substring(name.indexOf(',')+1))
			] = comp;

	}

	public void removeLayoutComponent(Component comp) {
	}

	public void setSizes(Container parent) {

	}

	/**
	 * The panel takes the size it is given; asking the panel itself would come back here.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		return parent.getSize();
	}

	public Insets getInsets() {
		return new Insets(0,0,0,0);
	}

	/**
	 * Every column and row at its minimum, each with the bar before it.
	 */
	public Dimension minimumLayoutSize(Container parent) {
		Dimension min = new Dimension(0, 0);
		for (int i = 0; i < columns; i++) {
			min.width += xbarmin[i] + BARwidth;
		}
		for (int j = 0; j < rows; j++) {
			min.height += ybarmin[j] + BARwidth;
		}
		return min;
	}

	public void layoutContainer(Container parent) {
		Insets insets = getInsets();
		Dimension size = getSize();

		// The first bar lies BARwidth left of the edge so column 0 starts at x 0: with zero insets
		// xbar[0] is -4, the component's x is 0 and its width equals xbar[1].
		xbar[0] = insets.left - BARwidth;
		ybar[0] = insets.top  - BARwidth;
		xbar[columns] = size.width - insets.right;
		ybar[rows] = size.height - insets.bottom;

		// Widths are redistributed only when the right edge has moved left of the last inner bar.
		if (xbar[columns] < xbar[columns-1]) {
			int[] oldsize = new int[columns];
			int oldsizetogo = 0;

			for (int i = 0; i < columns; i++) {
				oldsize[i] = xbar[i+1] - xbar[i];
				if (xbarstretch[i] != 0) {
					oldsizetogo += oldsize[i];
				}
			}

			if (oldsizetogo <= size.width) {
				// Bar i closes column i-1, so it takes that column's width and stretch.
				for (int i = 1; i < columns; i++) {
					if (xbarstretch[i-1] == 0) {
						xbar[i] = xbar[i-1] + oldsize[i-1];
					} else {
						xbar[i] = xbar[i-1] + (size.width-oldsizetogo)*xbarstretch[i-1]/100;
					}
				}
			}
		}

		for (int i = 0; i < columns; i++) {
			for (int j = 0; j < rows; j++) {
				Component comp = grid[i][j];
				// Each cell runs from just past its bar to the next bar, so two bars 4 pixels
				// apart give a zero-width component.
				comp.setBounds(
					xbar[i]+BARwidth,
					ybar[j]+BARwidth,
					xbar[i+1]-xbar[i]-BARwidth,
					ybar[j+1]-ybar[j]-BARwidth
				);
				comp.doLayout();
			}
		}

	}

	/**
	 * Index bar names both the bar before a column and that column's minimum width and stretch
	 * percentage.
	 */
	public void setXConstraints(int bar, int pos, int min, int stretch) {
		xbar[bar] = pos;
		xbarmin[bar] = min;
		xbarstretch[bar] = stretch;
	}

	public void setYConstraints(int bar, int pos, int min, int stretch) {
		ybar[bar] = pos;
		ybarmin[bar] = min;
		ybarstretch[bar] = stretch;
	}

	public void update(Graphics gc) {
		paint(gc);
	}

	public void paint(Graphics gc) {
		super.paint(gc);

		Insets insets = getInsets();
		Dimension size = getSize();

		gc.setColor(Color.lightGray);

		int w = size.width - insets.left - insets.right;
		int h = size.height - insets.top - insets.bottom;

		for (int i = 1; i < columns; i++) {
			gc.fillRect(xbar[i], insets.top, BARwidth, h);
		}
		for (int j = 1; j < rows; j++) {
			gc.fillRect(insets.left, ybar[j], w, BARwidth);
		}
	}

	public void processMouseEvent( MouseEvent event ) {
		// Entering clears any drag in progress and preselects the bar under the pointer; the
		// resize cursor then shows over the whole panel.
		if( event.getID() == MouseEvent.MOUSE_ENTERED ) {
			xdragged = -1;
			ydragged = -1;
			setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
			findBar(event);
		} else if( event.getID() == MouseEvent.MOUSE_EXITED ) {
			setCursor(Cursor.getDefaultCursor());
		} else if( event.getID() == MouseEvent.MOUSE_RELEASED ) {
			xdragged = -1;
			ydragged = -1;
		} else
			super.processMouseEvent( event );
	}

	// Picks the bar under the mouse; columns/rows means no bar was hit
	public void findBar( MouseEvent event ) {
		int dragx, dragy;

		if (xdragged == -1) {
			int i;
			// A bar's hit zone runs from 2 pixels before it to 1 past its far side, so a bar at
			// 100 accepts x 98 to 105.
			for (i = 1; i < columns; i++) {
				if (event.getX() >= xbar[i] - 2 && event.getX() <= xbar[i] + BARwidth + 1) {
					break;
				}
			}
			dragx = i;
		} else {
			dragx = xdragged;
		}

		if (ydragged == -1) {
			int j;
			for (j = 1; j < rows; j++) {
				if (event.getY() >= ybar[j] - 2 && event.getY() <= ybar[j] + BARwidth + 1) {
					break;
				}
			}
			dragy = j;
		} else {
			dragy = ydragged;
		}

		xdragged = dragx;
		ydragged = dragy;
	}

	public void processMouseMotionEvent( MouseEvent event ) {
		if( event.getID() == MouseEvent.MOUSE_DRAGGED ) {
			findBar(event); 

			boolean new_layout = false;

			int dragx = xdragged;
			int dragy = ydragged;

			if (dragx != columns) {
				// Centres the bar on the pointer, then clamps it so both neighbouring columns keep
				// their minimum: a pointer at 100 gives 98, but with the previous bar at 90 and
				// minimum 10 the bar stops at 100.
				int barX_new = event.getX() - BARwidth/2;
				if (xbarmin[dragx-1] > barX_new - xbar[dragx-1]) {
					barX_new = xbar[dragx - 1] + xbarmin[dragx - 1];
				}
				if (xbarmin[dragx] > xbar[dragx + 1] - barX_new) {
					barX_new = xbar[dragx + 1] - xbarmin[dragx];
				}
				if (xbar[dragx] != barX_new) {
					new_layout = true;
				}
				xbar[dragx] = barX_new;
			} else {
				// No bar was hit on this axis, so the next drag event searches again.
				xdragged = -1;
			}

			if (dragy != rows) {
				int barY_new = event.getY() - BARwidth/2;
				if (ybarmin[dragy-1] > barY_new - ybar[dragy-1]) {
					barY_new = ybar[dragy-1] + ybarmin[dragy-1];
				}
				if (ybarmin[dragy] > ybar[dragy+1] - barY_new) {
					barY_new = ybar[dragy+1] - ybarmin[dragy];
				}
				if (ybar[dragy] != barY_new) {
					new_layout = true;
				}
				ybar[dragy] = barY_new;
			} else {
				ydragged = -1;
			}

			// Layout and repaint run only when a bar actually moved.
			if (new_layout) {
				doLayout();
				repaint();
			}
		} else {
			super.processMouseMotionEvent( event );
		}
	}
}
