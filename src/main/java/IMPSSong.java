import javax.swing.JScrollPane;
import javax.swing.JViewport;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Image;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * This is the model of the whole song and its basic operations.
 */

public class IMPSSong extends SegregatedLayout
              implements IMPSPlayListener, H6Base, Runnable, AppletContext
{

   private static final int DEFAULTBEATS = 48;		/** default number of beats in a song */

  /**
   * PopupMenu.
   */
  public PopupMenu popup;

  /**
   * TrackLister component.
   * 
   * @see Track
   * @see TrackLister
   */
  private TrackLister tracklister;

  /**
   * TrackList component.
   * 
   * @see Track
   * @see TrackList
   */
  private TrackList tracklist;

  /**
   * IMPSPlayer component (not null while playing).
   */
  private IMPSPlayer player;

  /**
   * Flag set when music is paused.
   */
  private boolean paused=false;

  /**
   * Window menu item.
   */
  private SongMenuItem songmenuitem;

  /**
   * Clip storage (unused).
   */
  private Vector clip;

  /**
   * Scrollable part of the screen.
   */
  public EditScrollPane editscroll;

  /**
   * A unique name for the song, based on its creation time.
   */
  private String uniqueName;

  /**
   * Whether or not the song has been saved.
   */
  private boolean saved=false;

  /**
   * Clip loading simulation thread.
   */
  private Thread loader;
  private Thread autosave;

  /**
   * Filename of the song.
   */
  private String filename;

  /**
   * Contains true if modified.
   */
  private boolean modified=false;

  /**
   * Number of beats in the song.
   */
  private int nobeats;

  /**
   * Set while loading.
   */
  private static boolean loading;

  /**
   * Holds the undo buffer.
   */
  protected Vector undo_buffer= new Vector();

  /**
   * Selection.
   */
  protected Vector selection= new Vector();

  /**
   * Last selected.
   */
  protected IMPSEvent lastSelected;

  /**
   * Last beat selected.
   */
  protected int lastBeatSelected;

  /**
   * Last track selected.
   */
  protected Track lastTrackSelected;

  /**
   * Undo position.
   */
  protected int undo_position=-1;

  /**
   * Undo position at last save.
   */
  protected int last_save=-1;

  /**
   * Undo position at last autosave.
   */
  protected int last_autosave=-1;

  /**
   * Pointer to the most recently created song.
   */
  public static IMPSSong tmppointer;

  /**
   * Byte offsets of each beat, used while laying out and saving.
   *
   * @see H6
   */
  public static int[] beatOffset;

  /**
   * Index of the last beat recorded in beatOffset.
   *
   * @see H6
   */
  public static int beatNumber;

  /**
   * Running byte offset used while laying out and saving.
   *
   * @see H6
   * @see beatOffset
   * @see beatNumber
   */
  public static int tmpoffset;

  /**
   * Total number of beats.
   */
  public static int n_beats;

  /**
   * Set while saving for publication.
   */
  public static boolean publish;

  /**
   * File path of the file.
   */
  public static String filepath;

  /**
   * INFS file version information.
   * Used for saving user-files.
   */
  private static final byte MAJOR_VERSION = 3;
  private static final byte MINOR_VERSION = 0;

  /**
   * The lowest file which can be loaded.
   */
  private static final byte COMPAT_MAJOR_VERSION = 2;
  private static final byte COMPAT_MINOR_VERSION = 1;

  /**
   * Song title as specified in INFS file, if loaded.
   *
   * @see getTitle
   * @see setTitle
   */
  private String title;

  /**
   * Song author if specified in the loaded INFS file.
   *
   * @see getAuthor
   * @see setAuthor
   */
  private String author;

  /**
   * Song copyright notice as specified in INFS file, if loaded.
   *
   * @see getCopyright
   * @see setCopyright
   */
  private String copyright;

  /**
   * Counter for making up default name.
   */
  private static int newSongCount = 1;

  /**
   * Last play position.
   */
  private int lastpos = -1;

  /**
   * Thread type request.
   */
  private int runtype;
  private static final int TYPE_LOADER = 2;
  private static final int TYPE_AUTOSAVE = 3;
  private boolean started = false;

  /**
   * ModemSimulator for H6 network simulation.
   */
  private ModemSimulator threadpb;

  /**
   * State of the save mechanism.
   */
  private boolean saveState = false;

  /**
   * Horizontal scroll position when playback started.
   */
  public int oldScroll;

  /**
   * Maximum playing position for statusbar.
   */
  public int maxPlayPos;
  

  /**
   * Create an empty song.
   */
  public IMPSSong() throws EditorFileException
  {
    this(null);    
  }

  /**
   * Create a song from file.
   */
  public IMPSSong(final String filename) throws EditorFileException
  {
    super(1, 2);
    tmppointer= this;

    setXConstraints(0,   0, 100, 0);
    setXConstraints(1, 100, 100, 100);
    setYConstraints(0,   0, 100, 0);
    title= new String("");
    copyright= new String("");
    uniqueName= Long.toString(System.currentTimeMillis());

    // loading is static. While it is set, addTrack skips the per-track layout, which is done once
    // below. Each error path clears it before throwing.
    loading= true;
    editscroll= new EditScrollPane();
	editscroll.addKeyListener(Editor.editor);
    tracklist= new TrackList(this);
	tracklist.addKeyListener(Editor.editor);
    editscroll.getHorizontalScrollBar().setUnitIncrement(10);
    editscroll.getVerticalScrollBar().setUnitIncrement(10);
    final JViewport viewport= editscroll.getViewport();
    JScrollPane listerpane= new JScrollPane(
      JScrollPane.VERTICAL_SCROLLBAR_NEVER,
      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	listerpane.addKeyListener(Editor.editor);
    tracklister= new TrackLister(tracklist, editscroll);
	tracklister.addKeyListener(Editor.editor);

    viewport.add(tracklist);
    setBackground(Color.white);
	editscroll.setBackground(Color.white);
	viewport.setBackground(Color.white);
	listerpane.getViewport().add(tracklister);
    listerpane.setColumnHeader(new TrackListerHeading(new SystemLabel()));
	addKeyListener(Editor.editor);
    add("0,0", listerpane);
    add("1,0", editscroll);
    if (filename != null)
    {
      //  loadFile deals with backup files, and opens the proper file
      try
      {
        if (!loadFile(filename))
        {
          // Set the modified if loading from backup, to encourage save
          modified= true;
          // No undo position can equal -2, so undoing or redoing never clears the modified flag of
          // a song restored from backup.
          last_save = -2;
        }
      }
      catch (FileNotFoundException e)
      {
        loading= false;
        throw new EditorFileException(e.getMessage(), filename, EditorFileException.LOADING);
      }
      catch (SecurityException e)
      {
        loading= false;
        throw new EditorFileException(e.getMessage(), filename, EditorFileException.LOADING);
      }
      catch (IOException e)
      {
        loading= false;
        IMPSEvent.clipinbin=null;
        throw new EditorFileException(e.getMessage(), filename, EditorFileException.LOADING);
      }
      catch (RuntimeException e)
      {
        // A damaged file can fail with an index or length error.
        loading= false;
        IMPSEvent.clipinbin=null;
        throw e;
      }
 	  IMPSEvent.clipinbin=null;  // Garbage collect...
      saved= true;
      this.filename= filename;
    }
    else
    {
      // New songs get a relative name (Song1.hyp, Song2.hyp, ...), so save() asks for a location
      // the first time.
      this.filename=
        new String(new StringBuffer("Song").
          append(newSongCount++).append(".hyp").toString());
      saved= false;
      setNumberOfBeats(DEFAULTBEATS);
    }
    loading= false;
    tracklist.doLayout();

    // The autosave thread runs for the song's lifetime; cleanup() stops it.
    autosave= new Thread(this);
    startThread(TYPE_AUTOSAVE, autosave);
  }

  /**
   * Remove the backup file and stop the auto-saver.
   */
  public void cleanup()
  {
    if (autosave != null)
    {
      autosave.stop();
      autosave= null;
    }
    // Taking the lock waits out any save in progress, so the backup isn't deleted mid-write.
    while (!saveState(true))
    {
        try { Thread.currentThread().sleep(100); } catch (InterruptedException e) {}
    }
    saveState(false);
    
    getBackupFile(this.filename).delete();
  }

  /**
   * Returns the file used for saving temporary copies.
   */
  public static File getTempFile(final String filename)
  {
    // The leaf's extension becomes "tmp", and '~' and '_' are prepended alternately until the base
    // is at least 8 characters. At least one is always added, and the name then starts with '~'.
    // For example, "song.hyp" gives "~_~_song.tmp" in the same directory. A leaf without a dot
    // keeps its name and gets no "tmp".
    String leaf= filename.substring(filename.lastIndexOf(File.separatorChar)+1);
    int count=0;
    if (leaf.lastIndexOf('.') > -1) {
      leaf= new StringBuffer(leaf.substring(0, leaf.lastIndexOf('.')+1)).append("tmp").toString();
      count= 8 - leaf.lastIndexOf('.');
    } else {
      count= 8 - leaf.length();
    }
    if (count <= 0) count= 1;
    for (int i= count; i>0; i--) {
      if (i%2==1) leaf= new StringBuffer(String.valueOf('~')).append(leaf).toString();
      else leaf= new StringBuffer(String.valueOf('_')).append(leaf).toString();
    }
    return new File(new StringBuffer(getFilePath(filename)).
                    append(File.separator).append(leaf).toString());
  }

  /**
   * Returns the file used for backups.
   * If a filename is absolute, the backup file is created in the same
   * directory. Otherwise, it is kept in the 'bak' directory under the
   * editor path.
   */
  public static File getBackupFile(final String filename)
  {
    // Same scheme with extension "bk", starting with '_': "song.hyp" gives "_~_~song.bk".
    String leaf= filename.substring(filename.lastIndexOf(File.separatorChar)+1);
    int count=0;
    if (leaf.lastIndexOf('.') > -1) {
      leaf= new StringBuffer(leaf.substring(0, leaf.lastIndexOf('.')+1)).append("bk").toString();
      count= 8 - leaf.lastIndexOf('.');
    } else {
      count= 8 - leaf.length();
    }
    if (count <= 0) count= 1;
    for (int i= count; i>0; i--) {
      if (i%2==0) leaf= new StringBuffer(String.valueOf('~')).append(leaf).toString();
      else leaf= new StringBuffer(String.valueOf('_')).append(leaf).toString();
    }
    final File obj;
    // A relative name's backup goes under editorpath/bak and keeps the plain leaf rather than the
    // padded one.
    if (new File(filename).getAbsolutePath().equals(filename))
      obj= new File(new StringBuffer(getFilePath(filename)).
                      append(File.separator).append(leaf).toString());
    else
      obj= new File(new StringBuffer(String.valueOf(Editor.editorpath)).
                    append(File.separator).append("bak").append(File.separator).
                    append(filename.substring(filename.lastIndexOf(File.separatorChar)+1)).toString());
    return obj;
  }

  /**
   * Starts a thread running this song's run() with the given run type,
   * and waits until it has started.
   */
  public synchronized void startThread(final int runtype, final Thread newthread)
  {
    // runtype is shared by every thread this song starts. The caller waits until run() has read it
    // and set started, and the method is synchronized, so a second start cannot change it under
    // the first thread.
    this.runtype= runtype;
    started= false;

    newthread.start();
    while (!started)
      try {Thread.currentThread().sleep(10);} catch (InterruptedException e) {}

  }
  
  public void run()
  {
    if (runtype == TYPE_AUTOSAVE)
    {
      started = true;
      while (true)
      {
        // Waits until Options.autosavetime seconds have passed after a change was seen, checking
        // each second. The wait ends early if autosave is switched off or the edits are undone
        // back to the last autosaved position.
        if (Options.autosave && last_autosave != undo_position)
        {
          final long stw= System.currentTimeMillis();
          do
          {
            try {Thread.currentThread().sleep(1000);} catch (InterruptedException e) {}
          } while ((System.currentTimeMillis() < stw+1000*Options.autosavetime) &&
              Options.autosave && (last_autosave != undo_position));
          // Saves only if the song is still modified.
          if (Options.autosave && modified)
          {
            Editor.performingFileOp= true;
            Editor.infobar.setProgress(0);
            Editor.infobar.setStatus(InfoBar.STATUS_AUTOSAVING);
            try
            {
              autosave();
            }
            catch (EditorFileException e)
            {
              if (Options.autosaveprompt)
                new ResponseDialog(new StringBuffer("Autosave failed: ").append(e.getMessage()).toString()).show();
            }
            // Recorded even after a failure, so the same state is not retried until another edit.
            last_autosave= undo_position;
            Editor.infobar.setProgress(0);
            if (Editor.getCurrentSong() == null)
              Editor.infobar.setStatus(InfoBar.STATUS_WAITING);
            else
              Editor.infobar.setStatus(InfoBar.STATUS_EDITING);
            Editor.performingFileOp= false;
          }
        }
        try {Thread.currentThread().sleep(1000);} catch (InterruptedException e) {}
      }
    }
    else if (runtype == TYPE_LOADER)
    {
      started= true;

      // Simulates clip download. Each non-blank track still marked unloaded fills a progress bar
      // until its simulated size has arrived or it is marked loaded elsewhere.
      if (threadpb != null)
      {
        threadpb.setVisible(false);
        threadpb.dispose();
      }
      threadpb= new ModemSimulator();
      threadpb.show();
      int i=0;

      for (int thlen=0; i < tracklist.getNumberOfTracks(); i++)
      {
        final Track track= tracklist.getTrack(i);
        if (!(track instanceof BlankTrack))
        {
          // The simulated size is the file length rounded up to 1024, times 125/16, plus 8000. For
          // example, 1500 bytes rounds to 2048, giving 8000 + 16000 = 24000.
          thlen= 8000 + 125 * ((track.filelength + 1023) & ~1023) / 16;
          int qlen=0;
          if (track.getUnloaded())
          {
            threadpb.setLabel(track.getName());
            threadpb.setProgress(0.0);
          }
          while ((qlen < thlen) && track.getUnloaded())
          {
            try {Thread.currentThread().sleep(100);} catch (InterruptedException e) {}

            // Each 100 ms step adds netSpeed x modemspeed x 100, truncated to int by the compound
            // assignment.
            qlen+= threadpb.getNetSpeed() * Options.modemspeed * 100.0;
            threadpb.setProgress(((double)qlen/thlen));
          }
          if (track.getUnloaded())
            track.setUnloaded(false);
        }
      }
      threadpb.setVisible(false);
      threadpb.dispose();
      threadpb= null;
    }
  }

  /**
   * Returns the unique name of this song.
   */
  public String getUniqueName()
  {
    return uniqueName;
  }

  /**
   * Returns the little endian half word at offset i.
   */
  public static int halfWord(final byte[] buf, final int i)
  {
    // Little-endian: bytes 0x34 0x12 give 0x1234.
    return toUnsigned(buf[i]) +
          (toUnsigned(buf[i+1])<<8);
  }

  /**
   * Returns the little endian four byte word at offset i.
   */
   public static int word(final byte[] buf, final int i)
  {
    // A top byte of 0x80 or more gives a negative int.
    return toUnsigned(buf[i])           +
           (toUnsigned(buf[i+1])<<8)    +
           (toUnsigned(buf[i+2])<<16)   +
           (toUnsigned(buf[i+3])<<24);
  }

  /**
   * Returns the big endian four byte word at offset i.
   */
   public static int wordBigEndian(final byte[] buf, final int i)
  {
    return toUnsigned(buf[i+3])          +
          (toUnsigned(buf[i+2])<<8)      +
          (toUnsigned(buf[i+1])<<16)     +
          (toUnsigned(buf[i])<<24);
  }

  /**
   * Stores a two byte integer.
   */
   public static void writeHalfWord(final byte[] buf, final int y)
  {
    // y%256 has the same low eight bits as y even when y is negative, so the cast stores the right
    // byte; -1 gives 0xFF 0xFF.
    buf[0]=(byte)(y%256);
    buf[1]=(byte)((y>>8)%256);
  }

  /**
   * Stores a four byte integer.
   */
   public static void writeWord(final byte[] buf, final int y)
  {
    buf[0]=(byte)(y%256);
    buf[1]=(byte)((y>>8)%256);
    buf[2]=(byte)((y>>16)%256);
    buf[3]=(byte)((y>>24)%256);
  }

  /**
   * Stores a four byte integer at the offset.
   * @see writeWord
   */
   public static void writeWord(final byte[] buf, final int off, final int y)
  {
    buf[off]=(byte)(y%256);
    buf[off+1]=(byte)((y>>8)%256);
    buf[off+2]=(byte)((y>>16)%256);
    buf[off+3]=(byte)((y>>24)%256);
  }

  /**
   * Returns the unsigned version of x.
   */
  public static int toUnsigned(final byte x)
  {
    // For example, (byte)0xF0, read as -16, becomes 240.
    int y= x;
    if (x<0) y+=256;
    return y;
  }


  /**
   * Rounds up to the next multiple of four.
   */
  public static int roundWord(final int x)
  {
    // For example, 5 becomes 8 and 8 stays 8.
    return (x+3)&~3;
  }

  /**
   * Repaints the trackLister.
   * @see TrackLister#repaint
   */
   public void repaintTracklister()
  {
    tracklister.repaint();
  }

  /**
   * Returns the current selection.
   */
   public Vector getSelection()
  {
    // The selection holds one kind at a time: Tracks, IMPSEvents or Integer beats. The first
    // element decides the kind, and the add and toggle methods return unchanged when asked to mix
    // kinds.
    return selection;
  }

  /**
   * Clear tracks.
   */
   private void clearTrackSelection()
  {
    for (int i=0; i<selection.size(); i++)
    {
      ((Track)selection.elementAt(i)).setSelected(false);
    }
    selection.setSize(0);

    Editor.edit_delete.setEnabled(false);
  }

  /**
   * Clear beat.
   */
   private void clearBeatSelection()
  {
    for (int i=0; i<selection.size(); i++)
    {
      // Beats at or past the song length are skipped, since they may have been removed after being
      // selected.
      if (((Integer)selection.elementAt(i)).intValue()<getNumberOfBeats())
        getBeatTrack().returnEventAt((Integer)selection.elementAt(i)).setSelected(false);
    }
    selection.setSize(0);
  }

  /**
   * Selects everything in the track list.
   */
  public void selectAll()
  {
  	if (selection.size()!=0 && selection.elementAt(0) instanceof Track)
  	{
  	  clearTrackSelection();
  	}
  	tracklist.selectAll();
  }

  /**
   * Clears the current selection.
   */
   public void clearSelection()
  {
    if (selection.size()==0) return;
    Editor.edit_delete.setEnabled(false);
    if (selection.elementAt(0) instanceof IMPSEvent)
    {
      clearEventSelection();
    }
    else if (selection.elementAt(0) instanceof Integer)
    {
      clearBeatSelection();
    }
    else if (selection.elementAt(0) instanceof Track)
    {
      clearTrackSelection();
    }
  }

  /**
   * Clear event selection.
   */
   private void clearEventSelection()
  {
  	int i=0;
    for (; i<selection.size(); i++)
    {
      ((IMPSEvent)selection.elementAt(i)).setSelected(false);
    }
    selection.setSize(0);
    Editor.edit_delete.setEnabled(false);
  }

  /**
   * Toggle status of selection.
   */
  public void toggleTrackSelection(final Track newtrack)
  {
    if ((selection.size()!=0)&&(!(selection.elementAt(0) instanceof Track))) return;
    if (newtrack.getSelected())
    {
      selection.removeElement(newtrack);
      newtrack.setSelected(false);
      if (selection.size()==0) Editor.edit_delete.setEnabled(false);
    }
    else
    {
      addTrackSelection(newtrack);
      Editor.edit_delete.setEnabled(true);
    }
    lastTrackSelected= newtrack;
  }

  /**
   * Toggles selection of all events at a beat.
   */
  public void toggleBeatSelection(final int xcoord)
  {
    // Each event is toggled on its own, so at a partly selected beat the selected events become
    // unselected and the rest selected.
    toggleEventSelection(getSystemTrack().returnEventAt(xcoord));
    for (int i=0; i<getNumberOfTracks(); i++)
    {
      toggleEventSelection(getTrack(i).returnEventAt(xcoord));
    }
    lastBeatSelected= xcoord;
	Editor.edit_delete.setEnabled(selection.size()!=0);
  }

  /**
   * Toggles selection of an event.
   */
  public void toggleEventSelection(final IMPSEvent newevent)
  {
    if ((selection.size()!=0)&&(!(selection.elementAt(0) instanceof IMPSEvent))) return;
    if (newevent.getSelected())
    {
      selection.removeElement(newevent);
      newevent.setSelected(false);
      if (selection.size()==0) Editor.edit_delete.setEnabled(false);
    }
    else
    {
      Editor.edit_delete.setEnabled(true);
      addEventSelection(newevent);
    }
    lastSelected= newevent;
  }

  /**
   * Adds all events at a beat to the selection.
   */
  public void addBeatSelection(final int xcoord)
  {
    addEventSelection(getSystemTrack().returnEventAt(xcoord));
    for (int i=0; i<getNumberOfTracks(); i++)
	{
	  // Blank tracks add no event.
	  if (!(getTrack(i) instanceof BlankTrack))
        addEventSelection(getTrack(i).returnEventAt(xcoord));
    }
	Editor.edit_delete.setEnabled(true);
    lastBeatSelected= xcoord;
    lastSelected= getSystemTrack().returnEventAt(lastBeatSelected);
  }

  /**
   * Adds a track to the selection.
   */
  public void addTrackSelection(final Track newtrack)
  {
    if ((selection.size()!=0) && (!(selection.elementAt(0) instanceof Track))) return;
    if (!newtrack.getSelected())
    {
      selection.addElement(newtrack);
      newtrack.setSelected(true);
      Editor.edit_delete.setEnabled(true);
    }
    lastTrackSelected= newtrack;
  }

  /**
   * Adds an event to the selection.
   */
  public void addEventSelection(final IMPSEvent newevent)
  {
    if ((selection.size()!=0) && (!(selection.elementAt(0) instanceof IMPSEvent))) return;
    if (!newevent.getSelected())
    {
      Editor.edit_delete.setEnabled(true);
      selection.addElement(newevent);
      newevent.setSelected(true);
      // Also select the grouped events on the same beat
      if (newevent instanceof IMPSMultiEvent)
      {
        for (int i=0; i < (((IMPSMultiEvent)newevent).getEvents()).size(); i++)
        {
          final IMPSEvent evt= (IMPSEvent)(((IMPSMultiEvent)newevent).getEvents()).elementAt(i);

          if ((evt.getBeat() == newevent.getBeat()) && !evt.getSelected())
          {
            selection.addElement(evt);
            evt.setSelected(true);
          }
        }
      }
    }
    lastSelected= newevent;
    lastBeatSelected= lastSelected.getBeat();
  }

  /**
   * Adds a number of beats to the selection.
   */
  public void addBeatSelection(final Vector beats, final boolean highlight)
  {
    if ((selection.size()!=0) && (!(selection.elementAt(0) instanceof IMPSEvent))) return;
    if (beats == null) return;
	Editor.edit_delete.setEnabled(true);
    // Each single-beat add moves lastBeatSelected, so it is put back afterwards, or set to the
    // last beat given when highlight is set.
    final int x=lastBeatSelected;
    for (int i=0; i < beats.size(); i++)
    {
      addBeatSelection(((Integer)beats.elementAt(i)).intValue());
    }
    lastBeatSelected= x;
    if (highlight)
    {
		lastBeatSelected= ((Integer)beats.elementAt(beats.size()-1)).intValue();
    }
  }

  /**
   * Adds a number of tracks to the selection.
   */
  public void addTrackSelection(final Vector tracks, final boolean highlight)
  {
    if ((selection.size()!=0) && (!(selection.elementAt(0) instanceof Track))) return;
    if (tracks == null) return;
    Editor.edit_delete.setEnabled(true);
    for (int i= 0; i < tracks.size(); i++)
    {
      if (!((Track)tracks.elementAt(i)).getSelected())
      {
        selection.addElement(tracks.elementAt(i));
        ((Track)tracks.elementAt(i)).setSelected(true);
      }
    }
    if (highlight)
    {
      lastTrackSelected= (Track)tracks.elementAt(tracks.size()-1);
    }
  }

  /**
   * Adds a number of events to the selection.
   */
  public void addEventSelection(final Vector events, final boolean highlight)
  {
    if ((selection.size()!=0)&&(!(selection.elementAt(0) instanceof IMPSEvent))) return;
    if (events == null) return;
    Editor.edit_delete.setEnabled(true);
    for (int i= 0; i < events.size(); i++)
    {
      if (!((IMPSEvent)events.elementAt(i)).getSelected())
      {
        selection.addElement(events.elementAt(i));
        ((IMPSEvent)events.elementAt(i)).setSelected(true);
      }
    }
    if (highlight)
    {
      lastSelected= (IMPSEvent)events.elementAt(events.size()-1);
	  }
  }

  /**
   * Selects the range of beats between the last selected beat and the
   * given one.
   *
   * @param xcoord Beat at the other end of the range
   */
  public void rangeBeatSelection(final int xcoord)
  {
  	if (selection.size()!=0 && !(selection.elementAt(0) instanceof IMPSEvent)) return;
    // Both ends are included: a last beat of 3 and xcoord 6 give 3, 4, 5, 6.
    final Vector positions= new Vector(Math.abs(lastBeatSelected-xcoord));
    for (int i= Math.min(xcoord, lastBeatSelected); i<= Math.max(xcoord, lastBeatSelected); i++)
    {
      positions.addElement(new Integer(i));
    }
    addBeatSelection(positions, false);
  }

  /**
   * Selects the range of tracks between the last selected track and the
   * given one.
   */
  public void rangeTrackSelection(final Track endtrack)
  {
    if ((selection.size()!=0) && (!(selection.elementAt(0) instanceof Track))) return;
    int last;
    // With no track selected before, the range starts at track 0. A negative track number at
    // either end cancels it.
    if (lastTrackSelected == null) last= 0;
    else last= lastTrackSelected.getTrackNumber();
    final int cur= endtrack.getTrackNumber();

    if ((cur < 0) || (last < 0)) return;

    final Vector tracks= new Vector(Math.abs(last-cur));
    for (int g=Math.min(last, cur); g <= Math.max(last, cur); g++)
      tracks.addElement(getTrack(g));

    addTrackSelection(tracks, false);
  }

  /**
   * Selects the block of events between the last selected event and the
   * given one.
   */
  public void rangeEventSelection(final IMPSEvent endevent)
  {
    if ((selection.size()!=0) &&
        (!(selection.elementAt(0) instanceof IMPSEvent))) return;

    int lasttrack, curtrack;
    int lastbeat, curbeat;
    // With nothing selected before, the range starts at the system track, beat 0.
    if (lastSelected == null)
    {
      lasttrack=-1;
      lastbeat= 0;
    }
    else
    {
      lasttrack= lastSelected.track.getTrackNumber();
      lastbeat= lastSelected.getBeat();
    }
    curtrack= endevent.track.getTrackNumber();
    curbeat= endevent.getBeat();
    // Track number -1 is the system track. Its events in the beat range are added, then the track
    // rows continue from track 0.
    if (Math.min(lasttrack, curtrack) == -1)
    {
      addEventSelection(getSystemTrack().
        returnEvents(Math.min(lastbeat, curbeat),
                     Math.max(lastbeat, curbeat)), false);
      if (curtrack == lasttrack) return;
      if (curtrack < 0) curtrack= 0;
      if (lasttrack < 0) lasttrack= 0;
    }
    // A track number of -2 at either end adds no track rows.
    if ((lasttrack == -2) || (curtrack == -2)) return;
    for (int g=Math.min(lasttrack, curtrack); g <= Math.max(lasttrack, curtrack); g++)
     {
      addEventSelection(
        getTrack(g).
          returnEvents(Math.min(lastbeat, curbeat),
                       Math.max(lastbeat, curbeat)),
        false);
    }
  }

  /**
   * Returns true if the edit matches the one that would be undone next.
   */
  public boolean isundo(final Edit edit,
                        final boolean deep)
  {
    if (isUndoable())
    {
      final Edit current= (Edit)undo_buffer.elementAt(undo_position);
      if (current.getEffectiveClass() != edit.getEffectiveClass()) return false;
      if (current.equivalent(edit, !deep)) return true;
    }
    return false;
  }

  public boolean isredo(final Edit edit,
                        final boolean deep)
  {
    if (isRedoable())
    {
      final Edit next= (Edit)undo_buffer.elementAt(undo_position + 1);
      if (next.getEffectiveClass() != edit.getEffectiveClass()) return false;
      if (next.equivalent(edit, deep)) return true;
    }
    return false;
  }

  /**
   * Undo/redo management.
   */
  public void undo()
  {
    if (isUndoable())
    {
      // This only runs the edit; undone() steps undo_position, not this method.
      ((Edit)undo_buffer.elementAt(undo_position)).undo();
    }
    clearSelection();
  }

  /**
   * Undo/redo management.
   */
  public void redo()
  {
    if (isRedoable())
    {
      ((Edit)undo_buffer.elementAt(undo_position + 1)).run();
    }
    clearSelection();
  }

  /**
   * Undo/redo management. Returns true if there is an edit to undo.
   */
  public boolean isUndoable()
  {
    // undo_position indexes the last applied edit, and -1 means none.
    if (undo_position >= 0 && undo_position < undo_buffer.size()) return true;
    return false;
  }

  /**
   * Undo/redo management. Returns true if there is an edit to redo.
   */
  public boolean isRedoable()
  {
    if (undo_position >= -1 && undo_position+1 < undo_buffer.size()) return true;
    return false;
  }

  /**
   * Undo/redo management. Steps the undo position back after an undo.
   */
  public void undone()
  {
    undo_position--;
    // Back at the saved position the song counts as unmodified. For example, saved at 2: undoing
    // to 1 marks it modified and redoing to 2 clears it.
    if (undo_position == last_save)
    {
      setModified(false);
    }
    else
    {
      setModified(true);
    }
    Editor.edit_redo.setEnabled(true);
    Editor.tb_redo.setUnselectable(false);
    if (!isUndoable())
    {
      Editor.edit_undo.setEnabled(false);
      Editor.tb_undo.setUnselectable(true);
    }
  }

  /**
   * Undo/redo management. Steps the undo position forward after a redo.
   */
  public void redone()
  {
    undo_position++;
    if (undo_position == last_save)
    {
      setModified(false);
    }
    else
    {
      setModified(true);
    }
    Editor.edit_undo.setEnabled(true);
    Editor.tb_undo.setUnselectable(false);
    if (!isRedoable())
    {
      Editor.edit_redo.setEnabled(false);
      Editor.tb_redo.setUnselectable(true);
    }
  }

  /**
   * Adds undo object to undo buffer. Clears the redo buffer.
   */
  public void add_undo(final Edit edit)
  {
    undo_position++;
    // Truncating to the new position drops every redo entry before the new edit is appended.
    undo_buffer.setSize(undo_position);
    undo_buffer.addElement(edit);
    setModified(true);
    Editor.edit_undo.setEnabled(true);
    Editor.tb_undo.setUnselectable(false);
    Editor.edit_redo.setEnabled(false);
    Editor.tb_redo.setUnselectable(true);
  }

  /**
   * Publish.
   * @see save
   */
  public void publish()
  throws EditorFileException
  {
    final FileDialog filedia= new FileDialog(Editor.editor, "Publish song", FileDialog.SAVE);
    if (Options.saveDirIs() != null) filedia.setDirectory(Options.saveDirIs());
    if (getFileLeaf() != null) filedia.setFile(getFileLeaf());
    else filedia.setFile("Song.hyp");
    filedia.show();
    if (filedia.getDirectory() != null) Options.saveDirWas(filedia.getDirectory());

    if ((filedia.getDirectory() == null) || (filedia.getFile() == null)) return;
    publish(new StringBuffer(filedia.getDirectory()).append(filedia.getFile()).toString());
  }
  /**
   * Asks for a filename with a save dialog. Returns the chosen filename,
   * or null if none was chosen.
   */
  public String saveas()
  throws EditorFileException
  {
    final FileDialog filedia= new FileDialog(Editor.editor, "Save song", FileDialog.SAVE);
    if (Options.saveDirIs() != null) filedia.setDirectory(Options.saveDirIs());
    if (getFileLeaf() != null) filedia.setFile(getFileLeaf());
    else filedia.setFile("Song.hyp");
    filedia.show();
    if (filedia.getDirectory() != null) Options.saveDirWas(filedia.getDirectory());

    if ((filedia.getDirectory() == null) || (filedia.getFile() == null)) return null;
    return new StringBuffer(filedia.getDirectory()).append(filedia.getFile()).toString();
  }

  /**
   * Saves the song. If the filename is absolute, the song is saved over it.
   * Otherwise, the user is asked for a new location. Returns false if the
   * song was not saved.
   */
  public boolean save()
  throws EditorFileException
  {
    // An absolute name is saved in place. A relative one (a new song) asks for a location, then
    // deletes the backup kept under the old name.
    if (new File(filename).getAbsolutePath().equals(filename)) return save(filename);
    final File tcf = getBackupFile(filename);
    String songfile= saveas();
    if (songfile != null)
    {
      if (save(songfile))
      {
        tcf.delete();
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Loads an INFS song file. Returns false if it was restored from a backup.
   * @param filename file to load
   */
  private boolean loadFile(String filename)
  throws FileNotFoundException, SecurityException, IOException
  {
    int offset=0, i=0, j=0, k=0, l=0;
    byte temp[];
    int file_length;
    int nofilesmissing=0;
    boolean realfile=true;

    final File bakfile= getBackupFile(filename);
    
    // A backup beside the file means a save may not have finished. Choosing restore (result 0)
    // loads the backup instead and makes this method return false; otherwise the backup is
    // deleted.
    if (bakfile.exists())
    {
      final Vector responses= new Vector(2);
      responses.addElement("Restore from backup");
      responses.addElement("Delete backup");
      final ResponseDialog responsedia= 
        new ResponseDialog(
        "Backup file found; the main copy may not be up to date. If you restore from the backup, it is advisable to save the file immediately. If you encountered problems while saving, you should save to a different location.", responses, 1);
      responsedia.show();
      if (responsedia.getResult() == 0)
      {
        filename=bakfile.getPath();
        realfile= false;
      }
      else
      {
        bakfile.delete();
      }
    }
    // The whole file is read into memory in one go, sized by available().
    final FileInputStream fin= new FileInputStream(filename);
    try
    {
      file_length= fin.available();
      temp= new byte[file_length];
      fin.read(temp,0,file_length);
    }
    finally
    {
      fin.close();
    }

    filepath= getFilePath(filename);

    // FILE VERSION

    if (!(new String(temp,0,4, Editor.charEnc)).equals("INFS"))
    {
      throw new EditorFileException("File corrupt (INFS)",
        filename,EditorFileException.LOADING);
    }
    int flags;
    // Check the version numbers of the file
    if (temp[5] > MAJOR_VERSION)
    {
      throw new EditorFileException("File too recent",
        filename,EditorFileException.LOADING);
    }
    if (temp[5] < COMPAT_MAJOR_VERSION)
    {
      throw new EditorFileException("File too old",
        filename,EditorFileException.LOADING);
    }
    boolean newformat= false;
    if (temp[5] == 3)
    {
      newformat= true;
    }

    // Bytes 6-7 hold the flags. Bit 0 set means each track record carries a clip name before its
    // file name(s). Save sets it unless publishing with clip names turned off.
    flags= (toUnsigned(temp[6]))+(toUnsigned(temp[7])<<8);
    final int trackcount= word(temp, 8);

    // More than six tracks is refused.
    if (trackcount > TrackList.MAXTRACKS)
    {
      throw new EditorFileException("File has too many tracks",
        filename,EditorFileException.LOADING);
    }

    offset=36;
    Editor.infobar.setProgress(((double)offset)/file_length);

    k= toUnsigned(temp[16]) + (toUnsigned(temp[17])<<8); // Song title
    // k includes the zero terminator, so k-1 characters are read and then k bytes are skipped.
    title= new String(temp, offset, k-1, Editor.charEnc);
    offset+= k;
    Editor.infobar.setProgress(((double)offset)/file_length);

    k= toUnsigned(temp[18]) +   // Copyright
      (toUnsigned(temp[19])<<8);
    final String cright= new String(temp, offset,k-1, Editor.charEnc);
    if (cright.indexOf('\n') > -1)
    {
      author= cright.substring(0, cright.indexOf('\n'));
      copyright= cright.substring(cright.indexOf('\n')+1);
    }
    else
    {
      author= null;
      copyright= cright;
    }
    offset+= k;

    // Word align
    offset+= 3;
    // Rounds up to a multiple of four, e.g. 36+6+9=51 becomes 52.
    offset&= ~3;
    Editor.infobar.setProgress(((double)offset)/file_length);

    int current_track= offset;  // Offset of the current track record
    for (i=0; i< trackcount; i++)
    {
        int np_offset=0;
        String clipnm=null;
        String filenm=null;

        // Each track record opens with a word of flags, passed on to the track; its low byte must
        // be 0.
        int taflags= word(temp, current_track+np_offset); // Offset 0
        if ((taflags & 0xff) != 0x00)
        {
          throw new EditorFileException("I can't cope with media types other than 0!",
            filename,EditorFileException.LOADING);
        }
        np_offset+= 4;

        // Old layout: an optional clip name, then a single file name, each zero-terminated.
        if (!newformat)
        {
          for (j=0; temp[current_track+np_offset+j] != (byte)0; j++);

          if ((flags & 0x0001) == 0x0001)
          {
            clipnm= new String(temp,current_track+np_offset,j, Editor.charEnc);
            np_offset+= j+1;
            for (j=0; temp[current_track+np_offset+j] != (byte)0; j++);
          }

          filenm= new String(temp,current_track+np_offset,j, Editor.charEnc);
          np_offset+= j+1;
        } else { // newformat == true
          if ((flags & 0x0001) == 0x0001)
          {
            for (j=0; temp[current_track+np_offset+j] != (byte)0; j++);
            clipnm= new String(temp,current_track+np_offset,j, Editor.charEnc);
            np_offset+= j+1;
          }

          // New layout: a word giving how many zero-terminated file names follow. Only the first
          // is kept and the rest are skipped.
          k= word(temp, current_track+np_offset);  // Number of files
          np_offset+= 4;

          for (l=0; l < k; l++)
          {
            for (j=0; temp[current_track+np_offset+j] != (byte)0; j++);
            if (l == 0)
              filenm= new String(temp,current_track+np_offset,j, Editor.charEnc);
            np_offset+= j+1;
          }
        }
        Track newtrack=null;
        try {
          // An empty file name marks a blank track.
          if (filenm.compareTo("")==0) newtrack= new BlankTrack(this, taflags);
          else newtrack= new Track(this, filenm, clipnm, taflags);
        } catch (IOException e) {
          throw new EditorFileException(e.getMessage(), filename, EditorFileException.LOADING);
        }
        tracklist.replace(newtrack, i);
        if (!newtrack.found()) nofilesmissing++;
        current_track+= np_offset;
        Editor.infobar.setProgress(((double)current_track)/file_length);
    }

    // Track records are padded to a word boundary before the event stream.
    offset= (current_track + 3) & ~3;
    // The beat count comes from header bytes 12-15. setNumberOfBeats ignores it if it is smaller
    // than the current count.
    setNumberOfBeats(word(temp, 12));

    // Store everything in memory
    int bm=0;

    n_beats= word(temp, 12);
    beatOffset= new int[n_beats];
    tmpoffset= 0;
    beatNumber= -1;

    current_track= offset;

    int off;
    boolean done= false;
    // First pass over the event stream. It measures each event from its first byte and records
    // where each beat starts, so beatOffset is complete before any event is built in the second
    // pass. A byte below 0x40 is a one-byte event; 0x40-0x5f gives two bytes, 0x60-0x6f three,
    // 0x70-0x7f four, 0x80-0x9f five, 0xa0-0xbf six and 0xc0-0xdf seven. From 0xe0 up, the event
    // runs to and includes the next zero byte, so 0xe2 'a' 'b' 0 takes four bytes.
    while ((current_track < file_length) && !done)
    {
        off= 1;
        if (toUnsigned(temp[current_track])>=0x40 && toUnsigned(temp[current_track])<0x60) off= 2;
        if (toUnsigned(temp[current_track])>=0x60 && toUnsigned(temp[current_track])<0x70) off= 3;
        if (toUnsigned(temp[current_track])>=0x70 && toUnsigned(temp[current_track])<0x80) off= 4;
        if (toUnsigned(temp[current_track])>=0x80 && toUnsigned(temp[current_track])<0xa0) off= 5;
        if (toUnsigned(temp[current_track])>=0xa0 && toUnsigned(temp[current_track])<0xc0) off= 6;
        if (toUnsigned(temp[current_track])>=0xc0 && toUnsigned(temp[current_track])<0xe0) off= 7;
        if (toUnsigned(temp[current_track])>=0xe0)
        {
          for (off=0; temp[current_track+off] != 0x00; off++);
          off++;  // Include the terminator
        }
        // A 1 byte ends the stream and a 0 byte starts a new beat.
        if (temp[current_track]==(byte)1) done=true;
        if (temp[current_track]==(byte)0)
        {
          // Beats past the count in the header are not recorded, so beatOffset cannot overrun.
          if (beatNumber+1 < n_beats)
          {
            beatOffset[++beatNumber]= tmpoffset;
          }
        }
        current_track+= off;
        tmpoffset+= off;
    }

    current_track= offset;
    done= false;
    tmpoffset= 0;
    // Second pass builds the events. tmpoffset restarts so it again counts from the start of the
    // stream, while beatNumber keeps the first pass's result. Any event that getEvent rejects
    // aborts the load.
    while ((current_track < file_length) && !done)
    {
        off= 1;
        if (toUnsigned(temp[current_track])>=0x40 && toUnsigned(temp[current_track])<0x60) off= 2;
        if (toUnsigned(temp[current_track])>=0x60 && toUnsigned(temp[current_track])<0x70) off= 3;
        if (toUnsigned(temp[current_track])>=0x70 && toUnsigned(temp[current_track])<0x80) off= 4;
        if (toUnsigned(temp[current_track])>=0x80 && toUnsigned(temp[current_track])<0xa0) off= 5;
        if (toUnsigned(temp[current_track])>=0xa0 && toUnsigned(temp[current_track])<0xc0) off= 6;
        if (toUnsigned(temp[current_track])>=0xc0 && toUnsigned(temp[current_track])<0xe0) off= 7;
        if (toUnsigned(temp[current_track])>=0xe0)
        {
          for (off=0; temp[current_track+off] != 0x00; off++);
          off++;  // Include the terminator
        }
        if (temp[current_track]==(byte)1) done=true;
        IMPSEvent event;
        try
        {
          event= IMPSEvent.getEvent(temp, current_track);
        }
        catch(IllegalArgumentException e)
        {
          throw new EditorFileException(e.getMessage(), filename, EditorFileException.LOADING);
        }
        // Only the first IMPSBLenEvent in the stream sets the beat length.
        if ((bm == 0) && (event instanceof IMPSBLenEvent))
          bm= ((IMPSBLenEvent)event).getBLen();
        current_track+= off;
        tmpoffset+= off;
        Editor.infobar.setProgress(((double)current_track)/file_length);
    }
    // With no beat length in the file, the shortest length among the clips that were found is
    // used, or 500 when none was found. For example, found clips of 600 and 450 give 450.
    if (bm == 0)
    {
      if (nofilesmissing != trackcount)
      {
        for (i=0; i < trackcount; i++)
          if ((getTrack(i).found()) && ((bm == 0) || bm > getTrack(i).getLength()))
            bm= getTrack(i).getLength();
      }
      else
        bm= Track.DEFAULTBLen;
      new IMPSBLenEvent(0, bm);
    }

    // Clips that weren't found take the beat length as their length.
    for (i=0; i < trackcount; i++)
    {
      if (!getTrack(i).found())
        getTrack(i).setLength(bm);
    }

    // Cancelling here throws, so the constructor fails as it would for an unreadable file.
    if (nofilesmissing>0)
    {
      final Vector responses= new Vector();
      responses.addElement("Okay");
      responses.addElement("Cancel load");
      final ResponseDialog responsedia= new ResponseDialog(
        "One or more clips couldn't be found. Their lengths is assumed as being the length of one beat (as first set in the song). Such clips are drawn in grey on the track lister. You may locate the clip using track properties.", responses, 1);
      responsedia.show();
      if (responsedia.getResult() == 1) {
        throw new EditorFileException("Load cancelled", filename,EditorFileException.LOADING);
      }
    }
    return realfile;
  }

  /**
   * Tells whether the song is being loaded.
   */
  public static boolean isLoading()
  {
    return loading;
  }

  /**
   * Add track on tracklister.
   * @see TrackList#add
   * @see TrackLister
   */
  public void addTrack(final Track track, final int index)
  {
    tracklist.add(track, index);
    if (! loading) tracklist.doLayout();
    tracklister.repaint();
  }

  /**
   * Remove track on tracklister.
   * @see TrackList#remove
   * @see TrackLister
   */
  public int removeTrack(final Track track)
  {
    final int a= track.getTrackNumber();
    tracklist.remove(track);
    tracklist.doLayout();
    tracklister.repaint();
    return a;
  }

  /**
   * Saves the song for publishing, optionally writing an example HTML page
   * and copying the applet files next to it.
   */
  public boolean publish(final String filename) throws EditorFileException
  {
    // song is false, so the song keeps its own filename and modified state.
    final boolean tf=save(filename, false, true);
    if (tf && Options.saveexample)
    {
      final File of=new File(filepath, Options.exampleleaf);
      // An existing example page is kept unless overwriting is enabled.
      if (!of.exists() || Options.overwriteexample)
      {
        try
        {
          final FileOutputStream htmlout= new FileOutputStream(of);
          htmlout.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Draft//EN\">\r\n".getBytes(Editor.charEnc));
          htmlout.write("<HTML>\r\n\r\n  <HEAD>\r\n".getBytes(Editor.charEnc));
          htmlout.write("    <META NAME=\"Generator\" CONTENT=\"Nordvale Systems ".getBytes(Editor.charEnc));
          htmlout.write(Editor.version.getBytes(Editor.charEnc));
          htmlout.write("\">\r\n    <TITLE>".getBytes(Editor.charEnc));
          if (getTitle().length() > 0) htmlout.write(getTitle().getBytes(Editor.charEnc));
          else htmlout.write("IMPS Song".getBytes(Editor.charEnc));
          htmlout.write("</TITLE>\r\n  </HEAD>\r\n\r\n  <BODY>\r\n\r\n".getBytes(Editor.charEnc));
          htmlout.write("    <P>\r\n      You should be able to hear some music being played by Hyperceive.\r\n".getBytes(Editor.charEnc));
          htmlout.write("      If you can't, it could be for one of the following reasons:\r\n    </P>\r\n".getBytes(Editor.charEnc));
          htmlout.write("    <OL>\r\n".getBytes(Editor.charEnc));
          htmlout.write("      <LI>Your browser is not Java capable.\r\n".getBytes(Editor.charEnc));
          htmlout.write("      <LI>Your browser has Java disabled, or it is not set up correctly.\r\n".getBytes(Editor.charEnc));
          htmlout.write("      <LI>Your computer does not have a sound system, or it is not set up correctly.\r\n".getBytes(Editor.charEnc));
          htmlout.write("      <LI>The song wasn't saved properly. Both the song file itself and the audio clip files need to be present and readable.\r\n".getBytes(Editor.charEnc));
          htmlout.write("      <LI>The applet files aren't present.\r\n".getBytes(Editor.charEnc));
          htmlout.write("    </OL>\r\n\r\n".getBytes(Editor.charEnc));
          htmlout.write("<!-- Cut here 8< --------------------------------------------------------------- -->\r\n".getBytes(Editor.charEnc));
          htmlout.write("    <!-- Hyperceive playback system (c) Copyright Nordvale Systems Ltd. 1999 -->\r\n".getBytes(Editor.charEnc));
          htmlout.write("    <APPLET CODE=\"H6.class\" ARCHIVE=\"player.jar\" WIDTH=2 HEIGHT=2>\r\n".getBytes(Editor.charEnc));
          htmlout.write("      <PARAM NAME=\"audiobase\" VALUE=\"".getBytes(Editor.charEnc));
          htmlout.write(Options.audiodir.getBytes(Editor.charEnc));
          htmlout.write("\">\r\n".getBytes(Editor.charEnc));
          if ((getTitle().compareTo("")>0) ||
            (getAuthor().compareTo("")>0) ||
            (getCopyright().compareTo("")>0))
          {
            htmlout.write("      <!--\r\n".getBytes(Editor.charEnc));
            if (getTitle().compareTo("")>0)
            {
              htmlout.write("           Title:\t".getBytes(Editor.charEnc));
              htmlout.write(getTitle().getBytes(Editor.charEnc));
              htmlout.write("\r\n".getBytes(Editor.charEnc));
            }
            if ((getAuthor().compareTo("")>0)||(getCopyright().compareTo("")>0))
            {
              htmlout.write("           Author:\t".getBytes(Editor.charEnc));
              if (getAuthor().compareTo("")>0)
                htmlout.write(new StringBuffer(getAuthor()).append("\r\n").
                              append("\t\t\t").toString().getBytes(Editor.charEnc));
              if (getCopyright().compareTo("")>0)
                htmlout.write(new StringBuffer("(c) ").append(getCopyright()).
                              toString().getBytes(Editor.charEnc));
              htmlout.write("\r\n\t-->\r\n".getBytes(Editor.charEnc));
            }
          }
          htmlout.write("      <PARAM NAME=\"songfile\" VALUE=\"".getBytes(Editor.charEnc));
          htmlout.write(filename.substring(filename.lastIndexOf(File.separatorChar)+1).getBytes(Editor.charEnc));
          htmlout.write("\">\r\n      <PARAM NAME=\"colour\" VALUE=\"0,0,0\">\r\n".getBytes(Editor.charEnc));
          htmlout.write("    </APPLET>\r\n".getBytes(Editor.charEnc));
          htmlout.write("<!-- Cut here 8< --------------------------------------------------------------- -->\r\n".getBytes(Editor.charEnc));
          htmlout.write("\r\n    <HR>\r\n\r\n    <ADDRESS>\r\n".getBytes(Editor.charEnc));
          htmlout.write("      This example HTML file was saved by Nordvale Systems Hyperceive using the ".getBytes(Editor.charEnc));
          htmlout.write("<EM>Publish</EM> option.\r\n    <ADDRESS>\r\n\r\n".getBytes(Editor.charEnc));
          htmlout.write("  </BODY>\r\n\r\n</HTML>".getBytes(Editor.charEnc));
          htmlout.close();
        }
        catch (IOException e)
        {
          throw new EditorFileException(e.getMessage(), of.getPath(), EditorFileException.SAVING);
        }
        catch (SecurityException e)
        {
          throw new EditorFileException(e.getMessage(), of.getPath(), EditorFileException.SAVING);
        }
      }
    }
    if (tf && Options.copyapplet)
    {
      final File ofr=new File(Editor.editorpath, "Applet");
      // Without an Applet directory under editorpath nothing is copied.
      if (!ofr.exists() || !ofr.isDirectory()) return tf;
      final String[] appletfiles= ofr.list();
      for (int i2=0; i2<appletfiles.length; i2++)
      {
        final File wgi= new File(ofr, appletfiles[i2]);
        final File wgo= new File(filepath, appletfiles[i2]);
        // Files already in the target are left alone, and copy failures are ignored.
        if (!wgo.exists())
        {
          try
          {
            final FileInputStream wginin= new FileInputStream(wgi);
            final FileOutputStream wgout= new FileOutputStream(wgo);

            final byte[] c1= new byte[wginin.available()];
            wginin.read(c1);
            wgout.write(c1);
            wginin.close();
            wgout.close();
          }
          catch (IOException e)
          {
          }
        }
      }
    }
    return tf;
  }

  /**
   * Saves the song under the given filename, which becomes the song's
   * filename, and marks it unmodified.
   */
  public boolean save(final String filename)
  throws EditorFileException
  {
    return save(filename, true);
  }

  /**
   * Saves the song under the given filename. If song, the filename is taken
   * on by the song and it is marked unmodified.
   */
  public boolean save(final String filename, final boolean song)
  throws EditorFileException
  {
    return save(filename, song, false);
  }

  public boolean save(final String filename, final boolean song,
                      final boolean published)
  throws EditorFileException
  {
    // A full save waits for the save lock, while autosave() gives up if the lock is taken.
    while (!saveState(true))
    {
      try {Thread.currentThread().sleep(100);} catch (InterruptedException e) {}
    }
    try
    {
      return save(filename, song, published, false);
    }
    finally
    {
      saveState(false);
    }
  }

  /**
   * Saves a backup copy of the song, unless another save is in progress.
   */
  private boolean autosave() throws EditorFileException
  {
    boolean success=false;
    if (saveState(true))
    {
      success= save(filename, false, false, true);
      saveState(false);
    }
    return success;
  }

  /**
   * Takes (true) or releases (false) the save lock. Returns true if the lock
   * was taken.
   */
  private synchronized boolean saveState(final boolean take)
  {
    // Test-and-set under the object's lock. Releasing when not held does nothing, and release
    // always returns false.
    if (take && !saveState)
    {
      saveState= true;
      return true;
    }
    else if (!take && saveState)
    {
      saveState= false;
    }
    return false;
  }

  /**
   * Saves the file to a temporary one, and renames it over the target at
   * the end. If song, the song takes on the new filename and is marked
   * unmodified. If temp, the song is written to its backup file and nothing
   * else changes. Returns true when saved.
   */
  private boolean save(String filename, boolean song,
                       boolean published, boolean temp)
  throws EditorFileException
  {
    String filena= null;
    final boolean cleanup;

    if (published) publish= true;
    else publish= false;

    final FileOutputStream fou;
    byte tempByte[] = new byte[4];
    int i=0, k=0;
    int offset;
    int trackcount;
    int copyall=0, refall=0;

    // A temp save writes straight into the backup file and changes nothing else. A real save
    // writes to a temp file beside the target and replaces the target only after everything was
    // written, so a failed write leaves the old file in place.
    if (temp)
    {
      filename= getBackupFile(filename).getPath();
      cleanup=false;
      published= false;
      song=false;
    }
    else
    {
      cleanup= true;
      filena= filename;
      filename= getTempFile(filename).getPath();
      String dirpath= getFilePath(filename);
      try
      {
        // filepath becomes the target's canonical directory; the clip copy below and publish() use
        // it.
        filepath= new File(dirpath).getCanonicalPath();
      }
      catch (IOException e)
      {
        filepath= dirpath;
      }
      getBackupFile(filena).delete();
    }
    Editor.infobar.setProgress(0);
    IMPSLoopbackEvent.lastLoopback= -1;

    try
    {
      fou= new FileOutputStream(filename);
    }
    catch (java.lang.SecurityException e)
    {
      throw new EditorFileException(e.getMessage(), filename, EditorFileException.SAVING);
    }
    catch (java.io.IOException e)
    {
      throw new EditorFileException(e.getMessage(), filename, EditorFileException.SAVING);
    }

    try
    {
      // File version
      final byte bv[] = {0,MAJOR_VERSION,(byte)(Options.storeclipnames||!published?1:0),0};

      fou.write("INFS".getBytes(Editor.charEnc));               		// 0  - 3
      fou.write(bv, 0, 4);

      // Trailing blank tracks are not stored. For example, tracks clip, blank, clip, blank, blank
      // give a count of 3.
      trackcount= tracklist.getNumberOfTracks()-1;
      while ((trackcount >= 0) && (tracklist.getTrack(trackcount) instanceof BlankTrack))
      {
        trackcount--;
      }
      trackcount++;

      writeWord(bv, trackcount);                      				// 8  - 11
      fou.write(bv, 0, 4);
      writeWord(bv, getNumberOfBeats());                  	// 12 - 15
      fou.write(bv, 0, 4);
      i= getTitle().length() + 1;
      bv[0]=(byte)(i%256);
      bv[1]=(byte)((i>>8)%256);
      fou.write(bv, 0, 2);
      if (author == null) i=getCopyright().length()+1;
      else i=author.length()+getCopyright().length()+2;
      bv[0]=(byte)(i%256);
      bv[1]=(byte)((i>>8)%256);
      fou.write(bv, 0, 2);

      writeWord(bv, (int)IMPSSplash.versionNumber);	        	// 20    ~ 23
      fou.write(bv, 0, 4);

      bv[0]=(byte)0;
      bv[1]=(byte)0;
      bv[2]=(byte)0;
      bv[3]=(byte)0;

      fou.write(bv, 0, 4);                      // 24    ~ 27
      fou.write(bv, 0, 4);                      // 28    ~ 31
      fou.write(bv, 0, 4);                      // 32    ~ 35
      fou.write(getTitle().getBytes(Editor.charEnc));                   // title  array   ~
      fou.write(tempByte, 0, 1);
      if (author != null)
      {
        fou.write(author.getBytes(Editor.charEnc));
        bv[1]='\n';
        fou.write(bv, 1, 1);
      }
      fou.write(getCopyright().getBytes(Editor.charEnc));               // copyright array
      fou.write(tempByte, 0, 1);
      offset= i+(getTitle().length()+1)+36;

      // Calculate padding
      offset= ((offset + 3) & ~3) - offset;
      while (offset>0)
      {
        fou.write(tempByte, 0, 1);
        offset--;
      }

      offset= 0;
      for (i=0; i< trackcount; i++)
      {
        if (tracklist.getTrack(i) instanceof BlankTrack)
        {
          final byte[] flagbytes= new byte[4];
          writeWord(flagbytes, tracklist.getTrack(i).getFlags());
          fou.write(flagbytes, 0, 4);
          // The same record as a clip track's, with an empty clip name and file name.
          if (Options.storeclipnames || !published)
          {
            offset++;
            fou.write(tempByte, 0, 1);
          }
          offset+= 5;
          writeWord(flagbytes, 1);                                  // Number of files
          fou.write(flagbytes, 0, 4);
          fou.write(tempByte, 0, 1);
        }
        else
        {
          // Store the name and location of the track
          final String clippath= getFilePath(tracklist.getFileName(i));
          String filenm= tracklist.getFileName(i);
          if (!temp) filenm= filenm.substring(filenm.lastIndexOf(File.separatorChar)+1);
          final String clipnm= tracklist.getName(i);
          // Clips outside the song's audio directory are checked, except in an autosave. Outside
          // publishing, a clip in any directory listed in Options.audiopath is accepted too.
          if ((Options.checkclips || published) && !temp)
          {
            String clipdir;
            try
            {
              clipdir= new File(clippath).getCanonicalPath();
            }
            catch (IOException e)
            {
              clipdir= getFilePath(tracklist.getFileName(i));
            }

            if (!clipdir.equals(new File(new StringBuffer(filepath).append(File.separator).append(Options.audiodir).toString()).getCanonicalPath()))
            {
              String pathdir= null;
              String audiopath= Options.audiopath;
              if (audiopath.length() > 0 && !published)
              {
                // Walks the path list entry by entry, stopping at the first match.
                do
                {
                  String entry;
                  if (audiopath.indexOf(File.pathSeparator) > -1)
                  {
                    entry= audiopath.substring(0, audiopath.indexOf(File.pathSeparator));
                    audiopath= audiopath.substring(audiopath.indexOf(File.pathSeparator)+1);
                  }
                  else
                  {
                    entry= audiopath;
                    audiopath= "";
                  }
                  pathdir= new File(entry).getCanonicalPath();
                }
                while (audiopath.length() > 0 && !clipdir.equals(pathdir));
              }

              if (!clipdir.equals(pathdir))
              {
                URL clipurl= null;
                if (!Options.nourltest)
                {
                  // A clip name that parses as a URL needs no local copy, and the full file name
                  // is then stored instead of the leaf.
                  try { clipurl= new URL(clipnm); filenm= tracklist.getFileName(i); }
                  catch (MalformedURLException e) {}
                }
                if (clipurl == null)
                {
                    int choice=2; // Reference
                    ResponseDialog responsedia= null;
                    // Once Copy all or Reference all is chosen, the dialog is not shown again for
                    // the rest of this save.
                    if (copyall == 0 && refall == 0)
                    {
                      final Vector responses= new Vector(3);
                      responses.addElement("Copy");
                      responses.addElement("Copy all");
                      responses.addElement("Reference");
                      responses.addElement("Reference all");
                      responsedia= new ResponseDialog(
                      new StringBuffer("The audio clip ").append(tracklist.getFileName(i)).
                      append(" could not be referenced for saving. Would you like to:\n").
                      append("  Copy into the audio directory\n  Make a reference\n \nPlease see the manual for more information.").toString(), responses, 2);
                      responsedia.show();
                    }
                    if (responsedia != null)
                    {
                      choice= responsedia.getResult();  // 0 for copy etc.
                      if (choice == 1) copyall=1;
                      if (choice == 3) refall=1;
                    }

                    if (copyall != 0) choice= 0;
                    if (refall != 0) choice= 2;

                    switch (choice)
                    {
                      // Copies the clip into the audio directory under its leaf name, creating the
                      // directory if needed. The record below still stores only the leaf.
                      case 0: // Copy
                        final File audiodirfile= new File(new StringBuffer(filepath).append(File.separator).append(Options.audiodir).toString());
                        if (!audiodirfile.exists()) audiodirfile.mkdirs();
                        final FileInputStream cinv= new FileInputStream(tracklist.getFileName(i));
                        final FileOutputStream coutv= new FileOutputStream(new StringBuffer(filepath).append(File.separator).append(Options.audiodir).append(File.separator).append(tracklist.getFileName(i).substring(tracklist.getFileName(i).lastIndexOf(File.separatorChar)+1)).toString());
                        final byte[] buf= new byte[cinv.available()];
                        cinv.read(buf);
                        coutv.write(buf);
                        cinv.close();
                        coutv.close();
                        break;
                      default: // Reference
                        break;
                    }
                }
              }
            }
          }

          // Track record: flags word, then clip name and terminator when names are stored, then a
          // file count of 1, then the file leaf (the whole name in a backup) and terminator. offset
          // counts these bytes so the block can be padded to four.
          offset+= 4;                                         // Offset 0x00
          final byte[] flagbytes= new byte[4];
          writeWord(flagbytes, tracklist.getTrack(i).getFlags());
          fou.write(flagbytes, 0, 4);
          if (Options.storeclipnames||!published)
          {
            offset+=clipnm.length()+1;
            fou.write(clipnm.getBytes(Editor.charEnc));                   // Clip name
            fou.write(tempByte, 0,1);
          }

          offset+= 4;
          final byte[] countbytes= new byte[4];
          writeWord(countbytes, 1);                                  // Number of files
          fou.write(countbytes, 0, 4);
          offset+=filenm.length()+1;
          fou.write(filenm.getBytes(Editor.charEnc));                   // File name (always present)
          fou.write(tempByte, 0,1);
          // Tracks fill the first sixth of the progress bar and the beats the other five sixths.
          Editor.infobar.setProgress(
                        (double)(i+1)/tracklist.getNumberOfTracks()/6);
          }
        }

        offset= ((offset + 3) & ~3)-offset;
        while (offset>0)
        {
          fou.write(tempByte, 0, 1);
          offset--;
        }

      Editor.infobar.setProgress(0);
      // One extra slot: after the loop it holds the stream length, so beatOffset[k+1] is valid for
      // the last beat.
      beatOffset= new int[getNumberOfBeats()+1];
      tmpoffset= 0;
      beatNumber= -1;
      for (i=0; i < getNumberOfBeats(); i++)
      {
        tracklist.layoutSave(i);
      }
      beatOffset[++beatNumber]= tmpoffset;
      tmpoffset= 0;
      final ByteArrayOutputStream byo= new ByteArrayOutputStream();
      final int nbeats= getNumberOfBeats();
      for (i=0; i < nbeats; i++)
      {
        tracklist.save(i, byo);
        Editor.infobar.setProgress((1+5*(double)(i+1)/nbeats)/6);
      }
      // The stream ends with a beat marker 0 and the end marker 1.
      byo.write(0);
      byo.write(1);
      final byte[] andpad= new byte[5];
      andpad[0]=0; andpad[1]=0;andpad[2]=0;andpad[3]=0;andpad[4]=0;
      byo.write(andpad);
      final byte[] stream= byo.toByteArray();
      // i leaves out the five padding bytes from what is written.
      i= byo.size()-5;
      if (published && Options.trimblankbars)
      {
        // Cut the song after the last beat that isn't blank
        for (k= nbeats-1; k>=0; k--)
        {
          // A beat whose byte after its marker is 0 or 1 holds no events. Going back from the last
          // beat, the first beat with events ends the song: a 1 is written after the following
          // beat's marker and everything after it is cut. For example, with events up to beat 9 of
          // 16, the stream stops just after beat 10's marker.
          if (!((stream[beatOffset[k]+1]==(byte)0)||(stream[beatOffset[k]+1]==(byte)0x01)))
          {
            i= beatOffset[k+1]+1;
            stream[i++]= 0x01;
            k= -1;
          }
        }
      }

      fou.write(stream, 0, i);
      fou.write(0x01);
      fou.write(0x00);
      fou.close();
    }
    catch (IOException e)
    {
      throw new EditorFileException(e.getMessage(), filename, EditorFileException.SAVING);
    }
    // The old file is deleted first, then the temp file takes its name.
    if (cleanup)
    {
      try
      {
        final File cfile= new File(filena);
        cfile.delete();
        if (!(new File(filename)).renameTo(cfile))
          throw new IOException(filena);
        filename= filena;
      }
      catch (Exception e)
      {
        throw new EditorFileException(
          "Couldn't actuate file change. Your " +
          "old file is probably deleted; the saved file will have a " +
          "temporary filename in the same directory. Seeking assistance " +
          "at this point is probably quite a good idea.", filena,
          EditorFileException.SAVING);
      }
    }
    if (song)
    {
      if (this.filename.compareTo(filename) != 0) Options.addFile(filename);
      this.filename= filename;
      // Rebuild Window
      getSongMenuItem().setLabel(SongMenuItem.getName(this));
      getSongMenuItem().setState(true);
      setModified(false);
      saved= true;
      // Recording the position lets undone() and redone() clear the modified flag on returning
      // here, and holds off autosave until the next edit.
      last_save= undo_position;
      last_autosave= undo_position;
    }
    return true;
  }

  /**
   * Returns the filename of the song.
   */
  public String getFileName()
  {
    return filename;
  }

  /**
   * Sets the filename of the song.
   */
  protected void setFileName(final String filename)
  {
    this.filename= filename;
  }

  /**
   * Returns the song's Window menu item.
   */
  public SongMenuItem getSongMenuItem()
  {
    return songmenuitem;
  }

  /**
   * Sets the song's Window menu item.
   */
  public void setSongMenuItem(final SongMenuItem songmenuitem)
  {
    this.songmenuitem= songmenuitem;
  }

  /**
   * Gets the leaf filename of the song.
   *
   * @see getFilePath
   */
  public String getFileLeaf()
  {
    // Get File Separator
    String sep;
    try
    {
      // Falls back to a backslash where reading system properties is forbidden.
      sep= System.getProperty("file.separator", "\\");
    }
    catch (SecurityException e)
    {
      sep="\\";
    }

    return filename.substring(filename.lastIndexOf(sep.charAt(0)) + 1);
  }

  /**
   * Gets the path of a file.
   *
   * @see getFileLeaf
   */
   public static String getFilePath(String filename)
   {
    // Get File Separator
    String sep;
    try
    {
      sep= System.getProperty("file.separator", "\\");
    }
    catch (SecurityException e)
    {
      sep="\\";
    }

    // The path keeps its trailing separator, and a name without one gives "".
    return filename.substring(0, filename.lastIndexOf(sep.charAt(0)) + 1);
  }

  /**
   * Updates the play events at a position.
   */
  public void updatePlayEvents(final int pos)
  {
    tracklist.updatePlayEvents(pos);
  }

  /**
   * Update help balloon.
   * @see TrackList#updateBigHelp
   */
  public void updateBigHelp()
  {
    tracklist.updateBigHelp();
  }

 /**
  * Returns true if the file has been modified since saving.
  */
  public boolean getModified()
  {
    return modified;
  }

  /**
   * Sets (unsets) modification, and refreshes the window title.
   */
  protected void setModified(final boolean modified)
  {
    this.modified= modified;
    Editor.editor.setTitle();	// Refresh the window title
  }

  /**
   * Returns the title of the song, or an empty string if none.
   */
  public String getTitle()
  {
    if (title == null) return new String("");
    return title;
  }

  /**
   * Returns the author of the song, or an empty string if none.
   */
  public String getAuthor()
  {
    if (author == null) return new String("");
    return author;
  }

  /**
   * Returns the copyright notice of the song, or an empty string if none.
   */
  public String getCopyright()
  {
    if (copyright == null) return new String("");
    return copyright;
  }

  /**
   * Sets the title; an empty title clears it.
   */
  public void setTitle(final String newname)
  {
    // Stored as null; getTitle turns that back into "".
    if (newname.compareTo("")==0) title= null;
    else title= newname;
  }

  /**
   * Sets the author; an empty author clears it.
   */
  public void setAuthor(final String newname)
  {
    if (newname.compareTo("")==0) author= null;
    else author= newname;
  }

  /**
   * Sets the copyright notice; an empty notice clears it.
   */
  public void setCopyright(final String newname)
  {
    if (newname.compareTo("")==0) copyright= null;
    else copyright= newname;
  }

  /**
   * Passes component events on to the superclass.
   */
  public void processComponentEvent(final ComponentEvent e)
  {
    super.processComponentEvent(e);
  }

  /**
   * Returns a track, specified by integer.
   */
  public Track getTrack(final int i)
  {
    return tracklist.getTrack(i);
  }

  /**
   * Returns the system track.
   * @see TrackList
   */
  public Track getSystemTrack()
  {
    return tracklist.getSystemTrack();
  }

  /**
   * Returns the ID number of a track.
   * @see TrackList
   */
  public int getTrackNumber(final Track track)
  {
    return tracklist.getTrackNumber(track);
  }

  /**
   * Returns the beat track.
   * @see TrackList
   */
  public BeatTrack getBeatTrack()
  {
    return tracklist.getBeatTrack();
  }

  /**
   * Returns the number of beats.
   * @see TrackList
   */
  public int getNumberOfBeats()
  {
    return nobeats;
  }

  /**
   * Returns the number of tracks.
   * @see TrackList
   * @see TrackLister
   */
  public int getNumberOfTracks()
  {
    return tracklist.getNumberOfTracks();
  }

  /**
   * Returns the track lister.
   * @see TrackLister
   * @see IMPSSong
   */
  public TrackLister getTrackLister()
  {
    return tracklister;
  }

  /**
   * Returns the track list.
   * @see TrackList
   * @see IMPSSong
   */
  public TrackList getTrackList()
  {
    return tracklist;
  }

  /**
   * Sets the number of beats in the song. The number can only be increased.
   */
  public void setNumberOfBeats(final int nob)
  {
    if (nob<nobeats) return;
    nobeats= nob;
    tracklist.setNumberOfBeats(nobeats);
  }

  /**
   * Removes a number of beats starting at a beat.
   */
  public void destroyBeats(final int beat, final int beats)
  {
    tracklist.destroyBeats(beat, beats);
    nobeats-= beats;
    getBeatTrack().resetBeatCoordinates();
    tracklist.doCompleteLayout();
  }

  /**
   * Inserts a number of beats at a beat.
   */
  public void createBeats(final int beat, final int beats)
  {
    nobeats+= beats;
    tracklist.createBeats(beat, beats);
    getBeatTrack().resetBeatCoordinates();
    tracklist.doCompleteLayout();
  }

  /**	
   * Checks if the music is playing.
   */
  public boolean getPlaying()
  {
    // A paused player counts as not playing.
    if ((player != null ) && (!paused)) return true;
    return false;
  }

  /**
   * Called by menu: play from the start.
   */
  public void play()
  {
    play(0);
  }

    /** 
     * Starts playback from the given beat, or resumes it if paused.
     * The song is built into a stream which is handed to a new IMPSPlayer.
     */
  public void play(int startpos)
  {
  	System.out.println(new StringBuffer(new Date().toString()).
  		append(" IMPSSong: Starting playback.").toString());
    // While a player exists, play only resumes a paused one.
    if ( player != null)
    {
      if (paused)
      {
        paused= false;
        pauseIs(false);
        Editor.infobar.setStatus(InfoBar.STATUS_PLAYING);
        player.setPaused(false);
        return;
      }
      return;
    }
    // A loader from an earlier run is stopped; startLoader below starts a fresh one when play
    // testing.
    if (loader != null)
    {
      loader.stop();
      loader= null;
    }
    lastpos= -1;

    publish= false;

    try
    {
      final ByteArrayOutputStream bos= new ByteArrayOutputStream();
      final double n_beats=getNumberOfBeats();
	  // beatOffset and its counters are static and shared with saving, so they are rebuilt here
	  // for this stream.
	  beatOffset= new int[(int)n_beats+1];
	  tmpoffset= 0;
	  beatNumber= -1;
	  for (int i=0; i < n_beats; i++)
	  {
	    tracklist.layoutSave(i);
	  }
      beatOffset[++beatNumber]= tmpoffset;
      tmpoffset= 0;
      for (int i=0; i < n_beats; i++)
      {
        tracklist.save(i, bos);
      }
      bos.write(0);
      bos.write(1);

      // Same end trimming as in save: the first beat with events, counting from the end, ends
      // playback, and maxPlayPos becomes that beat + 1. An all-blank song plays every beat.
      byte[] qfile= bos.toByteArray();
      // Mark song ends if blank
      maxPlayPos= getNumberOfBeats();
      for (int k= maxPlayPos-1; k>=0; k--)
      {
        if (!((qfile[beatOffset[k]+1]==(byte)0)||(qfile[beatOffset[k]+1]==(byte)1)))
        {
          qfile[beatOffset[k+1]+1]=1;
          maxPlayPos= k+1;
          k=-1;
        }
      }
      // Make sure every clip is loaded
      for (int i=0; i < tracklist.getNumberOfTracks(); i++)
      {
        tracklist.getTrack(i).getClip();
      }
      
      // Simulate network loading of the clips
      if (Editor.tb_play_test.getState())
      {
        // Tracks not marked preload start unloaded, for the loader thread to simulate.
        for (int i=0; i<tracklist.getNumberOfTracks(); i++)
        {
          if (tracklist.getTrack(i).getPreload())
          {
            tracklist.getTrack(i).setUnloaded(false);
          }
          else
          {
            tracklist.getTrack(i).setUnloaded(true);
          }
        }
        tracklister.repaint();
      }
      startLoader();
      Editor.infobar.setStatus(InfoBar.STATUS_PLAYING);
      player= new IMPSPlayer(
          this, qfile, 0, tracklist.getNumberOfTracks(), maxPlayPos);
	  if (startpos>0) player.setPlayPos(startpos);
      player.addPlayListener(this);
      // Stored so that stopping can scroll back.
      oldScroll= editscroll.getViewport().getViewPosition().x;
    }
    catch (IOException e)
    {
      new ResponseDialog("Error while building sequencing information: "
        + e.getMessage()).show();
      Editor.infobar.setProgress(0);
      Editor.infobar.setStatus(InfoBar.STATUS_EDITING);
    }
  }

  /**
   * Fast forward through song by a bar.
   */
  public void ff()
  {
    if (player != null)
    {
      // lastpos is -1 until the player reports a position.
      int bar= getBeatTrack().beatToIntBar(lastpos);
      bar++;
      player.setPlayPos(getBeatTrack().barToBeat(bar));
    }
  }

  /**
   * Rewind through song by a bar.
   */
  public void rw()
  {
    if (player != null)
    {
      int bar= getBeatTrack().beatToIntBar(lastpos);

      // On the first beat of a bar it steps back a whole bar; otherwise it goes to the start of
      // the current bar.
      if (getBeatTrack().beatToIntBeat(lastpos)==1)
        bar--;
      player.setPlayPos(getBeatTrack().barToBeat(bar));
    }
  }

  /**
   * Scroll to Start
   */
  public void scrollToStart()
  {
    Point p= editscroll.getViewport().getViewPosition();
    p.x= 0;
    editscroll.getViewport().setViewPosition(p);
  }

  /**
   * Scroll to End
   */
  public void scrollToEnd()
  {
    Point p= editscroll.getViewport().getViewPosition();
    p.x= editscroll.getViewport().getViewSize().width
         -editscroll.getViewport().getExtentSize().width;
    editscroll.getViewport().setViewPosition(p);
  }

  /**
   * Scroll to beat middle, if not visible
   */
  public void scrollToBeat(final int beat)
  {
    Point p= editscroll.getViewport().getViewPosition();
    // Scrolls only when the neighbouring beats are not both in view. It then centres the beat,
    // clamped at 0.
    if (
            (p.x > getBeatTrack().getBeatXCoord(beat-1)) ||
            (p.x + editscroll.getViewport().getExtentSize().width < getBeatTrack().getBeatXCoord(beat+1))
        )
    {
      p.x= getBeatTrack().getBeatXCoord(beat)-editscroll.getViewport().getExtentSize().width/2;
      if (p.x < 0) p.x= 0;
      editscroll.getViewport().setViewPosition(p);
    }
  }

  /**
   * Scroll back to the position from before playback started.
   */
  public void restoreScrollPosition()
  {
    Point p= editscroll.getViewport().getViewPosition();
    p.x= oldScroll;
    editscroll.getViewport().setViewPosition(p);
  }

  /**
   * Just stops.
   */
  public void stopPlaying()
  {
    stopPlaying(true);
  }

  /**
   * Called when a stop is pressed.
   */
  public void stopPlaying(boolean restorePosition)
  {
    Editor.infobar.setProgress(0);
    Editor.infobar.setStatus(InfoBar.STATUS_EDITING);
    Editor.tb_timer.setCounter(-1, -1);
    if (player != null) player.stopMusic();
    makeStop(true, restorePosition);
  }

  /**
   * Stops the player, restoring the scroll position.
   */
  public void makeStop(final boolean button)
  {
    makeStop(button, true);
  }

  /**
   * Clears the play position and the pause, and stops the player thread.
   * @param button whether to reset the stop button
   * @param restorePosition whether to restore the scroll position when
   *        autoscrolling
   */
  public void makeStop(final boolean button, final boolean restorePosition)
  {
    paused= false;
    pauseIs(false);
    if (lastpos != -1)
    {
      tracklist.getBeatTrack().playposition= -1;
      tracklist.getBeatTrack().repaint();
    }
    lastpos=-1;
    if (player != null)
    {
      if (Options.autoscroll && restorePosition) restoreScrollPosition();
      tracklist.dropClips();
      // player is cleared before the thread is stopped, so getPlaying() and play() already see it
      // as stopped.
      final Thread temp= player;
      player= null;
      if (button) Editor.tb_play_stop.setState(true);
      temp.stop();
    }
  }

  /**
   * Stops playback and clip loading.
   */
  public void stop()
  {
    paused= false;
    if (loader != null)
    {
      loader.stop();
      loader= null;
    }
    if (threadpb != null)
    {
      threadpb.setVisible(false);
      threadpb.dispose();
      threadpb=null;
    }
    if (player != null) makeStop(true);
  }

  /**
   * Pauses playback.
   */
  public void pause()
  {
    if (player != null)
    {
      player.setPaused(true);
      paused= true;
      Editor.infobar.setStatus(InfoBar.STATUS_PAUSED);
    }
  }

  /**
   * Shows the pause state on the beat track.
   */
  public void pauseIs(final boolean l)
  {
    tracklist.getBeatTrack().pauseIs(l);
  }

  /**
   * Returns whether the current song has a play position.
   */
  public static boolean isPlaying()
  {
    // Uses the current song, where -1 means no play position.
    if (Editor.getCurrentSong().lastpos == -1) return false;
    return true;
  }

  /**
   * Update position.
   */
  public void playPositionIs(final int pos)
  {
    if (pos == -1) return;
    tracklist.getBeatTrack().playposition= pos;
    tracklist.getBeatTrack().repaint();
    lastpos= pos;
    // pos counts from 0, hence the +1, so the last beat shows a full bar.
    Editor.infobar.setProgress((double)(pos+1)/maxPlayPos);
    Editor.tb_timer.setCounter(
    getBeatTrack().beatToIntBar(pos),
    getBeatTrack().beatToIntBeat(pos));
	if (Options.autoscroll)
	{
		final int xpos= getBeatTrack().getBeatXCoord(pos);
		final Point p= editscroll.getViewport().getViewPosition();
		// Past three quarters of the view it scrolls on by half a view. Before one quarter it
		// places the position a quarter in from the left, not below 0. For example, with width 800
		// at x 1000, position 1700 scrolls to 1400 and 1100 scrolls to 900.
		final int onq=p.x+ editscroll.getViewport().getExtentSize().width/4;
		final int threeonq=p.x+ editscroll.getViewport().getExtentSize().width*3/4;
		p.x+= editscroll.getViewport().getExtentSize().width/2;
		if (xpos > threeonq)
			editscroll.getViewport().setViewPosition(p);
		if (xpos < onq)
		{
			p.x= Math.max(0, xpos
					-editscroll.getViewport().getExtentSize().width/4);
			editscroll.getViewport().setViewPosition(p);
		}
	}
  }

  /**
   * Passes mouse events on to the superclass.
   */
  public void processMouseEvent(final MouseEvent e)
  {
    super.processMouseEvent(e);
  }

  /**
   * Returns the state of saving for the song.
   */
  public boolean getSaved()
  {
    return saved;
  }

  /**
   * Returns the clip of a track, or null if there is none.
   * @see Track
   */
   public synchronized H6Clip getClip(final int i)
  {
    // An index with no track gives null instead of an exception.
    try
    {
      return tracklist.getTrack(i).getClip();
    }
    catch (final NullPointerException e2)
    {
      return null;
    }
    catch (final ArrayIndexOutOfBoundsException e3)
    {
      return null;
    }
  }

   public int getWord(final byte[] buf, final int i)
  {
  	return word(buf, i);
  }

   public int getToUnsigned(final byte b)
  {
  	return toUnsigned(b);
  }


  /**
   * Starts the thread that simulates network loading of the clips, when
   * play testing is on.
   */
  public void startLoader()
  {
    if (loader != null || !Editor.tb_play_test.getState()) return;

    loader= new Thread(this);
    startThread(TYPE_LOADER, loader);
  }

  /**
   * No-op H6Base and AppletContext methods.
   */
  public boolean threadedLoad() {return false;}
  public boolean otherNetscape() {return false;}
  public AudioClip getAudioClip(final URL u) {return null;}
  /**
   * The song acts as its own applet context.
   */
  public AppletContext getAppletContext() {return this;}
  public Image getImage(final URL u) {return null;}
  public Applet getApplet(final String name) {return null;}
  public Enumeration getApplets() {return null;}
  public void showStatus(final String status) {}
  public void showDocument(final URL url) {}
  public void showDocument(final URL url, final String target) {}
  public void setStream(final String key, final InputStream stream) {}
  public InputStream getStream(final String key) {return null;}
  public Iterator getStreamKeys() {return null;}
}
