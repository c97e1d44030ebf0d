import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * Shows the picture at a file path, at its own size.
 */
public class ImageBox extends Canvas
{
	private Image img;

	public ImageBox(String path)
	{
		img = getToolkit().getImage(path);
		// Waits for the picture, so its size is known before the dialog is packed.
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(img, 0);
		try {
			tracker.waitForID(0);
		} catch (InterruptedException e) {
		}
	}

	public void paint(Graphics g)
	{
		g.drawImage(img, 0, 0, this);
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(img.getWidth(this), img.getHeight(this));
	}
}
