/*
 * Container that shows one page at a time under a row of drawn tabs. Each add records a label in
 * tabs and puts the page in a CardLayout card at the centre. paint draws the tab row and a
 * bevelled frame, and a mouse press recomputes the same tab geometry to find the tab hit, then
 * shows its card. The two geometry loops must stay identical or clicks will miss the drawn tabs.
 */
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.FontMetrics;
import java.util.Vector;

public class TabbedContainer extends Container {

	private CardLayout layout;
	private TabCard card;
	private Vector tabs;
	private int internal_width;
	private int internal_height;
	/**
	 * Starts at 0, matching CardLayout, which shows the first card added.
	 */
	private int tab_selected;

	public TabbedContainer(int internal_width, int internal_height) {
		this.setBackground(java.awt.Color.lightGray);
		this.setLayout(new java.awt.BorderLayout());

		card = new TabCard();
		card.setLayout(layout = new java.awt.CardLayout());
		add("Center", card);

		this.enableEvents(java.awt.AWTEvent.MOUSE_EVENT_MASK);

		tabs = new java.util.Vector();
		this.internal_width = internal_width;
		this.internal_height = internal_height;
		// Size includes the insets, so 240 by 180 becomes 256 by 216.
		this.setSize(this.internal_width+this.getInsets().left+this.getInsets().right,this.internal_height+this.getInsets().top+this.getInsets().bottom);

		tab_selected = 0;
	}

	public java.awt.Insets getInsets() {
		// The 28-pixel top inset keeps the card below the tab row.
		return new java.awt.Insets(28, 8, 8, 8);
	}

	/**
	 * value is both the tab label and the card name and must be a String, since paint and
	 * processMouseEvent cast it.
	 */
	public void add(java.awt.Component comp, Object value) {
		tabs.addElement(value);
		card.add(comp, value);
		card.invalidate();
	}

	public void processMouseEvent(java.awt.event.MouseEvent event) {
		if( event.getID() == java.awt.event.MouseEvent.MOUSE_PRESSED ) {
    		// A Graphics is fetched only for its font metrics and disposed at once.
    		java.awt.Graphics fg = getGraphics();
    		FontMetrics fm = fg.getFontMetrics();
    		fg.dispose();
			int height = fm.getMaxAscent() + fm.getMaxDescent();
			int x_displace = 2;

			int x = event.getX();
			int y = event.getY();

			for (int i = 0; i < tabs.size(); i++) {
				int width = fm.stringWidth((String)tabs.elementAt(i));

				// The selected tab is 2 pixels wider on the left, reaches y 0 and extends 2 lower;
				// for a 40-pixel label at the start an unselected tab spans x 2 to 55 and the next
				// starts at 57.
				int bottom = height + (i == tab_selected ? 5 : 3);
				int top = (i == tab_selected ? 0 : 2);
				int left = (i == tab_selected ? x_displace-2 : x_displace);
				int right = left+width+(i == tab_selected ? 14 : 13);

				if (x >= left && x < right && y >= top && y <= bottom) {
					layout.show(card, (String)tabs.elementAt(i));
					tab_selected = i;
					repaint();
					break;
				}

				x_displace += width+15;
			}
		}
	}

	public void paint(java.awt.Graphics gc) {
		FontMetrics fm = gc.getFontMetrics();
		java.awt.Color normal = gc.getColor();
		java.awt.Color col1 = java.awt.Color.white;
		java.awt.Color col2 = java.awt.Color.gray;
		int height = fm.getMaxAscent() + fm.getMaxDescent();
		int x_displace = 2;

		gc.setColor(java.awt.Color.lightGray);
		gc.fillRect(0,0,getSize().width,getSize().height);

		gc.setColor(col1);
		gc.drawLine(0,height+5,0,getSize().height-2);

		gc.drawLine(1, height+5, getSize().width-2, height+5);
		gc.setColor(col2);

		gc.drawLine(1, getSize().height-2, getSize().width-2, getSize().height-2);
		gc.drawLine(0, getSize().height-1, getSize().width-2, getSize().height-1);
		gc.drawLine(getSize().width-2, height+4, getSize().width-2, getSize().height-1);
		gc.drawLine(getSize().width-1, height+5, getSize().width-1, getSize().height-1);

		for (int i = 0; i < tabs.size(); i++) {
			int width = fm.stringWidth((String)tabs.elementAt(i));

			int bottom = height + (i == tab_selected ? 5 : 3);
			int top = (i == tab_selected ? 0 : 2);
			int left = (i == tab_selected ? x_displace-2 : x_displace);
			int right = left+width+(i == tab_selected ? 14 : 13);

			gc.setColor(col1);
			gc.drawLine(left+1,top,right-1,top);
			gc.drawLine(left,top+1,left,bottom);

			gc.setColor(col2);
			gc.drawLine(right,top+1,right,bottom+1);
			gc.drawLine(right+1,top,right+1,bottom+1);

			if (i == tab_selected) {
				gc.setColor(java.awt.Color.lightGray);
				// For the selected tab top+bottom is height+5, so this grey line erases the
				// frame's top edge under it and joins the tab to the page.
				gc.drawLine(left+1,top+bottom,right-1,top+bottom);

				gc.drawLine(left+1,top+1,left+1,bottom);
			}

			gc.setColor(normal);
			gc.drawString((String)tabs.elementAt(i), x_displace+6, top+height);
			x_displace += width+15;
		}
		// Drawn last so the pages appear above the tab decorations.
		super.paint(gc);
	}

	public java.awt.Dimension getMinimumSize() {
		return new java.awt.Dimension(internal_width+this.getInsets().left+this.getInsets().right,internal_height+this.getInsets().top+this.getInsets().bottom);
	}

	public java.awt.Dimension getPreferredSize() {
		return new java.awt.Dimension(internal_width+this.getInsets().left+this.getInsets().right,internal_height+this.getInsets().top+this.getInsets().bottom);
	}

}
