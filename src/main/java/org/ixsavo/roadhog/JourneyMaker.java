/*
 * Swing editor that brings together a GPS track, a set of JPEG photos, a vertex list and one edge
 * with its map, then writes the edge and journey back out as one roaddb XML document. Track files
 * are read line by line into Waypoint objects sorted by time, and calculateWaypointDerivedValues
 * turns these into local metre coordinates, speed and heading. Photos get their capture times from
 * the external jhead program and are placed on the track by interpolating between the waypoints
 * around each corrected time. The waypoint and vertex arrays, currentEdge (whose map turns
 * coordinates into map pixels) and currentJourney (which owns the photo array) live in the outer
 * frame, and the nested table models, map view and dialogs read and change them through their
 * journeyMaker reference. The tab pane sets mode, which decides what MapWithTrack draws, which
 * markers the mouse can pick and drag, and which edit actions are enabled.
 */
package org.ixsavo.roadhog;

import com.skynamics.lib.swing.SimpleGridBag;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.NodeList;

/**
* <p> GUI for creating map journey XML. Uses "jhead" which has to reside in a
* directory on the executable path.</p>
*
*/

public class JourneyMaker extends Gui
{

/**Menu items that are referenced after construction*/
   private JMenuItem
      editCut,
      select,
      deselect
      ,loadPhotos
      ,photoLocation
      ,clearHacks
      ;

   /**
    * The edge being edited. Its map field is the map used for every pixel conversion in this
    * class, and it is replaced when an edge or map is chosen in the XML loader.
    */
   private Edge
      currentEdge = new Edge(); //currently focused edge
   /**
    * Owns the photo array that the photo table, map view and edit actions work on. loadXML
    * replaces the whole object, and editCut and loadPhotos replace its photo array.
    */
   private Journey
      currentJourney = new Journey();
   /**
    * The loaded GPS track, null until a track or journey is loaded. loadTrack sorts it by time,
    * and the photo alignment search and the saved time window rely on that order.
    */
   private Waypoint[] //array of waypoints
      waypoint;
   private JTable
      waypointTable;
   private WaypointTableModel //model for the waypoint table
      waypointTableModel;

   private JTable photoTable;

   private PhotoTableModel photoTableModel;

   /**
    * Vertices sorted by id after loadVertices, and null until then. The vertex table and XMLLoader
    * treat null as no vertices.
    */
   private Vertex[] //array of vertices
      vertex;
   private JTable
      vertexTable;
   private VertexTableModel
      //model for the vertex table
      vertexTableModel;

   /**
    * Keeps its own references to the edge, journey and vertices, so every change to those is
    * passed on through its set and update methods.
    */
   private EdgeEditor
      //Panel for editing the current edge
      edgeEdit;

   /**The component used to show a map with the GPS track on top of it*/

   private MapWithTrack mapWithTrack;

   /**Component tasked with showing the currently focused photo*/

   private ImagePanel imagePanel;

   /**Current mode. Getting changed by the tab pane*/

   private int mode = 0;

   /**
    * <p>Working mode where GPS waypoints are the focus.</p>
    */

   private static final int MODE_TRACK=0;

   /**
    * <p>Working mode where photos are the focus.</p>
    */

   private static final int MODE_PHOTO=1;

   /**
    * <p>Working mode where vertices are the focus.</p>
    */

   private static final int MODE_VERTEX = 2;


   /**
    * <p>Working mode where edges are the main focus.</p>
    */

   private static final int MODE_EDGE = 3;


   /**
    * Bounding box of the track in degrees, recomputed by calculateWaypointDerivedValues. maxLat
    * and minLong are the origin of the local metre coordinates, and the mean of minLat and maxLat
    * sets the longitude scale.
    */
   private double minLat=0, maxLat=0; //min and max latitude of track
   private double minLong=0, maxLong=0; //min and max longitude of track

   /**
    * MapWithTrack writes the latitude and longitude under the mouse here and blanks it when the
    * mouse leaves the map.
    */
   private JLabel coordLabel; /**label at the bottom for showing the coordinates under the mouse*/

   /**
    * <p>The size of the dots displayed in the map.</p>
    */

   private static final int dotSize = 4;


   /**
    * One DOM parser serves both loadVertices and XMLLoader. Each parse replaces the document read
    * before, so the results must be used before the next parse.
    */
   private DOMParser parser = new DOMParser();



/**whether loading XML prints debug output to System.out*/
   private boolean debug =true;


   private static final boolean LINES_ONLY_IF_SELECTED = true;

   /** Constructor.
    */

   public JourneyMaker()
   {
      // Builds the menus, then the tab pane and the map view, and places them side by side. The
      // table listeners refer to mapWithTrack, which is created further down; they only run on
      // user events after construction.
      super("RoadHog JourneyMaker v0.9");
      // Gives the edge a Map object from the start, so the null checks on currentEdge.map pass
      // before any XML is loaded.
      currentEdge.map = new Map();

      setSize( 1000 ,600 );

      setJMenuBar(new JMenuBar());
      JMenu menu = new JMenu("File");
      getJMenuBar().add(menu);
      JMenuItem mi;
      menu.add(mi=new JMenuItem("Load Vertices..."));
         mi.addActionListener(new java.awt.event.ActionListener() 
            {public void actionPerformed (java.awt.event.ActionEvent event)
            {loadVertices();}});
      JMenuItem loadXmlMenuItem;
      menu.add(loadXmlMenuItem=new JMenuItem("Load XML..."));
      loadXmlMenuItem.addActionListener(new java.awt.event.ActionListener() 
            { public void actionPerformed (java.awt.event.ActionEvent arg)
                { loadXML();}});
      JMenuItem saveXmlMenuItem = new JMenuItem("Save XML...");
      menu.add(saveXmlMenuItem);
      saveXmlMenuItem.addActionListener(new java.awt.event.ActionListener() 
            { public void actionPerformed (java.awt.event.ActionEvent arg)
                { saveXML();}});
      menu.addSeparator();
      JMenuItem importTrackMenuItem = (new JMenuItem("Import Track..."));
      menu.add(importTrackMenuItem);
      importTrackMenuItem.addActionListener(new ActionListener() 
            {public void actionPerformed (ActionEvent event)
            {loadTrack();}});
      menu.add(loadPhotos=new JMenuItem("Import Photos..."));
      loadPhotos.addActionListener(new ActionListener() 
            {public void actionPerformed (ActionEvent event)
            {loadPhotos();}});
      menu.addSeparator();
      JMenuItem  quitMenuItem ;
      menu.add(quitMenuItem = new JMenuItem("Quit"));

      quitMenuItem.addActionListener(new java.awt.event.ActionListener() 
            {public void actionPerformed (java.awt.event.ActionEvent event)
            {quit();}});
               
                              
         //create edit menu
      
      JMenu editMenu;
      getJMenuBar().add(editMenu = new JMenu("Edit"));

      editMenu.add(editCut=new JMenuItem("Cut"));
      editCut.addActionListener(new java.awt.event.ActionListener() 
      { public void actionPerformed (java.awt.event.ActionEvent arg)
         {editCut();} });
      

      editMenu.add(select=new JMenuItem("Select"));
      select.addActionListener(new java.awt.event.ActionListener() 
            { public void actionPerformed (java.awt.event.ActionEvent arg)
               { select(true);}});
      // Control S selects photos here rather than saving. Disabled menu items ignore their
      // accelerators, so both keys only act while photosSelected has enabled them.
      select.setAccelerator(KeyStroke.getKeyStroke("control S"));
      
      editMenu.add(deselect=new JMenuItem("Deselect"));
      deselect.addActionListener(new java.awt.event.ActionListener() 
            { public void actionPerformed (java.awt.event.ActionEvent arg)
                {select(false);}});
 		deselect.setAccelerator(KeyStroke.getKeyStroke("control D"));
      
      // Must come after Cut, Select and Deselect have been created, because it toggles exactly
      // those three; photoLocation is not touched, so it can be built afterwards.
      photosSelected(false);
      
      editMenu.add(photoLocation=new JMenuItem("Time correction..."));

      photoLocation.addActionListener(new java.awt.event.ActionListener() 
            { 
             public void actionPerformed (java.awt.event.ActionEvent arg)
                {photoLocationMapping();}
                });
      // Stays disabled until photos have been loaded, because the time correction dialog reads the
      // first and last photo.
      photoLocation.setEnabled(false);

      editMenu.add(clearHacks=new JMenuItem("Clear all hacks"));

      clearHacks.addActionListener(new java.awt.event.ActionListener() 
            {public void actionPerformed (java.awt.event.ActionEvent arg){clearHacks();}});

               
                              
         //we're done with the menu. Create the rest of the GUI

         //create tab pane with tabs for the various input pieces (ie: GPS, photo, vertices, edges)

      JTabbedPane tabPane;

      tabPane = new JTabbedPane();

      // The tab indices 0 to 3 follow the order of these addTab calls, and the change listener
      // below maps them to MODE_TRACK, MODE_PHOTO, MODE_VERTEX and MODE_EDGE, so reordering tabs
      // means changing that switch too.
      tabPane.addTab("GPS Track"
         ,null
         ,new JScrollPane
         (waypointTable=new JTable(waypointTableModel=new WaypointTableModel(this)))
         ,null);

      waypointTable.getSelectionModel().
         addListSelectionListener
         (new javax.swing.event.ListSelectionListener() 
          {
             // Repaints the map so the blue cursor dot follows the selected waypoint; when the
             // selection is cleared (row -1) nothing is repainted.
             public void valueChanged (javax.swing.event.ListSelectionEvent ev)
             {if (waypointTable.getSelectedRow() >= 0) mapWithTrack.repaint();}
          }
         );

      JSplitPane splitPane;

      photoTable=new JTable
         ( photoTableModel = new PhotoTableModel(this)
         );

      tabPane.addTab("Photos"
         ,null
         ,splitPane = new JSplitPane
         ( javax.swing.JSplitPane.VERTICAL_SPLIT
         , new JScrollPane(photoTable)          
         , imagePanel = new ImagePanel(this)
         )
         ,null
         );

      photoTable.getSelectionModel().
         addListSelectionListener
         (new javax.swing.event.ListSelectionListener() 
          {
             public void valueChanged (javax.swing.event.ListSelectionEvent ev)
             {
                    // Shows the newly selected photo in the image panel and enables the photo edit
                    // actions only in photo mode with a row selected. With no row selected, the
                    // panel keeps showing the last photo.
                    int row = photoTable.getSelectedRow();
                    if (row >= 0)
                       imagePanel.setPhoto(currentJourney.photo[row]);
                    photosSelected(mode==MODE_PHOTO && row >=0);

                    mapWithTrack.repaint();
             }
          }
         );
                
      // Widths and the brightness renderer are set once the table exists, since both work on its
      // column model.
      photoTableModel.setColumnWidths(photoTable);
      photoTableModel.setColumnRenderers(photoTable);

      tabPane.addTab("Vertices"
         , null
         , new JScrollPane
            (vertexTable=new JTable(vertexTableModel=new VertexTableModel(this)))
         , null
         );
            

      // vertex is still null at this point; loadVertices hands the real array over later through
      // setVertexArray.
      tabPane.addTab("Edge Data",null
         ,new JScrollPane(edgeEdit = new EdgeEditor(currentEdge,currentJourney,vertex)),null);

      tabPane.addChangeListener(
         new ChangeListener()
         {
            public void stateChanged (ChangeEvent event)
            {
               switch (tabPane.getSelectedIndex())
                  {
                     case 0:
                        mode = MODE_TRACK;
                        photosSelected(false);
                        break;
                     case 1:
                        mode = MODE_PHOTO;
                        // Returning to the photo tab enables the edit actions again only if a
                        // photo row is still selected.
                        photosSelected(tabPane.getSelectedIndex()==1 && photoTable.getSelectedRow()> -1);
                        break;
                     case 2: mode = MODE_VERTEX; photosSelected(false); break;
                     case 3: mode = MODE_EDGE; photosSelected(false); break;
                  }

               // Every tab change repaints the map, because mode decides whether waypoints, photos
               // or the edge arrow are drawn.
               mapWithTrack.repaint();
            }
         }
      );

      JPanel mapPanel;
      JPanel sliderPanel;
      JPanel bottomPanel;

      mapPanel = new JPanel();
      sliderPanel = new JPanel();
      bottomPanel = new JPanel();

      mapPanel.setLayout(new java.awt.BorderLayout());
      // The map view sits in a scroll pane, so its getPreferredSize, which grows with the scale,
      // sets the scrollable area.
      mapPanel.add(new JScrollPane(mapWithTrack=new MapWithTrack(this)),"Center");

      mapPanel.add(bottomPanel,"South");
      bottomPanel.setLayout(new java.awt.BorderLayout());
      bottomPanel.add(sliderPanel,"Center");

      bottomPanel.add(coordLabel = new JLabel(" "), "North");
      coordLabel.setBorder
         (new EmptyBorder
          (5,5,0,5)
          );

      // Five snapped positions, each step doubling the scale: -2 gives 25 percent, 0 gives 100 and
      // 2 gives 400, so position 1 calls setScale(200), a factor of 2.0.
      final JSlider scaleSlider = new JSlider(-2,2,0);
      scaleSlider.setSnapToTicks(true);
      scaleSlider.setPaintTicks(true);
      scaleSlider.setMajorTickSpacing(1);
      sliderPanel.add(scaleSlider);

      scaleSlider.addChangeListener
         (new ChangeListener()
         {
            public void stateChanged (ChangeEvent event)
            {
               switch (scaleSlider.getValue())
                  {
                     case -2: mapWithTrack.setScale(25);break;
                     case -1: mapWithTrack.setScale(50);break;
                     case  0: mapWithTrack.setScale(100);break;
                     case  1: mapWithTrack.setScale(200);break;
                     case  2: mapWithTrack.setScale(400);break;
                  }
            }
         }
         );

      // The splitPane variable is reused. The vertical split built for the Photos tab already sits
      // inside tabPane, and this horizontal split puts the map on the left and the tabs on the
      // right.
      splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,mapPanel,tabPane);

         
      //now put everything we've created into a content pane

      java.awt.Container contentPane;
      contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout());
      contentPane.add(splitPane,"Center");
   }

   /**
    * Removes the manual drag offset (hack) from every photo marker and recomputes each marker's
    * map pixel with the current map, then repaints so the markers show at their recomputed places.
    */
   private void clearHacks ()
   {
      if (currentJourney == null || currentJourney.photo == null) return;

      for (int i = 0; i < currentJourney.photo.length; ++i)
         {
            currentJourney.photo[i].waypoint.hack = null;
            currentJourney.photo[i].waypoint.determineMapPixel(currentEdge.map);
         }

      mapWithTrack.repaint();
   }

   /**
    * Cut, Select and Deselect all act on selected photo table rows, so they are enabled or
    * disabled together.
    */
   private void photosSelected (boolean selected)
   {
      editCut.setEnabled(selected);
      select.setEnabled(selected);
      deselect.setEnabled(selected);
   }


       //'select' boolean is true if selecting, false if de-selecting
   
   private void select (boolean select)
   {
      // Every selected row, whether or not the rows are adjacent.
      int[] rows = photoTable.getSelectedRows();

      // Sets the flag that decides which photos are drawn large, joined by lines, and used to
      // bound the saved track. The table is refreshed afterwards so its Selected check boxes
      // match.
      for (int i = 0; i < rows.length; ++i)
         currentJourney.photo[rows[i]].selected=select;

      mapWithTrack.repaint();

      photoTableModel.refresh();
   }


   /**
   * <p>Called when XML data is to be loaded. The loader opens a file
   * selection dialog since no files are given.</p>
    */

   public void loadXML ()
   {loadXML(null);}

   /**
    * The loader dialog parses the files and offers a list each of maps, edges and journeys. After
    * it closes, a chosen edge replaces currentEdge, a chosen map replaces that edge's map and
    * remaps every marker, and a chosen journey replaces the track and photos. The first entry of
    * each list keeps the current item, and for it the getters return null.
    */
   public void loadXML (File[] files)
   {
          //create a XMLLoader file to preselect which information
          //in the listed XML to use

      XMLLoader loader = new XMLLoader(this, this, files);
      // Stores the current map in the loader's map table under map.id, replacing any entry already
      // held under that key.
      if (currentEdge.map != null) loader.addMap(currentEdge.map);

      boolean changed=false;
          
      // An error at this point means the chooser was cancelled, no files were chosen or a file
      // failed to parse; the loader built no lists then, so it is not shown.
      if (loader.hasError()) return;
      // The loader is modal, so this call blocks until Load or Cancel hides it.
      loader.setVisible(true);
      // Cancel takes nothing.
      if (loader.hasError()) return;

          //retrieve the selected Edge if necessary

      Edge tmpEdge = loader.getSelectedEdge();

      // The edge is taken before the map step, so a map chosen in the same load ends up on the new
      // edge.
      if (tmpEdge != null)
         {
            currentEdge = tmpEdge;
            edgeEdit.setEdge(currentEdge);
         }

          //retrieve the selected Map if necessary

      Map  tmpMap = loader.getSelectedMap();

      if (tmpMap != null)
         {
            // Waypoint and photo markers are remapped to pixels of the new map at once, because
            // painting and clicking use mapPixel as stored.
            currentEdge.map = tmpMap;
            edgeEdit.updateMap();
            if (waypoint != null)
               {for (int i = 0; i < waypoint.length; ++i) waypoint[i].determineMapPixel(tmpMap);}
            changed=true;

            if (currentJourney.photo != null)
               {for (int i = 0; i < currentJourney.photo.length; ++i) 
                  currentJourney.photo[i].waypoint.determineMapPixel(tmpMap);}

            // The map stays on the edge even when its image fails to load; only the error message
            // tells the user.
            if (!mapWithTrack.setMap(tmpMap))
               errorMessage("Cannot load map file " + tmpMap.filename,null);

            coordLabel.invalidate();
         }

          //retrieve the selected Journey if necessary
          
      Journey tmpJourney = loader.getSelectedJourney();

      if (tmpJourney != null)
         {
            currentJourney=tmpJourney;
            waypoint=null;
            changed=true;

            // Waypoints whose position falls on a pixel the map marks as deleted are removed from
            // the journey's own vector. The i-- makes the loop check the element that slid into
            // the freed index: removing index 3 of 10 moves the old index 4 to 3, which is checked
            // next.
            if (tmpJourney.getWaypoints() != null)
               {
                  java.util.Vector v = tmpJourney.getWaypoints();
                  java.awt.Point p = new java.awt.Point();
                  if (currentEdge.map != null)
                     {
                        for (int i=0; i < v.size(); ++i)
                           {
                              Waypoint wp = (Waypoint)v.elementAt(i);
                              currentEdge.map.mapGeoToPixel(wp.coord,p);
                              if (currentEdge.map.isPixelDeleted(p)) v.removeElementAt(i--);
                           }
                     }
                  // The array is copied from the filtered vector, so the table and map only show
                  // kept waypoints. This path does not call calculateWaypointDerivedValues, so x,
                  // y, speed and heading come from the loaded waypoints.
                  waypoint = new Waypoint[tmpJourney.getWaypoints().size()];
                  tmpJourney.getWaypoints().copyInto(waypoint);
                  waypointTableModel.refresh();
               }
            edgeEdit.setJourney(tmpJourney);

            photoTableModel.refresh();

            mapWithTrack.repaint();

            // Thumbnail decoding starts in the background for the new journey's photos.
            loadThumbnails();
         }

      
      // changed is set only by a new map or a new journey. The journey step above only tests
      // positions for deletion and sets no mapPixel, so this pass gives the new waypoints and
      // photos their pixels on the final map.
      if (changed && currentEdge.map != null)
         {
            if (waypoint != null)
               {for (int i = 0; i < waypoint.length; ++i) 
                  waypoint[i].determineMapPixel(currentEdge.map);
               }

            if (currentJourney.photo != null)
               {for (int i = 0; i < currentJourney.photo.length; ++i)
                  currentJourney.photo[i].waypoint.determineMapPixel(currentEdge.map);
               }
         }
   }

   /**
    * Writes one roaddb document: the current edge first, then the journey. Before it is written,
    * the journey's waypoint list is rebuilt from the loaded track, cut to the stretch around the
    * selected photos.
    */
   public void saveXML ()
   {
      File f = fileSelect("XML files", new String[]{"xml","XML"}, true);

      if (f == null) return;

      try
      {
         // PrintStream does not throw on write errors, so the checkError call after close turns
         // any failure into the IOException handled at the end.
         PrintStream p = new PrintStream(new FileOutputStream(f));
         p.println("<roaddb>");

         try
         {
            // Each part is rendered into a memory buffer and copied to the file only if toXML
            // returns, so an exception leaves no half-written element in the file. An edge that
            // fails is left out without a message.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream tmpPS = new PrintStream (baos);
            currentEdge.toXML(tmpPS,"   ");
            p.print(baos.toString());
            p.println("");
         }
         catch (Exception ignore) {};

         // After resetWaypoints, waypoints are added only when at least two photos are selected:
         // photoStart takes the first selected index and photoEnd the last one after it, so a
         // single selected photo leaves photoEnd at -1.
         currentJourney.resetWaypoints();
         {
               //search for selected photos
               
            int photoStart = -1,photoEnd = -1;

            if (currentJourney.photo != null)
               {
                  for (int i = 0; i < currentJourney.photo.length; ++i)
                     {
                        if (currentJourney.photo[i].selected)
                           {
                              if (photoStart == -1) photoStart=i;
                              else photoEnd = i;
                           }
                     }
               }
            if (waypoint != null
               &&
                  photoStart > -1 && photoEnd > -1)
               {
                     //photos are selected.
                     //just pick the bits of the the GPS track that's relevant
                 long t1 = currentJourney.photo[photoStart].waypoint.time
                       , t2 = currentJourney.photo[photoEnd].waypoint.time
                       ;
                  // Times are in milliseconds (photo times come from Date.getTime), so the window
                  // is widened by 100 seconds on each side. Example: selected photos at 1,000,000
                  // and 1,500,000 ms keep the waypoints strictly between 900,000 and 1,600,000.
                  t1 -= 100000; //keep some of the track before the first and after the last selected photo
                  t2 += 100000;
                  for (int i = 0; i < waypoint.length; ++i)
                     if (waypoint[i].time > t1 && waypoint[i].time < t2) currentJourney.addWaypoint(waypoint[i]);
               }
         }
         
         try
         {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream tmpPS = new PrintStream (baos);
            currentJourney.toXML(tmpPS,"   ");
            p.print(baos.toString());
         }
         catch (Exception e) { errorMessage("Error saving the journey to " + f.getName(),e);}
         
         p.println("</roaddb>");
         p.close();
         if (p.checkError()) throw new IOException();
      }
      catch (IOException ex)
         {
            errorMessage("Error saving " + f.getName(),ex);
         }
   }

   public void loadVertices ()
   {
      File f = fileSelect("XML files", new String[]{"xml","XML"});

      if (f == null) return;

      loadVertices(f);
   }

   /**
    * Builds one Vertex for each vertex element anywhere in the parsed document. The new array
    * replaces the old one before parsing starts, so one malformed element leaves vertex null. A
    * file with no vertex elements keeps the previous vertices.
    */
   public void loadVertices (File file)
   {
      try
         {
            parser.parse(file.getCanonicalPath());
         }
      catch (Exception e)
         {
            errorMessage("Cannot open or parse file.",e); return;
         }
         
      NodeList nl;
      nl =  parser.getDocument().getElementsByTagName("vertex");

      int len = nl.getLength();
      if (len > 0)
         {
            vertex = new Vertex[len];
            for (int i = 0; i < len; ++i)
               {
                  try
                     {
                        vertex[i] = new Vertex(nl.item(i));
                     }
                  catch (ParseException px)
                     {
                        errorMessage("Format error in file.", px);
                        vertex = null;
                        return;
                     }
               }
                 
            System.out.println("" + len + " vertices read from " + file);

                 //now sort array by id

            java.util.Arrays.sort(vertex,new java.util.Comparator()
               {
                  public int compare (Object o1,Object o2)
                     {return ((Vertex)o1).id.compareTo(((Vertex)o2).id);}
               }
               );
                  
            vertexTableModel.refresh();

            // The edge editor gets the new array, since it still holds the one it was given
            // before.
            edgeEdit.setVertexArray(vertex);
         }
      else errorMessage("File does not contain vertex data.", null);
   }

   public void loadTrack ()
   {
      File f = fileSelect();

      if (f == null) return;

      loadTrack(f);
   }

   /**
    * Each line of the file is parsed into one Waypoint. Lines that fail are counted and skipped,
    * and the counts are shown only if any line failed. The good waypoints replace the whole track,
    * are sorted by time and get their derived values before the view, the table and the edge
    * editor refresh.
    */
   public void loadTrack (File f)
   {
      java.util.Vector v = new java.util.Vector();


      BufferedReader br;

      int goodCount=0,errorCount=0;

      try
      {
         br = new BufferedReader(new FileReader(f));
      }
      catch (Exception ex)
         {errorMessage("Cannot open file.",ex); return;}
      try
      {
         for (String line; (line=br.readLine()) != null;)
            try
               { 
                  Waypoint wp = new Waypoint(line);
                  v.add(wp);
                  // Map pixels are computed while loading, so the map can draw the new track
                  // without another pass.
                  if (currentEdge.map != null)
                     wp.determineMapPixel(currentEdge.map);
                  ++goodCount;
               }
            catch (ParseException px)
               {++errorCount;}
         br.close();
      }
      catch (IOException ex)
         {errorMessage("Error reading file.",ex); return;}

      if (errorCount != 0)
         {
            StringBuffer sb = new StringBuffer();
            sb.append(goodCount);
            sb.append(" lines parsed ok; ");
            sb.append(errorCount);
            sb.append(" lines with errors");

            javax
               .swing
               .JOptionPane
               .showMessageDialog
                  (getContentPane()
                  ,sb.toString()
                  ,"Parse result"
                  ,javax.swing.JOptionPane.INFORMATION_MESSAGE
                  );
         }

      waypoint = new Waypoint[v.size()];
      v.copyInto(waypoint);

          //now sort the array by timestamp

      java.util.Arrays.sort(waypoint,
         new java.util.Comparator()
            {
            // Compares the long times directly instead of returning their difference, which cast
            // to int could overflow for times far apart.
            public int compare (Object o1,Object o2)
               {
                  return ((Waypoint)o1).time 
                     <   ((Waypoint)o2).time 
                     ?   -1
                     :  ((Waypoint)o1).time
                     >  ((Waypoint)o2).time
                     ?  1
                     :  0
                     ;

               }
            }
         );

      // Must follow the sort, because speed and heading are computed between neighbouring entries
      // of the array.
      calculateWaypointDerivedValues();
      mapWithTrack.repaint();
      waypointTableModel.refresh();

      edgeEdit.updateJourney();
   }

   /**
   *  <p>Calculates the values derived from the loaded waypoint track:
   *  local metric coordinates, speed and heading of each waypoint.</p>
   */

   private void calculateWaypointDerivedValues ()
   {
         //determine min and max latitude and longitude values
         //from the currently loaded waypoint data

      minLat=java.lang.Double.MAX_VALUE;

      // Starting from the opposite extremes lets the first waypoint set all four bounds; with no
      // waypoints they stay at these extremes.
      maxLat=-java.lang.Double.MAX_VALUE;
      minLong=java.lang.Double.MAX_VALUE;
      maxLong=-java.lang.Double.MAX_VALUE;

      for (int i = 0; i < waypoint.length; ++i)
         {
            if (waypoint[i].coord.x > maxLong) maxLong = waypoint[i].coord.x;
            if (waypoint[i].coord.y > maxLat) maxLat = waypoint[i].coord.y;
            if (waypoint[i].coord.x < minLong) minLong = waypoint[i].coord.x;
            if (waypoint[i].coord.y < minLat) minLat = waypoint[i].coord.y;
         }

      // 111120 is taken as metres per degree of latitude. A degree of longitude shrinks with the
      // cosine of the track's middle latitude: at 60 degrees the cosine is 0.5, so a degree of
      // longitude counts 55,560 metres.
      double meterPerDegreeLatitude = 111120;
      double meterPerDegreeLongitude = meterPerDegreeLatitude * Math.cos (Math.toRadians((maxLat+minLat)/2.0));

      for (int i = 0; i < waypoint.length; ++i)
         {
            Waypoint wp = waypoint[i];
            // x grows east from minLong and y grows south from maxLat, in whole metres, so the
            // origin is the track's north-west corner and y runs downward as in image coordinates.
            wp.x = (int)((wp.coord.x-minLong) * meterPerDegreeLongitude);
            wp.y = (int)((maxLat-wp.coord.y) * meterPerDegreeLatitude);

            if (i > 0)
               {
                  Waypoint wpPrev = waypoint[i-1];
                  int deltaX = wp.x - wpPrev.x, deltaY = wp.y - wpPrev.y;
                  double distance = Math.sqrt(deltaX*deltaX + deltaY*deltaY);
                  // Speed is metres divided by elapsed milliseconds, times 3600, which is km/h:
                  // 100 m in 10,000 ms gives 100 * 3600 / 10000 = 36. Equal timestamps give 0
                  // instead of a division by zero.
                  if (wp.time == wpPrev.time) wp.speed=0;
                  else wp.speed = (int)(distance * 3600/*60 * 60*/ / (wp.time - wpPrev.time));

                  // A step of no distance has heading 0; this also keeps distance non-zero before
                  // it is divided by below.
                  if (distance == 0) wp.heading=0;
                  else
                  {
                       // -deltaY is the northward part of the step, so acos gives the angle from
                       // north, 0 to 180 degrees, and a westward step (deltaX < 0) is mirrored to
                       // 360 minus that. Example: due east (deltaX 10, deltaY 0) gives 90, due
                       // south (deltaY 10) gives 180, due west gives 270.
                       double radAngle = Math.acos(-deltaY/distance);
                     if (deltaX < 0) radAngle = 2 * Math.PI - radAngle;
                     wp.heading = (int)(Math.toDegrees(radAngle));
                 
                     if (wp.heading < 0) wp.heading+=360;
                  }
               }

         }

         if (waypoint.length > 1)
            {
               // The first waypoint has no predecessor, so it takes the second one's heading and
               // speed.
               waypoint[0].heading = waypoint[1].heading;
               waypoint[0].speed = waypoint[1].speed;
            }
         // Each speed is averaged with the next one's, which has not been averaged yet at that
         // point, and the last waypoint keeps its own. Example: speeds 30, 40, 50 become 35, 45,
         // 50.
         for (int i = 0; i < waypoint.length-1; ++i)
            waypoint[i].speed = (waypoint[i].speed + waypoint[i+1].speed)/2;


      edgeEdit.updateMap();
   }

   /**
   * <p>Open a file selection dialog filtering for file extensions ".jpg"
   * and ".JPG" and then execute jhead on each of the resulting selected
   * files to work out the time the photo was taken.</p>
   */

   public void loadPhotos()
   {
      // The chooser opens in the working directory and allows several files. Directories pass the
      // filter so the user can move into them.
      javax.swing.JFileChooser fc = new JFileChooser (new File(System.getProperty("user.dir")));

      fc.setMultiSelectionEnabled(true);
      fc.setFileFilter
         (new javax.swing.filechooser.FileFilter()
          {
           public boolean accept (File f)
               { return f.isDirectory() || f.getName().endsWith(".jpg") || f.getName().endsWith(".JPG");}
            public String getDescription()
               {
                  return "Jpeg image files";
               }
          }
          );

      if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

      loadPhotos(fc.getSelectedFiles());
   }
   

   /**
   * <p>Runs jhead on each of the given files in a background thread,
   * aligns the resulting photos with the track and makes them the
   * photos of the current journey.</p>
   */

   public void loadPhotos (final File[] list)
   {
      // Fetched once for the worker thread, which starts one jhead process per file with it.
      final Runtime r = Runtime.getRuntime();

      final ProgressMonitor ppm = new ProgressMonitor
         (this 
         ,"Analyzing photos"
         ,""
         ,0
         ,list.length
         );
      // The monitor appears only if the work looks like taking more than a second. Its range is 0
      // to the file count, and progress is set to the file index before each file.
      ppm.setMillisToDecideToPopup(1000);


      // Both items stay disabled while the worker runs, so a second load can't start and time
      // correction can't open before the photos exist; the thread enables them again at the end.
      loadPhotos.setEnabled(false);
      photoLocation.setEnabled(false);

      new Thread(new Runnable()
      {
            public void run()
            {
               Photo photo[] = new Photo[list.length];
               String[] command = new String[2];
               SimpleDateFormat
                  sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");  //format of the jhead date output

               // The command is passed as an array, so a file name with spaces reaches jhead as
               // one argument. command[1] is overwritten for each file.
               command[0] = "jhead";

                  // For each file, the first output line starting with "Date/Time " gives the
                  // capture time: the text after its first 15 characters is parsed with the
                  // pattern above into milliseconds. A file without such a line keeps whatever
                  // time a new Photo has.
                  for (int i = 0 ; i < list.length; ++i)
                  {
                     final Process process;
                     photo[i] = new Photo();
                     try
                     {
                           photo[i].filename =list[i]
                              .getCanonicalPath();
                        command[1] = photo[i].filename;
                        ppm.setProgress(i);
                        ppm.setNote("jhead " +  photo[i].filename);
                        process = r.exec(command);

                        BufferedReader jheadOutput = new BufferedReader
                           (new java.io.InputStreamReader(process.getInputStream()));
                        String line;
                        while ((line = jheadOutput.readLine()) != null)
                           if (line.startsWith("Date/Time "))
                              {
                                 photo[i].time =
                                    sdf.parse(line.substring(15),new ParsePosition(0)).getTime();
                                 break;
                              }
                        jheadOutput.close();
                     }
                     catch (IOException px)
                     {
                        // If jhead can't be started or read, the whole load stops here: the photos
                        // analysed so far are dropped and currentJourney keeps its old photos.
                        errorMessage("Error executiong jhead subprocess",px);
                        loadPhotos.setEnabled(true);
                              //photoLocation stays disabled since loading failed
                        return;
                     }

                     // Waiting for jhead to exit before the next file keeps only one subprocess
                     // running at a time; an interrupt just moves on to the next file.
                     try { process.waitFor(); } catch (InterruptedException ix) {}
                  }
               ppm.close();

               // Alignment runs on the local array before it becomes currentJourney.photo, so when
               // a track is loaded, the table and map only see photos whose waypoints are already
               // set.
               alignPhotosWithTrack(photo);

               currentJourney.photo = photo;

               edgeEdit.updateJourney();
               photoTableModel.refresh();
               // The map is repainted only in photo mode, the only mode that draws every photo.
               if (mode == JourneyMaker.MODE_PHOTO) mapWithTrack.repaint();

               loadPhotos.setEnabled(true);
               photoLocation.setEnabled(true);

               loadThumbnails();
            }
      }
      ).start();
   }

   public void loadThumbnails ()
   {
      // The thread works on the photos of this moment, which a cut or a new journey may replace.
      final Photo[] photo = currentJourney.photo;
      if (photo == null) return;
         //run the thumbnails in another thread since the jpeg decoding can be slow
      Thread t;
      (t=new Thread(new Runnable() 
         {
            public void run ()
               {
                  // Decodes the photos one by one at minimum thread priority, and redraws the
                  // photo table after each one while the photo tab is active.
                  for (int i = 0; i < photo.length; ++i)
                     {
                        photo[i].generateThumbnail();
                        if (mode == MODE_PHOTO) photoTable.repaint();
                     }
               }
         }))
         .setPriority(Thread.MIN_PRIORITY);

      t.start();
   }

   private void editCut ()
      {
         // Every selected row is cut, whether or not the rows are adjacent. With 10 photos and rows
         // 3 and 5 selected, the other 8 are kept in their order.
         int[] rows = photoTable.getSelectedRows();
         int num = rows.length;
         // Cutting every row sets the array to null, which the table and map treat as no photos,
         // and disables time correction, whose dialog needs a first and last photo.
         if (num == currentJourney.photo.length)
            {
               currentJourney.photo = null;
               photoLocation.setEnabled(false);
            }
         else
            {
               Photo[] p = new Photo[currentJourney.photo.length-num];
               // rows is in ascending order, so the next row to cut is always rows[cut].
               for (int i = 0, cut = 0, kept = 0; i < currentJourney.photo.length; ++i)
                  if (cut < num && rows[cut] == i) ++cut;
                  else p[kept++] = currentJourney.photo[i];
               currentJourney.photo=p;
            }

          // The table is refreshed after the array swap, so its row count matches the new array.
          photoTableModel.refresh();
          if (mode == MODE_PHOTO) mapWithTrack.repaint();

          edgeEdit.updateJourney();
      }

   /**
   * <p>Show a dialog that allows adjustment of the time correction
   * for the photos <i>currently loaded</i> and re-map their location
   * against the current waypoint data.</p>
   * <p>This sets the Journey.timeCorrection value, which is used
   * when aligning the photos with the GPS track.</p>
   */

   public void photoLocationMapping()
   {
      // The dialog's range runs from the photos to the track, so it needs both.
      if (waypoint == null || waypoint.length == 0)
         {errorMessage("No GPS track loaded.",null); return;}
      // The dialog is modal. After it closes, a changed value is stored in milliseconds and the
      // photos are realigned; Cancel or an unchanged value leaves them as they were.
      PhotoLocationAdjustmentDialog dialog = new PhotoLocationAdjustmentDialog(this,this);
      dialog.setVisible(true);

      if (!dialog.isCancelled() && dialog.getValue() != currentJourney.timeCorrection)
         {
            currentJourney.timeCorrection = dialog.getValue();
            alignPhotosWithTrack();
            
         }

      edgeEdit.updateJourney();
   }

   /**
   * Aligns the photos of the current journey with the track and
   * updates the photo table and map.
   */

   private void alignPhotosWithTrack()
      {
         alignPhotosWithTrack(currentJourney.photo);
         photoTableModel.refresh();
         if (mode == JourneyMaker.MODE_PHOTO) mapWithTrack.repaint();

      }
   /**
   * Assumes that the metrics have already been determined for the waypoints
   * in the currently loaded track. This then synthesizes a new waypoint
   * for each photo's exact timing by interpolating between the
   * neighbouring track waypoints.
   * <P>
   * A new Waypoint object is created for each photo and set on the
   * Photo object here.
   *</p>
   */

   private void alignPhotosWithTrack(Photo[] photo)
      {
         // Without photos or a track there is nothing to align, and the photos keep the waypoints
         // they have.
         if (photo == null) return;
          
         if (waypoint == null) return;
               
         for (int i = 0; i < photo.length; ++i)
            {
               Waypoint w1,w2;
               Waypoint wNew;
               wNew = new Waypoint();

               // The target time is the camera time shifted by the journey's correction in
               // milliseconds; a correction of -30000 places every photo 30 seconds earlier on the
               // track.
               wNew.time = photo[i].time + currentJourney.timeCorrection;
               // Finds the first waypoint from index 1 on that is not earlier than the target,
               // stopping at the last index, so w1 and w2 are neighbours in the time-sorted track.
               // A time before the track picks the first pair and one after it the last pair.
               int w = 1;
               while (w < waypoint.length - 1 && waypoint[w].time < wNew.time) ++w;

               w1 = waypoint[w-1];
               w2 = waypoint[w];

               // ratio is the fraction of the way from w1 to w2 in time, e.g. 0.25 when the target
               // lies a quarter of the interval after w1. Outside the track it falls below 0 or
               // above 1, so the position is extrapolated along the end segment.
               double ratio = ((double)(wNew.time-w1.time))/((double)(w2.time-w1.time));

               wNew.coord = new Point2D.Double
                     (w1.coord.x + (w2.coord.x-w1.coord.x)*ratio
                     ,w1.coord.y + (w2.coord.y-w1.coord.y)*ratio
                     );
               // The metric x and y use the same ratio, truncated to int: w1.x 100, w2.x 150 and
               // ratio 0.3 give 100 + 15 = 115.
               wNew.x = w1.x + (int)((w2.x-w1.x)*ratio);
               wNew.y = w1.y + (int)((w2.y-w1.y)*ratio);
               wNew.speed = w1.speed + (int)((w2.speed-w1.speed)*ratio);
                    //heading is taken from the following GPS waypoint
               wNew.heading = w2.heading;

               // The map pixel is recomputed because painting and clicking use mapPixel rather
               // than coord.
               if (currentEdge.map != null) wNew.determineMapPixel(currentEdge.map);
               // Every call gives each photo a new Waypoint, so a drag offset set on the old
               // waypoint does not carry over.
               photo[i].waypoint = wNew;
            }

      }

   /**
    * Opens the window first, then goes through the arguments in order. -v loads a vertex file and
    * -t a track file, with the name attached (-vfile.xml) or as the next argument (-v file.xml); a
    * bare -v or -t as the last argument is ignored. Every other argument is kept as an XML file.
    */
   public static void main(String[] args)
      {
         JourneyMaker app = new JourneyMaker();
         app.setVisible(true);
         
         java.util.Vector v = new java.util.Vector();

         for (int i=0; i < args.length; ++i)
            {
                  //handle special command line switches for loading vertices
                  //or full track information for the GPS

               if (args[i].startsWith("-v"))
                  {
                     String filename=null;
                     if (args[i].length() == 2 && i < args.length - 1)
                        filename=args[++i];
                     else if (args[i].length() > 2)
                        filename=args[i].substring(2);
                     if (filename!=null) app.loadVertices(new File(filename));
                  }
                  else if (args[i].startsWith("-t"))
                     {
                        String filename=null;
                        if (args[i].length() == 2 && i < args.length - 1)
                           filename=args[++i];
                        else if (args[i].length() > 2)
                           filename=args[i].substring(2);
                        if (filename!=null) app.loadTrack(new File(filename));
                     }
                 else
                  v.addElement(new File(args[i]));

            }
         // The XML files are loaded together after all vertex and track files, whatever their
         // order on the command line, so the loader's vertex table already holds the vertices
         // loaded by -v.
         if (!v.isEmpty())
            {
               File[] f = new File[v.size()];
               v.copyInto(f);
               app.loadXML(f);
            }
      }



     /**Class to render the map with the GPS track on top of it*/

   static class MapWithTrack extends JPanel
   {

      /**The map currently shown*/

      private Map map;

      /**
       * wideStroke draws the line of the edge arrow and plainStroke switches back to normal width
       * for its arrowhead.
       */
      private BasicStroke dashedStroke;
      private BasicStroke wideStroke;
      private BasicStroke plainStroke;

      /**The map of the area in the form of an ImageIcon*/

      private ImageIcon mapImageIcon;


      /**
       * The outer frame, whose mode, waypoint array, current journey, tables and coordinate label
       * this view reads and changes directly.
       */
      private final JourneyMaker journeyMaker;

      /**
       * <p>Scale factor. Multiply with original size to get scaled size.</p>
       */

      private double scale;

         //these members keep track of the currently selected marker
         //whenever the mouse is down, it's interesting to keep track of
         //_where_ it was so that dragging markers can be done etc.

         /**The current index in the row indata of the currently selected marker*/

      private int mouseSelectIndex;

         /**The curent position that was mouse-selected*/

      private Point mouseSelectPosition;

      /**
       * Holds the clicked marker's hack at mouse press, or null if it had none; mouseMove adds the
       * scaled drag distance to it.
       */
      private Point currentHack;

      /**
       * Presses, releases and exits go to the handlers below. Drags and plain moves both go to
       * mouseMove, which drags a held photo marker and also updates the coordinate label.
       */
      public MapWithTrack(JourneyMaker journeyMaker)
         {
            this.journeyMaker = journeyMaker;
            map = null;
            dashedStroke = new BasicStroke
               (1
               ,BasicStroke.CAP_SQUARE
               ,BasicStroke.JOIN_MITER
               ,10f
               ,new float[]{3f,3f}
               ,0f
               );
         
            wideStroke = new BasicStroke(4);
            plainStroke = new BasicStroke();
         
            mapImageIcon = null;
            scale = 1;
            mouseSelectIndex = -1;
            mouseSelectPosition = null;
            currentHack= null;

            addMouseListener(new java.awt.event.MouseAdapter()
               {
                  public void mousePressed(MouseEvent event)
                     {mousePress(event.getPoint()                           ,(event.getModifiers() & MouseEvent.SHIFT_MASK) != 0);}
                  public void mouseReleased(MouseEvent event)
                     {mouseRelease(event.getPoint());}
                  public void mouseExited(MouseEvent event)
                     {mouseExit();}
               }
               );

            addMouseMotionListener(new java.awt.event.MouseMotionAdapter()
               {
                  public void mouseDragged(MouseEvent event)
                     {mouseMove(event.getPoint());}
                  public void mouseMoved (MouseEvent event)
                     {mouseMove(event.getPoint());}
               }
            );
         }

         /**Needs to be called when a new map is loaded.*/
         
         public boolean setMap (Map m)
         {
             this.map = m;

             // A draft image file takes precedence over the map's main image when one is named.
             String fileName = m.draftfilename!=null?m.draftfilename:m.filename;

             // The loop spins until the icon leaves the LOADING state, so the method returns only
             // after the image has loaded or failed. false reports an image that did not complete;
             // the map and icon are replaced either way.
             mapImageIcon = new ImageIcon(fileName);
             while (mapImageIcon.getImageLoadStatus()==java.awt.MediaTracker.LOADING) ;
             if (mapImageIcon.getImageLoadStatus()!=java.awt.MediaTracker.COMPLETE) 
                return false;

             invalidate();   //map has changed!
             repaint();
             return true;
         }

         /**
          * <p>Returns the index of the waypoint or photo marker at the
          * given point, or -1 if there is none.</p>
          */

         private int findClickedPointIndex (Point p)
            {
               // The hit box is built in unscaled map pixels: the click is moved 3 screen pixels
               // up and left and divided by scale, and the side is 1.5 dots divided by scale, at
               // least 2. At scale 2 a click at (103,53) gives a box at (50,25) with side 3,
               // tested against each marker's mapPixel.
               Rectangle rect = new Rectangle
               ((int)((p.x-3)/scale),(int)((p.y-3)/scale),(int)Math.max(2,dotSize*1.5/scale),(int)Math.max(2,dotSize*1.5/scale));

               // Only track and photo mode have markers to pick. The first hit in array order
               // wins, and the other modes return -1.
               if (journeyMaker.mode == JourneyMaker.MODE_TRACK)
                  {
                     if (journeyMaker.waypoint == null)
                        return -1;
                     for (int i = 0; i < journeyMaker.waypoint.length; ++i)
                        if (rect.contains(journeyMaker.waypoint[i].mapPixel))
                           return i;
                  }
               else if (journeyMaker.mode == JourneyMaker.MODE_PHOTO)
                  {
                     if (journeyMaker.currentJourney.photo == null) return -1;
                     for (int i = 0; i < journeyMaker.currentJourney.photo.length; ++i)
                        if (rect.contains(journeyMaker.currentJourney.photo[i].waypoint.mapPixel))
                           return i;
                  }

               return -1;
            }
               
         final void mousePress (Point p, boolean shiftDown)
            {
               // In photo mode without photos, the method returns before any grab state changes.
               if (journeyMaker.mode == MODE_PHOTO && journeyMaker.currentJourney.photo == null) return;

               mouseSelectIndex = findClickedPointIndex(p);
               if (mouseSelectIndex > -1 && journeyMaker.mode == MODE_PHOTO)
                  {
                     Waypoint w = journeyMaker.currentJourney.photo[mouseSelectIndex].waypoint;
                     // Repaints the 10 by 10 area around the grabbed marker so it is drawn red,
                     // since paintComponent marks the marker at mouseSelectIndex that way in photo
                     // mode.
                     repaint
                        ((int)(w.mapPixel.x * scale)-5
                        ,(int)(w.mapPixel.y * scale)-5
                        ,10
                        ,10
                        );

                     currentHack = w.hack;
                  }
               else currentHack = null;

               // The press point is the anchor that the drag distance is measured from.
               mouseSelectPosition = p;
            }

         public void mouseMove (Point p)
            {
               // While a photo marker is held, the old area is repainted, the offset becomes the
               // mouse distance from the press point in map pixels plus currentHack, and the
               // marker's pixel is recomputed and its new area repainted. At scale 2 with no
               // earlier offset, dragging 20 screen pixels right gives hack (10,0).
               if (mouseSelectIndex > -1 && journeyMaker.mode == MODE_PHOTO)
                  {
                     Waypoint w = journeyMaker.currentJourney.photo[mouseSelectIndex].waypoint;

                     repaint
                        ((int)(w.mapPixel.x * scale)-5
                        ,(int)(w.mapPixel.y * scale)-5
                        ,10
                        ,10
                        );

                     int x = (int)((p.x-mouseSelectPosition.x) / scale);
                     if (currentHack
                        !=
                        null)
                        x += currentHack.x;

                     int y = (int)((p.y-mouseSelectPosition.y) / scale);
                     if (currentHack
                        !=
                        null)
                        y += currentHack.y;

                     // An existing hack Point is updated in place; otherwise a new one is attached
                     // to the waypoint.
                     if (w.hack
                        !=
                        null)
                        {
                           w.hack.x=x;
                           w.hack.y=y;
                        }
                     else
                        {
                           w.hack=new Point(x,y);
                        }
                     w.determineMapPixel(journeyMaker.currentEdge.map);

                     repaint
                        ((int)(w.mapPixel.x * scale)-5
                        ,(int)(w.mapPixel.y * scale)-5
                        ,10
                        ,10
                        );
                  }

               // The label shows the geographic position under the mouse, obtained from the
               // inverse of the map's transform. Any failure, such as a transform that can't be
               // inverted or no map yet, is caught and the label keeps its old text.
               java.awt.geom.Point2D.Double p1 = new java.awt.geom.Point2D.Double();
               Waypoint w = new Waypoint();
               w.coord = new Point2D.Double();


               try
                  {
                     map.getTransform().inverseTransform(p,p1);
                     w.coord.y = p1.y;
                     w.coord.x = p1.x;
                     journeyMaker.coordLabel.setText(w.prettyLatitude() + " " + w.prettyLongitude());
                     journeyMaker.coordLabel.repaint();
                  } catch (Exception x) {}
            }

         public void mouseExit()
            {
               journeyMaker.coordLabel.setText(" ");
               journeyMaker.coordLabel.invalidate();
            }

         public void mouseRelease (Point p)
            {
               // After a marker was picked, releasing selects its row in the current mode's table,
               // which repaints through that table's selection listener. The grab ends on every
               // release.
               if (mouseSelectIndex > -1)
                  {
                     (journeyMaker.mode==MODE_TRACK?journeyMaker.waypointTable:journeyMaker.photoTable).setRowSelectionInterval(mouseSelectIndex,mouseSelectIndex);
                     if (journeyMaker.mode == MODE_PHOTO)
                        {
                           Waypoint w = journeyMaker.currentJourney.photo[mouseSelectIndex].waypoint;
                           repaint
                              ((int)(w.mapPixel.x * scale)-5
                              ,(int)(w.mapPixel.y * scale)-5
                              ,10
                              ,10
                              );
                        }
                  }
               mouseSelectIndex = -1;
            }

         public void setScale (int percentage)
            {
               // The percentage becomes a factor, 200 giving 2.0. invalidate lets the scroll pane
               // take up the new preferred size.
               scale = percentage/100.0;
               invalidate();
               repaint();
            }
         public void paintComponent(java.awt.Graphics g) 
         {
            // cursor marks the selected table row and grab the marker held by the mouse; -1 means
            // none, and both are set while the markers are walked.
            int cursorX=-1
               , cursorY=-1
               , grabX=-1 
               , grabY=-1
               ;
            super.paintComponent(g);  
            
            if (mapImageIcon != null)
            {
               Color c = journeyMaker.mode == JourneyMaker.MODE_TRACK ? Color.green : Color.yellow;

                 //1st paint the background map image...

               g.drawImage(mapImageIcon.getImage(),0,0,(int)(map.size.width*scale+0.5),(int)(map.size.height*scale+0.5),mapImageIcon.getImageObserver());

               // Photo mode draws in two passes: first unselected photos as small grey dots and
               // black lines joining consecutive selected photos, then every selected photo as a
               // large yellow dot, so lines never cover the selected markers.
               if (journeyMaker.mode == MODE_PHOTO)
                  {
                     Photo[] photo = journeyMaker.currentJourney.photo;
                     if (photo == null) return;
                     int x1,y1,x2=0,y2=0;
                     int row = journeyMaker.photoTable.getSelectedRow();


                     for (int i = 0; i < photo.length; ++i)
                        {
                           // A photo without a map pixel ends painting here, skipping the later
                           // markers and the cursor and grab dots.
                           if (photo[i].waypoint.mapPixel == null) return;
                           x1=(int)(photo[i].waypoint.mapPixel.x*scale+0.5);
                           y1=(int)(photo[i].waypoint.mapPixel.y*scale+0.5);
                           if (photo[i].selected == false)
                              {
                                 g.setColor(Color.gray);
                                 g.fillOval(x1-dotSize/2,y1-dotSize/2,dotSize,dotSize);
                              }

                           // x2 and y2 still hold the previous photo's position, so the line joins
                           // photo i-1 to photo i only when both are selected.
                           if (i > 0 && photo[i].selected && photo[i-1].selected)
                              {
                                 g.setColor(Color.black);
                                 g.drawLine(x1,y1,x2,y2);
                              }
            
                        
                           x2 = x1; y2=y1;
                           if (i == row) {cursorX=x1;cursorY=y1;}
                           if (i == mouseSelectIndex) {grabX=x1;grabY=y1;}
                        }

                     for (int i = 0; i < photo.length; ++i)
                        {
                           if (photo[i].selected)
                              {
                                 x1=(int)(photo[i].waypoint.mapPixel.x*scale+0.5);
                                 y1=(int)(photo[i].waypoint.mapPixel.y*scale+0.5);
         
                                 g.setColor(Color.black);
                                 g.fillOval(x1-dotSize,y1-dotSize,dotSize*2,dotSize*2);
                                 g.setColor(Color.yellow);
                                 g.fillOval(x1-dotSize+1,y1-dotSize+1,dotSize*2-2,dotSize*2-2);
                              }
                        }
                  }
               else if (journeyMaker.mode == MODE_TRACK)
                  {
                     // Track mode joins all waypoints in order with black lines, then draws each
                     // one as a green dot on top.
                     if (journeyMaker.waypoint == null) return;

                     int x1,y1,x2=0,y2=0;
                     int row = journeyMaker.waypointTable.getSelectedRow();

                     for (int i = 0; i < journeyMaker.waypoint.length; ++i)
                        {
                           if (journeyMaker.waypoint[i].mapPixel == null) return;
                           x1=(int)(journeyMaker.waypoint[i].mapPixel.x*scale+0.5);
                           y1=(int)(journeyMaker.waypoint[i].mapPixel.y*scale+0.5);
                           
                           if (i > 0)
                              {
                                 g.setColor(Color.black);
                                 g.drawLine(x1,y1,x2,y2);
                              }
            
                        
                           x2 = x1; y2=y1;
                           if (i == row) {cursorX=x1;cursorY=y1;}
                        }

                     for (int i = 0; i < journeyMaker.waypoint.length; ++i)
                        {
                           x1=(int)(journeyMaker.waypoint[i].mapPixel.x*scale+0.5);
                           y1=(int)(journeyMaker.waypoint[i].mapPixel.y*scale+0.5);
         
                           g.setColor(Color.black);
                           g.fillOval(x1-dotSize,y1-dotSize,dotSize*2,dotSize*2);
                           g.setColor(Color.green);
                           g.fillOval(x1-dotSize+1,y1-dotSize+1,dotSize*2-2,dotSize*2-2);
                        }
                  }

               if (cursorX > -1) //mark the selected row with a blue dot
                  {
                     g.setColor(Color.blue);
                     g.fillOval(cursorX-dotSize+1,cursorY-dotSize+1,dotSize*2-2,dotSize*2-2);
                  }
             
               // The held marker is drawn red over everything else; only the photo loop records
               // it.
               if (grabX > -1)
                  {
                     g.setColor(Color.red);
                     g.fillOval(grabX-dotSize+1,grabY-dotSize+1,dotSize*2-2,dotSize*2-2);
                  }


               // Edge mode joins the first and the last selected photo with a wide line and an
               // arrowhead drawn by GraphUtil, from the lower index to the higher one, and needs
               // at least two selected photos.
               if (journeyMaker.mode == MODE_EDGE && journeyMaker.currentJourney.photo != null)
                  {
                     int k1=-1,k2=-1;
                     for (int i = 0; i < journeyMaker.currentJourney.photo.length; ++i)
                        if (journeyMaker.currentJourney.photo[i].selected)
                           if (k1 == -1) k1 = i; else k2 = i;

                     if (k1 > -1 && k2 > -1)
                        {
                           Point p1 = new Point(journeyMaker.currentJourney.photo[k1].waypoint.mapPixel);
                           Point p2 = new Point(journeyMaker.currentJourney.photo[k2].waypoint.mapPixel);

                           // Copies of the map pixels are scaled to screen pixels here, so the
                           // waypoints themselves stay unchanged.
                           scale(p1);
                           scale(p2);

                           ((java.awt.Graphics2D)g).setStroke(wideStroke);
                           g.drawLine(p1.x,p1.y,p2.x,p2.y);

                           ((java.awt.Graphics2D)g).setStroke(plainStroke);
                           GraphUtil.fill_arrowhead((java.awt.Graphics2D)g,p1.x,p1.y,p2.x,p2.y,30,30,0.8);
                           g.setColor(Color.black);
                           g.fillOval(p1.x-dotSize,p1.y-dotSize,dotSize*2,dotSize*2);
                           g.fillOval(p2.x-dotSize,p2.y-dotSize,dotSize*2,dotSize*2);
                           g.setColor(Color.yellow);
                           g.fillOval(p1.x-dotSize+1,p1.y-dotSize+1,dotSize*2-2,dotSize*2-2);
                           g.fillOval(p2.x-dotSize+1,p2.y-dotSize+1,dotSize*2-2,dotSize*2-2);
                        }
                  }
            }
         }

         /**
          * Rounds half up for positive values: at scale 0.5, x = 5 gives 2.5 + 0.5 = 3.
          */
         private void scale (Point p)
            {
               p.x = (int)(p.x * scale + 0.5);
               p.y = (int)(p.y * scale + 0.5);
            }
         public Dimension getPreferredSize()
            {
               // A fixed 200 by 200 before any map image exists; otherwise the map size times
               // scale, rounded, which the scroll pane uses as the area to scroll over.
               return mapImageIcon == null ? new Dimension(200,200) : new Dimension((int)(map.size.width*scale+0.5),(int)(map.size.height*scale+0.5));
            }
      }


         //table model for the waypoint table

      private static class WaypointTableModel extends ReadOnlyTableModel
      {

         /**
          * These formatting helpers are reused for every Time cell, so no objects are made per
          * cell; format fills timeStringBuffer and that buffer is returned as the cell value.
          */
         private SimpleDateFormat
            timeFmt;

         private FieldPosition
            zero;

         private Date dateObject;

         private StringBuffer
            timeStringBuffer;
         
         private final JourneyMaker journeyMaker;

         private WaypointTableModel(JourneyMaker journeyMaker)
            {
               this.journeyMaker = journeyMaker;
               timeFmt = new SimpleDateFormat("HH:mm:ss");
               zero = new FieldPosition(0);
               dateObject=new Date();
               timeStringBuffer = new StringBuffer();
            }


         /**
          * The classes match what getValueAt returns for Index, Speed and Heading, so those
          * columns get number renderers.
          */
         public Class getColumnClass (int columnIndex)
            {
               switch (columnIndex)
                  {
                     case 0: 
			return Integer.class;
                     case 1: case 2: case 3: 
			return String.class;
                     case 4: case 5: 
			return Integer.class;
                  }
			return null;
            }

         /**Return the number of columns*/
         
         public int getColumnCount()
            {
               return 6;
            }
            
          /**Return the proper column name for each column*/
          
         public String getColumnName (final int columnIndex)
            {
               switch (columnIndex)
                  {
                     case 0: return "Index";
                     case 1: return "Time"; 
                     case 2: return "Latitude"; 
                     case 3: return "Longitude";
                     case 4: return "Speed";
                     case 5: return "Heading";
                  }
               return null;
            }

          /**Return the number of waypoints as the number of rows*/
          
         public int getRowCount()
            {
               return  journeyMaker.waypoint== null ? 0 : journeyMaker.waypoint.length;
            }
            
          /**Return the value for each cell*/
          
         public Object getValueAt (int rowIndex, int columnIndex)
            {
               // Rows index the waypoint array directly, so after loadTrack's sort row 0 is the
               // earliest waypoint; Index shows it counted from 1.
               Waypoint waypoint = journeyMaker.waypoint[rowIndex];
               switch (columnIndex)
                  {
                     case 0:                   
                        return new Integer(rowIndex+1);
                     case 1:  
                        // Only hours, minutes and seconds are shown, formatted in the default time
                        // zone.
                        dateObject.setTime(waypoint.time);
                        timeStringBuffer.setLength(0);        
                        return timeFmt.format(dateObject,timeStringBuffer,zero);
                        
                     case 2:
                        return waypoint.prettyLatitude();
                        
                     case 3:
                        return waypoint.prettyLongitude();
                        
                     case 4: 
                        return new Integer(waypoint.speed);
                     case 5:           
                        return new Integer(waypoint.heading);
                  }
               return null;
            }
               }

      /**TableModel listing vertices*/
      
      private static class VertexTableModel extends ReadOnlyTableModel
      {
         
         private final JourneyMaker journeyMaker;
         private VertexTableModel(JourneyMaker journeyMaker)
            {
               this.journeyMaker = journeyMaker;
               formatHelper = new StringBuffer();
            }
            
         private StringBuffer
            formatHelper;
      
         public Class getColumnClass (int columnIndex)
            {
               switch (columnIndex)
                  {
                     case 0: 
			return Integer.class;
                     case 1: case 2: case 3: case 4:
			return String.class;
                  }
			return null;
            }

         public int getColumnCount()
            {
               return 5;
            }
            
          /**Return the proper column name for each column*/
          
         public String getColumnName (final int columnIndex)
            {
               switch (columnIndex)
                  {
                     case 0: return "Index";
                     case 1: return "Id"; 
                     case 2: return "Name"; 
                     case 3: return "Connections"; 
                     case 4: return "Detail"; 
                  }
               return null;
            }

          /**Return the number of vertices as the number of rows*/
          
         public int getRowCount()
            {
               return  journeyMaker.vertex== null ? 0 : journeyMaker.vertex.length;
            }
            
          /**Return the value for each cell*/
          
         public Object getValueAt (int rowIndex, int columnIndex)
            {
               Vertex vertex = journeyMaker.vertex[rowIndex];
               switch (columnIndex)
                  {
                     case 0:  
                        return new Integer(rowIndex+1);
                     case 1: return vertex.id;
                     case 2: return vertex.name; 
                     // Lists each connector with its direction in parentheses, comma separated,
                     // giving e.g. "v2 (a), v7 (b)"; direction is read at the same index as
                     // connector. A vertex without connectors gets an empty cell.
                     case 3: formatHelper.setLength(0);
                        if (journeyMaker.vertex[rowIndex].connector == null) return null;
                        for (int i = 0; i < journeyMaker.vertex[rowIndex].connector.length; ++i)
                           {
                              formatHelper.append
                                 (journeyMaker.vertex[rowIndex].connector[i]);
                              formatHelper.append (" (");
                              formatHelper.append (journeyMaker.vertex[rowIndex].direction[i]);
                              formatHelper.append (")");
                              if (i < journeyMaker.vertex[rowIndex].connector.length-1) formatHelper.append(", ");
                           }
                        return formatHelper.toString();
                     case 4: return vertex.getDetail("en");
                  }
               return null;
            }
               }
  
      /**Table model that shows photo data*/

      private static class PhotoTableModel extends ReadWriteTableModel
      {
         private SimpleDateFormat
            timeFmt;

         private FieldPosition
            zero;

         private Date dateObject;

         private StringBuffer
            timeStringBuffer;
         
         private final JourneyMaker journeyMaker;

         private PhotoTableModel(JourneyMaker journeyMaker)
            {
               this.journeyMaker = journeyMaker;
               timeFmt = new SimpleDateFormat("HH:mm:ss");
               zero = new FieldPosition(0);
               dateObject=new Date();
               timeStringBuffer = new StringBuffer();
            }


         /**
          * Boolean for column 0 makes JTable draw and edit it as a check box.
          */
         public Class getColumnClass (int columnIndex)
            {
               switch (columnIndex)
                  {
                     case 0: 
			        return Boolean.class;
                     case 1: 
			        return Integer.class;
                     case 2: case 3: 
			        return String.class;
                     case 4: case 5: case 6: 
			        return Integer.class;
                  }
			return null;
            }

         /**Return the number of columns, including Selected and file name columns*/
         
         public int getColumnCount()
            {
               return 7;
            }
            
          /**Return the proper column name for each column*/
          
         public String getColumnName (final int columnIndex)
            {
               switch (columnIndex)
                  {
                     case 0: return "Selected";
                     case 1: return "Index";
                     case 2: return "Time"; 
                     case 3: return "File";
                     case 4: return "Brightness";
                     case 5: return "Correction";
                     case 6: return "Gamma";
                  }
               return null;
            }

         /**
          * Sets a preferred width for each column, then sizeColumnsToFit(-1) adjusts all columns
          * to the table's width.
          */
         public void setColumnWidths (JTable table)
            {
               for (int col = 0; col < getColumnCount(); ++col)
                  {
                     TableColumn tc = table.getColumnModel().getColumn(col);
                     switch (col)
                        {
                           case 0: tc.setPreferredWidth(30); break;
                           case 1: tc.setPreferredWidth(30); break;
                           case 2: tc.setPreferredWidth(90); break;
                           case 3: tc.setPreferredWidth(90); break;
                           case 4: tc.setPreferredWidth(15); break;
                           case 5: tc.setPreferredWidth(30); break;
                           case 6: tc.setPreferredWidth(30); break;
                        }
                  }
               table.sizeColumnsToFit(-1);
            }

         public void setColumnRenderers (JTable table)
            {
               // Column 4, average brightness, is painted by ColorRenderer as a grey swatch
               // instead of a number.
               table.getColumnModel().getColumn(4)
                  .setCellRenderer
                     (new ColorRenderer(journeyMaker));
            }

          /**Return the number of photos as the number of rows*/
          
         public int getRowCount()
            {
               return journeyMaker.currentJourney.photo == null ? 0 : journeyMaker.currentJourney.photo.length;
            }
            
          /**Return the value for each cell*/
          
         public Object getValueAt (int rowIndex, int columnIndex)
            {
               // The Time column shows the aligned waypoint's time, which is the camera time plus
               // the time correction, not the raw camera time.
               Photo photo = journeyMaker.currentJourney.photo[rowIndex];
               Waypoint waypoint = photo.waypoint;
               switch (columnIndex)
                  {
                     case 0:
                        return new Boolean(photo.selected);
                     case 1:  return new Integer(rowIndex+1);
                     case 2: 
                        dateObject.setTime(waypoint.time);
                        timeStringBuffer.setLength(0);        
                        return timeFmt.format(dateObject,timeStringBuffer,zero);
                        
                     // Only the part after the last '/' is shown, so "/photos/a.jpg" gives
                     // "a.jpg"; a path without '/' is shown whole.
                     case 3: return photo.filename.substring(photo.filename.lastIndexOf("/")+1);
                     case 4: return new Integer(photo.getAverageBrightness());
                     case 5: return new Integer(photo.getBrightness());
                     case 6: return new Integer(photo.getGamma());
                  }
               return null;
            }

          
         /**
          * Selected, Correction and Gamma can be edited; Brightness in column 4 is computed and
          * read-only.
          */
         public boolean isCellEditable (int rowIndex, int columnIndex)
            {
               return columnIndex == 0 || columnIndex >= 5;
            }

         public void setValueAt(Object aValue, int rowIndex, int columnIndex)
            {
               // Edits go straight into the Photo. After a brightness or gamma change the image
               // panel is repainted so the change shows at once.
               if (columnIndex == 0) journeyMaker.currentJourney.photo[rowIndex].selected = ((Boolean)aValue).booleanValue();
               else if (columnIndex == 5)
                  {
                     journeyMaker.currentJourney.photo[rowIndex].setBrightness(((Integer)aValue).intValue());
                     journeyMaker.imagePanel.repaint();
                  }
               else if (columnIndex == 6)
                  {
                     journeyMaker.currentJourney.photo[rowIndex].setGamma(((Integer)aValue).intValue());
                     journeyMaker.imagePanel.repaint();
                  }
            }
               }

   
      /**Renders a brightness value as a grey cell*/

      private static class ColorRenderer extends JLabel
         implements TableCellRenderer{
         
         Border unselectedBorder;
         Border selectedBorder;
         
         private final JourneyMaker journeyMaker;
         public ColorRenderer(JourneyMaker journeyMaker){
            this.journeyMaker = journeyMaker;
            unselectedBorder = null;
            selectedBorder = null;
            setOpaque(true);
         }
         
         public java.awt.Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column){
            // Stretches contrast by 1.25 around 128 and clamps the result to 0..255 for a grey
            // colour: 200 gives 218, and 20 gives -7, which becomes 0.
            int i = (int)((((Integer)value).intValue()-128)*1.25+128);
            if (i<0) i=0;
            else if (i>255) i=255;
            setBackground(new java.awt.Color(i,i,i));
            
            // Borders are made the first time they are needed from the table's own colours and
            // then cached, so they keep the colours of the first table rendered.
            if (isSelected) {
               if (selectedBorder == null) {
                  selectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
                     table.getSelectionBackground());
               }
               setBorder(selectedBorder);
            } else {
               if (unselectedBorder == null) {
                  unselectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
                     table.getBackground());
               }
               setBorder(unselectedBorder);
            }
            
            return this;
         }
      }
   
      /** <p>
      * Panel showing the thumbnail of the currently selected photo.
      * Clicking it opens the full image.
      *</p>
      */

      
      static class ImagePanel extends JPanel{
         
         Photo photo;
         
         final JourneyMaker journeyMaker;
         public ImagePanel(JourneyMaker journeyMaker){
            this.journeyMaker = journeyMaker;
            photo = null;
            addMouseListener(new java.awt.event.MouseAdapter(){
               
               public void mouseClicked(java.awt.event.MouseEvent e) {
                  // Clicking opens the full-size image in its own window, or asks the user to pick
                  // a photo when none is set yet.
                  if (photo == null) JOptionPane.showMessageDialog(ImagePanel.this,"First, select a photo.");
                  else {
                     FullImage fullImage = new FullImage(journeyMaker,photo);
                     fullImage.setVisible(true);
                  }
               }
            });
         }
         
         public void paintComponent(java.awt.Graphics g) 
         {
            super.paintComponent(g);  
            if (photo == null) return;
       
            // The scale is the larger of the width and height ratios, so the thumbnail fits inside
            // the panel with its aspect kept: a thumbnail twice the panel's width and equal in
            // height gives scale 2 and is drawn at half size.
            double scale = Math.max((double)Photo.THUMBWIDTH/(double)getSize().width,(double)Photo.THUMBHEIGHT/(double)getSize().height);
         
            g.drawImage(photo.getThumbnail(),
               0,
               0,
               (int)(Photo.THUMBWIDTH/scale),
               (int)(Photo.THUMBHEIGHT/scale),
               null);
         
         }
         
         public void setPhoto(Photo photo){
            this.photo = photo;
            repaint();
         }
      }

/**
   Dialog for adjusting the time correction used to map the photos
   onto the GPS waypoints, in seconds
*/

   static class PhotoLocationAdjustmentDialog extends JDialog
   {
      boolean
         cancelled;

      JSlider
         slider;

      private final JourneyMaker journeyMaker;

      public PhotoLocationAdjustmentDialog(JourneyMaker journeyMaker,java.awt.Frame parent)
         {
            super(parent,true);
            this.journeyMaker = journeyMaker;

            cancelled = false;

            // Slider range in seconds: min is the offset that puts the first photo on the first
            // waypoint, max the one that puts the last photo on the last waypoint, swapped if
            // needed, with the current value clamped into it. Track 10:00:00 to 11:00:00 and
            // photos 10:05:00 to 10:50:00 give min -300 and max 600.
            int
               min = (int)((journeyMaker.waypoint[0].time-journeyMaker.currentJourney.photo[0].time)/1000L)
               , max = (int)((journeyMaker.waypoint[journeyMaker.waypoint.length-1].time-journeyMaker.currentJourney.photo[journeyMaker.currentJourney.photo.length-1].time)/1000L)
               ;
            int
               value = (int)(journeyMaker.currentJourney.timeCorrection/1000L);
            if (max < min)
               {int swap = min; min = max; max = swap;}
            if (value<min) value=min;
            if (value > max) value = max;

            slider = new JSlider(min,max,value);
            slider.setPaintLabels(true);
            // The label spacing equals the whole range, so labels show only at the two ends.
            slider.setLabelTable(slider.createStandardLabels(max-min));

            final Object[] options = { "Enter", "Cancel"}; 
            final FieldPosition fp = new FieldPosition(0);
            final java.text.SimpleDateFormat 
               timeFmt = new SimpleDateFormat("HH:mm:ss");

            StringBuffer up = new StringBuffer("Photo time range: ");
            timeFmt.format(new java.util.Date(journeyMaker.currentJourney.photo[0].time),up,fp);
            up.append(" to ");
            timeFmt.format(new java.util.Date(journeyMaker.currentJourney.photo[journeyMaker.currentJourney.photo.length-1].time),up,fp);
            
            StringBuffer dn = new StringBuffer("Waypoint time range: ");
            timeFmt.format(new java.util.Date(journeyMaker.waypoint[0].time),dn,fp);
            dn.append(" to ");
            timeFmt.format(new java.util.Date(journeyMaker.waypoint[journeyMaker.waypoint.length-1].time),dn,fp);

            // The text field and slider mirror each other: slider moves rewrite the text, and
            // typed text goes to the slider when the field loses focus, ignored if it isn't a
            // number or lies outside the range.
            final JTextField tf = new JTextField(Integer.toString(value),10);
            slider.addChangeListener(new ChangeListener()
                { public void stateChanged (ChangeEvent ev) {tf.setText(Integer.toString(slider.getValue()));}}
                );

            tf.addFocusListener(new FocusAdapter()
               {
                  public void focusLost (FocusEvent event)
                     {
                        try
                        {
                           int value = Integer.parseInt(tf.getText());
                           
                           if (value >=slider.getMinimum() && value <= slider.getMaximum()) slider.setValue(value);
                        }
                        catch (NumberFormatException nx) {}
                     }
               });
            
            final JOptionPane optionPane = new JOptionPane
               (new Object[]{up,dn,"New time correction value (in seconds):",slider,tf}
                ,JOptionPane.PLAIN_MESSAGE
                ,JOptionPane.YES_NO_OPTION
                ,null
                ,options
                ,options[0]
                );

            setContentPane(optionPane);
            setTitle("Time Correction");

            // A value set in the option pane (a button press) decides cancelled, anything but
            // Enter counting as cancel. Hiding the modal dialog hands control back to
            // photoLocationMapping.
            optionPane.addPropertyChangeListener(new PropertyChangeListener()
               {
                  public void propertyChange (PropertyChangeEvent ev)
                     {
                        if (!JOptionPane.VALUE_PROPERTY.equals(ev.getPropertyName())) return;
                        Object value = optionPane.getValue();
                        cancelled=!options[0].equals(value);
                        setVisible(false);
                     }
               }
            );

            pack();
            setLocationRelativeTo(parent);

         }

      public boolean isCancelled (){return cancelled;}

      public int getValue ()
         {
            // Converts seconds to milliseconds, the unit of timeCorrection: 45 gives 45000.
            return slider.getValue() * 1000;
         }
   }

       
   /**
    * Modal dialog that parses XML files into tables of maps, edges and journeys, keyed by the
    * strings shown in its lists, and lets the user pick at most one of each. Entry 0 in each list
    * means keep the current item.
    */
   static class XMLLoader extends JDialog
   {
      JList
         mapList
         ,edgeList
         ,journeyList;
      
      /**
       * Filled by XMLUtils.readFile for every file; vertices is first seeded with the frame's
       * loaded vertices.
       */
      HashMap
         vertices,
         maps,
         edges,
         journeys;

      /**
       * True when nothing should be loaded: the chooser was cancelled, no files were chosen, a
       * file failed to parse, or the Cancel button was pressed.
       */
      private boolean
         error;

      private final JourneyMaker journeyMaker;

   /**
   *  Lets the user choose the XML files to load
   */

      public XMLLoader (JourneyMaker journeyMaker,java.awt.Frame parent)
         {
            this(journeyMaker,parent,null);
         }
      
      public XMLLoader (JourneyMaker journeyMaker,java.awt.Frame parent, File[] files)
         {
            super(parent,true);
            this.journeyMaker = journeyMaker;
            mapList = null;
            edgeList = null;
            journeyList = null;
            vertices = new HashMap();
            maps = new HashMap();
            edges = new HashMap();
            journeys = new HashMap();
            error = false;
            
            setTitle ("Load XML data");
            
            // Without a given file list, a multi-select chooser filtered to .xml and .XML names
            // and directories asks for the files; cancelling sets error and skips building the
            // dialog.
            if (files==null)
               {
                  JFileChooser fc = new JFileChooser(new File(System.getProperty("user.dir")));

                  fc.setMultiSelectionEnabled(true);
               
                  fc.setFileFilter(
                     new javax.swing.filechooser.FileFilter()
                        {
                           public boolean accept (File f)
                              {return f.isDirectory() || f.getName().endsWith(".xml") || f.getName().endsWith(".XML");}
                           public String getDescription()
                              {return "XML files";}
                        }
                     );
                  if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
                     {error=true; return;}

                  fc.setVisible(false);

                  files = fc.getSelectedFiles();
               }
            
            if (files.length == 0)
               {error=true; return;}

                  //add any vertices in the data object to the list hash
            if (journeyMaker.vertex != null)
               for (int i = 0; i < journeyMaker.vertex.length; ++i)
                  vertices.put(journeyMaker.vertex[i].id,journeyMaker.vertex[i]);

                  //parse each XML file, collecting the maps, edges and journeys found

            for (int i=0; i < files.length;++i)
               try
                  {
                     // All files are parsed into the same tables, with the frame's parser and
                     // debug setting. The first file that fails shows an error and stops the whole
                     // load before any list is built.
                     XMLUtils.readFile
                        (journeyMaker.parser
                        ,files[i].getCanonicalPath()
                        ,vertices
                        ,maps
                        ,edges
                        ,journeys
                        ,null
                        ,journeyMaker.debug ? System.out : null
                        ,true
                        ,true
                        );
                  }
               catch (Exception ex)
                  {
                     journeyMaker.errorMessage("Error while loading '" + files[i].getName() + "'",ex); error=true;return;
                  }
            
            getContentPane().setLayout(new SimpleGridBag());
            javax.swing.JComponent jc;
            {
               JPanel panel;
               (panel = new JPanel()).setLayout(new SimpleGridBag());

               panel.add
                  (new JLabel("Select which items to load...")
                  ,"w=3 a=w f=h wx=1"
                  );
                  
               {
                  // Each list has one more slot than entries; slot 0 holds the retain entry and
                  // the names are sorted from slot 1 on, so the retain entry stays first. Maps
                  // named b and a give "<retain current>", "a", "b".
                  int len = maps.size()+1;
                  String[] s = new String[len];

                  s[0] = "<retain current>";
                  {
                     int i = 0;
                  
                     for(java.util.Iterator it = maps.keySet().iterator();it.hasNext();)
                        s[++i] = (String)it.next();
                     if (i!=0) java.util.Arrays.sort(s,1,i+1);
                  }
                  panel.add
                     (jc = new JScrollPane(mapList = new JList(s))
                     ,"nl i=5 wx=.3 wy=1 f=b"
                     );
                  mapList.setSelectedIndex(0);
                  jc.setBorder(BorderFactory.createTitledBorder("Maps"));
               }
               {
                  int len = edges.size()+1;
                  String[] s = new String[len];

                  s[0] = "<retain current>";
                  {
                     int i = 0;
                  
                     for(java.util.Iterator it = edges.keySet().iterator();it.hasNext();)
                        s[++i] = (String)it.next();
                     if (i!=0) java.util.Arrays.sort(s,1,i+1);
                  }
                  panel.add
                     (jc = new JScrollPane(edgeList = new JList(s))
                     ,"i=5 wx=.3 wy=1 f=b"
                     );
                  edgeList.setSelectedIndex(0);
                  jc.setBorder(BorderFactory.createTitledBorder("Edges"));
                  
                  edgeList.addListSelectionListener(new javax.swing.event.ListSelectionListener()
                     {public void valueChanged (javax.swing.event.ListSelectionEvent ev)
                        {
                           // The journey list is greyed and made unfocusable when the selected
                           // edge's journey isn't the selected journey. Choosing the retain entry
                           // for the edge (index 0) always enables it.
                           boolean enabled = edgeList.getSelectedIndex()==0 || getSelectedEdge().journey==getSelectedJourney();
                           
                           journeyList.setFocusable(enabled); 
                           journeyList.setBackground(enabled?java.awt.Color.white:java.awt.Color.lightGray);
                        }});
               }
               {
                  int len = journeys.size()+1;
                  String[] s = new String[len];

                  s[0] = "<retain current>";
                  {
                     int i = 0;
                  
                     for(java.util.Iterator it = journeys.keySet().iterator();it.hasNext();)
                        s[++i] = (String)it.next();
                     if (i!=0) java.util.Arrays.sort(s,1,i+1);
                  }
                  panel.add
                     (jc = new JScrollPane(journeyList = new JList(s))
                     ,"i=5 wx=.3 wy=1 f=b"
                     );
                  journeyList.setSelectedIndex(0);
                  jc.setBorder(BorderFactory.createTitledBorder("Journeys"));
                  
                  journeyList.addListSelectionListener(new javax.swing.event.ListSelectionListener()
                     {public void valueChanged (javax.swing.event.ListSelectionEvent ev)
                        {edgeList.setFocusable(getSelectedEdge()==null || getSelectedEdge().journey==getSelectedJourney());}});
               }
               
               getContentPane().add(panel,"f=b i=15");
            }
               
            jc = new JPanel();
            javax.swing.JButton loadButton,cancelButton;
            jc.add(cancelButton=new JButton("Cancel"));
            jc.add(loadButton=new JButton("Load"));
            
            getContentPane().add(jc,"nl a=e f=h wx=1");

            // Cancel sets error so loadXML takes nothing, and Load clears it; both only hide the
            // modal dialog.
            cancelButton.addActionListener (new ActionListener(){public void actionPerformed(java.awt.event.ActionEvent ev){error=true;XMLLoader.this.setVisible(false);}});
            loadButton.addActionListener (new ActionListener(){public void actionPerformed(java.awt.event.ActionEvent ev){error=false;XMLLoader.this.setVisible(false);}});
            
            pack();
            setLocationRelativeTo(parent);
         }
            

      public void addMap (Map map)
         {maps.put(map.id,map);}
         
         /**
          *<p>Return the map selected by the user</p>
          */
      public Map getSelectedMap ()
         {
            // No list or index 0 gives null, which loadXML reads as keep the current map; the same
            // holds for the edge and journey getters below.
            return mapList==null || mapList.getSelectedIndex()==0 ? null : (Map)maps.get(mapList.getSelectedValue());
         }
      public Edge getSelectedEdge ()
         {
            return edgeList==null || edgeList.getSelectedIndex()==0 ? null : (Edge)edges.get(edgeList.getSelectedValue());
         }
      public Journey getSelectedJourney ()
         {
            return journeyList==null || journeyList.getSelectedIndex()==0 ? null : (Journey)journeys.get(journeyList.getSelectedValue());
         }

      public boolean hasError ()
         {return error;}
   }
   
   static class FullImage extends JFrame{
      
      Image theImage;
         
      private final JourneyMaker journeyMaker;
	
      public FullImage(JourneyMaker journeyMaker,Photo photo){
         super(photo.filename);
         theImage = null;
	 this.journeyMaker = journeyMaker;
         setSize(1024,768);
         
         // Toolkit loads the image in the background, so paint may first find it incomplete.
         theImage = Toolkit.getDefaultToolkit().getImage(photo.filename);
      }	      
            
      public void paint(Graphics g){
	    super.paint(g);
         
         // The observer repaints the frame on every loading update, so the image fills in as more
         // of it arrives.
         g.drawImage(theImage,0,0,new java.awt.image.ImageObserver()
            { public boolean imageUpdate (Image i,int a,int b,int c,int d,int e)
               {repaint();return true;}}
            );
      }
   }
}
