/*
 * Builds HTML fragments as strings for generated pages: a style block, heading and subheading
 * tables, a navigation bar and a helper that makes spaces non-breaking. Callers join these
 * fragments into a page; the two background constants are hex colours without the leading '#',
 * which the table builders add.
 */
package org.ixsavo.roadhog;

/**
 * Roadhog package
 */

public class Html {

  public static final String HEAD_TABLE_BACKGROUND = "bbbbff";
  public static final String NAV_TABLE_BACKGROUND  = "ccccaa";

  /**
   * Produce style tag header
   */
  public static String getStyleTag () {
    StringBuffer buf = new StringBuffer();
    buf.append("<style type=\"text/css\">\n");
    buf.append("<!--\n");
    buf.append
      ("body { margin: 2%; background: #ffffee; color: black; }\n");
    buf.append
      ("p,td,th,h1,h2,h3,ul,ol,li,b,em,strong,dt,dd,dl { font-family: \"New Century Schoolbook\", Times, serif; color: black; }\n");
    buf.append("a:visited { color: #551A8B; }\n");
    buf.append("a:link { color: #0000EE; }\n");
    buf.append("//-->\n");
    buf.append("</style>\n");
    return buf.toString();
  }


  /**
   * Produce primary heading table
   */
  public static String makeHeadTable (String a_header, 
                                      String a_lang,
                                      String a_url) {
    StringBuffer buf = new StringBuffer();
    // Outer table gives the coloured band; the nested table below splits it into a left heading
    // and a right-aligned language link.
    buf.append("<table width=100% cellpadding=5><tr bgcolor=\"#");
    buf.append(HEAD_TABLE_BACKGROUND);
    buf.append("\"><td>");

    buf.append("<table width=100% cellspacing=0 cellpadding=0 border=0><tr><td>");

    buf.append("<font size=+2>");
    buf.append("<b>");
    // The heading is inserted as given, so any markup in it reaches the page unchanged.
    buf.append(a_header);
    buf.append("</b>");
    buf.append("</font>");
    buf.append("</td><td align=right>");

    buf.append("<a href=\"");
    buf.append (a_url);
    // The link goes to the same URL with the other language's suffix: for a_url "index" and a_lang
    // "en" it becomes "index.de"; any value other than "en" gives "index.en".
    if (a_lang.equals ("en"))
      buf.append(".de\">Auf Deutsch</a>");
    else
      buf.append(".en\">In English</a>");

    buf.append("</td></tr></table>");

    buf.append("</td></tr></table>");
    return buf.toString();
  }

  /**
   * Produce subheading table
   */
  public static String makeSubHeadTable (String a_header) {
    StringBuffer buf = new StringBuffer();
    buf.append("<table width=100% cellpadding=5><tr bgcolor=\"#");
    buf.append(HEAD_TABLE_BACKGROUND);
    buf.append("\"><td>");
    buf.append("<b>");
    buf.append(a_header);
    buf.append("</b>");
    buf.append("</td></tr></table>");
    return buf.toString();
  }

  /**
   * Produce navigation table
   */
  public static String makeNavTable (String navlinks, String toplinks) {
    StringBuffer buf = new StringBuffer();
    buf.append("<table width=100%><tr bgcolor=\"#");
    buf.append(NAV_TABLE_BACKGROUND);
    buf.append("\"><td>");
    // The nested table puts navlinks on the left and toplinks right-aligned; both are inserted as
    // raw HTML.
    buf.append("<table width=100% cellpadding=0 cellpadding=0><tr><td>");
    buf.append(navlinks);
    buf.append("</td><td align=right>");
    buf.append(toplinks);
    buf.append("</td></tr></table>");
    buf.append("</td></tr></table>");
    return buf.toString();
  }

  /**
   * Replace spaces with &nbsp;
   */
  public static String insertNonBreakingSpaces(String a_text) {
    // For example, "a b" becomes "a&nbsp;b", and an empty string comes back empty.
    StringBuffer sbuf = new StringBuffer (a_text);
    // The loop bound is re-read each pass because every replacement lengthens the buffer.
    for (int i=0; i < sbuf.length(); i++) {
      if (sbuf.charAt(i) == ' ') {
        sbuf.replace (i,i+1,"&nbsp;");
        // "&nbsp;" is six characters; skipping five here plus the loop's increment resumes at the
        // character after the entity.
        i += 5;
      }
    }
    return sbuf.toString();
  }

}
