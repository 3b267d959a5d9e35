/*
 * Holds one showcase entry built from an XML element: text per language, optional illustrations,
 * and the from, to and alternative journey identifiers. The constructor reads these from the DOM,
 * toXML writes them back in the same element layout, and journeyMatches compares the stored
 * identifiers with a Journey.
 */
package org.ixsavo.roadhog;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Special item being shown in a showcase.
 * Holds text in many languages, illustrations and the
 * journey (from, to, alternative) it belongs to.
 */
class ShowcaseItem extends XMLObject {

	private HashMap text = new HashMap();
	public Vector illustrations = null;
	private String from = null;
	private String to = null;
	private String alternative = null;

	public ShowcaseItem() {
	}
	
	/**
	 * from, to and alternative are set only when exactly one element with that tag exists among
	 * all descendants; zero or several leave the field null.
	 */
	public ShowcaseItem(Node xml) throws ParseException {
		Element element = (Element) xml;
		// parse attributes
		parseAttributeWithLanguage(element,"text",text);
		// parse illustrations
		NodeList ill = element.getElementsByTagName("illustration");
		int retlength = ill.getLength();
		for (int i = 0; i < retlength; i++) {
			// The Vector is created lazily, so it stays null when there are no illustrations, and
			// toXML checks for that.
			if (illustrations == null) {
				illustrations = new Vector();
			}
			illustrations.addElement(new Illustration(ill.item(i)));
		}
		NodeList ret = element.getElementsByTagName("from");
		if (ret.getLength() == 1) {
		    from = getTextChild(ret.item(0));
		}
		ret = element.getElementsByTagName("to");
		if (ret.getLength() == 1) {
		    to = getTextChild(ret.item(0));
		}
		ret = element.getElementsByTagName("alternative");
		if (ret.getLength() == 1) {
		    alternative = getTextChild(ret.item(0));
		}
	}
	
	public void toXML(PrintStream o, String indent) {
		o.println(indent + "<showcase-item>");
			writeAttributeWithLanguage(o,indent + "   ","text",text);
			if (illustrations != null) {
				Enumeration ev = illustrations.elements();
				while (ev.hasMoreElements()) {
					Illustration il = (Illustration) ev.nextElement();
					il.toXML(o,indent + "   ");
				}
			}
			if (from != null) {
				o.println(indent + "   <from>" + from + "</from>");
			}
			if (to != null) {
				o.println(indent + "   <to>" + to + "</to>");
			}
			if (alternative != null) {
				o.println(indent + "   <alternative>" + alternative + "</alternative>");
			}
		o.println(indent + "</showcase-item>");
	}
	
	/**
	 * A journey with no alternative matches whatever alternative is stored; otherwise both must be
	 * equal. For example, a journey alternative of "b" against a stored null gives
	 * "b".equals(null), which is false.
	 */
	public boolean journeyMatches(Journey j) {
		return (j.from.id.equals(from) && 
			j.to.id.equals(to) &&
			((j.getAlternative() == null) || (j.getAlternative().equals(alternative))));
	}
	
	public String getText(String language) {
		return getAttributeInLanguage(text,language);
	}
	
}
