/*
 * Runs a worker process that connects back to a master over TCP, using the host and port from its
 * command-line options. It then blocks, reading lines until the master sends one starting with DIE
 * or closes the connection. Errors are logged and the socket is closed; the process exits with
 * status 1 unless DIE arrived.
 */
package com.ralnoro.grid.provider.yarn.tkgrid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppSlave {

  private static final Log LOG = LogFactory.getLog(AppSlave.class);

  public static void main(String[] args) {

    Socket socket = null;
    // Stays true on every path except a received DIE line, and decides the exit status.
    boolean failed = true;  // until the master says DIE

    LOG.info("main: Enter");

    // Print out the args to the job slave
    for (String arg: args) {
      LOG.info("main: arg=" + arg);
    }

    try {

      Options opts = new Options();
      opts.addOption("master", true, "Application master hostname to connect back to");
      opts.addOption("port", true, "Application master port to connect back to");

      CommandLine cliParser = new GnuParser().parse(opts, args);

      // Empty arguments still parse cleanly, so they are rejected here instead.
      if (args.length == 0) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("SAS YARN TKGrid Job Slaver", opts);
        throw new IllegalArgumentException("No args specified for SAS Tkgrid YARN Job Slave to initialize");
      }

      // A missing port option makes parseInt throw NumberFormatException, which the generic catch
      // handles.
      socket = new Socket(cliParser.getOptionValue("master"), Integer.parseInt(cliParser.getOptionValue("port")));

      LOG.info("main: connection made back to master, port=" + socket.getLocalPort());

      BufferedReader slaveSocketReader = new BufferedReader(new InputStreamReader(socket.getInputStream())); 

      String inMsg;

      do {

        // Returns null when the master closes the stream, which ends the loop with failed still
        // true.
        inMsg = slaveSocketReader.readLine();

        if (inMsg == null) {
          break;
        }

        LOG.info("main: read msg from client: " + inMsg);

        // Prefix match, so a line like "DIE now" also counts.
        if (inMsg.startsWith("DIE")) {
          failed = false;
          break;
        }
      } while (true);
    }
    catch (IOException e) {
      LOG.error("main: Caught IOException: " + e.getMessage());
    }
    catch (ParseException e) {
      LOG.error("main: Caught Parsing exception: " + e.getMessage());
    }
    catch (Exception e) {
      LOG.error("main: Caught Unhandled exception: " + e.getMessage());
    }

    // Close the socket
    try {
      // Runs after every outcome, and a failure to close is ignored.
      if (socket != null) {
        socket.close();
      }
    }
    catch (IOException e) {
    }

    LOG.info("main: Exit");
    if (failed) {
      System.exit(1);
    }

  }
}
