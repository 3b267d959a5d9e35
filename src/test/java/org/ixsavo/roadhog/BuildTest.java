/*
 * Checks two derived values against fixed expectations: a journey's handle, taken from its
 * endpoint ids and first photo time, and the WGS84-to-grid conversion for three positions, each
 * within 3 metres.
 */
package org.ixsavo.roadhog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuildTest {

   @Test
   public void journeyHandleIsTheMd5OfEndpointsAndFirstPhotoTime() {
      Journey j = new Journey();
      j.from = new Vertex();
      j.from.id = "ullapool";
      j.to = new Vertex();
      j.to.id = "braemore";
      j.photo = new Photo[]{new Photo()};
      j.photo[0].time = 1052749200000L;
      // md5("ullapoolbraemore1052749200000") starts 28af
      assertEquals("28af", j.getHandle());
   }

   @Test
   public void degreeToGridMatchesNationalGridReferences() {
      double[][] cases = {{57.0, -5.0, 217884, 793874}, {58.0, -5.5, 193267, 906559},
                          {56.5, -4.0, 276984, 736006}};
      // Each case is latitude, longitude, then the expected easting and northing, in that order.
      for (double[] c : cases) {
         double[] en = GridConverter.degreeToGrid(c[0], c[1]);
         assertEquals(c[2], en[0], 3);
         assertEquals(c[3], en[1], 3);
      }
   }
}
