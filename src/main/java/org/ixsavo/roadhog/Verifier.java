/*
 * Loads XML files into shared maps of vertices, edges, maps and journeys, then checks the loaded
 * network for consistency and prints the anomalies it finds. Each readFile call adds to the same
 * maps, so verify sees every file read so far. Progress lines go through report and appear only
 * when a reporting stream is set. Anomalies go through message and always reach standard output.
 * main reads the options, loads each named file, then runs verify once.
 */
package org.ixsavo.roadhog;

import gnu.getopt.Getopt;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.xerces.parsers.DOMParser;
import org.xml.sax.SAXException;

/** Program for verifying and displaying consistency of XMLs. */

public class Verifier
{

/** All parsed journeys. */
private HashMap journeys = new HashMap();

/** All parsed vertices. */
private HashMap vertices = new HashMap();

/** All parsed edges. */
private HashMap edges = new HashMap();

/** All parsed maps. */
private HashMap maps = new HashMap();

/** Parser object used for reading. */
private DOMParser parser = new DOMParser();

/** Reads and parses one file. */
public void readFile(String inputFile) throws

    ParseException, IOException, SAXException
{
    // Parsing goes through XMLUtils, which fills the four shared maps, and the parser instance is
    // reused for every file.
    XMLUtils.readFile(parser, inputFile, vertices, maps, 
			    edges, journeys, null, reportingStream, false, false);
}

/** Verifies all data. */
public void verify() throws IOException
{
    report("Verifying...");

    // Vertices are checked before edges, and neither check changes the maps, so swapping them
    // would only reorder the output.
    checkVertices();
    checkEdges();

    report("Finished.");
}

/** Stream to write to for reporting. */
private PrintStream reportingStream;

public void setReportingStream(PrintStream stream)
{
    reportingStream = stream;
}

public PrintStream getReportingStream()
{
    return reportingStream;
}

private void report(String str)
{
    // A null stream, which is the state until -v is given, makes progress messages silent.
    if (reportingStream != null)
	reportingStream.println(str);
}

private void message(String str)
{
    // Anomalies bypass the reporting stream, so they are printed even without -v.
    System.out.println(str);
}

private void checkVertices()
{
    // Each vertex is compared against every edge, so the cost grows with vertices times edges.
    for (Iterator vpScan = vertices.values().iterator(); vpScan.hasNext(); ) 
    {
	Vertex vertex = (Vertex) vpScan.next();
	// dead ends
	if (vertex.connector.length == 1)
	    report("   vertex '" + vertex.id + "' is a dead end");
	// separated connectors
	int[] cmatch = new int[vertex.connector.length];
	for (Iterator epScan = edges.values().iterator(); epScan.hasNext(); ) 
	{
	    Edge edge = (Edge)epScan.next();
	    // Both ends of the edge are tested, so an edge whose two ends are this same vertex counts
	    // twice.
	    for (int dir = 0; dir < 2; dir++)
	    {
		if (edge.vertex[dir] == vertex)
		{
		    for (int cScan = 0; cScan < vertex.connector.length; cScan++)
		    {
			// Connectors are matched by name, and a name repeated within one vertex gets a count
			// for each occurrence.
			if (edge.connector[dir].equals(vertex.connector[cScan]))
			    cmatch[cScan]++;
		    }
		}
	    }
	}
	// A vertex with no connectors skips the loop below and is still reported as isolated.
	boolean isolated = true;
	for (int cScan = 0; cScan < vertex.connector.length; cScan++)
	{
	    if (cmatch[cScan] > 0)
		isolated = false;
	    // Every connector should carry exactly one edge, so counts {1, 0, 2} print "no edges" for
	    // the second and "2 edges" for the third, and the vertex is not isolated.
	    if (cmatch[cScan] != 1)
	    {
		StringBuffer sb = new StringBuffer("   vertex '");
		sb.append(vertex.id);
		sb.append("': connector '");
		sb.append(vertex.connector[cScan]);
		sb.append("' has ");
		if (cmatch[cScan] == 0)
		    sb.append("no");
		else
		    sb.append(cmatch[cScan]);
		sb.append(" edges");
		message(sb.toString());
	    }
	}
	if (isolated == true)
	    message("   vertex '" + vertex.id + "' is ISOLATED");
    }
}

private void checkEdges()
{
    for (Iterator eScan = edges.values().iterator(); eScan.hasNext(); ) 
    {
	Edge edge = (Edge) eScan.next();
	// The counts are keyed by priority, one map for journeys from vertex[0] to vertex[1] and one
	// for the reverse.
	HashMap fJCount = new HashMap();
	HashMap bJCount = new HashMap();
	for (Iterator jScan = journeys.values().iterator(); jScan.hasNext(); ) 
	{
	    Journey j = (Journey) jScan.next();
		
	    // skip wrong set
	    if (j.getAlternative() != null && 
		    !j.getAlternative().equals(edge.alternative))
		continue;
	    // A journey with a null alternative counts for every edge, while one with an alternative
	    // counts only where it equals the edge's alternative.
	    Double priority = new Double(j.priority);

	    // Endpoints are compared by reference, so only journeys whose from and to are the same
	    // Vertex objects as the edge's ends count.
	    if (j.from == edge.vertex[0] && j.to == edge.vertex[1])
	    {
		Integer count = (Integer) fJCount.get(priority);
		if (count != null)
		    fJCount.put(priority, new Integer(count.intValue() + 1));
		else
		    fJCount.put(priority, new Integer(1));
	    }
	    else if (j.from == edge.vertex[1] && j.to == edge.vertex[0])
	    {
		Integer count = (Integer) bJCount.get(priority);
		if (count != null)
		    bJCount.put(priority, new Integer(count.intValue() + 1));
		else
		    bJCount.put(priority, new Integer(1));
	    }
	}
	// At most one of the three missing-direction messages is printed for each edge.
	if (fJCount.size() == 0 && bJCount.size() == 0)
	    message("   edge '" + edge.getLongHandle() 
		    + "' has no journeys");
	else if (fJCount.size() == 0)
	    message("   edge '" + edge.getLongHandle() 
		    + "' has no journeys in " + edge.vertex[0].id 
		    + "->" + edge.vertex[1].id + " direction");
	else if (bJCount.size() == 0)
	    message("   edge '" + edge.getLongHandle() 
		    + "' has no journeys in " + edge.vertex[1].id 
		    + "->" + edge.vertex[0].id + " direction");

	// print anomalous priority records
	for (Iterator hmScan = fJCount.keySet().iterator(); hmScan.hasNext(); )
	{
	    Double priority = (Double) hmScan.next();
	    Integer count = (Integer) fJCount.get(priority);
	    // Counts start at 1 and only grow, so this catches duplicates: two forward journeys of
	    // priority 1.0 print "has 2 journeys of priority=1.0".
	    if (count.intValue() != 1)
		message("   edge '" + edge.getLongHandle() 
			+ "' has " + count + " journeys of priority=" 
			+ priority + " in " + edge.vertex[0].id + "->" 
			+ edge.vertex[1].id + " direction");
	}
	for (Iterator hmScan = bJCount.keySet().iterator(); hmScan.hasNext(); )
	{
	    Double priority = (Double) hmScan.next();
	    Integer count = (Integer) bJCount.get(priority);
	    if (count.intValue() != 1)
		message("   edge '" + edge.getLongHandle() 
			+ "' has " + count + " journeys of priority=" 
			+ priority + " in " + edge.vertex[1].id + "->" 
			+ edge.vertex[0].id + " direction");
	}
    }
}

public static void main(String[] args)
{
    Verifier verifier = new Verifier();
    // Only -h and -v are recognised.
    Getopt g = new Getopt("verifier", args, "hv");
    // Turning off Getopt's own error printing leaves the messages below as the only ones.
    g.setOpterr(false);
    int c;
    while ((c = g.getopt()) != -1)
    {
	switch (c)
	{
	    case 'v':
		verifier.setReportingStream(System.out);
		break;
	    // Any option other than -v prints the usage text and returns before any file is read, so
	    // -h stops the run as well.
	    default:
		if (c == ':')
		    System.out.println("-" + (char) g.getOptopt() 
			    + " requires an argument\n");
		else if (c != 'h')
		    System.out.println("Invalid option: -"
			    + (char) g.getOptopt() + "\n");
		System.out.println("Usage:");
		System.out.print("java " + verifier.getClass().getName());
		System.out.println(" [option]... [inputfile]...");
		System.out.println("   -h             "
			+ "displays this help");
		System.out.println("   -v             "
			+ "verbose progress report");
		System.out.println("   -q             "
			+ "quick operation - no brightness/contrast oeprations");
		System.out.println("   -d path        "
		    + "output destination path");
		System.out.println("   -m             "
			+ "map processing only");
		System.out.println("   -f             "
			+ "re-create files even if they exist");
		return;
	}
    }

    // The remaining arguments are input files, and a file that fails is reported and skipped so
    // the rest still load.
    for (int fileScan = g.getOptind(); fileScan < args.length; fileScan++)
    {
	try {
	    verifier.readFile(args[fileScan]);
	}
	catch (Exception e) {
	    System.err.println("Error while processing file '" + args[fileScan] + "':");
	    System.err.println("   " + e.getClass() + ": " + e.getMessage());
	    // Stack traces are printed only in verbose mode.
	    if (verifier.getReportingStream() != null)
		e.printStackTrace();
	}
    }
    try {
	// Verification runs even if no file loaded.
	verifier.verify();
    }
    catch (Exception e) {
	System.err.println("Error during verification:");
	System.err.println("   " + e.getClass() + ": " + e.getMessage());
	if (verifier.getReportingStream() != null)
	    e.printStackTrace();
    }

    // The exit status is 0 even when reading or verification failed.
    System.exit(0);
}

}
