/*
 * Runs a helper process that connects to a local port, sends a "[DONE]" handshake and then answers
 * one command per message until a [TERM] command arrives. Each message is a 4-byte big-endian
 * length followed by UTF-8 text, read by readMsg and written by writeMsg. processCommand sends
 * [INIT], [STARTJOB], [KILLJOB] and [TERM] to handlers, which pull bracketed parameters out of the
 * text with getParm and parseToken. [INIT] must come first because it creates the JobLauncher that
 * the job handlers use, and jobMap tracks the submitted jobs so [TERM] can kill the non-batch
 * ones.
 */
package com.ralnoro.grid.provider.yarn.tkegrid;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.util.ConverterUtils;

public class GridRunner {
    // command line args
    private final static String CLI_ARG_PORT = "port";
    private final static String CLI_ARG_HELP = "help";
    /**
     * Bit 0 of the [FLAGS] value in [STARTJOB] marks a batch job, for example flags "3" gives 3 &
     * 1 = 1 (batch) and "2" gives 0 (not batch).
     */
    private final static int GRIDJOB_FLAG_BATCHJOB = 0x0001;

    /**
     * Pairs a submitted application id with its batch flag, so processTerm can decide whether to
     * kill it.
     */
    private class GridRunJob {
        public ApplicationId    appID;
        public boolean          batchJob;

        public GridRunJob(ApplicationId appID, boolean batchJob) {
            this.appID = appID;
            this.batchJob = batchJob;
        }
    }

    /**
     * Keyed by the ApplicationId's string form, which is the same text returned to the client as
     * [JOBID] and later sent back in [KILLJOB].
     */
    private Map<String,GridRunJob>  jobMap = new HashMap<String,GridRunJob>();
    private JobLauncher connection;
    /**
     * Set true before the command loop and cleared only by a [TERM] command, so the loop ends
     * after the TERM reply has been sent.
     */
    private boolean alive;
    private DataInputStream is;
    private OutputStream os;
    /**
     * Path from the last [INIT] command, kept so run can delete that credential cache file after a
     * clean [TERM] shutdown.
     */
    private String krb5ccPath;

    public static void main(String[] args) {
        System.out.println("[TRACE] GridRunner.main: Enter");
        try {
            // set options from command line
            Options opts = new Options();
            opts.addOption(CLI_ARG_PORT, true, "Port that GridRunner should connect to master to receive commands");
            opts.addOption(CLI_ARG_HELP, false, "Print usage");
            CommandLine cliParser = new GnuParser().parse(opts, args);
            // The empty-args case throws after printing usage, so the catch below also prints a
            // stack trace, while -help alone prints usage and returns quietly.
            if (args.length == 0) {
                new HelpFormatter().printHelp("SAS YARN Job Launcher", opts);
                throw new IllegalArgumentException("No args specified for SAS YARN Job Launcher to initialize");
            }
            // Help is checked before the port, so "-help -port 1234" only prints usage and never
            // connects.
            if (cliParser.hasOption(CLI_ARG_HELP)) {
                new HelpFormatter().printHelp("SAS YARN Job Launcher", opts);
                return;
            }
            if (!cliParser.hasOption(CLI_ARG_PORT)) {
                System.out.println("[ERROR] GridRunner.main: Missing port value");
                new HelpFormatter().printHelp("SAS YARN Job Launcher", opts);
                return;
            }

            GridRunner runner = new GridRunner();
            runner.run(cliParser.getOptionValue(CLI_ARG_PORT));
        } catch (Exception e) {
            System.out.println("[ERROR] Unhandled exception: ");
            e.printStackTrace();
        }

        System.out.println("[TRACE] GridRunner.main: Exit");
    }

    public void run(String portStr) {
        System.out.println("[TRACE] GridRunner.run: Enter");

        // The socket is opened in try-with-resources, so it closes when the loop ends or an
        // IOException escapes from it.
        try (Socket s = new Socket("localhost", Integer.parseInt(portStr))) {
            is = new DataInputStream(s.getInputStream());
            os = s.getOutputStream();

            // send first handshake to kick off connection
            writeMsg("[DONE]");

            alive = true;
            // Strict request/reply order: every message read gets exactly one reply written before
            // the next read.
            while (alive) {
                // main processing loop
                String msg = readMsg();
                System.out.println("[DEBUG] GridRunner.run: msg received=>"+msg+"<");

                String returnMsg = processCommand(msg);
                System.out.println("[DEBUG] GridRunner.run: returning msg=>"+returnMsg+"<");
                writeMsg(returnMsg);
            }
            // This runs only after the loop ends normally; an EOFException from readFully when the
            // peer closes goes to the catch and skips the deletion.
            if (krb5ccPath != null) {
                try {
                    File krb5ccFile = new File(krb5ccPath);
                    krb5ccFile.delete();
                }
                catch (SecurityException x) {
                }
            }
        }
        catch (IOException e) {
            System.out.println("[ERROR] IO exception: ");
            e.printStackTrace(System.out);
        }

        System.out.println("[TRACE] GridRunner.run: Exit");
    }

    // msg is [int - length][string - msg body]
    void writeMsg(String msg) throws IOException {
        System.out.println("[TRACE] GridRunner.writeMsg: Enter, msg="+msg);

        // ByteBuffer is big-endian by default, so "[DONE]" goes out as 00 00 00 06 followed by its
        // six bytes.
        ByteBuffer b = ByteBuffer.allocate(4);
        // The length prefix counts encoded bytes, not characters, so multi-byte UTF-8 text gets a
        // prefix larger than msg.length().
        byte[] msgBuff = msg.getBytes(Charset.forName("UTF-8"));
        b.putInt(msgBuff.length);
        byte[] msgLenBuff = b.array();
        os.write(msgLenBuff);
        os.write(msgBuff);
        os.flush();

        System.out.println("[TRACE] GridRunner.writeMsg: Exit");
    }

    // Read command from socket and put in to buffer
    // msg is [int - length][string - msg body]
    String readMsg() throws IOException {
        System.out.println("[TRACE] GridRunner.readMsg: Enter");

        byte[] msgLenBuf = new byte[4];
        // readFully blocks until all four bytes arrive and throws EOFException if the stream ends
        // first.
        is.readFully(msgLenBuf, 0, 4);
        ByteBuffer b = ByteBuffer.wrap(msgLenBuf);
        int msgLen = b.getInt();
        System.out.println("[TRACE] GridRunner.readMsg: msgLen="+msgLen);

        byte[] msgBuff = new byte[msgLen];
        // The body is read in full using the announced length before it is decoded as UTF-8, which
        // matches the format writeMsg produces.
        is.readFully(msgBuff, 0, msgLen);
        String msg = new String(msgBuff, Charset.forName("UTF-8"));
        System.out.println("[TRACE] GridRunner.readMsg: Exit, msg="+msg);

        return msg;
    }

    private String processCommand(String input) {
        String outBuf = null;

        // Matching uses prefixes, so any text after the command tag is left for the handler to
        // parse as parameters.
        if (input.startsWith("[INIT]")) {
            outBuf = processInit(input);
        }
        else if (input.startsWith("[TERM]")) {
            outBuf = processTerm(input);
            alive = false;
        }
        else if (input.startsWith("[STARTJOB]")) {
            outBuf = processStartJob(input);
        }
        else if (input.startsWith("[KILLJOB]")) {
            outBuf = processKillJob(input);
        }
        else {
            // Echoes back the unknown tag up to, but not including, its first ']'.
            outBuf = "[ERROR]:\"Invalid command >" + input.substring(0, input.indexOf(']')) + "<\"";
        }

        return outBuf;
    }

    // input: [INIT] [OPTIONS]:"" [TIMEOUT]:"" [KRB5CC]:""
    String processInit(String input) {
        String returnMsg = "[DONE]";
        System.out.println("[TRACE] processInit: Enter, input=>"+input+"<");

        String options = getParm("[OPTIONS]", input);
        String timeout = getParm("[TIMEOUT]", input);
        String krb5ccPath = getParm("[KRB5CC]", input);
        System.out.println("[DEBUG] processInit: options   =>"+options+"<");
        System.out.println("[DEBUG] processInit: timeout   =>"+timeout+"<");
        System.out.println("[DEBUG] processInit: krb5cc    =>"+krb5ccPath+"<");

        try {
            // Each [INIT] replaces the launcher with a new JobLauncher, and STARTJOB, KILLJOB and
            // TERM all use whichever launcher was created last.
            connection = new JobLauncher();
            // set Kerberos cc info if necessary
            connection.setKrb5ccPath(krb5ccPath);
            // The field is set only after setKrb5ccPath returns, so a failed INIT leaves the
            // previous path in place for deletion.
            this.krb5ccPath = krb5ccPath;
        }
	    catch (Exception e) {
            System.out.println("[ERROR] processInit: Error initializing connection to grid:" + (e.getCause() != null ? e.getCause() : e).getMessage());
            returnMsg = "[ERROR]:\"Error processing INIT command\"";
        }

        System.out.println("[TRACE] processInit: Exit, response=>"+returnMsg+"<");
        return returnMsg;
    }

    // input: [TERM]
    String processTerm(String input) {
        String returnMsg = "[DONE]";
        System.out.println("[TRACE] processTerm: Enter, input=>"+input+"<");

        try {
            // only non-batch jobs are killed on TERM; batch jobs
            // can keep running after the client disconnects
            for (Iterator<String> it = jobMap.keySet().iterator(); it.hasNext();)
            {
                String jobID = it.next();
                GridRunJob job = jobMap.get(jobID);
                // Entries are removed through the iterator, which avoids a
                // ConcurrentModificationException, and on success the map ends up empty. If kill
                // throws, the loop stops, the remaining entries stay in the map and the reply
                // becomes the TERM error.
                it.remove();
                if (job.batchJob == false)
                    connection.kill(job.appID);
            }
        }
        catch (Exception e) {
            System.out.println("[ERROR] processTerm: Error terminating connection to grid:" + (e.getCause() != null ? e.getCause() : e).getMessage());
            returnMsg = "[ERROR]:\"Error processing TERM command\"";
        }

        System.out.println("[TRACE] processTerm: Exit, response=>"+returnMsg+"<");

        return returnMsg;
    }

    // Start SAS program on grid
    // input: [STARTJOB] [JOBJSON]:"xxx" [FLAGS]:"n"
    // return: [DONE] [JOBID]:"yyy" or [ERROR]:"some error"
    String processStartJob(String input) {
        // Reply in the form [DONE] [JOBID]:"<id>", or an error string on failure.
        String returnMsg = "[ERROR]:\"Error processing STARTJOB command\"";
        System.out.println("[TRACE] processStartJob: Enter, input=>"+input+"<");

        ApplicationId appID = null;
        String jobJsonStr = getParm("[JOBJSON]", input);
        String flags = getParm("[FLAGS]", input);
        System.out.println("[DEBUG] processStartJob: encoded job JSON string =>"+jobJsonStr+"<");

        try {
            // submit job to grid
            appID = connection.submit(jobJsonStr, false);
        }
        catch (Exception e) {
            System.out.println("[ERROR] processStartJob: Unknown exception starting job:" + (e.getCause() != null ? e.getCause() : e).getMessage());
            returnMsg = "[ERROR]:\"Error processing STARTJOB command\"";
            System.out.println("[TRACE] processStartJob: Exit, response=>"+returnMsg+"<");
            return returnMsg;
        }

        // The flags are parsed only after a successful submit, so the batch flag affects only how
        // TERM treats the job, not how it is submitted.
        boolean batchJob = (Integer.parseInt(flags) & GRIDJOB_FLAG_BATCHJOB) != 0;
        jobMap.put(appID.toString(), new GridRunJob(appID, batchJob));
        System.out.println("[DEBUG] processStartJob: starting job="+appID.toString());
        returnMsg = "[DONE] [JOBID]:\""+appID.toString()+"\"";

        System.out.println("[TRACE] processStartJob: Exit, response=>"+returnMsg+"<");

        return returnMsg;
    }

    // input: [KILLJOB] [JOBID]:"xxx"
    String processKillJob(String input) {
        String returnMsg = "[DONE]";
        System.out.println("[TRACE] processKillJob: Enter, input=>"+input+"<");

        String jobID = getParm("[JOBID]", input);
        System.out.println("[TRACE] processKillJob: Killing job=>" + jobID + "<.");

        try {
            ApplicationId appID = null;
            // Jobs tracked here are removed before the kill is attempted, so a failed kill still
            // drops them from the map.
            GridRunJob job = jobMap.get(jobID);
            if (job != null) {
                jobMap.remove(jobID);
                appID = job.appID;
            }
            else {
                // Ids this runner never started are parsed directly, so any application id string
                // in the accepted form can be killed. A string that does not parse raises an
                // exception and produces the KILL error reply.
                appID = ConverterUtils.toApplicationId(jobID);
            }

            System.out.println("[DEBUG] processKillJob: killing appID " + appID.toString() + " on connection " + connection.toString());
            connection.kill(appID);
        }
        catch (Exception e) {
            System.out.println("[ERROR] processKillJob: Error killing job " + jobID + ":" + (e.getCause() != null ? e.getCause() : e).getMessage());
            e.printStackTrace();
            returnMsg = "[ERROR]:\"Error processing KILL command\"";
        }

        System.out.println("[TRACE] processKillJob: Exit, response=>"+returnMsg+"<");

        return returnMsg;
    }

    /**
     * Returns "" when the parameter is absent or not followed by a colon, for example
     * [TIMEOUT]:"-1" gives -1 and [TIMEOUT] alone gives "".
     */
    String getParm(String parm, String input) {
        // input = [INIT] [OPTIONS]:"blah" [TIMEOUT]:"-1"
        String value = "";
        System.out.println("[TRACE] getParm: Enter, parm="+parm+" input="+input);

        // Only the first occurrence of the tag in the input is used.
        int parmPos = input.indexOf(parm);
        if (parmPos < 0) {
            System.out.println("[TRACE] getParm: parm "+parm+" does not exist in input string");
        }
        else {
            int valPos = parmPos + parm.length();

            // skip over whitespace before start of value
            while (valPos < input.length() && input.charAt(valPos) == ' ')
                valPos++;

            // if value begins with colon, parse the token that follows it
            if (input.charAt(valPos) == ':')
            {
                value = parseToken(input, ++valPos);
            }
        }

        System.out.println("[TRACE] getParm: Exit value="+value);

        return value;
    }

    /**
     * Reads one value starting at startingPos, where a leading ', " or < selects the matching
     * closing character and an unquoted value ends at the next space.
     */
    String parseToken(String input, int startingPos) {
        String value = "";
        System.out.println("[TRACE] parseToken: Enter, input="+input.substring(startingPos));

        int quoteType = 0;
        boolean escaping = false;

        // skip over whitespace before start of value
        while (startingPos < input.length() && input.charAt(startingPos) == ' ')
            startingPos++;

        // if initial character is ', " or <, end on next ', " or >, as appropriate
        if (input.charAt(startingPos) == '\'') {
            quoteType = 1;
            startingPos++;
        }
        else if (input.charAt(startingPos) == '"') {
            quoteType = 2;
            startingPos++;
        }
        else if (input.charAt(startingPos) == '<') {
            quoteType = 3;
            startingPos++;
        }
        int endingPos = startingPos;
        while (endingPos != input.length()) {
            // Inside quotes, a closer that follows a backslash does not end the value, and the
            // backslash stays in the result: for "a\"b" the scan passes the escaped quote and
            // returns a\"b.
            if ((input.charAt(endingPos) == ' '  && quoteType == 0) ||
                (input.charAt(endingPos) == '\'' && quoteType == 1) ||
                (input.charAt(endingPos) == '\"' && quoteType == 2) ||
                (input.charAt(endingPos) == '>'  && quoteType == 3)) {
                // An unquoted value ends at any space, because escaping is ignored when quoteType
                // is 0.
                if (quoteType == 0 || !escaping)
                    break;
            }

            if (input.charAt(endingPos) == '\\')
                escaping = true;
            else
                escaping = false;

            // Without a closing character, the value runs to the end of the input, for example
            // [JOBID]:"x gives x.
            if (++endingPos >= input.length())
                break;
        }

        // The substring stops before the closing character, so the quote itself is never part of
        // the value.
        value = input.substring(startingPos, endingPos);
        System.out.println("[TRACE] parseToken: Exit value="+value);

        return value;
    }
}
