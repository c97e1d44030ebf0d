/*
 * Draws a one-line status strip with four parts: a left text field, a status box naming the
 * editor's current mode, a coloured progress bar and, unless maximised, a resize grip. setInfo,
 * setStatus and setProgress store new values and request a repaint only when something visible
 * changes. paint then lays the parts out from the right edge, using statuswidth and barwidth.
 * setStatus also switches the editor's menus and toolbar buttons to match each mode, so it drives
 * much of the user interface, not just this bar. measure runs from addNotify once the component
 * has a font, and sets the text height, baseline and status box width that the size methods and
 * paint rely on.
 */
import javax.swing.JPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * <code>InfoBar</code> is a progress bar, which also has textual
 * information contained in it.
 */
public class InfoBar extends JPanel {

  /**
   * Text line height in pixels. It stays 20 until measure reads the font, and together with
   * margin_height it sets the bar's height.
   */
  protected int height = 20;
  /**
   * Distance from the top of the text to its baseline, used with margin_height to place every
   * string in paint; it is zero until measure runs.
   */
  protected int ascent;
  private static final int spacing = 2;
  /**
   * Width of the status box. It is 100 until measure sizes it to the label at longeststatus plus
   * both horizontal margins.
   */
  private int statuswidth = 100;
  private static final int barwidth = 100;
  /**
   * Added to the progress bar's left edge to give the x position where the resize grip starts.
   */
  private static final int strikeoffset = 87;
  protected int margin_height, margin_width;

  protected String info;
  protected int currentstatus = 0;
  protected double progress;
  private boolean maximised = false;

  /**************************************************************/

  /**
   *  The Editor is initialising.
   */
  public static final int STATUS_INITIALISING = 0;
  /**
   *  The Editor is in editing mode.
   */
  public static final int STATUS_EDITING = 1;
  /**
   *  The Editor is in playing mode.
   */
  public static final int STATUS_PLAYING = 2;
  /**
   *  The Editor is currently paused during playback.
   */
  public static final int STATUS_PAUSED = 3;
  /**
   *  The Editor is currently loading.
   */
  public static final int STATUS_LOADING = 4;
  /**
   *  The Editor is currently saving.
   */
  public static final int STATUS_SAVING = 5;
  /**
   *  This status displays the status as 'No song loaded'.
   */
  public static final int STATUS_WAITING = 6;
  /**
   *  The Editor is currently autosaving.
   */
  public static final int STATUS_AUTOSAVING = 7;
  /**
   *  The Editor is getting ready for playing.
   */
  public static final int STATUS_PREPLAYING = 8;
  /**
   * Highest valid status index. setStatus rejects anything above it, and both status arrays are
   * sized STATUS_MAX + 1, so a new status constant needs this raised.
   */
  private static final int STATUS_MAX = 8;

  /**************************************************************/

  public static String status[];
  /**
   * These tables are static, so all InfoBars share them and each constructor rebuilds them; they
   * are indexed by the STATUS_ constants to give the label and the progress bar colour.
   */
  public static Color statuscolour[];
  /**
   * Index of the label whose width sets statuswidth in measure.
   */
  public static int longeststatus;

  public InfoBar(String info) {
    // Uses margins of 4 pixels either side of the text and 2 above and below it.
    this(info, 4, 2);
  }

  private InfoBar(String info, int marginwidth, int marginheight) {
    setBackground(Color.lightGray);
    setOpaque(true);
    this.info = info;
    margin_width = marginwidth;
    margin_height = marginheight;
    status = new String[STATUS_MAX + 1];
    status[STATUS_INITIALISING] = "Initialising";
    status[STATUS_EDITING] = "Editing";
    status[STATUS_PLAYING] = "Playing";
    status[STATUS_PAUSED] = "Paused";
    status[STATUS_LOADING] = "Loading";
    status[STATUS_SAVING] = "Saving";
    status[STATUS_WAITING] = "No song loaded";
    status[STATUS_AUTOSAVING] = "Autosaving";
    status[STATUS_PREPLAYING] = "Preparing playback";
    statuscolour = new Color[STATUS_MAX + 1];
    statuscolour[STATUS_INITIALISING] = Color.black;
    statuscolour[STATUS_EDITING] = Color.black;
    statuscolour[STATUS_PLAYING] = Color.green;
    statuscolour[STATUS_PAUSED] = new Color(0,195,63);
    statuscolour[STATUS_LOADING] = Color.blue;
    statuscolour[STATUS_SAVING] = Color.red;
    statuscolour[STATUS_WAITING] = Color.black;
    statuscolour[STATUS_AUTOSAVING] = Color.red;
    statuscolour[STATUS_PREPLAYING] = Color.red;
    longeststatus = STATUS_PREPLAYING;
  }

  public void setMaximised(boolean b) {
    maximised = b;
    repaint();
  }

  /**
   * Measures once the component is attached, when its font can be resolved; until then height and
   * statuswidth keep their defaults.
   */
  public void addNotify() {
    super.addNotify();
    measure();
  }

  /**
   * Example: with a font height of 15 the bar asks for 15 + 2 * 2 = 19 pixels, and the status box
   * becomes the width of "Preparing playback" plus 8. Nothing changes when no metrics are
   * returned.
   */
  public void measure() {
    FontMetrics fm = getFontMetrics(getFont());
    if (fm == null) {
      return;
    }

    height = fm.getHeight();
    ascent = fm.getAscent();
    statuswidth = fm.stringWidth(status[longeststatus]) + (2 * margin_width);
  }

  public void setInfo(String info) {
    // Equal text is skipped, so repeated calls don't repaint; a null argument is always stored and
    // repainted, and paint then draws no info text.
    if ((this.info != null) && this.info.equals(info)) {
      return;
    }
    this.info = info;
    repaint();
  }

  public void setStatus(int status) {
      // Runs before the checks below, so on every call, including ignored ones, the Simulate modem
      // toggle is left selectable while editing and switched off in every other state.
      Editor.tb_play_test.setUnselectable(status != STATUS_EDITING);
    
    // Repeated or out-of-range values (below 0 or above STATUS_MAX) stop here, so a second call
    // with the current status does not refresh the menus from the song.
    if ((currentstatus == status) || (status > STATUS_MAX) || (status < 0)) {
      return;
    }
    currentstatus = status;

    // Only the editing case reads the song.
    IMPSSong currentSong = Editor.getCurrentSong();

    // Statuses share cases by group. STATUS_PREPLAYING has no case, so switching to it changes
    // only the label and colour and leaves the menus and buttons as the previous status set them.
    switch (status) {
      case STATUS_INITIALISING:
      case STATUS_WAITING:
        Editor.file.setEnabled(true);
        Editor.file_new.setEnabled(true);
        Editor.file_open.setEnabled(true);
        Editor.file_save.setEnabled(false);
        Editor.file_saveas.setEnabled(false);
        Editor.file_revert.setEnabled(false);
        Editor.file_close.setEnabled(false);
        Editor.file_publish.setEnabled(false);
        Editor.file_info.setEnabled(false);
        Editor.edit.setEnabled(false);
        Editor.play.setEnabled(false);
        Editor.window.setEnabled(false);

        Editor.tb_new.setUnselectable(false);
        Editor.tb_open.setUnselectable(false);
        Editor.tb_save.setUnselectable(true);
        Editor.tb_publish.setUnselectable(true);
        Editor.tb_undo.setUnselectable(true);
        Editor.tb_redo.setUnselectable(true);
        Editor.tb_play_start.setUnselectable(true);
        Editor.tb_play_end.setUnselectable(true);
        Editor.tb_play_stop.setUnselectable(true);
        Editor.tb_play_from.setUnselectable(true);
        Editor.tb_play_freeze.setUnselectable(true);
        Editor.tb_play_play.setUnselectable(true);
        Editor.tb_play_pause.setUnselectable(true);
        Editor.tb_play_ff.setUnselectable(true);
        Editor.tb_play_rw.setUnselectable(true);
        break;
      // Save and revert follow the song's modified flag, publish follows its saved flag, undo and
      // redo follow its history, and delete depends on whether anything is selected. The transport
      // controls other than start, end, play and play-from stay off until playback begins.
      case STATUS_EDITING:
        Editor.file.setEnabled(true);
        Editor.file_new.setEnabled(true);
        Editor.file_open.setEnabled(true);
        Editor.file_save.setEnabled(currentSong.getModified());
        Editor.file_saveas.setEnabled(true);
        Editor.file_revert.setEnabled(currentSong.getModified());
        Editor.file_close.setEnabled(true);
        Editor.file_publish.setEnabled(currentSong.getSaved());
        Editor.file_info.setEnabled(true);
        Editor.edit.setEnabled(true);
        Editor.edit_redo.setEnabled(currentSong.isRedoable());
        Editor.edit_undo.setEnabled(currentSong.isUndoable());
        Editor.edit_delete.setEnabled(currentSong.getSelection().size() != 0);
        Editor.edit_selectall.setEnabled(true);
        Editor.edit_selectnone.setEnabled(true);
        Editor.window.setEnabled(true);
        Editor.play.setEnabled(true);
        Editor.play_stop.setEnabled(false);
        Editor.play_freeze.setEnabled(false);
        Editor.play_start.setEnabled(true);
        Editor.play_end.setEnabled(true);
        Editor.play_ff.setEnabled(false);
        Editor.play_rw.setEnabled(false);
        Editor.play_play.setEnabled(true);
        Editor.play_pause.setEnabled(false);
        Editor.play_from.setEnabled(true);

        Editor.tb_new.setUnselectable(false);
        Editor.tb_open.setUnselectable(false);
        Editor.tb_save.setUnselectable(!(currentSong.getModified()));
        Editor.tb_publish.setUnselectable(!(currentSong.getSaved()));
        Editor.tb_undo.setUnselectable(!(currentSong.isUndoable()));
        Editor.tb_redo.setUnselectable(!(currentSong.isRedoable()));
        Editor.tb_play_start.setUnselectable(false);
        Editor.tb_play_end.setUnselectable(false);
        Editor.tb_play_stop.setUnselectable(true);
        Editor.tb_play_play.setUnselectable(false);
        Editor.tb_play_from.setUnselectable(false);
        Editor.tb_play_pause.setUnselectable(true);
        Editor.tb_play_ff.setUnselectable(true);
        Editor.tb_play_rw.setUnselectable(true);
        Editor.tb_play_freeze.setUnselectable(true);
        break;
      // During playback the file and edit menus are disabled as a whole, and every transport
      // control except play-from is offered.
      case STATUS_PLAYING:
      case STATUS_PAUSED:
        Editor.file.setEnabled(false);
        Editor.edit.setEnabled(false);
        Editor.window.setEnabled(true);
        Editor.play.setEnabled(true);
        Editor.play_stop.setEnabled(true);
        Editor.play_freeze.setEnabled(true);
        Editor.play_play.setEnabled(true);
        Editor.play_from.setEnabled(false);
        Editor.play_pause.setEnabled(true);
        Editor.play_ff.setEnabled(true);
        Editor.play_rw.setEnabled(true);
        Editor.play_start.setEnabled(true);
        Editor.play_end.setEnabled(true);

        Editor.tb_new.setUnselectable(true);
        Editor.tb_open.setUnselectable(true);
        Editor.tb_save.setUnselectable(true);
        Editor.tb_publish.setUnselectable(true);
        Editor.tb_undo.setUnselectable(true);
        Editor.tb_redo.setUnselectable(true);
        Editor.tb_play_start.setUnselectable(false);
        Editor.tb_play_end.setUnselectable(false);
        Editor.tb_play_stop.setUnselectable(false);
        Editor.tb_play_play.setUnselectable(false);
        Editor.tb_play_from.setUnselectable(true);
        Editor.tb_play_pause.setUnselectable(false);
        Editor.tb_play_ff.setUnselectable(false);
        Editor.tb_play_rw.setUnselectable(false);
        Editor.tb_play_freeze.setUnselectable(false);
        break;
      // Busy states disable all four menus and make every toolbar button unselectable; the
      // individual menu items keep their last settings under the disabled menus.
      case STATUS_LOADING:
      case STATUS_SAVING:
      case STATUS_AUTOSAVING:
        Editor.file.setEnabled(false);
        Editor.edit.setEnabled(false);
        Editor.window.setEnabled(false);
        Editor.play.setEnabled(false);

        Editor.tb_new.setUnselectable(true);
        Editor.tb_open.setUnselectable(true);
        Editor.tb_save.setUnselectable(true);
        Editor.tb_publish.setUnselectable(true);
        Editor.tb_undo.setUnselectable(true);
        Editor.tb_redo.setUnselectable(true);
        Editor.tb_play_start.setUnselectable(true);
        Editor.tb_play_end.setUnselectable(true);
        Editor.tb_play_stop.setUnselectable(true);
        Editor.tb_play_play.setUnselectable(true);
        Editor.tb_play_from.setUnselectable(true);
        Editor.tb_play_pause.setUnselectable(true);
        Editor.tb_play_ff.setUnselectable(true);
        Editor.tb_play_rw.setUnselectable(true);
        Editor.tb_play_freeze.setUnselectable(true);
        break;
    }
    repaint();
  }

  /**
   * Example: moving from 0.421 to 0.428 stays at 42 percent, so the value is stored without a
   * repaint; 0.43 reaches 43 and repaints.
   */
  public void setProgress(double f) {
    if (progress == f) {
      return;
    }

    // only repaint when the visible percentage changes
    int newpercent = (int)(f * 100);
    int oldpercent = (int)(progress * 100);
    if (newpercent == oldpercent) {
      progress = f;
      return;
    }

    progress = f;
    repaint();
  }

  /**
   * Height is fixed to the text height plus the top and bottom margins; width comes from the
   * superclass's maximum.
   */
  public Dimension getMinimumSize() {
    Dimension d = super.getMaximumSize();
    return new Dimension(d.width, height + (2 * margin_height));
  }

  public Dimension getMaximumSize() {
    Dimension d = super.getMaximumSize();
    return new Dimension(d.width, height + (2 * margin_height));
  }

  /**
   * The preferred size is the same fixed-height maximum.
   */
  public Dimension getPreferredSize() {
    return getMaximumSize();
  }

  /**
   * Goes straight to paint, which starts with super.paint.
   */
  public void update(Graphics g) {
    paint(g);
  }

  public void paint(Graphics g) {
    super.paint(g);
    
    Dimension d = getSize();
    g.setColor(Color.lightGray);
    g.drawRect(0, 0, d.width-1, d.height-1);
    // Left edge of the status box; everything to the right of it has a fixed width. Example: a
    // width of 400 with statuswidth 100 gives i = 400 - 4 - 100 - 100 = 196, so the info field's
    // sunken frame spans x 0 to 194.
    int i = d.width - 4 - barwidth - statuswidth;
    g.fillRect(1, 2, i - 3, d.height - 3);
    g.setColor(Color.black);
    // Shared baseline for the info text and the status text.
    int l = ascent + margin_height;

    if (info != null) 
      g.drawString(info, margin_width, l);
    g.setColor(Color.lightGray);
    g.draw3DRect(0,1,i-2,d.height-2,false);
    g.fillRect(i, 1, 2, d.height - 1);
    // The status box interior starts spacing + 1 pixels after i, past the 2-pixel gap filled on
    // the line above.
    g.fillRect(i + spacing + 1, 2, statuswidth - 2, d.height - 3);
    g.setColor(Color.black);
    if (status[currentstatus] != null)
      g.drawString(status[currentstatus], i + spacing + margin_width, l);

    g.setColor(Color.lightGray);
    g.draw3DRect(i+2,1,statuswidth-1,d.height-2,false);
    g.fillRect(i + statuswidth + 2, 1, 2, d.height - 1);
    g.fillRect(i + statuswidth + spacing + 2, 2, barwidth,
               d.height - 3);
    // The bar colour follows the status, and the fill is inset 1 pixel from the bar's left edge
    // and 6 from the top. Example: with i = 196 and statuswidth 100, progress 0.5 fills (int)(0.5
    // * 98) = 49 pixels starting at x = 301.
    g.setColor(statuscolour[currentstatus]);
    g.fillRect(i + statuswidth + spacing + 2 + 1, 6,
               (int)(progress * (barwidth - 2)), d.height - 6 - 5);
    g.setColor(Color.lightGray);
    g.draw3DRect(i + statuswidth + spacing + 2, 1, barwidth - 1,
               d.height - 2,false);
    // The grip is drawn only when the window isn't maximised, in the corner after the progress
    // bar.
    if (!maximised) {
      // resize grip in the bottom right corner
      Color c1, c2;
      
      c1 = Color.lightGray.brighter();
      c2 = Color.lightGray.darker();
      // Moves i from the status box edge to the grip's left edge.
      i += statuswidth + spacing + 2 + strikeoffset;
      g.setColor(Color.lightGray);

      int[] bx = new int[3];
      int[] by = new int[3];
      bx[0] = (i - 1);
      bx[1] = (i + 13);
      bx[2] = (i + 13);
      by[0] = (0 + d.height);
      by[1] = (0 + d.height - 13 - 1);
      by[2] = (0 + d.height);
      // Fills a right triangle with 14-pixel sides in the bar's grey, clearing the corner before
      // the ridges are drawn.
      g.fillPolygon(bx, by, 3);

      // The ridges are diagonal lines from the bottom edge up to the right edge: one light line
      // then two dark ones, with a one-pixel gap, repeated three times.
      g.setColor(c1);
      g.drawLine(i, 0 + d.height - 2, i + 13 - 2, 0 + d.height - 1 - 13 + 1);
      
      g.setColor(c2);
      g.drawLine(i + 1, 0 + d.height - 2, i + 13 - 2, 0 + d.height - 1 - 13 + 2);
      g.drawLine(i + 2, 0 + d.height - 2, i + 13 - 2, 0 + d.height - 1 - 13 + 3);

      g.setColor(c1);
      g.drawLine(i + 4, 0 + d.height - 2, i + 13 - 2, 0 + d.height - 1 - 13 + 5);
      
      g.setColor(c2);
      g.drawLine(i + 5, 0 + d.height - 2, i + 13 - 2, 0 + d.height - 1 - 13 + 6);
      g.drawLine(i + 6, 0 + d.height - 2, i + 13 - 2, 0 + d.height - 1 - 13 + 7);

      g.setColor(c1);
      g.drawLine(i + 8, 0 + d.height - 2, i + 13 - 2, 0 + d.height - 1 - 13 + 9);
 
      g.setColor(c2);
      g.drawLine(i + 9, 0 + d.height - 2, i + 13 - 2, 0 + d.height - 1 - 13 + 10);
      g.drawLine(i + 10, 0 + d.height - 2, i + 13 - 2,
                 0 + d.height - 1 - 13 + 11);
    }
  }
}
