/*
 * Container base class that shows a delayed tooltip bubble while the mouse is over it, and
 * optionally longer text in Editor.infobar. A mouse move starts a timer thread (run) that waits
 * one second, or not at all if a bubble closed under 100 ms earlier. The timer then shows the
 * bubble on the event thread and hides it after five seconds. All instances share one bubble:
 * help_thread, help_window, the text and the pointer position are static, and hidehelp cancels the
 * current timer and closes the window.
 */
import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Date;

public class BubbleHelpObject extends Container implements Runnable
{
	protected boolean mouseover=false;	// so that children can check
	protected boolean enabled=true;
	private String help, bighelp;
	private static Thread help_thread=null;
	private static Window help_window=null;
	/**
	 * Time the last bubble closed; a new timer started within 100 ms of it skips the one-second
	 * wait, so moving between items keeps tips quick.
	 */
	private static java.util.Date help_hidedate=null;
	/**
	 * Text of the pending or shown bubble, compared by reference so that further moves within one
	 * object do not restart its timer.
	 */
	private static String help_help=null;
	private static int help_x, help_y;
	private static boolean bubblehelpenabled=true;
	private boolean paint_on_enter=false;
	private boolean paint_on_exit=false;

	public BubbleHelpObject()
	{
		this(null,false,false);
	}

	public BubbleHelpObject(String help)
	{
		this(help,false,false);
	}

	public BubbleHelpObject(String help, String bighelp)
	{
		this(help,bighelp,false,false);
	}

	public BubbleHelpObject(String help,boolean paint_on_enter,boolean paint_on_exit)
	{
		this(help,null,paint_on_enter,paint_on_exit);
	}

	public BubbleHelpObject(String help,String bighelp,
			boolean paint_on_enter, boolean paint_on_exit)
	{
		this.help=help;
		this.bighelp=bighelp;
		this.paint_on_enter=paint_on_enter;
		this.paint_on_exit=paint_on_exit;
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	public static void setBubbleHelpEnabled(boolean bubblehelpenabled)
	{
		// Nothing happens if the setting is unchanged; otherwise any open bubble is closed before
		// switching.
		if (bubblehelpenabled == BubbleHelpObject.bubblehelpenabled)
			return;
		hidehelp();
		BubbleHelpObject.bubblehelpenabled = bubblehelpenabled;
	}

	public void setRepaint(boolean paint_on_enter,boolean paint_on_exit)
	{
		this.paint_on_enter=paint_on_enter;
		this.paint_on_exit=paint_on_exit;
	}

	public void setHelp(String help)
	{
		this.help=help;
	}

	public void setBigHelp(String bighelp)
	{
		this.bighelp=bighelp;
	}

	public String getHelp()
	{
		return help;
	}

	public String getBigHelp()
	{
		return bighelp;
	}

	public void setEnabled(boolean b)
	{
		enabled=b;
	}

	public void processMouseEvent(MouseEvent e)
	{
		// Entering resets the shared text, so the first move inside starts a fresh timer even if
		// the previous object had the same help string.
		if (e.getID()==MouseEvent.MOUSE_ENTERED && enabled) {
			if (bighelp != null)
				Editor.infobar.setInfo(bighelp);
			mouseover=true;
			BubbleHelpObject.hidehelp();
			BubbleHelpObject.help_help=null;
			if (paint_on_enter)
				this.repaint();
		} else if (e.getID()==MouseEvent.MOUSE_EXITED) {
			if (bighelp != null)
				Editor.infobar.setInfo(null);
			mouseover=false;
			BubbleHelpObject.hidehelp();
			BubbleHelpObject.help_help=null;
			if (paint_on_exit)
				this.repaint();
		} else
			super.processMouseEvent(e);
	}

	public void processMouseMotionEvent(MouseEvent e)
	{
		if (e.getID() == MouseEvent.MOUSE_MOVED && enabled) {
			if (bighelp != null)
				Editor.infobar.setInfo(bighelp);
			mouseover=true;
			if (help != BubbleHelpObject.help_help && BubbleHelpObject.bubblehelpenabled) {
				BubbleHelpObject.hidehelp();
				if (help != null) {
					BubbleHelpObject.help_thread = new Thread(this);
					BubbleHelpObject.help_help = help;
					if (BubbleHelpObject.help_thread != null)
						BubbleHelpObject.help_thread.start();
				}
			}
			// The pointer is tracked on every move, so the bubble opens 20 pixels below wherever
			// the pointer is when the timer fires.
			BubbleHelpObject.help_x = e.getX() + getLocationOnScreen().x;
			BubbleHelpObject.help_y = e.getY() + getLocationOnScreen().y;
		}
	}

	public static void hidehelp()
	{
		if (help_thread != null) {
			// interrupt() ends the timer's sleep; a timer that is no longer help_thread shows and hides
			// nothing, so no stale bubble appears.
			help_thread.interrupt();
			help_thread=null;
		}
		if (help_window != null) {
			help_window.setVisible(false);
			help_window.dispose();
			help_window=null;
			// The close time lets the next run skip its wait.
			help_hidedate=new java.util.Date();
		}
	}

	public void run()
	{
		if (!BubbleHelpObject.bubblehelpenabled)
			return;
		boolean was_quick=false;
		// For example, a timer started 50 ms after a bubble closed shows its bubble at once; one
		// started 150 ms after waits the full 1000 ms.
		if (help_hidedate != null && new Date().getTime() < help_hidedate.getTime()+100)
			was_quick=true;
		if (!was_quick) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt means hidehelp has cancelled this timer, so nothing is shown.
				return;
			}
		}
		help_hidedate=null;
		// The window is made, shown, hidden and disposed on the event thread, where hidehelp runs.
		final Thread timer=Thread.currentThread();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Shown only if this timer is still current and the pointer is still over this object.
				if (help_thread != timer || !mouseover)
					return;
				help_window=new Window(Editor.editor);
				help_window.add(new BubbleHelp(BubbleHelpObject.this.help));
				help_window.pack();
				help_window.setLocation(BubbleHelpObject.help_x ,
						                BubbleHelpObject.help_y+20);
				help_window.show();
			}
		});
		try {
			// The bubble stays up for five seconds unless it is hidden sooner.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			return;
		}
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// The bubble is hidden only if this timer is still current, so a newer timer's
				// bubble stays open.
				if (help_thread == timer)
					hidehelp();
			}
		});
	}
}
