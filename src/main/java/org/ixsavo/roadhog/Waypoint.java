/*
 * Holds one recorded track point as a latitude and longitude in degrees, a time in milliseconds
 * and optional speed, heading and pixel shift. A point is built either from a text line with
 * hemisphere letters, whole degrees and decimal minutes, or from an XML element with decimal
 * degrees, and toXML writes that element back. The pretty methods format the coordinates as
 * degrees and minutes. determineMapPixel projects the point through a Map onto pixels. coord.x
 * holds longitude and coord.y latitude, and all instances share one date format and one string
 * buffer.
 */
package org.ixsavo.roadhog;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.PrintStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Waypoint extends XMLObject {

/** Contains breakpoint coordinates in degrees. */
public Point2D.Double coord;
	
/** X coordinate. */
public int x;

/** Y coordinate. */
public int y;

/** Milliseconds passed since 1.1.1970. */
public long time;

/** Speed. */
public int speed;

/** Heading. */
public int heading;

/** Coordinates in pixels, filled in runtime. */
public volatile Point mapPixel;

/** If provided, shift the position by this much. */
public Point hack;

public Waypoint() {}

/** Format of breakpoint:
 * TRK N&lt;deg&gt; &lt;min&gt; E&lt;deg&gt; &lt;min&gt; yyyy/MM/dd-HH:mm:ss */
public Waypoint(String line) throws ParseException
{
	// parse
	StringTokenizer tok = new StringTokenizer(line);
	// A blank or short line is a bad line like any other.
	if (tok.countTokens() < 6)
		throw new ParseException("Line must hold TRK, latitude, longitude and time");
	// The length check above guarantees the six nextToken calls find tokens.
	if (! "TRK".equals(tok.nextToken()))
		throw new ParseException("Line must begin with TRK");
	String NS = tok.nextToken();
	String latsecstr = tok.nextToken();
	String EW = tok.nextToken();
	String longsecstr = tok.nextToken();
	coord = new Point2D.Double();
	try {
		// The first character is the hemisphere letter, and any letter other than S is treated as
		// north.
		coord.y = Integer.parseInt(NS.substring(1));
		// The second token is in minutes, so N49 with 15.0 gives 49 + 15.0/60 = 49.25.
		coord.y += Double.parseDouble(latsecstr) / 60;
		if (NS.startsWith("S"))
			coord.y *= -1;
	}
	catch (NumberFormatException nfe) {
		throw new ParseException("Bad number format in latitude");
	}
	try {
		coord.x = Integer.parseInt(EW.substring(1));
		coord.x += Double.parseDouble(longsecstr) / 60;
		if (EW.startsWith("W"))
			coord.x *= -1;
	}
	catch (NumberFormatException nfe) {
		throw new ParseException("Bad number format in longitude");
	}
	// Parsing with a ParsePosition returns null on failure instead of throwing, and the fields are
	// read in the JVM's default time zone.
	java.util.Date date = garminDF.parse(tok.nextToken(), new ParsePosition(0));
	if (date == null)
		throw new ParseException("Bad time format");
	time = date.getTime();
}

public Waypoint(Node root) throws ParseException
{
	Element e = (Element) root;
	coord = new Point2D.Double();
	try {
		NodeList nl = e.getElementsByTagName("latitude");
		coord.y = Double.parseDouble(getTextChild(nl.item(0)));
		nl = e.getElementsByTagName("longitude");
		coord.x = Double.parseDouble(getTextChild(nl.item(0)));
		nl = e.getElementsByTagName("time");
		time = Long.parseLong(getTextChild(nl.item(0)));
		// Speed, heading and hack are optional, and speed and heading stay 0 when absent.
		nl = e.getElementsByTagName("speed");
		if (nl.getLength() > 0)
			speed = Integer.parseInt(getTextChild(nl.item(0)));
		nl = e.getElementsByTagName("heading");
		if (nl.getLength() > 0)
			heading = Integer.parseInt(getTextChild(nl.item(0)));
		nl = e.getElementsByTagName("hack");
		if (nl.getLength() > 0)
			hack = parsePoint((Element) nl.item(0));
	}
	catch (NumberFormatException nfe) {
		throw new ParseException("Number format error");
	}
}

public String prettyLatitude()
{
	// The shared buffer is cleared and given the hemisphere letter before prettyNumber appends the
	// digits.
	formatHelper.setLength(0);
	formatHelper.append(coord.y < 0 ? 'S' : 'N');
	return prettyNumber(Math.abs(coord.y));
}

public String prettyLongitude()
{
	formatHelper.setLength(0);
	formatHelper.append(coord.x < 0 ? 'W' : 'E');
	double longitude = Math.abs(coord.x);
	// The extra zero makes longitude degrees three digits, so 5 degrees east becomes "E005°…".
	if (longitude < 100)
		formatHelper.append('0');
	return prettyNumber(longitude);
}

public String prettyNumber(double number)
{
	int deg = (int) number;
	// The fractional degrees become hundredths of a minute, truncated: 49.25 gives 1500, that is
	// 15 minutes and 00 hundredths, printed "49°15.00'".
	int twoDec = (int) ((number  - deg) * 6000);
	int frac = twoDec % 100;
	int min = twoDec / 100;
	
	// degrees and minutes
	if (deg < 10)
		formatHelper.append('0');
	formatHelper.append(deg);
	formatHelper.append('\u00B0');
	if (min < 10)
		formatHelper.append('0');
	formatHelper.append(min);
	formatHelper.append('.');
	
	// fractions
	if (frac < 10)
		formatHelper.append('0');
	formatHelper.append(frac);
	formatHelper.append('\'');

	return formatHelper.toString();
}

public void toXML(PrintStream os, String offset)
{
	os.println(offset + "<waypoint>");
	os.println(offset + "   <latitude>" + coord.y + "</latitude>");
	os.println(offset + "   <longitude>" + coord.x + "</longitude>");
	os.println(offset + "   <time>" + time + "</time>");
	// Speed and heading are always written, even when 0, and the element matches what the Node
	// constructor reads.
	os.println(offset + "   <speed>" + speed + "</speed>");
	os.println(offset + "   <heading>" + heading + "</heading>");
	if (hack != null)
		os.println(offset + "   <hack><x>" + hack.x + "</x><y>" + hack.y + "</y></hack>");
	os.println(offset + "</waypoint>");
}

public void determineMapPixel(Map map)
{
	// The Point is created once and then reused.
	if (mapPixel == null)
		mapPixel = new Point();
	map.mapGeoToPixel(coord, mapPixel);
	// The map correction comes after projection and before the per-point hack shift.
	map.applyCorrection(mapPixel);
	if (hack != null)
		mapPixel.translate(hack.x, hack.y);
}

/**
 * The pattern matches the last token of the text-line format.
 */
private static SimpleDateFormat garminDF = 
	new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");

private static StringBuffer formatHelper = new StringBuffer();

}
