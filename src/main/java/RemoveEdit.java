/*
 * Records a track and a list of its events, so the edit is done by removing each event and undone
 * by adding each one back to the same track.
 */
import java.util.Vector;

/**
 * <code>RemoveEdit</code> removes {@link IMPSEvent}s from a track
 * in an undoable way.
 */
public class RemoveEdit extends Edit {
  protected Track track;
  protected Vector events;

  public RemoveEdit(Track track, int start, int finish) {
    this(track, track.returnEvents(start, finish));
  }

  public RemoveEdit(Track track, Vector events) {
    super(track.getSong());
    direction = FORWARD;
    this.track = track;
    this.events = events;
  }

  public RemoveEdit(IMPSEvent event) {
    super(event.getTrack().getSong());
    direction = FORWARD;
    track = event.getTrack();
    events = new Vector();
    events.addElement(event);
  }

  /**
   * Sets only the song, leaving track and events null.
   */
  public RemoveEdit(IMPSSong song) {
    super(song);
  }

  protected void run_do() {
    for (int i = 0; i < events.size(); i++) {
      ((IMPSEvent)(events.elementAt(i))).remove();
    }
  }

  protected void run_undo() {
    for (int i = 0; i < events.size(); i++) {
      ((IMPSEvent)(events.elementAt(i))).add(track);
    }
  }

  /**
   * Expects another RemoveEdit. It matches when the direction agrees and both hold the same number
   * of events, with each of the other's events found in this list in any order.
   */
  public boolean equivalent(Edit e2, boolean direction) {
    RemoveEdit re2 = (RemoveEdit)e2;

    if (direction != this.direction) {
      return false;
    }
    if (re2.events.size() != events.size()) {
      return false;
    }
    for (int i = 0; i < events.size(); i++) {
      IMPSEvent e = (IMPSEvent)(re2.events.elementAt(i));
      if (events.indexOf(e) == -1) {
        return false;
      }
    }
    return true;
  }

  public Class getEffectiveClass() {
    return getClass();
  }
}
