/*
 * Base for image toolbar items. It loads a normal image and a g_-prefixed alternate image from a
 * directory and file name, and sizes itself from the normal image as it loads. The constructors
 * start loading by asking for the image size with this object as observer. imageUpdate then
 * resizes the component when the width or height becomes known. The preferred, minimum and maximum
 * sizes all return the current size, so a layout uses whatever size imageUpdate last set.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;

// ==================================================
// Toolbar object
// ==================================================
public abstract class ToolbarObject extends BubbleHelpObject {
	private Image img, img2;
	/**
	 * Extra space added beside or under the image; zero unless a constructor sets it.
	 */
	private int button_w, button_h;
	
	// --------------------------------------
	// Constructor, no image
	// --------------------------------------
	public ToolbarObject() {
		setRepaint(true,true);
	}
	
	// --------------------------------------
	// Constructor
	// --------------------------------------
	public ToolbarObject(String name, String image) {
		img = this.getToolkit().getImage(name + File.separator + image);
		// Alternate image returned by getImage(false), taken from the same directory with a g_
		// prefix.
		img2 = this.getToolkit().getImage(name + File.separator + "g_" + image);
		// Starting size until the image reports its dimensions.
		setSize(22,22);
		// Asking for the size starts the load and registers this object for imageUpdate calls.
		img.getWidth(this);
		img.getHeight(this);
		setRepaint(true,true);
	}
	
	// --------------------------------------
	// Constructor
	// --------------------------------------
	private ToolbarObject(String name, int width, int height) {
		setSize(width+6,height+6);
		img.getWidth(this);
		img.getHeight(this);
		button_w = width;
		button_h = height;
		setRepaint(true,true);
	}
	
	// --------------------------------------
	// Image isn't loaded yet
	// --------------------------------------
	public boolean imageUpdate(Image img, int info, int x, int y, int width, int height) {
		// Image has changed
		if (this.img==img) {
			// Image information is a width
			if ((info&WIDTH)!=0) {
				// Width becomes image width plus button_w plus 6; a 16-pixel image with button_w 0
				// gives 22.
				setSize(img.getWidth(this)+button_w+6,getSize().height);
			}
			
			// Image information is a height
			if ((info&HEIGHT)!=0) {
				int h = getSize().height;
				int img_h = img.getHeight(this);
				// Height only grows: it becomes the largest of the current height, button_h plus
				// 6, and image height plus 6.
				if (button_h+6>h) {
					h = button_h+6;
				}
				if (img_h+6>h) {
					h = img_h+6;
				}
				setSize(getSize().width,h);
			}
		}
		
		// Pass on the image update
		return super.imageUpdate(img,info,x,y,width,height);
	}

	// --------------------------------------
	// Paint
	// --------------------------------------
	public abstract void paint(Graphics g);
	
	// --------------------------------------
	// Get image
	// --------------------------------------
	public Image getImage(boolean selectable) {
		if (!selectable && img2!=null) {
			return img2;
		}
		return img;
	}

	// --------------------------------------
	// Dimensions
	// --------------------------------------
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	public Dimension getPreferredSize() {
		// Returns a new Dimension, so callers cannot change the component's size through it.
		return new Dimension(getSize());
	}
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}
}
