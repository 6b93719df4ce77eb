/*
 * Runs external commands. Each method starts a process, registers a shutdown hook that destroys
 * the process if the JVM exits, and starts two StreamDrainer threads that copy the process's error
 * and output streams to writers. exec returns at once. The other methods wait for exit, join both
 * drainers, and then return the captured standard output. They differ in whether arguments are
 * split, whether there is a timeout, and whether a non-zero exit throws, is ignored, or yields
 * null.
 */
package org.fenrenex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Utility around running executables and command lines. */
public class RuntimeUtil {
   /**
    * Returns the running process without waiting for it or checking its exit code; both of its
    * streams are copied to System.err by background threads.
    */
   public static Process exec(String command) {
      try {
         final Runtime runtime = Runtime.getRuntime();
         // Runtime.exec(String) splits the command on whitespace, so quoted arguments are not kept
         // together.
         final Process process = runtime.exec(command);
         runtime.addShutdownHook(new Thread() {
            @Override
            public void run() {
               process.destroy();
            }
         });
         // Each stream is read on its own thread so the child does not block once a pipe buffer
         // fills.
         final StreamDrainer stdErr = new StreamDrainer("ANDROID ERR: ", process.getErrorStream(),
               new PrintWriter(new OutputStreamWriter(System.err)));
         final StreamDrainer stdOut = new StreamDrainer("ANDROID OUT: ", process.getInputStream(), 
               new PrintWriter(new OutputStreamWriter(System.err)));
         stdErr.start();
         stdOut.start();
         return process;
      } catch (IOException e) {
         // A failure to start the process surfaces as an unchecked exception.
         throw new RuntimeException(e);
      }
   }
   
   /**
    * Waits with no time limit and throws on a non-zero exit code.
    */
   public static String execute(String command) {
      return execute(command, false);
   }

   public static String execute(final String command, boolean canFail) {
      // A timeout of -1 selects the unbounded wait.
      return RuntimeUtil.execute(command, canFail, -1);
   }
   
   public static String execute(final String command, boolean canFail, long timeout) {
      try {
         final StringWriter stdErrString = new StringWriter();
         final PrintWriter stdErr = new PrintWriter(stdErrString);
         final StringWriter stdString = new StringWriter();
         final PrintWriter std = new PrintWriter(stdString);
         final Runtime runtime = Runtime.getRuntime();
         final Process process = runtime.exec(command);

         final Thread t = new Thread() {
            @Override
            public void run() {
               process.destroy();
            }
         };
         // The hook is kept in t so that it can be removed once the process has finished.
         runtime.addShutdownHook(t);
         
         final StreamDrainer errDrainer = new StreamDrainer(process.getErrorStream(), stdErr);
         final StreamDrainer outDrainer = new StreamDrainer(process.getInputStream(), std);
         
         errDrainer.start();
         outDrainer.start();
         
         int result;
         // A negative timeout waits indefinitely; otherwise it is in milliseconds. With 5000, a
         // process still running after five seconds is destroyed and yields -1.
         if (timeout < 0) {
            result = process.waitFor();
         } else {
            if (process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
               result = process.exitValue();
            } else {
               // A timed-out process is destroyed, so the drainers end, and reports -1.
               process.destroy();
               result = -1;
            }
         }
         
         // Joining before reading the writers ensures the returned text contains everything the
         // drainers copied.
         errDrainer.join();
         outDrainer.join();
         
         std.flush();
         stdErr.flush();
         
         // With canFail true, a non-zero exit or a timeout is ignored and the output is still
         // returned. Otherwise the message carries the exit code and the captured error text.
         if (!canFail && result != 0) {
            throw new RuntimeException("execution failed (" + result + "): " + stdErrString.toString());
         }
         
         // Removing the hook lets the hook and the finished process be released before the JVM
         // exits.
         runtime.removeShutdownHook(t);
         return stdString.toString();
      } catch (IOException | InterruptedException e) {
         // An interrupt while waiting or joining is wrapped as well.
         throw new RuntimeException(e);
      }
   }

   /**
    * @param command  the command to execute and its arguments.
    * @return the result as string, the command errors are wrapped into runtime exceptions.
    */
   public static String executeCommand(String... command) {
      try {
         final StringWriter stdErrString = new StringWriter();
         final PrintWriter stdErr = new PrintWriter(stdErrString);
         final StringWriter stdString = new StringWriter();
         final PrintWriter std = new PrintWriter(stdString);
         final Runtime runtime = Runtime.getRuntime();
         // In the array form each element is passed as a separate argument, so an argument
         // containing spaces stays whole.
         final Process process = runtime.exec(command);
         runtime.addShutdownHook(new Thread() {
            @Override
            public void run() {
               process.destroy();
            }
         });
         final StreamDrainer errDrainer = new StreamDrainer(process.getErrorStream(), stdErr);
         final StreamDrainer outDrainer = new StreamDrainer(process.getInputStream(), std);
         errDrainer.start();
         outDrainer.start();
         // Waits with no time limit.
         final int result = process.waitFor();
         errDrainer.join();
         outDrainer.join();
         std.flush();
         stdErr.flush();
         // Logs the command, its output and its error text to System.err on every run, before the
         // exit code is checked.
         System.err.println("COMMAND: " + Arrays.toString(command));
         System.err.println("OUTPUT:  " + stdString.toString());
         System.err.println("ERROR:   " + stdErrString.toString());
         if (result != 0) {
            throw new RuntimeException("execution failed (" + result + "): " + stdErrString.toString());
         }
         return stdString.toString();
      } catch (IOException | InterruptedException e) {
         throw new RuntimeException(e);
      }
   }
   
   /**
    * @param command  the command line to execute.
    * @return the standard output as string, or null when the command exits with a non-zero code.
    */
   public static String executeCanFail(String command) {
      // The process's standard output is captured and returned; the error stream goes to
      // System.err.
      try {
         final StringWriter stdString = new StringWriter();
         final PrintWriter std = new PrintWriter(stdString);
         final Runtime runtime = Runtime.getRuntime();
         final Process process = runtime.exec(command);
         runtime.addShutdownHook(new Thread() {
            @Override
            public void run() {
               process.destroy();
            }
         });
         final StreamDrainer errDrainer = new StreamDrainer(process.getErrorStream(), 
               new PrintWriter(new OutputStreamWriter(System.err)));
         final StreamDrainer outDrainer = new StreamDrainer(process.getInputStream(), std);
         errDrainer.start();
         outDrainer.start();
         // Waits with no time limit.
         final int result = process.waitFor();
         errDrainer.join();
         outDrainer.join();
         // A zero exit returns the captured output; any other exit code returns null, and the
         // error text is not captured in either case.
         if (result == 0) {
            std.flush();
            return stdString.toString();
         } else {
            return null;
         }
      } catch (IOException e) {
         throw new RuntimeException(e);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Drains a stream.
    */
   public static class StreamDrainer extends Thread {
      private final String prefix;
      private final PrintWriter writer;
      private BufferedReader reader;

      public StreamDrainer(InputStream in, PrintWriter out) {
         this(null, in, out);
      }
      
      public StreamDrainer(String prefix, InputStream in, PrintWriter out) {
         this.prefix = prefix;
         try {
            // Decodes the stream as UTF-8, whatever the platform's default charset is.
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
         } catch (UnsupportedEncodingException e) {
            // This should not happen on a sane platform.
            throw new RuntimeException(e);
         }
         writer = out;
      }

      @Override
      public void run() {
         char[] buffer = new char[256];
         int length;
         
         try {
            // read returns -1 at end of stream, which ends the loop. Each chunk of up to 256 chars
            // is written as it arrives, without line handling, and flushing is left to the caller.
            while ((length = reader.read(buffer)) > 0) {
               writer.write(buffer, 0, length);
            }
         } catch (IOException e) {
            // An IOException ends this thread with an unchecked exception that does not reach the
            // thread that started it; join still returns afterwards.
            throw new RuntimeException(e);
         }
      }
   }

}
