package org.ixsavo.roadhog;

import java.awt.Graphics2D;
import java.awt.Point;

/**
 * Draw things neat and tidy.
 */
public class GraphUtil {
  /**
   * Draw a filled arrowhead.
   * 
   * @param head_dx  the length of each side of the arrowhead, from the tip
   * @param head_dy  the angle between each side and the shaft, in degrees
   * @param head_fac the depth of the indentation at the base as a fraction
   *                 of the length of the arrowhead along the shaft
   */
  public static void fill_arrowhead (Graphics2D g,
                                     int x1, int y1, int x2, int y2,
                                     int head_dx, int head_dy, 
                                     double head_fac) {
    // Every point is built in a frame whose first axis runs along the shaft from (x1,y1) and whose
    // second runs across it. The point is then rotated to the shaft direction and shifted by
    // (x1,y1). draw_arrowhead and arrowhead_bound repeat these formulas and must stay in step with
    // this one.
    double dx = head_dx;
    // head_dy arrives in degrees, but Math.sin and Math.cos need radians.
    double dy = Math.PI*head_dy/180;
    double vec_x   = x2-x1;
    double vec_y   = y2-y1;
    double vec_mag = Math.sqrt (vec_x*vec_x + vec_y*vec_y);
    // A zero-length shaft has no direction, and the division below would give NaN, so nothing is
    // drawn.
    if (vec_mag == 0.0) return;
    // the great arc swinging around the tip of the arrow
    double swing_x = vec_mag - dx*Math.cos(dy);
    // With the defaults 20, 15, 0.6, the barbs sit 20*cos15° ≈ 19.3 back from the tip and
    // 20*sin15° ≈ 5.2 to each side. The notch sits 19.3*0.6 ≈ 11.6 back. For (0,0) to (100,0) that
    // puts the barbs near (80.7, ±5.2) and the notch near (88.4, 0). If head_dx exceeds the shaft
    // length, swing_x goes negative and the head reaches behind (x1,y1).
    double swing_y = dx*Math.sin(dy);
    // the small arc indenting the base of the arrow
    double notch_x = vec_mag - ((vec_mag-swing_x) * 
                                 head_fac);
    // The notch lies on the shaft axis. head_fac 0 puts it at the tip, and head_fac 1 makes the
    // base a straight line between the barbs.
    double notch_y = 0.0;

    // This is the second barb, mirrored across the shaft.
    double front_y = -swing_y;
    //   Normalize the Vector
    double unit_x = vec_x/vec_mag;
    double unit_y = vec_y/vec_mag;

    // The vertex order tip, barb, notch, other barb keeps the outline from crossing itself.
    int[] xpoint = new int[4];
    xpoint[0] = x2;
    // Each vertex is (along*ux - across*uy, along*uy + across*ux) plus (x1, y1), which is the
    // local point rotated onto the shaft.
    xpoint[1] = (int)(swing_x*unit_x - swing_y*unit_y+0.5)+x1;
    xpoint[2] = (int)(notch_x*unit_x - notch_y*unit_y+0.5)+x1;
    xpoint[3] = (int)(swing_x*unit_x - front_y*unit_y+0.5)+x1;

    int[] ypoint = new int[4];
    ypoint[0] = y2;
    ypoint[1] = (int)(swing_x*unit_y + swing_y*unit_x+0.5)+y1;
    ypoint[2] = (int)(notch_x*unit_y + notch_y*unit_x+0.5)+y1;
    ypoint[3] = (int)(swing_x*unit_y + front_y*unit_x+0.5)+y1;

    g.fillPolygon(xpoint, ypoint, 4);
  }

  /**
   * Draw a filled arrowhead using default size parameters.
   */
  public static void fill_arrowhead (Graphics2D g,
                                     int x1, int y1, int x2, int y2) {

    // The defaults give sides of length 20 at 15 degrees to the shaft, with the base indented 60%
    // of the head depth.
    fill_arrowhead (g,x1,y1,x2,y2,20,15,0.6);

  }

  /**
   * Draw an outlined arrowhead.
   */
  public static void draw_arrowhead (Graphics2D g,
                                     int x1, int y1, int x2, int y2,
                                     int head_dx, int head_dy, 
                                     double head_fac) {
    double dx = head_dx;
    double dy = Math.PI*head_dy/180;
    double vec_x   = x2-x1;
    double vec_y   = y2-y1;
    double vec_mag = Math.sqrt (vec_x*vec_x + vec_y*vec_y);
    if (vec_mag == 0.0) return;
    // the great arc swinging around the tip of the arrow
    double swing_x = vec_mag - dx*Math.cos(dy);
    double swing_y = dx*Math.sin(dy);
    // the small arc indenting the base of the arrow
    double notch_x = vec_mag - ((vec_mag-swing_x) * 
                                 head_fac);
    double notch_y = 0.0;

    double front_y = -swing_y;

    //   Normalize the Vector
    double unit_x = vec_x/vec_mag;
    double unit_y = vec_y/vec_mag;

    int xpointA = (int)(swing_x*unit_x - swing_y*unit_y+0.5)+x1;
    int xpointB = (int)(notch_x*unit_x - notch_y*unit_y+0.5)+x1;
    int xpointC = (int)(swing_x*unit_x - front_y*unit_y+0.5)+x1;

    int ypointA = (int)(swing_x*unit_y + swing_y*unit_x+0.5)+y1;
    int ypointB = (int)(notch_x*unit_y + notch_y*unit_x+0.5)+y1;
    int ypointC = (int)(swing_x*unit_y + front_y*unit_x+0.5)+y1;

    // These lines trace the same outline as the filled polygon: tip, barb, notch, other barb and
    // back to the tip.
    g.drawLine (x2,          y2,          xpointA,  ypointA);
    g.drawLine (xpointA,     ypointA,     xpointB,  ypointB);
    g.drawLine (xpointB,     ypointB,     xpointC,  ypointC);
    g.drawLine (x2,          y2,          xpointC,  ypointC);
  }

  /**
   * Draw an outlined arrowhead using default size parameters.
   */
  public static void draw_arrowhead (Graphics2D g,
                                     int x1, int y1, int x2, int y2) {

    draw_arrowhead (g,x1,y1,x2,y2,20,15,0.6);

  }

  /**
   * Compute bounds for an arrowhead
   */
  public static void arrowhead_bound (int x1, int y1, int x2, int y2,
                                      int head_dx, int head_dy, 
                                      double head_fac,
                                      Point pt_min,
                                      Point pt_max) {
    double dx = head_dx;
    double dy = Math.PI*head_dy/180;
    double vec_x   = x2-x1;
    double vec_y   = y2-y1;
    double vec_mag = Math.sqrt (vec_x*vec_x + vec_y*vec_y);
    // pt_min and pt_max are written in place, so they must be non-null.
    if (vec_mag == 0.0) { // Bounds are just the point
      pt_max.x = pt_min.x = x1;
      pt_max.y = pt_min.y = y1;
      return;
    };

    // the great arc swinging around the tip of the arrow
    double swing_x = vec_mag - dx*Math.cos(dy);
    double swing_y = dx*Math.sin(dy);
    // the small arc indenting the base of the arrow
    double notch_x = vec_mag - ((vec_mag-swing_x) * 
                                 head_fac);
    double notch_y = 0.0;

    double front_y = -swing_y;

    //   Normalize the Vector
    double unit_x = vec_x/vec_mag;
    double unit_y = vec_y/vec_mag;

    int xpointA = (int)(swing_x*unit_x - swing_y*unit_y+0.5)+x1;
    int xpointB = (int)(notch_x*unit_x - notch_y*unit_y+0.5)+x1;
    int xpointC = (int)(swing_x*unit_x - front_y*unit_y+0.5)+x1;

    int ypointA = (int)(swing_x*unit_y + swing_y*unit_x+0.5)+y1;
    int ypointB = (int)(notch_x*unit_y + notch_y*unit_x+0.5)+y1;
    int ypointC = (int)(swing_x*unit_y + front_y*unit_x+0.5)+y1;

    // The bounds cover the rounded vertices, so they match the drawn outline. Each extreme starts
    // from the tip.
    int x_min = x2; 
    if (x_min > xpointA) x_min = xpointA;
    if (x_min > xpointB) x_min = xpointB;
    if (x_min > xpointC) x_min = xpointC;

    int y_min = y2; 
    if (y_min > ypointA) y_min = ypointA;
    if (y_min > ypointB) y_min = ypointB;
    if (y_min > ypointC) y_min = ypointC;

    int x_max = x2; 
    if (x_max < xpointA) x_max = xpointA;
    if (x_max < xpointB) x_max = xpointB;
    if (x_max < xpointC) x_max = xpointC;

    int y_max = y2; 
    if (y_max < ypointA) y_max = ypointA;
    if (y_max < ypointB) y_max = ypointB;
    if (y_max < ypointC) y_max = ypointC;

    pt_min.x = x_min; pt_min.y = y_min;
    pt_max.x = x_max; pt_max.y = y_max;
  }

  /**
   * Compute bounds for an arrowhead with default size params
   */
  public static void arrowhead_bound (int x1, int y1, int x2, int y2,
                                      Point pt_min, Point pt_max) {

    // These are the same defaults as the drawing overloads, so the bounds match what they draw.
    arrowhead_bound (x1,y1,x2,y2, 20,15,0.6, pt_min, pt_max);

  }
}
