package org.ixsavo.roadhog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the programs as a user does: main in its own JVM, or in this one when it does not exit. */
class Programs {

   /** Output and error of main run in a new JVM, which main may end with System.exit. */
   static String run(Class program, String... args) throws Exception {
      List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.timezone=UTC", "-cp", System.getProperty("java.class.path"), program.getName()));
      command.addAll(Arrays.asList(args));
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes());
      p.waitFor();
      return out;
   }

   interface Job {
      void run() throws Exception;
   }

   /** What the job prints on System.out. */
   static String out(Job job) throws Exception {
      PrintStream old = System.out;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buffer, true));
      try {
         job.run();
      } finally {
         System.setOut(old);
      }
      return buffer.toString();
   }
}
