import java.awt.AWTEvent;
import java.awt.event.KeyEvent;

/**
 * An ActiveTextField that takes digits only: any other typed character is dropped. Control
 * characters such as backspace still pass.
 */
public class IntegerTextField extends ActiveTextField
{
	public IntegerTextField(String s)
	{
		super(s);
	}

	public IntegerTextField(String s, int i)
	{
		super(s, i);
	}

	public void processEvent(AWTEvent eve)
	{
		if ((eve instanceof KeyEvent) && (eve.getID() == KeyEvent.KEY_TYPED)) {
			char c = ((KeyEvent) eve).getKeyChar();
			if (((c < '0') || (c > '9')) && !Character.isISOControl(c)) {
				// A consumed key is not passed to the text.
				((KeyEvent) eve).consume();
				return;
			}
		}
		super.processEvent(eve);
	}
}
