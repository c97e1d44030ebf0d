/*
 * A dialog for viewing and editing one track's name, audio file and preload flag, laid out as a
 * tab holding name, file and length rows, Play and Edit buttons, and OK, Cancel and Apply buttons
 * below. Every button, the two text fields and the checkbox report to the same listener, which
 * branches on the action command. Edits stay in the widgets until OK or Apply copies the changed
 * ones onto the track. Browse reads the chosen file's header to fill in the length before anything
 * is applied.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class TrackProperties extends CentreDialog implements ActionListener, ItemListener {
   	
   TabbedContainer trackTab;
   ActiveTextField trackname;
   ActiveTextField filename;
   TextField length;
   Checkbox preload;
   Track track;
   /**
    * Length shown in the dialog; Browse overwrites it from the chosen file's header, and OK
    * compares it with the track's own length.
    */
   int tracklength;
   /**
    * Starts disabled and is re-enabled by any edit event; Apply disables it again after copying
    * changes.
    */
   Button apply;
    
   public TrackProperties(Frame parent, Track track) {
      super(parent, "Track Properties", true);
      this.track = track;

      setResizable(false);
      setBackground(Color.lightGray);
      setLayout(new BorderLayout());

      trackTab = new TabbedContainer(300, 125);
      add("Center", trackTab);

      Container props = new Panel();
      props.setLayout(new BorderLayout());
      Container labels = new Panel();
      // The labels, fields and browser columns each use a four-row grid so their rows line up,
      // which puts the Browse button beside the filename field.
      labels.setLayout(new GridLayout(4, 1));
      labels.add(new Label("Name:"));
      labels.add(new Label("Filename:"));
      labels.add(new Label("Length:"));

      labels.add(preload = new Checkbox("Preload", track.getPreload()));
      preload.addItemListener(this);
      props.add(labels, "West");
      Container fields = new Panel();
      fields.setLayout(new GridLayout(4, 1));
      fields.add(trackname = new ActiveTextField(track.getName()));
      trackname.addActionListener(this);
      fields.add(filename = new ActiveTextField(track.getFileName()));
      filename.addActionListener(this);
      tracklength = track.getLength();
      fields.add(length = new TextField(Integer.toString(tracklength)));
      // Length is only ever set by code, from the track or from a browsed file's header.
      length.setEditable(false);
      props.add(fields, "Center");
      Container browser = new Panel();
      browser.setLayout(new GridLayout(4, 1));
      browser.add(new Panel());
      Button browse;
      browser.add(browse = new Button("Browse..."));
      browser.add(new Panel());
      browse.addActionListener(this);
      props.add(browser, "East");
      

      
      Container buttonrow = new Panel();
      buttonrow.setLayout(new FlowLayout(FlowLayout.LEFT));

      Button play;
      buttonrow.add(play = new Button("Play"));
      play.addActionListener(this);
      Button edit;
      buttonrow.add(edit = new Button("Edit"));
      edit.addActionListener(this);      


      Container trackp = new Panel();
      trackp.setLayout(new BorderLayout());
      trackp.add(props, "Center");
      trackp.add(buttonrow, "South");
      trackTab.add(trackp, "Properties");
      
      Container buttonrow2 = new Panel();
      buttonrow2.setLayout(new FlowLayout(FlowLayout.RIGHT, 8, 8));      
      Button ok;
      buttonrow2.add(ok = new Button("OK"));
      ok.addActionListener(this);
      Button cancel;
      buttonrow2.add(cancel = new Button("Cancel"));
      cancel.addActionListener(this);
      buttonrow2.add(apply = new Button("Apply"));
      apply.addActionListener(this);
      apply.setEnabled(false);
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      add("South", buttonrow2);
      show();
   }

   public Insets getInsets() {
      // Leaves 30 pixels above the content and 8 on each side, with none at the bottom.
      return new Insets(30, 8, 0, 8);
   }

   public void itemStateChanged(ItemEvent e) {
      // Toggling Preload is the only item event, so it just marks the dialog as having unapplied
      // changes.
      apply.setEnabled(true);
   }


   public void actionPerformed(ActionEvent e) {
      if (e.getActionCommand().equals("Cancel")) {
         this.dispose();
      } else if (e.getActionCommand().equals("OK")) {
         if (!track.getName().equals(trackname.getText())) {
            track.setClipName(trackname.getText());
         }
         // Calls setFileName also when only the length changed, so re-choosing the same file
         // through Browse still reaches the track.
         if (!track.getFileName().equals(filename.getText()) ||
             tracklength != track.getLength()) {
            track.setFileName(filename.getText());
         }
         track.setPreload(preload.getState());

         this.dispose();         
      } else if (e.getActionCommand().equals("Apply")) {
         if (!track.getName().equals(trackname.getText())) {
            track.setClipName(trackname.getText());
         }
         // Unlike OK, Apply checks only the name, then shows the length the track reports after
         // taking the new file.
         if (!track.getFileName().equals(filename.getText())) {
            track.setFileName(filename.getText());
            length.setText(Integer.toString(track.getLength()));
         }
         track.setPreload(preload.getState());

         // Repaints the song's track list so applied changes appear there while the dialog stays
         // open.
         Editor.getCurrentSong().getTrackLister().repaint();
         apply.setEnabled(false);
      } else if (e.getActionCommand().equals("Play")) {
         track.play();
      } else if (e.getActionCommand().equals("Edit")) {
         track.edit();
      } else if (e.getActionCommand().equals("Browse...")) {
         FileDialog fd = new FileDialog(Editor.editor, "Change Audio Clip", FileDialog.LOAD);
         String audiodir = IMPSSong.getFilePath(track.getFileName());
         if (audiodir != null) {
            fd.setDirectory(audiodir);
         }
         String audiofile = track.getFileName();
         // When the name has no separator, lastIndexOf gives -1, so the substring starts at 0 and
         // keeps the whole name.
         audiofile = audiofile.substring(audiofile.lastIndexOf(File.separatorChar) + 1);
         if (audiofile != null) {
            fd.setFile(audiofile);
         }
         fd.show();
         if (fd.getDirectory() != null) {
            // The directory is passed on even if no file was picked, as long as the dialog
            // returned one.
            Options.audioDirWas(fd.getDirectory());
         }
         if (fd.getFile() != null &&
             fd.getDirectory() != null) {
            apply.setEnabled(true);
            
            // The directory and file name are joined with no separator added, so the directory
            // string must already end with one.
            String filename = new StringBuffer(String.valueOf(fd.getDirectory())).append(fd.getFile()).toString();
            this.filename.setText(filename);
            
            InputStream reader = null;
            try {
               reader = new FileInputStream(new File(filename));
               byte audio_header[] = new byte[12];
               reader.read(audio_header, 0, 4);
               // check the au file magic number
               if (IMPSSong.word(audio_header, 0) != 0x646e732e) {
                  // The path is already in the field and Apply is enabled, so the file is kept
                  // while the length field keeps its old value.
                  new ResponseDialog(new StringBuffer(String.valueOf(filename)).append("\nisn't a valid au file, but I've accepted it and assumed you'll deal with it yourself.").toString()).show();
                  return;
               }
               
               // skip the data offset, then read data size, encoding and sample rate
               reader.read(audio_header, 0, 4);
               // This read overwrites the same buffer, leaving data size at offset 0, encoding at
               // 4 and sample rate at 8.
               reader.read(audio_header, 0, 12);
               int bytes = IMPSSong.wordBigEndian(audio_header, 0);
               int freq = IMPSSong.wordBigEndian(audio_header, 8);
               // Data size scaled by 1000 over sample rate; for example 16000 bytes at 8000 Hz
               // gives 2000.
               tracklength = (int)(1000.0 * bytes / freq);
               length.setText(Integer.toString(tracklength));
               
               if (freq != 8000 &&
                   Options.warnsamplerate) {
                  Vector vec = new Vector(1);
                  vec.addElement("OK");
                  new ResponseDialog(new StringBuffer(String.valueOf(filename)).append("\nhas frequency ").append(freq).append(" Hz; some Java\nimplementations can only cope with 8000 Hz.").toString(), vec,
                                     0).show();
               } 
            } catch (IOException ioe) {
               // A read failure leaves the chosen path in the field but the length unchanged, with
               // no message.
               return;
            } finally {
               try {
                  // The stream is closed on every path, including the early return for a bad
                  // header.
                  if (reader != null) reader.close();
               } catch (IOException ioe) {
               }
            }
         }
      } else {
         // Any other command, such as Enter in the name or filename field, just enables Apply.
         apply.setEnabled(true);
      }
     
   }
   
   public void processWindowEvent(WindowEvent e) {
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
         // Closing the window discards pending edits, as Cancel does; enableEvents in the
         // constructor is what routes the event here.
         this.dispose();
      }
   }
}
