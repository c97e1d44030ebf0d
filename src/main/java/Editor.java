/*
 * Runs the editor's main window: it builds the menus, two toolbars, a card-layout work area and an
 * info bar, then turns menu, toolbar and key input into actions on the open songs. Open songs live
 * in a static list with one current song, and each is shown as a work-area card and a Window-menu
 * item. Loading, saving, publishing, reverting and restoring backups run on a worker thread. A
 * caller first joins any earlier worker, then sets one request field (loadfile, savefile,
 * publishfile or revertfile) and starts a new thread; run performs whichever request is set and
 * clears it. Startup loads options, offers to restore backup files, may queue a file named on the
 * command line, keeps the splash up for at least five seconds and then shows the frame.
 */
import javax.swing.JFrame;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**   The main IMPS editor frame.
 *    The IMPS frame provides a GUI from which user interaction can be received.
 */

public class Editor extends JFrame implements ActionListener, KeyListener, MouseListener, Runnable {

    /**
     * Codes returned by MouseButtons for the button a set of event modifiers points to.
     */
    public static int MBUTTON_LEFT = 1, MBUTTON_MIDDLE = 2, MBUTTON_RIGHT = 3;

    public final static String SHORTFILEEXTENSION="hyp";
    /**
     * Wildcard pattern preset as the file name in the Open dialog, so the dialog starts filtered
     * to song files.
     */
    public final static String FILEEXTENSION="*.hyp";
    public final static String TRAILEXTENSION=".hyp";
    public PopupMenu popup;

    public static Menu file;
    public static MenuItem file_new;
    public static MenuItem file_open;
    public static MenuItem file_close;
    public static MenuItem file_save;
    public static MenuItem file_saveas;
    public static MenuItem file_publish;
    public static MenuItem file_info;
    public static MenuItem file_revert;
    /**
     * Recent-file menu items indexed in step with Options.file_prev; a slot stays null where that
     * recent entry is null, and actionPerformed matches a clicked item against this array.
     */
    private static MenuItem [] file_prev;
    private static MenuItem file_options;

    private static MenuItem file_exit;

    public static Menu edit;
    public static MenuItem edit_undo;
    public static MenuItem edit_redo;
    public static MenuItem edit_cut;
    public static MenuItem edit_copy;
    public static MenuItem edit_paste;
    public static MenuItem edit_delete;
    public static MenuItem edit_selectall;
    public static MenuItem edit_selectnone;

    public static Menu play;
    public static MenuItem play_play;
    public static MenuItem play_from;
    public static MenuItem play_pause;
    public static MenuItem play_stop;
    public static MenuItem play_rw;
    public static MenuItem play_ff;
    public static MenuItem play_freeze;
    public static MenuItem play_start;
    public static MenuItem play_end;

    public static Menu window;

    private static MenuItem help_about;

    private static IMPSSplash splash;

    /**
     * Every open song in the order it was opened; closeFile uses a song's index here to pick which
     * song becomes current next.
     */
    private static Vector songs=new Vector();
    /**
     * Set only inside changeFile, and null whenever no song is open; most actions check it and do
     * nothing when it is null.
     */
    private static IMPSSong current_song=null;

    private static Toolbar tbar;
    private static Toolbar tbar2;

    /**
     * Holds both toolbars and sits at the top of the content pane.
     */
    protected static ToolbarContainer tcontainer;

    public static ToolbarButton tb_new;
    public static ToolbarButton tb_open;
    public static ToolbarButton tb_save;
    public static ToolbarButton tb_publish;
    public static ToolbarButton tb_undo;
    public static ToolbarButton tb_redo;
    public static ToolbarButton tb_play_freeze;
    public static ToolbarButton tb_play_from;
    public static ToolbarButton tb_play_rw;
    public static ToolbarButton tb_play_ff;
    public static ToolbarButton tb_play_start;
    public static ToolbarButton tb_play_end;

    public static ToolbarCheckbox tb_play_stop;
    public static ToolbarCheckbox tb_play_play;
    public static ToolbarCheckbox tb_play_test;
    public static ToolbarCheckbox tb_play_pause;

    public static ToolbarTimer tb_timer;
    /**
     * Shared by the Stop, Play and Pause toolbar checkboxes; Stop is selected in it once the
     * toolbars are built.
     */
    private static ToolbarCheckboxGroup tbcg;

    /**
     * Uses a CardLayout with one card named "Empty" and one card per song keyed by the song's
     * unique name; changeFile picks which card is visible.
     */
    public static Panel workarea;
    public static InfoBar infobar;

    public static int CONSTRUCTOR_ERROR;

    /**
     * Set as the first step of the constructor so static code such as updatePrevFiles can register
     * this frame as a listener.
     */
    public static Editor editor;
    public static String program="Hyperceive";
    public static String version="Hyperceive H6 v1.01.004";
    public static String date="1999-04-28";


    public static Options options;


    /**
     * Java's name for the ISO Latin-1 character encoding.
     */
    public static String charEnc="8859_1";
    public static Color deepBlue=new Color(0x00,0x00,0x80);

    public static Color lighterGray=new Color(240,240,240);

	/**
	 * Both paths come from the working directory when main runs, so the bak folder, the Resources
	 * folder and the toolbar images are all found relative to where the program was started.
	 */
	public static String editorpath;
    public static String resourcepath;
    /**  Starts the editor.
     *   @param args If exactly one existing file is named, it is loaded at startup.
     */
    public static void main(String[] args) {
		// Must be set before the constructor runs, because the constructor reads resourcepath for
		// icons and editorpath for the backup folder.
		editorpath=System.getProperty("user.dir");
		resourcepath=editorpath+File.separator+"Resources";
        new Editor(args);
    }

    /**
     * Last iconified state reported by processWindowEvent; setTitle() reuses it to choose the
     * title layout.
     */
    private boolean minimised=false;

    /**
     * Most recently started worker; every handler that queues a file operation joins it first, so
     * only one worker touches the request fields at a time.
     */
    private Thread thread;
    /**
     * Absolute or dialog-built path of a file for run to load; run sets it to null when it
     * finishes.
     */
    private String loadfile;
    /**
     * Target path for run to save the current song to; cleared together with bakfile once the save
     * is finished.
     */
    private String savefile;
    private boolean publishfile=false;
    private boolean revertfile=false;

    /**
     * Path returned by IMPSSong.getBackupFile for a song being saved under a new name; run deletes
     * it only if the save reports success.
     */
    private File bakfile;
    /**
     * Names of backup files, relative to the bak folder, that the user chose to restore; run loads
     * them all and then clears this field.
     */
    private String[] preloadfiles;
    /**
     * True while run is carrying out a load, save, publish or restore, and false otherwise.
     */
    public static boolean performingFileOp;

    /**
     * Index of the first recent-file item in the File menu: New, Open, Close, separator, Save,
     * Save as, Publish, Revert, separator, Song info, Preferences and separator make 12 items
     * before it.
     */
    private static final int PREVFILES_OFFSET=12;

    /**
     * Worker body that checks the requests in a fixed order: restored backups first, then a revert
     * (turned into a load of the current file), then a load, else a save, else a publish; the
     * chosen request is cleared at the end.
     */
    public void run() {
        // Counts backup files that failed to load, so a single dialog can report all of them after
        // the loop.
        int failures=0;
        if(preloadfiles!=null) {
            performingFileOp=true;
            IMPSSong newsong=null;
            for(int i=0; i<preloadfiles.length; i++) {
                try{
                    infobar.setStatus(InfoBar.STATUS_LOADING);
                    infobar.setProgress(0);
                    // Backups are read from the bak folder under editorpath by their bare names.
                    IMPSSong loaded=new IMPSSong(editorpath+File.separator+"bak"+File.separator+preloadfiles[i]);
                    // The song keeps the bare backup name, which is not an absolute path, so a
                    // later Save goes through the save-as branch and asks for a real location.
                    loaded.setFileName(preloadfiles[i]);
                    loaded.setModified(true); // Restored from a backup, so it still needs saving.
                    loaded.last_save=-2;
                    songs.addElement(loaded);
                    window.add(new SongMenuItem(loaded));
                    workarea.add(loaded, loaded.getUniqueName());
                    // Only the last backup restored becomes the current song; the others are added
                    // to the list and Window menu but not shown.
                    newsong=loaded;
                }catch(Exception e) {
                    failures++;
                }
            }
            if(newsong!=null) {
                changeFile(newsong);
                newsong.getTrackLister().measure(); // Force the display to some sort of sanity.
            }
            if(failures>0) {
                Vector v=new Vector(1);
                v.addElement("Ok");
                new ResponseDialog("One or more files were not loaded successfully.", v, 0).show();
                infobar.setProgress(0);
                // Status falls back to Waiting when no song is open, or Editing when one is.
                if(current_song==null) {
                    infobar.setStatus(InfoBar.STATUS_WAITING);
                } else {
                    infobar.setStatus(InfoBar.STATUS_EDITING);
                }
            }
            // Cleared so that a later worker started for another request does not restore the same
            // backups again.
            preloadfiles=null;
            performingFileOp=false;
        }
        // A revert reloads the current song's own file name; it is dropped when that name is not
        // absolute (for example a new song or one restored from backup) or when the song has no
        // unsaved changes.
        if(revertfile) {
            loadfile=current_song.getFileName();
            if(!(new File(loadfile).getAbsolutePath().equals(loadfile))||(!current_song.getModified())) {
                loadfile=null;
                revertfile=false;
            }
        }
        if(loadfile!=null) {
            performingFileOp=true;
            // Any open song whose canonical path matches the target is discarded before the
            // reload, so the same file is never open twice; canonical paths let different
            // spellings of one file match.
            for(int i = 0; i < songs.size(); i++) {
                IMPSSong testsong = (IMPSSong)songs.elementAt(i);
                try {
                    if(new File(testsong.getFileName()).getCanonicalPath().equals(new File(loadfile).getCanonicalPath())) {
                        // The prompt appears only for a modified song on a plain load; during a
                        // revert the changes are dropped without asking, since the revert was
                        // confirmed earlier.
                        if(testsong.getModified() && revertfile==false) {
                            Vector options=new Vector(2);
                            options.addElement("Revert");
                            options.addElement("Cancel");
                            ResponseDialog dialog = new ResponseDialog("This file is already loaded and has been modified.", options, 1);
                            dialog.show();
                            // Result 1 is Cancel: the whole load is abandoned and every request
                            // flag is reset before returning.
                            if(dialog.getResult()==1) {
                                loadfile=null;
                                revertfile=false;
                                performingFileOp=false;
                                return;
                            }
                        }
                        discardFile(testsong);
                    }
                } catch(IOException e) {}
            }
            try{
                infobar.setStatus(InfoBar.STATUS_LOADING);
                infobar.setProgress(0);
                IMPSSong newsong=new IMPSSong(loadfile);
                // The path joins the recent-file list only after the song has been built without
                // an exception.
                Options.addFile(loadfile);
                songs.addElement(newsong);
                window.add(new SongMenuItem(newsong));
                workarea.add(newsong, newsong.getUniqueName());
                changeFile(newsong);
                newsong.getTrackLister().measure(); // Force the display to some sort of sanity.
            }catch(Exception e) {
                new ResponseDialog("Error while loading: "+e.getMessage()).show();
                infobar.setProgress(0);
                if(current_song==null) {
                    infobar.setStatus(InfoBar.STATUS_WAITING);
                } else {
                    infobar.setStatus(InfoBar.STATUS_EDITING);
                }
            }
            // Reset on both success and failure so the next worker starts with no stale request.
            revertfile=false;
            loadfile=null;
            performingFileOp=false;
        } else if(savefile!=null) {
            performingFileOp=true;
            infobar.setStatus(InfoBar.STATUS_SAVING);
            infobar.setProgress(0);
            try{
                // save returns a flag; the backup file is deleted only when it is true, so a
                // failed save leaves the backup in place.
                if(current_song.save(savefile)) {
                    if(bakfile!=null) {
                        bakfile.delete();
                    }
                }
            }catch(Exception e) {
                new ResponseDialog("Error while saving: "+e.getMessage()).show();
                // After an exception the file at the target path is deleted so a partly written
                // file is not left behind.
                new File(savefile).delete();
            }
            infobar.setProgress(0);
            infobar.setStatus(InfoBar.STATUS_EDITING);
            savefile=null;
            bakfile=null;
            performingFileOp=false;
        } else if(publishfile==true) {
            performingFileOp=true;
            infobar.setStatus(InfoBar.STATUS_SAVING);
            infobar.setProgress(0);
            try {
                current_song.publish();
            } catch(Exception e) {
                new ResponseDialog("Error while publishing: "+e.getMessage()).show();
            }
            infobar.setProgress(0);
            infobar.setStatus(InfoBar.STATUS_EDITING);
            publishfile=false;
            performingFileOp=false;
        }
    }

    /**
     * Builds the whole window in order: options, splash, menus, toolbars, work area and info bar,
     * then a check of the backup folder, then an optional command-line load, and finally the
     * window is shown.
     */
    public Editor(String[] args) {
        editor=this;
        try{
            // A failure reading the settings file is reported but startup continues.
            Options.load();
        }catch(IOException e) {
            new ResponseDialog("A problem occurred whilst loading the Hyperceive.ini file: "+e.getMessage()).show();
        }

        splash=new IMPSSplash(this);

        // Start time used at the end to keep the splash on screen for at least five seconds.
        long mintime=System.currentTimeMillis();

        MenuBar IMPSMenu=new MenuBar();

        file=new Menu("File");
        file.add(file_new=new MenuItem("New"));
        file_new.addActionListener(this);
        file_new.setShortcut(new MenuShortcut('n'));

        file.add(file_open=new MenuItem("Open..."));
        file_open.addActionListener(this);
        file_open.setShortcut(new MenuShortcut('o'));

        file.add(file_close=new MenuItem("Close"));
        file_close.addActionListener(this);
        // Close starts disabled; the New handler enables it once a song exists.
        file_close.setEnabled(false);

        file.addSeparator();
        file.add(file_save=new MenuItem("Save"));
        file_save.addActionListener(this);
        file_save.setShortcut(new MenuShortcut('s'));

        file.add(file_saveas=new MenuItem("Save as..."));
        file_saveas.addActionListener(this);

        file.add(file_publish=new MenuItem("Publish ..."));
        file_publish.addActionListener(this);

        file.add(file_revert=new MenuItem("Revert"));
        file_revert.addActionListener(this);
        file.addSeparator();

        file.add(file_info=new MenuItem("Song info ..."));
        file_info.addActionListener(this);
        file_info.setEnabled(false);

        file.add(file_options=new MenuItem("Preferences ..."));
        file_options.addActionListener(this);

        file.addSeparator();
        // Counts non-null recent entries; entries are appended right after the separator at index
        // 11, so the nth one lands at PREVFILES_OFFSET + n, the same layout updatePrevFiles
        // rebuilds.
        int temphighestprev=0;
        file_prev=new MenuItem[Options.MAXoldfiles];
        for(int i=0; i<Options.MAXoldfiles; i++) {
            if(Options.file_prev[i]!=null){
                file.add(file_prev[i]=new MenuItem(Options.file_prev[i]));
                file_prev[i].addActionListener(this);
                temphighestprev++;
            }
        }
        // The separator before Exit is added only when at least one recent file is listed.
        if(temphighestprev>0) {
            file.addSeparator();
        }
        file.add(file_exit=new MenuItem("Exit"));
        file_exit.addActionListener(this);

        IMPSMenu.add(file);

        edit = new Menu("Edit");
        edit.add(edit_undo=new MenuItem("Undo"));
        edit_undo.addActionListener(this);
        edit_undo.setShortcut(new MenuShortcut('z'));
        edit_undo.setEnabled(false);

        edit.add(edit_redo = new MenuItem("Redo"));
        edit_redo.addActionListener(this);
        edit_redo.setShortcut(new MenuShortcut('y'));
        edit_redo.setEnabled(false);

        edit.addSeparator();
        edit.add(edit_delete=new MenuItem("Delete events"));
        edit_delete.addActionListener(this);
        edit_delete.setShortcut(new MenuShortcut('k'));

        edit_cut=new MenuItem("Cut");
        edit_copy=new MenuItem("Copy");
        edit_paste=new MenuItem("Paste");

        edit.add(edit_selectall = new MenuItem("Select All"));
        edit_selectall.addActionListener(this);
        edit_selectall.setEnabled(false);
        edit_selectall.setShortcut(new MenuShortcut('a'));


        edit.add(edit_selectnone = new MenuItem("Select None"));
        edit_selectnone.addActionListener(this);
        edit_selectnone.setEnabled(false);
        edit_selectnone.setShortcut(new MenuShortcut('d'));

        // The whole Edit menu starts disabled, along with Select All and Select None, since no
        // song is open yet.
        edit.setEnabled(false);

        IMPSMenu.add(edit);

        play = new Menu("Play");

        play.add(play_play=new MenuItem("Play"));
        play_play.addActionListener(this);
        play_play.setShortcut(new MenuShortcut('q'));

        play.add(play_from=new MenuItem("Play from selection"));
        play_from.addActionListener(this);

        play.add(play_pause=new MenuItem("Pause"));
        play_pause.addActionListener(this);

        play.add(play_rw=new MenuItem("Rewind"));
        play_rw.addActionListener(this);

        play.add(play_ff=new MenuItem("Fast forward"));
        play_ff.addActionListener(this);

        play.add(play_stop=new MenuItem("Stop"));
        play_stop.addActionListener(this);
        play_stop.setShortcut(new MenuShortcut('w'));

        play.add(play_freeze=new MenuItem("Freeze"));
        play_freeze.addActionListener(this);

        play.addSeparator();

        play.add(play_start=new MenuItem("Scroll to start"));
        play_start.addActionListener(this);

        play.add(play_end=new MenuItem("Scroll to end"));
        play_end.addActionListener(this);

        // Play items start disabled along with the Play menu itself.
        play_play.setEnabled(false);
        play_from.setEnabled(false);
        play_pause.setEnabled(false);
        play_rw.setEnabled(false);
        play_ff.setEnabled(false);
        play_stop.setEnabled(false);
        play_freeze.setEnabled(false);
        play.setEnabled(false);
        IMPSMenu.add(play);

        window = new Menu("Window");
        window.setEnabled(false);

        IMPSMenu.add(window);

        Menu help;
        // A new MenuBar has no help menu, so a Help menu is created here and then registered with
        // setHelpMenu.
        if((help=IMPSMenu.getHelpMenu())==null) {
            help = new Menu("Help");
        }
        help.add(help_about = new MenuItem("About..."));
        help_about.addActionListener(this);
        IMPSMenu.setHelpMenu(help);

        this.setMenuBar(IMPSMenu);

        getContentPane().setLayout(new BorderLayout ());

        tcontainer = new ToolbarContainer();
        tbar = new Toolbar("Hyperceive Toolbar");

        String tbarpath=resourcepath+File.separator+"Toolbar";

        // Each toolbar button is given the menu item it matches, along with its icon file from the
        // Toolbar resource folder and two help texts.
        tbar.add(tb_new = new ToolbarButton(tbarpath, "f_new.gif", file_new, "New song", "Creates a new song."));
        tbar.add(tb_open = new ToolbarButton(tbarpath, "f_open.gif", file_open, "Open song", "Opens an existing song."));
        tbar.add(tb_save= new ToolbarButton(tbarpath, "f_save.gif", file_save, "Save song", "Saves the song."));
        tbar.add(tb_publish= new ToolbarButton(tbarpath, "f_publish.gif", file_publish, "Publish song", "Publishes the song."));
        tbar.add(new ToolbarDivider());

        tbar.add(tb_undo= new ToolbarButton(tbarpath, "e_undo.gif", edit_undo, "Undo", "Undoes the last action."));
        tbar.add(tb_redo= new ToolbarButton(tbarpath, "e_redo.gif", edit_redo, "Redo", "Redoes the previously undone action."));
        tbar.add(new ToolbarDivider());
        tbar.add(tb_play_start = new ToolbarButton(tbarpath, "p_start.gif", play_start, "Scroll to start", "Scrolls to the start of the song."));
        tbar.add(tb_play_end = new ToolbarButton(tbarpath, "p_end.gif", play_end, "Scroll to end", "Scrolls to the end of the song."));


        tbar2 = new Toolbar("Player");
        // Stop, Play and Pause are checkboxes in this group; the other player controls are plain
        // buttons.
        tbcg = new ToolbarCheckboxGroup(false, null);
        tbar2.add(tb_play_freeze = new ToolbarButton(tbarpath, "p_freeze.gif", play_freeze, "Freeze", "Stops playing maintaining scroll position."));
        tbar2.add(tb_play_from = new ToolbarButton(tbarpath, "p_from.gif", play_from, "Play from", "Starts playing the current song from the start of the selection."));
        tbar2.add(tb_play_stop = new ToolbarCheckbox(tbarpath, "p_stop.gif", play_stop, tbcg, "Stop", "Stops playing the current song."));
        tbar2.add(tb_play_play = new ToolbarCheckbox(tbarpath, "p_play.gif", play_play, tbcg, "Play", "Starts playing the current song from the beginning."));
        tbar2.add(tb_play_pause = new ToolbarCheckbox(tbarpath, "p_pause.gif", play_pause, tbcg, "Pause", "Pauses the current song."));
        tbar2.add(tb_play_rw = new ToolbarButton(tbarpath, "p_rw.gif", play_rw, "Rewind", "Move play back one bar."));
        tbar2.add(tb_play_ff = new ToolbarButton(tbarpath, "p_ff.gif", play_ff, "Fast forward", "Move play forward one bar."));
        tbar2.add(new ToolbarDivider());
        tbar2.add(tb_timer = new ToolbarTimer("Timer", "Shows the current play position."));
        // The modem-simulation checkbox has no menu item and no group; this frame registers as its
        // mouse listener.
        tbar2.add(tb_play_test = new ToolbarCheckbox(tbarpath, "p_test.gif", null, null, "Simulate modem", "Enables or disables modem-use simulation during playback."));
        tb_play_test.addMouseListener(this);

        // Stop starts selected, matching the fact that nothing is playing.
        tbcg.setSelectedToolbarCheckbox(tb_play_stop);

        tcontainer.addToolbar(tbar);
        tcontainer.addToolbar(tbar2);
        tcontainer.refresh();

        getContentPane().add("North", tcontainer);

        workarea = new Panel();
        getContentPane().add("Center", workarea);
        workarea.setLayout(new CardLayout());

        Panel emptypanel = new Panel();
        // Card shown whenever no song is current.
        workarea.add(emptypanel, "Empty");

        infobar = new InfoBar("");
        getContentPane().add("South", infobar);

        // The same listener is put on the content pane, the work area and the frame, so Space and
        // Delete are caught whichever of them has focus.
        getContentPane().addKeyListener(this);
        workarea.addKeyListener(this);
        addKeyListener(this);

        setTitle();
        setIconImage(getToolkit().getImage(resourcepath+File.separator+"hypicon.gif"));
        // Key and window events are handled by this frame itself.
        enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);

        // pack takes this frame's getPreferredSize of 640 by 480; centring then uses half the
        // leftover space, e.g. on a 1024 by 768 screen the window goes to (192, 144).
        pack();

        Dimension screensize = getToolkit ().getScreenSize ();
        Dimension winsize = getSize ();

        setLocation(
        (screensize.width - winsize.width) / 2,
        (screensize.height - winsize.height) / 2
        );

        infobar.setStatus(InfoBar.STATUS_WAITING);
        // Starts with no current song, which shows the Empty card and resets the title and status.
        changeFile(null);
        try{
            File bakdir=new File(editorpath+File.separator+"bak");
            // A missing bak folder is created; if a plain file named bak exists instead, the
            // backup check is skipped.
            if(!bakdir.exists() || bakdir.isDirectory()) {
                if(!bakdir.exists()) {
                    bakdir.mkdirs();
                }
                // If listing fails and returns null, the length check throws and the general catch
                // below treats it as having no backups.
                String[] filenames=bakdir.list();
                if(filenames.length>0) {
                    Vector options=new Vector(4);
                    options.addElement("Restore all");
                    options.addElement("Delete all");
                    options.addElement("Ignore all");
                    options.addElement("Details ...");
                    ResponseDialog dialog=new ResponseDialog("Backup files found; some files were not saved. Would you like to:\n"+
                    " Restore all backup files\n Delete all backup files\n Leave backup files and deal with them later\n\n"+
                    "If you restore any files, it is advisable to save immediately. If you encountered problems while saving last time, you should save to a different location.", options, 2);
                    dialog.show();
                    int result=dialog.getResult();
                    String[] toload=null;
                    // Results follow the option order: 0 restore all, 1 delete all, 2 ignore, 3
                    // decide file by file.
                    switch(result) {
                        case 0: toload=filenames; break;
                        case 1: for(int i=0; i<filenames.length; i++) {
                            try{
                                new File(bakdir, filenames[i]).delete();
                            }catch(Exception e){}
                        }break;
                        case 2: break;
                        // Details asks about each backup in turn, e.g. "(2 of 3)", deleting those
                        // marked Delete and collecting those marked Restore.
                        case 3: Vector vector=new Vector();
                        for(int i=0; i<filenames.length; i++) {
                            options=new Vector(3);
                            options.addElement("Restore from backup");
                            options.addElement("Delete backup");
                            options.addElement("Ignore backup");
                            dialog=new ResponseDialog("Backup file "+filenames[i]+" found ("+(i+1)+" of "+filenames.length+").", options, 2);
                            dialog.show();
                            switch(dialog.getResult()){
                                case 0: vector.addElement(filenames[i]); break;
                                case 1: try{new File(bakdir, filenames[i]).delete();}catch(Exception e){} break;
                                case 2: break;
                            }
                        }
                        // If any were chosen for restore, result is forced to 0 so they are queued
                        // exactly like Restore all.
                        if(vector.size()>0){
                            result=0;
                            toload=new String[vector.size()];
                            vector.copyInto(toload);
                        } break;
                    }
                    // Only a restore choice queues files; delete and ignore leave preloadfiles
                    // null.
                    if(result==0) {
                        preloadfiles=toload;
                    }
                }
            }
        }catch(SecurityException e) {
            // Just act as if there were no backup files.
        }catch(Exception e) {
            // Ignore this.
        }
        // A file is queued only when exactly one argument is given and it names an existing file;
        // the path is made absolute so Save can later write it in place.
        if(args.length == 1) {
            if(new File(args[0]).exists()) {
                loadfile=new File(args[0]).getAbsolutePath();
            }
        }
        // The worker starts only when there is something to load, and it runs while the splash is
        // still up.
        if(loadfile!=null || preloadfiles!=null){
            thread=new Thread(this);
            thread.start();
        }
        // Pads startup to five seconds: if building took 1200 ms, the thread sleeps for the
        // remaining 3800 ms before hiding the splash.
        if(System.currentTimeMillis()<(mintime+5000)) {
            try{Thread.currentThread().sleep(mintime+5000-System.currentTimeMillis());}catch(java.lang.InterruptedException e){}
        }
        splash.setVisible(false);
        setVisible (true);
    }


    public void keyTyped(KeyEvent evt) {}
    public void keyReleased(KeyEvent evt) {}
    /**
     * Events from the content pane and work area reach processKeyEvent through this listener.
     */
    public void keyPressed(KeyEvent evt) {
        processKeyEvent(evt);
    }
    /**
     * Overridden without calling the superclass, so for the frame's own key events (enabled in the
     * constructor) this handles the key directly instead of passing it to the frame's listeners.
     */
    public void processKeyEvent(KeyEvent evt) {
        // Space toggles playback by sending a synthetic action through the Stop or Play menu item,
        // so it takes the same path as the menu.
        if(evt.getKeyCode()==KeyEvent.VK_SPACE && evt.getID()==KeyEvent.KEY_PRESSED) {
            // Space does nothing when no song is open.
            if(current_song!=null) {
                ActionEvent fakeevent;
                if(current_song.getPlaying()) {
                    fakeevent=new ActionEvent(play_stop, ActionEvent.ACTION_PERFORMED, play_stop.getActionCommand());
                } else {
                    fakeevent=new ActionEvent(play_play, ActionEvent.ACTION_PERFORMED, play_play.getActionCommand());
                }
                ((MenuItem)fakeevent.getSource()).dispatchEvent(fakeevent);
            }
        } else if((evt.getKeyCode()==KeyEvent.VK_DELETE || evt.getKeyCode()==KeyEvent.VK_BACK_SPACE) && evt.getID()==KeyEvent.KEY_PRESSED) {
            // Delete and Backspace both go through the Delete events menu item, which is sent even
            // when no song is open; the handler then returns early.
            ActionEvent fakeevent=new ActionEvent(edit_delete, ActionEvent.ACTION_PERFORMED, edit_delete.getActionCommand());
            edit_delete.dispatchEvent(fakeevent);
        }
    }


    /**
     * Central menu dispatcher: the source item is matched by identity against the static menu
     * fields, and recent-file items are found in the final branch by scanning file_prev. Actions
     * that touch files join the previous worker, set a request field and start a new worker
     * instead of doing the work on the event thread.
     */
    public void actionPerformed(ActionEvent evt) {
        if( evt.getSource() instanceof MenuItem) {
            MenuItem source = (MenuItem)evt.getSource();
            if(source == file_new){
                IMPSSong newsong=null;
                try{
                    // If the new song cannot be built, nothing is added to the list, menus or work
                    // area.
                    newsong=new IMPSSong();
                }catch(EditorFileException e) {
                    return;
                }
                songs.addElement(newsong);
                window.add(new SongMenuItem(newsong));
                workarea.add(newsong, newsong.getUniqueName());
                changeFile(newsong);
                file_close.setEnabled(true);
                return;
            } else if(source == file_open){
                FileDialog dialog = new FileDialog(this, "Load song", FileDialog.LOAD);
                dialog.setFile(FILEEXTENSION);
                // The dialog opens in the last used load directory, and the chosen directory is
                // remembered even when no file is picked.
                if(Options.loadDirIs()!=null) {
                    dialog.setDirectory(Options.loadDirIs());
                }
                dialog.show();
                if(dialog.getDirectory()!=null) {
                    Options.loadDirWas(dialog.getDirectory());
                }
                if((dialog.getFile()!=null) && (dialog.getDirectory()!=null)){
                    // Any earlier worker is waited for before a new one starts, so only one file
                    // operation runs at a time and none is cut off midway. The target is stored in
                    // loadfile after that, since the earlier worker clears it when done, and before
                    // start because the thread reads it from there.
                    if(thread!=null) {
                        try{thread.join();}catch(InterruptedException e){}
                    }
                    loadfile = dialog.getDirectory()+dialog.getFile();
                    thread=new Thread(this);
                    thread.start();
                    return;
                }
            } else if (source == file_close) {
                if(current_song!=null) {
                    closeFile();
                    return;
                }
            } else if (source == file_save) {
                if(current_song!=null) {
                    // A song whose stored name is already absolute is saved in place; otherwise,
                    // as for a new or restored song, the user is asked for a location first.
                    if((new File(current_song.getFileName()).getAbsolutePath().equals(current_song.getFileName()))) {
                        if(thread!=null) {
                            try{thread.join();}catch(InterruptedException e){}
                        }
                        bakfile=null;
                        savefile=current_song.getFileName();
                        thread=new Thread(this);
                        thread.start();
                        return;
                    } else {
                        try{
                            String filename=current_song.saveas();
                            // saveas returns null when the user cancels, so nothing is queued.
                            if(filename==null) {
                                return;
                            }
                            if(thread!=null) {
                                try{thread.join();}catch(InterruptedException e){}
                            }
                            // The backup path is taken from the old name before savefile switches
                            // to the new one, so a restored song's backup is deleted once the save
                            // succeeds.
                            bakfile=IMPSSong.getBackupFile(current_song.getFileName());
                            savefile=filename;
                            thread=new Thread(this);
                            thread.start();
                            return;
                        }catch(EditorFileException e) {
                            return;
                        }
                    }
                }
            } else if (source == file_saveas) {
                if(current_song==null) {
                    return;
                }
                try{
                    String filename=current_song.saveas();
                    if(filename==null) {
                        return;
                    }
                    if(thread!=null) {
                        try{thread.join();}catch(InterruptedException e){}
                    }
                    // Save as never deletes a backup file.
                    bakfile=null;
                    savefile=filename;
                    thread=new Thread(this);
                    thread.start();
                    return;
                }catch(EditorFileException e) {
                    return;
                }
            } else if (source == file_publish) {
                // Publishing is queued only for a song that reports it has been saved.
                if(current_song!=null && current_song.getSaved()) {
                    if(thread!=null) {
                        try{thread.join();}catch(InterruptedException e){}
                    }
                    thread=new Thread(this);
                    publishfile=true;
                    thread.start();
                    return;
                }
            } else if (source == file_revert) {
                if(current_song==null) {
                    return;
                }
                // The confirmation appears only when the Options.queryrevert setting is on and the
                // song is modified; result 1 is Cancel.
                if(Options.queryrevert && current_song.getModified()){
                    Vector options=new Vector(2);
                    options.addElement("Revert");
                    options.addElement("Cancel");
                    ResponseDialog dialog=new ResponseDialog("File is modified; are you sure you want to revert to the saved copy?", options, 1);
                    dialog.show();
                    if(dialog.getResult()==1) {
                        return;
                    }
                }
                if(thread!=null) {
                    try{thread.join();}catch(InterruptedException e){}
                }
                thread=new Thread(this);
                revertfile=true;
                thread.start();
                return;
            } else if (source == file_info) {
                if(current_song!=null) {
                    new SongInfo(this, current_song);
                    return;
                }
            } else if (source == file_options) {
                // The field is nulled after show, so each Preferences choice builds a new Options
                // dialog.
                if(options==null) {
                    options=new Options(this);
                }
                options.show();
                options=null;
                return;
            } else if (source == file_exit) {
                // exit may return without quitting if the user cancels closing a song.
                exit(0);
            } else if (source == edit_undo) {
                if(current_song!=null) {
                    current_song.undo();
                    return;
                }
            } else if (source == edit_redo) {
                if(current_song!=null) {
                    current_song.redo();
                    return;
                }
            } else if(source == edit_delete) {
                if(current_song==null) {
                    return;
                }
                // The first selected element decides the mode: if it is a Track the whole
                // selection is treated as tracks, otherwise as events.
                Vector selection=current_song.getSelection();
                if(selection==null || selection.size()==0) {
                    return;
                } else {
                    if(selection.elementAt(0) instanceof Track) {
                        AtomicMultiEdit amedit=new AtomicMultiEdit(current_song);
                        // Walks the tracks from last to first, pairing each DestroyTrackEdit with
                        // a CreateTrackEdit for a new BlankTrack at index getNumberOfTracks(),
                        // read while the list is being built; the edits are applied together by
                        // one AtomicMultiEdit run.
                        for(int i=selection.size()-1; i>=0; i--) {
                            amedit.edits.addElement(new DestroyTrackEdit((Track)selection.elementAt(i)));
                            amedit.edits.addElement(new CreateTrackEdit(new BlankTrack(current_song), current_song.getNumberOfTracks()));
                        }
                        amedit.run();
                        return;
                    } else {
                        AtomicMultiEdit amedit=new AtomicMultiEdit(current_song);
                        IMPSEvent ie;
                        for(int i=0; i<selection.size(); i++) {
                            ie=(IMPSEvent)selection.elementAt(i);
                            // Multi-events are skipped; only plain events get a RemoveEdit.
                            if(!(ie instanceof IMPSMultiEvent)) {
                                amedit.edits.addElement(new RemoveEdit(ie));
                            }
                        }
                        // The selection is cleared before the removals run.
                        current_song.clearSelection();
                        amedit.run();
                        return;
                    }
                }
            } else if(source == edit_selectall) {
                if(current_song==null) {
                    return;
                }
                current_song.selectAll();
                return;
            } else if(source == edit_selectnone) {
                if(current_song==null) {
                    return;
                }
                current_song.clearSelection();
                return;
            } else if(source == play_freeze) {
                if(current_song!=null) {
                    if(current_song.getPlaying()) {
                        // Freeze calls stopPlaying(false), unlike Stop's plain stopPlaying(), and
                        // does nothing unless the song is playing.
                        current_song.stopPlaying(false);
                        return;
                    }
                }
            } else if(source == play_stop) {
                if(current_song!=null) {
                    current_song.stopPlaying();
                    return;
                }
            } else if (source == play_start) {
                if(current_song!=null) {
                    current_song.scrollToStart();
                    return;
                }
            } else if (source == play_end) {
                if(current_song!=null) {
                    current_song.scrollToEnd();
                    return;
                }
            } else if(source == play_play) {
                // Ignored while already playing; the Play checkbox is set so the toolbar matches.
                if(current_song!=null && !current_song.getPlaying()) {
                    current_song.play();
                    tb_play_play.setState(true);
                    return;
                }
            } else if(source == play_from) {
                if(current_song!=null && !current_song.getPlaying()) {
                    Vector v = current_song.getSelection();
                    if(v.size() > 0) {
                        // f starts at the song's beat count and drops to the earliest beat among
                        // the selected events, e.g. events at beats 12, 4 and 9 in a 64-beat song
                        // give play(4). If no selected item is an IMPSEvent, f stays at 64 and
                        // nothing plays.
                        int f = current_song.getNumberOfBeats();
                        for(int i = 0; i < v.size(); i++) {
                            if(v.elementAt(i) instanceof IMPSEvent) {
                                if(f > ((IMPSEvent)(v.elementAt(i))).getBeat()) {
                                    f = ((IMPSEvent)(v.elementAt(i))).getBeat();
                                }
                            }
                        }
                        if(f<current_song.getNumberOfBeats()) {
                            current_song.play(f);
                            tb_play_play.setState(true);
                        }
                    } else {
                        // With nothing selected, play starts at the beginning.
                        current_song.play();
                        tb_play_play.setState(true);
                    }
                    return;
                }
            } else if(source == play_pause) {
                if(current_song!=null) {
                    // The Pause checkbox is set before the song is paused.
                    tb_play_pause.setState(true);
                    current_song.pause();
                    return;
                }
            } else if (source == play_rw) {
                // Rewind and fast forward act only while the song is playing.
                if(current_song!=null && current_song.getPlaying()) {
                    current_song.rw();
                    return;
                }
            } else if (source == play_ff) {
                if(current_song!=null && current_song.getPlaying()) {
                    current_song.ff();
                    return;
                }
            } else if (source == help_about) {
                // About reuses the startup splash window.
                splash.show();
                return;
            } else {
                // Any other item is checked against the recent-file items; a match queues that
                // path for the worker like Open does.
                for(int i=0; i<Options.MAXoldfiles; i++) {
                    if(source == file_prev[i]){
                        if(thread!=null) {
                            try{thread.join();}catch(InterruptedException e){}
                        }
                        loadfile = Options.file_prev[i];
                        thread=new Thread(this);
                        thread.start();
                    }
                }
            }
        }
    }

    public void mousePressed(MouseEvent evt){}
    public void mouseReleased(MouseEvent evt){}
    public void mouseEntered(MouseEvent evt){}
    public void mouseExited(MouseEvent evt){}
    public void mouseClicked(MouseEvent evt){}

    /**
     * Tells every open song to update its help display.
     */
    public static void updateBigHelp() {
        for(int a = 0; a < songs.size(); a++) {
            ((IMPSSong)(songs.elementAt(a))).updateBigHelp();
        }
    }


    /**
     * Rebuilds the recent-file part of the File menu. It removes items from PREVFILES_OFFSET up to
     * but not including the last item (Exit); for example, 3 recent files, a separator and Exit
     * make 17 items, so 4 items are removed from index 12 and Exit ends up there. The current
     * non-null entries and a trailing separator are then inserted in front of it.
     */
    public static void updatePrevFiles() {
        if(file==null) return; // Options.load at startup runs before the File menu is built
        int itemcount=file.getItemCount();
        for(int i=PREVFILES_OFFSET; i<(itemcount-1); i++) {
            file.remove(PREVFILES_OFFSET);
        }
        file_prev = new MenuItem[Options.MAXoldfiles];
        int temphighestprev=0;
        for(int i=0; i<Options.MAXoldfiles; i++) {
            if(Options.file_prev[i]!=null){
                file.insert(file_prev[i]=new MenuItem(Options.file_prev[i]), PREVFILES_OFFSET + temphighestprev);
                // A static method has no this, so the shared editor instance is registered as the
                // listener.
                file_prev[i].addActionListener(editor);
                temphighestprev++;
            }
        }
        if(temphighestprev>0) {
            file.insertSeparator(PREVFILES_OFFSET + temphighestprev);
        }
    }

    /**
     * Makes newsong the visible, current song, or shows the Empty card when it is null. A
     * previously current song is stopped and unticked in the Window menu before the switch, so
     * only one song plays and only one Window item is ticked.
     */
    public void changeFile(IMPSSong newsong) {
        if(newsong==null) {
            // Selecting Stop keeps the toolbar consistent now that nothing can be playing.
            tb_play_stop.setState(true);
            current_song=null;
            infobar.setProgress(0);
            infobar.setStatus(InfoBar.STATUS_WAITING);
            ((CardLayout)(workarea.getLayout())).show(workarea, "Empty");
            workarea.doLayout();
            setTitle();
        } else {
            if(current_song!=null) {
                current_song.stopPlaying();
                current_song.getSongMenuItem().setState(false);
            }
            current_song=newsong;
            current_song.getSongMenuItem().setState(true);
            ((CardLayout)(workarea.getLayout())).show(workarea, newsong.getUniqueName());
            workarea.doLayout();
            setTitle();
            infobar.setStatus(InfoBar.STATUS_EDITING);
            infobar.setProgress(0);
        }
    }

    public void setTitle() {
        // Reuses the last minimised state, so title refreshes do not change the layout.
        setTitle(minimised);
    }

    /**
     * Puts the file name first while minimised and the program name first otherwise, with " *"
     * after the name when modified, e.g. "Hyperceive - tune.hyp *" or "tune.hyp * - Hyperceive".
     * Save and Revert are enabled only when the song is modified; with no song the method returns
     * before touching them.
     */
    public void setTitle(boolean minimised) {
        this.minimised=minimised;
        if(current_song==null) {
            super.setTitle(program);
            return;
        }
        if(minimised) {
            if(current_song.getModified()) {
                super.setTitle(current_song.getFileLeaf()+" *"+" - "+program);
            } else {
                super.setTitle(current_song.getFileLeaf()+ " - "+program);
            }
        } else {
            if(current_song.getModified()) {
                super.setTitle(program+" - "+current_song.getFileLeaf()+" *");
            } else {
                super.setTitle(program+" - "+current_song.getFileLeaf());
            }
        }
        file_save.setEnabled(current_song.getModified());
        tb_save.setUnselectable(!current_song.getModified());
        file_revert.setEnabled(current_song.getModified());
    }

    public void discardFile(IMPSSong song) {
        // The current song goes through the full close path. Any other song is taken out of the
        // list, the Window menu and the work area, and cleaned up.
        if(current_song==song) {
            closeFile(false); // Close without asking to save.
        } else{
            window.remove(song.getSongMenuItem());
            songs.removeElement(song);
            workarea.remove(song);
            song.cleanup();
        }
    }

    /**
     * Closes the current song after asking to save; a current song must exist.
     */
    public boolean closeFile() {
        return closeFile(true);
    }
    public boolean closeFile(boolean confirm) {
        if(current_song.getModified() && confirm){
            Vector options=new Vector();
            options.addElement("Yes");
            options.addElement("No");
            options.addElement("Cancel");
            ResponseDialog dialog = new ResponseDialog("Do you want to save the changes you made to "+current_song.getFileLeaf()+"?", options, 2);
            dialog.show();
            // 0 is Yes, which saves and aborts the close if the save fails or throws; 1 is No and
            // goes on; 2 is Cancel and returns false.
            switch(dialog.getResult()) {
                case 0: try{if(!current_song.save()) {return false;}}catch(EditorFileException e){new ResponseDialog("Error while saving: "+e.getMessage()).show(); return false;} break;
                case 2: return false;
            }
        }
        // The index is taken before removal so the next current song can be chosen relative to it.
        int oldindex = songs.indexOf(current_song);
        current_song.stopPlaying();
        songs.removeElement(current_song);
        window.remove(current_song.getSongMenuItem());
        workarea.remove(current_song);
        current_song.cleanup();
        // The song before the closed one becomes current, or the new first song when the first was
        // closed; e.g. closing B from [A, B, C] selects A, and closing A selects B.
        if(oldindex>0) {
            oldindex--;
        }
        if(songs.size()>0) {
            changeFile((IMPSSong)(songs.elementAt(oldindex)));
        } else {
            changeFile(null);
        }

        return true;
    }



    public static IMPSSong getCurrentSong() {
        return current_song;
    }

    /**
     * Replaces JFrame's handling without calling it, so closing the window runs exit; if a close
     * prompt is cancelled, exit returns and the window stays open.
     */
    public void processWindowEvent(WindowEvent e) {
        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
            exit(0);
        }
        if(e.getID() == WindowEvent.WINDOW_ICONIFIED) {
            // Minimising switches the title to the file-first layout, and restoring switches it
            // back.
            setTitle(true);
        }
        if(e.getID() == WindowEvent.WINDOW_DEICONIFIED) {
            setTitle(false);
        }
    }


    /**
     * Used by pack in the constructor to set the initial window size.
     */
    public Dimension getPreferredSize() {
        return new Dimension(640, 480);
    }


    public Dimension getMinimumSize() {
        return new Dimension(400, 300);
    }

    public void exit(int status) {
        exit(status, null);
    }

    /**
     * Closes the current song repeatedly, asking to save each modified one, until none are left. A
     * cancel stops the loop and returns, leaving the remaining songs open and the options unsaved;
     * otherwise options are saved and the program ends with the given status.
     */
    public void exit(int status, String message) {
        while(songs.size()!=0){
            if(!closeFile()) return;
        }
        try{
            Options.save();
        }catch(IOException e) {
            new ResponseDialog("A problem occurred whilst saving the Hyperceive.ini file: "+e.getMessage()).show();
        }
        System.exit(status);
    }

    /**
     * Looks only at the button 2 and button 3 bits: exactly button 3 gives right, exactly button 2
     * gives middle, and neither or both give left.
     */
    public static int MouseButtons(int modifiers){
        if(((modifiers&(MouseEvent.BUTTON2_MASK|MouseEvent.BUTTON3_MASK))==MouseEvent.BUTTON3_MASK)) {
            return MBUTTON_RIGHT;
        } else if(((modifiers&(MouseEvent.BUTTON2_MASK|MouseEvent.BUTTON3_MASK))==MouseEvent.BUTTON2_MASK)) {
            return MBUTTON_MIDDLE;
        } else {
            return MBUTTON_LEFT;
        }
    }

   /**
    * With Options.fudgepopups on, an Alt-held mouse release opens a popup; otherwise the event
    * must be both the platform's popup trigger and a release.
    */
   public static boolean isPopupTrigger(MouseEvent me) {
       if(Options.fudgepopups) {
                if(me.getID() == MouseEvent.MOUSE_RELEASED && me.isAltDown()) {
                    return true;
                }
                return false;
       }
       else {
            if(me.isPopupTrigger() && me.getID()==MouseEvent.MOUSE_RELEASED) {
                return true;
            }
            return false;
       }
   }
}
