/**
 * Base class of undoable song edits. run applies the edit in its direction field and undo applies
 * the opposite one. Each path first checks the song's isundo and isredo, calling undone or redone
 * on a match and add_undo otherwise, and only then runs the subclass hook.
 */
public abstract
class Edit
{
	
	private static Edit	clipboard				= null;
	public static boolean	FORWARD					= true;
	/**
	 * Computed once, when the class loads, as the negation of FORWARD.
	 */
	public static boolean	BACKWARD				= ! FORWARD;
	
	public static final
	Edit getClipboard()
	{
		return clipboard;
	}
	
	public static final
	void setClipboard( Edit clipboard )
	{
		Edit.clipboard = clipboard;
	}
	
	protected IMPSSong song;
	
	protected boolean direction;
	
	public
	Edit( IMPSSong song )
	{
		this.song = song;
		direction = FORWARD;
	}
	
	public final
	void run()
	{
		if( direction == FORWARD ) {
			perform_do();
		}
		else {
			perform_undo();
		}
	}
	
	public final
	void undo()
	{
		if( direction == BACKWARD ) {
			perform_do();
		}
		else {
			perform_undo();
		}
	}
	
	private
	void perform_do()
	{
		if ( song.isundo( this, FORWARD ) ) song.undone();
		else if ( song.isredo( this, FORWARD ) ) song.redone();
		else song.add_undo( this );
		run_do();
	}

	private
	void perform_undo()
	{
		if ( song.isundo( this, BACKWARD ) ) song.undone();
		else if ( song.isredo( this, BACKWARD ) ) song.redone();
		else song.add_undo( this );
		run_undo();
	}
	
	protected abstract void run_do();
	protected abstract void run_undo();
	
	public abstract
	Class getEffectiveClass();
	public abstract
	boolean equivalent( Edit edit, boolean direction );
	
}
