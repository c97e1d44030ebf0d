/*
 * Keeps the program's settings in static fields, reads them from Hyperceive.ini in
 * Editor.editorpath, writes them back there, and offers a tabbed dialog for changing many of them.
 * Each dialog widget is seeded from the static fields when the dialog is built. Checkbox changes
 * and text-field actions only enable Apply, and update, run by OK or Apply, copies the widgets
 * back into the statics. Cancel or closing the window drops edits not yet applied, and settings
 * with no widget, such as toolbar_style or infobar, travel only through the file. The recent-file
 * list lives in file_prev with MAXoldfiles slots. Three directory modes decide how the directories
 * returned by the *DirIs methods react to what the *DirWas methods report.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StreamTokenizer;

public class Options extends CentreDialog implements ActionListener, ItemListener {
	/**
	 * load maps a TSTYLE value of exactly OLD to TSTYLE_OLD and any other value to TSTYLE_NEW, and
	 * save writes OLD or NEW back.
	 */
	public static final int TSTYLE_OLD = 0;
	public static final int TSTYLE_NEW = 1;

	/**
	 * Modes for the load, save and audio directories, matching the radio labels Follows user,
	 * Never changes and Set at start only. FOLLOWS lets each directory reported to a *DirWas
	 * method replace the stored directory that save writes out. FOLLOWED ignores reported
	 * directories. FLOATS keeps a session copy seeded from the stored directory at first use and
	 * updates only that copy.
	 */
	public static final int OPT_FOLLOWS = 0;
	public static final int OPT_FOLLOWED = 1;
	public static final int OPT_FLOATS = 2;

	/**
	 * Line ending written by save; load's tokenizer treats the CR LF pair as a single end of line.
	 */
	public static final String EOL = "\r\n";

	/**
	 * Number of recent-file slots. file_prev must stay exactly this long, which load and
	 * changeMaxOldFiles keep by replacing the array whenever they change the count.
	 */
	public static int MAXoldfiles = 4;
	/**
	 * Recent files, most recent first; empty slots hold null and save skips them.
	 */
	public static String file_prev[] = new String[MAXoldfiles];

    public static int toolbar_style = TSTYLE_NEW; // default
	public static boolean toolbar_blue;
    public static String editor = new String("");

	public static String audiopath = new String("");
	/**
	 * Shown in a disabled field and not copied by update, so only the AUDIODIR line of the ini
	 * file sets it.
	 */
	public static String audiodir = new String("Audio");

	/**
	 * Per-session directories used in FLOATS mode; they are never written to the ini file and stay
	 * null until a *DirIs or *DirWas call seeds them.
	 */
	private static String loaddirfloat = null, savedirfloat = null, audiodirfloat = null;
	/**
	 * Stored directories saved as SAVEDIR, LOADDIR and AUDIOLDIR; an empty string means none,
	 * which the *DirIs methods turn into null outside FLOATS mode.
	 */
	private static String loaddirectory = new String(""), savedirectory = new String(""), audiodirectory = new String("");
	/**
	 * Directory modes, zero and so OPT_FOLLOWS until load or update sets them.
	 */
	private static int loaddiropts, savediropts, audiodiropts;
	/**
	 * Set by the first saveDirIs, loadDirIs or audioDirIs call and never cleared, so in FLOATS
	 * mode only that first call reads the stored directory.
	 */
	private static boolean saved, loaded, audioed;

	/**
	 * Settings with no dialog widget, such as infobar, scrollonclick, autojump and
	 * showkeysonstart, are not touched by update, though load and save still carry them.
	 */
	public static boolean playstartupsound = true;
	public static boolean nourltest = true;
	public static boolean checkclips = true;
	public static boolean storeclipnames;
	public static boolean trimblankbars;
	public static boolean overwriteexample;
	public static boolean saveexample = true;
	public static boolean queryrevert = true;
	public static boolean beatsasbars = true;
	public static boolean warnsamplerate = true;
	public static boolean autoscroll = true;
	public static boolean scrollonclick;
	public static boolean fudgepopups;
	public static boolean infobar;
	public static boolean bubblehelp = true;
	public static boolean showkeysonstart = true;
	/**
	 * Formatted for display by modemSpeed; the default prints as 28k8.
	 */
	public static double modemspeed = 28.8;
	public static boolean autosave = true;
	public static boolean autosaveprompt;
	public static int autosavetime = 600;			// seconds
	public static boolean autojump;
	public static boolean copyapplet = true;
	public static String exampleleaf = new String("Example.html");

	/**
	 * Widget fields take their text from the statics as the instance is created, so a dialog shows
	 * the values current at construction and does not follow later static changes.
	 */
	private ActiveTextField _audiopath = new ActiveTextField(audiopath, 45);
	private ActiveTextField _editor = new ActiveTextField(editor, 35);
	private ActiveTextField _audiodir = new ActiveTextField(audiodir, 45);
	private ActiveTextField _exampleleaf = new ActiveTextField(exampleleaf, 17);
	private ActiveTextField _loaddirectory = new ActiveTextField(loaddirectory, 30);
	private ActiveTextField _savedirectory = new ActiveTextField(savedirectory, 30);
	private ActiveTextField _audiodirectory = new ActiveTextField(audiodirectory, 30);
    /**
     * MAXoldfiles as text to seed the integer field; update parses it back and resizes the list.
     */
    private String _maxoldfilesstring = new String(new Integer(MAXoldfiles).toString());
    private IntegerTextField _maxoldfiles = new IntegerTextField(_maxoldfilesstring);
	private Checkbox _playstartupsound, _warnsamplerate, _storeclipnames, _trimblankbars,
					_overwriteexample, _saveexample, _copyapplet, _nourltest, _checkclips, _bubblehelp,
					_fudgepopups, _infobar, _autosave, _autosaveprompt;
	/**
	 * Seeds the field with autosavetime in seconds; update parses it back with Integer.parseInt.
	 */
	private String _autosavetimestring = new String(new Integer(autosavetime).toString());
	private IntegerTextField _autosavetime = new IntegerTextField(_autosavetimestring);
	private Checkbox _autojump;
	private Checkbox _loadoptfollows, _loadoptfollowed, _loadoptfloats,
					_saveoptfollows, _saveoptfollowed, _saveoptfloats,
					_audiooptfollows, _audiooptfollowed, _audiooptfloats;
	private Checkbox _beatsasbars, _queryrevert, _autoscroll;
	private TabbedContainer optcontainer;
	/**
	 * Enabled by any widget change and disabled again once Apply has copied the values.
	 */
	private Button apply;

	/**
	 * Moves fname to the front of the recent list and shifts the entries that were ahead of it
	 * down one. If it is not in the list, everything shifts and the last entry falls off. For
	 * example, [a,b,c,d] with c gives [c,a,b,d], while e gives [e,a,b,c]. fname must be
	 * non-null once the list has an entry.
	 */
	public static void addFile(String fname) {
		// Scanning from the end down means a match at i is moved to slot 0 before slot 0 is
		// tested, so the i == 0 case then finds fname there and skips the full shift.
		for (int i = MAXoldfiles - 1; i >= 0; i--) {
			if (i == 0) {
				if (Options.file_prev[0] == null || fname.compareTo(Options.file_prev[0]) != 0) {
					// No match anywhere: every entry moves down one, the last drops off, and fname
					// goes in front.
					for (int j = MAXoldfiles - 1; j > 0; j--) Options.file_prev[j] = Options.file_prev[j - 1];
					Options.file_prev[0] = fname;
				}
			} else {
				if (Options.file_prev[i] != null && fname.compareTo(Options.file_prev[i]) == 0) {
					for (int j = i; j > 0; j--) Options.file_prev[j] = Options.file_prev[j - 1];
					Options.file_prev[0] = fname;
				}
    		}
    	}
    	// Called whether or not the list changed.
    	Editor.updatePrevFiles();
    }

	/**
	 * Records a directory the user chose for saving. In FOLLOWS mode it becomes the stored
	 * savedirectory written by save; in FLOATS mode only the session copy changes; in FOLLOWED
	 * mode, or for null, nothing changes.
	 */
	public static void saveDirWas(String dir) {
		if (Options.savediropts == Options.OPT_FOLLOWS && dir != null) Options.savedirectory = dir;
		if (Options.savediropts == Options.OPT_FLOATS && dir != null) savedirfloat = dir;
	}

	/**
	 * Same rules as saveDirWas, applied to the load directory.
	 */
	public static void loadDirWas(String dir) {
		if (Options.loaddiropts == Options.OPT_FOLLOWS && dir != null) Options.loaddirectory = dir;
		if (Options.loaddiropts == Options.OPT_FLOATS && dir != null) loaddirfloat = dir;
	}

	/**
	 * Same rules as saveDirWas, applied to the audio directory.
	 */
	public static void audioDirWas(String dir) {
		if (Options.audiodiropts == Options.OPT_FOLLOWS && dir != null) Options.audiodirectory = dir;
		if (Options.audiodiropts == Options.OPT_FLOATS && dir != null) audiodirfloat = dir;
	}

	/**
	 * Returns the directory to start a save dialog in. Outside FLOATS mode it is savedirectory, or
	 * null when that is empty. In FLOATS mode the first call seeds savedirfloat from savedirectory
	 * unless saveDirWas already set it, and every call returns savedirfloat. For example, with
	 * savedirectory "songs" in FLOATS mode, the first call returns "songs"; after
	 * saveDirWas("tmp") the next call returns "tmp" while savedirectory stays "songs".
	 */
	public static String saveDirIs() {
		String dir = null;
		// dir reads the stored directory unless FLOATS mode has already been used once.
		if (Options.savediropts != Options.OPT_FLOATS || !Options.saved) dir = Options.savedirectory;
		if (Options.savediropts == Options.OPT_FLOATS && savedirfloat == null) savedirfloat = dir;
		Options.saved = true;
		if (dir != null && dir.compareTo("") == 0) dir = null;
		return Options.savediropts == Options.OPT_FLOATS ? savedirfloat : dir;
	}

	/**
	 * Same rules as saveDirIs, using the load directory, its session copy and the loaded flag.
	 */
	public static String loadDirIs() {
		String dir = null;
		if (Options.loaddiropts != Options.OPT_FLOATS || !Options.loaded) dir = Options.loaddirectory;
		if (Options.loaddiropts == Options.OPT_FLOATS && loaddirfloat == null) loaddirfloat = dir;
		Options.loaded = true;
		if (dir != null && dir.compareTo("") == 0) dir = null;
		return Options.loaddiropts == Options.OPT_FLOATS ? loaddirfloat : dir;
	}

	/**
	 * Same rules as saveDirIs, using the audio directory, its session copy and the audioed flag.
	 */
	public static String audioDirIs() {
		String dir = null;
		if (Options.audiodiropts != Options.OPT_FLOATS || !Options.audioed) dir = Options.audiodirectory;
		if (Options.audiodiropts == Options.OPT_FLOATS && audiodirfloat == null) audiodirfloat = dir;
		Options.audioed = true;
		if (dir != null && dir.compareTo("") == 0) dir = null;
		return Options.audiodiropts == Options.OPT_FLOATS ? audiodirfloat : dir;
	}

	/**
	 * Builds four tabs, General, Save, Publish and Paths, each a left-flowing panel, plus an OK,
	 * Cancel and Apply row along the bottom. Every checkbox reports to itemStateChanged and every
	 * text field and button to actionPerformed, so any checkbox change or action from a text field
	 * enables Apply.
	 */
	public Options(Frame parent) {
		super(parent, "Options", true);

		setResizable(false);
		setBackground(Color.lightGray);
		setLayout(new BorderLayout());
		optcontainer = new TabbedContainer(350, 400);
		add("Center", optcontainer);
		Panel p = new Panel(); // general options
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.setSize(100, 100);

		p.add(_bubblehelp = new Checkbox("Bubblehelp (\"Tool Tips\")", bubblehelp));
		_bubblehelp.addItemListener(this);

		p.add(_beatsasbars = new Checkbox("Use \"bar n, beat m\" (bar numbers only in beat track)", beatsasbars));
		_beatsasbars.addItemListener(this);

		p.add(new Label("Audio clip editor :         "));
		p.add(_editor);
		_editor.addActionListener(this);
		Button button;
		p.add(button = new Button("Browse ..."));
		button.addActionListener(this);

		p.add(_warnsamplerate = new Checkbox("Warn about invalid sample rates", warnsamplerate));
		_warnsamplerate.addItemListener(this);
		p.add(_autoscroll = new Checkbox("Autoscroll during playback", autoscroll));
		_autoscroll.addItemListener(this);
		p.add(_playstartupsound = new Checkbox("Play startup sound", playstartupsound));
		_playstartupsound.addItemListener(this);

		p.add(new Label("Audio directory :"));
		p.add(_audiodir);
		_audiodir.addActionListener(this);
		// The field shows audiodir but cannot be edited, and update does not copy it back.
		_audiodir.setEnabled(false);
		Button modembutton;
		p.add(modembutton = new Button("Configure modem simulation ..."));
		modembutton.addActionListener(this);
		modembutton.setEnabled(false);

		optcontainer.add(p, "General");

		p = new Panel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(new Label("Maximum recent songs on File menu :"));
		p.add(_maxoldfiles);
		_maxoldfiles.addActionListener(this);

		p.add(_checkclips = new Checkbox("Ensure audio clips accessible on save", checkclips));
		_checkclips.addItemListener(this);

		p.add(_autosave = new Checkbox("Autosave every", autosave));
		_autosave.addItemListener(this);
		p.add(_autosavetime);
		_autosavetime.addActionListener(this);
		p.add(new Label("secs"));

		p.add(_autosaveprompt = new Checkbox("Prompt on error", autosaveprompt));
		_autosaveprompt.addItemListener(this);

		p.add(_queryrevert = new Checkbox("Query revert to saved", queryrevert));
		_queryrevert.addItemListener(this);

		optcontainer.add(p, "Save");

		p = new Panel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.setSize(100, 100);

		p.add(_storeclipnames = new Checkbox("Store clip names in file", storeclipnames));
		_storeclipnames.addItemListener(this);

		p.add(_trimblankbars = new Checkbox("Trim blank bars from end of song", trimblankbars));
		_trimblankbars.addItemListener(this);

		p.add(_saveexample = new Checkbox("Save example HTML file", saveexample));
		_saveexample.addItemListener(this);

		p.add(new Label("Leafname of example HTML file :"));
		p.add(_exampleleaf);
		_exampleleaf.addActionListener(this);

		p.add(_overwriteexample = new Checkbox("Always overwrite example HTML file", overwriteexample));
		_overwriteexample.addItemListener(this);

		p.add(_copyapplet = new Checkbox("Copy applet files", copyapplet));
		_copyapplet.addItemListener(this);

		optcontainer.add(p, "Publish");

		p = new Panel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.setSize(100, 100);

		p.add(new Label("Audio File Search Path :"));
		p.add(_audiopath);
		_audiopath.addActionListener(this);

		p.add(new Label("File dialogue persistent directory behaviour :"));

		p.add(new Label("Load directory : "));
		p.add(_loaddirectory);
		_loaddirectory.addActionListener(this);
		// Each trio of radio boxes shares one new CheckboxGroup, which the second and third fetch
		// through getCheckboxGroup, so only one box per directory can be on; the box matching the
		// current mode starts checked.
		p.add(_loadoptfollows = new Checkbox("Follows user",
			new CheckboxGroup(), loaddiropts == OPT_FOLLOWS));
		_loadoptfollows.addItemListener(this);
		p.add(_loadoptfollowed = new Checkbox("Never changes",
			_loadoptfollows.getCheckboxGroup(), loaddiropts == OPT_FOLLOWED));
		_loadoptfollowed.addItemListener(this);
		p.add(_loadoptfloats = new Checkbox("Set at start only",
			_loadoptfollows.getCheckboxGroup(), loaddiropts == OPT_FLOATS));
		_loadoptfloats.addItemListener(this);

		p.add(new Label("Save directory : "));
		p.add(_savedirectory);
		_savedirectory.addActionListener(this);
		p.add(_saveoptfollows = new Checkbox("Follows user",
			new CheckboxGroup(), savediropts == OPT_FOLLOWS));
		_saveoptfollows.addItemListener(this);
		p.add(_saveoptfollowed = new Checkbox("Never changes",
			_saveoptfollows.getCheckboxGroup(), savediropts == OPT_FOLLOWED));
		_saveoptfollowed.addItemListener(this);
		p.add(_saveoptfloats = new Checkbox("Set at start only",
			_saveoptfollows.getCheckboxGroup(), savediropts == OPT_FLOATS));
		_saveoptfloats.addItemListener(this);

		p.add(new Label("Audio file dir :    "));
		p.add(_audiodirectory);
		_audiodirectory.addActionListener(this);
		p.add(_audiooptfollows = new Checkbox("Follows user",
			new CheckboxGroup(), audiodiropts == OPT_FOLLOWS));
		_audiooptfollows.addItemListener(this);
		p.add(_audiooptfollowed = new Checkbox("Never changes",
			_audiooptfollows.getCheckboxGroup(), audiodiropts == OPT_FOLLOWED));
		_audiooptfollowed.addItemListener(this);
		p.add(_audiooptfloats = new Checkbox("Set at start only",
			_audiooptfollows.getCheckboxGroup(), audiodiropts == OPT_FLOATS));
		_audiooptfloats.addItemListener(this);

		optcontainer.add(p, "Paths");

		Panel p2 = new Panel();
		p2.setLayout(new FlowLayout(FlowLayout.RIGHT, 8, 8));
		Button cmd;
		cmd = new Button("OK");
		cmd.addActionListener(this);
		p2.add(cmd);
		cmd = new Button("Cancel");
		cmd.addActionListener(this);
		p2.add(cmd);
		apply = new Button("Apply");
		apply.addActionListener(this);
		// Starts disabled because nothing has been edited yet.
		apply.setEnabled(false);
		p2.add(apply);
		// Needed for processWindowEvent to receive the window-closing event.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		add("South", p2);
	}

	/**
	 * Formats modemspeed with the unit letter in place of the decimal point and drops an all-zero
	 * fraction. Values above 1024 are divided by 1024 and use M; others use k. For example 28.8
	 * gives "28k8", 56.0 gives "56k", and 1536 becomes 1.5 and so "1M5".
	 */
	public static String modemSpeed() {
		String s;
		int units;
		if (modemspeed > 1024) {
			s = new Double(modemspeed / 1024).toString();
			units = 'M';
		} else {
			s = new Double(modemspeed).toString();
			units = 'k';
		}
		if (s.indexOf('.') > -1) {
			boolean z = true;
			// z stays true only when every digit after the point is 0, as in "56.0".
			for (int i = s.indexOf('.') + 1; i < s.length() && z; i++) if (s.charAt(i) != '0') z = false;
			if (z)
				s = new StringBuffer(s.substring(0, s.indexOf('.'))).append((char)units).toString();
			else s = new StringBuffer(s.substring(0, s.indexOf('.'))).append((char)units).append(s.substring(s.indexOf('.') + 1)).toString();
		} else
			s = new StringBuffer(s).append((char)units).toString();
		return s;
	}

	public void show() {
		// Sizes the dialog to its components' preferred sizes before showing it.
		pack();
		super.show();
	}

	/**
	 * Any checkbox toggle, even one back to the stored value, enables Apply; nothing is copied
	 * until update runs.
	 */
	public void itemStateChanged(ItemEvent event) {
		apply.setEnabled(true);
	}

	/**
	 * Dispatches on the action command, which for these buttons is their label. Browse fills only
	 * the editor field. OK copies and closes. Cancel closes without copying, though values from an
	 * earlier Apply remain. Apply copies and disables itself. Any other command, such as one from
	 * a text field, just enables Apply.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().equals("Browse ...")) {
			FileDialog file = new FileDialog(Editor.editor, "Locate Editing Program", FileDialog.LOAD);
			file.show();
			// A null file or directory means the file dialog was cancelled, so the field keeps its
			// text.
			if (file.getFile() != null && file.getDirectory() != null) {
				apply.setEnabled(true);
				// The path is the directory text followed directly by the file name, with no
				// separator added here.
				_editor.setText(new StringBuffer(file.getDirectory()).append(file.getFile()).toString());
			}
		} else if (event.getActionCommand().equals("OK")) {
			update();
			setVisible(false);
			dispose();
		} else if (event.getActionCommand().equals("Cancel")) {
			setVisible(false);
			dispose();
		} else if (event.getActionCommand().equals("Apply")) {
			apply.setEnabled(false);
			update();
		} else {
			apply.setEnabled(true);
		}
	}

	/**
	 * Copies the widgets into their static fields. Text fields are copied as they stand. Bubble
	 * help and the bar-and-beat display call out to BubbleHelpObject and Editor only when their
	 * value actually changes. Each radio trio sets its mode from whichever box is checked, and if
	 * none is, the mode is kept.
	 */
	public void update() {
		if (audiopath.compareTo(_audiopath.getText()) != 0) audiopath = _audiopath.getText();
		if (editor.compareTo(_editor.getText()) != 0) editor = _editor.getText();
		if (exampleleaf.compareTo(_exampleleaf.getText()) != 0) exampleleaf = _exampleleaf.getText();

		if (savedirectory.compareTo(_savedirectory.getText()) != 0) savedirectory = _savedirectory.getText();
		if (audiodirectory.compareTo(_audiodirectory.getText()) != 0) audiodirectory = _audiodirectory.getText();
		if (loaddirectory.compareTo(_loaddirectory.getText()) != 0) loaddirectory = _loaddirectory.getText();

		storeclipnames = _storeclipnames.getState();

		if (bubblehelp != _bubblehelp.getState()) {
			bubblehelp = _bubblehelp.getState();
			BubbleHelpObject.setBubbleHelpEnabled(bubblehelp);
		}
		trimblankbars = _trimblankbars.getState();
		overwriteexample = _overwriteexample.getState();
		saveexample = _saveexample.getState();
		autosave = _autosave.getState();
		autosaveprompt = _autosaveprompt.getState();
		// Integer.parseInt throws NumberFormatException for text that is not a whole number, and
		// the exception leaves every later setting in this method uncopied.
		autosavetime = Integer.parseInt(_autosavetime.getText());
        // Resizes file_prev and keeps its first entries; see changeMaxOldFiles.
        changeMaxOldFiles(Integer.parseInt(_maxoldfiles.getText()));
		copyapplet = _copyapplet.getState();
        checkclips = _checkclips.getState();
        playstartupsound = _playstartupsound.getState();
        queryrevert = _queryrevert.getState();
		warnsamplerate = _warnsamplerate.getState();
		autoscroll = _autoscroll.getState();
		if (beatsasbars != _beatsasbars.getState()) {
			beatsasbars = _beatsasbars.getState();
			// Need to update big help panes
			Editor.updateBigHelp();
		}

		if (_loadoptfollows.getState() && loaddiropts != OPT_FOLLOWS) loaddiropts = OPT_FOLLOWS;
		else if (_loadoptfollowed.getState() && loaddiropts != OPT_FOLLOWED) loaddiropts = OPT_FOLLOWED;
		else if (_loadoptfloats.getState() && loaddiropts != OPT_FLOATS) loaddiropts = OPT_FLOATS;

		if (_saveoptfollows.getState() && savediropts != OPT_FOLLOWS) savediropts = OPT_FOLLOWS;
		else if (_saveoptfollowed.getState() && savediropts != OPT_FOLLOWED) savediropts = OPT_FOLLOWED;
		else if (_saveoptfloats.getState() && savediropts != OPT_FLOATS) savediropts = OPT_FLOATS;

		if (_audiooptfollows.getState() && audiodiropts != OPT_FOLLOWS) audiodiropts = OPT_FOLLOWS;
		else if (_audiooptfollowed.getState() && audiodiropts != OPT_FOLLOWED) audiodiropts = OPT_FOLLOWED;
		else if (_audiooptfloats.getState() && audiodiropts != OPT_FLOATS) audiodiropts = OPT_FLOATS;
	}

	public void processWindowEvent(WindowEvent event) {
		// Closing the window from its frame acts like Cancel.
		if (event.getID() == WindowEvent.WINDOW_CLOSING) { setVisible(false); dispose(); }
	}

	/**
	 * Fixed margins: 30 at the top, 8 on each side and none at the bottom.
	 */
	public Insets getInsets() { return new Insets(30,8,0,8); }

	/**
	 * Reads Hyperceive.ini from Editor.editorpath as one KEY=value pair per line and sets the
	 * matching static fields; a missing file returns at once and keeps the defaults. Boolean
	 * entries become true only for the exact value YES. Unknown keys are ignored unless they start
	 * with FILE. Malformed lines throw IOException, and bad numbers for MODEMSPEED, AUTOSAVETIME
	 * or MAXFILES throw NumberFormatException. Either way, fields set before the failure keep
	 * their new values.
	 */
	public static void load() throws IOException {
		int fcount = 0;
		StreamTokenizer in = null;
		try {
			in = new StreamTokenizer(new BufferedInputStream(new FileInputStream(new StringBuffer(Editor.editorpath).append(File.separator).append("Hyperceive.ini").toString())));
		} catch (FileNotFoundException e) {
			return;
		}
		// After resetSyntax every character is ordinary. The next lines make space through 'z'
		// word characters, so values may contain spaces. Characters above 'z', such as '~' or '{',
		// stay ordinary, so a line containing one fails the format checks.
		in.resetSyntax();
		in.wordChars(' ', 'z');
		// Because '=' separates tokens, a value cannot contain '='; "A=b=c" reads as three tokens
		// and is rejected.
		in.whitespaceChars('=', '='); // ditch this whitespace
		in.whitespaceChars(0, 0x1F);
		// Line ends become tokens so each line can be checked to hold exactly a key and an
		// optional value.
		in.eolIsSignificant(true);
		while (in.ttype != StreamTokenizer.TT_EOF) {
			String entry, def;
			// A blank line yields TT_EOL here and is rejected; end of file before a key is the
			// only way the loop finishes without an exception.
			if (in.nextToken() == StreamTokenizer.TT_WORD) entry = in.sval; else if (in.ttype == StreamTokenizer.TT_EOF) return; else throw new IOException("File format incorrect.");
			// A key followed directly by end of line, as in "AUDIOPATH=", gives an empty value.
			if (in.nextToken() == StreamTokenizer.TT_WORD) def = in.sval; else if (in.ttype == StreamTokenizer.TT_EOL) def = new String(""); else throw new IOException("File format incorrect.");
			// The line must end right after the value, so a last line without a trailing newline
			// is rejected; save ends every line with EOL.
			if (in.ttype != StreamTokenizer.TT_EOL && in.nextToken() != StreamTokenizer.TT_EOL) throw new IOException("File format incorrect.");
			// Keys and values are compared exactly, and a space next to '=' becomes part of the
			// word, so "AUTOSAVE =YES" is an unknown key and "YES " counts as not YES.
			if (entry.compareTo("AUDIOPATH") == 0) audiopath = def;
			else if (entry.compareTo("AUDIODIR") == 0) audiodir = def;
			else if (entry.compareTo("EDITOR") == 0) editor = def;
			else if (entry.compareTo("EXAMPLELEAF") == 0) exampleleaf = def;
			else if (entry.compareTo("SAVEDIR") == 0) savedirectory = def;
			else if (entry.compareTo("LOADDIR") == 0) loaddirectory = def;
			else if (entry.compareTo("AUDIOLDIR") == 0) audiodirectory = def;
			else if (entry.compareTo("TSTYLE") == 0) {
                if (def.compareTo("OLD") == 0) toolbar_style = TSTYLE_OLD; else toolbar_style = TSTYLE_NEW;
  			} else if (entry.compareTo("TBLUE") == 0) {
  				if (def.compareTo("YES") == 0) toolbar_blue = true; else toolbar_blue = false;
			} else if (entry.compareTo("STARTUPSOUND") == 0) {
  				if (def.compareTo("YES") == 0) playstartupsound = true; else playstartupsound = false;
			} else if (entry.compareTo("STORECLIPNAMES") == 0) {
				if (def.compareTo("YES") == 0) storeclipnames = true; else storeclipnames = false;
			} else if (entry.compareTo("BUBBLEHELP") == 0) {
				if (def.compareTo("YES") == 0) bubblehelp = true; else bubblehelp = false;
				// Applied at once, not just stored.
				BubbleHelpObject.setBubbleHelpEnabled(bubblehelp);
			} else if (entry.compareTo("INFOBAR") == 0) {
				if (def.compareTo("YES") == 0) infobar = true; else infobar = false;
			} else if (entry.compareTo("ALTPOPUPS") == 0) {
				if (def.compareTo("YES") == 0) fudgepopups = true; else fudgepopups = false;
			} else if (entry.compareTo("TRIMBLANKBARS") == 0) {
				if (def.compareTo("YES") == 0) trimblankbars = true; else trimblankbars = false;
			} else if (entry.compareTo("OVERWRITEEXAMPLE") == 0) {
				if (def.compareTo("YES") == 0) overwriteexample = true; else overwriteexample = false;
			} else if (entry.compareTo("SHOWKEYS") == 0) {
				if (def.compareTo("YES") == 0) showkeysonstart = true; else showkeysonstart = false;
			} else if (entry.compareTo("SAVEEXAMPLE") == 0) {
				if (def.compareTo("YES") == 0) saveexample = true; else saveexample = false;
			} else if (entry.compareTo("CHECKCLIPS") == 0) {
				if (def.compareTo("YES") == 0) checkclips = true; else checkclips = false;
			} else if (entry.compareTo("AUTOJUMP") == 0) {
				if (def.compareTo("YES") == 0) autojump = true; else autojump = false;
			} else if (entry.compareTo("BEATSASBARS") == 0) {
				if (def.compareTo("YES") == 0) beatsasbars = true; else beatsasbars = false;
			} else if (entry.compareTo("WARNSAMPLERATE") == 0) {
				if (def.compareTo("YES") == 0) warnsamplerate = true; else warnsamplerate = false;
			} else if (entry.compareTo("AUTOSCROLL") == 0) {
				if (def.compareTo("YES") == 0) autoscroll = true; else autoscroll = false;
			} else if (entry.compareTo("SCROLLONCLICK") == 0) {
				if (def.compareTo("YES") == 0) scrollonclick = true; else scrollonclick = false;
			} else if (entry.compareTo("COPYAPPLET") == 0) {
				if (def.compareTo("YES") == 0) copyapplet = true; else copyapplet = false;
			} else if (entry.compareTo("MODEMSPEED") == 0) {
				modemspeed = Double.valueOf(def).doubleValue();
			} else if (entry.compareTo("AUTOSAVE") == 0) {
				if (def.compareTo("YES") == 0) autosave = true; else autosave = false;
			} else if (entry.compareTo("AUTOSAVEPROMPT") == 0) {
				if (def.compareTo("YES") == 0) autosaveprompt = true; else autosaveprompt = false;
			} else if (entry.compareTo("QUERYREVERT") == 0) {
				if (def.compareTo("YES") == 0) queryrevert = true; else queryrevert = false;
			} else if (entry.compareTo("AUTOSAVETIME") == 0) {
				autosavetime = Integer.parseInt(def);
			} else if (entry.compareTo("LOADDIROPTS") == 0) {
				// A value other than FOLLOWS, FOLLOWED or FLOATS leaves the mode unchanged.
				if (def.compareTo("FOLLOWS") == 0) loaddiropts = OPT_FOLLOWS;
				else if (def.compareTo("FOLLOWED") == 0) loaddiropts = OPT_FOLLOWED;
				else if (def.compareTo("FLOATS") == 0) loaddiropts = OPT_FLOATS;
 			} else if (entry.compareTo("SAVEDIROPTS") == 0) {
				if (def.compareTo("FOLLOWS") == 0) savediropts = OPT_FOLLOWS;
				else if (def.compareTo("FOLLOWED") == 0) savediropts = OPT_FOLLOWED;
				else if (def.compareTo("FLOATS") == 0) savediropts = OPT_FLOATS;
			} else if (entry.compareTo("AUDIODIROPTS") == 0) {
				if (def.compareTo("FOLLOWS") == 0) audiodiropts = OPT_FOLLOWS;
				else if (def.compareTo("FOLLOWED") == 0) audiodiropts = OPT_FOLLOWED;
				else if (def.compareTo("FLOATS") == 0) audiodiropts = OPT_FLOATS;
			} else if (entry.compareTo("MAXFILES") == 0) {
                // MAXFILES replaces file_prev with an empty array, so FILE lines read before it
                // are discarded, yet fcount still counts them against the new limit. save writes
                // MAXFILES ahead of the FILE lines.
                MAXoldfiles = Integer.parseInt(def);
                file_prev = new String[MAXoldfiles];
			} else {
				// FILE entries fill slots in file order; the digits after FILE are not used, and
				// entries beyond MAXoldfiles are dropped.
				if (entry.startsWith("FILE") && fcount < MAXoldfiles) file_prev[fcount++] = def;
			}
		}
		Editor.updatePrevFiles();
	}

	/**
	 * Resizes the recent list and keeps the first min(old, new) entries. For example, going from 4
	 * to 2 turns [a,b,c,d] into [a,b], and going from 2 to 4 turns [a,b] into [a,b,null,null].
	 */
	private void changeMaxOldFiles(int newmaxfiles) {
		if (MAXoldfiles == newmaxfiles) return;
		String newfiles[] = new String[newmaxfiles];
		// Lowering MAXoldfiles first makes the copy loop stop at the smaller length, so it reads
		// no further than the old array holds and writes no further than the new one holds.
		if (newmaxfiles < MAXoldfiles) MAXoldfiles = newmaxfiles;
		for (int i = 0; i < MAXoldfiles; i++) newfiles[i] = file_prev[i];
		MAXoldfiles = newmaxfiles;
		file_prev = newfiles;
		Editor.updatePrevFiles();
	}

	/**
	 * Writes every stored setting as KEY=value followed by EOL, in the format load reads. Booleans
	 * are written as YES or NO and directory modes as FOLLOWS, FOLLOWED or FLOATS, while the
	 * session float directories are not written. Any IOException is replaced by one with a fixed
	 * message.
	 */
	public static void save() throws IOException {
		try {
			// Written where load reads it, in Editor.editorpath.
			OutputStreamWriter out = new FileWriter(new StringBuffer(Editor.editorpath).append(File.separator).append("Hyperceive.ini").toString());
			String rec;
			rec = new StringBuffer("AUDIOPATH=").append(audiopath).append(EOL).toString();
			out.write(rec, 0, rec.length());
			rec = new StringBuffer("AUDIODIR=").append(audiodir).append(EOL).toString();
			out.write(rec, 0, rec.length());
			rec = new StringBuffer("EDITOR=").append(editor).append(EOL).toString();
			out.write(rec, 0, rec.length());
			rec = new StringBuffer("TSTYLE=").append(toolbar_style == TSTYLE_NEW ? "NEW" : "OLD").append(EOL).toString();
			out.write(rec, 0, rec.length());
			if (toolbar_blue) rec = "TBLUE=YES" + EOL; else rec = "TBLUE=NO" + EOL;
			out.write(rec, 0, rec.length());
			rec = new StringBuffer("EXAMPLELEAF=").append(exampleleaf).append(EOL).toString();
			out.write(rec, 0, rec.length());
			rec = new StringBuffer("SAVEDIR=").append(savedirectory).append(EOL).toString();
			out.write(rec, 0, rec.length());
			rec = new StringBuffer("LOADDIR=").append(loaddirectory).append(EOL).toString();
			out.write(rec, 0, rec.length());
			rec = new StringBuffer("AUDIOLDIR=").append(audiodirectory).append(EOL).toString();
			out.write(rec, 0, rec.length());
			if (storeclipnames) rec = "STORECLIPNAMES=YES" + EOL; else rec = "STORECLIPNAMES=NO" + EOL;
			out.write(rec, 0, rec.length());
			if (bubblehelp) rec = "BUBBLEHELP=YES" + EOL; else rec = "BUBBLEHELP=NO" + EOL;
			out.write(rec, 0, rec.length());
			if (infobar) rec = "INFOBAR=YES" + EOL; else rec = "INFOBAR=NO" + EOL;
			out.write(rec, 0, rec.length());
			if (fudgepopups) rec = "ALTPOPUPS=YES" + EOL; else rec = "ALTPOPUPS=NO" + EOL;
			out.write(rec, 0, rec.length());
			if (trimblankbars) rec = "TRIMBLANKBARS=YES" + EOL; else rec = "TRIMBLANKBARS=NO" + EOL;
			out.write(rec, 0, rec.length());
			if (overwriteexample) rec = "OVERWRITEEXAMPLE=YES" + EOL; else rec = "OVERWRITEEXAMPLE=NO" + EOL;
			out.write(rec, 0, rec.length());
			if (saveexample) rec = "SAVEEXAMPLE=YES" + EOL; else rec = "SAVEEXAMPLE=NO" + EOL;
			out.write(rec, 0, rec.length());
			if (checkclips) rec = "CHECKCLIPS=YES" + EOL; else rec = "CHECKCLIPS=NO" + EOL;
			out.write(rec, 0, rec.length());
            if (beatsasbars) rec = "BEATSASBARS=YES" + EOL; else rec = "BEATSASBARS=NO" + EOL;
			out.write(rec, 0, rec.length());
            if (queryrevert) rec = "QUERYREVERT=YES" + EOL; else rec = "QUERYREVERT=NO" + EOL;
			out.write(rec, 0, rec.length());
            if (autojump) rec = "AUTOJUMP=YES" + EOL; else rec = "AUTOJUMP=NO" + EOL;
			out.write(rec, 0, rec.length());
            if (warnsamplerate) rec = "WARNSAMPLERATE=YES" + EOL; else rec = "WARNSAMPLERATE=NO" + EOL;
			out.write(rec, 0, rec.length());
			if (autoscroll) rec = "AUTOSCROLL=YES" + EOL; else rec = "AUTOSCROLL=NO" + EOL;
			out.write(rec, 0, rec.length());
			if (scrollonclick) rec = "SCROLLONCLICK=YES" + EOL; else rec = "SCROLLONCLICK=NO" + EOL;
			out.write(rec, 0, rec.length());
			if (playstartupsound) rec = "STARTUPSOUND=YES" + EOL; else rec = "STARTUPSOUND=NO" + EOL;
			out.write(rec, 0, rec.length());
			if (showkeysonstart) rec = "SHOWKEYS=YES" + EOL; else rec = "SHOWKEYS=NO" + EOL;
			out.write(rec, 0, rec.length());
			if (autosave) rec = "AUTOSAVE=YES" + EOL; else rec = "AUTOSAVE=NO" + EOL;
			out.write(rec, 0, rec.length());
			rec = new StringBuffer("AUTOSAVETIME=").append(autosavetime).append(EOL).toString();
			out.write(rec, 0, rec.length());
			if (autosaveprompt) rec = "AUTOSAVEPROMPT=YES" + EOL; else rec = "AUTOSAVEPROMPT=NO" + EOL;
			out.write(rec, 0, rec.length());
			if (copyapplet) rec = "COPYAPPLET=YES" + EOL; else rec = "COPYAPPLET=NO" + EOL;
			out.write(rec, 0, rec.length());
			rec = new StringBuffer("MODEMSPEED=").append(modemspeed).append(EOL).toString();
			out.write(rec, 0, rec.length());
			// Any mode value other than OPT_FOLLOWED or OPT_FLOATS is written as FOLLOWS.
			rec = new StringBuffer("LOADDIROPTS=").append(loaddiropts == OPT_FOLLOWED ? "FOLLOWED" : (loaddiropts == OPT_FLOATS ? "FLOATS" : "FOLLOWS")).append(EOL).toString();
			out.write(rec, 0, rec.length());
			rec = new StringBuffer("SAVEDIROPTS=").append(savediropts == OPT_FOLLOWED ? "FOLLOWED" : (savediropts == OPT_FLOATS ? "FLOATS" : "FOLLOWS")).append(EOL).toString();
			out.write(rec, 0, rec.length());
			rec = new StringBuffer("AUDIODIROPTS=").append(audiodiropts == OPT_FOLLOWED ? "FOLLOWED" : (audiodiropts == OPT_FLOATS ? "FLOATS" : "FOLLOWS")).append(EOL).toString();
			out.write(rec, 0, rec.length());
            // Written before the FILE lines because load empties the list when it reads MAXFILES.
            rec = new StringBuffer("MAXFILES=").append(MAXoldfiles).append(EOL).toString();
            out.write(rec, 0, rec.length());
            int fcount = 0;
			// Null slots are skipped and the FILE numbers count only the entries written, so
			// [a,null,c] gives FILE0=a and FILE1=c.
			for (int i = 0; i < MAXoldfiles; i++) {
				if (file_prev[i] != null) {
					rec = new StringBuffer("FILE").append(fcount++).append("=").append(file_prev[i]).append(EOL).toString();
					out.write(rec, 0, rec.length());
				}
			}
			out.close();
		} catch (IOException e) {
			throw new IOException("Unable to update ini file.");
		}
	}
}
