import javax.swing.JViewport;

import java.awt.Component;
import java.awt.Dimension;

/**
 * The column header of the edit pane: a viewport holding the beat track and the system track.
 * The scroll pane moves it sideways with the tracks.
 */
public class HorizontalRuler extends JViewport
{
	public HorizontalRuler(Component top)
	{
		setView(top);
	}

	/**
	 * As tall as the view, which grows when the system track gains rows.
	 */
	public Dimension getPreferredSize()
	{
		return getView().getPreferredSize();
	}
}
