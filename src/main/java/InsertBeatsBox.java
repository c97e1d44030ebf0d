import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;

/////////////////////////////
// Asks how many beats to insert. The dialog is modal, so result is ready
// when the constructor returns.
/////
public class InsertBeatsBox extends CentreDialog implements ActionListener
{
/////////////////////////////
// Variables
/////
	public int result=0;	// beats entered on OK; 0 on Cancel, close or no number

//////////////////////
// Use
/////
	public InsertBeatsBox(Frame parent)
	{
		super(parent, "Insert Beat(s)", true);

		setResizable(false);
		setBackground(Color.lightGray);

		setLayout(new BorderLayout());

		Panel panel=new Panel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 8));
		panel.add(new Label("Number of beats to insert:"));
		panel.add(beatsvalue=new IntegerTextField("1",5));
		beatsvalue.addActionListener(this);
		add("Center", panel);

		// buttons
		{	// create a panel to put buttons into, for flow layout
			Panel p = new Panel();
			p.setLayout(new FlowLayout(FlowLayout.RIGHT, 8, 8));
			Button okbutton = new Button("OK");
			p.add(okbutton);
			okbutton.addActionListener(this);
			Button cancelbutton = new Button("Cancel");
			p.add(cancelbutton);
			cancelbutton.addActionListener(this);
			enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
			add("South", p);
		}

		show();
	}

/////////////////////////////
// Maintenance
/////
	public Insets getInsets()
	{
		return new Insets(30, 8, 0, 8);
	}

	public void actionPerformed(ActionEvent eve)
	{
		// Enter and Escape in the field send "OK" and "Cancel"; other keys change nothing here.
		if (eve.getActionCommand().equals("Cancel")) {
			result=0;
			dispose();
		} else if (eve.getActionCommand().equals("OK")) {
			try {
				result = Integer.parseInt(beatsvalue.getText());
			} catch (NumberFormatException e) {
				result=0;
			}
			dispose();
		}
	}

	public void processFocusEvent(FocusEvent eve)
	{
		// Focus on the dialog is handed to the number field.
		if (eve.getID() == FocusEvent.FOCUS_GAINED)
			beatsvalue.requestFocus();
	}

	public void processWindowEvent(WindowEvent eve)
	{
		if (eve.getID() == WindowEvent.WINDOW_CLOSING) {
			result=0;
			dispose();
		}
	}

/////
// Support
/////
	private IntegerTextField beatsvalue;
}
