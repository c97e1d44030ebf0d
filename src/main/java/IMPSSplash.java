import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;

/**
 * The splash window: the program name, version and date, centred on the screen. It shows itself
 * when made, and a click hides it.
 */
public class IMPSSplash extends Window
{
	/**
	 * The version number from Editor.version: its "v1.01.004" gives 1.01. Saved songs
	 * carry it as a whole number in header bytes 20-23.
	 */
	public static double versionNumber;

	static {
		String v = Editor.version.substring(Editor.version.lastIndexOf('v') + 1);
		int i = v.indexOf('.', v.indexOf('.') + 1);
		if (i != -1) v = v.substring(0, i);
		versionNumber = Double.valueOf(v).doubleValue();
	}

	public IMPSSplash(Frame parent)
	{
		super(parent);
		setBackground(Editor.deepBlue);
		Dimension ssize = Toolkit.getDefaultToolkit().getScreenSize();
		setBounds((ssize.width - 320) / 2, (ssize.height - 160) / 2, 320, 160);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		setVisible(true);
	}

	public void processMouseEvent(MouseEvent e)
	{
		if (e.getID() == MouseEvent.MOUSE_CLICKED) {
			setVisible(false);
		}
		super.processMouseEvent(e);
	}

	public void paint(Graphics g)
	{
		Dimension size = getSize();
		g.setColor(Color.lightGray);
		g.draw3DRect(0, 0, size.width - 1, size.height - 1, true);

		g.setColor(Color.white);
		g.setFont(new Font("Dialog", Font.BOLD, 28));
		FontMetrics fm = g.getFontMetrics();
		g.drawString(Editor.program, (size.width - fm.stringWidth(Editor.program)) / 2, 65);

		g.setFont(new Font("Dialog", Font.PLAIN, 12));
		fm = g.getFontMetrics();
		g.drawString(Editor.version, (size.width - fm.stringWidth(Editor.version)) / 2, 100);
		g.drawString(Editor.date, (size.width - fm.stringWidth(Editor.date)) / 2, 120);
	}
}
