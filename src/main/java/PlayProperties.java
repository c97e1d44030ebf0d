import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;

/////////////////////////////
// Shows the properties of a Play event: its type and its length in beats.
// Changes reach the play only on OK or Apply.
/////
public class PlayProperties extends CentreDialog implements ActionListener, ItemListener
{
/////////////////////////////
// Variables
/////
	private TabbedContainer playTab;
	private IMPSPlayEvent play;	// the play being considered

//////////////////////
// Use
/////
	public PlayProperties(Frame parent, IMPSPlayEvent play)
	{
		super(parent, "Play Properties", true);
		this.play = play;

		setResizable(false);
		setBackground(Color.lightGray);

		setLayout(new BorderLayout());

		playTab = new TabbedContainer(330, 112);
		add("Center", playTab);

		Panel panel;
		Panel labels;
		Panel fields;
		TextField shown;

		labels=new Panel();
		labels.setLayout(new GridLayout(4,1));
		fields=new Panel();
		fields.setLayout(new GridLayout(4,1));
		labels.add(new Label("Track:"));
		fields.add(shown=new TextField(play.getTrack().getName()));
		shown.setEditable(false);
		labels.add(new Label("Start beat:"));
		fields.add(shown=new TextField(play.getTrack().getSong().getBeatTrack().beatToShortString(play.getBeat())));
		shown.setEditable(false);
		labels.add(new Label("Plays:"));
		{	// the two types side by side in one row
			Panel p = new Panel();
			p.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			CheckboxGroup group = new CheckboxGroup();
			p.add(every=new Checkbox("Every time", group, play.type != IMPSPlayEvent.C_ONCE));
			every.addItemListener(this);
			p.add(once=new Checkbox("First time only", group, play.type == IMPSPlayEvent.C_ONCE));
			once.addItemListener(this);
			fields.add(p);
		}
		labels.add(new Label("Length (beats):"));
		{	// keeps the length field at its own width
			Panel p = new Panel();
			p.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			p.add(lengthvalue=new IntegerTextField(Integer.toString(play.getLength()),5));
			lengthvalue.addActionListener(this);
			fields.add(p);
		}
		panel=new Panel();
		panel.setLayout(new BorderLayout());
		panel.add(labels, "West");
		panel.add(fields, "Center");
		playTab.add(panel, "Properties");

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
			apply = new Button("Apply");
			p.add(apply);
			apply.addActionListener(this);
			apply.setEnabled(false);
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

	public void itemStateChanged(ItemEvent eve)
	{
		// Choosing the other type is an unapplied change.
		apply.setEnabled(true);
	}

	public void actionPerformed(ActionEvent eve)
	{
		if (eve.getActionCommand().equals("Cancel")) {
			dispose();
		} else if (eve.getActionCommand().equals("OK")) {
			// A refused length keeps the dialog open.
			if (update())
				dispose();
		} else if (eve.getActionCommand().equals("Apply")) {
			if (update()) {
				// Shows the length the play took, which another play or the track's end may cap.
				lengthvalue.setText(Integer.toString(play.getLength()));
				apply.setEnabled(false);
			}
		} else	// this is a change
			apply.setEnabled(true);
	}

	/**
	 * Sets the type, and the length when it has changed. Returns false, changing nothing, when the
	 * length is not a number or is below one beat.
	 */
	public boolean update()
	{
		int n;
		try {
			n = Integer.parseInt(lengthvalue.getText());
		} catch (NumberFormatException e) {
			new ResponseDialog(lengthvalue.getText()+" is not a valid number.").show();
			return false;
		}
		if (n<1) {
			new ResponseDialog("A play must be at least one beat long!").show();
			return false;
		}

		// Set only when the choice differs, so an unchanged type is left as it was.
		if (once.getState() != (play.type == IMPSPlayEvent.C_ONCE)) {
			play.setType(once.getState() ? IMPSPlayEvent.C_ONCE : IMPSPlayEvent.C_PLAY);
			// setType only stores the type, so the colour and the help text are renewed here.
			play.refresh();
			play.updateBigHelp();
			play.getTrack().getSong().setModified(true);
		}
		// setLength makes the undoable ModifyEdit.
		if (play.getLength() != n)
			play.setLength(n);
		return true;
	}

	public void processFocusEvent(FocusEvent eve)
	{
		// Focus on the dialog is handed to the length field.
		if (eve.getID() == FocusEvent.FOCUS_GAINED)
			lengthvalue.requestFocus();
	}

	public void processWindowEvent(WindowEvent eve)
	{
		if (eve.getID() == WindowEvent.WINDOW_CLOSING)
			dispose();
	}

/////
// Support
/////
	private Checkbox every;
	private Checkbox once;
	private IntegerTextField lengthvalue;
	private Button apply;
}
