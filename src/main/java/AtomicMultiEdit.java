/*
 * Groups edits so they run as one step. run_do walks the list from first to last and applies each
 * edit in its own direction. run_undo walks it from last to first, reversing each edit after the
 * ones added later.
 */
import java.util.Vector;

/** Performs multiple edits atomically.
  */
public class AtomicMultiEdit extends Edit
{
/////////////////////////////
// Variables
/////
	public Vector edits=new Vector();		// one or more edits

/////////////////////////////
// Initialization
/////
	public AtomicMultiEdit(IMPSSong sg)
	{
		super(sg);
	}

/////////////////////////////
// Use
/////
	protected void run_do()
	{
		if (edits.size() == 0)
			return;
		for (int l = 0; l < edits.size(); l++) {
			Edit ed = (Edit)edits.elementAt(l);
			// A BACKWARD member such as AddEdit is carried out by running its undo, so one group
			// can mix removals and additions.
			if (ed.direction == FORWARD)
				ed.run_do();
			else
				ed.run_undo();
		}
	}

	protected void run_undo()
	{
		if (edits.size() == 0)
			return;
		for (int l = edits.size() -1; l >= 0; l--) {
			Edit ed = (Edit)edits.elementAt(l);
			if (ed.direction == BACKWARD)
				ed.run_do();
			else
				ed.run_undo();
		}
	}

/////
// Support
/////
	public boolean equivalent(Edit edit, boolean direction)
	{
		AtomicMultiEdit aed = (AtomicMultiEdit)edit;
		if (direction != this.direction)
			return false;
		if (aed.edits.size() != edits.size())
			return false;
		for (int i = 0; i < edits.size(); i++) {
			Edit ed = (Edit) aed.edits.elementAt(i);
			// Edits are matched by membership, not by position, so two groups holding the same
			// edits in a different order still count as equivalent.
			if (edits.indexOf(ed) == -1)
				return false;
		}
		return true;
	}

	public Class getEffectiveClass()
	{
		return getClass();
	}
}
