/*
 * Groups the child events of one track at one beat into a single component. It forwards beat
 * changes, help text, the save and layout passes, painting and mouse hits to those children. On
 * the system track it stacks the children in rows, counting how many already sit in the left or
 * right column. The group counts as selected once its children are, and at that point it adds
 * itself to the song's selection. Double-clicks and popup menus make new children through AddEdit
 * or an AtomicMultiEdit, and beat insert and delete run as CreateEdit and DeleteEdit commands.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class IMPSMultiEvent extends IMPSEvent implements ActionListener
{
	private int beat;

	/**
	 * Child events, all cast to IMPSEvent. The field is never null, since a null argument is
	 * replaced by an empty Vector.
	 */
	private Vector events;

	public IMPSMultiEvent(int beat,Track t,Vector events)
	{
		if (events!=null)
			this.events=events;
		else
			this.events=new Vector();
		this.beat=beat;
		track=t;

		// Only this group's own text is built here; the children's help text is left alone at
		// construction.
		this.doUpdateBigHelp();
	}

	public void updateBigHelp()
	{
		for (int xi=0;xi<events.size();xi++)
		{
			((IMPSEvent)events.elementAt(xi)).updateBigHelp();
		}
		this.doUpdateBigHelp();
	}

	public void doUpdateBigHelp()
	{
		String x="";

		// The text reads as the beat followed by "track NAME.", or mentions the system track when
		// the track has no name.
		x+=this.getBeatTrack().beatToSTRING(beat)+" in ";
		if (track.getName()!=null)
			x+="track "+track.getName()+".";
		else
			x+=" the system track.";

		super.setBigHelp(x);
	}

	public void setBeat(int beat)
	{
		for (int xi=0;xi<events.size();xi++)
		{
			((IMPSEvent)events.elementAt(xi)).changeBeat(this.beat,beat);
		}
		this.beat=beat;
		this.doUpdateBigHelp();
	}

	public void changeBeat(int oldbeat,int newbeat)
	{
		// The oldbeat argument is not used; the stored beat is passed to the children as the old
		// value.
		for (int xi=0;xi<events.size();xi++)
		{
			((IMPSEvent)events.elementAt(xi)).changeBeat(this.beat,newbeat);
		}
		this.beat=newbeat;
		this.doUpdateBigHelp();
	}

   public void add(Track t)
	{
	}

	public void remove()
	{
	}

	public Vector getEvents()
	{
		return events;
	}

	/**
	 * A play event at this group's beat must be selected. A play event starting at another beat is
	 * skipped unless it is the only child, and then the result is false. Any other child must be
	 * selected. With no children the result is true, which is why getSelected checks for an empty
	 * list first.
	 */
	public boolean childrenAllSelected()
	{
		for (int xi=0;xi<events.size();xi++)
		{
			if (events.elementAt(xi) instanceof IMPSPlayEvent)
			{
				if (((IMPSPlayEvent)events.elementAt(xi)).getBeat()==beat)
				{
					if (!((IMPSEvent)events.elementAt(xi)).getSelected())
					{
						return false;
					}
				}
				else
				{
					if (events.size()==1)
						return false;
				}
			}
			else
				if (!((IMPSEvent)events.elementAt(xi)).getSelected())
					return false;
		}

		return true;
	}

	public boolean getSelected()
	{
		if (selected)
			return true;

		if (events.size()==0)
			return false;

		if (!childrenAllSelected())
			return false;

		// Caching true here means later calls return at the first check, so the group is appended
		// to the song's selection only once until selected is reset.
		selected=true;
		track.getSong().getSelection().addElement(this);

		return true;
	}

	public boolean isExistingPlay()
	{
		for (int xi=0;xi<events.size();xi++)
			if (events.elementAt(xi) instanceof IMPSPlayEvent)
				return true;
		return false;
	}

	public boolean isExistingLoopback()
	{
		for (int xi=0;xi<events.size();xi++)
			if (events.elementAt(xi) instanceof IMPSLoopbackEvent)
				return true;
		return false;
	}

	public boolean isExistingBLen()
	{
		for (int xi=0;xi<events.size();xi++)
			if (events.elementAt(xi) instanceof IMPSBLenEvent)
				return true;
		return false;
	}

	public boolean addEvent(IMPSEvent evt)
	{
		if (events.indexOf(evt)!=-1)
			return false;

		if (track.getSong().getSystemTrack()==track)
		{
			int leftc=0;
			int rightc=0;

			for (int i=0;i<events.size();i++)
			{
				IMPSEvent current=(IMPSEvent)events.elementAt(i);
				Rectangle r=current.getActiveArea(beat);

				// An existing child goes in the right column if its active area starts past x=1 or
				// is wider than half the component; otherwise it goes in the left column.
				if (r.x>1 || r.width>current.getSize().width/2)
				{
					rightc++;
				}
				else
				{
					leftc++;
				}
			}
			int row;
			// The new event's row is the count of its column. With two children already on the
			// left, a new left event gets row 2, an offset of 2*BEATtrackheight, and the track
			// grows to 3 rows if getMultiple is below that.
			if (evt.getActiveArea(beat).x>1)
			{
				row=rightc;
			}
			else
			{
				row=leftc;
			}

			// The event is counted in its row, and removeEvent takes it off that count again.
			track.eventCount[row]++;
			if (track.getMultiple()<(row+1))
				track.setHeight(row+1);

			evt.setVOffset(beat,row*BeatTrack.BEATtrackheight);
		}
		// Adding to the last bar of four beats grows the song by one bar. With 16 beats and beat
		// 13, 13/4+1 equals 16/4, so the song becomes (3+2)*4 = 20 beats.
		if (beat/4+1==getTrack().getSong().getNumberOfBeats()/4)
		{
			getTrack().getSong().setNumberOfBeats((beat/4+2)*4);
		}

		// Duplicates were rejected above. The child records this group as its multi.
		events.addElement(evt);
		evt.setMulti(this);
		return true;
	}

	public void removeEvent(IMPSEvent evt)
	{
		events.removeElement(evt);

		if (track.getSong().getSystemTrack()==track)
		{
			// The row comes back from the offset set in addEvent. When that row's count reaches
			// zero, the height shrinks to the row number; emptying row 2 sets the height to 2.
			int row=evt.getVOffset(beat)/BeatTrack.BEATtrackheight;
			track.eventCount[row]--;
			if (track.eventCount[row]==0)
				track.setHeight(row);
		}
		this.repaint();
	}

	public void updatePlayEvent()
	{
		for (int i=0;i<events.size();i++)
		{
			// Only play events that start at this group's beat are refreshed.
			if (events.elementAt(i) instanceof IMPSPlayEvent)
			{
				IMPSPlayEvent current=(IMPSPlayEvent)events.elementAt(i);
				if (current.getBeat()==beat)
				{
					current.updateEvents();
				}
			}
		}
	}

	public int getNumberOfEvents()
	{
		return events.size();
	}

	public IMPSEvent elementAt(int index)
	{
		return (IMPSEvent)events.elementAt(index);
	}

	public int getBeat()
	{
		return beat;
	}

	public void save(int beatno,OutputStream file)throws
		IOException
	{
		if (events.size()>0)
		{
			// On the system track, loopback children are written first and all other children
			// after them, whatever order they were added in. Other tracks write the children in
			// list order.
			if (track==track.getSong().getSystemTrack())
			{
				for (int i=0;i<events.size();i++)
				{
					if (events.elementAt(i) instanceof IMPSLoopbackEvent)
					{
						((IMPSEvent)events.elementAt(i)).save(beatno,file);
					}
				}

				for (int i=0;i<events.size();i++)
				{
					if (events.elementAt(i) instanceof IMPSLoopbackEvent)
					{
					}
					else
					{
						((IMPSEvent)events.elementAt(i)).save(beatno,file);
					}
				}
			}
			else
			{
				for (int i=0;i<events.size();i++)
				{
					((IMPSEvent)events.elementAt(i)).save(beatno,file);
				}
			}
		}
	}

	public void preSave(int beatno,OutputStream file)throws
		IOException
	{
		if (events.size()>0)
		{
			for (int i=0;i<events.size();i++)
			{
				((IMPSEvent)events.elementAt(i)).preSave(beatno,file);
			}
		}
	}

	public void postSave(int beatno,OutputStream file)throws
		IOException
	{
		if (events.size()>0)
		{
			for (int i=0;i<events.size();i++)
			{
				((IMPSEvent)events.elementAt(i)).postSave(beatno,file);
			}
		}
	}

	public int layoutSave(int beatno)
	{
		int x=0;
		if (events.size()>0)
		{
			for (int i=0;i<events.size();i++)
			{
				// Sums the children's counts; a loopback child adds 1.
				x+=((IMPSEvent)events.elementAt(i)).layoutSave(beatno);
			}
		}
		return x;
	}

	public int layoutPreSave(int beatno)
	{
		int x=0;
		if (events.size()>0)
		{
			for (int i=0;i<events.size();i++)
			{
				x+=((IMPSEvent)events.elementAt(i)).layoutPreSave(beatno);
			}
		}
		return x;
	}

	public int layoutPostSave(int beatno)
	{
		int x=0;
		if (events.size()>0)
		{
			for (int i=0;i<events.size();i++)
			{
				x+=((IMPSEvent)events.elementAt(i)).layoutPostSave(beatno);
			}
		}
		return x;
	}

	public void refresh()
	{
		repaint();
	}

	public void paint(Graphics g)
	{
		paint(g,beat);
	}

	public void paint(Graphics g,int beatno)
	{
		// The beat track skips the parent's painting.
		if (track!=track.getSong().getBeatTrack())
			super.paint(g,beatno);

		int beat_x_coord=track.getSong().getBeatTrack().
				   getBeatXCoord(beatno);

		Dimension d = getSize();
		// getSelected can add this group to the song's selection even from inside paint.
		if (this.getSelected())
			g.setColor(Color.black);
		else
			if (track.getSong().getSystemTrack()==track)
				g.setColor(Color.lightGray);
			else
				g.setColor(Color.white);
		g.fillRect(beat_x_coord+1,0,d.width-1, d.height-1);

		// Children are painted in list order over the background, so later ones land on top.
		if (events.size()>0)
		{
			for (int i=0;i<events.size();i++)
			{
				((IMPSEvent)events.elementAt(i)).paint(g,beatno);
			}
		}
	}

	public void processMouseMotionEvent(MouseEvent evt)
	{
		// Mouse motion is ignored while the song plays, loads, or a file operation runs.
		if (IMPSSong.isPlaying())
			return;
		if (Editor.performingFileOp)
			return;
		if (IMPSSong.isLoading())
			return;

		if (evt.getID()==MouseEvent.MOUSE_DRAGGED && !evt.isMetaDown())
		{
			// A drag without the meta button scrolls the edit view. Other motion goes to the
			// last-listed child whose active area spans the x position; the y position is not
			// checked here.
			Editor.getCurrentSong().editscroll.processMouseMotionEvent(evt);
		}
		else
		{
			if (events.size()>0)
			{
				for (int i=events.size()-1;i>=0;i--)
				{
					IMPSEvent current=(IMPSEvent)events.elementAt(i);
					Rectangle r=current.getActiveArea(beat);

					if (evt.getX()>=r.x)
					{
						if (evt.getX()<=r.x+r.width)
						{
							current.processMouseMotionEvent(evt);
							break;
						}
					}
				}
			}
		}
	}

	public void processMouseEvent(MouseEvent evt)
	{
		if (IMPSSong.isPlaying())
			return;
		if (Editor.performingFileOp)
			return;

		if (evt.getID()==MouseEvent.MOUSE_PRESSED
			&& Options.scrollonclick==true)
		{
			track.getSong().scrollToBeat(beat);
		}

		if (Editor.isPopupTrigger(evt))
		{
			doPopup();

			getTrack().getSong().popup.show(this, evt.getX(),evt.getY());
		}
		else
		{
			if (track==track.getSong().getBeatTrack())
			{
				if (evt.getID()==MouseEvent.MOUSE_PRESSED)
				{
					// On the beat track a press selects beats: Control keeps the existing
					// selection and Shift selects a range.
					if (!evt.isControlDown())
						track.getSong().clearSelection();
					if (evt.isShiftDown())
						track.getSong().rangeBeatSelection(beat);
					else
						track.getSong().addBeatSelection(beat);
				}
			}
			else
			{
				if (events.size()>0)
				{
					// The search runs from the end, so the child painted last, and on top, is hit
					// first.
					for (int i=events.size()-1;i>=0;i--)
					{
						IMPSEvent current=(IMPSEvent)events.elementAt(i);
						Rectangle r=current.getActiveArea(beat);

						if (evt.getX()>=r.x)
						{
							if (evt.getX()<=r.x+r.width
								&& evt.getY()>=r.y
								&& evt.getY()<=r.y+r.height)
							{
								current.processMouseEvent(evt,beat);
								return;
							}
						}
					}
				}

				// A plain double-click that hits no child adds a new event at this beat and clears
				// the selection.
				if (evt.getID()==MouseEvent.MOUSE_CLICKED
					&& !evt.isMetaDown()
					&& !evt.isAltDown())
				{
					if (evt.getClickCount()==2)
					{
						this.create();
						track.getSong().clearSelection();
					}
				}

				super.processMouseEvent(evt);
			}
		}
	}

	private void create()
	{
		this.create(null,IMPSPlayEvent.C_PLAY);
	}

	/**
	 * On the system track this makes a loopback, unless one exists already. The beat track gets
	 * nothing, and other tracks get a play event of the given type. With a command, the AddEdit is
	 * queued to run as part of it; otherwise it runs at once.
	 */
	private void create(AtomicMultiEdit command,int type)
	{
		Vector evt=new Vector(1);

		if (track==track.getSong().getSystemTrack())
		{
			if (isExistingLoopback())
				return;

			// The two-argument constructor is used so the event is not inserted into tmppointer's
			// system track; AddEdit does the insertion instead.
			evt.addElement(new IMPSLoopbackEvent(beat,false));
		}
		else
		{
			if (track==track.getSong().getBeatTrack())
				return;

			evt.addElement(new IMPSPlayEvent(track,beat,type));
		}

		Edit addcommand=new AddEdit(track,evt);
		if (command==null)
		{
			addcommand.run();
		}
		else
		{
			command.edits.addElement(addcommand);
		}
	}


	private void doPopup()
	{
		PopupMenu popup = new PopupMenu();
		getTrack().getSong().popup=popup;

		Vector selection=track.getSong().getSelection();

		// Holds one sample instance for each distinct class among the selected non-group events.
		// Type-specific menu entries appear only when there is exactly one such class.
		Vector selevttypes=new Vector(1,1);

		for (int xi=0;xi<selection.size();xi++)
		{
			Object current=selection.elementAt(xi);

			if (!(current instanceof IMPSMultiEvent))
			{
				boolean exists=false;
				for (int xj=0;xj<selevttypes.size();xj++)
				{
					if (current.getClass()==
						selevttypes.elementAt(xj).getClass())
					{
						exists=true;
						break;
					}
				}
				if (exists==false)
				{
					selevttypes.addElement(current);
				}
			}
		}

		if (selevttypes.size()==1)
		{
			Object current=selevttypes.elementAt(0);

			if (!(current instanceof Integer))
				((IMPSEvent)current).addToPopupStart(popup,beat);
		}

		this.addToPopupStart(popup,beat);

		MenuItem del;
		popup.add(del=new MenuItem("Delete events"));
		del.addActionListener(this);
		if (selevttypes.size()==0)
			del.setEnabled(false);

		// Beat insert and delete are offered when the selection is a single group or has other
		// than exactly one item, including when it is empty.
		if ((selection.size()==1 && selection.elementAt(0) instanceof IMPSMultiEvent)
			|| (selection.size()!=1))
		{
			popup.addSeparator();

			MenuItem mi;

			popup.add(mi=new MenuItem("Insert Beat(s)"));
			mi.addActionListener(this);

			MenuItem del2;
			popup.add(del2=new MenuItem("Delete Beat(s)"));
			del2.addActionListener(this);
		}


		if (selevttypes.size()==1)
		{
			Object current=selevttypes.elementAt(0);

			if (!(current instanceof Integer))
				((IMPSEvent)current).addToPopupEnd(popup);
		}

		Editor.workarea.add(popup);
	}

	/**
	 * Checks whether each selected item, or its group, lies on the system track. A mix of system
	 * and other tracks adds nothing. System-track items get Loopback, Beat Length Event and a
	 * disabled Jump. Otherwise the play entries appear only when every selected item is a group,
	 * which includes an empty selection.
	 */
	public void addToPopupStart(PopupMenu p)
	{
		Vector selection=track.getSong().getSelection();

		boolean found_system=false;
		boolean found_other=false;
		boolean onlymulti=true;

		for (int xi=0;xi<selection.size();xi++)
		{
			if (selection.elementAt(xi) instanceof IMPSMultiEvent)
			{
				if (((IMPSMultiEvent)selection.elementAt(xi)).getTrack()==
					track.getSong().getSystemTrack())
				{
					found_system=true;
				}
				else
				{
					found_other=true;
				}
			}
			else
			{
				IMPSMultiEvent x=((IMPSEvent)selection.elementAt(xi)).getMulti();
				if (x.getTrack()==track.getSong().getSystemTrack())
				{
					found_system=true;
				}
				else
				{
					found_other=true;
				}
				onlymulti=false;
			}

			if (found_system && found_other)
				return;
		}

		if (found_system)
		{
			Menu m;

			p.add(m=new Menu("Add Event"));

			MenuItem mi;

			m.add(mi=new MenuItem("Loopback"));
			mi.addActionListener(this);
			if (isExistingLoopback())
				mi.setEnabled(false);

			MenuItem bm;

			m.add(bm=new MenuItem("Beat Length Event"));
			bm.addActionListener(this);
			// Beat Length Event is enabled only at beat 0, and only when no such event exists yet.
			if (isExistingBLen() || beat>=1)
			{
				bm.setEnabled(false);
			}

			MenuItem am;
			m.add(am=new MenuItem("Jump"));
			am.addActionListener(this);
			am.setEnabled(false);

			p.addSeparator();
		}
		else
			if (onlymulti)
		{
			Menu m;

			p.add(m=new Menu("Add Event"));

			MenuItem mi;

			m.add(mi=new MenuItem("Play"));
			mi.addActionListener(this);

			MenuItem m1;

			m.add(m1=new MenuItem("Play Once"));
			m1.addActionListener(this);

			MenuItem mm;
			m.add(mm=new MenuItem("Needed By"));
			mm.addActionListener(this);

			p.addSeparator();
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals("Insert Beat(s)"))
		{
			InsertBeatsBox f=new InsertBeatsBox(Editor.editor);

			int nofbeats=f.result;

			// The dialog's result is read right after it is built; a positive count inserts that
			// many beats at this group's beat.
			if (nofbeats>0)
			{
				new CreateEdit(getTrack().getSong(),
											this.getBeat(),nofbeats).run();
			}

			track.getSong().clearSelection();
		}
		else
			if (e.getActionCommand().equals("Delete Beat(s)"))
		{

			Vector selection=track.getSong().getSelection();

			// Builds an ascending list of the selected groups' beats with no repeats. Selecting
			// beats 5, 2 and 7 gives [5], then [2,5] (2 is at most 5, so it goes in at index 0),
			// then [2,5,7] (7 exceeds both, so it goes in at index 2 on the last pass).
			Vector selbeats=new Vector();

			for (int i=0;i<selection.size();i++)
			{
				Object current=selection.elementAt(i);

				if (current instanceof IMPSMultiEvent)
				{
					int selbeat=
						((IMPSMultiEvent)current).getBeat();

					if (selbeats.indexOf(new Integer(selbeat))==-1)
					{
						int index=0;

						if (selbeats.size()!=0)
						{
							for (int x=0;x<selbeats.size();x++)
							{
								if (selbeat>((Integer)selbeats.elementAt(x)).intValue())
									index++;

								if (selbeat<=((Integer)selbeats.elementAt(x)).intValue()
									||
									x==selbeats.size()-1
									)
								{
									selbeats.insertElementAt(new Integer(selbeat),index);
									// Setting x to the size ends the loop once the beat has been
									// inserted.
									x=selbeats.size();
								}
							}
						}
						else
						{
							selbeats.insertElementAt(new Integer(selbeat),
													 0);
						}

					}
				}
			}

			AtomicMultiEdit delcommand=new AtomicMultiEdit(this.getTrack().getSong());

			int xi2=-1;

			// walk backwards and delete each run of consecutive selected beats
			for (int xi=this.getTrack().getSong().getNumberOfBeats()-1;
				 xi>=0;
				 xi--)
			{
				// With beats 3, 4, 5 and 8 selected, this queues DeleteEdit(8,1) and then
				// DeleteEdit(3,3). Runs are queued from the highest down, so each start beat lies
				// below every run queued before it.
				if (selbeats.indexOf(new Integer(xi))>-1)
				{
					xi2=xi;

					while (selbeats.indexOf(new Integer(xi))>-1)
						xi--;

					xi++;

					delcommand.edits.addElement
						(new DeleteEdit(this.getTrack().getSong(),xi,xi2-xi+1));
				}
			}

			delcommand.run();

			track.getSong().clearSelection();
		}
		else
			if (e.getActionCommand().equals("Delete events"))
		{
			// Delete, Cut, Copy and Paste are passed on as a new ACTION_PERFORMED event dispatched
			// to the editor's matching menu component.
			ActionEvent ev=new ActionEvent(Editor.edit_delete,ActionEvent.ACTION_PERFORMED,e.getActionCommand());
			Editor.edit_delete.dispatchEvent(ev);
		}
		else
			if (e.getActionCommand().equals("Cut"))
		{
			ActionEvent ev=new ActionEvent(Editor.edit_cut,ActionEvent.ACTION_PERFORMED,e.getActionCommand());
			Editor.edit_cut.dispatchEvent(ev);
		}
		else
			if (e.getActionCommand().equals("Copy"))
		{
			ActionEvent ev=new ActionEvent(Editor.edit_copy,ActionEvent.ACTION_PERFORMED,e.getActionCommand());
			Editor.edit_copy.dispatchEvent(ev);
		}
		else
			if (e.getActionCommand().equals("Paste"))
		{
			ActionEvent ev=new ActionEvent(Editor.edit_paste,ActionEvent.ACTION_PERFORMED,e.getActionCommand());
			Editor.edit_paste.dispatchEvent(ev);
		}
		else
			if (e.getActionCommand().equals("Beat Length Event"))
		{
			Vector evt=new Vector(1);
			evt.addElement(new IMPSBLenEvent(this.beat));
			new AddEdit(track,evt).run();
			// The new beat length event is added first, then its properties dialog opens on that
			// same instance.
			new BLenProperties
				(Editor.editor,
				 (IMPSBLenEvent)evt.lastElement(),true);
			getTrack().getSong().clearSelection();
		}
		else
			if (e.getActionCommand().equals("Needed By"))
		{
			Vector evt=new Vector(1);
			evt.addElement(new IMPSNeededEvent(this.beat));

			new AddEdit(getTrack(),evt).run();
			getTrack().getSong().clearSelection();
		}
		else
			if (e.getActionCommand().equals("Play") ||
				e.getActionCommand().equals("Loopback") ||
				e.getActionCommand().equals("Play Once"))
		{
			// Play and Loopback use type C_PLAY. Play Once uses type C_ONCE.
			int type=IMPSPlayEvent.C_PLAY;
			if (e.getActionCommand().equals("Play"))
			{
				type=IMPSPlayEvent.C_PLAY;
			}
			if (e.getActionCommand().equals("Play Once")
				)
			{
				type=IMPSPlayEvent.C_ONCE;
			}

			Vector selection=track.getSong().getSelection();

			// When several items or a single group are selected, each selected group creates its
			// event inside one AtomicMultiEdit; items that are not groups are skipped.
			if (selection.size()!=1 || selection.elementAt(0) instanceof IMPSMultiEvent)
			{
				AtomicMultiEdit command=new AtomicMultiEdit(track.getSong());

				for (int i=0;i<selection.size();i++)
				{
					Object current=selection.elementAt(i);
					if (current instanceof IMPSMultiEvent)
					{
						((IMPSMultiEvent)current).create(command,type);
					}
				}

				command.run();
			}
			else
			{
				this.create(null,type);
			}

			getTrack().getSong().clearSelection();
		}
	}

	/**
	 * Two groups are equal when they share the track and the beat, have the same number of
	 * children, and each of the other group's children is found here through indexOf.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof IMPSMultiEvent))
			return false;

		IMPSMultiEvent p=(IMPSMultiEvent)obj;

		if (p.getTrack()!=track)
			return false;
		if (p.getBeat()!=beat)
			return false;

		if (p.events.size()!=events.size())
			return false;

		for (int i=0;i<events.size();i++)
		{
			IMPSEvent current=(IMPSEvent)p.events.elementAt(i);

			if (events.indexOf(current)==-1)
				return false;
		}

		return true;
	}
}
