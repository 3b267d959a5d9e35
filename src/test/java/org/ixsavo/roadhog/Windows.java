/*
 * Lets tests answer modal Swing dialogs from a second thread. Each Answer polls the open windows
 * every 50 ms, for up to 20 s, until a JDialog with a matching title is showing. On the event
 * thread it then records the option pane's message and runs its action. The test thread later
 * calls done, which joins the thread and rethrows any failure. Because showing a modal dialog
 * blocks its caller, the Answer is created before the call that opens the dialog. press and choose
 * build the usual answers on top of find, a depth-first search of the component tree. menu, get
 * and onEdt reach menu items, private fields and the event thread.
 */
package org.ixsavo.roadhog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Answers the modal dialogs the windows open, from another thread, as a user would. */
class Windows {

   /** A thread that waits for a showing dialog with the given title (any, if null) and acts on it. */
   static class Answer extends Thread {
      private final String title;
      private final Consumer<JDialog> action;
      /**
       * The failure is kept so that done can rethrow it on the test thread; left alone, it would
       * only end this thread.
       */
      private Throwable failure;
      /**
       * Null when the dialog holds no JOptionPane; it is written on the event thread and read
       * after the join.
       */
      String message;

      Answer(String title, Consumer<JDialog> action) {
         this.title = title;
         this.action = action;
         start();
      }

      public void run() {
         try {
            // Scans every window, then sleeps 50 ms, until the 20 s deadline, which is at most
            // about 400 scans.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
               for (Window w : Window.getWindows())
                  if (w instanceof JDialog && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle()))) {
                     Thread.sleep(200);
                     // invokeAndWait runs the read and the action on the event thread and blocks
                     // until they finish. An exception in the action comes back wrapped in
                     // InvocationTargetException and ends up in failure.
                     SwingUtilities.invokeAndWait(() -> {
                        JOptionPane pane = find(w, JOptionPane.class, p -> true);
                        if (pane != null && pane.getMessage() instanceof Object[]) {
                           StringBuilder sb = new StringBuilder();
                           // An array message gives one line per element, so {"a", "b"} becomes
                           // "a\nb\n".
                           for (Object o : (Object[]) pane.getMessage()) sb.append(o).append('\n');
                           message = sb.toString();
                        } else if (pane != null) message = String.valueOf(pane.getMessage());
                        action.accept((JDialog) w);
                     });
                     // Only the first matching dialog is answered; a second one needs another
                     // Answer.
                     return;
                  }
            throw new AssertionError("no dialog " + title);
         } catch (Throwable t) {
            failure = t;
         }
      }

      /** Waits for the answer and passes on what went wrong in it. */
      String done() throws Throwable {
         // The 30 s wait outlasts the 20 s poll. If the thread is still running after it, done
         // returns whatever message then holds, possibly null.
         join(30000);
         if (failure != null) throw failure;
         return message;
      }
   }

   static Answer press(String title, String button) {
      return new Answer(title, d -> click(d, button));
   }

   static Answer choose(File... files) {
      return new Answer(null, d -> {
         // The chooser is sought in the first showing dialog of any title. If there is none, the
         // resulting exception lands in failure.
         JFileChooser fc = find(d, JFileChooser.class, c -> true);
         // With single selection, only the first file is used.
         if (fc.isMultiSelectionEnabled()) fc.setSelectedFiles(files);
         else fc.setSelectedFile(files[0]);
         fc.approveSelection();
      });
   }

   static void click(Container c, String text) {
      // Clicks the first matching button found depth-first. No match gives a NullPointerException.
      find(c, JButton.class, b -> text.equals(b.getText())).doClick();
   }

   static JMenuItem menu(JMenuBar bar, String text) {
      // Only the direct items of each menu are searched. getItem gives null for entries that are
      // not JMenuItems, such as separators, hence the null check.
      for (int i = 0; i < bar.getMenuCount(); i++)
         for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
            JMenuItem item = bar.getMenu(i).getItem(j);
            if (item != null && text.equals(item.getText())) return item;
         }
      return null;
   }

   static <T> T find(Component c, Class<T> type, Predicate<T> test) {
      // The component itself is tested before its children, so an outer match wins over one inside
      // it.
      if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
      if (c instanceof Container)
         for (Component child : ((Container) c).getComponents()) {
            T found = find(child, type, test);
            if (found != null) return found;
         }
      return null;
   }

   /** A private field of the object, by name. */
   static Object get(Object o, String name) throws Exception {
      // The first class up the chain that declares the name wins, so a subclass field hides a
      // superclass field of the same name.
      for (Class c = o.getClass(); ; c = c.getSuperclass())
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
         } catch (NoSuchFieldException e) {
            // Gives up once the class whose superclass is null has been searched.
            if (c.getSuperclass() == null) throw e;
         }
   }

   /** Runs the job on the event thread and waits for it. */
   static void onEdt(Runnable job) throws Exception {
      // An exception thrown by the job reaches the caller wrapped in InvocationTargetException.
      SwingUtilities.invokeAndWait(job);
   }
}
