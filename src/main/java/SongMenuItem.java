/*
 * Checkbox menu item for one song, labelled with the song's file name; any change of its checked
 * state asks the editor to switch to that song, and the song is given a reference back to the
 * item.
 */
import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

public class SongMenuItem extends CheckboxMenuItem implements ItemListener {

	IMPSSong song;

	String name;

	public SongMenuItem( IMPSSong song ) {
		super( getName( song ) );
		name = getLabel();
		addItemListener( this );
		song.setSongMenuItem( this );

		this.song = song;

	}

	public static String getName ( IMPSSong song ) {
		String name = song.getFileName();

		if (name.lastIndexOf(File.separatorChar) != -1) {
			name = name.substring(name.lastIndexOf(File.separatorChar)+1);
		}

		// Strips ".hyp" only when its first occurrence ends the name, so "tune.hyp" becomes
		// "tune".
		if (name.indexOf(".hyp") != -1 && name.indexOf(".hyp") == name.length()-4) {
			name = name.substring(0,name.indexOf(".hyp"));
		}

		return name;
	}


	public void itemStateChanged( ItemEvent e ) {
		Editor.editor.changeFile( song );
	}

}
