/*
 * Dialog that centres itself over its parent frame each time it is shown, clamped to stay on the
 * screen, or centres on the screen if the parent has no size or location yet.
 */
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;

public class CentreDialog extends Dialog
{
	public CentreDialog(Frame parent, String title, boolean modal)
	{
		super(parent, title, modal);
		setBackground(Color.lightGray);
	}

	public void show()
	{
		Point p=getParent().getLocation();
		Dimension size=getParent().getSize();
		Dimension ssize=Toolkit.getDefaultToolkit().getScreenSize();
		if ((size.width == 0 && size.height == 0) &&
				(p.x == 0 && p.y == 0))
			size = ssize;	// parent not laid out: centre on screen
		// pack comes before getSize so that the dialog's real size is known when it is centred.
		pack();
		p.x+=size.width/2;
		p.y+=size.height/2;
		Dimension size2=getSize();
		p.x-=size2.width/2;
		p.y-=size2.height/2;
		// For example, a parent at (100,100) sized 400×300 and a dialog of 200×100 give (200,200);
		// any overflow is then pushed back inside the screen edges.
		if (p.x<0) p.x=0;
		if (p.y<0) p.y=0;
		if (p.x+size2.width > ssize.width)
			p.x=ssize.width-size2.width;
		if (p.y+size2.height > ssize.height)
			p.y=ssize.height-size2.height;
		setLocation(p);

		super.show();
	}
}
