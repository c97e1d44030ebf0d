/**
 * Reverse of DestroyEdit: marked BACKWARD, so a group runs its undo and creates the beats.
 */
public class CreateEdit extends DestroyEdit
{
////
// Initialization
////
	public CreateEdit(IMPSSong song, int beat_start, int beats)
	{
		super(song,beat_start,beats);
		direction=BACKWARD;
	}
////
// Operators
////
	public Class getEffectiveClass()
	{
		return super.getEffectiveClass();
	}
////
}
