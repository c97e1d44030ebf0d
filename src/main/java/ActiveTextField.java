/*
 * Turns key releases in an AWT text field into action events, so that action listeners get "OK"
 * for Enter, "Cancel" for Escape and "Updated" for any other edit. The normal key handling still
 * runs afterwards, except for navigation keys.
 */
import java.awt.AWTEvent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class ActiveTextField extends TextField
{
/////////////////////////////
// Initialization
////
	public ActiveTextField(String s)
	{
		super(s);
		// Enabling both masks lets processEvent see key events even with no key listener
		// registered, and lets the action events it dispatches reach action listeners.
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);
	}

	public ActiveTextField(String s, int i)
	{
		super(s, i);
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);
	}

/////////////////////////////
// Use
////
	public void processEvent(AWTEvent eve)
	{
		if (eve instanceof KeyEvent) {
			if ((eve.getID() == KeyEvent.KEY_RELEASED)) {
				KeyEvent keve = (KeyEvent) eve;
				if ((keve.getKeyCode() == KeyEvent.VK_HOME) ||
				    (keve.getKeyCode() == KeyEvent.VK_END) ||
				    (keve.getKeyCode() == KeyEvent.VK_TAB) ||
				    (keve.getKeyCode() == KeyEvent.VK_LEFT) ||
				    (keve.getKeyCode() == KeyEvent.VK_RIGHT) ||
				    (keve.getKeyCode() == KeyEvent.VK_UP) ||
				    (keve.getKeyCode() == KeyEvent.VK_DOWN)) {
					// Navigation keys change no text, so they send no action; returning here also
					// skips super.processEvent for their release events.
					return;
				}
				if (keve.getKeyCode() == KeyEvent.VK_ENTER) {
					dispatchEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
				} else if (keve.getKeyCode() == KeyEvent.VK_ESCAPE) {
					dispatchEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Cancel"));
				} else {
					// Any other released key, such as a letter or Backspace, counts as a change;
					// BLenProperties uses this command to enable its Apply button.
					dispatchEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Updated"));
				}
			}
		}
		super.processEvent(eve);
	}
}
