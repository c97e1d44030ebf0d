import javax.swing.JViewport;

import java.awt.Component;
import java.awt.Dimension;

/**
 * The column header of the track lister: a viewport holding the SystemLabel, which
 * Track.setHeight reads back through getView.
 */
public class TrackListerHeading extends JViewport
{
	public TrackListerHeading(Component label)
	{
		setView(label);
	}

	/**
	 * As tall as the label.
	 */
	public Dimension getPreferredSize()
	{
		return getView().getPreferredSize();
	}
}
