/*
 * Drives the JourneyMaker window through its menus, tables, sliders and mouse events. Modal
 * dialogs and file choosers are answered by Windows helpers set up before the action that opens
 * them. Private fields are read by Windows.get. Each test opens a window through open(), and
 * close() disposes every frame afterwards, so no window or dialog carries over to the next test.
 * Work done in the background, such as dating imported photos and computing thumbnail brightness,
 * is awaited by polling with a deadline. Saved XML is checked as text, read by Compiler and
 * Verifier, and loaded again. Quit is tested in a JVM of its own.
 */
package org.ixsavo.roadhog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.ixsavo.roadhog.Windows.get;
import static org.ixsavo.roadhog.Windows.menu;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Test;

public class JourneyMakerTest {
   static final File ROADS = new File("sample/roads.xml"), TRACK = new File("sample/track.txt"),
         MINI = new File("sample/mini.xml"), COAST = new File("sample/coast.xml");
   /**
    * The window under test; open() replaces it, close() disposes it.
    */
   JourneyMaker jm;

   JourneyMaker open() {
      jm = new JourneyMaker();
      jm.setVisible(true);
      return jm;
   }

   @After
   public void close() {
      // Disposing every frame also closes photo windows such as the one opened at 759 and windows
      // from an earlier open() in the same test.
      if (jm != null) jm.dispose();
      for (Frame f : Frame.getFrames()) f.dispose();
   }

   /** Load XML with the loader dialog answered: the named map, edge and journey, then the button. */
   void loadXml(String map, String edge, String journey, String button, File... files) throws Throwable {
      // Created before loadXML shows the dialog; a null name leaves that list's selection
      // unchanged.
      Windows.Answer a = new Windows.Answer("Load XML data", d -> {
         JourneyMaker.XMLLoader l = (JourneyMaker.XMLLoader) d;
         if (map != null) l.mapList.setSelectedValue(map, false);
         if (edge != null) l.edgeList.setSelectedValue(edge, false);
         if (journey != null) l.journeyList.setSelectedValue(journey, false);
         Windows.click(d, button);
      });
      jm.loadXML(files);
      a.done();
   }

   /** Track, the mini map and photos p01 to p04 imported, as the menus do. */
   Journey withPhotos() throws Throwable {
      // The track goes in before the map and the photos, so the imported photos can be placed on
      // it.
      open().loadTrack(TRACK);
      loadXml("mini", null, null, "Load", MINI);
      return importPhotos(4);
   }

   /** Photos p01 to p0n imported by the menu, once jhead has dated them all. */
   Journey importPhotos(int n) throws Throwable {
      File[] photos = new File[n];
      // Files p01.jpg to p0n.jpg; n must be 9 or less for the names to hold.
      for (int i = 0; i < n; i++) photos[i] = new File("sample/photos/p0" + (i + 1) + ".jpg");
      Windows.Answer a = Windows.choose(photos);
      menu(jm.getJMenuBar(), "Import Photos...").doClick();
      a.done();
      // Polls every 50 ms until Time correction is enabled, the sign that import has finished, and
      // fails after 30 seconds.
      for (long end = System.currentTimeMillis() + 30000; !menu(jm.getJMenuBar(), "Time correction...").isEnabled(); Thread.sleep(50))
         assertTrue(System.currentTimeMillis() < end);
      return (Journey) get(jm, "currentJourney");
   }

   TableModel table(String name) throws Exception {
      return ((JTable) get(jm, name)).getModel();
   }

   EdgeEditor edgeEditor() throws Exception {
      return (EdgeEditor) get(jm, "edgeEdit");
   }

   /** A new window with the track of these TRK lines imported; returns its points. */
   Waypoint[] track(String... lines) throws Exception {
      // A temporary file holds the given lines, one per line.
      File f = File.createTempFile("track", ".txt");
      Files.write(f.toPath(), Arrays.asList(lines));
      open().loadTrack(f);
      // The sorted track points of the new window.
      return (Waypoint[]) get(jm, "waypoint");
   }

   /**
    * Calls focusLost on every listener directly; text fields pass their value to the edge or
    * journey only then, as 846 to 849 show.
    */
   static void leave(JComponent field) {
      for (FocusListener l : field.getFocusListeners()) l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
   }

   @Test
   public void loadVerticesFillsTheVertexTabAndTheEdgeCombos() throws Throwable {
      open();
      // The file chooser is answered with the roads sample.
      Windows.Answer a = Windows.choose(ROADS);
      menu(jm.getJMenuBar(), "Load Vertices...").doClick();
      a.done();
      TableModel t = table("vertexTable");
      assertEquals(4, t.getRowCount());
      // Row 1 holds number 2, id, name, connectors with their degrees, and an empty description.
      assertEquals(Arrays.asList(2, "braemore", "Braemore Junction", "north (330), west (290)", null),
            Arrays.asList(t.getValueAt(1, 0), t.getValueAt(1, 1), t.getValueAt(1, 2), t.getValueAt(1, 3), t.getValueAt(1, 4)));
      assertEquals("Ferry port on Loch Broom", t.getValueAt(3, 4));
      JComboBox from = (JComboBox) get(edgeEditor(), "from"), branch = (JComboBox) get(edgeEditor(), "fromBranch");
      assertEquals(4, from.getItemCount());
      assertEquals("dundonnell", from.getItemAt(2));
      // Picking the fourth vertex fills the branch combo with its two connectors.
      from.setSelectedIndex(3);
      assertEquals(2, branch.getItemCount());
      assertEquals("south", branch.getItemAt(1));

      // The mini file holds no vertices, so an error dialog appears; done() returns its text.
      Windows.Answer error = Windows.press("Error", "OK");
      jm.loadVertices(MINI);
      assertEquals("File does not contain vertex data.\n", error.done());
   }

   @Test
   public void importTrackListsPointsAndCountsBadLines() throws Throwable {
      // The sample track gives 356 points.
      open().loadTrack(TRACK);
      TableModel t = table("waypointTable");
      assertEquals(356, t.getRowCount());
      assertEquals("10:01:00", t.getValueAt(3, 1).toString());
      assertEquals("N57\u00b055.52'", t.getValueAt(3, 2));
      assertEquals("W005\u00b011.53'", t.getValueAt(3, 3));
      File bad = File.createTempFile("track", ".txt");
      // Only the first and third lines parse. The second has a bad latitude, the fourth is not
      // TRK, the fifth has another date format, and the last is empty: 2 good lines and 4 errors.
      Files.write(bad.toPath(), Arrays.asList("TRK N57 00.000 W005 00.000 2003/05/12-10:00:00",
            "TRK N57 x W005 00.000 2003/05/12-10:00:20", "TRK N57 01.000 W005 00.000 2003/05/12-10:01:40",
            "RTE N57 00.000 W005 00.000 2003/05/12-10:00:00", "TRK N57 00.000 W005 00.000 12.05.2003", ""));
      Windows.Answer a = Windows.press("Parse result", "OK");
      jm.loadTrack(bad);
      assertEquals("2 lines parsed ok; 4 lines with errors", a.done());
      // The bad file replaces the earlier 356 points.
      assertEquals(2, t.getRowCount());
   }

   @Test
   public void trackSpeedHeadingAndSmoothing() throws Throwable {
      // north 1' in 100 s, then south 1' and west 2' in 100 s; written out of order, sorted by time
      Waypoint[] w = track("TRK N57 01.000 W005 00.000 2003/05/12-10:01:40",
            "TRK N57 00.000 W005 00.000 2003/05/12-10:00:00", "TRK N57 00.000 W005 02.000 2003/05/12-10:03:20");
      // x, y, speed, heading per point after sorting. One minute of latitude gives 1851 in y,
      // which grows southward. Two minutes of longitude at 57N give 2016 in x. The first leg is
      // 1851 in 100 s, 66 as km/h (18.51 m/s × 3.6). The second leg is about 2737, which gives 98.
      // The middle point averages them to 82. The heading of the second leg is 180 +
      // atan(2016/1851), about 227.
      int[][] expected = {{2016, 1851, 66, 0}, {2016, 0, 82, 0}, {0, 1851, 98, 227}};
      for (int i = 0; i < 3; i++)
         assertEquals(Arrays.toString(expected[i]), Arrays.toString(new int[]{w[i].x, w[i].y, w[i].speed, w[i].heading}));
      // due west
      w = track("TRK N57 00.000 W005 00.000 2003/05/12-10:00:00", "TRK N57 00.000 W005 01.000 2003/05/12-10:01:40");
      assertEquals(270, w[1].heading);
   }

   @Test
   public void photosAreInterpolatedAndExtrapolatedOnTheTrack() throws Throwable {
      Waypoint[] w = track("TRK N57 00.000 W005 00.000 2003/05/12-10:00:00",
            "TRK N57 01.000 W005 00.000 2003/05/12-10:01:40", "TRK N57 01.000 W005 02.000 2003/05/12-10:03:20");
      // Photo times 50 s before the first point, 25 s after it, and 250 s after it, against 100 s
      // legs.
      Photo[] photos = new Photo[3];
      long[] offsets = {-50000, 25000, 250000};
      for (int i = 0; i < 3; i++) {
         photos[i] = new Photo();
         photos[i].time = w[0].time + offsets[i];
      }
      // alignPhotosWithTrack is private; jm is the window track() just opened.
      Method align = JourneyMaker.class.getDeclaredMethod("alignPhotosWithTrack", Photo[].class);
      align.setAccessible(true);
      align.invoke(jm, (Object) photos);
      // a quarter of the way along the first segment
      assertEquals(57 + 0.25 / 60, photos[1].waypoint.coord.y, 1e-9);
      // It takes the heading of the point at the end of its leg.
      assertEquals(w[1].heading, photos[1].waypoint.heading);
      // half a segment before the start, extrapolated backwards
      assertEquals(57 - 0.5 / 60, photos[0].waypoint.coord.y, 1e-9);
      // half a segment after the end, along the last one
      assertEquals(-5 - 3.0 / 60, photos[2].waypoint.coord.x, 1e-9);
      assertEquals(57 + 1.0 / 60, photos[2].waypoint.coord.y, 1e-9);
   }

   @Test
   public void loadXmlTakesTheChosenMapEdgeAndJourneyAndCancelTakesNothing() throws Throwable {
      open();
      // Map coast, edge ardmair-ullapool and journey 7fdb are picked from the two files.
      loadXml("coast", "ardmair-ullapool", "7fdb", "Load", COAST, ROADS);
      Edge edge = (Edge) get(jm, "currentEdge");
      assertEquals("A835", edge.road);
      assertEquals("coast", edge.map.id);
      assertEquals("coast", ((JLabel) get(edgeEditor(), "mapId")).getText());
      assertEquals("400 x 480", ((JLabel) get(edgeEditor(), "mapSizeLabel")).getText());
      // The map view shows the very map object of the edge.
      assertSame(edge.map, get(get(jm, "mapWithTrack"), "map"));
      assertEquals(2, table("photoTable").getRowCount());
      assertEquals("From Ardmair to Ullapool", ((JLabel) get(edgeEditor(), "fromToLabel")).getText());
      Journey j = (Journey) get(jm, "currentJourney");
      // Polls up to 20 s until the second photo's brightness is computed in the background.
      for (long end = System.currentTimeMillis() + 20000; j.photo[1].getAverageBrightness() == 0; Thread.sleep(100))
         assertTrue(System.currentTimeMillis() < end);
      assertNotNull(j.photo[0].waypoint.mapPixel);

      // Cancel must leave the journey and the edge as the same objects as before.
      loadXml("coast", "braemore-ullapool", "c14f", "Cancel", COAST, ROADS);
      assertSame(j, get(jm, "currentJourney"));
      assertSame(edge, get(jm, "currentEdge"));

      // a journey with no photos: no thumbnail thread fails on it
      File bare = File.createTempFile("bare", ".xml");
      // A journey with nothing but a priority: no photos, no endpoints.
      Files.write(bare.toPath(), "<roaddb><journey><priority>2</priority></journey></roaddb>".getBytes());
      Throwable[] died = new Throwable[1];
      // Any exception thrown in a background thread is recorded; the handler is reset in finally
      // so later tests are not affected.
      Thread.setDefaultUncaughtExceptionHandler((t, e) -> died[0] = e);
      try {
         // The bare journey is picked by the list value "null".
         loadXml(null, null, "null", "Load", bare);
         // Gives background work half a second to fail before the check.
         Thread.sleep(500);
      } finally {
         Thread.setDefaultUncaughtExceptionHandler(null);
      }
      assertNull(died[0]);
      // The priority 2 from the file reaches the current journey.
      assertEquals(2.0, ((Journey) get(jm, "currentJourney")).priority, 0);
   }

   @Test
   public void importPhotosDatesThemWithJheadAndPlacesThemOnTheTrack() throws Throwable {
      Journey j = withPhotos();
      assertEquals(4, j.photo.length);
      // The first photo's time in ms; CompilerTest expects the same instant in seconds in its
      // control line.
      assertEquals(1052733660000L, j.photo[0].time);
      Waypoint[] w = (Waypoint[]) get(jm, "waypoint");
      // The first photo lies exactly on track point 3, so no interpolation shifts it.
      assertEquals(w[3].coord.y, j.photo[0].waypoint.coord.y, 1e-9);
      assertEquals(w[3].coord.x, j.photo[0].waypoint.coord.x, 1e-9);
      TableModel t = table("photoTable");
      // Columns: selected flag, number, time, file name; column 4, the brightness, fills in later,
      // so it is polled for up to 20 s.
      assertEquals(Arrays.asList(false, 2, "10:04:00", "p02.jpg"),
            Arrays.asList(t.getValueAt(1, 0), t.getValueAt(1, 1), t.getValueAt(1, 2).toString(), t.getValueAt(1, 3)));
      for (long end = System.currentTimeMillis() + 20000; (Integer) t.getValueAt(3, 4) == 0; Thread.sleep(100))
         assertTrue(System.currentTimeMillis() < end);
   }

   @Test
   public void photoEditingSelectsCutsAndCorrects() throws Throwable {
      Journey j = withPhotos();
      JTable table = (JTable) get(jm, "photoTable");
      ((JTabbedPane) Windows.find(jm.getContentPane(), JTabbedPane.class, p -> true)).setSelectedIndex(1);
      assertFalse(menu(jm.getJMenuBar(), "Select").isEnabled());
      table.setRowSelectionInterval(1, 2);
      menu(jm.getJMenuBar(), "Select").doClick();
      assertEquals("[false, true, true, false]", Arrays.toString(new boolean[]{j.photo[0].selected,
            j.photo[1].selected, j.photo[2].selected, j.photo[3].selected}));
      // rows apart
      table.setRowSelectionInterval(0, 0);
      table.addRowSelectionInterval(2, 2);
      menu(jm.getJMenuBar(), "Deselect").doClick();
      assertEquals("[false, true, false, false]", Arrays.toString(new boolean[]{j.photo[0].selected,
            j.photo[1].selected, j.photo[2].selected, j.photo[3].selected}));
      // Column 0 writes the selected flag directly.
      table.getModel().setValueAt(true, 3, 0);
      assertTrue(j.photo[3].selected);

      int before = j.photo[0].getAverageBrightness();
      // Column 5 is brightness and column 6 gamma; each edit recomputes the average brightness, up
      // for +30 and down for -40.
      table.getModel().setValueAt(30, 0, 5);
      assertEquals(30, j.photo[0].getBrightness());
      assertTrue(j.photo[0].getAverageBrightness() > before);
      table.getModel().setValueAt(-40, 0, 6);
      assertEquals(-40, j.photo[0].getGamma());
      assertTrue(j.photo[0].getAverageBrightness() < before);

      Photo second = j.photo[1], fourth = j.photo[3];
      table.setRowSelectionInterval(0, 0);
      table.addRowSelectionInterval(2, 2);
      // Cut removes the rows chosen in the table, 0 and 2, not the photos whose selected flag is
      // set, since 1 and 3 stay.
      menu(jm.getJMenuBar(), "Cut").doClick();
      assertEquals(2, j.photo.length);
      assertSame(second, j.photo[0]);
      assertSame(fourth, j.photo[1]);
      table.setRowSelectionInterval(0, 0);

      // The image panel shows the photo of the chosen row; a click opens a window titled with its
      // file name.
      JourneyMaker.ImagePanel panel = (JourneyMaker.ImagePanel) get(jm, "imagePanel");
      assertSame(second, panel.photo);
      panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false));
      boolean shown = false;
      for (Frame f : Frame.getFrames()) shown |= f.isShowing() && f.getTitle().equals(second.filename);
      assertTrue(shown);
   }

   @Test
   public void timeCorrectionRealignsOnEnterAndNotOnCancel() throws Throwable {
      // photos with no track
      open();
      importPhotos(1);
      Windows.Answer error = Windows.press("Error", "OK");
      menu(jm.getJMenuBar(), "Time correction...").doClick();
      assertEquals("No GPS track loaded.\n", error.done());

      // A second window; the first stays open until close() disposes every frame.
      Journey j = withPhotos();
      long time = j.photo[0].waypoint.time;
      // Enter with 30 s sets a 30000 ms correction and shifts the photo waypoint by it. Cancel
      // with 60 s must leave both at the Enter values.
      for (String button : new String[]{"Enter", "Cancel"}) {
         Windows.Answer a = new Windows.Answer("Time Correction", d -> {
            ((JourneyMaker.PhotoLocationAdjustmentDialog) d).slider.setValue(button.equals("Enter") ? 30 : 60);
            Windows.click(d, button);
         });
         menu(jm.getJMenuBar(), "Time correction...").doClick();
         a.done();
         assertEquals(30000, j.timeCorrection);
         assertEquals(time + 30000, j.photo[0].waypoint.time);
      }
   }

   @Test
   public void mapViewScalesShowsCoordinatesAndDragsMarkers() throws Throwable {
      Journey j = withPhotos();
      JourneyMaker.MapWithTrack map = (JourneyMaker.MapWithTrack) get(jm, "mapWithTrack");
      // The scale slider is the one whose minimum is -2; at -2 the scale is 0.25, at 0 it is back
      // to normal.
      JSlider slider = Windows.find(jm.getContentPane(), JSlider.class, s -> s.getMinimum() == -2);
      slider.setValue(-2);
      assertEquals(0.25, (Double) get(map, "scale"), 0);
      slider.setValue(0);
      // the track is drawn on the map, each point a green dot
      BufferedImage track = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
      map.setSize(300, 200);
      map.paint(track.getGraphics());
      Point w = ((Waypoint[]) get(jm, "waypoint"))[5].mapPixel;
      // Point 5 of the track is painted pure green.
      assertEquals(0xff00ff00, track.getRGB(w.x, w.y));
      // Moving the mouse to (103, 17) shows that point's latitude and longitude in the label.
      map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_MOVED, 0, 0, 103, 17, 0, false));
      String label = ((JLabel) get(jm, "coordLabel")).getText();
      assertTrue(label, label.matches("N57\u00b055\\.9\\d' W005\u00b011\\.8\\d'"));

      ((JTabbedPane) Windows.find(jm.getContentPane(), JTabbedPane.class, p -> true)).setSelectedIndex(1);
      Point p = new Point(j.photo[1].waypoint.mapPixel);
      // Dragging photo 1's marker by (10, 5) stores that offset in hack, moves mapPixel and
      // selects row 1; Clear all hacks undoes both.
      map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, p.x, p.y, 1, false));
      map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, p.x + 10, p.y + 5, 1, false));
      map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, p.x + 10, p.y + 5, 1, false));
      assertEquals(new Point(10, 5), j.photo[1].waypoint.hack);
      assertEquals(new Point(p.x + 10, p.y + 5), j.photo[1].waypoint.mapPixel);
      assertEquals(1, ((JTable) get(jm, "photoTable")).getSelectedRow());
      menu(jm.getJMenuBar(), "Clear all hacks").doClick();
      assertNull(j.photo[1].waypoint.hack);
      assertEquals(p, j.photo[1].waypoint.mapPixel);

      // Edge Data: the arrow runs from the first to the last selected photo
      j.photo[0].selected = j.photo[1].selected = true;
      ((JTabbedPane) Windows.find(jm.getContentPane(), JTabbedPane.class, t -> true)).setSelectedIndex(3);
      BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
      map.setSize(300, 200);
      map.paint(img.getGraphics());
      Point a = j.photo[0].waypoint.mapPixel, b = j.photo[1].waypoint.mapPixel;
      int rgb = img.getRGB((a.x + b.x) / 2, (a.y + b.y) / 2);
      // The pixel halfway between the two photos must have blue and green below 60, a pixel of the
      // arrow.
      assertTrue(Integer.toHexString(rgb), (rgb & 0xff) < 60 && (rgb >> 8 & 0xff) < 60);
   }

   @Test
   public void edgeDataSetsRoadLengthVerticesAndSwaps() throws Throwable {
      // Vertices only; the window's edge and journey exist before any XML is loaded.
      open().loadVertices(ROADS);
      EdgeEditor ee = edgeEditor();
      Edge edge = (Edge) get(jm, "currentEdge");
      Journey j = (Journey) get(jm, "currentJourney");
      Vertex[] v = (Vertex[]) get(jm, "vertex");
      ((JComboBox) get(ee, "from")).setSelectedIndex(0);
      ((JComboBox) get(ee, "fromBranch")).setSelectedIndex(0);
      ((JComboBox) get(ee, "to")).setSelectedIndex(3);
      ((JComboBox) get(ee, "toBranch")).setSelectedItem("north");
      assertSame(v[0], edge.vertex[0]);
      assertSame(v[3], edge.vertex[1]);
      assertEquals("[south, north]", Arrays.toString(edge.connector));
      // the journey starts out from the edge's second vertex
      assertEquals("From Ullapool to Ardmair", ((JLabel) get(ee, "fromToLabel")).getText());
      JTextField road = (JTextField) get(ee, "roadName");
      road.setText("A835");
      // Typing alone changes nothing until focus is lost.
      assertEquals("", edge.road);
      leave(road);
      assertEquals("A835", edge.road);
      com.skynamics.lib.swing.NumEdit length = (com.skynamics.lib.swing.NumEdit) get(ee, "length");
      length.setValue(3);
      leave(length);
      assertEquals(3, edge.length);
      // Swap reverses only the journey; the edge keeps its vertex order.
      Windows.click(ee, "Swap");
      assertSame(v[0], j.from);
      assertEquals("From Ardmair to Ullapool", ((JLabel) get(ee, "fromToLabel")).getText());
      assertSame(v[0], edge.vertex[0]);
      // another vertex drops the branch of the first until one of its own is chosen
      JComboBox fromBranch = (JComboBox) get(ee, "fromBranch");
      ((JComboBox) get(ee, "from")).setSelectedIndex(2);
      assertNull(edge.connector[0]);
      assertNull(fromBranch.getSelectedItem());
      fromBranch.setSelectedItem("east");
      assertEquals("east", edge.connector[0]);
   }

   JCheckBox flag(String name) throws Exception {
      // A flag checkbox is found by its label.
      return Windows.find(edgeEditor(), JCheckBox.class, b -> name.equals(b.getText()));
   }

   /** The Edit Vias dialog answered: its text before, then the new text and the button. */
   String editVias(String text, String button) throws Throwable {
      // Returns the dialog's text as it was shown, before the new text is typed and the button
      // clicked.
      String[] before = new String[1];
      Windows.Answer a = new Windows.Answer("Vias", d -> {
         JTextArea area = Windows.find(d, JTextArea.class, t -> true);
         before[0] = area.getText();
         area.setText(text);
         Windows.click(d, button);
      });
      Windows.click(edgeEditor(), "Edit Vias...");
      a.done();
      return before[0];
   }

   @Test
   public void edgeDataDescriptionFlagsAndViasAreSavedAndShownAgain() throws Throwable {
      open();
      loadXml("coast", "braemore-ullapool", "dcf2", "Load", COAST, ROADS);
      JTextField desc = (JTextField) get(edgeEditor(), "journeyDesc");
      assertEquals("by the lochside", desc.getText());
      desc.setText("along Loch Broom & Little Loch Broom");
      leave(desc);
      // Coastal is set once; Mountain is set and cleared again, so only Coastal is saved.
      flag("Coastal").doClick();
      flag("Mountain").doClick();
      flag("Mountain").doClick();
      assertEquals("Leckmelm\nCorrieshalloch Gorge (Falls of Measach)\n", editVias("Ullapool", "Cancel"));
      // Cancel keeps the old vias. OK with empty and space-only lines saves just Leckmelm and
      // Braemore, as 905 and 914 show.
      assertEquals("Leckmelm\nCorrieshalloch Gorge (Falls of Measach)\n", editVias("\nLeckmelm\n  \nBraemore\n", "OK"));
      File saved = File.createTempFile("edge", ".xml");
      Windows.Answer a = Windows.choose(saved);
      menu(jm.getJMenuBar(), "Save XML...").doClick();
      a.done();
      String xml = new String(Files.readAllBytes(saved.toPath()));
      // The ampersand is escaped, and the German detail from the loaded file is kept.
      assertTrue(xml, xml.contains("<detail language=\"en\">along Loch Broom &amp; Little Loch Broom</detail>"));
      assertTrue(xml.contains("<detail language=\"de\">am Seeufer</detail>"));
      assertTrue(xml.contains("<via>Leckmelm</via>\n      <via>Braemore</via>\n      <flag>Coastal</flag>\n"));
      assertFalse(xml.contains("Mountain"));

      close();
      open().loadVertices(ROADS);
      // The edited edge is read from the saved file, together with the coast map.
      loadXml(null, "braemore-ullapool", "dcf2", "Load", COAST, saved);
      assertEquals("along Loch Broom & Little Loch Broom", ((JTextField) get(edgeEditor(), "journeyDesc")).getText());
      assertTrue(flag("Coastal").isSelected());
      assertFalse(flag("Mountain").isSelected());
      assertEquals("Leckmelm\nBraemore\n", editVias("", "Cancel"));
      // leaving the field empty removes the detail
      desc = (JTextField) get(edgeEditor(), "journeyDesc");
      // An empty description removes the English detail altogether.
      desc.setText("");
      leave(desc);
      assertNull(((Journey) get(jm, "currentJourney")).getDetail("en"));
   }

   @Test
   public void saveXmlWritesTheEdgeAndSelectedPhotosWithTheirTrack() throws Throwable {
      Journey j = withPhotos();
      jm.loadVertices(ROADS);
      EdgeEditor ee = edgeEditor();
      ((JComboBox) get(ee, "from")).setSelectedIndex(0);
      ((JComboBox) get(ee, "fromBranch")).setSelectedIndex(0);
      ((JComboBox) get(ee, "to")).setSelectedIndex(3);
      ((JComboBox) get(ee, "toBranch")).setSelectedItem("north");
      // Photos 1 and 2, at 10:04:00 and 10:09:00.
      j.photo[1].selected = j.photo[2].selected = true;
      File saved = File.createTempFile("journey", ".xml");
      Windows.Answer a = Windows.choose(saved);
      menu(jm.getJMenuBar(), "Save XML...").doClick();
      a.done();
      String xml = new String(Files.readAllBytes(saved.toPath()));
      assertTrue(xml.startsWith("<roaddb>"));
      assertTrue(xml.contains("<map-id>mini</map-id>"));
      assertEquals(2, xml.split("<photo>").length - 1);
      // 10:04:00 and 10:09:00 selected: the track from 10:02:20 to 10:10:40, bounds left out
      assertEquals(2 + 11 + 8, xml.split("<waypoint>").length - 1);
      assertTrue(xml.contains("<time>1052733760000</time>"));
      // 1052733740000 is 80 s after the first photo's time at 710, the 10:02:20 bound, and is left
      // out; the point 20 s later is kept.
      assertFalse(xml.contains("<time>1052733740000</time>"));

      // with a single photo selected no track is kept
      // read back, the journey starts at its first selected photo
      Journey readBack = new Journey();
      readBack.from = j.from;
      readBack.to = j.to;
      readBack.photo = new Photo[]{j.photo[1]};
      String handle = readBack.getHandle();
      // With only photo 1 selected, the file holds its single waypoint and no track.
      j.photo[2].selected = false;
      File single = File.createTempFile("single", ".xml");
      a = Windows.choose(single);
      // saveXML is called directly, with the chooser answered as the menu would have it.
      jm.saveXML();
      a.done();
      assertEquals(1, new String(Files.readAllBytes(single.toPath())).split("<waypoint>").length - 1);

      ByteArrayOutputStream report = new ByteArrayOutputStream();
      Compiler c = new Compiler();
      c.setReportingStream(new PrintStream(report, true));
      // The saved file is read after the three samples; both Compiler and Verifier report it as
      // one journey with no vertices, maps or edges.
      for (String f : new String[]{MINI.getPath(), COAST.getPath(), ROADS.getPath(), saved.getPath()}) c.readFile(f);
      assertTrue(report.toString().contains("finished (0 vertices, 0 maps, 0 edges, 1 journeys)"));
      String verified = Programs.run(Verifier.class, "-v", MINI.getPath(), COAST.getPath(), ROADS.getPath(), saved.getPath());
      assertTrue(verified, verified.contains("finished (0 vertices, 0 maps, 0 edges, 1 journeys)"));
      close();
      open().loadVertices(ROADS);
      // The journey is found again by its handle, with both photos and its 19 track points.
      loadXml(null, null, handle, "Load", MINI, saved);
      assertEquals(2, table("photoTable").getRowCount());
      assertEquals(19, table("waypointTable").getRowCount());
   }

   /** Opens JourneyMaker and chooses File > Quit, in a JVM of its own. */
   public static class QuitByMenu {
      /**
       * Prints open, clicks Quit on the event thread, waits 5 s, then prints again.
       */
      public static void main(String[] args) throws Exception {
         JourneyMaker jm = new JourneyMaker();
         jm.setVisible(true);
         System.out.println("open");
         Windows.onEdt(() -> menu(jm.getJMenuBar(), "Quit").doClick());
         Thread.sleep(5000);
         System.out.println("still running");
      }
   }

   @Test
   public void quitEndsTheProgram() throws Exception {
      // Only open may be printed, so Quit must end the JVM within those 5 seconds.
      assertEquals("open\n", Programs.run(QuitByMenu.class));
   }
}
