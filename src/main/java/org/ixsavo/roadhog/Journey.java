package org.ixsavo.roadhog;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class Journey extends XMLObject
{
   /** An international string. */
   private HashMap detail = new HashMap();

   /** The vertex that this object leads away from. */
   Vertex		from;

   /** The vertex that this object leads towards. */
   Vertex		to;

   /** The edge to choose from the two vertices. */
   private String alternative = null;

   /** An array of photographs taken along this journey. */
   Photo[]               photo;

   /** Time correction for this journey. */
   long	         timeCorrection;

   /** A unique handle identifying the journey. */
   private String        handle;

   /** A pointer to the edge object that this journey goes along. Filled in
    *  by findEdge. */
   private Edge	         theEdge;

   /** The waypoints visited on this trip, in the order they were added. */
   private Vector	    waypoints;
   
   /** How important this journey's road is compared to the other roads on
    *  the map. Defaults to 1.0. */
   public double        priority = 1.0;
   
   /* Create an empty journey object. */
   public Journey()
   {
   }

   /* Parse journey object from a node. */
   public Journey(Node node, XMLObject.XMLObjectLookup container)
	    throws ParseException
   {
      // By default every waypoint and every photograph is loaded.
      this(node, container, true, true);
   }
   
   /* Parse journey object from a node. */
   public Journey(Node node, XMLObject.XMLObjectLookup container,
		  boolean loadWaypoints, boolean includeAllPhotographs)
	    throws ParseException
   {
      Element element = (Element) node;

      /* Read the information items out of this element. */
      parseAttributeWithLanguage(element, "detail", detail);
	    
      // getElementsByTagName searches all descendants, not only direct children, so a matching tag
      // nested anywhere inside this journey is also picked up; only the first match is used.
      NodeList nl = element.getElementsByTagName("alternative");
      if(nl.getLength() > 0)
	 alternative = getTextChild(nl.item(0));
      
      nl = element.getElementsByTagName("priority");
      if(nl.getLength() > 0)
	 priority = Double.parseDouble(getTextChild(nl.item(0)));
	    
      nl = element.getElementsByTagName("from");
      if(nl.getLength() > 0)
      {
	 String record = getTextChild(nl.item(0));
	       
	 // An id that cannot be resolved aborts the parse, but a missing from tag simply leaves from
	 // null.
	 from = (Vertex) container.findObject(Vertex.class, record);
	       
	 if(from == null)
	    throw new ParseException("Unresolved reference to Vertex id='"+
				     record+"'");
      }
	    
      nl = element.getElementsByTagName("to");
      if(nl.getLength() > 0)
      {
	 String record = getTextChild(nl.item(0));
	       
	 to = (Vertex) container.findObject(Vertex.class, record);
	       
	 if(to == null)
	    throw new ParseException("Unresolved reference to Vertex id='"+
				     record+"'");
      }
	    
      /* See how many photographs there are. */
      nl = element.getElementsByTagName("photo");
      int photoCount = nl.getLength();
      if(photoCount > 0)
      {
	 // With only the first photograph kept, getHandle still has photo[0].time to work from.
	 if(!includeAllPhotographs)
	    photoCount = 1;
		  
	 photo = new Photo[photoCount];
	 for(int i = 0; i < photoCount; i++)
	 {
	    photo[i] = new Photo(nl.item(i));
	    // Every parsed photo starts selected; toXML writes out only selected photos, so
	    // deselecting one drops it from the output.
	    photo[i].selected = true;
	 }
      }
      else
	 photo = null;
	    
      /* See if this journey has a time correction. */
      nl = element.getElementsByTagName("timecorrection");
      // Only the time correction is wrapped; a malformed priority escapes as NumberFormatException
      // rather than ParseException.
      try
      {
	 if(nl.getLength() > 0)
	    timeCorrection = Long.parseLong(getTextChild(nl.item(0)));
      }
      catch(NumberFormatException e)
      {
	 throw new ParseException(
	    "Number format error in timecorrection tag.");
      }
	    
      /* Read any waypoints present. */
      if(loadWaypoints)
      {
	 // Unlike the tags above, waypoints are taken from direct children only, in document order,
	 // which is the order they are written back in.
	 NodeList list = element.getChildNodes();
	 for(int i = 0; i < list.getLength(); i++)
	    if(list.item(i).getNodeType() == Node.ELEMENT_NODE && 
	       list.item(i).getNodeName().equals("waypoint"))
	       addWaypoint(new Waypoint((Element)list.item(i)));
      }
   }
   
   /** Return a piece of string detail. */
   public String getDetail(String language)
   {
      return getAttributeInLanguage(detail, language);
   }
   
   /** Set the detail in one language; an empty text removes it. */
   public void setDetail(String language, String text)
   {
      if(text.length() == 0)
	 detail.remove(language);
      else
	 detail.put(language, text);
   }
   
   /** Clear all waypoints read so far. */
   public void resetWaypoints()
   {
      if(waypoints != null)
	 waypoints.clear();
   }

   /** Access the waypoints read here. */
   public Vector getWaypoints()
   {
      // Returns the live Vector, or null if no waypoint was ever added.
      return waypoints;
   }
   
   /** Add a waypoint to the end of the list. */
   public void addWaypoint(Waypoint w)
   {
      if(waypoints == null)
	 waypoints = new Vector();
      waypoints.addElement(w);
   }

   /** Dump the contents of this journey as XML. */
   public void toXML(PrintStream ps, String indent)
   {
      ps.println(indent+"<journey>");

      // Cleared so the handle is recomputed from the current endpoints and first photo, since
      // those fields are package-visible and may have changed since it was cached.
      handle = null;
	    
      ps.println(indent+"   <id>"+stringToXML(getHandle())+
		 "</id>");

      /* Add the detail information, if any. */
      writeAttributeWithLanguage(ps, indent+"   ", "detail", detail);
	    
      if(alternative != null)
      {
	 ps.println(indent+"   <alternative>"+
		    stringToXML(alternative)+"</alternative>");
      }

      // 1.0 is the default, so it is left out and restored on reparse.
      if(priority != 1.0)
      {
	 ps.println(indent+"   <priority>"+
		    priority+"</priority>");
      }
	    
      if(from != null)
      {
	 ps.println(indent+"   <from>"+
		    stringToXML(from.id)+"</from>");
      }

      if(to != null)
      {
	 ps.println(indent+"   <to>"+
		    stringToXML(to.id)+"</to>");
      }

      if(photo != null)
	 for(int i = 0; i < photo.length; i++)
	    if(photo[i].selected)
	       photo[i].toXML(ps, indent+"   ");

      /* Add any waypoints. */
      if(waypoints != null)
      {
	 Enumeration iterate = waypoints.elements();
	 while(iterate.hasMoreElements())
	 {
	    Waypoint w = (Waypoint)iterate.nextElement();
	    w.toXML(ps, indent+"   ");
	 }
      }
	    
      ps.println(indent+"</journey>");
   }

   /** Find the edge referred to. Never returns more than one result; if there
    *  is a set of possible edges, it returns the first one found. */
   public Edge findEdge(Iterator i)
   {
      /* Did I find it last time? If I did, it is cached in theEdge. */
      if(theEdge != null)
	 return theEdge;

      /* Iterate through the edges. */
      while(i.hasNext())
      {
	 Edge e = (Edge) i.next();
	 if(!edgeMatches(e))
	    continue;
		  
	 // Once cached, every later findEdge call returns this edge and ignores its argument, even if
	 // from, to or alternative change.
	 theEdge = e;
	 return e;
      }
	    
      return null;
   }
   
   /** Find the edge referred to. Never returns more than one result; if there
    *  is a set of possible edges, it returns the first one found. */
   public Edge findEdge(Enumeration i)
   {
      /* Did I find it last time? If I did, it is cached in theEdge. */
      if(theEdge != null)
	 return theEdge;

      /* Iterate through the edges. */
      while(i.hasMoreElements())
      {
	 Edge e = (Edge) i.nextElement();
	 if(!edgeMatches(e))
	    continue;
		  
	 theEdge = e;
	 return e;
      }
	    
      return null;
   }
	 
   /** Find the edge referred to. Never returns more than one result; if there
    *  is a set of possible edges, it returns the first one found. */
   public Edge findEdge(Edge[] edges)
   {
      /* Did I find it last time? If I did, it is cached in theEdge. */
      if(theEdge != null)
	 return theEdge;

      /* Iterate through the edges. */
      for(int i = 0; i < edges.length; i++)
      {
	 if(!edgeMatches(edges[i]))
	    continue;
		  
	 theEdge = edges[i];
	 return edges[i];
      }
	    
      return null;
   }
   
   /** For the alternative to match, need to have both endpoints correct,
    *  and the same alternative text; or the reverse of that. */
   public boolean edgeMatches(Edge e)
   {
      /* Check the ends and alternatives. */
      boolean matches = 
	 (e.vertex[0] == from && e.vertex[1] == to) ||
	 (e.vertex[1] == from && e.vertex[0] == to);
      
      /* If this journey names an alternative, the edge's must be the same. */
      if(matches && alternative != null)
      {
	 // A journey with no alternative matches any edge between its vertices; a named alternative
	 // never matches an edge whose alternative is null.
	 matches = alternative.equals(e.alternative);
      }

      return matches;
   }

   /** Return the journey handle: the first four hex digits of an MD5 digest
    *  of the endpoint ids and the first photo's time, or "null" if there are
    *  no endpoints or photos. */
   public String getHandle()
   {
      /* Check we have locations and at least one image. */
      if(from == null || to == null ||
	    photo == null || photo.length < 1)
	 return "null";

      /* Get, then cache the handle. */
      if(handle == null)
      {
	 /* Create a handle from the endpoints. */
	 MD5 md5 = new MD5();
	 // The handle depends on both endpoint ids and the first photo's time, so changing any of them
	 // changes the id written out.
	 String toCalc = from.id + to.id + photo[0].time;
	 md5.update(toCalc.getBytes());
	 byte[] raw = new byte[16];
	 md5.md5final(raw);
	 String digest = dumpBytes(raw);
		  
	 handle = digest.substring(0, 4);
      }

      return this.handle;
   }

   public Edge getEdge()
   {
      return theEdge;
   }
   
   /** Returns the alternative edge required. */
   public String getAlternative()
   {
      return alternative;
   }
}
