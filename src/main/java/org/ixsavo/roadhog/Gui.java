/*
 * Abstract window base that ends the whole process when its window is closed, and offers shared
 * helpers for picking a file with an optional extension filter and for showing error dialogs.
 * Subclasses supply the frame's content; the helpers use the frame as the parent of each dialog.
 */
package org.ixsavo.roadhog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * GUI Class
 */

public abstract class Gui extends JFrame {

  /**
   * When true, errorMessage also prints the exception's stack trace to standard error.
   */
  private boolean debug = true;

  public Gui (String a_header) {
    super (a_header);
    // Closing the window goes through quit, so the application exits instead of only hiding the
    // frame.
    this.addWindowListener (
      new WindowAdapter () {
        public void windowClosing (WindowEvent e) {
          quit ();
        }
      }
    );
  }

  /**
   * Bring up file selection dialog.
   */
  public File fileSelect () {
    return fileSelect (null, null);
  }

  public File fileSelect (String a_typename, 
                          String[] a_typeslist) {
    return fileSelect (a_typename,a_typeslist,false);
  }

  public File fileSelect (String a_typename, 
                          String[] a_typeslist,
                          boolean  a_savep) {
    /* Get a filename from the user. */

    File cwd       = new File(System.getProperty("user.dir"));
    // The chooser opens in the process's working directory.
    JFileChooser jfc = new JFileChooser (cwd);

    if (a_typename != null) {
      jfc.setFileFilter (new FileFilter () {
        public String getDescription () {
          return a_typename;
        }
        public boolean accept (File file) {
          // Directories always pass, so the user can still browse into them while the filter is
          // active.
          if (file.isDirectory ()) return true;
          String name = file.getName ();
          int lastDot = name.lastIndexOf(".");
          // A name with no dot, or whose only dot is the first character (such as ".profile"), has
          // no extension and is rejected.
          if (lastDot < 1) return false;
          // The extension is lowercased before comparison, so "PNG" matches only a list entry
          // written as "png".
          String tail = name.substring(lastDot+1).toLowerCase();
          for (int i=0; i < a_typeslist.length; i++) {
            if (a_typeslist[i].equals(tail)) {
              return true;
            }
          }
          return false;
        }
      });
    }

    int returnVal;
    if (a_savep)
      returnVal = jfc.showSaveDialog (this);
    else
      returnVal = jfc.showOpenDialog (this);

    if (returnVal == JFileChooser.APPROVE_OPTION) {
      return jfc.getSelectedFile();
    }
    // Cancel, closing the dialog or a dialog error all give null, so callers must check for it.
    return null;
  }

  /**
   * Display an error message.
   */
  public void errorMessage(String a_msg, Exception a_exc) {
    String[] trace;
    if (a_exc != null) {
      String cls = a_exc.getClass().getName();
      // With no dot in the class name, pos is -1 and the substring below keeps the whole name.
      int pos    = cls.lastIndexOf(".");
      trace = new String[] { a_msg+":",
                             a_exc.getMessage(),
                             "("+cls.substring(pos+1)+")" };
      if (debug) a_exc.printStackTrace();
    } else {
      trace = new String[] { a_msg };
    }
    JOptionPane.showMessageDialog(this.getContentPane(),
                                  trace,
                                  "Error",
                                  JOptionPane.ERROR_MESSAGE);
  }


  public void quit () {
    this.setVisible (false);
    System.exit (0);
  }
}
