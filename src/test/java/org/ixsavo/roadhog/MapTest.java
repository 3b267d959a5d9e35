/*
 * Checks Map's correction weighting and its XML round trip. read parses a roaddb file with
 * XMLUtils and returns a map from the filled table; roundTrip wraps toXML output in a roaddb
 * element and reads it back; map writes a minimal map file with chosen divider elements.
 */
package org.ixsavo.roadhog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;
import org.junit.Test;

public class MapTest {

   static Map read(String file) throws Exception {
      HashMap maps = new HashMap();
      XMLUtils.readFile(new DOMParser(), file, maps, maps, maps, maps, null, null, false, false);
      // The same HashMap is passed for all four tables, and the result is its first value in
      // iteration order.
      return (Map) maps.values().iterator().next();
   }

   static double[] correction(Map m, int x, int y) {
      return m.computeCorrection(new Point(x, y));
   }

   @Test
   public void correctionAtExactOneAndTwoNeighboursAndAcrossADivision() {
      Map m = new Map();
      // With no corrections every point gets 0,0.
      assertArrayEquals(new double[]{0, 0}, correction(m, 100, 100), 0);
      m.addCorrection(new Point(100, 100), new Point(108, 96));
      // At the correction's own source the full 8,-4 applies.
      assertArrayEquals(new double[]{8, -4}, correction(m, 100, 100), 0);
      // one neighbour 16 pixels away counts a quarter
      assertArrayEquals(new double[]{2, -1}, correction(m, 116, 100), 1e-9);
      // none within reach
      assertArrayEquals(new double[]{0, 0}, correction(m, 300, 100), 0);

      m.clearCorrections();
      m.addCorrection(new Point(90, 100), new Point(94, 100));
      m.addCorrection(new Point(110, 100), new Point(110, 104));
      // Two neighbours at 10 pixels weigh the same, so the mean of 4,0 and 0,4 is 2,2.
      assertArrayEquals(new double[]{2, 2}, correction(m, 100, 100), 1e-9);
      // three times as close, three times the weight
      assertArrayEquals(new double[]{3, 1}, correction(m, 95, 100), 1e-9);

      m.addDivision(new Point(100, 0), new Point(100, 200));
      double[] c = correction(m, 95, 100);
      // only the neighbour on this side is left, 5 pixels away
      assertArrayEquals(new double[]{4 / Math.sqrt(5), 0}, c, 1e-9);
      Point p = new Point(95, 100);
      m.applyCorrection(p);
      // applyCorrection changes p in place and rounds 4/√5 ≈ 1.79 up to 2, so 95 becomes 97.
      assertEquals(new Point(97, 100), p);
      // negative offsets round to the nearest pixel too
      m.addCorrection(new Point(50, 50), new Point(49, 47));
      p = new Point(50, 50);
      m.applyCorrection(p);
      assertEquals(new Point(49, 47), p);
   }

   /** The map written by toXML and read back. */
   static Map roundTrip(Map m) throws Exception {
      File f = File.createTempFile("map", ".xml");
      // The stream is closed before the file is read back.
      try (PrintStream out = new PrintStream(f)) {
         out.println("<roaddb>");
         m.toXML(out, "   ");
         out.println("</roaddb>");
      }
      return read(f.getPath());
   }

   static Map map(String dividers) throws Exception {
      File f = File.createTempFile("map", ".xml");
      // The transform is the identity.
      Files.write(f.toPath(), ("<roaddb><map><id>m</id><filename>m.gif</filename><width>400</width>"
            + "<height>120</height>" + dividers + "<transform>1;0;0;1;0;0</transform></map></roaddb>").getBytes());
      return read(f.getPath());
   }

   @Test
   public void correctionsDeletionsAndDivisionsReadBackFromXml() throws Exception {
      Map m = read("sample/coast.xml");
      m.addCorrection(new Point(10, 20), new Point(12, 25));
      m.addDeletion(new Point(7, 8));
      m.addDivision(new Point(1, 2), new Point(3, 4));
      Map back = roundTrip(m);
      assertEquals(m.getCorrections(), back.getCorrections());
      // Coast's two corrections plus the one added.
      assertEquals(3, back.getCorrections().size());
      assertTrue(back.isPixelDeleted(new Point(7, 8)));
      assertFalse(back.isPixelDeleted(new Point(8, 7)));
      Map.Line line = (Map.Line) back.getDivisions().get(0);
      assertEquals(new Point(1, 2), line.p1);
      assertEquals(new Point(3, 4), line.p2);
      // Coast's own dividers survive the round trip.
      assertArrayEquals(new int[]{50, 100, 150, 200, 250, 300, 350}, back.colDivider);
      assertArrayEquals(new int[]{120, 240, 360}, back.rowDivider);
      assertEquals(m.getTransform(), back.getTransform());
      assertEquals("sample/coast-draft.jpg", back.draftfilename);

      // one square high: no row divider
      back = roundTrip(map("<square-width>100</square-width><square-height>120</square-height>"));
      // Width 400 with 100-wide squares gives dividers at 100, 200 and 300, with none at the edge.
      assertArrayEquals(new int[]{100, 200, 300}, back.colDivider);
      assertEquals(0, back.rowDivider.length);
      // evenly spaced, but short of the edge
      back = roundTrip(map("<rowdivide>60</rowdivide><coldivide>50</coldivide><coldivide>100</coldivide>"));
      assertArrayEquals(new int[]{50, 100}, back.colDivider);
      assertArrayEquals(new int[]{60}, back.rowDivider);
   }
}
