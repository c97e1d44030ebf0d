/*
 * Paints a tooltip bubble: a pale yellow box with a black border and the help text, sized to fit
 * the text in the current font.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

public class BubbleHelp extends Component
{
	String help;

	public BubbleHelp(String help)
	{
		this.help=help;
	}

	public void update(Graphics g)
	{
		// Painting without clearing first avoids flicker, because the buffered image covers the
		// whole component.
		paint(g);
	}

	private Image buffer;
	private Graphics bg;

	public void paint(Graphics g)
	{
		// The off-screen buffer is created at the size of the first paint and reused by later
		// paints.
		if (buffer == null) {
			buffer = createImage (getSize().width, getSize().height);
			bg = buffer.getGraphics();
        }
		bg.setColor(new Color(255,255,204));
		bg.fillRect(1,1,getSize().width-2,getSize().height-2);
		bg.setColor(Color.black);
		bg.drawRect(0,0,getSize().width-1,getSize().height-1);
		// The baseline is 2 pixels plus the font's maximum ascent, which matches the 2-pixel top
		// padding in getPreferredSize.
		bg.drawString(help,4,2+g.getFontMetrics().getMaxAscent());
		g.drawImage(buffer, 0, 0, this);
	}

	public Dimension getPreferredSize()
	{
		Graphics fg = getGraphics();
		FontMetrics fm = fg.getFontMetrics();
		fg.dispose();
		if (fm==null) return new Dimension(30,20);
		// The width is the text width plus 4 pixels on each side; the height is ascent plus
		// descent plus 2 pixels above and below.
		return new Dimension(4*2+fm.stringWidth(help),
				2+2+fm.getMaxAscent()+fm.getMaxDescent());
	}

	public Dimension getMinimumSize() { return getPreferredSize(); }

	public Dimension getMaximumSize() { return getPreferredSize(); }
}
