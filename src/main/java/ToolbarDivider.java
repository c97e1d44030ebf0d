/*
 * Fixed-size vertical separator between toolbar items: 6 by 22 pixels in the new style and 4 by 22
 * otherwise, with a sunken groove drawn only in the new style.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

// ==================================================
// Toolbar divider
// ==================================================
public class ToolbarDivider extends Component {
	public ToolbarDivider() {
		setSize(getPreferredSize());
	}
	/**
	 * Minimum and maximum equal the preferred size, so layouts never stretch or shrink it.
	 */
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	public Dimension getPreferredSize() {
		if (Options.toolbar_style==Options.TSTYLE_NEW) {
			return new Dimension(6,22);
		}
		return new Dimension(4,22);
	}
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}
	public void paint(Graphics g) {
		g.setColor(Color.lightGray);
		g.fillRect(0,0,getSize().width,getSize().height);
		if (Options.toolbar_style==Options.TSTYLE_NEW) {
			// A 2-pixel sunken strip at x 2 leaves 2 pixels of margin on each side within the
			// 6-pixel width.
			g.fill3DRect(2,0,2,getSize().height,false);
		}
		return;
	}
}
