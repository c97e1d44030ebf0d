/*
 * IOException that carries the affected file name and a type code from the four constants. The
 * shorter constructors use null for a missing message or file, and LOADING as the type.
 */
import java.io.IOException;

public
class EditorFileException
extends IOException
{

	public String file;
	public int type;

	static public final int LOADING = 0;
	static public final int SAVING = 1;
	static public final int REEMBEDDING = 2;
	static public final int CHECKSUM = 3;

	public
	EditorFileException()
	{
		this( null, null, LOADING );
	}

	public
	EditorFileException( String s )
	{
		this( s, null, LOADING );
	}
	
	public
	EditorFileException( String s, String file )
	{
		this( s, file, LOADING );
	}

	public
	EditorFileException( String s, String file, int type )
	{
		super( s );
		this.file = file;
		this.type = type;
	}

}
