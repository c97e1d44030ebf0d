import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import sun.applet.AppletAudioClip;
import sun.audio.AudioStream;

/**
 * This class manages an individual track.
 *
 * @see BlankTrack
 */
public class Track extends JPanel
{

    /**
     * The width of a beat on this track (in pixels)
     */
    public final static int BEATwidth = 35;
    /**
     * The height of a beat on this track (in pixels)
     */
    public final static int TRACKheight = 17;
    /*
     * The space between the edge of this panel and the first beat. For
     * the purposes of keeping the beats straight, it's implemented as a margin rather
     * than a component.
     */
    public final static int TRACKxmargin = 5;
    /**
     * The default length of a beat
     */
    public static final int DEFAULTBLen = 500;

    /**
     * The name of this track.
     */
    protected String clipname;
    /**
     * The file name from which this track's audio is loaded.
     */
    private String filename;
    /**
     * Set if <CODE>filename</CODE> could not be found.
     */
    private boolean notfound = true;
    /**
     * The length of the track's clip in milliseconds
     */
    private int length;
    /**
     * The size of this track's audio file in bytes
     */
    public int filelength;
    /**
     * Beats is a vector of <CODE>IMPSMultiEvent</CODE>s, one for each beat.
     */
    protected Vector beats;
    /**
     * The song panel object in which the track list is placed
     */
    protected IMPSSong song;
    private Image offscreen;
    private TrackLayout layout;
    /**
     * Is this track selected?
     */
    private boolean selected = false;
    /**
     * Height of this track in rows. setHeight keeps it at least 1, and getaSize multiplies the row
     * height by it.
     */
    private int multiple = 1;
    /**
     * Is this track's clip unloaded?
     */
    private boolean unloaded = false;
    /**
     * The unloaded state at the time the clip was last created
     */
    private boolean oldunloaded = false;

    /* the loaded audio clip */

    private H6Clip clip;
    /**
     * Event counts
     */
    public int[] eventCount = new int[5];

    /**
     * Flags for this track
     */
    private int trackFlags;

    /**
     * Constructs a new track with no file.
     */
    public Track(IMPSSong song)
    {
        // A track with no file starts with all flags clear.
        this(song, 0);
    }

    public Track(IMPSSong song, int taflags)
    {
        // Not double buffered. update() calls paint() directly without clearing first.
        super(false);
        trackFlags = taflags;
        this.song = song;
        // Enabled so processMouseEvent sees presses even with no listeners registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);

        // With a null file, init returns before getFileStats, so the IOException it declares
        // cannot occur here.
        try
        {
            init(null);
        } catch (IOException e)
        {
        } catch (SecurityException ex)
        {
        }

        clipname = null;
        for (int i = 0; i < 5; i += 1)
        {
            eventCount[i] = 0;
        }
    }

    /**
     * Creates a new track for the specified file.
     */
    public Track(IMPSSong song, String filenm, String clipnm)
            throws IOException, SecurityException
    {
        this(song, filenm, clipnm, 0);
    }

    public Track(IMPSSong song, String filenm, String clipnm, int taflags)
            throws IOException, SecurityException
    {
        super(false);
        trackFlags = taflags;
        this.song = song;
        clipname = clipnm;
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);

        // Must run before the leaf name is derived, because getFileStats replaces filename with
        // the canonical path once the file is located.
        init(filenm);

        if (clipname == null)
        {
            /* No name specified. Get the leaf name from the file */
            int index;
            String leafname = filename;
            index = leafname.lastIndexOf(File.separatorChar);
            // With no separator, lastIndexOf gives -1 and the whole string is kept; "/a/b/c.au"
            // gives "c.au" where the separator is '/'.
            clipname = leafname.substring(index + 1);
        }
        for (int i = 0; i < 5; i += 1)
        {
            eventCount[i] = 0;
        }
    }

    /**
     * Same rule as the constructor: the text after the last separator, or the whole string if
     * there is none.
     */
    public static String getLeafName(String longname)
    {
        int index;
        String leafname = longname;
        index = leafname.lastIndexOf(File.separatorChar);
        return leafname.substring(index + 1);
    }

    /**
     * Returns flags for this track
     */
    public int getFlags()
    {
        return trackFlags;
    }

    /**
     * Is this track marked as preloadable?
     */
    public boolean getPreload()
    {
        // Bit 0x200 of trackFlags is the preload flag; setPreload changes only that bit.
        if ((trackFlags & 0x200) == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Change the flag which says whether or not this track should be preloaded; a change marks
     * the song modified.
     */
    public void setPreload(boolean flag)
    {
        if (flag != getPreload()) song.setModified(true);
        if (flag)
        {
            trackFlags |= 0x200;
        } else
        {
            trackFlags &= ~0x200;
        }
    }

    /**
     * Is this track selected?
     */
    public boolean getSelected()
    {
        return selected;
    }

    /**
     * Select all events on this track.
     */
    public void selectAll()
    {
        for (int i = 0; i < beats.size(); i += 1)
        {
            getSong().addEventSelection((IMPSEvent) beats.elementAt(i));
        }
    }

    /**
     * Sets the selected property.
     */
    public void setSelected(boolean aFlag)
    {
        if (aFlag == selected)
        {
            return;
        }

        selected = aFlag;

        song.repaintTracklister();
    }

    /**
     * Compute the chunk length required to store this event.
     *
     * @param beat The beat number
     * @returns The actual required chunk length
     */
    public int layoutSave(int beat)
    {
        // The save methods need beat to be within beats, or elementAt throws. The event is passed
        // its own beat number.
        IMPSEvent ev = (IMPSEvent) beats.elementAt(beat);
        return ev.layoutSave(beat);
    }

    /**
     * Formats the event in beat <CODE>beat</CODE> for saving.
     *
     * @param beat The beat number
     * @param out  An outputstream generated from <CODE>saveFile</CODE>.
     */
    public void save(int beat, OutputStream out) throws IOException
    {
        IMPSEvent ev = (IMPSEvent) beats.elementAt(beat);
        ev.save(beat, out);
    }

    /**
     * Compute the chunk length required before saving this event.
     *
     * @param beat The beat number
     * @returns The actual required chunk length
     */
    public int layoutPreSave(int beat)
    {
        IMPSEvent ev = (IMPSEvent) beats.elementAt(beat);
        return ev.layoutPreSave(beat);
    }

    /**
     * Writes the chunk that precedes this event, if it is necessary.
     *
     * @param beat The beat number
     * @param out  An outputstream generated from <CODE>saveFile</CODE>.
     */
    public void preSave(int beat, OutputStream out) throws IOException
    {
        IMPSEvent ev = (IMPSEvent) beats.elementAt(beat);
        ev.preSave(beat, out);
    }


    /**
     * Compute the chunk length required after saving this event.
     *
     * @param beat The beat number
     * @returns The actual required chunk length
     */
    public int layoutPostSave(int beat)
    {
        IMPSEvent ev = (IMPSEvent) beats.elementAt(beat);
        return ev.layoutPostSave(beat);
    }

    /**
     * Writes the chunk that follows this event, if it is necessary.
     *
     * @param beat The beat number
     * @param out  An outputstream generated from <CODE>saveFile</CODE>.
     */
    public void postSave(int beat, OutputStream out) throws IOException
    {
        IMPSEvent ev = (IMPSEvent) beats.elementAt(beat);
        ev.postSave(beat, out);
    }

    /**
     * Returns a list of IMPSEvents between beat <TT>start</TT> and
     * beat <TT>end</TT>. Suitable for cutting and copying.
     *
     * @param		start	the first beat
     * @param		end	the last beat
     *
     * @return		a <TT>Vector</TT> of <TT>IMPSEvents</TT>
     */
    public Vector returnEvents(int start, int end)
    {
        Vector ev_vector = new Vector(10, 10);
        IMPSMultiEvent ev;
        IMPSEvent event;

        // The range is clamped to existing beats. If start ends up past end, nothing is collected
        // and null is returned.
        if (start < 0)
        {
            start = 0;
        }

        if (end >= beats.size())
        {
            end = beats.size() - 1;
        }

        for (int i = start; i <= end; i += 1)
        {
            ev = (IMPSMultiEvent) beats.elementAt(i);

            if (ev != null)
            {
                // The multi-event comes first, followed by its contents.
                ev_vector.addElement(ev);
                for (int j = 0; j < ev.getNumberOfEvents(); j += 1)
                {
                    event = ev.elementAt(j);
                    if (event instanceof IMPSPlayEvent)
                    {
                        // A play event is taken only from the beat it starts on, so the same event
                        // is not copied twice.
                        if (((IMPSPlayEvent) event).getBeat() == i)
                        {
                            ev_vector.addElement(event);
                        }
                    } else
                    {
                        ev_vector.addElement(event);
                    }
                }
            }
        }
        if (ev_vector.size() > 0)
        {
            return ev_vector;
        } else
        {
            // Returns null rather than an empty vector; callers must check for it.
            return null;
        }
    }

    /**
     * Returns the event at beat <CODE>beat</CODE>. If <CODE>beat</CODE> is off the
     * end of the song, it is increased until it isn't (i.e.
     * song.setNumberOfBeats(beat + 1)).
     */
    public IMPSMultiEvent returnEventAt(int beat)
    {
        if (beat >= beats.size())
        {
            // The elementAt below needs beats to hold at least beat + 1 entries after this call.
            song.setNumberOfBeats(beat + 1);
        }
        return (IMPSMultiEvent) beats.elementAt(beat);
    }

    /**
     * Initialization
     */
    private void init(String file) throws IOException
    {
        // The layout manager must be installed before setNumberOfBeats adds the beat components,
        // so each one is registered with its index.
        layout = new TrackLayout(song);
        setLayout(layout);
        beats = new Vector(50, 50);

        setNumberOfBeats();

        if (file == null)
        {
            filename = null;
            return;
        }

        getFileStats(file);
    }

    /**
     * This routine initialises the audio stream for the track. If the
     * file specified by <CODE>file</CODE> exists at all, the routine doesn't
     * attempt to construct a URL.
     */
    public void getFileStats(String file) throws IOException
    {
        // Search order: the name as given, the song's audio directory, each entry of
        // Options.audiopath, then a URL unless Options.nourltest is set. length and filelength
        // stay 0 if nothing is read.
        URL newurl = null;
        File audfile;
        InputStream in = null;

        length = 0;
        filelength = 0;

        filename = file;
        notfound = true;

        audfile = new File(file);

        if (!audfile.exists())
        {
            /*
             Next, test for the file in the song's audio directory
             */

            audfile = new File(IMPSSong.filepath + File.separator + Options.audiodir + File.separator + file);

            if (!audfile.exists())
            {
                /*
                 Next, get it from audio path
                 */

                String tstpath = Options.audiopath;
                String dir;

                // Stops at the first candidate that exists or when the path runs out; an empty
                // audiopath skips the loop.
                while ((tstpath.length() > 0) && (!audfile.exists()))
                {
                    if (tstpath.indexOf(File.pathSeparator) > -1)
                    {
                        // Entries are split on File.pathSeparator: with "a:b" and ':' as
                        // separator, a/file is tried first, then b/file.
                        dir = tstpath.substring(0, tstpath.indexOf(File.pathSeparator));
                        tstpath = tstpath.substring(tstpath.indexOf(File.pathSeparator) + 1);
                    } else
                    {
                        dir = tstpath;
                        tstpath = "";
                    }
                    audfile = new File(dir + File.separator + file);
                }
            }

            /*
             We seem to have a winner.
             */
            if (audfile.exists())
            {
                try
                {
                    in = new FileInputStream(audfile);
                } catch (FileNotFoundException e)
                {
                }
            } else
            {
                if (!Options.nourltest)
                    try
                    {
                        newurl = new URL(file);
                    } catch (MalformedURLException e)
                    {
                    }

                if (newurl != null)
                {
                    // A URL is accepted only if its path part names a local file that exists.
                    audfile = new File(newurl.getFile());
                }

                if ((newurl == null) || (!audfile.exists()))
                {
                    // Leaves notfound true and filename as the unresolved name given.
                    return;
                }
                in = newurl.openStream();
            }
        } else
        {
            try
            {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e)
            {
            }
        }

        // From here on, filename holds the canonical path of the located file.
        filename = audfile.getCanonicalPath();

        if (in != null)
        {
            try
            {
                byte[] buffer;

                buffer = new byte[12];

                /* Get the file length. */

                filelength = in.available();

                in.read(buffer, 0, 4);

                // A first word other than this value only produces a warning: the track is kept
                // and length stays 0.
                if (IMPSSong.word(buffer, 0) != 0x646e732e)
                {
                    new ResponseDialog(filename +
                            " isn't a valid au file. I've added it and assumed you'll "
                            + "deal with it yourself.").show();
                } else
                {


                    // Skips the second header word.
                    in.read(buffer, 0, 4);

                    /* Read the data size, encoding and sample rate */

                    in.read(buffer, 0, 12);
                    // Word 0 of these 12 bytes is the data size and word 8 the sample rate; length
                    // is 1000 * bytes / rate ms, e.g. 16000 bytes at 8000 Hz gives 2000 ms. A rate
                    // of 0 gives a double infinity or NaN before the int cast.
                    length = (int) (1000. * IMPSSong.wordBigEndian(buffer, 0) / IMPSSong.wordBigEndian(buffer, 8));

                    // The rate warning appears only when Options.warnsamplerate is set.
                    if ((IMPSSong.wordBigEndian(buffer, 8) != 8000) &&
                            Options.warnsamplerate)
                    {
                        Vector options = new Vector(1);
                        options.addElement("Ok");
                        new ResponseDialog(filename + " has frequency " +
                                IMPSSong.wordBigEndian(buffer, 8) + " Hz" +
                                "; some Java implementations can " +
                                "only cope with 8000 Hz.", options, 0).show();
                    }
                }
            } catch (IOException io)
            {
            } finally
            {
                in.close();
            }
        }
        // Reached whenever a file or URL was located, even if reading the header failed.
        notfound = false;
    }

    /**
     * Adds an event to the specified beat.
     */
    public boolean addEvent(int beat, IMPSEvent event)
    {
        if (beat >= beats.size())
        {
            // Grows the song to the next multiple of 4 beats past beat: beat 9 gives 12 beats (0
            // to 11). returnEventAt then has no further growing to do.
            song.setNumberOfBeats((1 + (beat / 4)) * 4);
        }
        IMPSMultiEvent ev = returnEventAt(beat);
        boolean result = ev.addEvent(event);

        // During loading, layout and repaint are left to the caller.
        if (IMPSSong.isLoading())
            return result;

        // A non-multi event on the last beat lays out the whole song; any other event lays out and
        // repaints only this track.
        if ((beat == beats.size() - 1) && !(event instanceof IMPSMultiEvent))
            song.doLayout();
        else
        {
            this.doLayout();
            this.repaint();
        }
        return result;
    }

    /**
     * Removes an event from the specified beat.
     */
    public void removeEvent(int beat, IMPSEvent event)
    {
        IMPSMultiEvent ev = (IMPSMultiEvent) beats.elementAt(beat);

        if (ev != null)
        {
            ev.removeEvent(event);
            this.doLayout();
        }
    }

    /**
     * Adds events so there is one per beat. Used when the number of
     * beats has been changed.
     */
    public void setNumberOfBeats()
    {
        IMPSMultiEvent ev;

        // Never shrinks. Growing with setSize pads with nulls, which are replaced by new
        // multi-events.
        if (song.getNumberOfBeats() < beats.size())
        {
            return;
        }

        beats.setSize(song.getNumberOfBeats());

        for (int i = 0; i < beats.size(); i += 1)
        {
            if ((IMPSMultiEvent) beats.elementAt(i) == null)
            {
                ev = new IMPSMultiEvent(i, this, null);
                beats.setElementAt(ev, i);
                // The index string is the name TrackLayout parses back into this component's beat
                // key.
                this.add(ev, new Integer(i).toString(), -1);
            }
        }
    }

    /**
     * Deletes [size] beats starting at position [pos]. Changes the names
     * of the remains accordingly.
     */
    public void destroyBeats(int pos, int size)
    {
        IMPSMultiEvent ev;
        IMPSPlayEvent replaceevent = null;

        /* delete them */

        for (int i = 0; i < size; i += 1)
        {
            // Stops early if fewer than size beats remain after pos.
            if (pos < beats.size())
            {
                ev = (IMPSMultiEvent) beats.elementAt(pos);
                for (int j = 0; j < ev.getEvents().size(); j += 1)
                {
                    if (ev.getEvents().elementAt(j) instanceof IMPSPlayEvent)
                    {
                        // Only the last play event found in the deleted beats is kept, and it is
                        // updated after renumbering.
                        replaceevent = (IMPSPlayEvent) ev.getEvents().elementAt(j);
                    }
                }

                // Every later beat shifts down one index, so the next loop must renumber them.
                beats.removeElement(ev);
                this.remove(ev);
            }
        }

        /* now rename them */

        for (int i = pos; i < beats.size(); i += 1)
        {
            ev = (IMPSMultiEvent) beats.elementAt(i);
            ev.setBeat(i);
            // Re-adding an existing child removes it and adds it again, which refreshes its beat
            // key in the layout.
            this.add(ev, new Integer(i).toString(), -1);
        }

        if (replaceevent != null)
        {
            replaceevent.updateEvents(false, -1);
        }
    }

    /**
     * Adds [size] beats starting at position [pos]. Changes the names
     * of the remains accordingly.
     */
    public void createBeats(int pos, int size)
    {
        IMPSMultiEvent ev;
        IMPSPlayEvent replaceevent = null;


        /* insert the elements */

        for (int i = 0; i < size; i += 1)
        {
            ev = new IMPSMultiEvent(pos + i, this, null);
            // Inserted at pos + i, so the new beats stay in order.
            beats.insertElementAt(ev, i + pos);
            this.add(ev, new Integer(pos + i).toString(), -1);
        }

        /* rename the others */

        for (int i = beats.size() - 1; i >= pos + size; i -= 1)
        {
            ev = (IMPSMultiEvent) beats.elementAt(i);
            ev.setBeat(i);
            this.add(ev, new Integer(i).toString(), -1);
        }

        /* we may need to rename play events */

        if (pos == 0)
            return;

        // Only the beat just before the insertion point is checked for a play event to update.
        ev = returnEventAt(pos - 1);

        for (int j = 0; j < ev.getEvents().size(); j += 1)
        {
            if (ev.getEvents().elementAt(j) instanceof IMPSPlayEvent)
            {
                replaceevent = (IMPSPlayEvent) ev.getEvents().elementAt(j);
            }
        }

        if (replaceevent != null)
        {
            replaceevent.updateEvents(false, -1);
        }
    }


    /**
     * Updates all play events from [start] onwards so that they refer to
     * the correct track.
     */
    public void updatePlayEvents(int start)
    {
        for (int i = start; i < beats.size(); i += 1)
        {
            this.returnEventAt(i).updatePlayEvent();
        }
    }

    /**
     * Updates bighelp panels. This is necessary the first time a file is loaded
     * and each time the filename changes.
     */
    public void updateBigHelp()
    {
        IMPSMultiEvent ev;

        for (int i = 0; i < beats.size(); i += 1)
        {
            ev = this.returnEventAt(i);
            ev.updateBigHelp();
        }
    }

    /**
     * Returns the length of the specified beat.
     */
    public int getBLen(int beat)
    {
        IMPSMultiEvent ev;

        // Clamped to the last beat. With no beats, beat becomes -1, the loop is skipped and the
        // default is returned.
        if (beat >= beats.size())
        {
            beat = beats.size() - 1;
        }

        /* search backwards for the most recent BLen event */

        for (int i = beat; i >= 0; i -= 1)
        {
            ev = (IMPSMultiEvent) beats.elementAt(i);

            if (ev != null)
            {
                for (int j = 0; j < ev.getNumberOfEvents(); j += 1)
                {
                    if (ev.elementAt(j) instanceof IMPSBLenEvent)
                    {
                        return ((IMPSBLenEvent) ev.elementAt(j)).getBLen();
                    }
                }
            }
        }
        return DEFAULTBLen;
    }

    /**
     * Plays this track.
     */
    public void play()
    {
        // getClip returns null when the file was not found or could not be read; nothing plays then.
        H6Clip c = getClip();
        if (c != null)
            c.play(0);
    }

    /**
     * Opens this track in an external editor
     */
    public void edit()
    {
        if (Options.editor.compareTo("") == 0)
        {
            new ResponseDialog("You have not defined an audio editor in "
                    + "preferences; you must do so before you can edit samples.").show();
            return;
        }

        if (!(new File(Options.editor).exists()))
        {
            new ResponseDialog("The audio editor set in preferences cannot " +
                    "be found. You must set a valid editor before you can edit " +
                    "samples.").show();
            return;
        }

        Runtime run = Runtime.getRuntime();

        try
        {
            System.out.println(Options.editor + " " + getFileName());
            run.exec(new String[] {Options.editor, getFileName()});
        } catch (IOException ioe)
        {
            new ResponseDialog("The editor specified could not be run for " +
                    "the following reason: " + ioe.getMessage()).show();
        }
    }

    public IMPSSong getSong()
    {
        return song;
    }

    public int getTrackNumber()
    {
        return song.getTrackNumber(this);
    }

    public int getYPos()
    {
        return this.getLocation().y;
    }

    public boolean found()
    {
        return !notfound;
    }

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public void setFileName(String name)
    {
        setFileName(name, false);
    }

    /**
     * Changes the filename of the track. If undocall is true, the change
     * is made without creating an undo edit.
     */
    public void setFileName(String newfilename, boolean undocall)
    {
        if (filename.equals(newfilename))
        {
            return;
        }

        if (!undocall)
        {
            // Without undocall, the change goes through a ModifyEdit; with it, filename is set
            // directly.
            new ModifyEdit(getSong(), this, 1,
                    newfilename, filename).run();
        } else
        {
            filename = newfilename;
        }

        try
        {
            // The cached clip is dropped and the stats are reloaded, so length, filelength and the
            // clip all follow the new file.
            dropClip();
            getFileStats(newfilename);
            updatePlayEvents(0);
        } catch (IOException ioe)
        {
        }

        // The not-found dialog is shown only outside undo.
        if (!undocall && notfound)
        {
            new ResponseDialog("File: " + newfilename +
                    " could not be found.").show();
        }

        getSong().getTrackLister().repaint();
    }

    public String getFileName()
    {
        return filename;
    }

    public void setClipName(String name)
    {
        setClipName(name, false);
    }

    /**
     * Changes the file label of the track. If undocall is true, the change
     * is made without creating an undo edit.
     */
    public void setClipName(String clipnm, boolean undocall)
    {
        // Same pattern as setFileName: a ModifyEdit normally, a direct set with refresh when
        // undocall is true.
        if (clipnm.equals(clipname))
        {
            return;
        }

        if (!undocall)
        {
            new ModifyEdit(getSong(), this, 0,
                    clipnm, clipname).run();
        } else
        {
            clipname = clipnm;
            getSong().getTrackLister().repaint();
            updateBigHelp();
        }
    }

    public String getName()
    {
        return clipname;
    }

    public void processMouseEvent(MouseEvent evt)
    {
        switch (evt.getID())
        {
            case MouseEvent.MOUSE_PRESSED:
                // A press without Ctrl clears the song's selection; with Ctrl the selection is
                // kept.
                if ((evt.getModifiers() & InputEvent.CTRL_MASK) == 0)
                    song.clearSelection();
        }
    }

    public void update(Graphics g)
    {
        paint(g);
    }


    /**
     * Paints this row
     */
    public void paint(Graphics g)
    {
        if (this instanceof BlankTrack)
        {
            /* blank tracks don't get drawn! */
            return;
        }

        Rectangle cliparea = g.getClipBounds();
        // The left margin is painted white only when the clip region reaches into it.
        if (cliparea.x < TRACKxmargin)
        {
            g.setColor(Color.white);
            g.fillRect(0, cliparea.y, TRACKxmargin, cliparea.height);
        }

        /*
         We do the next bit in case something went over one beat's boundary into
         the next. Leaving it out means that the event doesn't appear until
         we repaint something involving the second beat.
         */

        cliparea.width += BEATwidth;
        // Extends the region one beat left with the right edge unchanged: x=70, w=35 becomes x=35,
        // w=70.
        cliparea.x -= BEATwidth;

        for (int i = 0; i < song.getNumberOfBeats(); i++)
        {
            int xpos = song.getBeatTrack().getBeatXCoord(i);
            if ((xpos >= cliparea.x) && (xpos < cliparea.x + cliparea.width))
                ((IMPSEvent) beats.elementAt(i)).paint(g, i);
        }
    }

    /**
     * Returns the insets object of this panel.
     */
    public Insets getInsets()
    {
        // Reports the left margin of TRACKxmargin pixels as an inset.
        return new Insets(0, TRACKxmargin, 0, 0);
    }

    /**
     * Sets the height of this panel, as a number of rows.
     */
    public void setHeight(int newheight)
    {
        if (newheight < 1)
        {
            newheight = 1;
        }

        multiple = newheight;

        /* first update the actual track list */

        getSong().getTrackList().doCompleteLayout();
        /* Force the viewport to scroll slightly */
        JViewport vp = (JViewport) getSong().getTrackList().getParent();
        // Scrolling one pixel and back forces the viewport to refresh after the layout change.
        Point scr_pos = vp.getViewPosition();

        scr_pos.x += 1;
        vp.setViewPosition(scr_pos);
        scr_pos.x -= 1;
        vp.setViewPosition(scr_pos);

        /* then update the beat numbers */

        SystemLabel sl = (SystemLabel) (((JScrollPane)
                ((getSong().getTrackLister().getParent())
                        .getParent())).getColumnHeader().getView());
        // The beat-number label in the column header is resized to match. This assumes the track
        // lister's grandparent is a JScrollPane whose header view is a SystemLabel.
        sl.setSize(sl.getPreferredSize());

        getSong().getTrackList().doCompleteLayout();
        getSong().doLayout();
    }

    /**
     * Returns the row multiple, not a pixel height.
     */
    public int getMultiple()
    {
        return multiple;
    }

    /**
     * Performs the layout for this panel.
     */
    public void doLayout()
    {
        // The size is forced to getaSize before the children are laid out.
        setSize(getaSize());
        super.doLayout();
    }

    public Dimension getaSize()
    {
        if (getSong().getSystemTrack() == this)
        {
            // One beat wider than the song plus the margin: 10 beats gives 11*35+5 = 390 pixels.
            // The system track uses rows of BeatTrack.BEATtrackheight pixels.
            return new Dimension((1 + song.getNumberOfBeats()) * BEATwidth + TRACKxmargin,
                    ((BeatTrack.BEATtrackheight * multiple)));
        } else
        {
            // For example, a multiple of 2 gives 2*17 = 34 pixels.
            return new Dimension((1 + song.getNumberOfBeats()) * BEATwidth + TRACKxmargin,
                    ((TRACKheight * multiple)));
        }
    }

    /**
     * Minimum, maximum and preferred sizes are equal, so a layout manager cannot stretch the
     * track.
     */
    public Dimension getMaximumSize()
    {
        return getaSize();
    }

    public Dimension getMinimumSize()
    {
        return getaSize();
    }

    public Dimension getPreferredSize()
    {
        return getaSize();
    }

    public boolean getUnloaded()
    {
        return unloaded;
    }

    public void setUnloaded(boolean flag)
    {
        unloaded = flag;
        // With no clip yet, the flag is applied when getClip builds one.
        if (clip != null)
            clip.setUnloaded(flag);
        song.getTrackLister().repaint();
    }

    /**
     * Make clip from file, etc...
     */
    public H6Clip getClip()
    {
        // The clip is built once and cached. After a failure it stays null, so the next call tries
        // again.
        if (clip != null)
        {
            return clip;
        }

        FileInputStream fin = null;
        if (!notfound && (filename != null))
            try
            {
                fin = new FileInputStream(filename);
                filelength = fin.available();
                AudioStream astream = new AudioStream(fin);
                int datalen = astream.getLength();
                // The whole audio data is read into memory for the clip.
                byte[] buffer = new byte[datalen];

                astream.read(buffer, 0, datalen);
                AppletAudioClip c = new AppletAudioClip(buffer);
                clip = new H6Clip(c);
                // Records the unloaded state at creation; dropClip restores it when
                // Editor.tb_play_test is on.
                oldunloaded = unloaded;
                clip.setUnloaded(unloaded);
                return clip;
            } catch (FileNotFoundException ex)
            {
            } catch (IOException ioe)
            {
            } catch (SecurityException ex)
            {
            } finally
            {
                try
                {
                    if (fin != null) fin.close();
                } catch (IOException ioe)
                {
                }
            }
        return null;
    }

    public void dropClip()
    {
        // The next getClip rebuilds the clip from filename.
        clip = null;
        if (Editor.tb_play_test.getState())
        {
            unloaded = oldunloaded;
        }
    }
}
