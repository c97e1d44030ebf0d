/**
 * Edit that removes a track from its song and keeps the position removeTrack returned, so undo
 * puts the same track back at that index.
 */
public
class DestroyTrackEdit
extends Edit
{
	
	protected Track track;
	private int trackNumber;
	
	public
	DestroyTrackEdit(
		Track track
	)
	{
		super( track.getSong() );
		this.track = track;
		direction = FORWARD;
	}
	
	protected
	void run_do()
	{
		trackNumber = track.song.removeTrack( track );
	}
	
	protected
	void run_undo()
	{
		track.song.addTrack( track, trackNumber );
	}
	
	public
	boolean equivalent( Edit edit, boolean direction )
	{
		// The cast requires a DestroyTrackEdit. Two edits are equivalent when they have the same
		// direction and the identical Track object.
		DestroyTrackEdit ed2 = (DestroyTrackEdit)edit;
		if ( direction != this.direction ) return false;
		if ( ed2.track != this.track ) return false;
		return true;
	}
	
	public
	void setTrackNumber( int tn )
	{
		trackNumber = tn;
	}
	
	public
	Class getEffectiveClass()
	{
		return getClass();
	}
	
}
