/** Destroys a range of beats; undoing recreates them.
  */
public class DestroyEdit extends Edit
{
////
// Variables
////
	int beatStart;	// the first beat
	int beats;	// num beats to add or delete
////
// Initialization
////
	public DestroyEdit(IMPSSong song, int beatStart, int beats)
	{
		super(song);
		direction=FORWARD;
		this.beatStart=beatStart;
		this.beats=beats;
	}
////
// Operators
////
	protected void run_do()
	{
		song.destroyBeats(beatStart,beats);
	}

	protected void run_undo()
	{
		// Recreates the same number of beats at the same start.
		song.createBeats(beatStart,beats);
	}

	public boolean equivalent(Edit ed1, boolean direction)
	{
		DestroyEdit ed2 = (DestroyEdit)ed1;
		if (direction != this.direction)
			return false;
		// Equivalent only to itself in the same direction; other edit types throw
		// ClassCastException.
		if (ed2 != this)
			return false;
		return true;
	}

	public Class getEffectiveClass()
	{
		return getClass();
	}
////
}
