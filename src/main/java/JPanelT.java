import javax.swing.JPanel;

/**
 * A JPanel under its own name; TrackList's two row panels are made of it.
 */
public class JPanelT extends JPanel
{
	public JPanelT(boolean doubleBuffered)
	{
		super(doubleBuffered);
	}
}
