/*
 * Hyperlink read from an XML element, keeping its url and text separately per language. The same
 * maps are written back as a hyperlink element and looked up by language for output.
 */
package org.ixsavo.roadhog;

import java.io.PrintStream;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Hyperlink
 */

public class Hyperlink extends XMLObject {

  /* For language-dependent text */
  private HashMap url = new HashMap();
  /**
   * Keyed by language, filled from the element's text attributes in the constructor.
   */
  private HashMap text = new HashMap();

  public Hyperlink (Node a_node) throws ParseException {
    Element elt = (Element) a_node;
    parseAttributeWithLanguage  (elt, "url", url);
    parseAttributeWithLanguage (elt, "text", text);
  }

  public void toXML (PrintStream fp, String indent) {
    fp.println(indent+ "<hyperlink>");
    writeAttributeWithLanguage (fp,indent+"   ", "url", this.url);
    writeAttributeWithLanguage (fp,indent+"   ", "text", this.text);
    fp.println(indent+ "</hyperlink>");
  }

  public String getText (String language) {
    return getAttributeInLanguage (text, language);
  }

  public String getUrl (String language) {
    return getAttributeInLanguage (url, language);
  }
}
