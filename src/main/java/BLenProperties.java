/*
 * Modal dialog that shows a beat length event's beat and length and lets the user change the
 * length. Typing in the length field enables Apply. OK or Apply calls update, which replaces the
 * event through one AtomicMultiEdit that removes the old event and adds a new one at the same
 * beat. When the dialog opens right after the event was created (onCreation), Cancel or the first
 * change undoes that creation instead of recording a removal.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

/////////////////////////////
// Shows the properties of a Beat Length event
/////
public class BLenProperties extends CentreDialog implements ActionListener
{
/////////////////////////////
// Variables
/////
	private TabbedContainer blenTab;
	private IMPSBLenEvent blen;	// the blen being considered
	/**
	 * True while the event's creation is still the step to undo; it is cleared after the first
	 * applied change, so a later Cancel undoes nothing.
	 */
	private boolean onCreation;

//////////////////////
// Use
/////
	public BLenProperties(Frame parent, IMPSBLenEvent blen)
	{
		this(parent,blen,false);
	}

	public BLenProperties(Frame parent, IMPSBLenEvent blen, boolean oncreation)
	{
		super(parent, "Beat Length Properties", true);
		onCreation = oncreation;
		this.blen = blen;

		setResizable(false);
		setBackground(Color.lightGray);

		setLayout(new BorderLayout());

		blenTab = new TabbedContainer(100,44);
		add("Center", blenTab);

		Panel panel;

		panel=new Panel();
		panel.setLayout(new GridLayout(2,2));
		panel.add(new Label("Beat:"));
		// The beat field is read-only and 1-based; blenvalue is then reassigned, so update reads
		// only the length field added below.
		panel.add(blenvalue=new IntegerTextField(blen.getBeatTrack().beatToShortString(blen.getBeat())));
		blenvalue.setEditable(false);
		panel.add(new Label("Beat Length:"));
		panel.add(blenvalue=new IntegerTextField(Integer.toString(blen.getBLen()),5));
		// Actions from this field arrive in actionPerformed alongside the buttons; any command
		// other than Cancel, OK or Apply enables Apply.
		blenvalue.addActionListener(this);
		blenTab.add(panel, "Properties");
		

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

	public void actionPerformed(ActionEvent eve)
	{
		if (eve.getActionCommand().equals("Cancel")) {
			if (onCreation)
				Editor.getCurrentSong().undo();
			dispose();
		} else if (eve.getActionCommand().equals("OK")) {
			update();
			dispose();
		} else if (eve.getActionCommand().equals("Apply")) {
			update();
			// The new event is now recorded, so Cancel must no longer undo the creation.
			onCreation=false;
			apply.setEnabled(false);
		} else	// this is a change
			apply.setEnabled(true);
	}

	public void update()
	{
		int n;
		try {
			n = Integer.parseInt(blenvalue.getText());
		} catch (NumberFormatException e) {
			new ResponseDialog(blenvalue.getText()+" is not a valid number.").show();
			return;
		}
		// Any parsed value except zero is accepted, negatives included.
		if (n==0) {
			new ResponseDialog("You cannot have a beat length of zero!").show();
			return;
		}

		// An unchanged length does nothing, so pressing OK without an edit leaves the history
		// untouched.
		if (blen.getBLen() != n) {
			int beat = blen.getBeat();
			Track tr = blen.track;

			AtomicMultiEdit edit = new AtomicMultiEdit(tr.getSong());
			Vector blens = new Vector(1);
			blens.addElement(blen);
			// For a just-created event, undoing its creation removes it; otherwise the removal
			// goes into the same group, so one undo restores the old event. For example, changing
			// length 4 to 3 at beat 8 gives a group with a RemoveEdit of the old event and an
			// AddEdit of a new event at beat 8 with length 3.
			if (onCreation)
				Editor.getCurrentSong().undo();
			else
				edit.edits.addElement(new RemoveEdit(tr,blens));
			onCreation = false;
			blen = new IMPSBLenEvent(beat,n,true);
			blens=new Vector(1);
			blens.addElement(blen);
			edit.edits.addElement(new AddEdit(tr,blens));
			edit.run();
		}
	}

	public void processFocusEvent(FocusEvent eve)
	{
		// Focus given to the dialog is passed straight to the length field.
		if (eve.getID() == FocusEvent.FOCUS_GAINED)
			blenvalue.requestFocus();
	}

	public void processWindowEvent(WindowEvent eve)
	{
		if (eve.getID() == WindowEvent.WINDOW_CLOSING)
			dispose();
	}

/////
// Support
/////
	private IntegerTextField blenvalue;
	private Button apply;
}
