/*
 * Loads a model file by parsing it with the supplied DOM parser and sorting the direct children of
 * the root element into the caller's maps. Vertices and maps are keyed by their id, edges and
 * journeys by their handle, and showcase items are appended to a vector. The maps are filled in
 * place, so several calls sharing them accumulate one model, and the first definition of a key
 * always wins. When out is non-null, progress, skipped nodes and final counts are reported to it.
 */
package org.ixsavo.roadhog;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLUtils {

  public static void readFile(
      DOMParser parser,
      String filename,
      HashMap vertex, HashMap map, HashMap edge, HashMap journey,
      Vector showcase_item,
      PrintStream out,
      boolean onlyRunnableJourneys, boolean runtimeJourney) throws ParseException, IOException, SAXException {

    int vertices = 0;
    int journeys = 0;
    int edges = 0;
    int maps = 0;

    // Resolves vertices and maps referenced by edges and journeys

    XMLObject.XMLObjectLookup lookup = new XMLObject.XMLObjectLookup() {
      public Object findObject(Class class_name, String handle) {
        if (class_name == Vertex.class) {
          return vertex.get(handle);
          }
        else if (class_name == Map.class) {
          return map.get(handle);
          }

        // Any class other than Vertex or Map resolves to null.
        return null;
        }
      };

    if (out != null) {
      out.println("Parsing " + filename + "...");
      }

    // Parse and IO failures propagate to the caller and leave the maps with whatever an earlier
    // call put in them.
    parser.parse(filename);

    Document document = parser.getDocument();
    // Only direct children of the root are examined; deeper elements are left to the constructors
    // of the objects built below.
    NodeList nodes = document.getDocumentElement().getChildNodes();

    if (nodes.getLength() != 0) {
      for (int i = 0; i < nodes.getLength(); i++) {
        Node node = nodes.item(i);
        switch (node.getNodeType()) {
          case Node.COMMENT_NODE:
          case Node.TEXT_NODE:
            break;
          case Node.ELEMENT_NODE:
            String name = node.getNodeName();
            if (name.equals("vertex")) {
              Vertex v = new Vertex(node);
              // The new vertex is still constructed before the duplicate check, then dropped, and
              // the count rises only for entries actually stored.
              if (vertex.containsKey(v.id)) {
                if (out != null) {
                  out.println("  redefinition of vertex '" + v.id + "' ignored");
                  }
                }
              else {
                vertex.put(v.id, v);
                vertices ++;
                }
              }
            else if (name.equals("edge")) {
              Edge e = new Edge(node, lookup);
              String key = e.getHandle();
              if (edge.containsKey(key)) {
                if (out != null) {
                  out.println("  redefinition of edge '" + key + "' ignored");
                  }
                }
              else {
                edge.put(key, e);
                edges ++;
                }
              }
            else if (name.equals("map")) {
              Map m = new Map(node);
              if (map.containsKey(m.id)) {
                if (out != null) {
                  out.println("  redefinition of map '" + m.id + "' ignored");
                  }
                }
              else {
                map.put(m.id, m);
                maps ++;
                }
              }
            else if (name.equals("journey")) {
              // Both journey flags are passed straight to the constructor; this method does not
              // act on them itself.
              Journey j = new Journey(node, lookup, onlyRunnableJourneys, runtimeJourney);
              if (journey.containsKey(j.getHandle())) {
                if (out != null) {
                  out.println("  redefinition of journey '" + j.getHandle() + "' ignored");
                  }
                }
              else {
                journey.put(j.getHandle(), j);
                journeys ++;
                }
              }

            else if (name.equals("showcase-item")) {
              // Showcase items are neither checked for duplicates nor counted, and are skipped
              // entirely when no vector is supplied.
              if (showcase_item != null) {
                showcase_item.addElement(new ShowcaseItem(node));
                }
              }
            else {
              if (out != null) {
                out.println("  unknown element node '" + name + "' ignored");
                }
              }

            break;
          // Catches node types other than element, comment and text, such as CDATA sections or
          // processing instructions.
          default:
            if (out != null) {
              out.println("  node '" + node.getNodeName() + "' ignored [" + node.getNodeType() + "]");
              }
            break;
          }
        }
      }
    else {
      if (out != null) {
        out.println("  no elements present");
        }
      }

    if (out != null) {
      // The totals cover only newly stored entries, so redefinitions and showcase items are left
      // out.
      out.println("Parsing of " + filename + " finished (" + vertices + " vertices, " + maps + " maps, " + edges + " edges, " + journeys + " journeys)\n");
      }
    }

  }
