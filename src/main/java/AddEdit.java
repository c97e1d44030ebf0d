import java.util.Vector;

/////////////////////////////
// Translation: programmer interface to request reverse edits
////
public class AddEdit extends RemoveEdit
{
//////////////////////
// Initialization
/////
	public AddEdit(Track tr, Vector ev)
	{
		super(tr.getSong());
		// BACKWARD marks this as a RemoveEdit run in reverse.
		direction=BACKWARD;
		track=tr;
		events=ev;
	}

/////
// Operators
////
	public Class getEffectiveClass()
	{
		return super.getEffectiveClass();
	}
/////



}
