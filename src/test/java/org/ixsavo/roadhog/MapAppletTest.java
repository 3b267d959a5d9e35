/*
 * Hosts a MapApplet in an AppletHost rooted at the sample directory, with a map string and two
 * photo names. The applet helper waits through a MediaTracker until the two tiles and the photo
 * have loaded. The tests then check the fields init parses, the pixels paint draws and the
 * document a click on the photo opens.
 */
package org.ixsavo.roadhog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.ixsavo.roadhog.Windows.get;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import applethost.AppletHost;

import org.junit.Test;

public class MapAppletTest {
   // two tiles side by side, 300 and 400 wide, the first row 200 high; marker at 120,60
   static final String MAP = "1,2,120,60,90,.,300,400,200,mini,coast";

   MapApplet applet() throws Exception {
      MapApplet applet = new MapApplet();
      // Hosted before init, so the map, photo and zoom parameters can be read during init.
      new AppletHost("sample", new String[]{"map=" + MAP, "photo=photos/p01.jpg", "zoom=photos/p01-large.jpg"})
            .host(applet);
      applet.init();
      Image[][] tiles = (Image[][]) get(applet, "mapImage");
      MediaTracker tracker = new MediaTracker(applet);
      tracker.addImage(tiles[0][0], 0);
      tracker.addImage(tiles[0][1], 0);
      tracker.addImage((Image) get(applet, "photo"), 0);
      // Waits up to 20 seconds, so that paint draws loaded images rather than blanks.
      tracker.waitForAll(20000);
      assertTrue(!tracker.isErrorAny());
      return applet;
   }

   static BufferedImage paint(MapApplet applet) {
      BufferedImage img = new BufferedImage(1100, 300, BufferedImage.TYPE_INT_RGB);
      applet.paint(img.getGraphics());
      return img;
   }

   @Test
   public void updateMapParsesTheMapStringAndPlacesThePhoto() throws Exception {
      MapApplet applet = applet();
      assertArrayEquals(new int[]{300, 400}, (int[]) get(applet, "colwidth"));
      assertArrayEquals(new int[]{200}, (int[]) get(applet, "rowheight"));
      // photox lies 10 past the summed column widths: 300+400+10 is 710, and 250+10 is 260 after
      // the next string.
      assertEquals(710, applet.photox);
      assertEquals(120, get(applet, "markerx"));
      applet.updateMap("2,1,5,6,0,.,250,100,mini,90,coast");
      assertEquals(260, applet.photox);
      assertEquals(2, ((Image[][]) get(applet, "mapImage")).length);
      // the same tile name under another path is another image
      Image mini = ((Image[][]) get(applet, "mapImage"))[0][0];
      // Only the path changes from "." to maps, and a new Image is built for the tile.
      applet.updateMap("2,1,5,6,0,maps,250,100,mini,90,coast");
      assertNotSame(mini, ((Image[][]) get(applet, "mapImage"))[0][0]);
   }

   @Test
   public void paintDrawsTilesMarkerAndPhotoAndClearedMapWhite() throws Exception {
      MapApplet applet = applet();
      BufferedImage img = paint(applet);
      BufferedImage mini = ImageIO.read(new File("sample/mini.gif")), coast = ImageIO.read(new File("sample/coast.gif"));
      assertEquals(mini.getRGB(250, 150), img.getRGB(250, 150));
      // The second tile starts at x 300, so panel x 350 is coast x 50.
      assertEquals(coast.getRGB(50, 150), img.getRGB(350, 150));
      // The marker's center is red and its rim is black, within 6 pixels of 120,60.
      assertEquals(0xffff0000, img.getRGB(120, 60));
      int rim = 0;
      for (int x = 114; x <= 126; x++)
         for (int y = 54; y <= 66; y++) rim += img.getRGB(x, y) == 0xff000000 ? 1 : 0;
      assertTrue(rim > 10);
      BufferedImage photo = ImageIO.read(new File("sample/photos/p01.jpg"));
      int expected = photo.getRGB(100, 200), shown = img.getRGB(710 + 100, 200);
      for (int shift = 0; shift < 24; shift += 8)
         assertEquals(expected >> shift & 0xff, shown >> shift & 0xff, 8);

      applet.clearMap();
      img = paint(applet);
      // After clearMap, the tile and marker areas paint white.
      assertEquals(0xffffffff, img.getRGB(250, 150));
      assertEquals(0xffffffff, img.getRGB(120, 60));
      assertEquals(0xffffffff, img.getRGB(350, 150));
   }

   @Test
   public void clickOnThePhotoShowsTheLargePhotoInANewWindow() throws Exception {
      MapApplet applet = applet();
      String out = Programs.out(() -> {
         // A click at 100,50 lies on the map and sends nothing; the click at 710 is on the photo's
         // left edge and yields a single showDocument line for the zoom image with target _new.
         applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_CLICKED, 0, 0, 100, 50, 1, false));
         applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_CLICKED, 0, 0, 710, 50, 1, false));
      });
      assertEquals("showDocument " + new File("sample/photos/p01-large.jpg").getAbsoluteFile().toURI().toURL() + " _new\n", out);
   }
}
