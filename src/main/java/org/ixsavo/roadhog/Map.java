package org.ixsavo.roadhog;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * A raster map: pixel size, grid dividers, a geo-to-pixel transform and point corrections,
 * deletions and divisions, read from and written back to XML.
 */
class Map extends XMLObject {
   public String id = "";
   public String filename = "";
   public String draftfilename = null;
   public java.awt.Dimension size = new Dimension();
   /**
    * Pixel positions of grid boundaries; either list may stay null.
    */
   public int[] rowDivider;
   public int[] colDivider;
   public HashMap mapInfo;

   /**
    * X percent of the last correction group that declared one; 100 otherwise.
    */
   public int lastUsedCorrectionPercent = 100;

   private static final int PROJ_OSGS = 1;
   private static final int PROJ_DIRECT = 0;
   private int projection = PROJ_DIRECT;
   private AffineTransform transform;

   private java.util.Hashtable corrections;

   private java.util.Hashtable deletions;

   private java.util.Vector divisions;

   /**
    * This is used internally for geo to pixel translation. It is defined
    * globally for performance reasons.
    */
   private Point2D.Double helperPoint = new Point2D.Double();

   /**
    * Saves allocation time in computeCorrection, since many short-lived rectangles don't need to be created.
    */
   private final Rectangle testRect = new Rectangle();

   /**
    * The 2 nearest neighbours will be part of the correction,
    * this array will keep their actual positions here
    */
   private final Point[] neighbours = new Point[2];

   /**
    * The respective distances to the nearest neighbours
    */
   private final double[] distance = new double[2];

   private boolean squareOnly = false;

   public Map() {
   }

   public Map(org.w3c.dom.Node node) throws ParseException {
      Element e = (Element) node;
      this.id = getTextChild(e.getElementsByTagName("id").item(0));
      this.filename = getTextChild(e.getElementsByTagName("filename").item(0));
      org.w3c.dom.NodeList lst = e.getElementsByTagName("draft-filename");
      if (lst.getLength() == 1) {
         this.draftfilename = getTextChild(lst.item(0));
      }
      lst = e.getElementsByTagName("square-only");
      if (lst.getLength() == 1) {
         this.squareOnly = Integer.parseInt(getTextChild(lst.item(0))) == 1;
      }
      int width = Integer.parseInt(getTextChild(e.getElementsByTagName("width").item(0)));
      int height = Integer.parseInt(getTextChild(e.getElementsByTagName("height").item(0)));
      lst = e.getElementsByTagName("rowdivide");
      int l = lst.getLength();
      if (l > 0) {
         this.rowDivider = new int[l];
         for (int i = 0; i < l; i++) {
            rowDivider[i] = Integer.parseInt(getTextChild(lst.item(i)));
         }
      }
      lst = e.getElementsByTagName("coldivide");
      l = lst.getLength();
      if (l > 0) {
         this.colDivider = new int[l];
         for (int i = 0; i < l; i++) {
            colDivider[i] = Integer.parseInt(getTextChild(lst.item(i)));
         }
      }
      //check if we need to build col- and/or rowdividers from first square size
      if (this.colDivider == null && this.rowDivider == null) {
         // Square sizes are consulted only when neither explicit divider list is present; a list
         // left null means no dividers on that axis.
         int sqwidth = 0;
         int sqheight = 0;
         lst = e.getElementsByTagName("square-width");
         if (lst.getLength() > 0) {
            sqwidth = Integer.parseInt(getTextChild(lst.item(0)));
         }
         lst = e.getElementsByTagName("square-height");
         if (lst.getLength() > 0) {
            sqheight = Integer.parseInt(getTextChild(lst.item(0)));
         }
         if (sqwidth > 0) {
            if (this.squareOnly) {//exclude incomplete squares
               width -= width % sqwidth;
            }
            // Dividers fall at every multiple of the square size inside the width. Example: width
            // 1000, square 300 gives 300, 600, 900; with square-only the width first drops to 900,
            // giving 300, 600 and a stored width of 900.
            int nrcol = width / sqwidth - 1;
            if (width % sqwidth > 0) {
               nrcol++;
            }
            this.colDivider = new int[nrcol];
            for (int i = 0; i < nrcol; i++) {
               this.colDivider[i] = (i + 1) * sqwidth;
            }
         }
         if (sqheight > 0) {
            if (this.squareOnly) {//exclude incomplete squares
               height -= height % sqheight;
            }
            int nrrow = height / sqheight - 1;
            if (height % sqheight > 0) {
               nrrow++;
            }
            this.rowDivider = new int[nrrow];
            for (int i = 0; i < nrrow; i++) {
               this.rowDivider[i] = (i + 1) * sqheight;
            }
         }
      }
      this.size = new Dimension(width, height);
      lst = (e.getElementsByTagName("projection"));
      if (lst.getLength() > 0) {
         String s = getTextChild(lst.item(0));
         if ("OSGS".equals(s)) {
            this.projection = PROJ_OSGS;
            this.transform = null;
         } else if ("direct".equalsIgnoreCase(s)) {
            this.projection = PROJ_DIRECT;
         } else {
            throw new ParseException("Invalid projection: '" + s + "'");
         }
      }
      // Both projection values pass this test, so a transform element is always required.
      if (this.projection == PROJ_DIRECT || this.projection == PROJ_OSGS) {
         lst = e.getElementsByTagName("transform");
         if (lst.getLength() == 0) {
            throw new ParseException("projection requires transform element");
         }
         // Six semicolon-separated numbers in AffineTransform's flat order m00, m10, m01, m11,
         // m02, m12; fewer or non-numeric tokens fail parsing, extra tokens are ignored.
         StringTokenizer tokens = new StringTokenizer(getTextChild(lst.item(0)), ";");
         double[] elms = new double[6];
         try {
            for (int k = 0; k < 6; k++) {
               elms[k] = Double.parseDouble(tokens.nextToken());
            }
         } catch (Exception ex) {
            throw new ParseException("Wrong format in 'transform' tag");
         }
         this.transform = new AffineTransform(elms);
      }


      // now the correction tags
      lst = e.getElementsByTagName("correction-group");
      int groups = lst.getLength();
      if (groups > 0) {
         for (int z = 0; z < groups; z++) {
            this.parseCorrectionGroup((Element) lst.item(z));
         }
      }

   }

   /**
    * Offset defaults to (0,0) and percent to (100,100); they apply only to the corrections,
    * deletions and divisions inside this group.
    */
   private void parseCorrectionGroup(Element correctionGroup) {
      org.w3c.dom.NodeList lst = correctionGroup.getElementsByTagName("correction-offset");
      Point ofs;
      if (lst.getLength() > 0) {
         ofs = parsePoint((Element) lst.item(0));
      } else {
         ofs = new Point(0, 0);
      }
      lst = correctionGroup.getElementsByTagName("correction-percent");
      Point pc;
      if (lst.getLength() > 0) {
         pc = parsePoint((Element) lst.item(0));
         // Only the x percent is kept, and a later group overwrites an earlier one.
         this.lastUsedCorrectionPercent = pc.x;
      } else {
         pc = new Point(100, 100);
      }

      lst = correctionGroup.getElementsByTagName("correction");
      int n = lst.getLength();
      if (n > 0) {
         for (int i = 0; i < n; i++) {
            this.parseCorrection((Element) lst.item(i), ofs, pc);
         }
      }

      lst = correctionGroup.getElementsByTagName("deletion");
      n = lst.getLength();
      if (n > 0) {
         for (int i = 0; i < n; i++) {
            this.parseDeletion((Element) lst.item(i), ofs, pc);
         }
      }

      lst = correctionGroup.getElementsByTagName("division");
      n = lst.getLength();
      if (n > 0) {
         for (int i = 0; i < n; i++) {
            this.parseDivision((Element) lst.item(i), ofs, pc);
         }
      }
   }

   private void parseCorrection(Element corr, Point ofs, Point pc) {
      org.w3c.dom.NodeList lst = corr.getElementsByTagName("from");
      if (lst.getLength() == 1) {
         Point from = parsePoint((Element) lst.item(0));
         lst = corr.getElementsByTagName("to");
         if (from != null && lst.getLength() == 1) {
            Point to = parsePoint((Element) lst.item(0));
            if (to != null) {
               // apply percent correction and offsetting
               from.x = from.x * pc.x / 100 + ofs.x;
               from.y = from.y * pc.y / 100 + ofs.y;
               to.x = to.x * pc.x / 100 + ofs.x;
               to.y = to.y * pc.y / 100 + ofs.y;
               addCorrection(from, to);
            }
         }
      }
   }

   private void parseDeletion(Element corr, Point ofs, Point pc) {
      // Deletion coordinates are the x and y children of the deletion element itself, not from/to
      // children.
      Point p = parsePoint(corr);
      // apply percent correction and offsetting
      p.x = p.x * pc.x / 100 + ofs.x;
      p.y = p.y * pc.y / 100 + ofs.y;
      addDeletion(p);
   }

   private void parseDivision(Element corr, Point ofs, Point pc) {
      org.w3c.dom.NodeList lst = corr.getElementsByTagName("from");
      if (lst.getLength() == 1) {
         Point from = parsePoint((Element) lst.item(0));
         lst = corr.getElementsByTagName("to");
         if (from != null && lst.getLength() == 1) {
            Point to = parsePoint((Element) lst.item(0));
            if (to != null) {
               // apply percent correction and offsetting
               from.x = from.x * pc.x / 100 + ofs.x;
               from.y = from.y * pc.y / 100 + ofs.y;
               to.x = to.x * pc.x / 100 + ofs.x;
               to.y = to.y * pc.y / 100 + ofs.y;
               addDivision(from, to);
            }
         }
      }
   }

   /**
    * Keyed by the uncorrected point; the same coordinates again replace the earlier target. A key
    * must not be moved after insertion or lookups miss it.
    */
   public void addCorrection(Point real, Point corrected) {
      if (this.corrections == null) {
         this.corrections = new java.util.Hashtable();
      }
      this.corrections.put(real, corrected);
   }

   public void addDivision(Line l) {
      if (this.divisions == null) {
         this.divisions = new java.util.Vector();
      }
      this.divisions.addElement(l);
   }

   /**
    * The points are stored as given, not copied.
    */
   public void addDivision(Point p1, Point p2) {
      Line l = new Line();
      l.p1 = p1;
      l.p2 = p2;
      this.addDivision(l);
   }

   public void addDeletion(Point real) {
      if (this.deletions == null) {
         this.deletions = new java.util.Hashtable();
      }
      // Hashtable takes no null value; only the key is ever looked at.
      this.deletions.put(real, real);
   }

   /**
    * Setting null means computeCorrection returns (0,0) until the next add creates a fresh table.
    */
   public void clearCorrections() {
      this.corrections = null;
   }

   public void clearDeletions() {
      this.deletions = null;
   }

   public void clearDivisions() {
      this.divisions = null;
   }

   /**
    * Returns the live vector, or null when no division has been added.
    */
   public java.util.Vector getDivisions() {
      return (this.divisions);
   }

   /**
    * Writes the map in the form the constructor reads. Hashtable enumeration order is unspecified,
    * so correction and deletion order can differ between runs.
    */
   public void toXML(java.io.PrintStream out, String indent) {
      out.println(indent + "<map>");
      out.println(indent + "   <id>" + this.id + "</id>");
      out.println(indent + "   <filename>" + this.filename + "</filename>");
      if (this.draftfilename != null) {
         out.println(indent + "   <draft-filename>" + this.draftfilename + "</draft-filename>");
      }
      out.println(indent + "   <width>" + this.size.width + "</width>");
      out.println(indent + "   <height>" + this.size.height + "</height>");
      if (this.projection == PROJ_OSGS) {
         out.println(indent + "   <projection>OSGS</projection>");
      } else {
         out.println(indent + "   <projection>DIRECT</projection>");
      }
      if (this.projection == PROJ_OSGS || this.projection == PROJ_DIRECT) {
         out.print(indent + "   <transform>");
         double[] m = new double[6];
         // getMatrix uses the same six-value order the constructor parses, so the transform
         // survives a round trip.
         // A map with no transform copies points unchanged, as the identity transform does.
         (this.transform != null ? this.transform : new AffineTransform()).getMatrix(m);
         for (int k = 0; k < 6; k++) {
            if (k > 0) {
               out.print(";");
            }
            out.print(m[k]);
         }
         out.println("</transform>");

      }
      // now rows and cols
      int sqheight = 0;//square height
      int sqwidth = 0;//square width
      // A divider list counts as uniform when entry i equals (i+1) times the first and the list
      // reaches the map edge as the constructor builds it: 300, 600, 900 on 1000 is, 300, 500 is
      // not, and neither is 300, 600 on 1000. An empty list (one square) stands for the full size.
      if (this.rowDivider != null) {
         sqheight = (this.rowDivider.length > 0) ? this.rowDivider[0] : this.size.height;
         for (int i = 1; i < this.rowDivider.length; i++) {
            if (this.rowDivider[i] != (i + 1) * sqheight) {
               sqheight = 0;
               break;
            }
         }
         if (sqheight > 0 && this.rowDivider.length != (this.size.height - 1) / sqheight) {
            sqheight = 0;
         }
      }
      if (this.colDivider != null) {
         sqwidth = (this.colDivider.length > 0) ? this.colDivider[0] : this.size.width;
         for (int i = 1; i < this.colDivider.length; i++) {
            if (this.colDivider[i] != (i + 1) * sqwidth) {
               sqwidth = 0;
               break;
            }
         }
         if (sqwidth > 0 && this.colDivider.length != (this.size.width - 1) / sqwidth) {
            sqwidth = 0;
         }
      }
      // Square sizes are written only when both axes are uniform; otherwise each present list is
      // written entry by entry.
      if (sqwidth != 0 && sqheight != 0) {
         //square dim is both height and width
         out.println(indent + "   <square-width>" + sqwidth + "</square-width>");
         out.println(indent + "   <square-height>" + sqheight + "</square-height>");
      } else {
         if (this.rowDivider != null) {
            for (int i = 0; i < this.rowDivider.length; i++) {
               out.println(indent + "   <rowdivide>" + this.rowDivider[i] + "</rowdivide>");
            }
         }
         if (this.colDivider != null) {
            for (int i = 0; i < this.colDivider.length; i++) {
               out.println(indent + "   <coldivide>" + this.colDivider[i] + "</coldivide>");
            }
         }
      }

      // and now the correction and deletion entries
      if (this.corrections != null || this.deletions != null || this.divisions != null) {
         out.println(indent + "   <correction-group>");
         java.util.Enumeration en = (this.corrections != null) ? this.corrections.keys()
               : java.util.Collections.emptyEnumeration();
         while (en.hasMoreElements()) {
            Point real = (Point) en.nextElement();
            Point corr = (Point) this.corrections.get(real);
            out.println(indent + "      <correction><from><x>" + real.x + "</x><y>" + real.y + "</y></from>" +
                   "<to><x>" + corr.x + "</x><y>" + corr.y + "</y></to></correction>");
         }
         // deletions and divisions are written inside the correction group, which is written
         // whenever one of the three is present
         if (this.deletions != null) {
            en = this.deletions.keys();
            while (en.hasMoreElements()) {
               Point real = (Point) en.nextElement();
               out.println(indent + "      <deletion><x>" + real.x + "</x><y>" + real.y + "</y></deletion>");
            }
         }
         if (this.divisions != null) {
            en = this.divisions.elements();
            while (en.hasMoreElements()) {
               Line l = (Line) en.nextElement();
               out.println(indent + "      <division><from><x>" + l.p1.x +
                      "</x><y>" + l.p1.y + "</y></from>" +
                      "<to><x>" + l.p2.x + "</x><y>" + l.p2.y + "</y></to></division>");
            }
         }
         out.println(indent + "   </correction-group>");
      }
      out.println(indent + "</map>");
   }

   /**
    * Returns the live table, or null when no correction has been added.
    */
   public java.util.Hashtable getCorrections() {
      return (this.corrections);
   }

   /**
    * Lower-cased id without spaces or slashes, e.g. "North / Sheet 2" gives "northsheet2";
    * toLowerCase uses the default locale.
    */
   public String getHandle() {
      //remove all blanks and slashes from the id
      StringBuffer res = new StringBuffer(this.id);
      for (int i = 0; i < res.length(); i++) {
         if (res.charAt(i) == ' ' || res.charAt(i) == '/') {
            // Stepping i back rechecks the character that shifts into this position, so runs of
            // spaces are fully removed.
            res.deleteCharAt(i--);
         }

      }
      return (res.toString().toLowerCase());
   }

   /**
    * DIRECT feeds geo straight to the transform; OSGS first converts to grid values and transforms
    * those; with no transform the point is copied unchanged. helperPoint is shared, so calls on
    * one Map must not overlap across threads.
    */
   public void mapGeoToPixel(Point2D geo, Point2D pixel) {
      if (this.transform != null && this.projection == PROJ_DIRECT) {
         this.transform.transform(geo, pixel);
      } else if (this.transform != null && this.projection == PROJ_OSGS) {
         // Y is passed before X.
         double[] ne = GridConverter.degreeToGrid(geo.getY(), geo.getX());
         this.helperPoint.x = ne[0];
         this.helperPoint.y = ne[1];
         this.transform.transform(this.helperPoint, pixel);

      } else {
         pixel.setLocation(geo);
      }
   }


   public AffineTransform getTransform() {
      return (this.transform);
   }

   /**
    * Valid pixels run from 0 to width-1 and 0 to height-1.
    */
   public boolean isPixelOnMap(Point p) {
      return (p.x >= 0 && p.y >= 0 && p.x < this.size.width && p.y < this.size.height);
   }

   public boolean isPixelDeleted(Point p) {
      if (this.deletions == null) {
         return (false);
      }

      return (this.deletions.containsKey(p));
   }

   /**
    * this is what this method does:<p>
    *    <li>create a 'search' rect around the input point
    *    <li>iterate through all correction nodes
    *    <li>keep track of the 2 correction nodes that are nearest to the point and that are in the rect
    *    <li>use inverse distance method to interpolate a weihted correction offset
    *    <li>if only 1 neighbour is found, use that
    *    <li>if fewer than 2 neighbours are found, enlarge the rect and try again; if none are found at all, return (0,0)
    * @param loc input point
    * @return correction offset to input point
    */
   public double[] computeCorrection(Point loc) {
      // if there are NO correction points for this map, just return 0/0
      if (this.corrections == null) {
         return new double[]{0, 0};
      }
      // was this a correction point?
      Point mapped = (Point) this.corrections.get(loc);
      if (mapped != null) {
         return new double[]{mapped.x - loc.x, mapped.y - loc.y};
      }

      // not a correction point itself, search for 'neighbours'

      int attempt = 0;//number of correction nodes actually used in thes rectangle
      int sz;//actual size of the search rect extent
      double maxDistance = 0;//greatest mutual distance
      int maxIndex = -1;
      // The half-extent runs 25, 45, 65, 85 and stops at the first size that yields two
      // neighbours; if none does, whatever the 85 pass found is used.
      for (sz = 25; sz < 90; sz += 20) {//increase size with 20 with each subseqent attempt
         // Rectangle.contains includes the left and top edges but not the right and bottom ones,
         // so at sz 25 x is accepted from loc.x-25 to loc.x+24. testRect, neighbours and distance
         // are per-instance scratch state, so calls on one Map must not overlap across threads.
         this.testRect.setBounds(loc.x - sz, loc.y - sz, 2 * sz, 2 * sz);
         attempt = 0;
         maxDistance = 0;
         Enumeration e = this.corrections.keys();
         while (e.hasMoreElements()) {
            Point p = (Point) e.nextElement();
            if (!this.testRect.contains(p)) {
               continue;
            }
            if (this.divisions != null) {
               boolean crosses = false;
               for (int i = 0; i < this.divisions.size(); i++) {
                  Line l = (Line) this.divisions.elementAt(i);
                  // A correction whose straight path to loc meets any division line is ignored, so
                  // offsets do not carry across a division; touching an endpoint counts as
                  // meeting.
                  if (Line2D.linesIntersect(l.p1.x, l.p1.y, l.p2.x, l.p2.y,
                         p.x, p.y, loc.x, loc.y)) {
                     crosses = true;
                     break;
                  }
               }
               if (crosses) {
                  continue;
               }
            }
            boolean evaluated = false;
            if (attempt < this.neighbours.length) {
               this.distance[attempt] = p.distance(loc);
               maxDistance = Math.max(this.distance[attempt], maxDistance);
               this.neighbours[attempt++] = p;
               evaluated = true;
            } else {
               // are we really really interestd in this one?
               double distance = p.distance(loc);
               // Once both slots are full, a closer point replaces the slot holding the current
               // largest distance.
               if (distance < maxDistance) {
                  // evict greatest distance and insert this one
                  for (int i = 0; i < this.neighbours.length; i++) {
                     if (this.distance[i] == maxDistance) {
                        this.neighbours[i] = p;
                        this.distance[i] = distance;
                        break;
                     }

                  }
                  maxDistance = this.distance[0];//recalc max
                  for (int i = 1; i < this.neighbours.length; i++) {
                     maxDistance = Math.max(maxDistance, this.distance[i]);
                  }

                  evaluated = true;
               }

            }
            // now check if this latest neighbour is farther away than the smallest distance to an existing neighbour
            if (evaluated && attempt > 1) {
               maxIndex = -1;
               for (int i = 0; i < attempt; i++) {
                  for (int j = i + 1; j < attempt; j++) {
                     double ij = this.neighbours[i].distance(this.neighbours[j]);
                     // With only two slots this compares the pair once. If they lie closer to each
                     // other than either lies to loc, they sit on the same side, so the farther
                     // one is dropped. Example: loc (0,0) with neighbours (10,0) and (12,0) gives
                     // 2 < 10, dropping (12,0); neighbours (10,0) and (-10,0) are 20 apart, so
                     // both stay.
                     if (ij < Math.min(this.distance[i], this.distance[j])) {
                        // the 2 neighbours are closer to each than one of them is to the mouseclick, kick out that one
                        maxIndex = (this.distance[i] < this.distance[j]) ? j : i;
                        break;
                     }

                  }

               } // for  i attempt
               if (maxIndex > -1) {
                  // just kick out this one
                  if (maxIndex < attempt - 1) {
                     // Shifts later entries down over the dropped slot so the kept neighbours stay
                     // packed below index attempt.
                     System.arraycopy(this.neighbours, 1 + maxIndex, this.neighbours, maxIndex, attempt - maxIndex - 1);
                     System.arraycopy(this.distance, 1 + maxIndex, this.distance, maxIndex, attempt - maxIndex - 1);
                  }
                  this.neighbours[--attempt] = null;
               }
            } // if evaluated and attempt>1
         } // while enum
         // as soon as we found 2, we're done
         if (attempt == this.neighbours.length) {
            break;
         }

      } // for sizes

      double dx = 0;
      double dy = 0;
      if (attempt > 1) {
         //got 2, so combine and interpolate
         double denom = 1 / this.distance[0];
         for (int i = 1; i < attempt; i++) {
            denom += 1 / this.distance[i];
         }
         for (int i = 0; i < attempt; i++) {
            double fraction = 1 / this.distance[i] / denom;
            Point mapped1 = (Point) this.corrections.get(this.neighbours[i]);
            dx += fraction * (mapped1.x - this.neighbours[i].x);
            dy += fraction * (mapped1.y - this.neighbours[i].y);
         }
      } else if (attempt == 1) {
         // only one point, just use it
         Point mapped1 = (Point) this.corrections.get(this.neighbours[0]);
         // A lone neighbour's offset is damped by 1/sqrt(d): at d = 16 an offset of (8,-4) becomes
         // (2,-1). The max keeps the factor at most 1.
         double fraction = 1 / Math.sqrt(Math.max(this.distance[0], 1));
         dx = fraction * (mapped1.x - this.neighbours[0].x);
         dy = fraction * (mapped1.y - this.neighbours[0].y);
      }
      return (new double[]{dx, dy});
   }

   /**
    * Moves loc in place by the correction rounded to whole pixels; an offset of 2.6 adds 3, one of
    * -2.6 adds -3.
    */
   public void applyCorrection(Point loc) {
      double[] xy = computeCorrection(loc);
      loc.translate((int) Math.round(xy[0]), (int) Math.round(xy[1]));
   }

   /**
    * A division segment; a correction point is not used for locations on the other side of it.
    */
   public static class Line {
      public Point p1;
      public Point p2;
   }

}
