/*
 * Draws a fixed-size bar, the given width by 10 pixels, whose red fill grows with the fraction set
 * by setProgress; each call repaints.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * An indicator that shows the 'percentage done' of an operation
 * as a filled bar.
 */
public class ProgressIndicator extends Component {
  protected double progress;
  protected int width = 100, height = 10;

  public ProgressIndicator(int width) {
    this.width = width;
  }

  public void setProgress(double progress) {
    this.progress = progress;
    repaint();
  }

  public Dimension getMinimumSize() {
    return new Dimension(width, height);
  }

  public Dimension getMaximumSize() {
    return getMinimumSize();
  }

  public Dimension getPreferredSize() {
    return getMinimumSize();
  }

  public void paint(Graphics g) {
    Dimension d = getSize();
    // The fill width scales the inner width. Example: a width of 100 at 0.25 gives (int)(98 *
    // 0.25) = 24 red pixels starting at x = 1.
    int i = (int)((d.width - 2) * progress);

    g.setColor(Color.white);
    g.fillRect(i, 0, (d.width - i), d.height);
    g.setColor(Color.red);
    g.fillRect(1, 1, i, d.height - 2);
    g.setColor(Color.black);
    g.drawRect(0, 0, d.width - 1, d.height - 1);
  }
}
