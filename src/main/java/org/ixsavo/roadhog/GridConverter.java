package org.ixsavo.roadhog;

/**
 * Converts WGS84 latitude and longitude to Ordnance Survey National Grid (OSGB36) easting and
 * northing in metres: a 7-parameter Helmert shift from WGS84 to OSGB36, then the Transverse
 * Mercator projection on the Airy 1830 ellipsoid with the National Grid's true origin.
 */
public class GridConverter {

   /** WGS84 ellipsoid. */
   private static final double WGS84_A = 6378137.0, WGS84_B = 6356752.3142;

   /** Airy 1830 ellipsoid. */
   private static final double AIRY_A = 6377563.396, AIRY_B = 6356256.909;

   /** Helmert shift WGS84 to OSGB36: metres, parts per million, arc seconds. */
   private static final double TX = -446.448, TY = 125.157, TZ = -542.060;
   private static final double S = 20.4894, RX = -0.1502, RY = -0.2470, RZ = -0.8421;

   /** National Grid: scale on the central meridian, true origin 49N 2W, false origin. */
   private static final double F0 = 0.9996012717;
   private static final double LAT0 = Math.toRadians(49), LON0 = Math.toRadians(-2);
   private static final double E0 = 400000, N0 = -100000;

   /**
    * Returns {easting, northing} in metres for a WGS84 position in degrees.
    */
   public static double[] degreeToGrid(double latitude, double longitude) {
      double[] osgb = wgs84ToOsgb36(Math.toRadians(latitude), Math.toRadians(longitude));
      return project(osgb[0], osgb[1]);
   }

   /** Latitude and longitude in radians, WGS84 to OSGB36 (height taken as 0). */
   private static double[] wgs84ToOsgb36(double lat, double lon) {
      // to cartesian coordinates on WGS84
      double e2 = 1 - (WGS84_B * WGS84_B) / (WGS84_A * WGS84_A);
      double nu = WGS84_A / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
      double x = nu * Math.cos(lat) * Math.cos(lon);
      double y = nu * Math.cos(lat) * Math.sin(lon);
      double z = (1 - e2) * nu * Math.sin(lat);

      // Helmert transform
      double s = S * 1e-6;
      double rx = Math.toRadians(RX / 3600), ry = Math.toRadians(RY / 3600), rz = Math.toRadians(RZ / 3600);
      double x2 = TX + (1 + s) * x - rz * y + ry * z;
      double y2 = TY + rz * x + (1 + s) * y - rx * z;
      double z2 = TZ - ry * x + rx * y + (1 + s) * z;

      // back to latitude and longitude on Airy 1830, iterating the latitude
      e2 = 1 - (AIRY_B * AIRY_B) / (AIRY_A * AIRY_A);
      double p = Math.sqrt(x2 * x2 + y2 * y2);
      double phi = Math.atan2(z2, p * (1 - e2));
      for (int i = 0; i < 10; i++) {
         nu = AIRY_A / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
         phi = Math.atan2(z2 + e2 * nu * Math.sin(phi), p);
      }
      return new double[]{phi, Math.atan2(y2, x2)};
   }

   /** Transverse Mercator on Airy 1830; latitude and longitude in radians. */
   private static double[] project(double lat, double lon) {
      double a = AIRY_A, b = AIRY_B;
      double e2 = 1 - (b * b) / (a * a);
      double n = (a - b) / (a + b), n2 = n * n, n3 = n2 * n;
      double sin = Math.sin(lat), cos = Math.cos(lat), tan = Math.tan(lat);
      double nu = a * F0 / Math.sqrt(1 - e2 * sin * sin);
      double rho = a * F0 * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
      double eta2 = nu / rho - 1;

      double dLat = lat - LAT0, sLat = lat + LAT0;
      double m = b * F0 * ((1 + n + 1.25 * n2 + 1.25 * n3) * dLat
            - (3 * n + 3 * n2 + 2.625 * n3) * Math.sin(dLat) * Math.cos(sLat)
            + (1.875 * n2 + 1.875 * n3) * Math.sin(2 * dLat) * Math.cos(2 * sLat)
            - (35.0 / 24) * n3 * Math.sin(3 * dLat) * Math.cos(3 * sLat));

      double tan2 = tan * tan, tan4 = tan2 * tan2;
      double i = m + N0;
      double ii = nu / 2 * sin * cos;
      double iii = nu / 24 * sin * cos * cos * cos * (5 - tan2 + 9 * eta2);
      double iiia = nu / 720 * sin * Math.pow(cos, 5) * (61 - 58 * tan2 + tan4);
      double iv = nu * cos;
      double v = nu / 6 * cos * cos * cos * (nu / rho - tan2);
      double vi = nu / 120 * Math.pow(cos, 5) * (5 - 18 * tan2 + tan4 + 14 * eta2 - 58 * tan2 * eta2);

      double dLon = lon - LON0;
      double d2 = dLon * dLon;
      double northing = i + ii * d2 + iii * d2 * d2 + iiia * d2 * d2 * d2;
      double easting = E0 + iv * dLon + v * d2 * dLon + vi * d2 * d2 * dLon;
      return new double[]{easting, northing};
   }
}
