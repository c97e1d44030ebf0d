/** Changes one value of a track or a play; undoing puts the old value back.
  * what is 0 for a Track's clip name, 1 for a Track's file name (String
  * values), 2 for an IMPSPlayEvent's length in beats (int values, kept as
  * Integers).
  */
public class ModifyEdit extends Edit
{
////
// Variables
////
	Object target;	// the Track or IMPSPlayEvent changed
	int what;	// which value of it
	Object newValue;
	Object oldValue;
////
// Initialization
////
	public ModifyEdit(IMPSSong song, Object target, int what, String newValue, String oldValue)
	{
		super(song);
		direction=FORWARD;
		this.target=target;
		this.what=what;
		this.newValue=newValue;
		this.oldValue=oldValue;
	}

	public ModifyEdit(IMPSSong song, Object target, int what, int newValue, int oldValue)
	{
		super(song);
		direction=FORWARD;
		this.target=target;
		this.what=what;
		this.newValue=new Integer(newValue);
		this.oldValue=new Integer(oldValue);
	}
////
// Operators
////
	protected void run_do()
	{
		set(newValue);
	}

	protected void run_undo()
	{
		set(oldValue);
	}

	/** Sets the value through the target's own setter, with its undocall or
	  * makepermanent flag so that no further edit is made.
	  */
	private void set(Object value)
	{
		switch (what) {
		case 0:	// Track.setClipName
			((Track)target).setClipName((String)value,true);
			break;
		case 1:	// Track.setFileName
			((Track)target).setFileName((String)value,true);
			break;
		case 2:	// IMPSPlayEvent.setLength
			((IMPSPlayEvent)target).setLength(((Integer)value).intValue(),true);
			break;
		}
	}

	public boolean equivalent(Edit ed1, boolean direction)
	{
		ModifyEdit ed2 = (ModifyEdit)ed1;
		if (direction != this.direction)
			return false;
		// Same target, same value and same change; other edit types throw
		// ClassCastException.
		if (ed2.target != target || ed2.what != what)
			return false;
		if (!newValue.equals(ed2.newValue) || !oldValue.equals(ed2.oldValue))
			return false;
		return true;
	}

	public Class getEffectiveClass()
	{
		return getClass();
	}
////
}
