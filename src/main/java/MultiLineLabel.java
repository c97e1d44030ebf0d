import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A label of several lines: the text breaks at each "\n", and longer lines wrap at spaces to fit
 * within maxWidth pixels. The lines sit inside margins of marginWidth and marginHeight.
 */
public class MultiLineLabel extends Canvas
{
	private String text;
	private int marginWidth, marginHeight, maxWidth;
	private Vector lines;
	private int lineWidth;

	public MultiLineLabel(String text, int marginWidth, int marginHeight, int maxWidth)
	{
		this.text = text;
		this.marginWidth = marginWidth;
		this.marginHeight = marginHeight;
		this.maxWidth = maxWidth;
	}

	/**
	 * The lines are measured here, once the label has a font.
	 */
	public void addNotify()
	{
		super.addNotify();
		measure();
	}

	/**
	 * Splits the text into lines and finds the widest. A single word wider than maxWidth keeps a
	 * line of its own.
	 */
	private void measure()
	{
		FontMetrics fm = getFontMetrics(getFont());
		lines = new Vector();
		lineWidth = 0;
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) end = text.length();
			StringTokenizer st = new StringTokenizer(text.substring(start, end), " ");
			String line = "";
			while (st.hasMoreTokens()) {
				String word = st.nextToken();
				if (line.length() == 0) {
					line = word;
				} else if (fm.stringWidth(line + " " + word) > maxWidth) {
					addLine(line, fm);
					line = word;
				} else {
					line = line + " " + word;
				}
			}
			addLine(line, fm);
			start = end + 1;
		}
	}

	private void addLine(String line, FontMetrics fm)
	{
		lines.addElement(line);
		if (fm.stringWidth(line) > lineWidth) lineWidth = fm.stringWidth(line);
	}

	public void paint(Graphics g)
	{
		FontMetrics fm = g.getFontMetrics();
		int y = marginHeight + fm.getAscent();
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), marginWidth, y);
			y += fm.getHeight();
		}
	}

	public Dimension getPreferredSize()
	{
		FontMetrics fm = getFontMetrics(getFont());
		return new Dimension(lineWidth + 2 * marginWidth,
				lines.size() * fm.getHeight() + 2 * marginHeight);
	}
}
