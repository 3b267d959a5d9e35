/*
 * Compiles the three sample files once into an empty temporary site, then checks the files, image
 * sizes, control-file lines, indexes and report text it produced. Other tests compile again into
 * that site or into fresh directories with the incremental, maps-only and vertex-only options.
 * Some run main through Programs, either capturing its printed output or starting it with
 * arguments. A few call single methods directly: Vertex.getUltimateDestination on a small
 * hand-built graph, the private headingToWord by reflection, and fetchAndPreprocessImage on one
 * photo. Tests that read site depend on compileSample having filled it and on report holding the
 * first run's output.
 */
package org.ixsavo.roadhog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import magick.ImageInfo;
import magick.MagickImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class CompilerTest {
   /**
    * Read in this order by every compile and by the runs through Programs.
    */
   static final String[] SAMPLE = {"sample/mini.xml", "sample/coast.xml", "sample/roads.xml"};
   /**
    * Journey handles the sample must yield; each names a directory under control and img.
    */
   static final String[] HANDLES = {"09a5", "23d8", "2f46", "7fdb", "c14f", "dcf2", "f0c6"};
   /**
    * Size letters in the order of the dims table at 248; control files are checked only for the
    * first four, images for all five.
    */
   static final String[] SIZES = {"t", "s", "m", "l", "h"};
   static File site;
   static String report;

   /** Runs the Compiler as main joins it: options set, every file read, output produced. */
   static String compile(File dest, boolean incremental, boolean mapsOnly, boolean vertexOnly)
         throws Exception {
      // Steps follow the order the existing comment gives; each call returns a fresh report, so
      // runs are checked separately.
      Compiler c = new Compiler();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      // Autoflush makes every println reach buffer at once, so toString at the end holds the whole
      // report.
      c.setReportingStream(new PrintStream(buffer, true));
      c.setDestinationPath(dest.getPath());
      c.setIncremental(incremental);
      c.setMapsOnly(mapsOnly);
      c.setVertexOnly(vertexOnly);
      for (String f : SAMPLE) c.readFile(f);
      c.produceOutput();
      return buffer.toString();
   }

   @BeforeClass
   public static void compileSample() throws Exception {
      // The directory starts empty, so the incremental run still has to write every file.
      site = Files.createTempDirectory("site").toFile();
      report = compile(site, true, false, false);
   }

   static List<String> lines(String path) throws Exception {
      return Files.readAllLines(new File(site, path).toPath());
   }

   @Test
   public void fullRunIntoAnEmptyDestinationWritesTheWholeSite() throws Exception {
      // Pages and control indexes exist once per language, with the language as a final suffix.
      for (String lang : new String[]{"en", "de"}) {
         for (String f : new String[]{"control/location.txt", "control/places.txt", "index.html",
               "journeys.html", "places/showcase.html", "places/ullapool.html"})
            assertTrue(f, new File(site, f + "." + lang).isFile());
         for (String h : HANDLES)
            for (String size : new String[]{"t", "s", "m", "l"})
               assertTrue(new File(site, "control/" + h + "/" + size + "/control.txt." + lang).isFile());
      }
      // Images and tiles carry no language suffix.
      for (String f : new String[]{"img/index2.gif", "places/showcase1.jpg", "places/showcase2.jpg",
            "maps/mini/t/1x1.gif"})
         assertTrue(f, new File(site, f).isFile());
      // every image the home pages and the place page show exists, the 3x7 tile block included
      for (String f : new String[]{"index.html.en", "index.html.de", "places/ullapool.html.en"}) {
         // Each src value is resolved against the page's own directory, so the place page's paths
         // are relative to places/.
         Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher(String.join("\n", lines(f)));
         int images = 0;
         for (; src.find(); images++)
            assertTrue(f + " " + src.group(1), new File(new File(site, f).getParentFile(), src.group(1)).isFile());
         // The place page must show at least 26 images, 21 of them the 3x7 tile block; a home page
         // needs at least one.
         assertTrue(images >= (f.startsWith("places") ? 26 : 1));
      }
      // Width and height per size letter, t to h; every pair is 4:3.
      int[][] dims = {{256, 192}, {400, 300}, {512, 384}, {720, 540}, {1024, 768}};
      for (String h : HANDLES)
         for (int i = 0; i < SIZES.length; i++) {
            BufferedImage img = ImageIO.read(new File(site, "img/" + h + "/" + SIZES[i] + "/01.jpg"));
            assertEquals(dims[i][0], img.getWidth());
            assertEquals(dims[i][1], img.getHeight());
         }
      BufferedImage illu = ImageIO.read(new File(site, "places/showcase2.jpg"));
      // Only the width of the illustration is fixed, at 120.
      assertEquals(120, illu.getWidth());
      String page = String.join("\n", lines("places/ullapool.html.de"));
      assertTrue(page.contains("Ullapool ist ein Fischerdorf"));
      assertTrue(page.contains("Besucherf\u00fchrer"));
      assertTrue(page.contains("img/09a5/t/01.jpg"));
      String index = String.join("\n", lines("index.html.en"));
      assertTrue(index.contains("<area href=\"places/ullapool.html\""));
      // The same 15 photos give the 15 × 5 writes counted at 343.
      assertTrue(index.contains("\n15 photos.<sup>"));
      assertTrue(report.contains("Producing output..."));
      // The path is built with a forward slash, so on a platform with another separator this
      // string would not match.
      assertTrue(report.contains("writing " + site.getPath() + "/img/7fdb/h/02.jpg"));
   }

   @Test
   public void controlFileHasHeaderPhotoLinesAndConnections() throws Exception {
      // Control file of journey 7fdb at size m, in English.
      List<String> c = lines("control/7fdb/m/control.txt.en");
      assertEquals("Ardmair:Ullapool::A835:2", c.get(0));
      // Fields: medium photo size 512x384, map coast, map area 180 by 216 cut into 4 rows and 8
      // columns. The row heights 54 × 4 sum to 216. The column widths 22 and 23 alternate and sum
      // to 180. They match the cols and rows bounds used at 290.
      assertEquals("512:384:coast:180:216:4:8:54,54,54,54:22,23,22,23,22,23,22,23", c.get(1));
      assertEquals("tiny:small:medium:large", c.get(2));
      assertEquals("tiny:small:medium:large:huge", c.get(3));
      assertEquals("", c.get(4));
      // A photo line holds the file, x and y on the map, the tiles it touches, degrees and minutes
      // for latitude and longitude, and the photo time in seconds, which is 1052733660000 ms
      // divided by 1000. Two more numbers follow.
      assertTrue(c.get(5).matches("01\\.jpg:\\d+:\\d+:[0-9x,]+:N57\u00b0\\d\\d\\.\\d\\d':W005\u00b0\\d\\d\\.\\d\\d':1052733660:\\d+:\\d+"));
      assertTrue(c.get(6).startsWith("02.jpg:"));
      assertEquals("", c.get(7));
      assertEquals("Ferry port on Loch Broom", c.get(8));
      // The journeys c14f and dcf2 share an edge; only dcf2 carries a detail text and 0.5 instead
      // of 1.0.
      assertTrue(c.contains("b:1.0::180:A835:Ardmair:ardmair-ullapool:09a5"));
      assertTrue(c.contains("o:1.0::360:A835:Dundonnell:braemore-ullapool:c14f"));
      assertTrue(c.contains("o:0.5:by the lochside:360:A835:Dundonnell:braemore-ullapool:dcf2"));
      // The control file ends with the page of the place it belongs to.
      assertEquals("ullapool.html", c.get(c.size() - 1));
      // substring(5) drops the four-character handle and its separator; the German detail stands
      // in brackets after the destination.
      assertEquals("Fahrt von Ullapool nach Dundonnell (am Seeufer)", lines("control/places.txt.de").get(2).substring(5));
   }

   @Test
   public void photoDotsAreRequestedOnEveryTileTheirSquareTouches() throws Exception {
      // medium: the 400x480 map at 45 percent, squares 50x120 have their borders scaled
      int[] cols = {0, 22, 45, 67, 90, 112, 135, 157, 180}, rows = {0, 54, 108, 162, 216};
      // 8 × sqrt(0.45) is about 5.37, so dot is 5 and each photo's square is 10 by 10 around its x
      // and y.
      int dot = (int) (8 * Math.sqrt(0.45));
      for (String h : HANDLES)
         for (String line : lines("control/" + h + "/m/control.txt.en")) {
            if (!line.matches("\\d\\d\\.jpg:.*")) continue;
            String[] f = line.split(":");
            int x = Integer.parseInt(f[1]), y = Integer.parseInt(f[2]);
            // Rectangle.intersects needs overlap of positive area, so a square that only meets a
            // tile border does not count that tile.
            Rectangle square = new Rectangle(x - dot, y - dot, 2 * dot, 2 * dot);
            Set<String> expected = new HashSet<String>();
            for (int r = 0; r < 4; r++)
               for (int col = 0; col < 8; col++)
                  if (new Rectangle(cols[col], rows[r], cols[col + 1] - cols[col], 54).intersects(square))
                     expected.add((r + 1) + "x" + (col + 1));
            // The tile list in the control line must equal exactly the tiles the square overlaps,
            // no more and no fewer.
            assertEquals(line, expected, new HashSet<String>(Arrays.asList(f[3].split(","))));
            for (String tile : expected)
               assertTrue(tile, new File(site, "maps/coast/m/" + tile + "+" + x + "x" + y + ".gif").isFile());
         }
      BufferedImage tile = ImageIO.read(new File(site, "maps/coast/m/2x2.gif"));
      // Tile 2x2 spans columns 22 to 45, so it is 23 wide.
      assertEquals(23, tile.getWidth());
      assertEquals(54, tile.getHeight());
   }

   @Test
   public void journeysAreNumberedAlikeInBothIndexes() throws Exception {
      List<String> location = lines("control/location.txt.en"), places = lines("control/places.txt.en");
      List<String> handles = new ArrayList<String>();
      // Both indexes begin with the same journey lines up to the first blank line; the list
      // position of a journey is the number other lines refer to.
      for (int i = 0; !location.get(i).isEmpty(); i++) {
         assertEquals(location.get(i), places.get(i));
         handles.add(location.get(i).substring(0, 4));
      }
      assertEquals(7, handles.size());
      String a832 = null;
      // The A832 line lists journey numbers separated by commas, which are mapped back to handles.
      for (String p : places) if (p.startsWith("A832::")) a832 = p.substring(6);
      Set<String> onA832 = new HashSet<String>();
      for (String n : a832.split(",")) onA832.add(handles.get(Integer.parseInt(n)));
      assertEquals(new HashSet<String>(Arrays.asList("2f46", "f0c6")), onA832);
      // every photo point names its journey's number; ardmair to ullapool has two photos
      int count = 0;
      // Skips the seven journey lines, the blank after them and one more line, then counts the
      // photo points that end in 7fdb's number.
      for (String p : location.subList(handles.size() + 2, location.size()))
         if (p.endsWith(":" + handles.indexOf("7fdb"))) count++;
      assertEquals(2, count);
      assertTrue(String.join("\n", places).contains("\nCorrieshalloch Gorge:Falls of Measach:"));
   }

   @Test
   public void secondRunSkipsExistingImagesAndForceWritesThemAll() throws Exception {
      File photo = new File(site, "img/c14f/m/02.jpg");
      long written = photo.lastModified();
      String again = compile(site, true, false, false);
      // An incremental run into a full site must report no writing or creating of photos, tiles or
      // place images, and must leave file times unchanged.
      assertFalse(again, again.matches("(?s).*(writing|creating) \\S+/(img/\\w+/\\w/|maps/|places/\\S+jpg).*"));
      assertEquals(written, photo.lastModified());
      String forced = compile(site, false, false, false);
      // Splitting on the pattern gives one more piece than there are matches; 15 photos at 5 sizes
      // make 75 writes.
      int photos = forced.split("writing \\S+/img/\\w+/\\w/\\d\\d\\.jpg").length - 1;
      assertEquals(15 * 5, photos);
      assertTrue(forced.contains("creating " + site.getPath() + "/maps/coast/t/1x1.gif"));
   }

   @Test
   public void mapsOnlyWritesTilesIndexesAndControlFilesButNoPhotosOrPages() throws Exception {
      File dest = Files.createTempDirectory("maps").toFile();
      // Incremental and maps-only, into a fresh directory.
      compile(dest, true, true, false);
      assertTrue(new File(dest, "maps/coast/s/3x2.gif").isFile());
      assertTrue(new File(dest, "control/location.txt.en").isFile());
      assertTrue(new File(dest, "control/7fdb/l/control.txt.en").isFile());
      // More than six entries must exist in the tiny tile directory.
      assertTrue(new File(dest, "maps/coast/t").list().length > 6);
      assertFalse(new File(dest, "img/7fdb/m/01.jpg").exists());
      assertFalse(new File(dest, "places").exists());
      assertFalse(new File(dest, "index.html.en").exists());
   }

   @Test
   public void vertexOnlyWritesPagesWithTheMediumLayoutOnly() throws Exception {
      File dest = Files.createTempDirectory("pages").toFile();
      // Vertex-only, into a fresh directory; the place page still links to tiles of size l, which
      // are not written in this run.
      compile(dest, true, false, true);
      assertTrue(new File(dest, "places/ullapool.html.en").isFile());
      assertTrue(new File(dest, "img/index1.gif").isFile());
      assertFalse(new File(dest, "control").exists());
      assertFalse(new File(dest, "maps/coast/m/1x1.gif").exists());
      assertFalse(new File(dest, "img/7fdb").exists());
      String page = new String(Files.readAllBytes(new File(dest, "places/ullapool.html.en").toPath()));
      assertTrue(page.contains("../maps/coast/l/2x5.gif"));
   }

   /**
    * Writes the image to a temporary PNG, reads it back and averages the low byte of each pixel,
    * the blue channel, so the result lies between 0 and 255.
    */
   static double mean(MagickImage image) throws Exception {
      File f = File.createTempFile("mean", ".png");
      image.setFileName(f.getPath());
      image.writeImage(new ImageInfo(f.getPath()));
      BufferedImage img = ImageIO.read(f);
      long sum = 0;
      for (int x = 0; x < img.getWidth(); x++)
         for (int y = 0; y < img.getHeight(); y++) sum += img.getRGB(x, y) & 0xff;
      return (double) sum / img.getWidth() / img.getHeight();
   }

   @Test
   public void quickRunLeavesOutGammaAndBrightness() throws Exception {
      Photo photo = new Photo();
      photo.filename = "sample/photos/p04.jpg";
      // Gamma 20 raises the mean; the quick run skips gamma and brightness, so its mean must be
      // lower by more than 5.
      photo.setGamma(20);
      Compiler c = new Compiler();
      double corrected = mean(c.fetchAndPreprocessImage(photo));
      c.setQuickAndDirty(true);
      double quick = mean(c.fetchAndPreprocessImage(photo));
      assertTrue(corrected > quick + 5);
   }

   @Test
   public void optionErrorsPrintTheirMessageAndTheUsage() throws Exception {
      // Programs.out returns what the lambda prints.
      String help = Programs.out(() -> Compiler.main(new String[]{"-h"}));
      assertTrue(help.startsWith("Usage:\njava org.ixsavo.roadhog.Compiler [option]... [inputfile]..."));
      assertTrue(help.contains("-d path        output destination path"));
      String bad = Programs.out(() -> Compiler.main(new String[]{"-z"}));
      assertTrue(bad.startsWith("Invalid option: -z\n\nUsage:"));
      String missing = Programs.out(() -> Compiler.main(new String[]{"-d"}));
      assertTrue(missing.startsWith("-d requires an argument\n\nUsage:"));
   }

   @Test
   public void unreadableInputIsReportedAndTheRestCompiled() throws Exception {
      File dest = Files.createTempDirectory("rest").toFile();
      File broken = File.createTempFile("broken", ".xml");
      // The XML is cut off after an open element, so parsing this file fails.
      Files.write(broken.toPath(), "<roaddb><vertex>".getBytes());
      // The missing and broken files are named in the report while the three samples still load
      // and compile; the counts line must show only their data.
      String out = Programs.run(Compiler.class, "-x", "-d", dest.getPath(), "no-such-file.xml",
            broken.getPath(), SAMPLE[0], SAMPLE[1], SAMPLE[2]);
      assertTrue(out.contains("Error while processing file 'no-such-file.xml':"));
      assertTrue(out.contains("Error while processing file '" + broken.getPath() + "':"));
      assertTrue(out.contains("data objects loaded: 4v 3e 7j 2m 1o"));
      assertTrue(new File(dest, "places/ullapool.html.en").isFile());
   }

   @Test
   public void connectorAndJourneyWithNoEdgeLeaveTheRestWritten() throws Exception {
      // Ullapool's last connector has no edge, and a journey from Ullapool has none either
      File roads = File.createTempFile("roads", ".xml");
      // A connector with no edge is added before the first illustration, and a journey from
      // ullapool to dundonnell with no edge is added before the closing tag.
      Files.write(roads.toPath(), new String(Files.readAllBytes(new File(SAMPLE[2]).toPath()))
            .replaceFirst("<illustration>", "<connector><id>ferry</id><direction>270</direction></connector><illustration>")
            .replace("</roaddb>", "<journey><from>ullapool</from><to>dundonnell</to></journey></roaddb>").getBytes());
      // The same input is run once with -x and once with -m; each run must reach the end of
      // output.
      for (String option : new String[]{"-x", "-m"}) {
         File dest = Files.createTempDirectory("edgeless").toFile();
         String out = Programs.run(Compiler.class, "-v", option, "-d", dest.getPath(), SAMPLE[0], SAMPLE[1], roads.getPath());
         assertTrue(out, out.contains("Output finished."));
      }
   }

   /**
    * Arrays are sized by the number of connectors; the passthrough matrix starts all false.
    */
   static Vertex vertex(String name, int weight, int connectors) {
      Vertex v = new Vertex();
      v.name = name;
      v.weight = weight;
      v.edge = new Edge[connectors];
      v.passthrough = new boolean[connectors][connectors];
      return v;
   }

   /**
    * Links connector ca of a and connector cb of b to one new edge; the slots must exist, so both
    * vertices come from vertex().
    */
   static Edge join(Vertex a, int ca, Vertex b, int cb) {
      Edge e = new Edge();
      e.vertex[0] = a;
      e.vertex[1] = b;
      a.edge[ca] = e;
      b.edge[cb] = e;
      return e;
   }

   @Test
   public void ultimateDestinationPassesThroughLowWeights() {
      // Graph: A joins B on B's connector 0; C and D hang off B's connectors 1 and 2. B has weight
      // 0, the others weight 1.
      Vertex a = vertex("A", 1, 1), b = vertex("B", 0, 3), c = vertex("C", 1, 1), d = vertex("D", 1, 1);
      Edge ab = join(a, 0, b, 0);
      join(b, 1, c, 0);
      join(b, 2, d, 0);
      // A has weight 1, so the way ends at A itself.
      assertEquals("A", a.getUltimateDestination(ab));
      // weight 0 with no passthrough from the entrance ends at the vertex itself
      assertEquals("B", b.getUltimateDestination(ab));
      b.passthrough[0][2] = true;
      // With passthrough from connector 0 to 2, the way continues through B to D.
      assertEquals("D", b.getUltimateDestination(ab));
      b.passthrough[0][2] = false;
      b.weight = -1;
      // Weight -1 passes through to every other connector, giving both C and D joined by a slash.
      assertEquals("C / D", b.getUltimateDestination(ab));
      // An edge on none of B's connectors yields B's own name.
      assertEquals("B", b.getUltimateDestination(new Edge()));
   }

   @Test
   public void headingWordsFollowFortyFiveDegreeSectors() throws Exception {
      // headingToWord is private, so it is called by reflection.
      Method m = Compiler.class.getDeclaredMethod("headingToWord", int.class, String.class);
      m.setAccessible(true);
      Compiler c = new Compiler();
      // Each word covers 45 degrees centred on its direction: 338 to 22 is north, 23 to 67
      // northeast, 68 to 157 is east or southeast, and so on. The pairs test both sides of each
      // boundary.
      int[] degrees = {0, 22, 23, 67, 68, 157, 158, 202, 203, 247, 248, 292, 293, 337, 338, 359};
      String[] en = {"north", "north", "northeast", "northeast", "east", "southeast", "south", "south",
            "southwest", "southwest", "west", "west", "northwest", "northwest", "north", "north"};
      for (int i = 0; i < degrees.length; i++)
         assertEquals(en[i], m.invoke(c, degrees[i], "en"));
      assertEquals("S\u00fcdosten", m.invoke(c, 150, "de"));
      assertEquals("Nordwesten", m.invoke(c, 330, "de"));
      // A language with no words returns null.
      assertNull(m.invoke(c, 150, "fr"));
   }
}
