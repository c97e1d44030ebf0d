/*
 * Swing panel that shows a song's tracks stacked in a GridBag panel, with a beat track and a
 * system track held apart in a header panel above. Song-wide calls (save, selection, beat counts,
 * help, layout) fan out to the system track, the beat track and each listed track. Saving works
 * beat by beat in a fixed order: pre-save data, a zero separator byte unless this is the last
 * beat, post-save data for the previous beat, then the beat's own data. layoutSave follows the
 * same order to total byte offsets in IMPSSong's static fields, so the two methods must stay in
 * step.
 */
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.border.MatteBorder;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class TrackList extends JPanel
{

	private IMPSSong song;

	static final public int MAXTRACKS = 6;
	private JPanel top;
	private BeatTrack beats;
	private Track system;
	private Vector list;
	private JPanel contents, contents2;

	public TrackList(IMPSSong song)
	{
		// Passing false turns off double buffering for this panel, as is also done for the inner
		// panels.
		super(false);
		this.song = song;
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		top = new JPanel(false);
		top.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.setBackground(Color.white);

		contents = new JPanel(false);
		contents.setBorder(new MatteBorder(0, 0, 17, 0, Color.white));
		// The scrollable panel: a GridBag with the tracks stacked one
		// on top of the other.
		contents.setLayout(new GridBagLayout());

		contents2 = new JPanel(false);
		contents2.setBorder(new MatteBorder(0, 0, 0, 0, Color.white));
		contents2.setLayout(new GridBagLayout());

		// The Vector starts with room for MAXTRACKS tracks and grows by one slot at a time; its
		// order must match the component order in contents.
		list = new Vector(MAXTRACKS, 1);

		GridBagConstraints g = new GridBagConstraints();
		g.gridx = 0;
		g.gridy = 0;
		g.gridwidth = 1;
		g.gridheight = 1;
		g.fill = GridBagConstraints.HORIZONTAL;
		g.anchor = GridBagConstraints.NORTHWEST;
		g.weightx = 0;
		g.weighty = 0;
		g.insets = new Insets(0, 0, 0, 0);
		add(contents);

		beats = new BeatTrack(song);
		system = new Track(song);
		contents2.add(beats, g);
		g.gridy++;
		contents2.add(system, g);
		top.add(contents2);
		// The beat and system tracks go into the scroll pane's column header rather than into
		// contents, so they never appear among the listed tracks.
		song.editscroll.setColumnHeader(new HorizontalRuler(top));

		// Start with MAXTRACKS blank tracks
		for (int i = 0; i < MAXTRACKS; i++) {
			add(new BlankTrack(song));
		}

		// Mouse events must be enabled here, or processMouseEvent is never called.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public void layoutSave(int beat)
	{
		// Each layout method returns a byte count, which is added to the running offset.
		IMPSSong.tmpoffset+=system.layoutPreSave(beat);
		for (int i = 0; i < list.size(); i++){
			IMPSSong.tmpoffset+=((Track)list.elementAt(i)).layoutPreSave(beat);
		}
		if (beat != system.getSong().getNumberOfBeats()){
			// Track separator
			IMPSSong.beatOffset[++IMPSSong.beatNumber] = IMPSSong.tmpoffset;
			IMPSSong.tmpoffset ++;
		}
		// There is no beat before beat 0, so post-save data for the previous beat is skipped
		// there.
		if (beat != 0){
			IMPSSong.tmpoffset+=system.layoutPostSave(beat-1);
			for (int i = 0; i < list.size(); i++){
				IMPSSong.tmpoffset+=
					((Track)list.elementAt(i)).layoutPostSave(beat - 1);
			}
		}
		IMPSSong.tmpoffset+=system.layoutSave(beat);
		for (int i = 0; i < list.size(); i++){
			IMPSSong.tmpoffset+=((Track)list.elementAt(i)).layoutSave(beat);
		}
	}

	public void save(int beat, OutputStream os) throws IOException
	{
		system.preSave(beat, os);
		for (int i = 0; i < list.size(); i++){
			((Track)list.elementAt(i)).preSave(beat, os);
		}
		if (beat != system.getSong().getNumberOfBeats()){
			// Track separator
			os.write(0);
			IMPSSong.tmpoffset ++;
		}
		if (beat != 0){
			system.postSave(beat - 1, os);
			for (int i = 0; i < list.size(); i++){
				((Track)list.elementAt(i)).postSave(beat-1, os);
			}
		}
		system.save(beat, os);
		for (int i = 0; i < list.size(); i++){
			((Track)list.elementAt(i)).save(beat, os);
		}
	}

	public Insets getInsets()
	{
		return new Insets(0,0,0,0);
	}

	public void selectAll()
	{
		system.selectAll();
		for (int i = 0; i < list.size(); i++) {
			((Track)list.elementAt(i)).selectAll();
		}
	}

	public void updatePlayEvents(int newBeat)
	{
		for (int i = 0; i < list.size(); i++) {
			((Track)list.elementAt(i)).updatePlayEvents(newBeat);
		}
	}

	public void updateBigHelp()
	{
		for (int i = 0; i < list.size(); i++) {
			((Track)list.elementAt(i)).updateBigHelp();
		}
		beats.updateBigHelp();
		system.updateBigHelp();
	}


	public void setNumberOfBeats(int numberOfBeats)
	{
		for (int i = 0; i < list.size(); i++) {
			((Track)list.elementAt(i)).setNumberOfBeats();
		}
		system.setNumberOfBeats();
		beats.setNumberOfBeats();
		if (!IMPSSong.isLoading()){
			doCompleteLayout();
		}
	}

	public void destroyBeats(int before, int after)
	{
		for (int i = 0; i < list.size(); i++) {
			// Blank tracks are skipped because they hold no beat data to resize.
			if (!(list.elementAt(i) instanceof BlankTrack)){
				((Track)list.elementAt(i)).destroyBeats(before, after);
			}
		}
		system.destroyBeats(before, after);
		beats.destroyBeats(before, after);
	}

	public void createBeats(int before, int after)
	{
		for (int i = 0; i < list.size(); i++) {
			if (!(list.elementAt(i) instanceof BlankTrack)){
				((Track)list.elementAt(i)).createBeats(before, after);
			}
		}
		system.createBeats(before, after);
		beats.createBeats(before, after);
	}

	public Track getSystemTrack(){
		return system;
	}

	public BeatTrack getBeatTrack(){
		return beats;
	}

	/**
	 * Uses -1 for the system track and -2 for the beat track; getTrack maps these numbers back.
	 */
	public int getTrackNumber(Track t)
	{
		if (t == system){
			return -1;
		}
		if (t == beats){
			return -2;
		}
		return list.indexOf(t);
	}

	public Component add(Track t, int pos)
	{
		// A pos of -1, or one past the end of the list, appends the track.
		if (pos != -1 &&  pos < list.size()){
			list.insertElementAt(t,pos);
		}else{
			list.addElement(t);
		}
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = 0;
		g.gridy = GridBagConstraints.RELATIVE;
		g.gridwidth = 1;
		g.gridheight = 1;
		g.fill = GridBagConstraints.HORIZONTAL;
		g.anchor = GridBagConstraints.NORTHWEST;
		g.weightx = 0;
		g.weighty = 0;
		// Container.add treats -1 as "append", which keeps an out-of-range index from throwing.
		if (pos >= contents.getComponentCount()){
			pos = -1;
		}
		contents.add(t, pos);
		((GridBagLayout)contents.getLayout()).setConstraints(t, g);
		// While a song is loading, layout and measuring are put off.
		if (!IMPSSong.isLoading()){
			doLayout();
			if (song.getTrackLister() != null){
				song.getTrackLister().measure();
			}
		}
		return t;
	}

	public Component replace(Track t, int pos)
	{
		// Removing first shifts later tracks up, so the new track lands in the freed slot.
		remove((Track)list.elementAt(pos));
		return add(t,pos);
	}

	public void doLayout()
	{
		doCompleteLayout();
	}

	public void doCompleteLayout()
	{
		super.doLayout();
		system.doLayout();
		beats.doLayout();

		contents2.doLayout();
 		// top is sized by hand to its preferred size before its own layout runs.
 		top.setSize(top.getPreferredSize());
		top.doLayout();

 		for (int i = 0; i < list.size(); i++) {
			((Track)list.elementAt(i)).doLayout();
		}
		contents.doLayout();
		// Lay out the parent (viewport) as well so it picks up the new size
		super.getParent().doLayout();
	}

	public Component add(Track t)
	{
		return add(t, -1);
	}

	public void remove(Track t)
	{
		// The system track is never kept in the list, so only contents is changed for it.
		if (system != t){
			list.removeElement(t);
		}
		contents.remove(t);
		if (!IMPSSong.isLoading() && song.getTrackLister() != null){
			song.getTrackLister().measure();
		}
		doLayout();
	}

	public void moveTrackDown(int i)
	{
		Track t = (Track)list.elementAt(i);
		// With [A,B,C] and i=0, removing A gives [B,C] and inserting at 1 gives [B,A,C]; for the
		// last track, i+1 is past the end, so it is appended back where it was.
		remove(t);
		add(t, i + 1);
		doLayout();
		song.setModified(true);
	}

	public String getName(int i)
	{
		return ((Track)list.elementAt(i)).getName();
	}

	public String getFileName(int i)
	{
		return ((Track)list.elementAt(i)).getFileName();
	}

	public void processMouseEvent(MouseEvent e)
	{
		switch(e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				// A press without Ctrl clears the selection; holding Ctrl keeps it so items can be
				// added.
				if (!e.isControlDown()){
					song.clearSelection();
				}
		}
	}

	public Track getTrack(int trackNumber)
	{
		if (trackNumber == -1){
			return system;
		}
		if (trackNumber == -2){
			return beats;
		}
		if (trackNumber < 0){
			return null;
		}
		return (Track)list.elementAt(trackNumber);
	}


	public void dropClips()
	{
		for (int i = 0; i < list.size(); i++) {
			((Track)list.elementAt(i)).dropClip();
		}
		song.getTrackLister().repaint();
	}

	public void update(Graphics g)
	{
		// Calls paint directly and skips the default background clear.
		paint(g);
	}

	public void paint(Graphics g)
	{
		super.paint(g);
	}

	public int getNumberOfTracks()
	{
		return list.size();
	}

	/**
	 * Each dimension is the larger of the viewport's visible extent and the size of contents: with
	 * an extent of 800x400 and contents of 1200x300 the result is 1200x400. The parent must be a
	 * JViewport, or the cast fails.
	 */
	public Dimension getaSize()
	{
		Dimension vs=((JViewport)getParent()).getExtentSize();
		Dimension r = new Dimension(vs);

 		if (vs.width < contents.getSize().width){
			// Don't use the view's container's bounds.
			r.width = contents.getSize().width;
		}
		if (vs.height < contents.getSize().height){
			r.height = contents.getSize().height;
		}
		return r;
	}
	/**
	 * Minimum, preferred and maximum sizes are all the same, so the viewport always lays this
	 * panel out at exactly that size.
	 */
	public Dimension getMaximumSize(){
		return getaSize();
	}
	public Dimension getPreferredSize(){
		return getaSize();
	}
	public Dimension getMinimumSize(){
		return getaSize();
	}


}
