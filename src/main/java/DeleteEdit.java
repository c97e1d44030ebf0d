/**
 * Deletes beats in one step: removes each non-blank track's events (from track -1) in beat_start
 * through beat_start+beats-1, then destroys those beats.
 */
public class DeleteEdit extends AtomicMultiEdit
{
////
// Initialization
////
	public DeleteEdit(IMPSSong song, int beat_start, int beats)
	{
		super(song);
		direction=FORWARD;
		for (int i = -1; i < song.getNumberOfTracks(); i++) {
			if (song.getTrack(i) instanceof BlankTrack)
				continue;	// dont update a blank track
			edits.addElement(new RemoveEdit(song.getTrack(i),beat_start,beat_start+beats-1));
		}
		edits.addElement(new DestroyEdit(song,beat_start,beats));
	}
////
// Operators
////
	public Class getEffectiveClass()
	{
		return getClass();
	}
////
}
