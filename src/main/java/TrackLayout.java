/*
 * Places each child of a track container at the x coordinate of its beat, read from the song's
 * beat track. Each child is registered with a beat number, parsed from its name when added by
 * name, and kept in a hashtable; layoutContainer looks that number up and sets the child one beat
 * wide at the top. Children with no registered number are not moved.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.Hashtable;

/**
 * Lays out the beat events of a track, one per beat.
 */

public class TrackLayout implements LayoutManager
{
    private IMPSSong song;
    private Hashtable htable;

    public TrackLayout(IMPSSong isong)
    {
        song = isong;
    }

    public void addLayoutComponent(java.awt.Component comp, Object constraints)
    {
        if (htable == null)
        {
            int bts;

            bts = song.getNumberOfBeats();
            // At least 1, so a song with no beats still gives a usable table size.
            if (bts < 1)
            {
                bts = 1;
            }
            htable = new Hashtable(bts);
        }
        htable.put(comp, constraints);
    }

    public void addLayoutComponent(java.lang.String name, java.awt.Component comp)
    {
        // A name that isn't a decimal integer makes this throw NumberFormatException.
        addLayoutComponent(comp, new Integer(name));
    }

    public void removeLayoutComponent(java.awt.Component comp)
    {
        htable.remove(comp);
    }

    public java.awt.Dimension preferredLayoutSize(java.awt.Container target)
    {
        return minimumLayoutSize(target);
    }

    public java.awt.Dimension minimumLayoutSize(java.awt.Container target)
    {
        // The height is one row; the track's row multiple is not used here.
        return new Dimension(song.getBeatTrack().getBeatXCoord(song.getNumberOfBeats()), Track.TRACKheight);
    }

    public void layoutContainer(java.awt.Container target)
    {
        Component c;
        int ntr = target.getComponentCount();

        if (htable == null)
        {
            htable = new Hashtable();
        }

        /* place each component at the x position of its beat */

        for (int i = 0; i < ntr; i += 1)
        {
            c = target.getComponent(i);
            Integer inobj = (Integer) htable.get(c);

            if (inobj != null)
            {
                int in = inobj.intValue();
                int x = song.getBeatTrack().getBeatXCoord(in);
                c.setBounds(x, 0, Track.BEATwidth, c.getPreferredSize().height);
            }
        }
    }

}
