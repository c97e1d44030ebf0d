import javax.swing.JScrollPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;

/** 
 * Anything which causes the scroll pane to scroll, such as
 * the auto-scroll which occurs when dragging outside of the
 * scroll pane flows through here. Intercepted so that beats
 * can be selected using click and drag. Might well be a
 * better way of doing this, but I can't see it :(
 */
 
public
class EditScrollPane
extends JScrollPane
{
	
	public
	void processMouseMotionEvent( MouseEvent e ) {
		
		if ( e.getID() == MouseEvent.MOUSE_DRAGGED ) {
		
			Component o = e.getComponent();
			Component c;
			// Adds the offsets of the event component and its four nearest ancestors to bring the
			// point into this pane's coordinates. This depends on exactly that nesting depth.
			int x = e.getX() + o.getLocation().x;
			int y = e.getY() + o.getLocation().y;
			x += o.getParent().getLocation().x;
			y += o.getParent().getLocation().y;
			x += o.getParent().getParent().getLocation().x;
			y += o.getParent().getParent().getLocation().y;
			x += o.getParent().getParent().getParent().getLocation().x;
			y += o.getParent().getParent().getParent().getLocation().y;
			x += o.getParent().getParent().getParent().getParent().getLocation().x;
			y += o.getParent().getParent().getParent().getParent().getLocation().y;
		
			// Walks four container levels down from the pane, shifting the point into each child's
			// coordinates, to find the component under the pointer.
			c = getComponentAt( x, y );
			if ( c == null ) return;
		
			x -= c.getLocation().x;
			y -= c.getLocation().y;
			c = c.getComponentAt( x, y );
			x -= c.getLocation().x;
			y -= c.getLocation().y;
			c = c.getComponentAt( x, y );
			if ( c == null ) return;
			x -= c.getLocation().x;
			y -= c.getLocation().y;
			c = c.getComponentAt( x, y );
			if ( c == null ) return;
			x -= c.getLocation().x;
			y -= c.getLocation().y;
			c = c.getComponentAt( x, y );

			if ( c instanceof 
				IMPSEvent
				)
			{
				// Without Ctrl the drag replaces the selection; with Ctrl it extends it.
				if( ! e.isControlDown() ) 
					Editor.getCurrentSong().clearSelection();
				// Events on a beat track select a range of beats; other events select a range of
				// events.
				if( c.getParent() instanceof BeatTrack  ) {
					Editor.getCurrentSong().rangeBeatSelection( ((IMPSEvent)c).getBeat() );
				}
				else {
					Editor.getCurrentSong().rangeEventSelection( (IMPSEvent)c );
				}
			}
			
		}
		
	}
	
}
