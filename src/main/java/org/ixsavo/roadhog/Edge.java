package org.ixsavo.roadhog;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An edge joins two vertices, each at a named connector, and belongs to one Map. It is read from
 * an <edge> element and written back by toXML.
 */
class Edge extends XMLObject
{
	public String road = "";
        public int length;
        /**
         * vertex[i] and connector[i] are a pair: connector[i] names the connector on vertex[i]
         * where this edge attaches.
         */
        public Vertex vertex[] = new Vertex[2];
        public String connector[] = new String[2];
        public Vector via = new Vector();
        public Vector flags = new Vector();

        public Map map;

        /** Compared by JourneyMaker's XML loader with the journey chosen there; null unless set. */
        public Journey journey;

        public String alternative = null;

        /**
         *  Zero-argument constructor.
         */
	public Edge()
	{
	}

        /**
         *  Parse-and-initialize Constructor.
         *
         *  @param  n   The DOM node from which this Edge is to be constructed.
         *  @param  lookup  Used to resolve references found during construction.
         */
        public Edge(Node n, XMLObjectLookup lookup) throws ParseException
        {
                //  Initialise using node from DOM tree...
                Element e = (Element)n;

                //  <road> FIXME: It is likely that there should never be more than one
                NodeList r = e.getElementsByTagName("road");
                // getElementsByTagName searches all descendants, not just direct children. When
                // <road> is absent, road stays "", so toXML still writes an empty <road>.
                if(r.getLength() > 0)
                        road = getTextChild(r.item(0));

                //  <length> FIXME: It is likely that there should never be more than one
                r = e.getElementsByTagName("length");
                // Non-numeric text throws NumberFormatException, not ParseException. A length of 0
                // is left out by toXML, so it does not appear on output.
                if(r.getLength() > 0)
                        length = Integer.parseInt(getTextChild(r.item(0)));

                //  <alternative> FIXME: It is likely that there should never be more than one
                r = e.getElementsByTagName("alternative");
                if(r.getLength() > 0)
                        alternative = getTextChild(r.item(0));

                //  <vertex-id> tags.
                NodeList vl = e.getElementsByTagName("vertex-id");
                // Exactly two <vertex-id> elements are read and extra ones are ignored. With
                // fewer, item(i) returns null, and extractVertexReference throws
                // NullPointerException on it.
                for(int i=0; i<2; i++)
                {
                        // Resolving also registers this edge on each vertex, so both vertices must
                        // already be known to lookup.
                        Object[] o = extractVertexReference(vl.item(i),lookup);
                        vertex[i] = (Vertex)(o[0]);
                        connector[i] = (String)(o[1]);
                }

                //  <via> tags.
                vl = e.getElementsByTagName("via");
                for(int i=0; i<vl.getLength(); i++)
                        via.add(getTextChild(vl.item(i)));

                //  <flag> tags.
                vl = e.getElementsByTagName("flag");
                for(int i=0; i<vl.getLength(); i++)
                        flags.add(getTextChild(vl.item(i)));

                //  We expect to find one and only one <map-id>
                vl = e.getElementsByTagName("map-id");
                String map_id = getTextChild(vl.item(0));
                map = (Map)lookup.findObject(Map.class,map_id);
                if(map == null)
                {
                        //  Unresolved reference... tsk!
                        throw new ParseException("Unresolved reference to Map id='"+map_id+"'");
                }
        }

        /**
         *  Utility function to resolve a <vertex-id> tag into a Vertex and Connector.
         *
         *  @param  n   The <vertex-id> element.
         *  @param  lookup  Used to resolve the vertex reference.
         */
        private Object[] extractVertexReference(Node n, XMLObjectLookup lookup) throws ParseException
        {
                Element e = (Element)n;

                //  Reference to vertex.
                NodeList idl = e.getElementsByTagName("id");
                String vertex_id = getTextChild(idl.item(0));
                Vertex v = (Vertex)lookup.findObject(Vertex.class,vertex_id);
                if(v == null)
                {
                        //  Unresolved reference... tsk!
                        throw new ParseException("Unresolved reference to Vertex id='"+vertex_id+"'");
                }

                //  Reference to connector on that vertex.
                idl = e.getElementsByTagName("connector-id");
                String connector_id = getTextChild(idl.item(0));
                for(int j=0; j<v.connector.length; j++)
                {
                        //  scan connectors for one with the given connector id.
                        if(v.connector[j].equals(connector_id))
                        {
                                // Claims the connector slot for this edge, replacing any edge
                                // already there. This happens before <map-id> is checked, so a
                                // later ParseException leaves the vertex referring to this edge.
                                v.edge[j] = this;
                                // Pair of {Vertex, connector id}, unpacked by the constructor.
                                return new Object[]{v,connector_id};
                        }
                }

                //  Reference to a connector that doesn't exist... tsk!
                throw new ParseException("Bad reference to connector '"+connector_id+"' in vertex '"+vertex_id+"'");
        }

	/**
	 * vertex[0] and vertex[1] are dereferenced unconditionally, so both must be set. Vias and
	 * flags are written in list order.
	 */
	public void toXML(PrintStream p, String indent)
	{
		p.println(indent+"<edge"+getOutputAttributes()+">");
		if(road != null)
	                p.println(indent+"   <road>"+stringToXML(road)+"</road>");
                if(length != 0)
	                p.println(indent+"   <length units=\"miles\">"+length+"</length>");
                if(alternative != null)
	                p.println(indent+"   <alternative>"+stringToXML(alternative)+"</alternative>");
                p.println(indent+"   <vertex-id>");
	                p.println(indent+"      <id>"+stringToXML(vertex[0].id)+"</id>");
	                p.println(indent+"      <connector-id>"+stringToXML(connector[0])+"</connector-id>");
                p.println(indent+"   </vertex-id>");
                p.println(indent+"   <vertex-id>");
	                p.println(indent+"      <id>"+stringToXML(vertex[1].id)+"</id>");
	                p.println(indent+"      <connector-id>"+stringToXML(connector[1])+"</connector-id>");
                p.println(indent+"   </vertex-id>");
		if(map != null)
	                p.println(indent+"   <map-id>"+stringToXML(map.id)+"</map-id>");
		Enumeration e = via.elements();
		while(e.hasMoreElements())
	                p.println(indent+"   <via>"+stringToXML((String)(e.nextElement()))+"</via>");
		e = flags.elements();
		while(e.hasMoreElements())
	                p.println(indent+"   <flag>"+stringToXML((String)(e.nextElement()))+"</flag>");
		p.println(indent+"</edge>");
	}

        /*  Convenience  *********************************************************/

        public String getLongHandle()
        {
		//  Compose the handle from the two vertex ids in sorted order
		StringBuffer sb;
		// The ids are ordered so that either direction gives the same handle. The compare happens
		// before lowercasing and space removal: ids "b" and "A" give "a-b", while "a" and "B" give
		// "b-a".
		if(vertex[0].id.compareTo(vertex[1].id) > 0)
			sb = new StringBuffer(vertex[1].id+"-"+vertex[0].id);
		else
			sb = new StringBuffer(vertex[0].id+"-"+vertex[1].id);

                // The alternative separates edges that join the same two vertices. Spaces are then
                // stripped, e.g. "old road" becomes "oldroad".
                if(alternative != null)
                        sb.append("-"+alternative);

		//  FIXME: This needs tidying to allow other non glyphic characters.
		for(int j=0; j<sb.length(); j++)
			if(sb.charAt(j) == ' ')
				sb.deleteCharAt(j--);

		//  Edge handle is lower case
		return sb.toString().toLowerCase();
        }

        public String getHandle()
        {
                return getLongHandle();
        }

        public String getShortHandle()
        {
                MD5 md5 = new MD5();
		// getBytes uses the platform default charset, so non-ASCII ids can give different digests
		// on different platforms.
		md5.update(getLongHandle().getBytes());
		byte[] dig = new byte[16];
		md5.md5final(dig);
                // Only four characters of the dumpBytes output are kept, so different edges can
                // share a short handle.
                return dumpBytes(dig).substring(0,4);
        }

}
