/*
 * Drives a MapAligner window through its menus and through mouse events sent straight to the map
 * panel, then checks the state the window keeps: the loaded map, the scale, the point list, the
 * map's corrections and divisions, and the files it writes. Each test keeps its window in ma,
 * usually built through open, and the After method disposes it. Point objects are read by field
 * name through Windows.get. Dialogs are answered by a Windows.Answer that is set up before the
 * click that opens the dialog and finished with done afterwards. The quit test runs the window in
 * a JVM of its own.
 */
package org.ixsavo.roadhog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.ixsavo.roadhog.Windows.get;
import static org.ixsavo.roadhog.Windows.menu;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JScrollBar;

import org.junit.After;
import org.junit.Test;

public class MapAlignerTest {
   /**
    * Paths are relative to the working directory; COAST holds two corrections, which load as its
    * two strong points.
    */
   static final File COAST = new File("sample/coast.xml"), MINI = new File("sample/mini.xml"),
         TRACK = new File("sample/track.txt");
   /**
    * Set by open or by a test directly, and disposed after each test.
    */
   MapAligner ma;

   @After
   public void close() {
      if (ma != null) ma.dispose();
   }

   MapAligner open(File map, File track) throws Exception {
      ma = new MapAligner();
      ma.loadMap(map);
      // With a null track, points holds only what the map itself gives.
      if (track != null) ma.loadTrack(track);
      ma.setVisible(true);
      Windows.onEdt(() -> { });
      return ma;
   }

   MapAligner.MapDisplayPanel panel() throws Exception {
      return ((MapAligner.MapDisplay) get(ma, "mapDisplay")).mdp;
   }

   Object[] points() throws Exception {
      return (Object[]) get(ma, "points");
   }

   Object pointAt(Point dst) throws Exception {
      // Matches on dst, so after a drag the point is found at its new place; the first match wins,
      // and null means none.
      for (Object m : points()) if (get(m, "dst").equals(dst)) return m;
      return null;
   }

   void mouse(int id, int x, int y, int button) throws Exception {
      MapAligner.MapDisplayPanel p = panel();
      // The button mask goes in as the modifiers, with a click count of 1 and no popup trigger.
      p.dispatchEvent(new MouseEvent(p, id, 0, button, x, y, 1, false));
   }

   void click(int x, int y, int button) throws Exception {
      mouse(MouseEvent.MOUSE_PRESSED, x, y, button);
      mouse(MouseEvent.MOUSE_RELEASED, x, y, button);
   }

   void drag(Point from, Point to) throws Exception {
      // A single dragged event jumps straight to the target, with no steps between.
      mouse(MouseEvent.MOUSE_PRESSED, from.x, from.y, InputEvent.BUTTON1_MASK);
      mouse(MouseEvent.MOUSE_DRAGGED, to.x, to.y, InputEvent.BUTTON1_MASK);
      mouse(MouseEvent.MOUSE_RELEASED, to.x, to.y, InputEvent.BUTTON1_MASK);
   }

   /** Some weak track point, shown at scale 1. */
   Object weakPoint() throws Exception {
      // At setScale(100) the dst coordinates equal panel pixels, so a point can be clicked at its
      // dst.
      panel().setScale(100);
      for (Object m : points()) if (!(Boolean) get(m, "strong")) return m;
      return null;
   }

   @Test
   public void loadMapShowsItAtTwentyPercentWithItsCorrectionsStrong() throws Throwable {
      ma = new MapAligner();
      // Armed before the menu click that opens the file chooser.
      Windows.Answer a = Windows.choose(COAST);
      menu(ma.getJMenuBar(), "Load Map...").doClick();
      a.done();
      assertEquals("coast", ((Map) get(ma, "theMap")).id);
      assertEquals(0.2, (Double) get(panel(), "scale"), 0);
      assertNotNull(get(panel(), "mapImageIcon"));
      assertEquals(2, points().length);
      // The coast correction maps source 196,140 to 199,138, and that point is shown strong.
      assertTrue((Boolean) get(pointAt(new Point(199, 138)), "strong"));
      assertEquals(new Point(196, 140), get(pointAt(new Point(199, 138)), "src"));

      File broken = File.createTempFile("map", ".xml");
      // The image name is swapped for a missing file, so loadMap reaches the image error, which
      // the OK press answers and done returns as text.
      Files.write(broken.toPath(), new String(Files.readAllBytes(COAST.toPath()))
            .replace("sample/coast-draft.jpg", "no-such-image.jpg").getBytes());
      Windows.Answer error = Windows.press("Error", "OK");
      ma.loadMap(broken);
      assertEquals("Error reading map image file.\n", error.done());
   }

   @Test
   public void importedTrackPointsAreWeakAndMovedByTheCorrections() throws Throwable {
      open(COAST, null);
      panel().setScale(100);
      Windows.onEdt(() -> ma.validate());
      // Scale and layout are settled first, so that before and after are captured at the same
      // size.
      BufferedImage before = shown();
      Windows.Answer a = Windows.choose(TRACK);
      menu(ma.getJMenuBar(), "Import Track...").doClick();
      a.done();
      // the map on show gets the new points
      assertFalse(Arrays.equals(pixels(before), pixels(shown())));
      Map map = (Map) get(ma, "theMap");
      int weak = 0, moved = 0;
      for (Object m : points()) {
         if ((Boolean) get(m, "strong")) continue;
         weak++;
         Point src = (Point) get(m, "src"), dst = (Point) get(m, "dst");
         // Each weak point sits at src plus the correction, rounded per axis; a correction of
         // 2.4,-1.6 at 50,50 gives 52,48.
         double[] c = map.computeCorrection(src);
         assertEquals(new Point(src.x + (int) Math.round(c[0]), src.y + (int) Math.round(c[1])), dst);
         if (!src.equals(dst)) moved++;
      }
      // Over a hundred weak points show the track went in, and a moved one shows at least one lies
      // within reach of a correction.
      assertTrue(weak > 100);
      assertTrue(moved > 0);
      map.clearCorrections();
      // Once the corrections are cleared, Recalculate puts every weak point back at its src.
      Windows.click(ma.getContentPane(), "Recalculate");
      for (Object m : points()) if (!(Boolean) get(m, "strong")) assertEquals(get(m, "src"), get(m, "dst"));
   }

   /** The map panel as it paints now. */
   BufferedImage shown() throws Exception {
      MapAligner.MapDisplayPanel p = panel();
      // Sized to the panel as laid out now; BufferedImage throws on a zero width or height, which
      // is why callers validate first.
      BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
      p.paint(img.getGraphics());
      return img;
   }

   static int[] pixels(BufferedImage img) {
      // Packed ARGB ints for the whole image, ready for Arrays.equals.
      return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
   }

   @Test
   public void clickingWeakPointsMakesCorrectionsThatDragAndRelease() throws Throwable {
      // the mini map has no correction yet
      open(MINI, TRACK);
      Object m = weakPoint();
      Point p = new Point((Point) get(m, "dst"));
      // A left click on a weak point makes it strong, with a correction from p to p until it is
      // moved.
      click(p.x, p.y, InputEvent.BUTTON1_MASK);
      assertTrue((Boolean) get(m, "strong"));
      // Keyed by source point, with the destination as the value; later steps read this same
      // table.
      Hashtable corrections = ((Map) get(ma, "theMap")).getCorrections();
      assertEquals(p, corrections.get(p));

      Point to = new Point(p.x + 3, p.y + 2);
      drag(p, to);
      assertEquals(to, get(m, "dst"));
      assertEquals(new Point(3, 2), get(m, "deviation"));
      // The key stays at p while the value follows the drag, and deviation is dst minus src, 3,2.
      assertEquals(to, corrections.get(p));
      int followed = 0;
      // Counts weak points within 20 pixels of the dragged source whose dst has left their src.
      for (Object w : points())
         if (!(Boolean) get(w, "strong") && ((Point) get(w, "src")).distance(p) < 20)
            followed += get(w, "dst").equals(get(w, "src")) ? 0 : 1;
      assertTrue(followed > 0);

      // A right click on the strong point turns it weak again and empties the same table.
      click(to.x, to.y, InputEvent.BUTTON3_MASK);
      assertFalse((Boolean) get(m, "strong"));
      assertTrue(corrections.isEmpty());

      // a loaded correction that moves nothing drags as well
      File still = File.createTempFile("coast", ".xml");
      // The correction's target is set to its own source, 196,140, so it moves nothing.
      Files.write(still.toPath(), new String(Files.readAllBytes(COAST.toPath()))
            .replace("<to><x>199</x><y>138</y></to>", "<to><x>196</x><y>140</y></to>").getBytes());
      // Disposes the first window before open replaces ma.
      close();
      open(still, null);
      panel().setScale(100);
      m = pointAt(new Point(196, 140));
      // Dragging 196,140 to 199,143 gives a deviation of 3,3.
      drag(new Point(196, 140), new Point(199, 143));
      assertEquals(new Point(199, 143), get(m, "dst"));
      assertEquals(new Point(3, 3), get(m, "deviation"));
   }

   @Test
   public void divisionLineIsAddedByAClickAndTheNextRelease() throws Throwable {
      open(MINI, null);
      panel().setScale(100);
      // The first click starts a line in lineStart, and the release of the second click ends it.
      click(10, 150, InputEvent.BUTTON1_MASK);
      mouse(MouseEvent.MOUSE_MOVED, 60, 190, 0);
      click(60, 190, InputEvent.BUTTON1_MASK);
      Map.Line line = (Map.Line) ((Map) get(ma, "theMap")).getDivisions().get(0);
      assertEquals(Arrays.asList(new Point(10, 150), new Point(60, 190)), Arrays.asList(line.p1, line.p2));
      assertNull(get(panel(), "lineStart"));
      // saved on the map, which has no correction
      File saved = File.createTempFile("mini", ".xml");
      // Writes to the given file without a dialog.
      ma.saveMapAs(saved);
      assertTrue(new String(Files.readAllBytes(saved.toPath()))
            .contains("<division><from><x>10</x><y>150</y></from><to><x>60</x><y>190</y></to></division>"));
   }

   @Test
   public void zoomInOutAndScroll() throws Throwable {
      open(COAST, TRACK);
      MapAligner.MapDisplayPanel p = panel();
      p.setScale(100);
      Windows.onEdt(() -> ma.validate());
      int width = p.getWidth(), height = p.getHeight();
      // A drag over empty map at scale 1 marks a 100 by 50 box, and the zoom fits it to the panel:
      // a 600 by 400 panel gives f = min(6, 8) = 6 and an offset of 600,300.
      drag(new Point(100, 50), new Point(200, 100));
      double f = Math.min(width / 100.0, height / 50.0);
      assertEquals(f, (Double) get(p, "scale"), 1e-9);
      assertEquals(new Point((int) (100 * f), (int) (50 * f)), p.getOffset());
      // a right click away from points halves the scale
      click(p.getWidth() - 2, p.getHeight() - 2, InputEvent.BUTTON3_MASK);
      assertEquals(f / 2, (Double) get(p, "scale"), 1e-9);
      // The middle button resets the scale to 1.
      click(p.getWidth() - 2, p.getHeight() - 2, InputEvent.BUTTON2_MASK);
      assertEquals(1.0, (Double) get(p, "scale"), 1e-9);
      JScrollBar hsb = ((MapAligner.MapDisplay) get(ma, "mapDisplay")).hsb;
      p.setScale(200);
      Windows.onEdt(() -> ma.validate());
      // At scale 2 the horizontal scrollbar's value becomes the x offset as it stands.
      hsb.setValue(10);
      assertEquals(10, p.getOffset().x);
   }

   @Test
   public void saveMapWritesStrongPointsAndDivisionsThatLoadAgain() throws Throwable {
      File copy = File.createTempFile("coast", ".xml");
      // Works on a copy, because Save Map writes back to the file the map was loaded from.
      Files.copy(COAST.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      open(copy, TRACK);
      Object m = weakPoint();
      Point p = new Point((Point) get(m, "dst"));
      // One more correction on top of coast's two makes three.
      click(p.x, p.y, InputEvent.BUTTON1_MASK);
      ((Map) get(ma, "theMap")).addDivision(new Point(1, 2), new Point(30, 40));
      menu(ma.getJMenuBar(), "Save Map").doClick();
      File other = File.createTempFile("saved", ".xml");
      Windows.Answer a = Windows.choose(other);
      menu(ma.getJMenuBar(), "Save Map As...").doClick();
      a.done();
      for (File f : new File[]{copy, other}) {
         String xml = new String(Files.readAllBytes(f.toPath()));
         assertTrue(xml.startsWith("<roaddb>\n   <map>"));
         // The number of pieces minus one counts the correction elements.
         assertEquals(3, xml.split("<correction>").length - 1);
         assertTrue(xml.contains("<division><from><x>1</x><y>2</y></from><to><x>30</x><y>40</y></to></division>"));
      }
      close();
      open(other, null);
      // Reloaded without a track, only the three strong points remain.
      assertEquals(3, points().length);
      assertEquals(1, ((Map) get(ma, "theMap")).getDivisions().size());
      // Compiler must read both the saved file and the mini map without throwing.
      Compiler c = new Compiler();
      c.readFile(other.getPath());
      c.readFile(MINI.getPath());
   }

   @Test
   public void trackOffAMapWithoutCorrectionsLeavesItSavable() throws Throwable {
      File copy = File.createTempFile("mini", ".xml"), london = File.createTempFile("london", ".txt");
      Files.copy(MINI.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      // One fix far from the sample maps, a blank line and a cut-off line, so no track point is
      // placed and points stays null.
      Files.write(london.toPath(), "TRK N51 30.000 W000 07.000 2003/05/12-10:00:00\n\nTRK N51\n".getBytes());
      open(copy, london);
      assertNull(get(ma, "points"));
      Windows.click(ma.getContentPane(), "Recalculate");
      // Recalculate and Save Map still work, and no correction element is written.
      menu(ma.getJMenuBar(), "Save Map").doClick();
      String xml = new String(Files.readAllBytes(copy.toPath()));
      assertTrue(xml.contains("<id>mini</id>"));
      assertFalse(xml.contains("<correction>"));
      ma.loadTrack(TRACK);
      assertNotNull(weakPoint());
   }

   @Test
   public void saveAndImportBeforeAnyMapDoNothing() throws Throwable {
      ma = new MapAligner();
      File target = File.createTempFile("nomap", ".xml");
      Windows.Answer a = Windows.choose(target);
      menu(ma.getJMenuBar(), "Save Map").doClick();
      // With no map loaded no dialog comes, so the waiting answer is interrupted and joined rather
      // than done, and the target stays empty.
      a.interrupt();
      a.join();
      assertEquals(0, target.length());
      // Without a map a track adds no points.
      ma.loadTrack(TRACK);
      assertNull(get(ma, "points"));
   }

   /** Opens MapAligner on the sample and chooses File > Quit, in a JVM of its own. */
   public static class QuitByMenu {
      public static void main(String[] args) throws Exception {
         MapAligner ma = new MapAligner();
         ma.loadMap(COAST);
         ma.setVisible(true);
         // The sleeps let the window show and then give Quit time to end the JVM; "still running"
         // prints only if it did not.
         Thread.sleep(1000);
         Windows.onEdt(() -> menu(ma.getJMenuBar(), "Quit").doClick());
         Thread.sleep(5000);
         System.out.println("still running");
      }
   }

   @Test
   public void quitPrintsThePaintTimings() throws Exception {
      String out = Programs.run(QuitByMenu.class);
      // The output must end with the three timing lines, so "still running" must not appear.
      assertTrue(out, out.matches("(?s).*total in paint method: \\d+\npoint painting: +\\d+\nimage painting: +\\d+\n"));
   }
}
