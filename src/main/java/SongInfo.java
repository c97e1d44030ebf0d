import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SongInfo extends CentreDialog implements ActionListener {

	TabbedContainer infoTab;

	IMPSSong song;

	ActiveTextField title;
	ActiveTextField author;
	ActiveTextField copyright;

	Button apply;

	public SongInfo(Frame parent, IMPSSong song) {
		super(parent, "Song Info", true);

		this.song = song;

		setResizable(false);
		setBackground(Color.lightGray);

		setLayout(new BorderLayout());

		infoTab = new TabbedContainer(240, 180);
		add("Center", infoTab);

		Container info = new Panel();
		info.setLayout(new FlowLayout(FlowLayout.LEFT));
		info.add(new Label("Title:"));
		info.add(title = new ActiveTextField( song.getTitle(), 30 ));
		title.addActionListener(this);
		info.add(new Label("Author:"));
		info.add(author = new ActiveTextField( song.getAuthor(), 30 ));
		author.addActionListener(this);
		info.add(new Label("Copyright:"));
		info.add(copyright = new ActiveTextField( song.getCopyright(), 30 ));
		copyright.addActionListener(this);

		infoTab.add(info, "Properties");

		Container buttons = new Panel();
		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT, 8, 8));

		Button ok;
		buttons.add(ok = new Button("OK"));
		ok.addActionListener(this);

		Button cancel;
		buttons.add(cancel = new Button("Cancel"));
		cancel.addActionListener(this);

		buttons.add(apply = new Button("Apply"));
		apply.addActionListener(this);
		// Starts disabled until a field fires an action event.
		apply.setEnabled(false);

		add("South", buttons);

		// For a modal dialog show blocks, so the constructor returns only after the dialog is
		// hidden.
		show();
	}

	public Insets getInsets() {
		return new Insets(30, 8, 0, 8);
	}

	public void actionPerformed(ActionEvent event) {
		// Buttons are told apart by their labels, which serve as their default action commands.
		if (event.getActionCommand().equals("Cancel")) {
			setVisible(false);
			dispose();
		} else if (event.getActionCommand().equals("OK")) {
			update();
			setVisible(false);
			dispose();
		} else if (event.getActionCommand().equals("Apply")) {
			update();
			apply.setEnabled(false);
		} else {
			apply.setEnabled(true);
		}
	}

	/**
	 * Copies all three fields, whether changed or not; a change marks the song modified.
	 */
	public void update() {
		// The comparison must run before the setters, while the song still holds its old values.
		if (!song.getTitle().equals(title.getText()) || !song.getAuthor().equals(author.getText())
			|| !song.getCopyright().equals(copyright.getText())) song.setModified(true);
		song.setTitle(title.getText());
		song.setAuthor(author.getText());
		song.setCopyright(copyright.getText());
	}
}
