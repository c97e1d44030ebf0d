/*
 * Shows a modal message box with an optional icon and a set of labelled buttons, then hides and
 * disposes itself once the user answers, leaving the answer as a button index for getResult. Every
 * constructor leads into init, which builds the layout and registers the dialog as action, key and
 * focus listener on each button. A click gives the clicked button's index, Escape and the window's
 * close box give the cancel index, and Enter gives the focused button's index. The arrow keys and
 * Tab move focus between buttons, wrapping around at either end.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

public class ResponseDialog extends CentreDialog implements ActionListener, KeyListener, FocusListener {
  /**
   * Buttons in label order; their positions are the values result can take.
   */
  protected Vector buttons;

  protected MultiLineLabel message;

  protected int result;
  protected int cancel;

  protected int okay;
  /**
   * Index of the button that last had focus, starting at 0; processFocusEvent returns focus there.
   */
  protected int lastFocus;

  public ResponseDialog(String message) {
	 super(Editor.editor, Editor.program, true);
	 Vector options = new Vector(1);
	 options.addElement("Cancel");
	 // Creates a single Cancel button that serves as both the cancel and the okay choice.
	 init(message, options, 0, 0, Editor.resourcepath+File.separator+"exclam.gif");
  }

  public ResponseDialog(String message, Vector buttonlabels, int cancel) {
	 this(Editor.editor, Editor.program, message, buttonlabels, cancel, 0);
  }

  public ResponseDialog(Frame parent, String title, String message,
			Vector buttonlabels, int cancel) {
	 this(parent, title, message, buttonlabels, cancel, 0);
  }

  public ResponseDialog(Frame parent, String title, String message,
			Vector buttonlabels, int cancel, int okay) {
	 this(parent, title, message, buttonlabels, cancel, okay,
		  Editor.resourcepath+File.separator+"exclam.gif");
  }

  public ResponseDialog(Frame parent, String title, String message,
			Vector buttonlabels, int cancel, int okay,
			String iconpath) {
	 super(parent, title, true);
	 init(message, buttonlabels, cancel, okay, iconpath);
  }

  public void init(String message, Vector buttonlabels, int cancel, int okay,
		   String iconpath) {
	 setResizable(false);
	 setLayout(new BorderLayout(15, 15));

	 if (message == null) message = "Internal error (no message).";
	 this.message = new MultiLineLabel(message, 20, 20, 350);
	 add("Center", this.message);

	 if (iconpath != null) {
		add("West", new ImageBox(iconpath));
	 }

	 Container buttonpanel = new Panel();
	 if ((buttonlabels != null) && (buttonlabels.size() > 0)) {
		// Rows hold up to four columns. Example: 6 labels give GridLayout(2, 2), and since a
		// nonzero row count makes GridLayout ignore the column argument, that lays out 3 per row;
		// 4 labels give GridLayout(1, 0), one row of 4.
		int i = buttonlabels.size() % 4;
		int j = buttonlabels.size() / 4;
		if (i > 0) j++;
		buttonpanel.setLayout(new GridLayout(j, i, 5, 5));

		buttons = new Vector(buttonlabels.size(),
			buttonlabels.size());		  
		for (int k = 0; k < buttonlabels.size(); k++) {
		  Button b = new Button((String)(buttonlabels.elementAt(k)));
		  b.addActionListener(this);
		  b.addKeyListener(this);
		  b.addFocusListener(this);
		  buttons.addElement(b);
		  buttonpanel.add(b);
		}
		// An index outside the labels becomes -1, which turns off the Escape or Enter shortcut.
		if ((cancel >= buttonlabels.size()) || (cancel < 0)) this.cancel = -1;
		else this.cancel = cancel;
		if ((okay >= buttonlabels.size()) || (okay < 0)) this.okay = -1;
		else this.okay = okay;
	 } else {
		// With no labels, a single Cancel button at index 0 takes both roles.
		buttonpanel.setLayout(new GridLayout(1, 1, 5, 5));
		buttons = new Vector(1);
		Button b = new Button("Cancel");
		b.addActionListener(this);
		b.addKeyListener(this);
		b.addFocusListener(this);
		buttons.addElement(b);
		buttonpanel.add(b);
		this.cancel = 0;
		this.okay = 0;
	 }

	 Container southpanel = new Panel();
	 southpanel.setLayout(new BorderLayout(15, 5));

	 southpanel.add("East", buttonpanel);
	 add("South", southpanel);

	 enableEvents(AWTEvent.WINDOW_EVENT_MASK |
			AWTEvent.FOCUS_EVENT_MASK);
  }
  
  public Insets getInsets() {
	 Insets i = super.getInsets();
	 i.left += 8;
	 i.bottom += 8;
	 i.right += 8;
	 i.top += 8;
	 return i;
  }

  public void actionPerformed(ActionEvent ae) {
	 if (ae.getSource() instanceof Button) {
		setVisible(false);
		// Hiding and disposing releases the modal show, after which getResult returns this index.
		result = buttons.indexOf(ae.getSource());
		dispose();
	 }
  }

  public void focusGained(FocusEvent fe) {
	 lastFocus = buttons.indexOf(fe.getSource());
  }

  public void focusLost(FocusEvent fe) {
  }

  public void keyTyped(KeyEvent ke) {}
  public void keyPressed(KeyEvent ke) {}
  public void keyReleased(KeyEvent ke) {
	 // Enter is honoured only when okay is a valid index, and it answers with the index of the
	 // button holding focus.
	 if ((ke.getKeyCode() == KeyEvent.VK_ENTER) && (okay >= 0)) {
		setVisible(false);
		result = buttons.indexOf(ke.getSource());
		dispose();
		return;
	 }
	 if ((ke.getKeyCode() == KeyEvent.VK_ESCAPE) && (cancel >= 0)) {
		setVisible(false);
		result = cancel;
		dispose();
		return;
	 }
	 if ((ke.getKeyCode() == KeyEvent.VK_LEFT) ||
		  (ke.getKeyCode() == KeyEvent.VK_UP) ||
		  ((ke.getKeyCode() == KeyEvent.VK_TAB) &&
			(ke.isShiftDown()))) {
		// Moves to the previous button, wrapping from the first to the last.
		int i = buttons.indexOf(ke.getSource()) - 1;
		if (i < 0) i = buttons.size() - 1;
		((Button)(buttons.elementAt(i))).requestFocus();
		return;
	 }
	 if ((ke.getKeyCode() == KeyEvent.VK_RIGHT) ||
		  (ke.getKeyCode() == KeyEvent.VK_DOWN) ||
		  ((ke.getKeyCode() == KeyEvent.VK_TAB) &&
			(!ke.isShiftDown()))) {
		int i = buttons.indexOf(ke.getSource()) + 1;
		if (i >= buttons.size()) i = 0;
		((Button)(buttons.elementAt(i))).requestFocus();
		return;
	 }
  }

  public void processFocusEvent(FocusEvent fe) {
	 // pass focus on to the last focused button
	 if (fe.getID() == FocusEvent.FOCUS_GAINED) {
		((Button)(buttons.elementAt(lastFocus))).requestFocus();
		return;
	 }
	 super.processFocusEvent(fe);
  }

  public void processWindowEvent(WindowEvent we) {
	 if (we.getID() == WindowEvent.WINDOW_CLOSING) {
		setVisible(false);
		dispose();
		// Closing the window counts as cancel, which is -1 when no valid cancel index was given.
		result = cancel;
	 }
  }

  public void show() {
	 getToolkit().beep();
	 super.show();
  }

  public int getResult() {
	 return result;
  }
}
