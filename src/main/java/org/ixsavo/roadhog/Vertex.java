package org.ixsavo.roadhog;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Vertex class. */
class Vertex extends XMLObject
{
	
/** Vertex identifier. */
public String id;

/** Fairly displayable name. */
public String name;

/** Detail per language. */
private HashMap detail = new HashMap();

/** Detailed vertex description per language. */
private HashMap description = new HashMap();

/** Names of connectors. Alignment with @see edge. */
public String[] connector;

/** Interconnection structure. Indices of array are connector numbers, 
 * if element is <tt>true</tt> then connectors are interconnected. */
public boolean[][] passthrough;

/** Directions relative to the vertex. */
public int[] direction;
	
/** Corresponding edges. Alignment with @see connector. */
public Edge[] edge;
	
/** Signposts of respective edges. Alignment with @see connector. */
public String[] signpost;

/** How important this place is for determination where a vehicle on this
 * edge will end up. 1 or more means valid destination, 0 means the vertex 
 * is to be transferred through, below 0 means all onward destinations 
 * are listed. */
public int weight = 1;

/** Vector of attached illustrations. */
public Vector illustrations = null;

/** Vector of attached hyperlinks. */
public Vector hyperlinks = null;


/** Creates an empty vertex. */
public Vertex()
{
}

/** Creates a vertex from DOM representation. */
public Vertex(Node root) throws ParseException
{
	// getElementsByTagName matches descendants at any depth. So "id" also finds connector and
	// passthrough ids, and item(0) is the vertex id only when it comes first in document order.
	Element vertex = (Element) root;
	
	NodeList nl = vertex.getElementsByTagName("id");
	id = getTextChild(nl.item(0));
	nl = vertex.getElementsByTagName("name");
	// With no name element, the id is used. toXML omits the name again when the two are equal.
	name = (nl.getLength() == 0) ? id : getTextChild(nl.item(0));
	
	parseAttributeWithLanguage(vertex, "detail", detail);
	parseAttributeWithLanguage(vertex, "description", description);
	
	nl = vertex.getElementsByTagName("weight");
	if (nl.getLength() != 0)
		weight = Integer.parseInt(getTextChild(nl.item(0)));
	
	nl = vertex.getElementsByTagName("connector");
	// connector, direction, signpost, edge and passthrough are all indexed by connector position
	// and share this length.
	int len = nl.getLength();
	connector = new String[len];
	direction = new int[len];
	signpost = new String[len];
	edge = new Edge[len];
	passthrough = new boolean[len][len];
	for (int ic = 0; ic < len; ic++)
	{
		Element connectorElement = (Element) nl.item(ic);
		NodeList snl = connectorElement.getElementsByTagName("direction");
		try {
			direction[ic] = Integer.parseInt(getTextChild(snl.item(0)));
		}
		catch (NumberFormatException nfe)
		{
			throw new ParseException("Bad number format in direction, vertex '"
					+ id + "'");
		}
		snl = connectorElement.getElementsByTagName("id");
		connector[ic] = getTextChild(snl.item(0));
		// optional signpost leading to this edge
		NodeList snNl = connectorElement.getElementsByTagName("signpost");
		if (snNl.getLength() > 0)
			signpost[ic] = getTextChild(snNl.item(0));
	}
	
	nl = vertex.getElementsByTagName("illustration");
	len = nl.getLength();
	for (int is = 0; is < len; is++)
	{
	    if (illustrations == null)
		illustrations = new Vector();
	    illustrations.addElement(new Illustration(nl.item(is)));
	}

	nl = vertex.getElementsByTagName("hyperlink");
	len = nl.getLength();
	for (int is = 0; is < len; is++)
	{
	    if (hyperlinks == null)
		hyperlinks = new Vector();
	    hyperlinks.addElement(new Hyperlink(nl.item(is)));
	}

	// delayed passthrough processing
	nl = vertex.getElementsByTagName("passthrough");
	len = nl.getLength();
	for (int ic = 0; ic < len; ic++)
	{
	    Element passthroughElement = (Element) nl.item(ic);
	    NodeList snl = passthroughElement.getElementsByTagName("id");
	    if (snl.getLength() != 2)
		throw new ParseException("Passthrough node must have "
			+ "two id children in vertex id '" + id + "'");
	    int indexA = findConnectorIndex(getTextChild(snl.item(0)));
	    int indexB = findConnectorIndex(getTextChild(snl.item(1)));
	    if (indexA == -1 || indexB == -1)
		throw new ParseException("Passthrough children must be valid" 
			+ " connector ids in vertex id '" + id + "'");
	    // Passthrough is stored symmetrically, so either connector may be the source.
	    passthrough[indexA][indexB] = true;
	    passthrough[indexB][indexA] = true;
	}
}

public void toXML(PrintStream os, String offset)
{
	os.println(offset + "<vertex>");
	os.println(offset + "   <id>" + stringToXML(id) + "</id>");
	// Values equal to the parsing defaults are left out, so a written vertex reads back the same.
	if (! id.equals(name))
		os.println(offset + "   <name>" + stringToXML(name) + "</name>");
	writeAttributeWithLanguage(os, offset + "   ", "detail", detail);
	if (weight != 1)
		os.println(offset + "   <weight>" + weight + "</weight>");
	writeAttributeWithLanguage(os, offset + "   ", "description", description);
	if (connector != null)
    	for (int cScan = 0; cScan < connector.length; cScan++)
	{
		os.println(offset + "   <connector>");
		os.println(offset + "       <id>" + stringToXML(connector[cScan])
				+ "</id>");
		os.println(offset + "       <direction>" + direction[cScan] 
				+ "</direction>");
		if (signpost[cScan] != null)
			os.println(offset + "       <signpost>" + stringToXML(signpost[cScan])
					+ "</signpost>");
		os.println(offset + "   </connector>");
	}
	// Each interconnected pair once, in the form the constructor reads.
	if (passthrough != null)
	for (int a = 0; a < connector.length; a++)
		for (int b = a; b < connector.length; b++)
			if (passthrough[a][b])
				os.println(offset + "   <passthrough><id>" + stringToXML(connector[a])
						+ "</id><id>" + stringToXML(connector[b]) + "</id></passthrough>");
	if (illustrations != null)
	{
	    for (Enumeration ee = illustrations.elements(); ee.hasMoreElements(); )
		((Illustration) ee.nextElement()).toXML(os, offset + "   ");
	}
	if (hyperlinks != null)
	{
	    for (Enumeration ee = hyperlinks.elements(); ee.hasMoreElements(); )
		((Hyperlink) ee.nextElement()).toXML(os, offset + "   ");
	}
	os.println(offset + "</vertex>");
}

/**
 * Returns the position of the named connector, or -1 when it is absent or the vertex has no
 * connectors.
 */
public int findConnectorIndex(String conn)
{
	if (connector == null)
		return -1;
	for (int i = 0; i < connector.length; i++)
    	if (connector[i].equals(conn))
    		return i;
	return -1;
}

/** Returns the detail of this vertex in given language.
 * @see #getAttributeInLanguage */
public String getDetail(String language)
{
	return getAttributeInLanguage(detail, language);
}

/** Returns a string description of this vertex in given language.
 * @see #getAttributeInLanguage */
public String getDescription(String language)
{
    return getAttributeInLanguage(description, language);
}

public boolean hasDescription()
{
    return description.size() > 0;
}

/** Verifies if vehicles on such-edge can pass through the vertex, 
 * connector space version */
public boolean isPassthrough(int srcConnector, String dest)
{
	return isPassthrough(srcConnector, findConnectorIndex(dest));
}

/** Verifies if vehicles on such-edge can pass through the vertex, 
 * connector name version */
public boolean isPassthrough(String source, String dest)
{
	return isPassthrough(findConnectorIndex(source), dest);
}

/** Verifies if vehicles on specified edge can pass on to specified another edge. 
 * Straight version that takes connector indices. */
public boolean isPassthrough(int source, int dest)
{
    // Index -1 from a failed name lookup, or a vertex with no connectors, yields false rather than
    // an exception.
    try {
	return passthrough[source][dest];
    }
    catch (NullPointerException e) {
	return false;
    }
    catch (ArrayIndexOutOfBoundsException e) {
	return false;
    }
}

/** Returns a string describing the ultimate (actual) destination when
 * entering this vertex from a given edge. In a case there are
 * multiple possibile destinations a string is returned with a description
 * of possibilities separated by a '/' character. */
public String getUltimateDestination(Edge fromEdge)
{
    int entranceConnector = -1;
    // Weight 1 or more ends the search here. Lower weights continue through to neighbouring
    // vertices.
    if (weight >= 1)
	return name;
    else {
	for (int i = 0; i < edge.length; i++)
	{
	    // The entrance is found by edge identity. An edge not attached here just yields the vertex
	    // name.
	    if (edge[i] == fromEdge)
	    {
		entranceConnector = i;
		break;
	    }	
	}
	if (entranceConnector == -1)
	    return name;
	
	// passthrough
	for (int i = 0; i < edge.length; i++)
	{
	    if (i == entranceConnector)
		continue;
		
	    if (edge[i] == null)
		continue;		

	    // Only the first connector that passes through is followed. The result comes from the
	    // vertex at its far end.
	    if (passthrough[entranceConnector][i])
	    {
	    	Vertex otherVertex;
		if (edge[i].vertex[0] == this)
		    otherVertex = edge[i].vertex[1];
		else
		    otherVertex = edge[i].vertex[0];
		return otherVertex.getUltimateDestination(edge[i]);
	    }	
	}
	if (weight >= 0)
	    return name;
	else {
	    // find all possibilities
	    StringBuffer sb = new StringBuffer();
	    // Weight below 0 lists every other attached branch. For example, entering B (weight -1)
	    // whose other edges lead to C and D gives "C / D".
	    for (int i = 0; i < edge.length; i++)
	    {
		if (i == entranceConnector)
		    continue;
			
		if (edge[i] == null)
		    continue;		
    	    Vertex otherVertex;
		if (edge[i].vertex[0] == this)
		    otherVertex = edge[i].vertex[1];
		else
		    otherVertex = edge[i].vertex[0];
		    
		if (sb.length() > 0)
		    sb.append(" / ");
		sb.append(otherVertex.getUltimateDestination(edge[i]));
	    }
	    return sb.toString();
	}
    }
}

/** Returns a base name for the vertex. */
public String getBaseName()
{
    StringBuffer sb = new StringBuffer(id.toLowerCase());
    for (int i = 0; i < sb.length(); i++)
    {
        if (sb.charAt(i) == ' ')
	    sb.deleteCharAt(i--);
    }
    return sb.toString();
}

}
