/*
 * Provides the shared XML support that model objects extend: each subclass writes itself through
 * toXML(out, indent), while the helpers here read text, points and rectangles from DOM elements,
 * escape values for output and render extra output attributes. Per-language text is held in a
 * caller-supplied HashMap keyed by the language attribute, read by parseAttributeWithLanguage,
 * written back by writeAttributeWithLanguage and queried by getAttributeInLanguage with "*" as the
 * fallback key. Only the output-attribute map is state kept on the instance.
 */
package org.ixsavo.roadhog;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XMLObject {

  /**
   * Extra attributes to emit on this object's tag, keyed by attribute name; setOutputAttribute
   * fills it and getOutputAttributes renders it.
   */
  private HashMap attribute = new HashMap ();

  /**
   * Returns "" unless the node has exactly one child and that child is text, so an element holding
   * text plus a comment, or no children at all, yields "".
   */
  public static String getTextChild(Node node) {
    NodeList nodes = node.getChildNodes();

    if (nodes.getLength() != 1) {
      return "";
      }

    if (nodes.item(0).getNodeType() != Node.TEXT_NODE) {
      return "";
      }

    return nodes.item(0).getNodeValue();
    }

  public abstract void toXML(PrintStream out, String indent);

  public void toXML(PrintStream out) {
    toXML(out, "");
    }

  /**
   * Escapes the characters that XML text and attribute values cannot hold as they are, so
   * "A835 & A832" is written as "A835 &amp; A832" and reads back the same.
   */
  public String stringToXML(String value) {
    if (value == null) {
      return value;
      }
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

  public void setOutputAttribute(String key, String value) {
    attribute.put(key, value);
    }

  /**
   * Empty map gives ""; otherwise each pair is written as key="value", separated by a space, and
   * a leading space is added so the result can follow a tag name directly.
   */
  protected String getOutputAttributes() {
    StringBuffer buffer = new StringBuffer();

    // HashMap iteration order is unspecified, so the attribute order in the output can vary from
    // one run to another.
    Iterator i = attribute.entrySet().iterator();
    while (i.hasNext()) {
      // Written with the full java.util name because this package declares its own Map class,
      // which a plain Map would refer to.
      java.util.Map.Entry e = (java.util.Map.Entry) i.next();

      if (buffer.length() > 0) {
        buffer.append(" ");
        }
      buffer.append(e.getKey());
      buffer.append("=\"");
      buffer.append(stringToXML((String) e.getValue()));
      buffer.append("\"");
      }

    if (buffer.length() > 0) {
      buffer.insert(0, " ");
      }

    return buffer.toString();
    }

  /**
   * A missing language attribute comes back from getAttribute as an empty string and becomes that
   * key; a repeated language overwrites the earlier value, so the last one in document order wins.
   */
  protected void parseAttributeWithLanguage(Element node, String tag, HashMap attribute) {
    NodeList list = node.getElementsByTagName(tag);

    for (int i = 0; i < list.getLength(); i++) {
      String value = XMLObject.getTextChild(list.item(i));
      String language = ((Element) list.item(i)).getAttribute("language");

      attribute.put(language, value);
      }
    }

  public void writeAttributeWithLanguage(PrintStream out, String indent, String tag, HashMap attribute) {
    Iterator i = attribute.keySet().iterator();
    while (i.hasNext()) {
      String language = (String) i.next();
      out.print(indent + "<" + tag + " language=\"" + language + "\">");
      out.print(stringToXML((String) attribute.get(language)));
      out.println("</" + tag +">");
      }
    }

  /**
   * Falls back to the "*" entry when the language has no value; returns null if neither key is
   * present.
   */
  public String getAttributeInLanguage(HashMap attribute, String language) {
    String value = (String) attribute.get(language);
    if (value == null) {
      value = (String) attribute.get("*");
      }

    return value;
    }

  /**
   * getElementsByTagName searches every descendant, so exactly one x and one y anywhere below the
   * node are needed, otherwise null; non-numeric or empty text makes parseInt throw
   * NumberFormatException.
   */
  public Point parsePoint(Element node) {
    int x;
    NodeList x_list = node.getElementsByTagName("x");
    if (x_list.getLength() == 1) {
      x = Integer.parseInt(getTextChild(x_list.item(0)));
      }
    else {
      return null;
      }

    int y;
    NodeList y_list = node.getElementsByTagName("y");
    if (y_list.getLength() == 1) {
      y = Integer.parseInt(getTextChild(y_list.item(0)));
      }
    else {
      return null;
      }

    return new Point(x, y);
    }

  /**
   * Same rules as parsePoint, with width and height also each required exactly once.
   */
  public Rectangle parseRect(Element node) {
    int x;
    NodeList x_list = node.getElementsByTagName("x");
    if (x_list.getLength() == 1) {
      x = Integer.parseInt(getTextChild(x_list.item(0)));
      }
    else {
      return null;
      }

    int y;
    NodeList y_list = node.getElementsByTagName("y");
    if (y_list.getLength() == 1) {
      y = Integer.parseInt(getTextChild(y_list.item(0)));
      }
    else {
      return null;
      }

    int width;
    NodeList width_list = node.getElementsByTagName("width");
    if (width_list.getLength() == 1) {
      width = Integer.parseInt(getTextChild(width_list.item(0)));
      }
    else {
      return null;
      }

    int height;
    NodeList height_list = node.getElementsByTagName("height");
    if (height_list.getLength() == 1) {
      height = Integer.parseInt(getTextChild(height_list.item(0)));
      }
    else {
      return null;
      }

    return new Rectangle(x, y, width, height);
    }

  /**
   * Writes each byte as two lowercase hex digits with a line break after every 32 bytes; for
   * example 10 gives "0a" and -1 gives "ffffffff" from toHexString, which is cut to its last two
   * characters, "ff".
   */
  public static String dumpBytes(byte[] bytes) {
    StringBuffer buffer = new StringBuffer();

    for (int i = 0; i < bytes.length; i++) {
      if ((i % 32 == 0) && (i != 0)) {
        buffer.append("\n");
        }
      String value = Integer.toHexString(bytes[i]);
      if (value.length() < 2)
        value = "0" + value;
      if (value.length() > 2)
        value = value.substring(value.length()-2);
      buffer.append(value);
      }

    return buffer.toString();
    }

  /**
   * Lets a parsed object turn a handle into an already loaded object of the requested class.
   */
  interface XMLObjectLookup {
    public Object findObject(Class class_name, String handle);
    }


  }
