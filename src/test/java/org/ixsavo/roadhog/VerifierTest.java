/*
 * Tests the Verifier's fault checks and its command line. The vertex, edge and journey helpers
 * build road-database XML fragments, and verify runs a Verifier in this JVM, capturing what it
 * prints on System.out apart from its report stream and joining the two. The tests check that the
 * sample data gives no messages, that a hand-built file yields each kind of fault line, that -h
 * and -x print the usage, and that a missing file, run in its own JVM, is reported and then
 * skipped.
 */
package org.ixsavo.roadhog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class VerifierTest {

   /**
    * Each connector gets direction 0, and ids are pasted in unescaped, so they must not hold XML
    * markup characters.
    */
   static String vertex(String id, String... connectors) {
      StringBuilder sb = new StringBuilder("<vertex><id>" + id + "</id>");
      for (String c : connectors)
         sb.append("<connector><id>" + c + "</id><direction>0</direction></connector>");
      return sb.append("</vertex>").toString();
   }

   /**
    * Every edge names map "m", the only map the fault file declares.
    */
   static String edge(String v1, String c1, String v2, String c2) {
      return "<edge><vertex-id><id>" + v1 + "</id><connector-id>" + c1 + "</connector-id></vertex-id>"
            + "<vertex-id><id>" + v2 + "</id><connector-id>" + c2 + "</connector-id></vertex-id>"
            + "<map-id>m</map-id></edge>";
   }

   /**
    * Each journey has one photo with one waypoint, and both carry the journey's time, so the tests
    * vary only from, to and time.
    */
   static String journey(String from, String to, long time) {
      return "<journey><from>" + from + "</from><to>" + to + "</to><photo><filename>p.jpg</filename>"
            + "<time>" + time + "</time><width>1</width><height>1</height><waypoint><latitude>57</latitude>"
            + "<longitude>-5</longitude><time>" + time + "</time></waypoint></photo></journey>";
   }

   /** Verifies the files as main joins them; returns the messages, and the report after a blank line. */
   static String verify(String... files) throws Exception {
      Verifier v = new Verifier();
      ByteArrayOutputStream report = new ByteArrayOutputStream();
      // The report goes to its own buffer, while messages printed on System.out are caught by
      // Programs.out below.
      v.setReportingStream(new PrintStream(report, true));
      String messages = Programs.out(() -> {
         for (String f : files) v.readFile(f);
         v.verify();
      });
      // When the messages are empty, the output starts with this newline, which
      // sampleDataHasNoFaults splits on.
      return messages + "\n" + report;
   }

   @Test
   public void sampleDataHasNoFaults() throws Exception {
      String out = verify(CompilerTest.SAMPLE);
      // An empty message part puts '\n' at index 0, so this substring is "".
      String messages = out.substring(0, out.indexOf('\n'));
      assertEquals("", messages);
      assertTrue(out.contains("   vertex 'ardmair' is a dead end\n"));
      assertTrue(out.endsWith("Finished.\n"));
   }

   @Test
   public void everyKindOfFaultIsWorded() throws Exception {
      File f = File.createTempFile("faults", ".xml");
      // Traced: b's connector c2 carries the edges to c and to d, giving "has 2 edges". c has only
      // x, on one edge, so it is a dead end. e's connectors carry nothing, so e is ISOLATED.
      // Journeys a->b at 1000 and 2000 give two a->b and none b->a. d->b covers b-d only in the
      // d->b direction.
      Files.write(f.toPath(), ("<roaddb><map><id>m</id><filename>m.gif</filename><width>10</width>"
            + "<height>10</height><transform>1;0;0;1;0;0</transform></map>"
            + vertex("a", "c1", "c2") + vertex("b", "c1", "c2") + vertex("c", "x") + vertex("d", "y")
            + vertex("e", "p", "q")
            + edge("a", "c1", "b", "c1") + edge("b", "c2", "c", "x") + edge("b", "c2", "d", "y")
            + journey("a", "b", 1000) + journey("a", "b", 2000) + journey("d", "b", 3000)
            + "</roaddb>").getBytes());
      String out = verify(f.getPath());
      String[] expected = {
         "   vertex 'a': connector 'c2' has no edges",
         "   vertex 'b': connector 'c2' has 2 edges",
         "   vertex 'e': connector 'p' has no edges",
         "   vertex 'e' is ISOLATED",
         "   edge 'a-b' has no journeys in b->a direction",
         "   edge 'a-b' has 2 journeys of priority=1.0 in a->b direction",
         "   edge 'b-c' has no journeys",
         "   edge 'b-d' has no journeys in b->d direction",
         "   vertex 'c' is a dead end"};
      // The trailing newline makes each expected text match only a whole line end, and a failure
      // shows the full output.
      for (String e : expected) assertTrue(e + "\n" + out, out.contains(e + "\n"));
   }

   @Test
   public void helpAndUnknownOptionsPrintTheUsage() throws Exception {
      // These runs share the test JVM, so they rely on main returning after it prints the usage
      // for both -h and -x.
      String help = Programs.out(() -> Verifier.main(new String[]{"-h"}));
      assertTrue(help.startsWith("Usage:\njava org.ixsavo.roadhog.Verifier [option]... [inputfile]...\n"));
      String bad = Programs.out(() -> Verifier.main(new String[]{"-x"}));
      assertTrue(bad.startsWith("Invalid option: -x\n\nUsage:"));
   }

   @Test
   public void unreadableFileIsReportedAndSkipped() throws Exception {
      // The missing file comes before the sample files, so the output shows that the later files
      // are still parsed after the error.
      String out = Programs.run(Verifier.class, "-v", "missing.xml", CompilerTest.SAMPLE[1], CompilerTest.SAMPLE[2]);
      assertTrue(out.contains("Error while processing file 'missing.xml':"));
      assertTrue(out.contains("Parsing of sample/roads.xml finished (4 vertices, 0 maps, 3 edges, 7 journeys)"));
      assertTrue(out.contains("Finished."));
   }
}
