/*
 * Turns the vertices, edges, journeys, maps and showcase items loaded from XML input into English
 * and German HTML pages, scaled photos, map tiles and colon-separated control and index text
 * files, all under one destination path. main sets the switches from the command line, feeds each
 * input file to readFile, which fills the shared collections, and then calls produceOutput once.
 * produceOutput runs in a fixed order: the location and place indexes; processMap, which stores a
 * MapInfo per size on each map; processEdge and processJourney, which scale photos, write control
 * files and record dot requests in that MapInfo; createDotMaps, which renders those requests; and
 * then the vertex, index, journey-list and showcase pages.
 */
package org.ixsavo.roadhog;

import gnu.getopt.Getopt;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import magick.DrawInfo;
import magick.ImageInfo;
import magick.MagickException;
import magick.MagickImage;

import org.apache.xerces.parsers.DOMParser;
import org.xml.sax.SAXException;

/**
 * The compiler.
 * <p>
 * implementiert einen Compiler fuer Roadhog.
 */
public class Compiler {
  /** In diesen Stream wird alles geschrieben was der Compiler meldet. */
  private PrintStream reportingStream;
  
  /** In diesen Pfad werden alle Ausgabedateien geschrieben. */
  private String destinationPath = ".";
  
  /** Wenn auf true gesetzt dann werden keine aufwendigen Bildbearbeitungen 
      durchgefuehrt. */
  private boolean quickAndDirty = false;
  
  /** Wenn auf true gesetzt dann werden nur Kartenbilder erzeugt. */
  private boolean mapsOnly = false;
  
  /** Wenn gesetzt, dann werden nur fehlende Dateien generiert. */
  private boolean incremental = true;
  
  /** Wenn auf true gesetzt dann werden nur die Vertex-Seiten erzeugt. */
  private boolean vertexOnly = false;
    
  /** Map der geladenen Fahrten. */
  private HashMap journeys = new HashMap();
  
  /** Map der geladenen Vertices. */
  private HashMap vertices = new HashMap();

  /** Map der geladenen Edges. */
  private HashMap edges = new HashMap();

  /** Map der geladenen Maps. */
  private HashMap maps = new HashMap();

  /** Weitere Elemente wie z.B. Showcases. */
  private Vector otherElements = new Vector();

  /** DOM-Parser. */
  private DOMParser parser = new DOMParser();
  
  /** Spezifikationen fuer die erzeugten Bildgroessen. */
  private Vector sizeSpecs = new Vector();
  
  /** Zur Zeit geschaetzter ImageMagick-Ressourcenverbrauch. */
  private int magickUsage = 0;

  /**
   * Version label printed in the footer bar of the index, journey-list, showcase and vertex pages.
   */
  public final String version = "v1.0";

  /** Infostring fuer die Gr\u00f6\u00dfenspezifikationen. */
  private class SizeSpec {
    /** Ausgabe-Bildschirmbild-Breite (zB 640) */
    public int imageX;

    /** Ausgabe-Bildschirmbild-Hoehe (zB 480) */
    public int imageY;

    /** Ausgabe-Bildschirmbild-Qualitaet:
     *  0 - 100, hoehere Qualitaet = groessere Datei */
    public int imageQuality;
    
    /** Karten-Skalierungsfaktor, 100=original, 50=halbe Groesse. */
    public int mapScale;
    
    /** Karten-Anzahl der zu benutzenden Farben. */
    public int mapColors;
    
    /** Spezifikations-Name ("tiny", "small", etc.) */
    public String name;
    
    /** Konstruktor.
     */
    public SizeSpec(int imgX, int imgY, int quality, int mapScale, 
        int colors, String name) {
      // A mapScale of 0 marks a size that gets scaled photos but no map tiles, no control file and
      // no dot maps; processMap, createDotMaps and processJourney each test for it. An imageX of 0
      // would leave the size out of the resolution profile list that processJourney writes.
      imageX = imgX;
      imageY = imgY;
      imageQuality = quality;
      this.mapScale = mapScale;
      mapColors = colors;
      this.name = name;
    }
    
    /** liefert den ersten Buchstaben des Namens dieser Spezifikation. */
    private String getLetter() {
      // The single letter names the subdirectory for this size's photos, control file and map
      // tiles, and createVertexPage builds photo URLs from it. So every spec needs a non-empty
      // name and a first letter that no other spec uses: t, s, m, l and h for the five specs the
      // constructor adds.
      return name.substring(0, 1);
    }
  }
  
  /** Diese Struktur fasst alle Informationen zusammen die benoetigt werden um 
      zu bestimmen ob ein Fotopunkt auf der Karte liegt.
   */
  private class MapInfo {
    /** Rechtecke der einzelnen Karten-Kacheln. */
    public Rectangle[][] partRect;
                           
    /** Dateinamen der Karten-Kacheln. */
    public String[][] partFilename;

    /** Angeforderte Punktbilder je Kachel. */
    public HashMap[][] dotImageRequests;
      
    /** Anzahl der Zeilen, Spalten, Breite und Hoehe des Bildes. */
    public int rows, columns, height, width;
  }
  
  /** Konstruktor.
   */
  public Compiler() {
    // The list order is the order in which every loop visits the sizes, and the order of the size
    // and resolution profile lines that processJourney writes. Reading the tiny entry: photos are
    // scaled to 256x192 at quality 35, and map tiles are made at 20 percent of the original map
    // with 32 colours. createVertexPage looks up tiny and medium by name, and processMap treats
    // medium specially in vertexOnly mode, so those names must stay.
    sizeSpecs.add(new SizeSpec(256, 192, 35, 20, 32, "tiny"));
    sizeSpecs.add(new SizeSpec(400, 300, 45, 35, 64, "small"));
    sizeSpecs.add(new SizeSpec(512, 384, 50, 45, 128, "medium"));
    sizeSpecs.add(new SizeSpec(720, 540, 70, 60, 256, "large"));
    
    // note: no maps here!
    sizeSpecs.add(new SizeSpec(1024, 768, 80, 0, 0, "huge"));
  }
  
  /** Liest eine Eingabedatei ein.
   */
  public void readFile(String filename) 
      throws ParseException, IOException, SAXException {
    // Each call passes the same shared collections and parser, so several input files end up in
    // one data set; main calls this once per file argument, before produceOutput.
    XMLUtils.readFile(parser, filename, vertices, maps, edges, 
        journeys, otherElements, reportingStream, false, true);
  }
  
  /** Erzeugt den fertigen Output.
   */
  public void produceOutput() throws IOException {
    // Printed to standard output whether or not verbose reporting is on, as one count per
    // collection, for example 120v 140e 300j 2m 15o.
    message("data objects loaded: " + vertices.size() + "v "
        + edges.size() + "e " + journeys.size() + "j "
        + maps.size() + "m " + otherElements.size() + "o");
    
    report("Producing output...");
    
    // Skipped in vertexOnly mode. createLocationIndex runs first because it creates the control
    // directory that createPlaceIndex also writes into.
    if (!vertexOnly) 
      createLocationIndex(destinationPath + "/control/location.txt");
    if (!vertexOnly) 
      createPlaceIndex(destinationPath + "/control/places.txt");
    
    // processMap runs for every map in every mode, because processJourney, createDotMaps and
    // createVertexPage all read the per-size MapInfo it stores on each map. It also gives each
    // MapInfo fresh, empty dot request tables.
    Iterator iterMap = maps.values().iterator();
    while (iterMap.hasNext()) {
      Map map = (Map) iterMap.next();
      processMap(map, destinationPath + "/maps/");
    }

    if (!vertexOnly) {
      // processEdge hands each matching journey to processJourney, which records in each tile's
      // dotImageRequests the map points of that journey's photos. This loop must finish before
      // createDotMaps below renders those requests.
      Iterator iterEdges = edges.values().iterator();
      while (iterEdges.hasNext()) {
        Edge edge = (Edge) iterEdges.next();
        processEdge(edge, destinationPath + "/img/", 
            destinationPath + "/control/");
      }
    }

    if (!vertexOnly) {
      // Dot-map rendering needs the requests gathered by the edge loop, so it stays after that
      // loop and is skipped together with it in vertexOnly mode.
      iterMap = maps.values().iterator();
      while (iterMap.hasNext()) {
        Map map = (Map) iterMap.next();
        createDotMaps(map, destinationPath + "/maps/");
      }
    }
    
    if (!mapsOnly) {
      // Only vertices with a description get a page; the same test decides whether a control file
      // ends with the vertex page link, and whether a vertex gets a dot on the index map.
      Iterator iter = vertices.values().iterator();
      while (iter.hasNext()) {
        Vertex vertex = (Vertex) iter.next();
        if (vertex.hasDescription()) 
          createVertexPage(vertex, destinationPath + "/places/",
              "../img/", "../maps/", "../roadhog.cgi");
      }
    }
    
    if (!mapsOnly) {
      // createIndexPage uses the map stored under the key mini for the overview image, and it
      // returns without writing index.html or journeys.html if there is none.
      createIndexPage(destinationPath + "/", "places/", (Map) maps.get("mini"));
      createShowcasePage(destinationPath + "/places/");
    }
    
    report("Output finished.\n");
  }

  /** Erzeugt die Startseite und die Liste der Wegstrecken.
   */
  private void createIndexPage(String path, String placePrefix, Map mapOverview) {
    // Without the overview map the method reports and stops, so neither the start page nor the
    // journey list is written.
    if (mapOverview == null) {
      report("no mini map found - not creating map overview");
      return;
    }

    // Bild erzeugen
    new File(path + "img").mkdirs();
    // index gathers one image-map area per vertex drawn on the map, and filteredVertics keeps
    // those same vertices for the place list, so the list and the clickable dots name the same
    // vertices.
    StringBuffer index = new StringBuffer();
    int fotoCount = 0;
    Vector filteredVertics = new Vector();
    try { 
      ImageInfo ii = new ImageInfo(mapOverview.filename);
      report("  loading " + mapOverview.filename);
      MagickImage mi = new MagickImage(ii);
      // The clone is taken before any drawing, so mi collects the photo dots and the vertex dots
      // while mi2 gets only the vertex dots.
      MagickImage mi2 = mi.cloneImage(0, 0, true);
      Point p = new Point();
      
      // alle Fotopunkte schwarz einzeichnen
      Iterator iterJ = journeys.values().iterator();
      while (iterJ.hasNext()) {
        Journey journey = (Journey) iterJ.next();
        if (journey.photo != null) {
          // fotoCount counts every photo of every journey, including photos without a waypoint
          // that get no dot, and it is the number shown in the page text.
          fotoCount += journey.photo.length;

          for (int i = 0; i < journey.photo.length; i++) {
            Waypoint waypoint = journey.photo[i].waypoint;
            if (waypoint != null) {
              mapOverview.mapGeoToPixel(waypoint.coord, p);
              mapOverview.applyCorrection(p);
              // A waypoint's hack offset is scaled by the correction percentage the map last
              // applied, using integer division; for example, a hack of (10, -4) at 50 percent
              // moves the dot by (5, -2).
              if (waypoint.hack != null) {
                int c = mapOverview.lastUsedCorrectionPercent;
                p.translate(waypoint.hack.x * c / 100, 
                    waypoint.hack.y * c / 100);
              }
              // In the circle primitive the first point is the centre and the second is a point on
              // the rim, so an offset of 3 on both axes gives a radius of about 4.2 pixels.
              int punktGroesse = 3;
              DrawInfo di = new DrawInfo(ii);
              di.setPrimitive("fill black circle " 
                  + p.x + "," + p.y + " " 
                  + (p.x + punktGroesse) + "," + (p.y + punktGroesse));
              mi.drawImage(di);
            }
          }
        } 
      }

      // schwarzer und roter Punkt fuer jeden beschriebenen Vertex,
      // dazu ein Eintrag in der Imagemap
      Iterator iterE = vertices.values().iterator();
      while (iterE.hasNext()) {
        Vertex vertex = (Vertex) iterE.next();
        // Connectors are tried in order, and the search stops at the first edge that yields any
        // outgoing journey. Because vectJ is only appended to, it then holds just that edge's
        // outgoing journeys, highest priority first.
        if (vertex.hasDescription()) { 
          Vector vectJ = new Vector();
          for (int i = 0; i < vertex.connector.length; i++) {
            Edge edge = findEdge(vertex, i);
            if (edge != null) {
              findJourneys(edge, vertex, vectJ, null);
              if (vectJ.size() > 0) break;
            }
          }

          // erste Fahrt mit einem Wegpunkt am ersten Foto
          Waypoint coord = null;
          // The dot goes at the first waypoint of the first such journey that has photos and a
          // located first photo. Vertices with no outgoing journey or no such waypoint get no dot,
          // no area and no list entry.
          for (int i = 0; i < vectJ.size(); i++) {
            Journey j = (Journey) vectJ.elementAt(i);
            if (j.photo != null) {
              coord = j.photo[0].waypoint;
              if (coord != null) break;
            }
          }

          // Vertices ohne abgehende Fahrten werden uebersprungen
          if (coord == null) continue;
          // Unlike the photo dots, the vertex dot gets no hack offset.
          mapOverview.mapGeoToPixel(coord.coord, p);
          mapOverview.applyCorrection(p);

          int punktGroesse = 3;
          // Each area is a circle of radius 8 pixels around the dot. It links to the vertex page
          // under placePrefix by base name and uses the vertex name as alternative text.
          index.append("<area href=\"");
          index.append(placePrefix);
          index.append(vertex.getBaseName());
          index.append(".html\" shape=circle coords=\"");
          index.append(p.x);
          index.append(",");
          index.append(p.y);
          index.append(",8\" alt=\"");
          index.append(vertex.name);
          index.append("\">\n");
          
          filteredVertics.addElement(vertex);
          
          // The same DrawInfo serves every primitive on both images; each setPrimitive replaces
          // the shape before the next drawImage.
          DrawInfo di = new DrawInfo(ii);
          di.setPrimitive("fill black circle " 
              + p.x + "," + p.y + " " 
              + (p.x + punktGroesse) + "," + (p.y + punktGroesse));
          mi.drawImage(di);
          
          di.setPrimitive("fill black circle " 
              + p.x + "," + p.y + " " 
              + (p.x + punktGroesse) + "," + (p.y + punktGroesse));
          mi2.drawImage(di);

          // The red circle shares the centre but its rim offset is one pixel smaller, giving a
          // radius of about 2.8. Drawn over the black circle, it leaves a black ring around a red
          // dot.
          di.setPrimitive("fill red circle " 
              + p.x + "," + p.y + " " 
              + (p.x + punktGroesse - 1) + "," + (p.y + punktGroesse - 1));
          mi.drawImage(di);

          di.setPrimitive("fill red circle " 
              + p.x + "," + p.y + " " 
              + (p.x + punktGroesse - 1) + "," + (p.y + punktGroesse - 1));
          mi2.drawImage(di);
        }
      }

      // und wegschreiben
      mi.setFileName(path + "img/index1.gif");
      report("  writing " + path + "img/index1.gif");
      // The start page below references only index1.gif, the image with the photo dots; index2.gif
      // is written next to it.
      mi.writeImage(ii);

      mi2.setFileName(path + "img/index2.gif");
      report("  writing " + path + "img/index2.gif");
      mi2.writeImage(ii);
    } catch (MagickException e) {
      // A MagickException stops the drawing but not the method. The pages below are still written,
      // with whatever areas and vertices were gathered before the failure.
      e.printStackTrace();
    }
    
    // Startseite
    report("  creating " + path + "index.html");
    
    // The photo count is formatted per language; for example, 12345 becomes 12,345 in the English
    // text and 12.345 in the German text.
    NumberFormat formatterUK = NumberFormat.getInstance(Locale.UK);
    NumberFormat formatterDE = NumberFormat.getInstance(Locale.GERMANY);
    
    try {
      MultiLanguageFile mlf = new MultiLanguageFile(path + "index.html", 
          new String[]{"en", "de"});
      // Prints tagged with en or de carry the text for that language and untagged prints carry the
      // shared markup, so one pass over the data fills both language versions of index.html.
      mlf.println("<html><head>");
      mlf.print("en", "<title>On the Road in North-West Scotland");
      mlf.print("de", "<title>Unterwegs in Nordwestschottland");
      mlf.println("</title>");
      mlf.println("en", "<meta name=\"keywords\"" 
          + " content=\"scotland,highlands,pictures,photos,maps,GPS\">");
      mlf.println("de", "<meta name=\"keywords\"" 
          + " content=\"schottland,highlands,bilder,fotos,karten,GPS\">");
      mlf.print("<meta name=\"description\" content=\"");
      mlf.print("de", formatterDE.format(fotoCount));
      mlf.print("en", formatterUK.format(fotoCount));
      mlf.println("en", " photos of the Scottish Highlands, complete with"
          + " GPS co-ordinates, taken while driving.\">");
      mlf.println("de", " Fotos aus den schottischen Highlands, mit"
          + " GPS-Koordinaten, aus dem Auto geschossen.\">");
      mlf.println(Html.getStyleTag());
      mlf.println("</head><body>");

      // Kopfzeile
      mlf.println("en", Html.makeHeadTable(
          "On the Road in North-West Scotland", "en", "index.html"));
      mlf.println("de", Html.makeHeadTable(
          "Unterwegs in Nordwestschottland", "de", "index.html"));

      // Einleitung
      mlf.println("<p><table width=80% align=center><tr><td align=center>");
      mlf.println("en", "<font size=+1>Oh dear! This is what happens"
        + " when a mad tourist ");
      mlf.println("en", "straps a camera and a GPS to his Land Rover"
        + " and shoots ");
      mlf.println("de", "<font size=+1>Au backe! Das passiert also,"
        + " wenn ein verr\u00fcckter Tourist ");
      mlf.println("de", "Kamera und GPS an seinen Land Rover montiert"
        + " und ");
      mlf.print("de", formatterDE.format(fotoCount));
      mlf.print("en", formatterUK.format(fotoCount));
      mlf.println("en", " photos.<sup>*)</sup></font>");
      mlf.println("de", " Fotos<sup>*)</sup> schie\u00dft...</font>");
      mlf.println("</td></tr><tr><td>&nbsp;</td></tr>");

      // Bild
      mlf.println("<tr><td align=center>");
      mlf.println("<img src=\"img/index1.gif\" usemap=\"#index.map\""
          + " border=0 align=center>");
      mlf.println("en", "<p>(Click on one of the red dots for a starting"
          + " point,");
      mlf.println("en", "<br>or select from the list below.)");
      mlf.println("de", "<p>(Klicken Sie auf einen der roten Startpunkte"
          + ", oder");
      mlf.println("de", "<br>w\u00e4hlen Sie einen aus der Liste unten.)");
      mlf.println("</td></tr>");
      mlf.println("</table><p>");

      // Liste von vertices
      Collections.sort(filteredVertics, new Comparator() {
        // String.compareTo orders by character code, so uppercase names sort before lowercase ones
        // and accented names sort by their code points.
        public int compare(Object o1, Object o2) {
          return ((Vertex) o1).name.compareTo(((Vertex) o2).name);
        }
      });

      // Tabelle mit 4 Spalten, spaltenweise gefuellt
      mlf.print("<table align=center cellpadding=0 cellspacing=0"
          + " border=0 bgcolor=#");
      mlf.print(Html.NAV_TABLE_BACKGROUND);
      mlf.println("><tr><td colspan=9>&nbsp;</td></tr>");
      // The entry count divided by four, rounded up, gives the number of rows in a four-column
      // table that is filled column by column. With 10 vertices there are 3 rows: row 0 shows
      // entries 0, 3, 6 and 9; row 1 shows 1, 4 and 7 plus a blank cell; row 2 shows 2, 5 and 8
      // plus a blank cell.
      int interLeaving = (filteredVertics.size() + 3) / 4;

      for (int line = 0; line < interLeaving; line++) {
        mlf.print("<tr>");

        // This loop runs exactly four times per row. A spacer cell opens the row and another
        // follows every entry, giving 1 + 4 x 2 = 9 cells, which is why the padding rows span nine
        // columns.
        for (int colum = line; colum < line + 4 * interLeaving; 
            colum += interLeaving) {
          if (colum == line) mlf.print("<td>&nbsp;&nbsp;&nbsp;&nbsp;</td>");
          if (colum < filteredVertics.size()) {
            Vertex vertex = (Vertex) filteredVertics.elementAt(colum);
            mlf.print("\t<td><a href=\""); 
            mlf.print(placePrefix);
            mlf.print(vertex.getBaseName()); 
            mlf.print(".html\">");
            mlf.print(Html.insertNonBreakingSpaces(vertex.name));
            mlf.println("</a></td>");
          }
          else
            mlf.print("\t<td>&nbsp;</td>");
          mlf.print("<td>&nbsp;&nbsp;&nbsp;&nbsp;</td>");
        }
        mlf.println("</tr>");
      }
      
      mlf.println("<tr><td colspan=9>&nbsp;</td></tr></table>"
          + "<p><table width=100%>");
      // Showcase-Links
      mlf.print("en", "<tr><td>Have a look at the <a"
          + " href=\"places/showcase.html\">showcase page</a> ");
      mlf.println("en", "and catch a glimpse of what to expect!<p> ");
      mlf.print("de", "<tr><td>Werfen Sie einen Blick ins <a"
          + " href=\"places/showcase.html\">Schaufenster,</a> ");
      mlf.println("de", "um zu sehen, was Sie erwartet!<p> ");
      
      // Journey-Links
      mlf.print("en", "Alternatively, there's a <a"
          + " href=\"journeys.html\">list of all ");
      mlf.print("de", "Alternativ gibt es hier die <a href=\"journeys.html\">"
          + "Liste aller ");
      // Counts every loaded journey, including any with no matching edge, which the location and
      // place indexes leave out.
      mlf.print(journeys.size());
      mlf.print("en", " individual journey parts,</a> and an exhaustive <a "
          + "href=\"search.cgi?lang=en\">");
      mlf.println("en", "search facility</a> that lets you search for place"
          + " names ");
      mlf.print("en", "as well as for co-ordinates. For everything else, see"
          + " the <a href=\"faq.html\">");
      mlf.println("en", "Help&nbsp;&amp;&nbsp;FAQ document.</a>");
      mlf.print("de", " Wegstrecken</a> und eine umfassende <a "
          + "href=\"search.cgi?lang=de\">");
      mlf.println("de", "Suchfunktion,</a> mit der man sowohl nach Orten als "
          + "auch ");
      mlf.print("de", "nach Koordinaten suchen kann. "
          + "Alles andere findet sich auf der <a href=\"faq.html\">");
      mlf.println("de", "Hilfe&nbsp;&amp;&nbsp;FAQ-Seite.</a>");
      mlf.println("</table>");

      // Fussnote
      mlf.println("en", "<table width=100%><tr><td><font size=-1>*) The actual"
          + " number is almost ");
      mlf.print("en", "twice that but only ");
      mlf.println("de", "<table width=100%><tr><td><font size=-1>*) "
          + "Tats\u00e4chlich sind es fast doppelt ");
      mlf.print("de", "so viele, aber nur ");
      mlf.print("de", formatterDE.format(fotoCount));
      mlf.print("en", formatterUK.format(fotoCount));
      mlf.println("en", " have made it onto the web.</font></td></tr></table>");
      mlf.println("de", " haben es ins Web geschafft.</font></td></tr></table>");

      // Bild-Links
      mlf.println("<map name=\"index.map\">");
      // The areas gathered while drawing are emitted unchanged into both language versions.
      mlf.print(index);
      mlf.println("</map>");

      // Schlussbalken
      mlf.println(Html.makeNavTable("(c) 2001 <a "
          + "href=\"http://author.example/contact.html\">Sam "
          + "Example</a>", version + " - All rights reserved."));
      mlf.println("</body></html>");
      mlf.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Liste aller Wegstrecken
    report("  creating " + path + "journeys.html");
    try {
      MultiLanguageFile mlf = new MultiLanguageFile(path + "journeys.html", 
          new String[]{"en", "de"});
      mlf.println("<html><head>");
      mlf.print("en", "<title>On the Road in North-West Scotland:"
          + " Journey Segments");
      mlf.print("de", "<title>Unterwegs in Nordwestschottland:"
          + " Wegstrecken");
      mlf.println("</title>");
      mlf.println(Html.getStyleTag());
      mlf.println("</head><body>");

      // Kopfzeile
      mlf.println("en", Html.makeHeadTable("Journey Segments", "en", 
            "journeys.html"));
      mlf.println("de", Html.makeHeadTable("Wegstrecken", "de", 
            "journeys.html"));

      // Vorspann
      mlf.println("<p><table width=100%><tr><td>");
      mlf.println("en", "This page lists the journey segments for each"
          + " \"node\" (a \"node\"");
      mlf.println("en", "usually being a place where you have a choice of"
          + " roads, read: ");
      mlf.println("en", "an intersection). Not every place I've been through"
          + " is considered");
      mlf.println("en", "a \"node\", so if you're looking for a small place"
          + " that is not");
      mlf.println("en", "in this list, try the <a href=\"search.cgi?lang=en\">"
          + "search facility.</a>");
      mlf.println("de", "Diese Seite enth\u00e4lt alle \"Knoten\" in meinem"
          + " Streckennetz");
      mlf.println("de", "und alle Wegstrecken, die diese Knoten verbinden. Da"
          + " nicht ");
      mlf.println("de", "jeder Ort, den ich durchfahren habe, ein Knoten ist,"
          + " lohnt sich");
      mlf.println("de", "die <a href=\"search.cgi?lang=de\">Suchfunktion,</a>"
          + " wenn man einen");
      mlf.println("de", "relativ kleinen Ort finden m\u00f6chte.");
      mlf.println("</td></tr></table><p><table>");

      // Unlike the start page list, this list holds every vertex, described or not, sorted by name
      // in the same way.
      Vector sortedVertices = new Vector(vertices.values());
      Collections.sort(sortedVertices, new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((Vertex) o1).name.compareTo(((Vertex) o2).name);
        }
      });

      // Two columns filled column by column, with the count halved and rounded up giving the rows.
      // With 5 vertices, row 0 holds entries 0 and 3, row 1 holds 1 and 4, and row 2 holds only 2,
      // since 2 + 3 is past the end.
      int interLeaving = (sortedVertices.size() + 1) / 2;
      for (int leaving = 0; leaving < interLeaving; leaving++) {
        mlf.print("<tr bgcolor=");
        mlf.print(Html.NAV_TABLE_BACKGROUND);
        mlf.println(">");
        // Each vertex takes a cell in this name row and one in the journey row below. The inner
        // loops step by interLeaving, so both rows cover the same vertices, and a narrow spacer
        // cell goes before the second column.
        for (int i = leaving; i < sortedVertices.size(); i += interLeaving) {
          Vertex v = (Vertex) sortedVertices.elementAt(i);

          if (i > leaving) mlf.print("<td width=2%></td>");
          mlf.print("<td colspan=2 width=49%>"); 
          mlf.print(v.name);
          mlf.print("</td>");
        }
        mlf.println("</tr>");

        mlf.println("<tr valign=top>");
        for (int i = leaving; i < sortedVertices.size(); i += interLeaving) {
          Vertex v = (Vertex) sortedVertices.elementAt(i);
          if (i > leaving) mlf.print("<td width=2%>&nbsp;</td>");
          mlf.print("<td>&nbsp;</td><td>");

          // For each connector, the outgoing and incoming journeys on its edge are gathered into
          // separate lists; a connector without an edge leaves both lists empty.
          for (int j = 0; j < v.connector.length; j++) {
            Vector relevantJourneys[] = new Vector[2];
            relevantJourneys[0] = new Vector(); 
            relevantJourneys[1] = new Vector();

            Edge edge = findEdge(v, j);

            if (edge != null) findJourneys(edge, v, relevantJourneys[0], 
                relevantJourneys[1]);

            // zuerst die abgehenden, dann die ankommenden Fahrten
            for (int k = 0; k < 2; k++) {
              // The counter restarts for each list, and the post-increment tests the old value. So
              // the first journey in each list, which is the highest-priority one after
              // findJourneys sorts it, is printed plain, and each later one is marked as an
              // alternative version with its detail text where present.
              int alternativeJourneys = 0;
              Enumeration enumJ = relevantJourneys[k].elements();
              while (enumJ.hasMoreElements()) {
                Journey journey = (Journey) enumJ.nextElement();

                mlf.print("<a href=\"roadhog.cgi?show="); 
                mlf.print(journey.getHandle());
                mlf.print("en", "&lang=en");
                mlf.print("de", "&lang=de");
                mlf.print("\">");
                mlf.print(journey.from.name); 
                mlf.print(" to ");
                mlf.print(journey.to.name);
                mlf.print("</a>");
                if (alternativeJourneys++ != 0) {
                  mlf.print("en", " <font size=-1>(alt. version");
                  mlf.print("de", " <font size=-1>(andere Version");
                  String d = journey.getDetail("en");
                  if (d != null) {
                    mlf.print("en", " - ");
                    mlf.print("en", d);
                  }
                  d = journey.getDetail("de");
                  if (d != null) {
                    mlf.print("de", " - ");
                    mlf.print("de", d);
                  }
                  mlf.print(")</font>");
                }
                
                mlf.println("<br>");
              }
            }
          }
          mlf.print("</td>");
        }
        mlf.println("</tr>");
      }
      mlf.println("</table><p>");

      // Schlussbalken
      String line1 = "<a href=\"index.html\">Place List</a>"
        + " &nbsp; <a href=\"search.cgi?lang=en\">Search</a>"
        + " &nbsp; <a href=\"faq.html\">Help &amp; FAQ</a>";
      String line2 = "<a href=\"index.html\">Ortsliste</a>"
        + " &nbsp; <a href=\"search.cgi?lang=de\">Suche</a>"
        + " &nbsp; <a href=\"faq.html\">Hilfe &amp; FAQ</a>";
      String line3 = version;
      mlf.println("en", Html.makeNavTable(line1, line3));
      mlf.println("de", Html.makeNavTable(line2, line3));
      mlf.println("</body></html>");
      mlf.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Erzeugt die Showcase-Seite.
   */
  private void createShowcasePage(String path) {
    // laufende Nummer der Showcase-Bilder
    int zaehler = 0;

    // zaehler runs across all showcase items, so image files are numbered showcase1.jpg,
    // showcase2.jpg and so on in the order of otherElements; reordering the items renumbers the
    // files.
    try {
      MultiLanguageFile mlf = new MultiLanguageFile(path + "showcase.html",
          new String[] {"en", "de"});
      mlf.println("<html><head>");
      mlf.print("en", "<title>On the Road in North-West Scotland: Showcase");
      mlf.print("de", "<title>Unterwegs in Nordwestschottland: Schaufenster");
      mlf.println("</title>");
      mlf.println(Html.getStyleTag());
      mlf.println("</head><body>");

      // Kopfzeile
      mlf.println("en", Html.makeHeadTable("Showcase", "en", "showcase.html"));
      mlf.println("de", Html.makeHeadTable("Schaufenster", "de", 
            "showcase.html"));

      // Vorspann
      mlf.println("en", "<p><table width=100%><tr><td colspan=3>This is a "
          + "selection of ");
      mlf.println("en", "cool, spooky, funny, beautiful or just peculiar "
          + "sights you'll encounter ");
      mlf.println("en", "when you \"drive\" through the web experience. Links"
          + " are provided ");
      mlf.println("en", "to take you directly to the journey from which each"
          + " photo was taken.");
      mlf.println("de", "<p><table width=100%><tr><td colspan=3>Hier ist eine"
          + " Auswahl ");
      mlf.println("de", "von interessanten, lustigen, sch\u00f6nen oder"
          + " einfach au\u00dfergew\u00f6hnlichen ");
      mlf.println("de", "Ansichten, auf die man bei der \"Fahrt\" sto\u00dfen"
          + " kann. Dazu gleich ");
      mlf.println("de", "die Links, mit denen man zu dem betreffenden"
          + " Wegabschnitt springen kann.");
      mlf.println("<p></td></tr>");
      mlf.println("<tr><td>&nbsp;</td></tr>");

      Enumeration e = otherElements.elements();
      while (e.hasMoreElements()) {
        Object o = e.nextElement();
        // otherElements may hold other kinds of objects; only ShowcaseItem entries produce output
        // here.
        if (o instanceof ShowcaseItem) {
          ShowcaseItem item = (ShowcaseItem) o;
          mlf.print("<tr valign=top><td");
          // An item with exactly two illustrations gets one cell spanning all three columns, with
          // the images side by side and the text below. Any other count stacks the images in the
          // first cell and puts the text in the third.
          if (item.illustrations.size() == 2) mlf.print(" colspan=3");
          mlf.println(">");
          Enumeration e2 = item.illustrations.elements();
          while (e2.hasMoreElements()) {
            Illustration illu = (Illustration) e2.nextElement();
            zaehler++;
            String filename = "showcase" + zaehler + ".jpg";
            // Each showcase illustration is saved on every run, without the incremental existence
            // check that vertex illustrations get.
            illu.saveAs(path + filename);
            mlf.print("<img border=2 src=\"");
            mlf.print(filename);
            mlf.print("\" width=");
            mlf.print(illu.size.width);
            mlf.print(" height=");
            mlf.print(illu.size.height);
            mlf.print(">");
            if (item.illustrations.size() == 2) mlf.println("&nbsp;&nbsp;&nbsp;");
            else mlf.println("<br>");
          }
          if (item.illustrations.size() == 2) mlf.println("<p>");
          else mlf.println("</td><td>&nbsp;</td><td>");
          mlf.println("en", item.getText("en"));
          mlf.println("de", item.getText("de"));

          // Die erste passende Fahrt wird verlinkt
          Iterator iter = journeys.values().iterator();
          // Journeys are visited in HashMap iteration order, so when several match, which one gets
          // linked does not follow any defined ordering. The loop stops at the first match, and an
          // item with no match gets no link.
          while (iter.hasNext()) {
            Journey journey = (Journey) iter.next();
            if (item.journeyMatches(journey)) {
              mlf.print("<a href=\"../roadhog.cgi?show=");
              mlf.print(journey.getHandle());
              mlf.print("en", "&lang=en");
              mlf.print("de", "&lang=de");
              mlf.print("\">");
              mlf.print(journey.from.name);
              mlf.print("en", " to ");
              mlf.print("de", " nach ");
              mlf.print(journey.to.name);
              mlf.print("</a>");
              break;
            }
          }
          mlf.println("</td></tr>\n<tr><td>&nbsp;</td></tr>");
        }
      }
      mlf.println("</table><p>");

      // Schlussbalken
      String line1 = "<a href=\"../\">Place List</a>"
        + " &nbsp; <a href=\"../search.cgi?lang=en\">Search</a>"
        + " &nbsp; <a href=\"../faq.html\">Help &amp; FAQ</a>";
      String line2 = "<a href=\"../\">Ortsliste</a>"
        + " &nbsp; <a href=\"../search.cgi?lang=de\">Suche</a>"
        + " &nbsp; <a href=\"../faq.html\">Hilfe &amp; FAQ</a>";
      String line3 = version;
      mlf.println("en", Html.makeNavTable(line1, line3));
      mlf.println("de", Html.makeNavTable(line2, line3));
      mlf.println("</body></html>");
      mlf.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Erzeugt die Seite zu einem Vertex.
   */
  private void createVertexPage(Vertex vertex, String path, 
      String imagePathBase, String mapPathBase, String script) 
      throws IOException {
    // Photos on vertex pages use the tiny size; the constructor always adds a spec with that name,
    // so the search loop below stops on it.
    String highSizeName = "tiny";
    String vertexName = vertex.getBaseName();

    new File(path).mkdirs();
    // This NumberFormat uses the default locale. Its minimum digit count is reset for each journey
    // below so that it matches the 2-digit or 3-digit file names processJourney writes.
    NumberFormat numberFormat = NumberFormat.getInstance();
    numberFormat.setParseIntegerOnly(true);

    report("  creating " + path + vertexName + ".html");
    MultiLanguageFile mlf = new MultiLanguageFile(path + vertexName + ".html", 
      new String[]{"en", "de"});

    SizeSpec highSize = null;
    Enumeration iter = sizeSpecs.elements();
    while (iter.hasMoreElements()) {
      highSize = (SizeSpec) iter.nextElement();
      if (highSize.name.equals(highSizeName)) break;
    }

    mlf.println("<html><head>");
    mlf.print("en", "<title>On the Road in North-West Scotland: ");
    mlf.print("de", "<title>Unterwegs in Nordwestschottland: ");
    mlf.print(vertex.name);
    mlf.println("</title>");
    mlf.println(Html.getStyleTag());
    mlf.println("</head><body>");
    mlf.println("en", Html.makeHeadTable(vertex.name, "en", vertexName 
        + ".html"));
    mlf.println("de", Html.makeHeadTable(vertex.name, "de", vertexName 
        + ".html"));

    String line1 = "<a href=\"../\">Place List</a>"
      + " &nbsp; <a href=\"../search.cgi?lang=en\">Search</a>"
      + " &nbsp; <a href=\"../faq.html\">Help &amp; FAQ</a>";
    String line2 = "<a href=\"../\">Ortsliste</a>"
      + " &nbsp; <a href=\"../search.cgi?lang=de\">Suche</a>"
      + " &nbsp; <a href=\"../faq.html\">Hilfe &amp; FAQ</a>";
    String line3 = version;
    mlf.println("en", Html.makeNavTable(line1, line3));
    mlf.println("de", Html.makeNavTable(line2, line3));

    mlf.println("<table width=100% cellpadding=0 cellspacing=5><tr valign=top><td>");
    if (vertex.getDescription("en") != null) 
      mlf.println("en", vertex.getDescription("en"));
    if (vertex.getDescription("de") != null) 
      mlf.println("de", vertex.getDescription("de"));
    
    // Illustrationen abspeichern
    Vector images = vertex.illustrations;
    // Illustrations are saved as the base name plus a running number from 1, for example Foo1.jpg
    // and Foo2.jpg, and in incremental mode existing files are kept. A failed save is printed, and
    // the loop carries on.
    if (images != null) {
      int i = 0;
      Enumeration e = images.elements();
      while (e.hasMoreElements()) {
        Illustration illu = (Illustration) e.nextElement();
        i++;
        String name = path + vertexName + i + ".jpg";
        if (!incremental || !fileExists(name)) {
          report("  creating " + name);
          try {
            illu.saveAs(name);
          } catch (MagickException ex) {
            ex.printStackTrace();
          }
        }
      }
    }

    Edge e = null;
    // The edge of the last connector whose photos are shown; its map is the one shown.
    Edge mapEdge = null;
    
    // Summe der Kartenpixel der gezeigten Fotos, fuer den Kartenausschnitt
    Point punktSumme = new Point(0,0);
    int nummer = 0;
    
    // mls1 collects the list of outgoing drives and mls2 the Connections section; both are filled
    // in the connector loop and written out after the description and the external links.
    MultiLanguageStringBuffer mls1 = new MultiLanguageStringBuffer(
        new String[]{"en", "de"}) ;
    MultiLanguageStringBuffer mls2 = new MultiLanguageStringBuffer(
        new String[]{"en", "de"});
    // Connector index i lines up with vertex.direction[i], which supplies the compass word for
    // that connector.
    for (int i = 0; i < vertex.connector.length; i++) {
      Vector relevantJourneys[] = new Vector[2];
      relevantJourneys[0] = new Vector(); 
      relevantJourneys[1] = new Vector();

      e = findEdge(vertex, i);

      if (e != null) findJourneys(e, vertex, relevantJourneys[0], 
          relevantJourneys[1]);

      // relevantJourneys[1] holds journeys that end at this vertex and relevantJourneys[0] those
      // that start here. After findJourneys sorts them, element 0 of each list is the
      // highest-priority journey, so jHin is the best incoming journey and jRueck the best
      // outgoing one.
      Journey jHin = null;
      Journey jRueck = null;
      if (relevantJourneys[1].size() > 0) 
        jHin = (Journey) relevantJourneys[1].elementAt(0);
      if (relevantJourneys[0].size() > 0) {
        jRueck = (Journey) relevantJourneys[0].elementAt(0);

        // alle abgehenden Fahrten samt Alternativen
        int alternativeJourneys = 0;
        Enumeration enumJ = relevantJourneys[0].elements();
        while (enumJ.hasMoreElements()) {
          Journey journey = (Journey) enumJ.nextElement();

          mls1.append("<li><a href=\"");
          mls1.append(script);
          mls1.append("?show=");
          mls1.append(journey.getHandle());
          mls1.append("en", "&lang=en\">Drive ");
          mls1.append("de", "&lang=de\">In Richtung  ");
          mls1.append("en", headingToWord(vertex.direction[i], "en"));
          mls1.append("de", headingToWord(vertex.direction[i], "de"));
          mls1.append("en", "</a> towards ");
          mls1.append("de", "</a> nach ");
          // The destination text comes from the journey's end vertex, given this connector's edge.
          mls1.append(journey.to.getUltimateDestination(e));
          mls1.append("de", " fahren");
          // As on the journey list, the first outgoing journey is unlabelled and each later one is
          // marked as an alternative.
          if (alternativeJourneys++ > 0) { 
            mls1.append("en", " (alternative version");
            mls1.append("de", " (andere Version");
            String d = journey.getDetail("en");
            if (d != null) {
              mls1.append("en", " - ");
              mls1.append("en", d);
            }
            d = journey.getDetail("de");
            if (d != null) {
              mls1.append("de", " - ");
              mls1.append("de", d);
            }
            mls1.append(")");
          } 

          mls1.append("\n");
        }
      }

      // A connector counts as shown once it has any journey. mapEdge keeps the last such edge, and
      // each shown photo adds its map pixel to punktSumme and adds one to nummer.
      if ((jRueck != null) || (jHin != null)) {
        mapEdge = e;

        if (jRueck != null) {
          mls2.append("<img border=2 src=\"");
          mls2.append(imagePathBase);
          // The digit count mirrors processJourney's file names: a journey with 57 photos names
          // its files 01.jpg to 57.jpg, and one with 120 photos names them 001.jpg to 120.jpg. The
          // outgoing journey's first photo, file number 1, is shown.
          numberFormat.setMinimumIntegerDigits(
              jRueck.photo.length < 100 ? 2 : 3);
          mls2.append(jRueck.getHandle() + "/"
              + highSize.getLetter() + "/");
          mls2.append(numberFormat.format(1));
          mls2.append(".jpg\" width=");
          mls2.append(highSize.imageX);
          mls2.append(" height=");
          mls2.append(highSize.imageY);
          mls2.append("> &nbsp;\n");
          // determineMapPixel must run before mapPixel is read; the pixel is taken on this
          // connector's edge map.
          jRueck.photo[0].waypoint.determineMapPixel(e.map);
          punktSumme.translate(jRueck.photo[0].waypoint.mapPixel.x,
              jRueck.photo[0].waypoint.mapPixel.y);

          nummer++;
        }

        if (jHin != null) {
          mls2.append("<img border=2 src=\"");
          mls2.append(imagePathBase);
          numberFormat.setMinimumIntegerDigits(
              jHin.photo.length < 100 ? 2 : 3);
          mls2.append(jHin.getHandle() + "/" 
              + highSize.getLetter() + "/");
          // The incoming journey's last photo, numbered by the photo count, shows the arrival;
          // with 57 photos, for example, it is 57.jpg.
          mls2.append(numberFormat.format(jHin.photo.length));
          mls2.append(".jpg\" width=");
          mls2.append(highSize.imageX);
          mls2.append(" height=");
          mls2.append(highSize.imageY);
          mls2.append("\">\n");
          jHin.photo[jHin.photo.length - 1].waypoint.determineMapPixel(e.map);
          punktSumme.translate(jHin.photo[jHin.photo.length - 1].
              waypoint.mapPixel.x,
              jHin.photo[jHin.photo.length - 1].waypoint.mapPixel.y);

          nummer++;
        }
        mls2.append("<br>\n");
  
        if (jRueck != null) {
          mls2.append("<a href=\"");
          mls2.append(script);
          mls2.append("?show=");
          mls2.append(jRueck.getHandle());
          mls2.append("en", "&lang=en");
          mls2.append("de", "&lang=de");
          mls2.append("\">");
        }

        mls2.append("en", "Connecting ");
        mls2.append("en", headingToWord(vertex.direction[i], "en"));
        mls2.append("de", "Anschlu\u00df nach ");
        mls2.append("de", headingToWord(vertex.direction[i], "de"));
        // The road phrase is left out when the edge has no road or an empty one.
        if ((e.road != null) && !e.road.equals(""))  {
          mls2.append("en", " on the ");
          mls2.append("de", " auf der ");
          mls2.append(e.road);
        }
        if (jRueck != null) {
          mls2.append("en", " towards ");
          mls2.append("de", " nach ");
          mls2.append(jRueck.to.getUltimateDestination(e));
        }
        
        if (jRueck != null) mls2.append("</a>");
        mls2.append("<br>\n");

        // The caption says which photo shows which direction: it names both when the connector has
        // journeys each way, and otherwise only the one that is present.
        if ((jRueck != null) && (jHin != null)) {
          mls2.append("en", "(Photo left: going there; right:"
              + " coming into ");
          mls2.append("de", "(Bild links: dorthin fahrend; rechts:"
              + " von dort nach ");
          mls2.append(vertex.name); 
          mls2.append("en", " from there)\n");
          mls2.append("de", " kommend)\n");
        }
        else if (jRueck == null) { // nur ankommende Fahrt
          mls2.append("en", "(Photo: coming from there)\n");
          mls2.append("de", "(Foto: dorther kommend)\n");
        }
        else { // nur abgehende Fahrt
          mls2.append("en", "(Photo: going there)\n");
          mls2.append("de", "(Photo: dorthin fahrend)\n");
        }
        mls2.append("<p>\n");
      }
    }

    mlf.println("<ul>");
    mlf.println("en", mls1.get("en"));
    mlf.println("de", mls1.get("de"));
    mlf.println("</ul>");

    // externe Links des Vertex
    Vector links = vertex.hyperlinks;
    // External links are listed only when the vertex has a hyperlink list; each link's URL and
    // text are taken per language.
    if (links != null) {
      mlf.println("en", "<strong>External Links</strong>");
      mlf.println("de", "<strong>Externe Links</strong>");
      mlf.println("<ul>");
      Enumeration en = links.elements();
      while (en.hasMoreElements()) {
        Hyperlink link = (Hyperlink) en.nextElement();
        mlf.print("<li><a href=\"");
        mlf.print("en", link.getUrl("en"));
        mlf.print("de", link.getUrl("de"));
        mlf.print("\">");
        mlf.print("en", link.getText("en"));
        mlf.print("de", link.getText("de"));
 
        mlf.println("</a>");
      }
      mlf.println("</ul>");
    }

    // Only the first illustration appears on the page. It is the file saved above with number 1,
    // shown at its stored size with its caption per language.
    if (images != null) {
      Illustration illu = (Illustration) images.elementAt(0);
      mlf.println("</td><td>&nbsp;</td>");
      mlf.println("<td align=right>");

      mlf.print("<img border=2 src=\"");
      mlf.print(vertexName);
      mlf.println("1.jpg\" width=" + illu.size.width + " height="
          + illu.size.height + ">");
      mlf.println("<br><font size=-1><em>");
      mlf.println("en", illu.getText("en"));
      mlf.println("de", illu.getText("de"));
      mlf.println("</em></font>");
    }
    mlf.println("</td></tr></table>");

    // The map excerpt uses the medium size, whose MapInfo processMap also builds in vertexOnly
    // mode.
    SizeSpec mediumSize = null;
    iter = sizeSpecs.elements();
    while (iter.hasMoreElements()) {
      mediumSize = (SizeSpec) iter.nextElement();
      if (mediumSize.name.equals("medium")) break;
    }
    
    // nummer greater than zero means some connector had a journey, so mapEdge is set and the
    // average below does not divide by zero.
    if (nummer > 0) {
      mlf.println("en", Html.makeSubHeadTable("Map"));
      mlf.println("de", Html.makeSubHeadTable("Karte"));
      mlf.println("<table align=center border=1><tr><td>");
      // mapEdge is the edge of the last connector in the loop above that had journeys, so that
      // edge's map is the one shown.
      MapInfo mapInfo = (MapInfo) mapEdge.map.mapInfo.get(mediumSize.name);
      // Averages the summed map pixels and scales them to the medium map, multiplying before
      // dividing to keep precision. Two photos at (400, 300) and (600, 500) sum to (1000, 800),
      // and at scale 45 this gives (1000*45/2/100, 800*45/2/100) = (225, 180).
      Point punkt = new Point(punktSumme.x * mediumSize.mapScale 
          / nummer / 100, punktSumme.y * mediumSize.mapScale / nummer / 100);

      // Kachel mit dem Mittelpunkt suchen, Ausschnitt 3x7 Kacheln darum
      int punktPartX = -100, punktPartY = -100;
      // Both loop conditions stop as soon as the tile containing the point is found. The recorded
      // offsets are one row above and three columns left of that tile.
      for (int y = 0; (punktPartY == -100) && (y < mapInfo.rows); y++) {
        for (int x = 0; (punktPartX == -100) && (x < mapInfo.columns); x++) {
          if (mapInfo.partRect[y][x].contains(punkt)) {
            punktPartY = y - 1;
            punktPartX = x - 3;
          }
        }
      }
      
      // The window is 3 rows by 7 columns of tile images, named with 1-based row and column
      // numbers. If the point lies in 0-based tile (4, 5), the offsets are (3, 2), and the names
      // run over rows 4 to 6 and columns 3 to 9, centred on tile 5x6.
      for (int y = 0; y < 3; y++) {
        for (int x = 0; x < 7; x++) {
          mlf.print("<img src=\"");
          mlf.print(mapPathBase);
          mlf.print(mapEdge.map.id + "/l/");
          mlf.print(y + punktPartY + 1);
          mlf.print("x");
          mlf.print(x + punktPartX + 1);
          mlf.print(".gif\">");
        }
        mlf.println("<br>");
      }
      mlf.println("</td></tr></table>");
    }
    mlf.println("<br>");

    // The Connections section assembled in mls2 follows the map.
    mlf.println("en", Html.makeSubHeadTable("Connections"));
    mlf.println("de", Html.makeSubHeadTable("Verbindungen"));
    mlf.println("<table align=center><tr><td>");
    mlf.print("en", mls2.get("en"));
    mlf.print("de", mls2.get("de"));
    mlf.println("</td></tr></table>");
    
    // Schlussbalken
    String line1u = "<a href=\"../\">Place List</a>"
      + " &nbsp; <a href=\"../search.cgi?lang=en\">Search</a>"
      + " &nbsp; <a href=\"../faq.html\">Help &amp; FAQ</a>";
    String line2u = "<a href=\"../\">Ortsliste</a>"
      + " &nbsp; <a href=\"../search.cgi?lang=de\">Suche</a>"
      + " &nbsp; <a href=\"../faq.html\">Hilfe &amp; FAQ</a>";
    String line3u = version;
    mlf.println("en", Html.makeNavTable(line1u, line3u));
    mlf.println("de", Html.makeNavTable(line2u, line3u));
    mlf.println("</body></html>");
    mlf.close();
  }
  
  /** Sucht die Edge, die am angegebenen Connector des Vertex haengt.
   */
  private Edge findEdge(Vertex vertex, int i) {
    // Returns the first edge, in HashMap iteration order, that has this vertex at one end under
    // the connector name vertex.connector[i]. The vertex is compared by identity and the connector
    // name by equals, and null is returned if no edge matches.
    Iterator iter = edges.values().iterator();
    while (iter.hasNext()) {
      Edge e = (Edge) iter.next();
      if (((e.vertex[0] == vertex) && e.connector[0].
          equals(vertex.connector[i]))
          || ((e.vertex[1] == vertex) && e.connector[1].
          equals(vertex.connector[i]))) {
        return e;
      }
    }
    return null;
  }
  
  /** Sucht alle Journeys, die auf einem bestimmten Edge liegen.
   */
  private void findJourneys(Edge edge, Vertex vertex, 
      Vector fromVertex, Vector toVertex) {
    // A journey belongs to the edge when its end vertices are the edge's two vertices, in either
    // order, and it names either no alternative or the same one as the edge. It goes into
    // fromVertex if it starts at vertex and into toVertex otherwise. Either list may be null to
    // ignore that side, and journeys are added to whatever the lists already hold.
    Iterator iter = journeys.values().iterator();
    while (iter.hasNext()) {
      Journey journey = (Journey) iter.next();
      if (((journey.from == edge.vertex[0]) && (journey.to == edge.vertex[1]))
          || ((journey.from == edge.vertex[1]) 
          && (journey.to == edge.vertex[0]))) {
        if ((journey.getAlternative() == null) 
            || journey.getAlternative().equals(edge.alternative)) {
          if (journey.from == vertex) {
            if (fromVertex != null) fromVertex.addElement(journey);
          } else {
            if (toVertex != null) toVertex.addElement(journey);
          }
        }
      }
    }

    // nach Prioritaet absteigend sortieren
    Comparator comparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        // Higher priority sorts first. Collections.sort is stable, so journeys of equal priority
        // keep the order in which the HashMap yielded them.
        return ((Journey) o1).priority > ((Journey) o2).priority ? -1 : 
          ((Journey) o1).priority < ((Journey) o2).priority ? 1 : 0;
      }
    };
    if (toVertex != null) Collections.sort(toVertex, comparator);
    if (fromVertex != null) Collections.sort(fromVertex, comparator);
  }

  /** Setzt den Stream an den alle Meldungen gehen sollen.
   */
  public void setReportingStream(PrintStream ps) {
    reportingStream = ps;
  }

  /** Liefert den Stream an den alle Meldungen gehen.
   */
  public PrintStream getReportingStream() {
    return reportingStream;
  }

  /** Setzt den Zielpfad.
   */
  public void setDestinationPath(String path) {
    destinationPath = path;
  }

  /** Liefert den Zielpfad.
   */
  public String getDestinationPath() {
    return destinationPath;
  }

  /** Setzt den Quick-and-Dirty-Schalter.
   */
  public void setQuickAndDirty(boolean state) {
    quickAndDirty = state;
  }

  /** Liefert den Quick-and-Dirty-Schalter.
   */
  public boolean getQuickAndDirty() {
    return quickAndDirty;
  }

  /** Meldet einen Fortschrittsbericht am reportingStream an.
   */
  private void report(String message) {
    // Progress output stays silent unless a stream was set, which main does for the -v option.
    if (reportingStream != null) reportingStream.println(message);
  }

  /** Meldet eine Nachricht an die Konsolenausgabe.
   */
  private void message(String message) {
    // Unlike report, this always writes to standard output.
    System.out.println(message);
  }
  
  /** Verarbeitet eine Edge.
   *
   * @param edge zu verarbeitende Edge.
   * @param path Basispfad der Ausgabebilder.
   * @param controlPath Basispfad der Steuerdateien.
   */
  private void processEdge(Edge edge, String path, String controlPath) 
      throws IOException {
    // Every journey that edgeMatches this edge is processed. Its output goes into per-journey
    // subdirectories named by the journey handle, one under path for images and one under
    // controlPath for control files.
    String handle = edge.getHandle();
    report("  processing Edge: " + handle + "...");
    
    // Schleife ueber alle Journeys
    Iterator iter = journeys.values().iterator();
    while (iter.hasNext()) {
      Journey journey = (Journey) iter.next();
      if (journey.edgeMatches(edge)) 
        processJourney(journey, edge, path + journey.getHandle() + "/", 
            controlPath + journey.getHandle() + "/");
    }
  }

  /**
   * Writes places.txt: first one line per journey that has an edge, then one line per place name
   * listing the numbers of the journeys that pass it. Journeys are numbered in the same iteration
   * order and with the same edge filter as in createLocationIndex, so the numbers in both files
   * refer to the same journeys.
   */
  public void createPlaceIndex(String fileName) throws IOException {
    // Baue eine Map von allen Ortsnamen mit Referenzierten Journeys
    HashMap places = new HashMap();
    Iterator iter = edges.values().iterator();
    while (iter.hasNext()) {
      Edge edge = (Edge) iter.next();

      // Both end vertex names, the road and every via name of an edge are registered as places.
      // pushOntoViaMap ignores null and empty names, and an edge is stored at most once per name
      // because the lists are sets.
      pushOntoViaMap(places, edge, edge.vertex[0].name);
      pushOntoViaMap(places, edge, edge.vertex[1].name);
      pushOntoViaMap(places, edge, edge.road);
      if (edge.via != null) {
        Enumeration enum1 = edge.via.elements();
        while (enum1.hasMoreElements()) 
          pushOntoViaMap(places, edge, (String) enum1.nextElement());
      }
    }
    
    MultiLanguageFile mlf = new MultiLanguageFile(fileName, new
        String[]{"en", "de"});
    int journeyCount = 0;
    HashMap journeyNumbers = new HashMap();
    Iterator iterJ = journeys.values().iterator();
    while (iterJ.hasNext()) {
      Journey journey = (Journey) iterJ.next();
      Edge edge = journey.findEdge(edges.values().iterator());
      if (edge != null) {
        // Numbers start at 0 and are given only to journeys that have an edge, in the order their
        // lines are written.
        journeyNumbers.put(journey, new Integer(journeyCount++));

        mlf.print(journey.getHandle());
        mlf.print(":");
        mlf.print("en", "Journey from " + journey.from.name + " to " + 
                  journey.to.getUltimateDestination(edge));
        mlf.print("de", "Fahrt von " + journey.from.name + " nach " +
                  journey.to.getUltimateDestination(edge));
        if (journey.getDetail("en") != null) {
          mlf.print("en", " (");
          mlf.print("en", journey.getDetail("en"));
          mlf.print("en", ")");
        }
        if (journey.getDetail("de") != null) {
          mlf.print("de", " (");
          mlf.print("de", journey.getDetail("de"));
          mlf.print("de", ")");
        }
        mlf.println();
      }
    }

    mlf.println();
    // Places are written in HashMap key order.
    Iterator iterP = places.keySet().iterator();
    while (iterP.hasNext()) {
      String place = (String) iterP.next();
      HashSet edgeList = (HashSet) places.get(place);
      boolean firstFile = true;
      
      // ein Zusatz in Klammern wird vom Namen getrennt ausgegeben
      String alternative = "", shortName = place;
      // A parenthesised suffix is split off into its own field; for example, Kyle (old road)
      // becomes the name Kyle and the alternative old road. The code expects the suffix at the
      // end, with one space before the parenthesis, and places without a suffix get an empty
      // alternative.
      int i = place.indexOf('(');
      if (i > -1) {
        alternative = place.substring(i + 1, place.length() - 1);
        shortName = place.substring(0, i - 1);
      }

      mlf.print(shortName);
      mlf.print(":");
      mlf.print(alternative);
      mlf.print(":");

      // For each edge of the place, every journey that matches it adds its number to the
      // comma-separated list.
      Iterator iter2 = edgeList.iterator();
      while (iter2.hasNext()) {
        Edge edge = (Edge) iter2.next();
        Iterator iterJ2 = journeys.values().iterator();
        while (iterJ2.hasNext()) {
          Journey journey = (Journey) iterJ2.next();
          if (journey.edgeMatches(edge)) {
            if (firstFile == false) mlf.print(",");
            firstFile = false;
            mlf.print(journeyNumbers.get(journey));
          }
        }
      }
      mlf.println();
    }
    mlf.close();
  }
  
  /** Erzeugt eine Textdatei mit allen Journeys und den Positionen ihrer
      Fotos, umgerechnet in Meter relativ zur Nordwestecke sowie in
      Gitterkoordinaten.
   */
  public void createLocationIndex(String fileName) throws IOException {
    // points holds one pair per photo: its coordinate, with x as longitude and y as latitude, and
    // the journey number.
    Vector points = new Vector();
    int journeyCount = 0;
    // Creates the control directory; produceOutput calls this method before createPlaceIndex,
    // which writes into the same directory.
    new File(fileName).getParentFile().mkdirs();
    MultiLanguageFile mlf = new MultiLanguageFile(fileName, new
        String[]{"en", "de"});

    // The extremes start at the largest double so that the first photo replaces them; with no
    // photos at all, the header line carries these starting values.
    double minLong = Double.MAX_VALUE;
    double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
    
    // Schleife ueber alle Journeys
    Iterator iter = journeys.values().iterator();
    while (iter.hasNext()) {
      Journey journey = (Journey) iter.next();
      Edge edge = journey.findEdge(edges.values().iterator());
      if (edge != null) {
        mlf.print(journey.getHandle());
        mlf.print(":");
        
        mlf.print("en", "Journey from " + journey.from.name + " to " +
                  journey.to.getUltimateDestination(edge));
        mlf.print("de", "Fahrt von " + journey.from.name + " nach " +
                  journey.to.getUltimateDestination(edge));
        if (journey.getDetail("en") != null) {
          mlf.print("en", " (");
          mlf.print("en", journey.getDetail("en"));
          mlf.print("en", ")");
        }
        if (journey.getDetail("de") != null) {
          mlf.print("de", " (");
          mlf.print("de", journey.getDetail("de"));
          mlf.print("de", ")");
        }
        mlf.println();
        
        // The numbering counts only journeys with an edge, matching createPlaceIndex.
        Integer ni = new Integer(journeyCount++);
        for (int i = 0; i < journey.photo.length; i++) {
          Waypoint waypoint = journey.photo[i].waypoint;
          // x: Laenge, y: Breite
          points.add(new Object[]{waypoint.coord, ni});
          if (waypoint.coord.x < minLong) minLong = waypoint.coord.x;
          if (waypoint.coord.y < minLat) minLat = waypoint.coord.y;
          if (waypoint.coord.y > maxLat) maxLat = waypoint.coord.y;
        }
      }
    }
    
    // Meter pro Breitengrad (60 Seemeilen)
    double deltaY = 111120.0;
    // Meter pro Laengengrad in mittlerer Breite
    double deltaX = deltaY * Math.cos(Math.toRadians((maxLat + minLat) / 2.0)); 
    
    // The header line gives minLong, maxLat and the metres per degree on each axis. For example, a
    // mean latitude of 57.5 degrees has a cosine of about 0.537, so deltaX comes to about 59,700
    // metres per degree of longitude.
    mlf.println();
    mlf.print(minLong);
    mlf.print(":");
    mlf.print(maxLat);
    mlf.print(":");
    mlf.print(deltaX);
    mlf.print(":");
    mlf.println(deltaY);

    // nach Breite absteigend sortieren
    Collections.sort(points, new Comparator() {
      // Sorting by descending latitude puts the northernmost photos first.
      public int compare(Object o1, Object o2) {
        double c1 = ((Point2D.Double) ((Object[]) o1)[0]).y;
        double c2 = ((Point2D.Double) ((Object[]) o2)[0]).y;

        return c1 > c2 ? -1 : c1 < c2 ? 1 : 0;
      }
    });
    
    Enumeration enum1 = points.elements();
    while (enum1.hasMoreElements()) {
      Object[] objs = (Object[]) enum1.nextElement();
      Point2D.Double p = (Point2D.Double) objs[0];

      // Each line gives metres east of the westernmost photo and metres south of the northernmost,
      // truncated to whole metres. With deltaX near 59,700, a photo 0.01 degrees east of minLong
      // is 597 metres east.
      mlf.print((int) ((p.x - minLong) * deltaX));
      mlf.print(":");
      mlf.print((int) ((maxLat - p.y) * deltaY));
      mlf.print(":");

      // degreeToGrid takes latitude and then longitude. Adding 0.5 before the int cast rounds its
      // two non-negative results to the nearest whole number, and the journey number ends the
      // line.
      double pa[] = GridConverter.degreeToGrid(p.y, p.x);
      mlf.print((int) (pa[0] + 0.5));
      mlf.print(":");
      mlf.print((int) (pa[1] + 0.5));
      mlf.print(":");

      mlf.println(objs[1]);
    }

    mlf.close();
  }

  /** Hilfsfunktion fuer createPlaceIndex().
   * 
   * @param places Name-Edge-Hash.
   * @param edge Zugehoerige Edge.
   * @param name Zu registrierender Name.
   */
  private void pushOntoViaMap(HashMap places, Edge edge, String name) {
    // Registers the edge under the name, creating the set on first use.
    if ((name != null) && !name.equals("")) {
      HashSet edgeList = (HashSet) places.get(name);
      if (edgeList == null) {
        edgeList = new HashSet();
        places.put(name, edgeList);
      }
      edgeList.add(edge);
    }
  }

  /** Erzeugt Maps die Punkte enthalten.
   */
  public void createDotMaps(Map map, String mapPath) throws IOException {
    // Renders one GIF per tile for each requested dot, for every size with a map. It relies on
    // processMap having stored the MapInfo and on processJourney having filled dotImageRequests.
    Enumeration enumSpec = sizeSpecs.elements();
    while (enumSpec.hasMoreElements()) {
      SizeSpec sizeSpec = (SizeSpec) enumSpec.nextElement();
      if (sizeSpec.mapScale == 0) continue;

      MapInfo mapInfo = (MapInfo) map.mapInfo.get(sizeSpec.name);
      
      // Punktbilder fuer jede Kachel erzeugen
      for (int y = 0; y < mapInfo.rows; y++) {        
        for (int x = 0; x < mapInfo.columns; x++) {
          try {
            // The tile is loaded from the file processMap wrote, even when every dot file for that
            // tile already exists.
            ImageInfo ii = new ImageInfo(mapInfo.partFilename[y][x]);
            MagickImage img = new MagickImage(ii);

            Iterator iterPoint = mapInfo.dotImageRequests[y][x].keySet().
                iterator();
            while (iterPoint.hasNext()) {
              Point punkt = (Point) iterPoint.next();
              // The name combines the tile's 1-based row and column with the dot's full-map pixel,
              // for example 2x3+215x180.gif, under the map handle and size letter.
              String fileName = mapPath + map.getHandle() + "/"
                  + sizeSpec.getLetter() + "/" 
                  + (y + 1) + "x" + (x + 1) + "+" + punkt.x + "x" + 
                  punkt.y + ".gif";
              if (incremental && fileExists(fileName)) continue;
              
              // The dot is drawn at the point's position relative to the tile's top-left corner.
              Point punkt2 = new Point(punkt.x - mapInfo.partRect[y][x].x, 
                  punkt.y - mapInfo.partRect[y][x].y);

              // The dot's rim offset grows with the square root of the scale: tiny (20) gives 2
              // pixels, small (35) gives 3, and medium (45) and large (60) give 4.
              int punktGroesse = (int) (6 * 
                  Math.sqrt((double) sizeSpec.mapScale / 100));
              ImageInfo ii2 = new ImageInfo(fileName);
              DrawInfo di = new DrawInfo(ii2);
  
              di.setPrimitive("fill black circle " 
                  + punkt2.x + "," + punkt2.y + " " 
                  + (punkt2.x + punktGroesse) + "," + (punkt2.y + punktGroesse));
              // Each dot is drawn on a fresh copy, so the loaded tile stays unmarked for the next
              // point.
              MagickImage img2 = img.cloneImage(0, 0, true);
              img2.drawImage(di);

              di.setPrimitive("fill red circle " 
                  + punkt2.x + "," + punkt2.y + " " 
                  + (punkt2.x + punktGroesse - 1) + "," 
                  + (punkt2.y + punktGroesse - 1));
              img2.drawImage(di);

              img2.setFileName(fileName);
              report("    writing " + fileName);
              // Colours are reduced to the size's map colour count before writing, as for the
              // plain tiles.
              img2.setNumberColors(sizeSpec.mapColors);
              img2.writeImage(ii2);
              img2.destroyImage();
              
              increaseMagickUsage();
            }
            img.destroyImage();
          } catch (MagickException e) {
            // Any ImageMagick failure aborts the whole run through produceOutput, as an
            // IOException that carries only the message.
            throw new IOException(e.getMessage());
          }
        }
      }
    }
  }
  
  /** Verarbeitet eine Fahrt.
   *
   * @param journey Zu verarbeitende Fahrt.
   * @param edge Zu verarbeitende Edge.
   * @param imagePath Basispfad der Ausgabebilder.
   * @param controlPath Basispfad der Steuerdateien.
   */
  public void processJourney(Journey journey, Edge edge, String imagePath, 
      String controlPath) throws IOException {
    // Writes one control file per map size, scales the journey's photos to every size, requests
    // dot tiles for each photo's map point, and finally appends the connections leaving the
    // destination vertex. The control files stay open in groessenDateien from the first step to
    // the last, so these steps must run in this order.
    NumberFormat numberFormat = NumberFormat.getInstance();
    numberFormat.setMinimumIntegerDigits(
            journey.photo.length < 100 ? 2 : 3);
    numberFormat.setParseIntegerOnly(true);

    HashMap groessenDateien = new HashMap();

    // Listen der Karten- und Bildgroessen zusammenstellen
    StringBuffer sizeProfiles = new StringBuffer();
    StringBuffer resolutionProfiles = new StringBuffer();
    Enumeration spezEnum = sizeSpecs.elements();
    // With the five specs from the constructor, sizeProfiles becomes tiny:small:medium:large and
    // resolutionProfiles becomes tiny:small:medium:large:huge.
    while (spezEnum.hasMoreElements()) {
      SizeSpec spez = (SizeSpec) spezEnum.nextElement();
      if (spez.mapScale != 0) {
        if (sizeProfiles.length() > 0) sizeProfiles.append(':');
        sizeProfiles.append(spez.name);
      }
      if (spez.imageX != 0) {
        if (resolutionProfiles.length() > 0) resolutionProfiles.append(':');
        resolutionProfiles.append(spez.name);
      }
    }
    
    // Control-Dateien anlegen
    spezEnum = sizeSpecs.elements();
    while (spezEnum.hasMoreElements()) {
      SizeSpec spez = (SizeSpec) spezEnum.nextElement();
      // Photo and control directories are made for every size, but a control file is written only
      // for sizes with a map.
      new File(imagePath + spez.getLetter()).mkdirs();
      new File(controlPath + spez.getLetter()).mkdirs();
      if (spez.mapScale == 0) continue;

      new File(controlPath + spez.getLetter()).mkdirs();
      
      report("    writing " + controlPath + spez.getLetter() + "/control.txt");
      MultiLanguageFile mlf = new MultiLanguageFile(controlPath + 
          spez.getLetter() + "/control.txt", 
          new String[]{"en", "de"});
      groessenDateien.put(spez.name, mlf);
      // The first line holds the start name, the destination, an empty field, the road (empty if
      // null) and the photo count, for example From:To::R1:57.
      mlf.print(journey.from.name);
      mlf.print(":");
      mlf.print(journey.to.getUltimateDestination(journey.getEdge()));
      mlf.print("::");
      if (edge.road != null) mlf.print(edge.road);
      mlf.print(":");
      mlf.println(journey.photo.length);
      // The second line holds the photo size, the map handle, the scaled map width and height, the
      // tile rows and columns, and then the tile row heights and column widths.
      mlf.print(spez.imageX);
      mlf.print(":");
      mlf.print(spez.imageY);
      mlf.print(":");
      mlf.print(edge.map.getHandle());
      mlf.print(":");

      if (spez.mapScale == 0) { 
        mlf.print("0:0:0:0::");
      } else {
        MapInfo mapInfo = (MapInfo) edge.map.mapInfo.get(spez.name);
        mlf.print(mapInfo.width);
        mlf.print(":");
        mlf.print(mapInfo.height);
        mlf.print(":");
        mlf.print(mapInfo.rows);
        mlf.print(":");
        mlf.print(mapInfo.columns);
        mlf.print(":");
        // Row heights come from the first column's tiles and column widths from the first row's
        // tiles; a single-tile map writes two empty fields instead.
        if (mapInfo.rows != 1 || mapInfo.columns != 1) {
          for (int i = 0; i < mapInfo.rows; i++) {
              mlf.print(mapInfo.partRect[i][0].height);
              if (i < mapInfo.rows - 1) mlf.print(",");
          }
          mlf.print(":");
          for (int i = 0; i < mapInfo.columns; i++) {
              mlf.print(mapInfo.partRect[0][i].width);
              if (i < mapInfo.columns - 1) mlf.print(",");
          }
        } else {
          mlf.print(":");
        }
      }
      mlf.println();
      // The two profile lines and a blank line follow, and the per-photo lines come after them.
      mlf.println(sizeProfiles);
      mlf.println(resolutionProfiles);
      mlf.println();
    }
   
    // Alle Fotos:
    //  fuer jede Groesse:
    //    Fotos skalieren und abspeichern
    //  fuer jede Karte:
    //    Punkt-Bild anfordern
    //    Control-Datei-Eintraege einfuegen
    for (int i = 0; i < journey.photo.length; i++) {
      // File-Namen: 2- oder 3-stellig
      String fileName = numberFormat.format(i + 1) + ".jpg";
      
      // Kartenpixel des Wegpunkts bestimmen
      journey.photo[i].waypoint.determineMapPixel(edge.map);
      // mapPixel is the photo's position on the original, unscaled map.
      Point p = journey.photo[i].waypoint.mapPixel; 

      MagickImage mi = null;

      // Foto nur laden, wenn nicht inkrementell gearbeitet wird oder
      // mindestens eine Ausgabedatei fehlt
      if (!mapsOnly) {
        // The photo is loaded only if it will be scaled: never in mapsOnly mode, and in
        // incremental mode only when at least one size's file is missing. The write below repeats
        // the same existence test, so mi is set whenever it is used.
        if (incremental) {
          Iterator iterSpec = sizeSpecs.iterator();
          while (iterSpec.hasNext()) {
            SizeSpec spez = (SizeSpec) iterSpec.next();
            if (!fileExists(imagePath + spez.getLetter() + "/" + fileName)) {
              mi = fetchAndPreprocessImage(journey.photo[i]);
              break;
            }
          }
        } else mi = fetchAndPreprocessImage(journey.photo[i]);
      }

      Iterator iterSpec = sizeSpecs.iterator();
      while (iterSpec.hasNext()) {
        SizeSpec spez = (SizeSpec) iterSpec.next();
        if (!mapsOnly) {
          String pfad2 = imagePath + spez.getLetter() + "/" + fileName;
          if (!incremental || !fileExists(pfad2)) {
            report("      writing " + pfad2);
            try {
              // Photos are scaled to exactly imageX by imageY, whatever their aspect ratio, and
              // written with the size's quality setting.
              MagickImage mi2 = mi.scaleImage(spez.imageX, spez.imageY);
              ImageInfo ii3 = new ImageInfo(pfad2);
              mi2.setFileName(pfad2);
              ii3.setQuality(spez.imageQuality);
              mi2.writeImage(ii3);
              mi2.destroyImage();
              
              increaseMagickUsage();
            } catch (MagickException e) {
              throw new IOException(e.getMessage());
            }
          }
        }

        // Sizes without a map get photos but no dot request and no control line.
        if (spez.mapScale == 0) continue;
        
        // Kacheln merken, auf denen der Punkt liegt
        MapInfo mapInfo = (MapInfo) edge.map.mapInfo.get(spez.name);
        // Scales the map pixel to this size; for example, (800, 600) at scale 45 becomes (360,
        // 270).
        Point punkt = new Point(p.x * spez.mapScale / 100, p.y * 
            spez.mapScale / 100);

        // This is the half-width of the box around the dot: 3 for tiny, 4 for small, 5 for medium
        // and 6 for large.
        int punktGroesse = (int) (8 * 
            Math.sqrt((double) spez.mapScale / 100));

        Rectangle r = new Rectangle(punkt.x - punktGroesse, punkt.y - 
            punktGroesse, 2 * punktGroesse, 2 * punktGroesse);
        
        MultiLanguageFile mlf = (MultiLanguageFile) groessenDateien.get(
            spez.name);
        StringBuffer suche = new StringBuffer();
        // Every tile the box touches gets the point as a key, so a dot near a border is rendered
        // on each neighbouring tile, and equal points from different photos or journeys share one
        // request. suche lists the tiles in 1-based rowxcol form, for example 2x3,2x4.
        for (int y = 0; y < mapInfo.rows; y++) {
          for (int x = 0; x < mapInfo.columns; x++) {
            if (mapInfo.partRect[y][x].intersects(r)) {
              mapInfo.dotImageRequests[y][x].put(punkt, null);
              if (suche.length() != 0) suche.append(",");
              suche.append(y + 1);
              suche.append("x");
              suche.append(x + 1);
            }
          }
        }
        
        // The photo line holds the file name, the scaled map point, the touched tiles, the
        // formatted latitude and longitude, the waypoint time divided by 1000 and truncated to
        // int, the speed and the heading.
        mlf.print(fileName);
        mlf.print(":");
        mlf.print(punkt.x);
        mlf.print(":");
        mlf.print(punkt.y);
        mlf.print(":");
        mlf.print(suche);
        mlf.print(":");
        mlf.print(journey.photo[i].waypoint.prettyLatitude());
        mlf.print(":");
        mlf.print(journey.photo[i].waypoint.prettyLongitude());
        mlf.print(":");
        mlf.print((int) (journey.photo[i].waypoint.time / 1000));
        mlf.print(":");
        mlf.print(journey.photo[i].waypoint.speed);
        mlf.print(":");
        mlf.println(journey.photo[i].waypoint.heading);
      }

      // The loaded photo is released once all sizes are written.
      if (mi != null) mi.destroyImage();
    }
    
    // Anschlussfahrten am Zielort anhaengen
    Vertex vertex = journey.to;
    // The arrival connector is the edge's connector on the destination side; a connector name the
    // vertex does not know aborts with an IOException.
    String connName = edge.connector[edge.vertex[0] == vertex ? 0 : 1];
    int connIndex = vertex.findConnectorIndex(connName);
    if (connIndex == -1) 
      throw new IOException("Edge points to non-existent connector '" 
          + connName + "' at vertex '" + vertex.name + "'");

    // fuer jede Groesse mit Karte
    spezEnum = sizeSpecs.elements();
    while (spezEnum.hasMoreElements()) {
      SizeSpec spez = (SizeSpec) spezEnum.nextElement();
      if (spez.mapScale == 0) continue;
    
      MultiLanguageFile mlf = (MultiLanguageFile) 
          groessenDateien.get(spez.name);

      // A blank line and the destination's detail text come first, then one line for each journey
      // that leaves the destination and has an edge.
      mlf.println();
      mlf.println("en", vertex.getDetail("en"));
      mlf.println("de", vertex.getDetail("de"));
      Iterator iterJ = journeys.values().iterator();
      while (iterJ.hasNext()) {
        Journey j = (Journey) iterJ.next();
        if (j.from != vertex) continue;
        
        Edge e = j.findEdge(edges.values().iterator());
        // A journey with no edge is left out, as the indexes leave it out.
        if (e == null) continue;
        
        // The departure connector is found the same way as the arrival connector, from the side of
        // the edge the journey starts on.
        connName = e.connector[j.from == e.vertex[0] ? 0 : 1];
        int idx = vertex.findConnectorIndex(connName);
        if (idx == -1) 
          throw new IOException("Edge points to non-existent connector '" +
                                connName + "' at vertex '" + 
                                j.from.name + "'");

        // Richtungsaenderung, verschoben um 180 Grad
        int diff = vertex.direction[idx] - vertex.direction[
                        connIndex] + 180 + 360; 
        // The turn angle is the departure direction minus the arrival direction plus 540, brought
        // down by at most two subtractions of 360. Arriving on a connector facing 90 and leaving
        // on one facing 180 gives 630, then 270; leaving on the arrival connector itself gives
        // 540, then 180.
        if (diff > 360) diff -= 360;
        if (diff > 360) diff -= 360;
        
        // The line type is d when isPassthrough holds for the arrival and departure connectors, b
        // when the journey leaves on the arrival connector, and o otherwise. Priority, detail,
        // angle, road, destination, edge handle and journey handle follow.
        mlf.print(vertex.isPassthrough(connIndex, idx) ? "d" : (connIndex == 
            idx ? "b" : "o"));
        mlf.print(":");
        mlf.print(j.priority);
        mlf.print(":");
        if (j.getDetail("en") != null) mlf.print("en", j.getDetail("en"));
        if (j.getDetail("de") != null) mlf.print("de", j.getDetail("de"));
        mlf.print(":");
        mlf.print(diff);
        mlf.print(":");
        mlf.print(e.road);
        mlf.print(":");
        mlf.print(j.to.getUltimateDestination(e));
        mlf.print(":");
        mlf.print(e.getHandle());
        mlf.print(":");
        mlf.println(j.getHandle());
      }

      // hyperlink
      if (vertex.hasDescription()) {
        // A described destination ends the file with its page name, the same file name
        // createVertexPage writes.
        mlf.print(vertex.getBaseName());
        mlf.println(".html");
      }

      // The control file for this size is closed only here, after its photo and connection lines.
      mlf.close();
    }
  }

  /** laedt ein Foto und bearbeitet es ggfs.
   * @param photo zu ladendes Foto.
   */
  public MagickImage fetchAndPreprocessImage(Photo photo) 
      throws IOException {
    // Loads a photo and, unless quickAndDirty is set, applies its stored corrections.
    report("    reading " + photo.filename);
    try {
      ImageInfo ii = new ImageInfo(photo.filename);
      MagickImage m = new MagickImage(ii);

      if (quickAndDirty) return m;
      
      // Gamma and brightness are stored as percentage offsets: a gamma of 20 becomes 1.2 and -20
      // becomes 0.8, and a brightness of 15 becomes a modulate value of 115. A value of zero skips
      // that step.
      if (photo.getGamma() != 0) 
        m.gammaImage(Double.toString((100.0 + photo.getGamma()) / 100.0)); 
      if (photo.getBrightness() != 0) m.modulateImage("" 
          + (100 + photo.getBrightness()));

      return m;
    } catch (MagickException e) {
      throw new IOException(e.getMessage());
    }
  }

  /** zerlegt eine Karte in Kacheln fuer alle Groessen.
   */
  public void processMap(Map map, String mapPath) throws IOException {
    // Replaces any earlier MapInfo table, so dot requests start empty for this run.
    map.mapInfo = new HashMap();
    ImageInfo ii = null;
    MagickImage m = null;

    Enumeration sizeEnum = sizeSpecs.elements();
    while (sizeEnum.hasMoreElements()) {
      SizeSpec sizeSpec = (SizeSpec) sizeEnum.nextElement();
      if (sizeSpec.mapScale == 0) continue;
      // vertexOnly mode needs only the medium MapInfo for the vertex page excerpt, so the other
      // sizes are skipped.
      if (vertexOnly && !sizeSpec.name.equals("medium")) continue;
      
      String mapPathSize = mapPath + map.getHandle() + "/" + 
          sizeSpec.getLetter() + "/";
      new File(mapPathSize).mkdirs();

      MapInfo mapInfo = new MapInfo();

      // The scaled sizes use integer division; for example, a 2000x1500 map at scale 45 becomes
      // 900x675.
      mapInfo.width = map.size.width * sizeSpec.mapScale / 100;
      mapInfo.height = map.size.height * sizeSpec.mapScale / 100;
    
      MagickImage origMapImage = null;
      
      // Alle Boundaries ausrechnen
      int[] partRow = new int[map.rowDivider == null ? 
          2 : map.rowDivider.length + 2];
      int[] partCol = new int[map.colDivider == null ? 
          2 : map.colDivider.length + 2];
      // The boundaries run from 0 through each scaled divider to the scaled edge, so n dividers
      // make n + 1 parts and no dividers give a single tile. For a height of 675 and row dividers
      // 500 and 1000, partRow is 0, 225, 450, 675, and there are 3 rows.
      partRow[0] = 0;
      partCol[0] = 0;
      
      partRow[partRow.length - 1] = mapInfo.height;
      partCol[partCol.length - 1] = mapInfo.width;
      for (int i = 0; i < partRow.length - 2; i++) 
        partRow[i + 1] = map.rowDivider[i] * sizeSpec.mapScale / 100;
      for (int i = 0; i < partCol.length - 2; i++) 
        partCol[i + 1] = map.colDivider[i] * sizeSpec.mapScale / 100;
    
      mapInfo.rows = partRow.length - 1;
      mapInfo.columns = partCol.length - 1;
      mapInfo.partRect = new Rectangle[mapInfo.rows][mapInfo.columns];
      mapInfo.partFilename = new String[mapInfo.rows][mapInfo.columns];
      mapInfo.dotImageRequests = new HashMap[mapInfo.rows][mapInfo.columns];

      // Alle Kacheln ausrechnen
      for (int y = 0; y < mapInfo.rows; y++) {        
        for (int x = 0; x < mapInfo.columns; x++) {
          mapInfo.dotImageRequests[y][x] = new HashMap();
          
          // Each tile's rectangle spans from its boundary to the next, in scaled-map pixels;
          // processJourney and createVertexPage test points against these rectangles.
          mapInfo.partRect[y][x] = new Rectangle(partCol[x], partRow[y],
              partCol[x + 1] - partCol[x], partRow[y + 1] - partRow[y]);

          // In vertexOnly mode only the rectangles are computed, and no tile file names are set.
          if (vertexOnly) continue;
          
          String output = mapPathSize + (y + 1) + "x" + (x + 1) + ".gif";

          try {
            mapInfo.partFilename[y][x] = output;

            // Tiles are written only when missing, unless incremental is off. The original map is
            // loaded at most once per call and scaled at most once per size, and only if some tile
            // needs writing.
            if (!incremental || !fileExists(output)) {
              if (origMapImage == null) {
                // Originalkarte nur einmal laden
                if (m == null) {
                  ii = new ImageInfo(map.filename);
                  report("    loading " + map.filename);
                  m = new MagickImage(ii);
                }

                // kleine Karten nach dem Skalieren schaerfen
                if (sizeSpec.mapScale < 40) {
                  // Smaller maps are sharpened after scaling: below scale 40 (tiny and small) more
                  // strongly, below 50 (medium) less strongly, while large is only scaled.
                  MagickImage m2 = m.scaleImage(mapInfo.width, mapInfo.height);
                  origMapImage = m2.sharpenImage(10.0, 2.0);
                  m2.destroyImage();
                } else if (sizeSpec.mapScale < 50) {
                  MagickImage m2 = m.scaleImage(mapInfo.width, mapInfo.height);
                  origMapImage = m2.sharpenImage(8.0, 1.0);
                  m2.destroyImage();
                } else origMapImage = m.scaleImage(mapInfo.width, mapInfo.height);
              }

              // Each tile is cut from the scaled map by its rectangle and reduced to the size's
              // colour count; a null crop writes nothing.
              MagickImage subMap = origMapImage.cropImage(mapInfo.partRect[y][x]);           
              if (subMap != null) {
                subMap.setNumberColors(sizeSpec.mapColors);

                report("      creating " + output + ", " 
                  + mapInfo.partRect[y][x].width + "x"
                  + mapInfo.partRect[y][x].height + "+"
                  + mapInfo.partRect[y][x].x + "+" 
                  + mapInfo.partRect[y][x].y);

                subMap.setFileName(output);
                subMap.writeImage(ii);

                increaseMagickUsage();

                subMap.destroyImage();
              }
            }
          } catch (MagickException e) {
            throw new IOException(e.getMessage());
          }
        }
      }
      // The scaled map is released after each size and the original after all sizes. MapInfo is
      // stored even when no tile was written, since later steps need it.
      if (origMapImage != null) origMapImage.destroyImage();
      map.mapInfo.put(sizeSpec.name, mapInfo);
    }
    if (m != null) m.destroyImage();      
  }
  
  /**
   * Any exception while checking counts as a missing file, so the file is regenerated.
   */
  private boolean fileExists(String fileName) {
    boolean exists = false;
    try {
      File f = new File(fileName);
      exists = f.exists();
    } catch (Exception e) {
    }
    return exists;
  }
  
  /** Setzt den MapsOnly-Schalter.
   */
  public void setMapsOnly(boolean state) {
    mapsOnly = state;
  }

  /** Liefert den MapsOnly-Schalter.
   */
  public boolean getMapsOnly() {
    return mapsOnly;
  }
  
  /** Setzt den VertexOnly-Schalter.
   */
  public void setVertexOnly(boolean state) {
    vertexOnly = state;
  }

  /** Liefert den VertexOnly-Schalter.
   */
  public boolean getVertexOnly() {
    return vertexOnly;
  }

  /** Setzt den Incremental-Schalter.
   */
  public void setIncremental(boolean state) {
    incremental = state;
  }

  /** Liefert den Incremental-Schalter.
   */
  public boolean getIncremental() {
    return incremental;
  }

  /** Startet den Compiler.
   */
  public static void main(String[] args) {
    Compiler c = new Compiler();
    
    // Optionen verarbeiten
    Getopt optParser = new Getopt("compiler", args, ":hvd:qmfx");
    int opt;
    // A leading colon in the option string makes a missing argument for -d return a colon rather
    // than a question mark. setOpterr(false) silences the library's own messages, so the cases
    // below print their own.
    optParser.setOpterr(false);
    while ((opt = optParser.getopt()) != -1) {
      switch (opt) {
      case 'h':
        // zeigt Hilfe
        opt = -2;
        break;
      case 'v':
        c.setReportingStream(System.out);
        break;
      case 'd':
        c.setDestinationPath(optParser.getOptarg());
        break;
      case 'q':
        c.setQuickAndDirty(true);
        break;
      case 'm':
        c.setMapsOnly(true);
        break;
      case 'f':
        c.setIncremental(false);
        break;
      case 'x':
        c.setVertexOnly(true);
        break;
      case ':':
        opt = -3;
        System.out.println("-" + (char) optParser.getOptopt() 
            + " requires an argument\n");
        break;
      default:
        opt = -4;
        System.out.println("Invalid option: -" + (char) optParser.getOptopt() 
            + "\n");
      }
      // Help, a missing argument or an unknown option leaves opt at zero or below, which prints
      // the usage and returns without reading any input.
      if (opt <= 0) {
        System.out.println("Usage:");
        System.out.print("java " + c.getClass().getName());
        System.out.println(" [option]... [inputfile]...");
        System.out.println("   -h             displays this help");
        System.out.println("   -v             verbose progress report");
        System.out.println("   -q             quick operation - no brightness/"
            + "contrast oeprations");
        System.out.println("   -d path        output destination path");
        System.out.println("   -m             map processing only");
        System.out.println("   -f             re-create files even if they exist");
        return;
      }
    }
    
    // The remaining arguments are input files, read in order; a file that fails is reported and
    // skipped, and output is still produced from the rest.
    for (int i = optParser.getOptind(); i < args.length; i++) {
      try {
        c.readFile(args[i]);
      } catch (Exception e) {
        System.err.println("Error while processing file '" + args[i] + "':");
        System.err.println("   " + e.getClass() + ": " + e.getMessage());          
        if (c.getReportingStream() != null) e.printStackTrace();
      }
    }
    try {
      // Errors print only their class and message, with stack traces only in verbose mode; the run
      // then ends with exit status 0 either way.
      c.produceOutput();
    } catch (Exception e) {
      System.err.println("Error while producing output:");
      System.err.println("   " + e.getClass() + ": " + e.getMessage());          
      if (c.getReportingStream() != null) e.printStackTrace();
    }
    
    System.exit(0);
  }
  
  /** Zaehlt den geschaetzten ImageMagick-Verbrauch hoch.
   */
  private void increaseMagickUsage() {
    // Counts the images written by processMap, createDotMaps and processJourney.
    magickUsage++;
    if ((magickUsage % 25) == 0) {
    }
  }
  
  /** erzeugt aus der Richtungsangabe in Grad ein Wort, in der gewuenschten
      Sprache.
   */
  private String headingToWord(int direction, String language) {
    // Degrees map to eight 45-degree sectors centred on the compass points, with bounds at 23, 68
    // and so on; for example, 100 gives east and 340 gives north again. Any language other than en
    // or de gives null.
    if (language.equals("en")) {
      if (direction < 23) return "north";
      else if (direction < 68) return "northeast";
      else if (direction < 113) return "east";
      else if (direction < 158) return "southeast";
      else if (direction < 203) return "south";
      else if (direction < 248) return "southwest";
      else if (direction < 293) return "west";
      else if (direction < 338) return "northwest";
      else return "north";
    } 
    else if (language.equals("de")) {
      if (direction < 23) return "Norden";
      else if (direction < 68) return "Nordosten";
      else if (direction < 113) return "Osten";
      else if (direction < 158) return "S\u00fcdosten";
      else if (direction < 203) return "S\u00fcden";
      else if (direction < 248) return "S\u00fcdwesten";
      else if (direction < 293) return "Westen";
      else if (direction < 338) return "Nordwesten";
      else return "Norden";
    }
    else {
      return null;
    }
  }
  
}
