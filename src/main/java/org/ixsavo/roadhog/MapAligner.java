/*
 * Provides a Swing editor for aligning a map image with GPS track points. A loaded map's stored
 * corrections become strong mappings, and imported track positions become weak mappings that are
 * moved by the map's corrections. The user promotes, drags and deletes strong points with the
 * mouse, and weak points nearby are recomputed. MapAligner owns the Map and the shared points
 * array. MapDisplay wraps a MapDisplayPanel with two scrollbars; the panel caches the map image
 * and markers offscreen and converts between map pixels and screen pixels with scale and
 * drawOffset. Saving writes only strong mappings back as corrections.
 */
package org.ixsavo.roadhog;

import com.skynamics.lib.swing.SimpleGridBag;

import java.awt.Adjustable;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import org.apache.xerces.parsers.DOMParser;

/**
 * Holds the loaded Map and the points array that the display panel reads and changes directly.
 * points is null when there are no mappings, and each reader checks for that except
 * recalculateWeakMappingsNear, which is only reached with a Mapping taken from the array.
 */
public class MapAligner extends Gui
{
  private JMenuItem editCut, loadPhotos, photoLocation;
  private Map theMap;
  private Mapping[] points;
  private MapDisplay mapDisplay;
  /**
   * One parser is reused for every map load.
   */
  private DOMParser parser=new DOMParser();
  private static final boolean DEBUGLINES=false;
  
  /**
   * Benötigt für Performanceanalyse
   */
  private long totalImg=0, totalPoint=0, totalPaint=0;
  
  /**
   * Set only by loadMap; saving under a new name leaves it unchanged, so Save Map keeps writing to
   * the file that was loaded.
   */
  private File mapFile=null; // aktuelle Kartendatei
  
  
  /**
   * Builds the File menu and the display with its Recalculate button. Each file action calls a
   * no-argument method that asks for a file and hands it to the File overload.
   */
  public MapAligner()
  {
      super("RoadHog MapAligner v0.9");
      this.setSize(800, 600);
      setJMenuBar(new JMenuBar());
      JMenu file=new JMenu("File");
      getJMenuBar().add(file);
      
      JMenuItem loadMap=new JMenuItem("Load Map...");
      file.add(loadMap);
      loadMap.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ev) { loadMap(); }});
  
      JMenuItem saveMap=new JMenuItem("Save Map");
      file.add(saveMap);
      saveMap.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ev) { saveMap(); }});

      JMenuItem saveMapAs=new JMenuItem("Save Map As...");
      file.add(saveMapAs);
      saveMapAs.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ev) { saveMapAs(); }});

      file.addSeparator();
      JMenuItem importTrack=new JMenuItem("Import Track...");
      file.add(importTrack);
      importTrack.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ev) { loadTrack(); }});

      file.addSeparator(); 
      JMenuItem quit=new JMenuItem("Quit");
      file.add(quit);
      quit.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ev) { quit(); }});


      JPanel p, bp;      
      p=new JPanel();
      bp=new JPanel(); 
      p.setLayout(new BorderLayout());
      p.add(mapDisplay=new MapDisplay(this), BorderLayout.CENTER);
      p.add(bp, BorderLayout.SOUTH);
      
      JButton recalculateButton=new JButton("Recalculate");
      bp.add(recalculateButton);
      // Re-derives every weak point from the current corrections; recalculateAllWeakMappings
      // already flags the buffer for rebuilding.
      recalculateButton.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent ev) {recalculateAllWeakMappings(); mapDisplay.repaint(); }});
    
    Container cp=getContentPane();
    cp.setLayout(new BorderLayout());
    cp.add(p, BorderLayout.CENTER);
  }
  
  public void loadMap()
  {
      File f=fileSelect("XML files", new String[] {"xml", "XML"}, false);
      if (f!=null)
          loadMap(f);
  }
  
  /**
   * readFile fills one HashMap through all four collection arguments. The file is taken as a map
   * only when exactly one object results; otherwise nothing changes, and parse errors are only
   * printed.
   */
  public void loadMap(File f)
  {
      HashMap maps=new HashMap();
      
      try
      {
          XMLUtils.readFile(parser, f.getCanonicalPath(), maps, maps, maps, maps, null, System.out, true, false);
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
      if (maps.size()==1)
      {
          mapFile=f; // Name der Kartendatei merken
          theMap=(Map)maps.values().iterator().next();
          // setMap loads the image, sets the bounds used by isOnMap and prunes weak points outside
          // them; it runs before points is replaced below, so it prunes the previous point set.
          mapDisplay.setMap(theMap);
          // Point markers are drawn only from scale 0.5 upward, so at this starting scale only the
          // image shows.
          mapDisplay.setScale(20);
          
          // Each correction maps a source pixel to its corrected pixel and becomes a strong
          // Mapping; without corrections points becomes an empty array, not null.
          Hashtable htc=theMap.getCorrections();
          Vector v=new Vector();
          if (htc!=null)
          {
              Enumeration enu=htc.keys();
              while (enu.hasMoreElements())
              {
                  Point p=(Point)enu.nextElement();
                  v.add(new Mapping(p, (Point)htc.get(p)));
              }
          }
          points=new Mapping[v.size()];
          v.copyInto(points);
      }
  }
  
  /**
   * Falls back to asking for a file when no map file has been loaded.
   */
  public void saveMap()
  {
      if (mapFile==null)
          saveMapAs();
      else
          saveMapAs(mapFile);
  }
  
  public void saveMapAs()
  {
      // Before a map is loaded there is nothing to save.
      if (theMap==null)
          return;
      File f=fileSelect("XML files", new String[] {"xml", "XML"}, true);
      if (f!=null)
          saveMapAs(f);
  }
  
  public void saveMapAs(File f)
  {
      // Corrections are rebuilt from the strong mappings alone, so weak points are never saved and
      // a demoted point's correction is dropped.
      theMap.clearCorrections();
      if (points!=null)
      for (int i=0; i<points.length; i++)
      {
          Mapping m=points[i];
          if (m.strong)
              theMap.addCorrection(m.src, m.dst);
      }
      try
      {
          PrintStream ps=new PrintStream(new FileOutputStream(f));
          ps.println("<roaddb>");
          theMap.toXML(ps, "   ");
          ps.println("</roaddb>");
          ps.close();
          // PrintStream reports write failures only through checkError; turning that into an
          // IOException routes it to the same error message.
          if (ps.checkError())
              throw new IOException((String)null);
      }
      catch (IOException e)
      {
          errorMessage("Error saving "+f.getName(), e);
      }
  }
  
  public void loadTrack()
  {
      File f=fileSelect();
      
      if (f!=null)
          loadTrack(f);
  }
  
  /**
   * Adds a weak mapping for each readable track line that lands on the map, keeping the existing
   * points. Lines have the form TRK, hemisphere letter plus whole degrees, minutes, hemisphere
   * letter plus whole degrees, minutes.
   */
  public void loadTrack(File f)
  {
      String line;
      BufferedReader in;
      double lat, lgt;
      Mapping mapping;
      
      // Track points are placed through the map, so there must be one.
      if (theMap==null)
          return;
      try
      {
          in=new BufferedReader(new FileReader(f));
      }
      catch (Exception e)
      {
          errorMessage("Cannot open file.", e);
          return;
      }
      
      int numOK=0, numFail=0;
      Vector v;
      
      v=new Vector();
      if (points!=null)
          for (int i=0; i<points.length; i++)
              v.addElement(points[i]);
      
      try
      {
          while ((line=in.readLine())!=null)
          {
              double LatSecs=0, LgtSecs=0;
              
              StringTokenizer st=new StringTokenizer(line);
              // Blank and short lines are skipped like other lines.
              if (st.countTokens()<5 || !"TRK".equals(st.nextToken()))
                  continue;
              String N=st.nextToken();
              String sLatMin=st.nextToken();
              String E=st.nextToken();
              String sLgtMin=st.nextToken();
              
              try
              {
                  // The first character is the hemisphere and the rest whole degrees; minutes are
                  // divided by 60. For TRK N48 30.0 W011 15.0 this gives lat 48.5 and lgt -11.25.
                  // Any letter other than S or W leaves the value positive.
                  lat=(Integer.parseInt(N.substring(1))+Double.parseDouble(sLatMin)/60.0);
                  if (N.startsWith("S"))
                      lat=-lat;
                  lgt=(Integer.parseInt(E.substring(1))+Double.parseDouble(sLgtMin)/60.0);
                  if (E.startsWith("W"))
                      lgt=-lgt;
              }
              catch (NumberFormatException e)
              {
                  // Lines whose numbers do not parse are skipped.
                  continue;
              }
              // Longitude goes in x and latitude in y for mapGeoToPixel.
              Point2D.Double pt=new Point2D.Double(lgt, lat);
              Point p2=new Point();
              theMap.mapGeoToPixel(pt, p2);
              // Positions outside the map bounds and duplicates are dropped. Mapping equality
              // compares src only, so a track point landing on a pixel already used as a source is
              // ignored. The new weak mapping shares one Point for src and dst.
              if (mapDisplay.isOnMap(p2) && !v.contains(mapping=new Mapping(p2)))
              {
                  v.addElement(mapping);
                  mapping.src=p2;
              }
          }
          in.close();
          
          // An empty list becomes null, the value the other methods test for.
          if (v.isEmpty())
              points=null;
          else
          {
              points=new Mapping[v.size()]; 
              v.copyInto(points);
          }
          
          // Newly added weak points are then displaced by the map's corrections.
          recalculateAllWeakMappings();
          repaint();
      }
      catch (IOException e)
      {
          errorMessage("Error reading file.", e);
      }
  }
  
  /**
   * Removes weak mappings whose corrected position lies outside the map bounds grown by 25 pixels;
   * strong mappings are always kept. setMap calls this after setting those bounds.
   */
  public void deleteInvisiblePoints()
  {
    Vector v;
    Mapping m;
    
    v=new Vector();
    if (points!=null)
      for (int i=0; i<points.length; i++)
        v.addElement(points[i]);
    
    for (Iterator i=v.iterator(); i.hasNext(); )
    {
      m=(Mapping)i.next();
      if (!m.strong && !mapDisplay.isOnMap(m.dst))
        i.remove();
    }
    if (v.isEmpty())
      points=null;
    else
    {
      points=new Mapping[v.size()]; 
      v.copyInto(points);
    }
  }
  
  
  /**
   * Strong mappings are skipped because the user fixed their position.
   */
  public void recalculateAllWeakMappings()
  {
      System.out.println("recalculateAllWeakMappings");
      // The weak points are drawn into the buffer, so it is rebuilt at the next paint.
      mapDisplay.mdp.repaintOffscreenBuffer=true;
      if (points!=null)
      for (int i=0; i<points.length; i++)
          if (!points[i].strong)
              recalculateWeakMapping(points[i]);
  }
  
  
  /**
   * Recomputes weak mappings whose source lies in a square of half-width size around m's source.
   * For src (100,100) and size 25 the square covers 75 to 124 on each axis, since
   * Rectangle.contains excludes the far edges.
   */
  public void recalculateWeakMappingsNear(Mapping m, int size)
  {
    Rectangle r=new Rectangle(m.src.x-size, m.src.y-size, 2*size, 2*size);
    for (int i=0; i<points.length; i++)
    {  
      // m is reused as the loop variable; the rectangle was already built from the caller's
      // mapping.
      if (!((m=points[i]).strong) && r.contains(m.src))
        recalculateWeakMapping(m);
    }
  }
  
  
  /**
   * Places dst at src plus the displacement that computeCorrection returns for src, keeping
   * deviation equal to dst minus src.
   */
  public void recalculateWeakMapping(Mapping m)
  {
    double[] disp;
    
    disp=theMap.computeCorrection(m.src);
    
    // A weak point that has never been displaced and still has zero displacement is left alone,
    // with src and dst still one shared Point.
    if (m.deviation==null && disp[0]==0 && disp[1]==0)
      return;
    
    if (m.deviation==null)
    {
      // src gets its own copy first because the one-argument Mapping constructor stores the same
      // Point as src and dst; translating dst without the copy would move src too.
      m.src=new Point(m.dst);
      // Rounded to the nearest pixel as Map.applyCorrection does: 2.6 gives 3, -2.6 gives -3.
      m.deviation=new Point((int)Math.round(disp[0]), (int)Math.round(disp[1]));
      m.dst.translate(m.deviation.x, m.deviation.y);
    }
    else
    {
      m.deviation.setLocation((int)Math.round(disp[0]), (int)Math.round(disp[1]));
      // Later recalculations start again from the unchanged src, so displacements do not add up.
      m.dst.setLocation(m.src.x+m.deviation.x, m.src.y+m.deviation.y);
    }
  }
  
  
  
  /**
   * The first argument names a map file and the second a track file imported after it; importing a
   * track needs the map.
   */
  public static void main(String[] args)
  {
      MapAligner ma=new MapAligner();
      if (args.length>0)
          ma.loadMap(new File(args[0]));
      if (args.length>1)
          ma.loadTrack(new File(args[1]));
      ma.setVisible(true);
  }
  
  /**
   * Prints the paint timing totals, in milliseconds, before exiting.
   */
  public void quit()
  {
      setVisible(false);
      
      System.out.println("total in paint method: "+totalPaint);
      System.out.println("point painting:        "+totalPoint);
      System.out.println("image painting:        "+totalImg);
      System.exit(0);
  }
  
  
  //----------------------------------------------
  
  static class MapDisplay extends JPanel
  {
    /**
     * Package-visible so ScrollbarListener and MapAligner can reach the panel and the scrollbars
     * directly.
     */
    final MapDisplayPanel mdp;
    final JScrollBar vsb, hsb;
    /**
     * True while updateScrollbars sets the scrollbar values, so ScrollbarListener does not feed
     * them back into setOffset.
     */
    boolean ignoreEvent;
    private final MapAligner aligner;
    
    public MapDisplay(final MapAligner aligner)
    {
      this.aligner=aligner;
      mdp=new MapDisplayPanel(this.aligner, this);
      vsb=new JScrollBar(Adjustable.VERTICAL);
      hsb=new JScrollBar(Adjustable.HORIZONTAL);
      ignoreEvent=false;
      setLayout(new SimpleGridBag());
      add(mdp,"x=0 y=0 wx=1 wy=1 f=b");
      add(vsb,"x=1 y=0 wx=0 wy=1 f=v");
      add(hsb,"x=0 y=1 wx=1 wy=0 f=h");
      
      ScrollbarListener scrollbarListener=new ScrollbarListener(this);
      
      vsb.addAdjustmentListener(scrollbarListener);
      hsb.addAdjustmentListener(scrollbarListener);
    }
    
    
    
    public boolean setMap(Map map)
    {
      return mdp.setMap(map);
    }
    
    
    public boolean isOnMap(Point p)
    {
      return mdp.isOnMap(p);
    }
    
    public void setScale(int permille)
    { 
      mdp.setScale(permille);
    }
    
    /**
     * Copies the panel's scroll state onto the scrollbars in screen pixels: value is drawOffset,
     * extent is the visible size and maximum is the scaled map size. An 800-wide view of a
     * 2000-wide scaled map at offset 300 gives value 300, extent 800, maximum 2000. A page step
     * moves half a view.
     */
    public void updateScrollbars()
    {
      ignoreEvent=true;
      Point offset=mdp.getOffset();
      Dimension max;
      Dimension visible;
      
      max=mdp.getPreferredSize();
      visible=mdp.getSize();
      hsb.setValues(offset.x, visible.width, 0, max.width);
      vsb.setValues(offset.y, visible.height, 0, max.height);
      hsb.repaint();
      vsb.repaint();
      hsb.setBlockIncrement(visible.width/2);
      vsb.setBlockIncrement(visible.height/2);
      System.out.println("mdp: pref="+max+" actual="+visible);
      System.out.println("hsb: val="+hsb.getValue()+" ext="+hsb.getModel().getExtent()+" max="+hsb.getModel().getMaximum());
      System.out.println("vsb: val="+vsb.getValue()+" ext="+vsb.getModel().getExtent()+" max="+vsb.getModel().getMaximum());
      
      ignoreEvent=false;
    }
    
    /**
     * Resizing changes the visible extent, so the scrollbars are refreshed after every layout.
     */
    public void doLayout()
    {
      super.doLayout();
      updateScrollbars();
    }
    
  }
  
  //----------------------------------------------
  
  static class MapDisplayPanel extends JPanel
  {
      /**
       * The strong mapping being dragged; set on press and cleared on release or exit.
       */
      private Mapping selectedPoint; 
      private BasicStroke dashedStroke, wideStroke, plainStroke;
      /**
       * Screen pixels per map pixel. A map point is drawn at x*scale-drawOffset.x,
       * y*scale-drawOffset.y, and a screen point maps back as (screen+drawOffset)/scale; at scale
       * 0.5 and offset (100,40), screen (20,10) is map (240,100).
       */
      private double scale;
      private Map map;
      /**
       * The map pixel under the pointer, reused on every move.
       */
      private Point scaledPoint;
      /**
       * Ends of the division line being drawn, in map pixels; lineEnd stays null until the pointer
       * moves.
       */
      private Point lineStart, lineEnd; 
      /**
       * Screen point where a press on empty map began; zoomRect is the rubber band drawn from it,
       * in screen pixels.
       */
      private Point zoomRectOrigin;
      private Rectangle zoomRect;
      private Vector zoomHistory;
      private ImageIcon mapImageIcon;
      /**
       * Map bounds grown by 25 pixels on each side; null before a map image has loaded.
       */
      private Rectangle focusRect;
      /**
       * Caches the scaled map image and the point markers. Any change to those sets
       * repaintOffscreenBuffer, so the next paint rebuilds the cache.
       */
      private Image offscreenBuffer;
      public boolean repaintOffscreenBuffer;
      private MapDisplay parent;
      /**
       * Scroll position in screen pixels, the same units as the scrollbar values; it is changed in
       * place and handed out by getOffset.
       */
      private Point drawOffset;
      private final MapAligner aligner;
      
      public MapDisplayPanel(MapAligner aligner, MapDisplay parent)
      {
          super();
          this.aligner=aligner;
          selectedPoint=null;
          scaledPoint=new Point();
          dashedStroke=new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
                                       10.0f, new float[] {3.0f, 3.0f}, 0.0f);
          wideStroke=new BasicStroke(4.0f);
          plainStroke=new BasicStroke();
          scale=1.0f;
          lineStart=lineEnd=null;
          zoomRectOrigin=null;
          zoomRect=null;
          zoomHistory=new Vector();
          mapImageIcon=null;
          focusRect=null;
          offscreenBuffer=null;
          repaintOffscreenBuffer=false;
          drawOffset=new Point(0, 0);
          
          this.parent=parent;
          addMouseListener(new PanelMouseListener(this));
          addMouseMotionListener(new PanelMotionListener(this));
      }
      
      /**
       * An unchanged offset returns early, so repeated scrollbar events do not rebuild the buffer.
       */
      public void setOffset(int x, int y)
      {
        if (drawOffset.x==x && drawOffset.y==y)
          return;
        drawOffset.setLocation(x, y);
        repaintOffscreenBuffer=true;
        repaint();
      }
      
      public Point getOffset()
      {
        return drawOffset;
      }
      
      /**
       * Returns false and keeps no image when the image fails to load; the map field has already
       * been replaced by then.
       */
      public boolean setMap(Map m)
      {
        String fn;
        
        map=m;
        // A draft image file takes precedence over the map's own file.
        fn=(m.draftfilename!=null?m.draftfilename:m.filename);
        mapImageIcon=new ImageIcon(fn);
        
        try
        {
          // Polls every 250 ms until loading finishes, so the status test below sees the final
          // result.
          while (mapImageIcon.getImageLoadStatus()==MediaTracker.LOADING)
            Thread.sleep(250);
        }
        catch (InterruptedException e) {}
        
        if (mapImageIcon.getImageLoadStatus()!=MediaTracker.COMPLETE)
        {
          aligner.errorMessage("Error reading map image file.", null);
          mapImageIcon=null;
          return false;
        }
        // For a 1000 by 800 map this gives origin (-25,-25) with size 1050 by 850.
        focusRect=new Rectangle(0, 0, m.size.width, m.size.height);
        focusRect.grow(25, 25);
        
        
        aligner.deleteInvisiblePoints();
        invalidate();
        repaintOffscreenBuffer=true;
        repaint();
        // Scrollbar ranges depend on the new image size.
        parent.updateScrollbars();
        return true;
      }
	  
      
      /**
       * Handles a press in screen coordinates. A division line in progress is cancelled by a right
       * press, and any other press is then ignored. A strong point near the pointer is deleted by
       * a right press or selected for dragging, and a weak point near it becomes strong. On empty
       * map a right or middle press zooms out and a left press starts a zoom rectangle.
       */
      final void mousePress(Point p, boolean rightClick, boolean shiftPressed)
      {
          int size;
          Rectangle r=new Rectangle();
          Mapping m=null;

          if (lineStart!=null)
          {
              if (rightClick)
              {
                  if (lineEnd!=null)
                      repaintLine(lineStart, lineEnd);
                  lineStart=lineEnd=null;
              }
              return;
          }
          
          if (aligner.points!=null)
          for (size=1; size<4; size++)
          {
              r.setBounds((int)((p.x+drawOffset.x)/scale)-size, (int)((p.y+drawOffset.y)/scale)-size, 2*size+1, 2*size+1);
              for (int i=0; i<aligner.points.length; i++)
              {  
                  if ((m=aligner.points[i]).strong && r.contains(m.dst))
                      break;
                  m=null;
              }
              if (m!=null)
                  break;
              
              for (int i=0; i<aligner.points.length; i++)
                  if (!(m=aligner.points[i]).strong && r.contains(m.dst))
                    break;
                  else
                    m=null;
              // A hit weak point is promoted. If it was never displaced it gets its own dst copy
              // and a zero deviation so it can be dragged, and its current positions are stored as
              // a correction.
              if (m!=null)
              {
                  m.strong=true;
                  if (m.deviation==null)
                  {
                    m.dst=new Point(m.src);
                    m.deviation=new Point(0, 0);
                  }
                  map.addCorrection(m.src, m.dst);
                  repaintOffscreenBuffer=true;
                  repaint((int)(m.dst.x*scale)-drawOffset.x-5, (int)(m.dst.y*scale)-drawOffset.y-5, 11, 11);
                  System.out.println("strong point added");
                  return;
              }
          }
          else
              size=0;
          
          // was ein strong point?
          if (m!=null)
          {
              // Drops the correction keyed by src, recomputes weak points within 50 map pixels and
              // repaints that 100 by 100 map-pixel area.
              if (rightClick)
              {
                  System.out.println("strong point deleted");
                  m.strong=false;
                  map.getCorrections().remove(m.src);
                  aligner.recalculateWeakMappingsNear(m, 50);
                  repaintOffscreenBuffer=true;
                  repaint((int)((m.dst.x-50)*scale)-drawOffset.x, (int)((m.dst.y-50)*scale)-drawOffset.y, (int)(100*scale), (int)(100*scale));
              }
              else
              {
                  selectedPoint=m;
                  repaintOffscreenBuffer=true;
                  repaint((int)(m.dst.x*scale)-5-drawOffset.x, (int)(m.dst.y*scale)-5-drawOffset.y, 11, 11);
                  System.out.println("strong point move mode activated");
              }
              return;
          }
          
          if (rightClick || shiftPressed)
          {
              System.out.println("zoom out");
	      
              // A middle press resets to scale 1; a right press halves the scale.
              double newScale=(shiftPressed?1.0:scale*0.5);
              System.out.println("old draw Offset = "+drawOffset);
              // Negative results are clamped to zero below. With scale 1, offset 600, width 800
              // and new scale 0.5: (600 - 800*0.5/1) * 0.5 = 100.
              drawOffset.x=(int)((drawOffset.x/scale - getSize().width/scale*newScale/scale)*newScale);
              drawOffset.y=(int)((drawOffset.y/scale - getSize().height/scale*newScale/scale)*newScale);
              if (drawOffset.x<0)
                  drawOffset.x=0;
              if (drawOffset.y<0)
                  drawOffset.y=0;

              scale=newScale;
              System.out.println("new draw Offset = "+drawOffset);
              parent.updateScrollbars();
              repaintOffscreenBuffer=true;
              repaint();
              
          }
          else
          {
              // enter zoom mode (select)
              System.out.println("zoom rect selection start - crop mode="+shiftPressed);
              zoomRectOrigin=p;
          }
      }
      
      /**
       * Called for drags and plain moves alike. What it does depends on the mode an earlier press
       * or release set: dragging a strong point, stretching the zoom rectangle, or stretching a
       * division line.
       */
      public void mouseMove(Point p)
      {    
          int x1, y1, x2, y2;
          
          scaledPoint.setLocation((int)((p.x+drawOffset.x)/scale), (int)((p.y+drawOffset.y)/scale));
          
          if (selectedPoint!=null)
          {
              // No repaint is needed while the pointer stays on the same map pixel.
              if (scaledPoint.equals(selectedPoint.dst))
                  return;
              
              repaint((int)(selectedPoint.dst.x*scale)-drawOffset.x-5, (int)(selectedPoint.dst.y*scale)-drawOffset.y-5, 11,  11);
              // deviation moves by the same step as dst, keeping deviation equal to dst minus src.
              selectedPoint.deviation.translate(scaledPoint.x-selectedPoint.dst.x, scaledPoint.y-selectedPoint.dst.y);
              selectedPoint.dst.setLocation(scaledPoint);
              
              aligner.recalculateWeakMappingsNear(selectedPoint, 25);
              // benachbarte schwache Punkte wurden neu berechnet, daher die Umgebung neu malen
              repaintOffscreenBuffer=true;
              repaint(p.x-(int)(30*scale), p.y-(int)(30*scale), (int)(60*scale), (int)(60*scale));
              return;
          }
          
          if (zoomRectOrigin!=null)
          {
              x1=zoomRectOrigin.x;
              x2=p.x-x1;
              y1=zoomRectOrigin.y;
              y2=p.y-y1;

              // Normalises the rectangle to a non-negative size: origin (100,100) and pointer
              // (60,130) give x 60, width 40, y 100, height 30.
              if (x2<0)
              {
                  x1+=x2;
                  x2=-x2;
              }
              if (y2<0)
              {
                  y1+=y2;
                  y2=-y2;
              }

              if (zoomRect!=null)
              {
                  // The old rectangle's area is repainted before the new one so its dashed outline
                  // is erased.
                  repaint(zoomRect.x-1, zoomRect.y-1, zoomRect.width+2, zoomRect.height+2);
                  zoomRect.setBounds(x1, y1, x2, y2);
              }
              else
                  zoomRect=new Rectangle(x1, y1, x2, y2);
              repaint(x1-2, y1-2, x2+4, y2+4);
              return;
          }
          
          if (lineStart!=null)
          {
              if (lineEnd==null)
                  lineEnd=new Point(scaledPoint);
              else
              {
                  repaintLine(lineStart, lineEnd);
                  lineEnd.setLocation(scaledPoint);
              }
              repaintLine(lineStart, lineEnd);
          }
      }
      
      
      
      /**
       * Repaints the screen bounding box of two map points, padded by 5 pixels for the wide
       * stroke.
       */
      private void repaintLine(Point p1, Point p2)
      {
          int x1=(int)((p1.x<p2.x?p1.x:p2.x)*scale)-drawOffset.x-5;
          int x2=(int)((p1.x>p2.x?p1.x:p2.x)*scale)-drawOffset.x+5;
          int y1=(int)((p1.y<p2.y?p1.y:p2.y)*scale)-drawOffset.y-5;
          int y2=(int)((p1.y>p2.y?p1.y:p2.y)*scale)-drawOffset.y+5;
          repaint(x1, y1, x2-x1, y2-y1);
      }
      
      /**
       * Leaving the panel cancels every mode; the buffer is rebuilt only when a dragged point's
       * highlight must be removed.
       */
      public void mouseExit()
      {
          repaintOffscreenBuffer=(selectedPoint!=null);
          zoomRect=null;
          zoomRectOrigin=null;
          lineStart=lineEnd=null;
          selectedPoint=null;
          repaint();
      }
      
      /**
       * The order below decides what a release means: finish a division line, end a drag, turn a
       * click or a rectangle under 20 screen pixels wide or high into the start of a division
       * line, or zoom to the rectangle. A line starts with one click on empty map and is stored
       * when the next click is released, unless a right press cancels it.
       */
      public void mouseRelease(Point p)
      {
          if (lineStart!=null)
          {
              System.out.println("division line added");
              map.addDivision(lineStart, lineEnd);
              lineStart=lineEnd=null;
          } 
          else
          if (selectedPoint!=null) 
          {
              System.out.println("strong point movement mode ended");
              aligner.recalculateWeakMappingsNear(selectedPoint, 50);
              repaintOffscreenBuffer=true;
              repaint();
              selectedPoint=null;
          }
          else
          if (zoomRectOrigin!=null && (zoomRect==null || zoomRect.width<20 || zoomRect.height<20))
          {
             // The press position is converted to map pixels.
             lineStart=new Point((int)((zoomRectOrigin.x+drawOffset.x)/scale), (int)((zoomRectOrigin.y+drawOffset.y)/scale));
             System.out.println("division line creation started");
             zoomRectOrigin=null;
             zoomRect=null;
             repaint();
          }
          else if (zoomRect!=null)
          {   
              System.out.println("view zoom");
              
              // The factor makes the whole rectangle fit: an 800 by 600 view and a 200 by 100
              // rectangle give min(4, 6) = 4.
              double f=Math.min((double)getSize().width/zoomRect.width, (double)getSize().height/zoomRect.height);
              
              System.out.println("zoom factor = "+f);
              
              zoomHistory.addElement(new Object[] {new Double(scale), drawOffset});
  
              scale*=f;
              
              System.out.println("zoomRect = "+zoomRect);
              System.out.println("old draw offset = "+drawOffset);
              
              // The rectangle's top-left corner becomes the view's top-left: offset (0,0) and
              // rectangle origin (100,50) with factor 4 give offset (400,200).
              drawOffset.setLocation((int)((drawOffset.x+zoomRect.x)*f),
              (int)((drawOffset.y+zoomRect.y)*f));

              System.out.println("new draw offset = "+drawOffset);
              invalidate();
              parent.updateScrollbars();
              zoomRect=null;
              zoomRectOrigin=null;
              repaintOffscreenBuffer=true;
              repaint();
          }
      }
      
      /**
       * Everything counts as on the map before an image has loaded.
       */
      public boolean isOnMap(Point p)
      {
          if (focusRect==null)
              return true;
          return focusRect.contains(p);
      }
      
      /**
       * The value is divided by 100, so 20 gives a scale of 0.2.
       */
      public void setScale(int permille)
      {
          scale=permille/100.0;
          setSize(getPreferredSize());
          getParent().invalidate();
          repaintOffscreenBuffer=true;
          repaint();
      }
      
      /**
       * Draws a new panel-sized image: the map image scaled and shifted by the offset, then
       * markers for mappings whose dst is visible, only from scale 0.5 up. A mapping with a
       * deviation gets a gray dot at src, and a strong one also gets an arrow to dst. dst is a red
       * dot for strong and black for weak, and a dragged point is drawn over them with yellow at
       * src and blue at dst.
       */
      public void updateOffscreenBuffer(Graphics g)
      {    
        offscreenBuffer=createImage(getSize().width, getSize().height);
        Graphics g2=offscreenBuffer.getGraphics();
          
        long imgStart=System.currentTimeMillis();
        g2.drawImage(mapImageIcon.getImage(), -drawOffset.x, -drawOffset.y,
                     (int)(map.size.width*scale+0.5), (int)(map.size.height*scale+0.5), mapImageIcon.getImageObserver());
        long imgEnd=System.currentTimeMillis();
        
        
        long pntStart=System.currentTimeMillis();
        if (scale>=0.5f && aligner.points!=null)
        {
            Rectangle r;
            
            Mapping m;
            // The visible area in map pixels, used to skip mappings that are off screen.
            r=new Rectangle((int)(drawOffset.x/scale), (int)(drawOffset.y/scale),
                                (int)(getSize().width/scale), (int)(getSize().height/scale));
            for (int i=0; i<aligner.points.length; i++)
            {
                m=aligner.points[i];
                if (!r.contains(m.dst))
                    continue;
                
                int sx, sy, dx, dy;
                if (m.deviation!=null)
                {
                    sx=(int)(m.src.x*scale)-drawOffset.x;
                    sy=(int)(m.src.y*scale)-drawOffset.y;
                    g2.setColor(Color.gray);
                    g2.fillOval(sx-2, sy-2, 5, 5);
                    
                    if (m.strong)
                    {
                        dx=(int)(m.dst.x*scale)-drawOffset.x;
                        dy=(int)(m.dst.y*scale)-drawOffset.y;
                        g2.drawLine(sx, sy, dx, dy);
                        GraphUtil.fill_arrowhead((Graphics2D)g2, sx, sy, dx, dy, 12, 12, 0.8);
                    }
                }
                
                if (m.strong)
                {
                    g2.setColor(Color.red);
                    g2.fillOval((int)(m.dst.x*scale)-3-drawOffset.x, (int)(m.dst.y*scale)-3-drawOffset.y, 7, 7);
                }
                else
                {
                    g2.setColor(Color.black);
                    g2.fillOval((int)(m.dst.x*scale)-2-drawOffset.x, (int)(m.dst.y*scale)-2-drawOffset.y, 5, 5);
                }
            }
            
            if (selectedPoint!=null)
            {
                if (selectedPoint.deviation!=null)
                {
                    g2.setColor(Color.yellow);
                    g2.fillOval((int)(selectedPoint.src.x*scale)-3-drawOffset.x, (int)(selectedPoint.src.y*scale)-3-drawOffset.y, 7, 7);
                }
                g2.setColor(Color.blue);
                g2.fillOval((int)(selectedPoint.dst.x*scale)-3-drawOffset.x, (int)(selectedPoint.dst.y*scale)-3-drawOffset.y, 7, 7);
            }
        }
        
        g2.dispose();
        repaintOffscreenBuffer=false;
        
        long pntEnd=System.currentTimeMillis();
        // These durations feed the totals that quit prints.
        aligner.totalPoint+=pntEnd-pntStart;
        
        aligner.totalImg+=imgEnd-imgStart;
      }
      
      /**
       * Copies the cached buffer, rebuilding it first when flagged, then draws overlays that
       * change too often to cache. These are the dashed zoom rectangle in screen pixels and, with
       * a wide green stroke, the line being drawn and the map's stored division lines, both
       * converted from map pixels.
       */
      public void paintComponent(Graphics g)
      {
        long t1=System.currentTimeMillis();
        
        super.paintComponent(g);
          
        // Before an image loads only the background is painted.
        if (mapImageIcon==null)
          return;
        
        g.setColor(Color.black);
        
        if (offscreenBuffer==null || repaintOffscreenBuffer)
          updateOffscreenBuffer(g);
        g.drawImage(offscreenBuffer, 0, 0, this);
        
        if (zoomRect!=null)
        {
          ((Graphics2D)g).setStroke(dashedStroke);
          ((Graphics2D)g).draw(zoomRect);
        }
        ((Graphics2D)g).setStroke(wideStroke);
        
          
        g.setColor(Color.green);
        if (lineStart!=null && lineEnd!=null)
          g.drawLine((int)(lineStart.x*scale)-drawOffset.x, (int)(lineStart.y*scale)-drawOffset.y,
                        (int)(lineEnd.x*scale)-drawOffset.x, (int)(lineEnd.y*scale)-drawOffset.y);
        
        Map.Line theLine;
        Vector v=map.getDivisions();
        if (v!=null)
          for (int i=0; i<v.size(); i++)
          {
              theLine=(Map.Line)v.elementAt(i);
              g.drawLine((int)((theLine.p1.x)*scale)-drawOffset.x, (int)(theLine.p1.y*scale)-drawOffset.y,
                            (int)(theLine.p2.x*scale)-drawOffset.x, (int)(theLine.p2.y*scale)-drawOffset.y);
          }             
        
        ((Graphics2D)g).setStroke(plainStroke);
        g.setColor(Color.black);
        
        long t2=System.currentTimeMillis();
        aligner.totalPaint+=t2-t1;
      }
      
      
      
      private void line(Graphics g, double x1, double y1, double x2, double y2)
      {
        g.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
      }
      
      /**
       * The rounded scaled map size, which also sets the scrollbar maxima; 500 by 500 before an
       * image loads.
       */
      public Dimension getPreferredSize()
      {
          if (mapImageIcon!=null)
              return new Dimension((int)(map.size.width*scale+0.5), (int)(map.size.height*scale+0.5));
          else
              return new Dimension(500, 500);
      }
  } 
  
  //----------------------------------------------------
  private class Mapping
  {
    Mapping[] nb;
    /**
     * src is the uncorrected map pixel and dst where it is shown after correction; deviation is
     * dst minus src, or null while a weak point has never been displaced.
     */
    Point dst, deviation, src;
    /**
     * Strong points are fixed by the user and saved as corrections; weak points are recomputed.
     */
    boolean strong;
    
    /**
     * Creates a weak mapping whose src and dst are the same Point until recalculateWeakMapping or
     * a click separates them.
     */
    public Mapping(Point p)
    {
      dst=p;
      deviation=null;
      src=p;
      strong=false;
    }
    
    public Mapping(Point source, Point destination)
    {
      dst=destination;
      src=source;
      // A strong point has a deviation, (0,0) when source and destination are equal, so it can be
      // dragged like a clicked one.
      deviation=new Point(destination.x-source.x, destination.y-source.y);
      strong=true;
    }
    
    /**
     * Hash and equality use src only, which loadTrack relies on to drop duplicate track pixels.
     */
    public int hashCode()
    {
      return src.hashCode();
    }
    
    public boolean equals(Object o)
    {
      return (o instanceof Mapping) && ((Mapping)o).src.equals(src);
    }
  }
  
}
