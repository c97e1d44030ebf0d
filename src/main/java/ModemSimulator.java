import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * A small window showing the simulated download of each clip, with a slider for the share of
 * Options.modemspeed the line is getting.
 */
public class ModemSimulator extends CentreDialog implements AdjustmentListener
{
	private Label name = new Label();
	private ProgressIndicator progress = new ProgressIndicator(200);
	private Label speed = new Label();
	/** The share in percent, 0 to 100. */
	private Scrollbar share = new Scrollbar(Scrollbar.HORIZONTAL, 100, 10, 0, 110);

	public ModemSimulator()
	{
		super(Editor.editor, "Simulate modem", false);
		setLayout(new GridLayout(4, 1));
		add(name);
		Panel p = new Panel(new FlowLayout(FlowLayout.LEFT));
		p.add(progress);
		add(p);
		add(speed);
		add(share);
		share.addAdjustmentListener(this);
		adjustmentValueChanged(null);
	}

	/**
	 * Shows the name of the clip being loaded.
	 */
	public void setLabel(String s)
	{
		name.setText(s);
	}

	/**
	 * Shows how much of the clip has arrived, from 0 to 1.
	 */
	public void setProgress(double f)
	{
		progress.setProgress(f);
	}

	/**
	 * Returns the share of the modem speed the line is getting, 1.0 being the full speed.
	 */
	public double getNetSpeed()
	{
		return share.getValue() / 100.0;
	}

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		speed.setText(new StringBuffer("Line speed: ").append(share.getValue())
			.append("% of ").append(Options.modemSpeed()).toString());
	}
}
