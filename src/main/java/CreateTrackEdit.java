/**
 * Reverse of DestroyTrackEdit, marked BACKWARD and assigned track number n.
 */
public class CreateTrackEdit extends DestroyTrackEdit
{
////
// Initialization
////
	public CreateTrackEdit(Track track,int n)
	{
		super(track);
		direction=BACKWARD;
		setTrackNumber(n);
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
